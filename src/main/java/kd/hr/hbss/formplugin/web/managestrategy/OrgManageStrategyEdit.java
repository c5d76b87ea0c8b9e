/*
 * Organization-level strategy edit form built on ManageStrategyEditPlugin, binding the
 * hbss_orgstrategy entity and its hbss_orgstrentry entries and also listening for the modify item.
 */
package kd.hr.hbss.formplugin.web.managestrategy;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.common.util.HRStringUtils;

/**
 * @Description:组织级多角色管理策略编辑类
 */
public class OrgManageStrategyEdit extends ManageStrategyEditPlugin {
    private static final String KEY_MODIFY = "modify";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        addItemClickListeners(KEY_MODIFY);
    }

    @Override
    public String getStrategyPageName() {
        return "hbss_orgstrategy";
    }

    @Override
    public String getStrategyEntryPageName() {
        return "hbss_orgstrentry";
    }

    /**
     * 获取排除其它行已填业务字段的过滤条件，策略类型为0的行不参与排除
     * 
     * @return
     */
    @Override
    protected QFilter getBussinessFieldFilter() {
        // Gathers the business fields of every row other than the current one, skipping rows of
        // strategy type 0 and rows with no field, so the lookup cannot pick a field already used.
        // The current row is left out so its own value stays selectable. Example: row 0 has type 1
        // and field 5, row 1 is current, row 2 has type 0 and field 7, which gives id not in [5].
        // When nothing is collected the method returns null.
        List<Long> businessFieldIds = new ArrayList<>();
        DynamicObjectCollection strategyEntrys = this.getModel().getEntryEntity("entryentity");
        int entryRowIndex = this.getModel().getEntryCurrentRowIndex("entryentity");
        int rowCount = strategyEntrys.getRowCount();
        for (int i = 0; i < rowCount; i++) {
            if (i != entryRowIndex) {
                DynamicObject strategyEntry = (DynamicObject)strategyEntrys.get(i);
                String entryStrategyType = (String)strategyEntry.get("strategyentrytype");
                DynamicObject businessField = (DynamicObject)strategyEntry.get("bussinessfield");
                if (HRStringUtils.equals(entryStrategyType, "0")) {
                    continue;
                }
                if (businessField != null) {
                    businessFieldIds.add(businessField.getLong("id"));
                }
            }
        }
        if (businessFieldIds.isEmpty()) {
            return null;
        }
        return new QFilter("id", "not in", businessFieldIds);
    }

    @Override
    protected String getBusinessObject() {
        return "2";
    }

}
