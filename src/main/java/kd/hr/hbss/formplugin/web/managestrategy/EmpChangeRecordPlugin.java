/*
 * Configures the change-record comparison for employee management strategies. It reads history
 * from hbss_empstrategyhis and matches entry rows between versions by business field id. Three
 * entry fields (default strategy, HR business unit, inherited org) are compared by name, and each
 * row pair is headed by the business field's name.
 */
package kd.hr.hbss.formplugin.web.managestrategy;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.metadata.form.container.FlexPanelAp;

public class EmpChangeRecordPlugin extends ChangeRecordPlugin {

    @Override
    protected Map<Object, DynamicObject> transCollectionToMap(final DynamicObjectCollection entryCol) {
        // The map is sized to the collection. If two rows share a business field id, HashMap.put
        // keeps the later row.
        final Map<Object, DynamicObject> result = new HashMap<>(entryCol.size());
        for (final DynamicObject entryDy : entryCol) {
            result.put(entryDy.get("bussinessfield.id"), entryDy);
        }
        return result;
    }

    @Override
    protected FlexPanelAp[] createEntryPanel(final DynamicObject leftStrategyInfo,
        final DynamicObject rightStrategyInfo) {
        // Delegates unchanged to the base panel layout.
        final FlexPanelAp[] flexPanelAps = super.createEntryPanel(leftStrategyInfo, rightStrategyInfo);
        return flexPanelAps;
    }

    @Override
    protected String getEntityName() {
        return "hbss_empstrategyhis";
    }

    @Override
    protected String[] getHeadFieldArray() {
        return new String[] {"defstrategytype.name", "inheritedorg.name", "modifytime", "createtime", "orgteam.id"};
    }

    @Override
    protected String[] getEntryFieldArray() {
        return new String[] {"entrydefstrategy", "entryhrbu", "entryinheritedorg"};
    }

    @Override
    protected String[] getEntryKey() {
        return new String[] {"bussinessfield.name"};
    }

    @Override
    protected String getTitleField() {
        return "bussinessfield.name";
    }

}
