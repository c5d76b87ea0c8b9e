/*
 * Field strategy for base-data references, single or multiple. Only display-value formatting is
 * specific to this type: references are turned into their name text. The layout control and
 * property come from the common text strategy, so a reference field is shown as a text field
 * holding that formatted name.
 */
package kd.hr.hbss.formplugin.web.init.util;

import com.google.common.collect.Lists;

import java.util.List;

import kd.bos.data.BusinessDataReader;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.FieldProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.metadata.entity.commonfield.Field;

/**
 * @Description 初始化基础资料类型属性
 */
public class InitBasedataFieldUtil implements InitFieldUtil {

    @Override
    public String getFieldFormatValue(String fieldName, DynamicProperty fieldProperty, DynamicObject fieldObject) {
        // Multi-select case: each row of the collection holds a reference id, so the ids are
        // gathered first and the referenced records are loaded in one batch instead of one read
        // per row.
        if (fieldProperty instanceof MulBasedataProp) {
            BasedataProp basedataProp = (BasedataProp) ((MulBasedataProp) fieldProperty).getRefBaseProp();
            BasedataEntityType entityType = (BasedataEntityType) basedataProp.getDynamicComplexPropertyType();
            IDataEntityProperty nameProp = entityType.findProperty(entityType.getNameProperty());
            // The name of the id property on each row is read from the multi-select property's
            // underlying single reference, and the name property comes from the referenced entity
            // type's metadata rather than a fixed key.
            String refId = basedataProp.getRefIdProp().getName();
            DynamicObjectCollection collection = (DynamicObjectCollection) fieldObject.get(fieldName);
            List<Object> ids = Lists.newArrayListWithExpectedSize(collection.size());
            for (DynamicObject collectionItem : collection) {
                ids.add(collectionItem.get(refId));
            }
            // Names are collected in the order of the loaded array and joined with ";", so ids 10
            // and 20 whose records are named A and B give "A;B".
            DynamicObject[] dynamicObjects = BusinessDataReader.load(ids.toArray(), entityType, Boolean.TRUE);
            List<String> returnValues = Lists.newArrayListWithExpectedSize(collection.size());
            for (DynamicObject dynamicObject : dynamicObjects) {
                returnValues.add(dynamicObject.get(nameProp.getName()).toString());
            }
            return String.join(";", returnValues);
        } else {
            // Single reference case: the stored value is the referenced object itself, and its
            // "name" property is read directly, with no extra load.
            Object fieldValue = fieldObject.get(fieldName);
            return ((DynamicObject) fieldValue).get("name").toString();
        }
    }

    @Override
    public Field<? extends FieldProp> createFieldAp(String fieldKey, DynamicProperty fieldProperty) {
        InitCommonFieldUtil initCommonFieldUtil = new InitCommonFieldUtil();
        return initCommonFieldUtil.createFieldAp(fieldKey, fieldProperty);
    }

    @Override
    public FieldProp createFieldProp(String fieldKey, String fieldName, DynamicProperty fieldProperty) {
        InitCommonFieldUtil initCommonFieldUtil = new InitCommonFieldUtil();
        return initCommonFieldUtil.createFieldProp(fieldKey, fieldName, fieldProperty);
    }

}
