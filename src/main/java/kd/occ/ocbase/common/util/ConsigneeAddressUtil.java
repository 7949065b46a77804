/*
 * Builds the ORM filter for the channel consignee-address F7 by reducing the channel argument to a
 * numeric id; a missing or unparsable id yields a filter that matches no row.
 */
package kd.occ.ocbase.common.util;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;

/**
 * 收货地址：渠道收货地址（ocdbd_channel_address）的 F7 过滤。
 */
public class ConsigneeAddressUtil {

    /** 渠道（id 或渠道对象）的已审核收货地址；没有渠道时不匹配任何地址。 */
    public static QFilter getConsigneeAddressQFilter(Object channelId) {
        // A channel object contributes its primary key, and any other value is used as given.
        Object id = channelId instanceof DynamicObject ? ((DynamicObject) channelId).getPkValue() : channelId;
        long channel = 0L;
        if (id != null && !id.toString().trim().isEmpty()) {
            try {
                channel = Long.parseLong(id.toString().trim());
            } catch (NumberFormatException e) {
                channel = 0L;
            }
        }
        // Zero covers null, blank and non-numeric input, e.g. "abc" fails to parse and leaves
        // channel at 0.
        if (channel == 0L) {
            return new QFilter("id", "=", 0L);
        }
        return new QFilter("orderchannel", "=", channel).and("status", "=", "C");
    }
}
