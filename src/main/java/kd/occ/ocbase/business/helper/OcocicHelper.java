/*
 * Opens an inventory list in a new tab for the given items and reports back to the caller through
 * a close callback carrying actionId. Items are first mapped to their materials. Whether a sale
 * channel is given decides both the list form and the filter. The order channel is passed to the
 * opened list as a custom parameter.
 */
package kd.occ.ocbase.business.helper;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.CloseCallBack;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;

/**
 * 渠道库存（ococic）：打开库存查询列表。有销售渠道（渠道供货）时列出该渠道的渠道库存（ococic_inventory），
 * 否则列出发货库存组织的即时库存（im_inv_realbalance）；按商品的物料过滤，给了库存组织、仓库时也按它们过滤
 * （没有库存组织时取销售组织的发货库存组织）。
 */
public class OcocicHelper {

    public static void showEntityInvetoryQuery(IFormView view, IFormPlugin plugin, String actionId, Set<Long> itemIds,
        Set<Long> stockOrgIds, Set<Long> warehouseIds, long saleOrgId, long saleChannelId, long orderChannelId) {
        Set<Long> materials = new HashSet<>();
        // Both inventory lists are filtered by material, so the item ids are first turned into
        // their materials.
        for (DynamicObject row : QueryServiceHelper.query("ocdbd_iteminfo", "material", new QFilter("id", "in", itemIds).toArray())) {
            materials.add(row.getLong("material"));
        }
        QFilter filter = new QFilter("material", "in", materials);
        ListShowParameter parameter = new ListShowParameter();
        parameter.setFormId("bos_list");
        parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        // A positive sale channel selects channel inventory and ignores the stock org and
        // warehouse arguments.
        if (saleChannelId > 0L) {
            parameter.setBillFormId("ococic_inventory");
            filter.and("channel", "=", saleChannelId);
        } else {
            parameter.setBillFormId("im_inv_realbalance");
            // 0 is dropped from a copy, so the caller's sets are not changed.
            Set<Long> orgs = nonZero(stockOrgIds);
            if (orgs.isEmpty()) {
                // With no usable stock org, the orgs come from getAllToOrg for the sale org with
                // codes "03" and "05".
                List<Long> toOrgs = OrgUnitServiceHelper.getAllToOrg("03", "05", saleOrgId);
                orgs.addAll(toOrgs);
            }
            filter.and("org", "in", orgs);
            Set<Long> warehouses = nonZero(warehouseIds);
            // The warehouse filter is added only when warehouses remain, while the org filter is
            // always added.
            if (!warehouses.isEmpty()) {
                filter.and("warehouse", "in", warehouses);
            }
        }
        ListFilterParameter listFilter = new ListFilterParameter();
        listFilter.setFilter(filter);
        parameter.setListFilterParameter(listFilter);
        parameter.setCustomParam("orderchannelid", orderChannelId);
        // The callback goes to plugin with actionId, so the plugin can tell this list's close from
        // others.
        parameter.setCloseCallBack(new CloseCallBack(plugin, actionId));
        view.showForm(parameter);
    }

    /**
     * Returns a new set without 0; ids must not be null.
     */
    private static Set<Long> nonZero(Set<Long> ids) {
        Set<Long> set = new HashSet<>(ids);
        set.remove(0L);
        return set;
    }
}
