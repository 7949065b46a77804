// Stand-in for the platform: a date field.
package kd.bos.entity.property;

import java.text.SimpleDateFormat;
import java.util.Date;

public class DateProp extends FieldProp {
    public SimpleDateFormat getDateFormat() {
        return new SimpleDateFormat("yyyy-MM-dd");
    }

    @Override
    public Object convert(Object v) {
        if (v instanceof Number) {
            return new Date(((Number) v).longValue());
        }
        if (v instanceof String) {
            String s = ((String) v).trim();
            if (s.isEmpty()) {
                return null;
            }
            try {
                return new SimpleDateFormat(s.length() > 10 ? "yyyy-MM-dd HH:mm:ss" : "yyyy-MM-dd").parse(s);
            } catch (java.text.ParseException e) {
                throw new IllegalArgumentException("not a date: " + s);
            }
        }
        return v;
    }
}
