package kd.hr.hbss.formplugin.web.perm.role;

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

/**
 * Jobs P14-P16 through the stand-in host: role groups (hbss_rolegrp from its tree list), the members of a role
 * (hbss_rolemember with the assign form hbss_assignrole) and of a new role (hbss_rolemember4new with
 * hbss_assignrole4new).
 */
class RoleMemberTest {
    private static final String FUNCTION = "815031@815032";

    @BeforeAll
    static void data() {
        Host.storeData("bos_entityobject", "{\"id\": 815001, \"number\": \"bos_org\", \"name\": \"业务单元\"}");
        Host.storeData("perm_ctrltype", "{\"id\": 815002, \"number\": \"DIM_ORG\", \"bizobjectid\": 815001}");
        Host.storeData("bos_org", "{\"id\": 815011, \"number\": \"P15U1\", \"name\": \"U1\"}");
        Host.storeData("bos_org", "{\"id\": 815012, \"number\": \"P15D1\", \"name\": \"D1\"}");
        for (long id = 815021; id <= 815024; id++) {
            Host.storeData("bos_user", "{\"id\": " + id + ", \"number\": \"P15U" + id + "\", \"name\": \"User" + id
                + "\", \"entryentity\": [{\"dpt\": 815012, \"position\": \"HR\", \"ispartjob\": false}]}");
            Host.storeData("hbss_userpermfile", "{\"id\": " + (id + 100) + ", \"number\": \"PF" + id
                + "\", \"name\": \"File" + id + "\", \"user\": " + id + ", \"permfileenable\": \"1\"}");
        }
    }

    private static FormView open(Host host, String formId, Map<String, Object> params) {
        BillShowParameter parameter = new BillShowParameter();
        parameter.setFormId(formId);
        parameter.setCustomParams(params);
        return host.open(parameter, null);
    }

    /** What the role form's business-function plug-in leaves in the page cache: one function with unit U1. */
    private static void functionChosen(FormView view) {
        view.getPageCache().put("businessList", "[{\"id\": \"" + FUNCTION + "\", \"name\": \"F\"}]");
        view.getPageCache().put("hrbucaids", "[\"" + FUNCTION + "\"]");
        view.getPageCache().put(FUNCTION, "[{\"org\": 815011, \"containssub\": true, \"hrbuca\": \"" + FUNCTION + "\"}]");
    }

    private static void member(String role, long permfile, long user) {
        Host.storeData("hbss_userrole", "{\"user\": " + user + ", \"permfile\": " + permfile + ", \"role\": " + role
            + ", \"org\": 815011, \"customenable\": \"0\"}");
        Host.storeData("perm_userrole", "{\"user\": " + user + ", \"role\": \"" + role
            + "\", \"org\": 815011, \"source\": \"2\", \"dimtype\": \"815001\"}");
    }

    private static List<String> column(String sql, Object... params) {
        return Store.get().rows(sql, params).stream().map(row -> String.valueOf(row.values().iterator().next()))
            .collect(Collectors.toList());
    }

    @Test
    void newGroupTakesTheFocusedParentAndAGroupCannotMoveUnderItself() {
        Host.storeData("hbss_rolegrp", "{\"id\": 815401, \"number\": \"P14A\", \"name\": \"A\", \"longnumber\": \"P14A\"}");
        Host.storeData("hbss_rolegrp", "{\"id\": 815402, \"number\": \"P14B\", \"name\": \"B\", \"parent\": 815401,"
            + " \"longnumber\": \"P14A.P14B\"}");
        Host host = new Host();
        host.open("hbss_rolegrptreelist", null);
        host.node("815402", null);
        host.click("toolbarap", "tbladdnew");
        FormView group = host.top();
        assertEquals(815402L, ((DynamicObject)group.getModel().getValue("parent")).getPkValue());
        assertTrue(group.getModel().getValue("number").toString().startsWith("RG"));
        assertTrue(host.show().contains("disabled: number"));

        FormView edit = open(host, "hbss_rolegrp", Map.of("id", "815401"));
        assertEquals("P14A", edit.getModel().getValue("number"));
        host.f7("parent", -1);
        List<Object> offered = ((ListView)host.top()).getRows().stream().map(DynamicObject::getPkValue)
            .collect(Collectors.toList());
        assertTrue(!offered.contains(815401L) && !offered.contains(815402L));
    }

