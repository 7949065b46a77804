/*
 * Reads custom parameters passed to a form through its show parameter. getLongCustomParam looks up
 * one key in the map returned by getCustomParams, reduces a data entity object to its primary key
 * and converts the value to long, giving 0 when it is absent or not numeric.
 */
package kd.occ.ocbase.common.util;

import java.util.LinkedHashMap;
import java.util.Map;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IFormView;

/**
 * 表单自定义参数（FormShowParameter 的 customParams）。
 */
public class CustomParamUtil {

    /** 参数的 long 值（数值、数字文本或基础资料对象的主键）；没有或不是数字时为 0。 */
    public static long getLongCustomParam(IFormView view, String key) {
        Object value = getCustomParams(view).get(key);
        if (value instanceof DynamicObject) {
            value = ((DynamicObject) value).getPkValue();
        }
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        // Convert.toLong accepts text such as "15" or "15.8" (truncated to 15); the
        // NumberFormatException it throws for other text becomes 0.
        try {
            return value == null ? 0L : Convert.toLong(value);
        } catch (NumberFormatException e) {
            return 0L;
        }
    }

    /** 全部自定义参数（不为 null）。 */
    public static Map<String, Object> getCustomParams(IFormView view) {
        // Any missing link in the view chain yields a new empty map, so callers can call get
        // without null checks; writes to that map do not reach the view.
        if (view == null || view.getFormShowParameter() == null || view.getFormShowParameter().getCustomParams() == null) {
            return new LinkedHashMap<String, Object>();
        }
        return view.getFormShowParameter().getCustomParams();
    }
}
