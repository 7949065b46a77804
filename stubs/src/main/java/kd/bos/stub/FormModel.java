// Stand-in for the platform: the data model of one open form: the bill object, entry current rows, sub-entries
// seen through their parent's current row, and the change events it sends to the view's plug-ins.
package kd.bos.stub;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.BeforeDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.FieldProp;

public class FormModel implements IDataModel {
    private final FormView view;
    private final MainEntityType type;
    private DynamicObject data;
    /** entry key -> its property; entry key -> parent entry key (null for entries of the header). */
    private final Map<String, EntryProp> entries = new LinkedHashMap<String, EntryProp>();
    private final Map<String, String> entryParent = new HashMap<String, String>();
    /** field key -> its property; field key -> owning entry key (null for header fields). */
    private final Map<String, IDataEntityProperty> fields = new HashMap<String, IDataEntityProperty>();
    private final Map<String, String> fieldOwner = new HashMap<String, String>();
    private final Map<String, Integer> currentRows = new HashMap<String, Integer>();
    private final Map<String, Object> context = new HashMap<String, Object>();
    private boolean dataChanged;
    private int initLevel;

    public FormModel(FormView view, MainEntityType type) {
        this.view = view;
        this.type = type;
        scan(type, null);
        this.data = new DynamicObject(type);
    }

    private void scan(DynamicObjectType t, String entry) {
        List<EntryProp> subs = new ArrayList<EntryProp>();
        for (IDataEntityProperty p : t.getProperties()) {
            if (p instanceof EntryProp) {
                subs.add((EntryProp) p);
            } else if (!fields.containsKey(p.getName())) {
                fields.put(p.getName(), p);
                fieldOwner.put(p.getName(), entry);
            }
        }
        for (EntryProp e : subs) {
            entries.put(e.getName(), e);
            entryParent.put(e.getName(), entry);
            scan(e.getItemType(), e.getName());
        }
    }

    // ---- internal (runtime) ----

    /** Internal: the form now shows this bill (loaded, copied or new); current rows start over. */
    public void setData(DynamicObject bill) {
        this.data = bill;
        currentRows.clear();
    }

    /** Internal: a fresh bill of the model's entity. */
    public void createNewData() {
        setData(new DynamicObject(type));
    }

    /** Internal: header fields of a new bill take the schema's defaults: "today", "currentorg" (the login org) or a value. */
    public void applyDefaults() {
        for (IDataEntityProperty p : type.getProperties()) {
            String spec = p instanceof FieldProp ? ((FieldProp) p).getDefaultSpec() : null;
            if (spec == null) {
                continue;
            }
            long org = kd.bos.context.RequestContext.get().getOrgId();
            Object v = "today".equals(spec) ? today() : "currentorg".equals(spec) ? (org == 0L ? null : (Object) org) : spec;
            data.set(p.getName(), v);
        }
    }

    private static java.util.Date today() {
        java.util.Calendar c = java.util.Calendar.getInstance();
        c.setTime(kd.bos.servicehelper.TimeServiceHelper.now());
        for (int f : new int[] {java.util.Calendar.HOUR_OF_DAY, java.util.Calendar.MINUTE, java.util.Calendar.SECOND, java.util.Calendar.MILLISECOND}) {
            c.set(f, 0);
        }
        return c.getTime();
    }

    public boolean isEntry(String key) {
        return entries.containsKey(key);
    }

    public EntryProp getEntryProp(String key) {
        return entries.get(key);
    }

    /** The entry key owning the field (null for a header field or an unknown key). */
    public String getFieldOwner(String key) {
        return fieldOwner.get(baseKey(key));
    }

    /** The property of a field key ("x_id" gives basedata x), or null. */
    public IDataEntityProperty getProperty(String key) {
        return fields.get(baseKey(key));
    }

    public List<String> getEntryKeys() {
        return new ArrayList<String>(entries.keySet());
    }

    public String getEntryParent(String entryKey) {
        return entryParent.get(entryKey);
    }

    private String baseKey(String key) {
        if (!fields.containsKey(key) && key.endsWith("_id")) {
            String b = key.substring(0, key.length() - 3);
            if (fields.get(b) instanceof BasedataProp) {
                return b;
            }
        }
        int dot = key.indexOf('.');
        if (!fields.containsKey(key) && dot > 0) {
            return key.substring(0, dot);
        }
        return key;
    }

