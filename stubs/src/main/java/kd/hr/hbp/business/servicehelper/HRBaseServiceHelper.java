// Stand-in for the HR base platform's entity helper: loads, queries, saves and deletes one entity's records in the store.
package kd.hr.hbp.business.servicehelper;

import java.util.ArrayList;
import java.util.List;

import host.Meta;
import host.Query;
import host.Store;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;

/**
 * Records load from the shared store by primary key or filter. Each query, queryOne and
 * loadDynamicObject variant that takes a field list ignores it in this stub and returns whole
 * records, unlike the platform, which fills only the selected properties.
 */
public class HRBaseServiceHelper {
    private String entityName;

    public HRBaseServiceHelper(String entityName) {
        this.entityName = entityName;
    }

    public String getEntityName() {
        return entityName;
    }

    private static QFilter[] byId(Object id) {
        return new QFilter[] {new QFilter("id", "=", id)};
    }

    public DynamicObject generateEmptyDynamicObject() {
        return new DynamicObject(Meta.entityType(entityName));
    }

    public DynamicObject[] query(QFilter[] filters) {
        return query(null, filters);
    }

    public DynamicObject[] query(String fields, QFilter[] filters) {
        return query(fields, filters, null);
    }

    public DynamicObject[] query(String fields, QFilter[] filters, String orderBy) {
        return Query.load(entityName, filters, orderBy).toArray(new DynamicObject[0]);
    }

    public DynamicObject[] query(String fields, QFilter filter) {
        return query(fields, new QFilter[] {filter});
    }

    public DynamicObject queryOne(String fields, QFilter[] filters) {
        DynamicObject[] found = query(fields, filters);
        return found.length == 0 ? null : found[0];
    }

    public DynamicObject queryOne(String fields, QFilter filter) {
        return queryOne(fields, new QFilter[] {filter});
    }

    public DynamicObject queryOne(String fields, Object id) {
        return queryOne(fields, byId(id));
    }

    public DynamicObject queryOne(Object id) {
        return Store.get().loadById(entityName, id);
    }

    public DynamicObject[] loadDynamicObjectArray(QFilter[] filters) {
        return query(null, filters);
    }

    /** The stored records with these ids. */
    public DynamicObject[] loadDynamicObjectArray(Object[] ids) {
        return query(null, new QFilter[] {new QFilter("id", "in", ids)});
    }

    public DynamicObjectCollection queryOriginalCollection(String fields, QFilter[] filters) {
        return queryOriginalCollection(fields, filters, null);
    }

    public DynamicObjectCollection queryOriginalCollection(String fields, QFilter[] filters, String orderBy) {
        return Query.query(entityName, fields, filters, orderBy, -1);
    }

    public DynamicObject[] queryOriginalArray(String fields, QFilter[] filters) {
        return queryOriginalCollection(fields, filters).toArray(new DynamicObject[0]);
    }

    public DynamicObject queryOriginalOne(String fields, QFilter[] filters) {
        DynamicObjectCollection rows = Query.query(entityName, fields, filters, null, 1);
        return rows.isEmpty() ? null : rows.get(0);
    }

    public DynamicObject queryOriginalOne(String fields, Object id) {
        return queryOriginalOne(fields, byId(id));
    }

    /** The flat query rows as a data set, columns named by the selected fields. */
    public kd.bos.algo.DataSet queryDataSet(String algoKey, String fields, QFilter[] filters, String orderBy) {
        // The algoKey argument is not used in this stub.
        DynamicObjectCollection rows = queryOriginalCollection(fields, filters, orderBy);
        List<String> columns = new ArrayList<>();
        rows.getDynamicObjectType().getProperties().forEach(p -> columns.add(p.getName()));
        List<Object[]> values = new ArrayList<>();
        for (DynamicObject row : rows) {
            values.add(columns.stream().map(row::get).toArray());
        }
        return new host.RowSet(columns, values);
    }

    public kd.bos.algo.DataSet queryDataSet(String algoKey, String fields, QFilter[] filters) {
        return queryDataSet(algoKey, fields, filters, null);
    }

    /** All the entity's rows as a data set. */
    public kd.bos.algo.DataSet queryDataSet(String algoKey, String fields) {
        return queryDataSet(algoKey, fields, null, null);
    }

    public boolean isExists(QFilter filter) {
        return query("id", filter).length > 0;
    }

    public Object[] save(DynamicObject[] objects) {
        Object[] ids = new Object[objects.length];
        for (int i = 0; i < objects.length; i++) {
            Store.get().save(objects[i]);
            ids[i] = objects[i].getPkValue();
        }
        return ids;
    }

    public Object[] save(DynamicObjectCollection objects) {
        return save(objects.toArray(new DynamicObject[0]));
    }

    public Object saveOne(DynamicObject object) {
        Store.get().save(object);
        return object.getPkValue();
    }

    public int deleteByFilter(QFilter[] filters) {
        List<Object> ids = new ArrayList<>();
        for (DynamicObject obj : query("id", filters)) {
            ids.add(obj.getPkValue());
        }
        return Store.get().delete(Meta.entityType(entityName), ids);
    }

    public void delete(Object[] ids) {
        Store.get().delete(Meta.entityType(entityName), List.of(ids));
    }

    public void delete(Object id) {
        delete(new Object[] {id});
    }

    /** The first record that passes the filter, or null. */
    public DynamicObject loadDynamicObject(QFilter filter) {
        return queryOne(null, filter);
    }

    public boolean isExists(Object id) {
        return Store.get().loadById(entityName, id) != null;
    }
}
