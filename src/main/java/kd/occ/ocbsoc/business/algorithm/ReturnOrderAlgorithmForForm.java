/*
 * Recalculates the quantities and amounts of a return request's item entry and its header totals.
 * calByChange sends a changed field either to a one-row or to an all-row recalculation, or ignores
 * it. The static calAmount writes derived prices, discount, tax and local amounts straight into
 * the row objects. calTotalFields then sums the rows into the header and refreshes only the total
 * fields on screen. The static methods take plain DynamicObjects, so code holding a bill without a
 * view can call them too.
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
import kd.occ.ocbase.common.util.DynamicObjectUtils;

/**
 * 退货申请单表单的数量与金额计算（itementry 行和表头合计）。
 * <p>
 * 数量：数量按物料的单位换算折成基本数量与辅助数量（由辅助数量反算数量）。金额（精度取结算币别）：含税（表头 istax）时
 * 以含税单价为准，否则以单价为准（改的是单价或含税单价时以所改的为准）；折扣方式为折扣率时折扣额 = 金额 × 折扣率%，为单位折扣额时 = 数量 × 单位折扣；
 * taxamount = 价税合计，tax = 税额，amount = 金额，实际（含税）单价 = 折后金额 / 数量；本位币金额按汇率折算。
 * 计算结果直接写入行数据（不触发值改变事件）；表头合计 sumtaxamount、sumamount、sumtax 及本位币合计为各行之和。
 */
public class ReturnOrderAlgorithmForForm {
    private static final String ENTRY = "itementry";
    /**
     * Pairs of a header total field and the row field summed into it. The same table drives both
     * the summing and the choice of header fields to refresh.
     */
    private static final String[][] SUMS = {{"sumtaxamount", "taxamount"}, {"sumamount", "amount"}, {"sumtax", "tax"},
        {"sumlocaltaxamount", "localtaxamount"}, {"sumlocalamount", "localamount"}, {"sumlocaltax", "localtax"}};

    private final IFormView view;

    public ReturnOrderAlgorithmForForm(IFormView view) {
        this.view = view;
    }

    /** 字段值改变后的计算。 */
    public void calByChange(PropertyChangedArgs e) {
        calByChange(e.getProperty().getName(), e.getChangeSet()[0].getRowIndex());
    }

    /** 字段 field 在行 row 改变后的计算：行字段重算该行，表头的含税、汇率、币别重算所有行，然后重算合计；其他字段不计算。 */
    public void calByChange(String field, int row) {
        switch (field) {
            case "istax":
            case "exchangerate":
            case "settlecurrencyid":
            case "basecurrencyid":
                calByPriceAndTax();
                return;
            case "itemid":
            case "unit":
            case "qty":
            case "assistqty":
            case "price":
            case "taxprice":
            case "taxrate":
            case "taxrateid":
            case "discounttype":
            case "discount":
            case "ispresent":
                // An index outside the entry, such as -1 from a header event, skips the row step
                // but still recomputes the totals.
                DynamicObject r = row < 0 || row >= entries().size() ? null : entries().get(row);
                if (r != null) {
                    DynamicObject order = model().getDataEntity();
                    // Editing price makes the untaxed price drive, and editing taxprice makes the
                    // tax-inclusive price drive. Any other row field follows the header istax
                    // flag. For example, with istax false and taxprice edited, price is derived
                    // from the new taxprice.
                    calAmount(order, r, "price".equals(field) ? false : "taxprice".equals(field) || order.getBoolean("istax"));
                }
                calTotalFields();
                break;
            default:
                break;
        }
    }

    /** 所有行按单价重算金额，再算合计。 */
    public void calByPriceAndTax() {
        DynamicObject order = model().getDataEntity();
        for (DynamicObject r : entries()) {
            calAmount(order, r);
        }
        calTotalFields();
    }

    /** 表头合计。 */
    public void calTotalFields() {
        calTotalFields(model().getDataEntity());
        for (String[] sum : SUMS) {
            // Rows were written without change events, so the header fields must be refreshed
            // explicitly for the screen to show them.
            view.updateView(sum[0]);
        }
    }

    /** 由数量算基本数量与辅助数量。 */
    public void calQtysByQty(int row) {
        DynamicObject r = row < 0 ? null : model().getEntryRowEntity(ENTRY, row);
        if (r != null) {
            calQtys(r);
        }
    }

