/*
 * Starts the data-template download from the import start form when "btndownload" is clicked. It
 * reads the bill form id, import plugin, extend data and template id from the form's custom
 * parameters. From these it builds a GET URL to the platform's form/export.do endpoint and asks
 * the view to download it. Only the generated file name, which includes the current month and day,
 * is URL-encoded.
 */
package kd.hr.hbss.formplugin.web.init;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.time.LocalDate;
import java.util.EventObject;
import java.util.Objects;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.form.control.Control;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;

public class HRinitImportStartPlugin extends HRDataBaseEdit {

    private static Log LOG = LogFactory.getLog(HRinitImportStartPlugin.class);

    @Override
    public void initialize() {
        // Without this registration, click would never receive events from the download button.
        this.addClickListeners(new String[]{"btnhrdownload"});
    }

    @Override
    public void click(EventObject evt) {
        Control control = (Control)evt.getSource();
        switch (control.getKey()) {
            case "btnhrdownload":
                downLoadTemplate();
                break;
        }
    }

    private void downLoadTemplate() {
        String billFormId = (String)this.getView().getFormShowParameter().getCustomParam("BillFormId");
        String importPlugin = (String)this.getView().getFormShowParameter().getCustomParam("ImportPlugin");
        String extendData = (String)this.getView().getFormShowParameter().getCustomParam("ExtendData");
        Object templateId = this.getView().getFormShowParameter().getCustomParam("templateId");
        // An absent template id becomes 0L, which skips the template lookup below, so the file
        // name falls back to the entity's display name.
        if(Objects.isNull(templateId)){
            templateId = 0L;
        }
        LocalDate now = LocalDate.now();
        // A blank bill form id only logs an info line; no download is sent.
        if (!StringUtils.isBlank(billFormId)) {
            MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType(billFormId);
            DynamicObject templateData = null;
            String ctxPath = RequestContext.get().getClientFullContextPath();
            // Only a positive id loads a bos_importtemplate record; its "name" then replaces the
            // entity display name in the file name.
            if ((Long)templateId > 0L) {
                templateData = BusinessDataServiceHelper.loadSingle(templateId, "bos_importtemplate");
            }

            String fileName = ResManager.loadKDString("数据模板_", "HRinitImportStartPlugin_0", "hrmp-hbss-formplugin", new Object[0]);
            if (templateData != null) {
                fileName = fileName + templateData.get("name");
            } else {
                fileName = fileName + mainEntityType.getDisplayName();
            }

            // Spaces become underscores. For example, a display name "Staff list" becomes
            // "Staff_list" after the localized prefix.
            fileName = fileName.replaceAll(" ", "_");

            try {
                // The name gets "_MMDD.xlsx" with zero-padded month and day. On 5 March the name
                // becomes "<prefix>Staff_list_0305.xlsx" before encoding. A separating "/" is
                // added only when the context path lacks one.
                this.getView().download(ctxPath + (ctxPath.endsWith("/") ? "" : "/") + "form/export.do?templateid=" + templateId + "&formid=" + billFormId + "&plugin=" + (StringUtils.isBlank(importPlugin) ? "" : importPlugin) + "&filename=" + URLEncoder.encode(fileName + "_" + String.format("%02d", now.getMonthValue()) + String.format("%02d", now.getDayOfMonth()) + ".xlsx", "UTF-8") + "&extenddata=" + extendData + "&routeappid=" + this.getView().getFormShowParameter().getServiceAppId() + "&a=t");
            } catch (UnsupportedEncodingException e) {
                LOG.error("hr init downLoadTemplate error", e);
            }

            // Pushes the queued download action to the client. This also runs when encoding failed
            // and only an error was logged.
            this.getView().sendFormAction(this.getView());
        } else {
            LOG.info(" HRinitImportStartPlugin.downLoadTemplate nonsuport Type");
        }
    }

}
