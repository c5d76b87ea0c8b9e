/*
 * Drives the org tree list forms over the MdData records and checks what they show after a tree
 * node is clicked. The column helper pairs each row's primary key with one of its cells, giving
 * strings such as "920001=正式" that can be compared as whole lists.
 */
package kd.hr.hbss.formplugin.web.md;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import host.Host;
import host.ListView;
import kd.bos.bill.BillShowParameter;

/**
 * Through the stand-in host: the org picker with its leaders, the employee list over the org tree.
 */
class OrgPickerTest {

    @BeforeAll
    static void data() {
        MdData.load();
    }

    /** The shown value of a column for each row id, in row order. */
    static List<String> column(ListView list, String column) {
        List<String> values = new ArrayList<>();
        // If the column is missing, indexOf gives -1 and the get below throws
        // IndexOutOfBoundsException.
        int index = list.columns().indexOf(column);
        List<List<Object>> cells = list.cells();
        for (int r = 0; r < cells.size(); r++) {
            // Row r of getRows is assumed to match row r of cells, so both lists must come from
            // the same load.
            values.add(list.getRows().get(r).getPkValue() + "=" + cells.get(r).get(index));
        }
        return values;
    }

    @Test
    void nodeClickListsEnabledSubOrgsWithTheirMainLeaders() {
        Host host = new Host();
        ListView list = (ListView)host.open("hbss_adminorgf7treelist", null);
        host.node("910001", null);
        // 910003 is disabled; 910002's only leader is no longer effective, so it keeps its description
        assertEquals(List.of("910001=张三,李四", "910002=上海"), column(list, "description"));
        host.node("910004", null);
        // 910004 has no sub orgs, no work roles and no description, so its shown cell is empty.
        assertEquals(List.of("910004="), column(list, "description"));
    }

    @Test
    void employeeListShowsLaborTypeStatusAndPhoto() {
        Host host = new Host();
        ListView list = (ListView)host.open("hbss_depempprocesslist", null);
        host.node("910001", null);
        // The photo shown for persons who have no headsculpture.
        String none = "/images/pc/emotion/default_person_82_82.png";
        // 920003 is missing because its org 910004 is not under 910001; 920004 shows null because
        // its employee 917004 has no labor relation record.
        assertEquals(List.of("920001=正式", "920002=实习", "920004=null"), column(list, "laborreltype"));
        assertEquals(List.of("920001=在职", "920002=在职", "920004=null"), column(list, "laborrelstatus"));
        assertEquals(List.of("920001=/photos/zs.png", "920002=" + none, "920004=" + none), column(list, "personphoto"));
    }

    @Test
    void treeMarksLeavesByTheVisibleChildrenOnly() {
        Host host = new Host();
        BillShowParameter parameter = new BillShowParameter();
        parameter.setFormId("hbss_depempprocesslist");
        // Opening with IsShowDepartment false shows the tree without department nodes.
        parameter.setCustomParam("IsShowDepartment", Boolean.FALSE);
        host.open(parameter, null);
        // with departments hidden 910001 has no child left to open
        assertNull(((ListView)host.top()).getTreeListView().getTreeView().getNode("910001").getChildren());
    }

    @Test
    void bothOrgTreesLeaveOutDisabledSubOrgsByDefault() {
        // Both tree list forms are checked after the same node click, so they must filter sub orgs
        // alike.
        for (String form : List.of("hbss_depempprocesslist", "hbss_depemptreelistf7")) {
            Host host = new Host();
            ListView list = (ListView)host.open(form, null);
            host.node("910001", null);
            List<String> children = new ArrayList<>();
            list.getTreeListView().getTreeView().getNode("910001").getChildren().forEach(node -> children.add(node.getId()));
            assertEquals(List.of("910002"), children, form);
        }
    }
}
