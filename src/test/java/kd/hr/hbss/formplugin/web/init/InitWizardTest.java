/*
 * Exercises the task list and the initialisation wizard through the Host, acting as the user each
 * task is charged to. The task list leaves out disabled tasks and shows a completion percentage;
 * its name link opens the wizard. The wizard shows progress as finished over total items, groups
 * items by step and refuses to open an item whose start prerequisite is unfinished. completeitem,
 * after a confirmation, finishes items and reports those already done, blocked by a prerequisite
 * or holding uninitialised data; once every item is done it finishes the task and plan.
 */
package kd.hr.hbss.formplugin.web.init;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import host.FormView;
import host.Host;
import host.ListView;
import host.Store;
import kd.bos.context.RequestContext;

/**
 * Through the stand-in host: the task list with InitTaskList and the wizard with InitWizardPlugin.
 */
class InitWizardTest {

    /** The user the tasks here are assigned to. */
    private static final String USER = "7100001";

    /**
     * Each test runs as USER, and asDefaultUser puts user 1 back afterwards so that later tests
     * start from the same context.
     */
    @BeforeEach
    void asTaskUser() {
        RequestContext.get().setUserId(USER);
    }

    @AfterEach
    void asDefaultUser() {
        RequestContext.get().setUserId("1");
    }

    private static void store(String entity, String json) {
        Host.storeData(entity, json);
    }

    /** An item of app 7100701; more is the rest of its JSON (step, dependencies...). */
    private static void item(long id, String name, String more) {
        // The id also forms the number, I5- plus the id; more is inserted verbatim, so it must be
        // valid JSON members.
        store("hbss_inititem", "{\"id\": " + id + ", \"number\": \"I5-" + id + "\", \"name\": \"" + name
            + "\", \"bizappid\": 7100701, " + more + "}");
    }

    private static String status(String table, long id) {
        // Reads fstatus of the row with that fid; get(0) throws if no row matches.
        return (String)Store.get().rows("SELECT fstatus FROM " + table + " WHERE fid = ?", id).get(0).get("fstatus");
    }

    /** Opens the wizard of a task from the task list, through the task name's link. */
    private static FormView wizard(Host host, long taskId) {
        // The list must be open first, because the click goes to its name link for that task id.
        host.list("hbss_inittask");
        host.click("name", String.valueOf(taskId));
        return host.top();
    }

