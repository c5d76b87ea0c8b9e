/*
 * Covers the tiled strategy menu and the org-tree list it opens. Setup adds a disabled org X under
 * D and one strategy each for C, D, E and X. The first test clicks a label and an image and checks
 * which list opens and how. The second picks tree nodes and toggles the include-children and
 * show-disabled checkboxes, comparing the orgs of the listed rows through orgs.
 */
package kd.hr.hbss.formplugin.web.managestrategy;

import static kd.hr.hbss.formplugin.web.managestrategy.StrategyFixture.C;
import static kd.hr.hbss.formplugin.web.managestrategy.StrategyFixture.D;
import static kd.hr.hbss.formplugin.web.managestrategy.StrategyFixture.E;
import static kd.hr.hbss.formplugin.web.managestrategy.StrategyFixture.data;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import host.FormView;
import host.Host;
import host.ListView;
import kd.bos.form.ShowType;

/**
 * Through the stand-in host: the tiled menu (AdminOrgStrategyMenuPlugin) and the org-tree strategy
 * list it opens (ManageStrategyTreeListPlugin with OrgManageStrategyQueryPlugin).
 */
class StrategyMenuTreeTest {
    /** A disabled org under D. */
    private static final long X = 8808450L;

    @BeforeAll
    static void store() {
        StrategyFixture.ensure();
        data("haos_adminorg", "{'id': " + X + ", 'number': 'MS-X', 'name': 'X', 'enable': '0', 'parent': " + D + "}");
        data("haos_adminstruct", "{'id': 8808604, 'adminorg': " + X + ", 'parent': " + D
            + ", 'longnumber': 'MS-G!C!D!X'}");
        long id = 8808781L;
        // Ids 8808781 to 8808784 go to C, D, E and X in that order.
        for (long org : new long[] {C, D, E, X}) {
            data("hbss_orgstrategy", "{'id': " + id++ + ", 'orgteam': " + org + ", 'status': 'C', 'enable': '1'}");
        }
    }

    /**
     * A set, so row order and repeated orgs do not affect the assertions.
     */
    private static Set<Long> orgs(ListView list) {
        return list.getRows().stream().map(row -> row.getLong("orgteam.id")).collect(Collectors.toSet());
    }

    @Test
    void nthLabelOrImageOpensNthNodesListInANewTab() {
        Host host = new Host();
        FormView menu = host.open("hbss_strategymenu", null);
        host.click("orgstrahislabel", null);
        ListView history = (ListView)host.top();
        assertEquals("bos_list", history.getFormId());
        assertEquals("hbss_orgstrahis_querylist", history.getBillFormId());
        // The page id is the menu's page id plus the bill form id, and the list opens as a main
        // new tab.
        assertEquals(menu.getPageId() + "_hbss_orgstrahis_querylist", history.getPageId());
        assertEquals(ShowType.MainNewTabPage, history.getFormShowParameter().getOpenStyle().getShowType());
        history.close();
        // An image opens a list just as a label does, here the org-tree list for employee
        // strategies.
        host.click("empstrategyimage", null);
        assertEquals("hbss_strategyorgtreelist", host.top().getFormId());
        assertEquals("hbss_empstrategy", ((ListView)host.top()).getBillFormId());
    }

    @Test
    void nodeListsItsSubtreeOrOnlyChildrenAndDisabledOnRequest() {
        Host host = new Host();
        host.open("hbss_strategymenu", null);
        host.click("orgstrategylabel", null);
        ListView list = (ListView)host.top();
        // C with children included lists C, D and E; X under D is left out because it is disabled.
        host.node(String.valueOf(C), null);
        assertEquals(Set.of(C, D, E), orgs(list));
        // Without children only C and its direct child D remain, not E two levels down.
        host.set("chkincludechild", false, -1);
        assertEquals(Set.of(C, D), orgs(list));

        host.node(String.valueOf(D), null);
        host.set("chkincludechild", true, -1);
        assertEquals(Set.of(D, E), orgs(list));
        // X shows up only once show-disabled is ticked.
        host.set("chkshowdisable", true, -1);
        assertEquals(Set.of(D, E, X), orgs(list));
    }
}
