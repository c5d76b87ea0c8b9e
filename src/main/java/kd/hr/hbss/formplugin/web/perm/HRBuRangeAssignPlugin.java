/*
 * Keeps the list of business units granted to a role in the "hrbulist" entry grid and writes those
 * grants to two permission tables. The toolbar adds units through a modal organization picker,
 * whose return replaces the grid rows in closedCallBack. It also removes the selected rows, but
 * only after a guard confirms that rows are selected. Initialization works out the control type
 * and its entity number, and both are kept in the page cache for later requests on the same page.
 * On save, addHrbuData gathers the role's members and rewrites the platform perm_userrole rows in
 * one transaction through handleBosData, then rewrites the hbss_userrole rows through saveHrBU.
 */
package kd.hr.hbss.formplugin.web.perm;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Toolbar;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.ItemClickListener;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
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
import kd.hr.hbp.common.util.HRDBUtil;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;
import kd.hr.hbss.bussiness.service.perm.RoleService;
import kd.hr.hbss.bussiness.servicehelper.perm.RoleServiceHelper;

/**
 * 业务单元范围维护
 */
public class HRBuRangeAssignPlugin extends HRDataBaseEdit {

    private static final Log LOGGER = LogFactory.getLog(HRBuRangeAssignPlugin.class);

