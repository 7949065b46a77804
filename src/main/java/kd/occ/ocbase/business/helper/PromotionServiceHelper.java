/*
 * Matches promotion policies against an order's item rows and returns new promotion-entry rows
 * without attaching them to the order. Each enabled policy valid for the sale org and order date
 * is checked against every row. Each hit gets its own result number, shared by the deduction row
 * and the present rows it produces. getSaleOrderPromotionPolicyResult loads a saved order by id
 * and runs the same match.
 */
package kd.occ.ocbase.business.helper;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.db.DB;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.occ.ocbase.common.util.DateUtil;
import kd.occ.ocbase.common.util.DynamicObjectUtils;

/**
 * 促销匹配 —— plain version：促销政策（ocdbd_promotionpolicy）已启用、在订单日期有效、销售组织为订单的（或不限），
 * 其促销商品出现在订单的普通商品行（非促销行、非组合子件）上且批准数量不小于起订量 minqty 时，对该行匹配一次：
 * 有抵扣额 deductamount 时生成一条计划抵扣行，每个赠品（presententry）生成一条赠品行。不含促销组合条件、
 * 阶梯、限量等完整促销引擎的内容。
 */
public class PromotionServiceHelper {

    /** 已保存订单（销售订单或变更单）的促销匹配结果，行的类型为 promotionEntryType（订单的促销分录）。 */
    public static List<DynamicObject> getSaleOrderPromotionPolicyResult(long orderId, DynamicObjectType promotionEntryType) {
        DynamicObject order = BusinessDataServiceHelper.loadSingle(orderId, "ocbsoc_saleorder");
        // The id is tried as a sale order first and then as a change order. An id of neither kind
        // gives an empty list.
        if (order == null) {
            order = BusinessDataServiceHelper.loadSingle(orderId, "ocbsoc_xsaleorder");
        }
        return order == null ? new ArrayList<>() : matchPromotion(order, promotionEntryType);
    }

    /** 订单的促销匹配结果（新行，id 已生成），行的类型为 promotionEntryType。 */
    public static List<DynamicObject> matchPromotion(DynamicObject order, DynamicObjectType promotionEntryType) {
        List<DynamicObject> result = new ArrayList<>();
        // A missing order date falls back to the current time.
        Date date = order.getDate("orderdate") == null ? TimeServiceHelper.now() : order.getDate("orderdate");
        long saleOrgId = DynamicObjectUtils.getPkValue(order, "saleorgid");
        // An empty sale org, start date or end date does not restrict the match. The end date is
        // compared with the start of the order day, so a policy ending on that day still matches
        // an order placed later that day.
        QFilter filter = new QFilter("enable", "=", "1")
            .and(new QFilter("saleorg", "=", saleOrgId).or(new QFilter("saleorg", "is null", null)))
            .and(new QFilter("begindate", "<=", date).or(new QFilter("begindate", "is null", null)))
            .and(new QFilter("enddate", ">=", DateUtil.getDayFirst(date)).or(new QFilter("enddate", "is null", null)));
        // resultSeq counts hits across all policies and rows, so each hit in one call has its own
        // number starting at 1.
        int resultSeq = 0;
        for (DynamicObject policy : BusinessDataServiceHelper.load("ocdbd_promotionpolicy", "id", filter.toArray())) {
            long itemId = DynamicObjectUtils.getPkValue(policy, "item");
            for (DynamicObject row : order.getDynamicObjectCollection("itementry")) {
                // Skipped: promotion rows, combination children, rows of another item, a
                // non-positive quantity, or a quantity below minqty. A policy with no item matches
                // nothing. Example: minqty 10 matches a row of 10 but not one of 9.
                if (row.getBoolean("ispromotion") || row.getLong("combineparentid") > 0L || itemId == 0L
                    || DynamicObjectUtils.getPkValue(row, "itemid") != itemId
                    || row.getBigDecimal("approveqty").signum() <= 0 || row.getBigDecimal("approveqty").compareTo(policy.getBigDecimal("minqty")) < 0) {
                    continue;
                }
                // The number is used up even if the hit yields no row, so numbers can have gaps.
                resultSeq++;
                // The deduction is the policy's fixed amount for each matching row, whatever the
                // row's quantity.
                if (policy.getBigDecimal("deductamount").signum() > 0) {
                    DynamicObject r = newRow(promotionEntryType, policy, row, resultSeq);
                    r.set("planedeductamount", policy.getBigDecimal("deductamount"));
                    result.add(r);
                }
                for (DynamicObject present : policy.getDynamicObjectCollection("presententry")) {
                    DynamicObject r = newRow(promotionEntryType, policy, row, resultSeq);
                    DynamicObject presentItem = present.getDynamicObject("itemid");
                    BigDecimal qty = present.getBigDecimal("qty");
                    r.set("promotionispresent", true);
                    r.set("selectpresent", present.getBoolean("selectpresent"));
                    r.set("itemid_p", presentItem);
                    // A present with no item leaves the material empty.
                    r.set("materialid_p", presentItem == null ? null : presentItem.get("material"));
                    r.set("unitid_p", present.get("unit"));
                    r.set("auxptyid_p", present.get("auxpty"));
                    r.set("presentqty", qty);
                    r.set("presentprice", present.getBigDecimal("price"));
                    // presentsumamount = qty × price without rounding, for example 2 × 5.00 =
                    // 10.00.
                    r.set("presentsumamount", qty.multiply(present.getBigDecimal("price")));
                    r.set("presentgroupno", present.get("presentgroup"));
                    r.set("betweengrouptype", present.get("betweengrouptype"));
                    r.set("ingrouptype", present.get("ingrouptype"));
                    result.add(r);
                }
            }
        }
        return result;
    }

    /**
     * Builds a row with a freshly generated id, so it can be referred to before it is saved (the
     * present dialog returns it as promotionentryid). The group number is set equal to the result
     * sequence.
     */
    private static DynamicObject newRow(DynamicObjectType type, DynamicObject policy, DynamicObject orderRow, int resultSeq) {
        DynamicObject r = new DynamicObject(type);
        r.set("id", DB.genLongId(type.getAlias()));
        r.set("promotionpolicyid", policy);
        r.set("promotiongroupno", resultSeq);
        r.set("resultseq", resultSeq);
        r.set("orderentryid", orderRow.getLong("id"));
        // Every new row starts processed ("1"); the operation matcher resets selectable presents
        // to "0".
        r.set("processstatus", "1");
        return r;
    }
}
