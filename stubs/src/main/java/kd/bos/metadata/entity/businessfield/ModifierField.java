// Stand-in for the host platform's business field design metadata: a modifier field.
package kd.bos.metadata.entity.businessfield;

import kd.bos.entity.property.FieldProp;
import kd.bos.metadata.entity.commonfield.Field;

public class ModifierField extends Field<FieldProp> {
}
