/*
 * Reads initialization plan data from the HBSS database and keeps per-page working state in the
 * page cache. Two queries load the items already chosen for a plan and the dependency pairs whose
 * depended-on item is enabled; queryItemDependSet then walks those pairs breadth-first to collect
 * every direct and indirect dependency of one item. Each cache getter reads one fixed key
 * (stepNameMap, stepSet, itemInfoMap, selectedItemMap) and rebuilds a typed collection from JSON,
 * while putObjectToCache writes under any key, so a value must be put under the matching key
 * before its getter can see it. A getter returns an empty collection when the key holds nothing or
 * parsing throws IOException.
 */
package kd.hr.hbss.formplugin.web.init.util;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Queues;
import com.google.common.collect.Sets;

import java.io.IOException;
import java.sql.ResultSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.ResultSetHandler;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.cache.PageCache;
import kd.hr.hbp.common.util.HRDBUtil;
import kd.hr.hbp.common.util.HRJSONUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbss.common.constants.InitConstants;
import kd.hr.hbss.formplugin.web.init.dto.ItemInfo;

/**
 * description: 初始化工具
 *
 */

public class InitPlanUtil {

    private static final Log LOGGER = LogFactory.getLog(InitPlanUtil.class);

    /**
     * 获取存量方案已选的初始化项id
     */
    public static Set<Long> queryExistPlanItemSet(long planId) {
        // Each row of t_hbss_initplanitem whose fid equals the plan id contributes its fitemid;
        // repeated item ids collapse into one set entry.
        String queryItemSql = "select fitemid from t_hbss_initplanitem where fid=?";
        Set<Long> existItemSet = HRDBUtil.query(
                InitConstants.DB_ROUTE_HBSS,
                queryItemSql,
                new Object[]{planId},
                new ResultSetHandler<Set<Long>>() {
                    @Override
                    public Set<Long> handle(ResultSet rs) throws Exception {
                        // A plan with no rows yields an empty set, never null; per JDBC, a SQL
                        // NULL fitemid is read by getLong as 0.
                        Set<Long> set = Sets.newHashSetWithExpectedSize(16);
                        while (rs.next()) {
                            set.add(rs.getLong(1));
                        }
                        return set;
                    }
                });
        return existItemSet;
    }

    public static Set<String> getSelectedAppId(IDataModel model) {
        // Each row of the multi-value field initbizappid carries the referenced id under
        // fbasedataid_id, which is read as a string.
        DynamicObjectCollection dynoCollection = (DynamicObjectCollection)model.getValue("initbizappid");
        // An unset or empty field gives a new empty set rather than null, so callers can iterate
        // without a check.
        if (dynoCollection == null || dynoCollection.size() == 0) {
            return Sets.newHashSetWithExpectedSize(0);
        }
        Set<String> selectedAppIdSet = Sets.newHashSetWithExpectedSize(dynoCollection.size());
        for (DynamicObject dyno : dynoCollection) {
            selectedAppIdSet.add(dyno.getString("fbasedataid_id"));
        }
        return selectedAppIdSet;
    }

    public static Map<Long, String> getStepNameMapFromCache(String pageId) {
        PageCache pageCache = new PageCache(pageId);
        Map<Long, String> stepNameMap = Maps.newHashMapWithExpectedSize(0);
        try {
            // The key must match the one passed to putObjectToCache when the map was stored.
            String cacheValue = pageCache.get("stepNameMap");
            if (HRStringUtils.isNotEmpty(cacheValue)) {
                // Key and value classes are passed so the parsed map comes back typed as Long ids
                // to String names.
                stepNameMap = HRJSONUtils.cast(cacheValue, HashMap.class, Long.class, String.class);
            }
        } catch (IOException e) {
            // A parse failure is only logged; the caller then gets the empty map, the same result
            // as when nothing was cached.
            LOGGER.error(e);
        }
        return stepNameMap;
    }

    public static Set<Long> getStepSetFromCache(String pageId) {
        PageCache pageCache = new PageCache(pageId);
        Set<Long> stepSet = Sets.newHashSetWithExpectedSize(16);
        try {
            String cacheValue = pageCache.get("stepSet");
            if (HRStringUtils.isNotEmpty(cacheValue)) {
                stepSet = HRJSONUtils.cast(cacheValue, HashSet.class, Long.class);
            }
        } catch (IOException e) {
            LOGGER.error(e);
        }
        return stepSet;
    }

