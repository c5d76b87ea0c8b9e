// Stand-in for the host platform's data reader: loads the stored records of a type by id (missing ids left out).
package kd.bos.data;

import java.util.ArrayList;
import java.util.List;

import host.Store;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class BusinessDataReader {
    private BusinessDataReader() {
    }

    /**
     * This stub ignores loadReferenceData, unlike the platform.
     */
    public static DynamicObject[] load(Object[] ids, DynamicObjectType type, Boolean loadReferenceData) {
        List<DynamicObject> found = new ArrayList<>();
        for (Object id : ids) {
            DynamicObject data = Store.get().loadById(type.getName(), id);
            if (data != null) {
                found.add(data);
            }
        }
        return found.toArray(new DynamicObject[0]);
    }
}
