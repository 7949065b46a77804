/*
 * Holds one price lookup result as a mutable bean. It has three price amounts and a discount
 * amount, whose setters turn null into zero. It also has a discount type code and three long ids
 * for business type, sale attribute and store type. Callers fill it through the setters and read
 * it back through the getters. Every field starts at a zero or empty default, so an unset result
 * reads as no price and no discount.
 */
package kd.occ.ocbase.common.constants;

import java.math.BigDecimal;
import kd.occ.ocbase.common.enums.DiscountTypeEnum;

/**
 * 取价结果：政策价、商品价、最低限价（均不为 null，无价格时为 0）、折扣方式（DiscountTypeEnum 编码）与折扣、经营模式、销售属性、门店类型。
 */
public class PriceFetchResult {
    private BigDecimal policyPrice = BigDecimal.ZERO;
    private BigDecimal itemPrice = BigDecimal.ZERO;
    private BigDecimal lowestPrice = BigDecimal.ZERO;
    /**
     * The field starts as the NULL code, but unlike the amount setters, setDiscountType stores
     * null as given, so getDiscountType can return null after a null set.
     */
    private String discountType = DiscountTypeEnum.NULL.getValue();
    private BigDecimal discount = BigDecimal.ZERO;
    /**
     * The three long ids read as 0 until their setters are called.
     */
    private long businessType;
    private long itemSaleAttr;
    private long storeTypeId;

    public BigDecimal getPolicyPrice() {
        return policyPrice;
    }

    public void setPolicyPrice(BigDecimal policyPrice) {
        this.policyPrice = policyPrice == null ? BigDecimal.ZERO : policyPrice;
    }

    public BigDecimal getItemPrice() {
        return itemPrice;
    }

    public void setItemPrice(BigDecimal itemPrice) {
        this.itemPrice = itemPrice == null ? BigDecimal.ZERO : itemPrice;
    }

    public BigDecimal getLowestPrice() {
        return lowestPrice;
    }

    public void setLowestPrice(BigDecimal lowestPrice) {
        this.lowestPrice = lowestPrice == null ? BigDecimal.ZERO : lowestPrice;
    }

    public String getDiscountType() {
        return discountType;
    }

    public void setDiscountType(String discountType) {
        this.discountType = discountType;
    }

    public BigDecimal getDiscount() {
        return discount;
    }

    public void setDiscount(BigDecimal discount) {
        this.discount = discount == null ? BigDecimal.ZERO : discount;
    }

    public long getBusinessType() {
        return businessType;
    }

    public void setBusinessType(long businessType) {
        this.businessType = businessType;
    }

    public long getItemSaleAttr() {
        return itemSaleAttr;
    }

    public void setItemSaleAttr(long itemSaleAttr) {
        this.itemSaleAttr = itemSaleAttr;
    }

    public long getStoreTypeId() {
        return storeTypeId;
    }

    public void setStoreTypeId(long storeTypeId) {
        this.storeTypeId = storeTypeId;
    }
}
