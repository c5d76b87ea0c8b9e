// Stand-in for the host platform's dynamic property: a named, typed slot of a DynamicObjectType.
package kd.bos.dataentity.metadata.dynamicobject;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;

public class DynamicProperty implements IDataEntityProperty {
    private String name;
    private LocaleString displayName;
    private Object configuredDefault;
    private String alias;
    private boolean aliasSet;
    private boolean dbIgnore;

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

    /** The class of the values the property holds, by its kind. */
    @Override
    public Class<?> getPropertyType() {
        if (this instanceof kd.bos.entity.property.LongProp) {
            return Long.class;
        } else if (this instanceof kd.bos.entity.property.IntegerProp) {
            return Integer.class;
        } else if (this instanceof kd.bos.entity.property.DecimalProp) {
            return java.math.BigDecimal.class;
        } else if (this instanceof kd.bos.entity.property.BooleanProp) {
            return Boolean.class;
        } else if (this instanceof kd.bos.entity.property.DateProp || this instanceof kd.bos.entity.property.DateTimeProp) {
            return java.util.Date.class;
        } else if (this instanceof kd.bos.entity.property.MuliLangTextProp) {
            return kd.bos.dataentity.entity.ILocaleString.class;
        } else if (this instanceof kd.bos.entity.property.BasedataProp) {
            return kd.bos.dataentity.entity.DynamicObject.class;
        } else if (this instanceof kd.bos.entity.property.EntryProp || this instanceof kd.bos.entity.property.MulBasedataProp) {
            return kd.bos.dataentity.entity.DynamicObjectCollection.class;
        }
        return String.class;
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
        return aliasSet ? storedAlias() : "f" + name;
    }

    /** Names the column (as metadata's "column" does); an empty alias stores the property nowhere. */
    public void setAlias(String alias) {
        this.alias = alias;
        this.aliasSet = true;
    }

    /** Whether a column was named for the property. */
    protected boolean isAliasSet() {
        return aliasSet;
    }

    /** The named column, or null when it is empty or the property is not saved. */
    protected String storedAlias() {
        return dbIgnore || alias == null || alias.isEmpty() ? null : alias;
    }

    /** A property that is never saved has no column. */
    public void setDbIgnore(boolean dbIgnore) {
        this.dbIgnore = dbIgnore;
        this.aliasSet |= dbIgnore;
    }

    /** Turns a value given by a caller into the value this property holds. */
    public Object convert(Object value) {
        return value;
    }
}
