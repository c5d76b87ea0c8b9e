/*
 * Limits the person-role relation list to rows whose role has the charge role type and whose admin
 * org matches the currentObjectPKId custom parameter, then sorts them.
 */
package kd.hr.hbss.formplugin.web.workrole;

import kd.bos.form.events.SetFilterEvent;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.formplugin.web.HRDataBaseList;
import kd.hr.hbss.common.constants.WorkRoleConstants;

/**
 * 人员工作角色关系列表插件
 */
public class PersonRoleRelList extends HRDataBaseList {
    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);
        String currentOrgId = (String)this.getView().getFormShowParameter().getCustomParam("currentObjectPKId");
        QFilter orgFilter = new QFilter("role.adminorg", "=", currentOrgId);
        QFilter roleTypeFilter = new QFilter("role.roletype", "=", WorkRoleConstants.ROLETYPE_CHARGE);
        //人员关系只显示负责人角色关系
        e.getQFilters().add(roleTypeFilter);
        e.getQFilters().add(orgFilter);
        //排序
        e.setOrderBy("role.mainpeoincharge desc,index asc,person.number asc");
    }
}
