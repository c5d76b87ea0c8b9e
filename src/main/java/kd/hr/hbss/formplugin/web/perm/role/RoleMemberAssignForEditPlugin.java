/*
 * Maintains the member list of an existing role, identified by the "roleId" custom parameter. The
 * member entry grid is filled through RoleServiceHelper.showMember before binding and again on
 * each refresh. Adding members first takes a mutex lock and requires HR business-unit entries
 * cached in the page cache. A role whose property is "0" then opens a multi-select F7 of
 * permission files that are not yet members. Any other role opens the hbss_assignrole form in a
 * new tab, and closing that form refreshes the grid. Rows chosen in the F7 come back through
 * closedCallBack to saveMember. saveMember passes the role, business units and users to
 * RoleServiceHelper.handleBosData, writes hbss_userrole records, and rebuilds the grid from the
 * old and new members.
 */
package kd.hr.hbss.formplugin.web.perm.role;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.io.IOException;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.CloseCallBack;
import kd.bos.form.IPageCache;
import kd.bos.form.ShowType;
import kd.bos.form.container.Tab;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.TreeView;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRJSONUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbss.bussiness.servicehelper.perm.RoleServiceHelper;

/**
 * Maintains the members of an existing role.
 */

public class RoleMemberAssignForEditPlugin extends RoleMemberAssignPlugin {

