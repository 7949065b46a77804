/*
 * Fetches prices for one sale-order form row at a time and writes them back through the form
 * model, so the form's amount algorithm reruns on each changed row. fetchTaxPrice first gathers
 * the rows that share the price: the row itself, plus merge-eligible rows when merged pricing is
 * on. It sums their approved quantities and calls the static fetch once. It then writes price,
 * standard price, lowest price and discount to every gathered row and spreads a combination price
 * to its child rows. fetch and subItemPrice are static and use no form state.
 */
package kd.occ.ocbase.business.billalgorithm;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.List;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.occ.ocbase.business.helper.UnitConvertHelper;
import kd.occ.ocbase.business.helper.changemodel.CurrencyHelper;
import kd.occ.ocbase.common.constants.PriceFetchParam;
import kd.occ.ocbase.common.constants.PriceFetchResult;
import kd.occ.ocbase.common.enums.DiscountTypeEnum;
import kd.occ.ocbase.common.enums.GoodsTypeEnum;
import kd.occ.ocbase.common.enums.channel.ChannelSupplyRelation;
import kd.occ.ocbase.common.util.DynamicObjectUtils;
import kd.occ.ocbase.common.util.PriceServiceUtil;
import kd.occ.ocbase.common.util.SysParamsUtil;
import kd.occ.ocbsoc.business.algorithm.SaleOrderAlgorithmForForm;

/**
 * 销售订单表单的取价：按商品行的商品、单位、批准数量和表头的销售组织、价格渠道（没有时为订货渠道）、
 * 供货方（渠道供货时为销售渠道）、结算币别、订单日期取价（PriceServiceUtil），政策价优先，其次商品价；
 * 行单位没有价格时按商品订货单位的价格与单位换算率折算。含税时写含税单价，否则写单价；价格行的折扣
 * 写为单位价格折扣；标准价取商品价，最低限价取价格行的。赠品行不取价。写完价格后重算该行金额。
 * 合并取价（系统参数 mergetprice）时，同一商品、同一单位的普通行（非赠品、非促销、非组合子件）按数量之和取价，
 * 价格写到这些行上。组合商品（父件）的价格按子件的价格比例与子件数量分给其子件行
 * （子件单价 = 父件单价 × 比例% / 子件数量）。
 */
public class SaleOrderFetchTaxPriceForm {
    private static final String ENTRY = "itementry";

    private final IFormView view;

    public SaleOrderFetchTaxPriceForm(IFormView view) {
        this.view = view;
    }

