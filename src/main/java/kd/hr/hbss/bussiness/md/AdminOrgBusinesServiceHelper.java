/*
 * Counts the visible direct child organizations of given administrative organizations and finds an
 * organization's structure row, both by reading the haos_adminstruct entity.
 * getSubAdminOrgCountMap turns the string ids into longs and queries child rows by parent. When
 * departments are hidden, it also limits the query to company types. It then uses isVisible to
 * drop rows whose enable status the query parameters hide, and tallies the rest per parent. Result
 * keys are the parent ids as strings, in the same format as the input.
 */
package kd.hr.hbss.bussiness.md;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * 行政组织结构查询服务：下级组织数量、上级组织
 */
public class AdminOrgBusinesServiceHelper {

    private static final String ADMINSTRUCT = "haos_adminstruct";

    /** 公司类组织类型，不显示部门时只保留这两类 */
    private static final Long[] COMPANY_TYPES = {1010L, 1020L};

    /**
     * These are values of adminorg.enable. isVisible treats any other value, including null, as
     * not yet enabled.
     */
    private static final String ENABLE = "1";

    private static final String DISABLE = "0";

    private AdminOrgBusinesServiceHelper() {
    }

    /**
     * 每个组织下可见的直接下级组织数量；没有下级的组织不在结果中
     *
     * @param queryParamInfo 是否显示部门、停用、未启用组织
     * @param orgIds 组织id
     * @return 组织id -> 下级数量
     */
    public static Map<String, Integer> getSubAdminOrgCountMap(AdminOrgQueryParamInfo queryParamInfo, List<String> orgIds) {
        Map<String, Integer> countMap = new HashMap<>(16);
        // Null or empty input returns an empty mutable map without querying.
        if (orgIds == null || orgIds.isEmpty()) {
            return countMap;
        }
        // Each id must parse as a long, or NumberFormatException is thrown before any query runs.
        List<Long> parentIds = new ArrayList<>(orgIds.size());
        for (String orgId : orgIds) {
            parentIds.add(Long.valueOf(orgId));
        }
        List<QFilter> filters = new ArrayList<>();
        filters.add(new QFilter("parent", QCP.in, parentIds));
        // Department hiding is pushed into the query, while the enable status is checked in memory
        // through isVisible because it depends on two separate flags.
        if (!queryParamInfo.isShowDepartment()) {
            filters.add(new QFilter("adminorg.adminorgtype.adminorgtypest", QCP.in, COMPANY_TYPES));
        }
        HRBaseServiceHelper helper = new HRBaseServiceHelper(ADMINSTRUCT);
        DynamicObjectCollection children = helper.queryOriginalCollection("parent, adminorg.enable enable",
            filters.toArray(new QFilter[0]));
        for (DynamicObject child : children) {
            if (!isVisible(child.getString("enable"), queryParamInfo)) {
                continue;
            }
            String parentId = String.valueOf(child.getLong("parent"));
            // Example: child rows with parents 5, 5 and 7 give {"5"=2, "7"=1}. A parent with no
            // visible child gets no entry rather than 0.
            countMap.merge(parentId, 1, Integer::sum);
        }
        return countMap;
    }

    /**
     * 启用的组织总是可见；停用的组织按 showDisable，其他状态（未启用）按 showUnUsing
     */
    private static boolean isVisible(String enable, AdminOrgQueryParamInfo queryParamInfo) {
        if (ENABLE.equals(enable)) {
            return true;
        }
        if (DISABLE.equals(enable)) {
            return queryParamInfo.isShowDisable();
        }
        return queryParamInfo.isShowUnUsing();
    }

    /**
     * 组织在行政组织结构中的行，调用方读取 parent.id
     *
     * @param orgId 组织id
     * @return 结构行，没有时为null
     */
    public static DynamicObject getParentOrgByOrgId(Long orgId) {
        HRBaseServiceHelper helper = new HRBaseServiceHelper(ADMINSTRUCT);
        // The filter is on adminorg, so the argument is the organization id and not the structure
        // row id.
        return helper.queryOne("id, adminorg, parent", new QFilter[] {new QFilter("adminorg", QCP.equals, orgId)});
    }
}
