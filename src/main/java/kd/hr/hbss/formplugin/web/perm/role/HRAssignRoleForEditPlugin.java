/*
 * Edits one role's member assignments, either for a single existing member (permfileId passed in)
 * or for new members, and keeps three scopes in step: HR business units, admin orgs with excluded
 * sub-orgs, and empgrp rows. On open it reads roleId and permfileId from the show parameters and
 * back-fills entries. Business-unit lists are kept as JSON in the page cache under one key per
 * business, in "func@ca" form. Per-business boolean toggles named "business"+id and
 * "viewbubusy"+id are registered on a cloned entity type; their change events switch which cached
 * list fills the hrbu grid. save deletes the selected members' existing rows and rewrites
 * hbss_userrole, hbss_rolebuext, hbss_roleorg, hbss_roleorgexclude and hbss_roleempgrpperm in one
 * transaction.
 */
package kd.hr.hbss.formplugin.web.perm.role;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Objects;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.events.GetEntityTypeEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.BooleanProp;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.form.events.LoadCustomControlMetasArgs;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.field.FieldEdit;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.form.container.FlexPanelAp;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.cache.HRPageCache;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbss.bussiness.service.perm.RoleService;
import kd.hr.hbss.bussiness.servicehelper.perm.RoleServiceHelper;

public class HRAssignRoleForEditPlugin extends HRAssignRolePlugin {
    private static final String FIELD_PROPERTY = "property";// 属性
    private static final String ENTITY_HBSS_ROLE = "hbss_role";// 角色基本信息实体
    private static final String PERMFILE_ID = "permfileId";// 用户角色维度表ID
    private static final String ROLE_ID = "roleId";// 角色ID
    private static final Log LOGGER = LogFactory.getLog(HRAssignRoleForEditPlugin.class);
    private static final String PROPERTY_INCLUDESUBORG = "includesuborg";// 包含下级组织
    private static final String PROPERTY_PERMFILE = "permfile";// 用户角色维度
    // 角色的业务单元
    private static final String PAGE_HBSS_USERROLE = "hbss_userrole";// 用户角色关联实体
    private static final String PAGE_HBSS_USERROLEEXT = "hbss_rolebuext";// 用户角色业务单元扩展
    // 行政组织实体
    private static final String ENTRYENTITY_ORG = "orgentryentity";
    // 行政组织
    private static final String PAGE_HBSS_ROLEORG = "hbss_roleorg";
    // 排除组织
    private static final String PAGE_HBSS_ROLEEXCLUDEORG = "hbss_roleorgexclude";
    // 组织
    private static final String PROPERTY_ORG = "org";

    // 人力业务单元
    private static final String ENTRYENTITY_HRBU = "hrbuentryentity";//人力业务单元分录

    /**
     * Expected-size hint for the per-row map built in getDefHrbu.
     */
    private static final int INT_TWO = 2;
    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        // Reads the custom params passed to the form. A missing permfileId becomes an empty
        // string, which sends setPropertyByDataProperty down its branch that forces property "0".
        Map<String, Object> params = this.getView().getFormShowParameter().getCustomParams();
        Object roleId = params.get(ROLE_ID);
        Object permfileIdObj = params.get(PERMFILE_ID);
        String permfileId = Objects.isNull(permfileIdObj) ? "" : permfileIdObj.toString();

        // 设置角色ID
        if (Objects.nonNull(roleId)) {
            // The role id is written into the model first, so getRoleId-based logic such as
            // getPermfileFilter and save can see it. Without a roleId nothing below runs.
            this.getModel().setValue(ROLE_ID, roleId);
            HRBaseServiceHelper helper = new HRBaseServiceHelper(ENTITY_HBSS_ROLE);
            // Only the property column is loaded, because it alone decides which branch follows.
            DynamicObject role = helper.queryOriginalOne(FIELD_PROPERTY, roleId);
            String roleProperty = role.getString(FIELD_PROPERTY);

            //如果是自动成员则置灰不可编辑
            if (HRStringUtils.equals(roleProperty,"0")) {
                this.getView().setEnable(Boolean.FALSE, FIELD_PROPERTY);
                super.setCustomPanel("0");
            }else{
                setPropertyByDataProperty(roleId.toString(), permfileId,roleProperty);
            }
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // 初始化切换控件
        super.createHRAllBusinessCheckBox();
    }


    @Override
    public void onGetControl(OnGetControlArgs e) {
        super.onGetControl(e);
        String key = e.getKey();
        // These keys are the dynamic fields registered in registDynamicProps. Without a FieldEdit
        // supplied here, those properties would have no control to bind to.
        if (key.contains("business") || key.contains("viewbubusy")){
            FieldEdit fieldEdit = RoleServiceHelper.getFieldEdit(key, this);
            e.setControl(fieldEdit);
        }
    }

    /**
     * Runs only when a cell in the hrbu entry changes. It then writes the whole current grid into
     * the cache of every business that is selected for editing.
     */
    private void setHrBuCache(String fieldKey) {
        if (fieldKey.equals("hrbu") || fieldKey.equals("includesubhrbu")) {
            String lastKey = getPageCache().get("hr.businessType");
            // No business has been chosen for viewing yet, so the grid is not tied to any cached
            // list and nothing is stored.
            if (HRStringUtils.isEmpty(lastKey)) {
                return;
            }
            Set<String> selectBuFunc = RoleService.getSelectBuFunc(getPageCache());
            // Each selected business gets a fresh list, so duplicate checks in putBuCache are per
            // business. For example, with businesses A and B selected and three rows in the grid,
            // both A's and B's entries receive the same three rows.
            for (String buid : selectBuFunc) {
                DynamicObjectCollection adminOrgColl = this.getModel().getEntryEntity(ENTRYENTITY_HRBU);
                List<Map<String, Object>> buList = Lists.newArrayListWithExpectedSize(adminOrgColl.size());
                putBuCache(buid, adminOrgColl, buList);
            }
        }
    }

