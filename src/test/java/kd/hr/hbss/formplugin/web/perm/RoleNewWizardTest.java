/*
 * Drives the new-role wizard, whose steps run basic info, function permissions, business-unit
 * ranges and members (tabs tp_baseinfo, tp_func, tp_tabdata, tp_member). Helpers wrap each
 * gesture: next() advances, addEntity() expands the permission tree to an entity and adds it, and
 * pickUnit() opens the unit picker and returns one org. Each test checks the current tab, the step
 * counter txtcounter, flag fields named "business" + function id + "@" + view id, and the rows the
 * final save writes. Shared data is seeded once, and each test uses its own role name.
 */
package kd.hr.hbss.formplugin.web.perm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import host.FormView;
import host.Host;
import host.Store;
import kd.bos.form.FormShowParameter;
import kd.bos.form.container.Tab;

/**
 * Through the stand-in host: the new-role wizard hbss_rolenew (basic info, function permissions, business
 * unit ranges, members) and what its save writes.
 */
class RoleNewWizardTest {

    /** Apps P1TA1 (function 人事, positions and labour-relation types) and P1TA2 (function 薪酬, reporting types). */
    @BeforeAll
    static void data() {
        PermFixture.hrCloud();
        // Position and labour-relation types belong to P1TA1 and reporting types to P1TA2, so
        // adding entities of both apps opens two functions.
        sql("INSERT INTO t_meta_bizapp (fid, fnumber, fbizcloudid) VALUES ('P1TA1', 'p1t_hr', '0MUWQ6HSY5JA'),"
            + " ('P1TA2', 'p1t_pay', '0MUWQ6HSY5JA')");
        sql("INSERT INTO t_meta_bizapp_l VALUES ('P1TA1_zh_CN', 'P1TA1', 'zh_CN', '人事服务'),"
            + " ('P1TA2_zh_CN', 'P1TA2', 'zh_CN', '薪酬服务')");
        sql("INSERT INTO t_meta_entitydesign (fid, fnumber) VALUES ('P1TE1', 'hbss_position'),"
            + " ('P1TE2', 'hbss_reportingtype'), ('P1TE3', 'hbss_laborreltype')");
        sql("INSERT INTO t_meta_entitydesign_l VALUES ('P1TE1_zh_CN', 'P1TE1', 'zh_CN', '岗位'),"
            + " ('P1TE2_zh_CN', 'P1TE2', 'zh_CN', '汇报关系类型'), ('P1TE3_zh_CN', 'P1TE3', 'zh_CN', '用工关系类型')");
        sql("INSERT INTO t_perm_bizobjapp VALUES ('P1TB1', 'P1TA1', 'hbss_position'),"
            + " ('P1TB2', 'P1TA2', 'hbss_reportingtype'), ('P1TB3', 'P1TA1', 'hbss_laborreltype')");
        sql("INSERT INTO t_perm_permitem VALUES ('P1TI1', '47150e89000000ac')");
        sql("INSERT INTO t_perm_permitem_l VALUES ('P1TI1_zh_CN', 'P1TI1', 'zh_CN', '查看')");
        sql("INSERT INTO t_perm_functionperm VALUES ('P1TF1', 'P1TE1', 'P1TI1'), ('P1TF2', 'P1TE2', 'P1TI1'),"
            + " ('P1TF3', 'P1TE3', 'P1TI1')");
        // Function 814101 (人事) with view 814111 serves P1TA1, and function 814102 (薪酬) with view
        // 814112 serves P1TA2. Their wizard flags are therefore business814101@814111 and
        // business814102@814112.
        Host.storeData("bos_org_biz", "{\"id\": 814101, \"number\": \"P1HR\", \"name\": \"人事\"}");
        Host.storeData("bos_org_biz", "{\"id\": 814102, \"number\": \"P1PAY\", \"name\": \"薪酬\"}");
        Host.storeData("hbss_hrbuca", "{\"id\": 814111, \"number\": \"P1V1\", \"name\": \"人事管理\", \"hrbucafunc\": 814101}");
        Host.storeData("hbss_hrbuca", "{\"id\": 814112, \"number\": \"P1V2\", \"name\": \"薪酬管理\", \"hrbucafunc\": 814102}");
        Host.storeData("hbss_bizfuncapp", "{\"hrbucafunc\": 814101, \"bizapp\": \"P1TA1\"}");
        Host.storeData("hbss_bizfuncapp", "{\"hrbucafunc\": 814102, \"bizapp\": \"P1TA2\"}");
        // Role types are set as one comma-joined string, "814201,814202", which froletype stores
        // unchanged.
        Host.storeData("bos_usertype", "{\"id\": 814201, \"number\": \"P1T1\", \"name\": \"员工\", \"ispreset\": true}");
        Host.storeData("bos_usertype", "{\"id\": 814202, \"number\": \"P1T2\", \"name\": \"外部\"}");
        PermFixture.orgDimension(814301);
        // Org 814401 is bound to view 814111 and org 814402 to view 814112. Each picked unit is
        // saved with the view and function of its binding, e.g. [814401, 0, 814111, 814101].
        Host.storeData("bos_org", "{\"id\": 814401, \"number\": \"P1U1\", \"name\": \"华东一部\"}");
        Host.storeData("bos_org", "{\"id\": 814402, \"number\": \"P1U2\", \"name\": \"华南一部\"}");
        Host.storeData("bos_org_structure", "{\"org\": 814401, \"view\": 814111}");
        Host.storeData("bos_org_structure", "{\"org\": 814402, \"view\": 814112}");
        // Group 814601, passed as groupId, ends up in both fgroupid and frolegrpid.
        Host.storeData("hbss_rolegrp", "{\"id\": 814601, \"number\": \"P1G\", \"name\": \"招聘组\"}");
        // The name 已有角色 is taken here so the duplicate-name check has something to hit.
        Host.storeData("perm_role", "{\"id\": \"814500\", \"number\": \"P1OLD\", \"name\": \"P1已有角色\"}");
    }

