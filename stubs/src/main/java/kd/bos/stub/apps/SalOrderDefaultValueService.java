// Stand-in for scmc/sm service: SalOrderDefaultValueService, the SM application's default values of a sales order.
package kd.bos.stub.apps;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * fillBillDefaultValue(bill, onlyEmpty, second flag): fills the SM order's defaults and returns the bill: the bill
 * type = the first stored bos_billtype whose billformid is the bill's entity (none: empty), and billstatus "A". With
 * onlyEmpty (the convert plug-in passes TRUE) only empty fields are filled, otherwise they are set anew; this
 * stand-in has no use for the second flag (FALSE from the plug-in).
 */
public final class SalOrderDefaultValueService {
    private SalOrderDefaultValueService() {
    }

    public static DynamicObject fillBillDefaultValue(DynamicObject bill, boolean onlyEmpty, boolean unused) {
        String entity = bill.getDataEntityType().getName();
        if (!onlyEmpty || bill.getDynamicObject("billtype") == null) {
            DynamicObject type = QueryServiceHelper.queryOne("bos_billtype", "id", new QFilter("billformid", "=", entity).toArray());
            bill.set("billtype", type == null ? null : type.get("id"));
        }
        if (!onlyEmpty || bill.getString("billstatus") == null || bill.getString("billstatus").isEmpty()) {
            bill.set("billstatus", "A");
        }
        return bill;
    }
}
