// Stand-in for the platform: a decimal field holding a amount.
package kd.bos.entity.property;

public class AmountProp extends DecimalProp {
}
