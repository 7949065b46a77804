/*
 * Helpers for sales orders. They read channel, org, rebate, promotion and stock data, and several
 * write into the order's item rows (itementry) and their delivery plan sub-rows (subentryentity).
 * Most methods are independent lookups. In the stock path, inventoryMatchByEntry rebuilds one
 * row's plan rows through addPlan, which fills each new row with setDeliverPlanEntry. In the
 * filling path, autoLoadSaleOrderData completes a raw item row with fillRowFromItem, then converts
 * quantities, fetches prices and calculates amounts. Row order matters there: a combination
 * parent's price is remembered only once its own row has been priced. Many methods treat a zero id
 * as "none" and return 0, null or an empty result.
 */
package kd.occ.ocbase.business.helper.saleorder;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import com.alibaba.fastjson.JSON;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IPageCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.occ.ocbase.business.billalgorithm.SaleOrderFetchTaxPriceForm;
import kd.occ.ocbase.business.helper.UnitConvertHelper;
import kd.occ.ocbase.business.helper.changemodel.CurrencyHelper;
import kd.occ.ocbase.common.enums.PromotionDiscounTypeEnum;
import kd.occ.ocbase.common.enums.item.ItemSaleControlTypeEnum;
import kd.occ.ocbase.common.enums.ococic.InventoryMatchStatusEnum;
import kd.occ.ocbase.common.pojo.ItemSaleControlVO;
import kd.occ.ocbase.common.pojo.ocic.InventoryMatchResultVO;
import kd.occ.ocbase.common.util.DynamicObjectUtils;
import kd.occ.ocbase.common.util.F7Utils;
import kd.occ.ocbase.common.util.SysParamsUtil;
import kd.occ.ocbsoc.business.algorithm.SaleOrderAlgorithmForForm;

/**
 * 销售订单业务逻辑：渠道的装车点（ocdbd_vehicle）、收货地址（ocdbd_channel_address）、渠道仓库
 * （ocdbd_channel_warehouse）、销售组织信息（渠道分录 saleorgentry）；收款抵扣类型（ocdbd_receiptoffset）、
 * 默认订单行类型（ocdbd_orderlinetype.isdefault）、结算组织的会计核算体系与汇率、部门所属区域、可销范围校验、
 * 返利账户余额（occba_rebateaccount）、促销计划抵扣额与折扣取舍，以及按库存匹配生成交货计划。
 * <p>
 * 库存匹配 —— plain version：销售组织的发货库存组织为 OrgUnitServiceHelper.getAllToOrg("03", "05", 销售组织)
 * （没有时为“无库存共享规则”），库存为这些组织的即时库存行（im_inv_realbalance：org、warehouse、material、
 * invtype、baseqty 即时库存、avbbaseqty 可销量）。按仓库可销量从大到小分配批准基本数量，每个仓库一行交货计划，
 * 不足部分留在第一个库存组织的不指定仓库的行上。不含库存共享规则的优先级、预留等完整引擎的内容。
 */
public class SaleOrderBusinessHelper {
    private static final String ENTRY = "itementry";
    private static final String PLAN = "subentryentity";
    /**
     * Distribution mode id written into each plan row that addPlan creates.
     */
    private static final long DISTRIBUTION_MODE = 926596971228197888L;

    /** 渠道的装车点：渠道 id → 已启用的装车点 id（按存储顺序）。 */
    public static Map<Long, List<Long>> queryVehicle(long channelId) {
        // The filter fixes a single channel, so the map has at most one key; with no enabled
        // vehicle it is empty rather than holding an empty list.
        Map<Long, List<Long>> map = new HashMap<>();
        QFilter filter = new QFilter("channel", "=", channelId).and("enable", "=", "1");
        for (DynamicObject row : QueryServiceHelper.query("ocdbd_vehicle", "id,channel", filter.toArray())) {
            map.computeIfAbsent(row.getLong("channel"), k -> new ArrayList<>()).add(row.getLong("id"));
        }
        return map;
    }

