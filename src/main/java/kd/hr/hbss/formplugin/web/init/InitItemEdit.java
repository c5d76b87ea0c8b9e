/*
 * Drives the edit form of an initialization item: a static table of visibility rules shows or
 * hides controls from field values, a switch and a dependency entry are guarded by confirmations
 * when initialization plans reference the item, and an import template is chosen in a modal form
 * and downloaded through an operation. Field edits reach propertyChanged, which re-applies only
 * the rules whose source is the edited field. Confirmation answers come back through
 * confirmCallBack, which either replays the entry delete with an option flag or writes the switch
 * value. A page-cache flag marks switch values the code writes itself, and it must be put before
 * setValue so the change event that follows knows to skip its prompt.
 */
package kd.hr.hbss.formplugin.web.init;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.EventObject;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.IBillView;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.SaveAndNew;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.IListView;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.cache.HRPageCache;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;
import kd.hr.hbss.formplugin.web.init.dto.VisibleControlRule;
import kd.hr.hbss.formplugin.web.init.util.InitItemUtil;
import kd.hr.hbss.formplugin.web.init.util.InitUtil;

/**
 * 初始化项目编辑页
 * 
 */
public class InitItemEdit extends HRDataBaseEdit implements ClickListener, BeforeF7SelectListener {

    /**
     * 前置依赖项容器
     */
    private static final String CON_DEPEND_ITEM = "dependitemconap";

    /**
     * Import-template container; the rule table pairs it with page type S.
     */
    private static final String CON_IMPORT_TEMPLATE = "importtemplateflex";

    /**
     * 下载模板控件
     */
    private static final String CON_DOWN_TEMPLATE = "downtemplateflex";

    /**
     * 是否有前置依赖项字段
     */
    private static final String FIELD_HAVE_DEPEND_ITEM = "havedependitem";
    /**
     * 页面类型字段
     */
    private static final String FIELD_PAGE_TYPE = "pagetype";
    /**
     * 服务字段
     */
    private static final String FIELD_SERVICE_ID = "serviceid";
    /**
     * 主业务对象字段
     */
    private static final String FIELD_MAIN_ENTITY_ID = "mainentityid";
    /**
     * 页面链接字段
     */
    private static final String FIELD_PAGELINK = "pagelink";
    /**
     * 是否有初始化说明
     */
    private static final String FIELD_IS_EXPLAIN = "isexplain";
    /**
     * 初始化说明
     */
    private static final String FIELD_EXPLANATION = "explanation";

    /**
     * 模板id
     */
    private static final String FIELD_TEMPLATE_ID = "templateid";

    /**
     * 前置依赖项字段
     */
    private static final String FIELD_DEPEND_ITEM_ID = "dependitemid";

    /**
     * Toolbar whose item clicks are registered in registerListener.
     */
    private static final String TOOLBAR_ENTITYFIELD = "toolbar_entityfield";

    /**
     * Buttons registered for click(); click() acts only on the select-template button, while the
     * download goes through the donothing_downtemplate operation.
     */
    private static final String BUTTON_SELECT_TEMPLATE = "buttonselecttemplate";
    private static final String BUTTON_DOWN_TEMPLATE = "buttondowntemplate";

    /**
     * 前置依赖项分录
     */
    private static final String ENTRY_DEPEND = "dependentry";
    /**
     * Option variable set to "true" when confirmCallBack replays deleteentry, so beforeDoOperation
     * lets the replay through instead of prompting again.
     */
    private static final String OPPVAR_AFTERCONFIRM = "OPPVAR_AFTERCONFIRM";
    private static final String ACTION_ID_SELECT_IMPORT_TEMPLATE = "selectimporttemplate";
    /**
     * Callback ids that route confirm answers to the matching branch in confirmCallBack.
     */
    private static final String CALLBACK_ID_DELETE_DEPEND_ENTRY = "deletedependentry";
    private static final String CALLBACK_ID_SHOW_IMPORT = "showimporttemplate";
    private static final String CALLBACK_ID_CLOSE_HAVE_DEPEND_ITEM = "closehavedependitem";

