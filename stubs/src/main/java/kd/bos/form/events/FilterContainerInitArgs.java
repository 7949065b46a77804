// Stand-in for the platform: the filter panel of a list being set up (its columns by field name).
package kd.bos.form.events;

import java.util.ArrayList;
import java.util.List;
import kd.bos.filter.FilterColumn;

public class FilterContainerInitArgs {
    private final List<FilterColumn> filterColumns;

    public FilterContainerInitArgs(List<FilterColumn> filterColumns) {
        this.filterColumns = filterColumns == null ? new ArrayList<FilterColumn>() : filterColumns;
    }

    /** The column of the field, or null when the panel has none. */
    public FilterColumn getFilterColumn(String fieldName) {
        for (FilterColumn c : filterColumns) {
            if (c.getFieldName().equals(fieldName)) {
                return c;
            }
        }
        return null;
    }

    public List<FilterColumn> getFilterColumns() {
        return filterColumns;
    }
}
