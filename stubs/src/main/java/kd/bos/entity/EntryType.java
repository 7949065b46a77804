// Stand-in for the platform: the type of an entry (or sub-entry) row.
package kd.bos.entity;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class EntryType extends DynamicObjectType {
    public EntryType(String name, String alias) {
        super(name, alias);
    }
}
