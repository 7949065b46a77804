// Stand-in for occ/occba service: Occba_RebateAccountPoolService, the rebate account pools an order may use.
package kd.bos.stub.apps;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * getRebateAccounts(order, accountTypeId): the stored occba_rebateaccount rows (the pools) of the order's balance channel
 * and settlement currency: for supply relation "B" those without org and customer whose receive channel is the order's
 * sale channel, otherwise those of the order's settlement org and the balance channel's customer; only of the given
 * account type when it is not 0. Each row: id, accounttype (id), availablebalance (the pool's balance).
 */
public final class RebateAccountPoolService {

    private RebateAccountPoolService() {
    }

    public static DynamicObject[] getRebateAccounts(DynamicObject order, long accountTypeId) {
        DynamicObject channel = order.getDynamicObject("balancechannelid");
        QFilter filter = new QFilter("channel", "=", channel == null ? 0L : channel.getPkValue())
            .and("setcurrency", "=", order.getLong("settlecurrencyid_id"));
        if ("B".equals(order.getString("supplyrelation"))) {
            filter.and("org", "=", 0L).and("customer", "=", 0L).and("receivechannel", "=", order.getLong("salechannelid_id"));
        } else {
            filter.and("org", "=", order.getLong("settleorgid_id")).and("customer", "=", channel == null ? 0L : channel.getLong("customer_id"));
        }
        if (accountTypeId != 0L) {
            filter.and("accounttype", "=", accountTypeId);
        }
        return QueryServiceHelper.query("occba_rebateaccount", "id,accounttype,balance as availablebalance", filter.toArray())
            .toArray(new DynamicObject[0]);
    }
}
