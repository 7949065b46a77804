/*
 * Fills and prices return-order bills in memory. It loads reference data but saves nothing.
 * autoLoadReturnOrderData is the main path: header defaults first, since supply relation, channels
 * and currency feed the rows; then per-row data from the item, the default warehouse and the
 * distribution rule; then optional pricing of unpriced rows; then optional amount calculation
 * through ReturnOrderAlgorithmForForm. Pricing always asks the price service in the base unit and
 * converts the result to the row unit, optionally merging rows with equal pricing attributes and
 * caching results per call. The other public methods are single lookups that can be called on
 * their own.
 */
package kd.occ.ocbase.business.helper;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.occ.ocbase.business.helper.changemodel.CurrencyHelper;
import kd.occ.ocbase.business.helper.saleorder.SaleOrderBusinessHelper;
import kd.occ.ocbase.common.constants.PriceFetchParam;
import kd.occ.ocbase.common.constants.PriceFetchResult;
import kd.occ.ocbase.common.enums.DiscountTypeEnum;
import kd.occ.ocbase.common.enums.PayTypeEnum;
import kd.occ.ocbase.common.enums.channel.ChannelSupplyRelation;
import kd.occ.ocbase.common.enums.ocbsoc.CustomerOwner;
import kd.occ.ocbase.common.enums.ocbsoc.TradeType;
import kd.occ.ocbase.common.util.BillTypeParameterHelper;
import kd.occ.ocbase.common.util.DateUtil;
import kd.occ.ocbase.common.util.DynamicObjectUtils;
import kd.occ.ocbase.common.util.OrgUtil;
import kd.occ.ocbase.common.util.PriceServiceUtil;
import kd.occ.ocbase.common.util.SysParamsUtil;
import kd.occ.ocbase.common.util.UserUtil;
import kd.occ.ocbsoc.business.algorithm.ReturnOrderAlgorithmForForm;

/**
 * 退货申请单（ocbsoc_returnorder）的业务规则：新单默认值与由渠道、组织、商品带出的数据，取价（按基本单位取价，再按单位换算率
 * 折成单据单位），单据类型参数（ocbsoc_billtypeparam：交易类型、默认业务类型、客户归属），汇率，业务员与部门，收货地址，
 * 装车点，退库仓库，付款方式，配送规则（ocdbd_distributionrule）匹配库存组织与仓库，以及由收款折扣明细（recdiscountentry：
 * 来源订单行的返利折扣 d_amount 与其基本数量 d_srcqty，按退货基本数量分摊）计算商品行的单独折扣与收款对冲的本次抵扣。
 */
public class ReturnOrderHelper {
    private static final String FORM = "ocbsoc_returnorder";
    private static final String ENTRY = "itementry";

    /** 新单的默认值与带出数据（见 autoLoadReturnOrderData(DynamicObject[], boolean, boolean)，不取价，计算金额）。 */
    public static DynamicObject autoLoadReturnOrderData(DynamicObject returnOrder) {
        // Returns the same object it was given, filled in place.
        return autoLoadReturnOrderData(new DynamicObject[] {returnOrder}, false, true)[0];
    }

    /** 引入等批量填写的单据的默认值与带出数据；isFetchPrice 时给没有单价的行取价；计算金额。 */
    public static void autoLoadReturnOrderData(DynamicObject[] returnOrders, boolean isFetchPrice) {
        // The returned array is not needed, because the bills are filled in place.
        autoLoadReturnOrderData(returnOrders, isFetchPrice, true);
    }

