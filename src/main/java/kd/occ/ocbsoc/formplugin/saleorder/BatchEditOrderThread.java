/*
 * Runs as a Runnable over the rows of one batch-edit data object, loading, changing and saving one
 * sale order per row in turn. Each row's properties are matched by name against the order's
 * properties, and only names the order also has are copied. Progress is reported after every row,
 * including rows whose order cannot be loaded.
 */
package kd.occ.ocbsoc.formplugin.saleorder;

import java.util.Arrays;
import java.util.List;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.occ.ocbase.business.helper.common.ProgressbarHelper;
import kd.occ.ocbase.common.util.DynamicObjectUtils;

/**
 * 批量修改订单（后台任务）：批量修改界面（ocbsoc_batcheditorder）返回的每一行（entryentity）对应一张订单 billid，行上有值的
 * 其他字段写到订单的同名表头字段（期望到货日期也写到商品行），订单记下修改人（ctx 的用户）与修改时间后保存；每处理一行，
 * 推进一次运行 traceId 的进度。
 */
public class BatchEditOrderThread implements Runnable {
    /**
     * These row properties are never copied to the order: the row's own key, its sequence and the
     * billid that selects the order.
     */
    private static final List<String> NOT_EDITED = Arrays.asList("id", "seq", "billid");
    private final DynamicObject editData;
    private final String traceId;
    private final RequestContext ctx;

    public BatchEditOrderThread(DynamicObject editData, String traceId, RequestContext ctx) {
        this.editData = editData;
        this.traceId = traceId;
        this.ctx = ctx;
    }

    @Override
    public void run() {
        DynamicObjectCollection rows = editData.getDynamicObjectCollection("entryentity");
        int done = 0;
        for (DynamicObject row : rows) {
            DynamicObject order = BusinessDataServiceHelper.loadSingle(DynamicObjectUtils.getPkValue(row, "billid"), "ocbsoc_saleorder");
            if (order != null) {
                for (IDataEntityProperty p : row.getDataEntityType().getProperties()) {
                    Object value = row.get(p.getName());
                    // Null and empty-string values are skipped, so a blank cell leaves the order's
                    // field as it was; other values, including false or zero, are written.
                    if (!NOT_EDITED.contains(p.getName()) && value != null && !"".equals(value)
                        && order.getDataEntityType().getProperty(p.getName()) != null) {
                        order.set(p.getName(), value);
                    }
                }
                if (row.get("requestdate") != null) {
                    order.getDynamicObjectCollection("itementry").forEach(r -> r.set("entryrequestdate", row.get("requestdate")));
                }
                // The user comes from the request context passed to the constructor.
                order.set("modifier", ctx.getCurrUserId());
                order.set("modifytime", TimeServiceHelper.now());
                // Each order is saved on its own, with one save call per row.
                SaveServiceHelper.save(new DynamicObject[] {order});
            }
            ProgressbarHelper.initProgressBar("ocbsoc_saleorder", "batchedit", rows.size(), ++done, traceId);
        }
    }
}