    /**
     * “保存并新增”
     */
    private static final String BAR_SAVEANDNEW = "bar_saveandnew";

    /**
     * 标记“是否有前置依赖项”字段的值是由代码回设的，避免回设时再次触发确认处理
     */
    private static final String KEY_CACHE_SET_HAVE_DEPEND_ITEM = "back_set_have_depend_item";

    /**
     * Enable value under which afterLoadData leaves page type and main entity editable; any other
     * value locks both.
     */
    private static final String UNUSING = "10";

    /**
     * 下载模板按钮
     */
    private static final String DONOTHING_DOWN_TEMPLATE = "donothing_downtemplate";

    /**
     * Shared by every form instance and filled once by the static block; each rule gives a source
     * field, a value and a target control, and both afterBindData and propertyChanged walk it in
     * this order.
     */
    private static List<VisibleControlRule> visibleControlRuleList = Lists.newArrayListWithExpectedSize(16);
    static {
        // 控制项
        visibleControlRuleList.add(new VisibleControlRule(FIELD_HAVE_DEPEND_ITEM, "true", CON_DEPEND_ITEM));
        // 控制项控制说明的显示
        visibleControlRuleList.add(new VisibleControlRule(FIELD_IS_EXPLAIN, "true", FIELD_EXPLANATION));
        // Page type S pairs with the service, main entity and import-template targets, C with the
        // page link.
        visibleControlRuleList.add(new VisibleControlRule(FIELD_PAGE_TYPE, "S", FIELD_SERVICE_ID));
        visibleControlRuleList.add(new VisibleControlRule(FIELD_PAGE_TYPE, "S", FIELD_MAIN_ENTITY_ID));
        visibleControlRuleList.add(new VisibleControlRule(FIELD_PAGE_TYPE, "C", FIELD_PAGELINK));
        visibleControlRuleList.add(new VisibleControlRule(FIELD_PAGE_TYPE, "S", CON_IMPORT_TEMPLATE));
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Toolbar item clicks and the two button clicks are routed to this plugin.
        addItemClickListeners(TOOLBAR_ENTITYFIELD);
        addClickListeners(new String[] {BUTTON_SELECT_TEMPLATE, BUTTON_DOWN_TEMPLATE});
        // The dependency item F7 is routed to beforeF7Select so items already in the entry are
        // filtered out.
        BasedataEdit dependItemEdit = this.getView().getControl(FIELD_DEPEND_ITEM_ID);
        dependItemEdit.addBeforeF7SelectListener(this);
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // One set is passed to every rule call of this pass.
        Set<String> setVisibleSet = Sets.newHashSetWithExpectedSize(16);
        for (VisibleControlRule visibleControlRule : visibleControlRuleList) {
            InitUtil.setVisibleByFieldValue(this.getModel(), getView(), visibleControlRule, setVisibleSet);
        }
        OperationStatus operationStatus = getView().getFormShowParameter().getStatus();
        // In edit status save-and-new is hidden, so it stays available only outside edit status.
        if (OperationStatus.EDIT.equals(operationStatus)) {
            // 修改时不应该批量新建
            getView().setVisible(Boolean.FALSE, BAR_SAVEANDNEW);
        }

        // The download container follows the current template id.
        setDownloadFlexVisible();
    }

    @Override
    public void afterLoadData(EventObject e) {
        HRBaseServiceHelper helper = new HRBaseServiceHelper("hbss_initplantemplate");
        // Looks up a plan-template row whose itemid is this item's id; any hit locks page type and
        // main entity.
        DynamicObject dyno = helper.queryOriginalOne("id", new QFilter("itemid", "=", this.getModel().getValue("id")));
        if (dyno != null) {
            /*
             * 被初始化模板中所关联的初始化项的页面类型、业务对象进行禁止修改权限
             */
            this.getView().setEnable(Boolean.FALSE, FIELD_MAIN_ENTITY_ID, FIELD_PAGE_TYPE);
        }
        // 按启用状态控制界面
        String enable = this.getModel().getDataEntity().getString("enable");
        // Both checks can only lock, so a lock from the plan-template check stands even when the
        // enable value is the unlocked one.
        if (!HRStringUtils.equals(enable, UNUSING)) {
            this.getView().setEnable(false, FIELD_PAGE_TYPE, FIELD_MAIN_ENTITY_ID);
        }
    }

