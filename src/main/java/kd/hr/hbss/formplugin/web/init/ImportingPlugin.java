/*
 * Runs the import progress dialog. When the form's data is created, it writes a bos_importlog
 * record. It then starts the import plugin on a shared six-thread pool and tracks progress through
 * the bar's listener callback. onProgress reads a JSON status from the page cache under
 * "Cached_Import_Logger" and switches between the running, failed and success panels. "btndetails"
 * reads the saved log back by the bill number that createImportlog put in the page cache, and
 * offers the error file for download. "btnok" reopens hbss_initimportstart with the same
 * parameters and stores the batch number and item id in the "hbss" app cache for
 * HRinitImportPlugin to pick up.
 */
package kd.hr.hbss.formplugin.web.init;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.Arrays;
import java.util.Base64;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.coderule.api.ICodeRuleService;
import kd.bos.context.RequestContext;
import kd.bos.data.BusinessDataWriter;
import kd.bos.data.ImportLogHelper;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.plugin.IImportDataPlugin;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.control.ProgressBar;
import kd.bos.form.control.events.ProgressEvent;
import kd.bos.form.control.events.ProgresssListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.form.plugin.impt.BatchImportPlugin;
import kd.bos.form.plugin.impt.ImportConfig;
import kd.bos.form.plugin.impt.ImportContext;
import kd.bos.form.plugin.impt.ImportDataTask;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.service.ServiceFactory;
import kd.bos.service.TimeService;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.threads.ThreadPool;
import kd.bos.threads.ThreadPools;
import kd.bos.url.UrlService;
import kd.hr.hbp.common.cache.HRAppCache;
import kd.hr.hbp.common.cache.IHRAppCache;

/**
 * 导入插件，采用多线程导入
 *
 */
public class ImportingPlugin extends AbstractFormPlugin implements ProgresssListener {
    /**
     * Class-wide logger used for progress traces and import failures.
     */
    private static Log log = LogFactory.getLog(ImportingPlugin.class);
    /**
     * Declared count of import worker threads; the pool below is created with the same size
     * written as a literal.
     */
    public static final int THREAD_COUNT = 6;
    /**
     * Static, so every open import dialog in the JVM shares these six threads.
     */
    protected static ThreadPool threadPool = ThreadPools.newFixedThreadPool("ImportThreadPool", 6);

    /**
     * Subscribing to the progress bar is what makes the framework call onProgress.
     */
    public void initialize() {
        this.addClickListeners(new String[]{"btnok", "btndetails"});
        ProgressBar progressbar = (ProgressBar)this.getControl("progressbarap");
        progressbar.addProgressListener(this);
    }

