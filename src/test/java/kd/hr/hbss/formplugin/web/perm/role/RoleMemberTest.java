/*
 * Exercises role groups and role members through the host against one shared data set that data()
 * builds once. That set holds an org dimension, business unit 815011 under view 815032, HR
 * function 815031 tied to app P15TA1, and users 815021 to 815024, each owning an enabled
 * permission file whose id is the user id plus 100. role() seeds a role holding one permission on
 * person groups and, when asked, a unit range; member() writes the matching HR and platform
 * user-role rows. Tests open the role form through PermFixture.openRole or the new-role wizard,
 * drive toolbar clicks and pickers, then check both the view model and the stored rows through
 * column().
 */
package kd.hr.hbss.formplugin.web.perm.role;

import static kd.hr.hbss.formplugin.web.perm.PermFixture.openRole;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;

import host.FormView;
import host.Host;
import host.ListView;
import host.Store;
import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.container.Tab;
import kd.hr.hbss.formplugin.web.perm.PermFixture;

/**
 * Through the stand-in host: role groups (hbss_rolegrp from its tree list), the members of a role
 * on the role's form hbss_rolefunctionperm (with the assign form hbss_assignrole) and of a new role on the new-role
 * wizard hbss_rolenew (with hbss_assignrole4new); the business functions and units the member plug-ins read come
 * from the business-function plug-in of the same page.
 */
class RoleMemberTest {
    @BeforeAll
    static void data() {
        PermFixture.orgDimension(815001);
        Host.storeData("bos_org", "{\"id\": 815011, \"number\": \"P15U1\", \"name\": \"U1\"}");
        Host.storeData("bos_org", "{\"id\": 815012, \"number\": \"P15D1\", \"name\": \"D1\"}");
        Host.storeData("bos_org_viewschema", "{\"id\": 815032, \"number\": \"P15V1\", \"name\": \"P15视图\"}");
        Host.storeData("bos_org_structure", "{\"org\": 815011, \"view\": 815032}");
        Host.storeData("bos_org_biz", "{\"id\": 815031, \"number\": \"P15HR\", \"name\": \"人事\"}");
        // The HR unit category reuses id 815032, the same as the view schema, and links to
        // function 815031. hbss_bizfuncapp then ties that function to app P15TA1, chaining unit,
        // function and app together.
        Host.storeData("hbss_hrbuca", "{\"id\": 815032, \"number\": \"P15V1\", \"name\": \"P15人事\", \"hrbucafunc\": 815031}");
        Host.storeData("hbss_bizfuncapp", "{\"hrbucafunc\": 815031, \"bizapp\": \"P15TA1\"}");
        PermFixture.hrCloud();
        // Raw SQL seeds the metadata rows behind the function tree: app P15TA1, entity
        // hbss_empgroup with its 查看 item, and the function permission joining them. The node keys
        // clicked in toMemberStep are built from these ids.
        sql("INSERT INTO t_meta_bizapp (fid, fnumber, fbizcloudid) VALUES ('P15TA1', 'p15t_hr', '0MUWQ6HSY5JA')");
        sql("INSERT INTO t_meta_bizapp_l VALUES ('P15TA1_zh_CN', 'P15TA1', 'zh_CN', '人事服务')");
        sql("INSERT INTO t_meta_entitydesign (fid, fnumber) VALUES ('P15TE1', 'hbss_empgroup')");
        sql("INSERT INTO t_meta_entitydesign_l VALUES ('P15TE1_zh_CN', 'P15TE1', 'zh_CN', '人员组')");
        sql("INSERT INTO t_perm_bizobjapp VALUES ('P15TB1', 'P15TA1', 'hbss_empgroup')");
        sql("INSERT INTO t_perm_permitem VALUES ('P15TI1', '47150e89000000ac')");
        sql("INSERT INTO t_perm_permitem_l VALUES ('P15TI1_zh_CN', 'P15TI1', 'zh_CN', '查看')");
        sql("INSERT INTO t_perm_functionperm VALUES ('P15TF1', 'P15TE1', 'P15TI1')");
        // Each user is placed in department 815012 with a full-time HR job and gets an enabled
        // file with id user+100. For example, user 815023 owns file 815123.
        for (long id = 815021; id <= 815024; id++) {
            Host.storeData("bos_user", "{\"id\": " + id + ", \"number\": \"P15U" + id + "\", \"name\": \"User" + id
                + "\", \"entryentity\": [{\"dpt\": 815012, \"position\": \"HR\", \"ispartjob\": false}]}");
            Host.storeData("hbss_userpermfile", "{\"id\": " + (id + 100) + ", \"number\": \"PF" + id
                + "\", \"name\": \"File" + id + "\", \"user\": " + id + ", \"permfileenable\": \"1\"}");
        }
    }

