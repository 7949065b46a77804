/*
 * Four status constants whose codes come from getValue(); the codes A, B and C are the same as
 * those in Status.
 */
package kd.occ.ocbase.common.enums;

/**
 * 单据/数据状态（billstatus、status）："A" 暂存，"B" 已提交，"C" 已审核，"P" 预提交。
 */
public enum StatusEnum {
    DRAFT("A"),
    SUBMIT("B"),
    AUDIT("C"),
    PRESUBMIT("P");

    private final String value;

    StatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
