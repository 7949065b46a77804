// Stand-in for the platform: an integer field.
package kd.bos.entity.property;

public class IntegerProp extends FieldProp {
    @Override
    public Object getDefaultValue() {
        return 0;
    }

    @Override
    public Object convert(Object v) {
        java.math.BigDecimal d = toDecimal(v);
        return d == null ? 0 : d.intValue();
    }
}