    @Test
    void taskListShowsScheduleAndWizardCompletesItemsWhosePrerequisitesAreDone() {
        Host host = new Host();
        store("hbss_initstep", "{\"id\": 7100101, \"number\": \"I5-S1\", \"name\": \"I5基础\", \"index\": 7101,"
            + " \"description\": \"I5说明\"}");
        store("bos_devportal_bizapp", "{\"id\": 7100701, \"number\": \"H7-7100701\", \"name\": \"初始化应用\"}");
        item(7100111L, "I5甲", "\"stepid\": 7100101");
        item(7100112L, "I5乙", "\"stepid\": 7100101");
        // dependtype S makes I5甲 a prerequisite for starting I5丙.
        item(7100113L, "I5丙", "\"stepid\": 7100101, \"dependentry\": [{\"dependitemid\": 7100111,"
            + " \"dependtype\": \"S\"}]");
        store("hbss_initplan", "{\"id\": 7100201, \"number\": \"I5-P\", \"name\": \"I5计划\", \"status\": \"A\"}");
        store("hbss_inittask", "{\"id\": 7100301, \"number\": \"I5-T1\", \"name\": \"I5任务\", \"planid\": 7100201,"
            + " \"enable\": \"1\", \"status\": \"A\", \"chargeid\": [" + USER + "],"
            + " \"itementry\": [{\"itemid\": 7100111},"
            + " {\"itemid\": 7100112, \"finishstatus\": \"C\"}, {\"itemid\": 7100113}]}");
        // Disabled, so the list shows only T1.
        store("hbss_inittask", "{\"id\": 7100302, \"number\": \"I5-T2\", \"name\": \"I5停用\", \"planid\": 7100201,"
            + " \"enable\": \"0\", \"chargeid\": [" + USER + "], \"itementry\": [{\"itemid\": 7100111}]}");

        ListView tasks = (ListView)host.list("hbss_inittask");
        assertEquals(1, tasks.getRows().size());
        // One of three items (I5乙) is finished, so the percentage is 1/3 = 33.33%.
        assertEquals("[I5-T1, I5任务, I5计划, A, 33.33%]", tasks.cells().get(0).toString());

        FormView wizard = wizard(host, 7100301L);
        String page = host.show();
        assertTrue(page.contains("shows completedprogress: \"1/3\""), page);
        // The single step appears in the custom control with status1=B.
        assertTrue(page.contains("shows customcontrolap: {curKey=I5基础, status1=B, text1=I5基础}"), page);

        // The third item's "start" prerequisite is not done: its page does not open.
        host.select(List.of("2"));
        // Opening I5丙 through its inititem link is refused, because I5甲 is not finished.
        host.click("entryentity", "inititem");
        assertEquals(List.of("tip: 前置项“I5甲”未完成初始化，不能开始I5丙的初始化，请先完成“I5甲”初始化\r\n;"),
            wizard.takeMessages());

        // Only I5甲 succeeds: I5乙 is already finished, and I5丙 fails even though I5甲 succeeds in
        // the same run.
        host.select(List.of("0", "1", "2"));
        wizard.invokeOperation("completeitem");
        // Completion waits for this confirmation.
        host.answer("ok");
        List<String> messages = wizard.takeMessages();
        assertTrue(messages.contains("message: 共3张单据，执行成功1张，失败2张 | I5乙初始化项已经完成初始化"
            + " I5丙：前置初始化项“I5甲”尚未完成初始化"), messages.toString());
        // Progress becomes 2/3, and with one item still open the task and plan are in B, not C.
        assertTrue(host.show().contains("shows completedprogress: \"2/3\""));
        assertEquals("C", Store.get().rows("SELECT ffinishstatus FROM t_hbss_inittaskitem WHERE fid = 7100301 AND"
            + " fitemid = 7100111").get(0).get("ffinishstatus"));
        assertEquals("B", status("t_hbss_inittask", 7100301L));
        assertEquals("B", status("t_hbss_initplan", 7100201L));
    }

    @Test
    void lastItemWaitsForItsDataThenFinishesTaskAndPlan() {
        Host host = new Host();
        store("bos_entityobject", "{\"id\": \"haos_adminorgtype\", \"number\": \"haos_adminorgtype\","
            + " \"name\": \"组织类型\"}");
        store("hbss_initstep", "{\"id\": 7100102, \"number\": \"I5-S2\", \"name\": \"I5数据\", \"index\": 7102}");
        item(7100114L, "I5类型", "\"stepid\": 7100102, \"mainentityid\": \"haos_adminorgtype\"");
        store("hbss_initplan", "{\"id\": 7100202, \"number\": \"I5-P2\", \"name\": \"I5计划二\", \"status\": \"B\"}");
        store("hbss_inittask", "{\"id\": 7100303, \"number\": \"I5-T3\", \"name\": \"I5任务三\", \"planid\": 7100202,"
            + " \"enable\": \"1\", \"status\": \"B\", \"chargeid\": [" + USER + "],"
            + " \"itementry\": [{\"itemid\": 7100114,"
            + " \"finishstatus\": \"B\"}]}");
        // This record of batch 7100303 is not marked initialised, which blocks completing the
        // item.
        store("haos_adminorgtype", "{\"id\": 7100501, \"number\": \"I5-OT\", \"name\": \"I5未初始化\","
            + " \"batchid\": 7100303}");

        FormView wizard = wizard(host, 7100303L);
        host.select(List.of("0"));
        wizard.invokeOperation("completeitem");
        host.answer("ok");
        assertTrue(wizard.takeMessages().contains("message: 共1张单据，执行成功0张，失败1张 | I5类型初始化项中存在数据未执行初始化"));
        assertEquals("B", status("t_hbss_inittask", 7100303L));

        // Marking the record initialised lets the next attempt succeed.
        Store.get().execute("UPDATE t_haos_adminorgtype SET fisinited = '1' WHERE fid = 7100501");
        host.select(List.of("0"));
        wizard.invokeOperation("completeitem");
        host.answer("ok");
        assertTrue(wizard.takeMessages().contains("success: 初始化已完成"));
        // Completing the last item sets task and plan to C and opens the finish form; closing it
        // returns to the list.
        assertEquals("C", status("t_hbss_inittask", 7100303L));
        assertEquals("C", status("t_hbss_initplan", 7100202L));
        assertEquals("hbss_initfinishk", host.top().getFormId());
        host.top().close();
        assertEquals("bos_list", host.top().getFormId());
    }

