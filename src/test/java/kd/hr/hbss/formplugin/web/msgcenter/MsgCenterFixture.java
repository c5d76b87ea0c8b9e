/*
 * Holds the ids of the shared message-center records and stores those records into Host at most
 * once per JVM, so each test class can call load() from its @BeforeAll without storing duplicate
 * rows. Clouds and apps are keyed by text ids, and the other records use numeric ids in the 911xxx
 * range. Records refer to one another by these ids: apps name their cloud, the action names its
 * action type, publishers name clouds, apps, an action, domains and user 911021, and subscribers
 * name a publisher plus a consumer cloud and app. The constants let tests compare against these
 * keys instead of repeating literals.
 */
package kd.hr.hbss.formplugin.web.msgcenter;

import host.Host;

/**
 * The records the message-center tests share, stored once per JVM (ids 911xxx; clouds and apps take text ids).
 */
final class MsgCenterFixture {
    /**
     * These are the text primary keys of the two clouds; the apps below point at them through
     * bizcloud.
     */
    static final String CLOUD_HR = "X-CHR";
    static final String CLOUD_FI = "X-CFI";
    static final String APP_HBSS = "X-AHBSS";
    static final String APP_GL = "X-AGL";
    /**
     * These are the numeric primary keys of records stored below, in the form tests read them back
     * with getPkValue.
     */
    static final long DOMAIN_ORG = 911031L;
    static final long DOMAIN_POS = 911032L;
    static final long ACTION_TYPE = 911041L;
    static final long ACTION = 911051L;
    static final long API_ORG = 911071L;
    /** Published, issubscribe "3": two published APIs and one unlinked; linked to both domains. */
    static final long PUB_ORG = 911081L;
    /** Published, issubscribe "1": linked to the position domain only. */
    static final long PUB_POS = 911082L;
    /** Unpublished. */
    static final long PUB_DRAFT = 911083L;
    /**
     * Subscribers to PUB_ORG and PUB_POS in that order, each consuming in the cloud other than its
     * publisher's action cloud.
     */
    static final long SUB_ORG = 911091L;
    static final long SUB_POS = 911092L;

    /**
     * Read and written only inside the synchronized load(), so it is guarded by the class lock.
     */
    private static boolean loaded;

    private MsgCenterFixture() {
    }

