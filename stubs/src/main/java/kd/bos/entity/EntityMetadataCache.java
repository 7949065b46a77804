// Stand-in for the platform: the cache of entity types, loaded from metadata/<entity>.json on the classpath.
package kd.bos.entity;

import java.util.HashMap;
import java.util.Map;
import kd.bos.stub.Meta;

public class EntityMetadataCache {
    private static final Map<String, MainEntityType> CACHE = new HashMap<String, MainEntityType>();

    public static synchronized MainEntityType getDataEntityType(String entity) {
        MainEntityType t = CACHE.get(entity);
        if (t == null) {
            t = Meta.load(entity);
            CACHE.put(entity, t);
        }
        return t;
    }
}
