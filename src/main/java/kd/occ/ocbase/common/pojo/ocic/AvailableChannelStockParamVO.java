/*
 * Immutable query key for one item line's channel stock. The constructor fixes the six ids, and
 * getCustomerKey joins them so that results can be looked up per line.
 */
package kd.occ.ocbase.common.pojo.ocic;

/**
 * 渠道可用库存查询参数（一行商品）。getCustomerKey() 由各字段拼成，同一行数据构造的两个参数得到相同的键。
 */
public class AvailableChannelStockParamVO {
    private final long channelId;
    private final long itemId;
    private final long materialId;
    private final long auxPtyId;
    private final long baseUnitId;
    private final long unitId;

    public AvailableChannelStockParamVO(long channelId, long itemId, long materialId, long auxPtyId, long baseUnitId,
            long unitId) {
        this.channelId = channelId;
        this.itemId = itemId;
        this.materialId = materialId;
        this.auxPtyId = auxPtyId;
        this.baseUnitId = baseUnitId;
        this.unitId = unitId;
    }

    /** 结果映射的键：渠道_商品_物料_辅助属性_基本单位_单位。 */
    public Object getCustomerKey() {
        // Parts are joined with underscores in a fixed order, so channel 1, item 2, material 3,
        // aux 0, base unit 4 and unit 5 give "1_2_3_0_4_5". Each part is a decimal long without
        // underscores, so different lines never share a key.
        return channelId + "_" + itemId + "_" + materialId + "_" + auxPtyId + "_" + baseUnitId + "_" + unitId;
    }

    public long getChannelId() {
        return channelId;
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

    public long getBaseUnitId() {
        return baseUnitId;
    }

    public long getUnitId() {
        return unitId;
    }
}
