/*
 * Reads promotion switches from the channel deploy entity, falling back from each organisation to
 * a global row. Every getter goes through deploy(). It first queries the sale org's own row, then
 * the row with no sale org when there is no own row or the id is 0. Each call runs fresh queries,
 * and nothing is cached between calls.
 */
package kd.occ.ocbase.common.util;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 渠道部署参数：实体 ocdbd_channeldeploy，每个销售组织一行（saleorg 为空的行是全局设置，
 * 销售组织没有自己的行时使用），字段 openpromotion、openautopromotion、promotiontype。
 */
public class ChannelDeployUtil {
    private static final String DEPLOY = "ocdbd_channeldeploy";

    /** 销售组织是否启用促销。 */
    public static boolean getOpenPromotion(long saleOrgId) {
        DynamicObject row = deploy(saleOrgId);
        // When neither the organisation row nor the global row exists, the switch reads as off.
        return row != null && row.getBoolean("openpromotion");
    }

    /** 销售组织是否启用自动匹配促销。 */
    public static boolean getOpenAutoPromotion(long saleOrgId) {
        DynamicObject row = deploy(saleOrgId);
        return row != null && row.getBoolean("openautopromotion");
    }

    /** 促销折扣类型（PromotionDiscounTypeEnum 的值），取全局设置；未设置时为空串。 */
    public static String getPromotionType() {
        // Passing 0 skips the organisation lookup and goes straight to the global row.
        DynamicObject row = deploy(0L);
        String type = row == null ? null : row.getString("promotiontype");
        return type == null ? "" : type;
    }

    // The row of the sale org, else the global row (no sale org), else null.
    private static DynamicObject deploy(long saleOrgId) {
        String select = "saleorg,openpromotion,openautopromotion,promotiontype";
        if (saleOrgId != 0L) {
            DynamicObject row = QueryServiceHelper.queryOne(DEPLOY, select, new QFilter("saleorg", "=", saleOrgId).toArray());
            if (row != null) {
                return row;
            }
        }
        return QueryServiceHelper.queryOne(DEPLOY, select, new QFilter("saleorg", "is null", null).toArray());
    }
}
