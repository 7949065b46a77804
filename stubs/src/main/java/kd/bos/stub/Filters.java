// Stand-in for the platform: in-memory evaluation of QFilters over field paths of bills and their entry rows.
package kd.bos.stub;

import java.lang.reflect.Array;
import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.LargeTextProp;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;

public class Filters {
    private static final Map<String, DynamicObject> NO_ROWS = Collections.emptyMap();

    /** Header-level match of all filters; a condition on an entry field matches when any row matches. */
    public static boolean test(QFilter[] filters, DynamicObject bill) {
        return test(filters, bill, NO_ROWS);
    }

    /** Match of all filters where rows gives the current row of each entry (entry key -> row, null = no row). */
    public static boolean test(QFilter[] filters, DynamicObject bill, Map<String, DynamicObject> rows) {
        if (filters != null) {
            for (QFilter f : filters) {
                if (f != null && !test(f, bill, rows)) {
                    return false;
                }
            }
        }
        return true;
    }

    private static boolean test(QFilter f, DynamicObject bill, Map<String, DynamicObject> rows) {
        boolean r = match(f, bill, rows);
        for (Object[] n : f.getNests()) {
            r = "and".equals(n[0]) ? r && test((QFilter) n[1], bill, rows) : r || test((QFilter) n[1], bill, rows);
        }
        return r;
    }

    private static boolean match(QFilter f, DynamicObject bill, Map<String, DynamicObject> rows) {
        String cp = f.getCP();
        if ("ftlike".equals(cp)) {
            for (String field : f.getProperty().split(",")) {
                for (Object v : values(bill, field.trim(), rows)) {
                    for (String s : (String[]) f.getValue()) {
                        if (v != null && s != null && v.toString().toLowerCase().contains(s.trim().toLowerCase())) {
                            return true;
                        }
                    }
                }
            }
            return false;
        }
        Object value = f.getValue();
        if ("join".equals(cp)) {
            Object[] j = (Object[]) value;
            String joinField = (String) j[0];
            int dot = joinField.indexOf('.');
            List<Object> ids = new ArrayList<Object>();
            for (DynamicObject o : Store.all(joinField.substring(0, dot))) {
                if (test((QFilter) j[1], o, NO_ROWS)) {
                    ids.addAll(values(o, joinField.substring(dot + 1), NO_ROWS));
                }
            }
            cp = "in";
            value = ids;
        }
        List<Object> vals = values(bill, f.getProperty(), rows);
        if (vals.isEmpty()) {
            vals.add(null);
        }
        for (Object v : vals) {
            if (compare(v, cp, value)) {
                return true;
            }
        }
        return false;
    }

    /** The values at a field path (a.b.c follows basedata; entry fields, qualified or not, give one value per row). */
    public static List<Object> values(DynamicObject o, String path, Map<String, DynamicObject> rows) {
        List<Object> out = new ArrayList<Object>();
        collect(o, path.trim(), rows, out);
        return out;
    }

    private static void collect(DynamicObject o, String path, Map<String, DynamicObject> rows, List<Object> out) {
        DynamicObjectType t = o.getDataEntityType();
        int dot = path.indexOf('.');
        String head = dot < 0 ? path : path.substring(0, dot);
        String rest = dot < 0 ? null : path.substring(dot + 1);
        IDataEntityProperty p = t.getProperty(head);
        if (p == null) {
            if (companion(t, head)) {
                out.add(rest == null ? o.get(head) : null);
                return;
            }
            String prefix = entryPath(t, head);
            if (prefix != null) {
                collect(o, prefix + "." + path, rows, out);
            } else if (head.equals(t.getName()) && rest != null) {
                collect(o, rest, rows, out);
            } else {
                throw new KDBizException("no field " + path + " on " + t.getName());
            }
        } else if (p instanceof EntryProp && rest != null) {
            if (rows.containsKey(head)) {
                if (rows.get(head) == null) {
                    out.add(null);
                } else {
                    collect(rows.get(head), rest, rows, out);
                }
            } else {
                for (DynamicObject r : o.getDynamicObjectCollection(head)) {
                    collect(r, rest, rows, out);
                }
            }
        } else {
            Object v = o.get(head);
            if (rest == null) {
                out.add(v);
            } else if (v instanceof DynamicObject) {
                collect((DynamicObject) v, rest, NO_ROWS, out);
            } else {
                out.add(null);
            }
        }
    }

