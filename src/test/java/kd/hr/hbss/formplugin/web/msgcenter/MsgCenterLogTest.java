/*
 * Checks message records, publish logs and subscription logs against the shared fixture plus log
 * records stored here. Message 911101 and the logs reference publishers 911081 and 911082 and
 * subscribers 911091 and 911092. Of the API logs, two point at subscription log 911121 and one at
 * 911122. Tests read list cells by primary key and column name through cell(), and they open
 * follow-up views with list operations, reading each new view from host.top().
 */
package kd.hr.hbss.formplugin.web.msgcenter;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import host.FormView;
import host.Host;
import host.ListView;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;

/**
 * Through the stand-in host: message records, publish logs and subscription logs.
 */
class MsgCenterLogTest {

    @BeforeAll
    static void data() {
        // The shared records go in first because the records stored here reference its publishers
        // and subscribers.
        MsgCenterFixture.load();
        // The seq values 15, 25 and 35 differ from the positions 1 to 3, so the test can see them
        // renumbered when the form opens.
        Host.storeData("hbss_msgcenter", "{\"id\": 911101, \"number\": \"X-M1\", \"msgpublisher\": 911081,"
            + " \"entryentity\": [{\"seq\": 15, \"pushstatus\": \"1\"}, {\"seq\": 25, \"pushstatus\": \"2\"}, {\"seq\": 35}]}");
        Host.storeData("hbss_pubmsglog", "{\"id\": 911111, \"number\": \"X-PL1\", \"msgpublisher\": 911081}");
        Host.storeData("hbss_pubmsglog", "{\"id\": 911112, \"number\": \"X-PL2\", \"msgpublisher\": 911082}");
        Host.storeData("hbss_submgslog", "{\"id\": 911121, \"number\": \"X-SL1\", \"msgpublisher\": 911081, \"msgsubscriber\": 911091}");
        Host.storeData("hbss_submgslog", "{\"id\": 911122, \"number\": \"X-SL2\", \"msgpublisher\": 911082, \"msgsubscriber\": 911092}");
        Host.storeData("hbss_subapilog", "{\"id\": 911131, \"submsglog\": 911121, \"apinumber\": \"X-API1\"}");
        Host.storeData("hbss_subapilog", "{\"id\": 911132, \"submsglog\": 911121, \"apinumber\": \"X-API2\"}");
        Host.storeData("hbss_subapilog", "{\"id\": 911133, \"submsglog\": 911122, \"apinumber\": \"X-API1\"}");
    }

    /**
     * Finds the row index of pk among the list's rows, then the column index by name, and reads
     * that cell; a pk or column that is absent gives index -1.
     */
    static Object cell(ListView list, Object pk, String column) {
        int row = list.getRows().stream().map(DynamicObject::getPkValue).toList().indexOf(pk);
        return list.cells().get(row).get(list.columns().indexOf(column));
    }

    /**
     * Returns the primary keys in row order as an unmodifiable list from toList(); MsgPublishTest
     * and MsgSubscribeTest reuse it.
     */
    static List<Object> ids(ListView list) {
        return list.getRows().stream().map(DynamicObject::getPkValue).toList();
    }

    @Test
    void messageTakesCloudAndAppFromItsPublisherAndRenumbersRows() {
        Host host = new Host();
        IDataModel model = host.open("hbss_msgcenter", 911101L).getModel();
        // The cloud and app come from publisher 911081. The seq values 15, 25 and 35 read back as
        // 1, 2 and 3, yet getDataChanged stays false, so the renumbering does not mark the model
        // changed.
        assertEquals(MsgCenterFixture.CLOUD_HR, ((DynamicObject)model.getValue("actioncloud")).getPkValue());
        assertEquals(MsgCenterFixture.APP_HBSS, ((DynamicObject)model.getValue("actionapp")).getPkValue());
        List<Object> seqs = new ArrayList<>();
        model.getEntryEntity("entryentity").forEach(row -> seqs.add(row.get("seq")));
        assertEquals(List.of(1, 2, 3), seqs);
        assertFalse(model.getDataChanged());

        ListView list = (ListView)host.list("hbss_msgcenter");
        // The list shows the names of the cloud and app the form took from the publisher.
        assertEquals("人力云", cell(list, 911101L, "actioncloud.name"));
        assertEquals("共享服务", cell(list, 911101L, "actionapp.name"));
    }

    @Test
    void publishLogsShowTheirPublisherAndOpenReadOnly() {
        Host host = new Host();
        ListView list = (ListView)host.list("hbss_pubmsglog");
        // Log 911112 belongs to PUB_POS, whose cloud X-CFI and publish domain 911032 supply these
        // names.
        assertEquals("财务云", cell(list, 911112L, "actioncloud.name"));
        assertEquals("岗位", cell(list, 911112L, "publishbd.name"));
        // Selection uses pk strings; operdetail then opens the selected log as a form in VIEW
        // status.
        host.select(List.of("911112"));
        list.invokeOperation("operdetail");
        FormView log = host.top();
        assertEquals("hbss_pubmsglog", log.getFormId());
        assertEquals(OperationStatus.VIEW, log.getFormShowParameter().getStatus());
        assertEquals("X-PL2", log.getModel().getValue("number"));
    }

    @Test
    void subscriptionLogsShowBothSidesAndOpenTheApiLogOfTheFocusedLog() {
        Host host = new Host();
        ListView list = (ListView)host.list("hbss_submgslog");
        // puber.name shows the publisher's name and number shows its number X-P1, not the log's
        // X-SL1. The action type comes through the publisher's 911041, and the consumer fields
        // come from subscriber 911091 (X-AGL) or 911092 (X-CHR).
        assertEquals("组织变动消息", cell(list, 911121L, "puber.name"));
        assertEquals("X-P1", cell(list, 911121L, "number"));
        assertEquals("新增", cell(list, 911121L, "actiontype.name"));
        assertEquals("总账", cell(list, 911121L, "consumerapp.name"));
        assertEquals("人力云", cell(list, 911122L, "consumercloud.name"));
        // donothing on log 911121 opens the API log list for that log only, so 911133, which
        // belongs to 911122, is absent.
        host.select(List.of("911121"));
        list.invokeOperation("donothing");
        ListView apiLog = (ListView)host.top();
        assertEquals("hbss_subapilog", apiLog.getBillFormId());
        assertEquals(List.of(911131L, 911132L), ids(apiLog));
    }
}
