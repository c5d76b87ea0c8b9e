// Stand-in for the host platform's field design metadata: a radio group field.
package kd.bos.metadata.entity.commonfield;

public class RadioGroupField extends Field<kd.bos.entity.property.FieldProp> {
    @Override
    public String getType() {
        return "radiogroup";
    }
}
