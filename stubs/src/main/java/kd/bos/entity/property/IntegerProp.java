// Stand-in for the host platform's integer property.
package kd.bos.entity.property;

public class IntegerProp extends FieldProp {
    @Override
    public Object getDefaultValue() {
        return 0;
    }

    @Override
    public Object convert(Object value) {
        if (value == null || "".equals(value)) {
            return 0;
        }
        return value instanceof Number ? ((Number)value).intValue() : Integer.parseInt(value.toString().trim());
    }
}
