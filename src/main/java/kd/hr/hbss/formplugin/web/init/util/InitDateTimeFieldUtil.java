/*
 * Field strategy for date, date-time and time fields. Dates and date-times are formatted with
 * fixed patterns, and times stored as an integer count of seconds are turned into an HH:mm:ss
 * text. Any other property class falls back to toString. Layout control and property come from the
 * common text strategy, so the value is shown as a formatted text field.
 */
package kd.hr.hbss.formplugin.web.init.util;

import java.text.SimpleDateFormat;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.property.DateProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.FieldProp;
import kd.bos.entity.property.TimeProp;
import kd.bos.metadata.entity.commonfield.Field;

/**
 * @Description 初始化时间，日期，日期时间类型字段
 */
public class InitDateTimeFieldUtil implements InitFieldUtil {

    @Override
    public String getFieldFormatValue(String fieldName, DynamicProperty fieldProperty, DynamicObject filedObject) {
        Object object = filedObject.get(fieldName);
        // DateProp is tested first so it gets the date-only pattern even if it would also match
        // the date-time branch below.
        if (fieldProperty instanceof DateProp) {
            return new SimpleDateFormat("yyyy-MM-dd").format(object);
        } else if (fieldProperty instanceof DateTimeProp) {
            return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(object);
        } else if (fieldProperty instanceof TimeProp) {
            Integer timeObj = (Integer) object;
            return formatTimeStr(timeObj);
        }
        return object.toString();
    }

    /**
     * Seconds split into parts: 3725 gives second 5, minute 62 % 60 = 2 and hour 1, that is
     * "01:02:05". Hours wrap at 24, so 90000 gives "01:00:00"; null or negative input yields an
     * empty string.
     */
    private String formatTimeStr(Integer timeObj) {
        if (timeObj == null || timeObj < 0) {
            return "";
        }
        int time = timeObj;
        int second = time % 60;
        int minute = (time /= 60) % 60;
        int hour = (time /= 60) % 24;
        return String.format("%02d:%02d:%02d", hour, minute, second);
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
