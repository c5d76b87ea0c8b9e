// Stand-in for the host platform's price property: a decimal of money per unit.
package kd.bos.entity.property;

public class PriceProp extends DecimalProp {
}
