/*
 * Tests reporting relations through Main, which takes text commands such as data, open, child
 * open, child list, set, op and close, and prints to the stream it is given. data() seeds company
 * 8300401 with department 8300402, and two work roles each bound both ways to a position. It also
 * adds position 8300423, which has no work role. panel() opens a position, its related panel, the
 * relation list filtered by that position, and a new relation on top; tests read the new
 * relation's reference fields through id().
 */
package kd.hr.hbss.formplugin.web.reportrel;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import host.FormView;
import host.ListView;
import host.Main;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;

/**
 * Through the host: reporting relations listed and created in a position's related panel.
 */
class ReportRelationTest {

    @BeforeAll
    static void data() {
        Main main = new Main(System.out);
        main.execute("data haos_adminorg {\"id\": 8300401, \"number\": \"RR-CO\"}");
        main.execute("data haos_adminorg {\"id\": 8300402, \"number\": \"RR-DEPT\", \"company\": 8300401}");
        main.execute("data hbss_workroles {\"id\": 8300411, \"number\": \"RR-R1\", \"adminorg\": 8300402, \"position\": 8300421}");
        main.execute("data hbss_workroles {\"id\": 8300412, \"number\": \"RR-R2\", \"adminorg\": 8300402, \"position\": 8300422}");
        main.execute("data hbss_position {\"id\": 8300421, \"number\": \"RR-P1\", \"workrole\": 8300411}");
        main.execute("data hbss_position {\"id\": 8300422, \"number\": \"RR-P2\", \"workrole\": 8300412}");
        // 8300421 exists in both hbss_position and haos_position, so the panel and the role lookup
        // meet. 8300423 exists only in haos_position, which leaves it without a role.
        main.execute("data haos_position {\"id\": 8300421, \"number\": \"RR-P1\"}");
        main.execute("data haos_position {\"id\": 8300423, \"number\": \"RR-P3\"}");
    }

    /** The relation list in the related panel of a position, and a new relation opened from it. */
    private static Main panel(String positionId) {
        Main main = new Main(System.out);
        main.execute("open haos_position " + positionId);
        main.execute("child open haos_positionrelateinfo");
        main.execute("child list hbss_reportingrelation {\"currentObjectPKId\": \"" + positionId + "\"}");
        main.execute("child open hbss_reportingrelation");
        return main;
    }

    private static Object id(IDataModel model, String field) {
        DynamicObject value = (DynamicObject)model.getValue(field);
        // An empty reference field gives null instead of throwing.
        return value == null ? null : value.getPkValue();
    }

    @Test
    void newRelationFromPositionPanelTakesThePositionsRoleAndChecksTheDates() {
        Main main = panel("8300421");
        FormView view = main.host().top();
        IDataModel model = view.getModel();
        // All four values come from position 8300421: its work role 8300411, that role's org
        // 8300402, and the company 8300401 that org belongs to.
        assertEquals(8300411L, id(model, "role"));
        assertEquals(8300401L, id(model, "company"));
        assertEquals(8300402L, id(model, "adminorg"));
        assertEquals(8300421L, id(model, "position"));
        assertTrue(main.host().show().contains("disabled: role"));
        // Choosing parent role 8300412 fills the parent position 8300422 and that org's company
        // 8300401.
        main.execute("set parent 8300412");
        assertEquals(8300422L, id(model, "parentposition"));
        assertEquals(8300401L, id(model, "parentcompany"));

        main.execute("set enabledate 2026-05-01");
        // A disable date one day before the enable date fails the save with an error; one day
        // after passes, and the saved relation has createtype "0".
        main.execute("set disabledate 2026-04-30");
        assertFalse(view.invokeOperation("save").isSuccess());
        assertTrue(view.takeMessages().contains("error: 失效日期必须晚于生效日期"));
        main.execute("set disabledate 2026-05-02");
        assertTrue(view.invokeOperation("save").isSuccess());
        assertEquals("0", model.getValue("createtype"));

        main.execute("close");
        // After the form is closed and the list refreshed, every listed relation still belongs to
        // position 8300421.
        main.execute("op refresh");
        List<Object> positions = ((ListView)main.host().top()).getRows().stream()
            .map(row -> row.getDynamicObject("position").getPkValue()).distinct().toList();
        assertEquals(List.of(8300421L), positions);
    }

    @Test
    void parentRoleOfAVirtualTeamAndADisableDateAloneAreTaken() {
        Main main = panel("8300421");
        // Role 8300413 has a virtual team but no org, so as a parent it fills parentvirtualteam
        // and leaves parentcompany empty.
        main.execute("data hbss_workroles {\"id\": 8300413, \"number\": \"RR-VT\", \"virtualteam\": 8300431}");
        FormView view = main.host().top();
        main.execute("set parent 8300413");
        assertEquals(8300431L, id(view.getModel(), "parentvirtualteam"));
        assertEquals(null, id(view.getModel(), "parentcompany"));
        // Only a disable date is set, with no enable date, and the save still succeeds.
        main.execute("set disabledate 2026-05-02");
        assertTrue(view.invokeOperation("save").isSuccess());
    }

    @Test
    void positionWithoutRoleWarnsAndOrgPanelListsByAdminOrg() {
        Main main = panel("8300423");
        // Position 8300423 has no work role, so the role field stays empty and an error reports
        // this.
        assertEquals(null, main.host().top().getModel().getValue("role"));
        assertTrue(main.host().show().contains("error: 该岗位不存在工作角色！"));

        main.execute("data hbss_reportingrelation {\"role\": 8300412, \"adminorg\": 8300402}");
        main.execute("open haos_adminorg 8300402");
        main.execute("child list hbss_reportingrelation {\"currentObjectPKId\": \"8300402\"}");
        ListView list = (ListView)main.host().top();
        // Opened from an admin org, the list is filtered on adminorg instead of position.
        assertEquals("[adminorg = 8300402]", list.getFilters().toString());
        assertFalse(list.getRows().isEmpty());
    }
}
