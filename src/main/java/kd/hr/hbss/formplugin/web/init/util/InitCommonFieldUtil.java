/*
 * Default field strategy for text, multi-line text and large text, also reused by most other
 * strategies for layout and property creation. The display value is the stored value's toString
 * text. The layout control type follows the source property class, while the property built is
 * always a plain text property ignored by the database with an empty alias, so it holds formatted
 * strings rather than the source type.
 */
package kd.hr.hbss.formplugin.web.init.util;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.property.FieldProp;
import kd.bos.entity.property.LargeTextProp;
import kd.bos.entity.property.TextAreaProp;
import kd.bos.entity.property.TextProp;
import kd.bos.metadata.entity.commonfield.Field;
import kd.bos.metadata.entity.commonfield.LargeTextField;
import kd.bos.metadata.entity.commonfield.TextAreaField;
import kd.bos.metadata.entity.commonfield.TextField;

/**
 * @Description 初始化通用字段，包含文本类型、多行文本类型以及大文本类型
 */
public class InitCommonFieldUtil implements InitFieldUtil {

    @Override
    public String getFieldFormatValue(String fieldName, DynamicProperty fieldProperty, DynamicObject fieldObject) {
        return fieldObject.get(fieldName).toString();
    }

    @Override
    public Field<? extends FieldProp> createFieldAp(String fieldKey, DynamicProperty fieldProperty) {
        // TextAreaProp and LargeTextProp are tested in turn, and any other property class,
        // including those handed over by other strategies, falls through to a single-line
        // TextField.
        if (fieldProperty instanceof TextAreaProp) {
            TextAreaField textAreaField = new TextAreaField();
            textAreaField.setId(fieldKey);
            textAreaField.setKey(fieldKey);
            return textAreaField;
        } else if (fieldProperty instanceof LargeTextProp) {
            LargeTextField largeTextField = new LargeTextField();
            largeTextField.setId(fieldKey);
            largeTextField.setKey(fieldKey);
            return largeTextField;
        } else {
            TextField textField = new TextField();
            textField.setId(fieldKey);
            textField.setKey(fieldKey);
            return textField;
        }
    }

    @Override
    public FieldProp createFieldProp(String fieldKey, String fieldName, DynamicProperty fieldProperty) {
        // The same text property is built whatever the source property class, which lets every
        // delegating strategy put its already formatted string into it.
        TextProp textProp = new TextProp();
        textProp.setName(fieldKey);
        textProp.setDisplayName(new LocaleString(fieldName));
        textProp.setDbIgnore(true);
        textProp.setAlias("");
        return textProp;
    }

}