    /**
     * 只补空值：单据类型（默认的退货单据类型）、单据日期、结算组织及其本位币与汇率表、由退货渠道带出的退库/定价/余额/返利/业务渠道、
     * 客户与结算币别、汇率、退货账户类型、付款方式；商品行的物料、单位、税率、基本与辅助数量、退库仓库、配送规则的库存组织与仓库；
     * isFetchPrice 时取价，isCalculate 时计算行金额与合计。
     */
    public static DynamicObject[] autoLoadReturnOrderData(DynamicObject[] returnOrders, boolean isFetchPrice, boolean isCalculate) {
        for (DynamicObject order : returnOrders) {
            // The header is filled first because the row steps below read outchannel and the price
            // and amount steps use the currency set there.
            fillHeader(order);
            DynamicObject channel = order.getDynamicObject("returnchannel");
            // The default return warehouse is looked up once per bill and used only for rows that
            // have none.
            long outWarehouse = getOutWarehouseByOutChannel(DynamicObjectUtils.getPkValue(order, "outchannel"));
            // Distribution-rule matching needs both an org supply relation and the sale org's
            // inventorymatch switch. Both are checked once per bill.
            boolean match = ChannelSupplyRelation.SUPPLY_ORG.toString().equals(order.getString("supplyrelation"))
                && getIsInventoryMatchBySaleOrg(DynamicObjectUtils.getPkValue(order, "saleorg"));
            for (DynamicObject row : order.getDynamicObjectCollection(ENTRY)) {
                DynamicObject item = row.getDynamicObject("itemid");
                // Rows without an item are left untouched here, and isNeedFetchPrice also skips
                // them when pricing.
                if (item == null) {
                    continue;
                }
                SaleOrderBusinessHelper.fillRowFromItem(row);
                ReturnOrderAlgorithmForForm.calQtys(row);
                if (row.get("outwarehouse") == null && outWarehouse > 0L) {
                    row.set("outwarehouse", outWarehouse);
                }
                // area is text. Blank or non-numeric text gives 0, which turns matching off for
                // the row.
                long area = parseLong(order.getString("area"));
                // Only rows without a stock org are matched, so an existing stock org is never
                // replaced.
                if (match && row.get("stockorgid") == null && channel != null && area > 0L) {
                    long[] stock = getStockOrgAndStockByMatchDistributionRule((Long) channel.getPkValue(),
                        DynamicObjectUtils.getPkValue(order, "saleorg"), area, (Long) item.getPkValue());
                    if (stock != null) {
                        row.set("stockorgid", stock[0]);
                        // A rule with warehouse 0 sets the stock org and clears stockid.
                        row.set("stockid", stock[1] > 0L ? stock[1] : null);
                    }
                }
            }
            if (isFetchPrice) {
                List<DynamicObject> rows = new ArrayList<>();
                for (DynamicObject row : order.getDynamicObjectCollection(ENTRY)) {
                    // Only rows with neither taxprice nor price are priced, so prices already
                    // entered are kept.
                    if (row.getBigDecimal("taxprice").signum() == 0 && row.getBigDecimal("price").signum() == 0) {
                        rows.add(row);
                    }
                }
                // The cache is new for each bill, so equal rows in different bills are fetched
                // separately.
                fetchTaxPrice(order, rows, new HashMap<>());
            }
            if (isCalculate) {
                for (DynamicObject row : order.getDynamicObjectCollection(ENTRY)) {
                    // Rows are calculated before calTotalFields, so the totals sum the new row
                    // amounts.
                    ReturnOrderAlgorithmForForm.calAmount(order, row);
                }
                ReturnOrderAlgorithmForForm.calTotalFields(order);
            }
        }
        return returnOrders;
    }

