/*
 * Drives the message publisher form and its list with the shared fixture. It covers entering edit
 * mode, the per-row API publish, stop and delete operations, the save prompt that unlinks API
 * rows, the relation-type combo, and the publisher picker. Most tests open PUB_ORG, whose three
 * API rows are indexed 0 to 2, switch it to EDIT with bar_modify, select rows by index strings and
 * click toolbar items. They then read the model or the view's messages. Calling takeMessages after
 * set-up steps keeps the later exact-list assertions limited to the steps that follow.
 */
package kd.hr.hbss.formplugin.web.msgcenter;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import host.FormView;
import host.Host;
import host.ListView;
import host.Store;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;

/**
 * Through the stand-in host: the publisher form with MsgPublishEdit, its list with MsgPublishList.
 */
class MsgPublishTest {

    @BeforeAll
    static void data() {
        MsgCenterFixture.load();
    }

    /**
     * Reads the primary key of a referenced record that the model holds as a DynamicObject.
     */
    private static Object id(Object value) {
        return ((DynamicObject)value).getPkValue();
    }

    @Test
    void apipubRefusesAPublishedRowAndPublishesAnUnlinkedOne() {
        Host host = new Host();
        FormView view = host.open("hbss_msgpublisher", MsgCenterFixture.PUB_ORG);
        assertEquals(OperationStatus.VIEW, view.getFormShowParameter().getStatus());
        // In VIEW the pubmsg control is hidden; host.show() reports it in its text as "hidden:
        // pubmsg".
        assertTrue(host.show().contains("hidden: pubmsg"));
        host.click("advcontoolbarap", "bar_modify");
        assertEquals(OperationStatus.EDIT, view.getFormShowParameter().getStatus());
        view.takeMessages();

        // Row 0 is already published (P), so apipub is refused and cancelled. Row 2 is
        // unpublished, so apipub sets it to A and P and records the user with id 1 as apipuber.
        host.select(List.of("0"));
        host.click("advcontoolbarap", "bar_apipub");
        assertEquals(List.of("error: 数据已为发布状态", "cancelled: apipub"), view.takeMessages());
        host.select(List.of("2"));
        host.click("advcontoolbarap", "bar_apipub");
        IDataModel model = view.getModel();
        assertEquals("A", model.getValue("apienable", 2));
        assertEquals("P", model.getValue("apipubstatus", 2));
        assertEquals(1L, id(model.getValue("apipuber", 2)));
    }

    @Test
    void viewpublogOpensThePublishLogs() {
        Host host = new Host();
        // viewpublog on the list toolbar opens the publish-log list as the top view.
        host.list("hbss_msgpublisher");
        host.click("toolbarap", "viewpublog");
        assertEquals("hbss_pubmsglog", ((ListView)host.top()).getBillFormId());
    }

    @Test
    void unpublishedSaveWithAPublishedApiAsksAndYesUnlinksEveryRow() {
        Host host = new Host();
        FormView view = host.open("hbss_msgpublisher", null);
        IDataModel model = view.getModel();
        // Row -1 addresses a header field. Setting actionapp to X-AGL fills actioncloud with that
        // app's cloud X-CFI, and action 911051 fills actiontype with 911041.
        host.set("number", "X-P9", -1);
        host.set("actionapp", MsgCenterFixture.APP_GL, -1);
        assertEquals(MsgCenterFixture.CLOUD_FI, id(model.getValue("actioncloud")));
        host.set("action", MsgCenterFixture.ACTION, -1);
        assertEquals(MsgCenterFixture.ACTION_TYPE, id(model.getValue("actiontype")));
        host.click("advcontoolbarap", "bar_newentry");
        // Choosing API 911071 on the new row 0 copies its service and app into that row.
        host.set("apisource", MsgCenterFixture.API_ORG, 0);
        assertEquals("OrgService", model.getValue("apiservice", 0));
        assertEquals(MsgCenterFixture.APP_HBSS, id(model.getValue("apiapp", 0)));
        host.select(List.of("0"));
        host.click("advcontoolbarap", "bar_apipub");
        view.takeMessages();

        // Saving an unpublished publisher that has a published API row cancels the save and asks
        // first. The answer cancel stores nothing, so the X-P9 count stays 0. The answer ok saves,
        // resets row 0 to C and N, and returns the form to VIEW.
        host.click("advcontoolbarap", "bar_save");
        assertTrue(view.takeMessages().contains("cancelled: save"));
        host.answer("cancel");
        // Counts saved rows directly in table t_hbss_msgpublisher by number.
        String count = "select count(*) as n from t_hbss_msgpublisher where fnumber = 'X-P9'";
        assertEquals(0L, ((Number)Store.get().rows(count).get(0).get("n")).longValue());
        host.click("advcontoolbarap", "bar_save");
        host.answer("ok");
        assertEquals(1L, ((Number)Store.get().rows(count).get(0).get("n")).longValue());
        assertEquals(List.of("C", "N"), List.of(model.getValue("apienable", 0), model.getValue("apipubstatus", 0)));
        assertEquals(OperationStatus.VIEW, view.getFormShowParameter().getStatus());
    }

