/*
 * Looks up work roles and their reporting relations, each with a single HRBaseServiceHelper query.
 * Single lookups return null for a null role id without querying, and the batch lookup returns an
 * empty array for no ids. No state is kept between calls.
 */
package kd.hr.hbss.bussiness.servicehelper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * 工作角色服务：角色、角色的汇报关系、组织的主负责人角色
 */
public class WorkRolesServiceHelper {

    private static final String ENTITY_WORKROLES = "hbss_workroles";

    private static final String ENTITY_REPORTINGRELATION = "hbss_reportingrelation";

    /** 行政类汇报关系类型 */
    private static final String REPORTTYPE_ADMIN = "1010";

    /**
     * Value of enable that the relation and main-charge filters require.
     */
    private static final String ENABLE = "1";

    private WorkRolesServiceHelper() {
    }

    /**
     * 工作角色
     *
     * @param roleId 角色id
     * @return 角色（含名称、使用状态），没有时为null
     */
    public static DynamicObject getRoleByRoleId(Long roleId) {
        if (roleId == null) {
            return null;
        }
        HRBaseServiceHelper helper = new HRBaseServiceHelper(ENTITY_WORKROLES);
        // Not filtered by enable, so disabled roles are returned too, with their enable value for
        // the caller to check.
        return helper.queryOne("id, name, enable", roleId);
    }

    /**
     * 角色启用中的行政类汇报关系
     *
     * @param roleId 角色id
     * @return 汇报关系（含上级角色、上级行政组织），没有时为null
     */
    public static DynamicObject getReportingRelationByRoleId(Long roleId) {
        if (roleId == null) {
            return null;
        }
        HRBaseServiceHelper helper = new HRBaseServiceHelper(ENTITY_REPORTINGRELATION);
        QFilter roleFilter = new QFilter("role", QCP.equals, roleId);
        QFilter enableFilter = new QFilter("enable", QCP.equals, ENABLE);
        QFilter reportTypeFilter = new QFilter("reportingtype", QCP.equals, REPORTTYPE_ADMIN);
        // A relation must match all three filters: the role, the enabled flag and the
        // administrative type "1010".
        return helper.queryOne("parent, parentadmin, enable", new QFilter[] {roleFilter, enableFilter, reportTypeFilter});
    }

    /**
     * 组织启用中的主负责人角色
     *
     * @param orgId 行政组织id
     * @return 角色（id、adminorg），没有时为null
     */
    public static DynamicObject getMainChargeRoleByOrgId(Long orgId) {
        // A role counts only if it belongs to the organization, is flagged as main person in
        // charge and is enabled.
        HRBaseServiceHelper helper = new HRBaseServiceHelper(ENTITY_WORKROLES);
        QFilter orgFilter = new QFilter("adminorg", QCP.equals, orgId);
        QFilter mainChargeFilter = new QFilter("mainpeoincharge", QCP.equals, Boolean.TRUE);
        QFilter enableFilter = new QFilter("enable", QCP.equals, ENABLE);
        return helper.queryOne("id, adminorg", new QFilter[] {orgFilter, mainChargeFilter, enableFilter});
    }

    /**
     * 角色启用中的某类汇报关系
     *
     * @param roleIds 角色id
     * @param reportType 汇报关系类型
     * @return 汇报关系（含role），没有角色时为空数组
     */
    public static DynamicObject[] getReportRelByRoleIdsAndReportType(Long[] roleIds, String reportType) {
        // Null or empty ids return a new empty array and skip the query.
        if (roleIds == null || roleIds.length == 0) {
            return new DynamicObject[0];
        }
        HRBaseServiceHelper helper = new HRBaseServiceHelper(ENTITY_REPORTINGRELATION);
        // reportType is used as given; the administrative constant is not applied here, so any
        // relation type can be requested.
        QFilter roleFilter = new QFilter("role", QCP.in, roleIds);
        QFilter enableFilter = new QFilter("enable", QCP.equals, ENABLE);
        QFilter reportTypeFilter = new QFilter("reportingtype", QCP.equals, reportType);
        return helper.query("role, parent, reportingtype", new QFilter[] {roleFilter, enableFilter, reportTypeFilter});
    }
}
