// Stand-in for the platform: tracker of source/target bill links, read from recorded pushes and stored bills.
package kd.bos.servicehelper.botp;

import java.io.File;
import java.io.IOException;
import java.net.JarURLConnection;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.property.EntryProp;
import kd.bos.stub.Convert;
import kd.bos.stub.Store;

/**
 * A stored bill is a target of a source bill when a recorded push links them, or when its header or
 * one of its entry rows names the source in srcbillentity/srcbillid or mainbillentity/mainbillid.
 */
public class BFTrackerServiceHelper {
    private static final String[] PREFIXES = {"srcbill", "mainbill"};

    /** Source bills of the stored bills: source entity number → source bill ids. */
    public static Map<String, HashSet<Long>> findSourceBills(String entityNumber, Long[] ids) {
        Map<String, HashSet<Long>> result = new HashMap<String, HashSet<Long>>();
        for (Long id : ids) {
            DynamicObject bill = id == null ? null : Store.load(entityNumber, id);
            if (bill == null) {
                continue;
            }
            for (Convert.Link l : Convert.links()) {
                if (l.tgtEntity.equals(entityNumber) && l.tgtId == id) {
                    add(result, l.srcEntity, l.srcId);
                }
            }
            for (Object[] ref : sourceRefs(bill)) {
                if (!(entityNumber.equals(ref[0]) && id.equals(ref[1]))) {
                    add(result, (String) ref[0], (Long) ref[1]);
                }
            }
        }
        return result;
    }

    /** Whether some stored bill was pushed from (is a target of) the bill. */
    public static boolean isPush(String entityNumber, long billId) {
        Set<String> targets = new LinkedHashSet<String>();
        for (Convert.Link l : Convert.links()) {
            if (l.srcEntity.equals(entityNumber) && l.srcId == billId && Store.load(l.tgtEntity, l.tgtId) != null) {
                return true;
            }
            targets.add(l.tgtEntity);
        }
        // Unlike the platform, which reads its own link records, this scans every stored bill of
        // each entity that has a schema file or a recorded push; an entity whose schema cannot be
        // loaded, or that has no reference fields, is skipped.
        targets.addAll(schemaEntities());
        for (String entity : targets) {
            DynamicObjectType type;
            try {
                type = EntityMetadataCache.getDataEntityType(entity);
            } catch (RuntimeException e) {
                continue;
            }
            if (!hasRefFields(type)) {
                continue;
            }
            for (DynamicObject bill : Store.all(entity)) {
                if (entity.equals(entityNumber) && ((Number) bill.getPkValue()).longValue() == billId) {
                    continue;
                }
                for (Object[] ref : sourceRefs(bill)) {
                    if (entityNumber.equals(ref[0]) && (Long) ref[1] == billId) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    private static void add(Map<String, HashSet<Long>> map, String entity, long id) {
        HashSet<Long> ids = map.get(entity);
        if (ids == null) {
            ids = new HashSet<Long>();
            map.put(entity, ids);
        }
        ids.add(id);
    }

    /** (entity, id) pairs named on the header and the top-level entry rows. */
    private static List<Object[]> sourceRefs(DynamicObject bill) {
        List<Object[]> refs = new ArrayList<Object[]>();
        refsOf(bill, refs);
        for (IDataEntityProperty p : bill.getDataEntityType().getProperties()) {
            if (p instanceof EntryProp) {
                for (DynamicObject row : bill.getDynamicObjectCollection(p.getName())) {
                    refsOf(row, refs);
                }
            }
        }
        return refs;
    }

    private static void refsOf(DynamicObject row, List<Object[]> refs) {
        DynamicObjectType t = row.getDataEntityType();
        for (String p : PREFIXES) {
            if (t.getProperty(p + "entity") != null && t.getProperty(p + "id") != null) {
                String entity = row.getString(p + "entity");
                long id = row.getLong(p + "id");
                if (entity != null && !entity.isEmpty() && id != 0L) {
                    refs.add(new Object[] {entity, id});
                }
            }
        }
    }

    private static boolean hasRefFields(DynamicObjectType t) {
        for (String p : PREFIXES) {
            if (t.getProperty(p + "entity") != null && t.getProperty(p + "id") != null) {
                return true;
            }
        }
        for (IDataEntityProperty p : t.getProperties()) {
            if (p instanceof EntryProp && hasRefFields(((EntryProp) p).getItemType())) {
                return true;
            }
        }
        return false;
    }

    /** Names of the entities that have a schema file (metadata/<name>.json) on the classpath. */
    private static Set<String> schemaEntities() {
        Set<String> names = new LinkedHashSet<String>();
        try {
            Enumeration<URL> dirs = BFTrackerServiceHelper.class.getClassLoader().getResources("metadata");
            while (dirs.hasMoreElements()) {
                URL u = dirs.nextElement();
                if ("file".equals(u.getProtocol())) {
                    File[] files = new File(u.toURI()).listFiles();
                    for (File f : files == null ? new File[0] : files) {
                        if (f.getName().endsWith(".json")) {
                            names.add(f.getName().substring(0, f.getName().length() - 5));
                        }
                    }
                } else if ("jar".equals(u.getProtocol())) {
                    JarFile jar = ((JarURLConnection) u.openConnection()).getJarFile();
                    for (Enumeration<JarEntry> en = jar.entries(); en.hasMoreElements();) {
                        String n = en.nextElement().getName();
                        if (n.startsWith("metadata/") && n.endsWith(".json") && n.indexOf('/', 9) < 0) {
                            names.add(n.substring(9, n.length() - 5));
                        }
                    }
                }
            }
        } catch (IOException | URISyntaxException e) {
            throw new IllegalStateException("cannot list the entity schemas: " + e, e);
        }
        return names;
    }
}
