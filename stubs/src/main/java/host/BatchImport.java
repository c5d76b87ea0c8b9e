// Stand-in host: the batch import of an .xlsx sheet (read with Apache POI) through the form's import plug-ins.
package host;

import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.DateUtil;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.form.plugin.impt.BatchImportPlugin;
import kd.bos.form.plugin.impt.ImportBillData;
import kd.bos.orm.query.QFilter;

/**
 * Sheet layout: the first row holds the field keys (entry fields as "entry.field"); a row with a header value
 * starts a bill, and the rows below it with only entry values add entry rows to it. Base data is given by number.
 */
public final class BatchImport {
    static {
        // POI logs through log4j-api; without a provider it warns on every start, so the plain one is named.
        if (System.getProperty("log4j2.loggerContextFactory") == null) {
            System.setProperty("log4j2.loggerContextFactory", "org.apache.logging.log4j.simple.SimpleLoggerContextFactory");
        }
    }

    private BatchImport() {
    }

    /** Imports the file into a form's entity and prints what was saved and the log by row. */
    public static int run(String formId, String file, PrintStream out) {
        List<ImportBillData> bills = read(formId, new File(file));
        ImportLogger logger = new ImportLogger();
        List<String> plugins = Meta.strings(Meta.raw(formId), "importPlugins");
        BatchImportPlugin plugin;
        try {
            plugin = plugins.isEmpty() ? new BatchImportPlugin()
                : (BatchImportPlugin)Class.forName(plugins.get(0)).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("import plug-in " + plugins.get(0) + " cannot be created", e);
        }
        plugin.setBillFormId(formId);
        int saved = plugin.importData(bills, logger);
        out.println("  imported " + saved + " of " + bills.size() + " bills");
        logger.getLogCache().forEach((row, logs) -> out.println("  row " + row
            + (logger.getFailedRows().contains(row) ? " failed: " : ": ") + logs));
        return saved;
    }

    /** Reads the bills of the first sheet; a bill's start index is its sheet row number. */
    public static List<ImportBillData> read(String formId, File file) {
        return read(formId, file, -1);
    }

    /** Reads the bills with the field keys in the given row (the first row when negative) and the data below it. */
    public static List<ImportBillData> read(String formId, File file, int keyRow) {
        MainEntityType type = Meta.entityType(formId);
        List<ImportBillData> bills = new ArrayList<>();
        try (Workbook book = WorkbookFactory.create(file, null, true)) {
            Sheet sheet = book.getSheetAt(0);
            int headRow = keyRow < 0 ? sheet.getFirstRowNum() : keyRow;
            Row head = sheet.getRow(headRow);
            List<String> keys = new ArrayList<>();
            head.forEach(cell -> keys.add(cell.getStringCellValue().trim()));
            JSONObject bill = null;
            int start = 0;
            for (int r = headRow + 1; r <= sheet.getLastRowNum(); r++) {
                Row row = sheet.getRow(r);
                Map<String, Object> header = new LinkedHashMap<>();
                Map<String, JSONObject> entries = new LinkedHashMap<>();
                for (int c = 0; row != null && c < keys.size(); c++) {
                    Object value = value(row.getCell(c));
                    String key = keys.get(c);
                    if (value == null || key.isEmpty()) {
                        continue;
                    }
                    int dot = key.indexOf('.');
                    if (dot > 0 && type.getProperty(key.substring(0, dot)) instanceof EntryProp) {
                        EntryProp entry = (EntryProp)type.getProperty(key.substring(0, dot));
                        String field = key.substring(dot + 1);
                        entries.computeIfAbsent(entry.getName(), k -> new JSONObject()).put(field,
                            json(entry.getDynamicCollectionItemPropertyType().getProperty(field), value));
                    } else {
                        header.put(key, json(type.getProperty(key), value));
                    }
                }
                if (!header.isEmpty() || bill == null && !entries.isEmpty()) {
                    if (bill != null) {
                        bills.add(new ImportBillData(bill, start, r));
                    }
                    bill = new JSONObject(new LinkedHashMap<>());
                    bill.putAll(header);
                    start = r + 1;
                }
                for (Map.Entry<String, JSONObject> entry : entries.entrySet()) {
                    JSONArray rows = bill.getJSONArray(entry.getKey());
                    if (rows == null) {
                        rows = new JSONArray();
                        bill.put(entry.getKey(), rows);
                    }
                    rows.add(entry.getValue());
                }
            }
            if (bill != null) {
                bills.add(new ImportBillData(bill, start, sheet.getLastRowNum() + 1));
            }
        } catch (IOException e) {
            throw new IllegalStateException("cannot read " + file + ": " + e.getMessage(), e);
        }
        return bills;
    }

