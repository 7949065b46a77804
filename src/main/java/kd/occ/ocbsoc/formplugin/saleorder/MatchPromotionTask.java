/*
 * Only reads data. It counts enabled policies, writes one info log line and ignores the parameter
 * map.
 */
package kd.occ.ocbsoc.formplugin.saleorder;

import java.util.Map;
import kd.bos.context.RequestContext;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 执行促销的后台任务（由销售订单表单按类名派发）。任务没有参数，运行到结束即可：表单在任务结束的回调中自己匹配
 * 促销。任务记录当前用户与已启用的促销政策数。
 */
public class MatchPromotionTask extends AbstractTask {
    private static final Log log = LogFactory.getLog(MatchPromotionTask.class);

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) {
        // The count is the size of the full id query result for rows whose enable value equals
        // "1".
        int count = QueryServiceHelper.query("ocdbd_promotionpolicy", "id", new QFilter("enable", "=", "1").toArray()).size();
        log.info("match promotion task of user " + requestContext.getCurrUserId() + ": " + count + " enabled policies");
    }
}
