// Stand-in for the platform: the data entities of a conversion, grouped by entity key.
package kd.bos.entity;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ExtendedDataEntitySet {
    private final Map<String, List<ExtendedDataEntity>> byKey = new LinkedHashMap<String, List<ExtendedDataEntity>>();

    /** Internal: adds an entity under its key (the entity number for bills). */
    public void add(String entityKey, ExtendedDataEntity e) {
        List<ExtendedDataEntity> l = byKey.get(entityKey);
        if (l == null) {
            l = new ArrayList<ExtendedDataEntity>();
            byKey.put(entityKey, l);
        }
        l.add(e);
    }

    public ExtendedDataEntity[] FindByEntityKey(String entityKey) {
        List<ExtendedDataEntity> l = byKey.get(entityKey);
        return l == null ? new ExtendedDataEntity[0] : l.toArray(new ExtendedDataEntity[0]);
    }
}
