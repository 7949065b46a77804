// Stand-in for the platform: date format helper.
package kd.bos.entity.format;

import java.text.SimpleDateFormat;

public class DateFormat {
    public SimpleDateFormat getDateTimeFormat(String pattern) {
        return new SimpleDateFormat(pattern);
    }
}
