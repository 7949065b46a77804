// Stand-in for the platform: the user's date and time formats, read from the user's row (bos_user dateformat /
// timeformat); a user without one gets the platform's default ("yyyy-MM-dd", "HH:mm:ss").
package kd.bos.servicehelper.inte;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.stub.Store;

public class InteServiceHelper {
    public static String getDateFormat(long userId) {
        return userFormat(userId, "dateformat", "yyyy-MM-dd");
    }

    /** The time format under the key "timeFormat". */
    public static Map<String, String> getTimeFormat(long userId) {
        Map<String, String> m = new HashMap<String, String>();
        m.put("timeFormat", userFormat(userId, "timeformat", "HH:mm:ss"));
        return m;
    }

    private static String userFormat(long userId, String field, String platformDefault) {
        DynamicObject user = Store.load("bos_user", userId);
        String fmt = user == null ? null : user.getString(field);
        return fmt == null || fmt.trim().isEmpty() ? platformDefault : fmt;
    }
}