    /**
     * Fills empty header fields in dependency order. Sale org leads to settle org, which leads to
     * accounting system, base currency and rate table. Return channel leads to related channels,
     * customer and currency. All of these then feed the exchange rate.
     */
    private static void fillHeader(DynamicObject order) {
        if (order.get("billtype") == null) {
            // Uses the default bill type of the return-order form; if none is found the field
            // stays null.
            DynamicObject type = QueryServiceHelper.queryOne("bos_billtype", "id",
                new QFilter("billformid", "=", FORM).and("isdefault", "=", true).toArray());
            order.set("billtype", type == null ? null : type.getLong("id"));
        }
        Date today = DateUtil.getNowDate();
        // billdate and exratedate each default to today on their own.
        for (String date : new String[] {"billdate", "exratedate"}) {
            if (order.get(date) == null) {
                order.set(date, today);
            }
        }
        long saleOrg = DynamicObjectUtils.getPkValue(order, "saleorg");
        if (order.get("settleorgid") == null && saleOrg > 0L) {
            long settleOrg = getSettleOrgIdBySaleOrg(saleOrg);
            // A settle org of 0 leaves settleorgid empty.
            order.set("settleorgid", settleOrg > 0L ? settleOrg : null);
        }
        DynamicObject sys = getAccountingsysBySettleOrg(DynamicObjectUtils.getPkValue(order, "settleorgid"));
        if (sys != null) {
            if (order.get("basecurrencyid") == null && sys.getLong("basecurrrency") > 0L) {
                order.set("basecurrencyid", sys.getLong("basecurrrency"));
            }
            if (order.get("exchangeratetable") == null && sys.getLong("exratetable") > 0L) {
                order.set("exchangeratetable", sys.getLong("exratetable"));
            }
        }
        DynamicObject channel = order.getDynamicObject("returnchannel");
        if (channel != null) {
            // Each pair is {order field, channel field}. The channel's own value is used when
            // positive, otherwise the return channel itself. outchannel has no channel field and
            // always takes the return channel. Example: a channel with pricechannel 0 makes
            // pricechannelid the return channel.
            String[][] fields = {{"outchannel", null}, {"pricechannelid", "pricechannel"}, {"balancechannelid", "balancechannel"},
                {"rebatechannelid", "rebatechannel"}, {"businesschannelid", "businesschannel"}};
            for (String[] f : fields) {
                long own = f[1] == null ? 0L : DynamicObjectUtils.getPkValue(channel, f[1]);
                if (order.get(f[0]) == null) {
                    order.set(f[0], own > 0L ? own : channel.getPkValue());
                }
            }
            if (order.get("customerid") == null) {
                order.set("customerid", channel.get("customer"));
            }
            if (order.get("settlecurrencyid") == null) {
                order.set("settlecurrencyid", channel.get("currency"));
            }
        }
        // An exchange rate of 0 counts as unset and is recalculated from the filled currencies,
        // the rate table and the bill date.
        if (order.getBigDecimal("exchangerate").signum() == 0) {
            order.set("exchangerate", calcExChangeRate(DynamicObjectUtils.getPkValue(order, "settlecurrencyid"),
                DynamicObjectUtils.getPkValue(order, "basecurrencyid"), DynamicObjectUtils.getPkValue(order, "exchangeratetable"),
                order.getDate("billdate")));
        }
        String relation = order.getString("supplyrelation");
        if (order.get("rebateaccounttype") == null && relation != null && !relation.isEmpty()) {
            // Supply relation "B" gives account type "B"; any other non-empty value gives "A".
            order.set("rebateaccounttype", "B".equals(relation) ? "B" : "A");
        }
        // The pay type is derived only when a supplier is set; the channel may be null.
        if (order.get("paytype") == null && order.get("supplierid") != null) {
            order.set("paytype", getPayType(order.getDynamicObject("supplierid"), channel));
        }
    }

    /** 给订单的所有（需取价的）商品行取价。 */
    public static void fetchTaxPrice(DynamicObject returnOrder, Map<String, Object[]> cache) {
        // Every row is passed in; rows that need no price are skipped inside.
        fetchTaxPrice(returnOrder, returnOrder.getDynamicObjectCollection(ENTRY), cache);
    }

