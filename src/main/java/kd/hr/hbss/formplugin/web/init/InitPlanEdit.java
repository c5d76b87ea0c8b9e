/*
 * Drives the edit form of an initialization plan and builds the item-selection panel embedded in
 * it. Each time data is bound, and when the business-app field changes outside view status,
 * refreshItemSelectPage loads every item ordered by step. It keeps the items that match the
 * selected apps or already belong to the plan, and works out which of them start selected. It
 * stores these maps as JSON in the page cache, then opens hbss_initselectitem inside the
 * flex_selectitem container. Toolbar handling switches between edit and view status, refreshes the
 * parent list after save or enable, and after a first save offers a tip dialog that can open the
 * plan's template list.
 */
package kd.hr.hbss.formplugin.web.init;

import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.Date;
import java.util.EventObject;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.IBillView;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.SaveAndNew;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.DateEdit;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.IListView;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.cache.PageCache;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;
import kd.hr.hbss.formplugin.web.init.dto.ItemInfo;
import kd.hr.hbss.formplugin.web.init.util.InitItemUtil;
import kd.hr.hbss.formplugin.web.init.util.InitPlanUtil;
import kd.hr.hbss.formplugin.web.init.util.InitUtil;

public class InitPlanEdit extends HRDataBaseEdit {

    private static final String BAR_TEMPLATE_SETUP = "bar_templatesetup";
    /**
     * Both toolbar keys are hidden together once a plan is enabled: on binding in view status, and
     * after a successful enable operation.
     */
    private static final String BAR_MODIFY = "bar_modify";
    private static final String BAR_ENABLE = "bar_enable";

    private static final String ACTION_ID_PREVIEW_CONFIRM = "actionpreviewconfirm";

    /**
     * Both labels are registered in registerListener and open the same preview wizard.
     */
    private static final String LABEL_EDIT_PREVIEW_WIZARD = "editpreviewwizard";
    private static final String LABEL_VIEW_PREVIEW_WIZARD = "viewpreviewwizard";

