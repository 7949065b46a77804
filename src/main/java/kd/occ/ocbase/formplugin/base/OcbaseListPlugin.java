package kd.occ.ocbase.formplugin.base;

import kd.bos.list.IListView;
import kd.bos.list.plugin.AbstractListPlugin;

/**
 * 渠道订货列表插件基类。
 */
public abstract class OcbaseListPlugin extends AbstractListPlugin {

    /**
     * 当前列表视图。
     */
    protected IListView getListView() {
        return (IListView) this.getView();
    }
}