    /**
     * 给行 rows 取价并写入含税单价、折扣方式、折扣、经营模式、销售属性、库存类型；启用合并取价（系统参数）时取价属性相同的行按
     * 基本数量之和取价。cache 按取价属性与数量缓存取价结果。
     */
    public static void fetchTaxPrice(DynamicObject returnOrder, Collection<DynamicObject> rows, Map<String, Object[]> cache) {
        // mergedQty totals the base quantity of every row in the bill that needs a price, not only
        // the rows passed in.
        Map<String, BigDecimal> mergedQty = new HashMap<>();
        if (SysParamsUtil.isMerGetPrice()) {
            for (DynamicObject row : returnOrder.getDynamicObjectCollection(ENTRY)) {
                if (isNeedFetchPrice(row)) {
                    // Example: two rows with the same item, unit and attributes and base
                    // quantities 4 and 6 are both priced for 10.
                    mergedQty.merge(priceKey(row), row.getBigDecimal("baseqty"), BigDecimal::add);
                }
            }
        }
        for (DynamicObject row : rows) {
            if (!isNeedFetchPrice(row)) {
                continue;
            }
            // Without merging, each row is priced by its own base quantity.
            BigDecimal qty = mergedQty.getOrDefault(priceKey(row), row.getBigDecimal("baseqty"));
            // The cache key adds the quantity with trailing zeros stripped, so 10 and 10.00 share
            // one entry. A caller can pass the same cache to several calls.
            Object[] fetched = cache.computeIfAbsent(priceKey(row) + "|" + qty.stripTrailingZeros().toPlainString(),
                k -> fetch(returnOrder, row, qty));
            // Rows with the same key reuse the rate of the first row fetched with it; the key
            // includes item and unit.
            applyPrice(returnOrder, row, (BigDecimal) fetched[0], (PriceFetchResult) fetched[1]);
        }
    }

    /** 行的取价：{基本单位到行单位的换算率, 取价结果（按基本单位）}；单位不能换算时换算率为 null，没有价格时结果为 null。 */
    public static Object[] fetchTaxPrice(DynamicObject returnOrder, DynamicObject itemRow) {
        // Uses the row's own base quantity, with no merging and no cache.
        return fetch(returnOrder, itemRow, itemRow.getBigDecimal("baseqty"));
    }

    /** 政策价（非 0 时），否则商品价。 */
    public static BigDecimal getPriceOfPriceFetchResult(PriceFetchResult result) {
        return result.getPolicyPrice().signum() != 0 ? result.getPolicyPrice() : result.getItemPrice();
    }

    /** 行是否要取价：有商品与单位，不是赠品，也不是由来源单据（如要货订单）带来的行（其价格沿用来源单据）。 */
    public static boolean isNeedFetchPrice(DynamicObject itemRow) {
        String src = itemRow.getString("srcbillentity");
        return itemRow.getDynamicObject("itemid") != null && itemRow.getDynamicObject("unit") != null
            && !itemRow.getBoolean("ispresent") && (src == null || src.isEmpty());
    }

    public static long getSettleOrgIdBySaleOrg(long saleOrgId) {
        return OrgUtil.getAccountOrg2Org(saleOrgId);
    }

    public static DynamicObject getAccountingsysBySettleOrg(long settleOrgId) {
        return SaleOrderBusinessHelper.getAccountingSysbase(settleOrgId);
    }

    /** 原币到目标币的汇率：币别相同为 1，汇率表中没有（或不为正）时为 1。 */
    public static BigDecimal calcExChangeRate(Long srcCurId, Long targetCurId, Long exRateTableId, Date date) {
        // Null ids become 0 and a null date becomes today before the rate is looked up.
        return CurrencyHelper.getExChangeRate(srcCurId == null ? 0L : srcCurId, targetCurId == null ? 0L : targetCurId,
            exRateTableId == null ? 0L : exRateTableId, date == null ? DateUtil.getNowDate() : date);
    }

    /** 单据类型参数的交易类型；没有时为 null。 */
    public static TradeType getTradeType(long billTypeId) {
        // The code is compared with each TradeType's toString(). An unknown code gives null, the
        // same as a missing parameter.
        String code = DynamicObjectUtils.getString(BillTypeParameterHelper.getBillTypeParameter(FORM, billTypeId), "tradetype");
        for (TradeType type : TradeType.values()) {
            if (type.toString().equals(code)) {
                return type;
            }
        }
        return null;
    }

