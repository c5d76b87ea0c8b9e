/*
 * Drives the form listing a file's roles and the form that adds a role to a file, both opened with
 * a permfileId custom parameter. Three roles and two orgs are seeded once, and each test stores
 * its own user and file. Assertions read t_hbss_userrole and t_perm_userrole through rows().
 * Deleting is checked while a second form is open on the same file. Saving a role is expected to
 * write the platform rows and then report failure when the licence check refuses.
 */
package kd.hr.hbss.formplugin.web.perm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import host.FormView;
import host.Host;
import host.Store;
import kd.bos.form.FormShowParameter;

/**
 * Through the stand-in host: a user's roles (hbss_userassignrole) and assigning roles to a user
 * (hbss_userassignrole4edit); the licence stand-in refuses, so a save reports failure.
 */
class UserAssignRoleTest {

    @BeforeAll
    static void data() {
        PermFixture.orgDimension(916901);
        Host.storeData("bos_org", "{\"id\": 916211, \"number\": \"P12O1\", \"name\": \"P12研发部\"}");
        Host.storeData("bos_org", "{\"id\": 916212, \"number\": \"P12O2\", \"name\": \"P12市场部\"}");
        Host.storeData("bos_usertype", "{\"id\": 916401, \"number\": \"P12UT\", \"name\": \"员工\"}");
        // Stores roles 916701 to 916703, with ids built by appending i to "91670". Only role 1
        // gets property "1".
        for (int i = 1; i <= 3; i++) {
            Host.storeData("perm_role", "{\"id\": 91670" + i + ", \"number\": \"P12R" + i + "\", \"name\": \"P12角色" + i
                + "\", \"enable\": \"1\"}");
            Host.storeData("hbss_role", "{\"id\": \"91670" + i + "\", \"property\": \"" + (i == 1 ? "1" : "0") + "\"}");
        }
    }

    /**
     * Stores a user of type 916401 and a permission file pointing at that user; forms are opened
     * by the file id.
     */
    private static void user(long userId, long permfileId) {
        Host.storeData("bos_user", "{\"id\": " + userId + ", \"number\": \"U" + userId + "\", \"name\": \"P12用户\", "
            + "\"usertype\": \"916401\"}");
        Host.storeData("hbss_userpermfile", "{\"id\": " + permfileId + ", \"user\": " + userId + "}");
    }