    /**
     * Supplies the business list that drives the dynamic toggles. It looks in this page's cache
     * first and falls back to the parent page. An empty or missing list registers no toggles.
     */
    protected void registDynamicProps(MainEntityType newMainType) {
        HRPageCache cache = new HRPageCache(this.getView());
        // 默认获取当前页面业务单元
        List<Map<String, String>> businessList = (List) cache.get("businessList", List.class);
        if (CollectionUtils.isEmpty(businessList)) {
            HRPageCache parentCache = getParentCache();
            // 父页面为空默认不展示
            if (Objects.isNull(parentCache)) {
                return;
            }
            // 获取父页面业务单元
            businessList = (List) parentCache.get("businessList", List.class);
            if (CollectionUtils.isEmpty(businessList)) {
                return;
            }
            // Copies the parent's list into this page's cache, so later rebuilds of the entity
            // type find it locally.
            cache.put("businessList", businessList);
        }
        // Each business map must carry "id" and "name". For id 101 this registers business101
        // (edit toggle) and viewbubusy101 (view toggle), both labelled with the business name.
        for (Map<String, String> buMap : businessList) {
            BooleanProp booleanProp = getBooleanProp(buMap.get("name"), "business" + buMap.get("id"));
            newMainType.registerSimpleProperty(booleanProp);
            BooleanProp booleanValueProp = getBooleanProp(buMap.get("name"), "viewbubusy" + buMap.get("id"));
            newMainType.registerSimpleProperty(booleanValueProp);
        }
    }

    /**
     * Registers the dynamic toggles on a clone of the original entity type and hands the clone
     * back. This method itself never modifies the original type object.
     */
    public void getEntityType(GetEntityTypeEventArgs e) {
        // 基础EntityType
        MainEntityType oldMainType = e.getOriginalEntityType();
        MainEntityType newMainType = null;
        try {
            newMainType = (MainEntityType) oldMainType.clone();
        } catch (CloneNotSupportedException exp) {
            // A failed clone is rethrown as a KDException with a fixed error code, so the form
            // fails to load rather than running without the toggles.
            throw new KDException(exp, new ErrorCode("RoleFuntionNewAssignEdit", exp.getMessage()));
        }
        registDynamicProps(newMainType);
        e.setNewEntityType(newMainType);
    }

    @Override
    public void loadCustomControlMetas(LoadCustomControlMetasArgs e) {
        super.loadCustomControlMetas(e);
        // Builds the row panel that holds the business toggles. Only its "items" are sent to the
        // client, under the same id "flex_butype".
        FlexPanelAp businessTypeFlexPanelAp = createRowFlexPanelAp("flex_butype", 0);
        Map<String, Object> businessTypeDataMap = new HashMap<>(3);
        businessTypeDataMap.put("id", "flex_butype");
        businessTypeDataMap.put("items", businessTypeFlexPanelAp.createControl().get("items"));
        e.getItems().add(businessTypeDataMap);
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        // Toggle handling runs before the cache update. A business-toggle change can therefore
        // reset the grid and the cache before any hrbu-cell logic runs.
        super.propertyChanged(e);
        String fieldKey = e.getProperty().getName();
        setHrBuDataRange(e, fieldKey);
        setHrBuCache(fieldKey);
    }

    /**
     * 清空或添加数据
     *
     * @param e
     * @param fieldKey
     */
    private void clearCache(PropertyChangedArgs e, String fieldKey) {
        // Handles an edit toggle. The substring(8) strips the 8-character prefix "business", so
        // "business101" yields "101". The business currently being viewed is passed on as lastKey.
        Boolean value = (Boolean) e.getChangeSet()[0].getNewValue();
        String key = fieldKey.substring(8);// 业务
        String lastKey = getPageCache().get("hr.businessType");// 上一个业务
        // Unticking removes the business from the selected set and ticking adds it. Both branches
        // then re-evaluate the other toggles and redraw the grid in edit mode.
        if (!value) {
            RoleService.removeHRBUCace(key, this.getPageCache());
            setOtherBusinessTypeStatus(lastKey, key);
            showEntryGrid(key, "edit");
        } else {
            RoleService.addHRBUCace(lastKey, key, this.getPageCache());
            setOtherBusinessTypeStatus(lastKey, key);
            showEntryGrid(key, "edit");
        }
    }

    /**
     * 切换查看中编辑数据范围后置灰和激活其他业务模型的切换按钮
     *
     * @param lastKey   上一个选中的key
     * @param currenKey 编辑当前grid的key
     */
    private void setOtherBusinessTypeStatus(String lastKey, String currenKey) {
        // Decides which edit toggles stay usable after a change, based on the selected businesses
        // cached under "hrequalsebuid". The lastKey and currenKey arguments are not read here.
        List<String> hrcaidList = getHrcaidList();
        if (CollectionUtils.isEmpty(hrcaidList)) {
            return;
        }
        // 勾选的
        Map<String, String> hrbucaIdMap = SerializationUtils.fromJsonString(getPageCache().get("hrbucaIdMap"), Map.class);
        String hrEqualBuId = getPageCache().get("hrequalsebuid");
        Set<String> bucafuncIdSet = Sets.newHashSet();
        if (!HRStringUtils.isEmpty(hrEqualBuId)) {
            bucafuncIdSet = SerializationUtils.fromJsonString(hrEqualBuId, Set.class);
        }
        // 点击切换按钮置灰假如未勾选也生效
        if (bucafuncIdSet.size() == 0) {
            showCheckBoxStatus(hrcaidList);
        } else {
            showCheckBoxStatus(hrbucaIdMap, bucafuncIdSet, hrcaidList);
        }
    }

    /**
     * 当前业务单元未选中
     *
     * @param hrcaidList
     */
    private void showCheckBoxStatus(List<String> hrcaidList) {
        // Clears and re-enables every edit toggle in the business list.
        for (String key : hrcaidList) {
            this.getModel().setValue("business" + key, false);
            this.getView().setEnable(true, "business" + key);
        }
    }

    /**
     * 当前业务单元选中后的置灰操作
     *
     * @param hrbucaIdMap    业务单元和业务模型映射
     * @param bucafuncIdSet  选中的业务
     * @param hrcaidList     所有业务
     */
    private void showCheckBoxStatus(Map<String, String> hrbucaIdMap, Set<String> bucafuncIdSet, List<String> hrcaidList) {
        // Selected keys are skipped. Any other key whose group value differs from at least one
        // selected key's value is unticked and disabled. For example, with map {A:x, B:x, C:y} and
        // selection {A}, B is left as it is while C is unticked and greyed out.
        for (String key : hrcaidList) {
            if (bucafuncIdSet.contains(key)) {
                continue;
            }
            for (String selKey : bucafuncIdSet) {
                if (!HRStringUtils.equals(hrbucaIdMap.get(selKey), hrbucaIdMap.get(key))) {
                    this.getModel().setValue("business" + key, false);
                    this.getView().setEnable(false, "business" + key);
                }
            }
        }
    }

