/*
 * Supports the role maintenance forms. It tracks unsaved edits and an edit lock in the page cache,
 * and builds the business function list, where the function id is joined to the capability id with
 * "@". It creates the dynamic controls keyed by that id and caches the business units chosen per
 * function as JSON in the page cache. handleBosData later turns such unit lists into platform
 * user-role rows inside a transaction, clearing permission caches and assigning licences. The
 * control type and its dimension entity are resolved once per page and cached. MUTEX_LOCKS is the
 * only shared state: a static map in this JVM from entity#id to the page id holding the lock.
 */
package kd.hr.hbss.bussiness.servicehelper.perm;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.property.BooleanProp;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.metadata.entity.commonfield.CheckBoxField;
import kd.bos.metadata.form.container.FlexPanelAp;
import kd.bos.metadata.form.control.FieldAp;
import kd.bos.metadata.form.control.LabelAp;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.cache.DataPermissionCache;
import kd.bos.permission.cache.FieldPermissionCache;
import kd.bos.permission.cache.OperationRuleObjCache;
import kd.bos.permission.cache.UserAppCache;
import kd.bos.permission.cache.UserHasPermDimObjCache;
import kd.bos.permission.cache.UserHasPermOrgCache;
import kd.bos.permission.cache.UserMenuCache;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.license.LicenseServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;

/**
 * 角色维护的公共服务：编辑状态、角色编辑互斥锁、业务职能标识与业务单元范围的页面缓存
 */
public class RoleServiceHelper {

    /**
     * 页面缓存中的编辑状态标识，有值表示存在未保存的修改
     */
    private static final String EDIT_STATUS_KEY = "hr_role_edit_status";

    /**
     * 页面缓存中本页面持有的互斥锁标识
     */
    private static final String LOCK_KEY = "hr_role_mutex_lock";

    /**
     * 业务职能标识的分隔符：业务职能id@业务单元能力id
     */
    private static final String BU_ID_SEPARATOR = "@";

    /**
     * 被锁定的数据（实体#数据id）与持有锁的页面
     */
    private static final Map<String, String> MUTEX_LOCKS = new ConcurrentHashMap<>(16);

    /**
     * 业务单元能力、业务职能适用应用、用户角色、角色
     */
    private static final String ENTITY_HRBUCA = "hbss_hrbuca";
    private static final String ENTITY_BIZFUNCAPP = "hbss_bizfuncapp";
    private static final String ENTITY_USERROLE = "hbss_userrole";
    private static final String ENTITY_PERM_ROLE = "perm_role";

    /**
     * 业务职能入口标签、编辑复选框、查看复选框的标识前缀
     */
    private static final String OPEN_PREFIX = "open";
    private static final String BUSINESS_PREFIX = "business";
    private static final String VIEW_BUSINESS_PREFIX = "viewbubusy";

    /**
     * 平台用户角色、用户、控制类型；按业务单元分配(2)与手工分配(3)的来源
     */
    private static final String ENTITY_PERM_USERROLE = "perm_userrole";
    private static final String ENTITY_USER = "bos_usergroup_user";
    private static final String ENTITY_CTRLTYPE = "perm_ctrltype";
    /**
     * handleBosData writes rows with source "2" and never deletes rows with source "3".
     */
    private static final String SOURCE_HRBU = "2";
    private static final String SOURCE_MANUAL = "3";

    /**
     * 页面缓存与界面参数中的控制类型、控制类型维度对象，默认的组织维度
     */
    private static final String CTRL_TYPE_KEY = "FormShowParam_dimension";
    /**
     * These page cache keys are also read as custom form parameter names.
     */
    private static final String CTRL_TYPE_ENTITY_KEY = "FormShowParam_CtrlType_EntityNum";
    private static final String DEFAULT_CTRL_TYPE = "DIM_ORG";

    /**
     * 摘要文字显示的最多字数
     */
    private static final int FIX_WORDS_LENGTH = 12;

    private RoleServiceHelper() {
    }

