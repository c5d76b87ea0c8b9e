// Stand-in for the host platform's multi-line text property.
package kd.bos.entity.property;

public class TextAreaProp extends TextProp {
}
