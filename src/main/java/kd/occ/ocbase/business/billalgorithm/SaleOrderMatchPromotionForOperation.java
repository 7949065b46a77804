/*
 * Matches promotions on a bill during an operation. When the sale org has promotions open, it
 * replaces the promotion entries with freshly matched rows and then spreads planned deductions
 * onto the item rows. allocateDeduct is static and package-visible, so the list-view flow can
 * rerun the same allocation after presents are chosen. It reads only the current promotion entries
 * and the item amounts.
 */
package kd.occ.ocbase.business.billalgorithm;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.occ.ocbase.business.helper.PromotionServiceHelper;
import kd.occ.ocbase.business.helper.saleorder.SaleOrderBusinessHelper;
import kd.occ.ocbase.common.util.ChannelDeployUtil;
import kd.occ.ocbase.common.util.DynamicObjectUtils;

/**
 * 操作（提交）时匹配促销：销售组织启用促销时，用 PromotionServiceHelper 匹配订单，结果写入订单的促销分录
 * （待选赠品处理状态为 "0"，其余为 "1"）；计划抵扣额计入商品行的促销优惠（不超过价税合计），并登记实际抵扣额、
 * 参与促销标志与促销更新时间。
 */
public class SaleOrderMatchPromotionForOperation {
    private final DynamicObject bill;

    public SaleOrderMatchPromotionForOperation(DynamicObject bill) {
        this.bill = bill;
    }

    public void matchPromotion() {
        // With promotions off, the existing promotion entries are neither cleared nor reallocated.
        if (!ChannelDeployUtil.getOpenPromotion(DynamicObjectUtils.getPkValue(bill, "saleorgid"))) {
            return;
        }
        DynamicObjectCollection entries = bill.getDynamicObjectCollection("promotion_entry");
        // Rows are built with the entry collection's own type, so they can be added to it
        // directly.
        List<DynamicObject> result = PromotionServiceHelper.matchPromotion(bill, entries.getDynamicObjectType());
        entries.clear();
        for (DynamicObject r : result) {
            if (r.getBoolean("promotionispresent") && r.getBoolean("selectpresent")) {
                r.set("processstatus", "0");
            }
            entries.add(r);
            // seq is set after add, so it equals the row's 1-based position.
            r.set("seq", entries.size());
        }
        allocateDeduct(bill);
        // The update time is cleared when nothing matched.
        bill.set("promotionupatetime", entries.isEmpty() ? null : TimeServiceHelper.now());
    }

    /** 计划抵扣额计入商品行的促销优惠（不超过价税合计），并登记促销行的实际抵扣额与商品行的参与促销标志。 */
    static void allocateDeduct(DynamicObject bill) {
        DynamicObjectCollection entries = bill.getDynamicObjectCollection("promotion_entry");
        Map<Long, BigDecimal> planned = SaleOrderBusinessHelper.getPlaneDeductAmountMap(entries);
        for (DynamicObject row : bill.getDynamicObjectCollection("itementry")) {
            // left starts as the row's planned deduction capped at its taxamount. Example: a plan
            // of 120 on a row of 100 gives 100.
            BigDecimal left = planned.containsKey(row.getLong("id")) ? row.getBigDecimal("taxamount").min(planned.get(row.getLong("id"))) : BigDecimal.ZERO;
            // Rows without a deduction keep their existing discount fields.
            if (left.signum() <= 0) {
                continue;
            }
            row.set("promotiondiscount", left);
            // actualtaxamount = taxamount − promotion discount − recdiscount.
            row.set("actualtaxamount", row.getBigDecimal("taxamount").subtract(left).subtract(row.getBigDecimal("recdiscount")));
            row.set("isjoinpromotion", true);
            for (DynamicObject r : entries) {
                // The capped amount is handed to this row's promotion rows in collection order.
                // Each takes at most its planned amount until nothing is left, and rows reached
                // after that keep their previous actualdeductamount. Example: left 100 with plans
                // 60 and 60 gives 60 and 40.
                if (r.getLong("orderentryid") == row.getLong("id") && left.signum() > 0) {
                    BigDecimal actual = r.getBigDecimal("planedeductamount").min(left);
                    r.set("actualdeductamount", actual);
                    left = left.subtract(actual);
                }
            }
        }
    }
}
