// Stand-in for the platform: the console that plays the user at the platform's client (the start).
package kd.bos.console;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringReader;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BigIntProp;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.DateProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.IntegerProp;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.control.Control;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.list.MobileSearch;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.stub.Filters;
import kd.bos.stub.FormRuntime;
import kd.bos.stub.FormView;
import kd.bos.stub.Store;

/**
 * Reads commands (a script file, or standard input with "-") and drives the stand-in; the README lists
 * the commands. Each command acts on the form opened last.
 */
public class Console {

    private File base = new File(".");

    public static void main(String[] args) throws IOException {
        Console console = new Console();
        if (args.length == 0 || "-".equals(args[0])) {
            console.run(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        } else {
            File script = new File(args[0]);
            console.run(Files.newBufferedReader(script.toPath(), StandardCharsets.UTF_8));
        }
    }

    /** Runs a script given as text (used by the tests). */
    public static void runScript(String script) {
        try {
            new Console().run(new StringReader(script));
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    public void run(Reader in) throws IOException {
        BufferedReader reader = new BufferedReader(in);
        String line;
        while ((line = reader.readLine()) != null) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            System.out.println("> " + line);
            try {
                FormRuntime.newRequest();
                execute(line);
                kd.bos.threads.ThreadPools.awaitAll();
            } catch (RuntimeException e) {
                System.out.println("[exception] " + e.getClass().getSimpleName() + ": " + e.getMessage());
            }
        }
    }

    private void execute(String line) throws IOException {
        String[] w = line.split("\\s+", 2);
        String cmd = w[0];
        String rest = w.length > 1 ? w[1].trim() : "";
        String[] a = rest.isEmpty() ? new String[0] : rest.split("\\s+");
        switch (cmd) {
            case "data":
                loadData(new String(Files.readAllBytes((new File(rest).isAbsolute() ? new File(rest) : new File(base, rest)).toPath()), StandardCharsets.UTF_8));
                break;
            case "login":
                RequestContext.get().setCurrUserId(Long.parseLong(a[0]));
                if (a.length > 1) {
                    RequestContext.get().setOrgId(Long.parseLong(a[1]));
                }
                System.out.println("[login] user " + a[0]);
                break;
            case "open":
                open(a);
                break;
            case "list":
                ListShowParameter lp = new ListShowParameter();
                lp.setBillFormId(a[0]);
                lp.setFormId("bos_list");
                if (a.length > 2 && a[2].startsWith("parent=")) {
                    lp.setParentFormId(a[2].substring("parent=".length()));
                }
                FormRuntime.open(lp, plugins(a[1]));
                break;
            case "form":
                FormRuntime.registerForm(a[0], plugins(a.length > 1 ? a[1] : "-").toArray(new String[0]));
                break;
            case "btn":
                form().click(a[0]);
                break;
            case "f7":
                BeforeF7SelectEvent f7 = form().openF7(a[0], a.length > 1 ? Integer.parseInt(a[1]) : -1);
                if (!f7.isCancel()) {
                    ListShowParameter f7p = (ListShowParameter) f7.getFormShowParameter();
                    lookupRows(f7p.getBillFormId(), f7p.getListFilterParameter().all());
                }
                break;
            case "filter":
                System.out.println(list().describeFilterPanel());
                break;
            case "filterf7":
                BeforeFilterF7SelectEvent ff7 = list().filterF7(a[0]);
                if (!ff7.isCancel()) {
                    lookupRows(ff7.getRefEntityId(), ff7.getQfilters());
                }
                break;
            case "set":
                form().userSetValue(a[0], a.length > 1 && !"\"\"".equals(a[1]) ? a[1] : "", a.length > 2 ? Integer.parseInt(a[2]) : -1);
                break;
            case "addrow":
                System.out.println("[row] " + a[0] + " " + form().addRow(a[0]));
                break;
            case "delrow":
                form().deleteRows(a[0], new int[] {Integer.parseInt(a[1])});
                break;
            case "row":
                form().selectRow(a[0], Integer.parseInt(a[1]));
                break;
            case "click":
                form().clickItem(a[0]);
                break;
            case "cell": // cell <entry> <fieldKey> <row>: a click on a cell of the entry grid
                form().cellClick(a[0], a[1], Integer.parseInt(a[2]), false);
                break;
            case "op":
                current().invokeOperation(a[0]);
                break;
            case "confirm":
                form().answerConfirm(a[0]);
                break;
            case "return": { // the last child form of the current one closes; a child form that is open itself returns to its parent
                FormView to = !form().hasOpenChildren() && form().getParentView() instanceof FormView ? (FormView) form().getParentView() : form();
                if (rest.startsWith("@")) { // @bill or @<entry>: the child form's bill or entry rows
                    to.returnChildData(rest.substring(1));
                } else if (rest.equals("ids") || rest.startsWith("ids ")) { // ids <id> ...: an array of ids, as a picker returns them
                    String ids = rest.substring(3).trim();
                    to.returnFromChild(ids.isEmpty() ? new Object[0] : Arrays.stream(ids.split("\\s+")).map(Long::valueOf).toArray());
                } else {
                    to.returnFromChild(rest.isEmpty() ? null : JSON.parse(rest));
                }
                break;
            }
            case "tab": // tab <tabControl> <tabKey>: the user selects a tab page
                form().selectTab(a[0], a[1]);
                break;
            case "import": { // import <formId> <PluginClass[,..]> <file.json>: the file holds a list of source bills
                String text = new String(Files.readAllBytes((new File(a[2]).isAbsolute() ? new File(a[2]) : new File(base, a[2])).toPath()),
                    StandardCharsets.UTF_8);
                List<Map<String, Object>> sources = new ArrayList<>();
                for (Object o : JSON.parseArray(text)) {
                    sources.add((JSONObject) o);
                }
                FormRuntime.importBills(a[0], plugins(a[1]), sources);
                break;
            }
            case "select":
                select(a);
                break;
            case "search": // search <text>: the user types into the search box of the current (mobile) form
                for (Control c : form().getControls()) {
                    if (c instanceof MobileSearch) {
                        ((MobileSearch) c).userInput(rest);
                    }
                }
                break;
            case "link":
                list().hyperLink(a[0]);
                break;
            case "dblclick":
                list().doubleClick();
                break;
            case "show":
                System.out.println(form().describe(a.length > 0 ? a[0] : null));
                break;
            case "states":
                System.out.println(form().describeStates());
                break;
            case "store":
                for (DynamicObject o : Store.all(a[0])) {
                    System.out.println("[store] " + a[0] + " " + print(o));
                }
                break;
            case "close":
                current().close();
                break;
            case "bookmarks": // the document control reports its document's bookmarks (answers getAllBookmarks)
            case "docsave": { // the user's edit (a line, may be empty) is added and the saved document uploaded
                kd.bos.form.control.WebOffice office = null;
                for (kd.bos.form.control.Control c : form().getControls()) {
                    if (c instanceof kd.bos.form.control.WebOffice) {
                        office = (kd.bos.form.control.WebOffice) c;
                    }
                }
                if (office == null) {
                    throw new IllegalStateException("no document control on the form");
                }
                if ("bookmarks".equals(cmd)) {
                    office.answerBookmarks(Arrays.asList(a));
                } else {
                    office.answerSave(rest);
                }
                break;
            }
            case "file": { // file <path> [delete]: prints (or deletes) a file of the attachment file service
                File f = kd.bos.fileservice.impl.AttachmentFileService.toFile(a[0]);
                if (a.length > 1 && "delete".equals(a[1])) {
                    new kd.bos.fileservice.impl.AttachmentFileService().delete(a[0]);
                    System.out.println("[file] " + a[0] + " deleted");
                } else if (!f.isFile()) {
                    System.out.println("[file] " + a[0] + " not found");
                } else {
                    byte[] bytes = Files.readAllBytes(f.toPath());
                    System.out.println("[file] " + a[0] + " (" + bytes.length + " bytes)");
                    for (String l : new String(bytes, StandardCharsets.UTF_8).split("\n")) {
                        System.out.println("  " + l);
                    }
                }
                break;
            }
            case "opcol": { // opcol <entry> <columnKey> <op1,op2>: packs each row's operation column (items start hidden)
                kd.bos.form.control.EntryGrid grid = form().getControl(a[0]);
                kd.bos.form.control.Control column = form().getControl(a[1]);
                DynamicObjectCollection rows = form().getModel().getEntryEntity(a[0]);
                for (int i = 0; i < rows.size(); i++) {
                    List<kd.bos.form.operatecol.OperationColItem> items = new ArrayList<>();
                    for (String op : a[2].split(",")) {
                        items.add(new kd.bos.form.operatecol.OperationColItem(op, false));
                    }
                    grid.packageData(column, rows.get(i), items);
                    StringBuilder sb = new StringBuilder("[opcol] " + a[0] + " #" + i);
                    for (kd.bos.form.operatecol.OperationColItem item : items) {
                        sb.append(' ').append(item.getOperationKey()).append('=').append(item.isVisible() ? "visible" : "hidden");
                    }
                    System.out.println(sb);
                }
                break;
            }
            case "itemop": // itemop <itemKey> <operationKey> [entry]: the item runs that operation (adding a row to the entry, or deleting its selected rows)
                form().bindItem(a[0], a[1], a.length > 2 ? a[2] : null);
                break;
            case "dirty":
                System.out.println("[dirty] " + form().getModel().getDataChanged());
                break;
            case "push": // push <srcEntity> <srcPk[,srcPk...]> <tgtEntity> [ConvertPluginClass]: prints each target bill built
                List<Long> srcPks = new ArrayList<>();
                for (String pk : a[1].split(",")) {
                    srcPks.add(Long.parseLong(pk));
                }
                for (DynamicObject bill : kd.bos.stub.Convert.push(a[0], srcPks, a[2], a.length > 3 ? a[3] : null)) {
                    System.out.println("[push] " + a[2] + " " + FormRuntime.describeRow(bill));
                    for (IDataEntityProperty p : bill.getDataEntityType().getProperties()) {
                        if (p instanceof EntryProp) {
                            DynamicObjectCollection rows = bill.getDynamicObjectCollection(p.getName());
                            for (int i = 0; i < rows.size(); i++) {
                                System.out.println("  " + p.getName() + " #" + i + " " + FormRuntime.describeRow(rows.get(i)));
                            }
                        }
                    }
                }
                break;
            default:
                System.out.println("[unknown command] " + cmd);
        }
    }

    private void open(String[] a) {
        String formId = a[0];
        Object pk = null;
        String parentFormId = null;
        Map<String, Object> params = new LinkedHashMap<>();
        for (int i = 2; i < a.length; i++) {
            int eq = a[i].indexOf('=');
            if (eq > 0) {
                String v = a[i].substring(eq + 1);
                Object value;
                try {
                    value = JSON.parse(v);
                } catch (RuntimeException e) {
                    value = v;
                }
                if ("parent".equals(a[i].substring(0, eq))) {
                    parentFormId = v;
                } else {
                    params.put(a[i].substring(0, eq), value);
                }
            } else {
                pk = Long.parseLong(a[i]);
            }
        }
        FormShowParameter p;
        if (pk != null) {
            BillShowParameter bp = new BillShowParameter();
            bp.setPkId(pk);
            bp.setStatus(OperationStatus.EDIT);
            p = bp;
        } else {
            p = new BillShowParameter();
            p.setStatus(OperationStatus.ADDNEW);
        }
        p.setFormId(formId);
        p.setCustomParams(params);
        IFormView parent = null;
        if (parentFormId != null) { // the page is opened from a plain page of that form, which has the same parameters
            FormShowParameter pp = new FormShowParameter();
            pp.setFormId(parentFormId);
            pp.setCustomParams(new LinkedHashMap<>(params));
            parent = FormRuntime.open(pp, new ArrayList<String>());
        }
        FormRuntime.open(p, plugins(a[1]), parent);
    }

    private void select(String[] a) {
        BillList billList = null;
        for (Control c : current() instanceof ListView ? new ArrayList<Control>() : form().getControls()) {
            billList = c instanceof BillList ? (BillList) c : billList;
        }
        List<Object[]> rows = new ArrayList<>();
        for (String s : a) {
            String[] pk = s.split(":");
            rows.add(new Object[] {Long.parseLong(pk[0]), pk.length > 1 ? Long.parseLong(pk[1]) : null});
        }
        if (billList != null) { // the list control of the current form (a mobile list page)
            billList.select(rows);
        } else {
            list().select(rows);
        }
    }

    private static List<String> plugins(String names) {
        return "-".equals(names) ? new ArrayList<String>() : Arrays.asList(names.split(","));
    }

    /** Prints the rows a lookup list of the entity shows under the filters. */
    private static void lookupRows(String entity, List<QFilter> filters) {
        List<QFilter> fs = new ArrayList<>();
        for (QFilter f : filters) {
            if (f != null) {
                fs.add(f);
            }
        }
        List<String> rows = new ArrayList<>();
        for (DynamicObject o : Store.all(entity)) {
            if (Filters.test(fs.toArray(new QFilter[0]), o)) {
                rows.add(o.getDataEntityType().getProperty("number") != null ? o.getString("number") : String.valueOf(o.getPkValue()));
            }
        }
        System.out.println("[lookup] " + entity + ": " + rows);
    }

    private IFormView current() {
        IFormView v = FormRuntime.current();
        if (v == null) {
            throw new IllegalStateException("no form is open");
        }
        return v;
    }

    private FormView form() {
        return (FormView) current();
    }

    /** The list opened last that is still open: a bill opened from it does not hide it. */
    private ListView list() {
        List<FormView> open = FormRuntime.views();
        for (int i = open.size() - 1; i >= 0; i--) {
            if (open.get(i) instanceof ListView) {
                return (ListView) open.get(i);
            }
        }
        throw new IllegalStateException("no list is open");
    }

    // ---- data file ----

    /** Loads {"entity": [rows]} into the store, in the file's order (referenced rows first). */
    public static void loadData(String json) {
        JSONObject all = JSON.parseObject(json, Feature.OrderedField);
        for (Map.Entry<String, Object> e : all.entrySet()) {
            MainEntityType type = EntityMetadataCache.getDataEntityType(e.getKey());
            JSONArray rows = (JSONArray) e.getValue();
            for (int i = 0; i < rows.size(); i++) {
                DynamicObject bill = new DynamicObject(type);
                fill(bill, type, rows.getJSONObject(i));
                Store.save(bill);
            }
            System.out.println("[data] " + e.getKey() + ": " + rows.size() + " rows");
        }
    }

    private static void fill(DynamicObject obj, DynamicObjectType type, JSONObject row) {
        for (Map.Entry<String, Object> f : row.entrySet()) {
            IDataEntityProperty prop = type.getProperty(f.getKey());
            if (prop == null) {
                throw new IllegalArgumentException("no field " + f.getKey() + " in " + type.getName());
            }
            if (prop instanceof EntryProp) {
                DynamicObjectCollection rows = obj.getDynamicObjectCollection(f.getKey());
                JSONArray list = (JSONArray) f.getValue();
                for (int i = 0; i < list.size(); i++) {
                    DynamicObject r = rows.addNew();
                    fill(r, rows.getDynamicObjectType(), list.getJSONObject(i));
                }
            } else {
                obj.set(f.getKey(), value(prop, f.getValue()));
            }
        }
    }

    /** A value of the data file or of a user's input, as the field's kind holds it. */
    public static Object value(IDataEntityProperty prop, Object raw) {
        if (raw == null || "".equals(raw)) {
            return null;
        }
        String s = raw.toString();
        if (prop instanceof DecimalProp) {
            return new BigDecimal(s);
        }
        if (prop instanceof BigIntProp || prop instanceof BasedataProp && raw instanceof Number) {
            return Long.parseLong(s);
        }
        if (prop instanceof IntegerProp) {
            return Integer.parseInt(s);
        }
        if (prop instanceof BooleanProp) {
            return Boolean.parseBoolean(s);
        }
        if (prop instanceof DateProp) {
            try {
                return new SimpleDateFormat(s.length() > 10 ? "yyyy-MM-dd HH:mm:ss" : "yyyy-MM-dd").parse(s);
            } catch (ParseException e) {
                throw new IllegalArgumentException("not a date: " + s);
            }
        }
        return s;
    }

    static String print(DynamicObject o) {
        StringBuilder sb = new StringBuilder("{");
        for (IDataEntityProperty p : o.getDataEntityType().getProperties()) {
            Object v = o.get(p.getName());
            if (v instanceof DynamicObject) {
                v = ((DynamicObject) v).getPkValue();
            } else if (v instanceof DynamicObjectCollection) {
                List<String> rows = new ArrayList<>();
                for (DynamicObject r : (DynamicObjectCollection) v) {
                    rows.add(print(r));
                }
                v = rows;
            }
            if (sb.length() > 1) {
                sb.append(", ");
            }
            sb.append(p.getName()).append('=').append(v);
        }
        return sb.append('}').toString();
    }
}
