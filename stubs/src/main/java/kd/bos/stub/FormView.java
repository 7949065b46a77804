// Stand-in for the platform: the view of one open form: its plug-ins and model, the events in the platform's
// order, controls by key, control states, page cache, shown child forms, confirms and operations; everything
// the user would see is printed (one line each) and kept in getOutput().
package kd.bos.stub;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.Consumer;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.BeforeDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.BeforeSetItemValueEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BigIntProp;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.DateProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.IntegerProp;
import kd.bos.entity.property.LargeTextProp;
import kd.bos.entity.property.TextProp;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.MobileFormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Label;
import kd.bos.form.control.OperationColumn;
import kd.bos.form.control.Toolbar;
import kd.bos.form.control.WebOffice;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.CellClickEvent;
import kd.bos.form.control.events.CellClickListener;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.ItemClickListener;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.TextEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.form.plugin.AbstractMobFormPlugin;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.list.MobileSearch;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.OperationServiceHelper;

public class FormView implements IFormView {
    protected final FormShowParameter param;
    protected final String entityId;
    protected final FormModel model;
    protected final List<AbstractFormPlugin> plugins = new ArrayList<AbstractFormPlugin>();
    private FormView parent;
    private final Map<String, Control> controls = new LinkedHashMap<String, Control>();
    private final FormPageCache pageCache = new FormPageCache();
    private final Map<String, Boolean> visible = new TreeMap<String, Boolean>();
    private final Map<String, Boolean> enable = new TreeMap<String, Boolean>();
    private final Map<String, Boolean> rowEnable = new TreeMap<String, Boolean>();
    private final Map<String, Boolean> mustInput = new TreeMap<String, Boolean>();
    private OperationStatus status;
    private final List<FormShowParameter> shownForms = new ArrayList<FormShowParameter>();
    /** Shown forms not closed yet: {FormShowParameter, FormView or null when the runtime did not open it}. */
    private final List<Object[]> openChildren = new ArrayList<Object[]>();
    /** Open confirms: {ConfirmCallBackListener, custom value}. */
    private final List<Object[]> confirms = new ArrayList<Object[]>();
    private final List<String> output = new ArrayList<String>();
    private Object returnData;
    private boolean closed;

    public FormView(FormShowParameter param, String entityId) {
        this.param = param;
        this.model = entityId == null ? null : new FormModel(this, EntityMetadataCache.getDataEntityType(entityId));
        this.entityId = model == null ? null : model.getDataEntityType().getName();
        this.status = param.getStatus();
    }

    // ---- internal: plug-ins, events ----

    public void addPlugin(AbstractFormPlugin plugin) {
        plugins.add(plugin);
    }

    public List<AbstractFormPlugin> getPlugins() {
        return plugins;
    }

    public void setParent(FormView parent) {
        this.parent = parent;
    }

    /** Calls the event on every plug-in, in the order they were given. */
    public void fire(Consumer<AbstractFormPlugin> event) {
        for (AbstractFormPlugin p : new ArrayList<AbstractFormPlugin>(plugins)) {
            event.accept(p);
        }
    }

    /** Prints a line the user would see and keeps it in getOutput(). */
    public void print(String line) {
        output.add(line);
        System.out.println(line);
    }

    public List<String> getOutput() {
        return output;
    }

    public boolean isClosed() {
        return closed;
    }

    public Object getReturnData() {
        return returnData;
    }

    /** The open events: initialize, registerListener, afterCreateNewData / afterLoadData / afterCopyData, beforeBindData, afterBindData. */
    public void openEvents() {
        final EventObject e = new EventObject(this);
        fire(p -> p.initialize());
        fire(p -> p.registerListener(e));
        Object pk = param instanceof BillShowParameter ? ((BillShowParameter) param).getPkId() : null;
        if (pk != null && !"0".equals(String.valueOf(pk)) && !"".equals(String.valueOf(pk))) {
            DynamicObject bill = Store.load(entityId, pk);
            if (bill == null) {
                throw new KDBizException("no " + entityId + " with pk " + pk);
            }
            if (status == OperationStatus.ADDNEW) {
                clearIds(bill);
                if (bill.getDataEntityType().getProperty("billstatus") != null) {
                    bill.set("billstatus", "A");
                }
                model.setData(bill);
                fire(p -> p.afterCopyData(e));
            } else {
                if (status == null) {
                    status = OperationStatus.EDIT;
                }
                model.setData(bill);
                fire(p -> p.afterLoadData(e));
            }
        } else {
            if (status == null) {
                status = OperationStatus.ADDNEW;
            }
            model.applyDefaults();
            newDataEvents(e);
        }
        fire(p -> p.beforeBindData(e));
        fire(p -> p.afterBindData(e));
        model.setDataChanged(false);
    }

