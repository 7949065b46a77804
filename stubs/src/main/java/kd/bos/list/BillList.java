// Stand-in for the platform: the bill list control: loads the rows of its entity through a data provider (which a
// CreateListDataProviderListener may replace), prints them, and keeps the selection and focused row.
package kd.bos.list;

import java.util.ArrayList;
import java.util.List;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.control.Control;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.events.CreateListDataProviderListener;
import kd.bos.list.events.ListRowClickEvent;
import kd.bos.list.events.ListRowClickListener;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.stub.FormRuntime;

public class BillList extends Control {
    private String billFormId;
    private QFilter filter;
    private final List<QFilter> appliedFilters = new ArrayList<QFilter>();
    private final List<DynamicObject> rows = new ArrayList<DynamicObject>();
    private final ListSelectedRowCollection selected = new ListSelectedRowCollection();
    private ListSelectedRow focus;
    private final List<CreateListDataProviderListener> providerListeners = new ArrayList<CreateListDataProviderListener>();
    private final List<ListRowClickListener> rowClickListeners = new ArrayList<ListRowClickListener>();

    public void addCreateListDataProviderListener(CreateListDataProviderListener l) {
        if (!providerListeners.contains(l)) {
            providerListeners.add(l);
        }
    }

    public void addListRowClickListener(ListRowClickListener l) {
        if (!rowClickListeners.contains(l)) {
            rowClickListeners.add(l);
        }
    }

    public String getBillFormId() {
        return billFormId;
    }

    public void setBillFormId(String billFormId) {
        this.billFormId = billFormId;
    }

    /** The control's own filter, applied with the list's filters at each load. */
    public void setFilter(QFilter filter) {
        this.filter = filter;
    }

    public QFilter getFilter() {
        return filter;
    }

    /** Loads the rows again (in a list view: with the list's setFilter event). */
    public void refresh() {
        if (view instanceof ListView) {
            ((ListView) view).refresh();
        } else {
            load(new ArrayList<QFilter>());
        }
    }

    /** Internal: loads and prints the rows that pass the filters (plus the control's own filter). */
    public void load(List<QFilter> filters) {
        appliedFilters.clear();
        for (QFilter f : filters) {
            if (f != null) {
                appliedFilters.add(f);
            }
        }
        if (filter != null) {
            appliedFilters.add(filter);
        }
        rows.clear();
        if (billFormId == null) {
            view.print("[list] " + key + ": no entity");
            return;
        }
        BeforeCreateListDataProviderArgs args = new BeforeCreateListDataProviderArgs(this);
        for (CreateListDataProviderListener l : new ArrayList<CreateListDataProviderListener>(providerListeners)) {
            l.createListDataProvider(args);
        }
        ListDataProvider provider = args.getListDataProvider() != null ? args.getListDataProvider() : new ListDataProvider();
        provider.init(billFormId, appliedFilters);
        rows.addAll(provider.getData(0, -1));
        List<ListSelectedRow> keep = new ArrayList<ListSelectedRow>();
        for (ListSelectedRow r : selected) {
            if (indexOf(r.getPrimaryKeyValue()) >= 0) {
                keep.add(r);
            }
        }
        selected.clear();
        selected.addAll(keep);
        if (focus != null && indexOf(focus.getPrimaryKeyValue()) < 0) {
            focus = selected.isEmpty() ? null : selected.get(0);
        }
        view.print("[list] " + billFormId + ": " + rows.size() + " rows");
        for (DynamicObject row : rows) {
            view.print("  " + FormRuntime.describeRow(row));
        }
    }

    public List<QFilter> getAppliedFilters() {
        return appliedFilters;
    }

    public List<DynamicObject> getRows() {
        return rows;
    }

    private int indexOf(Object pk) {
        for (int i = 0; i < rows.size(); i++) {
            if (String.valueOf(rows.get(i).getPkValue()).equals(String.valueOf(pk))) {
                return i;
            }
        }
        return -1;
    }

    private ListSelectedRow rowInfo(int i, Object entryPk) {
        DynamicObject row = rows.get(i);
        boolean hasStatus = row.getDataEntityType().getProperty("billstatus") != null;
        boolean hasNo = row.getDataEntityType().getProperty("billno") != null;
        return new ListSelectedRow(row.getPkValue(), entryPk, hasStatus ? row.getString("billstatus") : null,
                hasNo ? row.getString("billno") : null, i);
    }

    /** All loaded rows as row infos. */
    public ListSelectedRowCollection getCurrentListAllRowCollection() {
        ListSelectedRowCollection all = new ListSelectedRowCollection();
        for (int i = 0; i < rows.size(); i++) {
            all.add(rowInfo(i, null));
        }
        return all;
    }

    /** The focused row (the first one selected), or null. */
    public ListSelectedRow getCurrentSelectedRowInfo() {
        return focus;
    }

    public ListSelectedRowCollection getSelectedRows() {
        ListSelectedRowCollection c = new ListSelectedRowCollection();
        c.addAll(selected);
        return c;
    }

    public Object getFocusRowPkId() {
        return focus == null ? null : focus.getPrimaryKeyValue();
    }

    public void clearSelection() {
        selected.clear();
        focus = null;
    }

    /** Internal (the user selects rows): each {pk, entry pk or null}; the first becomes the focused row; fires listRowClick. */
    public void select(List<Object[]> pks) {
        selected.clear();
        focus = null;
        for (Object[] pk : pks) {
            int i = indexOf(pk[0]);
            if (i < 0) {
                view.print("[select] " + pk[0] + " is not a row of the list");
                continue;
            }
            ListSelectedRow row = rowInfo(i, pk.length > 1 ? pk[1] : null);
            focus = focus == null ? row : focus;
            selected.add(row);
        }
        if (focus == null) {
            return;
        }
        ListRowClickEvent e = new ListRowClickEvent(this, focus);
        for (Object l : listeners()) {
            if (l instanceof AbstractListPlugin) {
                ((AbstractListPlugin) l).listRowClick(e);
            } else {
                ((ListRowClickListener) l).listRowClick(e);
            }
        }
    }

    /** Row click listeners of the control, then the list plug-ins (each once). */
    public List<Object> listeners() {
        List<Object> targets = new ArrayList<Object>(rowClickListeners);
        for (AbstractFormPlugin p : FormRuntime.pluginsOf(view)) {
            if ((p instanceof AbstractListPlugin || p instanceof ListRowClickListener) && !targets.contains(p)) {
                targets.add(p);
            }
        }
        return targets;
    }
}
