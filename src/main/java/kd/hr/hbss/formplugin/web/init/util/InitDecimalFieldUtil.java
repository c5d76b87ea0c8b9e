/*
 * Field strategy for numeric fields. Price and amount values get a "￥" prefix with two decimals,
 * integer and big-integer values get no decimals, and any other decimal gets two decimals. Layout
 * control and property come from the common text strategy, so the number is shown as formatted
 * text.
 */
package kd.hr.hbss.formplugin.web.init.util;

import java.text.DecimalFormat;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.property.AmountProp;
import kd.bos.entity.property.BigIntProp;
import kd.bos.entity.property.FieldProp;
import kd.bos.entity.property.IntegerProp;
import kd.bos.entity.property.PriceProp;
import kd.bos.metadata.entity.commonfield.Field;

/**
 * @Description 初始化单价，金额，整型，数字类型
 */
public class InitDecimalFieldUtil implements InitFieldUtil {

    @Override
    public String getFieldFormatValue(String fieldName, DynamicProperty fieldProperty, DynamicObject fieldObject) {
        // A new DecimalFormat is built on each call, so no formatter state is shared between
        // callers. An amount of 12.5 gives "￥12.50".
        if (fieldProperty instanceof PriceProp || fieldProperty instanceof AmountProp) {
            return "￥" + new DecimalFormat("0.00").format(fieldObject.get(fieldName));
        } else if (fieldProperty instanceof BigIntProp || fieldProperty instanceof IntegerProp) {
            // The pattern "0" prints whole numbers with no grouping, so 1234567 gives "1234567".
            return new DecimalFormat("0").format(fieldObject.get(fieldName));
        } else {
            return new DecimalFormat("0.00").format(fieldObject.get(fieldName));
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
