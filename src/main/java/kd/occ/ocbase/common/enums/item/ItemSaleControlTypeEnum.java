/*
 * Two control modes without codes; ItemSaleControlVO falls back to BYSALEORG when it is given
 * null.
 */
package kd.occ.ocbase.common.enums.item;

/**
 * 商品可售控制方式：按销售组织，或（选了销售渠道时）按销售渠道。
 */
public enum ItemSaleControlTypeEnum {
    BYSALEORG,
    BYSALECHANNEL
}
