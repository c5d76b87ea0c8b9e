/*
 * Backs an HR role-assignment form where role members, business units per business function,
 * administrative orgs and employee groups are chosen and then written as user-role rows.
 * initialize resolves the control type and its entity number into the page cache, and
 * beforeBindData sets editability from the "option" custom parameter. Toolbar buttons and the add
 * image open modal list pickers whose CloseCallBack action id is the picked entity name;
 * closedCallBack routes the returned keys by that id into entry rows or the member panel. Chosen
 * members live in the page cache as a map from permission-file id to user id and are redrawn
 * through updateControlMetadata. handleBosData deletes non-manual user-role rows and inserts new
 * ones in one transaction, then invalidates permission caches.
 */
package kd.hr.hbss.formplugin.web.perm.role;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.BooleanProp;
import kd.bos.form.CloseCallBack;
import kd.bos.form.IFormView;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Image;
import kd.bos.form.control.Toolbar;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.events.LoadCustomControlMetasArgs;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.form.Border;
import kd.bos.metadata.form.Margin;
import kd.bos.metadata.form.Style;
import kd.bos.metadata.form.container.FlexPanelAp;
import kd.bos.metadata.form.control.FieldAp;
import kd.bos.metadata.form.control.ImageAp;
import kd.bos.metadata.form.control.LabelAp;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.cache.DataPermissionCache;
import kd.bos.permission.cache.FieldPermissionCache;
import kd.bos.permission.cache.OperationRuleObjCache;
import kd.bos.permission.cache.UserAppCache;
import kd.bos.permission.cache.UserHasPermDimObjCache;
import kd.bos.permission.cache.UserHasPermOrgCache;
import kd.bos.permission.cache.UserMenuCache;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.license.LicenseServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.cache.HRPageCache;
import kd.hr.hbp.common.customControl.CustomImageAp;
import kd.hr.hbp.common.util.HRImageUrlUtil;
import kd.hr.hbp.common.util.HRJSONUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDynamicFormBasePlugin;
import kd.hr.hbss.bussiness.service.perm.RoleService;
import kd.hr.hbss.bussiness.servicehelper.perm.RoleServiceHelper;

public class HRAssignRolePlugin extends HRDynamicFormBasePlugin {

    private static final String ICON_ADD = "/icons/pc/other/add_32_32.png";
    private static final String FIELD_USER = "user";
    private static final String ENTITY_PERM_USERROLE = "perm_userrole";
    private static final String PANEL_FLEXPANELCUSTOMDATA = "flexpanelcustomdata";
    private static final String FIELD_PROPERTY = "property";
    private static final String OPTION_NEWMEMBER = "newmember";
    private static final String OPTION_VIEWDETAIL = "viewdetail";
    private static final String OPTION_SETTING = "setting";
    private static final String KEY_PERMFILE_MAP = "permfileMap";
    private static final String FIELD_EMPGRP = "empgrp";
    private static final String EMPGRP_ENTRYENTITY = "empgrpentryentity";
    private static final String ENTITY_ADMINORG = "hbss_adminorg";
    private static final String ENTITY_BOS_ORG = "bos_org";
    /**
     * Used both as the picker entity and as the CloseCallBack action id that handleReturnData
     * matches to reach handleUserf7.
     */
    private static final String ENTITY_USERPERMFILE = "hbss_userpermfile";
    /**
     * Key of the clickable add image; onGetControl, click and addHeadImageApOne all branch on this
     * key.
     */
    private static final String SELECTOR_ID = "selector";
    private static final String PROPERTY_INCLUDESUBORG = "includesuborg";
    private static final String PAGE_HBSS_EMPGROUP = "hbss_empgroup";
    private static final String ENTRYENTITY_ORG = "orgentryentity";
	
    protected static final String PROPERTY_CONTAINSSUB = "containssub";
    private static final String PROPERTY_ORG = "org";
    protected static final String PROPERTY_ROLE = "role";
    private static final String PROPERTY_HRBU = "hrbu";
    protected static final String ENTRYENTITY_HRBU = "hrbuentryentity";
    protected static final String PAGE_HBSS_HRBU = "hbss_rolebu";
    private static final String BAR_SAVE = "bar_save";
    private static final String BAR_MODIFY = "bar_modify";
    private static final String BAR_ADD_HRBU = "bar_addhrbu";
    private static final String BAR_DEL_HRBU = "bar_delhrbu";
    /**
     * The three FLAG_DEL_* fields are model fields that setDelFlag sets to "1" once a delete has
     * run on the matching entry, and getDelFlag reads back.
     */
    protected static final String FLAG_DEL_HRBU = "flaghrbudel";
    protected static final String FLAG_DEL_ORG = "flagorgdel";
    protected static final String FLAG_DEL_EMPGRP = "flagempgrpdel";
    private static final String BAR_ADD_ORG = "bar_addorg";
    private static final String BAR_DEL_ORG = "bar_delorg";
    private static final String BAR_ADD_EMPGRP = "bar_addempgrp";
    private static final String BAR_DEL_EMPGRP = "bar_delempgrp";
    private static final String EMPTY_STR = "";
    private static final String TB_MAIN = "tb_main";
    private static final String TB_HRBU = "tb_hrbu";
    private static final String TB_ORG = "tb_org";
    private static final String TB_EMPGRP = "tb_empgrp";
    protected static final String CB_PROPERTY = "property";
    /**
     * Control-type entity, queried by number to get its business-object id and by business-object
     * id to get its number.
     */
    private static final String MAIN_ENTITY_TYPE = "perm_ctrltype";
    private static final String PROP_BIZOBJID = "bizobjectid";
    /**
     * Prefix kept for custom business types; no shown method reads it.
     */
    protected static final String CUST_BUSINESSTYPE_PREFIX = "custbusiness";

    protected boolean dimObjInLeft = true;
    protected boolean isOrgDimType = true;

    /**
     * 记录当前权限类型：组织、仓库，关联模型数据、属性数据等
     */
    private String curCtrlType = null;
    /**
     * Business-object id of the current control type, filled in initialize; handleBosData and save
     * use it as the "dimtype" value when deleting and writing user-role rows.
     */
    private String curCtrlTypeEntNum = null;

    private static final Log LOGGER = LogFactory.getLog(HRAssignRolePlugin.class);

    /**
     * Dispatches on the changed field: the role property redraws the custom panel and sync switch,
     * includesuborg records the changed org ids, and cbsyndata loads or removes default data.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String fieldKey = e.getProperty().getName();
        switch (fieldKey) {
            case CB_PROPERTY:
                setRoleProperty();
                break;
            case PROPERTY_INCLUDESUBORG:
                setIncludeSubOrg(e);
                break;
            case "cbsyndata":
                getParentDefData();
                break;
            default:
                break;
        }
    }

    /**
     * Reads the role property and passes it on, so the custom-data panel and the sync switch
     * always follow the current value.
     */
    private void setRoleProperty() {
        String property = (String)getModel().getValue(CB_PROPERTY);
        setCustomPanel(property);
        setDefDataSwitcher(property);
    }

    /**
     * Collects the org ids of every row whose includesuborg flag changed into the "changedData"
     * page-cache entry, adding to ids gathered by earlier changes.
     */
    private void setIncludeSubOrg(PropertyChangedArgs e) {
        Set<Object> tempSet = null;
        // 获取缓存数据
        HRPageCache cache = new HRPageCache(this.getView());
        // Null when nothing was cached yet; a new set sized to this change batch is created in
        // that case.
        tempSet = cache.get("changedData", Set.class);
        ChangeData[] dataSet = e.getChangeSet();

        if(Objects.isNull(tempSet)) {
            tempSet = Sets.newHashSetWithExpectedSize(dataSet.length);
        }

        for(ChangeData changeData : dataSet) {
            DynamicObject changeOrg = changeData.getDataEntity();
            // Only the org id of each changed row is kept; the set drops repeats, so toggling the
            // same org twice stores it once.
            tempSet.add(changeOrg.getLong("org.id"));
        }

        try {
            // Stored as a JSON string so the HRPageCache read above can turn it back into a set; a
            // serialization failure is only logged and leaves the previous cache value.
            this.getPageCache().put("changedData", HRJSONUtils.toString(tempSet));
        } catch (IOException ex) {
            LOGGER.error(ResManager.loadKDString("缓存获取失败：", "HRAssignRolePlugin_0", "hrmp-hbss-formplugin") + ex);
        }
    }

