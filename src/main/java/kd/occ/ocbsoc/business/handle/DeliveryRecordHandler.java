/*
 * Records sign-off of delivered goods on a delivery record. One call settles one serial number of
 * one detail row, and another closes or reopens sign-off for all detail rows at once. Each call
 * checks first and throws a localized business exception at the first failed check. Only then does
 * it change the bill and save it, so a rejected call writes nothing.
 */
package kd.occ.ocbsoc.business.handle;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.occ.ocbase.business.helper.UnitConvertHelper;
import kd.occ.ocbase.common.enums.CloseStatus;
import kd.occ.ocbase.common.util.DynamicObjectUtils;

/**
 * 发货记录（ocbsoc_delivery_record）的签收处理。
 * <p>
 * 单个序列号签收/关闭：一个序列号为商品行的一个基本单位，折成发货主单位后，签收计入已签收数量 joinpurinqty，
 * 关闭计入拒收数量 refuseqty（关闭的序列号不会再签收）；不能超过行的未签收数量（发货 − 已签收 − 拒收）。
 * 关闭签收：所有商品行的关闭状态 entryclosestatus 置为已关闭 "B"，撤销关闭时置回 "A"。
 */
public class DeliveryRecordHandler {

    private static final String ENTITY = "ocbsoc_delivery_record";
    private static final String DETAIL = "deliverydetail";
    private static final String SERIAL = "subentryentity";
    private static final String OPEN = "A";
    private static final String APP = "occ-ocbsoc-business";

    /**
     * 签收（sign = true）或关闭（sign = false）商品行 detailRow 下的序列号行 serialRow，并保存发货记录。
     */
    public static void singleSignSn(DynamicObject deliveryRecord, int detailRow, int serialRow, boolean sign) {
        // The checks run in this order: row indexes, already signed, already closed, then the
        // remaining quantity. Nothing changes until all of them pass.
        DynamicObjectCollection details = deliveryRecord.getDynamicObjectCollection(DETAIL);
        if (detailRow < 0 || detailRow >= details.size()) {
            throw new KDBizException(ResManager.loadKDString("请选择一行商品信息行。", "DeliveryRecordHandler_0", APP));
        }
        DynamicObject detail = details.get(detailRow);
        DynamicObjectCollection serials = detail.getDynamicObjectCollection(SERIAL);
        if (serialRow < 0 || serialRow >= serials.size()) {
            throw new KDBizException(ResManager.loadKDString("请选择一行序列号。", "DeliveryRecordHandler_1", APP));
        }
        DynamicObject serial = serials.get(serialRow);
        String serialNumber = serial.getString("serialnumber");
        if (serial.getBoolean("issign")) {
            throw new KDBizException(ResManager.loadKDString("序列号{0}已签收。", "DeliveryRecordHandler_2", APP, serialNumber));
        }
        if (serial.getBoolean("isclose")) {
            throw new KDBizException(ResManager.loadKDString("序列号{0}已关闭。", "DeliveryRecordHandler_3", APP, serialNumber));
        }
        BigDecimal qty = serialQty(detail);
        // Open quantity example: delivered 10, signed 6 and refused 3 leave 1. A serial worth 1
        // may be signed or closed, after which the next serial on that row fails.
        BigDecimal openQty = detail.getBigDecimal("deliverqty").subtract(detail.getBigDecimal("joinpurinqty"))
                .subtract(detail.getBigDecimal("refuseqty"));
        if (qty.compareTo(openQty) > 0) {
            throw new KDBizException(ResManager.loadKDString("第{0}行没有未签收的数量。", "DeliveryRecordHandler_4", APP,
                    String.valueOf(detailRow + 1)));
        }
        if (sign) {
            serial.set("issign", Boolean.TRUE);
            detail.set("joinpurinqty", detail.getBigDecimal("joinpurinqty").add(qty));
        } else {
            serial.set("isclose", Boolean.TRUE);
            detail.set("refuseqty", detail.getBigDecimal("refuseqty").add(qty));
        }
        serial.set("isselect", Boolean.FALSE);
        // The whole delivery record passed in is saved, including any other changes the caller
        // made to it.
        SaveServiceHelper.save(new DynamicObject[]{deliveryRecord});
    }

    /**
     * 关闭签收（cancel = false）或撤销关闭（cancel = true）。
     */
    public static void closeSignOperation(Long billId, boolean cancel) {
        DynamicObject bill = billId == null ? null : BusinessDataServiceHelper.loadSingle(billId, ENTITY);
        if (bill == null) {
            throw new KDBizException(ResManager.loadKDString("发货记录不存在或已删除。", "DeliveryRecordHandler_5", APP));
        }
        String closed = CloseStatus.CLOSED.toString();
        String target = cancel ? OPEN : closed;
        boolean changed = false;
        for (DynamicObject detail : bill.getDynamicObjectCollection(DETAIL)) {
            // A row counts as closed only when it holds the CLOSED status text. Any other value,
            // including an empty one, counts as open.
            boolean isClosed = closed.equals(detail.getString("entryclosestatus"));
            // A row is changed only when its state differs from the target. Cancelling touches
            // closed rows only, and closing touches open rows only.
            if (isClosed == cancel) {
                detail.set("entryclosestatus", target);
                changed = true;
            }
        }
        // If every row was already in the target state, the call fails instead of saving an
        // unchanged bill.
        if (!changed) {
            throw new KDBizException(cancel
                    ? ResManager.loadKDString("发货记录未关闭签收，不能撤销关闭。", "DeliveryRecordHandler_6", APP)
                    : ResManager.loadKDString("发货记录已关闭签收。", "DeliveryRecordHandler_7", APP));
        }
        SaveServiceHelper.save(new DynamicObject[]{bill});
    }

    // One serial number = one base unit, in the line's main unit.
    private static BigDecimal serialQty(DynamicObject detail) {
        long materialId = DynamicObjectUtils.getPkValue(detail, "material");
        long baseUnitId = DynamicObjectUtils.getPkValue(detail, "baseunit");
        long unitId = DynamicObjectUtils.getPkValue(detail, "unit");
        // A missing unit, or a main unit equal to the base unit, needs no conversion: one serial
        // is one unit.
        if (baseUnitId == 0L || unitId == 0L || baseUnitId == unitId) {
            return BigDecimal.ONE;
        }
        // Otherwise one base unit is converted to the row's main unit for the row's material.
        return UnitConvertHelper.calculateDestQty(BigDecimal.ONE, materialId, baseUnitId, unitId);
    }
}