    /**
     * 标记页面存在未保存的修改
     */
    public static void setEditStatus(IPageCache pageCache) {
        // Any non-null value counts as edited; the text "edit" itself is never compared.
        pageCache.put(EDIT_STATUS_KEY, "edit");
    }

    /**
     * 清除页面的编辑状态
     */
    public static void removeEditStatus(IPageCache pageCache) {
        pageCache.remove(EDIT_STATUS_KEY);
    }

    /**
     * 为页面申请数据的编辑锁；锁已被其他页面持有时提示并返回false，本页面已持有时返回true
     */
    public static boolean handleMutextLock(String id, String entityNumber, IFormView view) {
        // Example: entity perm_role and id 10 give the key "perm_role#10".
        String lockKey = entityNumber + "#" + id;
        String holder = view.getPageId();
        // ConcurrentHashMap.putIfAbsent is atomic: it returns null when this call took the lock,
        // otherwise the page id that already holds it.
        String current = MUTEX_LOCKS.putIfAbsent(lockKey, holder);
        // Re-entry by the same page succeeds and only refreshes the cached key.
        if (current != null && !current.equals(holder)) {
            view.showErrorNotification(ResManager.loadKDString("当前数据正在被其他用户编辑，请稍后再试。",
                    "RoleServiceHelper_0", "hrmp-hbss-business", new Object[0]));
            return false;
        }
        // Stores the key in this page's cache so getLockKey can report it later.
        view.getPageCache().put(LOCK_KEY, lockKey);
        return true;
    }

    /**
     * 本页面持有的锁标识，未持有锁时为null
     */
    public static String getLockKey(IFormView view) {
        return view.getPageCache().get(LOCK_KEY);
    }

    /**
     * 释放数据的编辑锁
     */
    public static void removeMutexLock(String id, String entityNumber) {
        // Removes the lock whoever holds it; the page's own LOCK_KEY cache entry is left in place.
        MUTEX_LOCKS.remove(entityNumber + "#" + id);
    }

    /**
     * 拆分业务职能标识“业务职能id@业务单元能力id”：0取业务职能id，1取业务单元能力id；没有分隔符时返回原值
     */
    public static String getBUId(String buId, int index) {
        // Null, or a value without "@", comes back unchanged.
        if (buId == null || !buId.contains(BU_ID_SEPARATOR)) {
            return buId;
        }
        // split takes a regex, but "@" has no special meaning in one. Example: "11@22" gives "11"
        // for index 0 and "22" for index 1, while index 2 falls back to the whole string.
        String[] parts = buId.split(BU_ID_SEPARATOR);
        return index < parts.length ? parts[index] : buId;
    }

    /**
     * 把业务单元分录的当前行写入该业务职能的页面缓存：[{org, containssub, hrbuca}]
     */
    public static void putHrBuCache(IDataModel model, IPageCache pageCache, String entryKey, String buId) {
        putBuCache(model, pageCache, entryKey, buId, "includesubbu");
    }

    private static void putBuCache(IDataModel model, IPageCache pageCache, String entryKey, String buId,
        String includeSubField) {
        // Rows without a hrbu are skipped, so the cached list can be shorter than the entry.
        DynamicObjectCollection rows = model.getEntryEntity(entryKey);
        List<Map<String, Object>> hrbuList = new ArrayList<>(rows.size());
        for (DynamicObject row : rows) {
            DynamicObject hrbu = row.getDynamicObject("hrbu");
            if (hrbu == null) {
                continue;
            }
            Map<String, Object> hrbuMap = new HashMap<>(3);
            // Each map has the unit's pk under org, the row's include-sub flag under containssub
            // and buId under hrbuca, the shape handleBosData reads org and containssub from.
            hrbuMap.put("org", hrbu.getPkValue());
            hrbuMap.put("containssub", row.getBoolean(includeSubField));
            hrbuMap.put("hrbuca", buId);
            hrbuList.add(hrbuMap);
        }
        // The cache entry is keyed by buId itself and is overwritten on every call.
        pageCache.put(buId, SerializationUtils.toJsonString(hrbuList));
    }

