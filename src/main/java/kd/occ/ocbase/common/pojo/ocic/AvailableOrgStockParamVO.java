/*
 * Query key for one item line's organisation stock. Six ids are fixed at construction, and the
 * unit and base unit ids are set afterwards. getCustomerKey joins all eight, so the units must be
 * set before the key is taken, or the key carries 0 for them.
 */
package kd.occ.ocbase.common.pojo.ocic;

/**
 * 组织可用库存查询参数（一行商品）。getCustomerKey() 由各字段拼成，同一行数据构造的两个参数得到相同的键。
 */
public class AvailableOrgStockParamVO {
    private final long saleOrgId;
    private final long adminDivisionId;
    private final long itemId;
    private final long materialId;
    private final long auxPtyId;
    private final long invTypeId;
    /**
     * Unlike the other fields, these two are mutable and stay 0 until setUnitId and setBaseUnitId
     * are called.
     */
    private long unitId;
    private long baseUnitId;

    public AvailableOrgStockParamVO(long saleOrgId, long adminDivisionId, long itemId, long materialId, long auxPtyId,
            long invTypeId) {
        this.saleOrgId = saleOrgId;
        this.adminDivisionId = adminDivisionId;
        this.itemId = itemId;
        this.materialId = materialId;
        this.auxPtyId = auxPtyId;
        this.invTypeId = invTypeId;
    }

    /** 结果映射的键：销售组织_行政区划_商品_物料_辅助属性_库存类型_单位_基本单位。 */
    public Object getCustomerKey() {
        // The order differs from the channel key: the units come last, unit before base unit. For
        // example, org 1, division 0, item 2, material 3, aux 0, inv type 4, unit 5 and base unit
        // 6 give "1_0_2_3_0_4_5_6".
        return saleOrgId + "_" + adminDivisionId + "_" + itemId + "_" + materialId + "_" + auxPtyId + "_" + invTypeId + "_"
                + unitId + "_" + baseUnitId;
    }

    public long getSaleOrgId() {
        return saleOrgId;
    }

    public long getAdminDivisionId() {
        return adminDivisionId;
    }

    public long getItemId() {
        return itemId;
    }

    public long getMaterialId() {
        return materialId;
    }

    public long getAuxPtyId() {
        return auxPtyId;
    }

    public long getInvTypeId() {
        return invTypeId;
    }

    public long getUnitId() {
        return unitId;
    }

    public void setUnitId(long unitId) {
        this.unitId = unitId;
    }

    public long getBaseUnitId() {
        return baseUnitId;
    }

    public void setBaseUnitId(long baseUnitId) {
        this.baseUnitId = baseUnitId;
    }
}