    private static Object value(Cell cell) {
        if (cell == null) {
            return null;
        }
        CellType kind = cell.getCellType() == CellType.FORMULA ? cell.getCachedFormulaResultType() : cell.getCellType();
        switch (kind) {
            case BOOLEAN:
                return cell.getBooleanCellValue();
            case NUMERIC:
                if (DateUtil.isCellDateFormatted(cell)) {
                    return cell.getDateCellValue();
                }
                BigDecimal number = BigDecimal.valueOf(cell.getNumericCellValue()).stripTrailingZeros();
                return number.scale() <= 0 ? (Object)number.longValueExact() : number;
            case STRING:
                String text = cell.getStringCellValue().trim();
                return text.isEmpty() ? null : text;
            default:
                return null;
        }
    }

    /** Base data is given by number: {"number": ...}. */
    private static Object json(IDataEntityProperty prop, Object value) {
        if (prop instanceof BasedataProp) {
            JSONObject ref = new JSONObject();
            ref.put("number", String.valueOf(value));
            return ref;
        }
        return value;
    }

    /** The number (from 0) of the sheet's last row. */
    public static int lastRow(File file) {
        try (Workbook book = WorkbookFactory.create(file, null, true)) {
            return book.getSheetAt(0).getLastRowNum();
        } catch (IOException e) {
            throw new IllegalStateException("cannot read " + file + ": " + e.getMessage(), e);
        }
    }

    /**
     * Saves one bill by import type: "new" adds it; with key fields (comma separated), "override" updates the stored
     * record they match (failing when none does) and "overridenew" updates it or adds the bill.
     */
    public static boolean save(String formId, ImportBillData bill, ImportLogger logger, String importType,
        String keyFields) {
        if ("new".equals(importType) || keyFields == null || keyFields.trim().isEmpty()) {
            return save(formId, bill, logger);
        }
        List<QFilter> filters = new ArrayList<>();
        for (String key : keyFields.split(",")) {
            Object value = bill.getData().get(key.trim());
            filters.add(value instanceof JSONObject ? new QFilter(key.trim() + ".number", "=", ((JSONObject)value).get("number"))
                : new QFilter(key.trim(), "=", value));
        }
        List<DynamicObject> found = Query.load(formId, filters.toArray(new QFilter[0]), null);
        if (found.isEmpty() && "override".equals(importType)) {
            logger.log(bill.getStartIndex(), "数据不存在：" + keyFields).fail();
            return false;
        }
        return found.isEmpty() ? save(formId, bill, logger) : save(found.get(0), bill, logger);
    }

    /** Saves one bill; base data named by a number that does not exist fails the bill at its start row. */
    public static boolean save(String formId, ImportBillData bill, ImportLogger logger) {
        return save(new DynamicObject(Meta.entityType(formId)), bill, logger);
    }

    /** Fills the record, a new or a stored one, with the bill's values and stores it. */
    private static boolean save(DynamicObject obj, ImportBillData bill, ImportLogger logger) {
        try {
            fill(obj, bill.getData());
        } catch (IllegalArgumentException e) {
            logger.log(bill.getStartIndex(), e.getMessage()).fail();
            return false;
        }
        Store.get().save(obj);
        return true;
    }

    private static void fill(DynamicObject obj, JSONObject values) {
        for (Map.Entry<String, Object> entry : values.entrySet()) {
            IDataEntityProperty prop = obj.getDynamicObjectType().getProperty(entry.getKey());
            Object value = entry.getValue();
            if (prop == null) {
                continue;
            }
            if (prop instanceof EntryProp) {
                for (Object row : (JSONArray)value) {
                    fill(obj.getDynamicObjectCollection(entry.getKey()).addNew(), (JSONObject)row);
                }
            } else if (prop instanceof BasedataProp && value instanceof JSONObject) {
                String entity = ((BasedataProp)prop).getBaseEntityId();
                String number = ((JSONObject)value).getString("number");
                List<DynamicObject> found = Query.load(entity, new QFilter[] {new QFilter("number", "=", number)}, null);
                if (found.isEmpty()) {
                    throw new IllegalArgumentException(prop.getDisplayName().getLocaleValue() + " " + number + " 不存在");
                }
                obj.set(entry.getKey(), found.get(0).getPkValue());
            } else {
                obj.set(entry.getKey(), value);
            }
        }
    }
}
