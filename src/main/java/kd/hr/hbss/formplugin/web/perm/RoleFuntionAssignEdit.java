/*
 * Runs the page where a role's function permissions and the business units tied to them are viewed
 * and edited. On creation it fills the role header labels, the left tree of all functions, the
 * role's permission tree loaded from the database, dynamic checkbox panels (one
 * "business"/"viewbubusy" pair per HR business function) and the business function card entry,
 * then takes a mutex lock on the role. Most shared state lives in the page cache under keys such
 * as businessList, hrbucaIdMap, hrbucaids, businessMap, hr.businessType, fieldPermCache and
 * dataPermCache. These are written by setup methods and read later by click, property-change and
 * save handlers. Saving rewrites the perm_roleperm record in a transaction, then replaces the
 * role's hbss_rolebucafunc rows and, if new units were opened, shows a dialog that leads into the
 * business unit range tab.
 */
package kd.hr.hbss.formplugin.web.perm;

import static java.lang.Boolean.FALSE;
import static java.lang.Boolean.TRUE;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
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
import kd.bos.entity.datamodel.events.GetEntityTypeEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Button;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Label;
import kd.bos.form.control.Search;
import kd.bos.form.control.Toolbar;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.ItemClickListener;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.LoadCustomControlMetasArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.field.FieldEdit;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.form.container.FlexPanelAp;
import kd.bos.metadata.form.control.FieldAp;
import kd.bos.metadata.form.control.LabelAp;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.cache.util.PermCommonUtil;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.license.LicenseServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.common.util.HRJSONUtils;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;
import kd.hr.hbss.bussiness.service.perm.RoleService;
import kd.hr.hbss.bussiness.servicehelper.perm.RoleServiceHelper;
import kd.hr.hbss.common.constants.perm.PermFormCommonUtil;
import kd.hr.hbss.common.constants.perm.PermPageCacheUtil;

/**
 * Listens for row clicks on the businessfunentity card entry (registered in registerListener); the
 * fields below are built in initialize, before the other handlers use them.
 */
public class RoleFuntionAssignEdit extends HRDataBaseEdit implements UploadListener, RowClickEventListener {
    private static final Log LOGGER = LogFactory.getLog(RoleFuntionAssignEdit.class);

    /**
     * Tree helpers built in initialize: the first drives the left tree of all functions, the
     * second holds the role's current permission rows (getCurPermData) that save, getAppId and
     * checkRoleData read.
     */
    private AllFuncPermTreeUtil allFuncPermTreeUtil = null;
    private UserFuncPermTreeUtil userFuncPermTreeUtil = null;

    /**
     * Tree controls looked up in initialize: all functions on the left, the editable role tree,
     * and the read-only role tree shown outside edit mode.
     */
    private TreeView allFuncPermTreeView = null;
    private TreeView funcPermTreeView = null;

    private TreeView viewFuncPermTreeView = null;

    /**
     * Wraps the page cache for the isSearchMode, fieldPermCache and dataPermCache keys.
     */
    private PermPageCacheUtil permPageCacheUtil = null;

    /**
     * Entity holding the role's function permission entries; saveFuncPerm deletes and recreates
     * its record for the role, and it is also the business object in the failure log.
     */
    private static final String BIZOBJID = "perm_roleperm";
    /**
     * Entity name used as the target of the mutex lock taken before editing and released in
     * pageRelease.
     */
    private static final String ENTITY_PERM_ROLE = "perm_role";


    /**
     * Wires the function toolbar, the role toolbar and the card entry; the page must be opened
     * with a roleId custom parameter, which the listeners read.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        Toolbar buToolBar = getControl("toolbar_function");
        buToolBar.addItemClickListener(viewFunctionItemListener());

        Toolbar modifyToolBar = getControl("toolbar_modify");
        modifyToolBar.addItemClickListener(modifyRoleItemListener());

        CardEntry businessEntry = getControl("businessfunentity");
        businessEntry.addRowClickListener(this);
    }

    /**
     * roleId is read once when the listener is built and reused by every later save click from
     * this toolbar.
     */
    private ItemClickListener viewFunctionItemListener() {
        String roleId = (String) this.getView().getFormShowParameter().getCustomParam("roleId");
        ItemClickListener listener = new ItemClickListener() {
            @Override
            public void beforeItemClick(BeforeItemClickEvent evt) {
                ItemClickListener.super.beforeItemClick(evt);
                // Edit items are blocked here when the role lock cannot be taken, so itemClick
                // never sees them.
                checkLockBeforeItemClick(evt);

            }

            @Override
            public void itemClick(ItemClickEvent evt) {
                String itemKey = evt.getItemKey();
                switch (itemKey) {
                    case "baritem_func_modify":
                        showModifyBar();
                        break;
                    // Cancel leaves edit mode and runs the refresh operation, dropping edits made
                    // in the role tree since the last save.
                    case "baritem_func_cancle":
                        hideModifyBar();
                        refresh();
                        break;
                    // Save persists the role's function permissions and business unit functions;
                    // see save for the order of writes.
                    case "baritem_func_save":
                        save(roleId);
                        break;
                }
            }
        };
        return listener;
    }

    private ItemClickListener modifyRoleItemListener() {
        ItemClickListener listener = new ItemClickListener() {
            @Override
            public void beforeItemClick(BeforeItemClickEvent evt) {
                ItemClickListener.super.beforeItemClick(evt);
                checkLockBeforeItemClick(evt);
            }

            @Override
            public void itemClick(ItemClickEvent evt) {
                String itemKey = evt.getItemKey();
                switch (itemKey) {
                    case "baritem_modify":
                        // Opens the role info dialog; its result comes back through closedCallBack
                        // under action id hbss_modifyrole.
                        openRoleInfo(getRoleId());
                        break;
                }
            }
        };
        return listener;
    }

    /**
     * Only baritem_modify and baritem_func_modify need the role lock; when handleMutextLock
     * returns false the click is cancelled, and every other item key passes through untouched.
     */
    private void checkLockBeforeItemClick(BeforeItemClickEvent evt) {
        String itemKey = evt.getItemKey();
        switch (itemKey) {
            case "baritem_modify":
            case "baritem_func_modify":
                // 加锁
                if (!RoleServiceHelper.handleMutextLock(getRoleId(), ENTITY_PERM_ROLE,
                        this.getView())) {
                    evt.setCancel(true);
                }
                break;

        }
    }

    private String getRoleId() {
        return (String) this.getView().getFormShowParameter().getCustomParam("roleId");
    }

    /**
     * Shows hbss_modifyrole as a 670x340 modal with the role id, and asks for a close callback so
     * the header can be refreshed afterwards.
     */
    private void openRoleInfo(String roleId) {
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        StyleCss css = new StyleCss();
        css.setWidth("670px");
        css.setHeight("340px");
        formShowParameter.setCloseCallBack(new CloseCallBack(this, "hbss_modifyrole"));
        formShowParameter.getOpenStyle().setInlineStyleCss(css);
        formShowParameter.setFormId("hbss_modifyrole");
        formShowParameter.setCustomParam("roleId", roleId);
        getView().showForm(formShowParameter);
    }

