/*
 * Employee flavour of the management-strategy edit form. It names the strategy and entry pages,
 * and it limits the business-field lookup so fields already used by other rows cannot be picked
 * twice. After binding, it fills each entry row's inclusion range with a localized default and
 * clears the dirty flag.
 */
package kd.hr.hbss.formplugin.web.managestrategy;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.common.util.HRStringUtils;

public class EmpStrategyEditPlugin extends ManageStrategyEditPlugin {

    /**
     * Builds the business-field lookup filter. It collects the ids from every row except the
     * current one whose strategyentrytype is not "0" and that has a business field. Example: with
     * the current row at index 1, row 0 (type "1", field 100) and row 2 (type "0", field 200), the
     * filter is id not in [100].
     */
    @Override
    protected QFilter getBussinessFieldFilter() {
        List<Long> businessFieldIds = new ArrayList<>();
        DynamicObjectCollection strategyEntrys = getModel().getEntryEntity("entryentity");
        int entryRowIndex = getModel().getEntryCurrentRowIndex("entryentity");
        int rowCount = strategyEntrys.getRowCount();
        for (int i = 0; i < rowCount; i++) {
            if (i != entryRowIndex) {
                DynamicObject strategyEntry = (DynamicObject)strategyEntrys.get(i);
                String entryStrategyType = (String)strategyEntry.get("strategyentrytype");
                DynamicObject businessField = (DynamicObject)strategyEntry.get("bussinessfield");
                if (!HRStringUtils.equals(entryStrategyType, "0") && null != businessField) {
                    businessFieldIds.add(businessField.getLong("id"));
                }
            }
        }

        // Returns null rather than an empty "not in" filter when nothing needs excluding.
        if (businessFieldIds.isEmpty()) {
            return null;
        }

        return new QFilter("id", "not in", businessFieldIds);
    }

    @Override
    public String getStrategyPageName() {
        return "hbss_empstrategy";
    }

    @Override
    public String getStrategyEntryPageName() {
        return "hbss_empstrentry";
    }

    @Override
    protected String getBusinessObject() {
        return "1";
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
    }

    @Override
    protected void setFieldsEnableByDefStrategy() {
        super.setFieldsEnableByDefStrategy();
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        int rowCount = getModel().getEntryRowCount("entryentity");
        //将指定的员工集合默认为全员
        for (int i = 0; i < rowCount; i++) {
            getModel().setValue("includerange", ResManager.loadKDString("全部", "EmpStrategyEditPlugin_0", "hrmp-hbss-formplugin", new Object[0]), i);
        }
        // Filling the rows marks the model as changed. Clearing the flag keeps a freshly opened
        // form from counting as modified.
        this.getModel().setDataChanged(false);
    }
}
