// Stand-in for the platform: the schema loader (metadata/<entity>.json on the classpath -> MainEntityType); a file
// {"name": form, "entity": e} names a form that shows entity e; {"extends": e, "fields": ..} adds fields to those of e.
package kd.bos.stub;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.*;
import kd.bos.exception.KDBizException;

/**
 * Builds a MainEntityType from the JSON resource metadata/<entity>.json, looked up first on the
 * context class loader and then on this class's loader. A file naming an "entity" returns that
 * entity's cached type. A file with "extends" has its fields merged over the parent's first, and
 * entry fields are merged inside. Each field kind maps to one property class. Every type built
 * here gets an id property, and entry types also get a seq. An unknown kind, a basedata field with
 * no entity, or a missing file throws KDBizException.
 */
public class Meta {
    public static MainEntityType load(String entity) {
        JSONObject js = json(entity);
        if (js.getString("entity") != null) {
            // a form of another entity (e.g. a variant form id): that entity's type
            return kd.bos.entity.EntityMetadataCache.getDataEntityType(js.getString("entity"));
        }
        String name = js.getString("name") == null ? entity : js.getString("name");
        MainEntityType t = new MainEntityType(name, js.getString("alias") == null ? "t_" + name : js.getString("alias"));
        fields(t, js.getJSONObject("fields"), false);
        return t;
    }

    // The schema file; with "extends": e, the fields of e first, then its own (entries merged).
    private static JSONObject json(String entity) {
        InputStream in = Thread.currentThread().getContextClassLoader().getResourceAsStream("metadata/" + entity + ".json");
        if (in == null) {
            in = Meta.class.getClassLoader().getResourceAsStream("metadata/" + entity + ".json");
        }
        if (in == null) {
            throw new KDBizException("no metadata for entity " + entity);
        }
        JSONObject js = readJson(in, "metadata of " + entity);
        if (js.getString("extends") != null) {
            JSONObject fields = json(js.getString("extends")).getJSONObject("fields");
            merge(fields, js.getJSONObject("fields"));
            js.put("fields", fields);
        }
        return js;
    }

    private static void merge(JSONObject into, JSONObject from) {
        for (Map.Entry<String, Object> e : from == null ? new JSONObject().entrySet() : from.entrySet()) {
            Object old = into.get(e.getKey());
            if (old instanceof JSONObject && e.getValue() instanceof JSONObject && "entry".equals(((JSONObject) old).getString("kind"))) {
                merge(((JSONObject) old).getJSONObject("fields"), ((JSONObject) e.getValue()).getJSONObject("fields"));
            } else {
                into.put(e.getKey(), e.getValue());
            }
        }
    }

    /** Reads a JSON resource, keeping its field order; what names it in the error. */
    static JSONObject readJson(InputStream in, String what) {
        try {
            ByteArrayOutputStream buf = new ByteArrayOutputStream();
            byte[] b = new byte[8192];
            for (int n; (n = in.read(b)) > 0;) {
                buf.write(b, 0, n);
            }
            in.close();
            return JSON.parseObject(new String(buf.toByteArray(), StandardCharsets.UTF_8), Feature.OrderedField);
        } catch (IOException e) {
            throw new KDBizException("cannot read " + what + ": " + e.getMessage());
        }
    }

    private static void fields(DynamicObjectType t, JSONObject fields, boolean entry) {
        new BigIntProp().init("id", "id", t);
        if (entry) {
            new IntegerProp().init("seq", "seq", t);
        }
        if (fields == null) {
            return;
        }
        for (Map.Entry<String, Object> e : fields.entrySet()) {
            String key = e.getKey();
            JSONObject f = e.getValue() instanceof JSONObject ? (JSONObject) e.getValue() : new JSONObject();
            String kind = e.getValue() instanceof String ? (String) e.getValue() : f.getString("kind");
            String disp = f.getString("name");
            FieldProp p;
            if ("text".equals(kind)) {
                p = new TextProp();
            } else if ("largetext".equals(kind)) {
                p = new LargeTextProp();
            } else if ("long".equals(kind)) {
                p = new BigIntProp();
            } else if ("int".equals(kind)) {
                p = new IntegerProp();
            } else if ("boolean".equals(kind)) {
                p = new BooleanProp();
            } else if ("decimal".equals(kind) || "amount".equals(kind) || "qty".equals(kind) || "price".equals(kind)) {
                DecimalProp d = "amount".equals(kind) ? new AmountProp() : "qty".equals(kind) ? new QtyProp()
                    : "price".equals(kind) ? new PriceProp() : new DecimalProp();
                d.setup(f.getIntValue("scale"), f.getString("control"));
                p = d;
            } else if ("date".equals(kind)) {
                p = new DateProp();
            } else if ("datetime".equals(kind)) {
                p = new DateTimeProp();
            } else if ("combo".equals(kind)) {
                ComboProp c = new ComboProp();
                JSONObject items = f.getJSONObject("items");
                if (items != null) {
                    for (Map.Entry<String, Object> i : items.entrySet()) {
                        c.getItems().put(i.getKey(), String.valueOf(i.getValue()));
                    }
                }
                p = c;
            } else if ("basedata".equals(kind)) {
                BasedataProp b = new BasedataProp();
                if (f.getString("entity") == null) {
                    throw new KDBizException("basedata field " + key + " of " + t.getName() + " names no entity");
                }
                b.setup(f.getString("entity"), f.getString("disp"));
                p = b;
            } else if ("entry".equals(kind)) {
                EntryProp ep = new EntryProp();
                EntryType et = new EntryType(key, "t_" + key);
                fields(et, f.getJSONObject("fields"), true);
                ep.setItemType(et);
                p = ep;
            } else {
                throw new KDBizException("unknown kind " + kind + " of field " + key + " in " + t.getName());
            }
            p.init(key, disp, t);
            p.setDefaultSpec(f.getString("default"));
            // Only an explicit "copy": false marks the field no-copy; an absent or true value
            // leaves it copied.
            p.setNoCopy(Boolean.FALSE.equals(f.getBoolean("copy")));
            p.setExtension(f.getBooleanValue("extension"));
        }
    }
}