    /**
     * After the role dialog closes, the header labels and member grid are reloaded from the
     * database; after the business unit dialog opened by save closes, the page moves to the
     * business unit range tab in edit mode. Other action ids are ignored.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        String actionId = e.getActionId();
        switch (actionId) {
            case "hbss_modifyrole":
                // 刷新角色基本信息
                String roleId = getRoleId();
                updateBaseInfo(roleId);
                // 刷新所属人员和角色组信息
                EntryGrid eg = this.getControl("memberentry");
                RoleServiceHelper.showMember(getView(), eg, getModel(), roleId);
                break;
            case "hbss_rolehrbudialog":
                this.setNewBuRange();
                break;
            default:
                break;
        }
    }

    /**
     * Puts the page into business unit range editing: focuses the data range node, activates the
     * bu tab, shows the save/cancel buttons and resets the range grid and every unit checkbox.
     */
    private void setNewBuRange() {
        TreeView tree = this.getView().getControl("treeview");
        tree.focusNode(new TreeNode("R1010", "R1030", null));

        Tab tab = (Tab) getView().getControl("tabap");
        Tab data = (Tab) getView().getControl("datarangenode_tab");
        tab.activeTab("datarange_tab");
        data.activeTab("bu_tab");
        getView().setVisible(TRUE, new String[]{"baritem_bu_save", "baritem_bu_cancle", "bar_hrbu"});
        getView().setVisible(FALSE, new String[]{"baritem_bu_modify"});
        int rowCount = this.getModel().getEntryRowCount("hrbulist");
        // Deleting rows 0..n-1 empties the hrbulist entry before new ranges are chosen.
        if (rowCount > 0)
            this.getModel().deleteEntryRows("hrbulist", this.getIntArray(rowCount));
        IPageCache cache = this.getPageCache();
        // hrbucaids is the id list written by createBusinessFunction; if it is missing or empty
        // the method returns early and hr.businessType is left in the cache.
        List<String> bucaidList = SerializationUtils.fromJsonString(cache.get("hrbucaids"), List.class);
        if (CollectionUtils.isEmpty(bucaidList))
            return;
        int size = bucaidList.size();
        // For every listed unit the edit checkbox is shown and unchecked and the view checkbox is
        // hidden and unchecked, so no unit starts out selected.
        for (int i = 0; i < size; i++) {
            String buid = bucaidList.get(i);
            this.getView().setVisible(FALSE, new String[]{"viewbubusy" + buid});
            this.getView().setVisible(TRUE, new String[]{"business" + buid});
            this.getView().getModel().setValue("business" + buid, FALSE);
            this.getView().getModel().setValue("viewbubusy" + buid, FALSE);
        }
        // Clearing the last chosen unit makes the next checkbox change start without a previous
        // selection.
        cache.remove("hr.businessType");
    }

    /**
     * Builds the tree helpers before addListener, which calls their initListener methods; the role
     * helper gets the editable tree in slot 0 and the read-only tree in slot 3 of its tree array.
     */
    @Override
    public void initialize() {
        super.initialize();
        allFuncPermTreeView = (TreeView) getControl("tree_allfunctionperm");
        funcPermTreeView = (TreeView) getControl("tree_funcperm");
        viewFuncPermTreeView = (TreeView) getControl("tree_funcperm_view");
        this.allFuncPermTreeUtil = new AllFuncPermTreeUtil(this.allFuncPermTreeView, null, null);
        this.userFuncPermTreeUtil = new UserFuncPermTreeUtil(this.allFuncPermTreeView,
                new TreeView[]{this.funcPermTreeView, null, null, viewFuncPermTreeView}, null,
                null, null, -1L);
        this.permPageCacheUtil = new PermPageCacheUtil(this.getPageCache());
        this.addListener();

    }

    private void clearBusinessTypeCache() {
        RoleService.clearBusinessTypeCache(this.getPageCache(), this.getView());
    }


    /**
     * Builds the dynamic checkbox and label panels for all HR business functions and caches
     * businessList (read by hideAllBuLable) and hrbucaIdMap (read by setOtherBusinessTypeStatus).
     */
    private void createHRAllBusinessCheckBox() {
        // 本地缓存人力业务单元功能设置的竖滚条的panel
        List<Map<String, String>> businessList = RoleServiceHelper.getHRBusinnessFunctions();
        this.createPanel(businessList);
        IPageCache cache = this.getPageCache();
        // 在状态缓存所有的业务组件id
        cache.put("businessList", SerializationUtils.toJsonString(businessList));
        Map<String, String> hrbucaIdMap = RoleService.queryHrBuca();
        cache.put("hrbucaIdMap", SerializationUtils.toJsonString(hrbucaIdMap));
        LOGGER.info("createHRAllBusinessCheckBox hrbucaIdMap " + SerializationUtils.toJsonString(hrbucaIdMap));
        LOGGER.info("createHRAllBusinessCheckBox businessList " + SerializationUtils.toJsonString(businessList));

    }