    /** The entry path ("" = header, "itementry", "itementry.subentryentity") in which a field path lies. */
    public static String level(DynamicObjectType t, String path) {
        return (String) walk(t, path.trim())[0];
    }

    /** The property a field path ends at (null for "x_id" keys and unknown paths). */
    public static IDataEntityProperty leaf(DynamicObjectType t, String path) {
        return (IDataEntityProperty) walk(t, path.trim())[1];
    }

    private static Object[] walk(DynamicObjectType t, String path) {
        String level = "";
        while (true) {
            int dot = path.indexOf('.');
            String head = dot < 0 ? path : path.substring(0, dot);
            String rest = dot < 0 ? null : path.substring(dot + 1);
            IDataEntityProperty p = t.getProperty(head);
            if (p == null) {
                String prefix = companion(t, head) ? null : entryPath(t, head);
                if (prefix != null) {
                    path = prefix + "." + path;
                    continue;
                }
                if (head.equals(t.getName()) && rest != null) {
                    path = rest;
                    continue;
                }
                return new Object[] {level, null};
            }
            if (p instanceof EntryProp && rest != null) {
                level = level.isEmpty() ? head : level + "." + head;
                t = ((EntryProp) p).getItemType();
                path = rest;
                continue;
            }
            if (p instanceof BasedataProp && rest != null) {
                try {
                    return new Object[] {level, leaf(kd.bos.entity.EntityMetadataCache.getDataEntityType(
                        ((BasedataProp) p).getBaseEntityId()), rest)};
                } catch (KDBizException e) {
                    return new Object[] {level, null};
                }
            }
            return new Object[] {level, p};
        }
    }

    /** The row contexts of a bill at an entry level: one map entry key -> row per row combination (left join). */
    public static List<Map<String, DynamicObject>> expand(DynamicObject bill, String level) {
        List<Map<String, DynamicObject>> out = new ArrayList<Map<String, DynamicObject>>();
        expand(bill, level.isEmpty() ? new String[0] : level.split("\\."), 0, new HashMap<String, DynamicObject>(), out);
        return out;
    }

    private static void expand(DynamicObject o, String[] keys, int i, Map<String, DynamicObject> ctx,
        List<Map<String, DynamicObject>> out) {
        if (i == keys.length) {
            out.add(new HashMap<String, DynamicObject>(ctx));
            return;
        }
        List<DynamicObject> rows = o == null ? Collections.<DynamicObject>emptyList() : o.getDynamicObjectCollection(keys[i]);
        if (rows.isEmpty()) {
            rows = Collections.singletonList(null);
        }
        for (DynamicObject r : rows) {
            ctx.put(keys[i], r);
            expand(r, keys, i + 1, ctx, out);
        }
        ctx.remove(keys[i]);
    }

    /** The field paths a filter (and its chained filters) reads. */
    public static List<String> paths(QFilter[] filters) {
        List<String> out = new ArrayList<String>();
        if (filters != null) {
            for (QFilter f : filters) {
                if (f != null) {
                    out.addAll(Arrays.asList(f.getProperty().split(",")));
                    for (Object[] n : f.getNests()) {
                        out.addAll(paths(new QFilter[] {(QFilter) n[1]}));
                    }
                }
            }
        }
        return out;
    }

