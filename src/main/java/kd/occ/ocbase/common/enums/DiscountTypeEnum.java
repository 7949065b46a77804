/*
 * Maps discount modes to their stored codes; getValue() gives the code, and
 * EnumUtil.toDiscountMode turns a code back into a constant.
 */
package kd.occ.ocbase.common.enums;

/**
 * 折扣方式（discounttype 下拉）："A" 折扣率(%)，"B" 单位折扣额，"C" 空（无折扣）。
 */
public enum DiscountTypeEnum {
    DISRATE("A"),
    UNITDIS("B"),
    NULL("C");

    private final String value;

    DiscountTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
