// Stand-in for the host platform's field design metadata: a single-line text field.
package kd.bos.metadata.entity.commonfield;

public class TextField extends Field<kd.bos.entity.property.TextProp> {
    @Override
    public String getType() {
        return "text";
    }
}
