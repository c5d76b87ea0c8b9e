// Stand-in for the host platform's field design metadata: a large text field.
package kd.bos.metadata.entity.commonfield;

public class LargeTextField extends Field<kd.bos.entity.property.TextProp> {
    @Override
    public String getType() {
        return "largetext";
    }
}