    /**
     * 更新切换业务时候的业务标签缓存
     *
     * @param e
     */
    private void viewBusinessLabel(PropertyChangedArgs e, String fieldKey) {
        // Handles a view toggle. The substring(10) strips the 10-character prefix "viewbubusy".
        // Unticking does nothing, so at most one view toggle acts at a time.
        Boolean value = (Boolean) e.getChangeSet()[0].getNewValue();
        String key = fieldKey.substring(10);// 业务
        if (value) {
            // The viewed business is stored as "hr.businessType". setHrBuCache and clearCache read
            // it back as the last business.
            getPageCache().put("hr.businessType", key);
            // 重置其他业务模型的切换状态
            setOtherBusinessTypeViewStatus(key);
            // View mode shows this business's cached list whatever is selected for editing.
            this.showEntryGrid(key, "view");
        }
    }

    /**
     * 查看业务单元
     *
     * @param currenKey 编辑当前grid的key
     */
    private void setOtherBusinessTypeViewStatus(String currenKey) {
        // Implements single-choice behaviour for the view toggles by unticking every view toggle
        // except the current one.
        List<String> hrcaidList = getHrcaidList();
        if (CollectionUtils.isEmpty(hrcaidList)) {
            return;
        }
        // 其他业务的查看按钮复位为未选中
        for (String key : hrcaidList) {
            if (!HRStringUtils.equals(currenKey, key)) {
                this.getModel().setValue("viewbubusy" + key, false);
            }
        }
    }

    /**
     * 业务单元和数据范围联动
     *
     * @param e
     * @param fieldKey
     */
    private void setHrBuDataRange(PropertyChangedArgs e, String fieldKey) {
        // The prefixes do not overlap ("viewbubusy" does not start with "business"), so at most
        // one handler runs. Any exception is logged and swallowed so the property-change event
        // itself completes.
        try {
            // 切换编辑
            if (fieldKey.startsWith("business")) {
                clearCache(e, fieldKey);
            }
            // 切换查看
            if (fieldKey.startsWith("viewbubusy")) {
                viewBusinessLabel(e, fieldKey);
            }
        } catch (Exception ex) {
            LOGGER.error("setHrBuDataRange Exception ", ex);
        }
    }


    /**
     * Turns each hrbu entry row into a map with org, containssub and hrbuca. Rows rejected by
     * checkDulBu are left out. The list replaces whatever was cached under hrcaId; an empty grid
     * stores "[]".
     */
    private void putBuCache(String hrcaId, DynamicObjectCollection adminOrgColl, List<Map<String, Object>> buList) {
        for (int i = 0; i < adminOrgColl.size(); i++) {
            DynamicObject row = adminOrgColl.get(i);
            Map<String, Object> buMap = Maps.newHashMapWithExpectedSize(3);
            Long buId = row.getLong("hrbu.id");
            Boolean includesubhrbu = row.getBoolean("includesubhrbu");
            buMap.put("org", buId);
            buMap.put("containssub", includesubhrbu);
            buMap.put("hrbuca", hrcaId);
            if (checkDulBu(buList, String.valueOf(buId))) {
                buList.add(buMap);
            }
        }
        this.getPageCache().put(hrcaId, SerializationUtils.toJsonString(buList));
    }


    /**
     * Rebuilds the hrbu grid from a cached JSON list. The grid is always emptied first, so every
     * early return below leaves it blank.
     */
    protected void showEntryGrid(String hrcaId, String clickType) {
        int rowCount = this.getModel().getEntryRowCount(ENTRYENTITY_HRBU);
        String buStr = this.getPageCache().get(hrcaId);
        // 如果之前已经存在数据清空重置
        if (rowCount > 0) {
            this.getModel().deleteEntryRows(ENTRYENTITY_HRBU, getIntArray(rowCount));
        }
        // 从业务模型的切换按钮操作不用受制数量约束
        if (!HRStringUtils.equals("view", clickType)) {
            Set<String> bucafuncIdSet = RoleService.getSelectBuFunc(getPageCache());
            if (bucafuncIdSet.size() == 1) {
                buStr = this.getPageCache().get(bucafuncIdSet.iterator().next());
            }
            if (bucafuncIdSet.size() > 1 || bucafuncIdSet.size() == 0) {
                return;
            }
        }
        // A business with no cache entry, or an empty list, leaves the grid blank.
        if (HRStringUtils.isEmpty(buStr)) {
            return;
        }
        List<Map<String, Object>> hrbuList = (List<Map<String, Object>>) SerializationUtils.fromJsonString(buStr, List.class);
        if (CollectionUtils.isEmpty(hrbuList)) {
            return;
        }
        // All rows are created first and then filled by index, so row tag matches list order.
        this.getModel().batchCreateNewEntryRow(ENTRYENTITY_HRBU, hrbuList.size());
        int tag = 0;
        for (Map<String, Object> buMap : hrbuList) {
            this.getModel().setValue("hrbu", buMap.get("org"), tag);
            this.getModel().setValue("includesubhrbu", buMap.get("containssub"), tag);
            tag++;
        }
        getView().sendFormAction(this.getView());
    }