    /** 单据类型参数的默认业务类型；没有时为 0。 */
    public static long getDefaultBizTypeId(long billTypeId) {
        DynamicObject param = BillTypeParameterHelper.getBillTypeParameter(FORM, billTypeId);
        return param == null ? 0L : param.getLong("businesstype");
    }

    /** 单据类型参数的客户归属；"B" 为渠道，其余（含没有参数）为企业。 */
    public static CustomerOwner getCustomerOwner(long billTypeId) {
        String owner = DynamicObjectUtils.getString(BillTypeParameterHelper.getBillTypeParameter(FORM, billTypeId), "customerowner");
        // The match against CHANNEL's name ignores case. Null or any other value gives ENTERPRISE.
        return CustomerOwner.CHANNEL.toString().equalsIgnoreCase(owner) ? CustomerOwner.CHANNEL : CustomerOwner.ENTERPRISE;
    }

    /** 单位由 oldUnit 改为 newUnit 时单价的系数：1 个新单位折合多少个旧单位。 */
    public static BigDecimal getUnitRateConversion(long materialId, long newUnitId, long oldUnitId) {
        // Argument order matters. Example: new unit box, old unit piece and 12 pieces per box give
        // 12, so a piece price of 2 becomes 24 per box.
        return UnitConvertHelper.getUnitRateConv(materialId, newUnitId, oldUnitId);
    }

    /** 渠道的默认客户业务员（ocdbd_customersaler，默认的优先）与其默认部门：{业务员, 部门（没有时 0）}；没有业务员时为 null。 */
    public static long[] getSalerAndDepartmentIdByReturnChannelAndSaleOrg(DynamicObject returnChannel, long saleOrgId) {
        if (returnChannel == null) {
            return null;
        }
        // Rows are sorted default first, so the default saler is taken when there is one,
        // otherwise some other saler of the channel.
        DynamicObjectCollection rows = QueryServiceHelper.query("ocdbd_customersaler", "saler",
            new QFilter("orderchannel", "=", returnChannel.getPkValue()).toArray(), "isdefault desc");
        long saler = rows.isEmpty() ? 0L : rows.get(0).getLong("saler");
        if (saler == 0L) {
            return null;
        }
        Object department = UserUtil.getDefaultAdminOrgID(saler);
        // A department that is not a Number gives 0.
        return new long[] {saler, department instanceof Number ? ((Number) department).longValue() : 0L};
    }

    /** 渠道的默认收货地址（已审核，默认的优先）；没有时为 null。 */
    public static DynamicObject getAddressByReturnChannel(long returnChannelId) {
        DynamicObjectCollection rows = QueryServiceHelper.query("ocdbd_channel_address", "id",
            new QFilter("orderchannel", "=", returnChannelId).and("status", "=", "C").toArray(), "isdefault desc");
        // Id 0 always gives null. Otherwise the first approved address, default first, is loaded
        // in full.
        return returnChannelId == 0L || rows.isEmpty() ? null : BusinessDataServiceHelper.loadSingle(rows.get(0).get("id"), "ocdbd_channel_address");
    }

    /** 渠道的第一个装车点；没有时为 0。 */
    public static long getVehicleIdByReturnChannel(long returnChannelId) {
        List<Long> ids = SaleOrderBusinessHelper.queryVehicle(returnChannelId).get(returnChannelId);
        // queryVehicle returns a map keyed by channel id; a missing key or an empty list gives 0.
        return ids == null || ids.isEmpty() ? 0L : ids.get(0);
    }

    /** 退库渠道的默认渠道仓库（默认的优先）；没有时为 0。 */
    public static long getOutWarehouseByOutChannel(long outChannelId) {
        DynamicObjectCollection rows = QueryServiceHelper.query("ocdbd_channel_warehouse", "id",
            new QFilter("ownerchannelid", "=", outChannelId).toArray(), "isdefault desc");
        // Id 0 gives 0. Otherwise the first warehouse, default first, is returned.
        return outChannelId == 0L || rows.isEmpty() ? 0L : rows.get(0).getLong("id");
    }

