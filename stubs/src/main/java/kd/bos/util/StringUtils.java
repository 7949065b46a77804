// Stand-in for the platform: string helpers.
package kd.bos.util;

import java.util.ArrayList;
import java.util.List;

public class StringUtils {
    public static String getEmpty() {
        return "";
    }

    public static boolean isBlank(Object s) {
        return s == null || s.toString().trim().isEmpty();
    }

    public static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }

    /** The parts of s between any of the separators (trimmed when trim). */
    public static String[] split(String s, boolean trim, char... separators) {
        if (s == null) {
            return null;
        }
        List<String> parts = new ArrayList<String>();
        int start = 0;
        for (int i = 0; i <= s.length(); i++) {
            if (i == s.length() || new String(separators).indexOf(s.charAt(i)) >= 0) {
                String p = s.substring(start, i);
                parts.add(trim ? p.trim() : p);
                start = i + 1;
            }
        }
        return parts.toArray(new String[0]);
    }
}
