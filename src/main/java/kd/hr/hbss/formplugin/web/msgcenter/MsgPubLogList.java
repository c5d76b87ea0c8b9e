/*
 * List plugin for message publish logs that fills the cloud, app and publishbd name columns from
 * data looked up by log id, and opens a read-only detail form for the focused log. getData
 * replaces processDataMap with the lookup for the fetched page's ids, and packageData reads it per
 * cell, so a page's data must be fetched before its cells are packaged. The detail form is opened
 * from beforeDoOperation when the operation key is operdetail.
 */
package kd.hr.hbss.formplugin.web.msgcenter;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.list.column.AbstractColumnDesc;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.IListView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.list.ListDataProvider;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseList;
import kd.hr.hbss.bussiness.servicehelper.MsgCenterServiceHelper;

public class MsgPubLogList extends HRDataBaseList implements ClickListener {

    /**
     * pubLog id : pub data.
     */
    private Map<Long, DynamicObject> processDataMap = new HashMap<>();

    private static final Log LOGGER =
            LogFactory.getLog(MsgPubLogList.class);

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);

        // Registers this plugin as the click listener for the publogdetail control.
        addClickListeners("publogdetail");

    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);

        AbstractOperate operate = (AbstractOperate) args.getSource();

        // Runs after the base handler, and any other operation key passes through untouched.
        if (HRStringUtils.equals(operate.getOperateKey(), "operdetail")) {
            openLog();
        }
    }

    private void openLog() {
        IListView listview = (IListView) getView();
        // Passes the focused row's pk id to the form as a string, so this needs a focused row in
        // the list.
        String currentPkId = listview.getFocusRowPkId().toString();
        BaseShowParameter formShowParameter = new BaseShowParameter();
        // show type
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        // show size
        StyleCss css = new StyleCss();
        // Sets up a modal dialog of 980 by 500 pixels on form hbss_pubmsglog in view status, so
        // the log is shown but cannot be edited.
        css.setWidth("980px");
        css.setHeight("500px");
        formShowParameter.getOpenStyle().setInlineStyleCss(css);
        // setFormId
        formShowParameter.setFormId("hbss_pubmsglog");
        // setPkId
        formShowParameter.setPkId(currentPkId);
        // view
        formShowParameter.setStatus(OperationStatus.VIEW);
        // show form
        this.getView().showForm(formShowParameter);
    }

    public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
        args.setListDataProvider(new ListDataProvider() {

            @Override
            public DynamicObjectCollection getData(int start, int limit) {

                DynamicObjectCollection rows = super.getData(start, limit);

                // An empty page returns early and keeps the map built for the previous page.
                if (rows.isEmpty()) {
                    return rows;
                }

                // get id list
                List<Long> idList = new ArrayList<>();
                for (DynamicObject row : rows) {
                    idList.add(row.getLong("id"));
                }

                // The map is replaced for every non-empty page and is keyed by publish log id.
                if (!idList.isEmpty()) {
                    // build processDatas by publog.
                    processDataMap = MsgCenterServiceHelper.getPubInfoListByPubLogId(idList);
                }

                return rows;
            }
        });
    }

    @Override
    public void packageData(PackageDataEvent e) {
        super.packageData(e);

        // skip if is null
        if (processDataMap == null) {
            return;
        }

        // get key
        AbstractColumnDesc columnDesc = (AbstractColumnDesc) e.getSource();
        String fieldKey = columnDesc.getFieldKey();

        Long rowId = (Long) e.getRowData().get("id");

        DynamicObject dy = processDataMap.get(rowId);
        // Three name columns are filled from the looked-up data; other columns, and rows without
        // an entry, keep their default value.
        if (dy != null) {
            if (HRStringUtils.equals(fieldKey, "actioncloud.name")) {
                e.setFormatValue(dy.get("actioncloud.name"));
            } else if (HRStringUtils.equals(fieldKey, "actionapp.name")) {
                e.setFormatValue(dy.get("actionapp.name"));
            } else if (HRStringUtils.equals(fieldKey, "publishbd.name")) {
                e.setFormatValue(dy.get("publishbd.name"));
            }
        }
    }

}
