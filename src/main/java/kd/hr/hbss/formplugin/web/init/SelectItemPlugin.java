/*
 * Drives a child page, opened from a parent page, where the user picks initialization items
 * grouped by step. All state lives in a cache keyed by the parent page id: step names, item info,
 * the selected items per step, the step set and the closed-step set. getEntityType adds one
 * boolean switch per step, loadCustomControlMetas and beforeBindData build the step panels from
 * the cached maps, createNewData turns every switch on, and afterCreateNewData and afterBindData
 * then apply closed steps and view status. Toggling a switch, adding items through a lookup list
 * with a dependency check, or removing an item each write the cache back and rebuild that step's
 * body panel.
 */
package kd.hr.hbss.formplugin.web.init;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.AnchorItems;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.BizDataEventArgs;
import kd.bos.entity.datamodel.events.GetEntityTypeEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.BooleanProp;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.ext.form.control.AnchorControl;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.OpenStyle;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.container.Container;
import kd.bos.form.control.Button;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.events.LoadCustomControlMetasArgs;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.field.TextEdit;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.metadata.form.container.FlexPanelAp;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDynamicFormBasePlugin;
import kd.hr.hbss.bussiness.servicehelper.init.InitPlanServiceHelper;
import kd.hr.hbss.common.util.InitPlanStepCloseUtil;
import kd.hr.hbss.formplugin.web.init.dto.ItemInfo;
import kd.hr.hbss.formplugin.web.init.util.InitItemUtil;
import kd.hr.hbss.formplugin.web.init.util.InitPlanUtil;
import kd.hr.hbss.formplugin.web.init.util.SelectItemControlApUtil;

/**
 * 选择初始化项
 *
 */
public class SelectItemPlugin extends HRDynamicFormBasePlugin {

    /**
     * Close-callback action id of the dependency confirmation dialog; it is told apart from the
     * lookup callbacks, whose ids start with "buttonadd_".
     */
    private static final String ACTION_ID_DEPEND_CONFIRM = "dependconfirm";

    /**
     * Keys of the step anchor container, the anchor control and the container that receives the
     * generated step panels.
     */
    private static final String CON_STEP_ANCHOR_FLEX = "stepanchorflex";
    private static final String ANCHOR_CONTROL_AP = "anchorcontrolap";
    private static final String CON_LOADER_FLEX = "loaderflex";