    /** 给商品行 row 取价（entryCount 为调用方本次处理的行数，这里不需要）。 */
    public void fetchTaxPrice(int row, int entryCount) {
        IDataModel model = view.getModel();
        DynamicObject entry = model.getEntryRowEntity(ENTRY, row);
        DynamicObject item = entry == null ? null : entry.getDynamicObject("itemid");
        // A row with no item returns here before getBoolean is reached, so a null entry is also
        // covered.
        if (item == null || entry.getBoolean("ispresent")) {
            return;
        }
        long unit = DynamicObjectUtils.getPkValue(entry, "unit");
        // rows collects the indexes that will receive the price, and qty collects the quantity
        // they are priced by.
        List<Integer> rows = new ArrayList<>();
        BigDecimal qty = BigDecimal.ZERO;
        for (int i = 0; i < model.getEntryRowCount(ENTRY); i++) {
            DynamicObject r = model.getEntryRowEntity(ENTRY, i);
            // The requested row always counts. Other rows join only under merged pricing, and only
            // if they are ordinary rows (not present, not promotion, not combination child) with
            // the same item and unit. Example: rows 0 and 2 both hold item A in unit box with
            // quantities 3 and 5; pricing row 0 fetches the price for 8 and writes it to both
            // rows.
            boolean same = i == row || SysParamsUtil.isMerGetPrice() && !r.getBoolean("ispresent") && !r.getBoolean("ispromotion")
                && r.getLong("combineparentid") <= 0L && DynamicObjectUtils.getPkValue(r, "itemid") == DynamicObjectUtils.getPkValue(item)
                && DynamicObjectUtils.getPkValue(r, "unit") == unit;
            if (same) {
                rows.add(i);
                qty = qty.add(r.getBigDecimal("approveqty"));
            }
        }
        DynamicObject bill = model.getDataEntity();
        // p is {price, standard price, lowest price, discount}; p[3] is null when the price row
        // has no rate or per-unit discount.
        BigDecimal[] p = fetch(bill, entry, qty);
        BigDecimal price = p[0];
        BigDecimal discount = p[3];
        int pricePrec = CurrencyHelper.getCurrencyPricePrecision(bill.getDynamicObject("settlecurrencyid"));
        // Tax-inclusive orders store the price in taxprice and others in price. The same key is
        // passed to the algorithm as the changed field.
        String priceKey = bill.getBoolean("istax") ? "taxprice" : "price";
        SaleOrderAlgorithmForForm algorithm = new SaleOrderAlgorithmForForm(view);
        for (int r : rows) {
            model.setValue(priceKey, price, r);
            model.setValue("standardprice", p[1], r);
            model.setValue("lowestprice", p[2], r);
            // With no discount, the row's existing pricediscount and oldpricediscount values are
            // left as they are.
            if (discount != null) {
                model.setValue("pricediscount", discount, r);
                model.setValue("oldpricediscount", discount, r);
            }
            // The row's amounts are recalculated from the new price. setSubItemPrice then prices
            // and recalculates this row's child rows one at a time.
            algorithm.calByEntryChange(priceKey, r);
            setSubItemPrice(model, algorithm, model.getEntryRowEntity(ENTRY, r), price, priceKey, pricePrec);
        }
    }

    /**
     * 订单 bill 的商品行 entry 按数量 qty 取价：{单价（含税时为含税单价）, 标准价, 最低限价, 单位价格折扣（无折扣时 null）}。
     */
    public static BigDecimal[] fetch(DynamicObject bill, DynamicObject entry, BigDecimal qty) {
        DynamicObject item = entry.getDynamicObject("itemid");
        long unit = DynamicObjectUtils.getPkValue(entry, "unit");
        PriceFetchParam param = new PriceFetchParam();
        param.setItemId(DynamicObjectUtils.getPkValue(item));
        param.setQty(qty);
        param.setSaleorgId(DynamicObjectUtils.getPkValue(bill, "saleorgid"));
        long priceChannel = DynamicObjectUtils.getPkValue(bill, "pricechannelid");
        // The price channel wins when set; otherwise the order channel is the customer priced for.
        param.setCustomerId(priceChannel != 0L ? priceChannel : DynamicObjectUtils.getPkValue(bill, "orderchannelid"));
        ChannelSupplyRelation relation = ChannelSupplyRelation.parse(bill.getString("supplyrelation"));
        // An empty or unparsable supply relation defaults to SUPPLY_ORG.
        param.setChannelSupplyRelation(relation == null ? ChannelSupplyRelation.SUPPLY_ORG : relation);
        param.setOwnerId(DynamicObjectUtils.getPkValue(bill, "salechannelid"));
        param.setCurrencyId(DynamicObjectUtils.getPkValue(bill, "settlecurrencyid"));
        param.setOrderDate(bill.getDate("orderdate"));
        param.setUnitId(unit);
        PriceFetchResult result = PriceServiceUtil.getItemPrice(param);
        // factor converts a price per order unit into a price per row unit. It stays 1 when the
        // first fetch finds a price.
        BigDecimal factor = BigDecimal.ONE;
        long orderUnit = DynamicObjectUtils.getPkValue(item, "orderunit");
        // The second attempt runs only when the row unit has neither a policy price nor an item
        // price and the item has a different order unit. Example: row unit box, order unit piece,
        // and a rate of 12 pieces per box; a piece price of 1.50 becomes 18.00 per box.
        if (price(result).signum() == 0 && orderUnit != 0L && orderUnit != unit) {
            factor = UnitConvertHelper.getUnitRateConv(DynamicObjectUtils.getPkValue(entry, "materialid"), unit, orderUnit);
            param.setUnitId(orderUnit);
            // In the second attempt the quantity is converted into order units, so quantity-based
            // prices are chosen for the right amount.
            param.setQty(UnitConvertHelper.calculateDestQty(qty, DynamicObjectUtils.getPkValue(entry, "materialid"), unit, orderUnit));
            result = PriceServiceUtil.getItemPrice(param);
        }
        int pricePrec = CurrencyHelper.getCurrencyPricePrecision(bill.getDynamicObject("settlecurrencyid"));
        // All three prices returned are multiplied by factor and rounded HALF_UP to the settlement
        // currency's price precision.
        BigDecimal price = scale(price(result), factor, pricePrec);
        BigDecimal discount = null;
        // A rate discount is turned into an amount per unit from the already converted price:
        // price 18.00 with rate 10 gives 1.80. A per-unit discount is only converted by factor,
        // and any other type gives null.
        if (DiscountTypeEnum.DISRATE.getValue().equals(result.getDiscountType())) {
            discount = price.multiply(result.getDiscount()).divide(BigDecimal.valueOf(100), pricePrec, RoundingMode.HALF_UP);
        } else if (DiscountTypeEnum.UNITDIS.getValue().equals(result.getDiscountType())) {
            discount = scale(result.getDiscount(), factor, pricePrec);
        }
        // The standard price is the item price, not the policy price, so it can differ from p[0]
        // when a policy applies.
        return new BigDecimal[] {price, scale(result.getItemPrice(), factor, pricePrec), scale(result.getLowestPrice(), factor, pricePrec), discount};
    }

