/*
 * Answers sale order questions from the channel authorization entity, the warehouse entity and the
 * item sale control entity. Each method runs one QueryServiceHelper query and returns a single
 * row, a collection, an id set or a list of item filters. The two main authorization lookups start
 * from enable = "1" and add an equality for each id that addIdFilter finds nonzero, so an unset id
 * widens the search instead of matching nothing. No state is shared between calls apart from the
 * two constants.
 */
package kd.occ.ocbase.common.util;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 销售订单公共查询：渠道授权（供货关系，ocdbd_channel_authorize）、库存组织的仓库（bd_warehouse）、
 * 可售商品（商品可售范围 ocdbd_itemsalecontrol）。
 */
public class SaleOrderUtil {
    private static final String CHANNEL_AUTHORIZE = "ocdbd_channel_authorize";
    /**
     * These are the field names callers read from the row getDefaultChannelAuthDynObj returns.
     * Dropping one removes it from that row.
     */
    private static final String AUTH_SELECT = "id,number,name,supplyrelation,saleorg,salechannel,orderchannel,isdefault";

    /**
     * 默认渠道授权：按给出的（非空）销售组织、订货渠道、销售渠道、供货关系过滤已启用的授权，默认的优先；
     * 没有时为 null。结果为查询行（saleorg、salechannel、orderchannel 为 id）。
     */
    public static DynamicObject getDefaultChannelAuthDynObj(Object saleOrgId, Object orderChannelId, Object saleChannelId,
        String supplyRelation) {
        QFilter filter = new QFilter("enable", "=", "1");
        addIdFilter(filter, "saleorg", saleOrgId);
        addIdFilter(filter, "orderchannel", orderChannelId);
        addIdFilter(filter, "salechannel", saleChannelId);
        // Null, blank text and the literal "null" (what String.valueOf gives for a null) all leave
        // the supply relation unfiltered.
        if (supplyRelation != null && !supplyRelation.trim().isEmpty() && !"null".equals(supplyRelation.trim())) {
            filter.and("supplyrelation", "=", supplyRelation.trim());
        }
        // Sorting by isdefault desc puts default rows first, so with no default the first enabled
        // match is returned. Among several non-default rows this single sort key does not fix
        // which one that is.
        DynamicObjectCollection rows = QueryServiceHelper.query(CHANNEL_AUTHORIZE, AUTH_SELECT, filter.toArray(), "isdefault desc");
        return rows.isEmpty() ? null : rows.get(0);
    }

    /**
     * 可作为收货方的渠道：与订单同一供货方（销售组织、销售渠道、供货关系）的已启用授权的订货渠道，
     * 行的 "id" 为渠道 id。订货渠道本身不在该供货方的授权中时为空。
     */
    public static DynamicObjectCollection getChannelAuthColl(long saleOrgId, long orderChannelId, long saleChannelId, String relation) {
        // The order channel is left out of this filter on purpose: every ordering channel of the
        // same supplier is fetched, and the caller's channel is checked afterwards.
        QFilter filter = new QFilter("enable", "=", "1");
        addIdFilter(filter, "saleorg", saleOrgId);
        addIdFilter(filter, "salechannel", saleChannelId);
        // Only null or blank text skips the relation filter here; no "null" check is made as in
        // the default lookup.
        if (relation != null && !relation.trim().isEmpty()) {
            filter.and("supplyrelation", "=", relation.trim());
        }
        // The orderchannel alias "id" makes each row read like a channel row keyed by id.
        DynamicObjectCollection rows = QueryServiceHelper.query(CHANNEL_AUTHORIZE, "orderchannel as id", filter.toArray());
        Set<Long> seen = new HashSet<Long>();
        // Removing through the iterator edits the collection in place; seen.add returns false for
        // an id already kept. For example, channels 7, 7, 0, 9 leave rows 7 and 9.
        for (Iterator<DynamicObject> it = rows.iterator(); it.hasNext();) {
            long id = it.next().getLong("id");
            if (id == 0L || !seen.add(id)) {
                it.remove();
            }
        }
        // If the order's own channel is not among the supplier's channels, the whole result is
        // emptied. A zero order channel skips this check.
        if (orderChannelId != 0L && !seen.contains(orderChannelId)) {
            rows.clear();
        }
        return rows;
    }

