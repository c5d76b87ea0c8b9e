// Stand-in for the host platform's entity type: an ordered set of properties, entries included.
package kd.bos.dataentity.metadata.dynamicobject;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.entity.LocaleString;

public class DynamicObjectType implements IDataEntityType {
    private String name;
    private String alias;
    private LocaleString displayName;
    private final Map<String, DynamicProperty> properties = new LinkedHashMap<>();

    public DynamicObjectType(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public LocaleString getDisplayName() {
        return displayName == null ? new LocaleString(name) : displayName;
    }

    public void setDisplayName(LocaleString displayName) {
        this.displayName = displayName;
    }

    /** The table the rows of this type are stored in; null when not stored. */
    public String getAlias() {
        return alias;
    }

    public void setAlias(String alias) {
        this.alias = alias;
    }

    public void registerProperty(DynamicProperty property) {
        properties.put(property.getName(), property);
    }

    public void registerSimpleProperty(DynamicProperty property) {
        registerProperty(property);
    }

    public DataEntityPropertyCollection getProperties() {
        return new DataEntityPropertyCollection(properties.values());
    }

    /** The property of that name; names are matched regardless of case when no exact match exists. */
    public DynamicProperty getProperty(String name) {
        DynamicProperty property = properties.get(name);
        if (property == null && name != null) {
            for (DynamicProperty candidate : properties.values()) {
                if (candidate.getName().equalsIgnoreCase(name)) {
                    return candidate;
                }
            }
        }
        return property;
    }

    public DynamicProperty getPrimaryKey() {
        return properties.get("id");
    }

    /** The type's properties, then the fields of its entries (a name the head already has keeps the head's). */
    public Map<String, IDataEntityProperty> getAllFields() {
        Map<String, IDataEntityProperty> fields = new LinkedHashMap<>(properties);
        for (DynamicProperty property : properties.values()) {
            if (property instanceof kd.bos.entity.property.EntryProp) {
                ((kd.bos.entity.property.EntryProp)property).getDynamicCollectionItemPropertyType().getAllFields()
                    .forEach(fields::putIfAbsent);
            }
        }
        return fields;
    }

    /** A new, empty record of this type. */
    public Object createInstance() {
        return new kd.bos.dataentity.entity.DynamicObject(this);
    }
}