    /** 给定商品行（组合父件）的子件行 id。 */
    public static List<Long> getCombineSubEntryIdList(DynamicObject bill, List<Long> entryIds) {
        List<Long> ids = new ArrayList<>();
        for (DynamicObject row : bill.getDynamicObjectCollection(ENTRY)) {
            // Rows with combineparentid 0 are top-level and are skipped. Only direct children of
            // the given ids are collected; a grandchild is included only if its own parent id is
            // also in entryIds.
            if (row.getLong("combineparentid") > 0L && entryIds.contains(row.getLong("combineparentid"))) {
                ids.add(row.getLong("id"));
            }
        }
        return ids;
    }

    /** 新订单默认的收款抵扣类型：已启用的收款抵扣类型（id、moneyaccountid、moneyaccountid.issupportitem）。 */
    public static DynamicObjectCollection getReceiptOffsetDynObjColl() {
        return QueryServiceHelper.query("ocdbd_receiptoffset", "id,moneyaccountid,moneyaccountid.issupportitem",
            new QFilter("enable", "=", "1").toArray());
    }

    /** 收货渠道的默认 ERP 渠道仓库（设置了 ERP 库存组织与仓库的渠道仓库，默认的优先）；没有时为 0。 */
    public static long getDefaultErpChanelWarehouse(long receiveChannelId) {
        // Both ERP fields must be greater than 0, so warehouses without an ERP stock org or
        // warehouse never qualify. Sorting by isdefault descending puts a default warehouse first.
        QFilter filter = new QFilter("ownerchannelid", "=", receiveChannelId).and("erpstockorgid", ">", 0).and("erpwarehouseid", ">", 0);
        DynamicObjectCollection rows = QueryServiceHelper.query("ocdbd_channel_warehouse", "id", filter.toArray(), "isdefault desc");
        // A zero channel id gives 0 whatever the query returned.
        return receiveChannelId == 0L || rows.isEmpty() ? 0L : rows.get(0).getLong("id");
    }

    /** 部门所属区域：部门最近的上级组织中组织形态为区域（系统参数 orgpatternid）的组织；没有时为 0。 */
    public static long getRegionidByDepartment(long departmentId) {
        if (departmentId == 0L) {
            return 0L;
        }
        Object pattern = SysParamsUtil.getOrgPatternId();
        // Superior orgs are checked in the order OrgUnitServiceHelper returns them, each with one
        // exists query, and the first whose orgpattern equals the parameter wins.
        for (Long orgId : OrgUnitServiceHelper.getAllSuperiorOrgs("01", departmentId)) {
            if (QueryServiceHelper.exists("bos_org", new QFilter("id", "=", orgId).and("orgpattern", "=", pattern).toArray())) {
                return orgId;
            }
        }
        return 0L;
    }

    /** 分销渠道的默认仓库写入各商品行的交货计划行（发货库存组织、发货仓库）。 */
    public static void setWarhouseByDistributionChalId(DynamicObjectCollection itemEntries, long distChannelId) {
        // If the channel has no warehouse at all, the rows stay unchanged. Otherwise every plan
        // row of every item gets the same stock org and warehouse, overwriting earlier values.
        DynamicObject warehouse = getDefaultChannelWarehouse(distChannelId);
        if (warehouse == null) {
            return;
        }
        for (DynamicObject item : itemEntries) {
            for (DynamicObject plan : item.getDynamicObjectCollection(PLAN)) {
                plan.set("sub_stockorgid", warehouse.get("erpstockorgid"));
                plan.set("sub_warehouseid", warehouse.get("erpwarehouseid"));
            }
        }
    }

    /** 结算组织的会计核算体系（查询行：exratetable、basecurrrency 为 id）；没有时为 null。 */
    public static DynamicObject getAccountingSysbase(long settleOrgId) {
        // Unlike CurrencyHelper, the settle org is used directly as baseacctorg, with no lookup of
        // an accounting org.
        return settleOrgId == 0L ? null
            : QueryServiceHelper.queryOne("bd_accountingsys_base", "id,exratetable,basecurrrency", new QFilter("baseacctorg", "=", settleOrgId).toArray());
    }

