// Stand-in for the platform: the type of a DynamicObject (an entity, an entry or a query row).
package kd.bos.dataentity.metadata.dynamicobject;

import java.util.HashMap;
import java.util.Map;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;

public class DynamicObjectType {
    private final String name;
    private final String alias;
    private final DataEntityPropertyCollection properties = new DataEntityPropertyCollection();
    private final Map<String, IDataEntityProperty> byName = new HashMap<String, IDataEntityProperty>();

    public DynamicObjectType(String name, String alias) {
        this.name = name;
        this.alias = alias;
    }

    public String getName() {
        return name;
    }

    public String getAlias() {
        return alias;
    }

    public DataEntityPropertyCollection getProperties() {
        return properties;
    }

    /** The property of this type with the name, or null. */
    public IDataEntityProperty getProperty(String name) {
        return byName.get(name);
    }

    /** Internal: adds (or replaces) a property; used by the schema loader and the query rows. */
    public void addProperty(IDataEntityProperty p) {
        IDataEntityProperty old = byName.put(p.getName(), p);
        if (old != null) {
            properties.set(properties.indexOf(old), p);
        } else {
            properties.add(p);
        }
    }

    @Override
    public String toString() {
        return name;
    }
}
