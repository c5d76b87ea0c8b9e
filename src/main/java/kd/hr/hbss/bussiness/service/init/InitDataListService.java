package kd.hr.hbss.bussiness.service.init;

import com.google.common.collect.Lists;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.property.LongProp;
import kd.bos.orm.query.QFilter;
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
        InitApiResult result = new InitApiResult();
        List<String> unInitIds = InitStdServiceHelper.queryUnInitDataId(taskId, itemId, dataIds);
        String failTip = ResManager.loadKDString("只能删除未初始化的数据", "InitDataListService_0", "hrmp-hbss-business");
        DynamicObject initItem = InitDataListServiceHelper.queryInitItem(itemId);
        List<String> deleteIds = Lists.newArrayListWithExpectedSize(dataIds.size());
        for (String dataId : dataIds) {
            if (unInitIds.contains(dataId)) {
                deleteIds.add(dataId);
            } else {
                result.getErrors().put(dataId, failTip);
            }
        }
        if (!deleteIds.isEmpty()) {
            HRBaseServiceHelper helper = new HRBaseServiceHelper(initItem.getString("mainentityid"));
            for (DynamicObject data : helper.queryOriginalArray("id", new QFilter[]{new QFilter("id", "in", toIds(initItem, deleteIds))})) {
                helper.delete(data.get("id"));
                result.getSuccessIds().add(data.getString("id"));
            }
        }
        result.setSuccess(result.getErrors().isEmpty());
        return result;
    }

    /**
     * 完成所选数据的初始化；已初始化或不属于该任务批次的数据记为失败
     */
    public static InitApiResult syncCompleteInit(Long taskId, Long itemId, List<String> dataIds) {
        InitApiResult result = new InitApiResult();
        List<String> unInitIds = InitStdServiceHelper.queryUnInitDataId(taskId, itemId, dataIds);
        String failTip = ResManager.loadKDString("数据已初始化", "InitDataListService_1", "hrmp-hbss-business");
        DynamicObject initItem = InitDataListServiceHelper.queryInitItem(itemId);
        for (String dataId : dataIds) {
            if (!unInitIds.contains(dataId)) {
                result.getErrors().put(dataId, failTip);
            }
        }
        if (!unInitIds.isEmpty()) {
            HRBaseServiceHelper helper = new HRBaseServiceHelper(initItem.getString("mainentityid"));
            DynamicObject[] datas = helper.loadDynamicObjectArray(toIds(initItem, unInitIds).toArray());
            for (DynamicObject data : datas) {
                data.set("isinited", Boolean.TRUE);
                result.getSuccessIds().add(data.getString("id"));
            }
            helper.save(datas);
        }
        result.setSuccess(result.getErrors().isEmpty());
        return result;
    }

    private static List<Object> toIds(DynamicObject initItem, List<String> dataIds) {
        List<Object> ids = Lists.newArrayListWithExpectedSize(dataIds.size());
        String entityNumber = initItem.getString("mainentityid");
        boolean longPk = EntityMetadataCache.getDataEntityType(entityNumber).getPrimaryKey() instanceof LongProp;
        for (String dataId : dataIds) {
            ids.add(longPk ? (Object) Long.valueOf(dataId) : dataId);
        }
        return ids;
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
            tip.append('第').append(rowNumMap.get(error.getKey())).append('行').append(":").append(error.getValue())
                    .append(";").append("\r\n");
        }
        return tip.toString();
    }
}
