// Stand-in for the platform: the type of a main entity (bill or basedata), read from its schema.
package kd.bos.entity;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.property.EntryProp;

public class MainEntityType extends DynamicObjectType {
    public MainEntityType(String name, String alias) {
        super(name, alias);
    }

    /** A header field, else a field of any entry or sub-entry; "entry.field" names one entry's field. */
    public IDataEntityProperty findProperty(String name) {
        return find(this, name);
    }

    private static IDataEntityProperty find(DynamicObjectType t, String name) {
        IDataEntityProperty p = t.getProperty(name);
        if (p != null) {
            return p;
        }
        int dot = name.indexOf('.');
        if (dot > 0) {
            IDataEntityProperty e = t.getProperty(name.substring(0, dot));
            return e instanceof EntryProp ? find(((EntryProp) e).getItemType(), name.substring(dot + 1)) : null;
        }
        for (IDataEntityProperty e : t.getProperties()) {
            if (e instanceof EntryProp) {
                p = find(((EntryProp) e).getItemType(), name);
                if (p != null) {
                    return p;
                }
            }
        }
        return null;
    }

    @Override
    public String toString() {
        return getName();
    }
}
