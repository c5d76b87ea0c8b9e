// Stand-in for the host platform's import task: runs one step ("resolveExcel" or "importData") of an import.
package kd.bos.form.plugin.impt;

import kd.bos.context.RequestContext;

public class ImportDataTask implements Runnable {
    private final ImportConfig config;
    private final String step;

    public ImportDataTask(RequestContext rc, ImportConfig config, String step) {
        this.config = config;
        this.step = step;
    }

    /** The page cache key under which an import form keeps its log's bill number. */
    public static String getCacheKey(String billFormId, String pageId) {
        return "importlog_" + billFormId + "_" + pageId;
    }

    @Override
    public void run() {
        config.plugin.runStep(step);
    }
}
