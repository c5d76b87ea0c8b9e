package kd.hr.hbss.formplugin.web.managestrategy;

/**
 * @Description:虚拟组织编辑页
 */
public class VirtualEmpStrategyEditPlugin extends EmpStrategyEditPlugin {
    @Override
    protected String getOrgType() {
        // The same org type code is used by VirtualOrgStrategyEditPlugin.
        return "1030_S";
    }
}
