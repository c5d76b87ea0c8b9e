// Stand-in for the host platform's field design metadata: the field behind an editor made at run time.
package kd.bos.metadata.entity.commonfield;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.property.FieldProp;
import kd.bos.metadata.entity.EntityItem;
import kd.bos.metadata.entity.EntityMetadata;

/** T is the kind of property the field makes at run time. */
public class Field<T extends FieldProp> extends EntityItem<T> {
    private String id;
    private String key;
    private LocaleString name;
    private String fieldName;
    private final Features features = new Features();
    private EntityMetadata entityMetadata;

    public void setId(String id) {
        this.id = id;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public void setName(LocaleString name) {
        this.name = name;
    }

    /** The editor type the client shows. */
    public String getType() {
        return "field";
    }

    /** The column the field is stored in; empty when it is not stored. */
    public String getFieldName() {
        return fieldName;
    }

    public void setFieldName(String fieldName) {
        this.fieldName = fieldName;
    }

    public Features getFeatures() {
        return features;
    }

    public void setEntityMetadata(EntityMetadata entityMetadata) {
        this.entityMetadata = entityMetadata;
    }

    /** What a user may do with the field's values. */
    public static class Features {
        private boolean importable = true;

        public boolean isImportable() {
            return importable;
        }
    }
}