    /** 组合商品父件价格分给子件的单价：父件单价 × 比例% / 子件数量（子件数量为 0 时 null）。 */
    public static BigDecimal subItemPrice(BigDecimal parentPrice, DynamicObject child, int pricePrec) {
        BigDecimal subQty = child.getBigDecimal("subitemqty");
        // Example: parent price 100, pricepercent 30 and subitemqty 2 give 100 × 30 / 100 / 2 =
        // 15.00 at precision 2. The first division has no scale, which works because dividing by
        // 100 always has an exact result.
        return subQty.signum() == 0 ? null
            : parentPrice.multiply(child.getBigDecimal("pricepercent")).divide(BigDecimal.valueOf(100)).divide(subQty, pricePrec, RoundingMode.HALF_UP);
    }

    // The parts of a combination parent row get their share of its price.
    private static void setSubItemPrice(IDataModel model, SaleOrderAlgorithmForForm algorithm, DynamicObject parent, BigDecimal price,
        String priceKey, int pricePrec) {
        // Only a COMBINEGOODS row that already has a positive id can own children, because
        // children refer to it through combineparentid.
        if (!GoodsTypeEnum.COMBINEGOODS.getValue().equals(DynamicObjectUtils.getStrPkValue(parent.getDynamicObject("itemid"), "itemtypeid"))
            || parent.getLong("id") <= 0L) {
            return;
        }
        for (int i = 0; i < model.getEntryRowCount(ENTRY); i++) {
            DynamicObject child = model.getEntryRowEntity(ENTRY, i);
            BigDecimal share = subItemPrice(price, child, pricePrec);
            // Only rows that point to this parent and have a non-zero subitemqty are written and
            // recalculated.
            if (child.getLong("combineparentid") == parent.getLong("id") && share != null) {
                model.setValue(priceKey, share, i);
                algorithm.calByEntryChange(priceKey, i);
            }
        }
    }

    // The policy price when there is one, else the item price.
    private static BigDecimal price(PriceFetchResult result) {
        // A zero policy price is read as "no policy price".
        return result.getPolicyPrice().signum() != 0 ? result.getPolicyPrice() : result.getItemPrice();
    }

    /**
     * Multiplies by factor and rounds once to precision. With factor 1 the value is only rounded.
     */
    private static BigDecimal scale(BigDecimal value, BigDecimal factor, int precision) {
        return value.multiply(factor).setScale(precision, RoundingMode.HALF_UP);
    }
}
