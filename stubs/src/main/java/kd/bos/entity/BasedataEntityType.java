// Stand-in for the host platform's base data entity type: a main entity type with a name property.
package kd.bos.entity;

import kd.bos.dataentity.metadata.IDataEntityProperty;

public class BasedataEntityType extends MainEntityType {
    public BasedataEntityType(String name) {
        super(name);
    }

    /** The property that names a record. */
    public String getNameProperty() {
        return "name";
    }

    /** The property of that name, or null. */
    public IDataEntityProperty findProperty(String name) {
        return getProperty(name);
    }
}
