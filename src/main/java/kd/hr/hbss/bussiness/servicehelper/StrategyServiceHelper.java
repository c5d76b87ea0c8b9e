/*
 * Reads management strategy entries, strategies and administrative organizations through
 * HRBaseServiceHelper queries, and works out which organization each organization inherits its
 * settings from under a strategy. getHrbuByStrategyType drives the main path. getInheritedOrg
 * picks the parent, the nearest group-level or company-level ancestor, or the organization itself.
 * The entries of that inherited organization then supply the business unit and the source
 * organization. Ancestors are found by getUpperOrgByTypeSet, which walks parent links one query at
 * a time. The class holds only constants, so no state is kept between calls.
 */
package kd.hr.hbss.bussiness.servicehelper;

import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * 管理策略服务：策略分录、策略、行政组织的上级集团/公司、策略历史的查询，以及按策略类型推算继承组织和业务主体
 */
public class StrategyServiceHelper {

    /**
     * 组织管理策略分录
     */
    private static final String ENTITY_ORG_STRATEGY_ENTRY = "hbss_orgstrentry";

    /**
     * 员工管理策略分录
     */
    private static final String ENTITY_EMP_STRATEGY_ENTRY = "hbss_empstrentry";

    /**
     * 管理策略
     */
    private static final String ENTITY_STRATEGY = "hbss_strategy";

    /**
     * 行政组织
     */
    private static final String ENTITY_ADMINORG = "haos_adminorg";

    /**
     * 业务对象类型：员工
     */
    private static final String OBJECT_TYPE_EMP = "1";

    /**
     * 策略类型：继承上级组织
     */
    private static final String STRATEGY_TYPE_PARENT = "0";

    /**
     * 策略类型：继承集团
     */
    private static final String STRATEGY_TYPE_GROUP = "1";

    /**
     * 策略类型：继承公司
     */
    private static final String STRATEGY_TYPE_COMPANY = "2";

    /**
     * 组织类型分类：集团
     */
    private static final String TYPE_SET_GROUP = "1010";

    /**
     * 组织类型分类：公司
     */
    private static final String TYPE_SET_COMPANY = "1020";

    /**
     * Keys of the per-organization map built by getHrbuByStrategyType. With isAllField they also
     * appear after a business field id, e.g. field 42 gives "42hrbu".
     */
    private static final String KEY_INHERITEDORG = "inheritedorg";
    private static final String KEY_HRBU = "hrbu";
    private static final String KEY_SOURCEORG = "sourceorg";

    private StrategyServiceHelper() {
    }

    /**
     * 组织在某业务字段上的组织管理策略分录
     */
    public static DynamicObject[] getOrgStrategyEntryByOrgAndBussinessField(Long orgId, Long bussinessFieldId) {
        return getStrategyEntryByOrgAndBussinessField(ENTITY_ORG_STRATEGY_ENTRY, orgId, bussinessFieldId);
    }

    /**
     * 组织在某业务字段上的员工管理策略分录
     */
    public static DynamicObject[] getEmpStrategyEntryByOrgAndBussinessField(Long orgId, Long bussinessFieldId) {
        return getStrategyEntryByOrgAndBussinessField(ENTITY_EMP_STRATEGY_ENTRY, orgId, bussinessFieldId);
    }

    /**
     * Shared by the organization and employee variants; only the entity differs. Both the
     * organization and the business field must match, and the array may hold several rows or none.
     */
    private static DynamicObject[] getStrategyEntryByOrgAndBussinessField(String entity, Long orgId,
        Long bussinessFieldId) {
        QFilter filter = new QFilter("orgteam", "=", orgId).and("bussinessfield", "=", bussinessFieldId);
        return new HRBaseServiceHelper(entity).query("orgteam,bussinessfield,strategy,inheritedorg,hrbu,sourceorg",
            new QFilter[] {filter});
    }

    /**
     * 业务字段集合下指定策略类型的策略，没有时返回空数组
     */
    public static DynamicObject[] getStrategyByBussinessFieldAndStrategyType(List<Long> bussinessFieldIds,
        String strategyType) {
        // The two conditions are joined with and, so a strategy is returned only when its field is
        // in the list and its type equals strategyType.
        QFilter filter = new QFilter("bussinessfield", "in", bussinessFieldIds).and("strategytype", "=", strategyType);
        return new HRBaseServiceHelper(ENTITY_STRATEGY).query("number,name,strategytype,bussinessfield",
            new QFilter[] {filter});
    }

