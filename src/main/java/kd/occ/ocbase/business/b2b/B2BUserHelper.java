/*
 * Reads the current user's enabled business-partner-user record (ocdbd_bizpartneruser) and returns
 * either its order channel or its channel authorization. Both methods use the same filter and
 * differ only in the column they read, so a change to the match rule must be made in both.
 */
package kd.occ.ocbase.business.b2b;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;

/**
 * B2B 登录用户：当前用户作为商务伙伴用户所属的订货渠道及其当前的供货关系（商务伙伴用户的 channelauthorize）。
 */
public class B2BUserHelper {

    /**
     * 当前登录用户的订货渠道 id；当前用户不是启用的商务伙伴用户时为 0。
     */
    public static long getLoginChannelId() {
        QFilter filter = new QFilter("user", "=", UserServiceHelper.getCurrentUserId());
        filter.and("enable", "=", "1");
        DynamicObject row = QueryServiceHelper.queryOne("ocdbd_bizpartneruser", "orderchannelid", filter.toArray());
        // When no enabled row matches the user, the result is 0, so callers must treat 0 as "not a
        // partner user".
        return row == null ? 0L : row.getLong("orderchannelid");
    }

    /**
     * 当前登录用户的供货关系（渠道授权 id）；当前用户不是启用的商务伙伴用户或没有供货关系时为 0。
     */
    public static long getLoginSupplyRelationId() {
        QFilter filter = new QFilter("user", "=", UserServiceHelper.getCurrentUserId());
        filter.and("enable", "=", "1");
        DynamicObject row = QueryServiceHelper.queryOne("ocdbd_bizpartneruser", "channelauthorize", filter.toArray());
        return row == null ? 0L : row.getLong("channelauthorize");
    }
}