    @Test
    void membersAreListedAndDeleteRemovesPlatformAndHrRowsUnderTheRoleLock() {
        member("815100", 815121, 815021);
        member("815100", 815122, 815022);
        Host host = new Host();
        FormView view = open(host, "hbss_rolemember", Map.of("roleId", "815100"));
        assertEquals(2, view.getModel().getEntryRowCount("memberentry"));
        host.click("tb_member", "bar_delmember");
        assertTrue(view.takeMessages().contains("tip: 请选择要执行的数据"));

        host.select(List.of("memberentry", "1"));
        host.click("tb_member", "bar_delmember");
        host.answer("yes");
        assertEquals(1, view.getModel().getEntryRowCount("memberentry"));
        assertEquals(List.of("815021"), column("SELECT fuserid FROM t_perm_userrole WHERE frole = '815100'"));
        assertEquals(List.of("815121"), column("SELECT fpermfileid FROM t_hbss_userrole WHERE froleid = 815100"));

        FormView second = open(host, "hbss_rolemember", Map.of("roleId", "815100"));
        host.select(List.of("memberentry", "0"));
        host.click("tb_member", "bar_delmember");
        assertTrue(second.takeMessages().contains("error: 当前数据正在被其他用户编辑，请稍后再试。"));
        assertEquals(List.of("815121"), column("SELECT fpermfileid FROM t_hbss_userrole WHERE froleid = 815100"));
    }

    @Test
    void pickedMembersOfAGlobalRoleGetTheCachedBusinessUnits() {
        Host.storeData("hbss_role", "{\"id\": 815200, \"property\": \"0\"}");
        member("815200", 815121, 815021);
        Host host = new Host();
        FormView view = open(host, "hbss_rolemember", Map.of("roleId", "815200"));
        functionChosen(view);
        host.click("tb_member", "bar_newmember");
        List<Object> offered = ((ListView)host.top()).getRows().stream().map(DynamicObject::getPkValue)
            .collect(Collectors.toList());
        assertTrue(!offered.contains(815121L) && offered.contains(815123L));
        host.returnData(List.of(815123L));

        assertEquals(2, view.getModel().getEntryRowCount("memberentry"));
        assertEquals(List.of("815011"), column("SELECT forgid FROM t_hbss_userrole WHERE froleid = 815200"
            + " AND fpermfileid = 815123"));
        assertEquals(List.of("815011"), column("SELECT forgid FROM t_perm_userrole WHERE frole = '815200'"
            + " AND fuserid = 815023"));
    }

    @Test
    void settingsOfAMemberSaveTheRoleDefaultRangeForIt() {
        Host.storeData("hbss_role", "{\"id\": 815300, \"property\": \"1\"}");
        Host.storeData("hbss_rolebu", "{\"role\": \"815300\", \"org\": 815011, \"containssub\": true,"
            + " \"hrbuca\": 815032, \"hrbucafunc\": 815031, \"permfile\": 0}");
        member("815300", 815124, 815024);
        Host host = new Host();
        FormView view = open(host, "hbss_rolemember", Map.of("roleId", "815300"));
        functionChosen(view);
        host.select(List.of("memberentry", "0"));
        host.click("memberentry", "hypsetting");
        assertEquals("hbss_assignrole", host.top().getFormId());
        assertTrue(host.show().contains("panel flexselectedstaff: User815024"));
        host.click("tb_main", "bar_save");

        assertEquals(view, host.top());
        assertTrue(column("SELECT fincludesuborg FROM t_perm_userrole WHERE frole = '815300'"
            + " AND fuserid = 815024 AND forgid = 815011 AND fsource = '2'").contains("1"));
        assertEquals(List.of("815032"), column("SELECT x.fhrbuca FROM t_hbss_rolebuext x JOIN t_hbss_userrole u"
            + " ON u.fid = x.fuserrole WHERE u.froleid = 815300 AND u.fpermfileid = 815124"));
    }

    @Test
    void pickingFilesForANewRoleAddsThemToTheCachedMemberList() {
        Host host = new Host();
        FormView view = open(host, "hbss_rolemember4new", Map.of());
        view.getPageCache().put("hrbucaids", "[\"" + FUNCTION + "\"]");
        host.click("tb_member", "bar_newmember");
        assertTrue(view.takeMessages().contains("tip: 请先设置业务单元！"));

        functionChosen(view);
        host.set("property", "1", -1);
        host.click("tb_member", "bar_newmember");
        host.click("selector", null);
        host.returnData(List.of(815121L));
        host.click("tb_main", "bar_save");
        List<?> members = JSON.parseArray(view.getPageCache().get("memberList"));
        assertEquals(1, members.size());
        assertEquals("815121", ((Map<?, ?>)members.get(0)).get("permfile"));
        assertEquals("815021", ((Map<?, ?>)members.get(0)).get("user"));

        host.set("property", "0", -1);
        host.click("tb_member", "bar_newmember");
        host.returnData(List.of(815122L));
        assertEquals(List.of("815122", "815121"), JSON.parseArray(view.getPageCache().get("memberList")).stream()
            .map(m -> ((Map<?, ?>)m).get("permfile").toString()).collect(Collectors.toList()));
        host.select(List.of("memberentry", "0"));
        host.click("tb_member", "bar_delmember");
        host.answer("yes");
        assertEquals("815121", ((Map<?, ?>)JSON.parseArray(view.getPageCache().get("memberList")).get(0))
            .get("permfile"));
        assertEquals(1, view.getModel().getEntryRowCount("memberentry"));
    }
}
