// Stand-in for the host platform's dynamic property: a named, typed slot of a DynamicObjectType.
package kd.bos.dataentity.metadata.dynamicobject;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;

public class DynamicProperty implements IDataEntityProperty {
    private String name;
    private LocaleString displayName;
    private DynamicObjectType parent;
    private Object configuredDefault;

    public DynamicProperty() {
    }

    public DynamicProperty(String name) {
        this.name = name;
    }

    @Override
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public LocaleString getDisplayName() {
        return displayName == null ? new LocaleString(name) : displayName;
    }

    public void setDisplayName(LocaleString displayName) {
        this.displayName = displayName;
    }

    @Override
    public IDataEntityType getParent() {
        return parent;
    }

    public void setParent(DynamicObjectType parent) {
        this.parent = parent;
    }

    /** The value a new object holds for this property. */
    public Object getDefaultValue() {
        return null;
    }

    public void setConfiguredDefault(Object configuredDefault) {
        this.configuredDefault = configuredDefault;
    }

    /** The value a new object starts with: the metadata's default, else the type's. */
    public Object newValue() {
        return configuredDefault != null ? convert(configuredDefault) : getDefaultValue();
    }

    /** The column in the property's table; null when the property is not stored. */
    public String getAlias() {
        return "f" + name;
    }

    /** Turns a value given by a caller into the value this property holds. */
    public Object convert(Object value) {
        return value;
    }
}
