// Stand-in for the host platform's time property: seconds since midnight.
package kd.bos.entity.property;

public class TimeProp extends FieldProp {
}
