/*
 * Employee strategy edit page whose org type is fixed to 1020_S.
 */
package kd.hr.hbss.formplugin.web.managestrategy;

/**
 * @Description:项目职能单元编辑页
 */
public class ProjectEmpStrategyEditPlugin extends EmpStrategyEditPlugin {
    @Override
    protected String getOrgType() {
        return "1020_S";
    }
}
