/*
 * Filters the data ids chosen on an initialization page down to those still uninitialized in a
 * task's batch. The data entity is the item's main entity from
 * InitDataListServiceHelper.queryInitItem, and the string ids are first converted to that entity's
 * primary key type.
 */
package kd.hr.hbss.bussiness.servicehelper.init;

import com.google.common.collect.Lists;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.property.LongProp;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * 初始化标准录入页面服务
 */
public class InitStdServiceHelper {

    private InitStdServiceHelper() {
    }

    /**
     * 所选数据中属于该任务批次且尚未初始化的数据id
     *
     * @param taskId 初始化任务id（数据的批次）
     * @param itemId 初始化项id
     * @param dataIds 所选数据id
     * @return 未初始化的数据id
     */
    public static List<String> queryUnInitDataId(Long taskId, Long itemId, List<String> dataIds) {
        List<String> unInitIds = Lists.newArrayListWithExpectedSize(dataIds.size());
        DynamicObject initItem = InitDataListServiceHelper.queryInitItem(itemId);
        // A missing item or no selected ids returns the empty list without querying the data
        // entity.
        if (initItem == null || dataIds.isEmpty()) {
            return unInitIds;
        }
        String entityNumber = initItem.getString("mainentityid");
        // The ids arrive as strings, while the entity key may be numeric, so they are converted
        // before the in filter.
        QFilter filter = new QFilter("id", "in", toPkValues(entityNumber, dataIds));
        filter.and(new QFilter("batchid", "=", taskId));
        filter.and(new QFilter("isinited", "=", Boolean.FALSE));
        for (DynamicObject data : new HRBaseServiceHelper(entityNumber).queryOriginalArray("id", new QFilter[]{filter})) {
            // Results come back as strings again, in query order, which need not match the order
            // of dataIds.
            unInitIds.add(data.getString("id"));
        }
        return unInitIds;
    }

    /**
     * 页面传来的字符串id转换为实体主键的类型
     */
    public static List<Object> toPkValues(String entityNumber, List<String> dataIds) {
        DynamicProperty pk = EntityMetadataCache.getDataEntityType(entityNumber).getPrimaryKey();
        List<Object> pkValues = Lists.newArrayListWithExpectedSize(dataIds.size());
        for (String dataId : dataIds) {
            // With a LongProp key, "123" becomes 123L and non-numeric text throws
            // NumberFormatException; any other key type keeps the string.
            pkValues.add(pk instanceof LongProp ? (Object) Long.valueOf(dataId) : dataId);
        }
        return pkValues;
    }
}
