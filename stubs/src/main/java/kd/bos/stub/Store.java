// Stand-in for the platform: the in-memory database, one table of bills per entity, kept as deep copies.
package kd.bos.stub;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.db.DB;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;

/**
 * Keeps bills in memory per entity name, keyed by id in insertion order, storing a copy on save
 * and returning copies from load and all. Save gives a zero id a new one from DB.genLongId and
 * renumbers entry rows' seq from 1. Loads replace basedata values with the stored referenced
 * bills, two levels deep. Primary keys are read as numbers, so "12" and 12 find the same bill.
 */
public class Store {
    private static final Map<String, LinkedHashMap<Long, DynamicObject>> TABLES =
        new HashMap<String, LinkedHashMap<Long, DynamicObject>>();

    /** Assigns ids to the bill and its entry rows (0 -> DB.genLongId), sets seq, keeps a deep copy. */
    public static synchronized void save(DynamicObject bill) {
        assignIds(bill);
        String entity = bill.getDataEntityType().getName();
        LinkedHashMap<Long, DynamicObject> t = TABLES.get(entity);
        if (t == null) {
            t = new LinkedHashMap<Long, DynamicObject>();
            TABLES.put(entity, t);
        }
        t.put((Long) bill.getPkValue(), bill.copy());
    }

    /** A deep copy of the stored bill, or null. */
    public static synchronized DynamicObject load(String entity, Object pk) {
        LinkedHashMap<Long, DynamicObject> t = TABLES.get(entity);
        Long id = toId(pk);
        DynamicObject o = t == null || id == null ? null : t.get(id);
        return o == null ? null : refresh(o.copy(), 2);
    }

    /** Deep copies of all stored bills of the entity, in insertion order. */
    public static synchronized List<DynamicObject> all(String entity) {
        List<DynamicObject> l = new ArrayList<DynamicObject>();
        LinkedHashMap<Long, DynamicObject> t = TABLES.get(entity);
        if (t != null) {
            for (DynamicObject o : t.values()) {
                l.add(refresh(o.copy(), 2));
            }
        }
        return l;
    }

    public static synchronized boolean delete(String entity, Object pk) {
        LinkedHashMap<Long, DynamicObject> t = TABLES.get(entity);
        Long id = toId(pk);
        return t != null && id != null && t.remove(id) != null;
    }

    public static synchronized void clear() {
        TABLES.clear();
    }

    private static void assignIds(DynamicObject o) {
        if (o.getDataEntityType().getProperty("id") != null && ((Long) o.getPkValue()) == 0L) {
            o.set("id", DB.genLongId(o.getDataEntityType().getAlias()));
        }
        for (IDataEntityProperty p : o.getDataEntityType().getProperties()) {
            if (p instanceof EntryProp) {
                DynamicObjectCollection rows = o.getDynamicObjectCollection(p.getName());
                for (int i = 0; i < rows.size(); i++) {
                    if (rows.get(i).getDataEntityType().getProperty("seq") != null) {
                        rows.get(i).set("seq", i + 1);
                    }
                    assignIds(rows.get(i));
                }
            }
        }
    }

    // Basedata values of a loaded object are replaced by the stored referenced objects (to the given depth).
    private static DynamicObject refresh(DynamicObject o, int depth) {
        if (depth <= 0) {
            return o;
        }
        for (IDataEntityProperty p : o.getDataEntityType().getProperties()) {
            if (p instanceof EntryProp) {
                for (DynamicObject row : o.getDynamicObjectCollection(p.getName())) {
                    refresh(row, depth);
                }
            } else if (p instanceof BasedataProp && o.get(p.getName()) instanceof DynamicObject) {
                DynamicObject ref = (DynamicObject) o.get(p.getName());
                LinkedHashMap<Long, DynamicObject> t = TABLES.get(((BasedataProp) p).getBaseEntityId());
                DynamicObject stored = t == null ? null : t.get(toId(ref.getPkValue()));
                if (stored != null) {
                    o.set(p.getName(), refresh(stored.copy(), depth - 1));
                }
            }
        }
        return o;
    }

    private static Long toId(Object pk) {
        if (pk instanceof DynamicObject) {
            pk = ((DynamicObject) pk).getPkValue();
        }
        if (pk == null || pk.toString().trim().isEmpty()) {
            return null;
        }
        try {
            return new java.math.BigDecimal(pk.toString().trim()).longValue();
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
