/*
 * Drives the permission-file form through the host over a small admin-org tree that is seeded
 * once, and checks the model, the tree state and the stored entry rows. The first test covers
 * several cases: refusing a user who already has a file, the disabled-org label, adding checked
 * nodes without duplicates, and the save and reopen. The second test checks how search moves the
 * focus across matching nodes and which tips it shows at the end.
 */
package kd.hr.hbss.formplugin.web.perm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import host.FormView;
import host.Host;
import host.Store;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.control.TreeView;
import kd.hr.hbss.formplugin.web.TestRecords;

/**
 * Through the stand-in host: the permission file of a user's admin-org range, hbss_permfiles with PermFilesEdit.
 */
class PermFilesTest {

    @BeforeAll
    static void data() {
        // User 916002 gets an existing file below, so picking him must be refused; 916001 has none
        // and is the one the first test keeps.
        Host.storeData("bos_user", "{\"id\": 916001, \"number\": \"P7U1\", \"name\": \"P7张三\"}");
        Host.storeData("bos_user", "{\"id\": 916002, \"number\": \"P7U2\", \"name\": \"P7李四\"}");
        TestRecords.store(TestRecords.ROOT_ADMIN_ORG);
        // Parent 100000 holds 华南 (916101) and 华北 (916102), and 华南 holds 广州 (916103) and 深圳
        // (916104). Only 深圳 is stored with enable "0", and the first test expects it to be
        // labelled as disabled. Search for "P7华" matches 华南 and then 华北, in that order.
        org(916101, "P7华南", 100000, "1");
        org(916102, "P7华北", 100000, "1");
        org(916103, "P7广州", 916101, "1");
        org(916104, "P7深圳", 916101, "0");
        // This existing file for 916002, covering 华北, is what makes the form reject 916002 as a
        // new file's user.
        Host.storeData("hbss_permfiles", "{\"user\": 916002, \"adminorgentry\": [{\"adminorg\": 916102}]}");
    }

    /**
     * Writes both the org record and its structure record, so the tree can place the node under
     * its parent. For example, org(916103, "P7广州", 916101, "1") gives number N916103, long number
     * L916103 and sort code 916103.
     */
    private static void org(long id, String name, long parent, String enable) {
        Host.storeData("haos_adminorg", "{\"id\": " + id + ", \"number\": \"N" + id + "\", \"name\": \"" + name
            + "\", \"enable\": \"" + enable + "\", \"parent\": " + parent + "}");
        Host.storeData("haos_adminstruct", "{\"adminorg\": " + id + ", \"parent\": " + parent + ", \"longnumber\": \"L"
            + id + "\", \"sortcode\": \"" + id + "\"}");
    }

    @Test
    void checkedNodesBecomeRowsOnceAndAUserWithAFileIsRefused() {
        Host host = new Host();
        FormView view = host.open("hbss_permfiles", null);
        // The test expects the form to clear the value back to null and post the duplicate-file
        // error instead of keeping 916002.
        host.set("user", 916002L, -1);
        assertNull(view.getModel().getValue("user"));
        assertTrue(view.takeMessages().contains("error: 该用户已有对应的权限档案，不可新增！"));

        host.set("user", 916001L, -1);
        // Expanding 华南 loads its children, which is when 深圳 appears with the disabled suffix.
        host.node("916101", null);
        assertTrue(host.show().contains("P7深圳(已禁用)"));
        host.check("916103", null);
        host.check("916102", null);
        // Ticking checkfield before adding is why both stored rows carry FCONTAINSSUB=1.
        host.set("checkfield", true, -1);
        host.click("btn_add", null);
        // Checking 华北 again and adding once more must not add a second row, so the count stays 2.
        // Each add also clears the checked nodes.
        host.check("916102", null);
        host.click("btn_add", null);
        assertEquals(2, view.getModel().getEntryRowCount("adminorgentry"));
        assertTrue(((TreeView)view.getControl("treeview")).getTreeState().getCheckedNodeIds().isEmpty());

        // Rows are read back ordered by fseq, so the expected order 916103 then 916102 is the
        // order the nodes were checked. The result is upper-cased so that the column-name case
        // does not matter.
        host.click("tbmain", "bar_save");
        Object id = view.getModel().getDataEntity().getPkValue();
        List<java.util.Map<String, Object>> rows = Store.get().rows(
            "SELECT fadminorgid, fcontainssub FROM t_hbss_permfiles_adminorgentry WHERE fid = ? ORDER BY fseq", id);
        assertEquals("[{FADMINORGID=916103, FCONTAINSSUB=1}, {FADMINORGID=916102, FCONTAINSSUB=1}]",
            rows.toString().toUpperCase());
        host.top().close();

        // Reopening by the saved primary key: the row must carry a real entry id, and the user
        // field must be disabled on an existing file.
        FormView again = host.open("hbss_permfiles", id);
        DynamicObject row = again.getModel().getEntryRowEntity("adminorgentry", 0);
        assertEquals(916103L, row.getLong("adminorg.id"));
        assertTrue(row.getLong("entryid") > 0);
        assertTrue(host.show().contains("disabled: user"));
    }

    @Test
    void searchStepsThroughTheMatchesThenWraps() {
        Host host = new Host();
        FormView view = host.open("hbss_permfiles", null);
        TreeView tree = view.getControl("treeview");
        // Each search with the same term steps to the next match and checks it: the first lands on
        // 916101 and the second on 916102. A third search runs past the last match and gives the
        // finished tip, while a term with no match gives the not-found tip.
        host.search("P7华", null);
        assertEquals("916101", tree.getTreeState().getFocusNodeId());
        host.search("P7华", null);
        assertEquals("916102", tree.getTreeState().getFocusNodeId());
        assertEquals(List.of("916102"), tree.getTreeState().getCheckedNodeIds());
        host.search("P7华", null);
        assertTrue(view.takeMessages().contains("tip: 已完成搜索"));
        host.search("P7none", null);
        assertTrue(view.takeMessages().contains("tip: 已完成搜索,没有找到搜索项"));
    }
}
