/*
 * Moves initialization plans, tasks and task items between status codes with conditional SQL
 * updates. It also reads items, import templates, dependencies and completion counts for them.
 * Each cas method changes a row only when the current status equals the expected one and reports
 * whether any row changed, so the caller learns whether its transition took effect. Raw SQL runs
 * on the DB_ROUTE_HBSS route through HRDBUtil, while entity reads go through HRBaseServiceHelper.
 * Single-id queries delegate to their batch forms.
 */
package kd.hr.hbss.bussiness.servicehelper.init;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.sql.ResultSet;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.ResultSetHandler;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRDBUtil;
import kd.hr.hbss.common.constants.InitConstants;

import org.apache.commons.lang.StringUtils;

/**
 * 初始化数据服务：任务项、任务、计划的状态流转，初始化项、模板、前置依赖的查询及数量统计
 */
public class InitDataListServiceHelper {

    /**
     * 初始化项实体
     */
    private static final String ENTITY_INIT_ITEM = "hbss_inititem";

    /**
     * 引入模板实体
     */
    private static final String ENTITY_IMPORT_TEMPLATE = "bos_importtemplate";

    /**
     * 已完成状态
     */
    private static final String STATUS_FINISHED = "C";

    private InitDataListServiceHelper() {
    }

    /**
     * 任务中初始化项的状态由from变为to，只有当前为from时才变更
     */
    public static boolean casInitTaskItemStatus(Long taskId, Long itemId, String from, String to) {
        // The FFINISHSTATUS = from condition makes this a compare-and-set: if the status has
        // already moved, no row updates and false comes back.
        String sql = "UPDATE T_HBSS_INITTASKITEM SET FFINISHSTATUS = ? WHERE FID = ? AND FITEMID = ? AND FFINISHSTATUS = ?";
        // Parameters follow the placeholders: new status, task, item, then expected status.
        return HRDBUtil.update(InitConstants.DB_ROUTE_HBSS, sql, new Object[]{to, taskId, itemId, from}) > 0;
    }

    /**
     * 任务状态由from变为to
     */
    public static boolean casInitTaskStatus(Long taskId, String from, String to) {
        String sql = "UPDATE T_HBSS_INITTASK SET FSTATUS = ? WHERE FID = ? AND FSTATUS = ?";
        return HRDBUtil.update(InitConstants.DB_ROUTE_HBSS, sql, new Object[]{to, taskId, from}) > 0;
    }

    /**
     * 任务所属计划的状态由from变为to
     */
    public static boolean casInitPlanStatusByTask(Long taskId, String from, String to) {
        // Finds the plan through the task's FPLANID in a subquery. A missing task, or a task
        // without a plan, matches no plan row and returns false.
        String sql = "UPDATE T_HBSS_INITPLAN SET FSTATUS = ? WHERE FSTATUS = ? AND FID = (SELECT FPLANID FROM T_HBSS_INITTASK WHERE FID = ?)";
        // Ordered to, from, taskId to match the SET clause, the status check and then the
        // subquery.
        return HRDBUtil.update(InitConstants.DB_ROUTE_HBSS, sql, new Object[]{to, from, taskId}) > 0;
    }

    /**
     * 计划状态由from变为to
     */
    public static boolean casInitPlanStatus(Long planId, String from, String to) {
        String sql = "UPDATE T_HBSS_INITPLAN SET FSTATUS = ? WHERE FID = ? AND FSTATUS = ?";
        return HRDBUtil.update(InitConstants.DB_ROUTE_HBSS, sql, new Object[]{to, planId, from}) > 0;
    }

    /**
     * 初始化项（平铺字段，主业务对象为实体编码）；不存在时返回null
     */
    public static DynamicObject queryInitItem(Long itemId) {
        // A null id returns null before any singleton set is built.
        if (itemId == null) {
            return null;
        }
        return batchQueryInitItem(Collections.singleton(itemId)).get(itemId);
    }

    /**
     * 批量查询初始化项，key为初始化项id
     */
    public static Map<Long, DynamicObject> batchQueryInitItem(Set<Long> itemIds) {
        // Sized to the request. An empty set returns the empty map without querying, and ids with
        // no item are absent from the map.
        Map<Long, DynamicObject> result = Maps.newHashMapWithExpectedSize(itemIds.size());
        if (itemIds.isEmpty()) {
            return result;
        }
        DynamicObject[] items = new HRBaseServiceHelper(ENTITY_INIT_ITEM).queryOriginalArray(
                "id,number,name,mainentityid,templateid", new QFilter[]{new QFilter("id", "in", itemIds)});
        for (DynamicObject item : items) {
            // Keyed by the id read back from each row, so the map holds only items that exist.
            result.put(item.getLong("id"), item);
        }
        return result;
    }

