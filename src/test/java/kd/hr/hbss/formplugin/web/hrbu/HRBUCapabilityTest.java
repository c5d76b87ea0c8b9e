/*
 * Covers the business-unit capability records through the host. The tests check the list's
 * sync-strategy column, its disable action and its dybutton link into a capability's view tree,
 * then the capability form's panels, pickers and preset lock, and finally the view tree's toolbar,
 * which depends on the strategy. The @BeforeAll records form a chain in which 95100 is above 95101
 * and 95101 is above 95102. Within it, 95101 follows its parent (syncstrategy 0) and the other two
 * are customised (1), while the preset 95103 stands outside the chain. Enable states are read from
 * t_bos_org_viewschema.
 */
package kd.hr.hbss.formplugin.web.hrbu;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import host.FormView;
import host.Host;
import host.Store;
import kd.bos.form.FormShowParameter;

/**
 * Through the stand-in host: the capability list (HRBUCAListEdit with HRBUCAListDataProvider),
 * the capability form (HRBUCAEdit) and the tree list of a capability's view (HRBUViewQueryTreeList).
 */
class HRBUCapabilityTest {

    @BeforeAll
    static void data() {
        Host.storeData("bos_org_biz", "{\"id\": 95001, \"number\": \"B95A\", \"name\": \"Func A\"}");
        Host.storeData("bos_org_biz", "{\"id\": 95002, \"number\": \"B95B\", \"name\": \"Func B\"}");
        Host.storeData("bos_org_biz", "{\"id\": 95003, \"number\": \"B95C\", \"name\": \"Func C\"}");
        Host.storeData("hbss_hrbuca", "{\"id\": 95100, \"number\": \"B95TOP\", \"name\": \"Top\", \"syncstrategy\": \"1\","
            + " \"hrbucafunc\": 95001}");
        Host.storeData("hbss_hrbuca", "{\"id\": 95101, \"number\": \"B95SYNC\", \"name\": \"Follower\", \"syncstrategy\": \"0\","
            + " \"parent\": 95100, \"finalparent\": 95100, \"hrbucafunc\": 95002}");
        Host.storeData("hbss_hrbuca", "{\"id\": 95102, \"number\": \"B95OWN\", \"name\": \"Own\", \"syncstrategy\": \"1\","
            + " \"parent\": 95101, \"finalparent\": 95100, \"hrbucafunc\": 95003}");
        Host.storeData("hbss_hrbuca", "{\"id\": 95103, \"number\": \"B95PRE\", \"name\": \"Preset\", \"syncstrategy\": \"1\","
            + " \"issyspreset\": true}");
    }

    /**
     * Reads fenable of the t_bos_org_viewschema row looked up by the capability's id; it fails if
     * no such row exists.
     */
    private static String enable(long id) {
        return String.valueOf(Store.get().rows("SELECT fenable FROM t_bos_org_viewschema WHERE fid = ?", id).get(0)
            .get("fenable"));
    }

    @Test
    void listShowsStrategiesRefusesPresetAndLinksToTheViewList() {
        Host host = new Host();
        FormView list = host.list("hbss_hrbuca");
        String shown = host.show();
        // The strategy column for 95101 includes its parent's name, Top, while the customised
        // 95102 shows a different label.
        assertTrue(shown.contains("95101: number=B95SYNC name=Follower syncstrategy=与Top保持一致"));
        assertTrue(shown.contains("95102: number=B95OWN name=Own syncstrategy=自定义"));
        assertTrue(shown.contains("dybutton="));
        // with no row focused, the detail link opens nothing
        list.invokeOperation("donothing");
        assertSame(list, host.top());

        // With the preset 95103 in the selection, dodisable only shows a tip and disables nothing,
        // not even 95102. Selected alone, 95102 is disabled.
        host.select(List.of("95102", "95103"));
        list.invokeOperation("dodisable");
        assertTrue(list.takeMessages().contains("tip: [Preset]为系统预制数据，不允许禁用/启动"));
        assertEquals("1", enable(95102));
        host.select(List.of("95102"));
        list.invokeOperation("dodisable");
        assertEquals("0", enable(95102));

        // dybutton opens the template tree list for that capability, passing its id as HRBUCAId
        // and its name as the caption.
        host.click("dybutton", "95101");
        FormShowParameter opened = host.top().getFormShowParameter();
        assertEquals("bos_templatetreelist", opened.getFormId());
        assertEquals(95101L, ((Number)opened.getCustomParam("HRBUCAId")).longValue());
        assertEquals("Follower", opened.getCaption());
    }

    @Test
    void editShowsPanelLocksPresetAndFiltersPickers() {
        Host host = new Host();
        host.list("hbss_hrbuca");
        // Editing the follower 95101 shows the update and cancel buttons and the extension panel.
        // Its function picker offers 95002 but neither 95001 nor 95003, the functions held by
        // 95100 and 95102.
        host.top().showForm(bill(95101L));
        assertTrue(host.show().contains("visible: btnupdate, btncancel, hrbuextcapanel"));
        host.f7("hrbucafunc", -1);
        String picker = host.show();
        assertTrue(picker.contains("95002: number=B95B"));
        assertFalse(picker.contains("95001:") || picker.contains("95003:"));
        host.top().close();
        // Switching it to customised hides the extension panel along with the close and save
        // buttons.
        host.set("syncstrategy", "1", -1);
        assertTrue(host.show().contains("hidden: btnclose, btnsave, hrbuextcapanel"));
        host.top().close();

        // the parent picker of the top capability leaves out itself and every capability below it
        host.top().showForm(bill(95100L));
        host.f7("parent", -1);
        String parents = host.show();
        assertFalse(parents.contains("95101:") || parents.contains("95102:") || parents.contains("95100:"));
        assertTrue(parents.contains("95103:"));
        // Two closes are needed: the first shuts the picker and the second the bill, which brings
        // the list back to the top.
        host.top().close();
        host.top().close();

        // The preset capability opens with its number, name, function, strategy and parent fields
        // disabled.
        host.top().showForm(bill(95103L));
        assertTrue(host.show().contains("disabled: number, name, hrbucafunc, sync, customize, parent"));
    }

    private static kd.bos.bill.BillShowParameter bill(long id) {
        kd.bos.bill.BillShowParameter bill = new kd.bos.bill.BillShowParameter();
        bill.setFormId("hbss_hrbuca");
        bill.setPkId(id);
        bill.setStatus(kd.bos.bill.OperationStatus.EDIT);
        return bill;
    }

    @Test
    void viewTreeHidesMaintenanceForAFollowingCapability() {
        Host host = new Host();
        host.list("hbss_hrbuca");
        // The follower's view tree hides new, delete, enable and disable, while the customised top
        // capability's tree shows them.
        host.click("dybutton", "95101");
        assertTrue(host.show().contains("hidden: new, dodelete, doenable, dodisable"));
        host.top().close();
        host.click("dybutton", "95100");
        assertTrue(host.show().contains("visible: new, dodelete, doenable, dodisable"));

        // the view has no root organisation, so nothing can be brought in
        Host.storeData("bos_org", "{\"id\": 95500, \"number\": \"B95ORG\", \"name\": \"Org\", \"fishr\": true}");
        // dobatchsave opens an org picker, and returning org 95500 ends in the import error
        // message.
        host.click("toolbarap", "dobatchsave");
        host.returnData(List.of("95500"));
        assertTrue(host.show().contains("error: 引入失败！"));
    }
}
