/*
 * Field strategy for combo fields, single or multiple. It turns stored option values into their
 * localized option names for display. The layout control and property come from the common text
 * strategy, so the combo appears as a text field showing the resolved names.
 */
package kd.hr.hbss.formplugin.web.init.util;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.FieldProp;
import kd.bos.entity.property.MulComboProp;
import kd.bos.metadata.entity.commonfield.Field;

/**
 * @Description 初始化枚举类型字段
 */
public class InitComboFieldUtil implements InitFieldUtil {
    private static final char CHAR_SPACE = ' ';

    @Override
    public String getFieldFormatValue(String fieldName, DynamicProperty fieldProperty, DynamicObject filedObject) {
        if (fieldProperty instanceof MulComboProp) {
            return getMulComboValue(fieldName, (ComboProp) fieldProperty, filedObject);
        } else {
            List<ValueMapItem> items = ((ComboProp) fieldProperty).getComboItems();
            // The first combo item whose value equals the stored value wins; with no match, an
            // empty placeholder item is used, so an unknown or missing value displays as an empty
            // string instead of failing.
            ValueMapItem valueMapItem = items.stream()
                    .filter(item -> item.getValue().equals(filedObject.get(fieldName)))
                    .findFirst()
                    .orElseGet(() -> new ValueMapItem("", "", new LocaleString("")));
            return valueMapItem.getName().getLocaleValue();
        }
    }

    private String getMulComboValue(String fieldName, ComboProp fieldProperty, DynamicObject filedObject) {
        // Multi-select values are stored as one comma-separated string; splitting ",a,b," gives
        // "", "a" and "b", because String.split drops trailing empty parts and the empty leading
        // part matches no item.
        String[] selectVal = filedObject.get(fieldName).toString().split(",");
        StringBuilder value = new StringBuilder();
        List<ValueMapItem> items = fieldProperty.getComboItems();
        // Output follows the combo item order, not the selection order: with items b then a and
        // selection "a,b", the result is "B A". The inner break adds each item at most once even
        // if its value is selected twice.
        for (ValueMapItem item : items) {
            for (String val : selectVal) {
                if (item.getValue().equals(val)) {
                    value.append(CHAR_SPACE).append(item.getName().getLocaleValue());
                    break;
                }
            }
        }
        // Each name is prefixed with a space, so trim removes only the single leading one.
        return value.toString().trim();
    }

    @Override
    public Field<? extends FieldProp> createFieldAp(String fieldKey, DynamicProperty fieldProperty) {
        // Delegation to the common text strategy means no combo control or combo property is
        // created here.
        InitCommonFieldUtil initCommonFieldUtil = new InitCommonFieldUtil();
        return initCommonFieldUtil.createFieldAp(fieldKey, fieldProperty);
    }

    @Override
    public FieldProp createFieldProp(String fieldKey, String fieldName, DynamicProperty fieldProperty) {
        InitCommonFieldUtil initCommonFieldUtil = new InitCommonFieldUtil();
        return initCommonFieldUtil.createFieldProp(fieldKey, fieldName, fieldProperty);
    }


}