    /**
     * 按策略类型推算各组织的继承组织、业务主体及其改动来源组织：继承上级(0)、集团(1)、公司(2)的取对应组织，
     * 其余类型取组织自身；业务主体和来源组织取自继承组织在策略业务字段上的分录。isAllField时再按继承组织的每个
     * 分录给出"业务字段id+hrbu/inheritedorg/sourceorg"。
     *
     * @return key:组织id, value:继承组织、业务主体、来源组织的id
     */
    public static Map<Long, Map<String, Object>> getHrbuByStrategyType(DynamicObject strategy, List<Object> orgIds,
        String bizObject, boolean isAllField) {
        // Returns an empty map rather than null when strategy or orgIds is null, so callers can
        // iterate without a check.
        Map<Long, Map<String, Object>> result = new HashMap<>();
        if (strategy == null || orgIds == null) {
            return result;
        }
        String strategyType = strategy.getString("strategytype");
        // Only entries on this field fill the plain hrbu and sourceorg keys; entries on other
        // fields matter only with isAllField.
        long bussinessFieldId = strategy.getLong("bussinessfield.id");
        // A bizObject of "1" reads the employee strategy entries; any other value, null included,
        // reads the organization entries.
        String entryEntity = OBJECT_TYPE_EMP.equals(bizObject) ? ENTITY_EMP_STRATEGY_ENTRY : ENTITY_ORG_STRATEGY_ENTRY;
        HRBaseServiceHelper entryHelper = new HRBaseServiceHelper(entryEntity);
        for (Object org : orgIds) {
            // Accepts Long, String or any object whose text is a number; a null element becomes
            // the text "null" and Long.valueOf throws NumberFormatException.
            Long orgId = Long.valueOf(String.valueOf(org));
            Map<String, Object> orgMap = new HashMap<>();
            DynamicObject inheritedOrg = getInheritedOrg(strategyType, orgId);
            Long inheritedOrgId = inheritedOrg == null ? null : inheritedOrg.getLong("id");
            // All three keys are put first, so every organization in the result has them, holding
            // null when there is no inherited organization or no entry on the strategy's field.
            orgMap.put(KEY_INHERITEDORG, inheritedOrgId);
            orgMap.put(KEY_HRBU, null);
            orgMap.put(KEY_SOURCEORG, null);
            if (inheritedOrgId != null) {
                // One query per organization, reading the inherited organization's entries on
                // every field, not only the strategy's field, because isAllField needs them all.
                DynamicObject[] entries = entryHelper.query("bussinessfield,hrbu,sourceorg",
                    new QFilter[] {new QFilter("orgteam", "=", inheritedOrgId)});
                for (DynamicObject entry : entries) {
                    long entryFieldId = entry.getLong("bussinessfield.id");
                    Long hrbuId = idOf(entry.getDynamicObject("hrbu"));
                    Long sourceOrgId = idOf(entry.getDynamicObject("sourceorg"));
                    // An entry without a source organization counts as set on the inherited
                    // organization itself.
                    if (sourceOrgId == null) {
                        sourceOrgId = inheritedOrgId;
                    }
                    // If several entries share the strategy's field, the last one read wins.
                    if (entryFieldId == bussinessFieldId) {
                        orgMap.put(KEY_HRBU, hrbuId);
                        orgMap.put(KEY_SOURCEORG, sourceOrgId);
                    }
                    if (isAllField) {
                        // Example: an entry on field 7 with hrbu 100 and an empty sourceorg, under
                        // inherited org 5, gives 7hrbu=100, 7inheritedorg=5 and 7sourceorg=5.
                        orgMap.put(entryFieldId + KEY_HRBU, hrbuId);
                        orgMap.put(entryFieldId + KEY_INHERITEDORG, inheritedOrgId);
                        orgMap.put(entryFieldId + KEY_SOURCEORG, sourceOrgId);
                    }
                }
            }
            // A duplicate id in orgIds replaces the earlier map for that organization.
            result.put(orgId, orgMap);
        }
        return result;
    }

    private static Long idOf(DynamicObject dynamicObject) {
        return dynamicObject == null ? null : dynamicObject.getLong("id");
    }

    /**
     * Type "0" gives the parent reference held on the organization, "1" the nearest group-class
     * ancestor and "2" the nearest company-class ancestor. Any other type, null included, gives
     * the organization itself. Null means no such organization.
     */
    private static DynamicObject getInheritedOrg(String strategyType, Long orgId) {
        if (STRATEGY_TYPE_PARENT.equals(strategyType)) {
            DynamicObject org = getAdminOrgById(orgId);
            // The parent is the reference loaded with the organization, not a fresh load; the
            // caller reads only its id.
            return org == null ? null : org.getDynamicObject("parent");
        }
        if (STRATEGY_TYPE_GROUP.equals(strategyType)) {
            return getCompanyByAdminOrgId(orgId, true);
        }
        if (STRATEGY_TYPE_COMPANY.equals(strategyType)) {
            return getOnlyCompanyByAdminOrgId(orgId);
        }
        return getAdminOrgById(orgId);
    }

