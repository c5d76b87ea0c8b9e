// Stand-in for the host platform's save helper: writes records to the store.
package kd.bos.servicehelper.operation;

import host.Store;
import kd.bos.dataentity.entity.DynamicObject;

public class SaveServiceHelper {
    private SaveServiceHelper() {
    }

    public static Object[] save(DynamicObject[] objects) {
        Object[] ids = new Object[objects.length];
        for (int i = 0; i < objects.length; i++) {
            Store.get().save(objects[i]);
            ids[i] = objects[i].getPkValue();
        }
        return ids;
    }

    /** Saves records of the given type, as save does. */
    public static Object[] save(kd.bos.dataentity.metadata.IDataEntityType type, DynamicObject[] objects) {
        return save(objects);
    }
}
