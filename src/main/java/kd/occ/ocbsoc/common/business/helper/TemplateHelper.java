/*
 * Reads one system parameter row and turns its value into a dotted file suffix, falling back to
 * the default when the row is missing or its value is blank.
 */
package kd.occ.ocbsoc.common.business.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 合同模板助手。
 */
public class TemplateHelper {
    private static final String SYSPARAM = "ocbsoc_sysparam";
    /** 文档控件编辑的 Word 文档的后缀，系统参数未设置时使用。 */
    private static final String DEFAULT_SUFFIX = ".docx";

    /**
     * 合同文档的文件后缀（带点）：系统参数 docfilesuffix 的值（如 "docx" 或 ".doc"），未设置时为 ".docx"。
     */
    public static String getDocFileSuffix() {
        DynamicObject row = QueryServiceHelper.queryOne(SYSPARAM, "value",
            new QFilter("number", "=", "docfilesuffix").toArray());
        String suffix = row == null ? null : row.getString("value");
        if (suffix == null || suffix.trim().isEmpty()) {
            return DEFAULT_SUFFIX;
        }
        suffix = suffix.trim();
        // The value is trimmed first, so "docx" becomes ".docx" and " .doc " becomes ".doc".
        return suffix.startsWith(".") ? suffix : "." + suffix;
    }
}
