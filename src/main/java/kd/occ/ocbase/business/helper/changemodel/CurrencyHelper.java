/*
 * Finds a sales org's base currency and its exchange-rate table in two steps. A single-column
 * query on the accounting system of the org's accounting org yields an id, and load then reads the
 * full record for that id. getCurrency and getExRateTable share both steps, so a zero org id, a
 * missing accounting system or a zero field value all return null without loading anything.
 * getExChangeRate converts between currencies and falls back to 1. The precision getters accept a
 * currency such as the one getCurrency returns, and return 2 when it is null.
 */
package kd.occ.ocbase.business.helper.changemodel;

import java.math.BigDecimal;
import java.util.Date;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.occ.ocbase.common.util.OrgUtil;

/**
 * 币别与汇率：销售组织的本位币和汇率表取自其核算组织（OrgUtil.getAccountOrg2Org，没有时为组织本身）的
 * 会计核算体系（bd_accountingsys_base：baseacctorg、basecurrrency、exratetable）；汇率取汇率表中
 * 原币 → 目标币在该日有效的汇率（原币金额 × 汇率 = 目标币金额）。
 */
public class CurrencyHelper {

    /** 未设置币别时的金额精度。 */
    private static final int DEFAULT_PRECISION = 2;

    /** 销售组织的本位币；没有会计核算体系时为 null。 */
    public static DynamicObject getCurrency(long saleOrgId) {
        // The same field name is the selected column and the key read back in accountingSys, so it
        // has to match the stored field spelling exactly.
        return load(accountingSys(saleOrgId, "basecurrrency"), "bd_currency");
    }

    /** 销售组织的汇率表；没有会计核算体系时为 null。 */
    public static DynamicObject getExRateTable(long saleOrgId) {
        return load(accountingSys(saleOrgId, "exratetable"), "bd_exratetable");
    }

    /** 原币到目标币的汇率：同一币别为 1；汇率表中没有有效（大于 0）的汇率时也为 1。 */
    public static BigDecimal getExChangeRate(long srcCurId, long targetCurId, long exRateTableId, Date date) {
        if (srcCurId == targetCurId) {
            return BigDecimal.ONE;
        }
        BigDecimal rate = BaseDataServiceHelper.getExchangeRate(exRateTableId, srcCurId, targetCurId, date);
        // A null, zero or negative rate becomes 1, so when no rate exists for that date an amount
        // of 100 stays 100 rather than turning into 0.
        return rate == null || rate.signum() <= 0 ? BigDecimal.ONE : rate;
    }

    /** 币别的金额精度（amtprecision）；没有币别时为 2。 */
    public static int getCurrencyAmountPrecision(DynamicObject currency) {
        return currency == null ? DEFAULT_PRECISION : currency.getInt("amtprecision");
    }

    /** 币别的单价精度（priceprecision）；没有币别时为 2。 */
    public static int getCurrencyPricePrecision(DynamicObject currency) {
        return currency == null ? DEFAULT_PRECISION : currency.getInt("priceprecision");
    }

    // The field of the accounting system of the org's accounting org (0 when there is none).
    private static long accountingSys(long saleOrgId, String field) {
        if (saleOrgId == 0L) {
            return 0L;
        }
        // A result of 0 means there is no separate accounting org, and the query then uses the
        // sales org itself as baseacctorg.
        long acctOrgId = OrgUtil.getAccountOrg2Org(saleOrgId);
        DynamicObject sys = QueryServiceHelper.queryOne("bd_accountingsys_base", field,
                new QFilter("baseacctorg", "=", acctOrgId == 0L ? saleOrgId : acctOrgId).toArray());
        return sys == null ? 0L : sys.getLong(field);
    }

    /**
     * An id of 0 stands for "not found", so an org without an accounting system returns null and
     * never calls loadSingle.
     */
    private static DynamicObject load(long id, String entity) {
        return id == 0L ? null : BusinessDataServiceHelper.loadSingle(id, entity);
    }
}
