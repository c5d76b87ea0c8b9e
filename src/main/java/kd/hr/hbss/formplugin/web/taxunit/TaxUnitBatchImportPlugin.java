/*
 * Checks imported tax unit bills before they are saved and drops any bill whose tax entries do not
 * name exactly one main tax place. beforeSave walks the batch and reads the maintaxplace flags of
 * each non-empty bill's taxentry array through getMainTaxplace, which covertListToSet and
 * calMainTaxplaceCount both build on. A rejected bill is removed from the list in place, and its
 * message is attached to the bill's start row through log. An exception during the checks empties
 * the whole batch.
 */
package kd.hr.hbss.formplugin.web.taxunit;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.form.plugin.impt.BatchImportPlugin;
import kd.bos.form.plugin.impt.ImportBillData;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;

public class TaxUnitBatchImportPlugin extends BatchImportPlugin {

    private static final Log LOGGER = LogFactory.getLog(TaxUnitBatchImportPlugin.class);

    private static final int BATCH_IMPORT_SIZE = 500;

    private final String mainPlaceMsg = ResManager.loadKDString("请指定一个主要纳税地。", "TaxItemBatchImportPlugin_1", "sit-sitbs-formplugin", new Object[0]);

    private final String moreMainPlaceMsg = ResManager.loadKDString("一个纳税单位只能指定一个主要纳税地。", "TaxItemBatchImportPlugin_2", "sit-sitbs-formplugin", new Object[0]);

    protected boolean isForceBatch() {
        return true;
    }

    protected int getBatchImportSize() {
        return BATCH_IMPORT_SIZE;
    }

    @Override
    protected void beforeSave(List<ImportBillData> billdatas, ImportLogger logger)
    {
        super.beforeSave(billdatas, logger);
        try {
            // An explicit iterator is used so that it.remove() can drop rejected bills during the
            // loop; removing through the list itself would break the iteration.
            Iterator<ImportBillData> it = billdatas.iterator();

            while (it.hasNext()) {
                ImportBillData bill = it.next();
                if (!bill.isEmpty()) {
                    // A flag set without TRUE means no entry is main: flags [false, null] give
                    // {false, null}, and the bill is rejected. Flags [true, true] collapse to
                    // {true}, pass this test and are caught by the count below.
                    if (!CollectionUtils.isEmpty(covertListToSet(bill))
                            && !covertListToSet(bill).contains(Boolean.TRUE)) {
                        // 行没有指定主要纳税地，则移除该行导入数据，并报错
                        it.remove();
                        log(bill.getStartIndex(), mainPlaceMsg, logger);
                    } else if (!CollectionUtils.isEmpty(getMainTaxplace(bill))
                            && calMainTaxplaceCount(bill) > 1 ) {
                        // 行指定了多个主要纳税地，则移除该行导入数据，并报错
                        it.remove();
                        log(bill.getStartIndex(),moreMainPlaceMsg, logger);
                    }
                }
            }
        }
        catch (Exception ex) {
            LOGGER.error(ex);
            if (SystemParamServiceHelper.isShowStackTrace()) {
                // The error is reported against the first bill's start row, because the failing
                // bill is not tracked here.
                logger.log(Integer.valueOf(billdatas.get(0).getStartIndex()), ex);
            }
            else {
                logger.log(Integer.valueOf(billdatas.get(0).getStartIndex()), ResManager.loadKDString("数据包校验出现异常,请查看日志分析。", "TaxUnitBatchImportPlugin_0", "hrmp-hbss-formplugin", new Object[0]));
            }

            // Emptying the list stops every bill in this batch from going past the check once it
            // has failed.
            billdatas.clear();
        }
    }


    private JSONArray getTaxEntry(ImportBillData bill) {
        return bill.getData().getJSONArray("taxentry");
    }

    private List<Boolean> getMainTaxplace(ImportBillData bill) {
        JSONArray taxEntryArray = getTaxEntry(bill);
        List<Boolean> mainTaxplaceList = null;
        // Returns null, not an empty list, when taxentry is missing or has no rows, so callers
        // test for null first.
        if (null != taxEntryArray && 0 != taxEntryArray.size()) {
            mainTaxplaceList = new ArrayList<>(16);

            for (Object obj : taxEntryArray) {
                JSONObject taxentry = (JSONObject)obj;
                // getBoolean yields null when the flag is absent, so the list can hold null as
                // well as true and false.
                Boolean mainTaxplace = taxentry.getBoolean("maintaxplace");
                mainTaxplaceList.add(mainTaxplace);
            }
        }

        return mainTaxplaceList;
    }

    private Set<Boolean> covertListToSet(ImportBillData bill) {
        Set<Boolean> mainTaxplaceSet = null;
        if (null != getMainTaxplace(bill)) {
            mainTaxplaceSet = new HashSet<>(getMainTaxplace(bill));
        }

        return mainTaxplaceSet;
    }

    private int calMainTaxplaceCount(ImportBillData bill) {
        int count = 0;
        if (null != getMainTaxplace(bill)) {
            List<Boolean> mainTaxplace = getMainTaxplace(bill);
            // Counts only TRUE flags: [true, null, true, false] gives 2, which beforeSave rejects
            // as more than one main tax place.
            for (Boolean b : mainTaxplace) {
                // A null flag is not counted as a main tax place.
                if (Boolean.TRUE.equals(b)) {
                    ++count;
                }
            }
        }

        return count;
    }

    /**
     * rowIndex is the bill's start row, so each message is keyed to that row in the logger's
     * cache.
     */
    private void log(int rowIndex, String errorMsg, ImportLogger logger){
        Map<Integer, List<ImportLogger.ImportLog>> logCache = logger.getLogCache();
        // 缓存的数据中已经有该行的错误则直接拼上, 否则直接记录数据
        if ( logCache.get(Integer.valueOf(rowIndex)) != null ){
            logCache.get(Integer.valueOf(rowIndex)).add(new ImportLogger.ImportLog(errorMsg));
            logger.setLogCache(logCache);
        } else {
            // logger 记录
            logger.log(Integer.valueOf(rowIndex), errorMsg).fail();
        }
    }
}
