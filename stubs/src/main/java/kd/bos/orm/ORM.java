// Stand-in for the host platform's ORM entry: hands out ids from the store's one sequence.
package kd.bos.orm;

import host.Store;
import kd.bos.dataentity.metadata.IDataEntityType;

public class ORM {
    private ORM() {
    }

    public static ORM create() {
        return new ORM();
    }

    /** The stored records of an entity that pass the filters. */
    public kd.bos.dataentity.entity.DynamicObjectCollection query(String entityName, kd.bos.orm.query.QFilter[] filters) {
        java.util.List<kd.bos.dataentity.entity.DynamicObject> rows = host.Query.load(entityName, filters, null);
        kd.bos.dataentity.entity.DynamicObjectCollection result = new kd.bos.dataentity.entity.DynamicObjectCollection(
            host.Meta.entityType(entityName), null);
        result.addAll(rows);
        return result;
    }

    public long[] genLongIds(IDataEntityType type, int count) {
        long[] ids = new long[count];
        for (int i = 0; i < count; i++) {
            ids[i] = Store.get().nextId();
        }
        return ids;
    }
}