    /**
     * A true cbsyndata value calls getDefData and false calls removeDefData; both have empty
     * bodies in this class.
     */
    private void getParentDefData() {
        Boolean sync = getModel().getDataEntity().getBoolean("cbsyndata");
        if(sync) {
            getDefData();
        } else {
            removeDefData();
        }
    }

    protected void removeDefData() {}

    protected void getDefData() {}

    /**
     * Acts only when the form was opened with option "newmember"; for other options the sync panel
     * keeps whatever visibility beforeBindData gave it.
     */
    private void setDefDataSwitcher(String property) {
        Map<String, Object> params = getView().getFormShowParameter().getCustomParams();
        Object option = params.get("option");
        if(Objects.nonNull(option) && HRStringUtils.equals(option.toString(), OPTION_NEWMEMBER)) {
            if(HRStringUtils.equals(property, "1")) {
                // 仅当系统管理类角色才显示该开关
                getView().setVisible(Boolean.TRUE, new String[] {"flexsync"});
            } else {
                getView().setVisible(Boolean.FALSE, new String[] {"flexsync"});
            }
        }
    }

    /**
     * The four toolbars must be registered here, otherwise beforeItemClick and itemClick never
     * receive their button clicks.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // 主操作工具栏
        Toolbar mainToolBar = this.getControl("tb_main");
        mainToolBar.addItemClickListener(this);
        // 业务单元工具栏添加事件监听
        Toolbar hrbuToolBar = this.getControl(TB_HRBU);
        hrbuToolBar.addItemClickListener(this);
        // 行政组织工具栏添加事件监听
        Toolbar orgToolBar = this.getControl(TB_ORG);
        orgToolBar.addItemClickListener(this);
        // 员工组工具栏添加事件监听
        Toolbar empgrpToolBar = this.getControl(TB_EMPGRP);
        empgrpToolBar.addItemClickListener(this);
    }
	
    /**
     * Cancels the three delete buttons when their grid has no selected row, so itemClick never
     * runs a delete or sets a delete flag with an empty selection.
     */
    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        String itemKey = evt.getItemKey();
        boolean ifNeedCancel = false;
        EntryGrid eg = null;
        switch (itemKey) {
            case BAR_DEL_HRBU:
                eg = this.getControl(ENTRYENTITY_HRBU);
                // For example, pressing bar_delhrbu with zero rows ticked in hrbuentryentity shows
                // a tip and cancels the click.
                ifNeedCancel = isNoOneSelected(eg);
                break;
            case BAR_DEL_ORG:
                eg = this.getControl(ENTRYENTITY_ORG);
                ifNeedCancel = isNoOneSelected(eg);
                break;
            case BAR_DEL_EMPGRP:
                eg = this.getControl(EMPGRP_ENTRYENTITY);
                ifNeedCancel = isNoOneSelected(eg);
                break;
            default:
                break;
        }
        if(ifNeedCancel) {
            evt.setCancel(true);
        }
    }

    /**
     * Returns true, after showing a tip, only when the grid reports zero selected rows.
     */
    private boolean isNoOneSelected(EntryGrid eg) {
        boolean ifNeedCancel = false;
        int[] selectedRows = eg.getSelectRows();
        if (selectedRows.length == 0) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择要执行的数据", "HRAssignRolePlugin_7", "hrmp-hbss-formplugin"));
            ifNeedCancel = true;
        }
        return ifNeedCancel;
    }

    /**
     * Routes toolbar buttons; the delete branches order their steps differently, with the HRBU
     * flag set before its rows are removed and its cache rebuilt, while the org and group flags
     * are set after the selection is cleared.
     */
    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String key = evt.getItemKey();
        switch(key) {
            case BAR_SAVE:
                save();
                break;
            case BAR_DEL_HRBU:
                setDelFlag(FLAG_DEL_HRBU);
                delHrbuData();
                // Runs after the rows are deleted so the rebuilt business-unit cache reflects the
                // remaining rows.
                clearCache();
                break;
            case BAR_DEL_ORG:
                delOrgData();
                setDelFlag(FLAG_DEL_ORG);
                break;
            case BAR_DEL_EMPGRP:
                delEmpgrpData();
                setDelFlag(FLAG_DEL_EMPGRP);
                break;
            case BAR_MODIFY:
                setEditable(true);
                break;
            case BAR_ADD_HRBU:
                showHrbuF7Form();
                break;
            case BAR_ADD_ORG:
                showOrgF7Form();
                break;
            case BAR_ADD_EMPGRP:
                showEmpgrpF7Form();
                break;
            default:
                break;
        }
    }

    /**
     * Excludes groups already present in the entry with a not_in filter; with no rows the filter
     * stays null and the picker lists every group.
     */
    protected void showEmpgrpF7Form() {
        DynamicObjectCollection empgrpColl = this.getModel().getEntryEntity(EMPGRP_ENTRYENTITY);
        List<Long> empgrpFilter = Lists.newArrayListWithExpectedSize(empgrpColl.size());
        empgrpColl.forEach(row -> {
            empgrpFilter.add(row.getLong("empgrp.id"));
        });
        QFilter filter = null;
        if ( empgrpFilter.size() > 0) {
            filter = new QFilter("id", QCP.not_in, empgrpFilter);
        }
        showF7Form(filter, PAGE_HBSS_EMPGROUP, true);        
    }

    /**
     * Same exclusion as for employee groups, applied to admin orgs already in orgentryentity.
     */
    protected void showOrgF7Form() {
        DynamicObjectCollection orgColl = this.getModel().getEntryEntity(ENTRYENTITY_ORG);
        List<Long> orgFilter = Lists.newArrayListWithExpectedSize(orgColl.size());
        orgColl.forEach(row -> {
            orgFilter.add(row.getLong("org.id"));
        });
        QFilter filter = null;
        if ( orgFilter.size() > 0) {
            filter = new QFilter("id", QCP.not_in, orgFilter);
        }
        showF7Form(filter, ENTITY_ADMINORG, true);
    }

    /**
     * Needs a business function chosen first: "hr.businessType" in the page cache holds its id,
     * and enableEditBusiLable and createHRAllBusinessCheckBox remove it, which brings back the
     * prompt.
     */
    protected void showHrbuF7Form() {
        String hrcaId = this.getPageCache().get("hr.businessType");
        if (HRStringUtils.isEmpty(hrcaId)) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择业务职能，再选择业务单元。",
                    "HRAssignRolePlugin_1", "hrmp-hbss-formplugin"));
            return;
        }

        DynamicObjectCollection hrbuColl = this.getModel().getEntryEntity(ENTRYENTITY_HRBU);
        List<Long> hrbuFilter = Lists.newArrayListWithExpectedSize(hrbuColl.size());
        hrbuColl.forEach(row -> {
            hrbuFilter.add(row.getLong("hrbu.id"));
        });
        // Units already in the grid are left out by the filter and are also passed below as
        // preselected rows.
        QFilter filter = null;
        if ( hrbuFilter.size() > 0) {
            filter = new QFilter("id", QCP.not_in, hrbuFilter);
        }

        String buNumber = EMPTY_STR;
        if (HRStringUtils.isNotEmpty(hrcaId)) {
            // Looks up the business-function record whose id RoleServiceHelper.getBUId derives
            // from the cached id, to get the number passed as the picker's view-scheme parameter.
            HRBaseServiceHelper hrBucaHelper = new HRBaseServiceHelper("hbss_hrbuca");
            QFilter qFilter = new QFilter("id", QCP.equals, RoleServiceHelper.getBUId(hrcaId, 1));
            DynamicObject hrbucaDys = hrBucaHelper.queryOne("number", new QFilter[] {qFilter});
            // A missing record yields an empty number rather than stopping the picker.
            buNumber = hrbucaDys == null ? EMPTY_STR : hrbucaDys.getString("number");
        }
        showF7Form(filter, ENTITY_BOS_ORG, true, hrbuFilter.toArray(new Long[0]), buNumber);
    }

    protected void setDelFlag(String key) {
        this.getModel().setValue(key, "1");

    }

    /**
     * Deletes exactly the selected HRBU rows; selecting index -1 then clears the grid's selection.
     */
    private void delHrbuData() {
        EntryGrid hrbuList = this.getControl(ENTRYENTITY_HRBU);
        int[] rows = hrbuList.getSelectRows();
        getModel().deleteEntryRows(ENTRYENTITY_HRBU, rows);
        hrbuList.selectRows(-1);    // 取消所选

    }

    /**
     * Only clears the org grid's selection; the row data is not changed by this method.
     */
    private void delOrgData() {
        EntryGrid orgList = this.getControl(ENTRYENTITY_ORG);
        orgList.selectRows(-1);

    }

    private void delEmpgrpData() {
        EntryGrid empgrpList = this.getControl(EMPGRP_ENTRYENTITY);
        empgrpList.selectRows(-1);

    }

    /**
     * For each business function id RoleService returns from the page cache, hands the model, page
     * cache and HRBU entry key to RoleServiceHelper.putHrMenberBuCache.
     */
    private void clearCache() {
        Set<String> selectBuFunc = RoleService.getSelectBuFunc(this.getPageCache());
        for (String buid : selectBuFunc) {
            RoleServiceHelper.putHrMenberBuCache(this.getModel(), this.getPageCache(), ENTRYENTITY_HRBU, buid);
        }
    }

    /**
     * Returns the flag value, or an empty string when the field is null; the cast assumes the
     * field holds a string.
     */
    protected String getDelFlag(String key) {
        Object flag = getModel().getValue(key);
        return Objects.nonNull(flag) ? (String)flag : EMPTY_STR;
    }
    
    /**
     * Resolves the control type's business-object id in three steps, page cache, then the custom
     * parameter, then a perm_ctrltype query by number, and caches whatever it finds.
     */
    protected String getCtrlTypeEntityNum() {
        // 从缓存中读取
        String ctrlTypeEntNum = getPageCache().get("FormShowParam_CtrlType_EntityNum");
        if(HRStringUtils.isNotEmpty(ctrlTypeEntNum)) {
            return ctrlTypeEntNum;
        } 
        
        // 上下文中获取
        ctrlTypeEntNum = (String)getView().getFormShowParameter().getCustomParam("FormShowParam_CtrlType_EntityNum");
        if(HRStringUtils.isNotEmpty(ctrlTypeEntNum)) {
            getPageCache().put("FormShowParam_CtrlType_EntityNum", ctrlTypeEntNum);
            return ctrlTypeEntNum;
        } 
        
        // 查询获取
        DynamicObject curCtrlTypeObj = BusinessDataServiceHelper.loadSingleFromCache(MAIN_ENTITY_TYPE, PROP_BIZOBJID+".id",
                new QFilter[] {new QFilter("number", QCP.equals, curCtrlType)});
        ctrlTypeEntNum = curCtrlTypeObj.getString(PROP_BIZOBJID+".id");
            
        getPageCache().put("FormShowParam_CtrlType_EntityNum", ctrlTypeEntNum);
        return ctrlTypeEntNum;
    }

    /**
     * Resolves the control-type number from the page cache, else from the custom parameter, which
     * carries a business-object id and is mapped to the matching perm_ctrltype number.
     */
    protected String getCtrlType() {
        // 从缓存中读取
        String ctrlType = getPageCache().get("FormShowParam_dimension");
        if(HRStringUtils.isNotEmpty(ctrlType))  {
            return ctrlType;
        }
        
        // 上下文中获取
        ctrlType = (String)getView().getFormShowParameter().getCustomParam("FormShowParam_dimension");
        if (HRStringUtils.isEmpty(ctrlType)) {
            // With no parameter the organisation dimension "DIM_ORG" is used.
            ctrlType = "DIM_ORG";// 默认值为组织维度
        } else {
            // 参数传递的是id，还需要转换为number
            DynamicObject curCtryTypeObj = BusinessDataServiceHelper.loadSingleFromCache(MAIN_ENTITY_TYPE, "number",
                    new QFilter[] { new QFilter(PROP_BIZOBJID, QCP.equals, ctrlType) });
            // When no perm_ctrltype matches, the raw parameter value is kept and cached as the
            // type.
            if ( Objects.nonNull(curCtryTypeObj)) {
                ctrlType = curCtryTypeObj.getString("number");                
            }
        }
        // Cached even when it came from the default, so later calls skip the lookup.
        getPageCache().put("FormShowParam_dimension", ctrlType);
        return ctrlType;
    }

    protected String getRoleId() {
        return (String)this.getView().getFormShowParameter().getCustomParam("roleId");
    }

    /**
     * A missing "editEnable" parameter counts as true, so toolbars follow the edit state unless
     * the opener turns editing off.
     */
    private boolean getEditEnable() {
        Object editEnable = this.getView().getFormShowParameter().getCustomParams().get("editEnable");
        return Objects.isNull(editEnable) ? true : (boolean)editEnable;
    }
    
    protected void save() {

    }
    
    protected void saveEmpgrp(String roleId, String roleProperty) {

    }

    protected void saveHrorg(String roleId, String roleProperty) {

    }

    /**
     * Replaces the role's non-manual user-role rows for the given users and current dimension in
     * one transaction: matching rows are deleted first, then one row per business unit and user is
     * inserted.
     */
    protected void handleBosData(String roleId, List<Map<String, Object>> hrbuList, Set<Long> allUserIds) {
        try(TXHandle txHandle = TX.required()) {
            // 删除非手工分配的数据
            QFilter[] delQFilters = {new QFilter("dimtype", QCP.equals, this.curCtrlTypeEntNum),
                    new QFilter("role", QCP.equals, roleId),
                    new QFilter("source", "<>", "3"), // 非手工分配
                    new QFilter("user", QCP.in, allUserIds)};
            // The inner catch marks the transaction for rollback and rethrows, so the outer catch
            // logs the error and shows the failure notice instead of the success path.
            try {
                // Deleting before inserting means rows written by an earlier save are replaced
                // rather than duplicated.
                doClear(delQFilters);
                // 保存HRBU视图数据
                save(roleId, hrbuList, allUserIds);
            } catch (Exception ex) {
                txHandle.markRollback();
                throw ex;
            }
            // 设置界面数据未变更
            this.getModel().setDataChanged(false);
            // 清除暂存的修改数据
            getPageCache().remove("pgCache_custom_dataChanged");
            this.getView().showSuccessNotification(ResManager.loadKDString("保存成功", "HRAssignRolePlugin_2", "hrmp-hbss-formplugin"), 3000);
        } catch (Exception ex) {
            LOGGER.error(ex);
            this.getView().showErrorNotification(ResManager.loadKDString("保存失败", "HRAssignRolePlugin_3", "hrmp-hbss-formplugin"));
        }

    }

    /**
     * Loads the rows the filters will delete to learn the affected users and dimension objects,
     * refreshes their caches, then deletes by the same filters.
     */
    protected void doClear(QFilter[] delQFilters) {
        DynamicObject[] arrDObj = BusinessDataServiceHelper.load(ENTITY_PERM_USERROLE,
                "org_id,user.id", delQFilters);
        // With no matching rows the cache step is skipped but the delete still runs.
        if (arrDObj != null && arrDObj.length > 0) {
            List<Long> forDelUserIds = Lists.newArrayListWithExpectedSize(arrDObj.length);   // 删除前，需要刷新的人员列表
            Set<Long> forDelDimObjIds = Sets.newHashSetWithExpectedSize(arrDObj.length);  // 删除前，需要刷新的组织ID列表
            for (DynamicObject dObj : arrDObj) {
                Long dimObjId = dObj.getLong("org_id");
                Long userId = dObj.getLong("user.id");
                forDelUserIds.add(userId);
                forDelDimObjIds.add(dimObjId);
            }
            // The list may hold a user several times, once per row; a set removes the repeats for
            // reloadUserRoleCache, which has an empty body here.
            reloadUserRoleCache(new HashSet<>(forDelUserIds), forDelDimObjIds);

            //清空用户相关缓存数据
            UserHasPermOrgCache.clearUserLoginDefaultOrgs(forDelUserIds);
            UserHasPermDimObjCache.removeCache(forDelUserIds);
            UserAppCache.removeCache(forDelUserIds);
            // The menu cache is cleared for all users, not just the affected ones.
            UserMenuCache.removeUserMenuAllCache();
        }
        DeleteServiceHelper.delete(ENTITY_PERM_USERROLE, delQFilters);

    }
    
    /**
     * Writes the cross product of distinct business units and users: for example 2 units and 3
     * users give 6 perm_userrole rows, each with source "2" and the current dimension type.
     */
    protected void save(String roleId, List<Map<String, Object>> hrbuList, Set<Long> allUserIds) {
        // hrbuList中URM机构相同的，URM机构唯一，只保留下包含子级的URM机构数据
        Map<String, Map<String, Object>> hrbus = extractHrbu(hrbuList);
        // 保存
        List<DynamicObject> saveObjs = Lists.newArrayListWithExpectedSize(allUserIds.size());
        HRBaseServiceHelper userRoleHelper = new HRBaseServiceHelper(ENTITY_PERM_USERROLE);
        // The empty object is built only to obtain the row type used for each new object.
        DynamicObject tempObj = userRoleHelper.generateEmptyDynamicObject();
        DynamicObjectType objType = tempObj.getDynamicObjectType(); 
        for (Map.Entry<String, Map<String, Object>> entry : hrbus.entrySet()) {
            Map<String, Object> tempMap = entry.getValue();
            String orgId = tempMap.get(PROPERTY_ORG).toString(); 
            Object includesubhrbu = tempMap.get(PROPERTY_CONTAINSSUB);
            for (Long userId : allUserIds) {
                DynamicObject saveObj = new DynamicObject(objType);
                saveObj.set(FIELD_USER, userId);
                saveObj.set("org", orgId);
                saveObj.set("role", roleId);
                saveObj.set("includesuborg", includesubhrbu);
                saveObj.set("source", "2"); // 1=数据授权，2=业务单元
                saveObj.set("dimtype", this.curCtrlTypeEntNum);
                saveObjs.add(saveObj);
            }
        }
        // 批量保存
        if (saveObjs == null || saveObjs.size() == 0) {
            return;
        }

        userRoleHelper.save(saveObjs.toArray(new DynamicObject[0]));

        //清空相关缓存数据
        FieldPermissionCache.removeAllCache();
        DataPermissionCache.removeAllCache();//清空字段、数据、操作权限
        OperationRuleObjCache.removeAllCache();

        Set<String> roleIds = new HashSet<>(1);
        roleIds.add(roleId);
        // Gets the apps and entities granted by this role and adds every saved user to the
        // matching license groups.
        Map<String, List<String>> appEntity = PermissionServiceHelper.getAppEntityByRoleSet(roleIds);
        LicenseServiceHelper.addUsersLicGroupByBizAppAndBizObj(new ArrayList<>(allUserIds), appEntity); // 增加授权
    }

    /**
     * Keeps one map per org id; a later map replaces an earlier one unless the earlier one has
     * containssub "1".
     */
    protected Map<String, Map<String, Object>> extractHrbu(List<Map<String, Object>> hrbuList) {
        Map<String, Map<String, Object>> tempMap = Maps.newHashMapWithExpectedSize(hrbuList.size());
        for (Map<String, Object> map : hrbuList) {
            String orgId = map.get(PROPERTY_ORG).toString(); 
            // For example A(containssub 0) then A(1) keeps the second, A(1) then A(0) keeps the
            // first, and A(0) then A(0) keeps the last.
            Map<String, Object> object = tempMap.get(orgId);
            if (Objects.nonNull(object)) {
                String containsub = object.get(PROPERTY_CONTAINSSUB).toString();
                // 保留包含子级的URM组织裁剪的业务单元数据
                if (HRStringUtils.equals(containsub, "1")) {
                    continue;
                }
            }
            tempMap.put(map.get(PROPERTY_ORG).toString(), map);
        }
        return tempMap;
    }

    protected void reloadUserRoleCache(Set<Long> userIds, Set<Long> dimObjIds) {
    }
    
    /**
     * A click on the add image opens a multi-select permission-file picker; getPermfileFilter
     * returns null here, so showF7Form applies no filter.
     */
    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control source = (Control)evt.getSource();
        String key = source.getKey();
        switch(key) {
            case SELECTOR_ID:
                QFilter filter = getPermfileFilter();
                Map<String, Object> params = Maps.newHashMapWithExpectedSize(4);
                params.put("qFilter", filter);
                params.put("entityName", ENTITY_USERPERMFILE);
                params.put("isMultiSelect", Boolean.TRUE);
                params.put("caption", ResManager.loadKDString("请选择角色成员", "HRAssignRolePlugin_4", "hrmp-hbss-formplugin"));
                showF7Form(params);
                break;
            default:
                break;
        }
    }

    /**
     * Returns true when no map's org equals buId; for example, with orgs "10" and "20", buId "20"
     * gives false and "30" gives true.
     */
    protected boolean checkDulBu(List<Map<String, Object>> hrbuList, String buId) {
        return hrbuList.stream().filter(e -> e.get(PROPERTY_ORG).toString().equals(buId)).count() == 0;
    }

    /**
     * The property is marked dbIgnore, so its value is not stored with the entity.
     */
    protected BooleanProp getBooleanProp(String displayName, String apKey) {
        BooleanProp booleanProp = new BooleanProp();
        booleanProp.setName(apKey);
        booleanProp.setDisplayName(new LocaleString(displayName));
        booleanProp.setDbIgnore(true);
        return booleanProp;
    }

    /**
     * Clears the chosen business type, then builds the checkbox panel from "businessList" in this
     * page's cache, falling back to the parent page's cache and copying it down.
     */
    protected void createHRAllBusinessCheckBox() {
        getPageCache().remove("hr.businessType");

        // 先从分配角色界面读取，没有再从标准角色列表界面读取缓存
        HRPageCache cache = new HRPageCache(this.getView());
        List<Map<String, String>> businessList = cache.get("businessList", List.class);

        if (CollectionUtils.isEmpty(businessList)) {
            HRPageCache parentCache = getParentCache(); 
            // Without a parent view the method returns here, so neither the panel nor the
            // hrbucaIdMap cache is built.
            if(Objects.isNull(parentCache)) {
                return;
            }
            businessList = parentCache.get("businessList", List.class);
            if (!CollectionUtils.isEmpty(businessList)) {
                cache.put("businessList", businessList);
            }
        }
        // A null list still rebuilds the panel, empty.
        createPanel(Objects.isNull(businessList) ? Collections.emptyList() : businessList);

        // 缓存业务职能映射
        Map<String, String> hrbucaIdMap = RoleService.queryHrBuca();
        // The business-function map is cached as a JSON string.
        getPageCache().put("hrbucaIdMap", SerializationUtils.toJsonString(hrbucaIdMap));
    }

    /**
     * Empties flex_butype, then adds two checkboxes per business function, one with prefix
     * "business" and one with "viewbubusy"; enableEditBusiLable toggles them by those prefixes
     * plus the id.
     */
    private void createPanel(List<Map<String, String>> businessList) {
        FlexPanelAp businessTypeFlexPanelAp = createRowFlexPanelAp("flex_butype", 0);
        businessTypeFlexPanelAp.getItems().clear();
        for (Map<String, String> entity : businessList) {
            FieldAp businessTypeFieldAp = RoleServiceHelper.createBusinessTypeCheckBoxField(entity.get("id"), entity.get("name"), "business", this.getView());
            businessTypeFlexPanelAp.getItems().add(businessTypeFieldAp);

            FieldAp businessTypeWithValueFieldAp = RoleServiceHelper.createBusinessTypeCheckBoxField(entity.get("id"), entity.get("name"), "viewbubusy", this.getView());
            businessTypeFlexPanelAp.getItems().add(businessTypeWithValueFieldAp);
        }
        // Pushes the rebuilt metadata to the client, replacing the panel's previous items.
        getView().updateControlMetadata("flex_butype", businessTypeFlexPanelAp.createControl());
    }

    protected QFilter getPermfileFilter() {
        return null;
    }
    
    /**
     * Supplies an Image control for the selector key with this plugin as click listener, so a
     * click on the add image reaches click().
     */
    @Override
    public void onGetControl(OnGetControlArgs e) {
        String key = e.getKey();
        switch (key) {
            case SELECTOR_ID:
                Image image = new Image();
                image.setKey(SELECTOR_ID);
                image.setView(this.getView());
                image.addClickListener(this);
                e.setControl(image);
                break;
            default:
                break;
        }
    }

    /**
     * Opens a modal, multi-select-capable list with the title shown, preselects the given ids and
     * adds the organisation function and view-scheme parameters; the entity name is the close
     * action id.
     */
    protected void showF7Form(QFilter qFilter, String entityName, boolean isMultiSelect, Long[] selectRows, String hrcaNumber) {
        ListShowParameter fsp = ShowFormHelper.createShowListForm(entityName, true, 0, true);
        fsp.setCloseCallBack(new CloseCallBack(this, entityName));
        fsp.getOpenStyle().setShowType(ShowType.Modal);
        if (Objects.nonNull(selectRows) && selectRows.length > 0) {
            // Preselection is skipped when the array is null or empty.
            fsp.setSelectedRows(selectRows); // 反选已选业务单元
        }
        fsp.setMultiSelect(isMultiSelect);
        fsp.getListFilterParameter().setFilter(qFilter);
        fsp.setShowTitle(true);
        // 适用业务场景及视图方案(组织架构功能编码)
        fsp.setCustomParam("orgFuncId", "11");
        fsp.setCustomParam("orgViewSchemeNumber", hrcaNumber);

        fsp.setHasRight(true);
        fsp.setCloseCallBack(new CloseCallBack(this, entityName));
        getView().showForm(fsp);
    }

    /**
     * Delegates through a parameter map with no caption; the map-based overload hides the title.
     */
    protected void showF7Form(QFilter qFilter, String entityName, boolean isMultiSelect) {
        Map<String, Object> params = Maps.newHashMapWithExpectedSize(3);
        params.put("qFilter", qFilter);
        params.put("entityName", entityName);
        params.put("isMultiSelect", isMultiSelect);
        showF7Form(params);
    }

    /**
     * The entity name is required and an empty one stops with a message; multi-select, filter and
     * caption are applied only when present in the map.
     */
    protected void showF7Form(Map<String, Object> params) {
        String entityName = params.get("entityName").toString();
        if (HRStringUtils.isEmpty(entityName)) {
            this.getView().showMessage(ResManager.loadKDString("实体名称未定义，请联系管理员！", "HRAssignRolePlugin_5", "hrmp-hbss-formplugin"));
            return;
        }
        ListShowParameter fsp = ShowFormHelper.createShowListForm(entityName, true, 0, true);
        fsp.setCloseCallBack(new CloseCallBack(this, entityName));
        fsp.getOpenStyle().setShowType(ShowType.Modal);

        Object isMultiSelect = params.get("isMultiSelect");
        if(Objects.nonNull(isMultiSelect)) {
            fsp.setMultiSelect((boolean)isMultiSelect);
        }
        Object qFilter = params.get("qFilter");
        // A null filter leaves the list unfiltered, which the exclusion builders rely on when
        // their entry is empty.
        if(Objects.nonNull(qFilter)) {
            fsp.getListFilterParameter().setFilter((QFilter)qFilter);
        }

        fsp.setShowTitle(false);
        fsp.setHasRight(true);
        Object caption = params.get("caption");
        if(Objects.nonNull(caption)) {
            fsp.setCaption(caption.toString());
        }
        fsp.setCloseCallBack(new CloseCallBack(this, entityName));
        getView().showForm(fsp);
    }

    /**
     * Registers flexselectedstaff from an empty row panel at load time; later
     * updateControlMetadata calls fill it with members.
     */
    @Override
    public void loadCustomControlMetas(LoadCustomControlMetasArgs e) {
        super.loadCustomControlMetas(e);

        FlexPanelAp headAp = createRowFlexPanelAp("flexselectedstaff", 1);
        Map<String, Object> mapHead = new HashMap<>(16);
        mapHead.put("id", "flexselectedstaff");
        mapHead.put("items", headAp.createControl().get("items"));
        e.getItems().add(mapHead);
    }

    /**
     * Builds the member panel: in "newmember" mode it starts with the add button, otherwise the
     * tip title is hidden, then one tile per permission file is added.
     */
    protected FlexPanelAp createSelectedStaffPanelAp(DynamicObject[] selectedRowIds) {

        FlexPanelAp selectedStaffFlexAp = createRowFlexPanelAp("flexselectedstaff", 1);
        // 已经选择的员工列表
        String option = (String)getView().getFormShowParameter().getCustomParam("option");
        if(HRStringUtils.equals(OPTION_NEWMEMBER, option)) {
            //添加添加员工按钮
            selectedStaffFlexAp.getItems().add(addSelectAp());
        } else {
            //隐藏tips标题
            getView().setVisible(Boolean.FALSE, new String[] {"title"});
        }
        for (int i = 0; i < selectedRowIds.length; i++) {
        	// Each tile is keyed by the permission-file id and shows the linked user's name and
        	// picture.
        	FlexPanelAp oneSelectedStaffAp = addOneSelectedStaffAp(selectedRowIds[i].getString("user.name"),
                    selectedRowIds[i].getString("user.picturefield"), selectedRowIds[i].getString("id"), option);
        	selectedStaffFlexAp.getItems().add(oneSelectedStaffAp);
        }


        return selectedStaffFlexAp;
    }

    /**
     * Builds a clickable right-aligned label underlined by a bottom border in the text colour; for
     * colour c the border string is "1px_solid_" followed by c.
     */
    protected LabelAp addClickLabelAp(String labelId,String labelname,String color) {
        LabelAp labelAp = new LabelAp();
        labelAp.setId(labelId);
        labelAp.setKey(labelId);
        labelAp.setName(new LocaleString(labelname));
        //可以单击
        labelAp.setClickable(true);
        //字体颜色
        labelAp.setForeColor(color);
        //字体大小
        labelAp.setFontSize(12);
        //float right
        labelAp.setAlignSelf("flex-end");
        Style style = new Style();
        Margin margin = new Margin();
        margin.setLeft("20px");
        Border border = new Border();
        String borderStyle = "1px_solid_"+color;
        border.setBottom(borderStyle);
        style.setMargin(margin);
        style.setBorder(border);
        labelAp.setStyle(style);

        return labelAp;

    }

    /**
     * 添加分配后的员工面板
     * @param name 姓名
     * @param image 图片
     * @param userId 人员权限档案id
     * @param option 新增所属成员/查看所属成员
     * @return 员工面板
     */
    protected FlexPanelAp addOneSelectedStaffAp(String name, String image, String userId, String option) {
        // In "newmember" mode the picture is a CustomImageAp with delete style "1", whose key
        // "headimage" plus id is what customEvent splits to find the file to remove; other modes
        // use a plain round image.
        FlexPanelAp OneSelectedStaffAp = createColumnFlexPanelAp("oneselectedstaff"+userId, 0);
        if(HRStringUtils.equals(OPTION_NEWMEMBER, option)) {
            CustomImageAp headImageAp = addHeadImageAp("headimage"+userId, image);
            OneSelectedStaffAp.getItems().add(headImageAp.getCustomControlAp());
        } else {
            ImageAp imageAp = addHeadImageApOne("headimage"+userId, image);
            OneSelectedStaffAp.getItems().add(imageAp);
        }
        LabelAp labelAp = addLabelAp("label"+userId, name);
        OneSelectedStaffAp.getItems().add(labelAp);
        return OneSelectedStaffAp;
    }

    /**
     * Builds the add tile: the selector image with the add icon, clickable through
     * addHeadImageApOne, above a 14px "添加" label in a 45px non-growing panel.
     */
    protected FlexPanelAp addSelectAp() {
        ImageAp imageAp = addHeadImageApOne(SELECTOR_ID, ICON_ADD);

        Margin margin = new Margin();
        margin.setLeft("30px");
        Style panelStyle = new Style();
        panelStyle.setMargin(margin);

        FlexPanelAp panel = new FlexPanelAp();
        panel.setKey("flexadduser");
        panel.setWidth(new LocaleString("45px"));
        panel.setStyle(panelStyle);
        panel.setGrow(0);
        panel.getItems().add(imageAp);
        LabelAp labelAp = addLabelAp("labeladd",ResManager.loadKDString("添加", "HRAssignRolePlugin_6", "hrmp-hbss-formplugin"));
        labelAp.setFontSize(14);
        panel.getItems().add(labelAp);
        panel.setAlignItems("flex-start");
        panel.setJustifyContent("flex-start");
        return panel;

    }

    /**
     * Uses the raw image key as the path and sets delete style "1"; the 4px bottom margin
     * separates the picture from its label.
     */
    protected CustomImageAp addHeadImageAp(String imageId, String imageKey) {

        CustomImageAp imageAp = new CustomImageAp();
        imageAp.setId(imageId);
        imageAp.setKey(imageId);
        imageAp.setWidth(new LocaleString("38px"));
        imageAp.setHeight(new LocaleString("38px"));
        imageAp.setPath(imageKey);
        imageAp.setDelStyle("1");
        Margin margin = new Margin();
        margin.setBottom("4px");
        Style style = new Style();
        style.setMargin(margin);
        imageAp.setStyle(style);

        return imageAp;

    }

    /**
     * The radius is larger than half the 38px side, which rounds the picture; only the selector
     * keeps the raw icon path and is clickable, while member pictures are resolved to a full URL.
     */
    protected ImageAp addHeadImageApOne(String imageId, String imageKey) {

        ImageAp imageAp = new ImageAp();
        imageAp.setId(imageId);
        imageAp.setKey(imageId);
        imageAp.setWidth(new LocaleString("38px"));
        imageAp.setHeight(new LocaleString("38px"));
        imageAp.setRadius("88px");

        if(HRStringUtils.equals(imageId, SELECTOR_ID)) {
            imageAp.setImageKey(imageKey);
            imageAp.setClickable(true);
        } else {
            imageAp.setImageKey(HRImageUrlUtil.getImageFullUrl(imageKey));
        }

        Margin margin = new Margin();
        margin.setBottom("4px");
        Style style = new Style();
        style.setMargin(margin);
        imageAp.setStyle(style);

        return imageAp;

    }

    /**
     * Fixed 60px centred label, so names line up under their pictures.
     */
    protected LabelAp addLabelAp(String labelId, String labelname) {

        LabelAp labelAp = new LabelAp();
        labelAp.setId(labelId);
        labelAp.setKey(labelId);
        labelAp.setName(new LocaleString(labelname));
        labelAp.setWidth(new LocaleString("60px"));
        labelAp.setTextAlign("center");
        labelAp.setFontSize(12);
        return labelAp;

    }

    /**
     * Column layout stacks the picture above the name, with a 20px left margin between tiles.
     */
    protected FlexPanelAp createColumnFlexPanelAp(String flexName,Integer grow){

        FlexPanelAp flexPanelAp = new FlexPanelAp();
        flexPanelAp.setKey(flexName);
        flexPanelAp.setWrap(true);
        flexPanelAp.setDirection("column");
        flexPanelAp.setFontSize(12);
        flexPanelAp.setAlignItems("center");
        flexPanelAp.setGrow(grow);
        Style style = new Style();
        Margin margin = new Margin();
        margin.setLeft("20px");
        style.setMargin(margin);
        flexPanelAp.setStyle(style);

        return flexPanelAp;

    }


    /**
     * A null return value, as when the picker closes with no selection, is ignored; otherwise the
     * data must be a list selection.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent e) {

        ListSelectedRowCollection returnData = (ListSelectedRowCollection) e.getReturnData();
        if (returnData != null) {
            handleReturnData(e, returnData);
        }
    }

    /**
     * Routes by the action id set on each CloseCallBack, which is the picked entity's name; an
     * empty id or an unknown entity does nothing.
     */
    protected void handleReturnData(ClosedCallBackEvent e, ListSelectedRowCollection returnData) {
        String actionId = e.getActionId();
        if (HRStringUtils.isEmpty(actionId)) {
            return;
        }
        switch(actionId) {
            case ENTITY_USERPERMFILE:
                handleUserf7(returnData);
                break;
            case ENTITY_BOS_ORG:
                handleHrbu(returnData);
                break;
            case PAGE_HBSS_EMPGROUP:
                handleEmpgrp(returnData);
                break;
            case ENTITY_ADMINORG:
                handleAdminorg(returnData);
                break;
            default:
                break;
        }
    }

    /**
     * Appends the chosen groups after the current rows: with 2 rows and 3 picks, values go to
     * indexes 2, 3 and 4.
     */
    protected void handleEmpgrp(ListSelectedRowCollection returnData) {
        Object[] returnDataIds = returnData.getPrimaryKeyValues();
        DynamicObjectCollection hrbuColl = this.getModel().getEntryEntity(EMPGRP_ENTRYENTITY);
        int tag = hrbuColl.size();
        getModel().batchCreateNewEntryRow(EMPGRP_ENTRYENTITY, returnDataIds.length);
        for (Object orgId : returnDataIds) {
            getModel().setValue(FIELD_EMPGRP, orgId, tag);
            tag++;
        }        
    }

    /**
     * Same appending pattern as for groups, writing the org field of each new row.
     */
    protected void handleAdminorg(ListSelectedRowCollection returnData) {
        Object[] returnDataIds = returnData.getPrimaryKeyValues();
        DynamicObjectCollection hrbuColl = this.getModel().getEntryEntity(ENTRYENTITY_ORG);
        int tag = hrbuColl.size();
        getModel().batchCreateNewEntryRow(ENTRYENTITY_ORG, returnDataIds.length);
        for (Object orgId : returnDataIds) {
            getModel().setValue(PROPERTY_ORG, orgId, tag);
            tag++;
        }
    }

    /**
     * Replaces the whole HRBU grid with the picker's result in reverse order; for picks [a, b, c]
     * the rows become c, b, a.
     */
    protected void handleHrbu(ListSelectedRowCollection returnData) {
        Object[] returnDataIds = returnData.getPrimaryKeyValues(); // 可能是来自不同的URM组织数据包，而HRBU视图不支持不同URM组织的相同业务单元重名
        List<Object> dataList =  Arrays.stream(returnDataIds).collect(Collectors.toList());
        Collections.reverse(dataList);
        getModel().deleteEntryData(ENTRYENTITY_HRBU);
        getModel().batchCreateNewEntryRow(ENTRYENTITY_HRBU, returnDataIds.length);
        int tag = 0;
        for (Object orgId : dataList) {
            getModel().setValue(PROPERTY_HRBU, orgId, tag);
            tag++;
        }
    }

    /**
     * Converts the returned keys to strings before merging them with members already shown.
     */
    protected void handleUserf7(ListSelectedRowCollection returnData) {
        Object[] returnDataIds = returnData.getPrimaryKeyValues();
        Set<String> permfileSet = arrayToSet(returnDataIds);
        drawUserPanel(permfileSet);

    }

    /**
     * Returns the cached permission-file-id to user-id map, or null when none has been stored.
     */
    protected Map<String, Object> getPermfilesFromCache() {
        HRPageCache cache = new HRPageCache(this.getView());
        return (Map<String, Object>)cache.get(KEY_PERMFILE_MAP, Map.class);
    }

    /**
     * Merges cached member ids into the new selection, queries all of them, redraws the panel and
     * stores the merged map; for cached {1, 2} and picked {2, 3} the panel shows 1, 2 and 3.
     */
    protected void drawUserPanel(Set<String> permfileSet) {
        HRBaseServiceHelper permfileHelper = new HRBaseServiceHelper(ENTITY_USERPERMFILE);
        Map<String, Object> permfileMap = getPermfilesFromCache();
        if (!CollectionUtils.isEmpty(permfileMap)) {
            // 归并permfileMap和permfileSet
            permfileMap.keySet().forEach(permfileId -> {
                // This adds to the caller's set, so the set passed in also changes.
                permfileSet.add(permfileId);
            });
        } else {
            permfileMap = Maps.newHashMapWithExpectedSize(permfileSet.size());
        }
        QFilter filter = new QFilter("id", QCP.in, permfileSet);
        DynamicObject[] permfiles = permfileHelper.query("id,user",  new QFilter[] {filter});
        Map<String, Object> newMember = add2PermfileMap(permfiles);
        permfileMap.putAll(newMember);

        FlexPanelAp imagePanelAp = createSelectedStaffPanelAp(permfiles);
        getView().updateControlMetadata("flexselectedstaff", imagePanelAp.createControl());
        HRPageCache cache = new HRPageCache(this.getView());
        cache.put(KEY_PERMFILE_MAP, permfileMap);
    }

    /**
     * Maps each permission-file id, as a string, to its user id.
     */
    private Map<String, Object> add2PermfileMap(DynamicObject[] permfiles) {
        Map<String, Object> permfileMap = Maps.newHashMapWithExpectedSize(16);
        for (DynamicObject permfile : permfiles) {
            permfileMap.put(permfile.getString("id"), permfile.getLong("user.id"));
        }
        return permfileMap;
    }
    
    /**
     * Handles the delete click on a member picture: a key such as "headimage123" splits into ""
     * and "123", and file 123 is dropped from the cached map.
     */
    @Override
    public void customEvent(CustomEventArgs e) {
        super.customEvent(e);
        String key = e.getKey();
        String[] sources = key.split("headimage");
        Map<String, Object> permfileMap = Maps.newHashMapWithExpectedSize(16);
        permfileMap = getPermfilesFromCache();
        
        // With no cached members there is nothing to remove, so the panel is left unchanged.
        if(Objects.isNull(permfileMap)|| permfileMap.size() == 0) {
            return;
        } else {
            permfileMap.remove(sources[1]);
        }

        HRBaseServiceHelper helper = new HRBaseServiceHelper(ENTITY_USERPERMFILE);
        QFilter filter = new QFilter("id", QCP.in, permfileMap.keySet());
        // The remaining members are queried again so the panel is rebuilt from current data.
        DynamicObject[] permfiles = helper.query("id, user",  new QFilter[] {filter});

        FlexPanelAp imagePanelAp = createSelectedStaffPanelAp(permfiles);

        getView().updateControlMetadata("flexselectedstaff", imagePanelAp.createControl());
        HRPageCache cache = new HRPageCache(this.getView());
        cache.put(KEY_PERMFILE_MAP, permfileMap);
    }

    /**
     * Stringifies each element; equal strings collapse, so the set can be smaller than the array.
     */
    protected Set<String> arrayToSet(Object[] array) {
        Set<String> stringSet = Sets.newHashSetWithExpectedSize(array.length);
        for(int i = 0; i < array.length; i++) {
            stringSet.add(array[i].toString());
        }
        return stringSet;
    }

    /**
     * Row layout that wraps members onto new lines and stretches across the container.
     */
    protected FlexPanelAp createRowFlexPanelAp(String flexName,Integer grow){
        FlexPanelAp flexPanelAp = new FlexPanelAp();
        flexPanelAp.setKey(flexName);
        flexPanelAp.setWrap(true);
        flexPanelAp.setDirection("row");
        flexPanelAp.setFontSize(12);
        flexPanelAp.setAlignSelf("stretch");
        flexPanelAp.setGrow(grow);

        return flexPanelAp;
    }
    
    /**
     * getCtrlType must run first because the fallback query in getCtrlTypeEntityNum filters on
     * curCtrlType.
     */
    @Override
    public void initialize() {
        // 页面还没绑定数据/还没创建模型实例，取不到数据
        curCtrlType = getCtrlType();
        curCtrlTypeEntNum = getCtrlTypeEntityNum();
    }
    
    /**
     * A new form starts with a member panel holding only the add button.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        // 添加“添加用户”按钮
        FlexPanelAp headAp = createRowFlexPanelAp("flexselectedstaff", 1);
        headAp.getItems().add(addSelectAp());
        getView().updateControlMetadata("flexselectedstaff", headAp.createControl());
    }
    
    /**
     * Hides the sync switch, then for "setting" and "newmember" enables editing and for
     * "viewdetail" makes the units read-only; "newmember" also sets the role property to "0",
     * hiding the custom panel.
     */
    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        // 隐藏【是否同步默认维度数据】
        getView().setVisible(Boolean.FALSE, new String[] {"flexsync"});
        // 根据不同options值隐藏/显示不同内容，满足差异化场景需求
        Map<String, Object> params = getView().getFormShowParameter().getCustomParams();
        Object option = params.get("option");
        if (Objects.nonNull(option)) {
            switch (option.toString()) {
            case OPTION_SETTING:
                setEditable(true);
                break;
            case OPTION_VIEWDETAIL:
                setBuEditable(false);
                break;
            case OPTION_NEWMEMBER:
                setEditable(true);
                setCustomPanel("0");
                setDefDataSwitcher("0");
                break;
            default:
                break;
            }
        }
    }

    /**
     * Returns 0 to rowCount-1, for example 3 gives {0, 1, 2}, which lets setEditable delete every
     * HRBU row.
     */
    protected int[] getIntArray(int rowCount) {
        int[] intArray = new int[rowCount];
        for (int i = 0; i < intArray.length; i++) {
            intArray[i] = i;
        }
        return intArray;
    }

    /**
     * Sets the enabled state of the grids and property field, then enables the org and HRBU grids
     * regardless, shows the edit checkboxes and empties the HRBU grid.
     */
    protected void setEditable(boolean isVisiable) {
        IFormView view = getView();
        // 设置业务单元列表可编辑
        view.setEnable(isVisiable, new String[] {ENTRYENTITY_HRBU, ENTRYENTITY_ORG, EMPGRP_ENTRYENTITY, CB_PROPERTY});
        doSetEditEnable(isVisiable, view);
        // Runs after the flag-driven call, so these two grids end up enabled even when isVisiable
        // is false.
        view.setEnable(Boolean.TRUE, new String[] {ENTRYENTITY_ORG, ENTRYENTITY_HRBU});
        // 设置业务职能可编辑
        enableEditBusiLable(Boolean.FALSE, Boolean.TRUE);
        // 清空数据
        int rowCount = this.getModel().getEntryRowCount(ENTRYENTITY_HRBU);
        if(rowCount > 0) {
            getModel().deleteEntryRows(ENTRYENTITY_HRBU, getIntArray(rowCount));    // 打开界面，并进入编辑时，才需要清空
        }
    }
    
    /**
     * With editing allowed, toolbars, the add tile and save follow the flag and modify shows the
     * opposite; with editing off all of them, modify included, are hidden.
     */
    private void doSetEditEnable(boolean isVisiable, IFormView view) {
        if(getEditEnable()) {
            view.setVisible(isVisiable, new String[] {TB_HRBU, TB_ORG, TB_EMPGRP, "flexadduser", "flextitle", BAR_SAVE});
            view.setVisible(!isVisiable, new String[] {BAR_MODIFY});
        } else {
            view.setVisible(Boolean.FALSE, new String[] { TB_HRBU, TB_ORG, TB_EMPGRP, "flexadduser", "flextitle", BAR_SAVE });
            view.setVisible(Boolean.FALSE, new String[] {BAR_MODIFY});
        }
    }

    /**
     * Read-only counterpart of setEditable: the org and HRBU grids end up disabled, the view
     * checkboxes shown and the edit ones hidden, and HRBU rows are kept.
     */
    protected void setBuEditable(boolean isVisiable){
        // 设置用户不可编辑
        IFormView view = getView();
        // 设置业务单元列表可编辑
        view.setEnable(isVisiable, new String[] {ENTRYENTITY_HRBU, ENTRYENTITY_ORG, EMPGRP_ENTRYENTITY, CB_PROPERTY});
        // 显式禁用组织和业务单元分录
        view.setEnable(Boolean.FALSE, new String[] {ENTRYENTITY_ORG, ENTRYENTITY_HRBU});
        doSetEditEnable(isVisiable, view);
        // 设置业务职能不可编辑
        enableEditBusiLable(Boolean.TRUE, Boolean.FALSE);
    }

    /**
     * Lists business functions without units: each id's page-cache entry should be a JSON list of
     * unit maps, and a missing or empty list adds RoleServiceHelper.getBUId(id, 0) to the result.
     */
    protected List<String> checkHrBuAssigin() {
        List<String> noSelectBuFuncList = Lists.newArrayListWithExpectedSize(16); // 保存没有选择业务单元的业务职能
        List<String> buIdList = this.getHrcaidList();
        Map<String, String> keyMap = this.getPageCache().getAll();
        try {
            for (String buId : buIdList) {
                String buStr = keyMap.get(buId);
                if (HRStringUtils.isEmpty(buStr)) {
                    // 未缓存该业务职能的业务单元
                    noSelectBuFuncList.add(RoleServiceHelper.getBUId(buId, 0));
                    continue;
                }
                List<Map<String, Object>> hrbuList = (List<Map<String, Object>>)HRJSONUtils.cast(buStr, List.class);
                if(CollectionUtils.isEmpty(hrbuList)) {
                    noSelectBuFuncList.add(RoleServiceHelper.getBUId(buId, 0));
                }
            }
        } catch (IOException e) {
            LOGGER.error(e);
        }
        return noSelectBuFuncList;
    }

    /**
     * Returns "hrbuList" from this page's cache, else rebuilds it from the per-function lists and
     * caches the result only when it is not empty.
     */
    protected List<Map<String, Object>> getBuListFromCache() {
        HRPageCache cache = new HRPageCache(this.getView());
        List<Map<String, Object>> hrbuListAll = cache.get("hrbuList", List.class);
        if (CollectionUtils.isEmpty(hrbuListAll)) {
            hrbuListAll = Lists.newArrayListWithExpectedSize(16);
            HRPageCache parentCache = getParentCache();
            if(Objects.isNull(parentCache)) {
                return hrbuListAll;
            }
            getHrbuListFromParent(hrbuListAll, parentCache);
            if (!CollectionUtils.isEmpty(hrbuListAll)) {
                cache.put("hrbuList", hrbuListAll);
            }
        }
        return hrbuListAll;
    }

    /**
     * The function ids come from the parent cache but each unit list is read from this page's
     * cache; lists are concatenated, so a unit in two functions appears twice.
     */
    private void getHrbuListFromParent(List<Map<String, Object>> hrbuListAll, HRPageCache parentCache) {
        List<String> buIdList = parentCache.get("hrbucaids", List.class);
        Map<String, String> cacheMap = getPageCache().getAll(); // 已缓存在pgCache中的包括界面授权的人员数据
        List<Map<String, Object>> hrbuList = null;
        try {
            for (String buId : buIdList) {
                String buStr = cacheMap.get(buId);
                if (HRStringUtils.isEmpty(buStr)) {
                    continue;
                }
                hrbuList = (List<Map<String, Object>>)HRJSONUtils.cast(buStr, List.class);
                if(Objects.nonNull(hrbuList) && hrbuList.size() > 0) {
                    hrbuListAll.addAll(hrbuList);
                }
            }
        } catch (IOException e) {
            LOGGER.error(e);
        }
    }

    /**
     * Null when the form has no parent view; callers then stop their fallback.
     */
    protected HRPageCache getParentCache() {
        IFormView parentView = this.getView().getParentView();
        if(Objects.nonNull(parentView)) {
            return new HRPageCache(parentView);
        }
        return null;
    }

    /**
     * Prefers this page's "hrbucaids", falls back to the parent and copies a non-empty result
     * down; the result can be null.
     */
    protected List<String> getHrcaidList() {
        HRPageCache cache = new HRPageCache(this.getView());
        List<String> hrcaidList = cache.get("hrbucaids", List.class);

        if(CollectionUtils.isEmpty(hrcaidList)) {
            HRPageCache parentCache = getParentCache();
            if(Objects.isNull(parentCache)) {
                return hrcaidList;
            }
            hrcaidList = parentCache.get("hrbucaids", List.class);
            if (!CollectionUtils.isEmpty(hrcaidList)) {
                cache.put("hrbucaids", hrcaidList);
            }
        }
        return hrcaidList;
    }
    
    /**
     * For each business function shows or hides the view and edit checkboxes and unticks both,
     * then drops the chosen type so showHrbuF7Form asks for one again.
     */
    private void enableEditBusiLable(Boolean isViewVisible, Boolean isEditVisible) {
        // 获取业务职能ID列表
        List<String> bucaidList = getHrcaidList();
        // With no ids the method returns before removing "hr.businessType", so a previous choice
        // stays cached.
        if (CollectionUtils.isEmpty(bucaidList)) {
            return;
        }
        int size = bucaidList.size();
        for (int i = 0; i < size; i++) {
            String buid = bucaidList.get(i);
            // 查看
            getView().setVisible(isViewVisible, new String[] {"viewbubusy" + buid});
            // 编辑
            getView().setVisible(isEditVisible, new String[] {"business" + buid});
            // 置为未选择
            getView().getModel().setValue("business" + buid, Boolean.FALSE);
            getView().getModel().setValue("viewbubusy" + buid, Boolean.FALSE);
        }
        getPageCache().remove("hr.businessType");
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);    
    }

    /**
     * Writes the role property, hides the custom-data panel only for "0" and shows it for any
     * other value, including null.
     */
    protected void setCustomPanel(String roleProperty) {
        getModel().setValue(FIELD_PROPERTY, roleProperty);
        if (HRStringUtils.equals("0", roleProperty)) {
            getView().setVisible(Boolean.FALSE, new String[] {PANEL_FLEXPANELCUSTOMDATA});
        } else {
           getView().setVisible(Boolean.TRUE, new String[] {PANEL_FLEXPANELCUSTOMDATA});
        }
    }
    
}
