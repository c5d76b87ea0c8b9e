/*
 * Drives the business-unit tree of view 11, the org extension form and a capability view's member
 * form through the host. The @BeforeAll data lays out view 11 as Group over East and South, with
 * East over Shanghai and Nanjing. It also copies Group, East and Shanghai into capability 96100's
 * view, and gives user 1 the query item on both tree entities. Hangzhou, 96500, is stored without
 * a structure row so that it can be imported. The tests read t_bos_org_structure directly to see
 * what removing, importing and saving did to view 11, and several of them change these shared
 * rows.
 */
package kd.hr.hbss.formplugin.web.hrbu;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import host.FormView;
import host.Host;
import host.Store;
import kd.bos.context.RequestContext;

/**
 * Through the stand-in host: the business-unit tree of view 11 (HRBUQueryTreeList), the
 * extension form of an org (HRBUExtEdit) and the member form of a capability's view (HRBUViewExtEdit).
 */
class HRBUTreeTest {

    @BeforeAll
    static void data() {
        Host.storeData("bos_org_viewschema", "{\"id\": 11, \"number\": \"11\", \"name\": \"HRBU\"}");
        Host.storeData("bos_org", "{\"id\": 100000, \"number\": \"G\", \"name\": \"Group\", \"fishr\": true}");
        Host.storeData("bos_org", "{\"id\": 96200, \"number\": \"96E\", \"name\": \"East\", \"fishr\": true}");
        Host.storeData("bos_org", "{\"id\": 96300, \"number\": \"96SH\", \"name\": \"Shanghai\", \"fishr\": true,"
            + " \"fcomment\": \"c\"}");
        Host.storeData("bos_org", "{\"id\": 96400, \"number\": \"96S\", \"name\": \"South\", \"fishr\": true}");
        Host.storeData("bos_org", "{\"id\": 96500, \"number\": \"96HZ\", \"name\": \"Hangzhou\", \"fishr\": true}");
        structure(96001, 100000, 0, 11, "G");
        structure(96002, 96200, 100000, 11, "G!96E");
        structure(96003, 96300, 96200, 11, "G!96E!96SH");
        structure(96004, 96400, 100000, 11, "G!96S");
        Host.storeData("bos_org", "{\"id\": 96600, \"number\": \"96NJ\", \"name\": \"Nanjing\", \"fishr\": true}");
        structure(96006, 96600, 96200, 11, "G!96E!96NJ");
        Host.storeData("hbss_hrbuca", "{\"id\": 96100, \"number\": \"B96V\", \"name\": \"View\", \"syncstrategy\": \"1\"}");
        structure(96101, 100000, 0, 96100, "G");
        structure(96102, 96200, 100000, 96100, "G!96E");
        structure(96103, 96300, 96200, 96100, "G!96E!96SH");
        Host.storeData("perm_userrole", "{\"user\": 1, \"role\": \"HRBU96\"}");
        Host.storeData("perm_roleperm", "{\"roleid\": \"HRBU96\", \"roleperm\": ["
            + "{\"bizapp\": \"XYRL3+A8Z+Z\", \"entity\": \"hbss_hrbuquery\", \"permitem\": \"4715a0df000000ac\"},"
            + "{\"bizapp\": \"XYRL3+A8Z+Z\", \"entity\": \"hbss_hrbuviewquery\", \"permitem\": \"4715a0df000000ac\"}]}");
    }

    /**
     * Stores one bos_org_structure row that places org under parent in view. longNumber chains the
     * org numbers from the root, joined by '!', and parent 0 marks a root.
     */
    private static void structure(long id, long org, long parent, long view, String longNumber) {
        Host.storeData("bos_org_structure", "{\"id\": " + id + ", \"org\": " + org + ", \"parent\": " + parent
            + ", \"view\": " + view + ", \"longnumber\": \"" + longNumber + "\"}");
    }

    /**
     * Returns the parent ids of an org's structure rows in view 11; an empty list means the org is
     * not in the view.
     */
    private static List<Map<String, Object>> inView11(long org) {
        return Store.get().rows("SELECT fparentid FROM t_bos_org_structure WHERE forgid = ? AND fviewid = 11", org);
    }

