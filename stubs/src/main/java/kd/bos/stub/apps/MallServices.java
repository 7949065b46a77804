// Stand-in for occ/ocbmall services: ChannelAuthService (the channel authorization an order is placed under) and
// OrderService (shopping cart and marketable goods of the B2B mall).
package kd.bos.stub.apps;

import java.util.Collection;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.stub.Store;
import kd.occ.ocbase.common.enums.item.ItemSaleControlTypeEnum;
import kd.occ.ocbase.common.pojo.ItemSaleControlVO;
import kd.occ.ocbase.common.util.F7Utils;

/**
 * getChannelAuth(orderChannelId, saleChannelId, saleOrgId): the enabled ocdbd_channel_authorize of the order channel and,
 * where given (not 0), of that sale channel and sale org, the default one first; null when there is none.
 * getCartData(filter): the stored ocbmall_cart rows passing the filter (item, auxpty, qty as ids and quantity).
 * getMarketableGoods(saleOrgId, saleChannelId, orderChannelId, filter): the items passing the filter that the sale
 * range (ocdbd_itemsalecontrol) lets the order channel buy from that sale channel, else that sale org (id, orderunit.id,
 * baseunit.id, assistunit.id, material). deleteCart(userId, cartIds): removes those cart rows of the user.
 */
public final class MallServices {

    private MallServices() {
    }

    public static DynamicObject getChannelAuth(long orderChannelId, long saleChannelId, long saleOrgId) {
        QFilter filter = new QFilter("orderchannel", "=", orderChannelId).and("enable", "=", "1");
        if (saleChannelId != 0L) {
            filter.and("salechannel", "=", saleChannelId);
        }
        if (saleOrgId != 0L) {
            filter.and("saleorg", "=", saleOrgId);
        }
        DynamicObject first = null;
        for (DynamicObject auth : BusinessDataServiceHelper.load("ocdbd_channel_authorize", "id", filter.toArray())) {
            if (auth.getBoolean("isdefault")) {
                return auth;
            }
            first = first == null ? auth : first;
        }
        return first;
    }

    public static DynamicObjectCollection getCartData(QFilter filter) {
        return QueryServiceHelper.query("ocbmall_cart", "id,item,auxpty,qty", new QFilter[] {filter});
    }

    public static DynamicObjectCollection getMarketableGoods(long saleOrgId, long saleChannelId, long orderChannelId, QFilter filter) {
        ItemSaleControlVO vo = new ItemSaleControlVO(saleOrgId, saleChannelId, orderChannelId,
            saleChannelId != 0L ? ItemSaleControlTypeEnum.BYSALECHANNEL : ItemSaleControlTypeEnum.BYSALEORG, false);
        java.util.List<QFilter> filters = F7Utils.getItemF7Filter(vo, 0, filter);
        return QueryServiceHelper.query("ocdbd_iteminfo", "id,orderunit.id,baseunit.id,assistunit.id,material",
            filters.toArray(new QFilter[0]));
    }

    public static void deleteCart(long userId, Collection<?> cartIds) {
        for (DynamicObject row : BusinessDataServiceHelper.load("ocbmall_cart", "id",
            new QFilter("user", "=", userId).and("id", "in", cartIds).toArray())) {
            Store.delete("ocbmall_cart", row.getPkValue());
        }
    }
}
