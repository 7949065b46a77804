// Stand-in for the platform: a data entity (bill, basedata, entry row or query row) holding values by property name.
package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.FieldProp;
import kd.bos.entity.property.LargeTextProp;
import kd.bos.stub.Store;

public class DynamicObject {
    private final DynamicObjectType type;
    private final Map<String, Object> values = new HashMap<String, Object>();
    private final DataEntityState state = new DataEntityState();
    private Object parent;

    public DynamicObject(DynamicObjectType type) {
        this.type = type;
        for (IDataEntityProperty p : type.getProperties()) {
            if (p instanceof EntryProp) {
                values.put(p.getName(), new DynamicObjectCollection(((EntryProp) p).getItemType(), this));
            } else {
                values.put(p.getName(), ((FieldProp) p).getDefaultValue());
            }
        }
    }

    public DynamicObjectType getDataEntityType() {
        return type;
    }

    public DynamicObjectType getDynamicObjectType() {
        return type;
    }

    public DataEntityState getDataEntityState() {
        return state;
    }

    /** The owning row or bill of an entry row (null for a bill). */
    public Object getParent() {
        return parent;
    }

    void setParent(Object parent) {
        this.parent = parent;
    }

    public Object getPkValue() {
        Object id = type.getProperty("id") == null ? null : values.get("id");
        return id == null ? Long.valueOf(0L) : id;
    }

    /** A property value; "x_id" is the id of basedata x, "a.b.c" follows basedata references. */
    public Object get(String name) {
        if (type.getProperty(name) != null) {
            return values.get(name);
        }
        IDataEntityProperty base = companion(name);
        if (base instanceof BasedataProp) {
            DynamicObject ref = (DynamicObject) values.get(base.getName());
            return ref == null ? Long.valueOf(0L) : ref.getPkValue();
        }
        if (base instanceof LargeTextProp) {
            return values.get(name);
        }
        int dot = name.indexOf('.');
        if (dot > 0 && type.getProperty(name.substring(0, dot)) != null) {
            Object head = values.get(name.substring(0, dot));
            return head instanceof DynamicObject ? ((DynamicObject) head).get(name.substring(dot + 1)) : null;
        }
        throw new IllegalArgumentException("no property " + name + " on " + type.getName());
    }

    public Object get(IDataEntityProperty property) {
        return get(property.getName());
    }

    public void set(String name, Object value) {
        IDataEntityProperty p = type.getProperty(name);
        if (p == null) {
            IDataEntityProperty base = companion(name);
            if (base instanceof BasedataProp) {
                set(base.getName(), value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value);
                return;
            }
            if (base instanceof LargeTextProp) {
                values.put(name, value == null ? null : value.toString());
                return;
            }
            throw new IllegalArgumentException("no property " + name + " on " + type.getName());
        }
        if (p instanceof EntryProp) {
            DynamicObjectCollection rows = new DynamicObjectCollection(((EntryProp) p).getItemType(), this);
            if (value != null) {
                rows.addAll((java.util.Collection<? extends DynamicObject>) value);
            }
            values.put(name, rows);
        } else if (p instanceof BasedataProp) {
            values.put(name, reference(((BasedataProp) p).getBaseEntityId(), value));
        } else {
            values.put(name, ((FieldProp) p).convert(value));
        }
    }

    public void set(IDataEntityProperty property, Object value) {
        set(property.getName(), value);
    }

    public BigDecimal getBigDecimal(String name) {
        Object v = get(name);
        if (v == null || "".equals(v)) {
            return BigDecimal.ZERO;
        }
        return v instanceof BigDecimal ? (BigDecimal) v : new BigDecimal(v.toString().trim());
    }

    public boolean getBoolean(String name) {
        Object v = get(name);
        if (v instanceof Boolean) {
            return (Boolean) v;
        }
        if (v instanceof Number) {
            return ((Number) v).doubleValue() != 0;
        }
        return v != null && ("1".equals(v.toString()) || "true".equalsIgnoreCase(v.toString()));
    }

    public Date getDate(String name) {
        Object v = get(name);
        return v instanceof Number ? new Date(((Number) v).longValue()) : (Date) v;
    }

    public DynamicObject getDynamicObject(String name) {
        Object v = get(name);
        return v instanceof DynamicObject ? (DynamicObject) v : null;
    }

    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        Object v = get(name);
        return v == null ? new DynamicObjectCollection(null, this) : (DynamicObjectCollection) v;
    }

    public int getInt(String name) {
        return (int) getLong(name);
    }

    public long getLong(String name) {
        Object v = get(name);
        if (v instanceof DynamicObject) {
            v = ((DynamicObject) v).getPkValue();
        }
        if (v instanceof Number) {
            return ((Number) v).longValue();
        }
        if (v instanceof Boolean) {
            return ((Boolean) v) ? 1 : 0;
        }
        return v == null || v.toString().trim().isEmpty() ? 0L : new BigDecimal(v.toString().trim()).longValue();
    }

    public String getString(String name) {
        Object v = get(name);
        return v == null ? null : v.toString();
    }

    /** Internal: a deep copy (entry rows and referenced objects copied too). */
    public DynamicObject copy() {
        DynamicObject c = new DynamicObject(type);
        for (Map.Entry<String, Object> e : values.entrySet()) {
            Object v = e.getValue();
            if (v instanceof DynamicObjectCollection) {
                DynamicObjectCollection rows = (DynamicObjectCollection) c.values.get(e.getKey());
                for (DynamicObject row : (DynamicObjectCollection) v) {
                    rows.add(row.copy());
                }
            } else {
                c.values.put(e.getKey(), v instanceof DynamicObject ? ((DynamicObject) v).copy()
                    : v instanceof Date ? new Date(((Date) v).getTime()) : v);
            }
        }
        return c;
    }

    // The basedata / large-text field that a "x_id" / "x_tag" key belongs to.
    private IDataEntityProperty companion(String name) {
        int u = name.lastIndexOf('_');
        if (u <= 0) {
            return null;
        }
        String suffix = name.substring(u);
        IDataEntityProperty p = type.getProperty(name.substring(0, u));
        if ("_id".equals(suffix) && p instanceof BasedataProp || "_tag".equals(suffix) && p instanceof LargeTextProp) {
            return p;
        }
        return null;
    }

    // A basedata value: the object itself, or the stored object (id-only object when not stored) for an id/number.
    private static DynamicObject reference(String entity, Object value) {
        if (value == null || value instanceof DynamicObject) {
            return (DynamicObject) value;
        }
        String s = value.toString().trim();
        if (s.isEmpty()) {
            return null;
        }
        if (!(value instanceof Number) && !s.matches("-?\\d+")) {
            for (DynamicObject o : Store.all(entity)) {
                if (o.getDataEntityType().getProperty("number") != null && s.equals(o.getString("number"))) {
                    return o;
                }
            }
            return null;
        }
        long id = new BigDecimal(s).longValue();
        if (id == 0) {
            return null;
        }
        DynamicObject o = Store.load(entity, id);
        if (o == null) {
            o = new DynamicObject(EntityMetadataCache.getDataEntityType(entity));
            o.set("id", id);
        }
        return o;
    }

    @Override
    public String toString() {
        return type.getName() + values;
    }
}
