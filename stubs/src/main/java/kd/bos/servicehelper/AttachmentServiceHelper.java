// Stand-in for the platform: attachment panel service; rows kept in the store entity "bos_attachment".
package kd.bos.servicehelper;

import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.stub.Store;

public class AttachmentServiceHelper {
    private static final String ENTITY = "bos_attachment";

    /**
     * Links the uploaded files (maps with name, url, size, uid) to the bill's attachment panel. A file
     * whose uid is already on that panel of the bill replaces that row; any other is added.
     */
    public static void upload(String formId, Object pkId, String attachKey, List<Map<String, Object>> attachments) {
        String interId = String.valueOf(pkId);
        List<DynamicObject> existing = Store.all(ENTITY);
        for (Map<String, Object> a : attachments) {
            String name = a.get("name") == null ? null : String.valueOf(a.get("name"));
            String uid = a.get("uid") == null ? null : String.valueOf(a.get("uid"));
            DynamicObject row = null;
            for (DynamicObject r : existing) {
                if (interId.equals(r.getString("finterid")) && Objects.equals(formId, r.getString("fbilltype"))
                        && Objects.equals(attachKey, r.getString("fattachmentpanel"))
                        && Objects.equals(uid, r.getString("fnumber"))) {
                    row = r;
                    break;
                }
            }
            if (row == null) {
                row = new DynamicObject(EntityMetadataCache.getDataEntityType(ENTITY));
                row.set("finterid", interId);
                row.set("fbilltype", formId);
                row.set("fattachmentpanel", attachKey);
                row.set("fnumber", uid);
            }
            row.set("fattachmentname", name);
            row.set("furl", a.get("url") == null ? null : String.valueOf(a.get("url")));
            Object size = a.get("size");
            row.set("fattachmentsize", size instanceof Number ? ((Number) size).longValue() : 0L);
            Store.save(row);
        }
    }
}
