/*
 * Checks the data page that shows an item's records for one task. It lists only rows whose batchid
 * is that task, renders reference and enum fields as text, and deletes only rows not yet
 * initialised. With an empty selection, or one holding only an initialised row, it refuses to
 * finish or delete. openPage builds the form parameters and is also used by InitImportTest.
 */
package kd.hr.hbss.formplugin.web.init;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import host.FormView;
import host.Host;
import host.Store;
import kd.bos.form.FormShowParameter;

/**
 * Through the stand-in host: the item data page with InitStdPagePlugin and the field utils of init/util.
 */
class InitStdPageTest {

    private static void store(String entity, String json) {
        Host.storeData(entity, json);
    }

    /** The data page of an item of a plan's task, opened with the parameters the wizard passes. */
    static FormView openPage(Host host, long itemId, long planId, long taskId) {
        // The page is keyed by these four custom parameters: item, plan and task ids and the item
        // status A.
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("hbss_initstdpage");
        parameter.setCustomParam("inititemid", itemId);
        parameter.setCustomParam("initplanid", planId);
        parameter.setCustomParam("inittaskid", taskId);
        parameter.setCustomParam("inititemstatus", "A");
        return host.open(parameter, null);
    }

    @Test
    void pageListsTheBatchAndDeletesOnlyUninitialisedRows() {
        Host host = new Host();
        store("bos_entityobject", "{\"id\": \"haos_adminorgtype\", \"number\": \"haos_adminorgtype\","
            + " \"name\": \"组织类型\"}");
        store("haos_adminorgtypestd", "{\"id\": 7200601, \"number\": \"I6-STD\", \"name\": \"I6标准\"}");
        // The template fields number, adminorgtypest and initsource become the page's columns in
        // that order.
        store("bos_importtemplate", "{\"id\": 7200401, \"number\": \"I6-TPL\", \"name\": \"I6模板\", \"bizobject\":"
            + " \"haos_adminorgtype\", \"entryentity\": [{\"fieldkey\": \"number\"},"
            + " {\"fieldkey\": \"adminorgtypest\"}, {\"fieldkey\": \"initsource\"}]}");
        store("bos_devportal_bizapp", "{\"id\": 7200701, \"number\": \"H7-7200701\", \"name\": \"初始化应用\"}");
        store("hbss_inititem", "{\"id\": 7200111, \"bizappid\": 7200701, \"number\": \"I6-1\", \"name\": \"I6类型\","
            + " \"mainentityid\":"
            + " \"haos_adminorgtype\", \"templateid\": 7200401}");
        store("hbss_initplan", "{\"id\": 7200201, \"number\": \"I6-P\", \"name\": \"I6计划\", \"status\": \"A\","
            + " \"itementry\": [{\"itemid\": 7200111}]}");
        store("hbss_inittask", "{\"id\": 7200301, \"number\": \"I6-T\", \"name\": \"I6任务\", \"planid\": 7200201,"
            + " \"status\": \"A\", \"itementry\": [{\"itemid\": 7200111}]}");
        // Fields shared by the three records: initsource I, shown as its display text, and a
        // reference to the standard type 7200601.
        String row = "{\"initsource\": \"I\", \"adminorgtypest\": 7200601, ";
        store("haos_adminorgtype", row + "\"id\": 7200501, \"number\": \"I6-A\", \"batchid\": 7200301}");
        store("haos_adminorgtype", row + "\"id\": 7200502, \"number\": \"I6-B\", \"batchid\": 7200301,"
            + " \"isinited\": true}");
        // Batch 7200399 belongs to another task, so this row must not appear.
        store("haos_adminorgtype", row + "\"id\": 7200503, \"number\": \"I6-C\", \"batchid\": 7200399}");

        FormView page = openPage(host, 7200111L, 7200201L, 7200301L);
        assertEquals("I6类型", page.getFormShowParameter().getCaption());
        String shown = host.show();
        // isinited shows as 0 or 1, and the reference shows as the standard type's name.
        assertTrue(shown.contains("0: isinited=0 number=I6-A adminorgtypest=I6标准 initsource=引入\n"
            + "    1: isinited=1 number=I6-B adminorgtypest=I6标准 initsource=引入\n"), shown);

        // Row 0 is I6-A, not initialised, and is deleted; row 1 is I6-B, initialised, and is
        // refused.
        host.select(List.of("0", "1"));
        host.click("toolbarap", "bar_delete");
        assertTrue(page.takeMessages().contains("message: 共2张单据，删除成功1张，失败1张 | 第2行:只能删除未初始化的数据;"));
        assertTrue(Store.get().rows("SELECT fid FROM t_haos_adminorgtype WHERE fid = 7200501").isEmpty());
        assertEquals(1, page.getModel().getEntryEntity("entryentity").size());
        // After the delete, the task item and the plan are in status B.
        assertEquals("B", Store.get().rows("SELECT ffinishstatus FROM t_hbss_inittaskitem WHERE fid = 7200301")
            .get(0).get("ffinishstatus"));
        assertEquals("B", Store.get().rows("SELECT fstatus FROM t_hbss_initplan WHERE fid = 7200201").get(0)
            .get("fstatus"));

        // A single row that is already initialised is refused as it is.
        host.select(List.of("0"));
        // After the delete, row 0 is I6-B, already initialised, so finishing it is cancelled with
        // a tip.
        host.click("toolbarap", "bar_finishinit");
        assertEquals(List.of("tip: 数据已初始化", "cancelled: initdatacomplete"), page.takeMessages());
        host.select(List.of());
        host.click("toolbarap", "bar_delete");
        assertEquals(List.of("tip: 请选择要执行的数据", "cancelled: initdatadelete"), page.takeMessages());
    }
}
