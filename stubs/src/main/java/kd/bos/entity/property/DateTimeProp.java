// Stand-in for the host platform's date-time property: holds a java.util.Date.
package kd.bos.entity.property;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class DateTimeProp extends FieldProp {
    @Override
    public Object convert(Object value) {
        if (value == null || value instanceof Date || "".equals(value)) {
            return "".equals(value) ? null : value;
        }
        if (value instanceof Number) {
            return new Date(((Number)value).longValue());
        }
        String text = value.toString().trim();
        try {
            return new SimpleDateFormat(text.length() > 10 ? "yyyy-MM-dd HH:mm:ss" : "yyyy-MM-dd").parse(text);
        } catch (ParseException e) {
            throw new IllegalArgumentException("not a date: " + text, e);
        }
    }
}
