/*
 * Covers subscribing to a published message and managing subscriptions: the subscription list, the
 * subscriber form, unsubscribing from the subscriber list, and a publisher's subscription detail.
 * Subscribers 911095 (to PUB_ORG) and 911096 (to PUB_POS) are added here for the unsubscribe and
 * detail tests. A publisher can be chosen by clicking its number in hbss_msgsublist or by setting
 * msgpublisher. Either way, the subscriber form copies the publisher's code and domain and adds
 * one API row for each publisher API row whose apienable is A, in publisher order, each starting
 * at apisubstatus 0. The row operations apisub and apisubcancel then act on the selected row, and
 * the header substatus decides whether they may run.
 */
package kd.hr.hbss.formplugin.web.msgcenter;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import host.FormView;
import host.Host;
import host.ListView;
import host.Store;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;

/**
 * Through the stand-in host: subscribing (MsgSubList, MsgSubEdit) and one's subscriptions
 * (MsgSubedList, MsgSubDetailList).
 */
class MsgSubscribeTest {

    @BeforeAll
    static void data() {
        MsgCenterFixture.load();
        Host.storeData("hbss_msgsubscriber", "{\"id\": 911095, \"number\": \"X-S5\", \"msgpublisher\": 911081, \"substatus\": \"1\"}");
        Host.storeData("hbss_msgsubscriber", "{\"id\": 911096, \"number\": \"X-S6\", \"msgpublisher\": 911082, \"substatus\": \"1\"}");
    }

    /**
     * Reads one field from every row of the subscriber's API entry, in row order.
     */
    private static List<Object> column(IDataModel model, String field) {
        List<Object> values = new ArrayList<>();
        model.getEntryEntity("apientryentity").forEach(row -> values.add(row.get(field)));
        return values;
    }

    @Test
    void subscribingCopiesThePublisherAndOneRowPerPublishedApi() {
        Host host = new Host();
        // The offered list omits the draft; clicking the number cell of PUB_ORG's row opens a new
        // subscriber form on top.
        ListView offered = (ListView)host.list("hbss_msgsublist");
        assertTrue(!MsgCenterLogTest.ids(offered).contains(MsgCenterFixture.PUB_DRAFT));
        host.click("number", String.valueOf(MsgCenterFixture.PUB_ORG));
        FormView view = host.top();
        IDataModel model = view.getModel();
        assertEquals("hbss_msgsubscriber", view.getFormId());
        assertEquals("X-P1", model.getValue("msgcode"));
        assertEquals(MsgCenterFixture.DOMAIN_ORG, ((DynamicObject)model.getValue("msgdomain")).getPkValue());
        // PUB_ORG's third API row has apienable C, so only X-API1 and X-API2 are copied.
        assertEquals(List.of("X-API1", "X-API2"), column(model, "apinumber"));
        assertEquals(List.of("0", "0"), column(model, "apisubstatus"));
        // On a form opened from a chosen message, msgpublisher is disabled.
        assertTrue(host.show().contains("disabled: msgpublisher"));
        view.takeMessages();

        // The first apisub on row 0 subscribes it; the second is refused because the row is
        // already subscribed, and the message names the API by its name.
        host.select(List.of("0"));
        view.invokeOperation("apisub");
        view.invokeOperation("apisub");
        assertEquals(List.of("error: API【组织同步】已被订阅", "cancelled: apisub"), view.takeMessages());
        // Setting consumerapp to X-AGL fills consumercloud with that app's cloud X-CFI.
        host.set("consumerapp", MsgCenterFixture.APP_GL, -1);
        assertEquals(MsgCenterFixture.CLOUD_FI, ((DynamicObject)model.getValue("consumercloud")).getPkValue());
        host.click("advcontoolbarap", "bar_save");
        Object id = model.getDataEntity().getPkValue();

        // Reopening the saved id in a fresh Host reads the record back from storage, so row 0's
        // subscribed status and both API names must have been saved.
        FormView saved = new Host().open("hbss_msgsubscriber", id);
        assertEquals(List.of("1", "0"), column(saved.getModel(), "apisubstatus"));
        assertEquals(List.of("组织同步", "手工"), column(saved.getModel(), "apiname"));
    }

    @Test
    void apiRowsTakeTheSubscriptionsOwnIndexWhenTheFirstApiIsNotPublished() {
        // The first API row has status C and the second A, so both paths below must give a single
        // X-A row, with nothing left for the skipped X-C.
        Host.storeData("hbss_msgpublisher", "{\"id\": 911085, \"number\": \"X-P5\", \"pubstatus\": \"P\", \"usestatus\": \"A\","
            + " \"apientryentity\": [{\"apinumber\": \"X-C\", \"apienable\": \"C\"}, {\"apinumber\": \"X-A\", \"apienable\": \"A\"}]}");
        Host host = new Host();
        host.list("hbss_msgsublist");
        host.click("number", "911085");
        assertEquals(List.of("X-A"), column(host.top().getModel(), "apinumber"));
        // The same copy happens when msgpublisher is set on a blank subscriber form.
        host.open("hbss_msgsubscriber", null);
        host.set("msgpublisher", 911085L, -1);
        assertEquals(List.of("X-A"), column(host.top().getModel(), "apinumber"));
    }

