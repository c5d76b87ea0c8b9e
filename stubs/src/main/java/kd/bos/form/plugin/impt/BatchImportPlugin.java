// Stand-in for the host platform's batch import plug-in: checks and saves a sheet's bills in batches, in the background when given an import context.
package kd.bos.form.plugin.impt;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Deque;
import java.util.List;

import com.alibaba.fastjson.JSONObject;

import host.BatchImport;
import kd.bos.entity.api.ApiResult;
import kd.bos.entity.plugin.IImportDataPlugin;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.form.field.ComboItem;

public class BatchImportPlugin implements IImportDataPlugin, Runnable {
    private static final int DEFAULT_BATCH_SIZE = 1000;
    /** The page cache key under which an import form reads the progress. */
    private static final String PROGRESS_CACHE_KEY = "Cached_Import_Logger";
    private String billFormId;
    private ImportContext context;
    private final Deque<String> steps = new ArrayDeque<>();
    private List<ImportBillData> bills;
    private int lastRow;

    public String getBillFormId() {
        return billFormId;
    }

    public void setBillFormId(String billFormId) {
        this.billFormId = billFormId;
    }

    public String getDefaultImportType() {
        return "new";
    }

    /** The keys of the start form's controls the plug-in locks. */
    public List<String> getDefaultLockUIs() {
        return new ArrayList<>();
    }

    /** The fields that match existing records, comma separated; none by default. */
    public String getDefaultKeyFields() {
        return null;
    }

    /** The fields offered to match existing records; empty lets the start form offer the entity's fields. */
    public Collection<ComboItem> getOverrideFieldsConfig() {
        return new ArrayList<>();
    }

    /** Binds the plug-in to one import and the steps its runs take, in order. */
    public BatchImportPlugin setContext(kd.bos.context.RequestContext rc, ImportContext context, List<String> steps) {
        this.context = context;
        this.billFormId = context.getBillFormId();
        this.steps.clear();
        if (steps != null) {
            this.steps.addAll(steps);
        }
        return this;
    }

    /** Each run takes the next step. */
    @Override
    public void run() {
        String step;
        synchronized (this) {
            step = steps.poll();
        }
        if (step != null) {
            runStep(step);
        }
    }

    /** "resolveExcel" reads the uploaded sheet; "importData" waits for it, imports and reports the progress. */
    public synchronized void runStep(String step) {
        try {
            if ("resolveExcel".equals(step)) {
                resolveExcel();
                notifyAll();
            } else if ("importData".equals(step)) {
                long end = System.currentTimeMillis() + 60_000L;
                while (bills == null && System.currentTimeMillis() < end) {
                    wait(1000L);
                }
                importContextData();
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } catch (RuntimeException e) {
            JSONObject info = new JSONObject();
            info.put("progress", -1);
            info.put("err", e.getMessage());
            progress(info);
            kd.bos.data.ImportLogHelper.append(context.getLogId(), String.valueOf(e.getMessage()));
        }
    }

    /** The sheet: row 0 names the bill form, row 1 holds the field keys, the rows below the data. */
    private void resolveExcel() {
        try (InputStream in = kd.bos.fileservice.FileServiceFactory.getAttachmentFileService().getInputStream(context.getUrl())) {
            File file = File.createTempFile("import", ".xlsx");
            try {
                Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
                bills = BatchImport.read(billFormId, file, 1);
                lastRow = BatchImport.lastRow(file);
            } finally {
                Files.deleteIfExists(file.toPath());
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private void importContextData() {
        if (bills == null) {
            throw new IllegalStateException("the sheet was not read");
        }
        ImportLogger logger = new ImportLogger();
        int saved = importData(bills, logger);
        JSONObject info = new JSONObject();
        info.put("progress", 100);
        info.put("rowindex", lastRow + 1);
        info.put("lastrowindex", lastRow + 2);
        info.put("total", bills.size());
        info.put("failed", bills.size() - saved);
        progress(info);
        kd.bos.dataentity.entity.DynamicObject log = context.getLogId() == null ? null
            : host.Store.get().loadById("bos_importlog", context.getLogId());
        if (log != null) {
            JSONObject loggerInfo = new JSONObject();
            loggerInfo.put("failed", bills.size() - saved);
            loggerInfo.put("total", bills.size());
            loggerInfo.put("logs", logger.toString());
            JSONObject data = new JSONObject();
            data.put("info", new JSONObject(java.util.Map.of(billFormId, loggerInfo)));
            log.set("importstatus", "1");
            log.set("data", data.toJSONString());
            host.Store.get().save(log);
        }
    }

    private void progress(JSONObject info) {
        if (context.getView() != null) {
            context.getView().getPageCache().put(PROGRESS_CACHE_KEY, info.toJSONString());
        }
    }

    /** How existing records are matched: the context's import type, else the plug-in's default. */
    protected String getImportType() {
        Object type = context == null ? null : context.getOption("importtype");
        return type == null || type.toString().isEmpty() ? getDefaultImportType() : type.toString();
    }

    protected boolean isForceBatch() {
        return false;
    }

    protected int getBatchImportSize() {
        return DEFAULT_BATCH_SIZE;
    }

    /** Checks a batch before it is saved: a bill removed from the list is not saved. */
    protected void beforeSave(List<ImportBillData> billdatas, ImportLogger logger) {
    }

    /** Saves the bills of a batch; the data is the number saved. */
    protected ApiResult save(List<ImportBillData> rowdatas, ImportLogger logger) {
        int saved = 0;
        for (ImportBillData bill : rowdatas) {
            if (BatchImport.save(billFormId, bill, logger, getImportType(),
                context == null ? null : (String)context.getOption("KeyFields"))) {
                saved++;
            }
        }
        return ApiResult.success(saved);
    }

    /** Runs the import: the bills in batches of the batch size, each checked, then saved. Returns the number saved. */
    public int importData(List<ImportBillData> bills, ImportLogger logger) {
        int saved = 0;
        int size = Math.max(1, getBatchImportSize());
        for (int from = 0; from < bills.size(); from += size) {
            List<ImportBillData> batch = new ArrayList<>(bills.subList(from, Math.min(bills.size(), from + size)));
            beforeSave(batch, logger);
            if (!batch.isEmpty()) {
                ApiResult result = save(batch, logger);
                saved += result.getData() instanceof Integer ? (Integer)result.getData() : 0;
            }
        }
        return saved;
    }
}