    /** 销售组织已启用授权的订货渠道 id；没有销售组织时为空集。 */
    public static Set<Long> getOrderChannelIdBySaleOrg(Object saleOrgId) {
        // LinkedHashSet keeps query order and drops repeated channels.
        Set<Long> ids = new LinkedHashSet<Long>();
        long orgId = Convert.idOf(saleOrgId);
        if (orgId == 0L) {
            return ids;
        }
        QFilter filter = new QFilter("saleorg", "=", orgId).and("enable", "=", "1");
        for (DynamicObject row : QueryServiceHelper.query(CHANNEL_AUTHORIZE, "orderchannel", filter.toArray())) {
            if (row.getLong("orderchannel") != 0L) {
                ids.add(row.getLong("orderchannel"));
            }
        }
        return ids;
    }

    /** 库存组织的仓库 id（bd_warehouse.org）。 */
    public static Set<Long> getWarehouseIdByStockOrgId(long stockOrgId) {
        Set<Long> ids = new LinkedHashSet<Long>();
        if (stockOrgId == 0L) {
            return ids;
        }
        // The set keeps warehouse ids in query order; a zero stock org returns an empty set
        // without querying.
        for (DynamicObject row : QueryServiceHelper.query("bd_warehouse", "id", new QFilter("org", "=", stockOrgId).toArray())) {
            ids.add(row.getLong("id"));
        }
        return ids;
    }

    /**
     * 可售商品的 ocdbd_iteminfo 过滤条件（可追加的列表）：有销售渠道时取该销售渠道的可售范围，否则取销售组织的
     * （未指定销售渠道的行）；订货渠道为空的行对所有订货渠道适用。没有可售商品时为 null。
     */
    public static List<QFilter> getItemFilter(long saleOrgId, long saleChannelId, long orderChannelId) {
        QFilter filter = new QFilter("enable", "=", "1");
        // A sale channel selects its own rows. Without one, only organization-level rows with an
        // empty sale channel count, so channel rows of that organization are not used.
        if (saleChannelId != 0L) {
            filter.and("salechannel", "=", saleChannelId);
        } else {
            filter.and("saleorg", "=", saleOrgId).and("salechannel", "is null", null);
        }
        // The order channel clause is added as one grouped condition: rows for this channel, or
        // rows with no channel.
        filter.and(new QFilter("orderchannel", "=", orderChannelId).or(new QFilter("orderchannel", "is null", null)));
        Set<Long> itemIds = new LinkedHashSet<Long>();
        for (DynamicObject row : QueryServiceHelper.query("ocdbd_itemsalecontrol", "item", filter.toArray())) {
            if (row.getLong("item") != 0L) {
                itemIds.add(row.getLong("item"));
            }
        }
        // Null rather than an empty list, so callers must check for null before appending these
        // filters.
        if (itemIds.isEmpty()) {
            return null;
        }
        // The result holds three conditions: id among the sellable items, status "C" and enabled.
        // It is a mutable ArrayList so callers can add more.
        List<QFilter> filters = new ArrayList<QFilter>();
        filters.add(new QFilter("id", "in", itemIds));
        filters.add(new QFilter("status", "=", "C"));
        filters.add(new QFilter("enable", "=", "1"));
        return filters;
    }

    /**
     * Adds field = id only when Convert.idOf gives a nonzero value. It relies on QFilter.and
     * changing the passed filter in place, since the return value is ignored.
     */
    private static void addIdFilter(QFilter filter, String field, Object id) {
        long value = Convert.idOf(id);
        if (value != 0L) {
            filter.and(field, "=", value);
        }
    }
}
