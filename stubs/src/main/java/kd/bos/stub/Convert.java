// Stand-in for the platform: the conversion engine (push of source bills to new target bills).
package kd.bos.stub;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import java.io.InputStream;
import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.db.DB;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.ExtendedDataEntitySet;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.plugin.AbstractConvertPlugIn;
import kd.bos.entity.botp.plugin.args.AfterConvertEventArgs;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.DateProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.TextProp;
import kd.bos.exception.KDBizException;

/**
 * push: one new target bill per source bill. Header fields and entry fields of the same key and kind
 * are copied (not id, seq, billstatus; decimal kinds count as one kind, so do text/largetext and
 * date/datetime; basedata must refer to the same entity); each target entry takes the rows of the source entry that
 * shares the most fields with it. Every top-level target row keeps, where its entry has the field:
 * srcbillentity, srcbillid, srcbillentryid, srcbillentryseq, srcbillnumber, srcbillno and the same
 * under mainbill* (the pushed bill is both source and main bill); the target header keeps
 * srcbillentity, srcbillid, srcbillnumber, srcbillno where it has them. Ids are assigned to the new
 * bills and rows; nothing is saved. The link source → target is recorded for BFTrackerServiceHelper.
 * <p>
 * A conversion rule (classpath botp/&lt;srcEntity&gt;-&lt;tgtEntity&gt;.json) replaces the same-key copy by its field map:
 * {"header": {tgtField: spec}, "entries": {tgtEntry: {"from": srcEntry, "fields": {tgtField: spec}}}}. A spec is a
 * source path ("a.b": through basedata; an entry on the way gives its first row; an entry row's path not found on
 * the row is read from the bill header), {"value": constant}, {"join": sep, "of": [paths]} (the texts joined, null
 * when all are empty) or {"lookup": entity, "by": field, "of": path} (the stored row of entity whose basedata field
 * refers to the id at path). The src and main bill fields are kept as above.
 */
public final class Convert {
    private static final String[] ROW_PREFIXES = {"srcbill", "mainbill"};
    private static final List<Link> LINKS = new CopyOnWriteArrayList<Link>();

    private Convert() {
    }

    /** srcPk is one primary key, or an array / collection of them. */
    public static List<DynamicObject> push(String srcEntity, Object srcPk, String tgtEntity, String pluginClassName) {
        MainEntityType tgtType = EntityMetadataCache.getDataEntityType(tgtEntity);
        List<DynamicObject> sources = new ArrayList<DynamicObject>();
        for (Object pk : pks(srcPk)) {
            DynamicObject src = Store.load(srcEntity, pk);
            if (src == null) {
                throw new KDBizException("no " + srcEntity + " bill with id " + pk);
            }
            sources.add(src);
        }
        ExtendedDataEntitySet set = new ExtendedDataEntitySet();
        List<ExtendedDataEntity> extended = new ArrayList<ExtendedDataEntity>();
        long[] tgtIds = new long[sources.size()];
        for (int i = 0; i < sources.size(); i++) {
            DynamicObject src = sources.get(i);
            DynamicObject tgt = new DynamicObject(tgtType);
            JSONObject rule = rule(srcEntity, tgtEntity);
            if (rule == null) {
                copy(src, tgt, src, srcEntity);
            } else {
                applyRule(rule, src, tgt, srcEntity);
            }
            tgtIds[i] = DB.genLongId(tgtType.getAlias());
            tgt.set("id", tgtIds[i]);
            setIfPresent(tgt, "srcbillentity", srcEntity);
            setIfPresent(tgt, "srcbillid", src.getPkValue());
            setIfPresent(tgt, "srcbillnumber", billNo(src));
            setIfPresent(tgt, "srcbillno", billNo(src));
            ExtendedDataEntity e = new ExtendedDataEntity(tgt);
            extended.add(e);
            set.add(tgtEntity, e);
        }
        if (pluginClassName != null && !pluginClassName.isEmpty()) {
            AbstractConvertPlugIn plugin;
            try {
                plugin = (AbstractConvertPlugIn) Class.forName(pluginClassName).newInstance();
            } catch (ReflectiveOperationException ex) {
                throw new KDBizException("cannot create convert plug-in " + pluginClassName + ": " + ex);
            }
            plugin.setTgtMainType(tgtType);
            plugin.afterConvert(new AfterConvertEventArgs(set));
        }
        List<DynamicObject> result = new ArrayList<DynamicObject>();
        for (int i = 0; i < extended.size(); i++) {
            DynamicObject tgt = extended.get(i).getDataEntity();
            if (tgt != null && toLong(tgt.getPkValue()) == 0L && tgt.getDataEntityType().getProperty("id") != null) {
                tgt.set("id", tgtIds[i]);
            }
            result.add(tgt);
            long tgtId = tgt == null ? tgtIds[i] : toLong(tgt.getPkValue());
            LINKS.add(new Link(srcEntity, toLong(sources.get(i).getPkValue()), tgtEntity, tgtId));
        }
        return result;
    }

