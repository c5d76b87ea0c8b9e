// Stand-in for the host platform's text property.
package kd.bos.entity.property;

public class TextProp extends FieldProp {
    @Override
    public Object getDefaultValue() {
        return "";
    }

    @Override
    public Object convert(Object value) {
        return value == null ? "" : value.toString();
    }
}
