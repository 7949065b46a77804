/*
 * A mutable bean that carries the inputs for one price fetch; callers fill it through setters. The
 * id fields are primitive longs that start at 0. The supply relation and order date start as null.
 * Quantity starts at zero and can never become null, because setQty replaces null with zero.
 */
package kd.occ.ocbase.common.constants;

import java.math.BigDecimal;
import java.util.Date;
import kd.occ.ocbase.common.enums.channel.ChannelSupplyRelation;

/**
 * 取价参数（PriceServiceUtil.getItemPrice 的输入）：商品、单位、数量、组织/渠道、价格政策、币别、日期等。
 */
public class PriceFetchParam {
    private long itemId;
    private long unitId;
    /**
     * Starting at zero means getQty never returns null, even if setQty is never called.
     */
    private BigDecimal qty = BigDecimal.ZERO;
    /**
     * Null until it is set.
     */
    private ChannelSupplyRelation channelSupplyRelation;
    private long ownerId;
    private long saleorgId;
    private long customerId;
    /**
     * 0 means no price policy has been given.
     */
    private long policyPriceId;
    private long currencyId;
    /**
     * Null until it is set.
     */
    private Date orderDate;
    private long itemSaleAttr;
    private long itemAssistattrId;
    private long materialAssistattrId;
    private long storeTypeId;
    private long businessType;

    public long getItemId() {
        return itemId;
    }

    public void setItemId(long itemId) {
        this.itemId = itemId;
    }

    public long getUnitId() {
        return unitId;
    }

    public void setUnitId(long unitId) {
        this.unitId = unitId;
    }

    public BigDecimal getQty() {
        return qty;
    }

    public void setQty(BigDecimal qty) {
        // Example: setQty(null) followed by getQty() returns 0, not null.
        this.qty = qty == null ? BigDecimal.ZERO : qty;
    }

    public ChannelSupplyRelation getChannelSupplyRelation() {
        return channelSupplyRelation;
    }

    public void setChannelSupplyRelation(ChannelSupplyRelation channelSupplyRelation) {
        this.channelSupplyRelation = channelSupplyRelation;
    }

    public long getOwnerId() {
        return ownerId;
    }

    public void setOwnerId(long ownerId) {
        this.ownerId = ownerId;
    }

    public long getSaleorgId() {
        return saleorgId;
    }

    public void setSaleorgId(long saleorgId) {
        this.saleorgId = saleorgId;
    }

    public long getCustomerId() {
        return customerId;
    }

    public void setCustomerId(long customerId) {
        this.customerId = customerId;
    }

    public long getPolicyPriceId() {
        return policyPriceId;
    }

    public void setPolicyPriceId(long policyPriceId) {
        this.policyPriceId = policyPriceId;
    }

    public long getCurrencyId() {
        return currencyId;
    }

    public void setCurrencyId(long currencyId) {
        this.currencyId = currencyId;
    }

    public Date getOrderDate() {
        return orderDate;
    }

    public void setOrderDate(Date orderDate) {
        // Stores the caller's Date object itself, so later changes to that object show through
        // getOrderDate.
        this.orderDate = orderDate;
    }

    /**
     * The item sale attribute, item assist attribute and material assist attribute are three
     * separate ids, each 0 until it is set.
     */
    public long getItemSaleAttr() {
        return itemSaleAttr;
    }

    public void setItemSaleAttr(long itemSaleAttr) {
        this.itemSaleAttr = itemSaleAttr;
    }

    public long getItemAssistattrId() {
        return itemAssistattrId;
    }

    public void setItemAssistattrId(long itemAssistattrId) {
        this.itemAssistattrId = itemAssistattrId;
    }

    public long getMaterialAssistattrId() {
        return materialAssistattrId;
    }

    public void setMaterialAssistattrId(long materialAssistattrId) {
        this.materialAssistattrId = materialAssistattrId;
    }

    /**
     * 0 until it is set, like the other id fields.
     */
    public long getStoreTypeId() {
        return storeTypeId;
    }

    public void setStoreTypeId(long storeTypeId) {
        this.storeTypeId = storeTypeId;
    }

    public long getBusinessType() {
        return businessType;
    }

    public void setBusinessType(long businessType) {
        this.businessType = businessType;
    }
}
