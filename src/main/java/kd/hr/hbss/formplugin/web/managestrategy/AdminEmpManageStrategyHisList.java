/*
 * Opens change-detail forms for list rows when the "donothing" operation runs. Each selected row's
 * primary key is passed with the entity key "hbss_empchangerecord" to
 * ManageStrategyServiceHelper.doShowChangeDetailForm.
 */
package kd.hr.hbss.formplugin.web.managestrategy;

import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.operate.AbstractOperate;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseList;
import kd.hr.hbss.formplugin.web.util.ManageStrategyServiceHelper;

/**
 * @Description 管理员视角-人员管理策略变更记录列表
 */
public class AdminEmpManageStrategyHisList extends HRDataBaseList {

    /**
     * Only delegates to the parent, so the list keeps the parent's filtering unchanged.
     */
    @Override
    public void setFilter(SetFilterEvent setfilterevent) {
        super.setFilter(setfilterevent);
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {

        super.beforeDoOperation(args);

        AbstractOperate operate = (AbstractOperate) args.getSource();
        // Any other operation key passes through with only the parent's handling.
        if (HRStringUtils.equals(operate.getOperateKey(), "donothing")) {

            ListSelectedRowCollection selectedRows = args.getListSelectedData();

            for (ListSelectedRow selectedRow : selectedRows) {

                // The primary key is cast to Long, so a key of another type throws
                // ClassCastException here.
                Long strategyId = (Long) selectedRow.getPrimaryKeyValue();

                // This call runs once per selected row, so two selected rows open two detail forms
                // and an empty selection opens none.
                ManageStrategyServiceHelper.doShowChangeDetailForm(this.getView(), strategyId, "hbss_empchangerecord");
            }
        }
    }
}
