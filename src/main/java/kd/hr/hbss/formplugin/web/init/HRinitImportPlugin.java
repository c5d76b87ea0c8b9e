/*
 * Marks every imported row with an initialisation batch number and advances the matching task
 * item, task and plan from status "A" to "B" before each batch of rows is saved. The batch number
 * and item id are read once from the "hbss" application cache, where ImportingPlugin leaves them,
 * and are then kept in this instance's fields. The cache entries are removed as soon as they are
 * read, so only the first save call consumes them.
 */
package kd.hr.hbss.formplugin.web.init;

import com.alibaba.fastjson.JSONObject;

import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.entity.api.ApiResult;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.form.plugin.impt.BatchImportPlugin;
import kd.bos.form.plugin.impt.ImportBillData;
import kd.hr.hbp.common.cache.HRAppCache;
import kd.hr.hbp.common.cache.IHRAppCache;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbss.bussiness.servicehelper.init.InitDataListServiceHelper;

/**
 * @Description 定制化导入插件，导入回写任务
 *
 */
public class HRinitImportPlugin extends BatchImportPlugin {

    /**
     * Both values stay null until the first save; once set they are reused for later save calls on
     * the same instance.
     */
    private String bacthNo = null;
    private String itemId = null;

    /**
     * Stamps the rows and updates the statuses before delegating to the base save, so each call to
     * save repeats the status update with the same arguments.
     */
    @Override
    protected ApiResult save(List<ImportBillData> rowdatas, ImportLogger logger) {
        // 加上批次号
        initImportAddBatchNo(rowdatas, logger);
        // 回写任务状态
        updateTaskStatus();
        return super.save(rowdatas, logger);
    }

    /**
     * 回写任务级、批次级、总计划级状态（A -> B）
     */
    private void updateTaskStatus() {
        // If either value is empty, no status is touched. A non-empty value that is not numeric
        // makes Long.valueOf throw NumberFormatException.
        if (HRStringUtils.isEmpty(bacthNo) || HRStringUtils.isEmpty(itemId)) {
            return;
        }
        // 更新任务级
        InitDataListServiceHelper.casInitTaskItemStatus(Long.valueOf(bacthNo), Long.valueOf(itemId), "A", "B");
        // 更新批次级
        InitDataListServiceHelper.casInitTaskStatus(Long.valueOf(bacthNo), "A", "B");
        // 更新计划级
        InitDataListServiceHelper.casInitPlanStatusByTask(Long.valueOf(bacthNo), "A", "B");
    }

    /**
     * The keys match those written by ImportingPlugin on "btnok": the global session id plus the
     * bill form id, and the session id plus the account id. The rows still get a "batchid" entry
     * when the cache held nothing, but its value is null.
     */
    private void initImportAddBatchNo(List<ImportBillData> rowdatas, ImportLogger logger) {
        String cacheKey = RequestContext.get().getGlobalSessionId() + getBillFormId();
        String itemIdcacheKey = RequestContext.get().getGlobalSessionId() + RequestContext.get().getAccountId();
        IHRAppCache appCache = HRAppCache.get("hbss");
        if (HRStringUtils.isEmpty(this.bacthNo)) {
            this.bacthNo = (String)appCache.get(cacheKey, String.class);
            appCache.remove(cacheKey);
        }
        if (HRStringUtils.isEmpty(this.itemId)) {
            this.itemId = (String)appCache.get(itemIdcacheKey, String.class);
            appCache.remove(itemIdcacheKey);
        }
        for (ImportBillData importBillData : rowdatas) {
            JSONObject data = importBillData.getData();
            data.put("batchid", this.bacthNo);
        }
    }

    /**
     * The base import plugin uses this string as its default import type.
     */
    @Override
    public String getDefaultImportType() {
        return "overridenew";
    }
}