    /**
     * Result panels and the OK/close buttons stay hidden until onProgress reports completion. The
     * import log is created before the tasks start so that its id can go into the ImportContext
     * and error messages can be appended to it.
     */
    public void afterCreateNewData(EventObject e) {
        IFormView view = this.getView();
        view.setVisible(Boolean.FALSE, new String[]{"failpanel", "successpanel", "btnclose", "btnok"});
        FormShowParameter params = this.getView().getFormShowParameter();
        String appid = (String)params.getCustomParam("ServiceAppId");
        String checkRightAppId = (String)params.getCustomParam("CheckRightAppId");
        String billFormId = (String)params.getCustomParam("BillFormId");
        String listName = (String)params.getCustomParam("ListName");
        String pluginName = (String)params.getCustomParam("ImportPlugin");
        String url = (String)params.getCustomParam("Url");
        String opSaveKey = (String)params.getCustomParam("OpSave");
        String importType = (String)params.getCustomParam("Type");
        String keyfields = (String)params.getCustomParam("KeyFields");
        Label title = (Label)this.getControl("title");
        title.setText(listName);
        Object logId = this.createImportlog(billFormId, listName);
        ProgressBar progress = (ProgressBar)this.getControl("progressbarap");
        try {
            progress.start();
            RequestContext rc = RequestContext.get();
            ImportContext ctx = (new ImportContext(this.getView(), logId, appid, checkRightAppId, listName, billFormId, opSaveKey, url)).addOption("importtype", importType).addOption("KeyFields", keyfields);
            // The plugin class named in "ImportPlugin" is loaded reflectively and needs a public
            // no-argument constructor. A blank name falls back to a plain BatchImportPlugin. A
            // class that is not an IImportDataPlugin fails the cast, and the catch below handles
            // that.
            Object o = StringUtils.isNotBlank(pluginName) ? (IImportDataPlugin)Class.forName(pluginName).newInstance() : new BatchImportPlugin();
            // The configured BatchImportPlugin instance is submitted to the pool twice. Its step
            // list names "resolveExcel" then "importData".
            if (o instanceof BatchImportPlugin) {
                BatchImportPlugin batchPlugin = ((BatchImportPlugin)o).setContext(rc, ctx, Arrays.asList("resolveExcel", "importData"));
                threadPool.submit(batchPlugin);
                threadPool.submit(batchPlugin);
            } else {
                // Any other plugin shares one ImportConfig between two ImportDataTask objects, one
                // per step name.
                ImportConfig conf = new ImportConfig(this.getView(), ctx);
                threadPool.submit(new ImportDataTask(rc, conf, "resolveExcel"));
                threadPool.submit(new ImportDataTask(rc, conf, "importData"));
            }
        } catch (Throwable ex) {
            log.error(ex);
            progress.setPercent(100, ResManager.loadKDString("异常中断", "ImportingPlugin_0", "hrmp-hbss-formplugin", new Object[0]));
            String errMsg = ex instanceof KDBizException ? ex.getMessage() : "引入过程中失败，请查日志分析";
            this.getView().showErrorNotification(errMsg);
            ImportLogHelper.append(logId, errMsg);
        }

    }

    /**
     * When no status is cached yet, or it does not parse to a JSON object, the bar receives
     * progress 0.
     */
    public void onProgress(ProgressEvent evt) {
        int importProgress = 0;
        String cacheLogStr = this.getPageCache().get("Cached_Import_Logger");
        log.info("Cached_Import_Logger<----" + cacheLogStr);
        IFormView view = this.getView();
        JSONObject info = JSON.parseObject(cacheLogStr);
        if (info != null) {
            importProgress = info.getIntValue("progress");
            // A negative progress shows the "err" text, or a localized fallback, and stops the
            // bar. It returns before setProgress is called.
            if (importProgress < 0) {
                String err = info.containsKey("err") ? (String)info.get("err") : ResManager.loadKDString("引入过程遇到未知错误", "ImportingPlugin_1", "hrmp-hbss-formplugin", new Object[0]);
                view.showErrorNotification(err);
                ProgressBar progressbar = (ProgressBar)this.getControl("progressbarap");
                progressbar.stop();
                return;
            }

            if (importProgress >= 0) {
                Label currRow = (Label)this.getControl("currentrow");
                Label rowCount = (Label)this.getControl("rowcount");
                Label handlecount = (Label)this.getControl("handlecount");
                // Both indices are offset. With rowindex 12 and lastrowindex 53, the labels show
                // row 10 of 50. The lastrow value never drops below 0, and the row labels change
                // only when rowindex is at least 2.
                int row = info.getIntValue("rowindex") - 2;
                int lastrow = Math.max(0, info.getIntValue("lastrowindex") - 3);
                int total = info.getIntValue("total");
                if (row >= 0) {
                    currRow.setText("" + row);
                    rowCount.setText("" + lastrow);
                }

                handlecount.setText("" + total);
                // At 100 or more the import panel and cancel button are hidden. With total 50 and
                // failed 3, the failure panel shows 47 succeeded and 3 failed. The OK button
                // appears there only when the "OperateKey" parameter is non-blank.
                if (importProgress >= 100) {
                    view.setVisible(Boolean.FALSE, new String[]{"importpanel", "btncancel"});
                    int failed = info.getIntValue("failed");
                    if (failed > 0) {
                        Label success = (Label)this.getControl("success");
                        Label fail = (Label)this.getControl("failed");
                        success.setText("" + (total - failed));
                        fail.setText("" + failed);
                        view.setVisible(Boolean.TRUE, new String[]{"failpanel"});
                        if (StringUtils.isNotBlank((CharSequence)view.getFormShowParameter().getCustomParam("OperateKey"))) {
                            view.setVisible(Boolean.TRUE, new String[]{"btnok"});
                        }

                        // Each branch sends the same "gr" metadata value to the panel it reveals.
                        Map<String, Object> notHidden = new HashMap<>();
                        notHidden.put("gr", 1);
                        view.updateControlMetadata("failpanel", notHidden);
                    } else {
                        Label success = (Label)this.getControl("successall");
                        success.setText("" + total);
                        view.setVisible(Boolean.TRUE, new String[]{"successpanel"});
                        Map<String, Object> notHidden = new HashMap<>();
                        notHidden.put("gr", 1);
                        view.updateControlMetadata("successpanel", notHidden);
                    }
                }

                // Once a last row is known, the bar's "itime" metadata is set to 3000 on every
                // callback.
                if (lastrow > 0) {
                    Map<String, Object> meta = new HashMap<>();
                    meta.put("itime", 3000);
                    view.updateControlMetadata("progressbarap", meta);
                }
            }
        }

        // The value set here drives the bar; the negative-progress branch never reaches this line.
        evt.setProgress(importProgress);
    }

