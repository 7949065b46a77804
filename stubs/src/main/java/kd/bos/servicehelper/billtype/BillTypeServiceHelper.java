// Stand-in for the platform: bill types of a form, read from the stored bos_billtype objects (billformid = form).
package kd.bos.servicehelper.billtype;

import java.util.LinkedHashMap;
import java.util.Map;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class BillTypeServiceHelper {
    /** Bill type id (Long) -> bill type object, for the bill types whose billformid is formId. */
    public static Map<Object, DynamicObject> getBillTypeObject(String formId) {
        Map<Object, DynamicObject> m = new LinkedHashMap<Object, DynamicObject>();
        for (DynamicObject o : BusinessDataServiceHelper.load("bos_billtype", "id", new QFilter("billformid", "=", formId).toArray())) {
            m.put(o.getPkValue(), o);
        }
        return m;
    }
}
