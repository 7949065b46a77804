/*
 * Reads named system parameters from the parameter entity, one single-row query per getter call
 * through getValue, with no caching. Boolean switches pass through isOn, text settings are trimmed
 * and defaulted in their own getters, and the org pattern setting may take a second query to turn
 * a code into an id.
 */
package kd.occ.ocbase.common.util;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 系统参数：实体 ocbsoc_sysparam 的行（number = 参数键，value = 文本值）。
 * 布尔参数的值为 "1" 或 "true" 时开启；没有该参数行时为关闭。
 */
public class SysParamsUtil {
    private static final String SYSPARAM = "ocbsoc_sysparam";

    /** 该单据（表单 id）是否启用预提交：参数 enablepresubmit 的值是逗号分隔的表单 id。 */
    public static boolean isEnablePreSubmit(String formId) {
        // A missing parameter or a null form id means presubmit is off.
        String value = getValue("enablepresubmit");
        if (value == null || formId == null) {
            return false;
        }
        // Entries are trimmed but the form id is not, and the match is case-sensitive. For
        // example, a value of "a, b" matches form id "b".
        for (String id : value.split(",")) {
            if (formId.equals(id.trim())) {
                return true;
            }
        }
        return false;
    }

    /** 是否合并取价。 */
    public static boolean isMerGetPrice() {
        return isOn("mergetprice");
    }

    /** 是否使用返利金额。 */
    public static boolean isUseRebateAmount() {
        return isOn("userebateamount");
    }

    /** 是否启用余额模式。 */
    public static boolean isEnableBalModel() {
        return isOn("enablebalmodel");
    }

    /** 商品状态控制（多选值文本，如 "0,2"）；未设置时为空串。 */
    public static String getItemStatusControl() {
        String value = getValue("itemstatuscontrol");
        // Callers get "" rather than null when the setting is absent.
        return value == null ? "" : value;
    }

    /**
     * 区域的组织形态 id（Long）：参数 orgpatternid 的值为 id，或组织形态（bos_orgpattern）的编码；
     * 未设置或找不到时为 0L（即只有未设组织形态的组织匹配）。
     */
    public static Object getOrgPatternId() {
        String value = getValue("orgpatternid");
        if (value == null || value.trim().isEmpty()) {
            return 0L;
        }
        try {
            // A numeric value is used directly as the pattern id.
            return Long.valueOf(value.trim());
        } catch (NumberFormatException e) {
            // Non-numeric text is looked up as a pattern number; no match gives 0L. Both branches
            // return a boxed Long.
            DynamicObject pattern = QueryServiceHelper.queryOne("bos_orgpattern", "id", new QFilter("number", "=", value.trim()).toArray());
            return pattern == null ? 0L : pattern.getLong("id");
        }
    }

    /** 是否按渠道用户过滤单据。 */
    public static boolean isByChannelUser() {
        return isOn("bychanneluser");
    }

    /** 低价校验方式："0" 不校验，"1" 提示确认，"2" 禁止；未设置时为 "0"。 */
    public static String isLowPriceCheck() {
        String value = getValue("lowpricecheck");
        // Any non-blank value is returned trimmed, without checking that it is one of the three
        // codes.
        return value == null || value.trim().isEmpty() ? "0" : value.trim();
    }

    /** 是否订货数量强控制。 */
    public static boolean isOrderQuantityStrongControl() {
        return isOn("orderquantitystrongcontrol");
    }

    private static boolean isOn(String key) {
        String value = getValue(key);
        // Only "1", or "true" in any case, turns a switch on. "0", "false", other text or a
        // missing row all read as off.
        return value != null && ("1".equals(value.trim()) || "true".equalsIgnoreCase(value.trim()));
    }

    private static String getValue(String key) {
        // A missing parameter row yields null, which every getter above treats as unset.
        DynamicObject row = QueryServiceHelper.queryOne(SYSPARAM, "value", new QFilter("number", "=", key).toArray());
        return row == null ? null : row.getString("value");
    }
}
