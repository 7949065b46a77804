// Stand-in for the platform: flat queries over the in-memory store (one row per bill, or per entry row when an entry field is selected or filtered).
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BigIntProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.FieldProp;
import kd.bos.entity.property.TextProp;
import kd.bos.orm.query.QFilter;
import kd.bos.stub.Filters;
import kd.bos.stub.Store;

public class QueryServiceHelper {
    public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters) {
        return query(entityName, selectFields, filters, null);
    }

    /** Rows whose property names are the selected fields ("a.b" kept; "x as y" or "x y" names the column y). */
    public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters, String orderBy) {
        MainEntityType t = EntityMetadataCache.getDataEntityType(entityName);
        List<String> paths = new ArrayList<String>();
        List<String> names = new ArrayList<String>();
        for (String f : selectFields.split(",")) {
            String[] pn = f.trim().split("\\s+((?i:as)\\s+)?");
            if (!pn[0].isEmpty()) {
                paths.add(pn[0].trim());
                names.add(pn[pn.length - 1].trim());
            }
        }
        List<String[]> order = order(orderBy);
        List<String> all = new ArrayList<String>(paths);
        all.addAll(Filters.paths(filters));
        for (String[] o : order) {
            all.add(o[0]);
        }
        String level = "";
        for (String p : all) {
            String l = Filters.level(t, p);
            if (l.split("\\.").length > level.split("\\.").length || level.isEmpty()) {
                level = l;
            }
        }
        DynamicObjectType rowType = new DynamicObjectType(entityName, t.getAlias());
        for (int i = 0; i < paths.size(); i++) {
            column(Filters.leaf(t, paths.get(i)), paths.get(i)).init(names.get(i), names.get(i), rowType);
        }
        final List<Object[]> rows = new ArrayList<Object[]>();
        for (DynamicObject bill : Store.all(entityName)) {
            for (Map<String, DynamicObject> ctx : Filters.expand(bill, level)) {
                if (Filters.test(filters, bill, ctx)) {
                    DynamicObject row = new DynamicObject(rowType);
                    for (int i = 0; i < paths.size(); i++) {
                        row.set(names.get(i), first(bill, paths.get(i), ctx));
                    }
                    Object[] keys = new Object[order.size() + 1];
                    keys[0] = row;
                    for (int i = 0; i < order.size(); i++) {
                        keys[i + 1] = first(bill, order.get(i)[0], ctx);
                    }
                    rows.add(keys);
                }
            }
        }
        sort(rows, order);
        DynamicObjectCollection out = new DynamicObjectCollection(rowType, null);
        for (Object[] r : rows) {
            out.add((DynamicObject) r[0]);
        }
        return out;
    }

    public static DynamicObject queryOne(String entityName, String selectFields, QFilter[] filters) {
        DynamicObjectCollection rows = query(entityName, selectFields, filters);
        return rows.isEmpty() ? null : rows.get(0);
    }

    public static boolean exists(String entityName, QFilter[] filters) {
        return BusinessDataServiceHelper.load(entityName, "id", filters).length > 0;
    }

    /** The pks of the matching objects, ordered by orderBy (null/"" = stored order), at most top (-1 = all). */
    public static List<Object> queryPrimaryKeys(String entityName, QFilter[] filters, String orderBy, int top) {
        List<String[]> order = order(orderBy);
        List<Object[]> rows = new ArrayList<Object[]>();
        for (DynamicObject bill : BusinessDataServiceHelper.load(entityName, "id", filters)) {
            Object[] keys = new Object[order.size() + 1];
            keys[0] = bill.getPkValue();
            for (int i = 0; i < order.size(); i++) {
                keys[i + 1] = first(bill, order.get(i)[0], Collections.<String, DynamicObject>emptyMap());
            }
            rows.add(keys);
        }
        sort(rows, order);
        List<Object> pks = new ArrayList<Object>();
        for (Object[] r : rows) {
            if (top >= 0 && pks.size() >= top) {
                break;
            }
            pks.add(r[0]);
        }
        return pks;
    }

    private static Object first(DynamicObject bill, String path, Map<String, DynamicObject> ctx) {
        List<Object> v = Filters.values(bill, path, ctx);
        Object o = v.isEmpty() ? null : v.get(0);
        return o instanceof DynamicObject ? ((DynamicObject) o).getPkValue() : o;
    }

    // A column of the kind of the selected field (basedata columns hold the referenced id).
    private static FieldProp column(IDataEntityProperty p, String path) {
        if (p == null) {
            return path.endsWith("_id") || path.endsWith(".id") || "id".equals(path) ? new BigIntProp() : new TextProp();
        }
        if (p instanceof BasedataProp) {
            return new BigIntProp();
        }
        if (p instanceof EntryProp) {
            return new TextProp();
        }
        try {
            return (FieldProp) p.getClass().newInstance();
        } catch (Exception e) {
            return new TextProp();
        }
    }

    private static List<String[]> order(String orderBy) {
        List<String[]> l = new ArrayList<String[]>();
        if (orderBy != null) {
            for (String o : orderBy.split(",")) {
                String[] w = o.trim().split("\\s+");
                if (!w[0].isEmpty()) {
                    l.add(new String[] {w[0], w.length > 1 ? w[1].toLowerCase() : "asc"});
                }
            }
        }
        return l;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static void sort(List<Object[]> rows, final List<String[]> order) {
        if (order.isEmpty()) {
            return;
        }
        Collections.sort(rows, new Comparator<Object[]>() {
            public int compare(Object[] a, Object[] b) {
                for (int i = 0; i < order.size(); i++) {
                    Object x = a[i + 1];
                    Object y = b[i + 1];
                    // Nulls sort before any value when ascending and after it when descending, a
                    // fixed order here; the platform leaves the null order to the database.
                    int c = x == null ? (y == null ? 0 : -1) : y == null ? 1
                        : x instanceof Comparable && x.getClass() == y.getClass() ? ((Comparable) x).compareTo(y)
                        : Filters.compare(x, "<", y) ? -1 : Filters.compare(x, ">", y) ? 1 : 0;
                    if (c != 0) {
                        return "desc".equals(order.get(i)[1]) ? -c : c;
                    }
                }
                return 0;
            }
        });
    }
}
