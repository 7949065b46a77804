/*
 * Mutable pair of match states for one check, one for sellable quantity and one for on-hand stock.
 * They are set together by the two-argument constructor or separately through the setters. The
 * no-argument constructor leaves both null, so readers must allow for null until the states are
 * set.
 */
package kd.occ.ocbase.common.pojo.ocic;

import kd.occ.ocbase.common.enums.ococic.InventoryMatchStatusEnum;

/**
 * 库存匹配结果：可售量状态与现存量状态。
 */
public class InventoryMatchResultVO {
    private InventoryMatchStatusEnum queryAllotStatus;
    private InventoryMatchStatusEnum entityInvStatus;

    public InventoryMatchResultVO() {
    }

    public InventoryMatchResultVO(InventoryMatchStatusEnum queryAllotStatus, InventoryMatchStatusEnum entityInvStatus) {
        this.queryAllotStatus = queryAllotStatus;
        this.entityInvStatus = entityInvStatus;
    }

    /** 可售量状态。 */
    public InventoryMatchStatusEnum getQueryAllotStatus() {
        return queryAllotStatus;
    }

    public void setQueryAllotStatus(InventoryMatchStatusEnum queryAllotStatus) {
        this.queryAllotStatus = queryAllotStatus;
    }

    /** 现存量状态。 */
    public InventoryMatchStatusEnum getEntityInvStatus() {
        return entityInvStatus;
    }

    public void setEntityInvStatus(InventoryMatchStatusEnum entityInvStatus) {
        this.entityInvStatus = entityInvStatus;
    }
}
