/*
 * Looks up the order channels a user may act for. It queries that user's business partner user
 * rows and collects their orderchannelid values. Every public method ends in channelIds. The
 * current-user overloads take the id from UserServiceHelper. The filter overloads wrap the
 * resulting id list in an "in" QFilter on the given field.
 */
package kd.occ.ocbase.common.helper;

import java.util.ArrayList;
import java.util.List;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;

/**
 * 渠道用户：用户被授权的订货渠道 = 商务伙伴用户（ocdbd_bizpartneruser）中该用户的行的 orderchannelid。
 */
public class CUserHelper {
    private static final String BIZPARTNERUSER = "ocdbd_bizpartneruser";

    /** 当前用户已启用授权的渠道 id（去重，按存储顺序）。 */
    public static List<Long> getAuthorizedChannelIdList() {
        return getAuthorizedChannelIdList(UserServiceHelper.getCurrentUserId());
    }

    /** 指定用户已启用授权的渠道 id（去重，按存储顺序）。 */
    public static List<Long> getAuthorizedChannelIdList(long userId) {
        return channelIds(userId, false);
    }

    /** 当前用户授权渠道的过滤条件（作用于渠道的 id）；includeDisabled 为 true 时也包括已禁用的授权行。 */
    public static QFilter getAuthorizedChannelFilter(boolean includeDisabled) {
        return getAuthorizedChannelFilter("id", includeDisabled);
    }

    /** 当前用户已启用授权渠道的过滤条件，作用于 field（如 "orderchannel.id"）。 */
    public static QFilter getAuthorizedChannelFilter(String field) {
        return getAuthorizedChannelFilter(field, false);
    }

    /** 当前用户授权渠道的过滤条件，作用于 field。 */
    public static QFilter getAuthorizedChannelFilter(String field, boolean includeDisabled) {
        return new QFilter(field, "in", channelIds(UserServiceHelper.getCurrentUserId(), includeDisabled));
    }

    /**
     * Zero ids are skipped and duplicates are dropped with a linear contains check, so rows 5, 0,
     * 5, 7 give [5, 7]; an empty list means the user has no authorised channel.
     */
    private static List<Long> channelIds(long userId, boolean includeDisabled) {
        QFilter filter = new QFilter("user", "=", userId);
        // Unless includeDisabled is set, only rows whose enable value is "1" count.
        if (!includeDisabled) {
            filter.and("enable", "=", "1");
        }
        List<Long> ids = new ArrayList<Long>();
        for (DynamicObject row : QueryServiceHelper.query(BIZPARTNERUSER, "orderchannelid", filter.toArray())) {
            long id = row.getLong("orderchannelid");
            if (id != 0L && !ids.contains(id)) {
                ids.add(id);
            }
        }
        return ids;
    }
}