    /**
     * The lock and the flag make repeated or concurrent calls store the records once; the flag is
     * set before storing, so if a storeData call throws, later calls return without retrying.
     */
    static synchronized void load() {
        if (loaded) {
            return;
        }
        loaded = true;
        Host.storeData("bos_devportal_bizcloud", "{\"id\": \"X-CHR\", \"number\": \"X-HR\", \"name\": \"人力云\"}");
        Host.storeData("bos_devportal_bizcloud", "{\"id\": \"X-CFI\", \"number\": \"X-FI\", \"name\": \"财务云\"}");
        Host.storeData("bos_devportal_bizapp", "{\"id\": \"X-AHBSS\", \"number\": \"x-hbss\", \"name\": \"共享服务\", \"bizcloud\": \"X-CHR\"}");
        Host.storeData("bos_devportal_bizapp", "{\"id\": \"X-AGL\", \"number\": \"x-gl\", \"name\": \"总账\", \"bizcloud\": \"X-CFI\"}");
        Host.storeData("bos_user", "{\"id\": 911021, \"number\": \"X-U1\", \"name\": \"张三\"}");
        Host.storeData("hbss_msgdomain", "{\"id\": 911031, \"number\": \"X-D1\", \"name\": \"行政组织\"}");
        Host.storeData("hbss_msgdomain", "{\"id\": 911032, \"number\": \"X-D2\", \"name\": \"岗位\"}");
        Host.storeData("hbss_msgactiontype", "{\"id\": 911041, \"number\": \"X-T1\", \"name\": \"新增\"}");
        Host.storeData("hbss_msgaction", "{\"id\": 911051, \"number\": \"X-AC1\", \"name\": \"组织新增\", \"actiontype\": 911041}");
        // One relation type is enabled and one is not; the publisher form's msgprobo combo is
        // expected to offer only 911061.
        Host.storeData("hbss_msgprobo", "{\"id\": 911061, \"number\": \"X-PB1\", \"name\": \"组织变动\", \"enable\": \"1\"}");
        Host.storeData("hbss_msgprobo", "{\"id\": 911062, \"number\": \"X-PB2\", \"name\": \"停用类型\", \"enable\": \"0\"}");
        Host.storeData("hbss_hrapi", "{\"id\": 911071, \"number\": \"X-API1\", \"name\": \"组织同步\", \"service\": \"OrgService\","
            + " \"method\": \"sync\", \"description\": \"d1\", \"param\": \"{}\", \"bizcloud\": \"X-CHR\", \"bizapp\": \"X-AHBSS\"}");
        // PUB_ORG's API rows are 0 (type 1, linked to API 911071, A and P), 1 (type 0, entered by
        // hand, A and P) and 2 (type 0, C and unpublished N); the tests select them by index 0, 1
        // and 2.
        Host.storeData("hbss_msgpublisher", "{\"id\": 911081, \"number\": \"X-P1\", \"name\": \"组织变动消息\", \"pubstatus\": \"P\","
            + " \"usestatus\": \"A\", \"issubscribe\": \"3\", \"puber\": 911021, \"publishdate\": \"2026-05-07\","
            + " \"modifytime\": \"2026-06-01 10:30:00\", \"actioncloud\": \"X-CHR\", \"actionapp\": \"X-AHBSS\", \"action\": 911051,"
            + " \"actiontype\": 911041, \"msgtag\": \"org\", \"publishbd\": 911031, \"subscribebd\": [911031, 911032],"
            + " \"apientryentity\": [{\"apitype\": \"1\", \"apisource\": 911071, \"apinumber\": \"X-API1\", \"apiname\": \"组织同步\","
            + " \"apienable\": \"A\", \"apipubstatus\": \"P\"}, {\"apitype\": \"0\", \"apinumber\": \"X-API2\", \"apiname\": \"手工\","
            + " \"apienable\": \"A\", \"apipubstatus\": \"P\"}, {\"apitype\": \"0\", \"apinumber\": \"X-API3\", \"apiname\": \"未关联\","
            + " \"apienable\": \"C\", \"apipubstatus\": \"N\"}]}");
        // PUB_POS uses the finance cloud and app, so its logs and subscriptions show that cloud's
        // name.
        Host.storeData("hbss_msgpublisher", "{\"id\": 911082, \"number\": \"X-P2\", \"name\": \"岗位变动消息\", \"pubstatus\": \"P\","
            + " \"usestatus\": \"A\", \"issubscribe\": \"1\", \"actioncloud\": \"X-CFI\", \"actionapp\": \"X-AGL\", \"publishbd\": 911032,"
            + " \"subscribebd\": [911032]}");
        // PUB_DRAFT has pubstatus N, so the publisher picker and the subscription list leave it
        // out.
        Host.storeData("hbss_msgpublisher", "{\"id\": 911083, \"number\": \"X-P3\", \"name\": \"草稿消息\", \"pubstatus\": \"N\","
            + " \"usestatus\": \"A\", \"issubscribe\": \"2\"}");
        Host.storeData("hbss_msgsubscriber", "{\"id\": 911091, \"number\": \"X-S1\", \"msgpublisher\": 911081, \"substatus\": \"1\","
            + " \"consumercloud\": \"X-CFI\", \"consumerapp\": \"X-AGL\"}");
        Host.storeData("hbss_msgsubscriber", "{\"id\": 911092, \"number\": \"X-S2\", \"msgpublisher\": 911082, \"substatus\": \"1\","
            + " \"consumercloud\": \"X-CHR\", \"consumerapp\": \"X-AHBSS\"}");
    }
}