    /**
     * 任务中初始化项的完成状态；任务中没有该项时返回null
     */
    public static String queryInitTaskItemStatus(Long taskId, Long itemId) {
        String sql = "SELECT FFINISHSTATUS FROM T_HBSS_INITTASKITEM WHERE FID = ? AND FITEMID = ?";
        return HRDBUtil.query(InitConstants.DB_ROUTE_HBSS, sql, new Object[]{taskId, itemId}, new ResultSetHandler<String>() {
            @Override
            public String handle(ResultSet rs) throws Exception {
                // Reads the first row only; null when the task has no such item.
                return rs.next() ? rs.getString("FFINISHSTATUS") : null;
            }
        });
    }

    /**
     * 计划中初始化项使用的引入模板：计划中指定的模板，未指定时为初始化项的标准模板；都没有时为0
     */
    public static Long queryPlanTemplateId(Long planId, Long itemId) {
        // The LEFT JOIN keeps the item row even when the plan does not list the item. The plan
        // template column is then SQL null, which JDBC getLong reads as 0.
        String sql = "SELECT PITEM.FTEMPLATEID AS PLANTEMPLATEID, ITEM.FTEMPLATEID AS ITEMTEMPLATEID FROM T_HBSS_INITITEM ITEM "
                + "LEFT JOIN T_HBSS_INITPLANITEM PITEM ON PITEM.FITEMID = ITEM.FID AND PITEM.FID = ? WHERE ITEM.FID = ?";
        return HRDBUtil.query(InitConstants.DB_ROUTE_HBSS, sql, new Object[]{planId, itemId}, new ResultSetHandler<Long>() {
            @Override
            public Long handle(ResultSet rs) throws Exception {
                if (!rs.next()) {
                    // No item row at all gives 0, meaning no template.
                    return 0L;
                }
                long planTemplateId = rs.getLong("PLANTEMPLATEID");
                // Example: plan template 0 with item template 300 gives 300, while plan template
                // 200 gives 200 whatever the item's template is.
                return planTemplateId != 0L ? planTemplateId : rs.getLong("ITEMTEMPLATEID");
            }
        });
    }

    /**
     * 引入模板所属的业务对象（实体编码）；模板不存在时返回null
     */
    public static String queryImptTemplateBizobject(Long templateId) {
        DynamicObject template = new HRBaseServiceHelper(ENTITY_IMPORT_TEMPLATE).queryOriginalOne("bizobject", templateId);
        // bizobject is read as the entity code string.
        return template == null ? null : template.getString("bizobject");
    }

    /**
     * 引入模板的字段标识，按模板中的顺序
     */
    public static List<String> queryImptTemplateEntryList(Long templateId) {
        List<String> fieldKeys = Lists.newArrayListWithExpectedSize(16);
        // Loads the template with its entryentity rows. A missing template gives an empty list,
        // and rows with a blank fieldkey are skipped.
        DynamicObject template = new HRBaseServiceHelper(ENTITY_IMPORT_TEMPLATE).queryOne(templateId);
        if (template == null) {
            return fieldKeys;
        }
        for (DynamicObject row : template.getDynamicObjectCollection("entryentity")) {
            if (StringUtils.isNotBlank(row.getString("fieldkey"))) {
                fieldKeys.add(row.getString("fieldkey"));
            }
        }
        return fieldKeys;
    }

    /**
     * 任务中已完成的初始化项数量
     */
    public static Integer queryInitItemFinishedCount(Long taskId) {
        String sql = "SELECT COUNT(1) AS NUM FROM T_HBSS_INITTASKITEM WHERE FID = ? AND FFINISHSTATUS = ?";
        // Counts only rows with the finished status "C".
        return count(sql, new Object[]{taskId, STATUS_FINISHED});
    }

    /**
     * 任务中的初始化项数量
     */
    public static Integer queryInitItemCount(Long taskId) {
        String sql = "SELECT COUNT(1) AS NUM FROM T_HBSS_INITTASKITEM WHERE FID = ?";
        return count(sql, new Object[]{taskId});
    }

    private static Integer count(String sql, Object[] params) {
        return HRDBUtil.query(InitConstants.DB_ROUTE_HBSS, sql, params, new ResultSetHandler<Integer>() {
            @Override
            public Integer handle(ResultSet rs) throws Exception {
                // A COUNT without grouping returns one row; the 0 fallback covers an empty result
                // set.
                return rs.next() ? rs.getInt("NUM") : 0;
            }
        });
    }