    private void addListener() {
        this.allFuncPermTreeUtil.initListener();
        this.userFuncPermTreeUtil.initListener();

        Button btnAddNode = (Button) this.getControl("btn_addnode");
        btnAddNode.addClickListener(new ClickListener() {

            @Override
            public void click(EventObject e) {
                // After nodes are added the set of apps in the role changes, so the business type
                // cache is cleared and the business function entry rebuilt; setEditStatus makes
                // beforeClosed ask before leaving.
                userFuncPermTreeUtil.addFuncPermNode(null);
                clearBusinessTypeCache();
                createBusinessFunction(true);
                RoleServiceHelper.setEditStatus(getPageCache());
            }
        });

        Button btnDelNode = (Button) this.getControl("btn_delnode");
        btnDelNode.addClickListener(new ClickListener() {

            @Override
            public void click(EventObject e) {
                // Removal acts on the nodes checked in the role tree; with none checked the click
                // does nothing.
                List<Map<String, Object>> ids = funcPermTreeView.getTreeState().getCheckedNodes();
                if (ids == null || ids.isEmpty()) {
                    return;
                }
                clearBusinessTypeCache();
                // clearCache runs before removeFuncPermNode and looks up the removed nodes'
                // children in the helper's node map to drop their cached field and data
                // permissions.
                clearCache(ids);
                userFuncPermTreeUtil.removeFuncPermNode(ids);
                createBusinessFunction(true);
                RoleServiceHelper.setEditStatus(getPageCache());
            }
        });

        Search search = (Search) this.getControl("searchap");
        search.addEnterListener(new SearchEnterListener() {

            @Override
            public void search(SearchEnterEvent see) {
                String searchText = see.getText();
                // An empty search restores the full left tree, leaves search mode and pushes the
                // tree to the client.
                if (StringUtils.isEmpty(searchText)) {
                    refreshLeftTree();
                    permPageCacheUtil.remove("isSearchMode");
                    getView().updateView("tree_allfunctionperm");
                    return;
                }
                permPageCacheUtil.put("isSearchMode", "true");
                // 搜索菜单项
                String bizappId = "";
                // The search runs with an empty app id and a fixed list of four cloud ids.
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
     * 从pageCache里面获取现有的字段权限，后续修改完后再设置回去
     */
    @SuppressWarnings({"rawtypes", "unchecked"})
    protected Map getFieldPermInfoFromCache() {
        Map resultMap = null;
        String jsonStr = this.permPageCacheUtil.get("fieldPermCache");
        if (StringUtils.isEmpty(jsonStr)) {
            resultMap = new HashMap<String, Object>(16);
        } else {
            resultMap = (Map) SerializationUtils.fromJsonString(jsonStr, Map.class);
        }
        return resultMap;
    }

    /**
     * Drops cached field and data permissions under each removed node. The node type is the id
     * suffix from the first '#', and the field permission key is the text between '|' and '#'; for
     * example an id "a|b#entity" removes field key "b" and data key "a|b#entity".
     */
    private void clearCache(List<Map<String, Object>> ids) {
        Map fieldPermMap = this.getFieldPermInfoFromCache();
        Map<String, String[]> dataPermMap = this.loadAllEntityDataPermFromPageCache();
        // With both caches empty or absent there is nothing to remove and nothing is written back.
        if ((fieldPermMap == null || fieldPermMap.isEmpty()) && (dataPermMap == null || dataPermMap.isEmpty())) {
            return;
        }
        for (Map<String, Object> map : ids) {
            String nodeId = (String) map.get("id");
            // Removing the root node clears both maps completely and ends the loop, since every
            // permission under it goes.
            if (nodeId.equals("root#FIRST")) {
                fieldPermMap = new HashMap<String, Object>(16);
                dataPermMap = new HashMap<String, String[]>(16);
                break;
            }
            Map<String, Map<String, String>> nodeMap = this.userFuncPermTreeUtil.getNodeMap();
            String nodeType = nodeId.substring(nodeId.indexOf('#'));
            switch (nodeType) {
                // A cloud node is resolved through the node map: cloud id to its app ids, then
                // each app id to its entity keys; an app with no entity map ends the walk over
                // that cloud's remaining apps.
                case "#cloud":
                    if (nodeMap != null && !nodeMap.isEmpty()) {
                        Map<String, String> appMap = nodeMap.get(nodeId);
                        if (appMap != null && !appMap.isEmpty()) {
                            for (String appNodeId : appMap.keySet()) {
                                Map<String, String> entityMap = nodeMap.get(appNodeId);
                                if (entityMap != null && !entityMap.isEmpty()) {
                                    for (String key : entityMap.keySet()) {
                                        if (fieldPermMap != null && !fieldPermMap.isEmpty()) {
                                            fieldPermMap
                                                    .remove(key.substring(key.indexOf('|') + 1, key.indexOf('#')));
                                        }
                                        if (dataPermMap != null && !dataPermMap.isEmpty()) {
                                            dataPermMap.remove(key);
                                        }
                                    }
                                } else {
                                    break;
                                }
                            }
                        }
                    }
                    break;
                // An app node removes the cached permissions of each entity key listed under it in
                // the node map.
                case "#app":
                    if (nodeMap != null && !nodeMap.isEmpty()) {
                        Map<String, String> childMap = nodeMap.get(nodeId);
                        if (childMap != null && !childMap.isEmpty()) {
                            for (String key : childMap.keySet()) {
                                if (fieldPermMap != null && !fieldPermMap.isEmpty()) {
                                    fieldPermMap.remove(key.substring(key.indexOf('|') + 1, key.indexOf('#')));
                                }
                                if (dataPermMap != null && !dataPermMap.isEmpty()) {
                                    dataPermMap.remove(key);
                                }
                            }
                        }
                    }
                    break;
                // An entity node removes its own field permission key and its full id from the
                // data permissions.
                case "#entity":
                    if (fieldPermMap != null && !fieldPermMap.isEmpty()) {
                        fieldPermMap.remove(nodeId.substring(nodeId.indexOf('|') + 1, nodeId.indexOf('#')));
                    }
                    if (dataPermMap != null && !dataPermMap.isEmpty()) {
                        dataPermMap.remove(nodeId);
                    }
                    break;
                default:
                    break;
            }
        }
        // Both maps are written back even when only one changed, so the two cache keys stay in
        // step.
        this.permPageCacheUtil.put("fieldPermCache", SerializationUtils.toJsonString(fieldPermMap));
        this.permPageCacheUtil.put("dataPermCache", SerializationUtils.toJsonString(dataPermMap));
    }

    /**
     * 从pageCache里面获取当前角色的所有实体类型的数据权限，后续修改完后再设置回去
     */
    @SuppressWarnings("unchecked")
    protected Map<String, String[]> loadAllEntityDataPermFromPageCache() {
        String jsonRuleMap = this.permPageCacheUtil.get("dataPermCache");
        Map<String, String[]> ruleMap = null;
        if (StringUtils.isNotEmpty(jsonRuleMap)) {
            ruleMap = (Map<String, String[]>) SerializationUtils.fromJsonString(jsonRuleMap, Map.class);
        }
        return ruleMap;
    }

    /**
     * Turns a comma-separated list of user type ids into their names, using only enabled
     * bos_usertype records queried on each call; ids with no match are skipped, so "1,2,9" with 9
     * unknown gives the two known names joined by a comma.
     */
    private String getTypeName(String type) {
        if (HRStringUtils.isEmpty(type))
            return "";
        QFilter enableFilter = new QFilter("enable", "=", Boolean.valueOf(true));
        QFilter[] filters = {enableFilter};
        DynamicObjectCollection typeList = QueryServiceHelper.query("bos_usertype", "id,name", filters);
        if (typeList == null || typeList.size() == 0)
            return "";
        String[] types = type.split(",");
        Map<String, String> items = Maps.newHashMapWithExpectedSize(typeList.size());
        for (DynamicObject obj : typeList) {
            items.put(obj.getString("id"), obj.getString("name"));
        }
        StringBuilder sb = new StringBuilder();
        for (String str : types) {
            String itemName = items.get(str);
            if (HRStringUtils.isEmpty(itemName))
                continue;
            sb.append(itemName).append(',');
        }

        // Strips the trailing comma; if no id matched, the result is the empty string.
        return HRStringUtils.isEmpty(sb.toString()) ? "" : sb.substring(0, sb.length() - 1);
    }

    /**
     * The order matters: role permissions are loaded from the database before
     * createBusinessFunction reads them through getAppId, and createHRAllBusinessCheckBox caches
     * businessList before hideAllBuLable reads it. The lock result is not checked here.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        String roleId = (String) this.getView().getFormShowParameter().getCustomParam("roleId");
        updateBaseInfo(roleId);
        this.hideModifyBar();
        this.refreshLeftTree();
        this.loadPermInfo();
        this.createHRAllBusinessCheckBox();
        createBusinessFunction(true);
        RoleServiceHelper.handleMutextLock(getRoleId(), ENTITY_PERM_ROLE,
                this.getView());
    }

    /**
     * Cuts text longer than 12 characters to its first 12 plus "...", so a 15-character name shows
     * 12 characters and the ellipsis; null or empty input is returned unchanged.
     */
    private String getFixNumberWords(String words) {
        String result = words;
        if (HRStringUtils.isEmpty(words))
            return result;
        if (words.length() > 12) {
            result = words.substring(0, 12) + "...";
        }
        return result;
    }

    /**
     * Reads the hbss_role and perm_role records with the same id; both must exist, since fields
     * are read from both results without a null check.
     */
    private void updateBaseInfo(String roleId) {
        HRBaseServiceHelper hrRoleHelper = new HRBaseServiceHelper("hbss_role");
        HRBaseServiceHelper bosRoleHelper = new HRBaseServiceHelper(ENTITY_PERM_ROLE);
        DynamicObject hrRoleObj = hrRoleHelper.queryOne(roleId);
        DynamicObject bosRole = bosRoleHelper.queryOne(roleId);
        Date modifytime = bosRole.getDate("modifytime");
        String modifier = bosRole.getString("modifier.name");
        DynamicObject group = bosRole.getDynamicObject("group");
        String roletype = bosRole.getString("roletype");


        Label label = getView().getControl("lbl_rolename");
        label.setText(getFixNumberWords(bosRole.getString("name")));
        Label labelGroup = getView().getControl("lbl_group");
        Label labelMark = this.getView().getControl("lbl_remark");
        // The remark label is only set when the localized remark has a value, and is cut to 8
        // characters plus "..."; with no remark the label keeps whatever text it already had.
        OrmLocaleValue remarkObj = (OrmLocaleValue) bosRole.get("remark");
        if (!CollectionUtils.isEmpty(remarkObj)) {
            String remark = bosRole.getString("remark");
            if (HRStringUtils.isNotEmpty(remark) && remark.length() > 8) {
                remark = remark.substring(0, 8) + "...";
            }
            labelMark.setText(remark);
        }

        // The group label and its separator are shown or hidden together, depending on whether the
        // role has a group.
        if (Objects.nonNull(group)) {
            labelGroup.setText(getFixNumberWords(group.getString("name")));
            getView().setVisible(TRUE, new String[]{"lbl_separator"});
            getView().setVisible(TRUE, new String[]{"lbl_group"});
        } else {
            getView().setVisible(FALSE, new String[]{"lbl_separator"});
            getView().setVisible(FALSE, new String[]{"lbl_group"});
        }

        // The "updated at, by" line is only written when the role has a modify time.
        if (!HRObjectUtils.isEmpty(modifytime)) {
            Label labelTips = getView().getControl("lbl_tips");
            String msg = String.format(ResManager.loadKDString("角色信息更新于%s,操作者:%s",
                    "RoleFuntionAssignEdit_0", "hrmp-hbss-formplugin",
                    new Object[0]), HRDateTimeUtils.format(modifytime), modifier);

            labelTips.setText(msg);
        }

        Label labelType = getView().getControl("lbl_roletype");
        if (HRStringUtils.isEmpty(roletype))
            getView().setVisible(FALSE, new String[]{"lbl_roletype"});
        else
            getView().setVisible(TRUE, new String[]{"lbl_roletype"});
        labelType.setText(getTypeName(roletype));

        Label labelPro = getView().getControl("lbl_property");
        // Property "1" shows the "custom allowed" text; any other value, including null, shows the
        // "not allowed" text.
        labelPro.setText(HRStringUtils.equals(hrRoleObj.getString("property"), "1")
                ? ResManager.loadKDString("允许自定义",
                "RoleFuntionAssignEdit_1", "hrmp-hbss-formplugin",
                new Object[0])
                : ResManager.loadKDString("不允许自定义",
                "RoleFuntionAssignEdit_2", "hrmp-hbss-formplugin",
                new Object[0]));
    }

    /**
     * Clones the form's entity type and adds the dynamic checkbox properties so the model can hold
     * values for the checkboxes createPanel adds; a failed clone is rethrown as a KDException.
     */
    @Override
    public void getEntityType(GetEntityTypeEventArgs e) {
        MainEntityType oldMainType = e.getOriginalEntityType();
        MainEntityType newMainType = null;
        try {
            newMainType = (MainEntityType) oldMainType.clone();
        } catch (CloneNotSupportedException exp) {
            throw new KDException(exp, new ErrorCode("RoleFuntionNewAssignEdit", exp.getMessage()),
                    new Object[0]);
        }
        this.registDynamicProps(newMainType);
        e.setNewEntityType(newMainType);
    }

    /**
     * Registers two boolean properties per HR business function, "business<id>" and
     * "viewbubusy<id>", matching the field prefixes createPanel passes when it builds the
     * checkboxes.
     */
    private void registDynamicProps(MainEntityType newMainType) {
        List<Map<String, String>> businessList = RoleServiceHelper.getHRBusinnessFunctions();

        for (Map<String, String> entry : businessList) {
            BooleanProp booleanProp = RoleServiceHelper.getBooleanProp(entry.get("name"), "business" + entry.get("id"));
            BooleanProp booleanValueProp = RoleServiceHelper.getBooleanProp(entry.get("name"), "viewbubusy" + entry.get("id"));
            newMainType.registerSimpleProperty(booleanProp);
            newMainType.registerSimpleProperty(booleanValueProp);
        }

    }


    /**
     * Any control key containing "business" or "viewbubusy" is served by a FieldEdit from
     * RoleServiceHelper; the test is a substring match, not a prefix match.
     */
    @Override
    public void onGetControl(OnGetControlArgs e) {
        super.onGetControl(e);
        String key = e.getKey();
        if (key.contains("business") || key.contains("viewbubusy")) {
            FieldEdit fieldEdit = RoleServiceHelper.getFieldEdit(key, this);
            e.setControl(fieldEdit);
        }
    }

    /**
     * Supplies item lists for the two dynamic panels when control metadata is loaded, each taken
     * from a panel freshly built by createRowFlexPanelAp.
     */
    @Override
    public void loadCustomControlMetas(LoadCustomControlMetasArgs e) {
        super.loadCustomControlMetas(e);
        FlexPanelAp funcFlexPanelAp = RoleServiceHelper.createRowFlexPanelAp("flexpanelap_openfunc", 0);
        Map<String, Object> funcDataMap = new HashMap<String, Object>(3);
        funcDataMap.put("id", "flexpanelap_openfunc");
        funcDataMap.put("items", funcFlexPanelAp.createControl().get("items"));
        e.getItems().add(funcDataMap);

        FlexPanelAp businessTypeFlexPanelAp = RoleServiceHelper.createRowFlexPanelAp("flex_butype", 0);
        Map<String, Object> businessTypeDataMap = new HashMap<String, Object>(2);
        businessTypeDataMap.put("id", "flex_butype");
        businessTypeDataMap.put("items", businessTypeFlexPanelAp.createControl().get("items"));
        e.getItems().add(businessTypeDataMap);
    }

    //隐藏所有的业务单元未分配的列表
    private void hideAllBuLable() {
        List<Map<String, String>> businessList = Lists.newArrayList();
        try {
            businessList = (List<Map<String, String>>) HRJSONUtils.cast(this.getPageCache().get("businessList"), List.class);
        } catch (IOException e) {
            LOGGER.error(e);
        }
        int size = businessList.size();
        for (int i = 0; i < size; i++) {
            Map<String, String> buMap = businessList.get(i);
            getView().setVisible(FALSE, new String[]{"business" + buMap.get("id")});
            getView().setVisible(FALSE, new String[]{"viewbubusy" + buMap.get("id")});
            getView().setVisible(FALSE, new String[]{"open" + buMap.get("id")});
        }
    }

    /**
     * Rebuilds the business unit area from the role's current permissions: it hides everything,
     * finds the business functions tied to the apps in the role tree, caches their ids as
     * hrbucaids and the role's stored unit ranges, and shows only their view checkboxes and
     * labels. All three callers pass true, which also rewrites the card entry.
     */
    private void createBusinessFunction(boolean flag) {
        hideAllBuLable();
        String roleId = (String) this.getView().getFormShowParameter().getCustomParam("roleId");
        IPageCache cache = this.getPageCache();
        // hr_role_id is cached for reads made through the page cache elsewhere.
        cache.put("hr_role_id", roleId);
        //当前角色功能权限树下享有的功能应用，去查询竖滚条业务单元信息
        HashSet<String> appIds = this.getAppId();
        List<Map<String, String>> businessList = RoleServiceHelper.getBusinnessFunctions(appIds);
        //经过给业务单元段打标之后的panel
        List<Map<String, String>> hrcaIdList = Lists.newArrayListWithExpectedSize(businessList.size());
        //这个主要目的是cache记录权限范围存储的是哪些业务单元，初次进入这个页面数据都是有效的。通过这个列表可以在第一列头部设置全部的标签
        List<String> hrcaidList = Lists.newArrayListWithExpectedSize(businessList.size());
        for (int i = 0; i < businessList.size(); i++) {
            Map<String, String> buMap = businessList.get(i);
            hrcaidList.add(buMap.get("id"));

            Map<String, String> caMap = new HashMap<String, String>(3);
            // Each grid row carries two ids derived from the function id by getBUId: mode 1 for
            // the row key and mode 0 for the hrbucafunc value that row clicks pass to handlerTree.
            caMap.put("key", RoleServiceHelper.getBUId(buMap.get("id"), 1));
            caMap.put("hrbucafunc", RoleServiceHelper.getBUId(buMap.get("id"), 0));

            caMap.put("name", buMap.get("name"));
            hrcaIdList.add(caMap);
        }
        cache.put("hrbucaids", SerializationUtils.toJsonString(hrcaidList));
        //某个角色登录某个应用增加了这个必录字段该字段缓存到页面
        Map<String, List<Map<String, Object>>> buMutiMap = RoleService.queryBuInfoByRoleId(roleId);
        Map<String, String> pageBuCacheMap = Maps.newHashMapWithExpectedSize(16);
        for (Map.Entry<String, List<Map<String, Object>>> entry : buMutiMap.entrySet()) {
            pageBuCacheMap.put(entry.getKey(), SerializationUtils.toJsonString(entry.getValue()));
        }
        if (pageBuCacheMap.size() > 0)
            cache.put(pageBuCacheMap);
        //批量设置功能入口区域的显示内容
        if (flag) {
            // The leading "all" row carries hrbucafunc "0", so a click on it still passes a
            // parseable number to handlerTree.
            Map<String, String> firstLableMap = new HashMap<String, String>(16);
            firstLableMap.put("key", "all");
            firstLableMap.put("name", ResManager.loadKDString("全部", "RoleFuntionAssignEdit_3", "hrmp-hbss-formplugin",
                    new Object[0]));
            firstLableMap.put("hrbucafunc", "0");
            hrcaIdList.add(0, firstLableMap);
            setFunctionEntryGrid(hrcaIdList, "businessfunentity");
        }
        //批量显示业务标签
        int size = hrcaidList.size();
        // Only view checkboxes and labels are shown; the edit checkboxes stay hidden until
        // setNewBuRange.
        for (int i = 0; i < size; i++) {
            getView().setVisible(TRUE, new String[]{"viewbubusy" + hrcaidList.get(i)});
            getView().setVisible(TRUE, new String[]{"open" + hrcaidList.get(i)});
        }

        // Ends in read mode for the business unit toolbar: save and cancel hidden, modify shown.
        getView().setVisible(FALSE, new String[]{"baritem_bu_save", "baritem_bu_cancle", "bar_hrbu"});
        getView().setVisible(TRUE, new String[]{"baritem_bu_modify"});
        LOGGER.info("createBusinessFunction businessList" + businessList);
    }

    /**
     * Rewrites the card entry with one row per map, in list order; an empty list returns before
     * anything is deleted, so the old rows stay.
     */
    private void setFunctionEntryGrid(List<Map<String, String>> hrcaIdList, String entryKey) {
        if (hrcaIdList.size() == 0) {
            return;
        }
        IDataModel model = getModel();
        int rowCount = model.getEntryRowCount(entryKey);
        if (rowCount > 0) {
            model.deleteEntryRows(entryKey, getIntArray(rowCount));
        }

        if (hrcaIdList.size() == 0) {
            return;
        }

        model.batchCreateNewEntryRow(entryKey, hrcaIdList.size());
        int index = 0;
        for (Map<String, String> buMap : hrcaIdList) {
            model.setValue("lblbusinesskey", buMap.get("key"), index);
            model.setValue("lblbusinessname", buMap.get("name"), index);
            model.setValue("hrbucafunc", buMap.get("hrbucafunc"), index);
            index++;
        }
    }

    private void refresh() {
        this.getView().invokeOperation("refresh");
    }

    /**
     * Read-only mode: hides the editable tree and save/cancel, shows the view tree and modify, and
     * clears the edit status so closing no longer asks for confirmation.
     */
    private void hideModifyBar() {
        this.getView().setVisible(FALSE,
                new String[]{"baritem_func_save", "baritem_func_cancle", "flexpanel_functree"});
        this.getView().setVisible(TRUE, new String[]{"baritem_func_modify", "flexpanel_viewtree"});
        RoleServiceHelper.removeEditStatus(this.getPageCache());
    }

    /**
     * Only toggles visibility; the edit status that makes closing ask for confirmation is set when
     * nodes are added or removed.
     */
    private void showModifyBar() {
        this.getView().setVisible(TRUE,
                new String[]{"baritem_func_save", "baritem_func_cancle", "flexpanel_functree"});
        this.getView().setVisible(FALSE, new String[]{"baritem_func_modify", "flexpanel_viewtree"});
    }

    /**
     * Fills the role helper's permission data from the database for the role the page was opened
     * with.
     */
    private void loadPermInfo() {
        String roleId = (String) this.getView().getFormShowParameter().getCustomParam("roleId");
        this.userFuncPermTreeUtil.loadRolePermFromDB(roleId);
    }

    private void refreshLeftTree() {
        this.refreshAllFuncTreeView(null, true);
    }

    /**
     * With includeAll true the whole function tree is loaded. Otherwise the tree holds only the
     * apps named in the FormShowParam_appNum parameter (a comma list, with BASE and SCP ignored)
     * plus bizAppId, each under its cloud node.
     */
    private void refreshAllFuncTreeView(String bizAppId, boolean includeAll) {
        this.allFuncPermTreeView.deleteAllNodes();
        if (includeAll) {// 加载全部功能
            this.allFuncPermTreeUtil.initTree(true);
        } else {
            String filterAppNumsStr =
                    (String) this.getView().getFormShowParameter().getCustomParam("FormShowParam_appNum");
            List<String> filterAppIds = new ArrayList<>(16);
            if (!StringUtils.isEmpty(filterAppNumsStr) && !filterAppNumsStr.equals("BASE") && !filterAppNumsStr.equals(
                    "SCP")) {
                // In a comma list, numbers that fail to resolve are skipped silently; a single
                // unresolvable number is logged and leaves an empty id that the loop below skips.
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
                            continue;
                        }

                        filterAppIds.add(filterAppId);
                    }
                } else {
                    String filterAppId = "";
                    try {
                        filterAppId = AppMetadataCache.getAppInfo(filterAppNumsStr).getId();
                    } catch (Exception e) {
                        LOGGER.error(
                                ResManager.loadKDString("自定义的过滤应用编码有误：", "RoleFuntionAssignEdit_11",
                                        "hrmp-hbss-formplugin", new Object[0]), e);
                    }

                    filterAppIds.add(filterAppId);
                }
            }

            if (StringUtils.isNotEmpty(bizAppId)) {
                filterAppIds.add(bizAppId);
            }

            Set<String> hasAddBizCloudId = new HashSet<>(16);
            TreeNode rootNode = this.allFuncPermTreeUtil.createRootNode();
            Iterator<String> appIdIterator = filterAppIds.iterator();

            while (appIdIterator.hasNext()) {
                String filterAppId = appIdIterator.next();
                if (!StringUtils.isEmpty(filterAppId)) {
                    filterAppId = filterAppId.trim();
                    String bizCloudId = this.queryCloudIdByAppId(filterAppId);
                    // A cloud is added once even when several apps share it: apps A and B in one
                    // cloud give one cloud node with two app nodes.
                    if (hasAddBizCloudId.add(bizCloudId)) {
                        this.allFuncPermTreeUtil.addCloudNode(rootNode, bizCloudId, true);
                    }

                    this.allFuncPermTreeUtil.addAppNode(bizCloudId, filterAppId);
                    this.allFuncPermTreeUtil.addEntityNode(filterAppId);
                    // Node ids take the "<id>#cloud" and "<id>#app" forms that clearCache parses.
                    this.allFuncPermTreeView.expand(bizCloudId + "#cloud");
                    this.allFuncPermTreeView.expand(filterAppId + "#app");
                }
            }

            this.allFuncPermTreeView.expand(rootNode.getId());
        }
    }

    /**
     * Looks up the cloud of a business app; returns null when the app is not found.
     */
    private String queryCloudIdByAppId(String bizAppId) {
        DynamicObject[] arrDObj = BusinessDataServiceHelper.load("bos_devportal_bizapp", "bizcloud.id",
                new QFilter[]{new QFilter("id", "=", bizAppId)});
        String bizCloudId = null;
        if (arrDObj != null && arrDObj.length > 0) {
            bizCloudId = arrDObj[0].getString("bizcloud.id");
        }

        return bizCloudId;
    }

    /**
     * Replaces the role's hbss_rolebucafunc rows with one row per unit in hrbucaids and returns
     * the mode-0 unit ids that were not stored before. If the database held {10, 20} and the cache
     * gives {20, 30}, rows 20 and 30 are saved and {30} is returned. Without hrbucaids nothing
     * changes and an empty set is returned.
     */
    private Set<String> saveRoleHrBUFUNC(String roleId) {
        IPageCache cache = this.getPageCache();
        String hrbuidStr = cache.get("hrbucaids");
        Set<String> selectBuSet = new HashSet<String>(16);
        Set<String> dbBuFuncSet = new HashSet<String>(16);
        if (!HRStringUtils.isEmpty(hrbuidStr)) {
            List<String> bucaidList = SerializationUtils.fromJsonString(cache.get("hrbucaids"), List.class);
            HRBaseServiceHelper hrBuFuncHelper = new HRBaseServiceHelper("hbss_rolebucafunc");
            QFilter[] filters = {new QFilter("role", "=", roleId)};
            DynamicObjectCollection hrBuFuncCollection = hrBuFuncHelper.queryOriginalCollection("hrbucafunc", filters);
            // The stored ids are read before the delete so the set of newly added units can be
            // worked out afterwards.
            dbBuFuncSet = hrBuFuncCollection.stream().map(dy -> dy.getString("hrbucafunc")).collect(Collectors.toSet());

            hrBuFuncHelper.deleteByFilter(filters);

            DynamicObjectCollection saveDyColl = new DynamicObjectCollection();

            DynamicObject emptyDy = hrBuFuncHelper.generateEmptyDynamicObject();

            int size = bucaidList.size();
            for (int i = 0; i < size; i++) {
                // Each row is a new object of the template's type; the mode-0 id must parse as a
                // long.
                DynamicObject dy = new DynamicObject(emptyDy.getDynamicObjectType());
                String buFunc = RoleServiceHelper.getBUId(bucaidList.get(i), 0);
                dy.set("role", roleId);
                dy.set("hrbucafunc", Long.valueOf(Long.parseLong(buFunc)));
                selectBuSet.add(buFunc);
                saveDyColl.add(dy);
            }
            hrBuFuncHelper.save(saveDyColl);
            selectBuSet.removeAll(dbBuFuncSet);
        }
        return selectBuSet;
    }

    /**
     * Saves nothing and shows a tip when the role has no function permission rows. Otherwise the
     * function permissions are written in a required transaction, and the unit function rows and
     * the new-unit dialog follow after the transaction block.
     */
    private void save(String roleId) {

        if (this.checkRoleData()) {
            getView().showTipNotification(
                    ResManager.loadKDString("还未完成功能权限授权",
                            "RoleFuntionAssignEdit_4", "hrmp-hbss-formplugin",
                            new Object[0]));
            return;
        }

        // The delete and recreate in saveFuncPerm share this transaction; on an exception it is
        // marked for rollback, the failure is logged and an error is shown.
        try (TXHandle txHandle = TX.required()) {
            try {
                // 授权功能权限
                StringBuilder msg = new StringBuilder();
                if (StringUtils.isNotEmpty(roleId)) {
                    this.saveFuncPerm(roleId, msg);
                }

                PermFormCommonUtil.setDataChanged(this.getModel(), true, false);
                this.getView().showSuccessNotification(
                        ResManager.loadKDString("保存成功",
                                "RoleFuntionAssignEdit_5", "hrmp-hbss-formplugin",
                                new Object[0]));
                // A successful save returns to read-only mode, which also clears the edit status.
                this.hideModifyBar();
            } catch (Exception e) {//NOSONAR
                LOGGER.error(e);
                txHandle.markRollback();
                PermFormCommonUtil.addLog(ResManager.loadKDString("保存",
                        "RoleFuntionAssignEdit_6", "bos-permission-formplugin",
                        new Object[0]),
                        ResManager.loadKDString("通用角色保存失败",
                                "RoleFuntionAssignEdit_7", "bos-permission-formplugin",
                                new Object[0]),
                        BIZOBJID);
                this.getView().showErrorNotification(
                        ResManager.loadKDString("保存失败！", "RoleFuntionAssignEdit_8",
                                "bos-permission-formplugin", new Object[0]));
            }
        }
        Set<String> roleHrFuncSet = this.saveRoleHrBUFUNC(roleId);

        // When units were newly added, their names are looked up in businessMap, whose keys are
        // mode-0 ids like the returned set, and listed in a dialog; closing it calls setNewBuRange
        // through closedCallBack.
        if (roleHrFuncSet.size() > 0) {
            Map<String, String>  businessMap = SerializationUtils.fromJsonString(this.getPageCache().get("businessMap"), Map.class);
            StringBuilder text = new StringBuilder();
            text.append(ResManager.loadKDString("你本次新开通了", "RoleFuntionAssignEdit_9", "hrmp-hbss-formplugin",new Object[0]));
            Iterator<String> iterator = roleHrFuncSet.iterator();
            while (iterator.hasNext()) {
                String bu = iterator.next();
                text.append('【').append(businessMap.get(bu)).append('】');
            }
            text.append(ResManager.loadKDString(
                    "需同步设置业务单元范围，功能权限才可生效。",
                    "RoleFuntionAssignEdit_10", "hrmp-hbss-formplugin",new Object[0]));
            FormShowParameter fsp = new FormShowParameter();
            CloseCallBack callBack = new CloseCallBack(this, "hbss_rolehrbudialog");
            fsp.setCustomParam("msg", text);
            fsp.setCloseCallBack(callBack);
            fsp.setFormId("hbss_rolehrbudialog");
            fsp.getOpenStyle().setShowType(ShowType.Modal);
            this.getView().showForm(fsp);
        }
    }

    /**
     * 校验用户是否配置了角色的数据
     */
    private boolean checkRoleData() {
        return CollectionUtils.isEmpty(this.userFuncPermTreeUtil.getCurPermData())
                || this.userFuncPermTreeUtil.getCurPermData().size() == 0;
    }

    /**
     * Builds [0, 1, ..., rowCount-1], for example [0, 1, 2] for 3, so deleteEntryRows removes
     * every row of an entry.
     */
    private int[] getIntArray(int rowCount) {
        int[] intArray = new int[rowCount];
        for (int i = 0; i < intArray.length; i++)
            intArray[i] = i;
        return intArray;
    }

    /**
     * Every field change goes to both handlers; each reacts only to its own field keys.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String fieldKey = e.getProperty().getName();

        this.setHrBuDataRange(e, fieldKey);

        this.setHrBuCache(fieldKey);
    }

    /**
     * "business<id>" checkboxes edit the unit selection, and "viewbubusy<id>" checkboxes switch
     * the unit whose ranges are shown.
     */
    private void setHrBuDataRange(PropertyChangedArgs e, String fieldKey) {
        if (fieldKey.startsWith("business")) {
            this.clearCache(e, fieldKey);
        }

        if (fieldKey.startsWith("viewbubusy")) {
            this.viewBusinessLabel(e, fieldKey);
        }

    }

    /**
     * substring(10) strips the "viewbubusy" prefix to get the unit id. Only checking a box acts:
     * the id becomes hr.businessType, the other view boxes are unchecked and that unit's cached
     * ranges fill the grid.
     */
    private void viewBusinessLabel(PropertyChangedArgs e, String fieldKey) {
        Boolean value = (Boolean) e.getChangeSet()[0].getNewValue();
        String key = fieldKey.substring(10);
        if (value) {
            this.getPageCache().put("hr.businessType", key);
            setOtherBusinessTypeViewStatus(key);
            this.showEntryGrid(key, "view");
        }
    }

    /**
     * substring(8) strips the "business" prefix. Unchecking removes the unit from the cached
     * selection and checking adds it with the last chosen unit; either way the other checkboxes
     * and the range grid are then updated in edit mode.
     */
    private void clearCache(PropertyChangedArgs e, String fieldKey) {
        Boolean value = (Boolean) e.getChangeSet()[0].getNewValue();
        String key = fieldKey.substring(8);
        IPageCache cache = this.getPageCache();
        String lastKey = cache.get("hr.businessType");
        if (!value) {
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
     * When a range row's unit or include-subunits field changes, the hrbulist rows are written
     * back to the cache for each selected unit function.
     */
    private void setHrBuCache(String fieldKey) {
        if (fieldKey.equals("hrbu") || fieldKey.equals("includesubbu")) {
            IPageCache cache = this.getPageCache();
            Set<String> selectBuFunc = RoleService.getSelectBuFunc(cache);

            Iterator<String> iterator = selectBuFunc.iterator();
            while (iterator.hasNext()) {
                String buid = iterator.next();
                RoleServiceHelper.putHrBuCache(this.getModel(), cache, "hrbulist", buid);
            }
        }
    }

    /**
     * Enables or disables the other edit checkboxes from the selected set cached as hrequalsebuid;
     * with nothing selected every listed checkbox is unchecked and enabled.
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

        List<String> hrcaidList = (List<String>) SerializationUtils.fromJsonString(hrbucaids, List.class);
        if (bucafuncIdSet.size() == 0) {
            this.showCheckBoxStatus(hrcaidList);
        } else {
            this.showCheckBoxStatus(hrbucaIdMap, bucafuncIdSet, hrcaidList);
        }
    }

    /**
     * Resets every listed edit checkbox to unchecked and enabled.
     */
    private void showCheckBoxStatus(List<String> hrcaidList) {
        for (String key : hrcaidList) {
            this.getModel().setValue("business" + key, FALSE);
            getView().setEnable(TRUE, new String[]{"business" + key});
        }
    }

    /**
     * Selected units are left alone; any other unit whose hrbucaIdMap value differs from a
     * selected unit's is unchecked and disabled. With map {a: X, b: X, c: Y} and {a} selected, b
     * is untouched and c is disabled.
     */
    private void showCheckBoxStatus(Map<String, String> hrbucaIdMap, Set<String> bucafuncIdSet, List<String> hrcaidList) {
        for (String key : hrcaidList) {
            if (bucafuncIdSet.contains(key))
                continue;
            Iterator<String> iterator = bucafuncIdSet.iterator();
            while (iterator.hasNext()) {
                String selKey = iterator.next();
                if (!HRStringUtils.equals(hrbucaIdMap.get(selKey), hrbucaIdMap.get(key))) {
                    this.getModel().setValue("business" + key, FALSE);
                    getView().setEnable(FALSE, new String[]{"business" + key});
                }
            }
        }
    }

    /**
     * Makes the view checkboxes single-choice by unchecking every listed unit except currenKey.
     */
    private void setOtherBusinessTypeViewStatus(String currenKey) {
        String hrbucaids = this.getPageCache().get("hrbucaids");
        if (HRStringUtils.isEmpty(hrbucaids))
            return;
        List<String> hrcaidList = (List<String>) SerializationUtils.fromJsonString(hrbucaids, List.class);
        for (String key : hrcaidList) {
            if (!HRStringUtils.equals(currenKey, key))
                this.getModel().setValue("viewbubusy" + key, FALSE);
        }
    }

    /**
     * Collects the distinct appId values of the role helper's current permission rows.
     */
    private HashSet<String> getAppId() {
        List<Map<String, String>> dataLists = this.userFuncPermTreeUtil.getCurPermData();
        HashSet<String> appIds = (HashSet<String>) dataLists.stream().map(e -> e.get("appId")).collect(Collectors.toSet());
        return appIds;
    }

    /**
     * 生成动态控件
     */
    private void createPanel(List<Map<String, String>> businessList) {
        Map<String, String> businessMap =
                Maps.newHashMapWithExpectedSize(16);
        FlexPanelAp businessTypeFlexPanelAp =
                RoleServiceHelper.createRowFlexPanelAp("flex_butype", 0);
        FlexPanelAp funcFlexPanelAp =
                RoleServiceHelper.createRowFlexPanelAp("flexpanelap_openfunc", 0);
        funcFlexPanelAp.getItems().clear();
        businessTypeFlexPanelAp.getItems().clear();
        for (Map<String, String> entity : businessList) {
            LabelAp openFieldAp =
                    RoleServiceHelper.createLabelField(entity.get("id"), entity.get("name"), getView());
            funcFlexPanelAp.getItems().add(openFieldAp);

            FieldAp businessTypeFieldAp =
                    RoleServiceHelper.createBusinessTypeCheckBoxField(entity.get("id"),
                            entity.get("name"), "business", getView());
            businessTypeFlexPanelAp.getItems().add(businessTypeFieldAp);

            FieldAp businessTypeWithValueFieldAp =
                    RoleServiceHelper.createBusinessTypeCheckBoxField(entity.get("id"),
                            entity.get("name"), "viewbubusy", getView());
            businessTypeFlexPanelAp.getItems().add(businessTypeWithValueFieldAp);

            businessMap.put(RoleServiceHelper.getBUId(entity.get("id"), 0), entity.get("name"));
        }
        this.getPageCache().put("businessMap", SerializationUtils.toJsonString(businessMap));
        this.getView().updateControlMetadata("flex_butype", businessTypeFlexPanelAp.createControl());
        this.getView().updateControlMetadata("flexpanelap_openfunc", funcFlexPanelAp.createControl());
        LOGGER.info("createPanel businessMap " + SerializationUtils.toJsonString(businessMap));
    }

    /**
     * Keeps one perm_roleperm record per role: the existing id is read, every record for the role
     * is deleted, and a new record with one roleperm entry per current permission row is saved
     * under the old id when there was one. Users of the role are then licensed for the granted app
     * entities.
     */
    protected void saveFuncPerm(String roleId, StringBuilder msg) {
        if (StringUtils.isEmpty(roleId)) {
            return;
        }

        DynamicObjectCollection rolePermDoc = QueryServiceHelper.query(BIZOBJID, "id",
                new QFilter[]{new QFilter("roleid", "=", roleId)});

        DynamicObject oldRolePermObj = null;
        if (rolePermDoc != null && rolePermDoc.size() > 0) {
            oldRolePermObj = (DynamicObject) rolePermDoc.get(0);
        }

        // 清除旧数据
        DeleteServiceHelper.delete(BIZOBJID,
                new QFilter[]{new QFilter("roleid", "=", roleId)});

        // 保存功能权限数据
        DynamicObject rolePermObj = BusinessDataServiceHelper.newDynamicObject(BIZOBJID);
        rolePermObj.set("roleid", roleId);

        DynamicObjectCollection permItemColl = rolePermObj.getDynamicObjectCollection("roleperm");
        DynamicObject permItemObj = null;
        IDataEntityType entryType = permItemColl.getDynamicObjectType();
        List<Map<String, String>> dataLists = this.userFuncPermTreeUtil.getCurPermData();
        Map<String, List<String>> appEntity = new HashMap<>(16);
        for (Map<String, String> data : dataLists) {
            permItemObj = new DynamicObject((DynamicObjectType) entryType);
            String appId = data.get("appId");
            String entityNum = data.get("entityNumber");
            permItemObj.set("bizapp", appId);
            permItemObj.set("entity", entityNum);
            permItemObj.set("permitem", data.get("permItemId"));
            permItemColl.add(permItemObj);
            // Groups entity numbers by app: rows (A, e1), (A, e2), (B, e3) give {A: [e1, e2], B:
            // [e3]}.
            appEntity.computeIfAbsent(appId, k -> new ArrayList<>(16)).add(entityNum);
        }
        if (oldRolePermObj != null) {
            String rolePermId = oldRolePermObj.getString("id");
            if (StringUtils.isNotEmpty(rolePermId)) {
                rolePermObj.set("id", rolePermId);
            }
        }
        SaveServiceHelper.save(rolePermObj.getDataEntityType(), new DynamicObject[]{rolePermObj});

        // 给现有人员增加新开通授权的菜单所属应用的许可
        List<Long> userIDs = PermCommonUtil.getUserByRole(roleId);
        // The license call is skipped when the role has no users or nothing was granted.
        if (userIDs != null && userIDs.size() > 0 && appEntity != null  && appEntity.size() > 0) {
            LicenseServiceHelper.addUsersLicGroupByBizAppAndBizObj(userIDs, appEntity);
        }
    }

    @Override
    public void entryRowClick(RowClickEvent evt) {
        this.functionFilter(evt);
    }

    /**
     * Only clicks on the businessfunentity entry are handled; the row's hrbucafunc value picks
     * which clouds the role tree shows.
     */
    private void functionFilter(RowClickEvent evt) {
        EntryGrid entryGrid = (EntryGrid) evt.getSource();
        if (entryGrid.getKey().equals("businessfunentity")) {
            int rowIndex = evt.getRow();
            DynamicObject entity = (DynamicObject) this.getModel().getEntryRowEntity("businessfunentity", rowIndex);
            String entrykey = entity.getString("lblbusinesskey");
            String hrbucafunc = entity.getString("hrbucafunc");
            this.handlerTree(entrykey, hrbucafunc);
        }

    }

    /**
     * Gets the business apps of the clicked unit function, looks up their clouds and reloads the
     * role tree from the database limited to those "<cloud>#cloud" node ids.
     */
    private void handlerTree(String entrykey, String hrbucafunc) {
        String roleId = (String) this.getView().getFormShowParameter().getCustomParam("roleId");
        List<String> businnessAppIds = RoleServiceHelper.getBusinnessAppIds(Long.parseLong(hrbucafunc));

        HRBaseServiceHelper cloudHelper = new HRBaseServiceHelper("bos_devportal_bizapp");

        DynamicObject[] queryOriginalArray = cloudHelper.queryOriginalArray("bizcloud",
                new QFilter[]{new QFilter("id", "in", businnessAppIds)});

        HashSet<String> cloudSet = new HashSet<String>(16);

        for (DynamicObject cloud : queryOriginalArray) {
            cloudSet.add(cloud.getString("bizcloud") + "#cloud");
        }
        userFuncPermTreeUtil.loadRolePermFromDB(roleId, cloudSet);
    }

    /**
     * Refills hrbulist from cached JSON. View mode reads the cache entry for hrcaId, while edit
     * mode uses the entry of the single selected unit and leaves the grid empty when none or
     * several are selected.
     */
    private void showEntryGrid(String hrcaId, String clickType) {
        int rowCount = this.getModel().getEntryRowCount("hrbulist");
        IPageCache cache = this.getPageCache();
        String buStr = cache.get(hrcaId);
        if (rowCount > 0) {
            this.getModel().deleteEntryRows("hrbulist", this.getIntArray(rowCount));
        }
        if (!HRStringUtils.equals("view", clickType)) {
            Set<String> bucafuncIdSet = RoleService.getSelectBuFunc(cache);
            if (bucafuncIdSet.size() == 1) {
                buStr = cache.get(bucafuncIdSet.iterator().next());
            }
            if (bucafuncIdSet.size() > 1) {
                return;
            }
            if (bucafuncIdSet.size() == 0) {
                return;
            }

        }
        if (HRStringUtils.isEmpty(buStr)) {
            return;
        }
        List<Map<String, Object>> hrbuList = null;
        try {
            hrbuList = (List<Map<String, Object>>) HRJSONUtils.cast(buStr, List.class);
        } catch (IOException e) {
            LOGGER.error(e);
        }
        if (CollectionUtils.isEmpty(hrbuList)) {
            return;
        }
        this.getModel().batchCreateNewEntryRow("hrbulist", hrbuList.size());
        int tag = 0;
        // Each cached map gives one row: "org" becomes the unit and "containssub" the
        // include-subunits flag.
        for (Map<String, Object> buMap : hrbuList) {
            this.getModel().setValue("hrbu", buMap.get("org"), tag);
            this.getModel().setValue("includesubbu", buMap.get("containssub"), tag);
            tag++;
        }
        this.getView().sendFormAction(this.getView());
    }

    /**
     * The lock is released only when this view holds a lock key.
     */
    @Override
    public void pageRelease(EventObject e) {
        super.pageRelease(e);
        if (HRStringUtils.isNotEmpty(RoleServiceHelper.getLockKey(this.getView()))) {
            RoleServiceHelper.removeMutexLock(getRoleId(), ENTITY_PERM_ROLE);
        }
    }

    /**
     * Two checks can each cancel the close and show a confirmation with the same callback id:
     * unsaved tree edits ask yes/no, and an incomplete unit assignment shows its text with OK.
     */
    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        IPageCache cache = this.getPageCache();
        String editStatus = RoleServiceHelper.getEditStatus(cache);
        if (!HRStringUtils.isEmpty(editStatus)) {
            ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener("continue_close",
                    this);
            this.getView().showConfirm(ResManager.loadKDString("数据已经改变，是否继续退出？",
                            "RoleFuntionAssignEdit_12", "hrmp-hbss-formplugin",
                            new Object[0]), MessageBoxOptions.YesNo,
                    confirmCallBacks);
            e.setCancel(true);
        }
        String text = RoleService.checkHrBuAssigin(cache);
        if (text.length() > 0) {
            ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener("continue_close",
                    this);
            this.getView().showConfirm(text, MessageBoxOptions.OK, confirmCallBacks);
            e.setCancel(true);
        }
    }

    /**
     * The form closes only on a Yes answer to the continue_close confirmation.
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent e) {
        String callBackId = e.getCallBackId();
        if (callBackId.equals("continue_close")) {
            if (e.getResult() == MessageBoxResult.Yes) {
                PermFormCommonUtil.closeClientForm(this.getView());
            }
        }
    }
}
