/*
 * Runs a four-step wizard that creates an HR role: role info (step 0), function permissions (1),
 * business-unit data ranges (2) and members (3), with the current step kept in the model field
 * txtcounter. Business-function checkboxes are registered as dynamic boolean properties in
 * getEntityType and laid out by loadCustomControlMetas and createPanel. createBusinessFunction
 * then shows those checkboxes per app as function-permission nodes are added or removed. Most
 * wizard state lives in the page cache as JSON: the shown business-function ids under hrbucaids,
 * each function's unit rows under its own id, the member list, and field and data permission maps.
 * Saving writes the role and its function permissions in one transaction, then writes unit, org,
 * employee-group, member and user-role rows, clears permission caches and assigns licenses, and
 * finally opens the role's function-permission page and closes the wizard.
 */
package kd.hr.hbss.formplugin.web.perm;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.coderule.api.CodeRuleInfo;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.GetEntityTypeEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FieldTip;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Button;
import kd.bos.form.control.Search;
import kd.bos.form.control.Toolbar;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.LoadCustomControlMetasArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.form.container.FlexPanelAp;
import kd.bos.metadata.form.control.FieldAp;
import kd.bos.metadata.form.control.LabelAp;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.cache.DataPermissionCache;
import kd.bos.permission.cache.FieldPermissionCache;
import kd.bos.permission.cache.OperationRuleObjCache;
import kd.bos.permission.cache.util.PermCommonUtil;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.bos.servicehelper.license.LicenseServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.util.StringUtils;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.cache.HRPageCache;
import kd.hr.hbp.common.model.FormModel;
import kd.hr.hbp.common.util.HRJSONUtils;
import kd.hr.hbp.common.util.HRShowPageUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;
import kd.hr.hbss.bussiness.service.perm.RoleService;
import kd.hr.hbss.bussiness.servicehelper.perm.RoleServiceHelper;
import kd.hr.hbss.common.constants.perm.PermFormCommonUtil;
import kd.hr.hbss.common.constants.perm.PermPageCacheUtil;

/**
 * @description 角色授权表单插件
 */

public class RoleFuntionNewAssignEdit extends HRDataBaseEdit {
    /**
     * Step values stored in txtcounter. itemClick and nextStep move between them one at a time,
     * and switchTab and propertyChanged pick the tab to show for each value.
     */
    private static final int STEP_SET_MEMBER = 3;// 第三步，设置成员范围
    private static final int STEP_SET_DATA_PERM = 2;// 第二步，设置数据权限
    private static final int STEP_SET_FUNC_PERM = 1;// 第一步，设置功能权限
    private static final int STEP_SET_ROLEINFO = 0;// 第零步，设置角色信息

    private static final Log LOGGER = LogFactory.getLog(RoleFuntionNewAssignEdit.class);

    /**
     * Helpers bound to the tree views in initialize. The user-tree helper's getCurPermData
     * supplies the chosen permission items that checkperm, getAppId and saveFuncPerm read.
     */
    private AllFuncPermTreeUtil allFuncPermTreeUtil = null;
    private UserFuncPermTreeUtil userFuncPermTreeUtil = null;
    private TreeView allFuncPermTreeView = null;
    private TreeView funcPermTreeView = null;
    private TreeView viewFuncPermTreeView = null;

    /**
     * Wraps the page cache for the search-mode flag, the custom data-changed flag and the cached
     * field and data permission maps.
     */
    private PermPageCacheUtil permPageCacheUtil = null;
    /**
     * Entity of the role's function-permission record; it is also passed as the business object of
     * the failure log in save.
     */
    public static final String BIZOBJID = "perm_roleperm";

    private static final String PROPERTY_ORG = "org";
    private static final String PROPERTY_ROLE = "role";
    /**
     * Control-type entity number from RoleServiceHelper, written as dimtype on each perm_userrole
     * row built in buildData.
     */
    private String curCtrlTypeEntNum = null;
    private String curCtrlType = null;
    private static final String TB_MAIN = "tb_main";
    private static final String PROP_BIZOBJID = "bizobjectid";
    private static final String MAIN_ENTITY_TYPE = "perm_ctrltype";

    /**
     * Only the main toolbar is wired here. The tree buttons and the search box get their listeners
     * in addListener, which initialize calls.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        Toolbar mainToolBar = this.getControl(TB_MAIN);
        mainToolBar.addItemClickListener(this);
    }

    /**
     * Sets up the tree helpers and the cache wrapper that every later handler uses. Both helpers
     * share the all-function tree view. The user helper gets the selected-permission tree in slot
     * 0 and the view tree in slot 3 of its array.
     */
    @Override
    public void initialize() {
        super.initialize();
        allFuncPermTreeView = (TreeView) this.getControl("tree_allfunctionperm");
        funcPermTreeView = (TreeView) this.getControl("tree_funcperm");
        viewFuncPermTreeView = (TreeView) this.getControl("tree_funcperm_view");
        allFuncPermTreeUtil = new AllFuncPermTreeUtil(allFuncPermTreeView, null, null);
        userFuncPermTreeUtil = new UserFuncPermTreeUtil(allFuncPermTreeView,
            new TreeView[]{funcPermTreeView, null, null, viewFuncPermTreeView}, null,
            null, null, -1L);
        permPageCacheUtil = new PermPageCacheUtil(getPageCache());
        addListener();
        curCtrlType = RoleServiceHelper.getCtrlType(getView());
        curCtrlTypeEntNum = RoleServiceHelper.getCtrlTypeEntityNum(getView());

    }

    /**
     * Handles only steps 1 and 3. Step 2's tab is activated in propertyChanged, and step 0 has no
     * case here. At step 3 the next button is hidden and save is shown, so the wizard cannot be
     * advanced past the member step from the toolbar.
     */
    private void switchTab() {
        int statusCounter = (int) (getModel().getValue("txtcounter"));
        Tab tabMain = this.getControl("tab_main");
        switch (statusCounter) {
            case STEP_SET_FUNC_PERM:
                tabMain.activeTab("tp_func");
                this.getView().setVisible(Boolean.TRUE, "btn_laststep", "btn_nextstep", "panel_roleinfo");
                break;
            case STEP_SET_MEMBER:
                tabMain.activeTab("tp_member");
                this.getView().setVisible(Boolean.FALSE, "btn_nextstep");
                this.getView().setVisible(Boolean.TRUE, "btn_save", "panel_roleinfo");
                break;
        }
    }

    /**
     * Every field change passes through all the handlers below, and each one filters on the field
     * key itself. Order matters only for txtcounter: the data tab for step 2 is set first, then
     * switchTab handles the other steps.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String fieldKey = e.getProperty().getName();
        if (HRStringUtils.equals("txtcounter", fieldKey)) {
            int statusCounter = (int) (getModel().getValue("txtcounter"));
            ChangeData changeDate = e.getChangeSet()[0];
            int newValue = (int) changeDate.getNewValue();
            Object oldValue_ = changeDate.getOldValue();
            int oldValue = Objects.isNull(oldValue_) ? 0 : (int) oldValue_;
            // Step 2 is handled here rather than in switchTab. Both paths show the role-info panel
            // together with the back and next buttons.
            if (STEP_SET_DATA_PERM == statusCounter) {
                Tab tabMain = this.getControl("tab_main");
                tabMain.activeTab("tp_tabdata");
                this.getView().setVisible(Boolean.TRUE, "btn_laststep", "btn_nextstep", "panel_roleinfo");
            }
        }

        handleNameChanged(fieldKey);

        handleNumberChanged(fieldKey);
        if (HRStringUtils.equals("txtcounter", fieldKey)) {
            switchTab();
        }
        setHrBuDataRange(e, fieldKey);
        setHrBuCache(fieldKey);
    }

    /**
     * 判断编码是否已存在
     *
     * @param fieldKey
     */
    private void handleNumberChanged(String fieldKey) {
        // Acts only when the number field itself changed and is not empty. A free number gets a
        // success tip that clears any earlier error under the field. A taken number gets an error
        // tip, and showValidatTip also raises a notification.
        String number = (String) getModel().getValue("number");
        if (HRStringUtils.isNotEmpty(number) && HRStringUtils.equals("number", fieldKey)) {
            FieldTip tip = null;
            String msg = ResManager.loadKDString("角色编码已存在", "RoleFuntionNewAssignEdit_9", "hrmp-hbss-formplugin", new Object[0]);
            if(!RoleServiceHelper.checkNumberExist(null, number)) {
                tip = showValidatTip(true, null, "number");
            }else {
                tip = showValidatTip(false,msg, "number");
            }
            // 直接显示在当前字段下方
            this.getView().showFieldTip(tip);
        }
    }

    /**
     * 判断名称是否改变，如果改变，则判断是否与已有的角色名称重复
     *
     * @param fieldKey
     */
    private void handleNameChanged(String fieldKey) {
        // Checks the current-locale value of the multilingual name. A name not in use gets a
        // success tip; one already in use gets an error tip and a notification.
        if (HRStringUtils.equals("name", fieldKey)) {
            OrmLocaleValue name = (OrmLocaleValue) getModel().getValue("name");
            FieldTip tip = null;
            String msg = ResManager.loadKDString("角色名称已存在", "RoleFuntionNewAssignEdit_1", "hrmp-hbss-formplugin", new Object[0]);
            if (!RoleServiceHelper.checkNameExist(null, name.getLocaleValue())) {
                tip = showValidatTip(true, null, "name");
            } else {
                tip = showValidatTip(false, msg, "name");
            }
            // 直接显示在当前字段下方
            this.getView().showFieldTip(tip);
        }
    }

    /**
     * Reacts to the dynamic checkboxes, whose keys are "business" followed by a business-function
     * id, as registered in registDynamicProps.
     */
    private void setHrBuDataRange(PropertyChangedArgs e, String fieldKey) {
        if (fieldKey.contains("business")) {
            clearCache(e, fieldKey);
        }
    }

