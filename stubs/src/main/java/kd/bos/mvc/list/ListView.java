// Stand-in for the platform: the view of a list (IListView): open events filterContainerInit, setFilter and the data
// provider, then the rows printed; selection, hyperlink clicks, double clicks and list operations on selected rows.
package kd.bos.mvc.list;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.List;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.filter.FilterColumn;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.BillList;
import kd.bos.list.IListView;
import kd.bos.list.ListShowParameter;
import kd.bos.list.events.ListRowClickEvent;
import kd.bos.list.events.ListRowClickListener;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.stub.FormView;

public class ListView extends FormView implements IListView {
    public static final String BILL_LIST_KEY = "billlistap";
    private final List<FilterColumn> filterColumns = new ArrayList<FilterColumn>();

    public ListView(ListShowParameter param) {
        super(param, param.getBillFormId());
    }

    public String getBillFormId() {
        return ((ListShowParameter) param).getBillFormId();
    }

    @Override
    protected String defaultListEntity() {
        return getBillFormId();
    }

    public BillList getBillList() {
        Control c = getControl(BILL_LIST_KEY);
        return (BillList) c;
    }

    private void fireList(java.util.function.Consumer<AbstractListPlugin> event) {
        for (AbstractFormPlugin p : new ArrayList<AbstractFormPlugin>(plugins)) {
            if (p instanceof AbstractListPlugin) {
                event.accept((AbstractListPlugin) p);
            }
        }
    }

    /** initialize, registerListener, filterContainerInit, then the rows (setFilter, data provider), beforeBindData, afterBindData. */
    @Override
    public void openEvents() {
        final EventObject e = new EventObject(this);
        fire(p -> p.initialize());
        fire(p -> p.registerListener(e));
        for (IDataEntityProperty p : model.getDataEntityType().getProperties()) {
            if (!(p instanceof EntryProp)) {
                filterColumns.add(new FilterColumn(p.getName()));
                if (p instanceof BasedataProp) {
                    filterColumns.add(new FilterColumn(p.getName() + ".id"));
                    filterColumns.add(new FilterColumn(p.getName() + ".number"));
                    filterColumns.add(new FilterColumn(p.getName() + ".name"));
                }
            }
        }
        FilterContainerInitArgs init = new FilterContainerInitArgs(filterColumns);
        fireList(p -> p.filterContainerInit(init));
        refresh();
        fire(p -> p.beforeBindData(e));
        fire(p -> p.afterBindData(e));
    }

    public List<FilterColumn> getFilterColumns() {
        return filterColumns;
    }

    /** The filter panel's columns that have combo items or a default, one line each: "[filter] field: value=caption, ... (default v)". */
    public String describeFilterPanel() {
        StringBuilder sb = new StringBuilder();
        for (FilterColumn c : filterColumns) {
            if (c.getComboItems().isEmpty() && c.getDefaultValue() == null) {
                continue;
            }
            sb.append(sb.length() == 0 ? "" : "\n").append("[filter] ").append(c.getFieldName()).append(": ");
            for (int i = 0; i < c.getComboItems().size(); i++) {
                sb.append(i == 0 ? "" : ", ").append(c.getComboItems().get(i));
            }
            sb.append(c.getDefaultValue() == null ? "" : " (default " + c.getDefaultValue() + ")");
        }
        return sb.length() == 0 ? "[filter] no column with combo items or default" : sb.toString();
    }

    /** setFilter on the list plug-ins, then the rows that pass the list parameter's, the event's and the custom filters. */
    public void refresh() {
        SetFilterEvent se = new SetFilterEvent(this);
        fireList(p -> p.setFilter(se));
        List<QFilter> filters = new ArrayList<QFilter>(paramFilters());
        filters.addAll(se.getQFilters());
        filters.addAll(se.getCustomQFilters());
        getBillList().load(filters);
    }

    public List<QFilter> getAppliedFilters() {
        return getBillList().getAppliedFilters();
    }

    public List<DynamicObject> rows() {
        return getBillList().getRows();
    }

    /** The user selects rows, each {bill pk, entry pk or null}; the first is the focused row. */
    public void select(List<Object[]> rows) {
        getBillList().select(rows);
    }

    public void selectRows(Object... pks) {
        List<Object[]> rows = new ArrayList<Object[]>();
        for (Object pk : pks) {
            rows.add(new Object[] {pk, null});
        }
        select(rows);
    }

    public void selectRow(Object pk, Object entryPk) {
        select(Arrays.asList(new Object[][] {{pk, entryPk}}));
    }

    public ListSelectedRow getCurrentSelectedRowInfo() {
        return getBillList().getCurrentSelectedRowInfo();
    }

