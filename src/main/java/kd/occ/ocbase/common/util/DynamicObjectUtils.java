/*
 * Null-tolerant readers and writers for platform data entity objects. Every reader goes through
 * value, which turns a null object, a null name or an unknown property into null, then usually
 * through pkOf, which replaces a referenced object by its primary key and blank text by null, and
 * finally through toId or a type-specific conversion. The writers look up whether the target
 * property is a base-data property and write either "prop_id" or the field itself.
 * copyPropertiesWithOutId walks the source type's properties and recurses into entry rows.
 */
package kd.occ.ocbase.common.util;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.LargeTextProp;

/**
 * DynamicObject 的空安全读写。
 * <p>
 * 属性名可以是字段、"x_id"（基础资料 x 的 id）或点分路径（"a.b"，也是查询结果的列名）。对象为 null、
 * 属性不存在或值为空时，各读取方法返回“无值”：long 为 0，Long/String 为 null，boolean 为 false，
 * BigDecimal 为 0。基础资料字段与普通的 id 字段（long/文本）都按 id 读取。
 */
public class DynamicObjectUtils {

    /** 对象的主键（long），对象为 null 时为 0。 */
    public static long getPkValue(DynamicObject dynObj) {
        // The primary key is reduced by toId: a numeric key as is, numeric text parsed, other text
        // 0.
        return dynObj == null ? 0L : toId(dynObj.getPkValue());
    }

    /** prop 所引用对象的主键；prop 也可以是普通的 id 字段。无值为 0。 */
    public static long getPkValue(DynamicObject dynObj, String prop) {
        // pkOf turns a referenced object into its key, so a base-data field and a plain long or
        // text id field give the same number.
        return toId(pkOf(value(dynObj, prop)));
    }

    /** 同 getPkValue(dynObj, prop)，但无值（含 id 为 0）时为 null。 */
    public static Long getObjectLong(DynamicObject dynObj, String prop) {
        long id = getPkValue(dynObj, prop);
        // An id of 0 is reported as null, the same as no value.
        return id == 0L ? null : Long.valueOf(id);
    }

    /** prop 的 id（即 "prop_id" 的值），无值为 0。 */
    public static long getPkId(DynamicObject dynObj, String prop) {
        return getDynamicObjectLPkValue(dynObj, prop);
    }

    /** prop 所引用对象的主键文本；无值为 null。 */
    public static String getStrPkValue(DynamicObject dynObj, String prop) {
        Object pk = pkOf(value(dynObj, prop));
        return pk == null ? null : pk.toString();
    }

    /** 读取 "prop_id"（不加载引用对象）；prop 不是基础资料时读取字段本身。无值为 0。 */
    public static long getDynamicObjectLPkValue(DynamicObject dynObj, String prop) {
        if (dynObj == null || prop == null) {
            return 0L;
        }
        // For a base-data property the "_id" companion holds the id, so the referenced object is
        // not loaded.
        if (dynObj.getDataEntityType().getProperty(prop) instanceof BasedataProp) {
            return toId(value(dynObj, prop + "_id"));
        }
        return getPkValue(dynObj, prop);
    }

    /** 写入 "prop_id"（基础资料按 id 引用，0 为清空）；prop 不是基础资料时写入字段本身。 */
    public static void setDynamicObjectLPkValue(DynamicObject dynObj, String prop, long id) {
        if (dynObj == null || prop == null) {
            return;
        }
        if (dynObj.getDataEntityType().getProperty(prop) instanceof BasedataProp) {
            dynObj.set(prop + "_id", id);
        } else {
            dynObj.set(prop, id);
        }
    }

    /** 把 src 的 srcProp 引用（id）复制到 dest 的 destProp；同一基础资料时直接引用同一对象。 */
    public static void copyDynamicObjectLPkValue(DynamicObject src, String srcProp, DynamicObject dest, String destProp) {
        if (dest == null || destProp == null) {
            return;
        }
        // The source is read leniently, so a null src or missing srcProp copies id 0 and clears
        // the destination reference.
        Object v = value(src, srcProp);
        IDataEntityProperty p = dest.getDataEntityType().getProperty(destProp);
        // The object is shared only when the destination's base-data type equals the source
        // object's entity name; otherwise only its key is copied, e.g. a record of another
        // base-data type with id 42 becomes a reference to id 42 of the destination's own type.
        if (v instanceof DynamicObject && p instanceof BasedataProp
                && ((BasedataProp) p).getBaseEntityId().equals(((DynamicObject) v).getDataEntityType().getName())) {
            dest.set(destProp, v);
            return;
        }
        setDynamicObjectLPkValue(dest, destProp, toId(pkOf(v)));
    }

    /** 字段文本；基础资料为其主键文本。无值为 null。 */
    public static String getString(DynamicObject dynObj, String prop) {
        Object v = value(dynObj, prop);
        // A referenced object is reported as its key text, not its name or number.
        if (v instanceof DynamicObject) {
            v = ((DynamicObject) v).getPkValue();
        }
        return v == null ? null : v.toString();
    }

    /** 布尔值：true/1/"1"/"true" 为真，其余（含无值）为假。 */
    public static boolean getBoolean(DynamicObject dynObj, String prop) {
        Object v = value(dynObj, prop);
        if (v instanceof Boolean) {
            return (Boolean) v;
        }
        // Any non-zero number is true, including fractions such as 0.5.
        if (v instanceof Number) {
            return ((Number) v).doubleValue() != 0;
        }
        if (v instanceof String) {
            String s = ((String) v).trim();
            // Text is trimmed and "true" is compared case-insensitively, so " TRUE " is true while
            // "yes" or "2" are false.
            return "1".equals(s) || "true".equalsIgnoreCase(s);
        }
        return false;
    }

