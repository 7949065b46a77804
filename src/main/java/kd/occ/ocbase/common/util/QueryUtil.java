/*
 * Lists the units a material can use for one base unit and conversion type. It queries the unit
 * conversion entity and collects each distinct nonzero unit id in the order the rows come back,
 * placing the base unit first for fixed conversion.
 */
package kd.occ.ocbase.common.util;

import java.util.ArrayList;
import java.util.List;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 查询：物料的计量单位换算（实体 bd_measureunitconv：material 物料、unit 换算单位、baseunit 基本单位、
 * converttype 换算类型，"1" 固定换算，"2" 浮动换算）。
 */
public class QueryUtil {

    /**
     * 物料相对基本单位、换算类型为 convType 的单位 id；固定换算（"1"）时基本单位本身也在内（排在最前）。
     */
    public static List<Long> getAssistMUListResult(long materialId, long baseUnitId, String convType) {
        List<Long> ids = new ArrayList<Long>();
        // The base unit is added before the material is checked, so it is returned even when the
        // material id is zero.
        if ("1".equals(convType) && baseUnitId != 0L) {
            ids.add(baseUnitId);
        }
        // Without both ids no query runs. For example, type "1" with material 0 and base 5 gives
        // [5], while type "2" gives [].
        if (materialId == 0L || baseUnitId == 0L) {
            return ids;
        }
        QFilter filter = new QFilter("material", "=", materialId).and("baseunit", "=", baseUnitId).and("converttype", "=", convType);
        for (DynamicObject row : QueryServiceHelper.query("bd_measureunitconv", "unit", filter.toArray())) {
            long unit = row.getLong("unit");
            // The contains check stops the base unit from appearing twice when a conversion row
            // lists it again.
            if (unit != 0L && !ids.contains(unit)) {
                ids.add(unit);
            }
        }
        return ids;
    }
}
