/*
 * Holds a static calculator plus immutable input and output holders. calculateAmount2QtyChange
 * reads the input's private fields directly, which Java allows for nested classes, and fills a new
 * output on each call. Null numbers count as zero, and a negative precision counts as 2.
 */
package kd.occ.ocdbd.business.handle;

import java.math.BigDecimal;
import java.math.RoundingMode;

import kd.occ.ocbase.common.enums.DiscountTypeEnum;

/**
 * 行金额计算：数量变化后按单价、含税单价、税率和折扣重算折扣额、金额、税额、价税合计。
 * <p>
 * 含税时以含税单价为准：价税合计 = 数量 × 含税单价 − 折扣额，金额 = 价税合计 ÷ (1 + 税率%)，税额 = 价税合计 − 金额；
 * 不含税时以单价为准：金额 = 数量 × 单价 − 折扣额，税额 = 金额 × 税率%，价税合计 = 金额 + 税额。
 * 折扣额：折扣率 = 数量 × 单价(含税时含税单价) × 折扣率%；单位折扣额 = 数量 × 折扣；空 = 0。金额按精度四舍五入。
 */
public class AmountHandler {

    private static final BigDecimal HUNDRED = new BigDecimal(100);

    public static AmountHandlerOutVo calculateAmount2QtyChange(AmountHandlerInVo in) {
        int precision = in.precision < 0 ? 2 : in.precision;
        BigDecimal qty = nz(in.qty);
        // The tax rate percent becomes a fraction at ten places, so 13 gives 0.1300000000.
        BigDecimal rate = nz(in.taxRate).divide(HUNDRED, 10, RoundingMode.HALF_UP);
        BigDecimal unitPrice = in.isTax ? nz(in.priceAndTax) : nz(in.price);
        BigDecimal gross = qty.multiply(unitPrice);
        BigDecimal discountAmount = BigDecimal.ZERO;
        // A null or any other discount mode leaves the discount at zero.
        if (in.discountMode == DiscountTypeEnum.DISRATE) {
            // With DISRATE the discount is a percent of gross, kept at ten places here and rounded
            // to precision just after.
            discountAmount = gross.multiply(nz(in.discountRate)).divide(HUNDRED, 10, RoundingMode.HALF_UP);
        } else if (in.discountMode == DiscountTypeEnum.UNITDIS) {
            // With UNITDIS the value is an amount per unit, so quantity 4 at 0.5 gives 2.
            discountAmount = qty.multiply(nz(in.discountRate));
        }
        // gross is rounded on its own before the rounded discount is subtracted, so net is exact
        // at the target precision. For example, without tax: 3 × 9.99 = 29.97, a 10% discount
        // gives 2.997, which rounds to 3.00, and net is 26.97.
        discountAmount = discountAmount.setScale(precision, RoundingMode.HALF_UP);
        BigDecimal net = gross.setScale(precision, RoundingMode.HALF_UP).subtract(discountAmount);
        AmountHandlerOutVo out = new AmountHandlerOutVo();
        out.discountAmount = discountAmount;
        if (in.isTax) {
            out.amountAndTax = net;
            out.amount = net.divide(BigDecimal.ONE.add(rate), precision, RoundingMode.HALF_UP);
            // Tax is the remainder, so amount plus tax always equals net. For example, 22.60 at
            // 13% gives 22.60 ÷ 1.13 = 20.00 and tax 2.60.
            out.taxAmount = net.subtract(out.amount);
        } else {
            out.amount = net;
            // 26.97 × 0.13 = 3.5061 rounds to 3.51, which gives a total of 30.48.
            out.taxAmount = net.multiply(rate).setScale(precision, RoundingMode.HALF_UP);
            out.amountAndTax = net.add(out.taxAmount);
        }
        return out;
    }

    private static BigDecimal nz(BigDecimal v) {
        return v == null ? BigDecimal.ZERO : v;
    }

    /** 计算入参。 */
    public static class AmountHandlerInVo {
        private final BigDecimal qty;
        private final BigDecimal price;
        private final BigDecimal priceAndTax;
        private final boolean isTax;
        private final BigDecimal taxRate;
        private final DiscountTypeEnum discountMode;
        private final BigDecimal discountRate;
        /**
         * A negative value makes the calculator use 2.
         */
        private final int precision;

        /**
         * @param taxRate      税率（%）
         * @param discountMode 折扣方式
         * @param discountRate 折扣率（%）或单位折扣额
         * @param precision    金额精度
         */
        public AmountHandlerInVo(BigDecimal qty, BigDecimal price, BigDecimal priceAndTax, boolean isTax, BigDecimal taxRate,
                DiscountTypeEnum discountMode, BigDecimal discountRate, int precision) {
            this.qty = qty;
            this.price = price;
            this.priceAndTax = priceAndTax;
            this.isTax = isTax;
            this.taxRate = taxRate;
            this.discountMode = discountMode;
            this.discountRate = discountRate;
            this.precision = precision;
        }
    }

    /** 计算结果。 */
    public static class AmountHandlerOutVo {
        private BigDecimal discountAmount;
        private BigDecimal amount;
        private BigDecimal taxAmount;
        private BigDecimal amountAndTax;

        public BigDecimal getDiscountAmount() {
            return discountAmount;
        }

        public BigDecimal getAmount() {
            return amount;
        }

        public BigDecimal getTaxAmout() {
            return taxAmount;
        }

        public BigDecimal getAmountAndTax() {
            return amountAndTax;
        }
    }
}
