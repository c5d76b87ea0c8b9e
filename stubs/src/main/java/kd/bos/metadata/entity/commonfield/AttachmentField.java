// Stand-in for the host platform's field design metadata: an attachment field.
package kd.bos.metadata.entity.commonfield;

public class AttachmentField extends Field<kd.bos.entity.property.FieldProp> {
    @Override
    public String getType() {
        return "attachment";
    }
}
