/*
 * Keeps the role page's business-function selection in the page cache and reads role business-unit
 * scopes from the database. addHRBUCace, removeHRBUCace and clearBusinessTypeCache each read the
 * JSON list under SELECT_BU_FUNC_KEY through getSelectBuFunc, change it and write it back. They
 * also write the current function under BUSINESS_TYPE_KEY, so the two keys change together.
 * queryBuInfoByRoleId and queryUserHrBu use addBuInfo to group scope rows under a key made of the
 * function id and the capability id joined by '@'. checkHrBuAssigin and selectSingleSign read the
 * function list, names and edit flag cached under the remaining keys.
 */
package kd.hr.hbss.bussiness.service.perm;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbss.bussiness.servicehelper.perm.RoleServiceHelper;

/**
 * 角色业务单元范围服务：按业务职能选择、查询角色的业务单元
 */
public class RoleService {

    /**
     * 页面缓存中同时编辑的业务职能集合
     */
    private static final String SELECT_BU_FUNC_KEY = "hrequalsebuid";

    /**
     * 页面缓存：当前业务职能、本页的业务职能清单、业务职能名称、业务单元范围编辑标识
     */
    private static final String BUSINESS_TYPE_KEY = "hr.businessType";
    /**
     * JSON list of the function keys shown on this page. Each key is also a page-cache key whose
     * value is that function's JSON list of assigned units, which checkHrBuAssigin reads.
     */
    private static final String HRBUCAIDS_KEY = "hrbucaids";
    /**
     * JSON map whose values are the function names shown in the unassigned prompt.
     */
    private static final String BUSINESS_MAP_KEY = "businessMap";
    /**
     * Holds "edit" while the business-unit scope is being edited. Any other value is treated as
     * view mode.
     */
    private static final String BU_EDIT_KEY = "R1030";

    /**
     * 业务职能查看复选框的标识前缀
     */
    private static final String VIEW_BUSINESS_PREFIX = "viewbubusy";

    /**
     * 业务职能编辑复选框的标识前缀
     */
    private static final String BUSINESS_PREFIX = "business";

    private RoleService() {
    }

    /**
     * 当前勾选（同时编辑）的业务职能标识
     */
    public static Set<String> getSelectBuFunc(IPageCache pageCache) {
        String json = pageCache.get(SELECT_BU_FUNC_KEY);
        // LinkedHashSet keeps the cached order and drops duplicates, so the first remaining key
        // taken in removeHRBUCace is the earliest one still selected.
        Set<String> selected = new LinkedHashSet<>(16);
        // An absent or empty cache entry gives an empty set.
        if (HRStringUtils.isNotEmpty(json)) {
            List<String> ids = SerializationUtils.fromJsonStringToList(json, String.class);
            selected.addAll(ids);
        }
        return selected;
    }

    /**
     * 角色的业务单元范围，按业务职能标识“业务职能id@业务单元能力id”分组：[{org, containssub, hrbuca}]
     */
    public static Map<String, List<Map<String, Object>>> queryBuInfoByRoleId(String roleId) {
        Map<String, List<Map<String, Object>>> buInfo = new LinkedHashMap<>(16);
        // A null or empty role id returns an empty map without a query.
        if (HRStringUtils.isEmpty(roleId)) {
            return buInfo;
        }
        HRBaseServiceHelper helper = new HRBaseServiceHelper("hbss_rolebu");
        DynamicObject[] roleBus = helper.query("org,containssub,hrbuca,hrbucafunc",
                new QFilter[]{new QFilter("role", "=", roleId)});
        for (DynamicObject roleBu : roleBus) {
            // Role rows carry their own org and containssub values.
            addBuInfo(buInfo, roleBu, roleBu.getLong("org.id"), roleBu.getBoolean("containssub"));
        }
        return buInfo;
    }

    /**
     * 勾选一个业务职能：加入同时编辑的业务职能集合，并作为当前业务职能
     */
    public static void addHRBUCace(String lastKey, String key, IPageCache pageCache) {
        Set<String> selected = getSelectBuFunc(pageCache);
        // Adding a key that is already present keeps its position, but it still becomes the
        // current function.
        selected.add(key);
        pageCache.put(SELECT_BU_FUNC_KEY, SerializationUtils.toJsonString(new ArrayList<>(selected)));
        pageCache.put(BUSINESS_TYPE_KEY, key);
    }