    /** 原币到本位币的汇率（同 CurrencyHelper.getExChangeRate）。 */
    public static BigDecimal getExchangeRate(long srcCurId, long baseCurId, long exRateTableId, Date date) {
        return CurrencyHelper.getExChangeRate(srcCurId, baseCurId, exRateTableId, date);
    }

    /** 渠道的默认仓库（默认的优先；erpstockorgid、erpwarehouseid）；没有时为 null。 */
    public static DynamicObject getDefaultChannelWarehouse(long distChannelId) {
        DynamicObject first = null;
        // The loaded rows are scanned once: the first one marked isdefault returns at once, and
        // otherwise the first row in load order is kept as the fallback.
        for (DynamicObject w : BusinessDataServiceHelper.load("ocdbd_channel_warehouse", "id,erpstockorgid,erpwarehouseid,isdefault",
            new QFilter("ownerchannelid", "=", distChannelId).toArray())) {
            if (w.getBoolean("isdefault")) {
                return w;
            }
            first = first == null ? w : first;
        }
        return first;
    }

    /** 由商品行填写交货计划行：商品、销售属性、单位、期望到货日期，并按计划数量重算基本与辅助数量。 */
    public static void setDeliverPlanEntry(DynamicObject planRow, DynamicObject itemRow) {
        planRow.set("sub_itemid", itemRow.get("itemid"));
        planRow.set("sub_saleattrid", itemRow.get("saleattrid"));
        planRow.set("sub_unitid", itemRow.get("unit"));
        planRow.set("sub_baseunitid", itemRow.get("baseunit"));
        planRow.set("sub_assistunitid", itemRow.get("assistunitid"));
        planRow.set("sub_requestdate", itemRow.get("entryrequestdate"));
        long material = DynamicObjectUtils.getPkValue(itemRow, "materialid");
        long unit = DynamicObjectUtils.getPkValue(itemRow, "unit");
        // sub_qty must already be set on the plan row, because both the base and the assistant
        // quantity are converted from it using the item row's material and order unit.
        BigDecimal qty = planRow.getBigDecimal("sub_qty");
        planRow.set("sub_baseqty", UnitConvertHelper.calculateDestQty(qty, material, unit, DynamicObjectUtils.getPkValue(itemRow, "baseunit")));
        long assist = DynamicObjectUtils.getPkValue(itemRow, "assistunitid");
        // With no assistant unit the assistant quantity is 0 and no conversion is attempted.
        planRow.set("sub_assistqty", assist == 0L ? BigDecimal.ZERO : UnitConvertHelper.calculateDestQty(qty, material, unit, assist));
    }