    /** Internal (FormRuntime.importBills): the import of one source bill into this new view. */
    public void importEvents(int no, Map<String, Object> source, List<Map<String, Object>> all) {
        final EventObject e = new EventObject(this);
        fire(p -> p.initialize());
        fire(p -> p.registerListener(e));
        model.applyDefaults();
        newDataEvents(e);
        kd.bos.entity.datamodel.events.InitImportDataEventArgs init = new kd.bos.entity.datamodel.events.InitImportDataEventArgs(this, all);
        fire(p -> p.initImportData(init));
        kd.bos.entity.datamodel.events.BeforeImportDataEventArgs before = new kd.bos.entity.datamodel.events.BeforeImportDataEventArgs(this, source);
        fire(p -> p.beforeImportData(before));
        if (before.isCancel()) {
            print("[import] bill " + no + " refused: " + before.getCancelMessages());
            return;
        }
        model.beginInit();
        fill(model.getDataEntity(true), source);
        model.endInit();
        if (before.isFireAfterImportData()) {
            kd.bos.entity.datamodel.events.ImportDataEventArgs after = new kd.bos.entity.datamodel.events.ImportDataEventArgs(this, source);
            fire(p -> p.afterImportData(after));
        }
        OperationResult r = invokeOperation("save");
        print("[import] bill " + no + (r.isSuccess() ? " saved" : " not saved"));
    }

    // Source values into the object: basedata by id, number or {"id"|"number"|"name": value}; entries as lists of maps.
    @SuppressWarnings("unchecked")
    private static void fill(DynamicObject o, Map<String, Object> source) {
        for (Map.Entry<String, Object> f : source.entrySet()) {
            IDataEntityProperty p = o.getDataEntityType().getProperty(f.getKey());
            Object v = f.getValue();
            if (p instanceof EntryProp && v instanceof List) {
                for (Object row : (List<Object>) v) {
                    fill(o.getDynamicObjectCollection(f.getKey()).addNew(), (Map<String, Object>) row);
                }
            } else if (p instanceof BasedataProp) {
                Map<String, Object> m = v instanceof Map ? (Map<String, Object>) v : null;
                String entity = ((BasedataProp) p).getBaseEntityId();
                Object key = m == null ? v : m.containsKey("id") ? m.get("id") : m.containsKey("number") ? m.get("number") : m.get("name");
                DynamicObject ref = null;
                for (DynamicObject x : Store.all(entity)) {
                    if (key != null && (key.toString().equals(String.valueOf(x.getPkValue())) || x.getDataEntityType().getProperty("number") != null
                        && key.toString().equals(x.getString("number")) || m != null && m.containsKey("name") && key.equals(x.get("name")))) {
                        ref = x;
                        break;
                    }
                }
                o.set(f.getKey(), ref);
            } else if (p != null) {
                o.set(f.getKey(), kd.bos.console.Console.value(p, v));
            }
        }
    }

    /**
     * Internal (a plug-in reloads its page): the bill is read again from the store (a new bill when it has no pk),
     * then afterLoadData (afterCreateNewData), beforeBindData, afterBindData.
     */
    public void reloadData() {
        final EventObject e = new EventObject(this);
        Object pk = model.getDataEntity().getPkValue();
        if (isZero(pk)) {
            model.createNewData();
            model.applyDefaults();
            newDataEvents(e);
        } else {
            DynamicObject bill = Store.load(entityId, pk);
            if (bill == null) {
                throw new KDBizException("no " + entityId + " with pk " + pk);
            }
            model.setData(bill);
            fire(p -> p.afterLoadData(e));
        }
        fire(p -> p.beforeBindData(e));
        fire(p -> p.afterBindData(e));
        model.setDataChanged(false);
        print("[reload] " + entityId + (isZero(pk) ? " new" : " pk=" + pk));
    }

    /** A copied bill: ids cleared, fields the schema marks "copy": false emptied. */
    // afterCreateNewData: the model is still being created, so values set there raise no change events.
    private void newDataEvents(EventObject e) {
        model.beginInit();
        try {
            fire(p -> p.afterCreateNewData(e));
        } finally {
            model.endInit();
        }
    }

    private static void clearIds(DynamicObject o) {
        o.set("id", 0L);
        for (IDataEntityProperty p : o.getDataEntityType().getProperties()) {
            if (p instanceof kd.bos.entity.property.FieldProp && ((kd.bos.entity.property.FieldProp) p).isNoCopy()) {
                o.set(p.getName(), null);
            }
            if (p instanceof EntryProp) {
                for (DynamicObject row : o.getDynamicObjectCollection(p.getName())) {
                    clearIds(row);
                }
            }
        }
    }

    public void firePropertyChanged(PropertyChangedArgs e) {
        fire(p -> p.propertyChanged(e));
    }

    public void fireAfterAddRow(AfterAddRowEventArgs e) {
        fire(p -> p.afterAddRow(e));
    }

