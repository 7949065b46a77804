/*
 * Helpers shared by import, API and form code. isNull defines emptiness for text, collections,
 * maps, arrays and numbers. format4ImportAndApi and isNotEmptyByImport both rely on it to decide
 * whether a value is present. getBaseDataFromCacheByImport builds its cache key from the output of
 * format4ImportAndApi and then loads the base data. The operate option builders create a new
 * OperateOption on each call, and the mutex variant adds one more variable to the plain one.
 */
package kd.occ.ocbase.common.util;

import java.lang.reflect.Array;
import java.math.BigDecimal;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 通用工具：空值判断、引入/API 数据的基础资料值、表单自定义参数、操作选项。
 */
public class CommonUtils {

    /** format4ImportAndApi 结果中记录所用属性（id / number / name）的键。 */
    private static final String IMPORT_PROP = "importprop";
    private static final String[] IMPORT_PROPS = {"id", "number", "name"};
    /**
     * Sentinel cached for a lookup that found nothing, so a remembered miss differs from a key
     * that was never cached; it is never returned to callers.
     */
    private static final Object NONE = new Object();

    /**
     * 是否为空：null、空白文本、空集合/映射、空数组（含基本类型数组），以及数值 0（0 即“无 id”、“无行数”）。
     */
    public static boolean isNull(Object value) {
        if (value == null) {
            return true;
        }
        if (value instanceof CharSequence) {
            return value.toString().trim().isEmpty();
        }
        if (value instanceof Collection) {
            return ((Collection<?>) value).isEmpty();
        }
        if (value instanceof Map) {
            return ((Map<?, ?>) value).isEmpty();
        }
        // The array check comes before the number checks and uses reflection, so it also covers
        // primitive arrays: new int[0] is empty, while new int[]{0} is not.
        if (value.getClass().isArray()) {
            return Array.getLength(value) == 0;
        }
        if (value instanceof BigDecimal) {
            return ((BigDecimal) value).signum() == 0;
        }
        if (value instanceof Number) {
            // Other numbers compare their double value with zero, so 0L, 0.0f and -0.0 all count
            // as empty.
            return ((Number) value).doubleValue() == 0;
        }
        return false;
    }

    /**
     * 规整引入/API 的字段值。值为映射（如 {"number":"X"}、{"id":5}，或整行数据）时复制其全部键；
     * 普通值按类型放入 "id"（数值、基础资料对象）或 "number"（文本）。"importprop" 记下用来定位数据的属性：
     * 依次取有值的 id、number、name。
     */
    @SuppressWarnings("unchecked")
    public static Map<String, Object> format4ImportAndApi(Object importValue) {
        Map<String, Object> result = new LinkedHashMap<String, Object>();
        if (importValue instanceof Map) {
            // Keys are turned into text with String.valueOf, so a null key becomes "null".
            for (Map.Entry<Object, Object> e : ((Map<Object, Object>) importValue).entrySet()) {
                result.put(String.valueOf(e.getKey()), e.getValue());
            }
            // The first non-empty of id, number and name wins. {"id":0,"number":"X"} records
            // number, because isNull treats 0 as empty. A map with none of the three gets no
            // importprop.
            for (String prop : IMPORT_PROPS) {
                if (!isNull(result.get(prop))) {
                    result.put(IMPORT_PROP, prop);
                    break;
                }
            }
        } else if (importValue instanceof DynamicObject) {
            result.put(IMPORT_PROP, "id");
            result.put("id", ((DynamicObject) importValue).getPkValue());
        } else if (importValue instanceof Number) {
            result.put(IMPORT_PROP, "id");
            result.put("id", importValue);
        } else if (importValue != null) {
            result.put(IMPORT_PROP, "number");
            // Any other non-null value, such as text, is trimmed and treated as a number; null
            // yields an empty map.
            result.put("number", importValue.toString().trim());
        }
        return result;
    }

    /**
     * 按引入数据中 field 的值取基础资料。filters 由调用方给出（已含按 importprop 的匹配条件）；
     * selectFields 为空时加载整个对象，否则为查询行。useCache 为真时结果（含“无”）按实体、字段值与条件
     * 缓存在 cache 中。没有匹配的数据时为 null。
     */
    public static DynamicObject getBaseDataFromCacheByImport(Map<String, Object> source, String field, String entity,
            String selectFields, QFilter[] filters, boolean useCache, Map<String, Object> cache) {
        Object fieldValue = source == null ? null : source.get(field);
        Map<String, Object> importMap = format4ImportAndApi(fieldValue);
        Object prop = importMap.get(IMPORT_PROP);
        // The key combines entity, field, the chosen property and its value, plus the text of each
        // filter, so the same value under different filters is cached separately.
        StringBuilder key = new StringBuilder("importbasedata|").append(entity).append('|').append(field).append('|')
                .append(prop).append('=').append(prop == null ? null : importMap.get(prop));
        if (filters != null) {
            for (QFilter f : filters) {
                key.append('|').append(f);
            }
        }
        boolean cached = useCache && cache != null;
        if (cached && cache.containsKey(key.toString())) {
            Object hit = cache.get(key.toString());
            // A hit on the NONE sentinel returns null without querying again.
            return hit instanceof DynamicObject ? (DynamicObject) hit : null;
        }
        DynamicObject data;
        if (selectFields == null || selectFields.trim().isEmpty()) {
            // With blank select fields, loadSingle is still called with "id" as its selection.
            data = BusinessDataServiceHelper.loadSingle(entity, "id", filters);
        } else {
            data = QueryServiceHelper.queryOne(entity, selectFields, filters);
        }
        if (cached) {
            cache.put(key.toString(), data == null ? NONE : data);
        }
        return data;
    }

    /** 引入数据中 field 是否有值（映射值看其 id/number/name 是否有值）。 */
    public static boolean isNotEmptyByImport(Map<String, Object> source, String field) {
        if (source == null || field == null) {
            return false;
        }
        Object value = source.get(field);
        if (value instanceof Map) {
            Map<String, Object> m = format4ImportAndApi(value);
            Object prop = m.get(IMPORT_PROP);
            // For a map value the check uses the property chosen by format4ImportAndApi, so
            // {"id":0} is empty while {"id":0,"name":"A"} is not.
            return prop != null && !isNull(m.get(prop));
        }
        // A DynamicObject always counts as present; other values follow isNull, so 0 and blank
        // text count as empty.
        return value instanceof DynamicObject || !isNull(value);
    }

    /** 表单自定义参数的文本值；没有该参数时为 null。 */
    public static String getStringCustomParamValue(IFormView view, String key) {
        if (view == null || view.getFormShowParameter() == null) {
            return null;
        }
        Object value = view.getFormShowParameter().getCustomParam(key);
        return value == null ? null : value.toString();
    }

    /** 代用户执行操作的选项：已校验权限（ishasright）、忽略警告（ignorewarn）。 */
    public static OperateOption getOperateOption() {
        OperateOption option = OperateOption.create();
        option.setVariableValue("ishasright", String.valueOf(true));
        option.setVariableValue("ignorewarn", String.valueOf(true));
        return option;
    }

    /** 在已加网络互斥锁的单据上执行操作的选项：同 getOperateOption，并跳过互斥检查（mutexcheck=false）。 */
    public static OperateOption getMutexOperateOption() {
        OperateOption option = getOperateOption();
        option.setVariableValue("mutexcheck", String.valueOf(false));
        return option;
    }
}
