// Stand-in for the host platform's record loader: whole records from the store, through filters.
package kd.bos.servicehelper;

import java.util.List;

import host.Meta;
import host.Query;
import host.Store;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;

public class BusinessDataServiceHelper {
    private BusinessDataServiceHelper() {
    }

    public static DynamicObject[] load(String entity, String selectProperties, QFilter[] filters) {
        return load(entity, selectProperties, filters, null);
    }

    /**
     * selectProperties is ignored in this stub and whole records come back, while the platform's
     * load fills only the selected properties.
     */
    public static DynamicObject[] load(String entity, String selectProperties, QFilter[] filters, String orderBy) {
        return Query.load(entity, filters, orderBy).toArray(new DynamicObject[0]);
    }

    public static DynamicObject loadSingle(Object pk, String entity) {
        return Store.get().loadById(entity, pk);
    }

    public static DynamicObject loadSingle(Object pk, String entity, String selectProperties) {
        return Store.get().loadById(entity, pk);
    }

    /** The first record that passes the filters, as loadSingle; the store is the cache here. */
    public static DynamicObject loadSingleFromCache(String entity, String selectProperties, QFilter[] filters) {
        return loadSingle(entity, selectProperties, filters);
    }

    public static DynamicObject loadSingle(String entity, String selectProperties, QFilter[] filters) {
        List<DynamicObject> found = Query.load(entity, filters, null);
        return found.isEmpty() ? null : found.get(0);
    }

    public static DynamicObject newDynamicObject(String entity) {
        return new DynamicObject(Meta.entityType(entity));
    }

    /** The records that pass the filters, by primary key, as load does; the store is the cache here. */
    public static java.util.Map<Object, DynamicObject> loadFromCache(String entity, String selectProperties, QFilter[] filters) {
        java.util.Map<Object, DynamicObject> found = new java.util.LinkedHashMap<>();
        for (DynamicObject obj : Query.load(entity, filters, null)) {
            found.put(obj.getPkValue(), obj);
        }
        return found;
    }
}