    /** 付款方式：供货方只能现款时为现款，否则为退货渠道的付款方式；默认（含没有供货方）为赊销。 */
    public static String getPayType(DynamicObject supplier, DynamicObject returnChannel) {
        // Without a supplier the channel is ignored and the result is charge sales. A cash-only
        // supplier wins over the channel, and a blank channel pay type also falls through to
        // charge sales.
        if (supplier != null) {
            if (supplier.getBoolean("onlycash")) {
                return PayTypeEnum.ONLY_CASH.getFlagStr();
            }
            String channelPayType = returnChannel == null ? null : returnChannel.getString("paytype");
            if (channelPayType != null && !channelPayType.isEmpty()) {
                return channelPayType;
            }
        }
        return PayTypeEnum.CHARGE_SALES.getFlagStr();
    }

    /** 销售组织是否按配送规则匹配库存组织与仓库（渠道部署参数 inventorymatch）。 */
    public static boolean getIsInventoryMatchBySaleOrg(long saleOrgId) {
        // Sale org 0 skips the query and gives false.
        DynamicObject deploy = saleOrgId == 0L ? null
            : QueryServiceHelper.queryOne("ocdbd_channeldeploy", "inventorymatch", new QFilter("saleorg", "=", saleOrgId).toArray());
        return deploy != null && deploy.getBoolean("inventorymatch");
    }

    /**
     * 配送规则（ocdbd_distributionrule，已启用，销售组织相同；渠道、地区、商品为空时不限）中条件最具体的一条的 {库存组织, 仓库}；
     * 没有时为 null。
     */
    public static long[] getStockOrgAndStockByMatchDistributionRule(long returnChannelId, long saleOrgId, long adminDivisionId, long itemId) {
        long[] best = null;
        int bestScore = -1;
        // Every enabled rule of the sale org is read and scored in memory.
        QFilter filter = new QFilter("saleorg", "=", saleOrgId).and("enable", "=", "1");
        for (DynamicObject rule : QueryServiceHelper.query("ocdbd_distributionrule", "channel,area,item,stockorg,warehouse", filter.toArray())) {
            long[] keys = {rule.getLong("channel"), parseLong(rule.getString("area")), rule.getLong("item")};
            long[] wanted = {returnChannelId, adminDivisionId, itemId};
            int score = 0;
            // Each non-empty rule key that equals the wanted value adds 1, an empty key adds
            // nothing, and a mismatch sets -1 and ends the loop. Example: rule {channel 5, area 0,
            // item 7} for channel 5 and item 7 scores 2 and beats a channel-only rule scoring 1.
            for (int i = 0; i < keys.length && score >= 0; i++) {
                score = keys[i] == 0L ? score : keys[i] == wanted[i] ? score + 1 : -1;
            }
            // Strict > keeps the first rule among equal scores. A rule with every key empty scores
            // 0 and still qualifies.
            if (score > bestScore) {
                bestScore = score;
                // A warehouse of 0 is returned as is, and the caller turns it into an empty
                // stockid.
                best = new long[] {rule.getLong("stockorg"), rule.getLong("warehouse")};
            }
        }
        return best;
    }

    /** 新单默认的收款抵扣行：已启用的收款抵扣类型（主键、资金账户 moneyaccountid、共享抵扣 isshareoffset）。 */
    public static DynamicObject[] queryReceiptOffSetForReuturnOrder() {
        // Every enabled type is loaded, with no other filter.
        return BusinessDataServiceHelper.load("ocdbd_receiptoffset", "id,moneyaccountid,isshareoffset", new QFilter("enable", "=", "1").toArray());
    }

