/*
 * Exercises the range tabs of the role form opened through PermFixture.openRole: edit, add, delete
 * and save for employee groups, admin orgs with sub-org exclusions, and business units. Each test
 * builds its own records with ids in its own 8125xx-style block and a role of its own, so tests do
 * not share ranges. The checks read back both the form model and the stored rows through SQL.
 * roleOfOneFunction links a role through a permission to one app, and that app to one business
 * function and capability, so the role form sees exactly one function. saveOnlyUnit then runs the
 * full pick-and-save path on the business unit tab.
 */
package kd.hr.hbss.formplugin.web.perm;

import static kd.hr.hbss.formplugin.web.perm.PermFixture.openRole;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import host.FormView;
import host.Host;
import host.ListView;
import host.Store;
import kd.bos.dataentity.entity.DynamicObject;

/**
 * Through the stand-in host: the range tabs of the role form hbss_rolefunctionperm (business units,
 * admin orgs, employee groups) and the role edit lock they share.
 */
class RoleRangeAssignTest {

    @BeforeAll
    static void data() {
        // Shared setup: the org dimension and four plain roles, each with property "1", used one
        // per test.
        PermFixture.orgDimension(812001);
        for (String roleId : new String[] {"812100", "812200", "812300", "812400"}) {
            Host.storeData("perm_role", "{\"id\": " + roleId + ", \"number\": \"R" + roleId + "\", \"name\": \"R" + roleId + "\"}");
            Host.storeData("hbss_role", "{\"id\": " + roleId + ", \"property\": \"1\"}");
        }
    }

    /**
     * A role of property 1 holding 查看 on an entity of app P4A&lt;tag&gt; in the HR cloud, the app of business
     * function func, whose capability ca lists the units.
     */
    private static void roleOfOneFunction(String tag, String entity, long role, long func, long ca) {
        PermFixture.hrCloud();
        // For tag "1" this stores app P4A1 numbered p4_app1.
        Store.get().execute("INSERT INTO t_meta_bizapp (fid, fnumber, fbizcloudid) VALUES (?, ?, '0MUWQ6HSY5JA')",
            "P4A" + tag, "p4_app" + tag);
        Store.get().execute("INSERT INTO t_meta_entitydesign (fid, fnumber) VALUES (?, ?)", "P4E" + tag, entity);
        Store.get().execute("INSERT INTO t_perm_permitem VALUES (?, '47150e89000000ac')", "P4I" + tag);
        // The name row id is the item id plus "_zh_CN", for example P4I1_zh_CN.
        Store.get().execute("INSERT INTO t_perm_permitem_l VALUES (?, ?, 'zh_CN', '查看')", "P4I" + tag + "_zh_CN",
            "P4I" + tag);
        Host.storeData("bos_org_biz", "{\"id\": " + func + ", \"number\": \"P4F" + tag + "\", \"name\": \"P4F\"}");
        // The capability points to the function through hrbucafunc, and the row below ties the
        // function to the app.
        Host.storeData("hbss_hrbuca", "{\"id\": " + ca + ", \"number\": \"P4V" + tag + "\", \"name\": \"P4CA\","
            + " \"hrbucafunc\": " + func + "}");
        Host.storeData("hbss_bizfuncapp", "{\"hrbucafunc\": " + func + ", \"bizapp\": \"P4A" + tag + "\"}");
        Host.storeData("perm_role", "{\"id\": " + role + ", \"number\": \"R" + role + "\", \"name\": \"R" + role + "\"}");
        Host.storeData("hbss_role", "{\"id\": " + role + ", \"property\": \"1\"}");
        // This grant on the app's entity is what ties the role to the function.
        Host.storeData("perm_roleperm", "{\"roleid\": \"" + role + "\", \"roleperm\": [{\"bizapp\": \"P4A" + tag
            + "\", \"entity\": \"" + entity + "\", \"permitem\": \"P4I" + tag + "\"}]}");
    }

    /** Stores unit org under capability ca, then picks and saves it as the role's business unit on its form. */
    private static void saveOnlyUnit(String role, long ca, long org) {
        Host.storeData("bos_org", "{\"id\": " + org + ", \"number\": \"P4U" + org + "\", \"name\": \"U\"}");
        // Putting the org in the capability's structure view is what makes the picker offer it.
        Host.storeData("bos_org_structure", "{\"org\": " + org + ", \"view\": " + ca + "}");
        Host host = new Host();
        openRole(host, role);
        // The tab must be in modify mode before the add button is used.
        host.click("toolbar_bu", "baritem_bu_modify");
        host.click("bar_hrbu", "btn_new_hrbu");
        // Hands the org to the open picker as its returned selection.
        host.returnData(List.of(org));
        host.click("toolbar_bu", "baritem_bu_save");
    }

