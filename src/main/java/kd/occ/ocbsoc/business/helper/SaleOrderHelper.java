/*
 * Splits each collection row's used amount across the order's product lines in proportion to each
 * line's share base, and writes one allocation row for each pair. It then scales those allocations
 * by each line's unshipped fraction. createEntryRecDiscount rebuilds recdiscountentry from
 * scratch. setOrderCloseAmount reads those rows back by d_itementryid and d_recentryid to fill
 * closerecdiscount on lines and closeusedamount on collection rows. Both methods round to the
 * settlement currency's amount precision.
 */
package kd.occ.ocbsoc.business.helper;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.occ.ocbase.business.helper.changemodel.CurrencyHelper;
import kd.occ.ocbsoc.business.algorithm.SaleOrderAlgorithmForForm;

/**
 * 订单的返利折让明细（recdiscountentry）：收款明细每行已使用的金额 usedamount 按商品行（组合父件除外）扣除促销优惠后的
 * 价税合计分摊到各商品行，每对一行（尾差计入最后一行）。已关闭的订单按商品行未出库的比例（发货计划的累计出库基本数量）
 * 计算关闭的价税合计、关闭的返利折让与收款明细的关闭使用金额。
 */
public class SaleOrderHelper {

    public static void createEntryRecDiscount(DynamicObject bill) {
        int precision = CurrencyHelper.getCurrencyAmountPrecision(bill.getDynamicObject("settlecurrencyid"));
        // Only lines with a positive share base take part, so total is positive whenever the list
        // is non-empty and the division below never divides by zero.
        List<DynamicObject> items = bill.getDynamicObjectCollection("itementry").stream()
            .filter(r -> !SaleOrderAlgorithmForForm.isCombineParent(r) && shareBase(r).signum() > 0).collect(Collectors.toList());
        BigDecimal total = items.stream().map(SaleOrderHelper::shareBase).reduce(BigDecimal.ZERO, BigDecimal::add);
        DynamicObjectCollection discounts = bill.getDynamicObjectCollection("recdiscountentry");
        // Existing allocation rows are dropped first, so repeated calls do not duplicate them.
        discounts.clear();
        for (DynamicObject rec : bill.getDynamicObjectCollection("recentryentity")) {
            BigDecimal used = rec.getBigDecimal("usedamount");
            BigDecimal left = used;
            for (int i = 0; i < items.size() && used.signum() != 0; i++) {
                // The last line takes what is left, so the shares add up exactly to used: used 10
                // over three equal bases gives 3.33, 3.33 and 3.34. A row whose used amount is
                // zero adds no rows.
                BigDecimal share = i == items.size() - 1 ? left
                    : used.multiply(shareBase(items.get(i))).divide(total, precision, RoundingMode.HALF_UP);
                left = left.subtract(share);
                DynamicObject discount = discounts.addNew();
                discount.set("d_recentryid", rec.getLong("id"));
                discount.set("d_itementryid", items.get(i).getLong("id"));
                discount.set("d_accounttypeid", rec.get("accounttypeid"));
                discount.set("d_amount", share);
                // seq is read after addNew, so it numbers rows from 1 across all collection rows.
                discount.set("seq", discounts.size());
            }
        }
    }

    public static void setOrderCloseAmount(DynamicObject bill) {
        int precision = CurrencyHelper.getCurrencyAmountPrecision(bill.getDynamicObject("settlecurrencyid"));
        Map<Long, BigDecimal> closeRatios = new HashMap<>();
        for (DynamicObject item : bill.getDynamicObjectCollection("itementry")) {
            BigDecimal qty = item.getBigDecimal("approvebaseqty");
            BigDecimal out = item.getDynamicObjectCollection("subentryentity").stream()
                .map(s -> s.getBigDecimal("sub_totaloutstockbaseqty")).reduce(BigDecimal.ZERO, BigDecimal::add);
            // The ratio is the unshipped share at ten places, floored at zero when more was
            // shipped than approved. For example, approved 10 with 4 shipped gives 0.6, so an
            // actualtaxamount of 113 closes 67.80.
            BigDecimal ratio = qty.signum() <= 0 ? BigDecimal.ZERO : qty.subtract(out).max(BigDecimal.ZERO).divide(qty, 10, RoundingMode.HALF_UP);
            closeRatios.put(item.getLong("id"), ratio);
            item.set("closetaxamount", item.getBigDecimal("actualtaxamount").multiply(ratio).setScale(precision, RoundingMode.HALF_UP));
            // This is reset before the loop below adds allocations onto it.
            item.set("closerecdiscount", BigDecimal.ZERO);
        }
        Map<Long, DynamicObject> items = bill.getDynamicObjectCollection("itementry").stream()
            .collect(Collectors.toMap(r -> r.getLong("id"), r -> r, (a, b) -> a));
        Map<Long, BigDecimal> closeUsed = new HashMap<>();
        for (DynamicObject discount : bill.getDynamicObjectCollection("recdiscountentry")) {
            long itemId = discount.getLong("d_itementryid");
            // An allocation whose line is not on the order gets ratio zero, so it still adds zero
            // into closeUsed.
            BigDecimal closed = discount.getBigDecimal("d_amount").multiply(closeRatios.getOrDefault(itemId, BigDecimal.ZERO))
                .setScale(precision, RoundingMode.HALF_UP);
            if (items.containsKey(itemId)) {
                items.get(itemId).set("closerecdiscount", items.get(itemId).getBigDecimal("closerecdiscount").add(closed));
            }
            closeUsed.merge(discount.getLong("d_recentryid"), closed, BigDecimal::add);
        }
        for (DynamicObject rec : bill.getDynamicObjectCollection("recentryentity")) {
            // Collection rows without any allocation get zero.
            rec.set("closeusedamount", closeUsed.getOrDefault(rec.getLong("id"), BigDecimal.ZERO));
        }
    }

    /** 分摊依据：价税合计减促销优惠。 */
    private static BigDecimal shareBase(DynamicObject item) {
        return item.getBigDecimal("taxamount").subtract(item.getBigDecimal("promotiondiscount"));
    }
}
