/*
 * Configures ManageStrategyRpPlugin for hbss_orgstrentry rows, giving four column names and four
 * selected name fields in the same order.
 */
package kd.hr.hbss.formplugin.web.managestrategy;

public class OrgStategyRpPlugin extends ManageStrategyRpPlugin {
    @Override
    protected String[] getColName() {
        return new String[] {"bussinessfield", "strategy", "hrbu", "inheritedorg"};
    }

    @Override
    protected String getSelectFields() {
        return "bussinessfield.bussinesstype.name, strategy.name, hrbu.name, inheritedorg.name";
    }

    @Override
    protected String getEntityName() {
        return "hbss_orgstrentry";
    }
}
