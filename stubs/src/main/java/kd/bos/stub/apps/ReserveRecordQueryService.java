// Stand-in for occ/ocdbd service: ReserveRecordQueryService, the reserve records of sale order reserve entries.
package kd.bos.stub.apps;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * reserveRecordQuery(reserve entry ids): for each id the stored ocdbd_reserverecord rows whose reserveentryid is that
 * id, in the order they were reserved (by id), as JSON records: invtype, invstatus, owner, keeper, warehouse,
 * location, project (ids), ownertype, keepertype, lotnum (texts), producedate, expirydate (dates), baseqty. Every
 * requested id has an entry (an empty array when it has no records).
 */
public final class ReserveRecordQueryService {
    private static final String[] IDS = {"invtype", "invstatus", "owner", "keeper", "warehouse", "location", "project"};
    private static final String[] VALUES = {"ownertype", "keepertype", "lotnum", "producedate", "expirydate", "baseqty"};

    private ReserveRecordQueryService() {
    }

    public static Map<Long, JSONArray> reserveRecordQuery(Collection<?> reserveEntryIds) {
        Map<Long, JSONArray> result = new LinkedHashMap<Long, JSONArray>();
        for (Object id : reserveEntryIds) {
            result.put(((Number) id).longValue(), new JSONArray());
        }
        if (result.isEmpty()) {
            return result;
        }
        StringBuilder fields = new StringBuilder("id,reserveentryid");
        for (String f : IDS) {
            fields.append(',').append(f);
        }
        for (String f : VALUES) {
            fields.append(',').append(f);
        }
        for (DynamicObject r : QueryServiceHelper.query("ocdbd_reserverecord", fields.toString(),
                new QFilter("reserveentryid", "in", result.keySet().toArray()).toArray(), "id")) {
            JSONObject json = new JSONObject();
            for (String f : IDS) {
                json.put(f, r.getLong(f) == 0L ? null : Long.valueOf(r.getLong(f)));
            }
            for (String f : VALUES) {
                json.put(f, r.get(f));
            }
            result.get(r.getLong("reserveentryid")).add(json);
        }
        return result;
    }
}