    /**
     * 反填角色组成员信息，并通过角色组成员信息设置单据自定范围，业务单元，官员角色，虚岗等类型
     *
     * @param roleId       角色ID
     * @param permfileId   角色组成员ID
     * @param roleProperty 角色性质
     */
    protected void setPropertyByDataProperty(String roleId, String permfileId,String roleProperty) {
        // Decides the effective property from the member's own record, not from the role. The
        // incoming roleProperty is replaced on both paths before it reaches setCustomPanel.
        if (HRStringUtils.isNotEmpty(permfileId)) {

            Set<String> permfileSet = Sets.newHashSetWithExpectedSize(1);
            permfileSet.add(permfileId);
            // The user panel is drawn for just this one member.
            drawUserPanel(permfileSet);
            // 查询角色组成员维度数据
            HRBaseServiceHelper helper = new HRBaseServiceHelper(PAGE_HBSS_USERROLE);
            QFilter[] filters = {new QFilter(PROPERTY_PERMFILE, "=", permfileId),
                    new QFilter("role", "=", roleId)};
            //查询的时候只用到用户引用字段获取自定义范围属性即可
            DynamicObject[] permfiles = helper.query("customenable", filters);
            // Only the first returned row is read, so at least one hbss_userrole row must exist
            // for this member and role.
            DynamicObject permfile = permfiles[0];
            roleProperty = permfile.getString("customenable");
            // Only members with customenable "1" carry their own scopes. For them the BU cache,
            // org entry and empgrp entry are all back-filled.
            if (HRStringUtils.equals("1", roleProperty)) {
                fillHrbu(permfileId, roleId);
                fillOrg(permfileId, roleId);
                fillEmpgrp(permfileId, roleId);

            }
        }else{
            // Without a member id there is nothing to read, so the panel falls back to "0".
            roleProperty="0";
        }
        super.setCustomPanel(roleProperty);

    }

    /**
     * 反填虚岗
     *
     * @param permfileId 角色组成员ID
     * @param roleId     角色ID
     */
    protected void fillEmpgrp(String permfileId, String roleId) {
        // 查询角色组成员虚岗数据
        QFilter[] filters = {new QFilter(PROPERTY_PERMFILE, "=", permfileId),
                new QFilter("role", "=", roleId)};
        // Loads the member's empgrp rows. With none, the empgrp entry is left untouched.
        HRBaseServiceHelper helper = new HRBaseServiceHelper("hbss_roleempgrpperm");
        DynamicObject[] empgrps = helper.query("id,empgrp", filters);
        if (empgrps.length == 0) {
            return;
        }
        // One entry row is created per record and filled by index.
        this.getModel().batchCreateNewEntryRow("empgrpentryentity", empgrps.length);
        int tag = 0;
        for (DynamicObject empgrp : empgrps) {
            this.getModel().setValue("empgrp", empgrp.getLong("empgrp.id"), tag);
            tag++;
        }

    }

    /**
     * 反填角色控制的行政组织
     *
     * @param permfileId 角色组成员ID
     * @param roleId     角色ID
     */
    protected void fillOrg(String permfileId, String roleId) {
        // Fills the org entry for one member in two passes. It first collects the member's
        // role-org ids and groups their excluded orgs by role-org id, then loads the role-org rows
        // and writes them with their exclusions.
        List<Object> pkids;
        Map<Long, List<Object>> excOrg;// 根据角色和排除组织临时存放map
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper(PAGE_HBSS_ROLEORG);

        // 查询已有角色行政组织信息
        QFilter[] roleFilter = {new QFilter("role", "=", roleId),
                new QFilter(PROPERTY_PERMFILE, "=", permfileId)};
        // These ids are the keys that exclude rows point to through "roleorg".
        DynamicObject[] ids = serviceHelper.query("id", roleFilter);
        pkids = Lists.newArrayListWithExpectedSize(ids.length);
        for (DynamicObject id : ids) {
            pkids.add(id.get("id"));
        }
        // excludesuborg:将原行政组织中排除组织去掉
        HRBaseServiceHelper excludesuborgHelper = new HRBaseServiceHelper(PAGE_HBSS_ROLEEXCLUDEORG);
        DynamicObject[] orgs = excludesuborgHelper.query("roleorg,org", new QFilter[]{new QFilter("roleorg", "in", pkids)});
        excOrg = Maps.newHashMap();
        for (DynamicObject dy : orgs) {
            // Groups exclusions per role-org. For example, role-org 7 with excluded orgs 11 and 12
            // yields {7:[11,12]}.
            if (Objects.isNull(excOrg.get(dy.getLong("roleorg")))) {
                List<Object> excOrgList = new ArrayList<>(16);
                excOrgList.add(dy.get("org"));
                excOrg.put(dy.getLong("roleorg"), excOrgList);
            } else {
                excOrg.get(dy.getLong("roleorg")).add(dy.get("org"));
            }
        }

        DynamicObject[] adminorgEntrys = serviceHelper.query("org, orgtype, role, containssub, id, permfile", roleFilter);
        // 设置到orgentryentity分录
        if (adminorgEntrys.length > 0) {
            this.getModel().batchCreateNewEntryRow(ENTRYENTITY_ORG, adminorgEntrys.length);
            int tag = 0;
            for (DynamicObject adminorgEntry : adminorgEntrys) {
                // permorgid keeps the stored role-org id on the row.
                this.getModel().setValue("permorgid", adminorgEntry.getLong("id"), tag);
                this.getModel().setValue(PROPERTY_ORG, adminorgEntry.getLong(PROPERTY_ORG), tag);
                this.getModel().setValue(PROPERTY_INCLUDESUBORG, adminorgEntry.getBoolean("containssub"), tag);
                // Rows without exclusions keep the field empty. Otherwise the grouped org ids are
                // set as the multi-select value, so row 7 in the example gets [11,12].
                if (!CollectionUtils.isEmpty(excOrg.get(adminorgEntry.getLong("id")))) {
                    this.getModel().setValue("excludesuborg", excOrg.get(adminorgEntry.getLong("id")).toArray(), tag);
                }
                tag++;
            }
        }

    }

    /**
     * 反填角色控制的人力业务单元
     *
     * @param permfileId 角色组成员ID
     * @param roleId     角色ID
     */
    protected void fillHrbu(String permfileId, String roleId) {
        // permfileId must be numeric, or parseLong throws. The result is keyed by business, and an
        // empty result writes nothing.
        Map<String, List<Map<String, Object>>> userBuMap = RoleService.queryUserHrBu(roleId, Long.parseLong(permfileId));
        if (userBuMap.size() == 0) {
            return;
        }
        Map<String, String> pageBuCacheMap = Maps.newHashMapWithExpectedSize(16);
        for (Entry<String, List<Map<String, Object>>> entry : userBuMap.entrySet()) {
            // Each business's list is cached as JSON under its key, in the shape showEntryGrid
            // reads. The grid itself is not redrawn here.
            pageBuCacheMap.put(entry.getKey(), SerializationUtils.toJsonString(entry.getValue()));
        }
        this.getPageCache().put(pageBuCacheMap);

    }



