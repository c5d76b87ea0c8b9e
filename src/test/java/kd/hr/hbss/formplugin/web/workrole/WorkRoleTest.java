/*
 * Runs the work-role forms end to end through the host's text commands (open, node, select, click,
 * op, set, f7, answer, data, sql, list) against one fixed set of records, then checks the top
 * view's rows, model values, show parameters and messages. The records are stored once for the
 * whole class. Some tests add their own rows with "data" or change one with "sql" before they
 * reopen a view. Stored rows are read back through relation() to see what an operation saved, not
 * what a view shows.
 */
package kd.hr.hbss.formplugin.web.workrole;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import host.FormView;
import host.ListView;
import host.Main;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.list.ListShowParameter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbss.formplugin.web.TestRecords;

/**
 * Through the host: work roles by org, the work-role form, role members and the relation views.
 */
class WorkRoleTest {
    /**
     * One record per line: the entity name, then its JSON. W10HD (10100200) has the child W10SH
     * (10100300), and W10HN (10100400) is its sibling under 100000. Roles 502, 503 and 504 are
     * main charge roles of type 1010. Role 505 is disabled, 506 is a charge role that is not main,
     * and 507 has type 10100902. Relations 601 and 602 are enabled, while 603 is in state "2". The
     * two hbss_empquerylist rows are what the member picker selects: 721 is person 701 and 723 is
     * person 703.
     */
    private static final String DATA = """
        haos_adminorg {"id": 10100200, "number": "W10HD", "name": "W10华东", "enable": "1", "parent": 100000}
        haos_adminorg {"id": 10100300, "number": "W10SH", "name": "W10上海", "enable": "1", "parent": 10100200}
        haos_adminorg {"id": 10100400, "number": "W10HN", "name": "W10华南", "enable": "1", "parent": 100000}
        haos_adminstruct {"id": 10100201, "adminorg": 10100200, "parent": 100000, "longnumber": "G!W10HD", "isleaf": false}
        haos_adminstruct {"id": 10100301, "adminorg": 10100300, "parent": 10100200, "longnumber": "G!W10HD!SH", "isleaf": true}
        haos_adminstruct {"id": 10100401, "adminorg": 10100400, "parent": 100000, "longnumber": "G!W10HN", "isleaf": true}
        hbss_roletype {"id": 1010, "number": "1010", "name": "负责人"}
        hbss_roletype {"id": 10100902, "number": "W10T", "name": "岗位角色"}
        hbss_reportingtype {"id": 1010, "number": "1010", "name": "行政类"}
        hbp_numberrule {"id": 10100901, "number": "ROLES", "entity": "hbss_workroles", "prefix": "W10R", "length": 3}
        hbss_workroles {"id": 10100502, "number": "W10R001", "name": "W10华东负责人", "adminorg": 10100200, "mainpeoincharge": true, "enable": "1", "roletype": 1010}
        hbss_workroles {"id": 10100503, "number": "W10R002", "name": "W10上海负责人", "adminorg": 10100300, "mainpeoincharge": true, "enable": "1", "roletype": 1010}
        hbss_workroles {"id": 10100504, "number": "W10R003", "name": "W10华南负责人", "adminorg": 10100400, "mainpeoincharge": true, "enable": "1", "roletype": 1010}
        hbss_workroles {"id": 10100505, "number": "W10R004", "name": "W10旧角色", "adminorg": 10100200, "enable": "0"}
        hbss_workroles {"id": 10100506, "number": "W10R005", "name": "W10华东副总", "adminorg": 10100200, "enable": "1", "roletype": 1010}
        hbss_workroles {"id": 10100507, "number": "W10R006", "name": "W10华东出纳", "adminorg": 10100200, "enable": "1", "roletype": 10100902}
        hbss_reportingrelation {"id": 10100601, "role": 10100502, "parent": 10100504, "adminorg": 10100200, "parentadmin": 10100400, "reportingtype": 1010, "enable": "1"}
        hbss_reportingrelation {"id": 10100602, "role": 10100506, "parent": 10100502, "adminorg": 10100200, "parentadmin": 10100200, "reportingtype": 1010, "enable": "1"}
        hbss_reportingrelation {"id": 10100603, "role": 10100503, "parent": 10100502, "adminorg": 10100300, "parentadmin": 10100200, "reportingtype": 1010, "enable": "2"}
        hers_person {"id": 10100701, "number": "W10P1", "name": "W10张三"}
        hers_person {"id": 10100702, "number": "W10P2", "name": "W10李四"}
        hers_person {"id": 10100703, "number": "W10P3", "name": "W10王五"}
        hers_depemp {"id": 10100711, "person": 10100701}
        hers_depemp {"id": 10100712, "person": 10100702}
        hers_depemp {"id": 10100713, "person": 10100703}
        hbss_empquerylist {"id": 10100721, "person": 10100701, "depemp": 10100711, "adminorg": 10100200, "businessstatus": "1", "status": "1"}
        hbss_empquerylist {"id": 10100723, "person": 10100703, "depemp": 10100713, "adminorg": 10100200, "businessstatus": "1", "status": "1"}
        hbss_personrolerelhis {"id": 10100801, "role": 10100506, "person": 10100703, "depemp": 10100713, "iseffective": true, "index": 1, "enddate": "2999-12-31"}
        hbss_personrolerelhis {"id": 10100802, "role": 10100506, "person": 10100702, "depemp": 10100712, "iseffective": true, "index": 2, "enddate": "2999-12-31"}
        hbss_personrolerelhis {"id": 10100803, "role": 10100502, "person": 10100702, "depemp": 10100712, "iseffective": true, "index": 1, "enddate": "2999-12-31"}
        hbss_personrolerelhis {"id": 10100804, "role": 10100507, "person": 10100701, "depemp": 10100711, "iseffective": true, "index": 1}
        """;

