/*
 * Base for list plugins that limit rows by owner channel. A subclass names the owner field, and
 * setFilter then restricts the list to channels the current user is authorized for. When asked,
 * setFilter also remembers the first such channel in the page cache. getSelectIds turns the list
 * selection into distinct primary keys.
 */
package kd.occ.ocbase.formplugin.base;

import java.util.ArrayList;
import java.util.List;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.IListView;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.occ.ocbase.common.helper.CUserHelper;

/**
 * 渠道订货列表插件基类。
 */
public abstract class OcbaseListPlugin extends AbstractListPlugin {

    /**
     * 页面缓存中当前归属渠道 id 的键。
     */
    private static final String OWNERID4CACHE = "ownerid4cache";

    /**
     * 归属渠道字段（如 "returnchannel.id"），未设置时不加归属过滤。
     */
    private String filterOwnerName;

    /**
     * 当前列表视图。
     */
    protected IListView getListView() {
        return (IListView) this.getView();
    }

    /**
     * 选中行的单据主键（去重，按选择顺序；未选中时为空数组）。
     */
    public Object[] getSelectIds() {
        List<Object> ids = new ArrayList<Object>();
        for (ListSelectedRow row : this.getListView().getSelectedRows()) {
            Object pk = row.getPrimaryKeyValue();
            // Several selected entry rows of one bill repeat its key, and the contains check keeps
            // only the first. Keys 5, 5, 7 therefore give [5, 7] in selection order, and null keys
            // are dropped.
            if (pk != null && !ids.contains(pk)) {
                ids.add(pk);
            }
        }
        return ids.toArray();
    }

    /**
     * 设置归属渠道字段，setFilter 按它过滤当前用户已授权的渠道。
     */
    public void setFilterOwnerName(String ownerField) {
        this.filterOwnerName = ownerField;
    }

    /**
     * 是否把当前归属渠道 id 缓存到页面缓存 "ownerid4cache"（默认否）。
     */
    protected boolean isNeedCahceOwner() {
        return false;
    }

    /**
     * 设置了归属渠道字段时，只显示当前用户已授权渠道的单据；需要时缓存当前归属渠道（已授权渠道中的第一个）。
     */
    @Override
    public void setFilter(SetFilterEvent e) {
        // The base filters are applied first, and the owner filter is only added on top of them. A
        // null or blank owner field leaves them unchanged.
        super.setFilter(e);
        if (this.filterOwnerName == null || this.filterOwnerName.trim().isEmpty()) {
            return;
        }
        List<Long> channelIds = CUserHelper.getAuthorizedChannelIdList();
        e.getQFilters().add(new QFilter(this.filterOwnerName, "in", channelIds));
        if (this.isNeedCahceOwner()) {
            // With no authorized channel, any cached owner id left from an earlier filter run is
            // removed rather than kept.
            if (channelIds.isEmpty()) {
                this.getPageCache().remove(OWNERID4CACHE);
            } else {
                this.getPageCache().put(OWNERID4CACHE, String.valueOf(channelIds.get(0)));
            }
        }
    }
}
