// Stand-in for the host platform's base-data property: holds the referenced record as a DynamicObject.
package kd.bos.entity.property;

import kd.bos.dataentity.entity.DynamicObject;

public class BasedataProp extends FieldProp {
    private String baseEntityId;

    /** The number of the entity the property points to. */
    public String getBaseEntityId() {
        return baseEntityId;
    }

    public void setBaseEntityId(String baseEntityId) {
        this.baseEntityId = baseEntityId;
    }

    /** A record, or its id: an id becomes a reference read from the store when a value is asked of it. */
    @Override
    public Object convert(Object value) {
        if (value == null || value instanceof DynamicObject) {
            return value;
        }
        if ("".equals(value) || "0".equals(value.toString())) {
            return null;
        }
        return host.Store.get().ref(baseEntityId, value);
    }

    @Override
    public String getAlias() {
        return "f" + getName() + "id";
    }
}