    @Test
    void clickingAStepOfTheWizardListsThatStepsItems() {
        Host host = new Host();
        store("hbss_initstep", "{\"id\": 7100103, \"number\": \"I5-S3\", \"name\": \"I5第一步\", \"index\": 7103}");
        store("hbss_initstep", "{\"id\": 7100104, \"number\": \"I5-S4\", \"name\": \"I5第二步\", \"index\": 7104}");
        item(7100115L, "I5一项", "\"stepid\": 7100103");
        item(7100116L, "I5二项", "\"stepid\": 7100104");
        store("hbss_initplan", "{\"id\": 7100203, \"number\": \"I5-P3\", \"name\": \"I5计划三\", \"status\": \"A\"}");
        store("hbss_inittask", "{\"id\": 7100304, \"number\": \"I5-T4\", \"name\": \"I5任务四\", \"planid\": 7100203,"
            + " \"enable\": \"1\", \"chargeid\": [7100002], \"itementry\": [{\"itemid\": 7100115},"
            + " {\"itemid\": 7100116}]}");
        // Switches to the user charged with this task; asDefaultUser resets it afterwards.
        RequestContext.get().setUserId("7100002");
        FormView wizard = wizard(host, 7100304L);
        // The wizard starts on the first step's items.
        assertEquals("I5一项", wizard.getModel().getValue("inititem", 0));
        // Clicking the custom control with a step name reloads the entry with that step's items
        // only, here one row.
        host.custom("customcontrolap", "click", "I5第二步");
        assertEquals("I5二项", wizard.getModel().getValue("inititem", 0));
        assertEquals(1, wizard.getModel().getEntryRowCount("entryentity"));
    }

    @Test
    void aTaskWithNoItemsIsListedAndItsWizardOpensEmpty() {
        Host host = new Host();
        store("hbss_initstep", "{\"id\": 7100105, \"number\": \"I5-S5\", \"name\": \"I5空步\", \"index\": 7105}");
        item(7100117L, "I5空项", "\"stepid\": 7100105");
        store("hbss_initplan", "{\"id\": 7100204, \"number\": \"I5-P4\", \"name\": \"I5计划四\", \"status\": \"A\"}");
        // With no itementry, the list shows 0% and the wizard opens with an empty entry.
        store("hbss_inittask", "{\"id\": 7100305, \"number\": \"I5-T5\", \"name\": \"I5空任务\", \"planid\": 7100204,"
            + " \"enable\": \"1\", \"status\": \"A\", \"chargeid\": [7100003]}");
        RequestContext.get().setUserId("7100003");
        ListView tasks = (ListView)host.list("hbss_inittask");
        assertEquals("[I5-T5, I5空任务, I5计划四, A, 0%]", tasks.cells().get(0).toString());
        FormView wizard = wizard(host, 7100305L);
        assertEquals("hbss_initwizard", wizard.getFormId());
        assertEquals(0, wizard.getModel().getEntryRowCount("entryentity"));
    }
}
