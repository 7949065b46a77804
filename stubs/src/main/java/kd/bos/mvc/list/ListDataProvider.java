// Stand-in for the platform: gives a list its rows: the bills of the listed entity in the store that pass the
// list's filters (start/limit page; limit <= 0 means all).
package kd.bos.mvc.list;

import java.util.ArrayList;
import java.util.List;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;
import kd.bos.stub.Filters;
import kd.bos.stub.Store;

public class ListDataProvider {
    private String entityName;
    private List<QFilter> filters = new ArrayList<QFilter>();

    /** Internal: the listed entity and the filters, set by the list before it asks for data. */
    public void init(String entityName, List<QFilter> filters) {
        this.entityName = entityName;
        this.filters = new ArrayList<QFilter>(filters);
    }

    public String getEntityName() {
        return entityName;
    }

    public List<QFilter> getFilters() {
        return filters;
    }

    public DynamicObjectCollection getData(int start, int limit) {
        DynamicObjectCollection rows = new DynamicObjectCollection(EntityMetadataCache.getDataEntityType(entityName), null);
        String entityName = rows.getDynamicObjectType().getName(); // a form of another entity lists that entity's bills
        QFilter[] fs = filters.toArray(new QFilter[0]);
        int matched = 0;
        for (DynamicObject bill : Store.all(entityName)) {
            if (Filters.test(fs, bill)) {
                if (matched >= start && (limit <= 0 || rows.size() < limit)) {
                    rows.add(bill);
                }
                matched++;
            }
        }
        return rows;
    }
}
