// Stand-in for the host platform's main entity type: the header type of a form or entity, read from metadata.
package kd.bos.entity;

public class MainEntityType extends EntityType implements Cloneable {
    private String appId;

    public MainEntityType(String name) {
        super(name);
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    /** A copy with the same properties, to which a form may add its own without changing this type. */
    @Override
    public Object clone() throws CloneNotSupportedException {
        MainEntityType copy = new MainEntityType(getName());
        copy.setAlias(getAlias());
        copy.setDisplayName(getDisplayName());
        copy.setAppId(appId);
        for (kd.bos.dataentity.metadata.IDataEntityProperty property : getProperties()) {
            if (property instanceof kd.bos.entity.property.EntryProp) {
                // An entry gets its own row type, so that the copy's entries may take properties too.
                kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType rows =
                    ((kd.bos.entity.property.EntryProp)property).getDynamicCollectionItemPropertyType();
                copy.registerProperty(new kd.bos.entity.property.EntryProp(property.getName(), EntryType.copyOf(rows)));
            } else {
                copy.registerProperty((kd.bos.dataentity.metadata.dynamicobject.DynamicProperty)property);
            }
        }
        return copy;
    }

    /** The main organisation field; none in the stand-in's metadata. */
    public String getMainOrg() {
        return null;
    }

    /** The entity and its entries' row types, by name. */
    public java.util.Map<String, EntityType> getAllEntities() {
        java.util.Map<String, EntityType> entities = new java.util.LinkedHashMap<>();
        entities.put(getName(), this);
        for (kd.bos.dataentity.metadata.IDataEntityProperty property : getProperties()) {
            if (property instanceof kd.bos.entity.property.EntryProp && ((kd.bos.entity.property.EntryProp)property)
                .getDynamicCollectionItemPropertyType() instanceof EntityType) {
                entities.put(property.getName(), (EntityType)((kd.bos.entity.property.EntryProp)property)
                    .getDynamicCollectionItemPropertyType());
            }
        }
        return entities;
    }
}