    @Override
    protected void save() {
        // Checks run in order: a role must be chosen, then at least one member must be chosen.
        // Each failed check only shows a notification and returns.
        String roleId = getRoleId();
        if (HRStringUtils.isEmpty(roleId)) {
            this.getView().showErrorNotification(ResManager.loadKDString("先选择角色！", "HRAssignRoleForEditPlugin_0",
                    "hrmp-hbss-formplugin", new Object[0]));
            return;
        }
        Map<String, Object> permfileMap = getPermfilesFromCache();
        if(Objects.isNull(permfileMap)||permfileMap.size()==0){
            this.getView().showErrorNotification(ResManager.loadKDString("请选择角色成员！", "HRAssignRoleForEditPlugin_1",
                    "hrmp-hbss-formplugin", new Object[0]));
            return;
        }

        HRBaseServiceHelper hrbuHelper = new HRBaseServiceHelper("hbss_rolebu");
        String roleProperty = (String) getModel().getValue(FIELD_PROPERTY);
        List<Map<String, Object>> hrbuListAll = null;
        // For custom-scope roles ("1"), every selected member must have a business-unit range and
        // the combined cached list must be non-empty. Other roles reuse the role's own rows from
        // hbss_rolebu.
        if (HRStringUtils.equals("1", roleProperty)) {
            //获取所有HR业务数据
            hrbuListAll = getBuListFromCache();
            if (checkHrBuAssigin().size() > 0 || CollectionUtils.isEmpty(hrbuListAll)) {
                this.getView().showErrorNotification(
                        ResManager.loadKDString("请先设置完所有角色成员业务单元范围！", "HRAssignRoleForEditPlugin_2",
                                "hrmp-hbss-formplugin", new Object[0]));
                return;
            }
        } else {
            hrbuListAll = getDefHrbu(hrbuHelper, roleId);
        }

        Set<Long> allUserIds = new HashSet<Long>(16);
        // permfileMap is keyed by permfile id with user ids as values, the same pairing saveHrbu
        // writes into "permfile" and "user". Each value must parse as a long.
        for (Entry<String, Object> entry : permfileMap.entrySet()) {
            String userId = entry.getValue().toString();
            allUserIds.add(Long.valueOf(userId));
        }

        // 判断是否有冲突的数据
        handleBosData(roleId, hrbuListAll, allUserIds);
        // The three saves share one transaction. Any exception marks it for rollback, logs it and
        // shows "save failed". The handle is closed in finally on both outcomes.
        TXHandle txHandle = TX.required();
        try {
            saveHrbu(hrbuListAll, roleId, roleProperty);
            saveHrorg(roleId, roleProperty);
            saveEmpgrp(roleId, roleProperty);

        } catch (Exception ex) {
            LOGGER.error(ex);
            txHandle.markRollback();
            this.getView().showErrorNotification(
                    ResManager.loadKDString("保存失败！", "HRAssignRoleForEditPlugin_3", "hrmp-hbss-formplugin", new Object[0]));
        } finally {
            txHandle.close();
        }
        // The view closes after both a successful and a failed save.
        this.getView().close();

    }

    /**
     * Converts the role's stored business units into the same map shape the cache uses.
     * containssub becomes "1" or "0", and hrbuca is rebuilt as "func@ca".
     */
    private List<Map<String, Object>> getDefHrbu(HRBaseServiceHelper hrbuHelper, String roleId) {
        QFilter qfilter = new QFilter("role", "=", roleId);
        DynamicObject[] hrbus = hrbuHelper.query("id,org,containssub,hrbuca,hrbucafunc", new QFilter[]{qfilter});
        List<Map<String, Object>> hrbuListAll = Lists.newArrayListWithExpectedSize(hrbus.length);
        for (DynamicObject dynamicObject : hrbus) {
            Map<String, Object> tempMap = Maps.newHashMapWithExpectedSize(INT_TWO);
            tempMap.put("id", dynamicObject.get("id"));
            tempMap.put("org", dynamicObject.getString("org.id"));
            tempMap.put("containssub", dynamicObject.getBoolean("containssub") ? "1" : "0");
            StringBuilder sb = new StringBuilder();
            // For example, hrbucafunc 5 and hrbuca 9 give "5@9". buildHrbuExt later reads segment
            // 1 as hrbuca and segment 0 as hrbucafunc.
            sb.append(dynamicObject.get("hrbucafunc")).append('@').append(dynamicObject.get("hrbuca"));
            tempMap.put("hrbuca", sb);
            hrbuListAll.add(tempMap);
        }
        return hrbuListAll;
    }

    @Override
    protected QFilter getPermfileFilter() {
        String roleId = getRoleId();
        HRBaseServiceHelper helper = new HRBaseServiceHelper(PAGE_HBSS_USERROLE);
        QFilter[] filters = {new QFilter("role", "=", roleId)};
        DynamicObjectCollection coll = helper.queryOriginalCollection(PROPERTY_PERMFILE, filters);
        List<Long> idList = Lists.newArrayListWithExpectedSize(coll.size());
        // A role with no members yet needs no exclusion, only the enabled check.
        if (coll.size() == 0) {
            return new QFilter("permfileenable", "=", "1");// 角色成员生效
        }
        for (DynamicObject dynamicObject : coll) {
            idList.add(dynamicObject.getLong(PROPERTY_PERMFILE));
        }
        QFilter filter = new QFilter("id", "not in", idList);// 去除已选的角色成员
        filter = filter.and("permfileenable", "=", "1");// 角色成员生效
        return filter;
    }

