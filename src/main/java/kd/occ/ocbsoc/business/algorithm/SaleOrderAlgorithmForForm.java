/*
 * Recalculates a sales order's item rows and its receivable total. It also converts approved,
 * requested and delivery-plan quantities between a row's unit, base unit and auxiliary unit.
 * calByChange sends header fields to an all-row recalculation and row fields to one row, and each
 * path ends with calTotalFields. The static calAmount writes into the row objects without events.
 * The receivable total, however, goes through the model and so fires its own change event.
 * sumRecEntryUsedAmount only reads the receipt entry and sums it.
 */
package kd.occ.ocbsoc.business.algorithm;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Map;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.IFormView;
import kd.occ.ocbase.business.helper.UnitConvertHelper;
import kd.occ.ocbase.business.helper.changemodel.AmountHelper;
import kd.occ.ocbase.business.helper.changemodel.CurrencyHelper;
import kd.occ.ocbase.common.enums.DiscountTypeEnum;
import kd.occ.ocbase.common.enums.GoodsTypeEnum;
import kd.occ.ocbase.common.util.DynamicObjectUtils;

/**
 * 销售订单表单的数量与金额计算（itementry 行和表头合计）。
 * <p>
 * 数量：批准/需求数量按物料的单位换算折成基本数量与辅助数量（反之亦然）。金额（结算币，精度取结算币别）：
 * 含税（表头 istax）时以含税单价为准，否则以单价为准；单位价格折扣 pricediscount 按单位折扣额计入折扣额；
 * taxamount = 价税合计，tax = 税额，amount = 金额，beforetaxamount = 数量 × 含税单价（折前），
 * actualtaxamount = taxamount − 促销优惠 − 返利折扣，standardamount = 数量 × 标准价；本位币金额按汇率折算。计算结果直接写入行数据（不触发值改变事件）。
 * 表头合计 sumreceivableamount（应收）= 非组合父件行的 actualtaxamount 之和，经模型赋值（触发值改变事件）。
 */
public class SaleOrderAlgorithmForForm {
    private static final String ENTRY = "itementry";

    private final IFormView view;

    public SaleOrderAlgorithmForForm(IFormView view) {
        this.view = view;
    }

    /** 字段值改变后的计算。 */
    public void calByChange(PropertyChangedArgs e) {
        calByChange(e.getProperty().getName(), e.getChangeSet()[0].getRowIndex());
    }

    /** 字段 field 在行 row 改变后的计算：行字段重算该行，表头的含税、汇率、币别重算所有行，然后重算合计。 */
    public void calByChange(String field, int row) {
        switch (field) {
            case "istax":
            case "exchangerate":
            case "settlecurrencyid":
            case "basecurrencyid":
                int size = entries().size();
                for (int i = 0; i < size; i++) {
                    calAmount(i);
                }
                calTotalFields();
                break;
            case "itemid":
            case "unit":
            case "approveqty":
            case "approveassistqty":
            case "price":
            case "taxprice":
            case "taxrate":
            case "taxrateid":
            case "pricediscount":
            case "promotiondiscount":
            case "recdiscount":
            case "ispresent":
                calByEntryChange(field, row);
                break;
            default:
                break;
        }
    }

    /** 行 row 的金额重算，然后重算合计。 */
    public void calByEntryChange(String field, int row) {
        calAmount(row);
        calTotalFields();
    }

    /** 表头合计：应收金额 sumreceivableamount。 */
    public void calTotalFields() {
        BigDecimal receivable = BigDecimal.ZERO;
        for (DynamicObject row : entries()) {
            // Combination parent rows are left out of the sum. For example, rows of 200 (a
            // parent), 120 and 80 give a receivable of 200.
            if (!isCombineParent(row)) {
                receivable = receivable.add(row.getBigDecimal("actualtaxamount"));
            }
        }
        // Set through the model rather than on the entity, so the header field raises its
        // value-changed event and refreshes on screen.
        model().setValue("sumreceivableamount", receivable);
    }

