// Stand-in for the platform: opens forms and lists with their plug-ins (the console's entry point), keeps the open
// views by page id, opens shown child forms whose plug-ins are registered, and formats values for printing.
package kd.bos.stub;

import java.lang.reflect.Array;
import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;

public final class FormRuntime {
    private static final Map<String, FormView> VIEWS = new LinkedHashMap<String, FormView>();
    private static final Map<String, List<String>> FORM_PLUGINS = new HashMap<String, List<String>>();

    private FormRuntime() {
    }

    public static IFormView open(FormShowParameter p, List<String> pluginClassNames) {
        return open(p, pluginClassNames, null);
    }

    /**
     * Creates the view (a ListView for a ListShowParameter, listing p.getBillFormId(); else a FormView whose model is the
     * entity p.getFormId()), turns non-scalar custom params into their JSON form (as they travel to the client), creates
     * the plug-ins by class name, prints "[open] ..." and runs the open events.
     */
    public static IFormView open(FormShowParameter p, List<String> pluginClassNames, IFormView parent) {
        for (Map.Entry<String, Object> e : p.getCustomParams().entrySet()) {
            e.setValue(json(e.getValue(), 0));
        }
        FormView v = p instanceof ListShowParameter ? new ListView((ListShowParameter) p) : new FormView(p, p.getFormId());
        if (parent != null) {
            v.setParent((FormView) parent);
            p.setParentPageId(parent.getPageId());
        }
        List<String> names = addPlugins(v, pluginClassNames);
        VIEWS.put(p.getPageId(), v);
        v.print("[open] " + p + " plugins=" + names);
        v.openEvents();
        return v;
    }

    private static List<String> addPlugins(FormView v, List<String> pluginClassNames) {
        List<String> names = new ArrayList<String>();
        for (String n : pluginClassNames) {
            if (n == null || n.trim().isEmpty()) {
                continue;
            }
            AbstractFormPlugin plugin;
            try {
                plugin = (AbstractFormPlugin) Class.forName(n.trim()).newInstance();
            } catch (ReflectiveOperationException | ClassCastException ex) {
                throw new IllegalArgumentException("cannot create plug-in " + n + ": " + ex, ex);
            }
            plugin.setView(v);
            v.addPlugin(plugin);
            names.add(plugin.getClass().getSimpleName());
        }
        return names;
    }

    /**
     * The import service: for each source bill (field -> value; basedata as an id, a number or {"number"|"id"|"name": ..};
     * entries as lists of such maps) a new bill of the form is made with the model's context variable "isFromImport":
     * initialize, registerListener, afterCreateNewData, initImportData, beforeImportData (cancelable, its messages printed),
     * the source values put in without change events, afterImportData, then the save operation. Prints one line a bill.
     */
    public static void importBills(String formId, List<String> pluginClassNames, List<Map<String, Object>> sources) {
        for (int i = 0; i < sources.size(); i++) {
            BillShowParameter p = new BillShowParameter();
            p.setFormId(formId);
            p.setStatus(kd.bos.bill.OperationStatus.ADDNEW);
            FormView v = new FormView(p, formId);
            addPlugins(v, pluginClassNames);
            VIEWS.put(p.getPageId(), v);
            v.getFormModel().putContextVariable("isFromImport", Boolean.TRUE);
            v.importEvents(i + 1, sources.get(i), sources);
            closed(v);
        }
    }

    /** Registers the plug-ins of a form id: a form shown with that id is then opened as a child view. */
    public static void registerForm(String formId, String... pluginClassNames) {
        FORM_PLUGINS.put(formId, Arrays.asList(pluginClassNames));
    }

    /** Internal: opens a shown form when its plug-ins are registered; null otherwise. */
    static IFormView openChild(FormShowParameter p, FormView parent) {
        List<String> plugins = FORM_PLUGINS.get(p.getFormId());
        return plugins == null ? null : open(p, plugins, parent);
    }

