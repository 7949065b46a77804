/*
 * Looks up customer parameters for a sales organization, falling back to the global row whose
 * saleorg is empty. getRecUseType and isKneadPrice both resolve the organization id with
 * Convert.idOf and then read one field from the row getCustomerParams returns.
 */
package kd.occ.ocbase.common.util;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 客户参数：实体 ocbsoc_customerparams，每个销售组织一行（saleorg 为空的行是全局参数，销售组织没有自己的行时使用）。
 * 字段：可用库存显示（enableenough/enoughqty/enoughshowtype/enoughshowvalue，tension…，stockout…）、
 * recusetype（返利使用方式，"1" 可手工调整已使用额度）、iskneadprice（是否揉价）。
 */
public class CustomerParamsUtil {
    private static final String CUSTOMERPARAMS = "ocbsoc_customerparams";

    /** 销售组织的客户参数；没有时为 null。 */
    public static DynamicObject getCustomerParams(long saleOrgId) {
        // An id of 0 skips the organization-specific lookup and goes straight to the global row.
        if (saleOrgId != 0L) {
            DynamicObject params = BusinessDataServiceHelper.loadSingle(CUSTOMERPARAMS, "id",
                new QFilter("saleorg", "=", saleOrgId).toArray());
            if (params != null) {
                return params;
            }
        }
        // Reached when the organization has no row of its own or the id is 0; the result is null
        // if there is no global row either.
        return BusinessDataServiceHelper.loadSingle(CUSTOMERPARAMS, "id", new QFilter("saleorg", "is null", null).toArray());
    }

    /** 返利使用方式；没有参数时为空串。 */
    public static String getRecUseType(Object saleOrgId) {
        // idOf accepts an id, id text or organization object; unusable input becomes 0, which
        // selects the global parameters.
        DynamicObject params = getCustomerParams(Convert.idOf(saleOrgId));
        String type = params == null ? null : params.getString("recusetype");
        return type == null ? "" : type;
    }

    /** 销售组织是否启用揉价。 */
    public static boolean isKneadPrice(Object saleOrgId) {
        DynamicObject params = getCustomerParams(Convert.idOf(saleOrgId));
        return params != null && params.getBoolean("iskneadprice");
    }
}