    /**
     * 取消勾选一个业务职能：移出集合；当前业务职能改为剩下的第一个，没有剩下的则清除
     */
    public static void removeHRBUCace(String key, IPageCache pageCache) {
        Set<String> selected = getSelectBuFunc(pageCache);
        selected.remove(key);
        // Removing the last key clears both cache entries instead of storing an empty list.
        if (selected.isEmpty()) {
            pageCache.remove(SELECT_BU_FUNC_KEY);
            pageCache.remove(BUSINESS_TYPE_KEY);
            return;
        }
        pageCache.put(SELECT_BU_FUNC_KEY, SerializationUtils.toJsonString(new ArrayList<>(selected)));
        // The current function moves only when the removed key was current. Example: with selected
        // [a,b,c] and current b, removing b makes a current.
        if (HRStringUtils.equals(pageCache.get(BUSINESS_TYPE_KEY), key)) {
            pageCache.put(BUSINESS_TYPE_KEY, selected.iterator().next());
        }
    }

    /**
     * 清除业务职能的选择：取消勾选已勾选的业务职能复选框
     */
    public static void clearBusinessTypeCache(IPageCache pageCache, IFormView view) {
        for (String buId : getSelectBuFunc(pageCache)) {
            // Unticks each selected function's checkbox, whose field key is the prefix plus the
            // function key, before the cache entries are cleared.
            view.getModel().setValue(BUSINESS_PREFIX + buId, Boolean.FALSE);
        }
        pageCache.remove(SELECT_BU_FUNC_KEY);
        pageCache.remove(BUSINESS_TYPE_KEY);
    }

    /**
     * 业务职能标识与其业务模型（所属的最上级业务单元能力）：同一业务模型的业务职能可以同时编辑
     */
    public static Map<String, String> queryHrBuca() {
        HRBaseServiceHelper helper = new HRBaseServiceHelper("hbss_hrbuca");
        DynamicObject[] hrbucas = helper.query("id,hrbucafunc,finalparent",
                new QFilter[]{new QFilter("hrbucafunc", "!=", 0L)});
        Map<String, String> hrbucaIdMap = new HashMap<>(16);
        for (DynamicObject hrbuca : hrbucas) {
            DynamicObject finalParent = hrbuca.getDynamicObject("finalparent");
            // A capability with no finalparent is its own top-level model, so its own id is the
            // model value.
            String model = finalParent == null ? hrbuca.getString("id") : String.valueOf(finalParent.getPkValue());
            // The key uses the same function@capability format as addBuInfo, so the two maps can
            // be matched by key.
            hrbucaIdMap.put(hrbuca.getString("hrbucafunc.id") + "@" + hrbuca.getString("id"), model);
        }
        return hrbucaIdMap;
    }

    /**
     * 编辑业务单元范围时，还没有分配业务单元的业务职能：“【名称】...”提示，全部已分配时为空串
     */
    public static String checkHrBuAssigin(IPageCache pageCache) {
        String hrbucaids = pageCache.get(HRBUCAIDS_KEY);
        // Outside edit mode, or with no cached function list, no prompt is produced.
        if (!HRStringUtils.equals(pageCache.get(BU_EDIT_KEY), "edit") || HRStringUtils.isEmpty(hrbucaids)) {
            return "";
        }
        Map<String, String> businessMap = HRStringUtils.isEmpty(pageCache.get(BUSINESS_MAP_KEY)) ? new HashMap<>(0)
                : SerializationUtils.fromJsonString(pageCache.get(BUSINESS_MAP_KEY), Map.class);
        StringBuilder text = new StringBuilder();
        for (String buId : SerializationUtils.fromJsonStringToList(hrbucaids, String.class)) {
            String buStr = pageCache.get(buId);
            // A function counts as unassigned when its cache entry is missing, empty or an empty
            // JSON list.
            if (HRStringUtils.isEmpty(buStr) || SerializationUtils.fromJsonStringToList(buStr, Map.class).isEmpty()) {
                // Names are appended in list order, for example 【A】【B】, and the localized sentence
                // follows them once.
                text.append('【').append(businessMap.get(RoleServiceHelper.getBUId(buId, 0))).append('】');
            }
        }
        if (text.length() > 0) {
            text.append(ResManager.loadKDString("还未分配业务单元，请分配业务单元范围。", "RoleService_0",
                    "hrmp-hbss-business", new Object[0]));
        }
        return text.toString();
    }

