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

    /** The type a reference holds: the base entity's id and plain fields, no references further on. */
    public kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType getComplexType() {
        String entity = baseEntityId;
        return new kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType(entity) {
            {
                if (host.Meta.exists(entity)) {
                    for (kd.bos.dataentity.metadata.IDataEntityProperty p : host.Meta.entityType(entity).getProperties()) {
                        if (!(p instanceof BasedataProp || p instanceof EntryProp || p instanceof MulBasedataProp)) {
                            registerProperty((kd.bos.dataentity.metadata.dynamicobject.DynamicProperty)p);
                        }
                    }
                }
            }
        };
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
        return isAliasSet() ? storedAlias() : "f" + getName() + "id";
    }

    /** The type of the referenced entity. */
    public kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType getDynamicComplexPropertyType() {
        return host.Meta.entityType(baseEntityId);
    }

    /** The property that holds the referenced record's id: "<name>_id". */
    public kd.bos.dataentity.metadata.dynamicobject.DynamicProperty getRefIdProp() {
        LongProp refId = new LongProp();
        refId.setName(getName() + "_id");
        return refId;
    }
}