    /** 由辅助数量算数量与基本数量。 */
    public void calQtysByAssistQty(int row) {
        DynamicObject r = row < 0 ? null : model().getEntryRowEntity(ENTRY, row);
        if (r != null) {
            // qty is derived from assistqty first, and baseqty then reads that new qty.
            r.set("qty", convert(r, r.getBigDecimal("assistqty"), "assistunitid", "unit"));
            r.set("baseqty", convert(r, r.getBigDecimal("qty"), "unit", "baseunit"));
        }
    }

    /** 行 r 的基本数量与辅助数量（由数量）。 */
    public static void calQtys(DynamicObject r) {
        r.set("baseqty", convert(r, r.getBigDecimal("qty"), "unit", "baseunit"));
        r.set("assistqty", convert(r, r.getBigDecimal("qty"), "unit", "assistunitid"));
    }

    /** 退货申请单 order 的商品行 r 的金额（直接写入行），含税时以含税单价为准。 */
    public static void calAmount(DynamicObject order, DynamicObject r) {
        calAmount(order, r, order.getBoolean("istax"));
    }

    // byTaxPrice: the tax price drives (else the price).
    private static void calAmount(DynamicObject order, DynamicObject r, boolean byTaxPrice) {
        boolean isTax = byTaxPrice;
        BigDecimal exRate = order.getBigDecimal("exchangerate");
        DynamicObject currency = order.getDynamicObject("settlecurrencyid");
        int amtPrec = CurrencyHelper.getCurrencyAmountPrecision(currency);
        int pricePrec = CurrencyHelper.getCurrencyPricePrecision(currency);
        int curAmtPrec = CurrencyHelper.getCurrencyAmountPrecision(order.getDynamicObject("basecurrencyid"));
        BigDecimal qty = r.getBigDecimal("qty");
        // The helper returns a map keyed by its own names, which the lines below copy into this
        // form's fields. A zero exchange rate is passed to it as 1.
        Map<String, Object> m = AmountHelper.calAmountByPrice(qty, isTax, r.getBigDecimal("price"), r.getBigDecimal("taxprice"),
            r.getBigDecimal("taxrate"), r.getString("discounttype"), r.getBigDecimal("discount"),
            exRate.signum() == 0 ? BigDecimal.ONE : exRate, amtPrec, curAmtPrec, pricePrec);
        // Only the non-driving price is overwritten.
        r.set(isTax ? "price" : "taxprice", m.get(isTax ? "price" : "priceandtax"));
        r.set("discountamount", m.get("discountamount"));
        r.set("amount", m.get("amount"));
        r.set("tax", m.get("taxamount"));
        r.set("taxamount", m.get("amountandtax"));
        // The discounted amount is divided by qty at price precision, rounding half up: amount
        // 100.00 over qty 3 at precision 2 gives 33.33. A zero qty gives 0 instead of dividing.
        r.set("actualprice", qty.signum() == 0 ? BigDecimal.ZERO : r.getBigDecimal("amount").divide(qty, pricePrec, RoundingMode.HALF_UP));
        r.set("actualtaxprice", qty.signum() == 0 ? BigDecimal.ZERO : r.getBigDecimal("taxamount").divide(qty, pricePrec, RoundingMode.HALF_UP));
        r.set("localamount", m.get("curamount"));
        r.set("localtax", m.get("curtaxamount"));
        r.set("localtaxamount", m.get("curamountandtax"));
    }

    /** 退货申请单 order 的表头合计（直接写入）。 */
    public static void calTotalFields(DynamicObject order) {
        // Each total restarts at zero and adds up the row field over all entry rows, so an empty
        // entry sets every total to 0. For example, taxamount 113.00 and 56.50 give sumtaxamount
        // 169.50.
        for (String[] sum : SUMS) {
            BigDecimal total = BigDecimal.ZERO;
            for (DynamicObject r : order.getDynamicObjectCollection(ENTRY)) {
                total = total.add(r.getBigDecimal(sum[1]));
            }
            order.set(sum[0], total);
        }
    }

    // qty in the row's fromUnit as toUnit (0 when the row has no toUnit).
    private static BigDecimal convert(DynamicObject r, BigDecimal qty, String fromUnit, String toUnit) {
        long to = DynamicObjectUtils.getPkValue(r, toUnit);
        // A row without the target unit, such as no auxiliary unit, gets 0 instead of a conversion
        // call.
        return to == 0L ? BigDecimal.ZERO
            : UnitConvertHelper.calculateDestQty(qty, DynamicObjectUtils.getPkValue(r, "materialid"), DynamicObjectUtils.getPkValue(r, fromUnit), to);
    }

    private IDataModel model() {
        return view.getModel();
    }

    private DynamicObjectCollection entries() {
        return model().getEntryEntity(ENTRY);
    }
}
