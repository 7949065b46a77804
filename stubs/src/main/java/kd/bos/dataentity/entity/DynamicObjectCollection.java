// Stand-in for the platform: the rows of an entry (or of a query), owned by a parent object.
package kd.bos.dataentity.entity;

import java.util.ArrayList;
import java.util.Collection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class DynamicObjectCollection extends ArrayList<DynamicObject> {
    private static final long serialVersionUID = 1L;
    private final DynamicObjectType itemType;
    private final Object parent;

    public DynamicObjectCollection(DynamicObjectType itemType, Object parent) {
        this.itemType = itemType;
        this.parent = parent;
    }

    public DynamicObjectType getDynamicObjectType() {
        return itemType;
    }

    public Object getParent() {
        return parent;
    }

    /** Appends a new row of the collection's type (its seq is the new size) and returns it. */
    public DynamicObject addNew() {
        DynamicObject row = new DynamicObject(itemType);
        add(row);
        if (itemType.getProperty("seq") != null) {
            row.set("seq", size());
        }
        return row;
    }

    @Override
    public boolean add(DynamicObject row) {
        own(row);
        return super.add(row);
    }

    @Override
    public void add(int index, DynamicObject row) {
        own(row);
        super.add(index, row);
    }

    @Override
    public DynamicObject set(int index, DynamicObject row) {
        own(row);
        return super.set(index, row);
    }

    @Override
    public boolean addAll(Collection<? extends DynamicObject> rows) {
        for (DynamicObject row : rows) {
            own(row);
        }
        return super.addAll(rows);
    }

    private void own(DynamicObject row) {
        if (row != null && parent instanceof DynamicObject) {
            row.setParent(parent);
        }
    }
}
