/*
 * Opens the org and employee strategy summaries for group G and runs the migration button of the
 * upgrade list. Setup stores an org strategy for G with three rows and an employee strategy with
 * one, and every row uses G as business unit, inherited org and team. summary opens a form with
 * currentObjectPKId set to G. rows flattens its strategyentry rows into
 * field/strategy/business-unit text.
 */
package kd.hr.hbss.formplugin.web.managestrategy;

import static kd.hr.hbss.formplugin.web.managestrategy.StrategyFixture.BF1;
import static kd.hr.hbss.formplugin.web.managestrategy.StrategyFixture.BF2;
import static kd.hr.hbss.formplugin.web.managestrategy.StrategyFixture.BF_ALL;
import static kd.hr.hbss.formplugin.web.managestrategy.StrategyFixture.G;
import static kd.hr.hbss.formplugin.web.managestrategy.StrategyFixture.S_ALL_3;
import static kd.hr.hbss.formplugin.web.managestrategy.StrategyFixture.S_F1_4;
import static kd.hr.hbss.formplugin.web.managestrategy.StrategyFixture.S_F2_3;
import static kd.hr.hbss.formplugin.web.managestrategy.StrategyFixture.data;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import host.FormView;
import host.Host;
import host.Store;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;

/**
 * Through the stand-in host: the read-only strategy summaries (OrgStategyRpPlugin, EmpStrategyRpPlugin)
 * and the migration button of the upgrade list (ManageStrategyUpgradeListPlugin, ManageStrategyHisUpgradeHelper).
 */
class StrategySummaryUpgradeTest {
    private static final long STRATEGY = 8808740L;

    @BeforeAll
    static void store() {
        StrategyFixture.ensure();
        data("hbss_orgstrategy", "{'id': " + STRATEGY + ", 'orgteam': " + G + ", 'status': 'C', 'enable': '1', "
            + "'entryentity': [" + row(BF1, S_F1_4) + ", " + row(BF2, S_F2_3) + ", " + row(BF_ALL, S_ALL_3) + "]}");
        data("hbss_empstrategy", "{'id': 8808741, 'orgteam': " + G + ", 'status': 'C', 'enable': '1', "
            + "'entryentity': [" + row(BF2, S_F2_3) + "]}");
    }

    private static String row(long field, long strategy) {
        return "{'bussinessfield': " + field + ", 'entrydefstrategy': " + strategy + ", 'entryhrbu': " + G
            + ", 'entryinheritedorg': " + G + ", 'entryorgteam': " + G + "}";
    }

    private static FormView summary(Host host, String form) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(form);
        // The org id goes in as a string, not a long.
        parameter.setCustomParam("currentObjectPKId", String.valueOf(G));
        return host.open(parameter, null);
    }

    private static List<String> rows(FormView view) {
        List<String> rows = new ArrayList<>();
        for (DynamicObject row : view.getModel().getEntryEntity("strategyentry")) {
            rows.add(row.getString("bussinessfield") + "/" + row.getString("strategy") + "/" + row.getString("hrbu"));
        }
        return rows;
    }

    @Test
    void summaryListsTheOrgsEntriesByBusinessType() {
        Host host = new Host();
        // The field column shows the business type name, and rows come grouped by type: the two
        // MS-BT1 rows, then the MS-BT2 row.
        assertEquals(List.of("人事/调动公司/G", "人事/公司/G", "薪酬/入职自身/G"), rows(summary(host, "hbss_orgstrategyrp")));
        FormView emp = summary(host, "hbss_empstrategyrp");
        assertEquals(List.of("人事/调动公司/G"), rows(emp));
        // Row 0 of empcollection holds the all-employees text.
        assertEquals("全部员工", emp.getModel().getValue("empcollection", 0));
    }

    @Test
    void upgradeWritesOneHistoryRecordPerStrategyOnce() {
        Host host = new Host();
        host.open("hbss_strategyupgradelist", null);
        // Clicking twice checks that migration runs once: the second click adds no history for a
        // strategy already migrated.
        host.click("toolbarap", "btn_upgrade");
        host.click("toolbarap", "btn_upgrade");
        List<java.util.Map<String, Object>> his = Store.get().rows(
            "SELECT fid, forgteamid, fdefstrategytypeid FROM t_hbss_orgstrategyhis WHERE fboid = ?", STRATEGY);
        // One org history record with G as team that copies all three rows, plus one employee
        // history record.
        assertEquals(1, his.size());
        assertEquals(G, his.get(0).get("forgteamid"));
        assertEquals(3, Store.get().rows("SELECT fentryid FROM t_hbss_orgstrategyhis_entryentity WHERE fid = ?",
            his.get(0).get("fid")).size());
        assertEquals(1, Store.get().rows("SELECT fid FROM t_hbss_empstrategyhis WHERE fboid = 8808741").size());
    }
}