    private static void sql(String statement) {
        Store.get().execute(statement);
    }

    /** A role holding 查看 of person groups, whose function has unit U1 as its range when ranged. */
    private static void role(String roleId, String property, boolean ranged) {
        Host.storeData("perm_role", "{\"id\": " + roleId + ", \"number\": \"R" + roleId + "\", \"name\": \"P15角色"
            + roleId + "\"}");
        // The property value is stored verbatim. In these tests, "1" sends new members and member
        // settings through the hbss_assignrole forms, while "0" opens the file picker directly.
        Host.storeData("hbss_role", "{\"id\": " + roleId + ", \"property\": \"" + property + "\"}");
        Host.storeData("perm_roleperm", "{\"roleid\": \"" + roleId + "\", \"roleperm\": [{\"bizapp\": \"P15TA1\","
            + " \"entity\": \"hbss_empgroup\", \"permitem\": \"P15TI1\"}]}");
        Host.storeData("hbss_rolebucafunc", "{\"role\": \"" + roleId + "\", \"hrbucafunc\": 815031}");
        // Without the hbss_rolebu row the role has no unit range.
        // pickedMembersOfAGlobalRoleGetTheRoleBusinessUnits relies on this to get the tip asking
        // for a business unit first.
        if (ranged) {
            Host.storeData("hbss_rolebu", "{\"role\": \"" + roleId + "\", \"org\": 815011, \"containssub\": true,"
                + " \"hrbuca\": 815032, \"hrbucafunc\": 815031, \"permfile\": 0}");
        }
    }

    private static FormView open(Host host, String formId, Map<String, Object> params) {
        BillShowParameter parameter = new BillShowParameter();
        parameter.setFormId(formId);
        parameter.setCustomParams(params);
        return host.open(parameter, null);
    }

    private static void member(String role, long permfile, long user) {
        // The HR row is keyed by permission file and the platform row by user; both carry unit
        // 815011. The platform row's dimtype 815001 matches the org dimension set up in data(),
        // and the delete tests check that both tables shrink together.
        Host.storeData("hbss_userrole", "{\"user\": " + user + ", \"permfile\": " + permfile + ", \"role\": " + role
            + ", \"org\": 815011, \"customenable\": \"0\"}");
        Host.storeData("perm_userrole", "{\"user\": " + user + ", \"role\": \"" + role
            + "\", \"org\": 815011, \"source\": \"2\", \"dimtype\": \"815001\"}");
    }

    /** Takes the new-role wizard from its role information to the member tab: one function, unit 815011. */
    private static void toMemberStep(Host host) {
        // The steps must run in this order. The function tree expands cloud, then app, then entity
        // before btn_addnode adds that entity's function. The next step adds unit 815011 through
        // the HR-unit picker, and the last one moves to the member tab.
        host.click("tb_main", "btn_nextstep");
        host.node("0MUWQ6HSY5JA#cloud", "tree_allfunctionperm");
        host.node("P15TA1#app", "tree_allfunctionperm");
        host.node("P15TE1|hbss_empgroup@P15TA1#entity", "tree_allfunctionperm");
        host.click("btn_addnode", null);
        host.click("tb_main", "btn_nextstep");
        host.click("bar_hrbu", "btn_new_hrbu");
        host.returnData(List.of(815011L));
        host.click("tb_main", "btn_nextstep");
    }