    /**
     * 只有一个业务职能时，默认查看它的业务单元范围
     */
    public static void selectSingleSign(IPageCache pageCache, IFormView view) {
        String hrbucaids = pageCache.get(HRBUCAIDS_KEY);
        // Acts only in view mode and only with a cached list.
        if (HRStringUtils.isEmpty(hrbucaids) || HRStringUtils.equals(pageCache.get(BU_EDIT_KEY), "edit")) {
            return;
        }
        List<String> buIds = SerializationUtils.fromJsonStringToList(hrbucaids, String.class);
        if (buIds.size() == 1) {
            // With exactly one function, its view checkbox is ticked. With two or more, none is
            // chosen.
            view.getModel().setValue(VIEW_BUSINESS_PREFIX + buIds.get(0), Boolean.TRUE);
        }
    }

    /**
     * 成员在角色下自定义的业务单元范围：用户角色行及其业务单元扩展，按业务职能标识“业务职能id@业务单元能力id”分组：
     * [{org, containssub, hrbuca}]
     */
    public static Map<String, List<Map<String, Object>>> queryUserHrBu(String roleId, Long permfileId) {
        Map<String, List<Map<String, Object>>> buInfo = new LinkedHashMap<>(16);
        HRBaseServiceHelper userRoleHelper = new HRBaseServiceHelper("hbss_userrole");
        DynamicObject[] userRoles = userRoleHelper.query("id,org",
                new QFilter[]{new QFilter("role", "=", roleId), new QFilter("permfile", "=", permfileId)});
        Map<Long, Object> orgByUserRole = new HashMap<>(16);
        for (DynamicObject userRole : userRoles) {
            // The extension rows do not carry an organization, so each user-role id is mapped here
            // to its org id for them to use.
            orgByUserRole.put(userRole.getLong("id"), userRole.getLong("org.id"));
        }
        // With no user-role row for this role and permission file, the extension query is skipped.
        if (orgByUserRole.isEmpty()) {
            return buInfo;
        }
        HRBaseServiceHelper extHelper = new HRBaseServiceHelper("hbss_rolebuext");
        DynamicObject[] exts = extHelper.query("userrole,hrbuca,hrbucafunc,includesuborg",
                new QFilter[]{new QFilter("userrole", "in", new ArrayList<>(orgByUserRole.keySet()))}, "id");
        for (DynamicObject ext : exts) {
            // The extension's includesuborg flag becomes containssub in the result.
            addBuInfo(buInfo, ext, orgByUserRole.get(ext.getLong("userrole")), ext.getBoolean("includesuborg"));
        }
        return buInfo;
    }

    /**
     * 把一行业务单元范围（含hrbucafunc、hrbuca）按其业务职能标识加入分组：{org, containssub, hrbuca}
     */
    private static void addBuInfo(Map<String, List<Map<String, Object>>> buInfo, DynamicObject row, Object org,
            boolean containssub) {
        // Example: a row whose hrbucafunc and hrbuca read as 100 and 200 gets the key 100@200.
        String buId = row.getString("hrbucafunc") + "@" + row.getString("hrbuca");
        Map<String, Object> hrbu = new HashMap<>(3);
        hrbu.put("org", org);
        hrbu.put("containssub", containssub);
        hrbu.put("hrbuca", buId);
        // Rows with the same key accumulate in row order, and each entry's hrbuca value repeats
        // that key.
        buInfo.computeIfAbsent(buId, key -> new ArrayList<>(16)).add(hrbu);
    }
}
