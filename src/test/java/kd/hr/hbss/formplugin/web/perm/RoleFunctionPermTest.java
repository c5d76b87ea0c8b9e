/*
 * Drives the role form, opened with a roleId custom parameter, through its function-permission
 * trees, card list, menu tree and role-information dialog. Clouds, apps, entities, one permission
 * item and two HR functions are seeded once. Each test then stores its own role (813200 to 813700)
 * so the tests do not see each other's permission rows. Assertions read the stored permission
 * details through entities(), or other tables directly, after clicks on the tree and toolbar.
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
import host.Store;
import kd.bos.form.control.TreeView;

/**
 * Through the stand-in host: the role form hbss_rolefunctionperm (its menu tree, the function
 * permission trees, the business functions they open) and its role-information form hbss_modifyrole.
 */
class RoleFunctionPermTest {

    /**
     * Clouds, apps P13A1 (function 人事) and P13A2 (function 薪酬), P13A3 of the finance cloud; supplier, cost-center
     * and tax-unit permissions.
     */
    @BeforeAll
    static void data() {
        // Stores entity object 813001 and control type 813002, linked to it.
        PermFixture.orgDimension(813001);
        PermFixture.hrCloud();
        sql("INSERT INTO t_meta_bizcloud VALUES ('P13FI', 'FI', 2)");
        sql("INSERT INTO t_meta_bizcloud_l VALUES ('P13FI_zh_CN', 'P13FI', 'zh_CN', '财务云')");
        // P13A1 and P13A2 sit under the HR cloud and P13A3 under the finance cloud P13FI; the card
        // test relies on this split to tell the two clouds apart.
        sql("INSERT INTO t_meta_bizapp (fid, fnumber, fbizcloudid) VALUES ('P13A1', 'p13_hr', '0MUWQ6HSY5JA'),"
            + " ('P13A2', 'p13_pay', '0MUWQ6HSY5JA'), ('P13A3', 'p13_tax', 'P13FI')");
        sql("INSERT INTO t_meta_bizapp_l VALUES ('P13A1_zh_CN', 'P13A1', 'zh_CN', '人事服务'),"
            + " ('P13A2_zh_CN', 'P13A2', 'zh_CN', '薪酬服务'), ('P13A3_zh_CN', 'P13A3', 'zh_CN', '税务服务')");
        sql("INSERT INTO t_meta_entitydesign (fid, fnumber) VALUES ('P13E1', 'hbss_supplier'), ('P13E2', 'hbss_costcenter'),"
            + " ('P13E3', 'hbss_taxunit')");
        sql("INSERT INTO t_meta_entitydesign_l VALUES ('P13E1_zh_CN', 'P13E1', 'zh_CN', '供应商'),"
            + " ('P13E2_zh_CN', 'P13E2', 'zh_CN', '成本中心'), ('P13E3_zh_CN', 'P13E3', 'zh_CN', '纳税单位')");
        // Binds each entity to exactly one app. The tree node ids used below combine the entity
        // design id, the entity number and the app id, e.g. "P13E2|hbss_costcenter@P13A2#entity".
        sql("INSERT INTO t_perm_bizobjapp VALUES ('P13B1', 'P13A1', 'hbss_supplier'), ('P13B2', 'P13A2', 'hbss_costcenter'),"
            + " ('P13B3', 'P13A3', 'hbss_taxunit')");
        sql("INSERT INTO t_perm_permitem VALUES ('P13I1', '47150e89000000ac')");
        sql("INSERT INTO t_perm_permitem_l VALUES ('P13I1_zh_CN', 'P13I1', 'zh_CN', '查看')");
        // Pairs every entity with the single permission item P13I1, so adding an entity node
        // yields one detail row.
        sql("INSERT INTO t_perm_functionperm VALUES ('P13F1', 'P13E1', 'P13I1'), ('P13F2', 'P13E2', 'P13I1'),"
            + " ('P13F3', 'P13E3', 'P13I1')");
        // Function 813101 (人事) has view 813111 and app P13A1, and function 813102 (薪酬) has view
        // 813112 and app P13A2. Adding a cost-center entity of P13A2 therefore opens function 薪酬,
        // whose view 薪酬管理 the save dialog names.
        Host.storeData("bos_org_biz", "{\"id\": 813101, \"number\": \"P13HR\", \"name\": \"人事\"}");
        Host.storeData("bos_org_biz", "{\"id\": 813102, \"number\": \"P13PAY\", \"name\": \"薪酬\"}");
        Host.storeData("hbss_hrbuca", "{\"id\": 813111, \"number\": \"P13V1\", \"name\": \"人事管理\", \"hrbucafunc\": 813101}");
        Host.storeData("hbss_hrbuca", "{\"id\": 813112, \"number\": \"P13V2\", \"name\": \"薪酬管理\", \"hrbucafunc\": 813102}");
        Host.storeData("hbss_bizfuncapp", "{\"hrbucafunc\": 813101, \"bizapp\": \"P13A1\"}");
        Host.storeData("hbss_bizfuncapp", "{\"hrbucafunc\": 813102, \"bizapp\": \"P13A2\"}");
    }