    /**
     * 任务中指定初始化项的完成状态，key为初始化项id；任务中没有的项不在结果中
     */
    public static Map<Long, String> queryDependItemStatus(Long taskId, Set<Long> itemIds) {
        Map<Long, String> result = Maps.newHashMapWithExpectedSize(itemIds.size());
        if (itemIds.isEmpty()) {
            return result;
        }
        // The task id is placed first to bind the FID placeholder, followed by one parameter per
        // item id in the set's iteration order.
        List<Object> params = Lists.newArrayList(itemIds);
        params.add(0, taskId);
        // Builds one placeholder per id, e.g. three ids give IN (?,?,?), so the ids stay bound
        // parameters.
        String sql = "SELECT FITEMID, FFINISHSTATUS FROM T_HBSS_INITTASKITEM WHERE FID = ? AND FITEMID IN ("
                + StringUtils.join(Collections.nCopies(itemIds.size(), "?"), ",") + ")";
        return HRDBUtil.query(InitConstants.DB_ROUTE_HBSS, sql, params.toArray(), new ResultSetHandler<Map<Long, String>>() {
            @Override
            public Map<Long, String> handle(ResultSet rs) throws Exception {
                while (rs.next()) {
                    // Fills the map created above and returns that same instance. Items not in the
                    // task add no key.
                    result.put(rs.getLong("FITEMID"), rs.getString("FFINISHSTATUS"));
                }
                return result;
            }
        });
    }

    /**
     * 业务对象中属于该任务批次、尚未初始化的数据数量
     */
    public static int countUnFinishDataNum(Long taskId, String entityNumber) {
        QFilter filter = new QFilter("batchid", "=", taskId);
        // Loads only the ids of this batch's rows that are still marked not initialized, and
        // counts them by the array length.
        filter.and(new QFilter("isinited", "=", Boolean.FALSE));
        return new HRBaseServiceHelper(entityNumber).queryOriginalArray("id", new QFilter[]{filter}).length;
    }

    /**
     * 将任务中的初始化项设置为已完成
     */
    public static void setInitItemFinish(Long taskId, Set<Long> itemIds) {
        // An empty set skips the batch call.
        if (itemIds.isEmpty()) {
            return;
        }
        List<Object[]> params = Lists.newArrayListWithExpectedSize(itemIds.size());
        for (Long itemId : itemIds) {
            // One parameter row per item, each setting "C" for the same task. Items not in the
            // task update nothing.
            params.add(new Object[]{STATUS_FINISHED, taskId, itemId});
        }
        String sql = "UPDATE T_HBSS_INITTASKITEM SET FFINISHSTATUS = ? WHERE FID = ? AND FITEMID = ?";
        HRDBUtil.executeBatch(InitConstants.DB_ROUTE_HBSS, sql, params);
    }

    /**
     * 初始化项的前置依赖项，key为前置项id，value为依赖分录行（dependitemid、dependtype）
     */
    public static Map<Long, DynamicObject> queryAllDependItem(Long itemId) {
        // Never null for a non-null id, because the batch method pre-fills an empty map for each
        // id.
        return batchQueryAllDependItem(Collections.singleton(itemId)).get(itemId);
    }

    /**
     * 批量查询前置依赖项，每个初始化项id都有一个（可能为空的）结果
     */
    public static Map<Long, Map<Long, DynamicObject>> batchQueryAllDependItem(Set<Long> itemIds) {
        Map<Long, Map<Long, DynamicObject>> result = Maps.newHashMapWithExpectedSize(itemIds.size());
        for (Long itemId : itemIds) {
            // Pre-filling gives every requested id a map, even items that do not exist or have no
            // dependencies.
            result.put(itemId, Maps.newHashMapWithExpectedSize(16));
        }
        if (itemIds.isEmpty()) {
            return result;
        }
        // Loads the full items so that their dependentry collections are available.
        DynamicObject[] items = new HRBaseServiceHelper(ENTITY_INIT_ITEM).loadDynamicObjectArray(itemIds.toArray());
        for (DynamicObject item : items) {
            Map<Long, DynamicObject> dependItems = result.get(item.getLong("id"));
            for (DynamicObject row : item.getDynamicObjectCollection("dependentry")) {
                long dependItemId = row.getLong("dependitemid");
                // Rows with dependitemid 0 are ignored; a repeated dependency keeps the last row.
                if (dependItemId != 0L) {
                    dependItems.put(dependItemId, row);
                }
            }
        }
        return result;
    }
}
