/*
 * Seeds the shared master-data records once for every test class that calls load. RECORDS is a
 * text block with one record per line: an entity name followed by its JSON fields. load stores the
 * root admin org first and then these records, all through TestRecords.
 */
package kd.hr.hbss.formplugin.web.md;

import kd.hr.hbss.formplugin.web.TestRecords;

/**
 * Records the master-data tests share: an org tree under the root 100000, work roles with main persons in charge,
 * employees with their position and labor relations (917001 also with an ended one).
 */
final class MdData {
    /**
     * Guarded by the class lock taken in load; it stays false until both stores have finished.
     */
    private static boolean loaded;

    /**
     * Cases the tests rely on: 910003 is disabled; 910004 hangs directly under the root and has no
     * work role; 917001 has an ended relation 919000 (business status "2") beside 919001 (status
     * "1"), so a lookup limited to status "1", such as querylaborrelTypeAndStatus, finds only
     * 919001. 920003 names no labor relation, and 920004 is out of business. Role 911002 is linked
     * to its person only through a non-effective row, and role 911003 is not a main person in
     * charge. Persons 912002 to 912004 have no headsculpture.
     */
    private static final String RECORDS = """
        haos_adminorgtype {"id": 1010, "number": "1010", "name": "公司", "adminorgtypest": 1010}
        haos_adminorgtype {"id": 1040, "number": "1040", "name": "部门", "adminorgtypest": 1040}
        haos_adminorg {"id": 910001, "number": "HD", "name": "华东公司", "enable": "1", "adminorgtype": 1010, "description": "华东"}
        haos_adminorg {"id": 910002, "number": "SH", "name": "上海部", "enable": "1", "adminorgtype": 1040, "description": "上海"}
        haos_adminorg {"id": 910003, "number": "TY", "name": "停用部", "enable": "0", "adminorgtype": 1040}
        haos_adminorg {"id": 910004, "number": "HN", "name": "华南公司", "enable": "1", "adminorgtype": 1010}
        haos_adminstruct {"id": 913001, "adminorg": 910001, "parent": 100000, "longnumber": "G!HD", "isleaf": false}
        haos_adminstruct {"id": 913002, "adminorg": 910002, "parent": 910001, "longnumber": "G!HD!SH", "isleaf": true}
        haos_adminstruct {"id": 913003, "adminorg": 910003, "parent": 910001, "longnumber": "G!HD!TY", "isleaf": true}
        haos_adminstruct {"id": 913004, "adminorg": 910004, "parent": 100000, "longnumber": "G!HN", "isleaf": true}
        hbss_laborreltype {"id": 915001, "number": "T1", "name": "正式"}
        hbss_laborreltype {"id": 915002, "number": "T2", "name": "实习"}
        hbss_laborrelstatus {"id": 915101, "number": "S1", "name": "在职"}
        hers_depemp {"id": 916001, "person": 912001, "employee": 917001, "cmpemp": 918001}
        hers_depemp {"id": 916002, "person": 912002, "employee": 917002, "cmpemp": 918002}
        hers_depemp {"id": 916003, "person": 912003, "employee": 917003, "cmpemp": 918003}
        hers_depemp {"id": 916004, "person": 912004, "employee": 917004, "cmpemp": 918004}
        hers_empentrel {"id": 919000, "employee": 917001, "laborrelationtype": 915002, "laborrelationstatus": 915101, "businessstatus": "2"}
        hers_empentrel {"id": 919001, "employee": 917001, "laborrelationtype": 915001, "laborrelationstatus": 915101, "businessstatus": "1"}
        hers_empentrel {"id": 919002, "employee": 917002, "laborrelationtype": 915002, "laborrelationstatus": 915101, "businessstatus": "1"}
        hbss_empquerylist {"id": 920001, "person": 912001, "depemp": 916001, "employee": 917001, "adminorg": 910001, "org": 910001, "isprimary": true, "businessstatus": "1", "status": "1", "hers_empposorgrel": 920001, "hers_empentrel": 919001}
        hbss_empquerylist {"id": 920002, "person": 912002, "depemp": 916002, "employee": 917002, "adminorg": 910002, "org": 910002, "isprimary": true, "businessstatus": "1", "status": "1", "hers_empposorgrel": 920002, "hers_empentrel": 919002}
        hbss_empquerylist {"id": 920003, "person": 912003, "depemp": 916003, "employee": 917003, "adminorg": 910004, "org": 910004, "isprimary": true, "businessstatus": "1", "status": "1", "hers_empposorgrel": 920003}
        hbss_empquerylist {"id": 920004, "person": 912004, "depemp": 916004, "employee": 917004, "adminorg": 910001, "org": 910001, "isprimary": true, "businessstatus": "2", "status": "1", "hers_empposorgrel": 920004}
        hers_person {"id": 912001, "number": "P1", "name": "张三", "headsculpture": "/photos/zs.png"}
        hers_person {"id": 912002, "number": "P2", "name": "李四"}
        hers_person {"id": 912003, "number": "P3", "name": "王五"}
        hbss_workroles {"id": 911001, "number": "R1", "name": "华东负责人", "adminorg": 910001, "mainpeoincharge": true}
        hbss_workroles {"id": 911002, "number": "R2", "name": "上海负责人", "adminorg": 910002, "mainpeoincharge": true}
        hbss_workroles {"id": 911003, "number": "R3", "name": "华东副手", "adminorg": 910001, "mainpeoincharge": false}
        hbss_personrolerelhis {"id": 914001, "role": 911001, "person": 912001, "iseffective": true, "index": 1}
        hbss_personrolerelhis {"id": 914002, "role": 911001, "person": 912002, "iseffective": true, "index": 2}
        hbss_personrolerelhis {"id": 914003, "role": 911003, "person": 912003, "iseffective": true, "index": 1}
        hbss_personrolerelhis {"id": 914004, "role": 911002, "person": 912003, "iseffective": false, "index": 1}
        hers_person {"id": 912004, "number": "P4", "name": "赵六"}
        """;

    private MdData() {
    }

    /**
     * synchronized together with the flag means test classes that load in parallel store the
     * records only once per JVM.
     */
    static synchronized void load() {
        if (loaded) {
            return;
        }
        // The root goes in first because the org structure rows name 100000 as their parent.
        TestRecords.store(TestRecords.ROOT_ADMIN_ORG);
        TestRecords.store(RECORDS);
        // This is set only after both stores have returned, so if a store throws, the next call
        // tries again.
        loaded = true;
    }
}
