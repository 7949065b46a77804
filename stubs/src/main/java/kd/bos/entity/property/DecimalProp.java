// Stand-in for the platform: a decimal field (scale, and the field holding its currency/unit).
package kd.bos.entity.property;

import java.math.BigDecimal;

public class DecimalProp extends FieldProp {
    private int scale;
    private String controlPropName;

    /** Internal: set by the schema loader. */
    public void setup(int scale, String controlPropName) {
        this.scale = scale;
        this.controlPropName = controlPropName;
    }

    public int getScale() {
        return scale;
    }

    public String getControlPropName() {
        return controlPropName;
    }

    @Override
    public Object getDefaultValue() {
        return BigDecimal.ZERO;
    }

    @Override
    public Object convert(Object v) {
        BigDecimal d = toDecimal(v);
        return d == null ? BigDecimal.ZERO : d;
    }
}
