package kd.occ.ocbase.formplugin.template;

import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.orm.query.QFilter;

/**
 * 列表过滤面板 F7 的过滤模板。
 */
public class BeForeF7Template {

    /**
     * 给列表过滤面板的 F7 加上过滤条件。
     *
     * @param e      过滤面板 F7 选择前事件
     * @param filter 过滤条件（null 时不加）
     */
    public static void fastAddListF7Filter(BeforeFilterF7SelectEvent e, QFilter filter) {
        // A null event or filter does nothing instead of raising an error.
        if (e != null && filter != null) {
            e.addCustomQFilter(filter);
        }
    }
}
