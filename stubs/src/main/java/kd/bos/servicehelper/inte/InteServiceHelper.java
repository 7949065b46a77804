// Stand-in for the platform: the user's date and time formats (one setting for everybody here).
package kd.bos.servicehelper.inte;

import java.util.HashMap;
import java.util.Map;

public class InteServiceHelper {
    public static String getDateFormat(long userId) {
        return "yyyy-MM-dd";
    }

    /** The time format under the key "timeFormat". */
    public static Map<String, String> getTimeFormat(long userId) {
        Map<String, String> m = new HashMap<String, String>();
        m.put("timeFormat", "HH:mm:ss");
        return m;
    }
}
