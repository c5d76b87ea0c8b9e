/*
 * Points the shared strategy query page at the hbss_empstrategy entity and opens
 * hbss_empstrahis_querylist for its change records.
 */
package kd.hr.hbss.formplugin.web.managestrategy;

public class EmpManageStrategyQueryPlugin extends ManageStrategyQueryPlugin {

    @Override
    public String getEntityName() {
        return "hbss_empstrategy";
    }

    @Override
    public String getChangeRecordPageName() {
        return "hbss_empstrahis_querylist";
    }

}
