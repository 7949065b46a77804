/*
 * Two sale order status codes read through getValue(); they match the first two codes of
 * StatusEnum.
 */
package kd.occ.ocbase.common.status;

/**
 * 销售订单状态（billstatus）："A" 暂存，"B" 已提交。
 */
public enum SaleOrderStatus {
    DRAFT("A"),
    SUBMIT("B");

    private final String value;

    SaleOrderStatus(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
