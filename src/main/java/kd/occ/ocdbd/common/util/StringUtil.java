/*
 * Checks any object by its toString text, so the number 0 counts as not null.
 */
package kd.occ.ocdbd.common.util;

/**
 * 字符串工具。
 */
public class StringUtil {

    /** 不为 null 且文本不全为空白（同 kd.occ.ocbase.common.util.StringUtils.isNotNull）。 */
    public static boolean isNotNull(Object value) {
        return value != null && !value.toString().trim().isEmpty();
    }
}