    public void fireBeforeDeleteRow(BeforeDeleteRowEventArgs e) {
        fire(p -> p.beforeDeleteRow(e));
    }

    public void fireAfterDeleteRow(AfterDeleteRowEventArgs e) {
        fire(p -> p.afterDeleteRow(e));
    }

    /** Row click listeners of the grid, then the plug-ins implementing RowClickEventListener (each once). */
    public void fireRowClick(EntryGrid grid, RowClickEvent e) {
        List<RowClickEventListener> targets = new ArrayList<RowClickEventListener>(grid.getRowClickListeners());
        for (AbstractFormPlugin p : plugins) {
            if (p instanceof RowClickEventListener && !targets.contains(p)) {
                targets.add((RowClickEventListener) p);
            }
        }
        for (RowClickEventListener l : targets) {
            l.entryRowClick(e);
        }
    }

    /** Internal: rows of the entry were deleted; its grid selection is dropped. */
    public void entryRowsDeleted(String entryKey) {
        Control c = controls.get(entryKey);
        if (c instanceof EntryGrid) {
            ((EntryGrid) c).clearSelection();
        }
    }

    // ---- controls ----

    /**
     * The control of the key, created once per view. The stand-in cannot know a control's type from its key, so it
     * decides: entries of the schema give an EntryGrid (a CardEntry on mobile forms), basedata fields a BasedataEdit,
     * text fields a TextEdit; then by key: "...billlistap" BillList, "...weboffice..." WebOffice, "...mobilesearch..."
     * or "...searchap" MobileSearch, "...operationcolumn..." OperationColumn, "...toolbar..."/"tb..."/"..._tb..."
     * Toolbar, "...tab"/"...tabap..." Tab; anything else a Label (a field editor). putControl overrides the choice.
     */
    @SuppressWarnings("unchecked")
    public <T extends Control> T getControl(String key) {
        Control c = controls.get(key);
        if (c == null) {
            c = createControl(key);
            c.setKey(key);
            c.setView(this);
            controls.put(key, c);
        }
        return (T) c;
    }

    /** Internal: sets the control of a key (when the default choice of getControl is not the right class). */
    public void putControl(String key, Control c) {
        c.setKey(key);
        c.setView(this);
        controls.put(key, c);
    }

    protected Control createControl(String key) {
        String k = key.toLowerCase();
        if (model != null && model.isEntry(key)) {
            return isMobile() ? new CardEntry() : new EntryGrid();
        }
        IDataEntityProperty prop = model == null ? null : model.getProperty(key);
        if (prop instanceof BasedataProp) {
            return new BasedataEdit();
        }
        if (prop instanceof TextProp || prop instanceof LargeTextProp) {
            return new TextEdit();
        }
        if (prop == null) {
            if (k.endsWith("billlistap") || k.equals("billlist")) {
                BillList list = new BillList();
                list.setBillFormId(defaultListEntity());
                return list;
            }
            if (k.contains("weboffice")) {
                return new WebOffice();
            }
            if (k.contains("mobilesearch") || k.endsWith("searchap")) {
                return new MobileSearch();
            }
            if (k.contains("operationcolumn")) {
                return new OperationColumn();
            }
            if (k.contains("toolbar") || k.startsWith("tb") || k.contains("_tb")) {
                return new Toolbar();
            }
            if (k.endsWith("tab") || k.contains("tabap")) {
                return new Tab();
            }
        }
        return new Label();
    }

    /** The entity a BillList control of this view lists: the custom param "billFormId", else none. */
    protected String defaultListEntity() {
        Object v = param.getCustomParam("billFormId");
        return v instanceof String ? (String) v : null;
    }

    public List<Control> getControls() {
        return new ArrayList<Control>(controls.values());
    }

    private boolean isMobile() {
        if (param instanceof MobileFormShowParameter) {
            return true;
        }
        for (AbstractFormPlugin p : plugins) {
            if (p instanceof AbstractMobFormPlugin) {
                return true;
            }
        }
        return false;
    }

    // ---- IFormView ----

    public String getEntityId() {
        return entityId;
    }

    public String getPageId() {
        return param.getPageId();
    }

    @SuppressWarnings("unchecked")
    public <T extends FormShowParameter> T getFormShowParameter() {
        return (T) param;
    }

    public IDataModel getModel() {
        return model;
    }

    public FormModel getFormModel() {
        return model;
    }

    public IPageCache getPageCache() {
        return pageCache;
    }

    public IFormView getParentView() {
        return parent;
    }

    public IFormView getView(String pageId) {
        return FormRuntime.findView(pageId);
    }

    /**
     * This stub gives the same view as getView, with its plug-ins, while the platform gives a view
     * of the page without its plug-ins loaded.
     */
    public IFormView getViewNoPlugin(String pageId) {
        return FormRuntime.findView(pageId);
    }

