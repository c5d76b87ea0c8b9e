/*
 * Field strategy for boolean fields: the stored value is shown as its toString text, "true" or
 * "false". A checkbox control is built for the layout, keyed and identified by the field key and
 * defaulting to checked. The property built for it is a boolean property flagged to be ignored by
 * the database, with an empty alias.
 */
package kd.hr.hbss.formplugin.web.init.util;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.FieldProp;
import kd.bos.metadata.entity.commonfield.CheckBoxField;
import kd.bos.metadata.entity.commonfield.Field;

/**
 * @Description 初始化boolean类型字段
 */
public class InitBooleanFieldUtil implements InitFieldUtil {

    @Override
    public String getFieldFormatValue(String fieldKey, DynamicProperty fieldProperty, DynamicObject fieldObject) {
        return fieldObject.get(fieldKey).toString();
    }

    @Override
    public Field<? extends FieldProp> createFieldAp(String fieldKey, DynamicProperty fieldProperty) {
        // Unlike the other strategies, this one does not delegate to the common text strategy, so
        // boolean fields keep a checkbox control instead of becoming text.
        CheckBoxField checkboxField = new CheckBoxField();
        checkboxField.setId(fieldKey);
        checkboxField.setKey(fieldKey);
        checkboxField.setDefValue(true);
        checkboxField.setShowStyle(2);
        return checkboxField;
    }

    @Override
    public FieldProp createFieldProp(String fieldKey, String fieldName, DynamicProperty fieldProperty) {
        // The display name is wrapped in a LocaleString built from the single given text.
        BooleanProp booleanProp = new BooleanProp();
        booleanProp.setName(fieldKey);
        booleanProp.setDisplayName(new LocaleString(fieldName));
        booleanProp.setDbIgnore(true);
        booleanProp.setAlias("");
        return booleanProp;
    }

}