    /**
     * 行政组织（含组织类型及其分类、上级组织），不存在时返回null
     */
    public static DynamicObject getAdminOrgById(Long orgId) {
        if (orgId == null) {
            return null;
        }
        // Loads the named fields by primary key. getUpperOrgByTypeSet follows adminorgtype on to
        // its adminorgtypest class.
        return new HRBaseServiceHelper(ENTITY_ADMINORG).queryOne("number,name,adminorgtype,parent,enable", orgId);
    }

    /**
     * 行政组织之上最近的集团级组织；isGroup为false时最近的集团或公司级组织。没有时返回null
     */
    public static DynamicObject getCompanyByAdminOrgId(Long orgId, boolean isGroup) {
        if (isGroup) {
            return getUpperOrgByTypeSet(orgId, TYPE_SET_GROUP);
        }
        // With isGroup false the walk stops at the first ancestor of either class, so a company
        // below a group is returned before that group.
        return getUpperOrgByTypeSet(orgId, TYPE_SET_GROUP, TYPE_SET_COMPANY);
    }

    /**
     * 行政组织之上最近的公司级组织，没有时返回null
     */
    public static DynamicObject getOnlyCompanyByAdminOrgId(Long orgId) {
        return getUpperOrgByTypeSet(orgId, TYPE_SET_COMPANY);
    }

    /**
     * Walks up from the parent, reloading each ancestor to read its type class, and returns the
     * first one whose class id is among typeSets. The starting organization itself is never
     * tested.
     */
    private static DynamicObject getUpperOrgByTypeSet(Long orgId, String... typeSets) {
        Set<String> wanted = new HashSet<>(Arrays.asList(typeSets));
        // Holds the ids already seen, so a parent chain that loops back ends with null instead of
        // cycling.
        Set<Long> visited = new HashSet<>();
        DynamicObject org = getAdminOrgById(orgId);
        DynamicObject parent = org == null ? null : org.getDynamicObject("parent");
        // visited.add returns false for a repeated id, which ends the loop.
        while (parent != null && visited.add(parent.getLong("id"))) {
            DynamicObject upper = getAdminOrgById(parent.getLong("id"));
            // If a parent reference points to an organization that cannot be loaded, the search
            // stops with null rather than skipping past it.
            if (upper == null) {
                return null;
            }
            DynamicObject orgType = upper.getDynamicObject("adminorgtype");
            DynamicObject typeSet = orgType == null ? null : orgType.getDynamicObject("adminorgtypest");
            // Compares the class id as a string against the wanted codes, e.g. "1020" for company.
            if (typeSet != null && wanted.contains(typeSet.getString("id"))) {
                return upper;
            }
            parent = upper.getDynamicObject("parent");
        }
        return null;
    }

    /**
     * 组织的管理策略分录，按所选字段给出平铺行
     */
    public static DynamicObjectCollection getStrategyEntryColByOrg(String entity, Long orgId, String fields) {
        // Uses queryOriginalCollection with the caller's field list, giving the flat rows
        // described above instead of the DynamicObject arrays used elsewhere in this class.
        return new HRBaseServiceHelper(entity).queryOriginalCollection(fields,
            new QFilter[] {new QFilter("orgteam", "=", orgId)});
    }

    /**
     * 一条策略历史记录
     */
    public static DynamicObject getManageStrategyHisById(String entity, String fields, Long id) {
        return new HRBaseServiceHelper(entity).queryOne(fields, id);
    }

    /**
     * 组织在createtime及以前的策略历史记录，最新在前，最多两条（当前一条及其前一条），各含分录entryentity
     */
    public static DynamicObject[] getManageStrategyHis(String entity, Long orgId, String fields, Date createtime) {
        // Only records created at or before createtime qualify.
        QFilter filter = new QFilter("orgteam", "=", orgId).and("createtime", "<=", createtime);
        DynamicObject[] his = new HRBaseServiceHelper(entity).query(fields, new QFilter[] {filter}, "createtime desc");
        // Rows come newest first and are cut to at most two. Five matches keep the two newest, one
        // match gives a one-element array and none gives an empty array.
        return Arrays.copyOf(his, Math.min(his.length, 2));
    }
}