    private static List<Object> ids(String sql, Object... params) {
        // Takes the first value of each row map and turns it into a String, so numeric and text
        // columns both compare against lists of strings; a null becomes "null".
        return Store.get().rows(sql, params).stream().map(row -> row.values().iterator().next())
            .map(String::valueOf).collect(Collectors.toList());
    }

    @Test
    void empGroupRangeKeepsOnlyTheGroupsLeftInTheGrid() {
        Host.storeData("hbss_empgroup", "{\"id\": 812101, \"number\": \"P6G1\", \"name\": \"G1\", \"status\": \"C\"}");
        Host.storeData("hbss_empgroup", "{\"id\": 812102, \"number\": \"P6G2\", \"name\": \"G2\", \"status\": \"C\"}");
        Host.storeData("hbss_empgroup", "{\"id\": 812103, \"number\": \"P6G3\", \"name\": \"G3\", \"status\": \"A\"}");
        // Only G1 starts in the role's range.
        Host.storeData("hbss_roleempgrpperm", "{\"role\": \"812100\", \"empgrp\": 812101, \"permfile\": 0}");
        Host host = new Host();
        FormView view = openRole(host, "812100");
        assertEquals(1, view.getModel().getEntryRowCount("empgrouplist"));

        host.click("toolbar_emp", "baritem_emp_modify");
        host.click("bar_empgroup", "btn_del_empgroup");
        // Delete with no row selected only gives a tip.
        assertTrue(view.takeMessages().contains("tip: 请选择要执行的数据"));
        host.click("bar_empgroup", "btn_new_empgroup");
        List<Object> offered = ((ListView)host.top()).getRows().stream().map(DynamicObject::getPkValue)
            .collect(Collectors.toList());
        // The picker offers groups with status C that are not already in the grid: 812102
        // qualifies, 812101 is in the grid and 812103 has status A.
        assertTrue(offered.contains(812102L) && !offered.contains(812101L) && !offered.contains(812103L));
        host.returnData(List.of(812102L));
        assertEquals(812102L, view.getModel().getEntryRowEntity("empgrouplist", 0).getLong("empgrp.id"));
        // The added group is at row 0, so row 1 holds the original 812101, which is then deleted.
        host.select(List.of("empgrouplist", "1"));
        host.click("bar_empgroup", "btn_del_empgroup");
        host.click("toolbar_emp", "baritem_emp_save");

        assertTrue(view.takeMessages().contains("success: 保存成功"));
        assertEquals(List.of("812102"), ids("SELECT fempgrpid FROM t_hbss_roleempgrpperm WHERE frole = ?", "812100"));
    }

    @Test
    void adminOrgRangeSavesOrgsWithTheirExclusionsAndReadsThemBack() {
        Host.storeData("hbss_adminorg", "{\"id\": 812201, \"number\": \"P5O1\", \"name\": \"O1\"}");
        // O2 is O1's child, and O3 has none.
        Host.storeData("hbss_adminorg", "{\"id\": 812202, \"number\": \"P5O2\", \"name\": \"O2\", \"parent\": 812201}");
        Host.storeData("hbss_adminorg", "{\"id\": 812203, \"number\": \"P5O3\", \"name\": \"O3\"}");
        Host host = new Host();
        FormView view = openRole(host, "812200");
        host.click("toolbar_org", "baritem_org_modify");
        host.click("bar_adminorg", "btn_new_adminorg");
        host.returnData(List.of(812201L, 812203L));
        host.set("includesuborg", true, 0);
        host.select(List.of("adminorglist", "0"));
        host.f7("excludesuborg", 0);
        // The exclusion picker offers only children of the row's org, so row 0 (812201) offers
        // just 812202.
        assertEquals(List.of(812202L), ((ListView)host.top()).getRows().stream().map(DynamicObject::getPkValue)
            .collect(Collectors.toList()));
        host.returnData(List.of(812202L));
        host.click("toolbar_org", "baritem_org_save");

        assertTrue(view.takeMessages().contains("success: 保存成功"));
        assertEquals(List.of("812201", "812203"),
            ids("SELECT forgid FROM t_hbss_roleorg WHERE frole = ? AND fpermfile = 0 ORDER BY forgid", "812200"));
        // The exclusion is stored against the 812201 row, which is saved with its include-sub flag
        // set to '1'.
        assertEquals(List.of("812202"), ids("SELECT x.forgid FROM t_hbss_roleorgexclude x JOIN t_hbss_roleorg r"
            + " ON r.fid = x.froleorg WHERE r.frole = ? AND r.forgid = 812201 AND r.fcontainssub = '1'", "812200"));

        FormView again = openRole(host, "812200");
        DynamicObject first = again.getModel().getEntryRowEntity("adminorglist", 0);
        assertEquals(812201L, first.getLong("adminorg.id"));
        // Reopening the form reads the exclusion back onto the row.
        assertEquals(1, first.getDynamicObjectCollection("excludesuborg").size());
    }

