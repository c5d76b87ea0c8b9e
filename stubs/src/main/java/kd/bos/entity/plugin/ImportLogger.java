// Stand-in for the host platform's import log: messages by sheet row, and the rows that failed.
package kd.bos.entity.plugin;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

public class ImportLogger {
    private Map<Integer, List<ImportLog>> logCache = new TreeMap<>();
    private final Set<Integer> failed = new TreeSet<>();
    private Integer last;
    private String errFile;
    /** The failed count a log read back from JSON carries. */
    private int failedCount;

    /** Logs a message at a row; fail() then marks the row failed. */
    public ImportLogger log(Integer rowIndex, String message) {
        logCache.computeIfAbsent(rowIndex, row -> new ArrayList<>()).add(new ImportLog(message));
        last = rowIndex;
        return this;
    }

    public ImportLogger log(Integer rowIndex, Exception error) {
        StringWriter trace = new StringWriter();
        error.printStackTrace(new PrintWriter(trace));
        return log(rowIndex, trace.toString());
    }

    public ImportLogger fail() {
        if (last != null) {
            failed.add(last);
        }
        return this;
    }

    public Map<Integer, List<ImportLog>> getLogCache() {
        return logCache;
    }

    public void setLogCache(Map<Integer, List<ImportLog>> logCache) {
        this.logCache = logCache;
    }

    public Set<Integer> getFailedRows() {
        return failed;
    }

    /** The number of failed rows. */
    public int getFailed() {
        return failed.isEmpty() ? failedCount : failed.size();
    }

    /** Takes the failed count of a log read back from JSON ("failed"). */
    public void setFailed(int failedCount) {
        this.failedCount = failedCount;
    }

    /** The url of the file that marks the failed rows; none here. */
    public String getErrFile() {
        return errFile;
    }

    /** The messages by row, one row a line. */
    @Override
    public String toString() {
        StringBuilder text = new StringBuilder();
        logCache.forEach((row, logs) -> text.append(row).append(": ").append(logs).append('\n'));
        return text.toString();
    }

    /** One logged message. */
    public static class ImportLog {
        private final String message;

        public ImportLog(String message) {
            this.message = message;
        }

        @Override
        public String toString() {
            return message;
        }
    }
}
