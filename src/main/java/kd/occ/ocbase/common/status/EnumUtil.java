/*
 * Converts stored discount type codes back to DiscountTypeEnum constants.
 */
package kd.occ.ocbase.common.status;

import kd.occ.ocbase.common.enums.DiscountTypeEnum;

/**
 * 枚举转换。折扣方式即折扣类型（DiscountTypeEnum）。
 */
public class EnumUtil {

    /**
     * discounttype 编码转折扣方式；空或未知编码为 DiscountTypeEnum.NULL（不折扣）。
     */
    public static DiscountTypeEnum toDiscountMode(String discountType) {
        // The code is trimmed and compared without case, so " b " gives UNITDIS; null, blank or
        // unknown codes fall through to NULL instead of throwing.
        if (discountType != null) {
            String code = discountType.trim();
            for (DiscountTypeEnum t : DiscountTypeEnum.values()) {
                if (t.getValue().equalsIgnoreCase(code)) {
                    return t;
                }
            }
        }
        return DiscountTypeEnum.NULL;
    }
}
