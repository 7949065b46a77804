/*
 * Null-tolerant BigDecimal helpers that give zero where a value is missing or cannot be read.
 */
package kd.occ.ocbase.common.util;

import java.math.BigDecimal;
import kd.bos.dataentity.entity.DynamicObject;

/**
 * BigDecimal 工具：空值按 0 处理。
 */
public class BigDecimalUtil {

    /** 转为 BigDecimal；null、空白或非数字文本为 0。 */
    public static BigDecimal toBigDecimal(Object value) {
        // An existing BigDecimal is returned unchanged. Other values go through
        // Convert.toBigDecimal, and only a NumberFormatException is turned into zero.
        if (value instanceof BigDecimal) {
            return (BigDecimal) value;
        }
        try {
            return Convert.toBigDecimal(value);
        } catch (NumberFormatException e) {
            return BigDecimal.ZERO;
        }
    }

    /** 对象的数值字段；对象、字段或值为空时为 0。 */
    public static BigDecimal getNullToZero(DynamicObject dynObj, String prop) {
        return DynamicObjectUtils.getBigDecimal(dynObj, prop);
    }

    /** 较小者；null 视为 0。 */
    public static BigDecimal min(BigDecimal a, BigDecimal b) {
        BigDecimal x = a == null ? BigDecimal.ZERO : a;
        BigDecimal y = b == null ? BigDecimal.ZERO : b;
        // On a tie the first argument is returned, so min(x, y) with equal values gives x.
        return x.compareTo(y) <= 0 ? x : y;
    }
}
