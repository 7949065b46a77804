/*
 * Converts quantities between a material's measurement units. rate resolves the conversion as a
 * numerator/denominator pair, and divide performs the single division. calculateDestQty multiplies
 * the quantity by the numerator before dividing, while getUnitRateConv divides the pair alone;
 * both return 0 when rate finds no path. The class holds no state, and a call whose units differ
 * and whose material is nonzero runs one query against bd_measureunitconv.
 */
package kd.occ.ocbase.business.helper;

import java.math.BigDecimal;
import java.math.RoundingMode;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 计量单位换算。换算率取自物料的单位换算（bd_measureunitconv：material 物料、unit 换算单位、baseunit 基本单位、
 * numerator / denominator：1 个换算单位 = numerator / denominator 个基本单位）。
 * <p>
 * 源单位与目标单位相同时换算率为 1（不必有换算行）；一方是基本单位时取另一方的换算行（正向或反向）；
 * 两者都不是基本单位时经共同的基本单位换算。找不到换算关系、单位或物料为空（0）时换算率与换算结果为 0。
 * 结果保留 10 位小数（去掉末尾的 0），多步换算只在最后做一次除法。
 */
public class UnitConvertHelper {

    /**
     * Ten decimal places are kept, then trailing zeros are stripped in divide.
     */
    private static final int SCALE = 10;

    /** qty 个源单位折合多少个目标单位（qty 为 null 时为 0）。 */
    public static BigDecimal calculateDestQty(BigDecimal qty, long materialId, long srcUnitId, long destUnitId) {
        if (qty == null) {
            return BigDecimal.ZERO;
        }
        BigDecimal[] rate = rate(materialId, srcUnitId, destUnitId);
        // Multiplying before dividing keeps precision, for example 3 boxes where 1 box = 12/1
        // pieces gives 36/1 = 36, rounded only once.
        return rate == null ? BigDecimal.ZERO : divide(qty.multiply(rate[0]), rate[1]);
    }

    /** 换算率：1 个源单位 = 换算率 × 目标单位。 */
    public static BigDecimal getUnitRateConv(long materialId, long srcUnitId, long destUnitId) {
        BigDecimal[] rate = rate(materialId, srcUnitId, destUnitId);
        return rate == null ? BigDecimal.ZERO : divide(rate[0], rate[1]);
    }

    // {numerator, denominator} of the src -> dest rate, or null when no conversion is known.
    private static BigDecimal[] rate(long materialId, long srcUnitId, long destUnitId) {
        if (srcUnitId == 0L || destUnitId == 0L) {
            return null;
        }
        // This check comes before the material check, so equal units convert at rate 1 even when
        // the material is 0.
        if (srcUnitId == destUnitId) {
            return new BigDecimal[] {BigDecimal.ONE, BigDecimal.ONE};
        }
        if (materialId == 0L) {
            return null;
        }
        // One query fetches every row in which either unit appears as unit or as base unit, which
        // covers direct rows, reverse rows and rows that go through a shared base.
        QFilter filter = new QFilter("material", "=", materialId).and(
                new QFilter("unit", "in", new Object[] {srcUnitId, destUnitId})
                        .or(new QFilter("baseunit", "in", new Object[] {srcUnitId, destUnitId})));
        DynamicObjectCollection rows = QueryServiceHelper.query("bd_measureunitconv", "unit,baseunit,numerator,denominator", filter.toArray());
        BigDecimal[] srcToBase = null;
        BigDecimal[] destToBase = null;
        long srcBase = 0L;
        long destBase = 0L;
        for (DynamicObject row : rows) {
            long unit = row.getLong("unit");
            long base = row.getLong("baseunit");
            BigDecimal num = row.getBigDecimal("numerator");
            BigDecimal den = row.getBigDecimal("denominator");
            // Rows with a zero or negative numerator or denominator are skipped, so a later
            // division never uses them.
            if (num.signum() <= 0 || den.signum() <= 0) {
                continue;
            }
            // A direct or reverse row returns at once, even if via-base rows were collected
            // earlier.
            if (unit == srcUnitId && base == destUnitId) {
                return new BigDecimal[] {num, den};
            }
            if (unit == destUnitId && base == srcUnitId) {
                // The reverse case swaps the pair, for example 1 box = 12/1 pieces converting
                // pieces to boxes gives {1, 12}, so 24 pieces become 2 boxes.
                return new BigDecimal[] {den, num};
            }
            // Only the first row found for each unit is kept; later rows for the same unit are
            // ignored.
            if (unit == srcUnitId && srcToBase == null) {
                srcToBase = new BigDecimal[] {num, den};
                srcBase = base;
            } else if (unit == destUnitId && destToBase == null) {
                destToBase = new BigDecimal[] {num, den};
                destBase = base;
            }
        }
        // Both units must resolve to the same base unit, for example box = 12/1 pieces and pack =
        // 6/1 pieces give {12×1, 1×6}, so 1 box = 2 packs.
        if (srcToBase != null && destToBase != null && srcBase == destBase) {
            // src -> base -> dest: (srcNum / srcDen) * (destDen / destNum)
            return new BigDecimal[] {srcToBase[0].multiply(destToBase[1]), srcToBase[1].multiply(destToBase[0])};
        }
        return null;
    }

    private static BigDecimal divide(BigDecimal a, BigDecimal b) {
        BigDecimal r = a.divide(b, SCALE, RoundingMode.HALF_UP).stripTrailingZeros();
        // stripTrailingZeros can turn 100 into 1E+2 with a negative scale, and setScale(0)
        // restores the plain form 100.
        return r.scale() < 0 ? r.setScale(0) : r;
    }
}
