// Stand-in for the host platform's field design metadata: a multi-line text field.
package kd.bos.metadata.entity.commonfield;

public class TextAreaField extends Field<kd.bos.entity.property.TextProp> {
    @Override
    public String getType() {
        return "textarea";
    }
}
