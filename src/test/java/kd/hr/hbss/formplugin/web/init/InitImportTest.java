/*
 * Drives a whole import through the Host. It seeds an item, plan and task whose template targets
 * haos_adminorgtype, opens the item's data page and walks the import start form from a rejected
 * sheet to an accepted one. The sheet helper writes each workbook into the JUnit temporary
 * directory, so every run builds its files afresh. After the background import, the test checks
 * the stored rows, the task item and task statuses and the refreshed page, and confirms that a
 * finished item refuses a second import.
 */
package kd.hr.hbss.formplugin.web.init;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import host.FormView;
import host.Host;
import host.Store;

/**
 * Through the stand-in host: the import start form with InitImportStartPlugin and HRinitImportStartPlugin,
 * the importing form with ImportingPlugin and the import plug-in HRinitImportPlugin, opened from the data page.
 */
class InitImportTest {

    /**
     * JUnit creates this directory for each test and removes it afterwards, so the workbooks
     * written by sheet never outlive the test.
     */
    @TempDir
    Path dir;

    private static void store(String entity, String json) {
        Host.storeData(entity, json);
    }

    /** A sheet of rows, each a list of cell texts. */
    private Path sheet(String name, List<List<String>> rows) throws IOException {
        // Files.newOutputStream truncates any existing file of this name, so calling sheet twice
        // with one name keeps only the last content.
        Path file = dir.resolve(name);
        // Resources close in reverse order: the stream closes first, then the workbook, and both
        // close after book.write has run.
        try (Workbook book = new XSSFWorkbook(); OutputStream out = Files.newOutputStream(file)) {
            Sheet sheet = book.createSheet("data");
            // Row r of the list becomes sheet row r and its c-th text becomes cell c, so the first
            // inner list is the sheet's first row. Every cell is stored as a string.
            for (int r = 0; r < rows.size(); r++) {
                Row row = sheet.createRow(r);
                for (int c = 0; c < rows.get(r).size(); c++) {
                    row.createCell(c).setCellValue(rows.get(r).get(c));
                }
            }
            book.write(out);
        }
        return file;
    }

    @Test
    void uploadedSheetImportsItsRowsIntoTheTaskBatch() throws IOException {
        Host host = new Host();
        store("bos_entityobject", "{\"id\": \"haos_adminorgtype\", \"number\": \"haos_adminorgtype\","
            + " \"name\": \"组织类型\"}");
        store("bos_importtemplate", "{\"id\": 7300401, \"number\": \"I7-TPL\", \"name\": \"I7模板\", \"bizobject\":"
            + " \"haos_adminorgtype\", \"entryentity\": [{\"fieldkey\": \"number\"}, {\"fieldkey\": \"name\"}]}");
        store("bos_devportal_bizapp", "{\"id\": 7300701, \"number\": \"H7-7300701\", \"name\": \"初始化应用\"}");
        store("hbss_inititem", "{\"id\": 7300111, \"bizappid\": 7300701, \"number\": \"I7-1\", \"name\": \"I7类型\","
            + " \"mainentityid\":"
            + " \"haos_adminorgtype\", \"templateid\": 7300401}");
        store("hbss_initplan", "{\"id\": 7300201, \"number\": \"I7-P\", \"name\": \"I7计划\", \"status\": \"A\"}");
        store("hbss_inittask", "{\"id\": 7300301, \"number\": \"I7-T\", \"name\": \"I7任务\", \"planid\": 7300201,"
            + " \"status\": \"A\", \"itementry\": [{\"itemid\": 7300111}]}");
        store("haos_adminorgtype", "{\"id\": 7300501, \"number\": \"I7-A\", \"name\": \"I7旧\"}");

        // Reuses the data-page opener of InitStdPageTest with item 7300111, plan 7300201 and task
        // 7300301 seeded above.
        FormView page = InitStdPageTest.openPage(host, 7300111L, 7300201L, 7300301L);
        host.click("toolbarap", "bar_import");
        FormView start = host.top();
        assertEquals("hbss_initimportstart", start.getFormId());
        // Pressing OK before any upload queues the first of the two expected errors.
        host.click("btnok", null);
        // The first row of this sheet names haos_position rather than the template's
        // haos_adminorgtype, and the test expects the format error for it.
        host.upload("btnupload", sheet("wrong.xlsx", List.of(List.of("岗位 # haos_position"), List.of("number"),
            List.of("X"), List.of("Y"))).toString());
        assertEquals(List.of("error: 请上传数据文件后操作", "error: 数据模板格式错误，请上传正确格式的数据模板"),
            start.takeMessages());

        // I7-A has the same number as stored row 7300501 and I7-B is new, so both rows count as
        // successes: 2.
        host.upload("btnupload", sheet("types.xlsx", List.of(List.of("组织类型 # haos_adminorgtype"),
            List.of("number", "name", "initsource"), List.of("I7-A", "I7改", "I"), List.of("I7-B", "I7新", "I")))
            .toString());
        assertEquals("types.xlsx", start.getModel().getValue("filename"));
        host.click("btnok", null);
        assertEquals(List.of("error: 请选择匹配规则"), start.takeMessages());
        // Choosing number as the key field lets I7-A update the existing row instead of adding a
        // second one.
        host.set("keyfields", "number", -1);
        host.click("btnok", null);
        // The import runs in the background; waiting first makes the importing form and its
        // success count visible.
        host.waitBackground();
        assertEquals("hbss_initimporting", host.top().getFormId());
        assertTrue(host.show().contains("shows successall: \"2\""));

        List<Map<String, Object>> rows = Store.get().rows("SELECT fid, fname, fbatchid, finitsource"
            + " FROM t_haos_adminorgtype WHERE fnumber IN ('I7-A', 'I7-B') ORDER BY fnumber");
        // The id stays 7300501, which shows the row was updated in place.
        assertEquals(7300501L, rows.get(0).get("fid"));
        assertEquals("I7改", rows.get(0).get("fname"));
        assertEquals(List.of(7300301L, 7300301L), List.of(rows.get(0).get("fbatchid"), rows.get(1).get("fbatchid")));
        // After the import, both the task item and the task of 7300301 are in status B.
        assertEquals("B", Store.get().rows("SELECT ffinishstatus FROM t_hbss_inittaskitem WHERE fid = 7300301")
            .get(0).get("ffinishstatus"));
        assertEquals("B", Store.get().rows("SELECT fstatus FROM t_hbss_inittask WHERE fid = 7300301").get(0)
            .get("fstatus"));

        host.top().close();
        assertEquals(page, host.top());
        host.click("toolbarap", "bar_refresh");
        // After the refresh, the page's entry lists both rows of batch 7300301.
        assertEquals(2, page.getModel().getEntryEntity("entryentity").size());

        // A finished item takes no more data.
        Store.get().execute("UPDATE t_hbss_inittaskitem SET ffinishstatus = 'C' WHERE fid = 7300301");
        // Clears earlier messages so that index 0 below is the refusal.
        page.takeMessages();
        host.click("toolbarap", "bar_import");
        // The start form does not open; the data page stays on top.
        assertEquals(page, host.top());
        assertEquals("error: 该初始化项已经设置为完成初始化，不能再引入数据", page.takeMessages().get(0));
    }
}
