// Stand-in for the platform: exchange rates, read from the stored bd_exrate objects (exratetable: basedata
// bd_exratetable; sourcecurrency, targetcurrency: basedata bd_currency; rate: decimal; effectdate, expirydate: date).
package kd.bos.servicehelper.basedata;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Date;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.exception.KDBizException;
import kd.bos.stub.Store;

public class BaseDataServiceHelper {
    /** The rate of the table from source to target currency in force on the date (latest effective); null if none. */
    public static BigDecimal getExchangeRate(Long exRateTableId, Long srcCurrencyId, Long tgtCurrencyId, Date date) {
        if (srcCurrencyId != null && srcCurrencyId.equals(tgtCurrencyId)) {
            return BigDecimal.ONE;
        }
        try {
            EntityMetadataCache.getDataEntityType("bd_exrate");
        } catch (KDBizException e) {
            return null;
        }
        DynamicObject best = null;
        boolean inverse = false;
        for (DynamicObject r : Store.all("bd_exrate")) {
            boolean direct = same(r, "sourcecurrency_id", srcCurrencyId) && same(r, "targetcurrency_id", tgtCurrencyId);
            boolean back = same(r, "sourcecurrency_id", tgtCurrencyId) && same(r, "targetcurrency_id", srcCurrencyId);
            Date from = r.getDate("effectdate");
            Date to = r.getDate("expirydate");
            if ((direct || back) && same(r, "exratetable_id", exRateTableId) && r.getBigDecimal("rate").signum() > 0
                && (date == null || (from == null || !from.after(date)) && (to == null || !to.before(date)))
                && (best == null || direct && inverse || direct == !inverse && later(from, best.getDate("effectdate")))) {
                best = r;
                inverse = !direct;
            }
        }
        if (best == null) {
            return null;
        }
        return inverse ? BigDecimal.ONE.divide(best.getBigDecimal("rate"), 10, RoundingMode.HALF_UP) : best.getBigDecimal("rate");
    }

    private static boolean same(DynamicObject r, String key, Long id) {
        return id != null && r.getLong(key) == id;
    }

    private static boolean later(Date a, Date b) {
        return a != null && (b == null || a.after(b));
    }
}