    /** 商品行的单独折扣 recdiscount = 该行收款折扣明细按退货基本数量分摊的金额之和（没有明细的行为 0）。 */
    public static void calRecDiscountByRecDiscountEntry(DynamicObject returnOrder) {
        // Each share is rounded to the amount precision of the settlement currency.
        int precision = CurrencyHelper.getCurrencyAmountPrecision(returnOrder.getDynamicObject("settlecurrencyid"));
        for (DynamicObject item : returnOrder.getDynamicObjectCollection(ENTRY)) {
            BigDecimal sum = BigDecimal.ZERO;
            for (DynamicObject d : returnOrder.getDynamicObjectCollection("recdiscountentry")) {
                // Discount rows link to item rows by d_itementryid. Every item row is rewritten,
                // with 0 when no discount row links to it.
                if (d.getLong("d_itementryid") == item.getLong("id")) {
                    sum = sum.add(share(d, item, precision));
                }
            }
            item.set("recdiscount", sum);
        }
    }

    /** 有收款折扣明细的收款对冲行：本次抵扣 usedamount = 其明细按退货基本数量分摊的金额之和。 */
    public static void calRecEntryUsedAmountByRecDiscountEntry(DynamicObject returnOrder) {
        int precision = CurrencyHelper.getCurrencyAmountPrecision(returnOrder.getDynamicObject("settlecurrencyid"));
        // Item rows are indexed by id so each discount row can find its returned base quantity.
        Map<Long, DynamicObject> items = new HashMap<>();
        for (DynamicObject item : returnOrder.getDynamicObjectCollection(ENTRY)) {
            items.put(item.getLong("id"), item);
        }
        for (DynamicObject rec : returnOrder.getDynamicObjectCollection("recentryentity")) {
            // sum stays null for receipt rows with no discount rows, so their usedamount is kept.
            // A discount row whose item row is gone adds 0.
            BigDecimal sum = null;
            for (DynamicObject d : returnOrder.getDynamicObjectCollection("recdiscountentry")) {
                if (d.getLong("d_recentryid") == rec.getLong("id")) {
                    DynamicObject item = items.get(d.getLong("d_itementryid"));
                    sum = (sum == null ? BigDecimal.ZERO : sum).add(item == null ? BigDecimal.ZERO : share(d, item, precision));
                }
            }
            if (sum != null) {
                rec.set("usedamount", sum);
            }
        }
    }

    // The part of a discount row that the item row's base quantity returns (all of it at or above the source quantity).
    private static BigDecimal share(DynamicObject d, DynamicObject item, int precision) {
        BigDecimal srcQty = d.getBigDecimal("d_srcqty");
        BigDecimal qty = item.getBigDecimal("baseqty");
        BigDecimal amount = d.getBigDecimal("d_amount");
        // Example: d_amount 30, d_srcqty 10 and a returned base quantity of 4 give 30 × 4 / 10 =
        // 12.00. A quantity of 10 or more returns all 30, and so does a source quantity of 0 or
        // less.
        return srcQty.signum() <= 0 || qty.compareTo(srcQty) >= 0 ? amount
            : amount.multiply(qty).divide(srcQty, precision, RoundingMode.HALF_UP);
    }

    /**
     * Prices one row in its base unit for the given quantity. A zero conversion rate is returned
     * as null so that applyPrice clears the price.
     */
    private static Object[] fetch(DynamicObject order, DynamicObject row, BigDecimal baseQty) {
        long material = DynamicObjectUtils.getPkValue(row, "materialid");
        long baseUnit = DynamicObjectUtils.getPkValue(row, "baseunit");
        // rate is base units per row unit, for example 12 when the row unit is a box of 12 base
        // pieces.
        BigDecimal rate = UnitConvertHelper.getUnitRateConv(material, DynamicObjectUtils.getPkValue(row, "unit"), baseUnit);
        PriceFetchParam param = new PriceFetchParam();
        param.setItemId(DynamicObjectUtils.getPkValue(row, "itemid"));
        param.setUnitId(baseUnit);
        param.setQty(baseQty);
        param.setSaleorgId(DynamicObjectUtils.getPkValue(order, "saleorg"));
        long priceChannel = DynamicObjectUtils.getPkValue(order, "pricechannelid");
        // The price channel is used when set, otherwise the return channel.
        param.setCustomerId(priceChannel != 0L ? priceChannel : DynamicObjectUtils.getPkValue(order, "returnchannel"));
        ChannelSupplyRelation relation = ChannelSupplyRelation.parse(order.getString("supplyrelation"));
        param.setChannelSupplyRelation(relation == null ? ChannelSupplyRelation.SUPPLY_ORG : relation);
        param.setOwnerId(DynamicObjectUtils.getPkValue(order, "salechannel"));
        param.setCurrencyId(DynamicObjectUtils.getPkValue(order, "settlecurrencyid"));
        param.setOrderDate(order.getDate("billdate"));
        PriceFetchResult result = PriceServiceUtil.getItemPrice(param);
        // A result where both the policy price and the item price are 0 is returned as no price.
        boolean found = result.getPolicyPrice().signum() != 0 || result.getItemPrice().signum() != 0;
        return new Object[] {rate.signum() == 0 ? null : rate, found ? result : null};
    }

