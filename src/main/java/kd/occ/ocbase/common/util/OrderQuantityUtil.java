/*
 * Finds the order-quantity rule for a sales organization, order channel, item, unit and auxiliary
 * property, caching each answer in the page cache as text. getOrderQuantityRlue first checks the
 * cache; otherwise it queries candidate rule rows, scores each by which dimensions it sets, keeps
 * the highest, and stores either "qty,minqty" or an empty string meaning no rule.
 */
package kd.occ.ocbase.common.util;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IPageCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 订货数量规则 —— plain version：规则行在实体 ocdbd_orderquantity（saleorg、orderchannel、item、unit、
 * auxpty、qty 订货倍量、minqty 起订量）。匹配商品与单位，销售组织、订货渠道、辅助属性为空的行对所有值适用；
 * 多行匹配时取最具体的（订货渠道 > 销售组织 > 辅助属性）。不含规则分组、有效期等完整规则引擎的内容。
 */
public class OrderQuantityUtil {
    private static final String RULE = "ocdbd_orderquantity";

    /** 订货数量规则："qty" 倍量，"minqty" 起订量；没有规则时为 null。结果按参数缓存在页面缓存中。 */
    public static Map<String, BigDecimal> getOrderQuantityRlue(long saleOrgId, long orderChannelId, long itemId, long unitId,
        long auxPtyId, IPageCache cache) {
        // The key holds all five ids, so any change in one of them is a separate cache entry.
        String key = "orderquantityrule_" + saleOrgId + "_" + orderChannelId + "_" + itemId + "_" + unitId + "_" + auxPtyId;
        String cached = cache == null ? null : cache.get(key);
        if (cached != null) {
            // Empty cached text records an earlier miss so the query is not repeated; otherwise
            // e.g. "5,10" gives qty 5 and minqty 10.
            return cached.isEmpty() ? null : result(cached.split(",")[0], cached.split(",")[1]);
        }
        // Item and unit must match exactly; for each other dimension a row matches when it names
        // the given id or holds the unrestricted value, which for the auxiliary property is 0.
        QFilter filter = new QFilter("item", "=", itemId).and("unit", "=", unitId)
            .and(new QFilter("saleorg", "=", saleOrgId).or(new QFilter("saleorg", "is null", null)))
            .and(new QFilter("orderchannel", "=", orderChannelId).or(new QFilter("orderchannel", "is null", null)))
            .and(new QFilter("auxpty", "=", auxPtyId).or(new QFilter("auxpty", "=", 0L)));
        DynamicObject best = null;
        int bestScore = -1;
        for (DynamicObject row : QueryServiceHelper.query(RULE, "saleorg,orderchannel,auxpty,qty,minqty", filter.toArray())) {
            // Weights 4, 2 and 1 make the order channel outweigh sales organization and auxiliary
            // property together, e.g. a channel-only row scores 4 and beats an
            // organization-plus-auxiliary row scoring 3.
            int score = (row.getLong("orderchannel") != 0L ? 4 : 0) + (row.getLong("saleorg") != 0L ? 2 : 0)
                + (row.getLong("auxpty") != 0L ? 1 : 0);
            // Strict comparison keeps the first row returned among equal scores.
            if (score > bestScore) {
                best = row;
                bestScore = score;
            }
        }
        Map<String, BigDecimal> rule = best == null ? null
            : result(best.getBigDecimal("qty").toPlainString(), best.getBigDecimal("minqty").toPlainString());
        if (cache != null) {
            // Plain text without exponent keeps the cached value in the comma-separated form that
            // the cache branch splits and parses back, e.g. "5,10".
            cache.put(key, rule == null ? "" : rule.get("qty").toPlainString() + "," + rule.get("minqty").toPlainString());
        }
        return rule;
    }

    /**
     * A fresh mutable map is built on every call, so callers can change it without touching the
     * cached text.
     */
    private static Map<String, BigDecimal> result(String qty, String minQty) {
        Map<String, BigDecimal> m = new HashMap<String, BigDecimal>();
        m.put("qty", new BigDecimal(qty));
        m.put("minqty", new BigDecimal(minQty));
        return m;
    }
}