    /**
     * Internal: a new request from the client. The platform makes new plug-in instances for every request, so the plug-ins
     * of the open views take the field values of fresh instances (the fields of the platform's own base classes stay).
     */
    public static void newRequest() {
        for (FormView v : VIEWS.values()) {
            for (AbstractFormPlugin p : v.getPlugins()) {
                try {
                    Object fresh = p.getClass().newInstance();
                    for (Class<?> c = p.getClass(); c != null && !c.getName().startsWith("kd.bos."); c = c.getSuperclass()) {
                        for (java.lang.reflect.Field f : c.getDeclaredFields()) {
                            if (!java.lang.reflect.Modifier.isStatic(f.getModifiers())) {
                                f.setAccessible(true);
                                f.set(p, f.get(fresh));
                            }
                        }
                    }
                } catch (ReflectiveOperationException e) {
                    throw new IllegalStateException("cannot renew plug-in " + p.getClass().getName() + ": " + e, e);
                }
            }
        }
    }

    /** The open views, in the order they were opened. */
    public static List<FormView> views() {
        return new ArrayList<FormView>(VIEWS.values());
    }

    /** The view opened last that is still open (what the user works on), or null. */
    public static FormView current() {
        FormView last = null;
        for (FormView v : VIEWS.values()) {
            last = v;
        }
        return last;
    }

    public static FormView findView(String pageId) {
        return VIEWS.get(pageId);
    }

    static void closed(FormView v) {
        VIEWS.remove(v.getPageId());
    }

    /** Forgets the open views and registered forms. */
    public static void reset() {
        VIEWS.clear();
        FORM_PLUGINS.clear();
    }

    /** The plug-ins of a view (empty for views not made here). */
    public static List<AbstractFormPlugin> pluginsOf(IFormView view) {
        return view instanceof FormView ? ((FormView) view).getPlugins() : Collections.<AbstractFormPlugin>emptyList();
    }

    // ---- basedata lookups ----

    /** The stored object of the entity whose "number" is the text, or null. */
    public static DynamicObject findByNumber(String entity, String number) {
        for (DynamicObject o : Store.all(entity)) {
            if (o.getDataEntityType().getProperty("number") != null && number.equals(o.getString("number"))) {
                return o;
            }
        }
        return null;
    }

    /** A typed basedata value: the first stored object passing the filters when there are any, else by number, else by id. */
    public static DynamicObject lookup(String entity, String text, List<QFilter> filters) {
        List<QFilter> fs = new ArrayList<QFilter>();
        for (QFilter f : filters) {
            if (f != null) {
                fs.add(f);
            }
        }
        if (!fs.isEmpty()) {
            for (DynamicObject o : Store.all(entity)) {
                if (Filters.test(fs.toArray(new QFilter[0]), o)) {
                    return o;
                }
            }
            return null;
        }
        DynamicObject o = findByNumber(entity, text);
        if (o == null && text.matches("-?\\d+")) {
            o = Store.load(entity, Long.parseLong(text));
        }
        return o;
    }

    // ---- custom params travel as JSON ----

    static Object json(Object v, int depth) {
        if (v == null || v instanceof String || v instanceof Number || v instanceof Boolean || v instanceof Date
                || v instanceof Character || v instanceof JSONObject || v instanceof JSONArray || v instanceof Enum) {
            return v;
        }
        if (v instanceof DynamicObject) {
            return jsonObject((DynamicObject) v, depth);
        }
        if (v instanceof Map) {
            JSONObject o = new JSONObject(true);
            for (Map.Entry<?, ?> e : ((Map<?, ?>) v).entrySet()) {
                o.put(String.valueOf(e.getKey()), json(e.getValue(), depth));
            }
            return o;
        }
        if (v instanceof Collection) {
            JSONArray a = new JSONArray();
            for (Object x : (Collection<?>) v) {
                a.add(json(x, depth));
            }
            return a;
        }
        if (v instanceof Object[]) {
            JSONArray a = new JSONArray();
            for (Object x : (Object[]) v) {
                a.add(json(x, depth));
            }
            return a;
        }
        return v;
    }

