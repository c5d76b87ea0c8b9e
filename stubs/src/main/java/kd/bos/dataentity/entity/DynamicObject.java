// Stand-in for the host platform's data record: values by property name, dotted paths through base data.
package kd.bos.dataentity.entity;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.property.BasedataProp;

public class DynamicObject {
    private final DynamicObjectType type;
    private final Map<String, Object> values = new HashMap<>();
    private boolean fromDatabase;
    /** A base-data reference read from the store holds only its id until another value is read. */
    private boolean lazy;

    public DynamicObject(DynamicObjectType type) {
        this.type = type;
        for (IDataEntityProperty property : type.getProperties()) {
            values.put(property.getName(), ((DynamicProperty)property).newValue());
        }
    }

    public DynamicObject(DynamicObjectType type, Object pk) {
        this(type);
        set("id", pk);
    }

    public DynamicObjectType getDynamicObjectType() {
        return type;
    }

    public DynamicObjectType getDataEntityType() {
        return type;
    }

    private final DataEntityState dataEntityState = new DataEntityState();

    public DataEntityState getDataEntityState() {
        return dataEntityState;
    }

    public boolean isFromDatabase() {
        return fromDatabase;
    }

    public void setFromDatabase(boolean fromDatabase) {
        this.fromDatabase = fromDatabase;
    }

    public void setLazy(boolean lazy) {
        this.lazy = lazy;
    }

    private void loadIfLazy(String name) {
        if (lazy && !"id".equals(name)) {
            lazy = false;
            DynamicObject full = host.Store.get().loadById(type.getName(), getPkValue());
            if (full != null) {
                values.putAll(full.values);
                fromDatabase = true;
            }
        }
    }

    public boolean containsProperty(String name) {
        return type.getProperty(name) != null;
    }

    public Object get(String name) {
        if (type.getProperty(name) != null) {
            loadIfLazy(name);
            return values.get(type.getProperty(name).getName());
        }
        int dot = name.indexOf('.');
        if (dot > 0) {
            Object head = get(name.substring(0, dot));
            if (head instanceof DynamicObject) {
                return ((DynamicObject)head).get(name.substring(dot + 1));
            }
            if (head == null) {
                return null;
            }
        }
        if (name.endsWith("_id")) {
            String ref = name.substring(0, name.length() - 3);
            if (type.getProperty(ref) instanceof BasedataProp) {
                DynamicObject value = (DynamicObject)get(ref);
                return value == null ? 0L : value.getPkValue();
            }
        }
        throw new IllegalArgumentException("property " + name + " does not exist in " + type.getName());
    }

    /** The value of the type's property at that position (a multi-select row: 0 its id, 1 the base data). */
    public Object get(int index) {
        return get(type.getProperties().get(index).getName());
    }

    public void set(String name, Object value) {
        DynamicProperty property = (DynamicProperty)type.getProperty(name);
        if (property == null) {
            if (name.endsWith("_id") && type.getProperty(name.substring(0, name.length() - 3)) != null) {
                set(name.substring(0, name.length() - 3), value);
                return;
            }
            throw new IllegalArgumentException("property " + name + " does not exist in " + type.getName());
        }
        loadIfLazy(name);
        values.put(property.getName(), property.convert(value));
    }

    public void set(IDataEntityProperty property, Object value) {
        set(property.getName(), value);
    }

    public Object getPkValue() {
        return type.getProperty("id") == null ? null : values.get("id");
    }

    public String getString(String name) {
        Object value = get(name);
        if (value == null) {
            return null;
        }
        if (value instanceof Date) {
            return new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format((Date)value);
        }
        return value.toString();
    }

    public long getLong(String name) {
        Object value = get(name);
        if (value instanceof DynamicObject) {
            value = ((DynamicObject)value).getPkValue();
        }
        if (value == null || "".equals(value)) {
            return 0L;
        }
        return value instanceof Number ? ((Number)value).longValue() : Long.parseLong(value.toString().trim());
    }

    public int getInt(String name) {
        return (int)getLong(name);
    }

    public boolean getBoolean(String name) {
        Object value = get(name);
        if (value instanceof Boolean) {
            return (Boolean)value;
        }
        return value != null && ("1".equals(value.toString()) || "true".equalsIgnoreCase(value.toString()));
    }

    public Date getDate(String name) {
        return (Date)get(name);
    }

    public DynamicObject getDynamicObject(String name) {
        return (DynamicObject)get(name);
    }

    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        return (DynamicObjectCollection)get(name);
    }

    public ILocaleString getLocaleString(String name) {
        Object value = get(name);
        return value instanceof ILocaleString ? (ILocaleString)value : new LocaleString(value == null ? "" : value.toString());
    }

    @Override
    public String toString() {
        return type.getName() + values;
    }
}