    /**
     * 商品行的库存匹配：重建其交货计划行，返回可销量与即时库存是否充足；没有发货库存组织时两者都为
     * NO_DISTRIBUTIONRULE（计划行清空）。商品或批准数量为空时为 null。
     */
    public static InventoryMatchResultVO inventoryMatchByEntry(DynamicObject bill, DynamicObject itemRow, boolean isImport) {
        long material = DynamicObjectUtils.getPkValue(itemRow, "materialid");
        long unit = DynamicObjectUtils.getPkValue(itemRow, "unit");
        long baseUnit = DynamicObjectUtils.getPkValue(itemRow, "baseunit");
        // A zero approved base quantity is recomputed from approveqty, so a row that only holds an
        // order-unit quantity can still be matched.
        BigDecimal need = itemRow.getBigDecimal("approvebaseqty");
        if (need.signum() == 0) {
            need = UnitConvertHelper.calculateDestQty(itemRow.getBigDecimal("approveqty"), material, unit, baseUnit);
        }
        // The method returns before the plan rows are touched, so a row with no material or no
        // positive need keeps its existing plans.
        if (material == 0L || need.signum() <= 0) {
            return null;
        }
        DynamicObjectCollection plans = itemRow.getDynamicObjectCollection(PLAN);
        // Existing plan rows are cleared before the org lookup, so both the NO_DISTRIBUTIONRULE
        // return and the allocation below start from an empty plan list.
        plans.clear();
        long saleOrgId = DynamicObjectUtils.getPkValue(bill, "saleorgid");
        // A zero sales org counts as having no shipping stock orgs.
        List<Long> stockOrgs = saleOrgId == 0L ? new ArrayList<>() : OrgUnitServiceHelper.getAllToOrg("03", "05", saleOrgId);
        if (stockOrgs.isEmpty()) {
            return new InventoryMatchResultVO(InventoryMatchStatusEnum.NO_DISTRIBUTIONRULE, InventoryMatchStatusEnum.NO_DISTRIBUTIONRULE);
        }
        QFilter filter = new QFilter("org", "in", stockOrgs).and("material", "=", material);
        long invType = DynamicObjectUtils.getPkValue(itemRow, "stocktype");
        // The inventory-type filter is added only when the row has a stock type; otherwise
        // balances of every type count.
        if (invType != 0L) {
            filter.and("invtype", "=", invType);
        }
        // warehouse -> {org, real base qty, sellable base qty}
        Map<Long, Object[]> stock = new LinkedHashMap<>();
        // Rows arrive sorted by sellable quantity, largest first, and the LinkedHashMap keeps the
        // order in which warehouses are first seen. Warehouses are therefore ranked by their
        // largest single balance row, not by their summed quantity. The org kept for a warehouse
        // is the one on the first row seen for it.
        for (DynamicObject row : QueryServiceHelper.query("im_inv_realbalance", "org,warehouse,baseqty,avbbaseqty", filter.toArray(), "avbbaseqty desc")) {
            Object[] s = stock.computeIfAbsent(row.getLong("warehouse"), k -> new Object[] {row.getLong("org"), BigDecimal.ZERO, BigDecimal.ZERO});
            s[1] = ((BigDecimal) s[1]).add(row.getBigDecimal("baseqty"));
            s[2] = ((BigDecimal) s[2]).add(row.getBigDecimal("avbbaseqty"));
        }
        BigDecimal real = BigDecimal.ZERO;
        BigDecimal left = need;
        // Example: need 10; warehouse A has sellable 6 and real 8; warehouse B has sellable 3 and
        // real 3. The plans are A 6 and B 3, leaving 1 on a warehouse-less row. The sellable
        // status is NO_ENOUGH, and real stock of 11 is at least 10, so the real status is ENOUGH.
        for (Map.Entry<Long, Object[]> e : stock.entrySet()) {
            real = real.add((BigDecimal) e.getValue()[1]);
            // Once left reaches 0, later warehouses add no plan but still add their real quantity
            // to real. A warehouse with zero or negative sellable stock gets no plan.
            BigDecimal take = ((BigDecimal) e.getValue()[2]).min(left);
            if (take.signum() > 0) {
                addPlan(plans, itemRow, (Long) e.getValue()[0], e.getKey(), take);
                left = left.subtract(take);
            }
        }
        if (left.signum() > 0) {
            // The shortfall goes to the first org in the list returned by getAllToOrg, with
            // warehouse id 0.
            addPlan(plans, itemRow, stockOrgs.get(0), 0L, left);
        }
        // The first status compares sellable allocation against the need, and the second compares
        // total real stock against it.
        return new InventoryMatchResultVO(left.signum() > 0 ? InventoryMatchStatusEnum.NO_ENOUGH : InventoryMatchStatusEnum.ENOUGH,
            real.compareTo(need) < 0 ? InventoryMatchStatusEnum.NO_ENOUGH : InventoryMatchStatusEnum.ENOUGH);
    }

