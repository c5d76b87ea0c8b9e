/*
 * Checks the row toolbar of the org strategy form on custom strategy rows of org E. Before each
 * test the same strategy is rewritten with three rows, so disables and deletes do not carry into
 * the next test. Batch buttons open a bos_operationresult view whose title counts the total,
 * successes and failures, and refused rows stay as they were. enableOf reads a row's entryenable
 * by business field and returns null once the row is gone.
 */
package kd.hr.hbss.formplugin.web.managestrategy;

import static kd.hr.hbss.formplugin.web.managestrategy.StrategyFixture.BF1;
import static kd.hr.hbss.formplugin.web.managestrategy.StrategyFixture.BF2;
import static kd.hr.hbss.formplugin.web.managestrategy.StrategyFixture.BF_ALL;
import static kd.hr.hbss.formplugin.web.managestrategy.StrategyFixture.E;
import static kd.hr.hbss.formplugin.web.managestrategy.StrategyFixture.S_F1_0;
import static kd.hr.hbss.formplugin.web.managestrategy.StrategyFixture.S_F1_4;
import static kd.hr.hbss.formplugin.web.managestrategy.StrategyFixture.S_F2_0;
import static kd.hr.hbss.formplugin.web.managestrategy.StrategyFixture.data;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import host.FormView;
import host.Host;
import host.Store;
import kd.bos.dataentity.entity.DynamicObject;

/**
 * Through the stand-in host: adding, enabling, disabling and deleting custom strategy rows
 * (ManageStrategyEntryEditPlugin on the org strategy form).
 */
class StrategyEntryTest {
    private static final long STRATEGY = 8808730L;

    /** Rows: F1 waiting ("2", custom), F2 enabled custom ("1", type 1), all fields enabled default (type 0). */
    @BeforeEach
    void store() {
        // ensure writes the shared fixture only once per JVM, while the strategy below is
        // rewritten before every test.
        StrategyFixture.ensure();
        data("hbss_orgstrategy", "{'id': " + STRATEGY + ", 'orgteam': " + E + ", 'status': 'C', 'enable': '1', "
            + "'entryentity': [" + row(BF1, "1", "2") + ", " + row(BF2, "1", "1") + ", " + row(BF_ALL, "0", "1") + "]}");
    }

    /**
     * type becomes strategyentrytype and enable becomes entryenable. No strategy is set on these
     * rows, since these tests never read one.
     */
    private static String row(long field, String type, String enable) {
        return "{'bussinessfield': " + field + ", 'entryorgteam': " + E + ", 'strategyentrytype': '" + type
            + "', 'entryenable': '" + enable + "'}";
    }

    /**
     * Looks rows up by field, not by index, because a delete shifts the indices.
     */
    private static String enableOf(FormView view, long field) {
        for (DynamicObject row : view.getModel().getEntryEntity("entryentity")) {
            if (row.getLong("bussinessfield.id") == field) {
                return row.getString("entryenable");
            }
        }
        return null;
    }

    @Test
    void disablingThreeRowsDisablesOnlyTheEnabledCustomOne() {
        Host host = new Host();
        FormView view = host.open("hbss_orgstrategy", STRATEGY);
        host.select(List.of("0", "1", "2"));
        // Only F2, enabled and custom, can be disabled. The waiting F1 row and the default
        // all-fields row fail, giving 3 in total, 1 done and 2 failed.
        host.click("advcontoolbarap", "entrydisable");
        FormView result = host.top();
        assertEquals("bos_operationresult", result.getFormId());
        assertEquals("共3张单据，禁用成功1张，失败2张", result.getModel().getValue("title"));
        assertTrue(result.getModel().getValue("errormsg").toString().contains("仅能禁用已启用的数据！<br/>"));
        // F2 drops to "0" while F1 keeps its waiting "2", showing that a refused row is left
        // untouched.
        assertEquals("0", enableOf(view, BF2));
        assertEquals("2", enableOf(view, BF1));
    }