    @Test
    void tickingIncludeSubOrgsOpensTheRowExclusionsPickedUnderThatRowsOrg() {
        Host.storeData("hbss_adminorg", "{\"id\": 812211, \"number\": \"P5O11\", \"name\": \"O11\"}");
        Host.storeData("hbss_adminorg", "{\"id\": 812212, \"number\": \"P5O12\", \"name\": \"O12\", \"parent\": 812211}");
        Host.storeData("hbss_adminorg", "{\"id\": 812213, \"number\": \"P5O13\", \"name\": \"O13\"}");
        Host.storeData("perm_role", "{\"id\": 812210, \"number\": \"R812210\", \"name\": \"R812210\"}");
        Host.storeData("hbss_role", "{\"id\": 812210, \"property\": \"1\"}");
        Host host = new Host();
        openRole(host, "812210");
        host.click("toolbar_org", "baritem_org_modify");
        host.click("bar_adminorg", "btn_new_adminorg");
        host.returnData(List.of(812211L, 812213L));
        // host.show() names excludesuborg#0 until includesuborg is ticked on row 0 and no longer
        // names it afterwards.
        assertTrue(host.show().contains("excludesuborg#0"), host.show());
        host.set("includesuborg", true, 0);
        assertFalse(host.show().contains("excludesuborg#0"), host.show());

        // Row 1 is selected, but the picker below is opened for row 0, and it offers the children
        // of row 0's org, 812211.
        host.select(List.of("adminorglist", "1"));
        host.f7("excludesuborg", 0);
        assertEquals(List.of(812212L), ((ListView)host.top()).getRows().stream().map(DynamicObject::getPkValue)
            .collect(Collectors.toList()));
    }

    @Test
    void businessUnitPickNeedsAFunctionAndOffersOnlyItsViewOrgs() {
        Host.storeData("bos_org_biz", "{\"id\": 812301, \"number\": \"P4HR\", \"name\": \"HR\"}");
        Host.storeData("hbss_hrbuca", "{\"id\": 812311, \"number\": \"P4V\", \"name\": \"CA\", \"hrbucafunc\": 812301}");
        for (long org = 812321; org <= 812323; org++) {
            Host.storeData("bos_org", "{\"id\": " + org + ", \"number\": \"P4U" + org + "\", \"name\": \"U\"}");
        }
        // Only 812321 and 812322 sit in view 812311; 812323 is left out.
        Host.storeData("bos_org_structure", "{\"org\": 812321, \"view\": 812311}");
        Host.storeData("bos_org_structure", "{\"org\": 812322, \"view\": 812311}");
        Host host = new Host();
        FormView view = openRole(host, "812300");
        host.click("bar_hrbu", "btn_new_hrbu");
        // Adding without a chosen business function gives a tip and opens no picker.
        assertTrue(view.takeMessages().contains("tip: 请选择业务职能，再选择业务单元。"));

        // the role form's function plug-in leaves the ticked business function here
        String function = "812301@812311";
        // The key has the form function@capability, here 812301@812311, and hrequalsebuid holds
        // the same value as a JSON array.
        view.getPageCache().put("hr.businessType", function);
        view.getPageCache().put("hrequalsebuid", "[\"" + function + "\"]");
        host.click("bar_hrbu", "btn_new_hrbu");
        assertEquals(List.of(812321L, 812322L), ((ListView)host.top()).getRows().stream()
            .map(DynamicObject::getPkValue).sorted().collect(Collectors.toList()));
        host.returnData(List.of(812321L, 812322L));
        // flagaddhrbu turns "1" once units are added, and flagdelhrbu turns "1" after the delete
        // below.
        assertEquals("1", view.getModel().getValue("flagaddhrbu"));
        assertEquals(2, view.getModel().getEntryRowCount("hrbulist"));

        host.select(List.of("hrbulist", "0"));
        host.click("bar_hrbu", "btn_del_hrbu");
        assertEquals("1", view.getModel().getValue("flagdelhrbu"));
        String cached = view.getPageCache().get(function);
        assertTrue(cached.contains("812321") && !cached.contains("812322") && cached.contains(function), cached);
    }