    /**
     * Builds the anchor navigation with one anchor per step key of the selected item map. In view
     * status, steps closed in the plan get no anchor and their panels are hidden, and every step's
     * switch and add button are hidden too. If no step qualifies, a single default AnchorItems is
     * added instead of an empty list.
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);

        String parentPageId = getParentPageId();
        Map<Long, String> stepNameMap = InitPlanUtil.getStepNameMapFromCache(parentPageId);
        Map<Long, Set<Long>> selectedItemMap = InitPlanUtil.getSelectedItemMapFromCache(parentPageId);
        Map<String, Object> dataMap = new HashMap<>();
        // Sends a client action "u" carrying a direction of 1 and the anchor container key, before
        // the anchor items are added.
        dataMap.put("direction", 1);
        dataMap.put("k", CON_STEP_ANCHOR_FLEX);
        IClientViewProxy proxy = this.getView().getService(IClientViewProxy.class);
        proxy.addAction("u", dataMap);

        AnchorControl anchorCtl = this.getView().getControl(ANCHOR_CONTROL_AP);
        anchorCtl.setHighlight(true);
        List<AnchorItems> list = Lists.newArrayListWithExpectedSize(selectedItemMap.size());
        OperationStatus status = this.getParentStatusFromParameter();
        // The empty default means the closed-step filter below only takes effect in view status;
        // in edit or new status every step gets an anchor.
        Set<Long> stepCloseSet = Collections.emptySet();
        boolean isView = status.equals(OperationStatus.VIEW);
        if (isView) {
            // Closed steps are queried by the plan id passed in the custom parameters and cached
            // under "stepCloseSet", so later switch toggles read and update the same set.
            stepCloseSet = InitPlanServiceHelper.queryStepCloseSet((Long) this.getView().getFormShowParameter().getCustomParam("planId"));
            InitPlanUtil.putObjectToCache(parentPageId, "stepCloseSet", stepCloseSet);
            for (Long closeStepId : stepCloseSet) {
                this.getView().setVisible(Boolean.FALSE, new String[]{"flexstep_" + closeStepId});
            }
        }
        for (Map.Entry<Long, Set<Long>> entry : selectedItemMap.entrySet()) {
            Long stepId = entry.getKey();
            // Example: steps 10 and 20 are selected and step 20 is closed; in view status only
            // step 10 gets an anchor, while in edit status both do.
            if (!isView || !stepCloseSet.contains(stepId)) {
                list.add(new AnchorItems("flexstep_" + stepId, stepNameMap.get(stepId), Lists.newArrayListWithCapacity(0)));
            }

            // Hiding the switch and add button applies only in view status, so steps can still be
            // toggled and extended while editing.
            if (!status.equals(OperationStatus.VIEW)) {
                continue;
            }

            this.getView().setVisible(Boolean.FALSE, new String[]{"checkboxswitch_" + stepId, "buttonadd_" + stepId});
        }
        if (list.isEmpty()) {
            list.add(new AnchorItems());
        }
        anchorCtl.addItems(list);
    }

    /**
     * In edit status, each step closed in the plan starts unchecked. The value is set to false and
     * the toggle handler is called directly, so the step body is hidden, its selection cleared and
     * the step set and closed-step set in the cache updated.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        String parentPageId = getParentPageId();
        OperationStatus status = this.getParentStatusFromParameter();
        if (status.equals(OperationStatus.EDIT)) {
            Set<Long> stepCloseSet = InitPlanServiceHelper.queryStepCloseSet((Long) this.getView().getFormShowParameter().getCustomParam("planId"));
            InitPlanUtil.putObjectToCache(parentPageId, "stepCloseSet", stepCloseSet);
            for (Long closeStepId : stepCloseSet) {
                String stepCheckBoxName = "checkboxswitch_" + closeStepId;
                this.getModel().setValue(stepCheckBoxName, Boolean.FALSE);
                this.stepCheckBoxValueChange(stepCheckBoxName);
            }
        }
    }

    /**
     * Creates the data entity from the entity type extended in getEntityType and sets every step's
     * "checkboxswitch_<stepId>" to true. It relies on those properties having been registered, so
     * the step keys of both methods must match.
     */
    @Override
    public void createNewData(BizDataEventArgs e) {
        super.createNewData(e);

        String parentPageId = getParentPageId();
        Map<Long, Set<Long>> selectedItemMap = InitPlanUtil.getSelectedItemMapFromCache(parentPageId);
        DynamicObject dataEntity = new DynamicObject(this.getModel().getDataEntityType());
        for (Map.Entry<Long, Set<Long>> entry : selectedItemMap.entrySet()) {
            dataEntity.set("checkboxswitch_" + entry.getKey(), Boolean.TRUE);
        }
        e.setDataEntity(dataEntity);
    }

