/*
 * Opens person pickers and employee query lists from parent forms and checks what they list, what
 * they send to the picked-person custom control and what they return on close. Return data is
 * caught by an anonymous plug-in that appends each close callback's data to a list. Tests rely on
 * MdData: 920004 is out of business, 920003 lies in org 910004, and employee 917001 has both an
 * ended and an effective labor relation.
 */
package kd.hr.hbss.formplugin.web.md;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import host.FormView;
import host.Host;
import host.ListView;
import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.form.CloseCallBack;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;

/**
 * Through the stand-in host: person pickers over the org tree and the employee query lists.
 */
class PersonPickerTest {

    @BeforeAll
    static void data() {
        MdData.load();
    }

    /**
     * Primary keys in row order, as Long values for these lists.
     */
    private static List<Object> ids(ListView list) {
        List<Object> ids = new ArrayList<>();
        list.getRows().forEach(row -> ids.add(row.getPkValue()));
        return ids;
    }

    /**
     * Gives "id name" for the parent's person field, or null while it is empty, so one string
     * checks both.
     */
    private static String person(FormView view) {
        DynamicObject person = (DynamicObject)view.getModel().getValue("person");
        return person == null ? null : person.getPkValue() + " " + person.getString("name");
    }

    @Test
    void pickerReturnsTheSelectedPersonToTheParentField() {
        Host host = new Host();
        FormView parent = host.open("hbss_depemppick", null);
        host.f7("person", -1);
        ListView picker = (ListView)host.top();
        assertEquals("hbss_depemptreelistf7", picker.getFormId());
        // only primary relations still in business
        assertTrue(ids(picker).containsAll(List.of(920001L, 920002L, 920003L)) && !ids(picker).contains(920004L));
        host.node("910001", null);
        // After clicking 910001, 920003 drops out because its org 910004 lies outside that
        // subtree.
        assertEquals(List.of(920001L, 920002L), ids(picker));
        host.select(List.of("920001", "920002"));
        // The first message sent to the custom control after the selection.
        Map<?, ?> sent = (Map<?, ?>)((CustomControl)picker.getControl("customcontrolap")).getSentData().get(0);
        assertEquals("addItems", sent.get("methodname"));
        // 920002's person has no headsculpture, so the default photo appears in the addItems
        // payload.
        assertTrue(sent.toString().contains("default_person_82_82.png"));
        // the picked-person control removes 920001: the list's selection follows
        host.custom("customcontrolap", "removeItem", "[\"920001\"]");
        assertTrue(host.show().contains("shows customcontrolap: {args=[920001], key=customcontrolap, methodname=removeItem}"));
        // getPrimaryKeyValues gives an array, and List.of spreads it into its elements.
        assertEquals(List.of(920002L), List.of(picker.getSelectedRows().getPrimaryKeyValues()));
        host.click("btnok", null);
        assertEquals(parent, host.top());
        // Only the selection that remains is written back to the parent field.
        assertEquals("912002 李四", person(parent));
    }

    @Test
    void removingAPersonNotSelectedKeepsTheSelection() {
        Host host = new Host();
        FormView pick = host.open("hbss_depemppick", null);
        host.f7("person", -1);
        removeUnselected(host);
        // The same check runs on the f7 picker and then on the query tree list for each of the two
        // bill forms.
        for (String billForm : List.of("hbss_empquerylist", "hbss_personquerylist")) {
            ListShowParameter parameter = new ListShowParameter();
            parameter.setFormId("hbss_empquerytreelist");
            parameter.setBillFormId(billForm);
            pick.showForm(parameter);
            removeUnselected(host);
        }
    }

    private static void removeUnselected(Host host) {
        ListView list = (ListView)host.top();
        host.select(List.of("920001", "920002"));
        // 920003 is not among the selected rows, so the selection must stay unchanged.
        host.custom("customcontrolap", "removeItem", "[\"920003\"]");
        assertEquals(List.of(920001L, 920002L), List.of(list.getSelectedRows().getPrimaryKeyValues()));
        // Closing the list makes the next showForm's list the top form again.
        list.close();
    }

    @Test
    void laborTypeParameterNarrowsThePicker() {
        Host host = new Host();
        BillShowParameter parameter = new BillShowParameter();
        parameter.setFormId("hbss_depemppick");
        parameter.setCustomParam("laborreltype", 915002L);
        host.open(parameter, null);
        host.f7("person", -1);
        // 920001 drops out even though its ended relation 919000 has type 915002, because its
        // effective relation 919001 has type 915001.
        assertEquals(List.of(920002L), ids((ListView)host.top()));
        host.top().close();
        // Closing the picker without a pick leaves the field empty.
        assertNull(person(host.top()));
    }