    /**
     * 返利账户可用余额：occba_rebateaccount 中结算币别、资金账户相同，且（有销售渠道时）不分组织与客户、收款渠道为
     * 销售渠道，（否则）组织、客户、渠道相同的账户的余额之和。
     */
    public static BigDecimal getAvailableBalanceAmount(long settleOrgId, long customerId, long channelId, long saleChannelId,
        long currencyId, long accountTypeId) {
        // Without an account type no query runs and the balance is 0.
        if (accountTypeId == 0L) {
            return BigDecimal.ZERO;
        }
        QFilter filter = new QFilter("channel", "=", channelId).and("accounttype", "=", accountTypeId).and("setcurrency", "=", currencyId);
        // With a sale channel, only accounts with org and customer 0 whose receive channel is that
        // sale channel match. Otherwise org and customer must equal the settle org and the
        // customer. Channel, account type and currency apply in both cases.
        if (saleChannelId > 0L) {
            filter.and("org", "=", 0L).and("customer", "=", 0L).and("receivechannel", "=", saleChannelId);
        } else {
            filter.and("org", "=", settleOrgId).and("customer", "=", customerId);
        }
        BigDecimal sum = BigDecimal.ZERO;
        for (DynamicObject row : QueryServiceHelper.query("occba_rebateaccount", "balance", filter.toArray())) {
            sum = sum.add(row.getBigDecimal("balance"));
        }
        // With no matching account the sum stays 0.
        return sum;
    }

    /** 促销分录的计划抵扣额：订单分录 id → 计划抵扣额之和。 */
    public static Map<Long, BigDecimal> getPlaneDeductAmountMap(DynamicObjectCollection promotionEntries) {
        Map<Long, BigDecimal> map = new HashMap<>();
        for (DynamicObject row : promotionEntries) {
            // Promotion rows for the same order entry are added together; for example, 5 and 3 on
            // entry 7 give 7 → 8.
            map.merge(row.getLong("orderentryid"), row.getBigDecimal("planedeductamount"), BigDecimal::add);
        }
        return map;
    }

    /**
     * 促销优惠与价格折扣的取舍：{是否计促销优惠, 是否保留价格折扣}。客户/公司促销折扣方式下取优惠更大的一方
     * （相等时保留价格折扣），其他方式两者都计。
     */
    public static boolean[] getDiscountType(String promotionType, BigDecimal priceDiscount, BigDecimal plannedDeduct) {
        if (PromotionDiscounTypeEnum.CUSOMTER_PROMOTIONDISCOUNT.getValue().equals(promotionType)
            || PromotionDiscounTypeEnum.COMPANY_PROMOTIONDISCOUNT.getValue().equals(promotionType)) {
            // Example: a deduction of 20 against a discount of 15 gives {true, false}, and 15
            // against 15 gives {false, true}. Any other type, including null, falls through to
            // {true, true}.
            boolean promotion = plannedDeduct.compareTo(priceDiscount) > 0;
            return new boolean[] {promotion, !promotion};
        }
        return new boolean[] {true, true};
    }

    /** 渠道在销售组织下的业务员与销售部门（渠道分录 saleorgentry 的行：saler、department）。 */
    public static List<DynamicObject> getChannelSaleOrgInfoList(DynamicObject channel, long saleOrgId) {
        List<DynamicObject> list = new ArrayList<>();
        // The channel is reloaded by its primary key, so saleorgentry is read from stored data
        // rather than from the passed object. A null or missing channel gives an empty list.
        DynamicObject stored = channel == null ? null : BusinessDataServiceHelper.loadSingle(channel.getPkValue(), "ocdbd_channel");
        if (stored != null) {
            for (DynamicObject row : stored.getDynamicObjectCollection("saleorgentry")) {
                if (DynamicObjectUtils.getPkValue(row, "saleorg") == saleOrgId) {
                    list.add(row);
                }
            }
        }
        return list;
    }