    /** 收款明细已使用金额之和（手工调整类型 "3" 的行为负）。 */
    public BigDecimal sumRecEntryUsedAmount() {
        BigDecimal sum = BigDecimal.ZERO;
        for (DynamicObject row : model().getEntryEntity("recentryentity")) {
            BigDecimal used = row.getBigDecimal("usedamount");
            // Rows of offset type "3" count as negative. For example, usedamount 50 and 30, with
            // the second row of type 3, give 20.
            sum = "3".equals(DynamicObjectUtils.getString(row.getDynamicObject("receiptoffsetid"), "type")) ? sum.subtract(used) : sum.add(used);
        }
        return sum;
    }

    /** 由批准数量算批准基本数量、批准辅助数量。 */
    public void calQtysByApproveQty(int row) {
        DynamicObject r = row(row);
        if (r != null) {
            // Both quantities are converted from approveqty in the row's unit. A missing base or
            // auxiliary unit yields 0 for that quantity.
            r.set("approvebaseqty", convert(r, r.getBigDecimal("approveqty"), "unit", "baseunit"));
            r.set("approveassistqty", convert(r, r.getBigDecimal("approveqty"), "unit", "assistunitid"));
        }
    }

    /** 由需求数量算需求基本数量、需求辅助数量。 */
    public void calQtysByReqQty(int row) {
        DynamicObject r = row(row);
        if (r != null) {
            r.set("reqbaseqty", convert(r, r.getBigDecimal("reqqty"), "unit", "baseunit"));
            r.set("assistreqqty", convert(r, r.getBigDecimal("reqqty"), "unit", "assistunitid"));
        }
    }

    /** 由需求辅助数量算需求数量与需求基本数量。 */
    public void calQtysByAssistReqQty(int row) {
        DynamicObject r = row(row);
        if (r != null) {
            // reqqty is rebuilt from the auxiliary quantity first, so the base quantity uses the
            // fresh value. Swapping these two lines would convert the old reqqty.
            r.set("reqqty", convert(r, r.getBigDecimal("assistreqqty"), "assistunitid", "unit"));
            r.set("reqbaseqty", convert(r, r.getBigDecimal("reqqty"), "unit", "baseunit"));
        }
    }

    /** 由批准辅助数量算批准数量与批准基本数量。 */
    public void calQtysByAssistApproveQty(int row) {
        DynamicObject r = row(row);
        if (r != null) {
            // This follows the same order as the requested quantities: approveqty is rewritten
            // before approvebaseqty reads it.
            r.set("approveqty", convert(r, r.getBigDecimal("approveassistqty"), "assistunitid", "unit"));
            r.set("approvebaseqty", convert(r, r.getBigDecimal("approveqty"), "unit", "baseunit"));
        }
    }

    /** 交货计划行：由数量（计划行单位）算基本数量与辅助数量，物料取其商品行。 */
    public void calQtysBySubQty(DynamicObject planRow) {
        // A plan row takes its material from its parent item row, so a plan row not attached to
        // one is ignored.
        if (planRow == null || !(planRow.getParent() instanceof DynamicObject)) {
            return;
        }
        DynamicObject item = (DynamicObject) planRow.getParent();
        long material = DynamicObjectUtils.getPkValue(item, "materialid");
        long unit = DynamicObjectUtils.getPkValue(planRow, "sub_unitid");
        BigDecimal qty = planRow.getBigDecimal("sub_qty");
        planRow.set("sub_baseqty", UnitConvertHelper.calculateDestQty(qty, material, unit, DynamicObjectUtils.getPkValue(planRow, "sub_baseunitid")));
        long assist = DynamicObjectUtils.getPkValue(planRow, "sub_assistunitid");
        // The base quantity is always converted. A plan row without an auxiliary unit gets 0
        // instead of a conversion.
        planRow.set("sub_assistqty", assist == 0L ? BigDecimal.ZERO : UnitConvertHelper.calculateDestQty(qty, material, unit, assist));
    }

    // Amounts of one item row.
    private void calAmount(int index) {
        DynamicObject r = row(index);
        if (r != null) {
            calAmount(model().getDataEntity(), r);
        }
    }

