// Stand-in for the platform: organization structure, read from the stored bos_org objects
// ("parent": basedata bos_org, the superior; optional "iscompany": boolean) and, when its schema exists,
// bos_org_bizrelation (fromviewtype, toviewtype: text; fromorg, toorg: basedata bos_org).
package kd.bos.servicehelper.org;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.stub.Store;

public class OrgUnitServiceHelper {
    /** The ids of the org's superiors, nearest first. */
    public static List<Long> getAllSuperiorOrgs(String viewType, long orgId) {
        List<Long> ids = new ArrayList<Long>();
        List<DynamicObject> chain = chain(orgId);
        for (int i = 1; i < chain.size(); i++) {
            ids.add((Long) chain.get(i).getPkValue());
        }
        return ids;
    }

    /** The orgs that the org hands work of fromViewType to in toViewType (the org itself when no relation is kept). */
    public static List<Long> getAllToOrg(String fromViewType, String toViewType, long orgId) {
        List<Long> ids = new ArrayList<Long>();
        if (!hasSchema("bos_org_bizrelation")) {
            if (Store.load("bos_org", orgId) != null) {
                ids.add(orgId);
            }
            return ids;
        }
        QFilter f = new QFilter("fromorg", "=", orgId).and("fromviewtype", "=", fromViewType).and("toviewtype", "=", toViewType);
        for (DynamicObject r : BusinessDataServiceHelper.load("bos_org_bizrelation", "toorg", f.toArray())) {
            if (r.getLong("toorg_id") != 0 && !ids.contains(r.getLong("toorg_id"))) {
                ids.add(r.getLong("toorg_id"));
            }
        }
        return ids;
    }

    /** The company of the org: the org or its nearest superior with iscompany set (the org itself without that field). */
    public static Map<String, Object> getCompanyByOrg(long orgId, Boolean a, Boolean b) {
        Map<String, Object> m = new HashMap<String, Object>();
        List<DynamicObject> chain = chain(orgId);
        for (DynamicObject o : chain) {
            if (o.getDataEntityType().getProperty("iscompany") == null || o.getBoolean("iscompany")) {
                m.put("id", o.getPkValue());
                for (String k : new String[] {"number", "name"}) {
                    if (o.getDataEntityType().getProperty(k) != null) {
                        m.put(k, o.get(k));
                    }
                }
                break;
            }
        }
        return m;
    }

    // The stored org followed by its superiors (through "parent").
    private static List<DynamicObject> chain(long orgId) {
        List<DynamicObject> chain = new ArrayList<DynamicObject>();
        DynamicObject o = Store.load("bos_org", orgId);
        while (o != null && chain.size() < 100) {
            chain.add(o);
            long parent = o.getDataEntityType().getProperty("parent") == null ? 0L : o.getLong("parent_id");
            o = parent == 0L || parent == (Long) o.getPkValue() ? null : Store.load("bos_org", parent);
        }
        return chain;
    }

    private static boolean hasSchema(String entity) {
        try {
            EntityMetadataCache.getDataEntityType(entity);
            return true;
        } catch (KDBizException e) {
            return false;
        }
    }
}
