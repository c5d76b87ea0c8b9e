/*
 * Drives the supplier bill and its list through the host and checks how the plugins react to field
 * edits, toolbar clicks and save. A duplicate, empty or malformed contact value raises an error
 * message and cancels save. The blacklist flag and the start and end dates set servicestatus, the
 * single contact row refuses deletion, and the list keeps only suppliers that have a system
 * contact. Each test builds its own Host and uses its own supplier numbers, so one test's stored
 * records do not match another test's queries.
 */
package kd.hr.hbss.formplugin.web;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Date;
import java.util.List;

import org.junit.jupiter.api.Test;

import host.FormView;
import host.Host;
import host.ListView;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.orm.query.QFilter;

/**
 * Through the stand-in host: the supplier form with SupplierEdit, its list with SupplierListPlugin.
 */
class SupplierEditTest {

    /**
     * Gives midnight of today shifted by offset days in the system zone, so the date tests stay
     * relative to the day they run: day(-1) is the start of yesterday and day(5) is five days
     * ahead.
     */
    private static Date day(int offset) {
        return Date.from(LocalDate.now().plusDays(offset).atStartOfDay(ZoneId.systemDefault()).toInstant());
    }

    /**
     * Opens a new supplier bill, sets the header number and fills contact row 0; index -1
     * addresses a header field and 0 the first entry row. takeMessages drains whatever these edits
     * raised, so each test starts asserting on an empty message list.
     */
    private static FormView newSupplier(Host host, String number) {
        FormView view = host.open("hbss_supplier", null);
        host.set("number", number, -1);
        host.set("contactname", "Zhang", 0);
        host.set("mobile", "13800000000", 0);
        host.set("email", "zhang@example.com", 0);
        view.takeMessages();
        return view;
    }

    @Test
    void duplicateMobileCancelsSaveAndBlacklistSetsStatus() {
        Host host = new Host();
        FormView view = newSupplier(host, "S1-DUP");
        // The first contact row comes out marked as the system contact without the test setting
        // that flag.
        assertEquals(Boolean.TRUE, view.getModel().getValue("issyscontact", 0));
        host.click("advcontoolbarap", "newentry");
        host.set("contactname", "Li", 1);
        host.set("mobile", "13800000000", 1);
        host.set("email", "li@example.com", 1);
        // Typing the same mobile into a second row reports the duplicate as soon as the field
        // changes, before any save.
        assertTrue(view.takeMessages().contains("error: 手机号码重复！"));

        // Save is refused while the duplicate stands, and the query by number returning nothing
        // shows that no record was written.
        view.invokeOperation("save");
        assertTrue(view.takeMessages().contains("error: 手机号码重复！"));
        assertTrue(QueryServiceHelper.query("hbss_supplier", "id", new QFilter[] {new QFilter("number", "=", "S1-DUP")})
            .isEmpty());

        // Ticking the blacklist sets servicestatus to 2 and makes blacklistevent visible. Once row
        // 1 gets a different mobile, the same save goes through and exactly one record carries the
        // number.
        host.set("isblacklist", true, -1);
        assertEquals("2", view.getModel().getValue("servicestatus"));
        assertTrue(host.show().contains("visible: blacklistevent"));
        host.set("mobile", "13900000000", 1);
        assertTrue(view.invokeOperation("save").isSuccess());
        assertEquals(1, QueryServiceHelper.query("hbss_supplier", "id", new QFilter[] {new QFilter("number", "=",
            "S1-DUP")}).size());
    }

    @Test
    void contactChecksReportEmptyAndMalformedValues() {
        Host host = new Host();
        FormView view = newSupplier(host, "S1-CHK");
        // Three edits give three messages, in order: clearing the mobile, entering a bad email and
        // entering a five-digit mobile each raise their own error as the field changes.
        host.set("mobile", "", 0);
        host.set("email", "not-an-email", 0);
        host.set("mobile", "12345", 0);
        assertEquals(List.of("error: 手机号码不能为空！", "error: 电子邮箱格式有误！", "error: 手机号码格式有误！"),
            view.takeMessages());
        // At save the row check runs again and names the contact in its message. Only the mobile
        // format error is listed before the cancel, even though the email is still malformed; the
        // emptied email is reported once the mobile is valid.
        view.invokeOperation("save");
        assertEquals(List.of("error: Zhang手机号码格式有误！", "cancelled: save"), view.takeMessages());
        host.set("mobile", "13800000000", 0);
        host.set("email", "", 0);
        view.invokeOperation("save");
        assertTrue(view.takeMessages().contains("error: Zhang电子邮箱不能为空！"));
    }

    @Test
    void serviceStatusFollowsTheDates() {
        Host host = new Host();
        FormView view = newSupplier(host, "S1-DATE");
        IDataModel model = view.getModel();
        // servicestatus follows the dates: start and end both in the future give 0, a past start
        // with a future end gives 1, and a past end gives 2. Clearing only the start keeps 2, and
        // clearing both dates leaves it null.
        host.set("startdate", day(5), -1);
        host.set("enddate", day(10), -1);
        assertEquals("0", model.getValue("servicestatus"));
        host.set("startdate", day(-10), -1);
        assertEquals("1", model.getValue("servicestatus"));
        host.set("enddate", day(-1), -1);
        assertEquals("2", model.getValue("servicestatus"));
        host.set("startdate", null, -1);
        assertEquals("2", model.getValue("servicestatus"));
        host.set("enddate", null, -1);
        assertEquals(null, model.getValue("servicestatus"));
    }

    @Test
    void onlyContactRowCannotBeDeleted() {
        Host host = new Host();
        FormView view = newSupplier(host, "S1-DEL");
        // Deleting the single contact row leaves the row count at 1 and reports an error.
        host.click("advcontoolbarap", "deleteentry");
        assertEquals(1, view.getModel().getEntryRowCount("entryentity"));
        assertTrue(view.takeMessages().contains("error: 必须有一个默认联系人信息！"));
    }

    @Test
    void listShowsOnlySuppliersWithASystemContact() {
        // Two suppliers are written straight to the store, and the first one's only contact row is
        // not the system contact. storeData returns the stored primary key, which is then matched
        // against the list rows.
        Object without = Host.storeData("hbss_supplier",
            "{\"number\":\"S1-NOSYS\",\"entryentity\":[{\"contactname\":\"Wang\",\"issyscontact\":false}]}");
        Object with = Host.storeData("hbss_supplier",
            "{\"number\":\"S1-SYS\",\"entryentity\":[{\"contactname\":\"Zhao\",\"issyscontact\":true}]}");
        ListView list = (ListView)new Host().list("hbss_supplier");
        List<Object> ids = list.getRows().stream().map(DynamicObject::getPkValue).toList();
        assertTrue(ids.contains(with));
        assertTrue(!ids.contains(without));
    }
}
