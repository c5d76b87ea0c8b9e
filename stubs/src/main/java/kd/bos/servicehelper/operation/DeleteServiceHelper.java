// Stand-in for the host platform's delete helper: removes records from the store.
package kd.bos.servicehelper.operation;

import java.util.ArrayList;
import java.util.List;

import host.Meta;
import host.Query;
import host.Store;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;

public class DeleteServiceHelper {
    private DeleteServiceHelper() {
    }

    public static int delete(String entity, QFilter[] filters) {
        List<Object> ids = new ArrayList<>();
        for (DynamicObject obj : Query.load(entity, filters, null)) {
            ids.add(obj.getPkValue());
        }
        return Store.get().delete(Meta.entityType(entity), ids);
    }
}
