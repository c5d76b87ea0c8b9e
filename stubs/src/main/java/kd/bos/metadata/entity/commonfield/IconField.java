// Stand-in for the host platform's field design metadata: an icon field.
package kd.bos.metadata.entity.commonfield;

public class IconField extends Field<kd.bos.entity.property.FieldProp> {
    @Override
    public String getType() {
        return "icon";
    }
}
