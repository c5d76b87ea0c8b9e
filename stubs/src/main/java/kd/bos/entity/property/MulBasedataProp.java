// Stand-in for the host platform's multi-select base-data property: rows of fbasedataid in their own table.
package kd.bos.entity.property;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class MulBasedataProp extends FieldProp {
    private String baseEntityId;
    private DynamicObjectType itemType;

    public String getBaseEntityId() {
        return baseEntityId;
    }

    public void setBaseEntityId(String baseEntityId) {
        this.baseEntityId = baseEntityId;
    }

    /** The type of the rows: id, fbasedataid (the record) and fbasedataid_id. */
    public DynamicObjectType getDynamicCollectionItemPropertyType() {
        return itemType;
    }

    public void setItemType(DynamicObjectType itemType) {
        this.itemType = itemType;
    }

    @Override
    public String getAlias() {
        return null;
    }

    /** Rows, or the ids of the records to hold (an array or a collection of ids). */
    @Override
    public Object convert(Object value) {
        if (value instanceof DynamicObjectCollection || value == null) {
            return value;
        }
        java.util.Collection<?> ids = value instanceof Object[] ? java.util.Arrays.asList((Object[])value)
            : value instanceof java.util.Collection ? (java.util.Collection<?>)value : java.util.List.of(value);
        DynamicObjectCollection rows = new DynamicObjectCollection(itemType, null);
        for (Object id : ids) {
            rows.addNew().set("fbasedataid", id);
        }
        return rows;
    }

    @Override
    public Object getDefaultValue() {
        return new DynamicObjectCollection(itemType, null);
    }

    /** The reference property of a row of the selection. */
    public BasedataProp getRefBaseProp() {
        return (BasedataProp)getDynamicCollectionItemPropertyType().getProperty("fbasedataid");
    }
}