    private static void sql(String statement) {
        Store.get().execute(statement);
    }

    private static FormView openWizard(Host host, String groupId) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("hbss_rolenew");
        // With no group the parameter is left unset rather than set to null.
        if (groupId != null) {
            parameter.setCustomParam("groupId", groupId);
        }
        return host.open(parameter, null);
    }

    private static void addEntity(Host host, String appId, String entityNodeId) {
        host.node("0MUWQ6HSY5JA#cloud", "tree_allfunctionperm");
        host.node(appId + "#app", "tree_allfunctionperm");
        host.node(entityNodeId, "tree_allfunctionperm");
        host.click("btn_addnode", null);
    }

    /**
     * Opens the unit picker and answers it with a single org id, as if chosen by the user.
     */
    private static void pickUnit(Host host, long orgId) {
        host.click("bar_hrbu", "btn_new_hrbu");
        host.returnData(List.of(orgId));
    }

    private static void next(Host host) {
        host.click("tb_main", "btn_nextstep");
    }

    private static String tab(FormView view) {
        return ((Tab)view.getControl("tab_main")).getCurrentTab();
    }

    /**
     * Takes the first role with this name; get(0) throws if the save wrote none.
     */
    private static String roleId(String name) {
        return String.valueOf(Store.get().rows("SELECT fid FROM t_perm_role WHERE fname = ?", name).get(0).get("fid"));
    }

    private static List<String> rows(String sql, Object... params) {
        // Turns each row's values into text like "[P1TA1, hbss_position, P1TI1]". The assertions
        // expect the values in the selected column order.
        return Store.get().rows(sql, params).stream().map(Map::values).map(String::valueOf).collect(Collectors.toList());
    }

    @Test
    void emptyNameIsRefusedThenSaveWritesTheRoleItsPermissionAndItsUnit() {
        Host host = new Host();
        FormView wizard = openWizard(host, "814601");
        // The wizard fills in a coded number that starts with ROLE before any input.
        String number = (String)wizard.getModel().getValue("number");
        assertTrue(number.startsWith("ROLE"), number);
        // An empty name blocks the first step, so the step counter stays 0.
        next(host);
        assertTrue(wizard.takeMessages().contains("field tip name: 角色名称不能为空"));
        assertEquals(0, wizard.getModel().getValue("txtcounter"));

        // The spaces around the name are expected to be trimmed, since roleId() later finds the
        // role by the trimmed name.
        host.set("name", " P1招聘专员 ", -1);
        host.set("roletype", "814201,814202", -1);
        host.set("property", "1", -1);
        next(host);
        assertEquals("tp_func", tab(wizard));
        addEntity(host, "P1TA1", "P1TE1|hbss_position@P1TA1#entity");
        // Adding a position entity ticks its function's flag without a click.
        assertEquals(Boolean.TRUE, wizard.getModel().getValue("business814101@814111"));
        next(host);
        pickUnit(host, 814401L);
        next(host);
        assertEquals("tp_member", tab(wizard));
        wizard.takeMessages();
        // The expected role row has status C and enable 1. The unit row has containssub 0 because
        // includesubbu was never ticked. After the save the wizard page is gone and the new role's
        // own form opens with its id.
        host.click("tb_main", "btn_save");

        assertTrue(wizard.takeMessages().contains("success: 保存成功！"));
        String roleId = roleId("P1招聘专员");
        assertEquals(List.of("[" + number + ", C, 1, 814201,814202, 814601]"),
            rows("SELECT fnumber, fstatus, fenable, froletype, fgroupid FROM t_perm_role WHERE fid = ?", roleId));
        assertEquals(List.of("[1, 814601]"), rows("SELECT fproperty, frolegrpid FROM t_hbss_role WHERE fid = ?", roleId));
        assertEquals(List.of("[P1TA1, hbss_position, P1TI1]"), rows("SELECT d.fbizappid, d.fentitytypeid, d.fpermitemid"
            + " FROM t_perm_roleperm r JOIN t_perm_rolepermdetial d ON d.fid = r.fid WHERE r.froleid = ?", roleId));
        assertEquals(List.of("[814401, 0, 814111, 814101]"),
            rows("SELECT forgid, fcontainssub, fhrbuca, fhrbucafunc FROM t_hbss_rolebu WHERE frole = ?", roleId));
        assertEquals(List.of("[814101]"), rows("SELECT fhrbucafuncid FROM t_hbss_rolebucafunc WHERE frole = ?", roleId));
        // the wizard gives way to the new role's own form
        assertNull(host.view(wizard.getPageId()));
        assertEquals("hbss_rolefunctionperm", host.top().getFormId());
        assertEquals(roleId, host.top().getFormShowParameter().getCustomParam("roleId"));
    }

    @Test
    void eachStepHoldsUntilDoneAndBackReturnsToTheBasicInfo() {
        Host host = new Host();
        FormView wizard = openWizard(host, null);
        host.set("name", "P1已有角色", -1);
        next(host);
        assertTrue(wizard.takeMessages().contains("field tip name: 角色名称已存在"));
        assertEquals(0, wizard.getModel().getValue("txtcounter"));

        // a number another role took meanwhile is replaced by the rule's next one
        String number = (String)wizard.getModel().getValue("number");
        // Giving another role the wizard's current number makes the next step replace it, and the
        // counter moves to 1.
        Host.storeData("perm_role", "{\"id\": \"814501\", \"number\": \"" + number + "\", \"name\": \"P1抢先角色\"}");
        host.set("name", "P1步骤角色", -1);
        next(host);
        assertNotEquals(number, wizard.getModel().getValue("number"));
        assertEquals(1, wizard.getModel().getValue("txtcounter"));

        // Advancing with no permission is refused. Going back returns to basic info, where the
        // back button and its separator are hidden.
        next(host);
        assertTrue(wizard.takeMessages().contains("tip: 还未完成功能权限授权，无法进入下一步操作！"));
        host.click("tb_main", "btn_laststep");
        assertEquals("tp_baseinfo", tab(wizard));
        assertTrue(host.show().contains("hidden: lbl_separator, btn_laststep"), host.show());

        next(host);
        addEntity(host, "P1TA1", "P1TE1|hbss_position@P1TA1#entity");
        next(host);
        // The range step is refused while function 人事 has no unit, and the wizard stays on
        // tp_tabdata.
        next(host);
        assertTrue(wizard.takeMessages().contains("error: 【人事管理】还未分配业务单元，请分配业务单元范围。"));
        assertEquals("tp_tabdata", tab(wizard));

        // Closing after edits asks Yes/No; Yes removes the wizard page.
        wizard.close();
        assertTrue(wizard.takeMessages().contains("confirm [YesNo]: 数据已经改变，是否继续退出？"));
        host.answer("yes");
        assertNull(host.view(wizard.getPageId()));
    }

    @Test
    void addingPermissionsTwiceKeepsTheTickedFunctionsUnits() {
        Host host = new Host();
        FormView wizard = openWizard(host, null);
        host.set("name", "P1两次添加", -1);
        next(host);
        addEntity(host, "P1TA1", "P1TE1|hbss_position@P1TA1#entity");
        // A second entity of the same app is added. Function 人事 stays ticked, so the unit picked
        // afterwards is enough to pass the range step.
        host.node("P1TE3|hbss_laborreltype@P1TA1#entity", "tree_allfunctionperm");
        host.click("btn_addnode", null);
        next(host);
        pickUnit(host, 814401L);
        next(host);
        assertEquals("tp_member", tab(wizard));
    }

    @Test
    void anAdminChargeRangeStillLetsItsAppsPermissionsBeAdded() {
        Host host = new Host();
        FormView wizard = openWizard(host, null);
        // The page cache holds a JSON list of app ids under this key before permissions are added.
        // Adding an entity of that app must still tick its function.
        wizard.getPageCache().put("pageCache_adminChargeApp", "[\"P1TA1\"]");
        host.set("name", "P1管辖范围", -1);
        next(host);
        addEntity(host, "P1TA1", "P1TE1|hbss_position@P1TA1#entity");
        assertEquals(Boolean.TRUE, wizard.getModel().getValue("business814101@814111"));
    }

    @Test
    void functionsOfTwoModelsAreRangedOneAtATimeAndEachUnitIsSavedUnderItsFunction() {
        Host host = new Host();
        FormView wizard = openWizard(host, null);
        host.set("name", "P1双职能", -1);
        next(host);
        addEntity(host, "P1TA1", "P1TE1|hbss_position@P1TA1#entity");
        addEntity(host, "P1TA2", "P1TE2|hbss_reportingtype@P1TA2#entity");
        next(host);
        // Ticking 人事 disables the other function's flag, so units are edited for one function at a
        // time.
        host.set("business814101@814111", true, -1);
        assertTrue(host.show().contains("disabled: number, wizardap, business814102@814112"), host.show());
        pickUnit(host, 814401L);
        // Ticking includesubbu on row 0 gives that unit fcontainssub 1.
        host.set("includesubbu", true, 0);
        // Unticking the function empties the shown unit list, yet 814401 is still saved under
        // 814101. The units therefore stay kept per function.
        host.set("business814101@814111", false, -1);
        assertEquals(0, wizard.getModel().getEntryRowCount("hrbulist"));
        host.set("business814102@814112", true, -1);
        pickUnit(host, 814402L);
        next(host);
        host.click("tb_main", "btn_save");

        String roleId = roleId("P1双职能");
        assertEquals(List.of("[814401, 1, 814111, 814101]", "[814402, 0, 814112, 814102]"), rows("SELECT forgid,"
            + " fcontainssub, fhrbuca, fhrbucafunc FROM t_hbss_rolebu WHERE frole = ? ORDER BY forgid", roleId));
        assertEquals(List.of("[814101]", "[814102]"),
            rows("SELECT fhrbucafuncid FROM t_hbss_rolebucafunc WHERE frole = ? ORDER BY 1", roleId));
    }
}