    /**
     * 页面的编辑状态，非空表示存在未保存的修改
     */
    public static String getEditStatus(IPageCache pageCache) {
        return pageCache.get(EDIT_STATUS_KEY);
    }

    /**
     * 全部可用的人力业务职能：[{id=业务职能id@业务单元能力id, name=业务单元能力名称}]
     */
    public static List<Map<String, String>> getHRBusinnessFunctions() {
        HRBaseServiceHelper helper = new HRBaseServiceHelper(ENTITY_HRBUCA);
        // Lists only enabled capabilities that have a function set, ordered by id.
        DynamicObject[] hrbucas = helper.query("id,name,hrbucafunc",
                new QFilter[]{new QFilter("enable", "=", "1"), new QFilter("hrbucafunc", "!=", 0L)}, "id");
        List<Map<String, String>> businessList = new ArrayList<>(hrbucas.length);
        for (DynamicObject hrbuca : hrbucas) {
            Map<String, String> business = new HashMap<>(2);
            // Example: function 5 on capability 9 gives "5@9", the suffix used in the dynamic
            // control keys.
            business.put("id", hrbuca.getString("hrbucafunc.id") + BU_ID_SEPARATOR + hrbuca.getString("id"));
            business.put("name", hrbuca.getString("name"));
            businessList.add(business);
        }
        return businessList;
    }

    /**
     * 适用于给定应用的人力业务职能
     */
    public static List<Map<String, String>> getBusinnessFunctions(HashSet<String> appIds) {
        List<Map<String, String>> businessList = new ArrayList<>(16);
        if (appIds == null || appIds.isEmpty()) {
            return businessList;
        }
        HRBaseServiceHelper helper = new HRBaseServiceHelper(ENTITY_BIZFUNCAPP);
        // Collects the functions linked to any of the apps, then keeps the entries of the full
        // list whose function part (getBUId index 0) is among them, so the order follows
        // capability id.
        DynamicObject[] funcApps = helper.query("hrbucafunc,bizapp",
                new QFilter[]{new QFilter("bizapp", "in", new ArrayList<>(appIds))});
        Set<String> funcIds = new HashSet<>(16);
        for (DynamicObject funcApp : funcApps) {
            funcIds.add(funcApp.getString("hrbucafunc.id"));
        }
        for (Map<String, String> business : getHRBusinnessFunctions()) {
            if (funcIds.contains(getBUId(business.get("id"), 0))) {
                businessList.add(business);
            }
        }
        return businessList;
    }

    /**
     * 业务职能适用的应用id；业务职能为0时取全部业务职能的应用
     */
    public static List<String> getBusinnessAppIds(long hrbucafunc) {
        HRBaseServiceHelper helper = new HRBaseServiceHelper(ENTITY_BIZFUNCAPP);
        // A value of 0 means no filter, so the apps of every function are returned.
        QFilter[] filters = hrbucafunc == 0L ? new QFilter[0]
                : new QFilter[]{new QFilter("hrbucafunc", "=", hrbucafunc)};
        DynamicObject[] funcApps = helper.query("bizapp", filters);
        // LinkedHashSet drops repeated apps and keeps first-seen order.
        Set<String> appIds = new LinkedHashSet<>(16);
        for (DynamicObject funcApp : funcApps) {
            appIds.add(funcApp.getString("bizapp"));
        }
        return new ArrayList<>(appIds);
    }

    /**
     * 业务职能的入口标签：标识为“open”+业务职能标识
     */
    public static LabelAp createLabelField(String id, String name, IFormView view) {
        LabelAp labelAp = new LabelAp();
        // Key and id share the "open" prefix, e.g. "open5@9"; the view argument is not used.
        labelAp.setKey(OPEN_PREFIX + id);
        labelAp.setId(OPEN_PREFIX + id);
        labelAp.setName(new LocaleString(name));
        return labelAp;
    }

