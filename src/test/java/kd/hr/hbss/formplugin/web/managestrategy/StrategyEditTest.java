/*
 * Exercises editing an org strategy form over the shared fixture tree G > C > D > E, adding a
 * strategy for C with one F1 row and an empty one for G. storeD rewrites D's strategy before use,
 * so every test starts from the same two rows. Changing the header default opens a confirm dialog:
 * OK refills the rows that follow the header from the parent org, and cancel restores the old
 * values. strategyTypesOffered opens a strategy and reads the F7 filter on defstrategytype to
 * check which strategy types an org may pick, depending on where it sits in the tree.
 */
package kd.hr.hbss.formplugin.web.managestrategy;

import static kd.hr.hbss.formplugin.web.managestrategy.StrategyFixture.BF1;
import static kd.hr.hbss.formplugin.web.managestrategy.StrategyFixture.BF2;
import static kd.hr.hbss.formplugin.web.managestrategy.StrategyFixture.C;
import static kd.hr.hbss.formplugin.web.managestrategy.StrategyFixture.D;
import static kd.hr.hbss.formplugin.web.managestrategy.StrategyFixture.G;
import static kd.hr.hbss.formplugin.web.managestrategy.StrategyFixture.S_ALL_0;
import static kd.hr.hbss.formplugin.web.managestrategy.StrategyFixture.S_ALL_3;
import static kd.hr.hbss.formplugin.web.managestrategy.StrategyFixture.S_F1_0;
import static kd.hr.hbss.formplugin.web.managestrategy.StrategyFixture.S_F1_3;
import static kd.hr.hbss.formplugin.web.managestrategy.StrategyFixture.S_F2_3;
import static kd.hr.hbss.formplugin.web.managestrategy.StrategyFixture.data;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import host.FormView;
import host.Host;
import host.ListView;
import host.Store;
import kd.bos.dataentity.entity.DynamicObject;

/**
 * Through the stand-in host: maintaining an org strategy (AdminOrgManageStrategyEdit, ChangeHeaderSelectPlugin,
 * ManageStrategyServiceHelper, StrategyServiceHelper).
 */
class StrategyEditTest {
    /**
     * C's strategy is what D inherits once D's default switches to S_ALL_0.
     */
    private static final long PARENT_STRATEGY = 8808720L;
    private static final long STRATEGY = 8808721L;

    @BeforeAll
    static void store() {
        StrategyFixture.ensure();
        // Its F1 row follows the header ("0") with the F1 company strategy and C as org.
        data("hbss_orgstrategy", "{'id': " + PARENT_STRATEGY + ", 'orgteam': " + C + ", 'defstrategytype': " + S_ALL_3
            + ", 'inheritedorg': " + C + ", 'status': 'C', 'enable': '1', 'entryentity': [" + row(BF1, S_F1_3, C, C, "0")
            + "]}");
        // G's strategy has no rows and is used only to read the types offered to a root org.
        data("hbss_orgstrategy", "{'id': 8808722, 'orgteam': " + G + ", 'status': 'C', 'enable': '1'}");
    }

    /**
     * The same org goes into both entryhrbu and entryinheritedorg, so a stored row starts with its
     * business unit equal to its inherited org.
     */
    private static String row(long field, long strategy, long org, long team, String type) {
        return "{'bussinessfield': " + field + ", 'entrydefstrategy': " + strategy + ", 'entryhrbu': " + org
            + ", 'entryinheritedorg': " + org + ", 'entryorgteam': " + team + ", 'strategyentrytype': '" + type + "'}";
    }

    /** D's strategy: company by default; F1 follows the header ("0"), F2 is its own ("1"). */
    private static FormView openD(Host host) {
        // Restores D's rows first so edits saved by another test do not carry over. Draining the
        // opening messages lets later assertions see only their own.
        storeD();
        FormView view = host.open("hbss_orgstrategy", STRATEGY);
        view.takeMessages();
        return view;
    }

    private static void storeD() {
        data("hbss_orgstrategy", "{'id': " + STRATEGY + ", 'orgteam': " + D + ", 'defstrategytype': " + S_ALL_3
            + ", 'inheritedorg': " + D + ", 'status': 'C', 'enable': '1', 'entryentity': [" + row(BF1, S_F1_3, D, D, "0")
            + ", " + row(BF2, S_F2_3, D, D, "1") + "]}");
    }

