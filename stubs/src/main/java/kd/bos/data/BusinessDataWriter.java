// Stand-in for the host platform's data writer: stores records of a type and returns them with their ids.
package kd.bos.data;

import host.Store;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class BusinessDataWriter {
    private BusinessDataWriter() {
    }

    /**
     * Unlike the platform, ignores type.
     */
    public static Object[] save(DynamicObjectType type, Object[] dataEntities) {
        for (Object data : dataEntities) {
            Store.get().save((DynamicObject)data);
        }
        return dataEntities;
    }
}
