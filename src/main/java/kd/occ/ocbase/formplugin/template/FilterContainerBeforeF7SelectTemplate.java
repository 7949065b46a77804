package kd.occ.ocbase.formplugin.template;

import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.orm.query.QFilter;

/**
 * 列表过滤面板 F7 选择前的过滤模板。
 */
public class FilterContainerBeforeF7SelectTemplate {

    /**
     * 过滤面板的 F7 是字段 fieldKey（或其属性，如 "fieldKey.name"）的 F7 时，加上过滤条件。
     *
     * @param e        过滤面板 F7 选择前事件
     * @param fieldKey 字段标识
     * @param filter   过滤条件（null 时不加）
     */
    public static void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent e, String fieldKey, QFilter filter) {
        if (e == null || fieldKey == null || filter == null) {
            return;
        }
        String fieldName = e.getFieldName();
        // Matching on the key plus "." accepts property paths like "org.name" but not another
        // field that only shares the prefix, such as "orgtype". A null field name never matches.
        if (fieldKey.equals(fieldName) || fieldName != null && fieldName.startsWith(fieldKey + ".")) {
            BeForeF7Template.fastAddListF7Filter(e, filter);
        }
    }
}
