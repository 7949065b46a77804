/*
 * Computes a sales line's price, discount, amount, tax and local-currency amounts into a map keyed
 * by string. calAmountByPrice works forward from a unit price, and calByKneadTaxAmount works
 * backward from a fixed amount including tax. Both split tax through byAmountAndTax, byAmount or
 * inline code, and both end in finish, which adds the prices, the discount and the local-currency
 * values. Null BigDecimal inputs are read as zero through nz, and the class holds no state.
 */
package kd.occ.ocbase.business.helper.changemodel;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.HashMap;
import java.util.Map;
import kd.occ.ocbase.common.enums.DiscountTypeEnum;

/**
 * 行金额计算（税率以百分数给出，13 即 13%；汇率：结算币金额 × 汇率 = 本位币金额）。
 * <p>
 * 结果的键：price、priceandtax、discountrate、amount、taxamount、amountandtax、discountamount、curamount、
 * curtaxamount、curamountandtax。单价按单价精度、金额按金额精度、本位币金额按本位币金额精度四舍五入；
 * 税额由价税合计（含税）或金额（不含税）算出，另一方以差额补齐，所以 金额 + 税额 = 价税合计 恒成立；
 * 本位币的价税合计与税额各自折算，本位币金额取其差。
 */
public class AmountHelper {

    private static final BigDecimal HUNDRED = BigDecimal.valueOf(100);
    /**
     * The discount rate that calByKneadTaxAmount derives is rounded to two decimal places.
     */
    private static final int RATE_SCALE = 2;

    /**
     * 按单价计算。含税时以含税单价为准（单价 = 含税单价 / (1 + 税率)），否则以单价为准（含税单价 = 单价 × (1 + 税率)）；
     * 折扣额：折扣率(A) = 数量 × 定价单价 × 折扣率%，单位折扣额(B) = 数量 × 单位折扣额，其他为 0（折扣率也为 0）；
     * 含税时 价税合计 = 数量 × 含税单价 − 折扣额，不含税时 金额 = 数量 × 单价 − 折扣额。
     */
    public static Map<String, Object> calAmountByPrice(BigDecimal qty, boolean isTax, BigDecimal price,
            BigDecimal priceAndTax, BigDecimal taxRate, String discountType, BigDecimal discountRate, BigDecimal exRate,
            int amtPrec, int curAmtPrec, int pricePrec) {
        BigDecimal q = nz(qty);
        // The exact divide by 100 always terminates for a decimal, so it cannot throw for lack of
        // a scale.
        BigDecimal r = nz(taxRate).divide(HUNDRED);
        BigDecimal p;
        BigDecimal pt;
        if (isTax) {
            pt = nz(priceAndTax);
            // The price excluding tax is rounded to pricePrec, for example 113 at 13% gives 113 /
            // 1.13 = 100.
            p = pt.divide(BigDecimal.ONE.add(r), pricePrec, RoundingMode.HALF_UP);
        } else {
            p = nz(price);
            pt = round(p.multiply(BigDecimal.ONE.add(r)), pricePrec);
        }
        // The gross amount uses the price that matches isTax and is rounded before any discount is
        // taken, so a rate discount applies to the tax-inclusive gross when isTax is true.
        BigDecimal gross = round(q.multiply(isTax ? pt : p), amtPrec);
        BigDecimal rate = nz(discountRate);
        BigDecimal discount;
        if (DiscountTypeEnum.DISRATE.getValue().equals(discountType)) {
            // For example, a gross of 1000 at rate 5 gives a discount of 50.
            discount = round(gross.multiply(rate).divide(HUNDRED), amtPrec);
        } else if (DiscountTypeEnum.UNITDIS.getValue().equals(discountType)) {
            // Here the rate holds a per-unit discount, for example 10 units × 2 = 20, and that
            // per-unit value is also returned as discountrate.
            discount = round(q.multiply(rate), amtPrec);
        } else {
            discount = BigDecimal.ZERO;
            rate = BigDecimal.ZERO;
        }
        BigDecimal net = gross.subtract(discount);
        // net is the amount including tax when isTax is true, and the amount excluding tax
        // otherwise.
        Map<String, Object> m = isTax ? byAmountAndTax(net, r, amtPrec) : byAmount(net, r, amtPrec);
        return finish(m, p, pt, rate, discount, exRate, curAmtPrec);
    }