    /** The ids of the rows that the picker on top offers. */
    private static List<Object> offered(Host host) {
        // The cast assumes a list picker is on top and fails if any other view is.
        return ((ListView)host.top()).getRows().stream().map(DynamicObject::getPkValue).collect(Collectors.toList());
    }

    private static List<String> column(String sql, Object... params) {
        // Takes the first column of each row as text, so numeric ids compare as strings such as
        // "815021".
        return Store.get().rows(sql, params).stream().map(row -> String.valueOf(row.values().iterator().next()))
            .collect(Collectors.toList());
    }

    @Test
    void newGroupTakesTheFocusedParentAndAGroupCannotMoveUnderItself() {
        // B's longnumber P14A.P14B places it under A; the edit half of the test relies on this to
        // exclude descendants from the parent picker.
        Host.storeData("hbss_rolegrp", "{\"id\": 815401, \"number\": \"P14A\", \"name\": \"A\", \"longnumber\": \"P14A\"}");
        Host.storeData("hbss_rolegrp", "{\"id\": 815402, \"number\": \"P14B\", \"name\": \"B\", \"parent\": 815401,"
            + " \"longnumber\": \"P14A.P14B\"}");
        Host host = new Host();
        ListView groups = (ListView)host.open("hbss_rolegrptreelist", null);
        host.node("815402", null);
        // The focused node is marked with "<", and focusing B narrows the list to B alone.
        assertTrue(host.show().contains("    815401 A\n      815402 B <\n"));
        assertEquals(List.of(815402L), groups.getRows().stream().map(DynamicObject::getPkValue).toList());
        host.click("toolbarap", "tbladdnew");
        FormView group = host.top();
        assertEquals(815402L, ((DynamicObject)group.getModel().getValue("parent")).getPkValue());
        // A new group gets a generated number starting with RG, and the number field is disabled.
        assertTrue(group.getModel().getValue("number").toString().startsWith("RG"));
        assertTrue(host.show().contains("disabled: number"));

        // When editing A, the parent picker must offer neither A itself nor its child B, since
        // either would make the group its own ancestor.
        FormView edit = open(host, "hbss_rolegrp", Map.of("id", "815401"));
        assertEquals("P14A", edit.getModel().getValue("number"));
        host.f7("parent", -1);
        List<Object> offered = offered(host);
        assertTrue(!offered.contains(815401L) && !offered.contains(815402L));
    }

    @Test
    void membersAreListedAndDeleteRemovesPlatformAndHrRowsUnderTheRoleLock() {
        role("815100", "0", true);
        member("815100", 815121, 815021);
        member("815100", 815122, 815022);
        Host host = new Host();
        FormView view = openRole(host, "815100");
        assertEquals(2, view.getModel().getEntryRowCount("memberentry"));
        // Deleting with no row selected only shows a tip and changes nothing.
        host.click("tb_member", "bar_delmember");
        assertTrue(view.takeMessages().contains("tip: 请选择要执行的数据"));

        // Selecting row 1 and confirming removes the second member. User 815022 leaves the
        // platform table and file 815122 leaves the HR table, while 815021 and 815121 remain.
        host.select(List.of("memberentry", "1"));
        host.click("tb_member", "bar_delmember");
        host.answer("yes");
        assertEquals(1, view.getModel().getEntryRowCount("memberentry"));
        assertEquals(List.of("815021"), column("SELECT fuserid FROM t_perm_userrole WHERE frole = '815100'"));
        assertEquals(List.of("815121"), column("SELECT fpermfileid FROM t_hbss_userrole WHERE froleid = 815100"));

        // The first view of the role is still open, so the delete in this second view is refused
        // with an error and no row is removed.
        FormView second = openRole(host, "815100");
        // Drops the messages produced while opening, so the assertion below sees only those of the
        // delete.
        second.takeMessages();
        host.select(List.of("memberentry", "0"));
        host.click("tb_member", "bar_delmember");
        assertTrue(second.takeMessages().contains("error: 当前数据正在被其他用户编辑，请稍后再试。"));
        assertEquals(List.of("815121"), column("SELECT fpermfileid FROM t_hbss_userrole WHERE froleid = 815100"));
    }

