/*
 * Fetches an item price and a policy price in one pass over the price rows of the item and unit.
 * getItemPrice normalizes date, quantity and supply mode, filters each row with matches,
 * classifies it as a policy row or a plain item row, and keeps the best row of each class by
 * comparing with better. Lowest price, discount and the business attributes come from the policy
 * row when one exists, otherwise from the item row.
 */
package kd.occ.ocbase.common.util;

import java.math.BigDecimal;
import java.util.Date;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.occ.ocbase.common.constants.PriceFetchParam;
import kd.occ.ocbase.common.constants.PriceFetchResult;
import kd.occ.ocbase.common.enums.DiscountTypeEnum;
import kd.occ.ocbase.common.enums.channel.ChannelSupplyRelation;

/**
 * 取价 —— plain version：价格行在实体 ocdbd_itemprice（item 商品、unit 单位、saleorg 销售组织、salechannel
 * 供货渠道、channel 价格渠道、currency 币别、begindate/enddate 有效期、minqty 起始数量、price 单价、lowestprice 最低限价、
 * discounttype/discount 折扣、businesstype 经营模式、itemsaleattr 销售属性、storetype 门店类型）。
 * 商品价 = channel 为空的行，政策价 = channel 为价格渠道（或 id 为指定价格政策）的行。行须匹配商品、单位、
 * 供货方（渠道供货时为销售渠道，否则为销售组织或不限组织）、币别（空行不限）、订单日期与数量；多行匹配时取
 * 指定了销售组织/币别的、起始数量最大的、生效日期最晚的行。不含价格政策优先级、阶梯折扣等完整取价引擎的内容。
 */
public class PriceServiceUtil {
    private static final String ITEMPRICE = "ocdbd_itemprice";
    private static final String SELECT = "id,channel,saleorg,salechannel,currency,begindate,enddate,minqty,price,lowestprice,"
        + "discounttype,discount,businesstype,itemsaleattr,storetype";

    /** 商品在参数条件下的商品价与政策价（不为 null，无价格时为 0）及政策折扣等。 */
    public static PriceFetchResult getItemPrice(PriceFetchParam param) {
        PriceFetchResult result = new PriceFetchResult();
        // Without item or unit the result is returned as constructed and no query runs.
        if (param == null || param.getItemId() == 0L || param.getUnitId() == 0L) {
            return result;
        }
        // A missing order date means now; a missing or zero quantity counts as 1, so only rows
        // with minqty up to 1 can match it.
        Date date = param.getOrderDate() == null ? TimeServiceHelper.now() : param.getOrderDate();
        BigDecimal qty = param.getQty() == null || param.getQty().signum() == 0 ? BigDecimal.ONE : param.getQty();
        // Supplying by channel needs an owner id; with owner 0 rows are matched by sales
        // organization instead.
        boolean byChannel = param.getChannelSupplyRelation() == ChannelSupplyRelation.SUPPLY_CHANNEL && param.getOwnerId() != 0L;
        DynamicObject itemRow = null;
        DynamicObject policyRow = null;
        // Only item and unit go into the query; every other condition is checked in memory by
        // matches.
        QFilter filter = new QFilter("item", "=", param.getItemId()).and("unit", "=", param.getUnitId());
        for (DynamicObject row : QueryServiceHelper.query(ITEMPRICE, SELECT, filter.toArray())) {
            if (!matches(row, param, date, qty, byChannel)) {
                continue;
            }
            long channel = row.getLong("channel");
            // A given policy price id selects that exact row whatever its channel; otherwise a row
            // is a policy row when its channel equals the customer.
            boolean policy = param.getPolicyPriceId() != 0L ? row.getLong("id") == param.getPolicyPriceId()
                : channel != 0L && channel == param.getCustomerId();
            // Only channel-empty rows compete for the item price, so a row whose channel is
            // neither empty nor the policy is dropped.
            if (policy && better(row, policyRow)) {
                policyRow = row;
            } else if (channel == 0L && better(row, itemRow)) {
                itemRow = row;
            }
        }
        result.setItemPrice(itemRow == null ? BigDecimal.ZERO : itemRow.getBigDecimal("price"));
        result.setPolicyPrice(policyRow == null ? BigDecimal.ZERO : policyRow.getBigDecimal("price"));
        // The policy row takes precedence for all the remaining fields.
        DynamicObject source = policyRow != null ? policyRow : itemRow;
        if (source != null) {
            result.setLowestPrice(source.getBigDecimal("lowestprice"));
            String discountType = source.getString("discounttype");
            // A null, empty or NULL-enum discount type counts as no discount, and the discount is
            // then 0 whatever the row holds.
            boolean hasDiscount = discountType != null && !discountType.isEmpty() && !DiscountTypeEnum.NULL.getValue().equals(discountType);
            result.setDiscountType(hasDiscount ? discountType : DiscountTypeEnum.NULL.getValue());
            result.setDiscount(hasDiscount ? source.getBigDecimal("discount") : BigDecimal.ZERO);
            result.setBusinessType(source.getLong("businesstype"));
            result.setItemSaleAttr(source.getLong("itemsaleattr"));
            result.setStoreTypeId(source.getLong("storetype"));
        }
        return result;
    }

    private static boolean matches(DynamicObject row, PriceFetchParam param, Date date, BigDecimal qty, boolean byChannel) {
        // With channel supply the row's supply channel must equal the owner, and its sales
        // organization is not checked.
        if (byChannel) {
            if (row.getLong("salechannel") != param.getOwnerId()) {
                return false;
            }
        } else if (row.getLong("salechannel") != 0L || row.getLong("saleorg") != 0L && row.getLong("saleorg") != param.getSaleorgId()) {
            return false;
        }
        // Currency is compared only when both the row and the parameter set one.
        if (row.getLong("currency") != 0L && param.getCurrencyId() != 0L && row.getLong("currency") != param.getCurrencyId()) {
            return false;
        }
        Date begin = row.getDate("begindate");
        Date end = row.getDate("enddate");
        // The begin date is compared with the exact order time and the end date with the start of
        // the order day, so a row whose end date is the order day still matches at any time of
        // that day.
        if (begin != null && begin.after(date) || end != null && end.before(DateUtil.getDayFirst(date))) {
            return false;
        }
        // The quantity must reach the row's minqty, e.g. minqty 10 matches qty 10 but not 9.
        return row.getBigDecimal("minqty").compareTo(qty) <= 0;
    }

    // More specific (sale org, currency set), then higher minimum quantity, then later begin date.
    private static boolean better(DynamicObject row, DynamicObject best) {
        if (best == null) {
            return true;
        }
        // Sales organization weighs 2 and currency 1, so an organization-only row (2) beats a
        // currency-only row (1).
        int a = (row.getLong("saleorg") != 0L ? 2 : 0) + (row.getLong("currency") != 0L ? 1 : 0);
        int b = (best.getLong("saleorg") != 0L ? 2 : 0) + (best.getLong("currency") != 0L ? 1 : 0);
        if (a != b) {
            return a > b;
        }
        int c = row.getBigDecimal("minqty").compareTo(best.getBigDecimal("minqty"));
        if (c != 0) {
            return c > 0;
        }
        Date x = row.getDate("begindate");
        Date y = best.getDate("begindate");
        // Equal begin dates, or a missing one on the new row, keep the current best, so the first
        // row wins a full tie.
        return x != null && (y == null || x.after(y));
    }
}
