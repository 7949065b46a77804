/*
 * Shared BigDecimal constants for the values one and one hundred.
 */
package kd.occ.ocbase.common.constants;

import java.math.BigDecimal;

/**
 * 常用数值常量。
 */
public class BigDecimalConstants {
    public static final BigDecimal ONE = BigDecimal.ONE;
    public static final BigDecimal ONEHUNDRED = new BigDecimal(100);
}
