// Stand-in for the host platform's Excel reader: hands each row of an .xlsx's first sheet to a handler (Apache POI).
package kd.bos.impt;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;

public class ExcelReader {
    static {
        // POI logs through log4j-api; without a provider it warns on every start, so the plain one is named.
        if (System.getProperty("log4j2.loggerContextFactory") == null) {
            System.setProperty("log4j2.loggerContextFactory", "org.apache.logging.log4j.simple.SimpleLoggerContextFactory");
        }
    }

    public void read(InputStream in, SheetHandler handler) throws IOException {
        DataFormatter formatter = new DataFormatter();
        try (Workbook book = WorkbookFactory.create(in)) {
            Sheet sheet = book.getSheetAt(0);
            for (Row row : sheet) {
                Map<Integer, String> cells = new HashMap<>();
                for (Cell cell : row) {
                    String text = formatter.formatCellValue(cell).trim();
                    if (!text.isEmpty()) {
                        cells.put(cell.getColumnIndex(), text);
                    }
                }
                handler.handleRow(new SheetHandler.ParsedRow(row.getRowNum(), cells));
            }
        }
    }
}
