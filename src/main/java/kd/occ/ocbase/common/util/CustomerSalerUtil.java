/*
 * Queries customer-salesperson rows by order channel and optional sales channel, returning the
 * distinct salesperson ids with default rows first.
 */
package kd.occ.ocbase.common.util;

import java.util.ArrayList;
import java.util.List;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 客户业务员：实体 ocdbd_customersaler（orderchannel 客户渠道、salechannel 销售渠道、saler 业务员、isdefault 默认）。
 */
public class CustomerSalerUtil {

    /**
     * 订货渠道的业务员 id，默认的在前。给了销售渠道时取该销售渠道的行和未指定销售渠道的行。
     */
    public static List<Object> queryCustomerSalerPK(Object orderChannelId, Object saleChannelId) {
        List<Object> salers = new ArrayList<Object>();
        long orderChannel = Convert.idOf(orderChannelId);
        // Without an order channel no query runs and the list stays empty.
        if (orderChannel == 0L) {
            return salers;
        }
        QFilter filter = new QFilter("orderchannel", "=", orderChannel);
        long saleChannel = Convert.idOf(saleChannelId);
        // A sales channel of 0 adds no sales-channel condition, so rows for every sales channel
        // are included.
        if (saleChannel != 0L) {
            filter.and(new QFilter("salechannel", "=", saleChannel).or(new QFilter("salechannel", "is null", null)));
        }
        // Sorting by isdefault descending puts default rows first; the first occurrence of a
        // salesperson fixes its position in the list.
        for (DynamicObject row : QueryServiceHelper.query("ocdbd_customersaler", "saler,isdefault", filter.toArray(), "isdefault desc")) {
            Long saler = row.getLong("saler");
            // Rows without a salesperson (0) are skipped, and a salesperson listed under several
            // sales channels appears once.
            if (saler != 0L && !salers.contains(saler)) {
                salers.add(saler);
            }
        }
        return salers;
    }
}
