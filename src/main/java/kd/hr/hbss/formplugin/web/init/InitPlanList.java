/*
 * Handles the initialization plan list. A click on a plan's name or card column opens that plan
 * read-only in a new tab. Rows are sorted newest first. Two template operations, one for the
 * selected row and one for the card's focus row, open the template list filtered to a single plan.
 * Every value in the initpercent column is displayed as a fixed text.
 */
package kd.hr.hbss.formplugin.web.init;

import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.list.column.AbstractColumnDesc;
import kd.bos.form.ShowType;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.BillList;
import kd.bos.list.IListView;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseList;

public class InitPlanList extends HRDataBaseList {

    private static final String DONOTHING_PLAN_TEMPLATE = "donothing_plantemplate";
    private static final String DONOTHING_PLAN_TEMPLATE_CARD = "donothing_plantemplate_card";

    /**
     * 详细页链接
     * @param args 超链接参数
     */
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        // The default hyperlink handling is always cancelled, so a click on any other field opens
        // nothing.
        args.setCancel(true);


        if (HRStringUtils.equals("name", args.getHyperLinkClickEvent().getFieldName())
                || HRStringUtils.equals("cardlistcolumnap", args.getHyperLinkClickEvent().getFieldName())) {
            BillList billListSource = (BillList) args.getHyperLinkClickEvent().getSource();
            Long id = (Long)billListSource.getCurrentSelectedRowInfo().getPrimaryKeyValue();
            BillShowParameter showParameter = new BillShowParameter();
            showParameter.setFormId("hbss_initplan");
            showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            showParameter.setPkId(id);
            // Opened with both form and bill status set to view, which the edit plugin relies on
            // when it decides whether to hide modify and enable.
            showParameter.setStatus(OperationStatus.VIEW);
            showParameter.setBillStatus(BillOperationStatus.VIEW);
            this.getView().showForm(showParameter);
        }
    }

    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);
        // The most recently created plans are listed first.
        e.setOrderBy("createtime desc");
    }
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate formOperate = (FormOperate)args.getSource();
        if (HRStringUtils.equals(DONOTHING_PLAN_TEMPLATE, formOperate.getOperateKey())){
            //设置部分模板信息
            IListView listview = (IListView)this.getView();
            ListSelectedRowCollection selectedRowCollection = listview.getSelectedRows();
            // Exactly one selected row is required: with none or with several, a tip is shown and
            // the template page does not open.
            if(selectedRowCollection.size() == 0){
                this.getView().showTipNotification(ResManager.loadKDString("请选择要执行的数据","InitPlanList_0", "hrmp-hbss-formplugin"));
                return;
            }
            if(selectedRowCollection.size()>1){
                this.getView().showTipNotification(ResManager.loadKDString("不支持批量引入模板设置，请重新选择数据。","InitPlanList_1", "hrmp-hbss-formplugin"));
                return;
            }

            long planId = (long) selectedRowCollection.get(0).getPrimaryKeyValue();

            this.showTemplateSetupPage(planId);
        } else if (HRStringUtils.equals(DONOTHING_PLAN_TEMPLATE_CARD, formOperate.getOperateKey())){
            // The card variant takes the focus row's pk id and performs no selection-count check.
            IListView listview = (IListView)this.getView();
            long planId = (long)listview.getFocusRowPkId();
            this.showTemplateSetupPage(planId);
        }
    }

    @Override
    public void packageData(PackageDataEvent e) {
        super.packageData(e);
        AbstractColumnDesc columnDesc = (AbstractColumnDesc) e.getSource();
        String fieldKey = columnDesc.getFieldKey();
        if(HRStringUtils.equals(fieldKey, "initpercent")){
            // Each cell of this column is displayed as the literal text "0%", whatever the stored
            // value.
            e.setFormatValue("0%");
        }
    }

    /**
     * Opens the template list in a new tab, filtered to planid equal to the given id, which is
     * also passed as targetPlanId.
     */
    private void showTemplateSetupPage(long planId){
        ListShowParameter listParameter = new ListShowParameter();
        listParameter.setBillFormId("hbss_initplantemplate");
        listParameter.setFormId("hbss_initplantemplatelist");
        listParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);

        listParameter.setCustomParam("targetPlanId", planId);
        QFilter qFilter = new QFilter("planid", "=", planId);
        listParameter.getListFilterParameter().setFilter(qFilter);
        this.getView().showForm(listParameter);
    }
}