    @Test
    void hrBillPickerNeedsAnOrgThenListsItsSubtree() {
        Host host = new Host();
        FormView bill = host.open("hlcs_contractmodbill", null);
        host.f7("person", -1);
        // With no org set, the picker is not opened and the bill stays on top.
        assertEquals(List.of("error: 请先选择人事业务单元"), bill.takeMessages());
        assertEquals(bill, host.top());

        host.set("org", 910001L, -1);
        host.f7("person", -1);
        ListView list = (ListView)host.top();
        assertEquals("hbss_empquerytreelist", list.getFormId());
        // 920003 works in another org, 920004 is out of business
        assertEquals(List.of(920001L, 920002L), ids(list));
        host.select(List.of("920001"));
        host.click("btnok", null);
        assertEquals("912001 张三", person(bill));
    }

    /** A plug-in that adds the data each form it opened returns to the list. */
    private static AbstractFormPlugin receiver(List<Object> returned) {
        return new AbstractFormPlugin() {
            @Override
            public void closedCallBack(ClosedCallBackEvent e) {
                returned.add(e.getReturnData());
            }
        };
    }

    @Test
    void personQueryListReturnsOrgAndLinkReturnsTheFocusedRow() {
        Host host = new Host();
        FormView bill = host.open("hlcs_contractmodbill", null);
        List<Object> returned = new ArrayList<>();
        AbstractFormPlugin receiver = receiver(returned);
        ListShowParameter parameter = new ListShowParameter();
        parameter.setFormId("hbss_empquerytreelist");
        parameter.setBillFormId("hbss_personquerylist");
        // The action id only labels the callback; the receiver records every return regardless of
        // it.
        parameter.setCloseCallBack(new CloseCallBack(receiver, "persons"));
        bill.showForm(parameter);
        host.select(List.of("920002"));
        host.click("btnok", null);
        // Return data is a list with one map per picked row.
        Map<?, ?> picked = (Map<?, ?>)((List<?>)returned.get(0)).get(0);
        assertEquals(912002L, picked.get("person"));
        // The org comes from the row's org, 910002, and not from the bill.
        assertEquals(910002L, picked.get("org"));
        assertEquals("李四", picked.get("personName"));

        // the employee query list: a link returns its row, not the ticked ones
        ListShowParameter employees = new ListShowParameter();
        employees.setFormId("hbss_empquerytreelist");
        employees.setBillFormId("hbss_empquerylist");
        employees.setCloseCallBack(new CloseCallBack(receiver, "employees"));
        bill.showForm(employees);
        host.select(List.of("920002"));
        // A link click on row 920001 while 920002 is ticked.
        host.click("person.name", "920001");
        Map<?, ?> linked = (Map<?, ?>)((List<?>)returned.get(1)).get(0);
        // This list returns the person id as a String, while the person query list above returns a
        // Long.
        assertEquals("912001", linked.get("person"));
        assertEquals(bill, host.top());
    }

    @Test
    void aPickedRelationIsReturnedOnceWithItsEffectiveLaborRelation() {
        Host host = new Host();
        FormView bill = host.open("hlcs_contractmodbill", null);
        List<Object> returned = new ArrayList<>();
        AbstractFormPlugin receiver = receiver(returned);
        // 917001 has an ended labor relation 919000 beside its effective 919001
        for (String[] forms : new String[][] {{"hbss_depemptreelistf7", null}, {"hbss_empquerytreelist", "hbss_empquerylist"}}) {
            ListShowParameter parameter = new ListShowParameter();
            parameter.setFormId(forms[0]);
            parameter.setBillFormId(forms[1]);
            parameter.setCloseCallBack(new CloseCallBack(receiver, forms[0]));
            bill.showForm(parameter);
            host.select(List.of("920001"));
            host.click("btnok", null);
            // Each round checks only the return of its own close.
            List<?> picked = (List<?>)returned.get(returned.size() - 1);
            assertEquals(1, picked.size(), forms[0]);
            // 919001 is effective, so the ended 919000 neither adds a second entry nor takes its
            // place.
            assertEquals("919001", ((Map<?, ?>)picked.get(0)).get("entrelId"), forms[0]);
        }
    }
}
