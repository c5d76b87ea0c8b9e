// Stand-in for the host platform's form data model base: batch entry rows filled from a table of values.
package kd.bos.entity.datamodel;

import java.util.List;

public abstract class AbstractFormDataModel implements IDataModel {
    /** Adds one entry row per row of the setter, each field set by name in the setter's order. */
    public int[] batchCreateNewEntryRow(String entryKey, TableValueSetter setter) {
        List<String> fields = setter.getFields();
        int[] created = new int[setter.getCount()];
        for (int r = 0; r < created.length; r++) {
            created[r] = createNewEntryRow(entryKey);
            for (int c = 0; c < fields.size(); c++) {
                setValue(fields.get(c), setter.getValue(r, c), created[r]);
            }
        }
        return created;
    }
}