    /**
     * Builds the runtime step panels from the cached maps and the parent status and appends their
     * children to the loader container. createControlIndex registers the new keys so later lookups
     * such as onGetControl can resolve them. It uses the same builder as loadCustomControlMetas,
     * so the server controls match the metadata sent to the client.
     */
    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);

        String parentPageId = getParentPageId();
        Map<Long, String> stepNameMap = InitPlanUtil.getStepNameMapFromCache(parentPageId);
        Map<Long, ItemInfo> itemInfoMap = InitPlanUtil.getItemInfoMapFromCache(parentPageId);
        Map<Long, Set<Long>> selectedItemMap = InitPlanUtil.getSelectedItemMapFromCache(parentPageId);

        OperationStatus status = this.getParentStatusFromParameter();

        FlexPanelAp loaderPanelAp = SelectItemControlApUtil.createLoaderPanelAp(stepNameMap, itemInfoMap, selectedItemMap, status);
        Container myFldPanel = this.getView().getControl(CON_LOADER_FLEX);
        myFldPanel.getItems().addAll(((Container) loaderPanelAp.buildRuntimeControl()).getItems());
        this.getView().createControlIndex(myFldPanel.getItems());
    }

    @Override
    public void loadCustomControlMetas(LoadCustomControlMetasArgs e) {
        super.loadCustomControlMetas(e);

        // The parent page id and status are read from the show parameter passed as the event
        // source, not through the helper methods used elsewhere.
        FormShowParameter formShowParameter = (FormShowParameter) e.getSource();
        String parentPageId = formShowParameter.getParentPageId();
        Map<Long, String> stepNameMap = InitPlanUtil.getStepNameMapFromCache(parentPageId);
        Map<Long, ItemInfo> itemInfoMap = InitPlanUtil.getItemInfoMapFromCache(parentPageId);
        Map<Long, Set<Long>> selectedItemMap = InitPlanUtil.getSelectedItemMapFromCache(parentPageId);

        // The status is cast straight from the custom parameter as an OperationStatus, with no
        // string mapping or parent fallback.
        OperationStatus status = (OperationStatus) formShowParameter.getCustomParam("parentOperationStatus");
        FlexPanelAp loaderPanelAp = SelectItemControlApUtil.createLoaderPanelAp(stepNameMap, itemInfoMap, selectedItemMap, status);
        Map<String, Object> mapHead = new HashMap<>();
        mapHead.put("id", CON_LOADER_FLEX);
        // Only the generated panel's "items" are sent, under the loader container's id, so they
        // become that container's children on the client.
        mapHead.put("items", loaderPanelAp.createControl().get("items"));
        e.getItems().add(mapHead);
    }

    /**
     * Clones the original entity type and registers one boolean property per step, named
     * "checkboxswitch_<stepId>" and displaying the step id. When there is no parent view, it
     * returns before setting a new type, so the original type stays in use. A failed clone is
     * rethrown as a KDException whose error code is this class's simple name.
     */
    @Override
    public void getEntityType(GetEntityTypeEventArgs e) {
        MainEntityType oldMainType = e.getOriginalEntityType();
        MainEntityType newMainType = null;
        try {
            newMainType = (MainEntityType) oldMainType.clone();
        } catch (CloneNotSupportedException exp) {
            throw new KDException(exp, new ErrorCode(SelectItemPlugin.class.getSimpleName(), exp.getMessage()));
        }
        if (this.getView().getParentView() == null) {
            return;
        }

        Map<Long, Set<Long>> selectedItemMap = InitPlanUtil.getSelectedItemMapFromCache(getParentPageId());
        for (Map.Entry<Long, Set<Long>> entry : selectedItemMap.entrySet()) {
            BooleanProp cbProp = new BooleanProp();
            cbProp.setName("checkboxswitch_" + entry.getKey());
            cbProp.setDisplayName(new LocaleString(entry.getKey().toString()));
            // dbIgnore marks each switch as a form-only value that is not mapped to a database
            // column.
            cbProp.setDbIgnore(true);
            cbProp.setAlias("");
            newMainType.registerSimpleProperty(cbProp);
        }

        e.setNewEntityType(newMainType);
    }

    /**
     * Dynamic keys are not in the static form metadata, so controls are created on request by key
     * prefix: step switches as TextEdit, add buttons and item labels with this plugin as click
     * listener. Keys with other prefixes are left to the default handling.
     */
    @Override
    public void onGetControl(OnGetControlArgs e) {
        String controlKey = e.getKey();
        // 选择框
        if (controlKey.startsWith("checkboxswitch_")) {
            TextEdit textEdit = new TextEdit();
            textEdit.setKey(controlKey);
            textEdit.setView(this.getView());
            e.setControl(textEdit);
        } else if (controlKey.startsWith("buttonadd_")) {
            // 添加按钮
            Button button = new Button();
            button.setKey(controlKey);
            button.setView(this.getView());
            // Registering the plugin routes button clicks to click(), which opens the item lookup.
            button.addClickListener(this);
            e.setControl(button);
        } else if (controlKey.startsWith("buttonitem_")) {
            // 初始化项标签
            Label label = new Label();
            label.setKey(controlKey);
            label.setView(this.getView());
            label.addClickListener(this);
            e.setControl(label);
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs changedArgs) {
        // Only switch properties are handled; other property changes are ignored here.
        String changedInputName = changedArgs.getProperty().getName();
        // 选择框
        if (changedInputName.startsWith("checkboxswitch_")) {
            this.stepCheckBoxValueChange(changedInputName);
        }
    }

    /**
     * The switch key has the form "checkboxswitch_<stepId>", so element 1 after splitting on "_"
     * is the step id; e.g. "checkboxswitch_1001" gives 1001. The step's selection is always
     * cleared. Checking refills it with the step's default items, adds the step to the step set
     * and removes it from the closed set. Unchecking leaves the selection empty and does the
     * reverse. The body panel is then shown or hidden and rebuilt.
     */
    private void stepCheckBoxValueChange(String stepCheckBoxName) {
        Boolean checked = (Boolean) this.getModel().getValue(stepCheckBoxName);
        Long stepId = Long.parseLong(stepCheckBoxName.split("_")[1]);
        this.getView().setVisible(checked, new String[]{"flexbody_" + stepId});
        // 更新缓存
        String parentPageId = getParentPageId();
        Map<Long, Set<Long>> selectedItemMap = InitPlanUtil.getSelectedItemMapFromCache(parentPageId);
        Map<Long, ItemInfo> itemInfoMap = InitPlanUtil.getItemInfoMapFromCache(parentPageId);

        // selectedItemMap must already hold an entry for this step; a missing key makes get return
        // null and the clear call fails.
        Set<Long> selectItemSet = selectedItemMap.get(stepId);
        // Clearing first means re-checking a step discards items added by hand and restores only
        // the defaults.
        selectItemSet.clear();
        Set<Long> stepSet = InitPlanUtil.getStepSetFromCache(parentPageId);
        Set<Long> stepCloseSet = InitPlanStepCloseUtil.getStepCloseSetFromCache(parentPageId);
        if (checked) {
            addToSelectedItemSet(stepId, itemInfoMap, selectItemSet);
            stepSet.add(stepId);
            stepCloseSet.remove(stepId);
        } else {
            stepSet.remove(stepId);
            stepCloseSet.add(stepId);
        }

        // The changed map and sets are put back under their cache keys so later events on this
        // page and the parent read the new state.
        InitPlanUtil.putObjectToCache(parentPageId, "selectedItemMap", selectedItemMap);
        InitPlanUtil.putObjectToCache(parentPageId, "stepSet", stepSet);
        InitPlanUtil.putObjectToCache(parentPageId, "stepCloseSet", stepCloseSet);
        // 更新界面
        FlexPanelAp bodyFlexAp = SelectItemControlApUtil.createStepBodyFlexAp(stepId, selectedItemMap.get(stepId), itemInfoMap);
        this.getView().updateControlMetadata("flexbody_" + stepId, bodyFlexAp.createControl());
    }

    /**
     * Adds the id of each cached item that belongs to the given step, is flagged isOften and has
     * enable equal to "1"; items failing any of the three tests are skipped.
     */
    private void addToSelectedItemSet(Long stepId, Map<Long, ItemInfo> itemInfoMap, Set<Long> selectItemSet) {
        for (Map.Entry<Long, ItemInfo> entry : itemInfoMap.entrySet()) {
            ItemInfo itemInfo = entry.getValue();
            if (itemInfo.getStepId().equals(stepId) && itemInfo.isOften() && HRStringUtils.equals(itemInfo.getEnable(), "1")) {
                selectItemSet.add(entry.getKey());
            }
        }
    }

    /**
     * Only add buttons act on clicks; the clicked control is passed on so its key can serve as the
     * callback action id.
     */
    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control source = (Control) evt.getSource();
        String controlKey = source.getKey();

        // 点击添加
        if (controlKey.startsWith("buttonadd_")) {
            showInitItemSelectF7(source);
        }
    }

    /**
     * Opens the item list of "hbss_inititem" as a modal 880 by 600 pixel lookup without a title.
     * Three filters are passed: ids not already selected for this step, enable equal to "1", and
     * ids that the cached item info assigns to this step.
     */
    private void showInitItemSelectF7(Control control) {
        ListShowParameter showParameter = new ListShowParameter();
        showParameter.setBillFormId("hbss_inititem");
        showParameter.setFormId("bos_listf7");
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        // A new OpenStyle replaces the one configured above, so the modal show type is set again
        // on it.
        OpenStyle style = new OpenStyle();
        StyleCss cssValue = new StyleCss();
        cssValue.setWidth("880px");
        cssValue.setHeight("600px");
        style.setInlineStyleCss(cssValue);
        style.setShowType(ShowType.Modal);
        showParameter.setOpenStyle(style);
        showParameter.setLookUp(true);
        // The action id is the button key "buttonadd_<stepId>", which closedCallBack parses back
        // to find the step.
        showParameter.setCloseCallBack(new CloseCallBack(this, control.getKey()));
        showParameter.setShowTitle(false);

        List<QFilter> filterList = Lists.newArrayListWithExpectedSize(3);
        // Example: "buttonadd_1001" gives step 1001; the cached selection for that step then feeds
        // the not_in filter.
        Long stepId = Long.parseLong(control.getKey().split("_")[1]);
        Map<Long, Set<Long>> selectedItemMap = InitPlanUtil.getSelectedItemMapFromCache(getParentPageId());
        QFilter selectedItemFilter = new QFilter("id", QCP.not_in, selectedItemMap.get(stepId));
        filterList.add(selectedItemFilter);
        QFilter enableFilter = new QFilter("enable", QCP.equals, "1");
        filterList.add(enableFilter);
        Map<Long, ItemInfo> itemInfoMap = InitPlanUtil.getItemInfoMapFromCache(getParentPageId());
        Set<Long> validItemIdSet = Sets.newHashSetWithExpectedSize(16);
        for (Map.Entry<Long, ItemInfo> entry : itemInfoMap.entrySet()) {
            if (entry.getValue().getStepId().equals(stepId)) {
                validItemIdSet.add(entry.getKey());
            }
        }
        QFilter validItemFilter = new QFilter("id", QCP.in, validItemIdSet);
        filterList.add(validItemFilter);

        showParameter.setListFilterParameter(new ListFilterParameter(filterList, null));
        this.getView().showForm(showParameter);
    }

    /**
     * Handles two callbacks: the item lookup (action ids starting with "buttonadd_") and the
     * dependency confirmation dialog.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        String actionId = e.getActionId();
        if (actionId.startsWith("buttonadd_")) {
            Long stepId = Long.parseLong(actionId.split("_")[1]);

            ListSelectedRowCollection returnData = (ListSelectedRowCollection) e.getReturnData();
            // A null return means the lookup was closed without picking anything, so nothing
            // changes.
            if (returnData == null) {
                return;
            }

            Set<Long> selectedIdSet = Sets.newHashSetWithExpectedSize(returnData.size());
            for (int i = 0; i < returnData.size(); i++) {
                ListSelectedRow row = returnData.get(i);
                selectedIdSet.add((Long) row.getPrimaryKeyValue());
            }

            // The picked ids pass through InitItemUtil.queryItemSortedIds before being added to
            // the step's set and cached.
            Set<Long> sortedItemIdSet = InitItemUtil.queryItemSortedIds(selectedIdSet);
            String parentPageId = getParentPageId();
            Map<Long, Set<Long>> selectedItemMap = InitPlanUtil.getSelectedItemMapFromCache(parentPageId);
            selectedItemMap.get(stepId).addAll(sortedItemIdSet);
            InitPlanUtil.putObjectToCache(parentPageId, "selectedItemMap", selectedItemMap);

            // Union of every step's selection, so a dependency already chosen under any step
            // counts as satisfied.
            Set<Long> allSelectedItemSet = Sets.newHashSetWithExpectedSize(16);
            for (Map.Entry<Long, Set<Long>> entry : selectedItemMap.entrySet()) {
                allSelectedItemSet.addAll(entry.getValue());
            }

            // 查询初始化项之间的依赖关系
            Map<Long, Set<Long>> dependMap = InitPlanUtil.queryAllDependSet();

            Set<Long> toAddItemSet = Sets.newHashSetWithExpectedSize(16);
            Set<Long> unselectItemSet = Sets.newHashSetWithExpectedSize(16);
            // Example: picked item 5 depends on items 7 and 8, and 7 is already selected; 8 goes
            // into unselectItemSet and 5 into toAddItemSet.
            collectUnselectItemSet(returnData, allSelectedItemSet, dependMap, toAddItemSet, unselectItemSet);

            // When any dependency is missing, the confirmation dialog opens with both sets. The
            // step body is rebuilt either way, so the picked items show at once.
            if (unselectItemSet != null && unselectItemSet.size() > 0) {
                FormShowParameter showParameter = new FormShowParameter();
                showParameter.getOpenStyle().setShowType(ShowType.Modal);
                showParameter.setFormId("hbss_initselectdepend");
                showParameter.setCloseCallBack(new CloseCallBack(this, ACTION_ID_DEPEND_CONFIRM));
                showParameter.setCustomParam("toAddItemSet", toAddItemSet);
                showParameter.setCustomParam("unselectItemSet", unselectItemSet);
                this.getView().showForm(showParameter);
            }
            // 更新界面
            Map<Long, ItemInfo> itemInfoMap = InitPlanUtil.getItemInfoMapFromCache(parentPageId);
            FlexPanelAp bodyFlexAp = SelectItemControlApUtil.createStepBodyFlexAp(stepId, selectedItemMap.get(stepId), itemInfoMap);
            this.getView().updateControlMetadata("flexbody_" + stepId, bodyFlexAp.createControl());
        }

        if (actionId.equals(ACTION_ID_DEPEND_CONFIRM)) {
            Set<Long> confirmItemIdSet = (Set<Long>) e.getReturnData();
            // A null or empty confirmation changes nothing.
            if (confirmItemIdSet == null || confirmItemIdSet.size() == 0) {
                return;
            }
            String parentPageId = getParentPageId();
            Map<Long, ItemInfo> itemInfoMap = InitPlanUtil.getItemInfoMapFromCache(parentPageId);
            // Confirmed items missing from the cached item info are treated as extra items; their
            // business app ids are merged into the parent's "initbizappid" values.
            Set<Long> extraItemSet = calExtraItemSet(confirmItemIdSet, itemInfoMap);

            IDataModel parentModel = this.getView().getParentView().getModel();
            DynamicObjectCollection selectedAppIdCollection = parentModel.getDataEntity().getDynamicObjectCollection("initbizappid");
            Set<String> selectedAppIdSet = Sets.newHashSetWithExpectedSize(16);
            for (DynamicObject appDyno : selectedAppIdCollection) {
                selectedAppIdSet.add(appDyno.getString("fbasedataid_id"));
            }
            HRBaseServiceHelper helper = new HRBaseServiceHelper("hbss_inititem");
            // 新增的初始化项中需要新增业务应用id
            DynamicObject[] extraItemDynoArr = helper.queryOriginalArray("id,bizappid", new QFilter("id", QCP.in, extraItemSet).toArray());
            for (DynamicObject itemDyno : extraItemDynoArr) {
                selectedAppIdSet.add(itemDyno.getString("bizappid"));
            }
            // Each confirmed item's step is queried so it can be filed under that step in the
            // selection map.
            DynamicObject[] confirmItemDynoArr = helper.queryOriginalArray("id,stepid", new QFilter("id", QCP.in, confirmItemIdSet).toArray());
            // 更新已选初始化项
            Map<Long, Set<Long>> selectedItemMap = InitPlanUtil.getSelectedItemMapFromCache(parentPageId);
            addToSelectedItemMap(confirmItemDynoArr, selectedItemMap);
            InitPlanUtil.putObjectToCache(parentPageId, "selectedItemMap", selectedItemMap);
            // The confirm flag is recorded both in the cache and in the parent's show parameter.
            // The parent's app ids are replaced by the merged set, and sendFormAction then sends
            // the parent view's pending changes. This branch does not rebuild any step body.
            InitPlanUtil.putObjectToCache(parentPageId, "dependConfirmFlag", "true");
            this.getView().getParentView().getFormShowParameter().setCustomParam("dependConfirmFlag", "true");
            parentModel.setValue("initbizappid", selectedAppIdSet.toArray());
            this.getView().sendFormAction(this.getView().getParentView());
        }
    }

    /**
     * Files each queried item under its "stepid", creating a linked set for steps not yet in the
     * map; an id already present is not added twice.
     */
    private void addToSelectedItemMap(DynamicObject[] confirmItemDynoArr, Map<Long, Set<Long>> selectedItemMap) {
        for (DynamicObject itemDyno : confirmItemDynoArr) {
            long stepId = itemDyno.getLong("stepid");
            Set<Long> itemSet = selectedItemMap.get(stepId);
            if (itemSet == null) {
                itemSet = Sets.newLinkedHashSetWithExpectedSize(16);
                selectedItemMap.put(stepId, itemSet);
            }
            itemSet.add(itemDyno.getLong("id"));
        }
    }

    /**
     * Returns the confirmed ids that have no entry in the cached item info; if all are known, the
     * result is empty.
     */
    private Set<Long> calExtraItemSet(Set<Long> confirmItemIdSet, Map<Long, ItemInfo> itemInfoMap) {
        Set<Long> extraItemSet = Sets.newHashSetWithExpectedSize(16);
        for (Long itemId : confirmItemIdSet) {
            if (!itemInfoMap.containsKey(itemId)) {
                extraItemSet.add(itemId);
            }
        }
        return extraItemSet;
    }

    /**
     * Fills toAddItemSet and unselectItemSet in place. For each picked row, its dependencies come
     * from InitPlanUtil.queryItemDependSet; rows without dependencies are skipped. Dependencies
     * missing from allSelectedItemSet are collected, and the picked id is recorded as needing
     * them.
     */
    private void collectUnselectItemSet(ListSelectedRowCollection returnData
            , Set<Long> allSelectedItemSet, Map<Long, Set<Long>> dependMap, Set<Long> toAddItemSet
            , Set<Long> unselectItemSet) {
        for (int i = 0; i < returnData.size(); i++) {
            ListSelectedRow row = returnData.get(i);
            long itemId = (Long) row.getPrimaryKeyValue();

            Set<Long> itemDependSet = InitPlanUtil.queryItemDependSet(itemId, dependMap);
            if (itemDependSet.size() == 0) {
                continue;
            }

            // Sets.difference is a live view of dependencies not in allSelectedItemSet; addAll
            // copies its current contents into the output set.
            Set<Long> unselectSet = Sets.difference(itemDependSet, allSelectedItemSet);
            if (unselectSet != null && unselectSet.size() > 0) {
                unselectItemSet.addAll(unselectSet);
                toAddItemSet.add(itemId);
            }
        }
    }

    /**
     * Removes a single item from its step. The event key's element after "_" is the item id, e.g.
     * a key ending "_2002" gives 2002. The step comes from the cached item info, so the item must
     * have an entry there. The selection is written back and the step body rebuilt.
     */
    @Override
    public void customEvent(CustomEventArgs e) {
        super.customEvent(e);

        String parentPageId = getParentPageId();
        Map<Long, Set<Long>> selectedItemMap = InitPlanUtil.getSelectedItemMapFromCache(parentPageId);
        Map<Long, ItemInfo> itemInfoMap = InitPlanUtil.getItemInfoMapFromCache(parentPageId);
        Long itemId = Long.parseLong(e.getKey().split("_")[1]);
        Long stepId = itemInfoMap.get(itemId).getStepId();
        selectedItemMap.get(stepId).remove(itemId);
        InitPlanUtil.putObjectToCache(parentPageId, "selectedItemMap", selectedItemMap);
        FlexPanelAp bodyFlexAp = SelectItemControlApUtil.createStepBodyFlexAp(stepId, selectedItemMap.get(stepId), itemInfoMap);
        this.getView().updateControlMetadata("flexbody_" + stepId, bodyFlexAp.createControl());
    }

    /**
     * Every cache read and write is keyed by this id, so the page needs a parent view.
     */
    private String getParentPageId() {
        return this.getView().getParentView().getPageId();
    }

    /**
     * An OperationStatus custom parameter is used as is. A string is mapped to VIEW, EDIT or
     * ADDNEW when it equals that constant's toString(). A null or any other value falls back to
     * the status in the parent view's show parameter.
     */
    private OperationStatus getParentStatusFromParameter() {
        Object statusObj = this.getView().getFormShowParameter().getCustomParam("parentOperationStatus");
        if (statusObj == null) {
            return this.getView().getParentView().getFormShowParameter().getStatus();
        }

        if (statusObj instanceof OperationStatus) {
            return (OperationStatus) statusObj;
        } else if (statusObj instanceof String) {
            String statusStr = (String) statusObj;
            if (HRStringUtils.equals(OperationStatus.VIEW.toString(), statusStr)) {
                return OperationStatus.VIEW;
            } else if (HRStringUtils.equals(OperationStatus.EDIT.toString(), statusStr)) {
                return OperationStatus.EDIT;
            } else if (HRStringUtils.equals(OperationStatus.ADDNEW.toString(), statusStr)) {
                return OperationStatus.ADDNEW;
            }
        }
        return this.getView().getParentView().getFormShowParameter().getStatus();
    }
}
