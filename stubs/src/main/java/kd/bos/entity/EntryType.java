// Stand-in for the host platform's entry type: the row type of an entry of an entity.
package kd.bos.entity;

public class EntryType extends EntityType {
    public EntryType(String name) {
        super(name);
    }

    /** A row type with the same properties, which may take properties of its own. */
    public static EntryType copyOf(kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType rows) {
        EntryType copy = new EntryType(rows.getName());
        copy.setAlias(rows.getAlias());
        for (kd.bos.dataentity.metadata.IDataEntityProperty field : rows.getProperties()) {
            copy.registerProperty((kd.bos.dataentity.metadata.dynamicobject.DynamicProperty)field);
        }
        return copy;
    }
}
