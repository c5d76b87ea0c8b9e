/*
 * List plugin that opens change-detail forms for the selected rows when the "donothing" operation
 * runs. Each row's primary key goes to ManageStrategyServiceHelper.doShowChangeDetailForm with the
 * entity key "hbss_orgchangerecord".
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
 * @Description 管理员视角-组织管理策略变更记录列表
 */
public class AdminOrgManageStrategyHisList extends HRDataBaseList {

    private static final String KEY_DONOTHING = "donothing";

    /**
     * Only delegates to the parent, so no filter of its own is added.
     */
    @Override
    public void setFilter(SetFilterEvent setfilterevent) {
        super.setFilter(setfilterevent);
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {

        super.beforeDoOperation(args);

        AbstractOperate operate = (AbstractOperate) args.getSource();
        // Rows are handled only for this operation key; every other operation gets the parent's
        // handling alone.
        if (HRStringUtils.equals(operate.getOperateKey(), KEY_DONOTHING)) {

            ListSelectedRowCollection selectedRows = args.getListSelectedData();

            for (ListSelectedRow selectedRow : selectedRows) {

                // The key is cast to Long, so a key of another type fails with ClassCastException.
                Long strategyId = (Long) selectedRow.getPrimaryKeyValue();

                // One detail form is requested per selected row, and an empty selection requests
                // none.
                ManageStrategyServiceHelper.doShowChangeDetailForm(this.getView(), strategyId, "hbss_orgchangerecord");
            }
        }
    }
}
