// Stand-in for occ/occba service: Occba_RebateAccountPoolService, the rebate account pools an order may use.
package kd.bos.stub.apps;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * getRebateAccounts(order, balanceRuleId): the stored occba_rebateaccount rows (the pools) of the order's balance channel
 * and settlement currency: for supply relation "B" those without org and customer whose receive channel is the order's
 * sale channel (salechannelid of a sale order, salechannel of a return order), otherwise those of the order's settlement
 * org and the balance channel's customer. The balance rule does not narrow them (no rule entity here). Each row: id,
 * accounttype (id), availablebalance (the pool's balance).
 */
public final class RebateAccountPoolService {

    private RebateAccountPoolService() {
    }

    public static DynamicObject[] getRebateAccounts(DynamicObject order, long balanceRuleId) {
        DynamicObject channel = order.getDynamicObject("balancechannelid");
        QFilter filter = new QFilter("channel", "=", channel == null ? 0L : channel.getPkValue())
            .and("setcurrency", "=", order.getLong("settlecurrencyid_id"));
        if ("B".equals(order.getString("supplyrelation"))) {
            String saleChannel = order.getDataEntityType().getProperty("salechannelid") != null ? "salechannelid_id" : "salechannel_id";
            filter.and("org", "=", 0L).and("customer", "=", 0L).and("receivechannel", "=", order.getLong(saleChannel));
        } else {
            filter.and("org", "=", order.getLong("settleorgid_id")).and("customer", "=", channel == null ? 0L : channel.getLong("customer_id"));
        }
        return QueryServiceHelper.query("occba_rebateaccount", "id,accounttype,balance as availablebalance", filter.toArray())
            .toArray(new DynamicObject[0]);
    }
}
