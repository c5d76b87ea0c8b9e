/*
 * Tests the tax unit form and its spreadsheet import. Form tests add tax places through pick(),
 * which clicks the new button and returns the chosen division ids as picker data. A tax unit must
 * not repeat a division and needs exactly one main place to save. importRows writes the rows as a
 * sheet with POI into a temporary directory, runs Main's import command with its output captured,
 * and returns the printed lines.
 */
package kd.hr.hbss.formplugin.web.taxunit;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.List;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import host.FormView;
import host.Host;
import host.Main;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Through the host: the tax unit form with TaxUnitEdit, and the import with TaxUnitBatchImportPlugin.
 */
class TaxUnitTest {

    @BeforeAll
    static void divisions() {
        // The division numbers T-SH, T-SZ and T-BJ are what the import sheets refer to.
        Host.storeData("bd_admindivision", "{\"id\": 8300501, \"number\": \"T-SH\", \"name\": \"上海\"}");
        Host.storeData("bd_admindivision", "{\"id\": 8300502, \"number\": \"T-SZ\", \"name\": \"深圳\"}");
        Host.storeData("bd_admindivision", "{\"id\": 8300503, \"number\": \"T-BJ\", \"name\": \"北京\"}");
    }

    private static void pick(Host host, Long... ids) {
        host.click("taxtoolbar", "taxnew");
        // The cast makes List.of take each id as an element rather than the whole array as one.
        host.returnData(List.of((Object[])ids));
    }

    @Test
    void pickedPlacesAreAddedOnceAndSaveNeedsAMainPlace() {
        Host host = new Host();
        FormView view = host.open("hbss_taxunit", null);
        host.set("number", "TU-T1", -1);
        pick(host, 8300501L, 8300502L);
        assertEquals(2, view.getModel().getEntryRowCount("taxentry"));
        view.takeMessages();
        // Picking the same two divisions again adds no row and reports a duplicate error.
        pick(host, 8300501L, 8300502L);
        assertEquals(2, view.getModel().getEntryRowCount("taxentry"));
        assertTrue(view.takeMessages().contains("error: 纳税地不允许重复。"));

        // With no main place set, both save and submit are refused.
        assertFalse(view.invokeOperation("save").isSuccess());
        assertTrue(view.takeMessages().contains("error: 请指定一个主要纳税地。"));
        assertFalse(view.invokeOperation("submit").isSuccess());

        // 8300502 is already present and 8300503 is new, so only one row is added, making 3.
        // Marking row 2 (8300503) as main lets the save pass.
        pick(host, 8300502L, 8300503L);
        assertEquals(3, view.getModel().getEntryRowCount("taxentry"));
        host.set("maintaxplace", true, 2);
        assertTrue(view.invokeOperation("save").isSuccess());
    }

    @Test
    void tickingASecondMainPlaceClearsTheFirst() {
        Host host = new Host();
        FormView view = host.open("hbss_taxunit", null);
        pick(host, 8300501L, 8300502L);
        // Ticking row 1 as main clears row 0, so at most one row is main at a time.
        host.set("maintaxplace", true, 0);
        host.set("maintaxplace", true, 1);
        assertFalse(view.getModel().getEntryRowEntity("taxentry", 0).getBoolean("maintaxplace"));
        assertTrue(view.getModel().getEntryRowEntity("taxentry", 1).getBoolean("maintaxplace"));
    }

    @Test
    void importKeepsOnlyBillsWithOneMainPlace(@TempDir Path dir) throws Exception {
        // Entry columns are named with the taxentry. prefix. A row with a null number continues
        // the bill above as another entry row. The three bills have no main place, two main places
        // and one main place respectively.
        Object[][] rows = {
            {"number", "name", "taxentry.admindivision", "taxentry.maintaxplace"},
            {"TU-IMP1", "none", "T-SH", false}, {null, null, "T-SZ", false},
            {"TU-IMP2", "two", "T-SH", true}, {null, null, "T-SZ", true},
            {"TU-IMP3", "one", "T-SH", true}, {null, null, "T-SZ", false},
        };
        // TU-IMP1 fails for lacking a main place and TU-IMP2 for having two, so one bill of three
        // is imported.
        assertEquals(List.of("  imported 1 of 3 bills", "  row 2 failed: [请指定一个主要纳税地。]",
            "  row 4 failed: [一个纳税单位只能指定一个主要纳税地。]"), importRows(dir, rows));
        // Only TU-IMP3 is found among the TU-IMP numbers stored.
        assertEquals(List.of("TU-IMP3"), QueryServiceHelper.query("hbss_taxunit", "number",
            new QFilter[] {new QFilter("number", "like", "TU-IMP%")}).stream().map(r -> r.getString("number")).toList());
    }

    @Test
    void importTakesABlankMainPlaceFlagAsNotMain(@TempDir Path dir) throws Exception {
        Object[][] rows = {
            {"number", "name", "taxentry.admindivision", "taxentry.maintaxplace"},
            {"TU-BLK1", "blank", "T-SH", true}, {null, null, "T-SZ", null},
            {"TU-BLK2", "one", "T-SH", true},
        };
        assertEquals(List.of("  imported 2 of 2 bills"), importRows(dir, rows));
    }

    /** Imports the rows as a sheet and returns what the import printed. */
    private static List<String> importRows(Path dir, Object[][] rows) throws Exception {
        Path file = dir.resolve("taxunits.xlsx");
        try (Workbook book = new XSSFWorkbook(); FileOutputStream out = new FileOutputStream(file.toFile())) {
            Sheet sheet = book.createSheet();
            for (int r = 0; r < rows.length; r++) {
                Row row = sheet.createRow(r);
                for (int c = 0; c < rows[r].length; c++) {
                    // Booleans become boolean cells and other values text cells. Null values
                    // create no cell, leaving it blank.
                    if (rows[r][c] instanceof Boolean) {
                        row.createCell(c).setCellValue((Boolean)rows[r][c]);
                    } else if (rows[r][c] != null) {
                        row.createCell(c).setCellValue(rows[r][c].toString());
                    }
                }
            }
            book.write(out);
        }
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // Main prints into the buffer with autoflush and UTF-8, so the Chinese messages survive;
        // each printed line becomes one list element.
        new Main(new PrintStream(printed, true, StandardCharsets.UTF_8)).execute("import hbss_taxunit " + file);
        return printed.toString(StandardCharsets.UTF_8).lines().toList();
    }
}