    public static Map<Long, ItemInfo> getItemInfoMapFromCache(String pageId) {
        PageCache pageCache = new PageCache(pageId);
        Map<Long, ItemInfo> itemInfoMap = Maps.newHashMapWithExpectedSize(0);
        try {
            String cacheValue = pageCache.get("itemInfoMap");
            if (HRStringUtils.isNotEmpty(cacheValue)) {
                itemInfoMap = HRJSONUtils.cast(cacheValue, HashMap.class, Long.class, ItemInfo.class);
            }
        } catch (IOException e) {
            LOGGER.error(e);
        }
        return itemInfoMap;
    }

    public static Map<Long, Set<Long>> getSelectedItemMapFromCache(String pageId) {
        PageCache pageCache = new PageCache(pageId);
        Map<Long, Set<Long>> selectedItemMap = new LinkedHashMap<>();
        try {
            String cacheValue = pageCache.get("selectedItemMap");
            if (HRStringUtils.isNotEmpty(cacheValue)) {
                // Linked types are requested so the step order and each step's item order survive
                // the JSON round trip; createLoaderPanelAp lays out steps in this map's iteration
                // order.
                selectedItemMap = HRJSONUtils.cast(cacheValue, LinkedHashMap.class, Long.class, LinkedHashSet.class);
            }
        } catch (IOException e) {
            LOGGER.error(e);
        }
        return selectedItemMap;
    }

    public static void putObjectToCache(String pageId, String key, Object value) {
        PageCache pageCache = new PageCache(pageId);
        // Strings are stored as they are so they are not serialized a second time; any other value
        // is stored as JSON for the getters to parse.
        if (value instanceof String) {
            pageCache.put(key, (String) value);
        } else {
            pageCache.put(key, SerializationUtils.toJsonString(value));
        }
    }

    /**
     * 获取初始化项依赖关系Map
     */
    public static Map<Long, Set<Long>> queryAllDependSet() {
        // a.fid is taken as the depending item and a.fdependitemid as the item it needs; the
        // condition on b.fenable drops pairs whose needed item is disabled or missing.
        String sql = "select a.fid,a.fdependitemid from t_hbss_inititemdepend a left join t_hbss_inititem b on a.fdependitemid = b.fid where b.fenable='1'";
        List<Long[]> dependList = HRDBUtil.query(
                InitConstants.DB_ROUTE_HBSS,
                sql,
                new Object[]{},
                new ResultSetHandler<List<Long[]>>() {
                    @Override
                    public List<Long[]> handle(ResultSet rs) throws Exception {
                        List<Long[]> result = Lists.newArrayListWithExpectedSize(16);
                        while (rs.next()) {
                            result.add(new Long[]{
                                    rs.getLong(1),
                                    rs.getLong(2)});
                        }
                        return result;
                    }
                });
        // Pairs are grouped by the depending item, e.g. rows (1,2), (1,3), (2,3) become {1:{2,3},
        // 2:{3}}.
        Map<Long, Set<Long>> result = Maps.newHashMapWithExpectedSize(16);
        for (Long[] dependArr : dependList) {
            Set<Long> dependSet = result.get(dependArr[0]);
            if (dependSet == null) {
                dependSet = Sets.newHashSetWithExpectedSize(16);
                result.put(dependArr[0], dependSet);
            }
            dependSet.add(dependArr[1]);
        }
        return result;
    }

    /**
     * Returns every item that itemId needs, directly or through other items, excluding itemId
     * itself; an item with no entry gives an empty set.
     */
    public static Set<Long> queryItemDependSet(Long itemId, Map<Long, Set<Long>> dependRelat) {
        Set<Long> result = Sets.newHashSetWithExpectedSize(16);
        Queue<Long> queue = Queues.newConcurrentLinkedQueue();
        if (dependRelat.get(itemId) != null) {
            queue.addAll(dependRelat.get(itemId));
        }

        while (queue.size() > 0) {
            Long cur = queue.poll();
            // Skipping the start item and ids already collected ends cycles such as 1→2→1. With
            // {1:{2,3}, 2:{3}} and itemId 1: queue [2,3]; 2 is added and queues 3; 3 is added; the
            // second 3 is skipped, giving {2,3}.
            if (cur.equals(itemId) || result.contains(cur)) {
                continue;
            }
            result.add(cur);
            if (dependRelat.get(cur) != null) {
                queue.addAll(dependRelat.get(cur));
            }
        }

        return result;
    }

}
