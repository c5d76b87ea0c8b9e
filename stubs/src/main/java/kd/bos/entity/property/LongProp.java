// Stand-in for the host platform's long integer property.
package kd.bos.entity.property;

public class LongProp extends FieldProp {
    @Override
    public Object getDefaultValue() {
        return 0L;
    }

    @Override
    public Object convert(Object value) {
        if (value == null || "".equals(value)) {
            return 0L;
        }
        return value instanceof Number ? ((Number)value).longValue() : Long.parseLong(value.toString().trim());
    }
}
