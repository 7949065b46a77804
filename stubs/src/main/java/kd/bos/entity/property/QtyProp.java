// Stand-in for the platform: a decimal field holding a quantity.
package kd.bos.entity.property;

public class QtyProp extends DecimalProp {
}
