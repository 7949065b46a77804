// Stand-in for the platform: an entry (or sub-entry) field; the value is a DynamicObjectCollection of its rows.
package kd.bos.entity.property;

import kd.bos.entity.EntryType;

public class EntryProp extends FieldProp {
    private EntryType itemType;

    /** Internal: set by the schema loader. */
    public void setItemType(EntryType itemType) {
        this.itemType = itemType;
    }

    public EntryType getItemType() {
        return itemType;
    }
}
