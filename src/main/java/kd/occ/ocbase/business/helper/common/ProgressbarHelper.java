/*
 * Creates or updates the progress row found by traceId. The entity, operation and total are
 * overwritten, but the done count is never lowered. The method is synchronized on the class, so
 * calls made in this process run one at a time and cannot interleave their load-then-save steps.
 */
package kd.occ.ocbase.business.helper.common;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 进度条：一次后台运行（traceId）的进度记录 ocdbd_progressbar（单据 entitynumber、操作 operatekey、总数 totalcount、
 * 已完成 donecount），由后台任务推进、进度条界面（自定义参数 traceid）读取。
 */
public class ProgressbarHelper {
    private static final String PROGRESSBAR = "ocdbd_progressbar";

    /**
     * 写入运行 traceId 的进度；已完成数只增不减：后台任务先于列表的初始化启动，可能已推进了进度。
     */
    public static synchronized void initProgressBar(String entity, String opKey, int total, int done, String traceId) {
        // Only id and donecount are loaded, because every other field is overwritten below before
        // the save.
        DynamicObject progress = BusinessDataServiceHelper.loadSingle(PROGRESSBAR, "id,donecount",
            new QFilter("traceid", "=", traceId).toArray());
        if (progress == null) {
            progress = BusinessDataServiceHelper.newDynamicObject(PROGRESSBAR);
            progress.set("traceid", traceId);
        }
        progress.set("entitynumber", entity);
        progress.set("operatekey", opKey);
        progress.set("totalcount", total);
        // Example: a stored donecount of 30 and a done of 10 keep 30, while a done of 40 stores
        // 40.
        progress.set("donecount", Math.max(done, progress.getInt("donecount")));
        SaveServiceHelper.save(new DynamicObject[] {progress});
    }
}
