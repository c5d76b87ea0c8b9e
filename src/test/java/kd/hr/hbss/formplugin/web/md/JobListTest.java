/*
 * Seeds job classes, job groups, jobs and grade and level schemes once for the class, then opens
 * lists through Host and checks which rows they show. The class tree has root 1010, class 20 with
 * an enabled child 21 and a disabled child 22, and class 30, whose number 011 shares the prefix
 * 01. Jobs hang off groups, and groups point at classes. Each test builds its own Host, opens a
 * list by form id, may click a tree node, and then reads the primary keys or cell text of the rows
 * the list's filter leaves.
 */
package kd.hr.hbss.formplugin.web.md;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import host.Host;
import host.ListView;

/**
 * Through the stand-in host: job trees, grade and level scheme details, the status filter.
 */
class JobListTest {

    @BeforeAll
    static void data() {
        // Each entry is an entity name, whitespace, then the record as JSON; the entryentity
        // arrays hold the detail rows whose names the scheme lists summarise.
        String[] records = {
            "hjms_jobcls {\"id\": 1010, \"number\": \"ALL\", \"name\": \"全部职位类\", \"longnumber\": \"ALL\", \"enable\": \"1\"}",
            "hjms_jobcls {\"id\": 20, \"number\": \"01\", \"name\": \"管理类\", \"parent\": 1010, \"longnumber\": \"01\", \"enable\": \"1\"}",
            "hjms_jobcls {\"id\": 21, \"number\": \"0101\", \"name\": \"高管\", \"parent\": 20, \"longnumber\": \"01!0101\", \"enable\": \"1\", \"isleaf\": true}",
            "hjms_jobcls {\"id\": 22, \"number\": \"0102\", \"name\": \"停用类\", \"parent\": 20, \"longnumber\": \"01!0102\", \"enable\": \"0\", \"isleaf\": true}",
            "hjms_jobcls {\"id\": 30, \"number\": \"011\", \"name\": \"相似编码\", \"parent\": 1010, \"longnumber\": \"011\", \"enable\": \"1\", \"isleaf\": true}",
            "hjms_jobgroup {\"id\": 906101, \"number\": \"JG1\", \"name\": \"管理族\", \"jobcls\": 20}",
            "hjms_jobgroup {\"id\": 906102, \"number\": \"JG2\", \"name\": \"高管族\", \"jobcls\": 21}",
            "hjms_job {\"id\": 906201, \"number\": \"JB1\", \"name\": \"经理\", \"jobgroup\": 906101, \"status\": \"C\", \"enable\": \"1\"}",
            "hjms_job {\"id\": 906202, \"number\": \"JB2\", \"name\": \"总裁\", \"jobgroup\": 906102, \"status\": \"A\", \"enable\": \"1\"}",
            "hjms_job {\"id\": 906203, \"number\": \"JB3\", \"name\": \"旧经理\", \"jobgroup\": 906101, \"status\": \"C\", \"enable\": \"0\"}",
            "hjms_jobgradescm {\"id\": 900701, \"number\": \"G1\", \"name\": \"管理职等\", \"entryentity\": [{\"jobgrade_name\": \"A\"},"
                + " {\"jobgrade_name\": \"B\"}, {\"jobgrade_name\": \"C\"}, {\"jobgrade_name\": \"D\"}, {\"jobgrade_name\": \"E\"}]}",
            "hjms_jobgradescm {\"id\": 900702, \"number\": \"G2\", \"name\": \"专业职等\", \"entryentity\": [{\"jobgrade_name\": \"P1\"},"
                + " {\"jobgrade_name\": \"P2\"}]}",
            "hjms_jobgradescm {\"id\": 900703, \"number\": \"G3\", \"name\": \"空职等\"}",
            "hjms_joblevelscm {\"id\": 900711, \"number\": \"L1\", \"name\": \"管理职级\", \"entryentity\": [{\"joblevel_name\": \"M1\"},"
                + " {\"joblevel_name\": \"M2\"}, {\"joblevel_name\": \"M3\"}, {\"joblevel_name\": \"M4\"}, {\"joblevel_name\": \"M5\"}]}"};
        for (String record : records) {
            // A split limit of 2 cuts only at the first run of whitespace, so spaces inside the
            // JSON stay in parts[1]; "hjms_job {...}" gives "hjms_job" and the whole JSON text.
            String[] parts = record.split("\\s+", 2);
            Host.storeData(parts[0], parts[1]);
        }
    }

    /**
     * Collects each row's primary key in row order, so assertEquals on the result checks order as
     * well as membership.
     */
    private static List<Object> ids(ListView list) {
        List<Object> ids = new ArrayList<>();
        list.getRows().forEach(row -> ids.add(row.getPkValue()));
        return ids;
    }

    @Test
    void jobClassNodeListsItsEnabledSubtreeByLongNumber() {
        Host host = new Host();
        ListView list = (ListView)host.open("hbss_jobclsf7treelist", null);
        host.node("20", null);
        // Pattern 01!% matches 21 (01!0101) and 22 (01!0102) but not 30, whose long number 011 has
        // no "!" after 01; the id = 20 term brings in the clicked node itself.
        assertTrue(list.getFilters().toString().contains("longnumber like 01!% or (id = 20)"));
        // "011" only starts like "01" and 22 is disabled
        assertEquals(List.of(20L, 21L), ids(list));
        // The root's subtree holds every enabled class; containsAll checks membership without
        // depending on row order.
        host.node("1010", null);
        assertTrue(ids(list).containsAll(List.of(20L, 21L, 30L, 1010L)));

        // Class 20 owns group 906101 with jobs 906201 and 906203, and 906203 is disabled; 906202
        // sits in group 906102 under class 21, so it is not listed even though 21 is in the
        // subtree.
        ListView jobs = (ListView)host.open("hbss_jobf7treelist", null);
        host.node("20", null);
        // only the jobs of the class's own groups, enabled
        assertEquals(List.of(906201L), ids(jobs));
    }

    @Test
    void schemeDetailsShowFourNamesThenEllipsis() {
        Host host = new Host();
        // The detail text is id=names; 900701 has five grades, so A to D are joined and "..."
        // follows; 900702 has two, shown whole; 900703 has no entries and shows null. The 9007
        // prefix keeps only this class's schemes.
        ListView grades = (ListView)host.open("hbss_jobgradescmlist", null);
        assertEquals(List.of("900701=A, B, C, D...", "900702=P1, P2", "900703=null"),
            OrgPickerTest.column(grades, "jobgradedetail").stream().filter(c -> c.startsWith("9007")).toList());
        ListView levels = (ListView)host.open("hbss_joblevelscmlist", null);
        // The same four-then-ellipsis rule applies to level scheme 900711, which has five levels
        // M1 to M5.
        assertTrue(OrgPickerTest.column(levels, "jobleveldetail").contains("900711=M1, M2, M3, M4..."));
    }

    @Test
    void statusFilterKeepsAuditedEnabledRowsOnly() {
        Host host = new Host();
        ListView list = (ListView)host.open("hbss_hrstatusfilterlist", null);
        // Only 906201 has status C and enable 1; 906202 has status A and 906203 is disabled, so
        // both are filtered out.
        List<Object> ids = ids(list);
        assertTrue(ids.contains(906201L));
        assertTrue(!ids.contains(906202L) && !ids.contains(906203L));
    }
}
