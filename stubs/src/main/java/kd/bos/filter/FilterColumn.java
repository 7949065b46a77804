// Stand-in for the platform: a column of a list's filter panel (field name, default value and combo items).
package kd.bos.filter;

import java.util.ArrayList;
import java.util.List;
import kd.bos.form.field.ComboItem;

public class FilterColumn {
    private final String fieldName;
    private String defaultValue;
    private List<ComboItem> comboItems = new ArrayList<ComboItem>();

    public FilterColumn(String fieldName) {
        this.fieldName = fieldName;
    }

    public String getFieldName() {
        return fieldName;
    }

    public String getDefaultValue() {
        return defaultValue;
    }

    public void setDefaultValue(String value) {
        this.defaultValue = value;
    }

    public List<ComboItem> getComboItems() {
        return comboItems;
    }

    public void setComboItems(List<ComboItem> items) {
        this.comboItems = items == null ? new ArrayList<ComboItem>() : items;
    }
}