    @Test
    void nodeListsSubtreeDeleteAsksThenRemovesAndImportBringsOrgsIn() {
        Host host = new Host();
        FormView list = host.open("hbss_hrbuquery", null);
        // Selecting East's node lists the rows of East and Shanghai but not South's 96004, and the
        // list shows each org's id and name.
        host.node("96200", null);
        String subtree = host.show();
        assertTrue(subtree.contains("96002:") && subtree.contains("96003:"));
        assertFalse(subtree.contains("96004:"));
        assertTrue(subtree.contains("96300 Shanghai"));

        // dodelete with nothing selected only shows a tip. With 96004 selected it asks first, and
        // the row stays until the answer yes removes it.
        list.invokeOperation("dodelete");
        assertTrue(list.takeMessages().contains("tip: 请选择要执行的数据"));
        host.node("100000", null);
        host.select(List.of("96004"));
        host.click("toolbarap", "dodelete");
        assertEquals(1, inView11(96400).size());
        host.answer("yes");
        assertTrue(host.show().contains("success: 移除成功！"));
        assertTrue(inView11(96400).isEmpty());

        // The import picker leaves out orgs already in view 11, such as East, and importing
        // Hangzhou puts it under the root 100000.
        host.click("toolbarap", "dobatchsave");
        assertFalse(host.show().contains("96200:"));
        host.returnData(List.of("96500"));
        assertTrue(host.show().contains("success: 引入成功！"));
        assertEquals(100000L, ((Number)inView11(96500).get(0).get("fparentid")).longValue());
    }

    @Test
    void nodeOfAnOrgPlacedElsewhereInAnotherViewListsItsView11Subtree() {
        // West sits under East in view 96100 but under Group in view 11. Its node must list its
        // view 11 rows, 96082 and 96083, whatever its placement in the other view.
        Host.storeData("bos_org", "{\"id\": 96800, \"number\": \"96W\", \"name\": \"West\", \"fishr\": true}");
        Host.storeData("bos_org", "{\"id\": 96900, \"number\": \"96CD\", \"name\": \"Chengdu\", \"fishr\": true}");
        structure(96081, 96800, 96200, 96100, "G!96E!96W");
        structure(96082, 96800, 100000, 11, "G!96W");
        structure(96083, 96900, 96800, 11, "G!96W!96CD");
        Host host = new Host();
        host.open("hbss_hrbuquery", null);
        host.node("96800", null);
        String subtree = host.show();
        assertTrue(subtree.contains("96082:") && subtree.contains("96083:"), subtree);
    }

    @Test
    void extensionShowsParentAndCommentLocksRootAndNeedsPermissionToEdit() {
        Host host = new Host();
        host.open("hbss_hrbuquery", null);
        // Clicking an org name opens hbss_hrbuext in EDIT, showing East as the parent and the
        // bos_org fcomment as the description.
        host.click("org.name", "96003");
        String ext = host.show();
        assertTrue(ext.contains("[hbss_hrbuext] EDIT"));
        assertTrue(ext.contains("editparent = #96200(East)"));
        assertTrue(ext.contains("description = c"));
        host.top().close();

        // The root row 96001 opens with its parent, name, number and simple-name fields disabled.
        host.click("org.name", "96001");
        assertTrue(host.show().contains("disabled: editparent, editname, editnumber, editsipmlename"));
        host.top().close();

        // User 96 holds no role, so the same form opens in VIEW with only the view panel and the
        // close button. The finally block restores user 1 for the other tests, which rely on its
        // permission.
        RequestContext.get().setUserId("96");
        try {
            host.click("org.name", "96003");
            String viewOnly = host.show();
            assertTrue(viewOnly.contains("[hbss_hrbuext] VIEW"));
            assertTrue(viewOnly.contains("visible: viewpanelap, btnclose"));
        } finally {
            RequestContext.get().setUserId("1");
        }
    }

    @Test
    void savingTheExtensionMovesTheOrgUnderItsNewParentInView11() {
        Host host = new Host();
        host.open("hbss_hrbuquery", null);
        // Moving Nanjing under South and saving rewrites its view 11 row, giving parent 96400 and
        // the long number G!96S!96NJ built from the new parent's chain.
        host.click("org.name", "96006");
        host.set("editparent", 96400L, -1);
        assertTrue(host.top().invokeOperation("save").isSuccess());
        Map<String, Object> row = Store.get().rows(
            "SELECT fparentid, flongnumber FROM t_bos_org_structure WHERE forgid = 96600 AND fviewid = 11").get(0);
        assertEquals(List.of(96400L, "G!96S!96NJ"), List.of(((Number)row.get("fparentid")).longValue(),
            row.get("flongnumber")));
    }

    @Test
    void memberParentPickerOffersTheViewsOrgsButItsOwn() {
        Host host = new Host();
        host.list("hbss_hrbuca");
        // From capability 96100's view tree, a member row opens the member form naming Shanghai,
        // with cancel and update buttons visible. Its parent picker lists East but not Shanghai
        // itself.
        host.click("dybutton", "96100");
        host.node("96200", null);
        host.click("org.name", "96103");
        String member = host.show();
        assertTrue(member.contains("editname = #96300(Shanghai)"));
        assertTrue(member.contains("visible: btncanel, btnupdate"));
        host.f7("editparent", -1);
        String picker = host.show();
        assertTrue(picker.contains("96200:"));
        assertFalse(picker.contains("96300:"));
    }
}
