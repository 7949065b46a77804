/*
 * Mutable carrier of one item line for order loading. The item and auxiliary property ids default
 * to 0, and the quantity setter turns null into zero, so getQty() never returns null.
 */
package kd.occ.ocbase.common.model;

import java.math.BigDecimal;

/**
 * 订单加载的商品信息（商品、辅助属性、数量）。
 */
public class OrderLoadItemInfo {
    private long itemId;
    private long auxptyId;
    private BigDecimal qty = BigDecimal.ZERO;

    public long getItemId() {
        return itemId;
    }

    public void setItemId(long itemId) {
        this.itemId = itemId;
    }

    public long getAuxptyId() {
        return auxptyId;
    }

    public void setAuxptyId(long auxptyId) {
        this.auxptyId = auxptyId;
    }

    public BigDecimal getQty() {
        return qty;
    }

    public void setQty(BigDecimal qty) {
        this.qty = qty == null ? BigDecimal.ZERO : qty;
    }
}