    /** The object holding a field of the entry (the bill for the header); row -1 = the entry's current row. */
    private DynamicObject target(String entry, int row) {
        if (entry == null) {
            return data;
        }
        DynamicObjectCollection rows = getEntryEntity(entry);
        int r = row < 0 ? getEntryCurrentRowIndex(entry) : row;
        return r >= 0 && r < rows.size() ? rows.get(r) : null;
    }

    // ---- IDataModel ----

    public DynamicObject getDataEntity() {
        return data;
    }

    public DynamicObject getDataEntity(boolean includeEntry) {
        // In this stub includeEntry is ignored and the same bill object is returned either way,
        // whereas the platform's model uses the flag to decide whether entry data is included.
        return data;
    }

    public MainEntityType getDataEntityType() {
        return type;
    }

    public boolean getDataChanged() {
        return dataChanged;
    }

    public void setDataChanged(boolean changed) {
        this.dataChanged = changed;
    }

    public void beginInit() {
        initLevel++;
    }

    public void endInit() {
        if (initLevel > 0) {
            initLevel--;
        }
    }

    public void putContextVariable(String key, Object value) {
        context.put(key, value);
    }

    public Object getContextVariable(String key) {
        return context.get(key);
    }

    /** Entry rows; for a sub-entry, the rows under the parent entry's current row (an empty detached collection when there is none). */
    public DynamicObjectCollection getEntryEntity(String entryKey) {
        EntryProp prop = entries.get(entryKey);
        if (prop == null) {
            return data.getDynamicObjectCollection(entryKey);
        }
        String parent = entryParent.get(entryKey);
        if (parent == null) {
            return data.getDynamicObjectCollection(entryKey);
        }
        DynamicObject parentRow = target(parent, -1);
        return parentRow == null ? new DynamicObjectCollection(prop.getItemType(), null) : parentRow.getDynamicObjectCollection(entryKey);
    }

    public int getEntryRowCount(String entryKey) {
        return getEntryEntity(entryKey).size();
    }