    /**
     * 业务职能的复选框：标识为前缀+业务职能标识，值变化时触发更新事件
     */
    public static FieldAp createBusinessTypeCheckBoxField(String id, String name, String prefix, IFormView view) {
        CheckBoxField field = new CheckBoxField();
        // The prefix is "business" for the edit boxes or "viewbubusy" for the view boxes, which is
        // how getFieldEdit recognises them later.
        field.setKey(prefix + id);
        field.setId(prefix + id);
        field.setName(new LocaleString(name));
        FieldAp fieldAp = new FieldAp();
        fieldAp.setKey(prefix + id);
        fieldAp.setId(prefix + id);
        fieldAp.setName(new LocaleString(name));
        fieldAp.setField(field);
        // Fires update events so that value changes reach the form plugin.
        fieldAp.setFireUpdEvt(true);
        return fieldAp;
    }

    /**
     * 横向排列的动态面板
     */
    public static FlexPanelAp createRowFlexPanelAp(String key, int grow) {
        FlexPanelAp flexPanelAp = new FlexPanelAp();
        flexPanelAp.setKey(key);
        flexPanelAp.setId(key);
        flexPanelAp.setDirection("row");
        flexPanelAp.setGrow(grow);
        return flexPanelAp;
    }

    /**
     * 动态注册的布尔属性
     */
    public static BooleanProp getBooleanProp(String caption, String name) {
        BooleanProp booleanProp = new BooleanProp();
        booleanProp.setName(name);
        booleanProp.setDisplayName(new LocaleString(caption));
        return booleanProp;
    }

    /**
     * 业务职能复选框的编辑控件；标识不是业务职能复选框时为null
     */
    public static FieldEdit getFieldEdit(String key, AbstractFormPlugin plugin) {
        boolean isBusinessField = false;
        // A key is recognised only as one of the two prefixes followed by the id of an enabled
        // capability. The capability query runs again on every call.
        for (Map<String, String> business : getHRBusinnessFunctions()) {
            if (key.equals(BUSINESS_PREFIX + business.get("id")) || key.equals(VIEW_BUSINESS_PREFIX + business.get("id"))) {
                isBusinessField = true;
                break;
            }
        }
        if (!isBusinessField) {
            return null;
        }
        FieldEdit fieldEdit = new FieldEdit();
        fieldEdit.setKey(key);
        fieldEdit.setView(plugin.getView());
        return fieldEdit;
    }

    /**
     * 在成员分录中显示角色的成员（权限档案及其用户）
     */
    public static void showMember(IFormView view, EntryGrid entryGrid, IDataModel model, String roleId) {
        if (HRStringUtils.isEmpty(roleId)) {
            return;
        }
        HRBaseServiceHelper helper = new HRBaseServiceHelper(ENTITY_USERROLE);
        // Sorted by permfile, so rows for the same permission archive come together.
        DynamicObject[] userRoles = helper.query("user,permfile", new QFilter[]{new QFilter("role", "=", roleId)},
                "permfile");
        Map<Long, Long> members = new LinkedHashMap<>(16);
        for (DynamicObject userRole : userRoles) {
            // putIfAbsent keeps the first user found for each permission archive, so each archive
            // fills one row.
            members.putIfAbsent(userRole.getLong("permfile.id"), userRole.getLong("user.id"));
        }
        String entryKey = entryGrid.getKey();
        // Clears the selection, then deletes every row so the grid is rebuilt from scratch; a role
        // without members leaves it empty.
        entryGrid.selectRows(-1);
        model.deleteEntryData(entryKey);
        if (members.isEmpty()) {
            return;
        }
        // Creates all rows at once, then fills them by index in the map's insertion order.
        model.batchCreateNewEntryRow(entryKey, members.size());
        int row = 0;
        for (Map.Entry<Long, Long> member : members.entrySet()) {
            model.setValue("member_user", member.getValue(), row);
            model.setValue("permfile", member.getKey(), row);
            row++;
        }
        // Refreshes only this entry in the view.
        view.updateView(entryKey);
    }

    /**
     * 角色名称是否已被其他角色使用
     */
    public static boolean checkNameExist(String roleId, String name) {
        return checkFieldExist(roleId, "name", name);
    }