    /**
     * This stub does nothing here, while the platform sends the actions queued on the given view
     * to the client.
     */
    public void sendFormAction(IFormView view) {
    }

    /**
     * The body is empty in this stub, so no control is redrawn, while the platform refreshes the
     * control of the key on the client from the model's value.
     */
    public void updateView(String key) {
    }

    /**
     * The body is empty in this stub, so no cell is redrawn, while the platform refreshes the
     * field of the key on that entry row from the model.
     */
    public void updateView(String key, int rowIndex) {
    }

    public void setStatus(OperationStatus status) {
        this.status = status;
    }

    public OperationStatus getStatus() {
        return status;
    }

    public void showTipNotification(String msg) {
        print("[tip] " + msg);
    }

    public void showMessage(String msg) {
        print("[message] " + msg);
    }

    public void showErrorNotification(String msg) {
        print("[error] " + msg);
    }

    public void showSuccessNotification(String msg) {
        print("[success] " + msg);
    }

    // ---- states ----

    public void setVisible(Boolean v, String... keys) {
        for (String k : keys) {
            visible.put(k, v);
        }
    }

    public void setEnable(Boolean v, String... keys) {
        for (String k : keys) {
            enable.put(k, v);
        }
    }

    public void setEnable(Boolean v, int rowIndex, String... keys) {
        for (String k : keys) {
            rowEnable.put(k + "[" + rowIndex + "]", v);
        }
    }

    public void setMustInput(String key, boolean v) {
        mustInput.put(key, v);
    }

    /** Visible unless set invisible. */
    public boolean isVisible(String key) {
        return !Boolean.FALSE.equals(visible.get(key));
    }

    /** Enabled unless disabled for the key or (row >= 0) for the key on that row. */
    public boolean isEnabled(String key, int row) {
        return !Boolean.FALSE.equals(enable.get(key)) && (row < 0 || !Boolean.FALSE.equals(rowEnable.get(key + "[" + row + "]")));
    }

    public boolean isMustInput(String key) {
        return Boolean.TRUE.equals(mustInput.get(key));
    }

    /** The states set so far, one line per kind: visible, enable, enable by row, mustinput. */
    public String describeStates() {
        return "visible: " + join(visible) + "\nenable: " + join(enable) + "\nenable by row: " + join(rowEnable)
                + "\nmustinput: " + join(mustInput);
    }