    private void clearCache(PropertyChangedArgs e, String fieldKey) {
        // The new checkbox value decides whether the function is removed from or added to the
        // cached selection, with lastKey being the id kept under hr.businessType. Either way the
        // other checkboxes are re-evaluated and the unit grid is rebuilt.
        Boolean value = (Boolean) e.getChangeSet()[0].getNewValue();
        // Drops the eight-letter "business" prefix, so "business1001" gives "1001".
        String key = fieldKey.substring(8);
        IPageCache cache = this.getPageCache();
        String lastKey = (String) cache.get("hr.businessType");
        if (value == false) {
            RoleService.removeHRBUCace(key, cache);
            this.setOtherBusinessTypeStatus(lastKey, key);
            this.showEntryGrid(key, "edit");
        } else {
            RoleService.addHRBUCace(lastKey, key, cache);
            this.setOtherBusinessTypeStatus(lastKey, key);
            this.showEntryGrid(key, "edit");
        }
    }

    /**
     * Reads three cached values: hrbucaIdMap (function id to a grouping value from
     * RoleService.queryHrBuca), hrbucaids (the ids shown for the chosen apps) and hrequalsebuid
     * (the selected ids). Nothing changes until createBusinessFunction has cached hrbucaids.
     */
    private void setOtherBusinessTypeStatus(String lastKey, String currenKey) {
        IPageCache cache = this.getPageCache();
        Map<String, String> hrbucaIdMap = SerializationUtils.fromJsonString(cache.get("hrbucaIdMap"), Map.class);
        String hrbucaids = cache.get("hrbucaids");
        String hrEqualBuId = cache.get("hrequalsebuid");
        Set<String> bucafuncIdSet = Sets.newHashSet();
        if (!HRStringUtils.isEmpty(hrEqualBuId)) {
            bucafuncIdSet = SerializationUtils.fromJsonString(hrEqualBuId, Set.class);
        }
        if (HRStringUtils.isEmpty(hrbucaids)) {
            return;
        }
        List<String> hrcaidList = SerializationUtils.fromJsonString(hrbucaids, List.class);
        // With no selected id, every shown checkbox is unchecked and enabled again. Otherwise only
        // ids that share the mapped value of the selected ones stay usable.
        if (bucafuncIdSet.size() == 0) {
            showCheckBoxStatus(hrcaidList);
        } else {
            showCheckBoxStatus(hrbucaIdMap, bucafuncIdSet, hrcaidList);
        }
    }

    private void showCheckBoxStatus(List<String> hrcaidList) {
        for (String key : hrcaidList) {
            this.getModel().setValue("business" + key, Boolean.FALSE);
            this.getView().setEnable(Boolean.TRUE, "business" + key);
        }
    }

    /**
     * Selected ids are left as they are. Any other id whose mapped value differs from that of some
     * selected id is unchecked and disabled. For example, with 1001 selected and the map {1001:A,
     * 1002:A, 1003:B}, 1002 stays enabled and 1003 is disabled.
     */
    private void showCheckBoxStatus(Map<String, String> hrbucaIdMap, Set<String> bucafuncIdSet,
                                    List<String> hrcaidList) {
        for (String key : hrcaidList) {
            if (bucafuncIdSet.contains(key)) {
                continue;
            }
            for (String selKey : bucafuncIdSet) {
                if (!HRStringUtils.equals(hrbucaIdMap.get(selKey), hrbucaIdMap.get(key))) {
                    this.getModel().setValue("business" + key, Boolean.FALSE);
                    this.getView().setEnable(Boolean.FALSE, "business" + key);
                }
            }
        }
    }

    /**
     * When a unit or its include-sub flag changes in the grid, RoleServiceHelper.putHrBuCache
     * writes the grid back into the cache entry of each selected business function.
     */
    private void setHrBuCache(String fieldKey) {
        if (HRStringUtils.equals(fieldKey, "hrbu") || HRStringUtils.equals(fieldKey, "includesubbu")) {
            IPageCache cache = this.getPageCache();
            Set<String> selectBuFunc = RoleService.getSelectBuFunc(cache);
            for (String buid : selectBuFunc) {
                RoleServiceHelper.putHrBuCache(this.getModel(), cache, "hrbulist", buid);
            }
        }
    }

    /**
     * Rebuilds the hrbulist grid from cached JSON, always removing the existing rows first. In any
     * mode other than view, the grid is refilled only when exactly one business function is
     * selected, using that function's cache entry. With no selection or several selections it
     * stays empty. In view mode the entry cached under hrcaId is used.
     */
    protected void showEntryGrid(String hrcaId, String clickType) {
        int rowCount = this.getModel().getEntryRowCount("hrbulist");
        IPageCache cache = this.getPageCache();
        String buStr = cache.get(hrcaId);
        if (rowCount > 0) {
            this.getModel().deleteEntryRows("hrbulist", getIntArray(rowCount));
        }
        if (!HRStringUtils.equals("view", clickType)) {
            Set<String> bucafuncIdSet = RoleService.getSelectBuFunc(cache);
            if (bucafuncIdSet.size() == 1) {
                buStr = cache.get(bucafuncIdSet.iterator().next());
            }
            if (bucafuncIdSet.size() > 1 || bucafuncIdSet.size() == 0) {
                return;
            }
        }
        if (HRStringUtils.isEmpty(buStr)) {
            return;
        }
        List<Map<String, Object>> hrbuList = null;
        try {
            // A parse failure is only logged. hrbuList then stays null and the grid stays empty.
            hrbuList = (List<Map<String, Object>>) HRJSONUtils.cast(buStr, List.class);
        } catch (IOException e) {
            LOGGER.error(e);
        }
        if (!CollectionUtils.isEmpty(hrbuList)) {
            // Rows are created in one batch, then row n takes the org and containssub values of
            // the nth cached map.
            this.getModel().batchCreateNewEntryRow("hrbulist", hrbuList.size());
            int tag = 0;
            for (Map<String, Object> buMap : hrbuList) {
                this.getModel().setValue("hrbu", buMap.get(PROPERTY_ORG), tag);
                this.getModel().setValue("includesubbu", buMap.get("containssub"), tag);
                tag++;
            }
            this.getView().sendFormAction(this.getView());
        }
    }

    /**
     * Called for new data. Builds a label and checkbox for every HR business function, then caches
     * the full list and the id-to-grouping map that hideAllBuLable and setOtherBusinessTypeStatus
     * read later.
     */
    private void createHRAllBusinessCheckBox() {
        List<Map<String, String>> businessList = RoleServiceHelper.getHRBusinnessFunctions();
        createPanel(businessList);
        IPageCache cache = this.getPageCache();
        cache.put("businessList", SerializationUtils.toJsonString(businessList));
        Map<String, String> hrbucaIdMap = RoleService.queryHrBuca();
        cache.put("hrbucaIdMap", SerializationUtils.toJsonString(hrbucaIdMap));
        LOGGER.info("createHRAllBusinessCheckBox " + "hrbucaIdMap " + SerializationUtils.toJsonString(hrbucaIdMap));
        LOGGER.info("createHRAllBusinessCheckBox " + "businessList " + SerializationUtils.toJsonString(businessList));
    }

    /**
     * Recomputes which business functions are visible after the permission tree changes. All of
     * them are hidden first. Then the functions of the apps present in the current permission
     * items are shown, and their ids are cached as hrbucaids, which checkperm, checkHrBuAssigin
     * and every save step depend on.
     */
    private void createBusinessFunction() {
        hideAllBuLable();
        HashSet<String> appIds = getAppId();
        List<Map<String, String>> businessList = RoleServiceHelper.getBusinnessFunctions(appIds);
        List<String> hrcaidList = Lists.newArrayListWithExpectedSize(businessList.size());
        for (int i = 0; i < businessList.size(); i++) {
            Map<String, String> buMap = businessList.get(i);
            hrcaidList.add(buMap.get("id"));
        }
        IPageCache cache = this.getPageCache();
        cache.put("hrbucaids", SerializationUtils.toJsonString(hrcaidList));
        int size = hrcaidList.size();
        for (int i = 0; i < size; i++) {
            // A lone function is enabled, checked and recorded as hr.businessType, so the user
            // need not tick it. With two or more functions, none is checked here.
            if (i == 0 && size == 1) {
                this.getView().setEnable(Boolean.TRUE, "business" + hrcaidList.get(i));
                this.getModel().setValue("business" + hrcaidList.get(i), Boolean.TRUE);
                cache.put("hr.businessType", hrcaidList.get(i));
            }
            this.getView().setVisible(Boolean.TRUE, "business" + hrcaidList.get(i));
            this.getView().setVisible(Boolean.TRUE, "open" + hrcaidList.get(i));
        }
    }

    /**
     * Uses the full list cached by createHRAllBusinessCheckBox. Before that cache exists there is
     * nothing to hide.
     */
    private void hideAllBuLable() {
        List<Map<String, String>> businessList = SerializationUtils
                .fromJsonString(this.getPageCache().get("businessList"), List.class);
        if (CollectionUtils.isEmpty(businessList)) {
            return;
        }
        int size = businessList.size();
        for (int i = 0; i < size; i++) {
            Map<String, String> buMap = businessList.get(i);
            this.getView().setVisible(Boolean.FALSE, "business" + buMap.get("id"));
            this.getView().setVisible(Boolean.FALSE, "open" + buMap.get("id"));
        }
    }

