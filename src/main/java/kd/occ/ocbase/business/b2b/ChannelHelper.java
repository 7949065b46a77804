/*
 * Gives B2B code a channel's default delivery address by delegating to the return-order address
 * lookup, so both use one selection rule.
 */
package kd.occ.ocbase.business.b2b;

import kd.bos.dataentity.entity.DynamicObject;
import kd.occ.ocbase.business.helper.ReturnOrderHelper;

/**
 * 渠道：默认收货地址。
 */
public class ChannelHelper {

    /** 渠道的默认收货地址（同 ReturnOrderHelper.getAddressByReturnChannel）；没有时为 null。 */
    public static DynamicObject getDefaultDeliveryAddressByChannelId(long channelId) {
        return ReturnOrderHelper.getAddressByReturnChannel(channelId);
    }
}
