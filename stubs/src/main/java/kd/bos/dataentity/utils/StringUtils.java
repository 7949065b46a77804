// Stand-in for the platform: string helpers.
package kd.bos.dataentity.utils;

public class StringUtils {
    public static boolean equals(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }

    public static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }

    public static boolean isNotBlank(Object s) {
        return s != null && !s.toString().trim().isEmpty();
    }

    public static String join(Object[] array, char separator) {
        if (array == null) {
            return null;
        }
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < array.length; i++) {
            if (i > 0) {
                b.append(separator);
            }
            if (array[i] != null) {
                b.append(array[i]);
            }
        }
        return b.toString();
    }
}