    /** 默认订单行类型：标为默认的订单行类型；没有时为 0。 */
    public static long getDefaultOrderlinetypeId(DynamicObject bill) {
        DynamicObject row = QueryServiceHelper.queryOne("ocdbd_orderlinetype", "id", new QFilter("isdefault", "=", true).toArray());
        return row == null ? 0L : row.getLong("id");
    }

    /**
     * 渠道的默认收货地址（已审核，默认的优先）：id、contactname、telephone、address、address2；没有时为 null。
     * 结果按渠道缓存在页面缓存中。
     */
    public static Map<Object, Object> getDefaultChannelAddress(long channelId, IPageCache cache) {
        String key = "defaultchanneladdress_" + channelId;
        String cached = cache == null ? null : cache.get(key);
        if (cached != null) {
            // An empty cached string records that no address was found, so later calls return null
            // without querying again. A non-empty one is parsed into a new HashMap that callers
            // can change without touching the cache.
            return cached.isEmpty() ? null : new HashMap<Object, Object>(JSON.parseObject(cached));
        }
        Map<Object, Object> map = null;
        if (channelId != 0L) {
            DynamicObjectCollection rows = QueryServiceHelper.query("ocdbd_channel_address", "id,contactname,telephone,address,address2",
                new QFilter("orderchannel", "=", channelId).and("status", "=", "C").toArray(), "isdefault desc");
            if (!rows.isEmpty()) {
                map = new HashMap<>();
                for (String f : new String[] {"id", "contactname", "telephone", "address", "address2"}) {
                    map.put(f, rows.get(0).get(f));
                }
            }
        }
        if (cache != null) {
            // Both results are cached, with "" standing for "none", so each channel is queried at
            // most once per page cache.
            cache.put(key, map == null ? "" : JSON.toJSONString(map));
        }
        return map;
    }

    /** 订单中不在可销范围内的商品：商品 id → 提示。 */
    public static Map<Long, String> verifySaleControlItemIdBySaleOrder(DynamicObject bill) {
        Map<Long, String> map = new LinkedHashMap<>();
        long saleChannelId = DynamicObjectUtils.getPkValue(bill, "salechannelid");
        // Control is by sale channel when the order has one, otherwise by sales org. The last flag
        // is set when the item status control parameter contains "2".
        ItemSaleControlVO vo = new ItemSaleControlVO(DynamicObjectUtils.getPkValue(bill, "saleorgid"), saleChannelId,
            DynamicObjectUtils.getPkValue(bill, "orderchannelid"),
            saleChannelId > 0L ? ItemSaleControlTypeEnum.BYSALECHANNEL : ItemSaleControlTypeEnum.BYSALEORG,
            SysParamsUtil.getItemStatusControl().contains("2"));
        // The primary keys of all items the F7 filter allows are fetched once into a set, so each
        // row check is a set lookup instead of a query.
        Set<Object> saleable = new HashSet<>(QueryServiceHelper.queryPrimaryKeys("ocdbd_iteminfo",
            F7Utils.getItemF7Filter(vo, 0, null).toArray(new QFilter[0]), null, -1));
        for (DynamicObject row : bill.getDynamicObjectCollection(ENTRY)) {
            DynamicObject item = row.getDynamicObject("itemid");
            // An item outside the set is reported once even if several rows carry it. The
            // LinkedHashMap keeps the order of first appearance, and the message shows the item
            // name.
            if (item != null && !saleable.contains(item.getPkValue())) {
                map.put((Long) item.getPkValue(), String.format(ResManager.loadKDString("商品“%s”不在可销售范围内。",
                    "SaleOrderBusinessHelper_0", "occ-ocbase-business"), item.getString("name")));
            }
        }
        return map;
    }

