// Stand-in for the host platform's amount property: a decimal of money.
package kd.bos.entity.property;

public class AmountProp extends DecimalProp {
}
