/*
 * Converts loosely typed field values (numbers, text, booleans, data entity objects) to
 * BigDecimal, int and long. toInt and toLong fall back to toBigDecimal, while idOf is a lenient
 * variant that turns parse failures into 0 instead of throwing.
 */
package kd.occ.ocbase.common.util;

import java.math.BigDecimal;
import kd.bos.dataentity.entity.DynamicObject;

/**
 * 类型转换。null 或空白文本转为 0；非数字文本抛出 NumberFormatException。
 */
public class Convert {

    /** 转为 BigDecimal（文本值如 "12.50" 可解析）。 */
    public static BigDecimal toBigDecimal(Object value) {
        if (value instanceof BigDecimal) {
            return (BigDecimal) value;
        }
        // A data entity object is converted through its primary key, so a referenced record yields
        // its id.
        if (value instanceof DynamicObject) {
            value = ((DynamicObject) value).getPkValue();
        }
        if (value instanceof Boolean) {
            return ((Boolean) value) ? BigDecimal.ONE : BigDecimal.ZERO;
        }
        // Thousands separators are stripped before parsing, e.g. " 1,234.5 " becomes "1234.5" and
        // then 1234.5.
        String s = value == null ? "" : value.toString().trim().replace(",", "");
        return s.isEmpty() ? BigDecimal.ZERO : new BigDecimal(s);
    }

    /** 转为 int（小数截去）。 */
    public static int toInt(Object value) {
        // Non-BigDecimal numbers convert directly and drop any fraction, e.g. a Double 3.9 gives
        // 3.
        if (value instanceof Number && !(value instanceof BigDecimal)) {
            return ((Number) value).intValue();
        }
        return toBigDecimal(value).intValue();
    }

    /** 转为 long（小数截去）；非数字文本抛出 NumberFormatException。 */
    public static long toLong(Object value) {
        if (value instanceof Number && !(value instanceof BigDecimal)) {
            return ((Number) value).longValue();
        }
        // Plain integer text is parsed directly; other text such as "12.7" goes through
        // toBigDecimal and is truncated to 12.
        if (value instanceof String && ((String) value).trim().matches("[-+]?\\d+")) {
            return Long.parseLong(((String) value).trim());
        }
        return toBigDecimal(value).longValue();
    }

    /** 主键值（基础资料取其主键）转为 long；无值或非数字文本为 0。 */
    static long idOf(Object id) {
        if (id instanceof DynamicObject) {
            id = ((DynamicObject) id).getPkValue();
        }
        // Numbers go through longValue, so a Double 3.7 gives 3, but text must be a plain integer:
        // "3.7" gives 0.
        if (id instanceof Number) {
            return ((Number) id).longValue();
        }
        try {
            return id == null ? 0L : Long.parseLong(id.toString().trim());
        } catch (NumberFormatException e) {
            return 0L;
        }
    }
}
