/*
 * Text checks that work on any object through its toString, plus a joiner. isEmpty counts
 * whitespace as content while isNotNull does not, so "  " is neither empty nor "not null".
 */
package kd.occ.ocbase.common.util;

/**
 * 字符串工具（参数可为 String、StringBuffer 或任意对象，按其文本判断）。
 */
public class StringUtils {

    /** null 或文本为空串。 */
    public static boolean isEmpty(Object value) {
        return value == null || value.toString().isEmpty();
    }

    public static boolean isNotEmpty(Object value) {
        return !isEmpty(value);
    }

    /** 不为 null 且文本不全为空白。 */
    public static boolean isNotNull(Object value) {
        return value != null && !value.toString().trim().isEmpty();
    }

    /**
     * 用分隔符连接各部分（分隔符在前）；null 部分写作 "null"，调用方据此还原 null。
     */
    public static String join(String sep, Object[] parts) {
        // A null array gives an empty string, and a null separator joins the parts with nothing
        // between them.
        if (parts == null) {
            return "";
        }
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < parts.length; i++) {
            // The separator goes before every part except the first. For example, "," over {1,
            // null, "a"} gives "1,null,a".
            if (i > 0 && sep != null) {
                s.append(sep);
            }
            s.append(String.valueOf(parts[i]));
        }
        return s.toString();
    }
}
