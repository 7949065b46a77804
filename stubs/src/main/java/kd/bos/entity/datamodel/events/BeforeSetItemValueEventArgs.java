// Stand-in for the platform: arguments of beforeSetItemValue (a basedata value typed by the user; filters for its lookup).
package kd.bos.entity.datamodel.events;

import java.util.ArrayList;
import java.util.List;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.orm.query.QFilter;

public class BeforeSetItemValueEventArgs {
    private final IDataEntityProperty property;
    private final Object value;
    private final int rowIndex;
    private final List<QFilter> qFilters = new ArrayList<QFilter>();

    public BeforeSetItemValueEventArgs(IDataEntityProperty property, Object value, int rowIndex) {
        this.property = property;
        this.value = value;
        this.rowIndex = rowIndex;
    }

    public IDataEntityProperty getProperty() {
        return property;
    }

    public Object getValue() {
        return value;
    }

    public int getRowIndex() {
        return rowIndex;
    }

    public List<QFilter> getQFilters() {
        return qFilters;
    }
}
