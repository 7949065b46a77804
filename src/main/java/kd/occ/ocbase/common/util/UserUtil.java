/*
 * Finds the departments a user works in by reading the department entry rows of the user record.
 * departments first maps a salesperson id to its linked user, so both kinds of id work.
 * getAdminOrgIDs returns the distinct department ids in row order. getDefaultAdminOrgID picks the
 * first full-time department and falls back to the first part-time one.
 */
package kd.occ.ocbase.common.util;

import java.util.ArrayList;
import java.util.List;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;

/**
 * 用户：当前用户，及用户（或业务员 bd_operator 对应的用户）的任职部门——bos_user 分录 entryentity
 * 的 dpt（部门，bos_org）与 ispartjob（兼职；非兼职的部门为默认部门）。
 */
public class UserUtil {

    /** 当前用户 id。 */
    public static long getCurrUserId() {
        return UserServiceHelper.getCurrentUserId();
    }

    /** 用户（或业务员）的任职部门 id，按分录顺序。 */
    public static List<Long> getAdminOrgIDs(Object userId) {
        List<Long> ids = new ArrayList<Long>();
        for (DynamicObject row : departments(userId)) {
            long dpt = row.getLong("entryentity.dpt");
            // Zero ids are skipped and repeats kept once. For example, rows 10, 10, 0, 12 give
            // [10, 12].
            if (dpt != 0L && !ids.contains(dpt)) {
                ids.add(dpt);
            }
        }
        return ids;
    }

    /** 用户（或业务员）的默认部门 id：第一个非兼职部门，否则第一个部门；没有时为 null。 */
    public static Object getDefaultAdminOrgID(Object userId) {
        Long first = null;
        for (DynamicObject row : departments(userId)) {
            long dpt = row.getLong("entryentity.dpt");
            if (dpt == 0L) {
                continue;
            }
            // The first non-part-time row returns at once. For example, rows (10 part-time, 12
            // full-time) give 12, and part-time rows 10 and 11 give 10.
            if (!row.getBoolean("entryentity.ispartjob")) {
                return dpt;
            }
            if (first == null) {
                first = dpt;
            }
        }
        return first;
    }

    // Department rows of the user; an operator id (bd_operator) stands for its user.
    private static List<DynamicObject> departments(Object userId) {
        long id = Convert.idOf(userId);
        // An id that resolves to zero returns no rows and runs no query.
        if (id == 0L) {
            return new ArrayList<DynamicObject>();
        }
        // The id is first tried as an operator. When that operator has a linked user, the user id
        // replaces it; otherwise the id is used as a user id unchanged.
        DynamicObject operator = QueryServiceHelper.queryOne("bd_operator", "user", new QFilter("id", "=", id).toArray());
        if (operator != null && operator.getLong("user") != 0L) {
            id = operator.getLong("user");
        }
        return QueryServiceHelper.query("bos_user", "entryentity.dpt,entryentity.ispartjob", new QFilter("id", "=", id).toArray());
    }
}
