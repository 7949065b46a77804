// Stand-in for the platform: a combo (drop-down) field with its items value -> name.
package kd.bos.entity.property;

import java.util.LinkedHashMap;
import java.util.Map;

public class ComboProp extends FieldProp {
    private final Map<String, String> items = new LinkedHashMap<String, String>();

    /** Internal: the items (value -> display name), filled by the schema loader. */
    public Map<String, String> getItems() {
        return items;
    }

    /** The display name of the item with the value ("" when there is none). */
    public String getItemByName(String value) {
        String n = items.get(value);
        return n == null ? "" : n;
    }

    @Override
    public Object convert(Object v) {
        return v == null || v instanceof String ? v : v.toString();
    }
}