    /**
     * 设置模版，下载是否显示
     */
    private void setDownloadFlexVisible() {
        // Hidden first, then shown only for an id above 0; a cleared template with id 0 keeps the
        // container hidden.
        this.getView().setVisible(Boolean.FALSE, CON_DOWN_TEMPLATE);
        long templateId = this.getModel().getDataEntity().getLong(FIELD_TEMPLATE_ID);
        if (templateId <= 0) {
            return;
        }
        this.getView().setVisible(Boolean.TRUE, CON_DOWN_TEMPLATE);
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String fieldKey = e.getProperty().getName();
        Set<String> setVisibleSet = Sets.newHashSetWithExpectedSize(16);
        if (HRStringUtils.equals(fieldKey, FIELD_HAVE_DEPEND_ITEM)) {
            // 因为手动设置值的时候，也会触发修改事件，造成循环触发弹窗，为了避免这个现象
            HRPageCache cache = new HRPageCache(getPageCache());
            // A TRUE flag means this event came from the rollback at the setValue below, so the
            // flag is consumed and the prompt and visibility rules are skipped.
            Boolean haveDependItem = cache.get(KEY_CACHE_SET_HAVE_DEPEND_ITEM, Boolean.class);
            if (haveDependItem != null && haveDependItem) {
                // 手动修改字段值触发的事件不做处理
                cache.remove(KEY_CACHE_SET_HAVE_DEPEND_ITEM);
                return;
            }
            // 关闭时给出提示框确认
            if (!validHaveDependItemClose()) {
                // 如果校验不通过，手动将值设回
                cache.put(KEY_CACHE_SET_HAVE_DEPEND_ITEM, Boolean.TRUE);
                // The flag is put before setValue so the change event this call raises returns at
                // the check above instead of prompting again; the switch stays on while the
                // confirm dialog is open.
                getModel().setValue(FIELD_HAVE_DEPEND_ITEM, Boolean.TRUE);
                return;
            }
            // 根据是否有前置依赖项，分录默认新增一行
            addDependItemRow();
        } else {
            // A new main entity clears the template, because showSelectTemplate lists templates by
            // the main entity's number and a template of the old entity would no longer match.
            if (HRStringUtils.equals(fieldKey, FIELD_MAIN_ENTITY_ID)) {
                // 清空模板
                getModel().setValue(FIELD_TEMPLATE_ID, null);
                setDownloadFlexVisible();
            }
        }
        // Only rules whose source is the edited field are re-applied; other controls keep their
        // state.
        for (VisibleControlRule visibleControlRule : visibleControlRuleList) {
            if (!fieldKey.equals(visibleControlRule.getSrcControl())) {
                continue;
            }
            InitUtil.setVisibleByFieldValue(this.getModel(), getView(), visibleControlRule, setVisibleSet);
        }

    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control source = (Control)evt.getSource();
        if (HRStringUtils.equals(source.getKey(), BUTTON_SELECT_TEMPLATE)) {
            long itemId = this.getModel().getDataEntity().getLong("id");
            // 如果已经关联了初始化计划，更换引入模板时需要提示用户
            Set<String> dependPlanNameSet = InitItemUtil.queryDependPlanName(itemId);
            // With referencing plans the selector opens only after the user answers Yes, through
            // the CALLBACK_ID_SHOW_IMPORT branch of confirmCallBack; without plans it opens at
            // once.
            if (!CollectionUtils.isEmpty(dependPlanNameSet)) {
                String confirmWord = ResManager.loadKDString("变更模板会影响初始化任务中的标准初始化列表和引入模板，确认变更？",
                    "InitItemEdit_6", "hrmp-hbss-formplugin");
                getView().showConfirm(confirmWord, MessageBoxOptions.YesNo,
                    new ConfirmCallBackListener(CALLBACK_ID_SHOW_IMPORT, this));
            } else {
                showSelectTemplate();
            }
        }
    }