    private static FormView open(Host host, String formId, long permfileId, String option) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(formId);
        parameter.setCustomParam("permfileId", permfileId);
        if (option != null) {
            parameter.setCustomParam("option", option);
        }
        return host.open(parameter, null);
    }

    /**
     * Joins each row's values with "/" and sorts the lines, so expectations such as
     * "916211/916703/1" do not depend on the row order returned.
     */
    private static List<String> rows(String sql, long userId) {
        return Store.get().rows(sql, userId).stream().map(row -> row.values().stream().map(String::valueOf)
            .collect(Collectors.joining("/"))).sorted().collect(Collectors.toList());
    }

    @Test
    void deletingARoleRemovesOnlyItsRowsWhileTheLockIsHeld() {
        user(916007L, 916551L);
        // Each role gets rows in both tables, so a delete must clear both.
        for (String role : new String[] {"916701", "916702"}) {
            Host.storeData("hbss_userrole", "{\"user\": 916007, \"permfile\": 916551, \"role\": " + role
                + ", \"org\": 916211, \"customenable\": \"0\"}");
            Host.storeData("perm_userrole", "{\"user\": 916007, \"role\": \"" + role + "\", \"org\": 916211}");
        }
        Host host = new Host();
        FormView view = open(host, "hbss_userassignrole", 916551L, null);
        assertEquals(2, view.getModel().getEntryRowCount("rolelist"));
        assertTrue(host.show().contains("shows lblusertype: \"员工\""));
        // A delete with no row selected only gives a tip.
        host.click("roletoolbar", "bardel");
        assertTrue(view.takeMessages().contains("tip: 请选择要执行的数据"));

        // The first view is still open on the same file, and the second view's delete is expected
        // to fail with the in-use error.
        FormView second = open(host, "hbss_userassignrole", 916551L, null);
        host.select(List.of("rolelist", "0"));
        host.click("roletoolbar", "bardel");
        assertTrue(second.takeMessages().contains("error: 当前数据正在被其他用户编辑，请稍后再试。"));
        second.close();

        // The list order is not fixed, so the row holding 916702 is looked up first.
        int row = "916702".equals(view.getModel().getEntryRowEntity("rolelist", 0).getString("bosrole.id")) ? 0 : 1;
        host.select(List.of("rolelist", String.valueOf(row)));
        host.click("roletoolbar", "bardel");
        // Yes confirms the delete: only 916701 remains in both tables.
        host.answer("yes");
        assertEquals(List.of("916701"), rows("SELECT froleid FROM t_hbss_userrole WHERE fuserid = ?", 916007L));
        assertEquals(List.of("916701"), rows("SELECT frole FROM t_perm_userrole WHERE fuserid = ?", 916007L));
        view.close();
    }

    @Test
    void savingAPresetRoleWritesThePlatformRowsThenTheLicenceRefuses() {
        user(916008L, 916552L);
        // Role 916703 carries two unit ranges, and their containssub true/false should come out as
        // fincludesuborg 1/0.
        Host.storeData("hbss_rolebu", "{\"role\": \"916703\", \"org\": 916211, \"containssub\": true}");
        Host.storeData("hbss_rolebu", "{\"role\": \"916703\", \"org\": 916212, \"containssub\": false}");
        Host host = new Host();
        FormView view = open(host, "hbss_userassignrole4edit", 916552L, "newrole");
        // A save with no role picked is refused.
        host.click("tb_main", "bar_save");
        assertTrue(view.takeMessages().contains("error: 请选择角色"));

        host.click("selector", null);
        host.returnData(List.of(916703L));
        // The save reports failure, yet both platform rows are already written. No HR row is
        // written.
        host.click("tb_main", "bar_save");
        assertTrue(view.takeMessages().contains("error: 保存失败！"));
        assertEquals(List.of("916211/916703/1", "916212/916703/0"),
            rows("SELECT forgid, frole, fincludesuborg FROM t_perm_userrole WHERE fuserid = ?", 916008L));
        assertTrue(rows("SELECT froleid FROM t_hbss_userrole WHERE fuserid = ?", 916008L).isEmpty());
    }

    @Test
    void pickedOrgsAndPersonGroupsAreWrittenOnTheAddedRows() {
        user(916009L, 916553L);
        Host.storeData("hbss_adminorg", "{\"id\": 916221, \"number\": \"P13A1\", \"name\": \"P13组织1\"}");
        Host.storeData("hbss_adminorg", "{\"id\": 916222, \"number\": \"P13A2\", \"name\": \"P13组织2\"}");
        Host.storeData("hbss_empgroup", "{\"id\": 916231, \"number\": \"P13G1\", \"name\": \"P13人员组\"}");
        Host host = new Host();
        FormView view = open(host, "hbss_userassignrole4edit", 916553L, "newrole");
        // Each add returns one id, and the org rows are expected in pick order.
        host.click("tb_org", "bar_addorg");
        host.returnData(List.of(916221L));
        host.click("tb_org", "bar_addorg");
        host.returnData(List.of(916222L));
        host.click("tb_empgrp", "bar_addempgrp");
        host.returnData(List.of(916231L));
        assertEquals(List.of(916221L, 916222L), view.getModel().getEntryEntity("orgentryentity").stream()
            .map(row -> row.getLong("org.id")).collect(Collectors.toList()));
        assertEquals(916231L, view.getModel().getEntryRowEntity("empgrpentryentity", 0).getLong("empgrp.id"));
    }
}