    /** A DynamicObject as JSON: its fields, basedata as nested objects (with "id" and "masterid"), entries as arrays. */
    private static JSONObject jsonObject(DynamicObject d, int depth) {
        JSONObject o = new JSONObject(true);
        o.put("id", d.getPkValue());
        for (IDataEntityProperty p : d.getDataEntityType().getProperties()) {
            Object v = d.get(p.getName());
            if (p instanceof BasedataProp) {
                DynamicObject ref = (DynamicObject) v;
                if (ref == null) {
                    o.put(p.getName(), null);
                } else if (depth >= 2) {
                    JSONObject r = new JSONObject(true);
                    r.put("id", ref.getPkValue());
                    r.put("masterid", ref.getPkValue());
                    o.put(p.getName(), r);
                } else {
                    JSONObject r = jsonObject(ref, depth + 1);
                    if (!r.containsKey("masterid") || r.get("masterid") == null || "0".equals(String.valueOf(r.get("masterid")))) {
                        r.put("masterid", ref.getPkValue());
                    }
                    o.put(p.getName(), r);
                }
            } else if (p instanceof EntryProp) {
                JSONArray a = new JSONArray();
                for (DynamicObject row : (DynamicObjectCollection) v) {
                    a.add(jsonObject(row, depth));
                }
                o.put(p.getName(), a);
            } else {
                o.put(p.getName(), v);
            }
        }
        return o;
    }

    // ---- printing ----

    /** A short printable form of a value (maps, lists, arrays, DynamicObjects as entity#pk). */
    public static String brief(Object v) {
        if (v instanceof DynamicObject) {
            DynamicObject d = (DynamicObject) v;
            return d.getDataEntityType().getName() + "#" + d.getPkValue();
        }
        if (v instanceof Map) {
            StringBuilder sb = new StringBuilder("{");
            for (Map.Entry<?, ?> e : ((Map<?, ?>) v).entrySet()) {
                sb.append(sb.length() == 1 ? "" : ", ").append(e.getKey()).append('=').append(brief(e.getValue()));
            }
            return sb.append('}').toString();
        }
        if (v instanceof Collection) {
            StringBuilder sb = new StringBuilder("[");
            for (Object x : (Collection<?>) v) {
                sb.append(sb.length() == 1 ? "" : ", ").append(brief(x));
            }
            return sb.append(']').toString();
        }
        if (v != null && v.getClass().isArray()) {
            List<Object> l = new ArrayList<Object>();
            for (int i = 0; i < Array.getLength(v); i++) {
                l.add(Array.get(v, i));
            }
            return brief(l);
        }
        return v instanceof BigDecimal || v instanceof Date ? text(v) : String.valueOf(v);
    }

    /** A field value as the user reads it: basedata as number(id), decimals plain, dates as yyyy-MM-dd[ HH:mm:ss]. */
    public static String text(Object v) {
        if (v == null) {
            return "";
        }
        if (v instanceof DynamicObject) {
            DynamicObject d = (DynamicObject) v;
            boolean hasNumber = d.getDataEntityType().getProperty("number") != null;
            String number = hasNumber ? d.getString("number") : null;
            return number == null || number.isEmpty() ? "#" + d.getPkValue() : number + "(" + d.getPkValue() + ")";
        }
        if (v instanceof DynamicObjectCollection) {
            return ((DynamicObjectCollection) v).size() + " rows";
        }
        if (v instanceof BigDecimal) {
            BigDecimal b = ((BigDecimal) v).stripTrailingZeros();
            return b.scale() < 0 ? b.setScale(0).toPlainString() : b.toPlainString();
        }
        if (v instanceof Date) {
            Calendar c = Calendar.getInstance();
            c.setTime((Date) v);
            boolean midnight = c.get(Calendar.HOUR_OF_DAY) == 0 && c.get(Calendar.MINUTE) == 0 && c.get(Calendar.SECOND) == 0;
            return new SimpleDateFormat(midnight ? "yyyy-MM-dd" : "yyyy-MM-dd HH:mm:ss").format((Date) v);
        }
        return String.valueOf(v);
    }

    /** One row: "name=value" for the fields holding something (entries as their row count). */
    public static String describeRow(DynamicObject row) {
        StringBuilder sb = new StringBuilder();
        for (IDataEntityProperty p : row.getDataEntityType().getProperties()) {
            Object v = row.get(p.getName());
            if (v == null || "".equals(v) || Boolean.FALSE.equals(v)
                    || v instanceof BigDecimal && ((BigDecimal) v).signum() == 0
                    || (v instanceof Long || v instanceof Integer) && ((Number) v).longValue() == 0 && !"id".equals(p.getName())
                    || v instanceof DynamicObjectCollection && ((DynamicObjectCollection) v).isEmpty()) {
                continue;
            }
            sb.append(sb.length() == 0 ? "" : " ").append(p.getName()).append('=').append(text(v));
        }
        return sb.toString();
    }
}