    /**
     * 角色编码是否已被其他角色使用
     */
    public static boolean checkNumberExist(String roleId, String number) {
        return checkFieldExist(roleId, "number", number);
    }

    private static boolean checkFieldExist(String roleId, String field, String value) {
        QFilter filter = new QFilter(field, "=", value);
        // When a role id is given, that role is excluded, so saving an unchanged name is not
        // reported as a duplicate; an empty roleId checks every role.
        if (HRStringUtils.isNotEmpty(roleId)) {
            filter.and(new QFilter("id", "!=", roleId));
        }
        return new HRBaseServiceHelper(ENTITY_PERM_ROLE).isExists(filter);
    }

    /**
     * 摘要中显示的文字：超过12个字时截为12个字并加“...”
     */
    public static String getFixNumberWords(String words) {
        if (HRStringUtils.isEmpty(words) || words.length() <= FIX_WORDS_LENGTH) {
            return words;
        }
        // Example: a 15-character text returns its first 12 characters followed by "...", while 12
        // or fewer characters come back unchanged.
        return words.substring(0, FIX_WORDS_LENGTH) + "...";
    }

    /**
     * 角色改为不允许自定义后，成员在本角色内自定义的数据范围失效
     */
    public static void setRoleMemberDataProp(String roleId, IFormView view) {
        // Member-specific rows are those with a non-zero permfile; role-level rows with permfile 0
        // are kept.
        QFilter roleFilter = new QFilter("role", "=", roleId);
        QFilter memberFilter = new QFilter("permfile", "!=", 0L);
        HRBaseServiceHelper roleOrgHelper = new HRBaseServiceHelper("hbss_roleorg");
        DynamicObject[] memberOrgs = roleOrgHelper.query("id", new QFilter[]{roleFilter, memberFilter});
        List<Long> roleOrgIds = new ArrayList<>(memberOrgs.length);
        for (DynamicObject memberOrg : memberOrgs) {
            roleOrgIds.add(memberOrg.getLong("id"));
        }
        // Exclusions reference role-org rows, so they are deleted first, while the role-org ids
        // can still be found.
        if (!roleOrgIds.isEmpty()) {
            new HRBaseServiceHelper("hbss_roleorgexclude").deleteByFilter(
                    new QFilter[]{new QFilter("roleorg", "in", roleOrgIds)});
        }
        // Removes member rows from the role-org, role-bu and employee group permission entities
        // with the same two filters.
        roleOrgHelper.deleteByFilter(new QFilter[]{roleFilter, memberFilter});
        new HRBaseServiceHelper("hbss_rolebu").deleteByFilter(new QFilter[]{roleFilter, memberFilter});
        new HRBaseServiceHelper("hbss_roleempgrpperm").deleteByFilter(new QFilter[]{roleFilter, memberFilter});
        HRBaseServiceHelper userRoleHelper = new HRBaseServiceHelper(ENTITY_USERROLE);
        // Every user-role row of the role gets customenable "0", whatever its member, and all are
        // saved in one call.
        DynamicObject[] userRoles = userRoleHelper.loadDynamicObjectArray(new QFilter[]{roleFilter});
        for (DynamicObject userRole : userRoles) {
            userRole.set("customenable", "0");
        }
        userRoleHelper.save(userRoles);
    }

    /**
     * 权限档案是否仍是角色的成员
     */
    public static boolean checkRoleMemberExist(Long permfileId, String roleId) {
        HRBaseServiceHelper helper = new HRBaseServiceHelper(ENTITY_USERROLE);
        return helper.isExists(new QFilter("permfile", "=", permfileId).and(new QFilter("role", "=", roleId)));
    }

