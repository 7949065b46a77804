// Stand-in for the platform: a query condition (field path, operator, value) with and/or-chained conditions.
package kd.bos.orm.query;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class QFilter {
    private final String property;
    private final String cp;
    private final Object value;
    private final List<Object[]> nest = new ArrayList<Object[]>();

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp == null ? "=" : cp.trim().toLowerCase();
        this.value = value;
    }

    /** Sub-query: the value of property is among the values of "entity.field" of the entity's rows matching filter. */
    public static QFilter join(String property, String joinField, QFilter filter) {
        return new QFilter(property, "join", new Object[] {joinField, filter});
    }

    public QFilter and(String property, String cp, Object value) {
        return and(new QFilter(property, cp, value));
    }

    public QFilter and(QFilter filter) {
        if (filter != null) {
            nest.add(new Object[] {"and", filter});
        }
        return this;
    }

    public QFilter or(QFilter filter) {
        if (filter != null) {
            nest.add(new Object[] {"or", filter});
        }
        return this;
    }

    public QFilter[] toArray() {
        return new QFilter[] {this};
    }

    public String toSerializedString() {
        return toString();
    }

    /** Internal: the field path. */
    public String getProperty() {
        return property;
    }

    /** Internal: the operator, lower case ("=", "in", "like", "join", "ftlike", ...). */
    public String getCP() {
        return cp;
    }

    /** Internal: the compared value. */
    public Object getValue() {
        return value;
    }

    /** Internal: the chained conditions, each {"and"|"or", QFilter}, applied left to right. */
    public List<Object[]> getNests() {
        return nest;
    }

    @Override
    public String toString() {
        StringBuilder s = new StringBuilder();
        if ("join".equals(cp)) {
            Object[] j = (Object[]) value;
            s.append(property).append(" in (select ").append(j[0]).append(" where ").append(j[1]).append(')');
        } else if ("ftlike".equals(cp)) {
            s.append(property).append(" ftlike ").append(text(value));
        } else {
            s.append(property).append(' ').append(cp);
            if (!cp.startsWith("is ")) {
                s.append(' ').append(text(value));
            }
        }
        for (Object[] n : nest) {
            s.insert(0, '(').append(' ').append(((String) n[0]).toUpperCase()).append(' ').append(n[1]).append(')');
        }
        return s.toString();
    }

    private static String text(Object v) {
        if (v instanceof Object[]) {
            v = java.util.Arrays.asList((Object[]) v);
        }
        if (v instanceof Collection) {
            StringBuilder s = new StringBuilder("(");
            for (Object o : (Collection<?>) v) {
                s.append(s.length() > 1 ? "," : "").append(text(o));
            }
            return s.append(')').toString();
        }
        return v instanceof String ? "'" + v + "'" : String.valueOf(v);
    }
}
