// Stand-in for the platform: runs bill operations over the in-memory store: save, submit (billstatus B),
// audit (C), unsubmit (A), unaudit (B), presubmit (P), cancelpresubmit (A), cp_save (a save), bizclose / bizunclose (closestatus
// B / A), delete; a status change needs the status it starts from (submit and presubmit a draft or pre-submitted bill,
// audit and unsubmit a submitted one, unaudit an audited one, cancelpresubmit a pre-submitted one, delete a draft);
// other operation keys succeed without changing data.
package kd.bos.servicehelper.operation;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.stub.Store;

public class OperationServiceHelper {
    private static final List<String> STORE_OPS = Arrays.asList("save", "submit", "audit", "unsubmit", "unaudit", "delete", "bizclose", "bizunclose", "presubmit", "cancelpresubmit", "cp_save");
    private static final String[][] FROM_STATUS = {{"submit", "AP"}, {"presubmit", "AP"}, {"audit", "B"}, {"unsubmit", "B"},
        {"unaudit", "C"}, {"cancelpresubmit", "P"}, {"delete", "A"}};

    /** Internal: whether the operation key changes the store. */
    public static boolean isStoreOperation(String key) {
        return STORE_OPS.contains(key);
    }

    public static OperationResult executeOperate(String operationKey, String entityNumber, Object[] pkIds, OperateOption option) {
        List<DynamicObject> bills = new ArrayList<DynamicObject>();
        List<String> missing = new ArrayList<String>();
        for (Object pk : pkIds) {
            DynamicObject bill = Store.load(entityNumber, pk);
            if (bill == null) {
                missing.add(String.valueOf(pk));
            } else {
                bills.add(bill);
            }
        }
        OperationResult r = executeOperate(operationKey, entityNumber, bills.toArray(new DynamicObject[0]), option);
        if (!missing.isEmpty()) {
            r.setSuccess(false);
            r.setMessage("no " + entityNumber + " with pk " + String.join(",", missing));
        }
        return r;
    }

    public static OperationResult executeOperate(String operationKey, String entityNumber, DynamicObject[] dataEntities, OperateOption option) {
        OperationResult r = new OperationResult();
        for (DynamicObject bill : dataEntities) {
            String current = bill.getDataEntityType().getProperty("billstatus") == null ? null : bill.getString("billstatus");
            for (String[] from : FROM_STATUS) {
                if (from[0].equals(operationKey) && current != null && !current.isEmpty() && !from[1].contains(current)) {
                    r.setSuccess(false);
                    r.setMessage(operationKey + " is not allowed in bill status " + current);
                    return r;
                }
            }
            String status = null;
            if ("submit".equals(operationKey) || "unaudit".equals(operationKey)) {
                status = "B";
            } else if ("audit".equals(operationKey)) {
                status = "C";
            } else if ("unsubmit".equals(operationKey) || "cancelpresubmit".equals(operationKey)) {
                status = "A";
            } else if ("presubmit".equals(operationKey)) {
                status = "P";
            }
            if (status != null && bill.getDataEntityType().getProperty("billstatus") != null) {
                bill.set("billstatus", status);
            }
            if (operationKey.startsWith("biz") && bill.getDataEntityType().getProperty("closestatus") != null) {
                bill.set("closestatus", "bizclose".equals(operationKey) ? "B" : "A");
            }
            if ("delete".equals(operationKey)) {
                Store.delete(entityNumber, bill.getPkValue());
            } else if (isStoreOperation(operationKey)) {
                Store.save(bill);
            }
            r.getSuccessPkIds().add(bill.getPkValue());
        }
        r.setSuccess(true);
        return r;
    }
}