    @BeforeAll
    static void data() {
        // The root org record goes in before DATA, whose orgs and structs name 100000 as their
        // parent.
        TestRecords.store(TestRecords.ROOT_ADMIN_ORG);
        TestRecords.store(DATA);
    }

    /**
     * Reference fields come back as DynamicObject, so this gives their primary key. Anything else,
     * including null, gives null, so a missing reference compares equal to null.
     */
    private static Object id(Object value) {
        return value instanceof DynamicObject ? ((DynamicObject)value).getPkValue() : null;
    }

    private static DynamicObject relation(long id) {
        // Reads the stored row through the service helper, not through a view, so the test sees
        // what an operation actually saved.
        return new HRBaseServiceHelper("hbss_personrolerelhis").queryOne(id);
    }

    @Test
    void nodeClickListsTheSubtreesRolesAndTheLinkOpensItsMembers() {
        Main main = new Main(System.out);
        main.execute("open hbss_workrolestreelist");
        // Clicking org 10100200 should list the roles of its whole subtree.
        main.execute("node 10100200");
        ListView list = (ListView)main.host().top();
        Set<Object> orgs = list.getRows().stream().map(r -> id(r.get("adminorg"))).collect(Collectors.toSet());
        // Both 10100200 and its child 10100300 appear. 10100400, a sibling under the root, must
        // not.
        assertEquals(Set.of(10100200L, 10100300L), orgs);
        main.execute("select 10100503");
        main.execute("click toolbarap bar_personlist");
        ListView members = (ListView)main.host().top();
        assertEquals("hbss_personrolerellist", members.getBillFormId());
        assertEquals("W10上海负责人-员工", members.getFormShowParameter().getCaption());
        // The cast makes assertEquals compare as Objects, so the custom parameter must be a Long
        // 10100503; an Integer would fail.
        assertEquals((Object)10100503L, members.getFormShowParameter().getCustomParam("roleId"));
    }

    @Test
    void newRoleTakesTheRuleNumberAndTheMainChargeRoleAsParent() {
        Main main = new Main(System.out);
        main.execute("open hbss_workrolestreelist");
        main.execute("node 10100200");
        // With org 10100200 selected in the tree, the new role starts under that org.
        main.execute("click toolbarap bar_new");
        FormView role = main.host().top();
        assertEquals("hbss_workroleslist", role.getFormId());
        // The number comes from rule ROLES: prefix W10R plus 3 digits, for example W10R007.
        assertTrue(((String)role.getModel().getValue("number")).matches("W10R\\d{3}"));
        // The default parent role is 502, the main charge role of the selected org 10100200.
        assertEquals(10100502L, id(role.getModel().getValue("parentrole")));
        assertEquals(10100200L, id(role.getModel().getValue("parentorg")));

        // A main person in charge reports to the main role of the parent org; under the root there is none.
        main.execute("set mainpeoincharge true");
        // 10100300's struct has parent 10100200, so the main charge role of that parent, 502,
        // becomes the parent role.
        main.execute("set adminorg 10100300");
        assertEquals(10100502L, id(role.getModel().getValue("parentrole")));
        // 100000 has no parent org, so there is no main role above it and parentrole is cleared.
        main.execute("set adminorg 100000");
        assertNull(role.getModel().getValue("parentrole"));
        // Only a charge-type role may be main person in charge.
        main.execute("set roletype 10100902");
        // Type 10100902 is not the charge type 1010, so mainpeoincharge is reset to exactly
        // Boolean.FALSE.
        assertEquals(Boolean.FALSE, role.getModel().getValue("mainpeoincharge"));
    }

