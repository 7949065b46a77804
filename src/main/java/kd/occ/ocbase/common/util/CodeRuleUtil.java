/*
 * Issues bill numbers per form from a prefix and a zero-padded serial. getCodeRule and
 * readCodeRule both load or build the rule with rule(), compute the serial with nextSerial, and
 * format the result. Only getCodeRule writes the serial back and saves the rule, which also
 * persists a rule that was created on the fly. Both methods are synchronized on the class, so
 * calls within one JVM do not interleave.
 */
package kd.occ.ocbase.common.util;

import java.util.ArrayList;
import java.util.List;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 编码规则：单据编号 = 前缀 + 定长流水号。每个表单的规则与已发放的流水号保存在实体 ocbsoc_coderule
 * （billformid、prefix、length、serial）中；没有规则行时前缀取表单标识去掉应用前缀后的大写加 "-"，6 位流水。
 * 下一个流水号 = max(已发放流水号, 该表单已有单据编号中的最大流水号) + 1。
 */
public class CodeRuleUtil {
    private static final String CODERULE = "ocbsoc_coderule";
    private static final int DEFAULT_LENGTH = 6;

    /** 取下一个单据编号，并记为已发放。 */
    public static synchronized String getCodeRule(String formId) {
        DynamicObject rule = rule(formId);
        long next = nextSerial(formId, rule);
        // Saving the issued serial makes the next call start at least one higher, even before a
        // bill with this number is saved.
        rule.set("serial", next);
        SaveServiceHelper.save(new DynamicObject[] {rule});
        return format(rule, next);
    }

    /** 读出新单据将得到的编号（不记为已发放；单据保存后以其编号为准）。 */
    public static synchronized String readCodeRule(String formId) {
        DynamicObject rule = rule(formId);
        return format(rule, nextSerial(formId, rule));
    }

    // The stored rule of the form, or a new (unsaved) rule with the default prefix and length.
    private static DynamicObject rule(String formId) {
        DynamicObject rule = BusinessDataServiceHelper.loadSingle(CODERULE, "id,billformid,prefix,length,serial",
            new QFilter("billformid", "=", formId).toArray());
        if (rule == null) {
            rule = BusinessDataServiceHelper.newDynamicObject(CODERULE);
            rule.set("billformid", formId);
            // The name is the part after the first underscore, or the whole id when there is no
            // underscore, since indexOf returns -1; "xx_order" therefore gives the prefix
            // "ORDER-".
            String name = formId == null ? "BILL" : formId.substring(formId.indexOf('_') + 1);
            rule.set("prefix", name.toUpperCase() + "-");
            rule.set("length", DEFAULT_LENGTH);
        }
        return rule;
    }

    private static long nextSerial(String formId, DynamicObject rule) {
        long max = rule.getLong("serial");
        String prefix = prefix(rule);
        for (String billNo : billNos(formId)) {
            // A number counts only if it starts with the prefix and the rest is 1 to 18 digits,
            // which keeps Long.parseLong in range. With serial 7 and bills P-000012 and P-X1, the
            // next serial is 13.
            if (billNo != null && billNo.startsWith(prefix) && billNo.length() > prefix.length()) {
                String digits = billNo.substring(prefix.length());
                if (digits.matches("\\d{1,18}")) {
                    max = Math.max(max, Long.parseLong(digits));
                }
            }
        }
        return max + 1;
    }

    // The bill numbers stored for the form (none when the form has no schema or no billno field).
    private static List<String> billNos(String formId) {
        List<String> l = new ArrayList<String>();
        try {
            // Forms without a billno property, or whose metadata lookup throws KDBizException,
            // contribute no numbers.
            if (formId == null || EntityMetadataCache.getDataEntityType(formId).getProperty("billno") == null) {
                return l;
            }
        } catch (KDBizException e) {
            return l;
        }
        // Every billno of the form is read with no filter on each call.
        for (DynamicObject row : QueryServiceHelper.query(formId, "billno", null)) {
            l.add(row.getString("billno"));
        }
        return l;
    }

    private static String prefix(DynamicObject rule) {
        String prefix = rule.getString("prefix");
        return prefix == null ? "" : prefix;
    }

    private static String format(DynamicObject rule, long serial) {
        // A length of 0 or less falls back to 6, and a longer serial is not cut, so length 3 and
        // serial 1234 give "P-1234".
        int length = rule.getInt("length") > 0 ? rule.getInt("length") : DEFAULT_LENGTH;
        StringBuilder digits = new StringBuilder(String.valueOf(serial));
        while (digits.length() < length) {
            digits.insert(0, '0');
        }
        return prefix(rule) + digits;
    }
}