    /**
     * Replaces the hbss_userrole rows and their business-unit extensions for the selected members.
     * Old rows are deleted first, then one user-role row is built per extracted business unit and
     * member.
     */
    private void saveHrbu(List<Map<String, Object>> allHrbuMap, String roleId, String roleProperty) {
        HRBaseServiceHelper roleMemberHelper = new HRBaseServiceHelper(PAGE_HBSS_USERROLE);
        HRBaseServiceHelper roleMemberExtHelper = new HRBaseServiceHelper(PAGE_HBSS_USERROLEEXT);
        Map<String, Object> permfileMap = getPermfilesFromCache();

        // 删除已有的人力业务单元
        deleteHrbu(roleId, permfileMap);

        // 保存新的人力业务单元，包括用户角色和角色业务单元扩展
        DynamicObjectCollection roleMembers = new DynamicObjectCollection();
        DynamicObjectCollection roleMemberExts = new DynamicObjectCollection();
        DynamicObject tempRoleMember = roleMemberHelper.generateEmptyDynamicObject();
        ORM orm = ORM.create();

        int index = 0;
        // 包含重复业务单元
        Map<String, Map<String, Object>> hrbus = extractHrbu(allHrbuMap);
        // Ids are reserved up front, one per unit × member pair, so extension rows can reference
        // their user-role row before anything is saved. For example, 2 units and 3 members reserve
        // 6 ids, consumed in loop order by index.
        long[] ids = orm.genLongIds(tempRoleMember.getDataEntityType(), hrbus.size() * permfileMap.size());
        for (Entry<String, Map<String, Object>> hrbuEntry : hrbus.entrySet()) {

            Map<String, Object> tempMap = hrbuEntry.getValue();
            for (Entry<String, Object> permfileEntry : permfileMap.entrySet()) {
                // 用户角色实体
                DynamicObject roleMember = roleMemberHelper.generateEmptyDynamicObject();
                roleMember.set("id", ids[index]);
                roleMember.set("user", permfileEntry.getValue());
                roleMember.set("role", roleId);
                roleMember.set("customenable", roleProperty);
                roleMember.set("org", tempMap.get("org"));
                roleMember.set(PROPERTY_INCLUDESUBORG, tempMap.get("containssub"));
                roleMember.set(PROPERTY_PERMFILE, permfileEntry.getKey());
                // 角色业务单元扩展
                buildHrbuExt(ids[index], roleMemberExts, allHrbuMap, tempMap, roleMemberExtHelper);
                roleMembers.add(roleMember);
                index++;
            }
        }
        // User-role rows are saved before the extension rows that reference them.
        roleMemberHelper.save(roleMembers);
        roleMemberExtHelper.save(roleMemberExts);
    }

    /**
     * The user-role ids are read before any delete, because extension rows are found through them.
     * Extensions are deleted first and the user-role rows afterwards.
     */
    private void deleteHrbu(String roleId, Map<String, Object> permfileMap) {

        HRBaseServiceHelper roleMemberHelper = new HRBaseServiceHelper(PAGE_HBSS_USERROLE);
        HRBaseServiceHelper roleMemberExtHelper = new HRBaseServiceHelper(PAGE_HBSS_USERROLEEXT);

        // 删除已有的用户角色
        QFilter[] orgFilters = {new QFilter("role", "=", roleId),
                new QFilter(PROPERTY_PERMFILE, "in", permfileMap.keySet())};
        DynamicObjectCollection hrbuColl = roleMemberHelper.queryOriginalCollection("id", orgFilters);
        List<Long> roleHrbuIds4Del = Lists.newArrayListWithExpectedSize(hrbuColl.size());
        for (int i = 0; i < hrbuColl.size(); i++) {
            roleHrbuIds4Del.add(hrbuColl.get(i).getLong("id"));
        }

        // 删除角色的业务单元
        QFilter[] excludeOrgfilter = {new QFilter("userrole", "in", roleHrbuIds4Del)};
        roleMemberExtHelper.deleteByFilter(excludeOrgfilter);
        roleMemberHelper.deleteByFilter(orgFilters);
    }

    /**
     * Adds one extension row per entry in allHrbuMap whose org id, compared as a string, equals
     * the current unit's org. For example, org 300 present under "5@9" and "6@9" gives two
     * extension rows for one user-role row.
     */
    private void buildHrbuExt(long roleMemberId, DynamicObjectCollection hrbuExtColl,
                              List<Map<String, Object>> allHrbuMap, Map<String, Object> hrbuMap, HRBaseServiceHelper roleMemberExtHelper) {

        for (Map<String, Object> map : allHrbuMap) {
            String mapOrgId = map.get("org").toString();
            String orgId = hrbuMap.get("org").toString();
            if (HRStringUtils.equals(mapOrgId, orgId)) {
                DynamicObject tempRoleMemberExt = roleMemberExtHelper.generateEmptyDynamicObject();
                // Segment 1 of "func@ca" is the hrbuca id and segment 0 is the hrbucafunc id. Both
                // must be numeric, or parseLong throws.
                tempRoleMemberExt.set("hrbuca", Long.parseLong(RoleServiceHelper.getBUId(String.valueOf(map.get("hrbuca")), 1)));
                tempRoleMemberExt.set("hrbucafunc", Long.parseLong(RoleServiceHelper.getBUId(String.valueOf(map.get("hrbuca")), 0)));
                tempRoleMemberExt.set("userrole", roleMemberId);
                tempRoleMemberExt.set(PROPERTY_INCLUDESUBORG, map.get("containssub"));
                hrbuExtColl.add(tempRoleMemberExt);
            }
        }
    }

    /**
     * 保存角色成员关联多个行政组织实体
     *
     * @param roleId
     */
    @Override
    protected void saveHrorg(String roleId, String roleProperty) {
        // Existing role-org data for the selected members is deleted for every property. New rows
        // are written only for custom-scope roles ("1"), taken from the org entry.
        Map<String, Object> permfileMap = getPermfilesFromCache();
        deleteHrorg(roleId, permfileMap);

        DynamicObjectCollection orgColl = this.getModel().getEntryEntity(ENTRYENTITY_ORG);

        if (HRStringUtils.equals(roleProperty, "1")) {
            HRBaseServiceHelper roleOrgHelper = new HRBaseServiceHelper(PAGE_HBSS_ROLEORG);
            HRBaseServiceHelper roleExcludeOrgHelper = new HRBaseServiceHelper(PAGE_HBSS_ROLEEXCLUDEORG);
            DynamicObjectCollection roleOrgs = new DynamicObjectCollection();
            DynamicObject orgObj = roleOrgHelper.generateEmptyDynamicObject();
            DynamicObjectType dataEntityType = orgObj.getDynamicObjectType();
            DynamicObject excludeOrgObj = roleExcludeOrgHelper.generateEmptyDynamicObject();
            DynamicObjectType excludeOrgEntityType = excludeOrgObj.getDynamicObjectType();
            DynamicObjectCollection excludeColl = new DynamicObjectCollection();
            ORM orm = ORM.create();
            // One id is reserved per org row × member pair. Each id becomes a role-org id, which
            // exclude rows then reference.
            long[] ids = orm.genLongIds(excludeOrgEntityType, orgColl.size() * permfileMap.size());
            int idIndex = 0;
            idIndex = buildData(roleId, permfileMap, orgColl, roleExcludeOrgHelper, roleOrgs, dataEntityType, excludeColl, ids,
                    idIndex);
            roleOrgHelper.save(roleOrgs);
            roleExcludeOrgHelper.save(excludeColl);
        }
    }

