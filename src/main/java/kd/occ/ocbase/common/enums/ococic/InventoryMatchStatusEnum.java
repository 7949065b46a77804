/*
 * States without codes; InventoryMatchResultVO holds one for each kind of quantity.
 */
package kd.occ.ocbase.common.enums.ococic;

/**
 * 库存匹配状态：充足、不足、无分配规则（没有可查的库存范围）。
 */
public enum InventoryMatchStatusEnum {
    ENOUGH,
    NO_ENOUGH,
    NO_DISTRIBUTIONRULE
}
