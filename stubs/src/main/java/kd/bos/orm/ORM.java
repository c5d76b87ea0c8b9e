// Stand-in for the host platform's ORM entry: hands out ids from the store's one sequence.
package kd.bos.orm;

import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.servicehelper.DBServiceHelper;

public class ORM {
    private ORM() {
    }

    public static ORM create() {
        return new ORM();
    }

    /** The stored records of an entity that pass the filters. */
    public kd.bos.dataentity.entity.DynamicObjectCollection query(String entityName, kd.bos.orm.query.QFilter[] filters) {
        return new kd.bos.dataentity.entity.DynamicObjectCollection(host.Meta.entityType(entityName), null,
            host.Query.load(entityName, filters, null));
    }

    public long[] genLongIds(IDataEntityType type, int count) {
        return DBServiceHelper.genLongIds(null, count);
    }
}