    /**
     * Looks a row up by business field, because form row order need not follow stored order.
     * Returns -1 when no row has the field.
     */
    private static int rowOf(FormView view, long field) {
        List<DynamicObject> rows = view.getModel().getEntryEntity("entryentity");
        for (int i = 0; i < rows.size(); i++) {
            if (rows.get(i).getLong("bussinessfield.id") == field) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Row -1 targets the header field. The filter text is cut at "strategytype in" so the check
     * covers the type list and its order.
     */
    private static String strategyTypesOffered(Host host, long strategyId) {
        host.open("hbss_orgstrategy", strategyId);
        host.f7("defstrategytype", -1);
        String filter = ((ListView)host.top()).getFilters().toString();
        return filter.substring(filter.indexOf("strategytype in"));
    }

    @Test
    void headerChangeRefillsFollowingRowsAndRowStrategyThreeTakesTheOrg() {
        Host host = new Host();
        storeD();
        // D, the business unit under C, is offered the longest list of the three orgs tested.
        assertTrue(strategyTypesOffered(host, STRATEGY).startsWith("strategytype in [3, 7, 0, 5, 1, 2, 4]"));

        FormView view = openD(host);
        // Saving an unchanged strategy is cancelled with a tip, so nothing is written.
        view.invokeOperation("save");
        assertEquals(List.of("tip: 无数据变更，无需保存", "cancelled: save"), view.takeMessages());

        // Setting the header opens hbss_changeheaderselect instead of applying at once; btnok
        // applies the change.
        host.set("defstrategytype", S_ALL_0, -1);
        assertEquals("hbss_changeheaderselect", host.top().getFormId());
        host.click("btnok", null);
        // After OK the F1 row, which followed the header, takes S_F1_0 with C as business unit and
        // source org, and the header inherits from C. F2, set on its own, keeps S_F2_3.
        int f1 = rowOf(view, BF1);
        int f2 = rowOf(view, BF2);
        assertEquals(C, view.getModel().getDataEntity().getLong("inheritedorg.id"));
        DynamicObject following = view.getModel().getEntryRowEntity("entryentity", f1);
        assertEquals(S_F1_0, following.getLong("entrydefstrategy.id"));
        assertEquals(C, following.getLong("entryhrbu.id"));
        assertEquals(C, following.getLong("entrysourceorg.id"));
        assertEquals(S_F2_3, view.getModel().getEntryRowEntity("entryentity", f2).getLong("entrydefstrategy.id"));

        // Setting the row by hand turns it into its own row (type "1"), takes D itself as
        // inherited org and clears the business unit.
        host.set("entrydefstrategy", S_F1_3, f1);
        assertEquals(D, following.getLong("entryinheritedorg.id"));
        assertNull(following.get("entryhrbu"));
        assertEquals("1", following.getString("strategyentrytype"));
        // The save succeeds and persists the new header default S_ALL_0.
        view.invokeOperation("save");
        assertTrue(view.takeMessages().contains("success: save ok"));
        assertEquals(S_ALL_0, Store.get().loadById("hbss_orgstrategy", STRATEGY).getLong("defstrategytype.id"));
    }

    @Test
    void cancelledHeaderChangeRestoresTheOldDefault() {
        Host host = new Host();
        FormView view = openD(host);
        host.set("defstrategytype", S_ALL_0, -1);
        // Cancel closes the dialog and rolls back both the header and the F1 row that would have
        // followed it.
        host.click("btncancel", null);
        assertEquals(host.top(), view);
        assertEquals(S_ALL_3, view.getModel().getDataEntity().getLong("defstrategytype.id"));
        assertEquals(S_F1_3, view.getModel().getEntryRowEntity("entryentity", rowOf(view, BF1))
            .getLong("entrydefstrategy.id"));
    }

    @Test
    void strategyTypesFollowTheOrgsPlaceInTheTree() {
        Host host = new Host();
        // Each step down adds types: root G gets four, C five, and D, from the first test, seven.
        assertTrue(strategyTypesOffered(host, 8808722L).startsWith("strategytype in [3, 7, 0, 5]"), "group: no parent");
        assertTrue(strategyTypesOffered(host, PARENT_STRATEGY).startsWith("strategytype in [3, 7, 0, 5, 1]"),
            "company: group above, not itself a unit");
    }
}