    /** 数值；无值或非数字文本为 0。 */
    public static BigDecimal getBigDecimal(DynamicObject dynObj, String prop) {
        Object v = value(dynObj, prop);
        if (v instanceof BigDecimal) {
            return (BigDecimal) v;
        }
        // Other numbers go through their text, so a Double 0.1 becomes exactly 0.1; unparsable
        // text such as "abc" becomes 0.
        if (v instanceof Number || v instanceof String) {
            String s = v.toString().trim();
            try {
                return s.isEmpty() ? BigDecimal.ZERO : new BigDecimal(s);
            } catch (NumberFormatException e) {
                return BigDecimal.ZERO;
            }
        }
        if (v instanceof Boolean) {
            return ((Boolean) v) ? BigDecimal.ONE : BigDecimal.ZERO;
        }
        return BigDecimal.ZERO;
    }

    /** 长整数（基础资料为其主键）；无值为 0。 */
    public static long getLong(DynamicObject dynObj, String prop) {
        Object v = value(dynObj, prop);
        // Booleans map to 1 and 0; everything else goes through pkOf and toId, so a referenced
        // object gives its key and "12.9" gives 12.
        if (v instanceof Boolean) {
            return ((Boolean) v) ? 1L : 0L;
        }
        return toId(pkOf(v));
    }

    /** 集合转为列表（新列表；null 为空列表）。 */
    public static List<DynamicObject> convertDynamicObjList(DynamicObjectCollection coll) {
        return coll == null ? new ArrayList<DynamicObject>() : new ArrayList<DynamicObject>(coll);
    }

    /**
     * 把 source 的属性值复制到 target（两者同名的属性），主键 id 除外；分录按行复制（各行同样不带 id）。
     * 基础资料引用同一对象；target 不是基础资料而 source 是时写入其主键。
     */
    public static void copyPropertiesWithOutId(DynamicObject target, DynamicObject source) {
        if (target == null || source == null) {
            return;
        }
        // Properties are taken from the source type and looked up by name on the target, so
        // properties that only the target has keep their values.
        for (IDataEntityProperty sp : source.getDataEntityType().getProperties()) {
            String name = sp.getName();
            IDataEntityProperty tp = target.getDataEntityType().getProperty(name);
            // Skipping "id" keeps the target's own primary key; the recursion applies the same
            // skip to every entry row.
            if ("id".equals(name) || tp == null) {
                continue;
            }
            Object v = source.get(name);
            if (tp instanceof EntryProp) {
                // An entry on one side and a plain field on the other is never copied in either
                // direction.
                if (!(sp instanceof EntryProp)) {
                    continue;
                }
                DynamicObjectCollection rows = target.getDynamicObjectCollection(name);
                // Existing target rows are cleared first, so the target entry ends with one new
                // row per source row.
                rows.clear();
                for (DynamicObject row : (DynamicObjectCollection) v) {
                    copyPropertiesWithOutId(rows.addNew(), row);
                }
            } else if (sp instanceof EntryProp) {
                continue;
            } else if (tp instanceof BasedataProp && v instanceof DynamicObject
                    && !((BasedataProp) tp).getBaseEntityId().equals(((DynamicObject) v).getDataEntityType().getName())) {
                // A reference to a different base-data type is written as the key only, so the
                // target field points at its own type's record with that id.
                target.set(name, ((DynamicObject) v).getPkValue());
            } else {
                // Same-type references are shared as objects, a plain target field receives the
                // key of a referenced source object, and all other values are set as they are.
                target.set(name, !(tp instanceof BasedataProp) && v instanceof DynamicObject ? ((DynamicObject) v).getPkValue() : v);
                // Large-text fields carry a "_tag" companion, copied only when both sides are
                // large text.
                if (sp instanceof LargeTextProp && tp instanceof LargeTextProp) {
                    target.set(name + "_tag", source.get(name + "_tag"));
                }
            }
        }
    }

    // The value at prop, or null when the object is null or has no such property / path.
    private static Object value(DynamicObject dynObj, String prop) {
        if (dynObj == null || prop == null) {
            return null;
        }
        // The platform getter raises IllegalArgumentException for an unknown name; catching it is
        // what lets every reader return its empty value instead of failing.
        try {
            return dynObj.get(prop);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    // The id a value stands for: a referenced object's pk, a number, or an id text; null for no value.
    private static Object pkOf(Object v) {
        if (v instanceof DynamicObject) {
            return ((DynamicObject) v).getPkValue();
        }
        // Blank text counts as no value, e.g. "  " becomes null and then id 0.
        if (v instanceof String && ((String) v).trim().isEmpty()) {
            return null;
        }
        return v;
    }

    /**
     * Reduces a key to long: numbers via longValue, integer text parsed exactly, decimal text such
     * as "7.0" truncated through BigDecimal to 7, and null or other text to 0.
     */
    private static long toId(Object pk) {
        if (pk instanceof Number) {
            return ((Number) pk).longValue();
        }
        if (pk == null) {
            return 0L;
        }
        String s = pk.toString().trim();
        if (s.matches("-?\\d+")) {
            return Long.parseLong(s);
        }
        try {
            return new BigDecimal(s).longValue();
        } catch (NumberFormatException e) {
            return 0L;
        }
    }
}