    private static void sql(String statement) {
        Store.get().execute(statement);
    }

    /** A role holding 查看 of suppliers, whose function 人事 was opened before. */
    private static void role(String roleId, String name) {
        // Writes the role, its HR row with property "1", one supplier permission under P13A1, and
        // a rolebucafunc row marking function 人事 as already opened. Because of that row, only 薪酬
        // counts as newly opened later.
        Host.storeData("perm_role", "{\"id\": " + roleId + ", \"number\": \"R" + roleId + "\", \"name\": \"" + name + "\"}");
        Host.storeData("hbss_role", "{\"id\": " + roleId + ", \"property\": \"1\"}");
        Host.storeData("perm_roleperm", "{\"roleid\": \"" + roleId + "\", \"roleperm\": [{\"bizapp\": \"P13A1\","
            + " \"entity\": \"hbss_supplier\", \"permitem\": \"P13I1\"}]}");
        Host.storeData("hbss_rolebucafunc", "{\"role\": \"" + roleId + "\", \"hrbucafunc\": 813101}");
    }

    /**
     * Returns the entity numbers of all the role's permission details, sorted by the query, so the
     * expected lists do not depend on insert order.
     */
    private static List<String> entities(String roleId) {
        return Store.get().rows("SELECT d.fentitytypeid FROM t_perm_roleperm r JOIN t_perm_rolepermdetial d"
            + " ON d.fid = r.fid WHERE r.froleid = ? ORDER BY 1", roleId).stream()
            .map(row -> String.valueOf(row.get("fentitytypeid"))).collect(Collectors.toList());
    }

    /**
     * Enters modify mode, then expands the cloud and the app so the entity node exists, and
     * selects and adds it. The order matters because each node is loaded by expanding its parent.
     */
    private static void addCostCenters(Host host) {
        host.click("toolbar_function", "baritem_func_modify");
        host.node("0MUWQ6HSY5JA#cloud", "tree_allfunctionperm");
        host.node("P13A2#app", "tree_allfunctionperm");
        host.node("P13E2|hbss_costcenter@P13A2#entity", "tree_allfunctionperm");
        host.click("btn_addnode", null);
    }

    @Test
    void addingAnEntityOfANewFunctionRewritesThePermissionsAndNamesTheFunction() {
        role("813200", "P13角色二");
        Host host = new Host();
        FormView view = openRole(host, "813200");
        // The test expects two function-card rows before any edit.
        assertEquals(2, view.getModel().getEntryRowCount("businessfunentity"));
        addCostCenters(host);
        // Leaving through a menu node while an edit is unsaved is expected to raise an OK confirm
        // instead of switching.
        host.node("R1021", null);
        assertTrue(view.takeMessages().contains("confirm [OK]: 数据已发生改变，请先执行保存或取消操作！"));

        // Saving replaces the stored details with supplier plus cost center. Since 薪酬 is newly
        // opened, a dialog names 薪酬管理, and its OK button jumps to the business-unit range tab
        // (R1030).
        host.click("toolbar_function", "baritem_func_save");
        assertEquals(List.of("hbss_costcenter", "hbss_supplier"), entities("813200"));
        assertTrue(host.show().contains("lbl_content: \"你本次新开通了【薪酬管理】需同步设置业务单元范围，功能权限才可生效。\""));
        host.click("btnok", null);
        String shown = host.show();
        assertTrue(shown.contains("tab datarangenode_tab: bu_tab") && shown.contains("R1030 业务单元范围 <"), shown);

        // saving the same permissions again opens no dialog
        host.click("toolbar_function", "baritem_func_save");
        // With no newly opened function, the second save leaves the role form on top.
        assertEquals(view, host.top());
    }

    @Test
    void removingEveryNodeIsRefusedAndRemovingOneEntityDropsItsPermissions() {
        role("813300", "P13角色三");
        Host host = new Host();
        FormView view = openRole(host, "813300");
        // Expands the assigned tree down to the role's only entity and deletes it. A save of an
        // empty tree is refused and the stored supplier row is kept.
        host.click("toolbar_function", "baritem_func_modify");
        TreeView assigned = view.getControl("tree_funcperm");
        assigned.expand("0MUWQ6HSY5JA#cloud");
        assigned.expand("P13A1#app");
        assigned.treeNodeCheck("P13E1|hbss_supplier@P13A1#entity");
        host.click("btn_delnode", null);
        host.click("toolbar_function", "baritem_func_save");
        assertTrue(view.takeMessages().contains("tip: 还未完成功能权限授权"));
        assertEquals(List.of("hbss_supplier"), entities("813300"));

        // After the refusal, adding cost centers and saving replaces the details, so supplier is
        // dropped.
        addCostCenters(host);
        host.click("toolbar_function", "baritem_func_save");
        assertEquals(List.of("hbss_costcenter"), entities("813300"));
    }