    /** Internal: the recorded push links, oldest first. */
    public static List<Link> links() {
        return Collections.unmodifiableList(LINKS);
    }

    /** Internal: one push of a source bill to a target bill. */
    public static final class Link {
        public final String srcEntity;
        public final long srcId;
        public final String tgtEntity;
        public final long tgtId;

        Link(String srcEntity, long srcId, String tgtEntity, long tgtId) {
            this.srcEntity = srcEntity;
            this.srcId = srcId;
            this.tgtEntity = tgtEntity;
            this.tgtId = tgtId;
        }
    }

    /** Copies fields of the same key and kind from one row to another, entries row by row. */
    private static void copy(DynamicObject from, DynamicObject to, DynamicObject srcBill, String srcEntity) {
        DynamicObjectType ft = from.getDataEntityType();
        DynamicObjectType tt = to.getDataEntityType();
        for (IDataEntityProperty tp : tt.getProperties()) {
            String key = tp.getName();
            if (!(tp instanceof EntryProp) && !"id".equals(key) && !"seq".equals(key) && !"billstatus".equals(key)
                    && sameKind(ft.getProperty(key), tp)) {
                to.set(key, from.get(key));
            }
        }
        Set<String> used = new HashSet<String>();
        for (IDataEntityProperty tp : tt.getProperties()) {
            if (!(tp instanceof EntryProp)) {
                continue;
            }
            DynamicObjectType tRowType = ((EntryProp) tp).getItemType();
            EntryProp best = null;
            int bestCount = 0;
            for (IDataEntityProperty fp : ft.getProperties()) {
                if (fp instanceof EntryProp && !used.contains(fp.getName())) {
                    int n = overlap(((EntryProp) fp).getItemType(), tRowType);
                    if (n > bestCount) {
                        best = (EntryProp) fp;
                        bestCount = n;
                    }
                }
            }
            if (best == null) {
                continue;
            }
            used.add(best.getName());
            DynamicObjectCollection tRows = to.getDynamicObjectCollection(tp.getName());
            for (DynamicObject fRow : from.getDynamicObjectCollection(best.getName())) {
                DynamicObject tRow = tRows.addNew();
                copy(fRow, tRow, null, null);
                tRow.set("id", DB.genLongId(tRowType.getAlias()));
                if (srcBill != null) {
                    link(tRow, fRow, srcBill, srcEntity);
                }
            }
        }
    }

    private static void link(DynamicObject tRow, DynamicObject fRow, DynamicObject srcBill, String srcEntity) {
        for (String p : ROW_PREFIXES) {
            setIfPresent(tRow, p + "entity", srcEntity);
            setIfPresent(tRow, p + "id", srcBill.getPkValue());
            setIfPresent(tRow, p + "entryid", fRow.getPkValue());
            setIfPresent(tRow, p + "entryseq", fRow.getDataEntityType().getProperty("seq") == null ? null : fRow.get("seq"));
            setIfPresent(tRow, p + "number", billNo(srcBill));
            setIfPresent(tRow, p + "no", billNo(srcBill));
        }
    }

    /** The conversion rule of the pair, or null when there is none. */
    private static JSONObject rule(String srcEntity, String tgtEntity) {
        String name = "botp/" + srcEntity + "-" + tgtEntity + ".json";
        InputStream in = Convert.class.getClassLoader().getResourceAsStream(name);
        if (in == null) {
            return null;
        }
        return Meta.readJson(in, "conversion rule " + name);
    }

