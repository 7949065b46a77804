// Stand-in for the platform: a date-time field.
package kd.bos.entity.property;

import java.text.SimpleDateFormat;

public class DateTimeProp extends DateProp {
    @Override
    public SimpleDateFormat getDateFormat() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    }
}
