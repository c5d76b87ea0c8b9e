/*
 * Employee version of the strategy report page. It reads business type, strategy, HR business unit
 * and inherited org names from hbss_empstrentry. Before binding, it fills each strategyentry row's
 * employee collection with a localized "all employees" text.
 */
package kd.hr.hbss.formplugin.web.managestrategy;

import java.util.EventObject;

import kd.bos.dataentity.resource.ResManager;

public class EmpStrategyRpPlugin extends ManageStrategyRpPlugin {

    @Override
    protected String[] getColName() {
        // Listed in the same order as the four paths returned by getSelectFields.
        final String[] colName = new String[] {"bussinessfield", "strategy", "hrbu", "inheritedorg"};
        return colName;
    }

    @Override
    protected String getSelectFields() {
        final StringBuilder fields = new StringBuilder();
        fields.append("bussinessfield.bussinesstype.name, ");
        fields.append("strategy.name, ");
        fields.append("hrbu.name, ");
        fields.append("inheritedorg.name");
        return fields.toString();
    }

    @Override
    protected String getEntityName() {
        return "hbss_empstrentry";
    }

    @Override
    public void beforeBindData(final EventObject e) {
        // The base class runs first; the loop then overwrites empcollection in each row that
        // exists on the strategyentry entry at that point.
        super.beforeBindData(e);
        int rowCount = getModel().getEntryRowCount("strategyentry");
        for (int i = 0; i < rowCount; i++) {
            getModel().setValue("empcollection",
                ResManager.loadKDString("全部员工", "EmpStrategyEditPlugin_1", "hrmp-hbss-formplugin", new Object[0]), i);
        }
    }
}
