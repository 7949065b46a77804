package kd.occ.ocbase.common.pagemodel.other;

/**
 * 收款抵扣类型（ocdbd_receiptoffset）的字段名。
 */
public class OcdbdReceiptoffset {
    /** 资金账户是否支持商品（查询列）。 */
    public static final String F_moneyaccountid_issupportitem = "moneyaccountid.issupportitem";
}