    /**
     * 当前控制类型：页面缓存、界面参数（维度对象id换成控制类型编码），都没有时为组织维度
     */
    public static String getCtrlType(IFormView view) {
        IPageCache pageCache = view.getPageCache();
        String ctrlType = pageCache.get(CTRL_TYPE_KEY);
        // A cached value wins, so the parameter lookup runs at most once per page once a value is
        // stored.
        if (HRStringUtils.isNotEmpty(ctrlType)) {
            return ctrlType;
        }
        ctrlType = (String) view.getFormShowParameter().getCustomParam(CTRL_TYPE_KEY);
        if (HRStringUtils.isEmpty(ctrlType)) {
            ctrlType = DEFAULT_CTRL_TYPE;
        } else {
            // The parameter holds a dimension object id. It is swapped for the control type
            // number, or kept as it is when no control type matches.
            DynamicObject ctrlTypeObj = BusinessDataServiceHelper.loadSingleFromCache(ENTITY_CTRLTYPE, "number",
                    new QFilter[]{new QFilter("bizobjectid", "=", ctrlType)});
            if (ctrlTypeObj != null) {
                ctrlType = ctrlTypeObj.getString("number");
            }
        }
        // Caches the result, including the default "DIM_ORG".
        pageCache.put(CTRL_TYPE_KEY, ctrlType);
        return ctrlType;
    }

    /**
     * 当前控制类型的维度对象：页面缓存、界面参数，都没有时按控制类型编码查询
     */
    public static String getCtrlTypeEntityNum(IFormView view) {
        IPageCache pageCache = view.getPageCache();
        String ctrlTypeEntNum = pageCache.get(CTRL_TYPE_ENTITY_KEY);
        if (HRStringUtils.isNotEmpty(ctrlTypeEntNum)) {
            return ctrlTypeEntNum;
        }
        ctrlTypeEntNum = (String) view.getFormShowParameter().getCustomParam(CTRL_TYPE_ENTITY_KEY);
        if (HRStringUtils.isEmpty(ctrlTypeEntNum)) {
            // Falls back to looking up the control type by the number from getCtrlType, which may
            // itself fill the page cache.
            DynamicObject ctrlTypeObj = BusinessDataServiceHelper.loadSingleFromCache(ENTITY_CTRLTYPE, "bizobjectid.id",
                    new QFilter[]{new QFilter("number", "=", getCtrlType(view))});
            ctrlTypeEntNum = ctrlTypeObj == null ? null : ctrlTypeObj.getString("bizobjectid.id");
        }
        // Only non-empty results are cached, so a miss is retried on the next call and null can be
        // returned.
        if (HRStringUtils.isNotEmpty(ctrlTypeEntNum)) {
            pageCache.put(CTRL_TYPE_ENTITY_KEY, ctrlTypeEntNum);
        }
        return ctrlTypeEntNum;
    }