    /**
     * 补全载入的订单商品行（如商城下单载入的行只有商品、单位、数量）：物料与单位取自商品，税率取自物料，订单行类型
     * （渠道供货为子供行类型，否则默认行类型），收货/开票/付款渠道取自订货渠道，期望到货日期取表头（均只补空值），需求数量默认为
     * 批准数量，并换算基本与辅助数量；isFetchPrice 时按取价规则取价（组合子件分得父件价格），isCalculate 时计算金额与
     * 应收合计。
     */
    public static void autoLoadSaleOrderData(DynamicObject bill, boolean isFetchPrice, boolean isCalculate) {
        DynamicObject channel = bill.getDynamicObject("orderchannelid");
        // The settle currency's price precision, or 2 without a currency, is used only when
        // splitting a parent price among sub-items.
        int pricePrec = CurrencyHelper.getCurrencyPricePrecision(bill.getDynamicObject("settlecurrencyid"));
        // istax decides whether fetched prices are written to taxprice or to price.
        String priceKey = bill.getBoolean("istax") ? "taxprice" : "price";
        Map<Long, BigDecimal> parentPrices = new HashMap<>();
        BigDecimal receivable = BigDecimal.ZERO;
        for (DynamicObject row : bill.getDynamicObjectCollection(ENTRY)) {
            DynamicObject item = row.getDynamicObject("itemid");
            // Rows without an item are skipped completely: no filling, no pricing and no share of
            // the receivable total.
            if (item == null) {
                continue;
            }
            fillRowFromItem(row);
            DynamicObject material = row.getDynamicObject("materialid");
            if (row.get("orderlinetypeid") == null) {
                // Supply relation "B" uses a fixed order line type id. Otherwise the default type
                // is looked up, one query for each row that lacks a type.
                row.set("orderlinetypeid", "B".equals(bill.getString("supplyrelation")) ? 1275450144497713152L : getDefaultOrderlinetypeId(bill));
            }
            if (row.get("entryreceivechannelid") == null) {
                long receive = DynamicObjectUtils.getPkValue(channel, "orderchannel");
                // The receive channel is the order channel's orderchannel when that is set,
                // otherwise the order channel itself.
                row.set("entryreceivechannelid", receive > 0L ? receive : DynamicObjectUtils.getPkValue(channel));
            }
            for (String[] f : new String[][] {{"invoicechannelid", "balancechannel"}, {"paychannelid", "paychannel"}}) {
                if (row.get(f[0]) == null) {
                    // The invoice and pay channels come from the order channel's balancechannel
                    // and paychannel, and only empty fields are set.
                    row.set(f[0], DynamicObjectUtils.getObjectLong(channel, f[1]));
                }
            }
            if (row.get("entryrequestdate") == null) {
                row.set("entryrequestdate", bill.get("requestdate"));
            }
            // The requirement quantity is copied from the approved quantity only when it is zero.
            if (row.getBigDecimal("reqqty").signum() == 0) {
                row.set("reqqty", row.getBigDecimal("approveqty"));
            }
            long mat = DynamicObjectUtils.getPkValue(material);
            long unit = DynamicObjectUtils.getPkValue(row, "unit");
            long assist = DynamicObjectUtils.getPkValue(row, "assistunitid");
            // The approved and requirement quantities are each converted to base and assistant
            // units, overwriting any base or assistant values already on the row.
            for (String[] q : new String[][] {{"approveqty", "approvebaseqty", "approveassistqty"}, {"reqqty", "reqbaseqty", "assistreqqty"}}) {
                row.set(q[1], UnitConvertHelper.calculateDestQty(row.getBigDecimal(q[0]), mat, unit, DynamicObjectUtils.getPkValue(row, "baseunit")));
                row.set(q[2], assist == 0L ? BigDecimal.ZERO : UnitConvertHelper.calculateDestQty(row.getBigDecimal(q[0]), mat, unit, assist));
            }
            // Rows marked ispresent keep their price.
            if (isFetchPrice && !row.getBoolean("ispresent")) {
                // A sub-item gets a share only if its parent row was priced earlier in this loop.
                // A sub-item whose parent comes later, or was not priced, is left unpriced,
                // because rows with combineparentid above 0 never fetch.
                BigDecimal share = parentPrices.containsKey(row.getLong("combineparentid"))
                    ? SaleOrderFetchTaxPriceForm.subItemPrice(parentPrices.get(row.getLong("combineparentid")), row, pricePrec) : null;
                if (share != null) {
                    row.set(priceKey, share);
                } else if (row.getLong("combineparentid") <= 0L) {
                    // The fetch returns price, standard price, lowest price and an optional
                    // discount. The discount fields are written only when a discount comes back,
                    // so an existing discount otherwise stays.
                    BigDecimal[] p = SaleOrderFetchTaxPriceForm.fetch(bill, row, row.getBigDecimal("approveqty"));
                    row.set(priceKey, p[0]);
                    row.set("standardprice", p[1]);
                    row.set("lowestprice", p[2]);
                    if (p[3] != null) {
                        row.set("pricediscount", p[3]);
                        row.set("oldpricediscount", p[3]);
                    }
                    // Every priced top-level row records its price under its own id, so that
                    // sub-item rows after it can draw their share.
                    parentPrices.put(row.getLong("id"), p[0]);
                }
            }
            if (isCalculate) {
                SaleOrderAlgorithmForForm.calAmount(bill, row);
                // Parent rows are still calculated, but only non-parent rows add their
                // actualtaxamount to the receivable. For example, a parent of 100 with sub-items
                // of 60 and 40 adds 100 in total.
                receivable = SaleOrderAlgorithmForForm.isCombineParent(row) ? receivable : receivable.add(row.getBigDecimal("actualtaxamount"));
            }
        }
        if (isCalculate) {
            // The header total is written only when calculating, and it covers only rows that had
            // an item.
            bill.set("sumreceivableamount", receivable);
        }
    }