    @Test
    void entryOperationsNeedOneSuitableRow() {
        Host host = new Host();
        FormView view = host.open("hbss_msgpublisher", MsgCenterFixture.PUB_ORG);
        host.click("advcontoolbarap", "bar_modify");
        view.takeMessages();
        // The refusals come in this order: delete with no row selected, stop with two rows
        // selected, delete of published row 0, and stop of unpublished row 2. The stop button runs
        // as operation entrystatus.
        host.click("advcontoolbarap", "bar_deleteentry");
        host.select(List.of("0", "1"));
        host.click("advcontoolbarap", "bar_stopentry");
        host.select(List.of("0"));
        host.click("advcontoolbarap", "bar_deleteentry");
        host.select(List.of("2"));
        host.click("advcontoolbarap", "bar_stopentry");
        assertEquals(List.of("error: 请选中一行再进行操作", "cancelled: deleteentry", "error: 仅能操作一条数据",
            "cancelled: entrystatus", "error: 只能删除未发布的数据", "cancelled: deleteentry", "error: 只有已发布数据才可以停用",
            "cancelled: entrystatus"), view.takeMessages());
        // Row 1 is published and enabled, so stopping it sets apienable to B. A second stop is
        // refused, and since no operation removed a row, three rows remain.
        host.select(List.of("1"));
        host.click("advcontoolbarap", "bar_stopentry");
        assertEquals("B", view.getModel().getValue("apienable", 1));
        host.click("advcontoolbarap", "bar_stopentry");
        assertEquals(List.of("error: 数据已为停用状态", "cancelled: entrystatus"), view.takeMessages());
        assertEquals(3, view.getModel().getEntryRowCount("apientryentity"));
    }

    @Test
    void relationTypesAreTheEnabledOnesAndApiTypeDecidesWhatIsTyped() {
        Host host = new Host();
        FormView view = host.open("hbss_msgpublisher", null);
        // Combo item values are relation-type ids as strings; 911062 is disabled and is not
        // offered.
        List<String> values = ((ComboEdit)view.getControl("msgprobo")).getComboItems().stream().map(ComboItem::getValue)
            .toList();
        assertTrue(values.contains("911061") && !values.contains("911062"));
        host.click("advcontoolbarap", "bar_newentry");
        host.set("apisource", MsgCenterFixture.API_ORG, 0);
        // Switching row 0 to apitype 0 clears the linked source and the API number, and it
        // disables that row's source field, which shows as apisource#0.
        host.set("apitype", "0", 0);
        assertEquals(null, view.getModel().getValue("apisource", 0));
        assertEquals("", view.getModel().getValue("apinumber", 0));
        assertTrue(host.show().contains("disabled: apisource#0"));
    }

    @Test
    void thePickerOffersOnlyPublishedMessagesInUse() {
        Host host = new Host();
        // The full list includes the draft, so its absence from the picker comes from the picker's
        // own filter.
        ListView all = (ListView)host.list("hbss_msgpublisher");
        assertTrue(MsgCenterLogTest.ids(all).contains(MsgCenterFixture.PUB_DRAFT));
        host.open("hbss_msgsubscriber", null);
        // f7 with row -1 opens the picker for the header field msgpublisher as the top view.
        host.f7("msgpublisher", -1);
        List<Object> offered = MsgCenterLogTest.ids((ListView)host.top());
        assertTrue(offered.contains(MsgCenterFixture.PUB_ORG) && offered.contains(MsgCenterFixture.PUB_POS));
        assertTrue(!offered.contains(MsgCenterFixture.PUB_DRAFT));
    }
}
