/*
 * Two promotion discount types; getValue() returns the code that
 * ChannelDeployUtil.getPromotionType() reads from the global deploy row.
 */
package kd.occ.ocbase.common.enums;

/**
 * 促销折扣类型（渠道部署的 promotiontype）："A" 客户促销折扣，"B" 公司促销折扣。
 */
public enum PromotionDiscounTypeEnum {
    CUSOMTER_PROMOTIONDISCOUNT("A"),
    COMPANY_PROMOTIONDISCOUNT("B");

    private final String value;

    PromotionDiscounTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
