/*
 * Shows the stored tracking records of the selected orders in one message, one line per record,
 * grouped by order and ordered by tracking time, or shows a tip when there are none.
 */
package kd.occ.ocbase.business.helper;

import java.text.SimpleDateFormat;
import java.util.Set;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 物流跟踪 —— plain version：显示所选订单保存的物流跟踪记录（ocbsoc_logistics：订单 orderid、物流公司 company、物流单号
 * logisticsno、时间 tracktime、轨迹 trackinfo），按订单与时间排列，一条一行；没有记录时提示。
 */
public class LogisticHelper {

    public static void logisticTracking(IFormView view, Set<Long> billIds) {
        DynamicObjectCollection rows = QueryServiceHelper.query("ocbsoc_logistics",
            "orderid.billno billno,company,logisticsno,tracktime,trackinfo", new QFilter("orderid", "in", billIds).toArray(),
            "orderid,tracktime");
        if (rows.isEmpty()) {
            view.showTipNotification(ResManager.loadKDString("所选订单没有物流跟踪记录。", "LogisticHelper_0", "occ-ocbase-business"));
            return;
        }
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        StringBuilder text = new StringBuilder();
        for (DynamicObject row : rows) {
            // Records are separated by newlines and fields by single spaces. A missing time
            // becomes an empty field, so the field count per line stays the same.
            text.append(text.length() == 0 ? "" : "\n").append(String.join(" ", row.getString("billno"), row.getString("company"),
                row.getString("logisticsno"), row.getDate("tracktime") == null ? "" : format.format(row.getDate("tracktime")),
                row.getString("trackinfo")));
        }
        view.showMessage(text.toString());
    }
}