    @Test
    void nothingSelectedIsRefusedAndDeleteKeepsRowsNotWaiting() {
        Host host = new Host();
        FormView view = host.open("hbss_orgstrategy", STRATEGY);
        // With no row selected the enable button only posts a tip and opens no result view.
        host.click("advcontoolbarap", "enablebtn");
        assertEquals(List.of("tip: 请先选择一条数据！"), view.takeMessages());

        // a refused row is left unselected, so the delete takes nothing
        host.select(List.of("1"));
        // Row 1 is not waiting, so the delete fails and all three rows remain.
        host.click("advcontoolbarap", "deleteentry");
        assertEquals("共1张单据，删除成功0张，失败1张", host.top().getModel().getValue("title"));
        assertEquals(3, view.getModel().getEntryRowCount("entryentity"));
        // Closing the result view puts the strategy form back on top for the next select.
        host.top().close();

        host.select(List.of("0", "1", "2"));
        // Of all three rows only the waiting F1 row ("2") is deleted, leaving two rows and no F1.
        host.click("advcontoolbarap", "deleteentry");
        assertEquals("共3张单据，删除成功1张，失败2张", host.top().getModel().getValue("title"));
        assertEquals(2, view.getModel().getEntryRowCount("entryentity"));
        assertEquals(null, enableOf(view, BF1));
    }

    @Test
    void deletingAWaitingRowIsSaved() {
        // Org F under E has its own strategy, so this save leaves the shared STRATEGY record
        // unchanged.
        long org = 8808460L;
        data("haos_adminorg", "{'id': " + org + ", 'number': 'MS-F', 'name': 'F', 'adminorgtype': 8808040, 'parent': "
            + E + "}");
        data("hbss_orgstrategy", "{'id': 8808732, 'orgteam': " + org + ", 'status': 'C', 'enable': '1', 'entryentity': ["
            + "{'bussinessfield': " + BF1 + ", 'entryorgteam': " + org + ", 'strategyentrytype': '1', 'entryenable': '2'}, "
            + "{'bussinessfield': " + BF2 + ", 'entryorgteam': " + org + ", 'strategyentrytype': '1', 'entryenable': '1'}]}");
        Host host = new Host();
        FormView view = host.open("hbss_orgstrategy", 8808732L);
        // rows are sorted by business type: the waiting F1 row is row 1
        host.select(List.of("1"));
        host.click("advcontoolbarap", "deleteentry");
        // The save must succeed, and the messages serve as the failure text. Afterwards only the
        // enabled F2 row is stored for this strategy.
        assertTrue(view.invokeOperation("save").isSuccess(), view.takeMessages().toString());
        assertEquals(1, Store.get().rows("SELECT fentryid FROM t_hbss_orgstrentry WHERE fid = 8808732").size());
    }

    @Test
    void newRowIsFilledAfterTheOperationAndStoredBesideTheOthers() {
        // A fresh strategy next to STRATEGY, holding two default rows that already have
        // strategies.
        long id = STRATEGY + 1;
        data("hbss_orgstrategy", "{'id': " + id + ", 'orgteam': " + E + ", 'status': 'C', 'enable': '1', 'entryentity': ["
            + "{'bussinessfield': " + BF1 + ", 'entrydefstrategy': " + S_F1_0 + ", 'entryorgteam': " + E + "}, "
            + "{'bussinessfield': " + BF2 + ", 'entrydefstrategy': " + S_F2_0 + ", 'entryorgteam': " + E + "}]}");
        Host host = new Host();
        host.open("hbss_orgstrategy", id);
        // newentry appends row 2; host.show renders the form as text so the checks below can read
        // it.
        host.click("advcontoolbarap", "newentry");
        String shown = host.show();
        // The old rows stay default and enabled. The new row gets org E, no effective date, type
        // "1" and waiting "2", and the show output lists row 2 for its strategy, business unit and
        // inherited-org columns.
        assertTrue(shown.contains("strategyentrytype=0 entryenable=1\n    1:"), shown);
        assertTrue(shown.contains("entryorgteam=#" + E + "(E) entryeffdt=null strategyentrytype=1 entryenable=2\n"), shown);
        assertTrue(shown.contains("strategyentrytype#2, entrydefstrategy#2, entryhrbu#2, entryinheritedorg#2"), shown);

        // A second F1 row, custom, is stored after the two default rows in fseq order.
        host.set("bussinessfield", BF1, 2);
        host.set("entrydefstrategy", S_F1_4, 2);
        host.top().invokeOperation("save");
        assertEquals(List.of("success: save ok"), host.top().takeMessages());
        assertEquals("[{fbussinessfieldid=" + BF1 + ", fstrategyentrytype=0, fenable=1}, {fbussinessfieldid=" + BF2
            + ", fstrategyentrytype=0, fenable=1}, {fbussinessfieldid=" + BF1 + ", fstrategyentrytype=1, fenable=2}]",
            Store.get().rows("SELECT fbussinessfieldid, fstrategyentrytype, fenable FROM t_hbss_orgstrentry WHERE fid = ? "
                + "ORDER BY fseq", id).toString());
    }
}
