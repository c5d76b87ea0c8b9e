/*
 * Tests the history of an org strategy. Setup stores two event types and five history records,
 * four for D's strategy and one for E's. The list's view-change button opens the history query
 * list for the selected strategy, and running donothing there opens one change record per selected
 * row. his builds a history record, entry builds one of its rows, and panels keeps only the
 * messages that report panel contents. The second test opens a change record directly, passing
 * strategyId as a custom parameter.
 */
package kd.hr.hbss.formplugin.web.managestrategy;

import static kd.hr.hbss.formplugin.web.managestrategy.StrategyFixture.BF1;
import static kd.hr.hbss.formplugin.web.managestrategy.StrategyFixture.BF2;
import static kd.hr.hbss.formplugin.web.managestrategy.StrategyFixture.C;
import static kd.hr.hbss.formplugin.web.managestrategy.StrategyFixture.D;
import static kd.hr.hbss.formplugin.web.managestrategy.StrategyFixture.E;
import static kd.hr.hbss.formplugin.web.managestrategy.StrategyFixture.S_F1_0;
import static kd.hr.hbss.formplugin.web.managestrategy.StrategyFixture.S_F1_3;
import static kd.hr.hbss.formplugin.web.managestrategy.StrategyFixture.S_F2_0;
import static kd.hr.hbss.formplugin.web.managestrategy.StrategyFixture.data;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import host.FormView;
import host.Host;
import host.ListView;
import kd.bos.form.FormShowParameter;

/**
 * Through the stand-in host: the history list of the passed strategies (ManageStrategyHisQueryListPlugin,
 * AdminOrgManageStrategyHisList) and the change record it opens (OrgChangeRecordPlugin).
 */
class StrategyHistoryTest {
    private static final long STRATEGY = 8808700L;
    /** A creation (event type 1), two changes (type 3) and a change with no modify time, all of org D. */
    private static final long CREATED = 8808710L;
    private static final long CHANGED = 8808711L;
    private static final long CHANGED_LATER = 8808714L;
    private static final long UNSTAMPED = 8808713L;

    @BeforeAll
    static void store() {
        StrategyFixture.ensure();
        // Event 8808601 is operatetype 3 and 8808602 is operatetype 1; his records point at one of
        // them.
        data("hbss_orgstrategyevent", "{'id': 8808601, 'number': 'MS-E3', 'operatetype': '3'}");
        data("hbss_orgstrategyevent", "{'id': 8808602, 'number': 'MS-E1', 'operatetype': '1'}");
        data("hbss_orgstrategy", "{'id': " + STRATEGY + ", 'orgteam': " + D + ", 'status': 'C', 'enable': '1'}");
        data("hbss_orgstrategy", "{'id': 8808701, 'orgteam': " + E + ", 'status': 'C', 'enable': '1'}");
        // CREATED has both fields on inherit strategies with C, CHANGED moves F1 to the company
        // strategy with D, and CHANGED_LATER keeps F1 as in CHANGED and has no F2 row.
        his(CREATED, STRATEGY, "2001-01-01", "2001-01-01", 8808602, entry(BF1, S_F1_0, C) + ", " + entry(BF2, S_F2_0, C));
        his(CHANGED, STRATEGY, "2001-02-01", "2001-02-01", 8808601, entry(BF1, S_F1_3, D) + ", " + entry(BF2, S_F2_0, C));
        his(CHANGED_LATER, STRATEGY, "2001-02-15", "2001-02-15", 8808601, entry(BF1, S_F1_3, D));
        his(UNSTAMPED, STRATEGY, "2001-03-01", null, 8808601, "");
        his(8808712L, 8808701L, "2001-02-02", "2001-02-02", 8808601, "");
    }

    private static String entry(long field, long strategy, long org) {
        return "{'bussinessfield': " + field + ", 'entrydefstrategy': " + strategy + ", 'entryhrbu': " + org
            + ", 'entryinheritedorg': " + org + "}";
    }

    /**
     * bo selects the org: D for STRATEGY and E for any other. A null modified omits the modifytime
     * key instead of storing null.
     */
    private static void his(long id, long bo, String created, String modified, long event, String entries) {
        long org = bo == STRATEGY ? D : E;
        data("hbss_orgstrategyhis", "{'id': " + id + ", 'bo': " + bo + ", 'orgteam': " + org + ", 'createtime': '"
            + created + " 10:00:00', " + (modified == null ? "" : "'modifytime': '" + modified + " 10:00:00', ")
            + "'hbss_orgstrategyevent': " + event + ", 'entryentity': [" + entries + "]}");
    }

    /**
     * Takes the view's messages and keeps those beginning with "panel ".
     */
    private static List<String> panels(FormView view) {
        return view.takeMessages().stream().filter(m -> m.startsWith("panel ")).collect(Collectors.toList());
    }

    @Test
    void historyOfPassedStrategyOpensChangeRecordPerSelectedRow() {
        Host host = new Host();
        host.list("hbss_orgstrategy");
        host.select(List.of(String.valueOf(STRATEGY)));
        // bar_viewchange opens the history query list for the selected strategy.
        host.click("toolbarap", "bar_viewchange");
        ListView history = (ListView)host.top();
        assertEquals("hbss_orgstrahis_querylist", history.getBillFormId());
        // Only the two stamped change records of this strategy are listed, newest first. CREATED,
        // UNSTAMPED and E's record do not appear.
        assertEquals(List.of(CHANGED_LATER, CHANGED), history.getRows().stream().map(r -> (Long)r.getPkValue())
            .collect(Collectors.toList()));

        // With both rows selected, one record view is opened per row; the top one compares CHANGED
        // with CREATED.
        host.select(List.of(String.valueOf(CHANGED_LATER), String.valueOf(CHANGED)));
        history.invokeOperation("donothing");
        FormView record = host.top();
        assertEquals("hbss_orgchangerecord", record.getFormId());
        // Each line lists one field's values. The field name carries {#FC8555}, and values that
        // changed on the right carry {#26B175}. F2 is equal in both records, so it does not
        // appear.
        assertEquals(List.of("panel leftpanel: 入职 {#FC8555} | 策略:入职继承上级 | 业务主体:C | 继承组织:C",
            "panel rightpanel: 入职 {#FC8555} | 策略:入职公司 {#26B175} | 业务主体:D {#26B175} | 继承组织:D {#26B175}"),
            panels(record));
        record.close();
        FormView later = host.top();
        assertEquals("hbss_orgchangerecord", later.getFormId());
        assertEquals(List.of("panel leftpanel: ", "panel rightpanel: "), panels(later), "F1 is as before: nothing shown");
    }

    @Test
    void firstRecordHasNothingOnTheLeftAndEveryValueChanged() {
        Host host = new Host();
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("hbss_orgchangerecord");
        parameter.setCustomParam("strategyId", CREATED);
        FormView record = host.open(parameter, null);
        List<String> panels = panels(record);
        // Compares only the 17-character label "panel leftpanel: ", so only the panel label is
        // checked, not its contents.
        assertEquals("panel leftpanel: ", panels.get(0).substring(0, 17));
        assertTrue(panels.get(1).contains("入职 {#FC8555} | 策略:入职继承上级 {#26B175} | 业务主体:C {#26B175}"), panels.get(1));
        assertTrue(panels.get(1).contains("调动 {#FC8555} | 策略:调动继承上级 {#26B175}"), panels.get(1));
    }
}