    @Test
    void closingWithUnsavedEditsAsksAndYesReleasesTheRole() {
        role("813400", "P13角色四");
        Host host = new Host();
        FormView view = openRole(host, "813400");
        addCostCenters(host);
        // Closing with unsaved edits asks Yes/No and keeps the form on top until answered. Yes
        // discards the edits, so the stored details stay supplier only, and the new form can enter
        // modify mode without the in-use error.
        view.close();
        assertTrue(view.takeMessages().contains("confirm [YesNo]: 数据已经改变，是否继续退出？"));
        assertEquals(view, host.top());
        host.answer("yes");

        FormView again = openRole(host, "813400");
        host.click("toolbar_function", "baritem_func_modify");
        assertFalse(again.takeMessages().contains("error: 当前数据正在被其他用户编辑，请稍后再试。"));
        assertEquals(List.of("hbss_supplier"), entities("813400"));
    }

    @Test
    void clickingAFunctionCardShowsOnlyTheCloudsOfItsApps() {
        role("813600", "P13角色六");
        // A second roleperm record for 813600 adds a tax-unit permission under the finance app. At
        // first both clouds appear; selecting card row 1 narrows the view tree to the HR cloud.
        Host.storeData("perm_roleperm", "{\"roleid\": \"813600\", \"roleperm\": [{\"bizapp\": \"P13A3\","
            + " \"entity\": \"hbss_taxunit\", \"permitem\": \"P13I1\"}]}");
        Host host = new Host();
        TreeView viewTree = openRole(host, "813600").getControl("tree_funcperm_view");
        assertTrue(viewTree.getNode("P13FI#cloud") != null);
        host.select(List.of("businessfunentity", "1"));
        assertTrue(viewTree.getNode("0MUWQ6HSY5JA#cloud") != null);
        assertEquals(null, viewTree.getNode("P13FI#cloud"));
    }

    @Test
    void aFailedSaveRollsBackAndLeavesNoRows() {
        // Stored without role(), so before the save the role has no permission rows at all; any
        // row found afterwards would come from the failed save.
        Host.storeData("perm_role", "{\"id\": 813700, \"number\": \"R813700\", \"name\": \"P13角色七\"}");
        Host.storeData("hbss_role", "{\"id\": 813700, \"property\": \"1\"}");
        Host host = new Host();
        FormView view = openRole(host, "813700");
        addCostCenters(host);
        // the database refuses the new cost-center detail row, after the role's head row is written
        sql("ALTER TABLE t_perm_rolepermdetial ADD CONSTRAINT p13_refuse CHECK (fentitytypeid <> 'hbss_costcenter') NOCHECK");
        // The constraint is dropped in finally so that later saves are not refused, even if the
        // click throws.
        try {
            host.click("toolbar_function", "baritem_func_save");
        } finally {
            sql("ALTER TABLE t_perm_rolepermdetial DROP CONSTRAINT p13_refuse");
        }
        assertTrue(view.takeMessages().contains("error: 保存失败！"));
        // The head row written before the refusal must be rolled back too.
        assertTrue(Store.get().rows("SELECT fid FROM t_perm_roleperm WHERE froleid = '813700'").isEmpty());
    }

    @Test
    void roleInfoRefusesAnEmptyOrTakenNameAndAsksBeforeDroppingMemberRanges() {
        role("813500", "P13角色五");
        role("813501", "P13角色占用");
        // A member range of 813500; changing the property to "0" must drop it.
        Host.storeData("hbss_rolebu", "{\"role\": \"813500\", \"org\": 813501, \"hrbuca\": 813111, \"permfile\": 813502}");
        Host host = new Host();
        FormView roleForm = openRole(host, "813500");
        host.click("toolbar_modify", "baritem_modify");
        FormView info = host.top();
        // A name already used by role 813501 gives a field tip as soon as it is set.
        host.set("name", "P13角色占用", -1);
        assertTrue(info.takeMessages().contains("field tip name: 角色名称已存在"));
        // An empty name blocks the save, so the info form stays on top.
        host.set("name", "", -1);
        host.click("toolbarap", "bar_save");
        assertEquals(info, host.top());
        assertTrue(info.takeMessages().contains("field tip name: 角色名称不能为空"));

        // The surrounding spaces are expected to be trimmed in the label shown. Switching the
        // property to "0" asks OK/Cancel before the save.
        host.set("name", " P13角色五改 ", -1);
        host.set("property", "0", -1);
        assertTrue(info.takeMessages().contains("confirm [OKCancel]: 修改后角色成员在本角色内自定义的数据范围将失效，确认继续修改？"));
        host.answer("ok");
        host.click("toolbarap", "bar_save");
        assertEquals(roleForm, host.top());
        // After OK and save, the role form shows the new name and the not-customisable text. The
        // property is stored as "0" and the member's range rows are gone.
        assertTrue(host.show().contains("lbl_rolename: \"P13角色五改\"") && host.show().contains("不允许自定义"));
        assertEquals("0", Store.get().rows("SELECT fproperty FROM t_hbss_role WHERE fid = 813500").get(0).get("fproperty"));
        assertTrue(Store.get().rows("SELECT fid FROM t_hbss_rolebu WHERE frole = '813500'").isEmpty());
    }
}
