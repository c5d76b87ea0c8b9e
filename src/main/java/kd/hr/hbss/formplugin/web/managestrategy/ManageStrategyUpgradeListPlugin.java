/*
 * Adds an upgrade action to a data list: clicking the btn_upgrade item runs
 * ManageStrategyHisUpgradeHelper.excute, and no other item key triggers anything in this override.
 */
package kd.hr.hbss.formplugin.web.managestrategy;

import kd.bos.form.control.events.ItemClickEvent;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseList;
import kd.hr.hbss.bussiness.upgrade.ManageStrategyHisUpgradeHelper;

/**
 * @Description:迁移策略到多角色管理策略功能
 */
public class ManageStrategyUpgradeListPlugin extends HRDataBaseList {

    @Override
    public void itemClick(ItemClickEvent evt) {
        if (HRStringUtils.equals("btn_upgrade", evt.getItemKey())) {
            new ManageStrategyHisUpgradeHelper().excute();
        }
    }

}
