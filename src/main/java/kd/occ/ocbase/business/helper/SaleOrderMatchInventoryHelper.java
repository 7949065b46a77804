/*
 * Answers available-stock lookups for sale order lines. Each parameter object becomes a query
 * filter, sum adds the avbbaseqty of the matching rows, and toUnit converts that base-unit total
 * into the line's unit through UnitConvertHelper before the result is stored under the parameter's
 * customer key. The two public methods differ only in the entity and the filter they build. They
 * share no state, and each parameter runs its own query.
 */
package kd.occ.ocbase.business.helper;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.occ.ocbase.common.pojo.ocic.AvailableChannelStockParamVO;
import kd.occ.ocbase.common.pojo.ocic.AvailableChannelStockResultVO;
import kd.occ.ocbase.common.pojo.ocic.AvailableOrgStockParamVO;
import kd.occ.ocbase.common.pojo.ocic.AvailableOrgStockResultVO;

/**
 * 可用库存查询 —— plain version：组织库存为销售组织的发货库存组织（OrgUnitServiceHelper.getAllToOrg("03", "05", 销售组织)）
 * 的即时库存行（im_inv_realbalance）的可销量 avbbaseqty 之和，渠道库存为渠道库存行（ococic_inventory：channel、material、
 * auxpty、avbbaseqty）的可用量之和；都按物料（及库存类型、辅助属性）汇总，再由基本单位折算到行单位。
 */
public class SaleOrderMatchInventoryHelper {

    /** 组织可用库存，按 param.getCustomerKey()。 */
    public static Map<Object, AvailableOrgStockResultVO> queryAvailableOrgStock(List<AvailableOrgStockParamVO> params) {
        Map<Object, AvailableOrgStockResultVO> map = new HashMap<>();
        for (AvailableOrgStockParamVO p : params) {
            List<Long> orgs = OrgUnitServiceHelper.getAllToOrg("03", "05", p.getSaleOrgId());
            QFilter filter = new QFilter("org", "in", orgs).and("material", "=", p.getMaterialId());
            // An inventory type id of 0 means no restriction, so stock of every inventory type for
            // the material is summed.
            if (p.getInvTypeId() != 0L) {
                filter.and("invtype", "=", p.getInvTypeId());
            }
            BigDecimal qty = sum("im_inv_realbalance", filter);
            // Parameters that share a customer key overwrite each other, so the last one in the
            // list wins; an empty list yields an empty map.
            map.put(p.getCustomerKey(), new AvailableOrgStockResultVO(toUnit(qty, p.getMaterialId(), p.getBaseUnitId(), p.getUnitId())));
        }
        return map;
    }

    /** 渠道可用库存，按 param.getCustomerKey()。 */
    public static Map<Object, AvailableChannelStockResultVO> queryAvailableChannelStock(List<AvailableChannelStockParamVO> params) {
        Map<Object, AvailableChannelStockResultVO> map = new HashMap<>();
        for (AvailableChannelStockParamVO p : params) {
            QFilter filter = new QFilter("channel", "=", p.getChannelId()).and("material", "=", p.getMaterialId());
            // An auxiliary property id of 0 leaves the property unfiltered, so all of the
            // material's channel rows count.
            if (p.getAuxPtyId() != 0L) {
                filter.and("auxpty", "=", p.getAuxPtyId());
            }
            BigDecimal qty = sum("ococic_inventory", filter);
            map.put(p.getCustomerKey(), new AvailableChannelStockResultVO(toUnit(qty, p.getMaterialId(), p.getBaseUnitId(), p.getUnitId())));
        }
        return map;
    }

    private static BigDecimal sum(String entity, QFilter filter) {
        BigDecimal qty = BigDecimal.ZERO;
        // When no row matches, the total stays at zero.
        for (DynamicObject row : QueryServiceHelper.query(entity, "avbbaseqty", filter.toArray())) {
            qty = qty.add(row.getBigDecimal("avbbaseqty"));
        }
        return qty;
    }

    private static BigDecimal toUnit(BigDecimal baseQty, long materialId, long baseUnitId, long unitId) {
        // A unit of 0, or one equal to the base unit, returns the base quantity without querying
        // conversions. Otherwise a missing conversion makes calculateDestQty return 0, so the
        // stock then reads as zero rather than as the base quantity.
        return unitId == 0L || unitId == baseUnitId ? baseQty : UnitConvertHelper.calculateDestQty(baseQty, materialId, baseUnitId, unitId);
    }
}