    /**
     * Operation key handled in beforeDoOperation, where it opens the template list for the current
     * plan.
     */
    private static final String DONOTHING_PLAN_TEMPLATE = "donothing_plantemplate";
    /**
     * Action id that ties the tip dialog's close to closedCallBack; the two must match exactly.
     */
    private static final String INIT_PLAN_ADD_TIPS_CALL_BACK = "initPlanAddTipsCloseCallBack";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Without this registration, clicks on the two preview labels never reach click().
        this.addClickListeners(LABEL_EDIT_PREVIEW_WIZARD,LABEL_VIEW_PREVIEW_WIZARD);
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control source = (Control) evt.getSource();
        if (StringUtils.equals(source.getKey(), LABEL_VIEW_PREVIEW_WIZARD) || StringUtils.equals(source.getKey(), LABEL_EDIT_PREVIEW_WIZARD)) {
            FormShowParameter showParameter = new FormShowParameter();
            showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            // The wizard receives the flag as the string "true", not a boolean.
            showParameter.setFormId("hbss_initwizard");
            showParameter.setCustomParam("previewWizard", "true");
            showParameter.setCustomParam("previewPlanName", this.getModel().getDataEntity().getString("name"));

            // The wizard is opened on the task id looked up from the plan id, passed under the key
            // "id", not on the plan id itself.
            long planId = (long) this.getModel().getDataEntity().getLong("id");
            long taskId = InitItemUtil.queryTaskIdByPlanId(planId);
            showParameter.setCustomParam("id", taskId);

            this.getView().showForm(showParameter);
        }
    }

    /**
     * Opens the template list in a new tab, filtered to rows whose planid equals this plan's id,
     * and passes the same id as targetPlanId; it is reached from the template operation and from
     * the tip dialog's callback.
     */
    private void setInitPlanImportTemplate() {
        ListShowParameter listParameter = new ListShowParameter();
        listParameter.setBillFormId("hbss_initplantemplate");
        listParameter.setFormId("hbss_initplantemplatelist");
        listParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);

        long planId =  (long)this.getModel().getDataEntity().getLong("id");
        listParameter.setCustomParam("targetPlanId", planId);
        QFilter qFilter = new QFilter("planid", "=", planId);
        listParameter.getListFilterParameter().setFilter(qFilter);

        this.getView().showForm(listParameter);
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // The page id is written into the model, then the changed flag is reset so that this write
        // alone does not count as an unsaved edit.
        this.getModel().setValue("pageid",this.getView().getPageId());
        this.getModel().setDataChanged(false);
        OperationStatus operationStatus =  this.getView().getFormShowParameter().getStatus();

        if(operationStatus.equals(OperationStatus.VIEW)){
            String enable = this.getModel().getDataEntity().getString("enable");
            // An enable value of "1" means the plan is already enabled, so modify and enable are
            // hidden in view status.
            if(HRStringUtils.equals(enable,"1")) {
                this.getView().setVisible(Boolean.FALSE, BAR_MODIFY, BAR_ENABLE);
            }
        }

        if(operationStatus.equals(OperationStatus.ADDNEW)){
            // This panel stays hidden for an unsaved plan and is shown again by a successful save
            // in afterDoOperation.
            this.getView().setVisible(false,"xiaokflex");
        }
        DateEdit startDate = (DateEdit) this.getControl("planfinishdate");
        //设定预计完成日期控件的最小日期为当天所对应的日期
        startDate.setMinDate(new Date());

        this.refreshItemSelectPage();
    }

    /**
     * Set on the first change of initbizappid and not cleared anywhere in this class; from then
     * on, items are listed only for the selected apps, not merely for already belonging to the
     * plan.
     */
    private boolean isFromPropertyChanged = Boolean.FALSE;

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String fieldKey = e.getProperty().getName();
        if(HRStringUtils.equals(fieldKey,"initbizappid")){
            this.isFromPropertyChanged = Boolean.TRUE;
            // In view status the form is first made editable; otherwise the panel is rebuilt at
            // once for the new app selection.
            if(this.getView().getFormShowParameter().getStatus().equals(OperationStatus.VIEW)){
                //当前是查看状态，改为编辑状态
                this.getView().setStatus(OperationStatus.EDIT);
                this.getView().updateView();
            } else {
                this.refreshItemSelectPage();
            }
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate formOperate = (FormOperate)args.getSource();
        if(HRStringUtils.equals("modify", formOperate.getOperateKey())){
            //需要切换成编辑状态
            this.getView().setStatus(OperationStatus.EDIT);
            this.getView().updateView();
            // Cancelling after the status switch means the modify operation itself never runs; its
            // only effect is that the form becomes editable.
            args.setCancel(true);
        }else if (HRStringUtils.equals(DONOTHING_PLAN_TEMPLATE, formOperate.getOperateKey())){
            // This operation is not cancelled; the template list opens and the operation
            // continues.
            this.setInitPlanImportTemplate();
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        // A null result is treated as success; only an explicit failure stops the follow-up steps.
        if (args.getOperationResult()!=null && !args.getOperationResult().isSuccess()){
            return;
        }
        // Read before the status is switched to VIEW below, so the ADDNEW check still sees the
        // status the form was opened with.
        OperationStatus operationStatus = this.getView().getFormShowParameter().getStatus();
        if(HRStringUtils.equals("save",args.getOperateKey())){
            this.getView().setVisible(true,"xiaokflex");
            // Save-and-new stops here: the panel is shown again, but the view switch, the tip and
            // the list refresh are skipped.
            if(args.getSource() instanceof SaveAndNew){
                return;
            }
            ((IBillView)this.getView()).setBillStatus(BillOperationStatus.VIEW);
            this.getView().setStatus(OperationStatus.VIEW);
            this.getView().updateView();
            // The template tip is offered only when a new plan is saved, not when an existing one
            // is saved again.
            if(OperationStatus.ADDNEW.equals(operationStatus)){
                this.setInitPlanImportTemplateTip();
            }
            IFormView parentFormView = this.getView().getParentView();
            // The parent list is refreshed only when this form was opened from a list, and the
            // action is sent so the list shows the saved row.
            if(parentFormView instanceof IListView){
                IListView parentListView = (IListView)parentFormView;
                parentListView.refresh();
                this.getView().sendFormAction(parentListView);
            }
        }else if(HRStringUtils.equals("enable",args.getOperateKey())){
            this.getView().setVisible(Boolean.FALSE, BAR_MODIFY,BAR_ENABLE);
            IFormView parentFormView = this.getView().getParentView();
            if(parentFormView instanceof IListView){
                IListView parentListView = (IListView)parentFormView;
                parentListView.refresh();
                this.getView().sendFormAction(parentListView);
            }
        }
    }

    /**
     * Modal, untitled tip page whose close reports back through INIT_PLAN_ADD_TIPS_CALL_BACK.
     */
    private void setInitPlanImportTemplateTip() {
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("hbss_initplanaddtips");
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setShowTitle(Boolean.FALSE);
        showParameter.setCloseCallBack(new CloseCallBack(this, INIT_PLAN_ADD_TIPS_CALL_BACK));
        this.getView().showForm(showParameter);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        super.closedCallBack(evt);
        if (StringUtils.equals(INIT_PLAN_ADD_TIPS_CALL_BACK,evt.getActionId())){
            Object returnData = evt.getReturnData();
            // The tip page returns a non-null value only from its set-template button, and null
            // from its close button.
            if (Objects.nonNull(returnData)){
                this.setInitPlanImportTemplate();
            }
        }
    }

    //刷新选择事项的页面区域
    private void refreshItemSelectPage(){
        //1、获取所有的事项进行使用
        Map<Long,String> stepNameMap = InitUtil.queryIdNameMap("hbss_initstep");
        HRBaseServiceHelper itemHelper = new HRBaseServiceHelper("hbss_inititem");
        // An empty filter array loads every item, sorted by step index and then item index; this
        // order fixes the order of the linked maps built below.
        DynamicObject[] allItemDynoArr = itemHelper.query("id,name,stepid,isoften,validbizappid,bizappid,isexplain,explanation,enable",new QFilter[]{},"stepid.index asc,index asc");
        //2、获取选中的应用的id值
        Set<String> selectedAppIdSet = InitPlanUtil.getSelectedAppId(this.getModel());
        OperationStatus operationStatus = this.getView().getFormShowParameter().getStatus();
        // Starts empty, so a new plan has no existing items unless it is a copy.
        Set<Long> existItemSet = Sets.newHashSetWithExpectedSize(0);
        //编辑或查看状态下，查询计划中已经存在的事项
        if(operationStatus.equals(OperationStatus.EDIT) || operationStatus.equals(OperationStatus.VIEW)){
            long planId = (long) this.getModel().getDataEntity().getLong("id");
            existItemSet = InitPlanUtil.queryExistPlanItemSet(planId);
        }
        BillShowParameter showParameter = (BillShowParameter)this.getView().getFormShowParameter();
        //是否是从复制
        boolean isFromCopy = false;
        Object isCopyObj = showParameter.getCustomParam("iscopy");
        // For a copy, the existing items come from the source plan, whose id is the show
        // parameter's pk id; isFromCopy also makes addToSelectedItemSet use those items instead of
        // the frequent ones.
        if(isCopyObj != null && (boolean)isCopyObj){
            isFromCopy = true;
            long oriPlanId = (long) showParameter.getPkId();
            existItemSet = InitPlanUtil.queryExistPlanItemSet(oriPlanId);
        }
        Set<Long> stepSet = Sets.newHashSetWithExpectedSize(16);
        Map<Long,ItemInfo> itemInfoMap = Maps.newHashMapWithExpectedSize(16);
        for (DynamicObject itemDyno : allItemDynoArr) {
            //validbizappid: a,b,c  bizappid: a
            //selectedAppIdSet: a,b,c
            DynamicObjectCollection validAppIdCollection = itemDyno.getDynamicObjectCollection("validbizappid");
            Set<String> validAppIdSet = Sets.newHashSetWithExpectedSize(validAppIdCollection.size());
            for(DynamicObject app : validAppIdCollection){
                validAppIdSet.add(app.getString("fbasedataid_id"));
            }
            //add bizappid
            validAppIdSet.add(itemDyno.getDynamicObject("bizappid").getString("id"));

            //取交集
            Set<String> commonSet = Sets.intersection(validAppIdSet , selectedAppIdSet);
            // An item is listed if it shares an app with the selection, or if it is already in the
            // plan and the app field has not been changed. Example: a plan item valid only for app
            // x stays listed on first load, but drops out once the user changes the apps and x is
            // not selected.
            if((commonSet!=null && commonSet.size() >0)
                    || ( !this.isFromPropertyChanged && existItemSet.contains(itemDyno.getLong("id")))){
                Long stepId = itemDyno.getDynamicObject("stepid").getLong("id");
                // Only steps with at least one listed item reach stepSet.
                stepSet.add(stepId);
                String tip = "";
                // The tip stays an empty string unless the item is marked as explained.
                if(itemDyno.getBoolean("isexplain")){
                    tip = itemDyno.getString("explanation");
                }
                itemInfoMap.put(itemDyno.getLong("id"), new ItemInfo(stepId, itemDyno.getString("name"), itemDyno.getBoolean("isOften"), tip ,itemDyno.getString("enable")));
            }
        }

        // Second pass over the same sorted array: the linked map keeps steps in first-seen order
        // and items in index order, and each step with a listed item gets an entry even if none of
        // its items ends up selected.
        Map<Long,Set<Long>> selectedItemMap = Maps.newLinkedHashMapWithExpectedSize(16);
        for (DynamicObject itemDyno : allItemDynoArr) {
            if(itemInfoMap.containsKey(itemDyno.get("id"))){
                Long stepId = itemDyno.getDynamicObject("stepid").getLong("id");
                Set<Long> selectedItemSet = selectedItemMap.get(stepId);
                if(selectedItemSet == null){
                    selectedItemSet= Sets.newLinkedHashSetWithExpectedSize(16);
                    selectedItemMap.put(stepId,selectedItemSet);
                }
                this.addToSelectedItemSet(operationStatus, existItemSet, isFromCopy, itemDyno, selectedItemSet);
            }
        }

        String dependConfirmFlag = new PageCache(this.getView().getPageId()).get("dependConfirmFlag");
        //判断依赖校验的缓存中是否有值
        if(HRStringUtils.equals(dependConfirmFlag,Boolean.TRUE.toString())){
            selectedItemMap = InitPlanUtil.getSelectedItemMapFromCache(this.getView().getPageId());
            this.getPageCache().remove("dependConfirmFlag");
        }
        this.showItemSelectPageInContainer(stepNameMap,itemInfoMap,selectedItemMap,stepSet);
    }

    /**
     * 将事项加入到已经选中的事项区域
     * @param operationStatus   当前执行的操作状态
     * @param existItemSet    已经存在的事项Set
     * @param isFromCopy        是否从复制
     * @param itemDyno          当前操作的事项
     * @param selectedItemSet   已经选中存在的事项区域
     */
    private void addToSelectedItemSet(OperationStatus operationStatus, Set<Long> existItemSet, boolean isFromCopy, DynamicObject itemDyno, Set<Long> selectedItemSet) {
        // Example: in a new plan that is not a copy, an item with isoften true and enable "1"
        // starts selected; one with enable "0" is listed but not selected. In every other case,
        // only items already in the plan start selected.
        if(operationStatus.equals(OperationStatus.ADDNEW) && !isFromCopy){
            //新增情况下，并且不是从程序内复制来的需要将全量常用事项加进去
            if(itemDyno.getBoolean("isoften") && HRStringUtils.equals(itemDyno.getString("enable"),"1")){
                selectedItemSet.add(itemDyno.getLong("id"));
            }
        } else {
            //其他的情况下需要判断当前这个事项在已经存在的事项列表中是否存在
            if(existItemSet.contains(itemDyno.getLong("id"))){
                selectedItemSet.add(itemDyno.getLong("id"));
            }
        }
    }

    /**
     * 在容器内展示选择事项页面
     * @param stepNameMap   阶段ID对应阶段名称
     * @param itemInfoMap   事项Map
     * @param selectedItemMap  阶段下选中的事项的Id
     * @param stepSet   阶段集合
     */
    private void showItemSelectPageInContainer(Map<Long, String> stepNameMap, Map<Long, ItemInfo> itemInfoMap, Map<Long, Set<Long>> selectedItemMap,Set<Long> stepSet){
        FormShowParameter showParameter = new FormShowParameter();
        // The selection page is embedded in the flex_selectitem area of this form rather than
        // opened as a separate page.
        showParameter.getOpenStyle().setShowType(ShowType.InContainer);
        showParameter.getOpenStyle().setTargetKey("flex_selectitem");
        showParameter.setFormId("hbss_initselectitem");
        //传递当前加载页面所需参数
        showParameter.setCustomParam("parentOperationStatus", this.getView().getFormShowParameter().getStatus());
        showParameter.setCustomParam("planId" ,this.getModel().getDataEntity().getLong("id"));

        // The child page reads these four JSON entries from this page's cache under the same keys,
        // so they are written before showForm and the keys must stay in step on both sides.
        PageCache pageCache = new PageCache(this.getView().getPageId());
        pageCache.put("stepNameMap", SerializationUtils.toJsonString(stepNameMap));
        pageCache.put("stepSet",SerializationUtils.toJsonString(stepSet));
        pageCache.put("itemInfoMap",SerializationUtils.toJsonString(itemInfoMap));
        pageCache.put("selectedItemMap",SerializationUtils.toJsonString(selectedItemMap));
        this.getView().showForm(showParameter);
    }


}