    /**
     * Both flags are model fields set to "1" when units are deleted from or added to the grid.
     */
    protected static final String FLAG_DEL_HRBU = "flagdelhrbu";
    protected static final String FLAG_ADD_HRBU = "flagaddhrbu";
    //当前控制类型对应的实体编码
    private String curCtrlTypeEntNum = null;
    //当前控制类型
    private String curCtrlType = null;
    //控制类型实体标识
    private static final String MAIN_ENTITY_TYPE = "perm_ctrltype";
    /**
     * Appending ".id" to this property path reads the id of the business object that a control
     * type points to.
     */
    private static final String PROP_BIZOBJID = "bizobjectid";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // 注册业务单元操作工具栏事件监听
        Toolbar buModifyToolBar = (Toolbar) this.getControl("bar_hrbu");
        if (Objects.nonNull(buModifyToolBar)) {
            // One listener handles both the pre-click guard and the click actions of this toolbar.
            buModifyToolBar.addItemClickListener(updateBuItemListener());
        }

    }

    @Override
    public void initialize() {
        // The order matters, because the last lookup in getCtrlTypeEntityNum filters perm_ctrltype
        // by curCtrlType, which must already be set.
        this.curCtrlType = this.getCtrlType();
        this.curCtrlTypeEntNum = this.getCtrlTypeEntityNum();
    }

    /**
     * 获取当前控制类型对应的实体编码
     *
     * @return entity number
     */
    private String getCtrlTypeEntityNum() {
        // Lookup order is page cache, then the form's custom parameter, then the perm_ctrltype row
        // whose number equals curCtrlType. Any value found is stored in the page cache so later
        // requests skip the query.
        String ctrlTypeEntNum = getPageCache().get("FormShowParam_CtrlType_EntityNum");
        if (HRStringUtils.isNotEmpty(ctrlTypeEntNum)) {
            return ctrlTypeEntNum;
        }
        ctrlTypeEntNum = (String) this.getView().getFormShowParameter().getCustomParam("FormShowParam_CtrlType_EntityNum");
        if (HRStringUtils.isNotEmpty(ctrlTypeEntNum)) {
            getPageCache().put("FormShowParam_CtrlType_EntityNum", ctrlTypeEntNum);
            return ctrlTypeEntNum;
        }
        DynamicObject curCtrlTypeObj = BusinessDataServiceHelper.loadSingleFromCache(MAIN_ENTITY_TYPE,
                PROP_BIZOBJID + ".id", new QFilter[]{new QFilter("number", "=", this.curCtrlType)});
        ctrlTypeEntNum = curCtrlTypeObj.getString(PROP_BIZOBJID + ".id");
        getPageCache().put("FormShowParam_CtrlType_EntityNum", ctrlTypeEntNum);
        return ctrlTypeEntNum;
    }

    /**
     * 获取当前控制类型
     *
     * @return ctrltype number
     */
    private String getCtrlType() {
        // Same cache-then-parameter order as the entity number lookup, but the parameter holds a
        // business object id.
        String ctrlType = getPageCache().get("FormShowParam_dimension");
        if (HRStringUtils.isNotEmpty(ctrlType)) {
            return ctrlType;
        }

        ctrlType = (String) this.getView().getFormShowParameter().getCustomParam("FormShowParam_dimension");
        if (HRStringUtils.isEmpty(ctrlType)) {
            // 如果没有控制类型，则直接设置为默认组织
            ctrlType = "DIM_ORG";
        } else {
            // The id is mapped to the control type number when a perm_ctrltype row matches. When
            // no row matches, the raw parameter value is kept as the control type.
            DynamicObject curCtryTypeObj = BusinessDataServiceHelper.loadSingleFromCache("perm_ctrltype", "number",
                    new QFilter[]{new QFilter("bizobjectid", "=", ctrlType)});
            if (curCtryTypeObj != null) {
                ctrlType = curCtryTypeObj.getString("number");
            }
        }
        getPageCache().put("FormShowParam_dimension", ctrlType);
        return ctrlType;
    }


    /**
     * 未选择数据操作提示
     *
     * @return
     */
    private boolean ifNoOneSelected() {
        // Returns true after showing a tip when no grid row is selected, so the caller can cancel
        // the click.
        EntryGrid orgList = this.getControl("hrbulist");
        int[] rows = orgList.getSelectRows();
        boolean result = false;
        if (rows.length == 0) {
            this.getView().showTipNotification(
                    ResManager.loadKDString("请选择要执行的数据", "HRBuRangeAssignPlugin_0", "hrmp-hbss-formplugin", new Object[0]));
            result = true;
        }
        return result;
    }


    private void delData() {
        EntryGrid hrbuList = this.getControl("hrbulist");
        int[] rows = hrbuList.getSelectRows();
        this.getModel().deleteEntryRows("hrbulist", rows);
        // After deletion, -1 is passed so the grid keeps no stale selection.
        hrbuList.selectRows(-1);
    }


    /**
     * 工具栏点击监听
     *
     * @return ItemClickListener
     */
    protected ItemClickListener updateBuItemListener() {
        return new ItemClickListener() {

            @Override
            public void beforeItemClick(BeforeItemClickEvent evt) {
                String itemKey = evt.getItemKey();
                boolean ifNeedCancel = false;
                switch (itemKey) {
                    // 删除业务单元
                    case "btn_del_hrbu":
                        // Only the delete button is guarded, and other items always proceed to
                        // itemClick.
                        ifNeedCancel = ifNoOneSelected();
                        break;
                    default:
                        break;
                }
                if (ifNeedCancel) {
                    evt.setCancel(true);
                }
            }

            @Override
            public void itemClick(ItemClickEvent evt) {
                String itemKey = evt.getItemKey();
                switch (itemKey) {
                    // 添加业务单元
                    case "btn_new_hrbu":
                        selectHRBU();
                        break;
                    // 删除业务单元
                    case "btn_del_hrbu":
                        // Order is flag, drop edit status, delete rows, then rebuild the
                        // per-function unit caches from the rows that remain.
                        HRBuRangeAssignPlugin.this.getModel().setValue(FLAG_DEL_HRBU, "1");
                        RoleServiceHelper.removeEditStatus(HRBuRangeAssignPlugin.this.getPageCache());
                        delData();
                        clearCache();
                        break;
                    default:
                        break;
                }
            }

        };
    }

    private void clearCache() {
        // For each business function chosen on the page, putHrBuCache is called again with the
        // current hrbulist rows.
        Set<String> selectBuFunc = RoleService.getSelectBuFunc(getPageCache());
        for (String buid : selectBuFunc) {
            RoleServiceHelper.putHrBuCache(this.getModel(), this.getPageCache(), "hrbulist", buid);
        }
    }


    /**
     * 选择业务单元
     */
    protected void selectHRBU() {
        // A business function must be chosen first, otherwise only a tip is shown and no picker
        // opens.
        String businessTypeId = getPageCache().get("hr.businessType");
        if (HRStringUtils.isEmpty(businessTypeId)) {
            this.getView().showTipNotification(
                    ResManager.loadKDString("请选择业务职能，再选择业务单元。", "HRBuRangeAssignPlugin_1", "hrmp-hbss-formplugin", new Object[0]));
            return;
        }
        DynamicObjectCollection coll = this.getModel().getEntryEntity("hrbulist");
        QFilter filter = null;
        Long[] hrbus = null;
        // Units already in the grid are both excluded from the picker by a "not in" filter and
        // passed as preselected rows. An empty grid gives a null filter and no preselection.
        if (coll.size() > 0) {
            hrbus = new Long[coll.size()];
            int size = coll.size();
            for (int i = 0; i < size; i++) {
                hrbus[i] = ((DynamicObject) coll.get(i)).getLong("hrbu.id");
            }
            filter = new QFilter("id", "not in", hrbus);
        }
        String buNumber = "";
        if (HRStringUtils.isNotEmpty(businessTypeId)) {
            HRBaseServiceHelper hrBucaHelper = new HRBaseServiceHelper("hbss_hrbuca");
            // The id from getBUId is looked up in hbss_hrbuca, and that row's number is passed on
            // as orgViewSchemeNumber. It is blank when no row exists.
            QFilter qFilter = new QFilter("id", "=", RoleServiceHelper.getBUId(businessTypeId, 1));
            DynamicObject hrbucaDys = hrBucaHelper.queryOne("number", new QFilter[]{qFilter});
            buNumber = hrbucaDys == null ? "" : hrbucaDys.getString("number");
        }
        // The add flag is set as soon as the picker opens, before the user confirms any choice.
        this.showF7Form(filter, "bos_org", true, hrbus, buNumber);
        // 设置新增了业务单元
        this.getModel().setValue(FLAG_ADD_HRBU, "1");
    }


    /**
     * 弹出添加框
     *
     * @param qFilter
     * @param entityName
     * @param isMultiSelect
     * @param selectRows
     * @param businessTypeId
     */
    protected void showF7Form(QFilter qFilter, String entityName, boolean isMultiSelect, Long[] selectRows,
                              String businessTypeId) {
        // The close callback's action id is entityName, which closedCallBack compares with
        // "bos_org" to pick up the result.
        ListShowParameter fsp = ShowFormHelper.createShowListForm(entityName, true, 0, true);
        fsp.getOpenStyle().setShowType(ShowType.Modal);
        fsp.setMultiSelect(isMultiSelect);
        if (Objects.nonNull(selectRows) && selectRows.length > 0) {
            fsp.setSelectedRows(selectRows);
        }
        fsp.getListFilterParameter().setFilter(qFilter);
        fsp.setShowTitle(false);
        fsp.setHasRight(true);
        fsp.setCustomParam("orgFuncId", "11");
        // 设置自定义参数，自定义业务单元编号带过去，自定义参数名：orgViewSchemeNumber
        fsp.setCustomParam("orgViewSchemeNumber", businessTypeId);
        fsp.setCloseCallBack(new CloseCallBack(this, entityName));
        getView().showForm(fsp);
    }


    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        super.closedCallBack(e);
        String actionId = e.getActionId();

        // Only a row collection returned by the organization picker is handled, and any other
        // return data is ignored. Primary keys are cast to Long.
        if ("bos_org".equals(actionId) && e.getReturnData() instanceof ListSelectedRowCollection) {
            ListSelectedRowCollection col = (ListSelectedRowCollection) e.getReturnData();
            List<Long> list = Lists.newArrayListWithExpectedSize(col.size());
            for (ListSelectedRow row : col) {
                Long dimObjId = (Long) row.getPrimaryKeyValue();
                list.add(dimObjId);
            }
            fillEntry(list);
            // Edit status is set only after the grid has been refilled.
            RoleServiceHelper.setEditStatus(this.getPageCache());
        }
    }


    private void fillEntry(List<Long> list) {
        fillDimObjList(list);
    }


    /**
     * 填充选中的数据
     *
     * @param list
     */
    protected void fillDimObjList(List<Long> list) {
        // The whole grid is replaced: old rows are deleted, one new row is made per id, and the
        // includesubbu field of each row is cleared. Because the list is reversed in place, picker
        // ids [A, B, C] become rows C, B, A, and the caller's list is also left reversed.
        this.getModel().deleteEntryData("hrbulist");
        this.getModel().batchCreateNewEntryRow("hrbulist", list.size());
        Collections.reverse(list);
        int size = list.size();
        for (int i = 0; i < size; i++) {
            this.getModel().setValue("hrbu", list.get(i), i);
            this.getModel().setValue("includesubbu", Boolean.FALSE, i);
        }
    }

    /**
     * 保存业务单元范围
     *
     * @param hrbuList
     * @param roleId
     */
    protected void addHrbuData(List<Map<String, Object>> hrbuList, String roleId) {
        // A null or empty unit list returns before anything is queried or written.
        if (CollectionUtils.isEmpty(hrbuList)) {
            return;
        }
        // Members are keyed by permfile id, and their user ids are parsed from the strings that
        // getRoleMember stores. Each unit id is read from the "org" key of its map.
        Map<String, Map<String, Object>> roleMember = this.getRoleMember(roleId);
        Set<Long> allUserIds = new HashSet<>(16);
        for (Map.Entry<String, Map<String, Object>> entry : roleMember.entrySet()) {
            allUserIds.add(Long.valueOf((String) entry.getValue().get("user")));
        }
        List<Object> buList = hrbuList.stream().map(e -> e.get("org")).collect(Collectors.toList());

        // 处理perm_userrole数据
        this.handleBosData(roleId, buList, allUserIds);
        //保存业务单元信息
        this.saveHrBU(roleId, roleMember, buList);
    }


    /**
     * 保存业务单元信息
     *
     * @param roleId
     * @param memberMap
     * @param buList
     */
    private void saveHrBU(String roleId, Map<String, Map<String, Object>> memberMap, List<Object> buList) {
        HRBaseServiceHelper userRoleHelper = new HRBaseServiceHelper("hbss_userrole");
        // Only generated rows (customenable "0") for these members, units and the role are
        // deleted, so rows with any other customenable value stay.
        userRoleHelper.deleteByFilter(new QFilter[]{new QFilter("permfile", "in", memberMap.keySet()),
                new QFilter("org", "in", buList.toArray()), new QFilter("role", "=", roleId),
                new QFilter("customenable", "=", "0")
        });

        // A member's row kept above (customenable not "0") stands for its unit, so no second row
        // is written for that pair.
        Set<String> keptRows = new HashSet<>(16);
        for (DynamicObject kept : userRoleHelper.query("permfile,org", new QFilter[]{new QFilter("permfile", "in",
                memberMap.keySet()), new QFilter("org", "in", buList.toArray()), new QFilter("role", "=", roleId)})) {
            // Keys take the form "permfile_org", matching the key built in the loop below from the
            // member's permfile string and the unit id.
            keptRows.add(kept.getLong("permfile.id") + "_" + kept.getLong("org.id"));
        }
        DynamicObjectCollection dycoll = new DynamicObjectCollection();
        // Writes one row for each unit and member pair without a kept row, for example 3 units and
        // 4 members give 12 rows when none is kept.
        for (Object buid : buList) {
            for (Map<String, Object> roleMember : memberMap.values()) {
                if (keptRows.contains(roleMember.get("permfile") + "_" + buid)) {
                    continue;
                }
                DynamicObject saveObj = userRoleHelper.generateEmptyDynamicObject();
                saveObj.set("user", roleMember.get("user"));
                saveObj.set("permfile", roleMember.get("permfile"));
                saveObj.set("org", buid);
                saveObj.set("role", roleId);
                saveObj.set("customenable", "0");
                dycoll.add(saveObj);
            }
        }
        // The save runs even when every pair is kept, in which case the collection is empty.
        userRoleHelper.save(dycoll);
    }

    private void handleBosData(String roleId, List<Object> buList, Set<Long> allUserIds) {
        // TX.required() either joins or starts a transaction. On an exception, the rollback is
        // marked, the error is logged and shown, and nothing is rethrown, so addHrbuData goes on
        // to saveHrBU.
        try (TXHandle txHandle = TX.required()) {
            try {
                // These filters match all of the users' rows for this role and dimension type, for
                // any unit. The second delete below narrows by unit but not by dimension type.
                QFilter[] delQFilters = new QFilter[]{
                        // 根据维度类型分组更新
                        new QFilter("dimtype", "=", this.curCtrlTypeEntNum),
                        new QFilter("role", "=", roleId),
                        // 来源为3的数据不需要删除
                        new QFilter("source", "<>", "3"),
                        new QFilter("user", "in", allUserIds)};
                // 清除用户角色关系
                doClear(delQFilters);
                HRBaseServiceHelper roleMemberHelper = new HRBaseServiceHelper("perm_userrole");
                // Removes the remaining platform role rows for these users, units and role, except
                // source 3, before they are rewritten.
                roleMemberHelper.deleteByFilter(new QFilter[]{new QFilter("user", "in", allUserIds.toArray()),
                        new QFilter("org", "in", buList.toArray()),
                        new QFilter("role", "=", roleId), new QFilter("source", "<>", "3")});
                // 保存用户角色关系
                save(roleId, buList, allUserIds);
                // After a successful rewrite, both the model's changed flag and the page's custom
                // changed marker are cleared.
                getModel().setDataChanged(false);
                this.getPageCache().remove("pgCache_custom_dataChanged");
            } catch (Exception e1) {
                //出现异常，事务回滚
                txHandle.markRollback();
                LOGGER.error(e1);
                this.getView().showErrorNotification(
                        ResManager.loadKDString("保存失败:", "HRBuRangeAssignPlugin_2", "hrmp-hbss-formplugin", new Object[0])
                                + e1.getMessage());
            }
        }
    }

    /**
     * 清除平台操作结果数据，这里删除范围内的操作
     *
     * @param delQFilters
     */
    private void doClear(QFilter[] delQFilters) {
        // 查询待删除的用户角色关系
        DynamicObject[] arrDObj = BusinessDataServiceHelper.load("perm_userrole",
                "org_id,user.id", delQFilters);
        // 记录修改的用户列表
        if (arrDObj != null && arrDObj.length > 0) {
            // Rows are loaded before the final delete so that their users and units are still
            // known for cache clearing. The user list may hold repeats, one entry per row.
            List<Long> forDelUserIds = new ArrayList<Long>(16);
            Set<Long> forDelDimObjIds = new HashSet<Long>(16);
            for (DynamicObject dObj : arrDObj) {
                Long dimObjId = dObj.getLong("org_id");
                Long userId = dObj.getLong("user.id");
                forDelUserIds.add(userId);
                forDelDimObjIds.add(dimObjId);
            }
            this.reloadUserRoleCache(new HashSet<>(forDelUserIds), forDelDimObjIds);

            // 刷新修改人的默认登录单元
            UserHasPermOrgCache.clearUserLoginDefaultOrgs(forDelUserIds);
            // The per-user login-unit, dimension and app caches are cleared for the affected
            // users, and the menu cache is cleared for everyone.
            UserHasPermDimObjCache.removeCache(forDelUserIds);
            UserAppCache.removeCache(forDelUserIds);
            UserMenuCache.removeUserMenuAllCache();
        }
        // 删除基础服务表数据
        DeleteServiceHelper.delete("perm_userrole", delQFilters);
    }

    /**
     * Builds one source "2" row per unit and user, tagged with the current control type's entity
     * number. For example, 2 units and 3 users give 6 rows.
     */
    private void save(String roleId, List<Object> buList, Set<Long> allUserIds) {
        // 保存主平台表
        List<DynamicObject> saveObjs = new ArrayList<DynamicObject>(16);
        HRBaseServiceHelper userRoleHelper = new HRBaseServiceHelper("perm_userrole");
        for (Object buid : buList) {
            for (Long userId : allUserIds) {
                DynamicObject saveObj = userRoleHelper.generateEmptyDynamicObject();
                saveObj.set("user", userId);
                saveObj.set("org", buid);
                saveObj.set("role", roleId);
                saveObj.set("source", "2");// 来源为2
                saveObj.set("dimtype", this.curCtrlTypeEntNum);
                saveObjs.add(saveObj);
            }
        }
        // With no units or no users nothing is saved, and the cache clearing and license steps are
        // skipped.
        if (saveObjs == null || saveObjs.size() == 0) {
            return;
        }
        userRoleHelper.save(saveObjs.toArray(new DynamicObject[0]));
        FieldPermissionCache.removeAllCache();
        DataPermissionCache.removeAllCache();
        OperationRuleObjCache.removeAllCache();

        // The users get license groups by the apps and entities tied to this role.
        Set<String> roleIds = new HashSet<>(16);
        roleIds.add(roleId);
        Map<String, List<String>> appEntity = PermissionServiceHelper.getAppEntityByRoleSet(roleIds);
        LicenseServiceHelper.addUsersLicGroupByBizAppAndBizObj(new ArrayList<>(allUserIds), appEntity);
    }

    private void reloadUserRoleCache(Set<Long> userIds, Set<Long> dimObjIds) {
    }

    /**
     * 删除业务单元权限
     *
     * @param hrbuSet
     * @param roleId
     */
    private void deleteHrbuData(Set<Long> hrbuSet, String roleId) {
        // Ids of the rows still in the grid are removed from the caller's set. Whatever remains is
        // deleted from hbss_rolebu by id.
        DynamicObjectCollection coll = this.getModel().getEntryEntity("hrbulist");
        coll.forEach(hrbu -> {
            hrbuSet.remove(hrbu.getLong("id"));
        });
        if (hrbuSet.size() > 0) {
            HRBaseServiceHelper helper = new HRBaseServiceHelper("hbss_rolebu");
            helper.delete(hrbuSet.toArray());
        }
    }

    /**
     * 获取角色成员
     *
     * @param roleId
     * @return map
     */
    private Map<String, Map<String, Object>> getRoleMember(String roleId) {
        // Grouped rows of t_hbss_userrole for the role, with every value read as a string. The
        // result is keyed by permfile id, so if one permfile has several rows, only the last one
        // read is kept.
        StringBuilder selectSql = new StringBuilder();
        selectSql.append("select fpermfileid,fcustomenable,fuserid ").append("\tfrom t_hbss_userrole ").append("where froleid = ? ").append("group by fpermfileid,fcustomenable,fuserid ");
        DataSet rs = null;
        Map<String, Map<String, Object>> returnData = new HashMap<>(16);
        try {
            rs = HRDBUtil.queryDataSet("hr_hbss_userrole", new DBRoute("hbss"), selectSql.toString(), new Object[]{roleId});
            Iterator<Row> iterator = rs.iterator();
            while (iterator != null && iterator.hasNext()) {
                Map<String, Object> temp = new HashMap<>(16);
                Row data = iterator.next();
                temp.put("permfile", data.getString("fpermfileid"));
                temp.put("customenable", data.getString("fcustomenable"));
                temp.put("user", data.getString("fuserid"));
                returnData.put(data.getString("fpermfileid"), temp);
            }
        } catch (Exception e) {
            throw e;
        } finally {
            if (rs != null) {
                rs.close();
            }
        }
        return returnData;
    }

    /**
     * One grid row is appended per hbss_rolebu row of the role, in query order, with includesubbu
     * taken from containssub. The grid is not cleared first, and sendFormAction pushes the changes
     * to the client.
     */
    protected void showEntryGrid(String roleId) {
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hbss_rolebu");
        QFilter roleFilter = new QFilter("role", "=", roleId);
        DynamicObject[] adminorgEntrys = serviceHelper.query("role,org, containssub, id, permfile,hrbuca", new QFilter[]{roleFilter});
        if (adminorgEntrys.length > 0) {
            this.getModel().batchCreateNewEntryRow("hrbulist", adminorgEntrys.length);
            int tag = 0;
            for (DynamicObject adminorgEntry : adminorgEntrys) {
                this.getModel().setValue("hrbu", adminorgEntry.get("org"), tag);
                this.getModel().setValue("includesubbu", adminorgEntry.getBoolean("containssub"), tag);
                tag++;
            }
        }
        getView().sendFormAction(getView());
    }

}
