/*
 * Two pay-type constants; the code is read through getFlagStr(), because toString() is not
 * overridden and returns the constant name.
 */
package kd.occ.ocbase.common.enums;

/**
 * 付款方式（paytype 下拉）："A" 赊销（默认），"B" 现款。
 */
public enum PayTypeEnum {
    CHARGE_SALES("A"),
    ONLY_CASH("B");

    private final String flagStr;

    PayTypeEnum(String flagStr) {
        this.flagStr = flagStr;
    }

    public String getFlagStr() {
        return flagStr;
    }
}
