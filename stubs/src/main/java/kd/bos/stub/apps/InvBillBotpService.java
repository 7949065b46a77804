// Stand-in for scmc/im service: InvBillBotpService, the inventory application's own fill of converted bills.
package kd.bos.stub.apps;

import java.util.ArrayList;
import java.util.List;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.property.EntryProp;

/**
 * imBillsAfterConvert(entity, bills): returns the bills it was handed, in order, after its own fill: an empty
 * billstatus becomes "A" (saved), an empty billno becomes "&lt;ENTITY&gt;-&lt;id&gt;", and the rows of every entry are
 * numbered 1..n again (split rows were appended with the seq of the row they came from).
 */
public final class InvBillBotpService {
    private InvBillBotpService() {
    }

    public static List<DynamicObject> imBillsAfterConvert(String entity, List<?> bills) {
        List<DynamicObject> result = new ArrayList<DynamicObject>();
        for (Object o : bills) {
            DynamicObject bill = (DynamicObject) o;
            if (has(bill, "billstatus") && empty(bill.getString("billstatus"))) {
                bill.set("billstatus", "A");
            }
            if (has(bill, "billno") && empty(bill.getString("billno"))) {
                bill.set("billno", entity.toUpperCase() + "-" + bill.getPkValue());
            }
            for (IDataEntityProperty p : bill.getDataEntityType().getProperties()) {
                if (p instanceof EntryProp) {
                    DynamicObjectCollection rows = bill.getDynamicObjectCollection(p.getName());
                    for (int i = 0; i < rows.size(); i++) {
                        rows.get(i).set("seq", i + 1);
                    }
                }
            }
            result.add(bill);
        }
        return result;
    }

    private static boolean has(DynamicObject bill, String key) {
        return bill.getDataEntityType().getProperty(key) != null;
    }

    private static boolean empty(String s) {
        return s == null || s.trim().isEmpty();
    }
}