    public ListSelectedRowCollection getSelectedRows() {
        return getBillList().getSelectedRows();
    }

    public Object getFocusRowPkId() {
        return getBillList().getFocusRowPkId();
    }

    @Override
    public String getEntityId() {
        return getBillFormId();
    }

    /** The user clicks the hyperlink of a field on the focused row: billListHyperLinkClick; unless canceled, the bill opens. */
    public void hyperLink(String field) {
        ListSelectedRow row = getCurrentSelectedRowInfo();
        if (row == null) {
            print("[error] select a row first");
            return;
        }
        HyperLinkClickArgs args = new HyperLinkClickArgs(new HyperLinkClickEvent(getBillList(), field, row.getRowKey()));
        fireList(p -> p.billListHyperLinkClick(args));
        if (!args.isCancel()) {
            openBill(row.getPrimaryKeyValue(), OperationStatus.VIEW);
        }
    }

    /** The user double clicks the focused row: listRowDoubleClick; unless canceled or a plug-in handles it (overrides it), the bill opens for editing. */
    public void doubleClick() {
        ListSelectedRow row = getCurrentSelectedRowInfo();
        if (row == null) {
            print("[error] select a row first");
            return;
        }
        boolean handled = false;
        ListRowClickEvent e = new ListRowClickEvent(getBillList(), row);
        for (Object l : getBillList().listeners()) {
            if (l instanceof AbstractListPlugin) {
                ((AbstractListPlugin) l).listRowDoubleClick(e);
                try {
                    handled |= l.getClass().getMethod("listRowDoubleClick", ListRowClickEvent.class).getDeclaringClass() != AbstractListPlugin.class;
                } catch (NoSuchMethodException ex) {
                    throw new IllegalStateException(ex);
                }
            } else {
                ((ListRowClickListener) l).listRowDoubleClick(e);
            }
        }
        if (!e.isCancel() && !handled) {
            openBill(row.getPrimaryKeyValue(), OperationStatus.EDIT);
        }
    }

    private void openBill(Object pk, OperationStatus status) {
        BillShowParameter p = new BillShowParameter();
        p.setFormId(getBillFormId());
        p.setPkId(pk);
        p.setStatus(status);
        p.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        showForm(p);
    }

    /** The F7 of a filter column opens: filterContainerBeforeF7Select; returns the event (filters). */
    public BeforeFilterF7SelectEvent filterF7(String fieldName) {
        IDataEntityProperty p = model.getProperty(fieldName.contains(".") ? fieldName.substring(0, fieldName.indexOf('.')) : fieldName);
        String ref = p instanceof BasedataProp ? ((BasedataProp) p).getBaseEntityId() : null;
        BeforeFilterF7SelectEvent e = new BeforeFilterF7SelectEvent(getBillList(), fieldName, ref);
        fireList(pl -> pl.filterContainerBeforeF7Select(e));
        return e;
    }

    /** Store operations and "refresh" load the rows again; "modify" / "view" open the focused bill; "returndata" of a lookup list returns its selected rows and closes it. */
    @Override
    protected void operationDone(String key, OperationResult r) {
        if (OperationServiceHelper.isStoreOperation(key) || "refresh".equals(key)) {
            refresh();
        } else if (("modify".equals(key) || "view".equals(key)) && getFocusRowPkId() != null) {
            openBill(getFocusRowPkId(), "modify".equals(key) ? OperationStatus.EDIT : OperationStatus.VIEW);
        } else if ("returndata".equals(key) && ((ListShowParameter) param).isLookUp()) {
            returnDataToParent(getSelectedRows());
            close();
        }
    }

    /** List operations act on the selected rows (success pk ids = their pks, as Long); store operations refresh the list. */
    @Override
    protected OperationResult runOperation(String key, OperateOption option) {
        List<Object> pks = new ArrayList<Object>();
        for (ListSelectedRow r : getSelectedRows()) {
            Long pk = Long.valueOf(String.valueOf(r.getPrimaryKeyValue()));
            if (!pks.contains(pk)) {
                pks.add(pk);
            }
        }
        if (OperationServiceHelper.isStoreOperation(key)) {
            if (pks.isEmpty()) {
                OperationResult r = new OperationResult();
                r.setSuccess(false);
                r.setMessage("no rows selected");
                return r;
            }
            return OperationServiceHelper.executeOperate(key, model.getDataEntityType().getName(), pks.toArray(), option);
        }
        OperationResult r = new OperationResult();
        r.setSuccess(true);
        r.getSuccessPkIds().addAll(pks);
        return r;
    }
}