    /**
     * Builds one role-org record per org row and member, taking ids in sequence, and returns the
     * next unused index. For example, 2 org rows and 2 members use ids[0..3] and return 4.
     */
    private int buildData(String roleId, Map<String, Object> permfileMap, DynamicObjectCollection orgColl,
                          HRBaseServiceHelper roleExcludeOrgHelper, DynamicObjectCollection roleOrgs, DynamicObjectType dataEntityType,
                          DynamicObjectCollection excludeColl, long[] ids, int idIndex) {
        for (DynamicObject org : orgColl) {
            boolean includesuborg = org.getBoolean(PROPERTY_INCLUDESUBORG);
            Long orgId = org.getLong("org.id");
            for (Entry<String, Object> permfileEntry : permfileMap.entrySet()) {
                // 构造角色行政组织实体
                DynamicObject tempObj = new DynamicObject(dataEntityType);
                tempObj.set("id", ids[idIndex]);
                tempObj.set(PROPERTY_ORG, orgId);
                tempObj.set("role", roleId);
                tempObj.set("containssub", includesuborg);
                tempObj.set(PROPERTY_PERMFILE, permfileEntry.getKey());
                // 如果包含下级，则需要检查是否存在排除组织
                if (includesuborg) {
                    buildExcludeOrg(roleId, ids[idIndex], excludeColl, roleExcludeOrgHelper, org);
                }
                roleOrgs.add(tempObj);
                idIndex++;
            }
        }
        return idIndex;
    }

    /**
     * Finds the selected members' role-org rows for this role. If there are none, it returns
     * without deleting anything.
     */
    private void deleteHrorg(String roleId, Map<String, Object> permfileMap) {
        HRBaseServiceHelper roleOrgHelper = new HRBaseServiceHelper(PAGE_HBSS_ROLEORG);
        HRBaseServiceHelper roleExcludeOrgHelper = new HRBaseServiceHelper(PAGE_HBSS_ROLEEXCLUDEORG);
        // 删除已有的行政组织
        // 角色行政组织
        QFilter[] queryFilter = {new QFilter("role", "=", roleId),
                new QFilter(PROPERTY_PERMFILE, "in", permfileMap.keySet())};
        DynamicObjectCollection coll4Del = roleOrgHelper.queryOriginalCollection("id", queryFilter);
        if (coll4Del.size() == 0) {
            return;
        }
        // 角色行政组织ID
        Set<Long> roleOrgIdSet = Sets.newHashSetWithExpectedSize(coll4Del.size());
        coll4Del.forEach(org -> roleOrgIdSet.add(org.getLong("id")));

        // 角色行政组织
        QFilter[] filter4OrgDel = {new QFilter("id", "in", roleOrgIdSet)};
        // 角色排除组织
        QFilter[] filter4excludeOrgDel = {new QFilter("roleorg", "in", roleOrgIdSet)};
        // 删除角色上的排除行政组织
        roleExcludeOrgHelper.deleteByFilter(filter4excludeOrgDel);
        roleOrgHelper.deleteByFilter(filter4OrgDel);
    }

    /**
     * Reads the row's excludesuborg multi-select. Each selected org id, taken from fbasedataid,
     * becomes one exclude record linked to roleOrgId.
     */
    private void buildExcludeOrg(String roleId, long roleOrgId, DynamicObjectCollection excludeColl,
                                 HRBaseServiceHelper roleExcludeOrgHelper, DynamicObject org) {
        DynamicObjectCollection coll = (DynamicObjectCollection) org.get("excludesuborg");
        for (DynamicObject dynamicObject : coll) {
            DynamicObject excludeOrg = roleExcludeOrgHelper.generateEmptyDynamicObject();
            excludeOrg.set(PROPERTY_ORG, dynamicObject.get("fbasedataid.id"));
            excludeOrg.set("roleorg", roleOrgId);
            excludeColl.add(excludeOrg);
        }

    }

    @Override
    protected void saveEmpgrp(String roleId, String roleProperty) {
        HRBaseServiceHelper roleEmpgrpHelper = new HRBaseServiceHelper("hbss_roleempgrpperm");
        Map<String, Object> permfileMap = getPermfilesFromCache();
        // 删除已有的角色虚拟岗位
        QFilter[] empgrpDelQfilters = {new QFilter("role", "=", roleId),
                new QFilter(PROPERTY_PERMFILE, "in", permfileMap.keySet())};
        roleEmpgrpHelper.deleteByFilter(empgrpDelQfilters);
        // 保存新的虚拟岗位
        if (HRStringUtils.equals(roleProperty, "1")) {
            DynamicObjectCollection empgrpColl = this.getModel().getEntryEntity("empgrpentryentity");
            // The set drops repeated empgrps in the entry. For example, rows 40, 40 and 41 with 2
            // members produce 4 records.
            Set<Long> empgrpIdSet = new HashSet<Long>(16);
            empgrpColl.forEach(empgrp -> {
                empgrpIdSet.add(empgrp.getLong("empgrp.id"));
            });

            // 构造角色虚拟岗位实体
            DynamicObjectCollection roleEmpgrps = new DynamicObjectCollection();
            DynamicObject empgrpObj = roleEmpgrpHelper.generateEmptyDynamicObject();
            DynamicObjectType dataEntityType = empgrpObj.getDynamicObjectType();
            empgrpIdSet.forEach(empgrpId -> {
                for (Entry<String, Object> permfileEntry : permfileMap.entrySet()) {
                    DynamicObject tempObj = new DynamicObject(dataEntityType);
                    tempObj.set("empgrp", empgrpId);
                    tempObj.set("role", roleId);
                    tempObj.set(PROPERTY_PERMFILE, permfileEntry.getKey());
                    roleEmpgrps.add(tempObj);
                }
            });
            roleEmpgrpHelper.save(roleEmpgrps);
        }
    }