    private static final String ENTITY_PERM_ROLE = "perm_role";
    private static final Log LOGGER = LogFactory.getLog(RoleMemberAssignForEditPlugin.class);

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        // Without a role id there is nothing to load, so the grid is left as the parent plugin
        // bound it.
        String roleId = getRoleId();
        if (HRStringUtils.isEmpty(roleId)) {
            return;
        }
        EntryGrid entryGrid = getControl("memberentry");
        RoleServiceHelper.showMember(getView(), entryGrid, getModel(), roleId);
    }

    /**
     * Reads the cached HR business unit entries.
     *
     * @return all cached business unit entries
     */
    private List<Map<String, Object>> getHrbuFromCache() {
        // Assembles business-unit entries from the page cache. The key "hrbucaids" holds a JSON
        // list of further cache keys, and each of those keys holds a JSON list of entry maps; the
        // entries of all lists are joined into one list in order.
        List<Map<String, Object>> hrbuListAll = Lists.newArrayListWithCapacity(16);
        IPageCache cache = getPageCache();
        Map<String, String> keyMap = cache.getAll();
        try {
            List<String> bucaidList = HRJSONUtils.cast(cache.get("hrbucaids"), List.class);

            for (String buId : bucaidList) {
                String buStr = keyMap.get(buId);
                // Keys listed in "hrbucaids" but missing or empty in the cache are skipped.
                if (HRStringUtils.isEmpty(buStr)) {
                    continue;
                }
                List<Map<String, Object>> hrbuList = HRJSONUtils.cast(buStr, List.class);

                hrbuListAll.addAll(hrbuList);
            }
        } catch (IOException e) {
            // A JSON parse error is only logged, and the entries gathered before the failure are
            // still returned.
            LOGGER.error(e);
        }
        return hrbuListAll;
    }

    @Override
    protected void newMember() {
        // If the role's lock cannot be taken, nothing is opened.
        if (!RoleServiceHelper.handleMutextLock(getRoleId(), "perm_role", getView())) {
            return;
        }
        List<Map<String,Object>> hrbuColl = getHrbuFromCache();
        // Members are stored per business unit, so without cached units there is nothing to assign
        // them to and the user only gets a tip.
        if (Objects.isNull(hrbuColl) ||hrbuColl.size() == 0) {
            getView().showTipNotification(ResManager.loadKDString("\u8bf7\u5148\u8bbe\u7f6e\u4e1a\u52a1\u5355\u5143!", "RoleMemberAssignForEditPlugin_2", "hrmp-hbss-formplugin", new Object[0]));
            return;
        }
        String roleId = getRoleId();
        HRBaseServiceHelper helper = new HRBaseServiceHelper("hbss_role");
        DynamicObject role = helper.queryOne(roleId);

        // An unknown role id ends the action without a message.
        if (Objects.isNull(role))
            return;
        String property = role.getString("property");
        // property "0": pick members directly from a permission file F7 list
        if (HRStringUtils.equals(property,"0")) {
            DynamicObjectCollection memberColl = (DynamicObjectCollection)getModel().getEntryEntity("memberentry");
            // Only permission files with permfileenable = "1" are offered.
            QFilter filter = new QFilter("permfileenable", "=", "1");
            // exclude permission files that are already members
            if (memberColl.size() > 0) {
                List<Long> list = Lists.newArrayListWithExpectedSize(memberColl.size());
                memberColl.forEach(member -> list.add(member.getLong("permfile.id")));
                // Example: if the grid already holds permission files 3 and 7, the filter becomes
                // permfileenable = "1" and id not in (3, 7).
                filter = filter.and("id", "not in", list);
            }
            Map<String,Object> params = Maps.newHashMapWithExpectedSize(4);
            params.put("qFilter", filter);
            params.put("entityName","hbss_userpermfile");
            params.put("isMultiSelect",Boolean.TRUE);
            params.put("caption",ResManager.loadKDString("\u8bf7\u9009\u62e9\u89d2\u8272\u6210\u5458", "RoleMemberAssignForEditPlugin_1", "hrmp-hbss-formplugin", new Object[0]));
            showF7FormWithCustParam(params);

            return;
        }
        // otherwise open the role assignment form
        Map<String, Object> params = new HashMap<>(16);
        params.put("roleId", roleId);
        params.put("option", "newmember");
        // The callback id "hbss_assignrole" makes closedCallBack refresh the grid when the
        // assignment tab closes.
        showDynamicForm("hbss_assignrole", params,new CloseCallBack(this,"hbss_assignrole"), ShowType.MainNewTabPage);

    }

    @Override
    protected void showAssignForm(Map<String, Object> params) {

        // The params map must contain "permfileId" as a Long and a non-null "roleId"; otherwise
        // the cast or toString fails.
        Long permfileId = (Long)params.get("permfileId");
        String roleId = params.get("roleId").toString();
        // the member may have been removed meanwhile
        if (!RoleServiceHelper.checkRoleMemberExist(permfileId,roleId)) {
            this.getView().showErrorNotification(ResManager.loadKDString("\u6570\u636e\u5df2\u88ab\u5220\u9664\uff01", "RoleMemberAssignForEditPlugin_3", "hrmp-hbss-formplugin", new Object[0]));
            this.refresh();
            return;
        }

        this.showDynamicForm("hbss_assignrole", params,new CloseCallBack(this,"hbss_assignrole"), ShowType.MainNewTabPage);
    }

    private String getRoleId() {
        return (String)this.getView().getFormShowParameter().getCustomParam("roleId");
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        String useroperation = (String)this.getView().getFormShowParameter().getCustomParam("useroperation");
        if (HRStringUtils.isNotEmpty(useroperation)){
            // "assignmember" is the only user operation handled; any other value is ignored.
            switch (useroperation) {
                case "assignmember":
                    this.assignMember();
                    break;
                default:
                    break;
            }
        }

    }

    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        String actionId = e.getActionId();
        switch (actionId) {
            case "hbss_assignrole":
                this.refresh();
                break;
            case "hbss_userpermfile":
                // Only a row collection is saved; any other return data for this action is
                // ignored.
                if (e.getReturnData() instanceof ListSelectedRowCollection) {
                    ListSelectedRowCollection coll = (ListSelectedRowCollection)e.getReturnData();
                    saveMember(coll);
                }
                break;
            default:
                break;
        }
    }

    @Override
    protected void refresh() {
        String roleId = getRoleId();
        EntryGrid entryGrid = getControl("memberentry");
        RoleServiceHelper.showMember(getView(), entryGrid, getModel(), roleId);
    }


    /**
     * Saves the selected permission files as role members and refreshes the member entry.
     * @param permfiles selected permission file rows
     */
    private void saveMember(ListSelectedRowCollection permfiles) {
        String roleId = getRoleId();
        List<Map<String,Object>> hrbuColl = getHrbuFromCache();

        // The user set removes duplicates, since several permission files can belong to the same
        // user.
        Set<Long> users = Sets.newHashSetWithExpectedSize(permfiles.size());
        List<Object> permfileIds = Lists.newArrayListWithExpectedSize(permfiles.size());
        for (ListSelectedRow row : permfiles) {
            permfileIds.add(row.getPrimaryKeyValue());
        }
        // resolve the users of the selected permission files
        HRBaseServiceHelper permfileHelper = new HRBaseServiceHelper("hbss_userpermfile");

        QFilter[] filters = new QFilter[]{
                new QFilter("id", "in", permfileIds)
        };
        // Loads only id and user.id for the selected files; these rows feed both the BOS update
        // and the hbss_userrole records.
        DynamicObject[] permfileArr = permfileHelper.query("id,user.id", filters);
        for (DynamicObject permfile : permfileArr) {
            users.add(permfile.getLong("user.id"));
        }
        // The BOS-side role data is updated before the HR member records are saved.
        RoleServiceHelper.handleBosData(getRoleId(), hrbuColl, users, getView());
        saveHrMember(permfileArr, roleId,hrbuColl);

        DynamicObjectCollection memberColl = (DynamicObjectCollection)getModel().getEntryEntity("memberentry");
        // The TreeMap is keyed by permission file id, so rebuilt rows come out in ascending id
        // order. Existing rows are put after the new ones, so for a repeated id the existing row's
        // user is kept. Example: new files 5 and 2 with existing file 3 give rows for 2, 3 and 5.
        Map<Long, Map<String, Object>> treeMap = Maps.newTreeMap();
        Set<Long> userSet = new HashSet<>(treeMap.size());

        for (DynamicObject permfile : permfileArr) {
            Map<String, Object> tempMap = Maps.newHashMapWithExpectedSize(4);
            tempMap.put("user", permfile.getLong("user.id"));
            treeMap.put(permfile.getLong("id"), tempMap);
            userSet.add(permfile.getLong("user.id"));
        }

        if (memberColl.size() > 0) {
            for (DynamicObject permfile : memberColl) {
                Map<String, Object> tempMap = Maps.newHashMapWithExpectedSize(4);
                tempMap.put("user", permfile.getLong("member_user.id"));
                treeMap.put(permfile.getLong("permfile.id"), tempMap);
                userSet.add(permfile.getLong("member_user.id"));
            }
        }

        // The grid is cleared and recreated with one row per distinct permission file, so the
        // index tag lines up with the map's iteration order.
        getModel().deleteEntryData("memberentry");
        getModel().batchCreateNewEntryRow("memberentry", treeMap.size());

        // fill in department and position for each member
        RoleServiceHelper.getRoleMemberWithPosition(treeMap, userSet);
        int tag = 0;
        for (Map.Entry<Long, Map<String, Object>> entry : treeMap.entrySet()) {
            Map<String, Object> memberInfo = entry.getValue();
            getModel().setValue("member_user", memberInfo.get("user"), tag);
            getModel().setValue("permfile", entry.getKey(), tag);
            getModel().setValue("dpt", memberInfo.get("dpt"), tag);
            getModel().setValue("position", memberInfo.get("position"), tag);
            tag++;
        }
    }

    /**
     * Creates one role member record per business unit and permission file.
     * @param permfileArr permission files to add
     * @param roleId role id
     * @param hrbuColl business unit entries
     */
    private void saveHrMember(DynamicObject[] permfileArr, String roleId,List<Map<String,Object>> hrbuColl) {
        // Builds the cross product of business units and permission files. For example, 2 units
        // and 3 files give 6 hbss_userrole records, each with customenable "0" and the unit's org
        // and containssub values, saved in a single call.
        DynamicObjectCollection roleMembers = new DynamicObjectCollection();
        HRBaseServiceHelper roleMemberHelper = new HRBaseServiceHelper("hbss_userrole");

        for (Map<String, Object> hrbu : hrbuColl) {
            for (DynamicObject permfile : permfileArr) {
                DynamicObject roleMember = roleMemberHelper.generateEmptyDynamicObject();
                roleMember.set("user", permfile.get("user.id"));
                roleMember.set("role", roleId);
                roleMember.set("customenable", "0");
                roleMember.set("org", hrbu.get("org"));
                roleMember.set("includesuborg", hrbu.get("containssub"));
                roleMember.set("permfile", permfile.getLong("id"));
                roleMembers.add(roleMember);
            }
        }

        roleMemberHelper.save(roleMembers);

    }

    /**
     * Switches to the member tab and focuses the member node.
     */
    private void assignMember() {
        Tab tab = (Tab)getView().getControl("tabap");
        // Shows the member tab and moves tree focus to the member node, for the "assignmember"
        // operation passed in by the caller.
        tab.activeTab("rolemeber_tab");

        TreeView tree = (TreeView)getView().getControl("treeview");
        tree.focusNode(new TreeNode("R1010", "R1022", null));
    }

}