    @Test
    void pickersFollowThePublishersLinkedBaseData() {
        Host host = new Host();
        host.open("hbss_msgsubscriber", null);
        // With PUB_POS chosen, the subscribebd picker offers only the domains PUB_POS subscribes
        // to, here 911032.
        host.set("msgpublisher", MsgCenterFixture.PUB_POS, -1);
        host.f7("subscribebd", -1);
        assertEquals(List.of(MsgCenterFixture.DOMAIN_POS), MsgCenterLogTest.ids((ListView)host.top()));
        // Domain 911032 appears in both publishers' subscribebd, so the publisher picker still
        // offers both. After subscribebd is set to 911031, only PUB_ORG, which lists it, is
        // offered.
        host.returnData(List.of(MsgCenterFixture.DOMAIN_POS));
        host.f7("msgpublisher", -1);
        List<Object> publishers = MsgCenterLogTest.ids((ListView)host.top());
        assertTrue(publishers.contains(MsgCenterFixture.PUB_ORG) && publishers.contains(MsgCenterFixture.PUB_POS));
        // Closes the picker so the subscriber form is the top view again before set.
        host.top().close();
        host.set("subscribebd", MsgCenterFixture.DOMAIN_ORG, -1);
        host.f7("msgpublisher", -1);
        assertEquals(List.of(MsgCenterFixture.PUB_ORG), MsgCenterLogTest.ids((ListView)host.top()));
    }

    @Test
    void apiRowsOfAnUnsubscribedMessageCannotChange() {
        Host host = new Host();
        host.open("hbss_msgsubscriber", null);
        host.set("msgpublisher", MsgCenterFixture.PUB_ORG, -1);
        // With substatus 0, apisub is refused on the selected row. After substatus returns to 1,
        // apisubcancel on row 0, which was never subscribed, is refused with a message naming that
        // row's API.
        host.set("substatus", "0", -1);
        host.select(List.of("0"));
        host.top().takeMessages();
        host.top().invokeOperation("apisub");
        assertEquals(List.of("error: 订阅消息处于未被订阅状态，api消息不能修改状态", "cancelled: apisub"), host.top().takeMessages());
        host.set("substatus", "1", -1);
        host.top().invokeOperation("apisubcancel");
        assertEquals(List.of("error: API【组织同步】未被订阅", "cancelled: apisubcancel"), host.top().takeMessages());
    }

    @Test
    void aManuallyEnteredApiRowIsNamedByItsOwnName() {
        Host host = new Host();
        host.open("hbss_msgsubscriber", null);
        host.set("msgpublisher", MsgCenterFixture.PUB_ORG, -1);
        // Row 1 has apitype 0 and no linked source, yet the refusal still names it by its apiname.
        host.select(List.of("1"));
        host.top().takeMessages();
        host.top().invokeOperation("apisubcancel");
        assertEquals(List.of("error: API【手工】未被订阅", "cancelled: apisubcancel"), host.top().takeMessages());
    }

    @Test
    void unsubscribingAsksWhenAllowedAndIsRefusedWhenNot() {
        Host host = new Host();
        ListView list = (ListView)host.list("hbss_msgsubscriber");
        // 911096 belongs to PUB_POS (issubscribe 1), and cancelling it is refused. 911095 belongs
        // to PUB_ORG (issubscribe 3), so it gets a yes/no confirmation first.
        host.select(List.of("911096"));
        list.invokeOperation("statusconvert");
        assertEquals(List.of("error: 当前订阅消息不允许取消订阅", "cancelled: statusconvert"), list.takeMessages());
        host.select(List.of("911095"));
        list.invokeOperation("statusconvert");
        // The answer no leaves the operation cancelled. The second try, answered yes, reruns
        // statusconvert with afterconfirm=true, which stores fsubstatus 0 and drops 911095 from
        // the list.
        host.answer("no");
        list.invokeOperation("statusconvert");
        host.answer("yes");
        assertEquals(List.of("confirm [YesNo]: 取消订阅后将不再收到消息推送，确认取消吗？", "cancelled: statusconvert",
            "confirm [YesNo]: 取消订阅后将不再收到消息推送，确认取消吗？", "cancelled: statusconvert",
            "done: statusconvert with {afterconfirm=true}"), list.takeMessages());
        assertEquals("0", Store.get().rows("select fsubstatus from t_hbss_msgsubscriber where fid = 911095").get(0)
            .get("fsubstatus"));
        assertTrue(!MsgCenterLogTest.ids(list).contains(911095L));
        assertTrue(MsgCenterLogTest.ids(list).contains(911096L));
    }

    @Test
    void aPublishersSubscriptionsOpenWithoutTheLastColumn() {
        Host host = new Host();
        ListView publishers = (ListView)host.list("hbss_msgpublisher");
        // donothing on a selected publisher opens hbss_msgsubscriber_inh limited to that
        // publisher's subscribers: SUB_POS and 911096, but not SUB_ORG.
        host.select(List.of(String.valueOf(MsgCenterFixture.PUB_POS)));
        publishers.invokeOperation("donothing");
        ListView detail = (ListView)host.top();
        assertEquals("hbss_msgsubscriber_inh", detail.getBillFormId());
        assertTrue(MsgCenterLogTest.ids(detail).containsAll(List.of(MsgCenterFixture.SUB_POS, 911096L)));
        assertTrue(!MsgCenterLogTest.ids(detail).contains(MsgCenterFixture.SUB_ORG));
        // Exactly these four columns are expected, ending at consumerapp.name.
        assertEquals(List.of("msgsubno", "msgpublisher.name", "suber.name", "consumerapp.name"), detail.columns());
    }
}