    /**
     * 把角色授给用户：先删掉这些用户在角色下按业务单元分配的平台用户角色（手工分配的保留），
     * 再按业务单元范围 [{org, containssub}] 逐个用户写入，清除权限缓存并分配许可；失败时提示并回滚
     */
    public static void handleBosData(String roleId, List<Map<String, Object>> hrbuList, Set<Long> userIds,
            IFormView view) {
        if (userIds == null || userIds.isEmpty()) {
            return;
        }
        // Resolved before the transaction; it is the dimtype on both the delete filter and the new
        // rows.
        String dimType = getCtrlTypeEntityNum(view);
        // The delete and the save share this transaction, and the markRollback below rolls them
        // back if a later step throws.
        try (TXHandle txHandle = TX.required()) {
            try {
                // Deletes only this role's rows for this dimension and these users whose source is
                // not the manual "3", so manual grants survive reassignment.
                QFilter[] delFilters = {new QFilter("dimtype", "=", dimType), new QFilter("role", "=", roleId),
                        new QFilter("source", "<>", SOURCE_MANUAL), new QFilter("user", "in", userIds)};
                DeleteServiceHelper.delete(ENTITY_PERM_USERROLE, delFilters);
                // Right after the delete, the per-user login organization, dimension and app
                // caches and the whole menu cache are cleared.
                UserHasPermOrgCache.clearUserLoginDefaultOrgs(new ArrayList<>(userIds));
                UserHasPermDimObjCache.removeCache(new ArrayList<>(userIds));
                UserAppCache.removeCache(new ArrayList<>(userIds));
                UserMenuCache.removeUserMenuAllCache();

                HRBaseServiceHelper userRoleHelper = new HRBaseServiceHelper(ENTITY_PERM_USERROLE);
                Map<String, Map<String, Object>> hrbus = new LinkedHashMap<>(16);
                for (Map<String, Object> hrbu : hrbuList) {
                    // Keyed by the org's text, so a unit listed twice is written once, with its
                    // first containssub value.
                    hrbus.putIfAbsent(String.valueOf(hrbu.get("org")), hrbu);
                }
                List<DynamicObject> saveObjs = new ArrayList<>(16);
                for (Map<String, Object> hrbu : hrbus.values()) {
                    // One row per unit and user, so 2 units and 3 users give 6 rows.
                    for (Long userId : userIds) {
                        DynamicObject saveObj = userRoleHelper.generateEmptyDynamicObject();
                        saveObj.set("user", userId);
                        saveObj.set("org", hrbu.get("org"));
                        saveObj.set("role", roleId);
                        saveObj.set("includesuborg", hrbu.get("containssub"));
                        saveObj.set("source", SOURCE_HRBU);
                        saveObj.set("dimtype", dimType);
                        saveObjs.add(saveObj);
                    }
                }
                if (saveObjs.isEmpty()) {
                    // With no units the delete stands with nothing saved, and the field, data and
                    // rule caches and the licences are left untouched.
                    return;
                }
                userRoleHelper.save(saveObjs.toArray(new DynamicObject[0]));
                FieldPermissionCache.removeAllCache();
                DataPermissionCache.removeAllCache();
                OperationRuleObjCache.removeAllCache();
                Set<String> roleIds = new HashSet<>(1);
                roleIds.add(roleId);
                // Licences are granted for the apps and entities that the role's permissions
                // cover.
                Map<String, List<String>> appEntity = PermissionServiceHelper.getAppEntityByRoleSet(roleIds);
                LicenseServiceHelper.addUsersLicGroupByBizAppAndBizObj(new ArrayList<>(userIds), appEntity);
            } catch (RuntimeException e) {
                txHandle.markRollback();
                view.showErrorNotification(ResManager.loadKDString("保存失败:", "RoleServiceHelper_1",
                        "hrmp-hbss-business", new Object[0]) + e.getMessage());
            }
        }
    }

    /**
     * 按用户补上成员的部门(dpt)和岗位(position)，取用户的主职任职
     */
    public static void getRoleMemberWithPosition(Map<Long, Map<String, Object>> members, Set<Long> userIds) {
        if (userIds == null || userIds.isEmpty()) {
            return;
        }
        HRBaseServiceHelper helper = new HRBaseServiceHelper(ENTITY_USER);
        // Reads only entries that are not part-time jobs, and keeps the first row returned for
        // each user.
        DynamicObjectCollection positions = helper.queryOriginalCollection(
                "id,entryentity.dpt,entryentity.position",
                new QFilter[]{new QFilter("id", "in", userIds), new QFilter("entryentity.ispartjob", "=", Boolean.FALSE)});
        Map<Long, DynamicObject> positionByUser = new HashMap<>(16);
        for (DynamicObject position : positions) {
            positionByUser.putIfAbsent(position.getLong("id"), position);
        }
        for (Map<String, Object> member : members.values()) {
            Object user = member.get("user");
            // The user id under "user" may be any type whose text is a number. Members without a
            // user, or without a matching job row, are left unchanged.
            DynamicObject position = user == null ? null : positionByUser.get(Long.valueOf(user.toString()));
            if (position != null) {
                member.put("dpt", position.get("entryentity.dpt"));
                member.put("position", position.get("entryentity.position"));
            }
        }
    }

    /**
     * 把成员业务单元分录的当前行写入该业务职能的页面缓存：[{org, containssub, hrbuca}]，包含下级取 includesubhrbu
     */
    public static void putHrMenberBuCache(IDataModel model, IPageCache pageCache, String entryKey, String buId) {
        // Same as putHrBuCache, except the include-sub flag is read from includesubhrbu.
        putBuCache(model, pageCache, entryKey, buId, "includesubhrbu");
    }
}
