/*
 * Deletes, or marks as initialized, the selected records of an initialization task item, and turns
 * the outcome into counts and a row-numbered error message. syncDelete and syncCompleteInit both
 * hand their operation to syncUnInitData. It asks InitStdServiceHelper which of the given ids are
 * still uninitialized in the task batch and records every other id as an error with the
 * operation's tip. It then resolves the item's main entity and runs the operation once on the
 * remaining primary keys. The three getApiRst methods only read the returned InitApiResult.
 */
package kd.hr.hbss.bussiness.service.init;

import java.util.List;
import java.util.Map;
import java.util.function.BiConsumer;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.model.InitApiResult;
import kd.hr.hbss.bussiness.servicehelper.init.InitDataListServiceHelper;
import kd.hr.hbss.bussiness.servicehelper.init.InitStdServiceHelper;

/**
 * 初始化数据服务：删除、完成初始化所选数据，并解读结果
 */
public class InitDataListService {

    private InitDataListService() {
    }

    /**
     * 删除所选数据；只删除属于该任务批次且未初始化的数据，其余记为失败
     */
    public static InitApiResult syncDelete(Long taskId, Long itemId, List<String> dataIds) {
        String failTip = ResManager.loadKDString("只能删除未初始化的数据", "InitDataListService_0", "hrmp-hbss-business");
        // The action receives a helper bound to the item's main entity and the primary keys
        // converted by InitStdServiceHelper.toPkValues.
        return syncUnInitData(taskId, itemId, dataIds, failTip, (helper, ids) -> helper.delete(ids));
    }

    /**
     * 完成所选数据的初始化；已初始化或不属于该任务批次的数据记为失败
     */
    public static InitApiResult syncCompleteInit(Long taskId, Long itemId, List<String> dataIds) {
        String failTip = ResManager.loadKDString("数据已初始化", "InitDataListService_1", "hrmp-hbss-business");
        return syncUnInitData(taskId, itemId, dataIds, failTip, (helper, ids) -> {
            // Loads the qualifying records, sets isinited on each and saves them all in one call.
            DynamicObject[] datas = helper.loadDynamicObjectArray(ids);
            for (DynamicObject data : datas) {
                data.set("isinited", Boolean.TRUE);
            }
            helper.save(datas);
        });
    }

    /**
     * 对所选数据中属于该任务批次且未初始化的数据执行action（按主键），其余数据记为失败
     */
    private static InitApiResult syncUnInitData(Long taskId, Long itemId, List<String> dataIds, String failTip,
            BiConsumer<HRBaseServiceHelper, Object[]> action) {
        InitApiResult result = new InitApiResult();
        List<String> unInitIds = InitStdServiceHelper.queryUnInitDataId(taskId, itemId, dataIds);
        // Iterates the caller's list, so a duplicate id is checked twice but stored once in the
        // errors map, which is keyed by id.
        for (String dataId : dataIds) {
            if (!unInitIds.contains(dataId)) {
                result.getErrors().put(dataId, failTip);
            }
        }
        // When no id qualifies, the item's main entity is never looked up and no action runs.
        if (!unInitIds.isEmpty()) {
            String entityNumber = InitDataListServiceHelper.queryInitItem(itemId).getString("mainentityid");
            action.accept(new HRBaseServiceHelper(entityNumber),
                    InitStdServiceHelper.toPkValues(entityNumber, unInitIds).toArray());
            // Success ids are added only after the action returns without throwing.
            result.getSuccessIds().addAll(unInitIds);
        }
        // Example: 3 selected ids with 2 uninitialized give 2 success ids, 1 error and success
        // false. Only a run with no errors is a success.
        result.setSuccess(result.getErrors().isEmpty());
        return result;
    }

    /**
     * 结果中成功的数据数量
     */
    public static int getApiRstSuccessNum(InitApiResult result) {
        return result.getSuccessIds().size();
    }

    /**
     * 结果中失败的数据数量
     */
    public static int getApiRstErrorNum(InitApiResult result) {
        return result.getErrors().size();
    }

    /**
     * 失败数据的提示，按所选行号："第N行:原因;"
     */
    public static String getApiRstErrorTip(Map<String, Integer> rowNumMap, InitApiResult result) {
        StringBuilder tip = new StringBuilder();
        for (Map.Entry<String, String> error : result.getErrors().entrySet()) {
            // Each error becomes a line such as 第3行:数据已初始化; followed by CRLF. rowNumMap maps a
            // data id to the row number shown to the user.
            tip.append('第').append(rowNumMap.get(error.getKey())).append('行').append(":").append(error.getValue())
                    .append(";").append("\r\n");
        }
        return tip.toString();
    }
}
