// Stand-in for the platform: registers the stand-ins of other applications' services (loaded by DispatchServiceHelper).
package kd.bos.stub;

import kd.bos.stub.apps.InvBillBotpService;
import kd.bos.stub.apps.MallServices;
import kd.bos.stub.apps.RebateAccountPoolService;
import kd.bos.stub.apps.ReserveRecordQueryService;
import kd.bos.stub.apps.SalOrderDefaultValueService;

public final class AppServices {
    static {
        Services.register("scmc", "im", "InvBillBotpService", "imBillsAfterConvert",
                a -> InvBillBotpService.imBillsAfterConvert((String) a[0], (java.util.List<?>) a[1]));
        Services.register("scmc", "sm", "SalOrderDefaultValueService", "fillBillDefaultValue",
                a -> SalOrderDefaultValueService.fillBillDefaultValue((kd.bos.dataentity.entity.DynamicObject) a[0],
                        Boolean.TRUE.equals(a[1]), Boolean.TRUE.equals(a[2])));
        Services.register("occ", "ocdbd", "ReserveRecordQueryService", "reserveRecordQuery",
                a -> ReserveRecordQueryService.reserveRecordQuery((java.util.Collection<?>) a[0]));
        Services.register("occ", "ocbmall", "ChannelAuthService", "getChannelAuth",
                a -> MallServices.getChannelAuth(((Number) a[0]).longValue(), ((Number) a[1]).longValue(), ((Number) a[2]).longValue()));
        Services.register("occ", "ocbmall", "OrderService", "getCartData", a -> MallServices.getCartData((kd.bos.orm.query.QFilter) a[0]));
        Services.register("occ", "ocbmall", "OrderService", "getMarketableGoods", a -> MallServices.getMarketableGoods(((Number) a[0]).longValue(),
                ((Number) a[1]).longValue(), ((Number) a[2]).longValue(), (kd.bos.orm.query.QFilter) a[3]));
        Services.register("occ", "ocbmall", "OrderService", "deleteCart", a -> {
            MallServices.deleteCart(((Number) a[0]).longValue(), (java.util.Collection<?>) a[1]);
            return null;
        });
        Services.register("occ", "occba", "Occba_RebateAccountPoolService", "getRebateAccounts",
                a -> RebateAccountPoolService.getRebateAccounts((kd.bos.dataentity.entity.DynamicObject) a[0], ((Number) a[1]).longValue()));
    }

    private AppServices() {
    }

    /** Internal: loading this class registers the services. */
    public static void init() {
    }
}
