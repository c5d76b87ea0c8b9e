/*
 * Backs a form that shows one permission file's role assignments and lets the user add, configure,
 * view and remove roles. Opening the form tries to take a mutex lock keyed by the permfileId
 * custom parameter, fills the header from the file's user, and loads the rolelist grid from
 * hbss_userrole and hbss_role. Toolbar and hyperlink actions recheck the lock. They then either
 * open hbss_userassignrole4edit in a new tab, whose closing reloads the grid, or ask for
 * confirmation and delete the selected roles from platform and HR tables in one transaction.
 * Releasing the page drops the lock only when this view holds a lock key.
 */
package kd.hr.hbss.formplugin.web.perm.permfile;

import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.Collection;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.GroupbyDataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Label;
import kd.bos.form.control.Toolbar;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDynamicFormBasePlugin;
import kd.hr.hbss.bussiness.servicehelper.perm.RoleServiceHelper;

/**
 * @Description 指定用户分配角色功能插件
 */
public class HRUserAssignRolePlugin extends HRDynamicFormBasePlugin {

    /**
     * Entity key under which the mutex lock on a permission file is taken and removed, paired with
     * the permfile id.
     */
    private static final String ENTITY_USERASSIGNROLE = "hbss_userassignrole";
    /**
     * Form opened to add, set or view a role; also the close-callback action id that
     * closedCallBack matches to reload the grid.
     */
    private static final String ENTITY_USERASSIGNROLE4EDIT = "hbss_userassignrole4edit";

    /**
     * Toolbar item keys; BAR_DEL is also the callback id of the delete confirmation.
     */
    private static final String BAR_ADD = "baradd";
    private static final String BAR_DEL = "bardel";

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        Long permfileId = getPermfileId();

        // Tries to take the lock as the page opens; the returned flag is not kept, because
        // checkLock asks again before every editing action.
        RoleServiceHelper.handleMutextLock(permfileId.toString(), ENTITY_USERASSIGNROLE, this.getView());

        HRBaseServiceHelper helper = new HRBaseServiceHelper("hbss_userpermfile");
        // 已选用户
        QFilter[] filters = new QFilter[]{new QFilter("id", QCP.equals, permfileId)};
        // Selecting user lets the user.* sub-properties below be read from this single row.
        DynamicObject permfile = helper.queryOne("user", filters);

        // 头像
        this.getModel().setValue("picturefield", permfile.get("user.picturefield"));

        // 姓名
        Label lblName = (Label)this.getView().getControl("lblname");
        lblName.setText(permfile.getString("user.name"));

        // 工号
        Label lblNumber = (Label)this.getView().getControl("lblnumber");
        lblNumber.setText(permfile.getString("user.number"));

        // 权限档案组
        HRBaseServiceHelper permfileGrpHelper = new HRBaseServiceHelper("hbss_permfilegrpmember");
        QFilter[] groupFilters = new QFilter[]{new QFilter("permfile", QCP.equals, permfile.getLong("id"))};
        DynamicObject permfileGrpMember = permfileGrpHelper.queryOne("permfilegrp", groupFilters);
        // A permission file need not belong to a group; with no member row the flexgroup area is
        // hidden instead of shown empty.
        if (Objects.nonNull(permfileGrpMember)) {
            this.getModel().setValue("permfilegrp", permfileGrpMember.getLong("permfilegrp.id"));
        } else {
            this.getView().setVisible(Boolean.FALSE, "flexgroup");
        }

        // 用户类型
        HRBaseServiceHelper userTypeHelper = new HRBaseServiceHelper("bos_usertype");
        // Looks the user type up by its primary key to show its localized name.
        DynamicObject userType = userTypeHelper.queryOne("name", permfile.getLong("user.usertype"));
        Label lblUserType = (Label)this.getView().getControl("lblusertype");
        lblUserType.setText(userType.getLocaleString("name").toString());