    /** 订单 bill 的商品行 r 的金额（直接写入行）。 */
    public static void calAmount(DynamicObject bill, DynamicObject r) {
        boolean isTax = bill.getBoolean("istax");
        BigDecimal exRate = bill.getBigDecimal("exchangerate");
        DynamicObject currency = bill.getDynamicObject("settlecurrencyid");
        int amtPrec = CurrencyHelper.getCurrencyAmountPrecision(currency);
        int pricePrec = CurrencyHelper.getCurrencyPricePrecision(currency);
        int curAmtPrec = CurrencyHelper.getCurrencyAmountPrecision(bill.getDynamicObject("basecurrencyid"));
        BigDecimal qty = r.getBigDecimal("approveqty");
        // The order always applies pricediscount as a per-unit discount, so the discount type is
        // fixed here rather than read from the row.
        Map<String, Object> m = AmountHelper.calAmountByPrice(qty, isTax, r.getBigDecimal("price"), r.getBigDecimal("taxprice"),
            r.getBigDecimal("taxrate"), DiscountTypeEnum.UNITDIS.getValue(), r.getBigDecimal("pricediscount"),
            exRate.signum() == 0 ? BigDecimal.ONE : exRate, amtPrec, curAmtPrec, pricePrec);
        if (isTax) {
            r.set("price", m.get("price"));
        } else {
            r.set("taxprice", m.get("priceandtax"));
        }
        BigDecimal taxAmount = (BigDecimal) m.get("amountandtax");
        // This runs after the derived price is written, so with istax false it uses the taxprice
        // just computed from price. The value is qty times that pre-discount tax price, rounded
        // half up to amount precision, for example 3 × 11.30 = 33.90.
        r.set("beforetaxamount", qty.multiply(r.getBigDecimal("taxprice")).setScale(amtPrec, RoundingMode.HALF_UP));
        r.set("discountamount", m.get("discountamount"));
        r.set("amount", m.get("amount"));
        r.set("tax", m.get("taxamount"));
        r.set("taxamount", taxAmount);
        // The row's net receivable is taxamount less the promotion and rebate discounts, for
        // example 113.00 − 5.00 − 3.00 = 105.00. This is the value calTotalFields sums.
        r.set("actualtaxamount", taxAmount.subtract(r.getBigDecimal("promotiondiscount")).subtract(r.getBigDecimal("recdiscount")));
        // Computed at amount precision from the stored standardprice, independent of the discount
        // and tax results.
        r.set("standardamount", qty.multiply(r.getBigDecimal("standardprice")).setScale(amtPrec, RoundingMode.HALF_UP));
        r.set("localamount", m.get("curamount"));
        r.set("localtax", m.get("curtaxamount"));
        r.set("localtaxamount", m.get("curamountandtax"));
    }

    // qty in the row's fromUnit as toUnit (0 when the row has no toUnit).
    private static BigDecimal convert(DynamicObject r, BigDecimal qty, String fromUnit, String toUnit) {
        long to = DynamicObjectUtils.getPkValue(r, toUnit);
        if (to == 0L) {
            return BigDecimal.ZERO;
        }
        return UnitConvertHelper.calculateDestQty(qty, DynamicObjectUtils.getPkValue(r, "materialid"),
            DynamicObjectUtils.getPkValue(r, fromUnit), to);
    }

    /** 是否组合商品（父件）行。 */
    public static boolean isCombineParent(DynamicObject row) {
        // The item's type key is compared as a string with the combination-goods type value.
        return GoodsTypeEnum.COMBINEGOODS.getValue().equals(DynamicObjectUtils.getStrPkValue(row.getDynamicObject("itemid"), "itemtypeid"));
    }

    private IDataModel model() {
        return view.getModel();
    }

    private DynamicObjectCollection entries() {
        return model().getEntryEntity(ENTRY);
    }

    private DynamicObject row(int index) {
        // A negative index gives null, and callers then skip the row.
        return index < 0 ? null : model().getEntryRowEntity(ENTRY, index);
    }
}
