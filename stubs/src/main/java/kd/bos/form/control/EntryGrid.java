// Stand-in for the platform: the grid of an entry (selection, focus row, row/cell listeners, cell styles).
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import kd.bos.entity.report.CellStyle;
import kd.bos.form.control.events.CellClickListener;
import kd.bos.form.control.events.PackageDataEvent;
import kd.bos.form.control.events.PackageDataListener;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;

public class EntryGrid extends AbstractGrid {
    private final List<CellClickListener> cellClickListeners = new ArrayList<CellClickListener>();
    private final List<PackageDataListener> packageDataListeners = new ArrayList<PackageDataListener>();
    private final List<RowClickEventListener> rowClickListeners = new ArrayList<RowClickEventListener>();
    private final TreeSet<Integer> selected = new TreeSet<Integer>();
    private final List<CellStyle> cellStyles = new ArrayList<CellStyle>();
    private final Map<String, Object> floatButtomData = new LinkedHashMap<String, Object>();

    public void addCellClickListener(CellClickListener l) {
        cellClickListeners.add(l);
    }

    public void addPackageDataListener(PackageDataListener l) {
        packageDataListeners.add(l);
    }

    public void addRowClickListener(RowClickEventListener l) {
        rowClickListeners.add(l);
    }

    public List<CellClickListener> getCellClickListeners() {
        return cellClickListeners;
    }

    public List<RowClickEventListener> getRowClickListeners() {
        return rowClickListeners;
    }

    /** Focuses the row and fires entryRowClick on the row click listeners (and the plug-ins that implement it). */
    public void entryRowClick(int row) {
        view.getModel().setEntryCurrentRowIndex(key, row);
        view.fireRowClick(this, new RowClickEvent(this, row));
    }

    public int[] getSelectRows() {
        int[] rows = new int[selected.size()];
        int i = 0;
        for (Integer r : selected) {
            rows[i++] = r;
        }
        return rows;
    }

    public void selectRows(int row) {
        selectRows(row, true);
    }

    public void selectRows(int row, boolean clearOther) {
        if (clearOther) {
            selected.clear();
        }
        selected.add(row);
        view.getModel().setEntryCurrentRowIndex(key, row);
    }

    public void selectRows(int[] rows, int focusRow) {
        selected.clear();
        for (int r : rows) {
            selected.add(r);
        }
        view.getModel().setEntryCurrentRowIndex(key, focusRow);
    }

    /** Internal: forgets selected rows that no longer exist (after deletes). */
    public void clearSelection() {
        selected.clear();
    }

    public void setCellStyle(List<CellStyle> styles) {
        cellStyles.addAll(styles);
        view.print("[cellStyle] " + key + " " + styles);
    }

    public List<CellStyle> getCellStyles() {
        return cellStyles;
    }

    public void setFloatButtomData(Map<String, Object> data) {
        floatButtomData.putAll(data);
        view.print("[floatBottom] " + key + " " + data);
    }

    public Map<String, Object> getFloatButtomData() {
        return floatButtomData;
    }

    /** Internal: packs a cell of the column for display: fires the package data listeners and returns the event. */
    public PackageDataEvent packageData(Control column, kd.bos.dataentity.entity.DynamicObject rowData, Object formatValue) {
        PackageDataEvent e = new PackageDataEvent(column, rowData, formatValue);
        for (PackageDataListener l : new ArrayList<PackageDataListener>(packageDataListeners)) {
            l.packageData(e);
        }
        return e;
    }
}