    /** The comparison of a field value with a filter value under an operator. */
    public static boolean compare(Object v, String cp, Object value) {
        v = plain(v);
        value = plain(value);
        if ("=".equals(cp) || "==".equals(cp)) {
            // As in SQL, "= null" matches no row ("is null" does).
            return value != null && eq(v, value);
        } else if ("!=".equals(cp) || "<>".equals(cp)) {
            // A null or blank field value against a non-empty filter value counts as unequal here,
            // so "!=" is true (null "!=" "x" gives true), unlike SQL, where "<>" against NULL is
            // never true.
            return !eq(v, value);
        } else if (">".equals(cp) || ">=".equals(cp) || "<".equals(cp) || "<=".equals(cp)) {
            Integer c = cmp(v, value);
            return c != null && (cp.startsWith(">") ? c > 0 || c == 0 && cp.endsWith("=") : c < 0 || c == 0 && cp.endsWith("="));
        } else if ("in".equals(cp) || "not in".equals(cp)) {
            boolean found = false;
            for (Object o : list(value)) {
                found |= eq(v, plain(o));
            }
            return found == "in".equals(cp);
        } else if ("like".equals(cp) || "not like".equals(cp)) {
            boolean m = v != null && value != null && Pattern.compile(("\\Q" + value + "\\E").replace("%", "\\E.*\\Q")
                .replace("_", "\\E.\\Q"), Pattern.CASE_INSENSITIVE | Pattern.DOTALL).matcher(v.toString()).matches();
            return m == "like".equals(cp);
        } else if ("is null".equals(cp)) {
            // A blank or whitespace-only text also counts as null here, unlike SQL "IS NULL",
            // which matches only NULL; "is not null" below is its exact negation.
            return v == null || "".equals(v.toString().trim());
        } else if ("is not null".equals(cp)) {
            return v != null && !"".equals(v.toString().trim());
        }
        throw new KDBizException("unknown filter operator " + cp);
    }

    private static Object plain(Object v) {
        return v instanceof DynamicObject ? ((DynamicObject) v).getPkValue() : v;
    }

    private static List<Object> list(Object value) {
        List<Object> l = new ArrayList<Object>();
        if (value instanceof Collection) {
            l.addAll((Collection<?>) value);
        } else if (value != null && value.getClass().isArray()) {
            for (int i = 0; i < Array.getLength(value); i++) {
                l.add(Array.get(value, i));
            }
        } else {
            l.add(value);
        }
        return l;
    }

    private static boolean eq(Object a, Object b) {
        if (a == null || b == null) {
            Object o = a == null ? b : a;
            return o == null || "".equals(o.toString().trim()) || num(o) != null && num(o).signum() == 0;
        }
        Integer c = cmp(a, b);
        return c != null ? c == 0 : a.toString().equals(b.toString());
    }

    private static Integer cmp(Object a, Object b) {
        if (a == null || b == null) {
            return null;
        }
        if (a instanceof Boolean || b instanceof Boolean) {
            return Boolean.compare(bool(a), bool(b));
        }
        if (a instanceof Date || b instanceof Date) {
            Date x = date(a);
            Date y = date(b);
            return x == null || y == null ? null : x.compareTo(y);
        }
        if (a instanceof Number || b instanceof Number) {
            BigDecimal x = num(a);
            BigDecimal y = num(b);
            return x == null || y == null ? null : x.compareTo(y);
        }
        return a.toString().compareTo(b.toString());
    }

    private static boolean bool(Object o) {
        return o instanceof Boolean ? (Boolean) o : "1".equals(o.toString().trim()) || "true".equalsIgnoreCase(o.toString().trim());
    }

    private static BigDecimal num(Object o) {
        if (o instanceof BigDecimal) {
            return (BigDecimal) o;
        }
        try {
            return o instanceof Number || o instanceof String ? new BigDecimal(o.toString().trim()) : null;
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private static Date date(Object o) {
        if (o instanceof Date) {
            return (Date) o;
        }
        if (o instanceof Number) {
            return new Date(((Number) o).longValue());
        }
        String s = o.toString().trim();
        try {
            return new SimpleDateFormat(s.length() > 10 ? "yyyy-MM-dd HH:mm:ss" : "yyyy-MM-dd").parse(s);
        } catch (ParseException e) {
            return null;
        }
    }

    private static boolean companion(DynamicObjectType t, String key) {
        int u = key.lastIndexOf('_');
        if (u <= 0) {
            return false;
        }
        IDataEntityProperty p = t.getProperty(key.substring(0, u));
        return "_id".equals(key.substring(u)) && p instanceof BasedataProp || "_tag".equals(key.substring(u)) && p instanceof LargeTextProp;
    }

    private static String entryPath(DynamicObjectType t, String field) {
        for (IDataEntityProperty e : t.getProperties()) {
            if (e instanceof EntryProp) {
                DynamicObjectType it = ((EntryProp) e).getItemType();
                if ((it.getProperty(field) != null || companion(it, field)) && !"id".equals(field) && !"seq".equals(field)) {
                    return e.getName();
                }
                String sub = entryPath(it, field);
                if (sub != null) {
                    return e.getName() + "." + sub;
                }
            }
        }
        return null;
    }
}
