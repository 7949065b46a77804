/*
 * Two owner codes; toString() returns the code, so the constant compares directly with the
 * customerowner text of a bill type parameter row.
 */
package kd.occ.ocbase.common.enums.ocbsoc;

/**
 * 单据类型参数的客户归属（customerowner）："A" 企业，"B" 渠道。
 */
public enum CustomerOwner {
    ENTERPRISE("A"),
    CHANNEL("B");

    private final String value;

    CustomerOwner(String value) {
        this.value = value;
    }

    @Override
    public String toString() {
        return value;
    }
}