        this.fillRoleList();
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Toolbar clicks go to beforeItemClick and itemClick; grid hyperlink cells go to the
        // listener built below.
        Toolbar roletoolbar = (Toolbar)this.getView().getControl("roletoolbar");
        roletoolbar.addItemClickListener(this);
        EntryGrid roleList = (EntryGrid)this.getControl("rolelist");
        roleList.addHyperClickListener(getHyperClickListener());
    }

    /**
     * Both link columns pass permfileId and the row's role id to the edit form. hypsetting opens
     * it only when the lock is held, while hypviewdetail always opens it with editEnable set to
     * whether the lock is held. Any other column still opens the form, with no option set.
     */
    private HyperLinkClickListener getHyperClickListener() {
        return new HyperLinkClickListener() {
            @Override
            public void hyperLinkClick(HyperLinkClickEvent evt) {
                IDataModel model = HRUserAssignRolePlugin.this.getModel();
                String key = evt.getFieldName();
                int rowIndex = evt.getRowIndex();
                DynamicObject row = (DynamicObject)model.getEntryRowEntity("rolelist", rowIndex);
                String roleId = row.getString("bosrole.id");
                Long permfileId = HRUserAssignRolePlugin.this.getPermfileId();
                Map<String, Object> params = new HashMap<>(16);
                params.put("permfileId", permfileId);
                params.put("roleId", roleId);

                boolean isLock = true;
                switch (key) {
                    case "hypsetting":
                        isLock = HRUserAssignRolePlugin.this.putSettingPamams(params);
                        break;
                    case "hypviewdetail":
                        HRUserAssignRolePlugin.this.putViewdetailPamams(params);
                        break;
                    default:
                        break;
                }

                if (!isLock) {
                    return;
                }
                HRUserAssignRolePlugin.this.showAssignForm(params);
            }
        };
    }

    /**
     * Returns false, so the caller opens nothing, when the lock cannot be taken.
     */
    private boolean putSettingPamams(Map<String, Object> params) {
        if (this.checkLock()) {
            return false;
        }
        params.put("option", "setting");
        return true;
    }

    private void putViewdetailPamams(Map<String, Object> params) {
        params.put("option", "viewdetail");
        params.put("editEnable", !this.checkLock());
    }

    /**
     * 检查缓存加锁
     */
    private boolean checkLock() {
        // Inverts the lock helper's result, so true means this page does not hold the lock and the
        // caller should stop.
        return !RoleServiceHelper.handleMutextLock(this.getPermfileId().toString(), ENTITY_USERASSIGNROLE, this.getView());
    }

    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        // Every toolbar item is cancelled when the lock is unavailable, before any item-specific
        // check.
        if (this.checkLock()) {
            evt.setCancel(true);
            return;
        }
        String itemKey = evt.getItemKey();
        boolean ifNeedCancel = false;
        switch (itemKey) {
            case BAR_DEL:

                // Delete needs at least one selected row; ifNoOneSelected shows a tip and returns
                // true when there is none.
                ifNeedCancel = this.ifNoOneSelected();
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
        super.itemClick(evt);
        String itemKey = evt.getItemKey();
        Map<String, Object> params = new HashMap<>(16);
        params.put("permfileId", this.getPermfileId());
        switch (itemKey) {
            case BAR_ADD:
                // With no roleId in params, showAssignForm skips its existence check and opens the
                // form directly.
                params.put("option", "newrole");
                this.showAssignForm(params);
                break;
            case BAR_DEL:
                // checkDelete repeats the selection and lock checks and only shows a confirmation;
                // the deletion itself runs in confirmCallBack.
                this.checkDelete();
                break;
            default:
                break;
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent event) {
        super.confirmCallBack(event);
        // Only a Yes answer to the dialog raised with callback id BAR_DEL deletes anything.
        if (event.getResult() == MessageBoxResult.Yes && BAR_DEL.equals(event.getCallBackId())) {
            this.delRoleData();
        }
    }

    /**
     * Reads this user's hbss_userrole rows for the selected roles, then in one transaction removes
     * the matching perm_userrole rows, the hbss_roleorg and hbss_roleempgrpperm scopes, the
     * hbss_rolebuext rows and the hbss_userrole rows, and last the grid rows. When the platform
     * step reports failure it returns early and the grid is left unchanged.
     */
    private void delRoleData() {
        Long permfileId = this.getPermfileId();
        Long userId = this.getUserId();
        DynamicObjectCollection coll = this.getModel().getEntryEntity("rolelist");
        EntryGrid eg = (EntryGrid) this.getControl("rolelist");
        int[] selectedRowsIndex = eg.getSelectRows();
        // Role ids come from the selected rows; several rows with the same role collapse into one
        // entry.
        Set<String> roleSet = Sets.newHashSetWithExpectedSize(selectedRowsIndex.length);
        for (int i : selectedRowsIndex) {
            DynamicObject member = (DynamicObject)coll.get(i);
            roleSet.add(member.getString("bosrole.id"));
        }

        // Filtered by user, not by this permission file, so deleteBosRoleMember counts every HR
        // row of this user for each role and org pair.
        QFilter[] hrMemberFilters = { new QFilter("role", QCP.in, roleSet), new QFilter("user", QCP.equals, userId)};
        HRBaseServiceHelper memberHelper = new HRBaseServiceHelper("hbss_userrole");
        // 查询数据
        ArrayListMultimap<String, Map<String, Object>> sourceMap = queryRoleMember(hrMemberFilters, memberHelper);

        // This transaction covers the platform rows and the HR tables, so the platform rows are
        // rolled back too if anything in here fails.
        try (TXHandle txHandle = TX.required()) {
            try {
                // 先删除平台表数据
                if (!deleteBosRoleMember(userId, sourceMap)) {
                    return;
                }

                // 删除角色组织范围表
                QFilter[] orgFilters = { new QFilter("permfile", QCP.equals, permfileId), new QFilter("role", QCP.in, roleSet) };
                HRBaseServiceHelper orgHelper = new HRBaseServiceHelper("hbss_roleorg");
                orgHelper.deleteByFilter(orgFilters);

                QFilter[] empgrpFilters = { new QFilter("permfile", QCP.equals, permfileId), new QFilter("role", QCP.in, roleSet) };
                HRBaseServiceHelper empgrpHelper = new HRBaseServiceHelper("hbss_roleempgrpperm");
                empgrpHelper.deleteByFilter(empgrpFilters);

                // 删除角色成员关系表
                QFilter[] userRoleFilters = { new QFilter("permfile", QCP.equals, permfileId), new QFilter("role", QCP.in, roleSet) };
                // Ids are read before the hbss_userrole rows go, because the hbss_rolebuext rows
                // are found through them and are deleted first.
                DynamicObjectCollection userRoleColl = memberHelper.queryOriginalCollection("id", userRoleFilters);
                Set<Long> userRoleIds = Sets.newHashSetWithExpectedSize(userRoleColl.size());
                userRoleColl.forEach(tempObj -> {
                    userRoleIds.add(tempObj.getLong("id"));
                });
                HRBaseServiceHelper memberExtHelper = new HRBaseServiceHelper("hbss_rolebuext");
                QFilter[] memberExtFilters = { new QFilter("userrole", QCP.in, userRoleIds) };
                memberExtHelper.deleteByFilter(memberExtFilters);
                memberHelper.deleteByFilter(userRoleFilters);

                // 删除列表
                int[] rows = eg.getSelectRows();
                this.getModel().deleteEntryRows("rolelist", rows);
                // Resets the grid selection once the selected rows are gone.
                eg.selectRows(-1);
            } catch (Exception ex) {
                // After marking the rollback the error is reported as a notification rather than
                // rethrown, so the grid keeps its rows.
                txHandle.markRollback();
                this.getView().showErrorNotification(ResManager.loadKDString("删除失败！", "HRUserAssignRolePlugin_0", "hrmp-hbss-formplugin", new Object[0]));
            }
        }

    }

    /**
     * Groups HR user-role rows under the string of role id followed by org id; for example role 12
     * with org 300 gives key "12300", and the value lists every row with that pair. The DataSet is
     * closed in finally even if reading fails.
     */
    private ArrayListMultimap<String, Map<String, Object>> queryRoleMember(QFilter[] hrMemberFilters,
        HRBaseServiceHelper memberHelper) {
        DataSet sourceDataSet = memberHelper.queryDataSet(
            "hr.hbss." + getClass().getName() + ".delRoleData", "id,user,permfile,role,org", hrMemberFilters, "role");
        Map<String, Object> tempMap = new HashMap<>(16);
        ArrayListMultimap<String, Map<String, Object>> sourceMap = ArrayListMultimap.create();
        try {
            while (sourceDataSet.hasNext()) {
                // A fresh map for each row, because the multimap keeps a reference to every map
                // put into it.
                tempMap = new HashMap<>(16);
                Row row = sourceDataSet.next();
                String roleId = row.getString("role");
                Long orgId = row.getLong("org");
                tempMap.put("user", row.get("user"));
                tempMap.put("permfile", row.getLong("permfile"));
                tempMap.put("role", roleId);
                tempMap.put("org", orgId);
                sourceMap.put(roleId + orgId, tempMap);
            }
        } finally {
            sourceDataSet.close();
        }
        return sourceMap;
    }

    /**
     * 删除平台表角色分配表
     */
    private boolean deleteBosRoleMember(Long userId, ArrayListMultimap<String, Map<String, Object>> sourceMap) {
        QFilter filter = new QFilter("user", QCP.equals, userId);
        boolean delFlag = false;
        Map<String, Collection<Map<String, Object>>> finalMap = sourceMap.asMap();
        // Always-false seed so each pair can be OR-ed on; alone it matches no rows.
        QFilter roleOrgFilter = new QFilter("1", QCP.not_equals, "1");
        QFilter tempFilter = null;
        for (Collection<Map<String, Object>> list : finalMap.values()) {
            if (list.size() == 1) {
                delFlag = true;
                Map<String, Object> map = ((List<Map<String, Object>>)list).get(0);
                String role = map.get("role").toString();
                // The org value is the Long that queryRoleMember stored from row.getLong.
                Long orgId = (Long)map.get("org");
                tempFilter = new QFilter("role", QCP.equals, role).and(new QFilter("org", QCP.equals, orgId));
                roleOrgFilter = roleOrgFilter.or(tempFilter);
            }
        }
        filter.and(roleOrgFilter);
        if (delFlag) {
            HRBaseServiceHelper bosHelper = new HRBaseServiceHelper("perm_userrole");
            QFilter[] bosDelUserRoleFilters = { filter };
            int result = bosHelper.deleteByFilter(bosDelUserRoleFilters);
            // A zero count alone is not a failure, since the rows may already be gone; it
            // re-queries and reports failure only when matching rows still exist.
            if (result < 1) {
                DynamicObject[] bosUserRoles = bosHelper.queryOriginalArray("id", bosDelUserRoleFilters);
                if (bosUserRoles.length > 0) {
                    this.getView().showErrorNotification(ResManager.loadKDString("删除失败！", "HRUserAssignRolePlugin_0", "hrmp-hbss-formplugin", new Object[0]));
                    return false;
                }
            }
        }
        return true;
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        String actionId = e.getActionId();
        // Only the close of the edit form, whose callback was set in showAssignForm, reloads the
        // grid.
        switch (actionId) {
            case ENTITY_USERASSIGNROLE4EDIT:
                this.refresh();
                break;
            default:
                break;
        }
    }

    private void refresh() {
        // The grid is cleared first so that fillRoleList, which only appends rows, does not
        // duplicate them.
        this.getModel().deleteEntryData("rolelist");
        this.fillRoleList();
    }

    private void checkDelete() {
        if (this.ifNoOneSelected() || this.checkLock()) {
            return;
        }
        ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener(BAR_DEL, this);
        String strs = ResManager.loadKDString("是否确认删除？", "HRUserAssignRolePlugin_1", "hrmp-hbss-formplugin", new Object[0]);
        this.getView().showConfirm(strs, MessageBoxOptions.YesNo, confirmCallBacks);
    }

    /**
     * Given a role id, first checks that the role is still assigned to this file; if not, an error
     * is shown and the grid reloaded instead of opening the form. An empty role id, as from the
     * add button, skips the check.
     */
    private void showAssignForm(Map<String, Object> params) {
        Long permfileId = (Long)params.get("permfileId");
        Object roleIdObj = params.get("roleId");
        String roleId = Objects.nonNull(roleIdObj) ? roleIdObj.toString() : "";
        if (HRStringUtils.isNotEmpty(roleId)
            && !RoleServiceHelper.checkRoleMemberExist(permfileId, roleId)) {
            this.getView().showErrorNotification(ResManager.loadKDString("数据已被删除！", "HRUserAssignRolePlugin_2", "hrmp-hbss-formplugin", new Object[0]));
            this.refresh();
            return;
        }

        showDynamicForm(ENTITY_USERASSIGNROLE4EDIT, params,
            new CloseCallBack(this, ENTITY_USERASSIGNROLE4EDIT), ShowType.MainNewTabPage);
    }

    private void showDynamicForm(String formId, Map<String, Object> params, CloseCallBack closeCallBack,
                                 ShowType showType) {
        FormShowParameter fsp = new FormShowParameter();
        Map<String, Object> originalCustParams = this.getView().getFormShowParameter().getCustomParams();
        if (params != null) {
            // This form's own custom parameters are copied over the passed ones, so a shared key
            // such as permfileId keeps the value this form was opened with.
            params.putAll(originalCustParams);
            fsp.setCustomParams(params);
        }
        if (closeCallBack != null) {
            fsp.setCloseCallBack(closeCallBack);
        }
        fsp.setFormId(formId);
        fsp.getOpenStyle().setShowType(showType);
        this.getView().showForm(fsp);
    }

    private boolean ifNoOneSelected() {
        EntryGrid roleList = (EntryGrid)this.getControl("rolelist");
        // 获取分录控件选择行
        int[] rows = roleList.getSelectRows();
        boolean result = false;
        if (rows.length == 0) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择要执行的数据", "HRUserAssignRolePlugin_3", "hrmp-hbss-formplugin", new Object[0]));
            result = true;
        }
        return result;
    }

    /**
     * Reads role and customenable from hbss_userrole for this file, keeps one roleMap entry per
     * role, then queries hbss_role for those ids and writes one grid row for each role returned.
     */
    private void fillRoleList() {
        // 根据用户档案获取已选角色
        HRBaseServiceHelper hrRoleHelper = new HRBaseServiceHelper("hbss_role");
        HRBaseServiceHelper hrUserRoleHelper = new HRBaseServiceHelper("hbss_userrole");
        QFilter[] hrRoleFilters = new QFilter[]{new QFilter("permfile", QCP.equals, this.getPermfileId())};
        DataSet hrRoleDataSet = hrUserRoleHelper.queryDataSet(
            "hr_hbss_" + getClass().getName() + "_loadRoleList", "role,customenable", hrRoleFilters);
        DataSet sourceRoleDataSet = hrRoleDataSet;
        //按照角色+是否自定义分组去重
        GroupbyDataSet groupByData = hrRoleDataSet.groupBy(new String[]{"role","customenable"});
        hrRoleDataSet = groupByData.finish();
        Map<String, Map<String, String>> roleMap = new HashMap<>(16);
        try {
            // No assigned role leaves the grid empty and skips the hbss_role query; the finally
            // block still closes both data sets.
            if (!hrRoleDataSet.hasNext()) {
                return;
            }
            for (Row row : hrRoleDataSet) {
                Map<String, String> tempMap = Maps.newHashMapWithExpectedSize(2);
                String roleId = row.getString("role");
                tempMap.put("role", roleId);
                tempMap.put("customenable", row.getString("customenable"));
                roleMap.put(roleId, tempMap);
            }
        } finally {
            hrRoleDataSet.close();
            // The ungrouped source is closed separately from the grouped result built from it.
            sourceRoleDataSet.close();
        }
        QFilter[] bosRoleFilters = new QFilter[]{new QFilter("id", QCP.in, roleMap.keySet())};
        DynamicObject[] hrRoles = hrRoleHelper.query("property", bosRoleFilters);
        // Rows are created in one batch and then filled by index in the order hbss_role returns
        // them.
        this.getModel().batchCreateNewEntryRow("rolelist", hrRoles.length);
        int index = 0;
        for (DynamicObject role : hrRoles) {
            String roleId = role.getString("id");
            Map<String, String> userRole = roleMap.get(roleId);
            this.getModel().setValue("bosrole", roleId, index);
            this.getModel().setValue("hrrole", roleId, index);
            this.getModel().setValue("customenable", userRole.get("customenable"), index);
            String roleProperty = role.getString("property");
            // Only roles whose property is "1" get the view and setting link texts; other rows
            // leave both link cells empty.
            if (HRStringUtils.equals(roleProperty, "1")) {
                this.getModel().setValue("hypviewdetail", ResManager.loadKDString("查看", "HRUserAssignRolePlugin_4", "hrmp-hbss-formplugin", new Object[0]), index);
                this.getModel().setValue("hypsetting", ResManager.loadKDString("设置", "HRUserAssignRolePlugin_5", "hrmp-hbss-formplugin", new Object[0]), index);
            }
            index++;
        }
    }

    private Long getPermfileId() {
        // Comes from the custom parameters this form was opened with; showDynamicForm also passes
        // them on to the edit form.
        return (Long)this.getView().getFormShowParameter().getCustomParams().get("permfileId");
    }

    /**
     * Caches the user id as a string in the page cache, so hbss_userpermfile is read at most once
     * per page however often roles are deleted.
     */
    private Long getUserId() {
        IPageCache cache = this.getPageCache();
        String cachedUserId = cache.get("userId");
        Long userId = null;
        if (HRStringUtils.isEmpty(cachedUserId)) {
            HRBaseServiceHelper helper = new HRBaseServiceHelper("hbss_userpermfile");
            DynamicObject permfile = helper.queryOne(this.getPermfileId());
            userId = permfile.getLong("user.id");
            cache.put("userId", userId.toString());
        } else {
            userId = Long.valueOf(cachedUserId);
        }
        return userId;
    }

    @Override
    public void pageRelease(EventObject e) {
        super.pageRelease(e);
        // 当前页已获取锁才需要释放
        if (HRStringUtils.isNotEmpty(RoleServiceHelper.getLockKey(this.getView()))) {
            RoleServiceHelper.removeMutexLock(this.getPermfileId().toString(), ENTITY_USERASSIGNROLE);
        }
    }

}