    /**
     * 按固定的价税合计反算（揉价）：折扣额保持不变，含税单价 = (价税合计 + 折扣额) / 数量（数量为 0 时保留传入的含税单价），
     * 单价 = 含税单价 / (1 + 税率)，折扣率 = 折扣额 / (价税合计 + 折扣额) × 100；税额与金额由价税合计拆出。
     */
    public static Map<String, Object> calByKneadTaxAmount(BigDecimal qty, boolean isTax, BigDecimal priceAndTax,
            BigDecimal taxRate, BigDecimal discountAmount, BigDecimal exRate, BigDecimal amountAndTax, int amtPrec,
            int curAmtPrec, int pricePrec) {
        BigDecimal q = nz(qty);
        BigDecimal r = nz(taxRate).divide(HUNDRED);
        BigDecimal aat = round(nz(amountAndTax), amtPrec);
        BigDecimal discount = round(nz(discountAmount), amtPrec);
        BigDecimal gross = aat.add(discount);
        // A zero quantity keeps the given tax-inclusive price, which avoids dividing by zero.
        BigDecimal pt = q.signum() == 0 ? round(nz(priceAndTax), pricePrec) : gross.divide(q, pricePrec, RoundingMode.HALF_UP);
        BigDecimal p = pt.divide(BigDecimal.ONE.add(r), pricePrec, RoundingMode.HALF_UP);
        // For example, an amount including tax of 950 with a discount of 50 gives a gross of 1000
        // and a rate of 5.00.
        BigDecimal rate = gross.signum() == 0 ? BigDecimal.ZERO
                : discount.multiply(HUNDRED).divide(gross, RATE_SCALE, RoundingMode.HALF_UP);
        Map<String, Object> m;
        if (isTax) {
            m = byAmountAndTax(aat, r, amtPrec);
        } else {
            // In this branch the amount is rounded first and the tax takes the remainder, whereas
            // byAmountAndTax rounds the tax first.
            BigDecimal amount = aat.divide(BigDecimal.ONE.add(r), amtPrec, RoundingMode.HALF_UP);
            m = new HashMap<String, Object>();
            m.put("amount", amount);
            m.put("taxamount", aat.subtract(amount));
            m.put("amountandtax", aat);
        }
        return finish(m, p, pt, rate, discount, exRate, curAmtPrec);
    }

    // Tax taken out of an amount including tax.
    private static Map<String, Object> byAmountAndTax(BigDecimal aat, BigDecimal r, int amtPrec) {
        // For example, 113 at 13% gives 113 × 0.13 / 1.13 = 13.00 in tax and 100 as the amount.
        BigDecimal tax = aat.multiply(r).divide(BigDecimal.ONE.add(r), amtPrec, RoundingMode.HALF_UP);
        Map<String, Object> m = new HashMap<String, Object>();
        m.put("amount", aat.subtract(tax));
        m.put("taxamount", tax);
        m.put("amountandtax", aat);
        return m;
    }

    // Tax added to an amount excluding tax.
    private static Map<String, Object> byAmount(BigDecimal amount, BigDecimal r, int amtPrec) {
        // Only the tax is rounded here; the amount is used as passed, and in calAmountByPrice it
        // is already at amtPrec.
        BigDecimal tax = round(amount.multiply(r), amtPrec);
        Map<String, Object> m = new HashMap<String, Object>();
        m.put("amount", amount);
        m.put("taxamount", tax);
        m.put("amountandtax", amount.add(tax));
        return m;
    }

    private static Map<String, Object> finish(Map<String, Object> m, BigDecimal p, BigDecimal pt, BigDecimal rate,
            BigDecimal discount, BigDecimal exRate, int curAmtPrec) {
        // A null exchange rate makes every local-currency value 0.
        BigDecimal ex = nz(exRate);
        // For example, an amount including tax of 113 with tax of 13 at exchange rate 7 gives 791
        // and 91, so curamount is 700.
        BigDecimal curAat = round(((BigDecimal) m.get("amountandtax")).multiply(ex), curAmtPrec);
        BigDecimal curTax = round(((BigDecimal) m.get("taxamount")).multiply(ex), curAmtPrec);
        m.put("price", p);
        m.put("priceandtax", pt);
        m.put("discountrate", rate);
        m.put("discountamount", discount);
        m.put("curamountandtax", curAat);
        m.put("curtaxamount", curTax);
        m.put("curamount", curAat.subtract(curTax));
        return m;
    }

    private static BigDecimal round(BigDecimal v, int scale) {
        // A scale larger than the value's own pads it with zeros, so every result carries exactly
        // the requested number of decimals.
        return v.setScale(scale, RoundingMode.HALF_UP);
    }

    private static BigDecimal nz(BigDecimal v) {
        return v == null ? BigDecimal.ZERO : v;
    }
}
