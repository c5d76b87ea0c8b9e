// Stand-in for the host platform's property contract: a named property of an entity type.
package kd.bos.dataentity.metadata;

import kd.bos.dataentity.entity.LocaleString;

public interface IDataEntityProperty {
    String getName();

    LocaleString getDisplayName();

    /** The class of the property's values. */
    default Class<?> getPropertyType() {
        return Object.class;
    }
}