    @Test
    void pickedMembersOfAGlobalRoleGetTheRoleBusinessUnits() {
        // A role without a unit range can't take members; the button only tips to set a business
        // unit.
        role("815210", "0", false);
        Host host = new Host();
        FormView unranged = openRole(host, "815210");
        host.click("tb_member", "bar_newmember");
        assertTrue(unranged.takeMessages().contains("tip: 请先设置业务单元!"));

        role("815200", "0", true);
        member("815200", 815121, 815021);
        FormView view = openRole(host, "815200");
        host.click("tb_member", "bar_newmember");
        // The picker leaves out file 815121, which is already a member, and offers 815123.
        List<Object> offered = offered(host);
        assertTrue(!offered.contains(815121L) && offered.contains(815123L));
        host.returnData(List.of(815123L));

        assertEquals(2, view.getModel().getEntryRowCount("memberentry"));
        // The picked member takes the role's unit 815011 in both the HR row and the platform row.
        assertEquals(List.of("815011"), column("SELECT forgid FROM t_hbss_userrole WHERE froleid = 815200"
            + " AND fpermfileid = 815123"));
        assertEquals(List.of("815011"), column("SELECT forgid FROM t_perm_userrole WHERE frole = '815200'"
            + " AND fuserid = 815023"));
    }

    @Test
    void settingsOfAMemberSaveTheRoleDefaultRangeForIt() {
        role("815300", "1", true);
        member("815300", 815124, 815024);
        Host host = new Host();
        FormView view = openRole(host, "815300");
        host.select(List.of("memberentry", "0"));
        // For a property "1" role, the member's settings link opens hbss_assignrole showing that
        // member's user name.
        host.click("memberentry", "hypsetting");
        assertEquals("hbss_assignrole", host.top().getFormId());
        assertTrue(host.show().contains("panel flexselectedstaff: User815024"));
        host.click("tb_main", "bar_save");

        assertEquals(view, host.top());
        // Saving the settings closes the assign form and writes the role's default range for the
        // member. containssub true becomes include-sub "1" on the platform row, and the extension
        // row carries HR unit 815032.
        assertTrue(column("SELECT fincludesuborg FROM t_perm_userrole WHERE frole = '815300'"
            + " AND fuserid = 815024 AND forgid = 815011 AND fsource = '2'").contains("1"));
        assertEquals(List.of("815032"), column("SELECT x.fhrbuca FROM t_hbss_rolebuext x JOIN t_hbss_userrole u"
            + " ON u.fid = x.fuserrole WHERE u.froleid = 815300 AND u.fpermfileid = 815124"));
    }

