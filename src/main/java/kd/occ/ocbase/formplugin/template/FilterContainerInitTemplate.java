/*
 * Fills a list filter-panel column with combo items read from a base-data entity. The column is
 * looked up by key, then by key plus ".id". The query selects only the number and name properties
 * that the entity metadata declares. Each record becomes an item whose value is its primary key as
 * text and whose caption falls back from name to number to that key. The overload taking a plugin
 * only forwards to the first method.
 */
package kd.occ.ocbase.formplugin.template;

import java.util.ArrayList;
import java.util.List;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.filter.FilterColumn;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.field.ComboItem;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 列表过滤面板初始化模板：用基础资料填充过滤字段的下拉项。
 */
public class FilterContainerInitTemplate {

    /**
     * 用实体 entity 中满足 filter 的数据填充过滤字段 fieldKey 的下拉项（值为主键，显示名称，无名称时显示编码）。
     *
     * @param e        过滤面板初始化事件
     * @param fieldKey 过滤字段标识（面板没有该字段时取 "fieldKey.id"）
     * @param entity   基础资料实体标识
     * @param filter   过滤条件（null 时取全部）
     */
    public static void initContainerFilterComboItem(FilterContainerInitArgs e, String fieldKey, String entity, QFilter filter) {
        FilterColumn column = e.getFilterColumn(fieldKey);
        if (column == null) {
            column = e.getFilterColumn(fieldKey + ".id");
        }
        // Neither key names a column on this panel, so nothing is queried.
        if (column == null) {
            return;
        }
        DynamicObjectType type = EntityMetadataCache.getDataEntityType(entity);
        boolean hasNumber = type.getProperty("number") != null;
        boolean hasName = type.getProperty("name") != null;
        // Only declared properties are selected. An entity with both gives "id,number,name", and
        // one with only a name gives "id,name".
        String select = "id" + (hasNumber ? ",number" : "") + (hasName ? ",name" : "");
        QFilter[] filters = filter == null ? new QFilter[0] : new QFilter[] {filter};
        List<ComboItem> items = new ArrayList<ComboItem>();
        for (DynamicObject row : QueryServiceHelper.query(entity, select, filters)) {
            String caption = hasName ? row.getString("name") : null;
            if ((caption == null || caption.isEmpty()) && hasNumber) {
                caption = row.getString("number");
            }
            String value = String.valueOf(row.getPkValue());
            // For example, a record with id 1001, number C01 and an empty name gets value "1001"
            // and caption "C01". With no number either, the caption is "1001".
            items.add(new ComboItem(value, caption == null || caption.isEmpty() ? value : caption));
        }
        column.setComboItems(items);
    }

    /**
     * 同 {@link #initContainerFilterComboItem(FilterContainerInitArgs, String, String, QFilter)}；plugin 为过滤面板所在的列表插件。
     */
    public static void initContainerFilterComboItem(AbstractListPlugin plugin, FilterContainerInitArgs e, String fieldKey, String entity,
            QFilter filter) {
        initContainerFilterComboItem(e, fieldKey, entity, filter);
    }
}
