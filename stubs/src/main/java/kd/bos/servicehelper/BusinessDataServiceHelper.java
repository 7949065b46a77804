// Stand-in for the platform: loads whole bills/basedata from the in-memory store.
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.List;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.orm.query.QFilter;
import kd.bos.stub.Filters;
import kd.bos.stub.Store;

public class BusinessDataServiceHelper {
    /** The stored objects with the pks, in the pks' order (missing ones left out). */
    public static DynamicObject[] load(Object[] pkIds, DynamicObjectType type) {
        List<DynamicObject> l = new ArrayList<DynamicObject>();
        for (Object pk : pkIds) {
            DynamicObject o = Store.load(type.getName(), pk);
            if (o != null) {
                l.add(o);
            }
        }
        return l.toArray(new DynamicObject[0]);
    }

    /** The stored objects matching all filters (whole objects; the select list is not needed to read them). */
    public static DynamicObject[] load(String entityName, String selectProperties, QFilter[] filters) {
        EntityMetadataCache.getDataEntityType(entityName);
        List<DynamicObject> l = new ArrayList<DynamicObject>();
        for (DynamicObject o : Store.all(entityName)) {
            if (Filters.test(filters, o)) {
                l.add(o);
            }
        }
        return l.toArray(new DynamicObject[0]);
    }

    /** Replaces the basedata values of the objects (and their entry rows) by the stored referenced objects. */
    public static void loadRefence(Object[] dataEntities, DynamicObjectType type) {
        for (Object o : dataEntities) {
            if (o instanceof DynamicObject) {
                reference((DynamicObject) o);
            }
        }
    }

    private static void reference(DynamicObject o) {
        for (IDataEntityProperty p : o.getDataEntityType().getProperties()) {
            if (p instanceof EntryProp) {
                for (DynamicObject row : (DynamicObjectCollection) o.get(p.getName())) {
                    reference(row);
                }
            } else if (p instanceof BasedataProp && o.get(p.getName()) != null) {
                DynamicObject ref = Store.load(((BasedataProp) p).getBaseEntityId(), o.getDynamicObject(p.getName()).getPkValue());
                if (ref != null) {
                    o.set(p.getName(), ref);
                }
            }
        }
    }

    /** The stored object, or null. */
    public static DynamicObject loadSingle(Object pk, String entityName) {
        EntityMetadataCache.getDataEntityType(entityName);
        return Store.load(entityName, pk);
    }

    /**
     * The select list is ignored, as in load.
     */
    public static DynamicObject loadSingle(Object pk, String entityName, String selectProperties) {
        return loadSingle(pk, entityName);
    }

    /** The first stored object matching the filters, or null. */
    public static DynamicObject loadSingle(String entityName, String selectProperties, QFilter[] filters) {
        DynamicObject[] l = load(entityName, selectProperties, filters);
        return l.length == 0 ? null : l[0];
    }

    public static DynamicObject loadSingleFromCache(String entityName, QFilter[] filters) {
        return loadSingle(entityName, "", filters);
    }

    /** A new object of the entity with its defaults. */
    public static DynamicObject newDynamicObject(String entityName) {
        return new DynamicObject(EntityMetadataCache.getDataEntityType(entityName));
    }
}
