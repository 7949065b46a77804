/*
 * Builds QFilter conditions for base-data selection lists and attaches them to the list shown by
 * an F7 event. Item filtering takes two steps: getItemSaleFilters queries the saleable-scope
 * entity with the settings from ItemSaleControlVO, turns the collected item ids into an id "in"
 * condition on the item entity, and adds the audited-and-enabled condition when item status must
 * be checked. addItemF7Filter attaches those conditions to the list, while getItemF7Filter returns
 * them, optionally narrowed to the first top item ids.
 */
package kd.occ.ocbase.common.util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.occ.ocbase.common.enums.EnableStatusEnum;
import kd.occ.ocbase.common.enums.StatusEnum;
import kd.occ.ocbase.common.enums.item.ItemSaleControlTypeEnum;
import kd.occ.ocbase.common.pojo.ItemSaleControlVO;

/**
 * F7（基础资料选择列表）过滤条件。
 * <p>
 * 商品可售范围取自 ocdbd_itemsalecontrol（可用行）：按销售组织控制时取该组织、未指定销售渠道的行，按销售渠道控制时
 * 取该销售渠道的行；行的订货渠道为空或等于订单的订货渠道。需校验商品状态时商品还须已审核且可用。
 */
public class F7Utils {
    private static final String ITEM_SALE_CONTROL = "ocdbd_itemsalecontrol";
    private static final String ITEM = "ocdbd_iteminfo";

    /** 把 filter 加到 F7 列表的过滤条件中；filter 为 null 时不加。 */
    public static void addF7Filter(BeforeF7SelectEvent e, QFilter filter) {
        if (e == null || filter == null) {
            return;
        }
        // Only a list show parameter carries a list filter; for any other parameter type the
        // filter is not applied.
        FormShowParameter parameter = e.getFormShowParameter();
        if (parameter instanceof ListShowParameter) {
            ((ListShowParameter) parameter).getListFilterParameter().getQFilters().add(filter);
        }
    }

    /** 商品 F7 只列出可售商品。 */
    public static void addItemF7Filter(BeforeF7SelectEvent e, ItemSaleControlVO vo) {
        // Each returned condition is added as its own list filter.
        for (QFilter f : getItemSaleFilters(vo)) {
            addF7Filter(e, f);
        }
    }

    /**
     * 按编码/id 录入商品时的过滤：可售商品中满足 init 的前 top 个（按存储顺序；top &lt;= 0 为不限），
     * 结果为可追加的列表。
     */
    public static List<QFilter> getItemF7Filter(ItemSaleControlVO vo, int top, QFilter init) {
        List<QFilter> filters = getItemSaleFilters(vo);
        if (init != null) {
            // init joins the key query below, so the top limit counts only items that also satisfy
            // it.
            filters.add(init);
        }
        if (top > 0) {
            // At most top primary keys are fetched with no ordering; e.g. top 1 with an init on
            // the code yields an "in" list of at most one id, added next to the conditions it
            // already satisfies.
            List<Object> ids = QueryServiceHelper.queryPrimaryKeys(ITEM, filters.toArray(new QFilter[0]), null, top);
            filters.add(new QFilter("id", "in", ids));
        }
        return filters;
    }

    /** 已审核且可用的基础资料（status "C"，enable "1"）。 */
    public static QFilter getCommonStatusFilter() {
        return new QFilter("status", "=", StatusEnum.AUDIT.getValue()).and("enable", "=", EnableStatusEnum.ENABLE.getValue());
    }

    /** 恒假的条件（F7 列表为空）。 */
    public static QFilter getEveFalseFilter() {
        // An empty "in" list matches no row.
        return new QFilter("id", "in", Collections.emptyList());
    }

    // The filters on ocdbd_iteminfo for the saleable items of the control (a new, mutable list).
    private static List<QFilter> getItemSaleFilters(ItemSaleControlVO vo) {
        List<QFilter> filters = new ArrayList<QFilter>();
        if (vo == null) {
            // Without control settings the item list is empty rather than unrestricted.
            filters.add(getEveFalseFilter());
            return filters;
        }
        QFilter control = new QFilter("enable", "=", EnableStatusEnum.ENABLE.getValue());
        // Any control type other than BYSALECHANNEL, including null, is treated as control by
        // sales organization.
        if (vo.getControlType() == ItemSaleControlTypeEnum.BYSALECHANNEL) {
            control.and("salechannel", "=", vo.getSaleChannelId());
        } else {
            control.and("saleorg", "=", vo.getSaleOrgId()).and("salechannel", "is null", null);
        }
        // Control rows must either name this order channel or leave the order channel empty.
        control.and(new QFilter("orderchannel", "=", vo.getOrderChannelId()).or(new QFilter("orderchannel", "is null", null)));
        // A LinkedHashSet drops item ids repeated across overlapping control rows while keeping
        // query order.
        Set<Long> itemIds = new LinkedHashSet<Long>();
        for (DynamicObject row : QueryServiceHelper.query(ITEM_SALE_CONTROL, "item", control.toArray())) {
            long itemId = row.getLong("item");
            if (itemId != 0L) {
                itemIds.add(itemId);
            }
        }
        // If no control row matches, the set is empty and this condition matches no item.
        filters.add(new QFilter("id", "in", itemIds));
        if (vo.isVerifyItemStatus()) {
            filters.add(getCommonStatusFilter());
        }
        return filters;
    }
}
