/*
 * Supplies organization-level settings to ChangeRecordPlugin: the hbss_orgstrategyhis entity, the
 * head and entry fields to read, and the business field name as both entry key and title.
 */
package kd.hr.hbss.formplugin.web.managestrategy;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

/**
 * @Description:组织策略变更记录查询
 */
public class OrgChangeRecordPlugin extends ChangeRecordPlugin {

    @Override
    protected Map<Object, DynamicObject> transCollectionToMap(DynamicObjectCollection entryCol) {
        // Entries are keyed by business field ID; when two entries share an ID, the later entry
        // replaces the earlier one in the map.
        Map<Object, DynamicObject> result = new HashMap<>(entryCol.size());
        for (DynamicObject entryDy : entryCol) {
            result.put(entryDy.get("bussinessfield.id"), entryDy);
        }
        return result;
    }

    @Override
    protected String getEntityName() {
        return "hbss_orgstrategyhis";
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