    public DynamicObject getEntryRowEntity(String entryKey, int rowIndex) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        return rowIndex >= 0 && rowIndex < rows.size() ? rows.get(rowIndex) : null;
    }

    public int getEntryCurrentRowIndex(String entryKey) {
        int size = getEntryEntity(entryKey).size();
        Integer r = currentRows.get(entryKey);
        if (size == 0) {
            return -1;
        }
        if (r == null || r < 0) {
            return 0;
        }
        return Math.min(r, size - 1);
    }

    public void setEntryCurrentRowIndex(String entryKey, int rowIndex) {
        currentRows.put(entryKey, rowIndex);
    }

    public Object getValue(String key) {
        return getValue(key, -1);
    }

    public Object getValue(String key, int rowIndex) {
        if (entries.containsKey(key)) {
            return getEntryEntity(key);
        }
        String owner = fieldOwner.get(baseKey(key));
        DynamicObject t = target(owner, rowIndex);
        return t == null ? null : t.get(key);
    }

    public void setValue(String key, Object value) {
        setValue(key, value, -1);
    }

    public void setValue(String key, Object value, int rowIndex) {
        String base = baseKey(key);
        IDataEntityProperty prop = fields.get(base);
        String owner = fieldOwner.get(base);
        DynamicObject t = target(owner, rowIndex);
        if (t == null) {
            return;
        }
        int row = owner == null ? 0 : rowIndex < 0 ? getEntryCurrentRowIndex(owner) : rowIndex;
        Object old = t.get(key);
        Object v = value;
        if (prop instanceof BasedataProp && key.equals(base) && v instanceof String) {
            DynamicObject found = FormRuntime.findByNumber(((BasedataProp) prop).getBaseEntityId(), (String) v);
            v = found != null ? found : ((String) v).trim().isEmpty() ? null : v;
        }
        t.set(key, v);
        Object now = t.get(key);
        if (same(old, now)) {
            return;
        }
        dataChanged = true;
        if (initLevel > 0 || prop == null) {
            return;
        }
        String parent = owner == null ? null : entryParent.get(owner);
        int parentRow = parent == null ? -1 : getEntryCurrentRowIndex(parent);
        ChangeData change = new ChangeData(row, parentRow, t, old, now);
        view.firePropertyChanged(new PropertyChangedArgs(prop, new ChangeData[] {change}));
    }

    static boolean same(Object a, Object b) {
        if (a == null || b == null) {
            return a == b;
        }
        if (a instanceof DynamicObject && b instanceof DynamicObject) {
            return a == b || ((DynamicObject) a).getPkValue().equals(((DynamicObject) b).getPkValue());
        }
        if (a instanceof BigDecimal && b instanceof BigDecimal) {
            return ((BigDecimal) a).compareTo((BigDecimal) b) == 0;
        }
        return a.equals(b);
    }

    public void setItemValueByID(String key, Object pkId) {
        // In this stub the id goes to setValue unchanged, and setValue looks up only String
        // values, by number, so a String id is taken as a basedata number. The platform's
        // setItemValueByID instead finds the basedata object by its id.
        setValue(key, pkId, -1);
    }

    public void setItemValueByID(String key, Object pkId, int rowIndex) {
        setValue(key, pkId, rowIndex);
    }

    public void setItemValueByNumber(String key, String number) {
        setValue(key, number, -1);
    }

    public void setItemValueByNumber(String key, String number, int rowIndex) {
        setValue(key, number, rowIndex);
    }

    public int createNewEntryRow(String entryKey) {
        int[] rows = batchCreateNewEntryRow(entryKey, 1);
        return rows.length == 0 ? -1 : rows[0];
    }

    public int[] batchCreateNewEntryRow(String entryKey, int count) {
        if (entries.get(entryKey) != null && entryParent.get(entryKey) != null && target(entryParent.get(entryKey), -1) == null) {
            return new int[0];
        }
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        int[] idx = new int[count];
        RowDataEntity[] added = new RowDataEntity[count];
        for (int i = 0; i < count; i++) {
            DynamicObject row = rows.addNew();
            idx[i] = rows.size() - 1;
            added[i] = new RowDataEntity(idx[i], row);
        }
        if (count > 0) {
            currentRows.put(entryKey, idx[count - 1]);
            dataChanged = true;
            view.fireAfterAddRow(new AfterAddRowEventArgs(entries.get(entryKey), added));
        }
        return idx;
    }

    public int insertEntryRow(String entryKey, int rowIndex) {
        if (entries.get(entryKey) != null && entryParent.get(entryKey) != null && target(entryParent.get(entryKey), -1) == null) {
            return -1;
        }
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        DynamicObject row = rows.addNew();
        int at = rowIndex < 0 || rowIndex > rows.size() - 1 ? rows.size() - 1 : rowIndex;
        rows.remove(rows.size() - 1);
        rows.add(at, row);
        renumber(rows);
        currentRows.put(entryKey, at);
        dataChanged = true;
        view.fireAfterAddRow(new AfterAddRowEventArgs(entries.get(entryKey), new RowDataEntity[] {new RowDataEntity(at, row)}));
        return at;
    }

    private static void renumber(DynamicObjectCollection rows) {
        if (rows.getDynamicObjectType().getProperty("seq") == null) {
            return;
        }
        for (int i = 0; i < rows.size(); i++) {
            rows.get(i).set("seq", i + 1);
        }
    }

    /** Deletes the rows; beforeDeleteRow (cancelable) and afterDeleteRow fire unless between beginInit and endInit. */
    public void deleteEntryRows(String entryKey, int[] rowIndexs) {
        BeforeDeleteRowEventArgs before = new BeforeDeleteRowEventArgs(entries.get(entryKey), rowIndexs);
        if (initLevel == 0) {
            view.fireBeforeDeleteRow(before);
        }
        if (before.isCancel()) {
            return;
        }
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        int[] sorted = rowIndexs.clone();
        Arrays.sort(sorted);
        for (int i = sorted.length - 1; i >= 0; i--) {
            if (sorted[i] >= 0 && sorted[i] < rows.size() && (i == sorted.length - 1 || sorted[i] != sorted[i + 1])) {
                rows.remove(sorted[i]);
            }
        }
        renumber(rows);
        dataChanged = true;
        view.entryRowsDeleted(entryKey);
        if (initLevel == 0) {
            view.fireAfterDeleteRow(new AfterDeleteRowEventArgs(entries.get(entryKey), rowIndexs));
        }
    }

    /** Clears the entry (the rows under the parent's current row for a sub-entry) without row events, as a program does. */
    public void deleteEntryData(String entryKey) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        if (rows.isEmpty()) {
            return;
        }
        rows.clear();
        dataChanged = true;
        view.entryRowsDeleted(entryKey);
    }
}
