// Stand-in for the host platform's record collection: entry rows or query rows of one type.
package kd.bos.dataentity.entity;

import java.util.ArrayList;
import java.util.Collection;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class DynamicObjectCollection extends ArrayList<DynamicObject> {
    private static final long serialVersionUID = 1L;
    private final transient DynamicObjectType type;

    public DynamicObjectCollection() {
        this(null, null);
    }

    public DynamicObjectCollection(DynamicObjectType type, Object parent) {
        this.type = type;
    }

    public DynamicObjectCollection(DynamicObjectType type, Object parent, Collection<DynamicObject> rows) {
        this(type, parent);
        addAll(rows);
    }

    public DynamicObjectType getDynamicObjectType() {
        return type;
    }

    /** Adds a new row of the collection's type, numbered after the rows before it. */
    public DynamicObject addNew() {
        DynamicObject row = new DynamicObject(type);
        add(row);
        return row;
    }

    @Override
    public boolean add(DynamicObject row) {
        number(row);
        return super.add(row);
    }

    @Override
    public boolean addAll(Collection<? extends DynamicObject> rows) {
        for (DynamicObject row : rows) {
            add(row);
        }
        return !rows.isEmpty();
    }

    @Override
    public void add(int index, DynamicObject row) {
        number(row);
        super.add(index, row);
    }

    /** Rows keep the seq they come with; a row without one takes the number after the highest. */
    private void number(DynamicObject row) {
        if (type == null || type.getProperty("seq") == null || !row.containsProperty("seq") || row.getInt("seq") > 0) {
            return;
        }
        int last = 0;
        for (DynamicObject other : this) {
            last = Math.max(last, other.getInt("seq"));
        }
        row.set("seq", last + 1);
    }

    public int getRowCount() {
        return size();
    }
}