    @Test
    void editLoadsParentsFromTheRelationAndExcludesItselfFromParentPicker() {
        Main main = new Main(System.out);
        main.execute("open hbss_workroles 10100503");
        FormView role = main.host().top();
        // No enabled relation: the one in state "2" gives the parents.
        assertEquals(10100502L, id(role.getModel().getValue("parentrole")));
        assertEquals(10100200L, id(role.getModel().getValue("parentorg")));
        // Filling the parent fields while loading must not mark the form as changed.
        assertFalse(role.getModel().getDataChanged());
        main.execute("f7 parentrole");
        ListShowParameter picker = (ListShowParameter)main.host().top().getFormShowParameter();
        // The check is textual, on the picker's QFilter list rendered as a string; it keeps the
        // role from being picked as its own parent.
        assertTrue(picker.getListFilterParameter().getQFilters().toString().contains("id != 10100503"));
    }

    @Test
    void membersAreAddedOnlyToEnabledRolesAndAConflictMovesThePerson() {
        Main main = new Main(System.out);
        // The role list is opened for org 10100200 through currentObjectPKId.
        main.execute("list hbss_workroles {\"currentObjectPKId\": \"10100200\"}");
        // Role 505 has enable "0".
        main.execute("select 10100505");
        // "op donothing" opens the member list of the selected role, and addnew is then run on
        // that list.
        main.execute("op donothing");
        main.execute("op addnew");
        // The error says a work role that is not enabled cannot take members.
        assertTrue(main.host().top().takeMessages().contains("error: 非启用中的工作角色不能添加人员"));
        main.execute("close");

        // Role 502 is enabled, so addnew now opens the employee picker.
        main.execute("select 10100502");
        main.execute("op donothing");
        main.execute("op addnew");
        // Rows 721 and 723 are persons 701 and 703.
        main.execute("select 10100721 10100723");
        main.execute("click btnok");
        FormView members = main.host().top();
        List<String> messages = members.takeMessages();
        // Person 703 already holds role 506 through relation 801, so the host asks with a Yes/No
        // confirm before moving them.
        assertTrue(messages.stream().anyMatch(m -> m.startsWith("confirm [YesNo]: 人员【W10王五】在角色【W10华东副总】")));
        main.execute("answer yes");
        // Answering yes ends the old relation 801.
        assertFalse(relation(10100801L).getBoolean("iseffective"));
        Set<Object> people = ((ListView)members).getRows().stream().filter(r -> r.getBoolean("iseffective"))
            .map(r -> id(r.get("person"))).collect(Collectors.toSet());
        // containsAll, not equals, because person 702 already holds 502 through relation 803.
        assertTrue(people.containsAll(Set.of(10100701L, 10100703L)));
    }

    @Test
    void removalNeedsAnotherAdminRelationAndSkipsIneffectiveRows() {
        Main main = new Main(System.out);
        // Person 704 gets two effective relations: 806 in role 502 and 807 in role 507.
        main.execute("data hers_person {\"id\": 10100704, \"number\": \"W10P4\", \"name\": \"W10赵六\"}");
        main.execute("data hbss_personrolerelhis {\"id\": 10100806, \"role\": 10100502, \"person\": 10100704, \"depemp\": 10100714, \"iseffective\": true}");
        main.execute("data hbss_personrolerelhis {\"id\": 10100807, \"role\": 10100507, \"person\": 10100704, \"depemp\": 10100714, \"iseffective\": true}");
        main.execute("list hbss_workroles");
        main.execute("select 10100502");
        main.execute("op donothing");
        FormView members = main.host().top();
        // the member list's own columns: an end date at the system's last day is shown blank
        assertTrue(main.host().show().contains("10100803: person.name=W10李四 role.name=W10华东负责人 depemp=10100712"
            + " startdate=null enddate= iseffective=true"));
        // W10赵六 keeps no other administrative relation (W10华东出纳 has none); W10李四 keeps W10华东副总.
        main.execute("select 10100806 10100803");
        // The rows are checked one by one: 806 is refused, while 803 is still ended in the same
        // operation.
        main.execute("op delete");
        // Role 507 has no hbss_reportingrelation, so ending 806 would leave person 704 with no
        // administrative reporting relation.
        assertTrue(members.takeMessages().contains("error: 失效后人员 W10赵六 将不存在行政类的汇报关系，不允许失效！"));
        assertTrue(relation(10100806L).getBoolean("iseffective"));
        // Person 702 keeps role 506, which reports through relation 602 of type 1010.
        assertFalse(relation(10100803L).getBoolean("iseffective"));
        main.execute("select 10100803");
        main.execute("op delete");
        // Row 803 is already ineffective, so a second delete is refused.
        assertTrue(members.takeMessages().contains("error: 所选数据已为失效状态，不能进行失效！"));
    }