    /** 商品行的空值由商品补全：物料、单位（订货单位）、基本单位、辅助单位，税率取自物料；税率值取自税率。 */
    public static void fillRowFromItem(DynamicObject row) {
        // The item must not be null; autoLoadSaleOrderData checks this before calling.
        DynamicObject item = row.getDynamicObject("itemid");
        for (String[] f : new String[][] {{"materialid", "material"}, {"unit", "orderunit"}, {"baseunit", "baseunit"}, {"assistunitid", "assistunit"}}) {
            // Only empty fields are filled; the item's orderunit becomes the row's unit.
            if (row.get(f[0]) == null) {
                row.set(f[0], item.get(f[1]));
            }
        }
        DynamicObject material = row.getDynamicObject("materialid");
        // The material's tax rate is used only when the row has none and a material was found.
        if (row.get("taxrateid") == null && material != null) {
            row.set("taxrateid", material.get("taxrate"));
        }
        // The numeric tax rate is always rewritten from the tax rate object, replacing any value
        // already on the row.
        row.set("taxrate", DynamicObjectUtils.getBigDecimal(row.getDynamicObject("taxrateid"), "taxrate"));
    }

    private static void addPlan(DynamicObjectCollection plans, DynamicObject itemRow, long stockOrgId, long warehouseId, BigDecimal baseQty) {
        DynamicObject plan = plans.addNew();
        long material = DynamicObjectUtils.getPkValue(itemRow, "materialid");
        // The base quantity is converted back into the order unit for sub_qty, which
        // setDeliverPlanEntry then reads to set the base and assistant quantities.
        plan.set("sub_qty", UnitConvertHelper.calculateDestQty(baseQty, material, DynamicObjectUtils.getPkValue(itemRow, "baseunit"),
            DynamicObjectUtils.getPkValue(itemRow, "unit")));
        setDeliverPlanEntry(plan, itemRow);
        plan.set("sub_stockorgid", stockOrgId);
        // A warehouse id of 0 is stored as null, which marks the shortfall row that has no
        // warehouse.
        plan.set("sub_warehouseid", warehouseId == 0L ? null : warehouseId);
        plan.set("distributionmodeid", DISTRIBUTION_MODE);
        // The row has already been added, so seq is its 1-based position.
        plan.set("seq", plans.size());
    }
}