    @Test
    void secondFormOnTheSameRoleIsRefusedTheEditLock() {
        Host host = new Host();
        FormView first = openRole(host, "812400");
        // Entering modify on the employee tab takes the role's edit lock.
        host.click("toolbar_emp", "baritem_emp_modify");
        FormView second = openRole(host, "812400");
        // The second form is refused on a different tab, so the lock covers the whole role and not
        // one tab.
        host.click("toolbar_org", "baritem_org_modify");
        assertTrue(second.takeMessages().contains("error: 当前数据正在被其他用户编辑，请稍后再试。"));
        // The line of host.show() that starts with "  hidden:" lists the hidden controls; the org
        // save button stays among them.
        String hidden = host.show().lines().filter(line -> line.startsWith("  hidden:")).findFirst().orElse("");
        assertTrue(hidden.contains("baritem_org_save"), hidden);
        second.close();
        // Once the second form has closed, the first form enters modify on another tab without the
        // error.
        host.click("toolbar_bu", "baritem_bu_modify");
        assertFalse(first.takeMessages().contains("error: 当前数据正在被其他用户编辑，请稍后再试。"));
    }

    @Test
    void businessUnitSaveWritesOneRowPerPickedUnitOfTheRolesOnlyFunction() {
        // the role holds a permission of app P4A1, whose business function is 812501
        roleOfOneFunction("1", "hbss_taxunit", 812500, 812501, 812511);
        for (long org = 812521; org <= 812523; org++) {
            Host.storeData("bos_org", "{\"id\": " + org + ", \"number\": \"P4U" + org + "\", \"name\": \"U\"}");
            Host.storeData("bos_org_structure", "{\"org\": " + org + ", \"view\": 812511}");
        }
        Host host = new Host();
        FormView view = openRole(host, "812500");
        host.click("toolbar_bu", "baritem_bu_modify");
        // The function checkbox key is "business" plus function@capability, and it is ticked
        // because the role has only this function.
        assertEquals(true, view.getModel().getValue("business812501@812511"));
        host.click("bar_hrbu", "btn_new_hrbu");
        host.returnData(List.of(812521L, 812522L));
        // the picker opens again with the grid's units selected: a pick adds to them
        host.click("bar_hrbu", "btn_new_hrbu");
        host.returnData(List.of(812523L));
        host.click("toolbar_bu", "baritem_bu_save");

        assertTrue(view.takeMessages().contains("success: 保存成功"));
        // The two picks, 2 + 1 units, give three rows with permfile 0.
        assertEquals(List.of("812521", "812522", "812523"),
            ids("SELECT forgid FROM t_hbss_rolebu WHERE frole = ? AND fpermfile = 0 ORDER BY forgid", "812500"));
    }

    @Test
    void businessUnitSaveKeepsAMembersManuallyAssignedPlatformRow() {
        roleOfOneFunction("6", "hbss_hrbuca", 812600, 812601, 812611);
        Host.storeData("bos_user", "{\"id\": 812631, \"number\": \"P4M\", \"name\": \"P4M\"}");
        // The member's role row has customenable "0", and a platform row with source "3" already
        // exists for org 812621.
        Host.storeData("hbss_userrole", "{\"user\": 812631, \"permfile\": 812641, \"role\": 812600, \"customenable\": \"0\"}");
        Host.storeData("perm_userrole", "{\"user\": 812631, \"role\": \"812600\", \"org\": 812621, \"source\": \"3\"}");
        saveOnlyUnit("812600", 812611, 812621);

        // The save adds a source "2" row and keeps the existing "3" row, so both appear, in that
        // order.
        assertEquals(List.of("2", "3"), ids("SELECT fsource FROM t_perm_userrole WHERE frole = ? AND fuserid = ?"
            + " AND forgid = ? ORDER BY fsource", "812600", 812631L, 812621L));
    }

    @Test
    void businessUnitSaveWritesNoSecondRowBesideAMembersCustomRowForTheUnit() {
        roleOfOneFunction("7", "hbss_hrbuca", 812700, 812701, 812711);
        Host.storeData("bos_user", "{\"id\": 812731, \"number\": \"P4M7\", \"name\": \"P4M7\"}");
        // This time the member's own row already covers unit 812721, with customenable "1".
        Host.storeData("hbss_userrole", "{\"user\": 812731, \"permfile\": 812741, \"role\": 812700, \"org\": 812721,"
            + " \"customenable\": \"1\"}");
        saveOnlyUnit("812700", 812711, 812721);

        // Exactly one row, still custom, so the save did not add a second row for that unit.
        assertEquals(List.of("1"), ids("SELECT fcustomenable FROM t_hbss_userrole WHERE froleid = ? AND fpermfileid = ?"
            + " AND forgid = ?", 812700L, 812741L, 812721L));
    }
}