    @Test
    void membersPickedInTheNewRoleWizardAreCachedThenSavedWithTheRole() {
        Host host = new Host();
        FormView wizard = host.open("hbss_rolenew", null);
        // With property "1", the new-member button opens hbss_assignrole4new rather than the file
        // picker.
        host.set("name", "P16新角色", -1);
        host.set("property", "1", -1);
        toMemberStep(host);
        assertEquals("tp_member", ((Tab)wizard.getControl("tab_main")).getCurrentTab());

        host.click("tb_member", "bar_newmember");
        assertEquals("hbss_assignrole4new", host.top().getFormId());
        host.click("selector", null);
        host.returnData(List.of(815121L));
        host.click("tb_main", "bar_save");
        // Until the wizard saves the role, picked members live only in the page cache under
        // memberList. They are stored as a JSON array of objects whose permfile and user values
        // are strings.
        List<?> members = JSON.parseArray(wizard.getPageCache().get("memberList"));
        assertEquals(1, members.size());
        assertEquals("815121", ((Map<?, ?>)members.get(0)).get("permfile"));
        assertEquals("815021", ((Map<?, ?>)members.get(0)).get("user"));

        // With property "0" the button goes straight to the file picker. The new member is put
        // first in the cached list, giving 815122 and then 815121.
        host.set("property", "0", -1);
        host.click("tb_member", "bar_newmember");
        host.returnData(List.of(815122L));
        assertEquals(List.of("815122", "815121"), JSON.parseArray(wizard.getPageCache().get("memberList")).stream()
            .map(m -> ((Map<?, ?>)m).get("permfile").toString()).collect(Collectors.toList()));
        // Deleting row 0 removes 815122 from both the entry and the cached list, leaving 815121.
        host.select(List.of("memberentry", "0"));
        host.click("tb_member", "bar_delmember");
        host.answer("yes");
        assertEquals("815121", ((Map<?, ?>)JSON.parseArray(wizard.getPageCache().get("memberList")).get(0))
            .get("permfile"));
        assertEquals(1, wizard.getModel().getEntryRowCount("memberentry"));

        // Saving the wizard writes the cached member: an HR row for file 815121 with unit 815011
        // and a platform row for user 815021. The new role's id is read back by its name.
        host.click("tb_main", "btn_save");
        String roleId = column("SELECT fid FROM t_perm_role WHERE fname = 'P16新角色'").get(0);
        assertEquals(List.of("815121"), column("SELECT fpermfileid FROM t_hbss_userrole WHERE froleid = ?"
            + " AND forgid = 815011", Long.valueOf(roleId)));
        assertEquals(List.of("815021"), column("SELECT fuserid FROM t_perm_userrole WHERE frole = ?", roleId));
    }

    @Test
    void wizardMembersPickedFromTheListSkipDisabledFilesAndKeepTheirJobAfterADelete() {
        // File 815131 belongs to user 815021 but is disabled, so it must not be offered.
        Host.storeData("hbss_userpermfile", "{\"id\": 815131, \"number\": \"PF815131\", \"name\": \"Off\","
            + " \"user\": 815021, \"permfileenable\": \"0\"}");
        Host host = new Host();
        FormView wizard = host.open("hbss_rolenew", null);
        host.set("name", "P16成员角色", -1);
        toMemberStep(host);
        host.click("tb_member", "bar_newmember");
        // After these two picks, the next picker excludes 815121 (already added) and 815131
        // (disabled) but still offers 815123.
        host.returnData(List.of(815121L, 815122L));

        host.click("tb_member", "bar_newmember");
        List<Object> offered = offered(host);
        assertTrue(!offered.contains(815131L) && !offered.contains(815121L) && offered.contains(815123L));
        host.top().close();
        host.select(List.of("memberentry", "0"));
        host.click("tb_member", "bar_delmember");
        host.answer("yes");
        assertEquals(1, wizard.getModel().getEntryRowCount("memberentry"));
        // The remaining row keeps department 815012 and position HR, taken from its user's job
        // row.
        assertEquals(815012L, ((DynamicObject)wizard.getModel().getValue("dpt", 0)).getPkValue());
        assertEquals("HR", wizard.getModel().getValue("position", 0));
    }

    @Test
    void theFirstMemberOfARoleIsPickedFromEnabledFilesOnly() {
        role("815400", "1", true);
        // The role has no members yet, and the picker reached through hbss_assignrole must still
        // hide disabled file 815132.
        Host.storeData("hbss_userpermfile", "{\"id\": 815132, \"number\": \"PF815132\", \"name\": \"Off\","
            + " \"user\": 815022, \"permfileenable\": \"0\"}");
        Host host = new Host();
        openRole(host, "815400");
        host.click("tb_member", "bar_newmember");
        assertEquals("hbss_assignrole", host.top().getFormId());
        host.click("selector", null);
        List<Object> offered = offered(host);
        assertTrue(!offered.contains(815132L) && offered.contains(815121L));
    }
}
