// Stand-in for the host platform's field design metadata: a picture field.
package kd.bos.metadata.entity.commonfield;

public class PictureField extends Field<kd.bos.entity.property.FieldProp> {
    @Override
    public String getType() {
        return "picture";
    }
}