    @Test
    void relationViewsShowChargeRolesOfTheOrgAndParentNames() {
        Main main = new Main(System.out);
        // These are the charge-role rows of org 10100200.
        main.execute("open hbss_personrolerel {\"currentObjectPKId\": \"10100200\"}");
        ListView charge = (ListView)main.host().top();
        List<Object> roles = charge.getRows().stream().map(r -> id(r.get("role"))).collect(Collectors.toList());
        // Role 507 has type 10100902, not the charge type, so it is left out.
        assertFalse(roles.contains(10100507L));
        assertTrue(roles.contains(10100506L));
        // The main charge role 502 is the first row.
        assertEquals(10100502L, roles.get(0));

        // The view is opened for person 702.
        main.execute("open hbss_personrolerelview {\"currentObjectPKId\": \"10100702\"}");
        String shown = main.host().show();
        // Relation 602 supplies the parent names: parent role 502 (W10华东负责人) and parent org
        // 10100200 (W10华东). The shown text is passed as the failure message.
        assertTrue(shown.contains("10100802: role.name=W10华东副总 parentname=W10华东负责人 parentadminname=W10华东"), shown);
        // Relation 802's end date is the system's last day, so the row ends with an empty enddate.
        assertTrue(shown.contains("enddate=\n"), shown);
    }

    @Test
    void parentNamesOfADisabledRelationAreNoLongerShown() {
        Main main = new Main(System.out);
        main.execute("data hbss_workroles {\"id\": 10100508, \"number\": \"W10R007\", \"name\": \"W10华东会计\", \"adminorg\": 10100200, \"enable\": \"1\"}");
        // Relation 604 is enabled and links the new role 508 to parent role 502.
        main.execute("data hbss_reportingrelation {\"id\": 10100604, \"role\": 10100508, \"parent\": 10100502, \"adminorg\": 10100200, \"parentadmin\": 10100200, \"reportingtype\": 1010, \"enable\": \"1\"}");
        main.execute("data hbss_personrolerelhis {\"id\": 10100808, \"role\": 10100508, \"person\": 10100705, \"depemp\": 10100715, \"iseffective\": true}");
        main.execute("open hbss_personrolerelview {\"currentObjectPKId\": \"10100705\"}");
        assertTrue(main.host().show().contains("parentname=W10华东负责人 parentadminname=W10华东"));
        // The relation is disabled directly in its table, bypassing any form operation.
        main.execute("sql update t_hbss_reportingrelation set fenable = '0' where fid = 10100604");
        // The view is reopened so the parent names are read again after the change.
        main.execute("open hbss_personrolerelview {\"currentObjectPKId\": \"10100705\"}");
        // Once relation 604 is disabled, its parent names show as null.
        assertTrue(main.host().show().contains("parentname=null parentadminname=null"));
    }

    @Test
    void personListWithNoRowOpensNothing() {
        Main main = new Main(System.out);
        main.execute("open hbss_workrolestreelist");
        // No tree row is selected, so bar_personlist opens no view.
        main.execute("click toolbarap bar_personlist");
        main.execute("list hbss_workroles {\"currentObjectPKId\": \"10100400\"}");
        // No role row is selected in this list either.
        main.execute("click personlist");
        // The top view is still the role list, so clicking personlist opened nothing over it.
        assertEquals("hbss_workroles", ((ListView)main.host().top()).getBillFormId());
    }
}
