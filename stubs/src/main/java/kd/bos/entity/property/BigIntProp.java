// Stand-in for the platform: a long integer field (also the primary key "id").
package kd.bos.entity.property;

public class BigIntProp extends FieldProp {
    @Override
    public Object getDefaultValue() {
        return 0L;
    }

    @Override
    public Object convert(Object v) {
        java.math.BigDecimal d = toDecimal(v);
        return d == null ? 0L : d.longValue();
    }
}
