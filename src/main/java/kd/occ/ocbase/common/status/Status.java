/*
 * Status codes exposed through toString(), so a constant can be used directly where the stored
 * text is compared.
 */
package kd.occ.ocbase.common.status;

/**
 * 单据/数据状态，toString() 为编码："A" 暂存，"B" 已提交，"C" 已审核。
 */
public enum Status {
    SAVED("A"),
    SUBMITED("B"),
    AUDITED("C");

    private final String value;

    Status(String value) {
        this.value = value;
    }

    @Override
    public String toString() {
        return value;
    }
}
