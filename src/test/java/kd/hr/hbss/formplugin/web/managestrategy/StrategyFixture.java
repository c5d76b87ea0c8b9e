/*
 * Stores the shared org tree, org types, business types, fields and strategies for the
 * management-strategy tests through Host.storeData. ensure is synchronized and checks the stored
 * flag, so each test class can call it from its setup while the data is written only on the first
 * call. data turns single quotes into double quotes so the JSON can sit inside Java strings
 * without escaping. org, field and strategy each build one kind of record from their parameters.
 */
package kd.hr.hbss.formplugin.web.managestrategy;

import host.Host;

/**
 * Test data of the management-strategy tests, stored once per JVM: group G > company C > dept D > dept E (D is
 * a business unit in view 11), business types, fields and strategies. Ids 8808xxx are used by no other test.
 */
final class StrategyFixture {
    static final long G = 8808100L;
    static final long C = 8808200L;
    static final long D = 8808300L;
    static final long E = 8808400L;
    /** Business fields: all fields, F1 (type 502), F2 (type 501). */
    static final long BF_ALL = 8808520L;
    static final long BF1 = 8808521L;
    static final long BF2 = 8808522L;
    /** Strategies: all-field type 0 and 3; F1 types 0, 3, 4; F2 types 0, 3. */
    static final long S_ALL_0 = 8808530L;
    static final long S_ALL_3 = 8808531L;
    static final long S_F1_0 = 8808532L;
    static final long S_F2_0 = 8808533L;
    static final long S_F1_3 = 8808534L;
    static final long S_F2_3 = 8808535L;
    static final long S_F1_4 = 8808536L;

    /**
     * Read and set only inside the synchronized ensure; once true, later calls return at once.
     */
    private static boolean stored;

    private StrategyFixture() {
    }

    static synchronized void ensure() {
        if (stored) {
            return;
        }
        stored = true;
        // Standard org types come first, then the 8808xxx org types that point at them through
        // adminorgtypest and are used by the orgs below.
        data("haos_adminorgtypestd", "{'id': 1010, 'number': '1010', 'name': '集团'}");
        data("haos_adminorgtypestd", "{'id': 1020, 'number': '1020', 'name': '公司'}");
        data("haos_adminorgtypestd", "{'id': 1040, 'number': '1040', 'name': '部门'}");
        data("haos_adminorgtype", "{'id': 8808010, 'number': '1010_S', 'name': '集团', 'adminorgtypest': 1010}");
        data("haos_adminorgtype", "{'id': 8808020, 'number': '1020_S', 'name': '公司', 'adminorgtypest': 1020}");
        data("haos_adminorgtype", "{'id': 8808040, 'number': '1040_S', 'name': '部门', 'adminorgtypest': 1040}");
        // A parent of 0 means no parent: org leaves the parent key out for G.
        org(G, "G", 8808010, 0);
        org(C, "C", 8808020, G);
        org(D, "D", 8808040, C);
        org(E, "E", 8808040, D);
        // Each structure row carries a long number made of the ancestors' numbers joined with "!",
        // for example MS-G!C!D!E for E.
        data("haos_adminstruct", "{'id': 8808600, 'adminorg': " + G + ", 'longnumber': 'MS-G'}");
        data("haos_adminstruct", "{'id': 8808601, 'adminorg': " + C + ", 'parent': " + G + ", 'longnumber': 'MS-G!C'}");
        data("haos_adminstruct", "{'id': 8808602, 'adminorg': " + D + ", 'parent': " + C + ", 'longnumber': 'MS-G!C!D'}");
        data("haos_adminstruct", "{'id': 8808603, 'adminorg': " + E + ", 'parent': " + D
            + ", 'longnumber': 'MS-G!C!D!E'}");
        // Only D gets a structure row in view schema 11, with C as its parent there.
        data("bos_org_viewschema", "{'id': 8808911, 'number': '11', 'name': '人力业务单元'}");
        data("bos_org_structure", "{'id': 8808912, 'org': " + D + ", 'parent': " + C + ", 'view': 8808911}");
        data("hbss_bussinesstype", "{'id': 8808501, 'number': 'MS-BT1', 'name': '人事'}");
        data("hbss_bussinesstype", "{'id': 8808502, 'number': 'MS-BT2', 'name': '薪酬'}");
        // One business object whose org type and team type are both the group type 8808010.
        data("hbss_bussinessobject", "{'id': 8808510, 'number': 'MS-ORG', 'name': '组织', 'objecttype': '2', "
            + "'orgtype': 8808010, 'teamtype': 8808010}");
        // isallfield is true only for BF_ALL; each field is tied to the single business object
        // above.
        field(BF_ALL, "全部字段", 8808501, true);
        field(BF1, "入职", 8808502, false);
        field(BF2, "调动", 8808501, false);
        // The strategytype string is the value the edit form's F7 filter lists, and each strategy
        // belongs to one field.
        strategy(S_ALL_0, "继承上级", "0", BF_ALL);
        strategy(S_ALL_3, "公司", "3", BF_ALL);
        strategy(S_F1_0, "入职继承上级", "0", BF1);
        strategy(S_F2_0, "调动继承上级", "0", BF2);
        strategy(S_F1_3, "入职公司", "3", BF1);
        strategy(S_F2_3, "调动公司", "3", BF2);
        strategy(S_F1_4, "入职自身", "4", BF1);
    }

    /**
     * Every single quote is replaced, including any inside a value, so names here must not contain
     * one. Returns whatever Host.storeData returns.
     */
    static Object data(String entity, String json) {
        return Host.storeData(entity, json.replace('\'', '"'));
    }

    /**
     * Each org is stored twice with the same id and number, as haos_adminorg and as bos_org.
     */
    private static void org(long id, String name, long type, long parent) {
        data("haos_adminorg", "{'id': " + id + ", 'number': 'MS-" + name + "', 'name': '" + name + "', 'adminorgtype': "
            + type + (parent == 0 ? "" : ", 'parent': " + parent) + "}");
        data("bos_org", "{'id': " + id + ", 'number': 'MS-" + name + "', 'name': '" + name + "'}");
    }

    /**
     * The number is MS- plus the id, so each field gets its own number.
     */
    private static void field(long id, String name, long type, boolean all) {
        data("hbss_bussinessfield", "{'id': " + id + ", 'number': 'MS-" + id + "', 'name': '" + name
            + "', 'bussinesstype': " + type + ", 'bussinessobject': 8808510, 'isallfield': " + all + "}");
    }

    private static void strategy(long id, String name, String type, long field) {
        data("hbss_strategy", "{'id': " + id + ", 'number': 'MS-" + id + "', 'name': '" + name + "', 'strategytype': '"
            + type + "', 'bussinessfield': " + field + "}");
    }
}
