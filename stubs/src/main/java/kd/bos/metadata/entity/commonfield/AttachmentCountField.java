// Stand-in for the host platform's field design metadata: an attachment count field.
package kd.bos.metadata.entity.commonfield;

public class AttachmentCountField extends Field<kd.bos.entity.property.FieldProp> {
    @Override
    public String getType() {
        return "attachmentcount";
    }
}
