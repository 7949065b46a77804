// Stand-in for the platform: a text field.
package kd.bos.entity.property;

public class TextProp extends FieldProp {
    @Override
    public Object convert(Object v) {
        return v == null || v instanceof String ? v : v.toString();
    }
}
