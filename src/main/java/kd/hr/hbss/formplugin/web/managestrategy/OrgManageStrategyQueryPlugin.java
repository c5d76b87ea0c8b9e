/*
 * Points ManageStrategyQueryPlugin at the organization strategy entity hbss_orgstrategy and its
 * change-record list hbss_orgstrahis_querylist.
 */
package kd.hr.hbss.formplugin.web.managestrategy;

/**
 * @Description:组织级管理策略查询插件
 */
public class OrgManageStrategyQueryPlugin extends ManageStrategyQueryPlugin {

    @Override
    public String getEntityName() {
        return "hbss_orgstrategy";
    }

    @Override
    public String getChangeRecordPageName() {
        return "hbss_orgstrahis_querylist";
    }

}
