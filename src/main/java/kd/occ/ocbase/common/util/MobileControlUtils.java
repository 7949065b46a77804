/*
 * Null-tolerant wrappers for mobile controls: one replaces a bill list's filter and reloads it,
 * the other sets a label's text.
 */
package kd.occ.ocbase.common.util;

import kd.bos.form.control.Label;
import kd.bos.list.BillList;
import kd.bos.orm.query.QFilter;

/**
 * 移动端控件工具。
 */
public class MobileControlUtils {

    /** 给单据列表设置过滤条件并重新加载。 */
    public static void BillListRefresh(BillList billList, QFilter filter) {
        if (billList == null) {
            return;
        }
        // The filter is set before refresh so the reload uses it; a null filter is passed on as
        // given.
        billList.setFilter(filter);
        billList.refresh();
    }

    /** 设置标签文本（null 为空串）。 */
    public static void LabelSetValue(Label label, String value) {
        if (label != null) {
            label.setText(value == null ? "" : value);
        }
    }
}