    private static String join(Map<String, Boolean> m) {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, Boolean> e : m.entrySet()) {
            sb.append(sb.length() == 0 ? "" : ", ").append(e.getKey()).append('=').append(e.getValue());
        }
        return sb.toString();
    }

    // ---- child forms ----

    public void showForm(FormShowParameter p) {
        p.setParentPageId(getPageId());
        if (p.getParentFormId() == null) {
            p.setParentFormId(param.getFormId());
        }
        shownForms.add(p);
        print("[showForm] " + p);
        openChildren.add(new Object[] {p, null});
        IFormView child = FormRuntime.openChild(p, this);
        if (child != null) {
            openChildren.get(openChildren.size() - 1)[1] = child;
        }
    }

    /** Whether a form shown from this one is still open. */
    public boolean hasOpenChildren() {
        return !openChildren.isEmpty();
    }

    public List<FormShowParameter> getShownForms() {
        return shownForms;
    }

    public void returnDataToParent(Object data) {
        returnData = data;
        print("[returnData] " + FormRuntime.brief(data));
    }

    public void close() {
        if (closed) {
            return;
        }
        closed = true;
        print("[close] " + param.getFormId());
        fire(p -> p.pageRelease(new EventObject(this)));
        FormRuntime.closed(this);
        if (parent != null) {
            parent.childClosed(this);
        }
    }

    private void childClosed(FormView child) {
        for (int i = openChildren.size() - 1; i >= 0; i--) {
            if (openChildren.get(i)[1] == child) {
                openChildren.remove(i);
                break;
            }
        }
        fireClosedCallBack(child.param.getCloseCallBack(), child.returnData);
    }

    /** The user confirms the last open child form: it returns its bill ("bill") or the rows of one of its entries. */
    public void returnChildData(String what) {
        FormView child = openChildren.isEmpty() ? null : (FormView) openChildren.get(openChildren.size() - 1)[1];
        if (child == null) {
            print("[returnData] no open child view");
            return;
        }
        returnFromChild("bill".equals(what) ? child.model.getDataEntity(true) : child.model.getEntryEntity(what));
    }

    /** The user closes the last open child form with the data (as if the child returned it): fires closedCallBack here. */
    public void returnFromChild(Object data) {
        if (openChildren.isEmpty()) {
            print("[returnData] no open child form");
            return;
        }
        Object[] c = openChildren.remove(openChildren.size() - 1);
        FormShowParameter p = (FormShowParameter) c[0];
        FormView child = (FormView) c[1];
        if (child != null && !child.closed) {
            child.closed = true;
            child.returnData = data;
            FormRuntime.closed(child);
        }
        print("[returnData] " + p.getFormId() + " " + FormRuntime.brief(data));
        fireClosedCallBack(p.getCloseCallBack(), data);
    }

    /** Fires closedCallBack for the callback (on its plug-in when it is one of this view's, else on all plug-ins). */
    public void fireClosedCallBack(CloseCallBack cb, Object data) {
        if (cb == null) {
            return;
        }
        ClosedCallBackEvent e = new ClosedCallBackEvent(this, cb.getActionId(), data);
        if (cb.getPlugin() instanceof AbstractFormPlugin && plugins.contains(cb.getPlugin())) {
            ((AbstractFormPlugin) cb.getPlugin()).closedCallBack(e);
        } else {
            fire(pl -> pl.closedCallBack(e));
        }
    }

    // ---- confirms ----

    public void showConfirm(String msg, MessageBoxOptions options, ConfirmCallBackListener listener) {
        showConfirm(msg, null, options, ConfirmTypes.Default, listener, null, null);
    }

    public void showConfirm(String msg, MessageBoxOptions options, ConfirmTypes types, ConfirmCallBackListener listener) {
        showConfirm(msg, null, options, types, listener, null, null);
    }

    public void showConfirm(String msg, String detail, MessageBoxOptions options, ConfirmTypes types, ConfirmCallBackListener listener) {
        showConfirm(msg, detail, options, types, listener, null, null);
    }

    public void showConfirm(String msg, String detail, MessageBoxOptions options, ConfirmTypes types, ConfirmCallBackListener listener,
            Map<Integer, String> btnNameMaps, String customVaule) {
        confirms.add(new Object[] {listener, customVaule});
        print("[confirm] " + msg + (detail == null || detail.isEmpty() ? "" : " | " + detail) + " (" + options + ")"
                + (listener == null ? "" : " callback=" + listener.getCallBackId()) + (btnNameMaps == null ? "" : " buttons=" + btnNameMaps));
    }

    /** The user answers the last open confirm ("Yes", "No", "OK", "Cancel"): fires confirmCallBack. */
    public void answerConfirm(String result) {
        if (confirms.isEmpty()) {
            print("[confirm] no open confirm");
            return;
        }
        Object[] c = confirms.remove(confirms.size() - 1);
        ConfirmCallBackListener l = (ConfirmCallBackListener) c[0];
        MessageBoxResult r = MessageBoxResult.None;
        for (MessageBoxResult m : MessageBoxResult.values()) {
            if (m.name().equalsIgnoreCase(result.trim())) {
                r = m;
            }
        }
        if (l == null) {
            return;
        }
        MessageBoxClosedEvent e = new MessageBoxClosedEvent(this, l.getCallBackId(), r, (String) c[1]);
        if (l.getPlugin() instanceof AbstractFormPlugin && plugins.contains(l.getPlugin())) {
            ((AbstractFormPlugin) l.getPlugin()).confirmCallBack(e);
        } else {
            fire(p -> p.confirmCallBack(e));
        }
    }

    public int getOpenConfirmCount() {
        return confirms.size();
    }

    // ---- operations ----

    public OperationResult invokeOperation(String operationKey) {
        return invokeOperation(operationKey, OperateOption.create());
    }

    /** beforeDoOperation (cancelable), the operation, then afterDoOperation with its result (source = one operation object). */
    public OperationResult invokeOperation(String operationKey, OperateOption option) {
        FormOperation op = new FormOperation(operationKey, option);
        BeforeDoOperationEventArgs before = new BeforeDoOperationEventArgs(op);
        fire(p -> p.beforeDoOperation(before));
        if (before.isCancel()) {
            print("[operation] " + operationKey + " canceled");
            OperationResult r = new OperationResult();
            r.setSuccess(false);
            return r;
        }
        OperationResult r = runOperation(operationKey, op.getOption());
        print("[operation] " + operationKey + (r.isSuccess() ? " ok" : " failed")
                + (r.getSuccessPkIds().isEmpty() ? "" : " pk=" + FormRuntime.brief(r.getSuccessPkIds()).replaceAll("[\\[\\] ]", ""))
                + (r.getMessage() == null || r.getMessage().isEmpty() ? "" : ": " + r.getMessage()));
        operationDone(operationKey, r);
        AfterDoOperationEventArgs after = new AfterDoOperationEventArgs(op, operationKey, r);
        fire(p -> p.afterDoOperation(after));
        return r;
    }

    /** Internal hook: after the operation ran and was printed, before afterDoOperation; "refresh" reloads the bill, "copy" opens a copy of it, "close" closes the form. */
    protected void operationDone(String key, OperationResult r) {
        if ("refresh".equals(key)) {
            reloadData();
        } else if ("close".equals(key)) {
            close();
        } else if ("copy".equals(key) && !isZero(model.getDataEntity().getPkValue())) {
            BillShowParameter p = new BillShowParameter();
            p.setFormId(param.getFormId());
            p.setPkId(model.getDataEntity().getPkValue());
            p.setStatus(OperationStatus.ADDNEW);
            p.setCustomParams(new LinkedHashMap<String, Object>(param.getCustomParams()));
            List<String> names = new ArrayList<String>();
            for (AbstractFormPlugin plugin : plugins) {
                names.add(plugin.getClass().getName());
            }
            FormRuntime.open(p, names);
        }
    }

    /**
     * Item key -> operation key, and operation key -> the entry it acts on (the form's metadata): an operation key starting
     * with "new" adds a row to the entry, any other deletes the entry grid's selected rows.
     */
    private final Map<String, String> itemOps = new LinkedHashMap<String, String>();
    private final Map<String, String> entryOps = new LinkedHashMap<String, String>();

    /** Internal: the toolbar item runs the operation; with an entry, the operation adds a row to it or deletes its selected rows. */
    public void bindItem(String itemKey, String operationKey, String entry) {
        itemOps.put(itemKey, operationKey);
        if (entry != null) {
            entryOps.put(operationKey, entry);
        }
    }

    /** Runs the operation on the form's bill: store operations through OperationServiceHelper (not on mobile pages), others only succeed. */
    protected OperationResult runOperation(String key, OperateOption option) {
        DynamicObject bill = model.getDataEntity(true);
        if (entryOps.containsKey(key) && key.startsWith("new")) {
            OperationResult r = new OperationResult();
            int row = model.createNewEntryRow(entryOps.get(key));
            r.setSuccess(row >= 0);
            r.setMessage(row >= 0 ? "added row " + row : "no parent row");
            return r;
        }
        if (entryOps.containsKey(key)) {
            int[] rows = ((EntryGrid) getControl(entryOps.get(key))).getSelectRows();
            OperationResult r = new OperationResult();
            r.setSuccess(rows.length > 0);
            r.setMessage(rows.length > 0 ? "deleted rows " + java.util.Arrays.toString(rows) : "no row selected");
            if (rows.length > 0) {
                model.deleteEntryRows(entryOps.get(key), rows);
            }
            return r;
        }
        if (OperationServiceHelper.isStoreOperation(key) && !isMobile()) { // a mobile page is a form: its plug-in builds the bill
            if ("delete".equals(key) && isZero(bill.getPkValue())) {
                OperationResult r = new OperationResult();
                r.setSuccess(false);
                r.setMessage("the bill is not saved");
                return r;
            }
            List<String> empty = Arrays.asList("save", "submit", "presubmit", "cp_save").contains(key) ? emptyMustInputs() : new ArrayList<String>();
            if (!empty.isEmpty()) {
                OperationResult r = new OperationResult();
                r.setSuccess(false);
                r.setMessage("required fields are empty: " + String.join(", ", empty));
                return r;
            }
            OperationResult r = OperationServiceHelper.executeOperate(key, entityId, new DynamicObject[] {bill}, option);
            if (r.isSuccess() && !"delete".equals(key)) {
                model.setDataChanged(false);
            }
            return r;
        }
        OperationResult r = new OperationResult();
        r.setSuccess(true);
        if (!isZero(bill.getPkValue())) {
            r.getSuccessPkIds().add(bill.getPkValue());
        }
        return r;
    }

    /** Visible fields set must-input that are empty: header fields, and entry fields per row ("key[row]"). */
    private List<String> emptyMustInputs() {
        List<String> empty = new ArrayList<String>();
        for (Map.Entry<String, Boolean> m : mustInput.entrySet()) {
            String owner = model.getFieldOwner(m.getKey());
            if (!m.getValue() || model.getProperty(m.getKey()) == null || !isVisible(m.getKey())
                || owner != null && model.getEntryParent(owner) != null) {
                continue;
            }
            int rows = owner == null ? 1 : model.getEntryRowCount(owner);
            for (int i = 0; i < rows; i++) {
                Object v = model.getValue(m.getKey(), owner == null ? -1 : i);
                if (v == null || "".equals(v)) {
                    empty.add(owner == null ? m.getKey() : m.getKey() + "[" + i + "]");
                }
            }
        }
        return empty;
    }

    static boolean isZero(Object pk) {
        return pk == null || "0".equals(String.valueOf(pk)) || "".equals(String.valueOf(pk));
    }

    // ---- the user at the client (used by the console) ----

    /** A toolbar item clicked: beforeItemClick (cancelable), itemClick, then the operation of the item ("bar_"/"tbl" prefix stripped). */
    public void clickItem(String key) {
        if (!isVisible(key) || !isEnabled(key, -1)) {
            print("[itemClick] " + key + " is " + (isVisible(key) ? "disabled" : "hidden"));
            return;
        }
        String op = itemOps.containsKey(key) ? itemOps.get(key) : key.startsWith("bar_") ? key.substring(4) : key.startsWith("tbl") ? key.substring(3) : key;
        List<ItemClickListener> targets = new ArrayList<ItemClickListener>();
        Object source = this;
        for (Control c : controls.values()) {
            if (c instanceof Toolbar) {
                source = source == this ? c : source;
                for (ItemClickListener l : ((Toolbar) c).getItemClickListeners()) {
                    if (!targets.contains(l)) {
                        targets.add(l);
                    }
                }
            }
        }
        for (AbstractFormPlugin p : plugins) {
            if (!targets.contains(p)) {
                targets.add(p);
            }
        }
        BeforeItemClickEvent before = new BeforeItemClickEvent(source, key, op);
        for (ItemClickListener l : targets) {
            l.beforeItemClick(before);
        }
        if (before.isCancel()) {
            print("[itemClick] " + key + " canceled");
            return;
        }
        ItemClickEvent click = new ItemClickEvent(source, key, op);
        for (ItemClickListener l : targets) {
            l.itemClick(click);
        }
        invokeOperation(op);
    }

    /** A control (button, label, ...) clicked: click(EventObject with the control as source) on its listeners and the plug-ins. */
    public void click(String controlKey) {
        if (!isVisible(controlKey) || !isEnabled(controlKey, -1)) {
            print("[click] " + controlKey + " is " + (isVisible(controlKey) ? "disabled" : "hidden"));
            return;
        }
        Control c = getControl(controlKey);
        List<ClickListener> targets = new ArrayList<ClickListener>(c.getClickListeners());
        for (AbstractFormPlugin p : plugins) {
            if (!targets.contains(p)) {
                targets.add(p);
            }
        }
        EventObject e = new EventObject(c);
        for (ClickListener l : targets) {
            l.click(e);
        }
    }

    /** The user types text into a field (row -1: header, or the entry's current row; a given row is clicked first); basedata text is a number or id. */
    public void userSetValue(String key, String text, int row) {
        IDataEntityProperty prop = model.getProperty(key);
        if (prop == null) {
            throw new KDBizException("no field " + key + " in " + entityId);
        }
        String owner = model.getFieldOwner(key);
        int r = owner == null ? -1 : row < 0 ? model.getEntryCurrentRowIndex(owner) : row;
        if (!isEnabled(key, r) || !isVisible(key)) {
            print("[input] " + key + " is " + (isVisible(key) ? "disabled" : "hidden"));
            return;
        }
        if (owner != null && row >= 0) {
            selectRow(owner, row); // typing into a cell clicks its row first
        }
        Object v;
        if (prop instanceof BasedataProp && key.equals(prop.getName())) {
            v = null;
            if (text != null && !text.trim().isEmpty()) {
                BeforeSetItemValueEventArgs e = new BeforeSetItemValueEventArgs(prop, text, r);
                fire(p -> p.beforeSetItemValue(e));
                String ref = ((BasedataProp) prop).getBaseEntityId();
                v = FormRuntime.lookup(ref, text.trim(), e.getQFilters());
                if (v == null) {
                    print("[error] " + ref + " \"" + text + "\" not found");
                    return;
                }
            }
        } else {
            v = parse(prop, key, text);
        }
        model.setValue(key, v, r);
    }

    static Object parse(IDataEntityProperty prop, String key, String text) {
        if (text == null || text.isEmpty()) {
            return null;
        }
        if (prop instanceof BasedataProp || prop instanceof BigIntProp) {
            return Long.parseLong(text.trim());
        }
        if (prop instanceof DecimalProp) {
            return new BigDecimal(text.trim());
        }
        if (prop instanceof IntegerProp) {
            return Integer.parseInt(text.trim());
        }
        if (prop instanceof BooleanProp) {
            return "true".equalsIgnoreCase(text) || "1".equals(text) || "yes".equalsIgnoreCase(text);
        }
        if (prop instanceof DateProp) {
            try {
                return new SimpleDateFormat(text.length() > 10 ? "yyyy-MM-dd HH:mm:ss" : "yyyy-MM-dd").parse(text);
            } catch (ParseException e) {
                throw new KDBizException("not a date: " + text);
            }
        }
        return text;
    }

    /** Adds a row to the entry (afterAddRow); returns its index. */
    public int addRow(String entry) {
        return model.createNewEntryRow(entry);
    }

    public void deleteRows(String entry, int[] rows) {
        model.deleteEntryRows(entry, rows);
    }

    /** The user clicks a row of the entry grid: selects and focuses it, fires entryRowClick. */
    public void selectRow(String entry, int row) {
        EntryGrid grid = getControl(entry);
        grid.selectRows(row);
        grid.entryRowClick(row);
    }

    /** The user clicks (or double clicks) a cell: cellClick / cellDoubleClick on the grid's listeners and the plug-ins. */
    public void cellClick(String entry, String fieldKey, int row, boolean dbl) {
        EntryGrid grid = getControl(entry);
        List<CellClickListener> targets = new ArrayList<CellClickListener>(grid.getCellClickListeners());
        for (AbstractFormPlugin p : plugins) {
            if (p instanceof CellClickListener && !targets.contains(p)) {
                targets.add((CellClickListener) p);
            }
        }
        CellClickEvent e = new CellClickEvent(grid, row, fieldKey);
        for (CellClickListener l : targets) {
            if (dbl) {
                l.cellDoubleClick(e);
            } else {
                l.cellClick(e);
            }
        }
    }

    /** Fires beforeF7Select for the basedata field (row -1: the current row) and returns the event (filters, cancel). */
    public BeforeF7SelectEvent f7(String fieldKey, int row) {
        IDataEntityProperty prop = model.getProperty(fieldKey);
        String owner = model.getFieldOwner(fieldKey);
        int r = owner == null ? -1 : row < 0 ? model.getEntryCurrentRowIndex(owner) : row;
        ListShowParameter lp = new ListShowParameter();
        lp.setFormId("bos_listf7");
        lp.setLookUp(true);
        lp.getOpenStyle().setShowType(ShowType.Modal);
        if (prop instanceof BasedataProp) {
            lp.setBillFormId(((BasedataProp) prop).getBaseEntityId());
        }
        Control c = getControl(fieldKey);
        BeforeF7SelectEvent e = new BeforeF7SelectEvent(c, prop, r, lp);
        List<BeforeF7SelectListener> targets = new ArrayList<BeforeF7SelectListener>();
        if (c instanceof BasedataEdit) {
            targets.addAll(((BasedataEdit) c).getBeforeF7SelectListeners());
        }
        if (targets.isEmpty()) {
            for (AbstractFormPlugin p : plugins) {
                if (p instanceof BeforeF7SelectListener) {
                    targets.add((BeforeF7SelectListener) p);
                }
            }
        }
        for (BeforeF7SelectListener l : targets) {
            l.beforeF7Select(e);
        }
        return e;
    }

    /** The user opens the F7 of the field: beforeF7Select, then the lookup list is shown unless canceled. */
    public BeforeF7SelectEvent openF7(String fieldKey, int row) {
        BeforeF7SelectEvent e = f7(fieldKey, row);
        if (e.isCancel()) {
            print("[f7] " + fieldKey + " canceled");
        } else {
            showForm(e.getFormShowParameter());
        }
        return e;
    }

    /** The user selects a tab page of the tab control: tabSelected on its listeners. */
    public void selectTab(String tabControlKey, String tabKey) {
        Tab tab = getControl(tabControlKey);
        tab.userSelect(tabKey);
    }

    /** The user types into a mobile search box. */
    public void search(String searchKey, String text) {
        MobileSearch s = getControl(searchKey);
        s.userInput(text);
    }

    /** Printable values: the header (null or "header"), an entry's rows (a sub-entry: under its parent's current row), or one field. */
    public String describe(String key) {
        StringBuilder sb = new StringBuilder();
        if (key == null || "header".equals(key)) {
            DynamicObject bill = model.getDataEntity(true);
            sb.append("[header] ").append(entityId);
            for (IDataEntityProperty p : bill.getDataEntityType().getProperties()) {
                Object v = bill.get(p.getName());
                sb.append("\n  ").append(p.getName()).append(" = ").append(v instanceof DynamicObjectCollection
                        ? ((DynamicObjectCollection) v).size() + " rows" : FormRuntime.text(v));
            }
        } else if (model.isEntry(key)) {
            DynamicObjectCollection rows = model.getEntryEntity(key);
            sb.append("[").append(key).append("] ").append(rows.size()).append(" rows, current ").append(model.getEntryCurrentRowIndex(key));
            for (int i = 0; i < rows.size(); i++) {
                sb.append("\n  #").append(i).append(' ').append(FormRuntime.describeRow(rows.get(i)));
            }
        } else {
            sb.append(key).append(" = ").append(FormRuntime.text(model.getValue(key)));
        }
        return sb.toString();
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "(" + param.getFormId() + ", " + getPageId() + ")";
    }

    /** Internal for lists: filters of the form's list parameter, if any. */
    protected List<QFilter> paramFilters() {
        return param instanceof ListShowParameter ? ((ListShowParameter) param).getListFilterParameter().all() : new ArrayList<QFilter>();
    }
}