    /**
     * 表单关闭前事件。如果数据已改变，提示是否放弃已改变的数据。
     *
     * @param e
     */
    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        // Asks for confirmation when the model is dirty and the event requests the check, or when
        // the custom changed flag is in the cache. The close is cancelled here and only carried
        // out by confirmCallBack.
        IDataModel model = this.getModel();
        boolean ifChanged = e.isCheckDataChange() && model.getDataChanged()
                || permPageCacheUtil.get("pgCache_custom_dataChanged") != null;
        if (ifChanged) {
            ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener("continue_close", this);
            this.getView().showConfirm(
                    ResManager.loadKDString("数据已经改变，是否继续退出？", "RoleFuntionNewAssignEdit_0", "hrmp-hbss-formplugin", new Object[0]), MessageBoxOptions.YesNo, confirmCallBacks);
            e.setCancel(true);
        }
    }

    /**
     * 确认回调函数
     *
     * @param e
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent e) {
        // Only a Yes answer to the continue_close prompt closes the form; any other answer leaves
        // it open.
        String callBackId = e.getCallBackId();
        if(callBackId.equals("continue_close") && e.getResult() == MessageBoxResult.Yes){
            // 关闭表单
            PermFormCommonUtil.closeClientForm(this.getView());
        }
    }

    /**
     * 按钮点击事件
     *
     * @param evt
     */
    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String key = evt.getItemKey();
        int statusCounter = 0;
        switch (key) {
            // Going back needs no validation. The save button is hidden again, and the counter
            // change reaches propertyChanged, which shows the earlier tab.
            case "btn_laststep":
                statusCounter = (int) getModel().getValue("txtcounter");
                getView().setVisible(Boolean.FALSE, "btn_save");
                this.getModel().setValue("txtcounter", --statusCounter);
                break;
            case "btn_nextstep":
                nextStep();
                break;
            case "btn_save":
                savePermData();
                break;
        }
    }

    /**
     * Moves txtcounter forward by one only when the check for the current step passes. Step 0
     * checks role info, step 1 checks the chosen function permissions, and step 2 checks unit
     * ranges for every shown business function. A failing check shows its own message and leaves
     * the step unchanged.
     */
    private void nextStep() {
        int statusCounter = (int) getModel().getValue("txtcounter");
        switch (statusCounter) {
            case STEP_SET_ROLEINFO:
                if (!validate()) {
                    return;
                }
                break;
            case STEP_SET_FUNC_PERM:
                if(!checkperm()){
                    return;
                }
                break;
            case STEP_SET_DATA_PERM:
                List<String> checkInfo = checkHrBuAssigin();
                if (checkInfo.size() > 0) {
                    return;
                }
                break;
        }
        this.getModel().setValue("txtcounter", ++statusCounter);

    }

    /**
     * Passes only when at least one permission item is chosen and the chosen apps yield at least
     * one business function in hrbucaids. Unreadable cached JSON fails with only a log entry and
     * no message.
     */
    private boolean checkperm() {
        boolean flag = true;
        List<Map<String, String>> dataLists = this.userFuncPermTreeUtil.getCurPermData();
        String bucaJson = getPageCache().get("hrbucaids");
        List<String> bucaList = null;
        try {
            if(HRStringUtils.isNotEmpty(bucaJson)){
                bucaList = HRJSONUtils.cast(bucaJson, List.class);
            }
        } catch (IOException e) {
            LOGGER.error("error json!");
            return false;
        }
        if(CollectionUtils.isEmpty(bucaList) || CollectionUtils.isEmpty(dataLists)){
            this.getView().showTipNotification(ResManager.loadKDString("还未完成功能权限授权，无法进入下一步操作！", "RoleFuntionNewAssignEdit_2", "hrmp-hbss-formplugin", new Object[0]));
            return false;
        }
        return  flag;
    }

    /**
     * Gathers tips for name and number so both appear together. A taken number is an error only
     * when the code rule gives no preview number. Otherwise the field is replaced with a new
     * code-rule number and the number check passes.
     */
    private boolean validate() {
        boolean numberValidate = true;
        boolean nameValidate = true;
        List<FieldTip> list = Lists.newArrayListWithExpectedSize(3);
        OrmLocaleValue name = (OrmLocaleValue) getModel().getValue("name");
        //名称不能为空
        if(HRStringUtils.isEmpty(name.getLocaleValue())){
            String msg = ResManager.loadKDString("角色名称不能为空", "RoleFuntionNewAssignEdit_1", "hrmp-hbss-formplugin", new Object[0]);
            nameValidate = getTip(list, msg, "name");
        }else if (RoleServiceHelper.checkNameExist(null, name.getLocaleValue())) {
            String msg = ResManager.loadKDString("角色名称已存在", "RoleFuntionNewAssignEdit_1", "hrmp-hbss-formplugin", new Object[0]);
            nameValidate = getTip(list, msg, "name");
        }
        String number = getModel().getValue("number").toString();
        if(HRStringUtils.isEmpty(number)){
            String msg = ResManager.loadKDString("角色编码不能为空", "RoleFuntionNewAssignEdit_1", "hrmp-hbss-formplugin", new Object[0]);
            numberValidate = getTip(list, msg, "number");
        }else if (RoleServiceHelper.checkNumberExist(null, number)) {
            String msg = null;
            if (HRStringUtils.isEmpty(readNumber())){
                msg = ResManager.loadKDString("角色编码已存在", "RoleFuntionNewAssignEdit_9", "hrmp-hbss-formplugin", new Object[0]);
                numberValidate = getTip(list, msg, "number");
            }else {
                getModel().setValue("number",getNumber());
            }
        }
        this.getView().showFieldTips(list);
        if(!numberValidate || !nameValidate){
            return false;
        }
        return true;
    }

    /**
     * Adds a failed tip to the list and always returns false, so callers can assign the result
     * straight to their flag.
     */
    private boolean getTip(List<FieldTip> list, String msg, String fieldName) {
        boolean nameValidate;
        FieldTip fieldTip = showValidatTip(false, msg, fieldName);
        nameValidate = false;
        list.add(fieldTip);
        return nameValidate;
    }


    /**
     * isHide true gives a success tip, which hides any earlier message under the field. False
     * attaches msg to the tip and also shows it as a notification.
     */
    private FieldTip showValidatTip(boolean isHide, String msg, String field) {
        FieldTip fieldTip = new FieldTip();
        fieldTip.setSuccess(isHide);
        fieldTip.setFieldKey(field);
        if(!isHide){
            fieldTip.setTip(msg);
            this.getView().showTipNotification(msg);
        }
        return fieldTip;
    }

    /**
     * Requires every business function in hrbucaids to have a non-empty cached unit list under its
     * own id. Functions without one are collected, named in a single error message through the
     * cached businessMap, and returned; nextStep treats a non-empty result as failure.
     */
    private List<String> checkHrBuAssigin() {
        List<String> noSelectBuFuncList = Lists.newArrayListWithExpectedSize(16);
        IPageCache cache = this.getPageCache();
        String buIdStr = cache.get("hrbucaids");
        Map<String, String> keyMap = cache.getAll();
        List<String> buIdList = new ArrayList<>(16);
        try {
            buIdList = (List<String>) HRJSONUtils.cast(buIdStr, List.class);
            for (String buId : buIdList) {
                String buStr = keyMap.get(buId);
                if (HRStringUtils.isEmpty(buStr)) {
                    noSelectBuFuncList.add(RoleServiceHelper.getBUId(buId, 0));
                    continue;
                }
                List<Map<String, Object>> hrbuList = (List<Map<String, Object>>) HRJSONUtils.cast(buStr, List.class);
                if (CollectionUtils.isEmpty(hrbuList)) {
                    noSelectBuFuncList.add(RoleServiceHelper.getBUId(buId, 0));
                }
            }
        } catch (IOException e) {
            LOGGER.error(e);
        }
        if (noSelectBuFuncList.size() > 0) {
            Map<String, String> businessMap = SerializationUtils
                    .fromJsonString(cache.get("businessMap"), Map.class);
            StringBuilder text = new StringBuilder();
            // Each missing function's name is wrapped in corner brackets, followed by the prompt.
            // Two missing functions give "【A】【B】" and then the text.
            noSelectBuFuncList.forEach(hrFunc -> text.append('【').append(businessMap.get(RoleServiceHelper.getBUId(hrFunc, 0))).append('】'));
            text.append(ResManager.loadKDString("还未分配业务单元，请分配业务单元范围。", "RoleFuntionNewAssignEdit_10", "hrmp-hbss-formplugin", new Object[0]));
            this.getView().showErrorNotification(text.toString());
        }
        return noSelectBuFuncList;
    }

    /**
     * Runs the step-0 checks again, since the user can go back and edit role info, then saves in a
     * fixed order.
     */
    private void savePermData() {
        if (!checkMemberBeforeSave()) {
            return;
        }
        // The role must be saved first, because every later write is keyed by its id. The role and
        // its function permissions are written in one transaction, so a failure leaves no role.
        String roleId;
        try (TXHandle txHandle = TX.required()) {
            roleId = saveRoleBaseInfo();
            if (StringUtils.isEmpty(roleId)) {
                txHandle.markRollback();
                return;
            }
            // 保存功能权限
            save(roleId);
        }

        // 三类权限主体
        saveHrBu(roleId);
        // Org rows come from the adminorglist grid and employee-group rows from empgrouplist. Both
        // methods delete the role's earlier rows before writing.
        saveOrg(roleId);
        saveEmp(roleId);

        // 保存业务单元数据范围
        saveHRBUFunc(roleId);
        // A JSON error while saving members is only logged, so the success message and the page
        // switch still follow.
        try {
            saveMember(roleId);
        } catch (IOException e) {
            LOGGER.error(ResManager.loadKDString("角色保存失败：", "RoleFuntionNewAssignEdit_11", "hrmp-hbss-formplugin",new Object[0]) + e);
        }
        this.getView().showSuccessNotification(ResManager.loadKDString("保存成功！","RoleFuntionNewAssignEdit_4",
                "hrmp-hbss-formplugin", new Object[0]));
        // Opens the role's function-permission page with the saved id passed as roleId, then
        // closes this wizard.
        FormModel formModel = new FormModel("hbss_rolefunctionperm", null,"1");
        Map<String, Object> params = Maps.newHashMapWithExpectedSize(1);
        params.put("roleId", roleId);
        formModel.setCustomParam(params);
        HRShowPageUtils.showPage(formModel, this);
        getView().close();
    }

    /**
     * Writes one hbss_rolebucafunc row per shown business function. Each row links the role to
     * part 0 of the entry, as extracted by RoleServiceHelper.getBUId. Nothing is written when
     * hrbucaids is not cached.
     */
    private void saveHRBUFunc(String roleId) {
        IPageCache cache = this.getPageCache();
        String hrbuidStr = cache.get("hrbucaids");
        if (!HRStringUtils.isEmpty(hrbuidStr)) {
            List<String> bucaidList = SerializationUtils
                    .fromJsonString(cache.get("hrbucaids"), List.class);
            HRBaseServiceHelper hrBuFuncHelper = new HRBaseServiceHelper("hbss_rolebucafunc");
            DynamicObjectCollection saveDyColl = new DynamicObjectCollection();
            DynamicObject emptyDy = hrBuFuncHelper.generateEmptyDynamicObject();
            int size = bucaidList.size();
            for (int i = 0; i < size; i++) {
                DynamicObject dy = new DynamicObject(emptyDy.getDynamicObjectType());
                dy.set(PROPERTY_ROLE, roleId);
                dy.set("hrbucafunc", Long.parseLong(RoleServiceHelper.getBUId(bucaidList.get(i), 0)));
                saveDyColl.add(dy);
            }
            hrBuFuncHelper.save(saveDyColl);
        }
    }

    /**
     * Replaces the role's employee-group rows with one row per line of the empgrouplist grid, each
     * with its own generated id. permfile is written as the value of STEP_SET_ROLEINFO, which is
     * 0.
     */
    private void saveEmp(String roleId) {
        HRBaseServiceHelper helper = new HRBaseServiceHelper("hbss_roleempgrpperm");
        QFilter roleFilter = new QFilter(PROPERTY_ROLE, "=", roleId);
        helper.deleteByFilter(new QFilter[]{roleFilter});
        DynamicObjectCollection saveDyColl = new DynamicObjectCollection();
        DynamicObjectCollection adminOrgColl = (DynamicObjectCollection) getModel().getEntryEntity("empgrouplist");
        for (int i = 0; i < adminOrgColl.size(); i++) {
            DynamicObject row = adminOrgColl.get(i);
            Long strDimObjId = row.getLong("empgrp.id");
            DynamicObject dy = helper.generateEmptyDynamicObject();
            dy.set("id", (long) DBServiceHelper.genLongIds("hbss_roleempgrpperm", 1)[0]);
            dy.set(PROPERTY_ROLE, roleId);
            dy.set("empgrp", strDimObjId);
            dy.set("permfile", STEP_SET_ROLEINFO);
            saveDyColl.add(dy);
        }
        helper.save(saveDyColl);
    }

    /**
     * Replaces the role's org rows with one per adminorglist line. It also records the excluded
     * sub-orgs of each line against that line's new row id.
     */
    private void saveOrg(String roleId) {
        List<Map<String, String>> excludesuborgIdList = Lists.newArrayListWithExpectedSize(16);
        HRBaseServiceHelper ogrHelper = new HRBaseServiceHelper("hbss_roleorg");
        HRBaseServiceHelper excludesuborgHelper = new HRBaseServiceHelper("hbss_roleorgexclude");
        QFilter roleFilter = new QFilter(PROPERTY_ROLE, "=", roleId);
        // Ids of the old rows are read before deletion because the old exclusion rows reference
        // them through roleorg.
        DynamicObject[] ids = ogrHelper.query("id", new QFilter[]{roleFilter});
        List<Object> pkids = Lists.newArrayListWithExpectedSize(ids.length);
        for (DynamicObject id : ids) {
            pkids.add(id.get("id"));
        }
        ogrHelper.deleteByFilter(new QFilter[]{roleFilter});
        DynamicObjectCollection saveDyColl = new DynamicObjectCollection();
        DynamicObjectCollection adminOrgColl = (DynamicObjectCollection) getModel().getEntryEntity("adminorglist");
        for (int i = 0; i < adminOrgColl.size(); i++) {
            DynamicObject row = adminOrgColl.get(i);
            Long strDimObjId = row.getLong("adminorg.id");
            Boolean includesuborg = row.getBoolean("includesuborg");
            DynamicObject dy = ogrHelper.generateEmptyDynamicObject();
            dy.set("id", (long) DBServiceHelper.genLongIds("hbss_roleorg", 1)[0]);
            dy.set(PROPERTY_ROLE, roleId);
            dy.set(PROPERTY_ORG, strDimObjId);
            dy.set("permfile", STEP_SET_ROLEINFO);
            dy.set("containssub", includesuborg);
            saveDyColl.add(dy);
            DynamicObjectCollection excludesuborgColl = row.getDynamicObjectCollection("excludesuborg");
            if (excludesuborgColl.size() > 0) {
                for (DynamicObject obj : excludesuborgColl) {
                    // Index 1 (the value of STEP_SET_FUNC_PERM) of an excludesuborg entry holds
                    // the referenced org object. Its id is paired with the new org row's id.
                    DynamicObject selectDy = (DynamicObject) obj.get(STEP_SET_FUNC_PERM);
                    Map<String, String> map = Maps.newHashMapWithExpectedSize(STEP_SET_FUNC_PERM);
                    map.put("orgId", selectDy.getString("id"));
                    map.put("pkid", dy.getString("id"));
                    excludesuborgIdList.add(map);
                }
            }
        }
        DynamicObjectCollection excludeOrgDyColl = new DynamicObjectCollection();
        for (Map<String, String> exOrg : excludesuborgIdList) {
            DynamicObject dy = excludesuborgHelper.generateEmptyDynamicObject();
            dy.set("id", (long) DBServiceHelper.genLongIds("hbss_roleorgexclude", STEP_SET_FUNC_PERM)[0]);
            dy.set(PROPERTY_ORG, exOrg.get("orgId"));
            dy.set("roleorg", exOrg.get("pkid"));
            excludeOrgDyColl.add(dy);
        }
        // Old exclusion rows, found through the old org row ids, are deleted just before the new
        // exclusions are saved, and only when there are new ones to save.
        if (excludeOrgDyColl.size() > 0) {
            excludesuborgHelper.deleteByFilter(new QFilter[]{new QFilter("roleorg", "in", pkids)});
            excludesuborgHelper.save(excludeOrgDyColl);
        }
        ogrHelper.save(saveDyColl);
    }

    /**
     * Flattens the cached unit lists of all business functions and replaces the role's hbss_rolebu
     * rows with them. Deletion happens before the empty check, so a role with no cached units ends
     * up with no rows. Ids are generated in one batch, one per row.
     */
    private void saveHrBu(String roleId) {
        List<Map<String, Object>> hrbuListAll = Lists.newArrayList();
        getHrbuFromCache(hrbuListAll);
        HRBaseServiceHelper helper = new HRBaseServiceHelper("hbss_rolebu");
        QFilter roleFilter = new QFilter(PROPERTY_ROLE, "=", roleId);
        helper.deleteByFilter(new QFilter[]{roleFilter});
        DynamicObjectCollection saveDyColl = new DynamicObjectCollection();
        if(hrbuListAll.size()==0){
            return;
        }
        long[] ids = DBServiceHelper.genLongIds("hbss_rolebu", hrbuListAll.size());
        DynamicObject emptyDy = helper.generateEmptyDynamicObject();
        for (int i = 0; i < hrbuListAll.size(); i++) {
            Map<String, Object> row = hrbuListAll.get(i);
            DynamicObject dy = new DynamicObject(emptyDy.getDynamicObjectType());
            dy.set("id", ids[i]);
            dy.set(PROPERTY_ROLE, roleId);
            dy.set(PROPERTY_ORG, Long.parseLong(String.valueOf(row.get(PROPERTY_ORG))));
            dy.set("containssub", Boolean.parseBoolean(String.valueOf(row.get("containssub"))));
            // Parts 1 and 0 of the cached hrbuca value, as split by RoleServiceHelper.getBUId,
            // fill hrbuca and hrbucafunc respectively.
            dy.set("hrbuca", Long.parseLong(RoleServiceHelper.getBUId(String.valueOf(row.get("hrbuca")), STEP_SET_FUNC_PERM)));
            dy.set("hrbucafunc", Long.parseLong(RoleServiceHelper.getBUId(String.valueOf(row.get("hrbuca")), 0)));
            saveDyColl.add(dy);
        }
        helper.save(saveDyColl);
    }

    /**
     * Appends the cached unit rows of each business function, in hrbucaids order, to hrbuListAll
     * and returns the ids that had data. Functions without a cache entry are skipped. A parse
     * error is logged and stops the walk, keeping the rows gathered so far.
     */
    private List<String> getHrbuFromCache(List<Map<String, Object>> hrbuListAll) {
        IPageCache cache = this.getPageCache();
        Map<String, String> keyMap = cache.getAll();
        List<String> buIdList = Lists.newArrayList();
        try {
            String bucaidJson = cache.get("hrbucaids");
            if(HRStringUtils.isEmpty(bucaidJson)){
                return new ArrayList<>();
            }

            List<String> bucaidList = (List<String>) HRJSONUtils.cast(bucaidJson, List.class);
            for (String buId : bucaidList) {
                String buStr = keyMap.get(buId);
                if (HRStringUtils.isEmpty(buStr)) {
                    continue;
                }
                buIdList.add(buId);
                List<Map<String, Object>> hrbuList = (List<Map<String, Object>>) HRJSONUtils.cast(buStr, List.class);
                hrbuListAll.addAll(hrbuList);
            }
        } catch (IOException e) {
            LOGGER.error(e);
        }
        return buIdList;
    }

    /**
     * Builds a new perm_role with status C, enabled, the current user and time, and the model's
     * number, name, type, group and remark. Its generated key becomes the role id when the model
     * has no primary key. The id is also cached under hr_perm_role_id.
     */
    protected String saveRoleBaseInfo() {
        String roleId = (String) this.getModel().getDataEntity().getPkValue();
        DynamicObject dObj = BusinessDataServiceHelper.newDynamicObject("perm_role");
        // 状态
        dObj.set("status", "C");
        dObj.set("enable", "1");
        dObj.set("creator", RequestContext.get().getUserId());
        dObj.set("createtime", TimeServiceHelper.now());
        getNumber();
        Object number1 = this.getModel().getValue("number");
        dObj.set("number", number1);
        dObj.set("name", this.getModel().getValue("name"));
        dObj.set("roletype", this.getModel().getValue("roletype"));
        dObj.set("group", this.getModel().getValue("group"));
        dObj.set("remark", this.getModel().getValue("remark"));
        try {
            SaveServiceHelper.save(dObj.getDataEntityType(), new DynamicObject[]{dObj});
            if(StringUtils.isEmpty(roleId)){
                roleId = (String)dObj.getPkValue();
            }

            // The hbss_role row takes the perm_role id, so it must come after the save that
            // assigns that id.
            saveHrBaseRoleInfo(dObj);
        } catch (Exception ex) {
            // If saving fails, the wizard returns to the role-info step and null is returned.
            LOGGER.error(ex);
            this.getModel().setValue("txtcounter", STEP_SET_ROLEINFO);
            this.getView().showErrorNotification(ResManager.loadKDString("保存失败！",
                    "RoleFuntionNewAssignEdit_8", "hrmp-hbss-formplugin", new Object[0]));
            return null;
        }

        this.getPageCache().put("hr_perm_role_id", roleId);
        return roleId;
    }

    /**
     * Stores the HR-side role attributes: property from the form, and the perm_role group copied
     * into rolegrp.
     */
    private void saveHrBaseRoleInfo(DynamicObject dObj) {
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hbss_role");
        DynamicObject permRoleDy = serviceHelper.generateEmptyDynamicObject();
        permRoleDy.set("id", dObj.getPkValue());
        permRoleDy.set("property", this.getModel().getValue("property"));
        permRoleDy.set("rolegrp", dObj.get("group"));
        serviceHelper.saveOne(permRoleDy);
    }

    private boolean checkMemberBeforeSave() {
        if (!validate()) {
            return false;
        }
        return true;
    }

    /**
     * Writes member authorizations. It gathers every cached unit row, reads the member list from
     * the page cache, and stops when either is empty. Platform user-role rows are written first
     * through handleBosData. Each member then gets hbss_userrole rows, and only members whose
     * property is "1" also get unit-identity ext rows.
     */
    private void saveMember(String roleId) throws IOException {
        IPageCache pageCache = this.getPageCache();
        HRPageCache cache = new HRPageCache(pageCache);
        String hrbucaidsJson = (String) pageCache.get("hrbucaids");
        if (HRStringUtils.isEmpty(hrbucaidsJson)) {
            return;
        }
        Map<String, String> allCache = pageCache.getAll();
        List<String> buTypeIdList = (List<String>) SerializationUtils.fromJsonString(hrbucaidsJson,
                List.class);
        List<Map<String, Object>> hrbuListAll = Lists.newArrayList();
        for (String buId : buTypeIdList) {
            String jsonStr = allCache.get(buId);
            if (HRStringUtils.isEmpty(jsonStr)) {
                continue;
            }
            List<Map<String, Object>> hrbuList = (List<Map<String, Object>>) HRJSONUtils
                    .cast(jsonStr, List.class);
            hrbuListAll.addAll(hrbuList);
        }

        List<Map<String, String>> memberList = (List<Map<String, String>>) cache.get("memberList",
                List.class);
        if (hrbuListAll.size() == 0 || Objects.isNull(memberList) || memberList.size() == 0) {
            return;
        }
        handleBosData(roleId, hrbuListAll, memberList);

        // 上面的代码为BOS中间层作数据准备
        int length = hrbuListAll.size() * memberList.size();
        // Capacity is units times members; for example, 3 units and 4 members reserve 12 slots.
        List<DynamicObject> userRoles = Lists.newArrayListWithExpectedSize(length);
        List<DynamicObject> buRoleExts = Lists.newArrayListWithExpectedSize(length);
        HRBaseServiceHelper userRoleHelper = new HRBaseServiceHelper("hbss_userrole");
        DynamicObject userRoleObj = userRoleHelper.generateEmptyDynamicObject();
        DynamicObjectType userRoleObjType = userRoleObj.getDynamicObjectType();
        HRBaseServiceHelper roleExtHelper = new HRBaseServiceHelper("hbss_rolebuext");
        DynamicObject roleExtEmptyDy = roleExtHelper.generateEmptyDynamicObject();

        for (Map<String, String> member : memberList) {
            String property = member.get("property");
            // A member with property "1" carries its own unit list as hrbuList JSON. Every other
            // member gets one row for each unit of every shown business function.
            if (HRStringUtils.equals(property, "1")) {
                String hrbuJson = member.get("hrbuList");
                List<Map<String, Object>> memberHrbuList = (List<Map<String, Object>>) HRJSONUtils.cast(hrbuJson, List.class);
                saveUserRole(roleId, userRoles, buRoleExts, userRoleObjType, roleExtEmptyDy, member, memberHrbuList);
            } else {
                // These rows get no explicit id and no ext row.
                for (Map<String, Object> hrbuMap : hrbuListAll) {
                    Object includesubhrbu = hrbuMap.get("containssub");
                    DynamicObject userRole = new DynamicObject(userRoleObjType);
                    userRole.set(PROPERTY_ORG, hrbuMap.get(PROPERTY_ORG));
                    userRole.set("permfile", member.get("permfile"));
                    userRole.set("user", member.get("user"));
                    userRole.set(PROPERTY_ROLE, roleId);
                    userRole.set("includesuborg", includesubhrbu);
                    userRole.set("customenable", member.get("property"));
                    userRoles.add(userRole);
                }
            }
        }
        userRoleHelper.save(userRoles.toArray(new DynamicObject[userRoles.size()]));
        // 保存人员授权和业务单元身份的对应关系
        roleExtHelper.save(buRoleExts.toArray(new DynamicObject[buRoleExts.size()]));

        // Per-member custom org and employee-group ranges are saved last, after the user-role
        // rows.
        this.saveOrgData(memberList, roleId);
        this.saveEmpgrpData(memberList, roleId);
    }

    /**
     * Ids are generated up front so each ext row can point at its user-role row through userrole
     * before either is saved. It builds one pair of rows per unit in the member's list and returns
     * the number of pairs.
     */
    private int saveUserRole(String roleId, List<DynamicObject> userRoles,
                             List<DynamicObject> buRoleExts, DynamicObjectType userRoleObjType,
                             DynamicObject roleExtEmptyDy, Map<String, String> member,
                             List<Map<String, Object>> memberHrbuList) {
        long[] longIds = DBServiceHelper.genLongIds("hbss_userrole", memberHrbuList.size());
        int index = 0;
        for (Map<String, Object> hrbuMap : memberHrbuList) {
            Object includesubhrbu = hrbuMap.get("containssub");
            DynamicObject userRole = new DynamicObject(userRoleObjType);
            userRole.set("id", longIds[index]);
            userRole.set(PROPERTY_ORG, hrbuMap.get(PROPERTY_ORG));
            userRole.set("permfile", member.get("permfile"));
            userRole.set("user", member.get("user"));
            userRole.set(PROPERTY_ROLE, roleId);
            userRole.set("includesuborg", includesubhrbu);
            userRole.set("customenable", member.get("property"));
            userRoles.add(userRole);

            DynamicObject roleExt = new DynamicObject(roleExtEmptyDy.getDynamicObjectType());
            roleExt.set("hrbuca", Long.parseLong(RoleServiceHelper.getBUId(String.valueOf(hrbuMap.get("hrbuca")), 1)));
            roleExt.set("hrbucafunc", Long.parseLong(RoleServiceHelper.getBUId(String.valueOf(hrbuMap.get("hrbuca")), 0)));
            roleExt.set("userrole", longIds[index]);
            roleExt.set("includesuborg", includesubhrbu);
            buRoleExts.add(roleExt);
            index++;
        }
        return index;
    }

    /**
     * Reads each member's empgrpList JSON and builds one row per employee group with that member's
     * permfile. Members without the JSON are skipped, and members whose property is not "1" are
     * also skipped when their list is empty. A parse error is logged and ends the whole method.
     */
    private void saveEmpgrpData(List<Map<String, String>> memberList, String roleId) {
        HRBaseServiceHelper empgrpHelper = new HRBaseServiceHelper("hbss_roleempgrpperm");
        DynamicObjectCollection empgrpPermList = new DynamicObjectCollection();
        for (Map<String, String> member : memberList) {
            String empgrpJson = (String) member.get("empgrpList");
            if (HRStringUtils.isEmpty(empgrpJson)) {
                continue;
            }
            List<Map<String, Object>> empgrpList = null;
            try {
                empgrpList = (List<Map<String, Object>>) HRJSONUtils.cast(empgrpJson, List.class);
            } catch (IOException e) {
                LOGGER.error(ResManager.loadKDString("自定义人员组数据范围json转换异常：", "RoleFuntionNewAssignEdit_12", "hrmp-hbss-formplugin",new Object[0]) + e);
                return;
            }

            if (!HRStringUtils.equals(member.get("property"), "1")) {
                if (!Objects.nonNull(empgrpList) || empgrpList.size() <= 0) {
                    continue;
                }
            }

            String permfileId = member.get("permfile");
            for (Map<String, Object> empgrpEntryRow : empgrpList) {
                Map<String, Object> empgrp = (Map<String, Object>) empgrpEntryRow.get("empgrp");
                DynamicObject orgPerm = empgrpHelper.generateEmptyDynamicObject();
                orgPerm.set(PROPERTY_ROLE, roleId);
                orgPerm.set("permfile", permfileId);
                orgPerm.set("empgrp", empgrp.get("id"));
                empgrpPermList.add(orgPerm);
            }
            empgrpHelper.save(empgrpPermList);
        }
    }

    /**
     * Same pattern as saveEmpgrpData for org ranges. Rows for all members are collected and saved
     * in a single call at the end, and a parse error ends the method before anything is saved.
     */
    private void saveOrgData(List<Map<String, String>> memberList, String roleId) {
        HRBaseServiceHelper orgHelper = new HRBaseServiceHelper("hbss_roleorg");
        DynamicObjectCollection orgPermList = new DynamicObjectCollection();
        DynamicObject orgPermObj = orgHelper.generateEmptyDynamicObject();
        DynamicObjectType orgPermEntityType = orgPermObj.getDynamicObjectType();
        for (Map<String, String> member : memberList) {
            String orgJson = (String) member.get("orgList");
            if (HRStringUtils.isEmpty(orgJson)) {
                continue;
            }
            List<Map<String, Object>> orgList = null;
            try {
                orgList = (List<Map<String, Object>>) HRJSONUtils.cast(orgJson, List.class);
            } catch (IOException e) {
                LOGGER.error(ResManager.loadKDString("自定义行政组织范围json转换异常：", "RoleFuntionNewAssignEdit_13", "hrmp-hbss-formplugin",new Object[0]) + e);
                return;
            }

            if (!HRStringUtils.equals(member.get("property"), "1")) {
                if (!Objects.nonNull(orgList) || orgList.size() <= 0) {
                    continue;
                }
            }
            String permfileId = member.get("permfile");
            buildOrgPermData(roleId, orgPermList, orgPermEntityType, orgList, permfileId);
        }
        orgHelper.save(orgPermList);
    }

    /**
     * Turns each entry of a member's org range into an hbss_roleorg row. An entry with
     * includesuborg true is added only when it also lists excluded sub-orgs; entries without
     * sub-orgs are always added.
     */
    private void buildOrgPermData(String roleId, DynamicObjectCollection orgPermList,
                                  DynamicObjectType orgPermEntityType, List<Map<String, Object>> orgList, String permfileId) {
        for (Map<String, Object> orgEntryRow : orgList) {
            DynamicObject orgPerm = new DynamicObject(orgPermEntityType);
            Map<String, Object> hrOrg = (Map<String, Object>) orgEntryRow.get(PROPERTY_ORG);
            orgPerm.set(PROPERTY_ROLE, roleId);
            orgPerm.set("containssub", orgEntryRow.get("includesuborg"));
            orgPerm.set("permfile", permfileId);
            orgPerm.set(PROPERTY_ORG, hrOrg.get("id"));
            Object includesuborg = orgEntryRow.get("includesuborg");
            if ((Boolean) includesuborg) {
                List<Object> excludeOrgList = (List<Object>) orgEntryRow.get("excludesuborg");
                if (Objects.isNull(excludeOrgList) || excludeOrgList.size() == 0) {
                    continue;
                }
            }
            orgPermList.add(orgPerm);
        }
    }

    /**
     * Writes platform perm_userrole rows, one per distinct user and unit. It uses the member's own
     * units for property "1" and all cached units otherwise. After saving, the field, data and
     * operation permission caches are cleared so the new grants take effect. Each member user then
     * gets licenses for the apps and entities the role covers.
     */
    private void handleBosData(String roleId, List<Map<String, Object>> hrbuListAll, List<Map<String, String>> memberList) throws IOException {
        Map<String, DynamicObject> tempMap = Maps.newHashMapWithExpectedSize(memberList.size());
        HRBaseServiceHelper userRoleHelper = new HRBaseServiceHelper("perm_userrole");
        DynamicObject userRoleObj = userRoleHelper.generateEmptyDynamicObject();
        DynamicObjectType objType = userRoleObj.getDynamicObjectType();
        for (Map<String, String> member : memberList) {
            String property = member.get("property");
            String userId = member.get("user");
            if (HRStringUtils.equals(property, "1")) {
                String json = member.get("hrbuList");
                List<Map<String, Object>> hrbuList = (List<Map<String, Object>>) HRJSONUtils.cast(json, List.class);
                buildData(roleId, hrbuList, tempMap, objType, userId);
            } else {
                buildData(roleId, hrbuListAll, tempMap, objType, userId);
            }
        }
        // When no row was built, nothing is saved, no cache is cleared and no license is assigned.
        if (Objects.isNull(tempMap) || tempMap.size() == 0) {
            return;
        }
        userRoleHelper.save(tempMap.values().toArray(new DynamicObject[tempMap.size()]));

        // 清除字段权限缓存
        FieldPermissionCache.removeAllCache();
        // 清除数据权限缓存
        DataPermissionCache.removeAllCache();
        // 清除单据操作权限缓存
        OperationRuleObjCache.removeAllCache();

        Set<String> roleIds = Sets.newHashSetWithExpectedSize(1);
        roleIds.add(roleId);
        Map<String, List<String>> appEntity = PermissionServiceHelper.getAppEntityByRoleSet(roleIds);
        Set<Long> allUserIds = new HashSet<>(16);
        // User ids go into a set, so a member listed twice is licensed once.
        memberList.forEach(member1 -> {
            String userId1 = member1.get("user");
            allUserIds.add(Long.valueOf(userId1));
        });
        LicenseServiceHelper.addUsersLicGroupByBizAppAndBizObj(new ArrayList<>(allUserIds), appEntity);
    }

    /**
     * The key is the user id followed by the unit id, and a second row for the same pair is
     * dropped. For example, two business functions that both list unit 200 for user 5 give one
     * row, under key "5200".
     */
    private void buildData(String roleId, List<Map<String, Object>> hrbuListAll, Map<String, DynamicObject> tempMap, DynamicObjectType objType, String userId) {
        for (Map<String, Object> hrbu : hrbuListAll) {
            DynamicObject userRole = new DynamicObject(objType);
            String hrbuId = hrbu.get(PROPERTY_ORG).toString();
            String tempkey = userId + hrbuId;
            if (checkIfExist(tempkey, tempMap)) {
                continue;
            }
            // The boolean containssub becomes the text flag "1" or "0".
            String includesubhrbu = ((Boolean) hrbu.get("containssub")) == true ? "1" : "0";
            userRole.set("user", userId);
            userRole.set(PROPERTY_ORG, hrbuId);
            userRole.set(PROPERTY_ROLE, roleId);
            userRole.set("includesuborg", includesubhrbu);
            userRole.set("source", "2");
            userRole.set("dimtype", curCtrlTypeEntNum);
            tempMap.put(tempkey, userRole);
        }
    }

    /**
     * True when tempMap already holds a row for the key.
     */
    private boolean checkIfExist(String tempkey, Map<String, DynamicObject> tempMap) {
        Object obj = tempMap.get(tempkey);
        if (Objects.isNull(obj)) {
            return false;
        }
        return true;
    }

    private String getNumber() {
        return generateNumber(true);
    }

    private String readNumber() {
        return generateNumber(false);
    }
    /**
     * Looks up the perm_role code rule against an empty object. Get mode calls
     * CodeRuleServiceHelper.getNumber; otherwise readNumber is called, and validate uses that
     * result to test whether the rule yields a number at all.
     */
    private String generateNumber(boolean isGetMode){
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("perm_role");
        DynamicObject permRoleDy = serviceHelper.generateEmptyDynamicObject();
        CodeRuleInfo codeRule = CodeRuleServiceHelper.getCodeRule("perm_role", permRoleDy, null);
        if (isGetMode){
            return CodeRuleServiceHelper.getNumber(codeRule, permRoleDy);
        }else {
            return CodeRuleServiceHelper.readNumber(codeRule, permRoleDy);
        }

    }

    private void clearBusinessTypeCache() {
        RoleService.clearBusinessTypeCache(this.getPageCache(), this.getView());
    }

    /**
     * Adding and deleting nodes both end by clearing the business-type cache and rebuilding the
     * visible business functions, because the apps in the chosen permissions decide which
     * functions appear.
     */
    private void addListener() {
        allFuncPermTreeUtil.initListener();
        userFuncPermTreeUtil.initListener();

        Button btnAddNode = (Button) this.getControl("btn_addnode");
        btnAddNode.addClickListener(new ClickListener() {
            @Override
            public void click(EventObject evt) {
                userFuncPermTreeUtil.addFuncPermNode(null);
                clearBusinessTypeCache();
                createBusinessFunction();
            }
        });
        Button btnDelNode = (Button) this.getControl("btn_delnode");
        btnDelNode.addClickListener(new ClickListener() {
            @Override
            public void click(EventObject evt) {
                // Nothing happens when no node is checked.
                List<Map<String, Object>> ids = funcPermTreeView.getTreeState().getCheckedNodes();
                if ((ids == null) || ids.isEmpty()) {
                    return;
                }
                // The cached field and data permissions of the checked nodes are pruned first,
                // using the node map for app and cloud children. The nodes are removed from the
                // tree afterwards.
                clearCache(ids);
                userFuncPermTreeUtil.removeFuncPermNode(ids);
                clearBusinessTypeCache();
                createBusinessFunction();
            }
        });
        Search search = (Search) this.getControl("searchap");
        search.addEnterListener(new SearchEnterListener() {
            @Override
            public void search(SearchEnterEvent see) {
                // An empty search restores the full tree and leaves search mode. Any other text
                // sets the search-mode flag and is matched within the four clouds listed below.
                String searchText = see.getText();
                if (StringUtils.isEmpty(searchText)) {
                    refreshLeftTree();
                    permPageCacheUtil.remove("isSearchMode");
                    getView().updateView("tree_allfunctionperm");
                    return;
                }
                permPageCacheUtil.put("isSearchMode", "true");
                String bizappId = "";
                // 搜索范围内的云
                List<String> cloudIds = Lists.newArrayListWithExpectedSize(4);
                cloudIds.add("11FWSEDXBS99");
                cloudIds.add("0MUWQ6HSY5JA");
                cloudIds.add("/U+QDTL900//");
                cloudIds.add("0PEIU203SX4Y");
                allFuncPermTreeUtil.searchAllFuncPermTreeByText(searchText, bizappId, cloudIds);
            }
        });
    }

    /**
     * Returns the cached field-permission map, or a new empty map when none is cached.
     */
    protected Map getFieldPermInfoFromCache() {
        Map resultMap = null;
        String jsonStr = permPageCacheUtil.get("fieldPermCache");
        if (StringUtils.isEmpty(jsonStr)) {
            resultMap = new HashMap<String, Map<String, String>>(16);
        } else {
            resultMap = (Map) SerializationUtils.fromJsonString(jsonStr, Map.class);
        }
        return resultMap;
    }

    /**
     * Prunes the cached field and data permission maps for removed tree nodes. Node ids end in "#"
     * plus a type, and checking the root clears both maps entirely. Nothing is written back when
     * both maps are already empty.
     */
    private void clearCache(List<Map<String, Object>> ids) {
        Map fieldPermMap = getFieldPermInfoFromCache();
        Map<String, String[]> dataPermMap = loadAllEntityDataPermFromPageCache();
        if (((fieldPermMap == null) || fieldPermMap.isEmpty())
                && ((dataPermMap == null) || dataPermMap.isEmpty())) {
            return;
        }
        for (Map<String, Object> map : ids) {
            String nodeId = (String) map.get("id");
            if (nodeId.equals("root#FIRST")) {
                fieldPermMap = new HashMap<>(16);
                dataPermMap = new HashMap<>(16);
                break;
            }
            Map<String, Map<String, String>> nodeMap = userFuncPermTreeUtil.getNodeMap();
            // Takes the text from "#" onwards, so "x|bd_a#entity" gives "#entity".
            String nodeType = nodeId.substring(nodeId.indexOf('#'));
            switch (nodeType) {
                case "#entity":
                    removeEntityCache(fieldPermMap, dataPermMap, nodeId);
                    break;
                case "#app":
                    removeAppCache(fieldPermMap, dataPermMap, nodeId, nodeMap);
                    break;
                case "#cloud":
                    removeCloudCache(fieldPermMap, dataPermMap, nodeId, nodeMap);
                    break;
            }
        }
        permPageCacheUtil.put("fieldPermCache", SerializationUtils.toJsonString(fieldPermMap));
        permPageCacheUtil.put("dataPermCache", SerializationUtils.toJsonString(dataPermMap));
    }

    /**
     * The field map is keyed by the text between "|" and "#", so "x|bd_a#entity" removes "bd_a".
     * The data map is keyed by the whole node id.
     */
    private void removeEntityCache(Map fieldPermMap, Map<String, String[]> dataPermMap, String nodeId) {
        if ((fieldPermMap != null) && !fieldPermMap.isEmpty()) {
            fieldPermMap.remove(nodeId.substring(nodeId.indexOf('|') + 1, nodeId.indexOf(
                    '#')));
        }
        if ((dataPermMap != null) && !dataPermMap.isEmpty()) {
            dataPermMap.remove(nodeId);
        }
    }

    /**
     * Removes every entity child of the app as recorded in the node map. An app with no recorded
     * children changes nothing.
     */
    private void removeAppCache(Map fieldPermMap, Map<String, String[]> dataPermMap, String nodeId, Map<String, Map<String, String>> nodeMap) {
        if ((nodeMap == null) || nodeMap.isEmpty()) {
            return;
        }
        Map<String, String> childMap = nodeMap.get(nodeId);
        if ((childMap == null) || childMap.isEmpty()) {
            return;
        }
        for (String key : childMap.keySet()) {
            removeEntityCache(fieldPermMap, dataPermMap, key);
        }
    }

    /**
     * Walks from the cloud to its apps to their entities through the node map. An app without
     * entity children ends the walk for the remaining apps.
     */
    private void removeCloudCache(Map fieldPermMap, Map<String, String[]> dataPermMap,
                                  String nodeId, Map<String, Map<String, String>> nodeMap) {
        if ((nodeMap == null) || nodeMap.isEmpty()) {
            return;
        }
        Map<String, String> appMap = nodeMap.get(nodeId);
        if ((appMap == null) || appMap.isEmpty()) {
            return;
        }
        for (String appNodeId : appMap.keySet()) {
            Map<String, String> entityMap = nodeMap.get(appNodeId);
            if ((entityMap == null) || entityMap.isEmpty()) {
                return;
            }
            for (String key : entityMap.keySet()) {
                removeEntityCache(fieldPermMap, dataPermMap, key);
            }
        }
    }

    /**
     * Returns null rather than an empty map when nothing is cached, so callers check for both.
     */
    protected Map<String, String[]> loadAllEntityDataPermFromPageCache() {
        String jsonRuleMap = permPageCacheUtil.get("dataPermCache");
        Map ruleMap = null;
        if (StringUtils.isNotEmpty(jsonRuleMap)) {
            ruleMap = (Map) SerializationUtils.fromJsonString(jsonRuleMap, Map.class);
        }
        return ruleMap;
    }

    /**
     * Loaded data only rebuilds the full left tree.
     */
    @Override
    public void afterLoadData(EventObject e) {
        refreshLeftTree();
    }

    /**
     * New data also gets the right tree and every HR business-function checkbox, which
     * createBusinessFunction later shows or hides.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        refreshLeftTree();
        userFuncPermTreeUtil.initRightTree();
        createHRAllBusinessCheckBox();
    }

    private void refreshLeftTree() {
        refreshAllFuncTreeView(null, true);
    }

    /**
     * With includeAll the whole tree is built and the filters are ignored. Otherwise the tree
     * holds only the apps from the FormShowParam_appNum parameter (unless it is BASE or SCP) plus
     * bizAppId, each placed under its cloud node.
     */
    private void refreshAllFuncTreeView(String bizAppId, boolean includeAll) {
        allFuncPermTreeView.deleteAllNodes();
        if (includeAll == true) {
            allFuncPermTreeUtil.initTree(true);
            return;
        }

        String filterAppNumsStr = (String) getView().getFormShowParameter().getCustomParam("FormShowParam_appNum");
        List<String> filterAppIds = new ArrayList<>();
        if (StringUtils.isNotEmpty(filterAppNumsStr) && !(filterAppNumsStr.equals("BASE") || filterAppNumsStr.equals("SCP"))) {
            handleAppData(filterAppNumsStr, filterAppIds);
        }

        if (StringUtils.isNotEmpty(bizAppId)) {
            filterAppIds.add(bizAppId);
        }
        Set<String> hasAddBizCloudId = new HashSet<>(16);
        TreeNode rootNode = allFuncPermTreeUtil.createRootNode();
        for (String filterAppId : filterAppIds) {
            if (StringUtils.isEmpty(filterAppId)) {
                continue;
            }
            filterAppId = filterAppId.trim();
            String bizCloudId = queryCloudIdByAppId(filterAppId);
            // Set.add returns false for a cloud that was already added, so two apps of one cloud
            // share a single cloud node.
            if (hasAddBizCloudId.add(bizCloudId)) {
                allFuncPermTreeUtil.addCloudNode(rootNode, bizCloudId, true);
            }
            allFuncPermTreeUtil.addAppNode(bizCloudId, filterAppId);
            allFuncPermTreeUtil.addEntityNode(filterAppId);
            allFuncPermTreeView.expand(bizCloudId + "#cloud");
            allFuncPermTreeView.expand(filterAppId + "#app");
        }
        allFuncPermTreeView.expand(rootNode.getId());
    }

    /**
     * Resolves comma-separated app numbers to ids and skips any the app cache cannot resolve. For
     * a single number, a failed lookup still adds the empty id, which the caller's loop skips.
     */
    private void handleAppData(String filterAppNumsStr, List<String> filterAppIds) {
        if (filterAppNumsStr.contains(",")) {
            List<String> filterAppNums = Arrays.asList(filterAppNumsStr.split(","));
            for (String filterAppNum : filterAppNums) {
                if (StringUtils.isEmpty(filterAppNum)) {
                    continue;
                }
                filterAppNum = filterAppNum.trim();
                String filterAppId = "";
                try {
                    filterAppId = AppMetadataCache.getAppInfo(filterAppNum).getId();
                } catch (Exception e) {
                    // 当前系统可能没有这个appnum的应用
                    continue;
                }
                filterAppIds.add(filterAppId);
            }
        } else {
            String filterAppId = "";
            try {
                filterAppId = AppMetadataCache.getAppInfo(filterAppNumsStr).getId();
            } catch (Exception e) {
                // 当前系统可能没有这个appnum的应用
            }
            filterAppIds.add(filterAppId);
        }
    }

    /**
     * Returns the cloud id of the given app, or null when no app row matches.
     */
    private String queryCloudIdByAppId(final String bizAppId) {
        DynamicObject[] arrDObj =
                BusinessDataServiceHelper.load("bos_devportal_bizapp", "bizcloud.id", new QFilter[]{new QFilter("id",
                        "=", bizAppId)});
        String bizCloudId = null;
        if ((arrDObj != null) && (arrDObj.length > 0)) {
            bizCloudId = arrDObj[0].getString("bizcloud.id");
        }
        return bizCloudId;
    }

    /**
     * Builds row indexes 0 to rowCount-1 (3 gives {0, 1, 2}), so every grid row is deleted.
     */
    private int[] getIntArray(int rowCount) {
        int[] intArray = new int[rowCount];
        for (int i = 0; i < intArray.length; i++) {
            intArray[i] = i;
        }
        return intArray;
    }

    /**
     * Boolean property for a business-function checkbox. setDbIgnore keeps it out of storage, and
     * the selection is kept in the page cache instead.
     */
    private BooleanProp getBooleanProp(String displayName, String apKey) {
        BooleanProp booleanProp = new BooleanProp();
        booleanProp.setName(apKey);
        booleanProp.setDisplayName(new LocaleString(displayName));
        booleanProp.setDbIgnore(true);
        return booleanProp;
    }

    /**
     * A bare field control bound to this view, for the runtime checkbox keys that have no control
     * from the form design.
     */
    private FieldEdit getFieldEdit(String key, AbstractFormPlugin plugin) {
        FieldEdit fieldEdit = new FieldEdit();
        fieldEdit.setKey(key);
        fieldEdit.setView(plugin.getView());
        return fieldEdit;
    }

    /**
     * Any key containing "business" gets a FieldEdit, so the checkboxes registered in
     * getEntityType can be reached through view calls such as setEnable and setVisible.
     */
    @Override
    public void onGetControl(OnGetControlArgs e) {
        super.onGetControl(e);
        String key = e.getKey();
        if (key.contains("business")) {
            FieldEdit fieldEdit = getFieldEdit(key, this);
            e.setControl(fieldEdit);
        }
    }

    /**
     * Registers the two flex panels for the open labels and the business checkboxes, using the
     * items of freshly built panels. createPanel later fills them through updateControlMetadata.
     */
    @Override
    public void loadCustomControlMetas(LoadCustomControlMetasArgs e) {
        super.loadCustomControlMetas(e);
        FlexPanelAp funcFlexPanelAp = createRowFlexPanelAp("flexpanelap_openfunc", STEP_SET_ROLEINFO);
        Map<String, Object> funcDataMap = new HashMap<>(3);
        funcDataMap.put("id", "flexpanelap_openfunc");
        funcDataMap.put("items", funcFlexPanelAp.createControl().get("items"));
        e.getItems().add(funcDataMap);
        FlexPanelAp businessTypeFlexPanelAp = createRowFlexPanelAp("flex_butype", STEP_SET_ROLEINFO);
        Map<String, Object> businessTypeDataMap = new HashMap<>(2);
        businessTypeDataMap.put("id", "flex_butype");
        businessTypeDataMap.put("items", businessTypeFlexPanelAp.createControl().get("items"));
        e.getItems().add(businessTypeDataMap);
    }

    /**
     * Works on a clone of the original main type, so the type passed in is left unchanged. It adds
     * one boolean property per HR business function, named "business" plus its id. A failed clone
     * is rethrown as KDException.
     */
    public void getEntityType(GetEntityTypeEventArgs e) {
        MainEntityType oldMainType = (MainEntityType) e.getOriginalEntityType();
        MainEntityType newMainType = null;
        try {
            newMainType = (MainEntityType) oldMainType.clone();
        } catch (CloneNotSupportedException exp) {
            throw new KDException(exp, new ErrorCode("RoleFuntionNewAssignEdit", exp.getMessage()), new Object[0]);
        }
        registDynamicProps(newMainType);
        e.setNewEntityType(newMainType);
    }

    private void registDynamicProps(MainEntityType newMainType) {
        for (Map<String, String> entry : RoleServiceHelper.getHRBusinnessFunctions()) {
            BooleanProp booleanProp = getBooleanProp(entry.get("name"), "business" + entry.get("id"));
            newMainType.registerSimpleProperty(booleanProp);
        }
    }

    /**
     * Builds a wrapping row panel with font size 12. grow is passed as STEP_SET_ROLEINFO, which is
     * 0.
     */
    private FlexPanelAp createRowFlexPanelAp(String flexName, Integer grow) {
        FlexPanelAp flexPanelAp = new FlexPanelAp();
        flexPanelAp.setKey(flexName);
        flexPanelAp.setWrap(true);
        flexPanelAp.setFontSize(12);
        flexPanelAp.setGrow(grow);
        return flexPanelAp;
    }

    /**
     * For each HR business function, adds a label and a business checkbox to the two panels in
     * list order, then pushes both panels to the client. It also caches businessMap, mapping part
     * 0 of each id to its name, which checkHrBuAssigin uses to name functions without units.
     */
    private void createPanel(List<Map<String, String>> businessList) {
        Map<String, String> businessMap = Maps.newHashMapWithExpectedSize(16);
        FlexPanelAp businessTypeFlexPanelAp = createRowFlexPanelAp("flex_butype", STEP_SET_ROLEINFO);
        FlexPanelAp funcFlexPanelAp = createRowFlexPanelAp("flexpanelap_openfunc", STEP_SET_ROLEINFO);
        funcFlexPanelAp.getItems().clear();
        businessTypeFlexPanelAp.getItems().clear();
        for (Map<String, String> entity : businessList) {
            LabelAp openFieldAp = RoleServiceHelper.createLabelField(entity.get("id"), entity.get("name"), this.getView());
            FieldAp businessTypeFieldAp = RoleServiceHelper.createBusinessTypeCheckBoxField(entity.get("id"), entity.get("name"), "business", this.getView());
            funcFlexPanelAp.getItems().add(openFieldAp);
            businessTypeFlexPanelAp.getItems().add(businessTypeFieldAp);
            businessMap.put(RoleServiceHelper.getBUId(entity.get("id"), STEP_SET_ROLEINFO), entity.get("name"));
        }
        this.getView().updateControlMetadata("flexpanelap_openfunc", funcFlexPanelAp.createControl());
        this.getView().updateControlMetadata("flex_butype", businessTypeFlexPanelAp.createControl());
        this.getPageCache().put("businessMap", SerializationUtils.toJsonString(businessMap));
        LOGGER.info("createPanel " + "businessMap " + SerializationUtils.toJsonString(businessMap));
    }

    /**
     * Collects the distinct app ids of the chosen permission items; an empty selection gives an
     * empty set.
     */
    private HashSet<String> getAppId() {
        List<Map<String, String>> dataLists = this.userFuncPermTreeUtil.getCurPermData();
        HashSet<String> appIds = (HashSet<String>) dataLists.stream().map(e -> e.get("appId")).collect(Collectors.toSet());
        return appIds;
    }

    protected void save(String roleId) {

        // Function-permission writes run in a required transaction. Any exception marks it for
        // rollback, logs the failure, shows an error and is rethrown to savePermData.
        try (TXHandle txHandle = TX.required()) {
            try {
                StringBuilder msg = new StringBuilder();
                // An empty role id skips the permission write but the data is still marked as
                // changed.
                if(StringUtils.isNotEmpty(roleId)){
                    saveFuncPerm(roleId, msg);
                }
                PermFormCommonUtil.setDataChanged(this.getModel(), true, false);
            } catch (Exception e) {
                txHandle.markRollback();
                PermFormCommonUtil.addLog(
                        ResManager.loadKDString("保存", "RoleFuntionNewAssignEdit_6", "hrmp-hbss-formplugin",new Object[0]),
                        ResManager.loadKDString("通用角色保存失败", "RoleFuntionNewAssignEdit_7", "hrmp-hbss-formplugin",new Object[0]),
                        BIZOBJID
                );
                this.getView().showErrorNotification(ResManager.loadKDString("保存失败！",
                        "RoleFuntionNewAssignEdit_8", "hrmp-hbss-formplugin", new Object[0]));
                throw new KDException(e, new ErrorCode("RoleFuntionNewAssignEdit", e.getMessage()), new Object[0]);
            }
        }
    }

    /**
     * Replaces the role's perm_roleperm record. The existing record is found by roleid, deleted,
     * and rebuilt with one entry per chosen item, holding its app, entity and permission item.
     * Reusing the old id keeps the record id the same across saves. Users who already hold the
     * role then get licenses for the app-to-entity map built here.
     */
    protected void saveFuncPerm(String roleId, StringBuilder msg) {
        if(StringUtils.isEmpty(roleId)){
            return;
        }
        DynamicObjectCollection rolePermDoc = QueryServiceHelper.query(BIZOBJID, "id", new QFilter[]{
                new QFilter("roleid", "=", roleId)});
        DynamicObject oldRolePermObj = null;
        if (rolePermDoc != null && rolePermDoc.size() > 0) {
            oldRolePermObj = (DynamicObject) rolePermDoc.get(0);
        }
        // 删除角色原有的功能授权数据
        DeleteServiceHelper.delete(BIZOBJID, new QFilter[]{new QFilter("roleid", "=", roleId)});
        // 重新添加授权项数据
        DynamicObject rolePermObj = BusinessDataServiceHelper.newDynamicObject(BIZOBJID);
        rolePermObj.set("roleid", roleId);
        DynamicObjectCollection permItemColl = rolePermObj.getDynamicObjectCollection("roleperm");
        DynamicObject permItemObj = null;
        IDataEntityType entryType = permItemColl.getDynamicObjectType();
        List<Map<String, String>> dataLists = this.userFuncPermTreeUtil.getCurPermData();
        // 记录应用和实体的对应关系
        Map<String, List<String>> appEntity = new HashMap<>(16);
        for (Map<String, String> data : dataLists) {
            permItemObj = new DynamicObject((DynamicObjectType) entryType);
            String appId = data.get("appId");
            String entityNum = data.get("entityNumber");
            permItemObj.set("bizapp", appId);
            permItemObj.set("entity", entityNum);
            permItemObj.set("permitem", data.get("permItemId"));
            permItemColl.add(permItemObj);
            // Groups entities by app, so items (A,e1), (A,e2), (B,e3) give {A:[e1,e2], B:[e3]}.
            appEntity.computeIfAbsent(appId, k -> new ArrayList<>()).add(entityNum);
        }
        if (oldRolePermObj != null) {
            String rolePermId = oldRolePermObj.getString("id");
            if (StringUtils.isNotEmpty(rolePermId)) {
                rolePermObj.set("id", rolePermId);
            }
        }
        // 保存角色功能权限数据
        SaveServiceHelper.save(rolePermObj.getDataEntityType(), new DynamicObject[]{rolePermObj});
        // 获取角色原有的用户,这里的用户授权需要使用到
        List<Long> userIDs = PermCommonUtil.getUserByRole(roleId);
        // Licenses are assigned only when the role already has users and at least one item was
        // chosen.
        if (userIDs != null && userIDs.size() > 0 && appEntity != null && appEntity.size() > 0) {
            LicenseServiceHelper.addUsersLicGroupByBizAppAndBizObj(userIDs, appEntity);
        }
    }
}