    public void click(EventObject evt) {
        String controlKey = ((Control)evt.getSource()).getKey();
        if ("btndetails".equals(controlKey)) {
            String billFormId = (String)this.getView().getFormShowParameter().getCustomParam("BillFormId");
            // The key matches the one written in createImportlog, so it finds the bill number of
            // this page's own log.
            String billno = this.getPageCache().get(ImportDataTask.getCacheKey(billFormId, this.getView().getPageId()));
            DynamicObject taskData = QueryServiceHelper.queryOne("bos_importlog", "id,data", new QFilter[]{new QFilter("billno", "=", billno)});
            String jsonData;
            // A missing log record or blank "data" column stops with a notification before any
            // parsing.
            if (taskData == null || StringUtils.isBlank(jsonData = taskData.getString("data"))) {
                this.getView().showErrorNotification(ResManager.loadKDString("日志数据不存在", "ImportingPlugin_2", "hrmp-hbss-formplugin", new Object[0]));
                return;
            }

            JSONObject data = JSON.parseObject(jsonData);

            try {
                JSONObject info = data.getJSONObject("info");
                // Each entry under "info" is parsed as an ImportLogger. If a logger has an error
                // file, the client downloads the log's attachment, whose id "<log
                // id>@bos_importlog" is Base64-encoded into the URL. A logger that counts failures
                // but has no error file asks the user to retry later. Otherwise its non-empty text
                // is shown.
                for (Object obj : info.values()) {
                    ImportLogger logger = (ImportLogger)JSONObject.parseObject(((JSONObject)obj).toJSONString(), ImportLogger.class);
                    IClientViewProxy proxy = (IClientViewProxy)this.getView().getService(IClientViewProxy.class);
                    if (StringUtils.isNotBlank(logger.getErrFile())) {
                        String attachId = taskData.getString("id") + "@bos_importlog";
                        attachId = Base64.getEncoder().encodeToString(attachId.getBytes());
                        String url = UrlService.getDomainContextUrl() + "/attachment/download.do?attachId=" + attachId;
                        proxy.addAction("download", url + "&a=t");
                    } else if (logger.getFailed() > 0) {
                        this.getView().showErrorNotification(ResManager.loadKDString("请稍后再试", "ImportingPlugin_3", "hrmp-hbss-formplugin", new Object[0]));
                    } else {
                        String msg = logger.toString().trim();
                        if (!msg.isEmpty()) {
                            this.getView().showErrorNotification(msg);
                        }
                    }
                }
            } catch (Exception e) {
                this.getView().showMessage(ResManager.loadKDString("从日志中提取下载地址失败，可能日志格式化太旧，请尝试从日志中手动提取到地址栏下载。", "ImportingPlugin_4", "hrmp-hbss-formplugin", new Object[0]));
            }
        } else if ("btnok".equals(controlKey)) {
            IFormView view = this.getView();
            FormShowParameter parameter = view.getFormShowParameter();
            FormShowParameter newParameter = new FormShowParameter();
            newParameter.setFormId("hbss_initimportstart");
            newParameter.getOpenStyle().setShowType(ShowType.InCurrentForm);
            newParameter.setCustomParam("Type", parameter.getCustomParam("Type"));
            newParameter.setCustomParam("BillFormId", parameter.getCustomParam("BillFormId"));
            newParameter.setCustomParam("ImportPlugin", parameter.getCustomParam("ImportPlugin"));
            newParameter.setCustomParam("ListName", parameter.getCustomParam("ListName"));
            newParameter.setCustomParam("KeyFields", parameter.getCustomParam("KeyFields"));
            newParameter.setCustomParam("CheckRightAppId", parameter.getCustomParam("CheckRightAppId"));
            newParameter.setCustomParam("ServiceAppId", parameter.getCustomParam("ServiceAppId"));
            newParameter.setCustomParam("Url", parameter.getCustomParam("Url"));
            newParameter.setCustomParam("OperateKey", parameter.getCustomParam("OperateKey"));
            newParameter.setCustomParam("bacthNo", parameter.getCustomParam("bacthNo"));
            newParameter.setCustomParam("itemId", parameter.getCustomParam("itemId"));
            newParameter.setCloseCallBack(view.getFormShowParameter().getCloseCallBack());
            newParameter.setParentPageId(parameter.getParentPageId());
            // These keys equal the ones HRinitImportPlugin reads, provided its bill form id
            // matches the "BillFormId" parameter. That plugin removes the entries after the first
            // read, so they are stored again on every OK click.
            String cacheKey = RequestContext.get().getGlobalSessionId() + parameter.getCustomParam("BillFormId");
            String itemIdcacheKey = RequestContext.get().getGlobalSessionId() + RequestContext.get().getAccountId();
            IHRAppCache appCache = HRAppCache.get("hbss");
            appCache.put(cacheKey, parameter.getCustomParam("bacthNo"));
            appCache.put(itemIdcacheKey, parameter.getCustomParam("itemId"));
            view.showForm(newParameter);
        }

    }

    /**
     * The bill number must come from the code rule service before saving, because it is both
     * stored on the record and cached per page for "btndetails". The return value is the saved
     * record's primary key, which the import context uses as the log id.
     */
    private Object createImportlog(String billFormId, String name) {
        DynamicObjectType objType = EntityMetadataCache.getDataEntityType("bos_importlog");
        DynamicObject dyn = (DynamicObject)objType.createInstance();
        dyn.set("name", name);
        dyn.set("billstatus", "C");
        dyn.set("importstatus", "0");
        dyn.set("createtime", (new TimeService()).now());
        ICodeRuleService coderule = (ICodeRuleService)ServiceFactory.getService(ICodeRuleService.class);
        String billno = coderule.getNumber("bos_importlog", dyn, null);
        this.getPageCache().put(ImportDataTask.getCacheKey(billFormId, this.getView().getPageId()), billno);
        dyn.set("billno", billno);
        dyn = (DynamicObject)BusinessDataWriter.save(objType, new Object[]{dyn})[0];
        return dyn.getPkValue();
    }

}
