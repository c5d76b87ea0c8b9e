package kd.hr.hbss.formplugin.web.managestrategy;

/**
 * @Description:虚拟组织编辑页
 */
public class VirtualOrgStrategyEditPlugin extends OrgManageStrategyEdit {

    @Override
    protected String getOrgType() {
        // The same org type code is used by VirtualEmpStrategyEditPlugin.
        return "1030_S";
    }

}
