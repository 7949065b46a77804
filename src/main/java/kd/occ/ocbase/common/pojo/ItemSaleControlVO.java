/*
 * Immutable set of inputs for item sale control filtering. Every value is fixed in the
 * constructor, which replaces a null control type with BYSALEORG, so getControlType() never
 * returns null.
 */
package kd.occ.ocbase.common.pojo;

import kd.occ.ocbase.common.enums.item.ItemSaleControlTypeEnum;

/**
 * 商品可售控制条件：销售组织、销售渠道、订货渠道、控制方式及是否校验商品状态（F7Utils 的商品过滤输入）。
 */
public class ItemSaleControlVO {
    private final long saleOrgId;
    private final long saleChannelId;
    private final long orderChannelId;
    private final ItemSaleControlTypeEnum controlType;
    private final boolean verifyItemStatus;

    public ItemSaleControlVO(long saleOrgId, long saleChannelId, long orderChannelId, ItemSaleControlTypeEnum controlType,
            boolean verifyItemStatus) {
        this.saleOrgId = saleOrgId;
        this.saleChannelId = saleChannelId;
        this.orderChannelId = orderChannelId;
        // Because of this default, a caller that leaves the mode null gets control by sale
        // organisation rather than by sale channel.
        this.controlType = controlType == null ? ItemSaleControlTypeEnum.BYSALEORG : controlType;
        this.verifyItemStatus = verifyItemStatus;
    }

    public long getSaleOrgId() {
        return saleOrgId;
    }

    public long getSaleChannelId() {
        return saleChannelId;
    }

    public long getOrderChannelId() {
        return orderChannelId;
    }

    public ItemSaleControlTypeEnum getControlType() {
        return controlType;
    }

    public boolean isVerifyItemStatus() {
        return verifyItemStatus;
    }
}
