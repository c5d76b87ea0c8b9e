/*
 * Answers which people are main persons in charge of given administrative organizations, by
 * querying effective person-role history records.
 */
package kd.hr.hbss.mservice;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * 共享服务云对外服务 IHBSSService 的实现
 */
public class HBSSServiceImpl {

    private static final String PERSONROLEREL = "hbss_personrolerelhis";

    /**
     * 组织的主负责人：组织主负责人角色下生效的人员角色关系
     *
     * @param orgIds 行政组织id
     * @return 人员角色关系（role.adminorg.id, person.name），按序号排序
     */
    public DynamicObject[] getMainChargePeoByOrgId(List<Long> orgIds) {
        // Null or empty input returns an empty array without running a query.
        if (orgIds == null || orgIds.isEmpty()) {
            return new DynamicObject[0];
        }
        // All three filters must hold: the role's organization is in the list, the role is marked
        // as main person in charge, and the record is effective. The result also carries the
        // record id.
        QFilter orgFilter = new QFilter("role.adminorg.id", "in", orgIds);
        QFilter mainFilter = new QFilter("role.mainpeoincharge", "=", Boolean.TRUE);
        QFilter effectFilter = new QFilter("iseffective", "=", Boolean.TRUE);
        HRBaseServiceHelper helper = new HRBaseServiceHelper(PERSONROLEREL);
        return helper.query("id, role.adminorg.id, person.name", new QFilter[] {orgFilter, mainFilter, effectFilter},
            "index asc");
    }
}