    @Override
    protected void getDefData() {
        Map<String, Object> params = this.getView().getFormShowParameter().getCustomParams();
        Object roleId = params.get(ROLE_ID);
        // 人力业务单元
        fillRoleDefHrbu(roleId);
        // 行政组织
        fillRoleDefOrg(roleId);
        // 虚岗
        fillRoleDefEmpgrp(roleId);
    }

    private void fillRoleDefEmpgrp(Object roleId) {
        // 查询角色默认虚岗数据
        HRBaseServiceHelper helper = new HRBaseServiceHelper("hbss_roleempgrpperm");
        // Rows whose permfile is 0 are read as the role's defaults rather than as any member's own
        // data.
        QFilter[] filters = {new QFilter("role", "=", roleId),
                new QFilter(PROPERTY_PERMFILE, "=", 0L)};
        DynamicObject[] empgrps = helper.query("empgrp", filters);
        // The entry is cleared and refilled only when defaults exist. Otherwise its current rows
        // stay.
        if (Objects.nonNull(empgrps) && empgrps.length > 0) {
            this.getModel().deleteEntryData("empgrpentryentity");
            this.getModel().batchCreateNewEntryRow("empgrpentryentity", empgrps.length);
            int tag = 0;
            for (DynamicObject tempObj : empgrps) {
                this.getModel().setValue("empgrp", tempObj.get("empgrp.id"), tag);
                tag++;
            }
        }
    }

    /**
     * Same as fillOrg but for the role's defaults (permfile 0). It sets no permorgid and returns
     * early when the role has none.
     */
    private void fillRoleDefOrg(Object roleId) {
        List<Object> pkids;
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper(PAGE_HBSS_ROLEORG);
        // 查询已有角色行政组织信息
        QFilter[] roleFilter = {new QFilter("role", "=", roleId),
                new QFilter(PROPERTY_PERMFILE, "=", 0L)};
        DynamicObject[] ids = serviceHelper.query("id", roleFilter);
        if (ids.length == 0) {
            return;
        }
        pkids = Lists.newArrayListWithExpectedSize(ids.length);
        for (DynamicObject id : ids) {
            pkids.add(id.get("id"));
        }
        // excludesuborg:将原行政组织中排除组织去掉
        HRBaseServiceHelper excludesuborgHelper = new HRBaseServiceHelper(PAGE_HBSS_ROLEEXCLUDEORG);
        DynamicObject[] orgs = excludesuborgHelper.query("roleorg,org", new QFilter[]{new QFilter("roleorg", "in", pkids)});
        Map<Long, List<Object>> excOrg = Maps.newHashMap();// 根据角色和排除组织临时存放map
        for (DynamicObject dy : orgs) {
            if (Objects.isNull(excOrg.get(dy.getLong("roleorg")))) {
                List<Object> excOrgList = Lists.newArrayList();
                excOrgList.add(dy.get("org"));
                excOrg.put(dy.getLong("roleorg"), excOrgList);
            } else {
                excOrg.get(dy.getLong("roleorg")).add(dy.get("org"));
            }
        }

        DynamicObject[] adminorgEntrys = serviceHelper.query("org, orgtype, role, containssub, id, permfile", roleFilter);

        // 设置到orgentryentity分录
        if (adminorgEntrys.length > 0) {
            this.getModel().batchCreateNewEntryRow(ENTRYENTITY_ORG, adminorgEntrys.length);
            int tag = 0;
            for (DynamicObject adminorgEntry : adminorgEntrys) {
                this.getModel().setValue(PROPERTY_ORG, adminorgEntry.getLong(PROPERTY_ORG), tag);
                this.getModel().setValue(PROPERTY_INCLUDESUBORG, adminorgEntry.getBoolean("containssub"), tag);
                if (!CollectionUtils.isEmpty(excOrg.get(adminorgEntry.getLong("id")))) {
                    this.getModel().setValue("excludesuborg", excOrg.get(adminorgEntry.getLong("id")).toArray(), tag);
                }
                tag++;
            }
        }
        getView().sendFormAction(this.getView());
    }

    /**
     * Caches every business unit of the role, grouped by its "func@ca" key. This is the same list
     * shape putBuCache writes and showEntryGrid reads.
     */
    private void fillRoleDefHrbu(Object roleId) {
        // 查询角色管控的业务单元数据
        HRBaseServiceHelper helper = new HRBaseServiceHelper("hbss_rolebu");
        QFilter[] filters = {new QFilter("role", "=", roleId)};
        // Rows are sorted by hrbuca, so each business's list keeps a stable order.
        DynamicObject[] hrbus = helper.query("org,containssub,hrbuca,hrbucafunc", filters, "hrbuca");
        // 将角色所有业务(不论业务模型)的HR业务单元暂存，然后用分页缓存记录
        Map<String, List<Map<String, Object>>> currMap = Maps.newHashMapWithExpectedSize(16);
        Map<String, String> pageBuCacheMap = Maps.newHashMapWithExpectedSize(16);
        for (DynamicObject hrbu : hrbus) {
            Map<String, Object> map = Maps.newHashMapWithExpectedSize(3);
            String buKey = hrbu.getString("hrbucafunc") + "@" + hrbu.getString("hrbuca");
            map.put("org", hrbu.get("org.id"));
            map.put("containssub", hrbu.get("containssub"));
            map.put("hrbuca", buKey);
            // For example, rows (func 5, ca 9, org 300) and (5, 9, org 301) both land under "5@9"
            // as a two-element list.
            currMap.computeIfAbsent(buKey, key -> new ArrayList<>(16)).add(map);
        }
        for (Entry<String, List<Map<String, Object>>> entry : currMap.entrySet()) {
            pageBuCacheMap.put(entry.getKey(), SerializationUtils.toJsonString(entry.getValue()));
        }
        getPageCache().put(pageBuCacheMap);
    }

    @Override
    protected void removeDefData() {
        // 移除人力业务单元默认行政组织
        this.getModel().deleteEntryData(ENTRYENTITY_HRBU);
        // 移除默认行政组织
        this.getModel().deleteEntryData(ENTRYENTITY_ORG);
        // 移除默认虚拟岗
        this.getModel().deleteEntryData("empgrpentryentity");
    }

}
