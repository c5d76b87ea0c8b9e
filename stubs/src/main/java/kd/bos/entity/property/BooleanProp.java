// Stand-in for the host platform's check box property: holds a Boolean, false by default.
package kd.bos.entity.property;

public class BooleanProp extends FieldProp {
    @Override
    public Object getDefaultValue() {
        return Boolean.FALSE;
    }

    @Override
    public Object convert(Object value) {
        if (value instanceof Boolean) {
            return value;
        }
        String text = value == null ? "" : value.toString().trim();
        return "1".equals(text) || "true".equalsIgnoreCase(text);
    }
}
