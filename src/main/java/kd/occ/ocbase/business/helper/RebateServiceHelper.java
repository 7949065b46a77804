/*
 * Tells whether a bill's sale org has payment rebate accounts enabled, using the customer
 * parameters. An org with no parameters counts as not enabled.
 */
package kd.occ.ocbase.business.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.occ.ocbase.common.util.CustomerParamsUtil;
import kd.occ.ocbase.common.util.DynamicObjectUtils;

/**
 * 返利：单据的销售组织是否启用打款类资金账户（客户参数 enablepaymentrebate）。
 */
public class RebateServiceHelper {

    public static boolean isEnablePaymentRebateAccount(DynamicObject bill) {
        DynamicObject params = CustomerParamsUtil.getCustomerParams(DynamicObjectUtils.getPkValue(bill, "saleorgid"));
        return params != null && params.getBoolean("enablepaymentrebate");
    }
}