    /**
     * 删除前确认，下载模板
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate formOperate = (FormOperate)args.getSource();
        // Only deletes on the dependency entry are checked; deletes on other entries pass
        // untouched.
        if (HRStringUtils.equals("deleteentry", formOperate.getOperateKey())) {
            String entryId = (String)formOperate.getParameter().get("entryId");
            if (!HRStringUtils.equals(entryId, ENTRY_DEPEND)) {
                return;
            }
            EntryGrid entryGrid = (EntryGrid)getControl(ENTRY_DEPEND);
            int[] entrySelRowIndexs = entryGrid.getSelectRows();
            // No selected row gives an error and cancels the delete.
            if (entrySelRowIndexs.length == 0) {
                getView().showErrorNotification(ResManager.loadKDString("请选择要执行的数据", "InitItemEdit_0",
                    "hrmp-hbss-formplugin"));
                args.setCancel(true);
                return;
            }
            // 新增状态下
            OperationStatus operationStatus = getView().getFormShowParameter().getStatus();
            // A new, unsaved item can have no referencing plans, so its rows are deleted without a
            // prompt.
            if (operationStatus.equals(OperationStatus.ADDNEW)) {
                return;
            }
            // A replay from confirmCallBack carries the variable "true" and deletes directly.
            if (formOperate.getOption().containsVariable(OPPVAR_AFTERCONFIRM)
                && HRStringUtils.equals(formOperate.getOption().getVariableValue(OPPVAR_AFTERCONFIRM), "true")) {
                return;
            }
            // 选中行都没有填写前置依赖项时，删除操作不受控
            if (!this.hasEntrySelectValue(this.getModel(), entrySelRowIndexs)) {
                return;
            }
            // 如果已经关联了初始化计划，提示用户初始化计划和初始化项参数可能联动
            long itemId = this.getModel().getDataEntity().getLong("id");
            Set<String> dependPlanNameSet = InitItemUtil.queryDependPlanName(itemId);
            // With referencing plans this run is cancelled and a confirm is shown; Yes replays
            // deleteentry with the option variable, No leaves the rows in place.
            if (!CollectionUtils.isEmpty(dependPlanNameSet)) {
                String confirmWord = ResManager.loadKDString("移除后将影响到初始化计划中的前置依赖项控制，是否移除？", "InitItemEdit_1",
                    "hrmp-hbss-formplugin");
                this.getView().showConfirm(confirmWord, MessageBoxOptions.YesNo,
                    new ConfirmCallBackListener(CALLBACK_ID_DELETE_DEPEND_ENTRY, this));
                args.setCancel(true);
            }
        } else if (HRStringUtils.equals(DONOTHING_DOWN_TEMPLATE, formOperate.getOperateKey())) {
            long templateId = this.getModel().getDataEntity().getLong(FIELD_TEMPLATE_ID);
            // Without a template id above 0 the download does nothing.
            if (templateId <= 0) {
                return;
            }
            String serviceAppId = this.getView().getFormShowParameter().getServiceAppId();
            DynamicObject entityobject = this.getModel().getDataEntity().getDynamicObject(FIELD_MAIN_ENTITY_ID);
            String billFormId = entityobject.getString("number");
            // The download URL is built from the template id, the app id of the form and the main
            // entity's number.
            String url = InitItemUtil.buildTemplateDownUrl(templateId, serviceAppId, billFormId);
            this.getView().download(url);
        }

    }

    /**
     * 选中行中有已填写的前置依赖项时返回true，否则返回false
     */
    private boolean hasEntrySelectValue(IDataModel model, int[] entrySelRowIndexs) {
        // Returns true at the first selected row with a dependency item filled; an empty index
        // array returns false.
        for (int entryIndex : entrySelRowIndexs) {
            if (this.getModel().getValue(FIELD_DEPEND_ITEM_ID, entryIndex) != null) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        // A null operation result counts as success; after a failed save addDependItemRow adds one
        // blank row when the switch is on and the entry is empty, or clears the entry when it is
        // off.
        if (args.getOperationResult() != null && !args.getOperationResult().isSuccess()) {
            if (HRStringUtils.equals("save", args.getOperateKey())) {
                this.addDependItemRow();
            }
            return;
        }

        FormOperate formOperate = (FormOperate)args.getSource();
        if (HRStringUtils.equals("deleteentry", formOperate.getOperateKey())
            && HRStringUtils.equals((String)formOperate.getParameter().get("entryId"), ENTRY_DEPEND)) {
            this.getView().showSuccessNotification(ResManager.loadKDString("移除成功", "InitItemEdit_2",
                "hrmp-hbss-formplugin"));
        } else if (HRStringUtils.equals("save", formOperate.getOperateKey())) {
            // A save-and-new save is left to its own flow and neither switches to view nor
            // refreshes the parent.
            if (args.getSource() instanceof SaveAndNew) {
                return;
            }
            ((IBillView)this.getView()).setBillStatus(BillOperationStatus.VIEW);
            this.getView().setStatus(OperationStatus.VIEW);
            this.getView().updateView();

            IFormView parentFormView = this.getView().getParentView();
            // When opened from a list, the list is refreshed and the action is sent to it so the
            // saved values show there.
            if (parentFormView instanceof IListView) {
                IListView parentListView = (IListView)parentFormView;
                parentListView.refresh();
                this.getView().sendFormAction(parentListView);
            }
        }
    }

    /**
     * 确认框回调
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        // Yes replays deleteentry with the variable, which beforeDoOperation accepts without a new
        // prompt.
        if (HRStringUtils.equals(messageBoxClosedEvent.getCallBackId(), CALLBACK_ID_DELETE_DEPEND_ENTRY)
            && messageBoxClosedEvent.getResult() == MessageBoxResult.Yes) {
            OperateOption operateOption = OperateOption.create();
            operateOption.setVariableValue(OPPVAR_AFTERCONFIRM, "true");
            getView().invokeOperation("deleteentry", operateOption);
        } else if (HRStringUtils.equals(messageBoxClosedEvent.getCallBackId(), CALLBACK_ID_CLOSE_HAVE_DEPEND_ITEM)
            && messageBoxClosedEvent.getResult() == MessageBoxResult.Yes) {
            HRPageCache cache = new HRPageCache(getPageCache());
            // The FALSE flag lets the change event from the setValue below get past the rollback
            // check, pass validHaveDependItemClose and reach addDependItemRow, which clears the
            // dependency entry.
            cache.put(KEY_CACHE_SET_HAVE_DEPEND_ITEM, Boolean.FALSE);
            getModel().setValue(FIELD_HAVE_DEPEND_ITEM, Boolean.FALSE);
            getView().showSuccessNotification(ResManager.loadKDString("关闭成功", "InitItemEdit_5",
                "hrmp-hbss-formplugin"));
        }

        // Checked on its own, so the template selector opens after Yes whatever the branches above
        // did.
        if (HRStringUtils.equals(messageBoxClosedEvent.getCallBackId(), CALLBACK_ID_SHOW_IMPORT)
            && messageBoxClosedEvent.getResult() == MessageBoxResult.Yes) {
            showSelectTemplate();
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        String actionId = e.getActionId();
        if (HRStringUtils.equals(actionId, ACTION_ID_SELECT_IMPORT_TEMPLATE)) {
            // A null return means the selector closed without a choice, and the template stays
            // unchanged.
            if (e.getReturnData() == null) {

                return;
            }
            // The first element of the returned array holds the chosen template id.
            Long selectedTempId = (Long)((Object[])e.getReturnData())[0];
            getModel().setValue(FIELD_TEMPLATE_ID, selectedTempId);
            setDownloadFlexVisible();
        }
    }

    /**
     * 展示引入模板选择框
     * 
     */
    private void showSelectTemplate() {
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("hbss_initselectimporttemp");
        // 设置模板类型
        showParameter.setCustomParam("TemplateType", "IMPT");
        DynamicObject entityobject = this.getModel().getDataEntity().getDynamicObject(FIELD_MAIN_ENTITY_ID);
        // Without a main entity a tip is shown and no selector opens.
        if (entityobject == null) {
            getView().showTipNotification(ResManager.loadKDString("请先选择主业务对象", "InitItemEdit_3",
                "hrmp-hbss-formplugin"));
            return;
        }
        String formNumber = entityobject.getString("number");
        // 业务对象编码
        showParameter.setCustomParam("billFormId", formNumber);
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        // The close callback carries ACTION_ID_SELECT_IMPORT_TEMPLATE so closedCallBack can take
        // the chosen id.
        CloseCallBack closeCallBack = new CloseCallBack(this, ACTION_ID_SELECT_IMPORT_TEMPLATE);
        showParameter.setCloseCallBack(closeCallBack);
        getView().showForm(showParameter);
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        // 排除分录中已选的前置依赖项
        DynamicObjectCollection rows = this.getModel().getEntryEntity(ENTRY_DEPEND);
        // Collects ids of dependency items in every entry row, including the row being edited, so
        // none of them can be picked again.
        Set<Long> selItemIds = Sets.newHashSetWithExpectedSize(rows.size());
        for (DynamicObject dynamicObject : rows) {
            Object obj = dynamicObject.get(FIELD_DEPEND_ITEM_ID);
            if (Objects.nonNull(obj)) {
                DynamicObject dependItem = ((DynamicObject)obj);
                long pkValue = dependItem.getLong("id");
                selItemIds.add(pkValue);
            }
        }

        // The not-in filter is added to the F7 list's own filters.
        QFilter idFilter = new QFilter("id", "not in", selItemIds);

        ListShowParameter showParameter = ((ListShowParameter)evt.getFormShowParameter());
        showParameter.getListFilterParameter().getQFilters().add(idFilter);

    }

    /**
     * 根据是否有前置依赖项，分录默认新增一行
     */
    private void addDependItemRow() {
        // Switch on with an empty entry adds exactly one blank row, and an entry that has rows is
        // left alone; switch off clears the entry.
        if (HRStringUtils.equals(getModel().getValue(FIELD_HAVE_DEPEND_ITEM).toString(), "true")) {
            DynamicObjectCollection dependEntry = getModel().getEntryEntity(ENTRY_DEPEND);
            if (dependEntry == null || dependEntry.size() == 0) {
                getModel().batchCreateNewEntryRow(ENTRY_DEPEND, 1);
            }
        } else {// 清空前置依赖项分录
            getModel().deleteEntryData(ENTRY_DEPEND);
        }
    }

    /**
     * 使是否有前置控制字段当关闭时，如果有关联到的计划，需要二次确认
     * 
     */
    private boolean validHaveDependItemClose() {
        // Only switching to false is checked; switching to true returns true at once.
        if (HRStringUtils.equals(getModel().getValue(FIELD_HAVE_DEPEND_ITEM).toString(), "false")) {
            HRPageCache hrPageCache = new HRPageCache(getPageCache());
            Boolean haveDependItem = hrPageCache.get(KEY_CACHE_SET_HAVE_DEPEND_ITEM, Boolean.class);
            // A FALSE flag means the value was written by confirmCallBack after Yes, so the flag
            // is consumed and the close goes ahead.
            if (haveDependItem != null && !haveDependItem) {
                // 确认后由代码设置的值，直接返回成功
                hrPageCache.remove(KEY_CACHE_SET_HAVE_DEPEND_ITEM);
                return true;
            }
            long itemId = this.getModel().getDataEntity().getLong("id");
            // 如果已经关联了初始化计划，提示用户初始化计划和初始化项参数可能联动
            Set<String> dependPlanNameSet = InitItemUtil.queryDependPlanName(itemId);
            // With referencing plans a confirm is shown and false is returned, which makes
            // propertyChanged set the switch back to true until the user answers; without plans
            // the close goes ahead.
            if (!CollectionUtils.isEmpty(dependPlanNameSet)) {
                String confirmWord = ResManager.loadKDString("关闭后将影响到初始化计划中的前置依赖项控制，是否关闭？", "InitItemEdit_4",
                    "hrmp-hbss-formplugin");
                this.getView().showConfirm(confirmWord, MessageBoxOptions.YesNo,
                    new ConfirmCallBackListener(CALLBACK_ID_CLOSE_HAVE_DEPEND_ITEM, this));
                return false;
            }
        }
        return true;
    }
}