    private static void applyRule(JSONObject rule, DynamicObject src, DynamicObject tgt, String srcEntity) {
        JSONObject header = rule.getJSONObject("header");
        if (header != null) {
            for (Map.Entry<String, Object> f : header.entrySet()) {
                tgt.set(f.getKey(), spec(f.getValue(), src, src));
            }
        }
        JSONObject entries = rule.getJSONObject("entries");
        if (entries == null) {
            return;
        }
        for (Map.Entry<String, Object> e : entries.entrySet()) {
            JSONObject map = (JSONObject) e.getValue();
            DynamicObjectCollection tRows = tgt.getDynamicObjectCollection(e.getKey());
            JSONObject fields = map.getJSONObject("fields");
            for (DynamicObject fRow : src.getDynamicObjectCollection(map.getString("from"))) {
                DynamicObject tRow = tRows.addNew();
                for (Map.Entry<String, Object> f : fields.entrySet()) {
                    tRow.set(f.getKey(), spec(f.getValue(), fRow, src));
                }
                tRow.set("id", DB.genLongId(tRows.getDynamicObjectType().getAlias()));
                link(tRow, fRow, src, srcEntity);
            }
        }
    }

    private static Object spec(Object spec, DynamicObject row, DynamicObject bill) {
        if (spec instanceof String) {
            return path(row, bill, (String) spec);
        }
        JSONObject s = (JSONObject) spec;
        if (s.containsKey("value")) {
            return s.get("value");
        }
        if (s.containsKey("join")) {
            StringBuilder sb = new StringBuilder();
            boolean any = false;
            JSONArray of = s.getJSONArray("of");
            for (int i = 0; i < of.size(); i++) {
                Object v = path(row, bill, of.getString(i));
                String t = v instanceof DynamicObject ? String.valueOf(((DynamicObject) v).getPkValue()) : v == null ? "" : v.toString();
                any |= !t.trim().isEmpty();
                sb.append(i == 0 ? "" : s.getString("join")).append(t);
            }
            return any ? sb.toString() : null;
        }
        Object v = path(row, bill, s.getString("of"));
        long id = toLong(v instanceof DynamicObject ? ((DynamicObject) v).getPkValue() : v);
        String by = s.getString("by");
        for (DynamicObject o : Store.all(s.getString("lookup"))) {
            if (id != 0L && o.getLong(by) == id) {
                return o;
            }
        }
        return null;
    }

    // The value at a dotted path: from the row, or from the bill when the row has no such first field.
    private static Object path(DynamicObject row, DynamicObject bill, String path) {
        String[] seg = path.split("\\.");
        Object cur = row.getDataEntityType().getProperty(seg[0]) != null ? row : bill;
        for (String s : seg) {
            if (!(cur instanceof DynamicObject) || ((DynamicObject) cur).getDataEntityType().getProperty(s) == null) {
                return null;
            }
            cur = ((DynamicObject) cur).get(s);
            if (cur instanceof DynamicObjectCollection) {
                DynamicObjectCollection rows = (DynamicObjectCollection) cur;
                cur = rows.isEmpty() ? null : rows.get(0);
            }
        }
        return cur;
    }

    private static boolean sameKind(IDataEntityProperty a, IDataEntityProperty b) {
        if (a == null || b == null) {
            return false;
        }
        if (a.getClass() != b.getClass()) {
            return a instanceof DecimalProp && b instanceof DecimalProp || a instanceof TextProp && b instanceof TextProp
                    || a instanceof DateProp && b instanceof DateProp;
        }
        return !(a instanceof BasedataProp)
                || String.valueOf(((BasedataProp) a).getBaseEntityId()).equals(((BasedataProp) b).getBaseEntityId());
    }

    private static int overlap(DynamicObjectType a, DynamicObjectType b) {
        int n = 0;
        for (IDataEntityProperty p : b.getProperties()) {
            if (!"id".equals(p.getName()) && !"seq".equals(p.getName()) && sameKind(a.getProperty(p.getName()), p)) {
                n++;
            }
        }
        return n;
    }

    private static void setIfPresent(DynamicObject row, String key, Object value) {
        if (value != null && row.getDataEntityType().getProperty(key) != null) {
            row.set(key, value);
        }
    }

    private static String billNo(DynamicObject bill) {
        return bill.getDataEntityType().getProperty("billno") == null ? null : bill.getString("billno");
    }

    private static List<Object> pks(Object pk) {
        List<Object> l = new ArrayList<Object>();
        if (pk instanceof Collection) {
            l.addAll((Collection<?>) pk);
        } else if (pk != null && pk.getClass().isArray()) {
            for (int i = 0; i < Array.getLength(pk); i++) {
                l.add(Array.get(pk, i));
            }
        } else {
            l.add(pk);
        }
        return l;
    }

    private static long toLong(Object v) {
        return v instanceof Number ? ((Number) v).longValue() : v == null ? 0L : Long.parseLong(v.toString());
    }
}
