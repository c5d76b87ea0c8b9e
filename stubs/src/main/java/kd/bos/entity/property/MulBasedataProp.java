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

    /** The table of the rows, given in the metadata or named after the owner's table. */
    public String getTableName() {
        return itemType.getAlias();
    }

    @Override
    public String getAlias() {
        return null;
    }

    @Override
    public Object getDefaultValue() {
        return new DynamicObjectCollection(itemType, null);
    }
}
