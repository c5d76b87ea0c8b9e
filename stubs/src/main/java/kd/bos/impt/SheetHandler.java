// Stand-in for the host platform's sheet handler: told of each row of a sheet, with the row's cell texts.
package kd.bos.impt;

import java.util.Map;
import java.util.TreeMap;

public abstract class SheetHandler {
    public abstract void handleRow(ParsedRow row);

    /** One row: its number (from 0) and its non-empty cell texts by column (from 0). */
    public static class ParsedRow {
        private final int rowNum;
        private final Map<Integer, String> cells;

        public ParsedRow(int rowNum, Map<Integer, String> cells) {
            this.rowNum = rowNum;
            this.cells = new TreeMap<>(cells);
        }

        public int getRowNum() {
            return rowNum;
        }

        /** The text of a column, or null when the cell is empty. */
        public String get(int column) {
            return cells.get(column);
        }

        public boolean isEmpty() {
            return cells.isEmpty();
        }
    }
}