    // The fetched base-unit price and discount written to the row in its unit (no price: cleared).
    private static void applyPrice(DynamicObject order, DynamicObject row, BigDecimal rate, PriceFetchResult result) {
        // Without a rate or a price, taxprice is set to 0 and the discount and price-derived
        // fields are cleared, so nothing from an earlier fetch remains.
        if (rate == null || result == null) {
            row.set("taxprice", BigDecimal.ZERO);
            row.set("discounttype", DiscountTypeEnum.NULL.getValue());
            for (String f : new String[] {"discount", "operationmodeid", "saleattrid", "stocktype"}) {
                row.set(f, null);
            }
            return;
        }
        // The base-unit price × rate gives the row-unit price, for example 1.50 × 12 = 18.00.
        BigDecimal price = getPriceOfPriceFetchResult(result).multiply(rate);
        // Rounding happens only when converting, so at rate 1 the service's own scale is kept. A
        // missing currency rounds to 10 decimals.
        if (BigDecimal.ONE.compareTo(rate) != 0) {
            DynamicObject currency = order.getDynamicObject("settlecurrencyid");
            price = price.setScale(currency == null ? 10 : currency.getInt("priceprecision"), RoundingMode.HALF_UP);
        }
        row.set("taxprice", price);
        String type = result.getDiscountType();
        boolean known = DiscountTypeEnum.DISRATE.getValue().equals(type) || DiscountTypeEnum.UNITDIS.getValue().equals(type);
        row.set("discounttype", known ? type : DiscountTypeEnum.NULL.getValue());
        // A rate discount is kept as a percentage, while a per-unit discount is scaled by rate
        // like the price. Unknown types store NULL with no discount.
        row.set("discount", !known || result.getDiscount() == null ? null
            : DiscountTypeEnum.UNITDIS.getValue().equals(type) ? result.getDiscount().multiply(rate) : result.getDiscount());
        Object[][] defaults = {{"operationmodeid", result.getBusinessType()}, {"saleattrid", result.getItemSaleAttr()},
            {"stocktype", result.getStoreTypeId()}};
        for (Object[] d : defaults) {
            // The service's operation mode, sale attribute and stock type fill only empty row
            // fields, and only when positive.
            if ((Long) d[1] > 0L && row.get((String) d[0]) == null) {
                row.set((String) d[0], d[1]);
            }
        }
    }

    // The attributes rows are priced by.
    private static String priceKey(DynamicObject row) {
        StringBuilder key = new StringBuilder();
        // The key joins the six ids with '_', so rows equal in all six share one merged quantity
        // and one cache entry.
        for (String f : new String[] {"itemid", "unit", "auxptyid", "stocktype", "operationmodeid", "saleattrid"}) {
            key.append(DynamicObjectUtils.getPkValue(row, f)).append('_');
        }
        return key.toString();
    }

    private static long parseLong(String text) {
        try {
            // Blank and non-numeric text both give 0, which callers treat as no value.
            return text == null || text.trim().isEmpty() ? 0L : Long.parseLong(text.trim());
        } catch (NumberFormatException e) {
            return 0L;
        }
    }
}
