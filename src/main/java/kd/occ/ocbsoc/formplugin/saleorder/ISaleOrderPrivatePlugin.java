package kd.occ.ocbsoc.formplugin.saleorder;

import java.math.BigDecimal;

/**
 * 销售订单插件标记接口。
 */
public interface ISaleOrderPrivatePlugin {

    /**
     * 零。
     */
    BigDecimal ZERO = BigDecimal.ZERO;
}
