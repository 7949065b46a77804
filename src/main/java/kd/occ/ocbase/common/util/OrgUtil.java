/*
 * Resolves a sales organization's accounting organization through the org service's company lookup
 * and returns its id as long.
 */
package kd.occ.ocbase.common.util;

import java.util.Map;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;

/**
 * 组织：销售组织对应的核算（结算）组织 = 该组织所属的公司（自身或最近的上级公司）。
 */
public class OrgUtil {

    /** 销售组织的核算组织 id；没有时为 0。 */
    public static long getAccountOrg2Org(long saleOrgId) {
        if (saleOrgId == 0L) {
            return 0L;
        }
        Map<String, Object> company = OrgUnitServiceHelper.getCompanyByOrg(saleOrgId, Boolean.FALSE, Boolean.TRUE);
        Object id = company == null ? null : company.get("id");
        // A missing or non-numeric "id" gives 0.
        return id instanceof Number ? ((Number) id).longValue() : 0L;
    }
}
