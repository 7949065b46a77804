/*
 * Carries one available quantity. Both the constructor and the setter go through setAvailableQty,
 * which turns null into zero, so getAvailableQty() never returns null.
 */
package kd.occ.ocbase.common.pojo.ocic;

import java.math.BigDecimal;

/**
 * 组织可用库存查询结果：可用量（不为 null）。
 */
public class AvailableOrgStockResultVO {
    private BigDecimal availableQty = BigDecimal.ZERO;

    public AvailableOrgStockResultVO() {
    }

    public AvailableOrgStockResultVO(BigDecimal availableQty) {
        setAvailableQty(availableQty);
    }

    public BigDecimal getAvailableQty() {
        return availableQty;
    }

    public void setAvailableQty(BigDecimal availableQty) {
        this.availableQty = availableQty == null ? BigDecimal.ZERO : availableQty;
    }
}
