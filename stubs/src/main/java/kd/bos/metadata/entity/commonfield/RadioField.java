// Stand-in for the host platform's field design metadata: a radio button field.
package kd.bos.metadata.entity.commonfield;

public class RadioField extends Field<kd.bos.entity.property.FieldProp> {
    @Override
    public String getType() {
        return "radio";
    }
}
