/*
 * Holds one fixed list of field paths for loading a sale order with its header, product lines,
 * delivery-plan sub-rows, collection rows and allocation rows.
 */
package kd.occ.ocbsoc.common.util;

import java.util.Arrays;
import java.util.List;

/**
 * 销售订单的查询字段。
 */
public class SaleOrderUtil {

    /** 重建返利折让明细所需的订单字段（表头、商品行及其发货计划、收款明细、返利折让明细）。 */
    public static List<String> getSaleOrderSelectorLis() {
        // Arrays.asList returns a fixed-size list, so callers cannot add fields to it or remove
        // fields from it.
        return Arrays.asList("id", "billno", "billstatus", "closestatus", "settlecurrencyid", "itementry.id",
            "itementry.combinationid", "itementry.combineparentid", "itementry.approvebaseqty", "itementry.taxamount",
            "itementry.promotiondiscount", "itementry.actualtaxamount", "itementry.closetaxamount", "itementry.closerecdiscount",
            "itementry.subentryentity.sub_totaloutstockbaseqty", "recentryentity.id", "recentryentity.accounttypeid",
            "recentryentity.usedamount", "recentryentity.closeusedamount", "recdiscountentry.d_recentryid",
            "recdiscountentry.d_itementryid", "recdiscountentry.d_accounttypeid", "recdiscountentry.d_amount");
    }
}
