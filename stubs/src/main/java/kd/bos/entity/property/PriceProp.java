// Stand-in for the platform: a decimal field holding a price.
package kd.bos.entity.property;

public class PriceProp extends DecimalProp {
}
