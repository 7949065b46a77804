/*
 * Carries one available quantity. Both the constructor and the setter go through setAvailableQty,
 * which turns null into zero, so getAvailableQty() never returns null.
 */
package kd.occ.ocbase.common.pojo.ocic;

import java.math.BigDecimal;

/**
 * 渠道可用库存查询结果：可用量（不为 null）。
 */
public class AvailableChannelStockResultVO {
    private BigDecimal availableQty = BigDecimal.ZERO;

    public AvailableChannelStockResultVO() {
    }

    public AvailableChannelStockResultVO(BigDecimal availableQty) {
        setAvailableQty(availableQty);
    }

    public BigDecimal getAvailableQty() {
        return availableQty;
    }

    public void setAvailableQty(BigDecimal availableQty) {
        this.availableQty = availableQty == null ? BigDecimal.ZERO : availableQty;
    }
}
