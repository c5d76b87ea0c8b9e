// Stand-in for the host platform's list data provider: reads one page of the stored rows a list shows.
package kd.bos.mvc.list;

import java.util.List;

import host.Meta;
import host.Query;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;

public class ListDataProvider {
    private String entityId;
    private QFilter[] qFilters = new QFilter[0];
    private String orderByExpr;

    public void setEntityId(String entityId) {
        this.entityId = entityId;
    }

    public void setQFilters(QFilter[] qFilters) {
        this.qFilters = qFilters;
    }

    public void setOrderByExpr(String orderByExpr) {
        this.orderByExpr = orderByExpr;
    }

    /** The rows from start, at most limit of them (all when limit is not positive), filtered and ordered. */
    public DynamicObjectCollection getData(int start, int limit) {
        List<DynamicObject> rows = Query.load(entityId, qFilters, orderByExpr);
        int from = Math.min(Math.max(0, start), rows.size());
        int to = limit > 0 ? Math.min(rows.size(), from + limit) : rows.size();
        return new DynamicObjectCollection(Meta.entityType(entityId), null, rows.subList(from, to));
    }
}
