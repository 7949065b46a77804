/*
 * List-view behaviour for records of the ocbsoc_xsaleorder entity. Clicking a bill number loads
 * that record's sourcebillid and opens the linked ocbsoc_saleorder bill read-only in a new main
 * tab. After the bizchangeresume operation, the change log is shown only when exactly one bill
 * succeeded, through the same ocdbd_xbilllog lookup and ocdbd_changeresume form used on the edit
 * page.
 */
package kd.occ.ocbsoc.formplugin.saleorder;

import java.util.List;

import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.occ.ocbase.formplugin.base.OcbaseListPlugin;

/**
 * @Description 销售订单变更单列表插件
 */
public class XSaleOrderList extends OcbaseListPlugin {
    public void billListHyperLinkClick(HyperLinkClickArgs evt) {
        String fieldName = evt.getHyperLinkClickEvent().getFieldName();
        if ("billno".equals(fieldName)) {
            // Cancelling the event stops the default hyperlink handling, so the focused row is
            // replaced by its source order.
            evt.setCancel(true);
            Object pk = this.getListView().getFocusRowPkId();
            // Only the sourcebillid property is loaded; no form opens if the record is not found.
            DynamicObject dynObj = BusinessDataServiceHelper.loadSingle(pk, "ocbsoc_xsaleorder", "sourcebillid");
            if (dynObj != null) {
                this.showBillForm(dynObj.getLong("sourcebillid"), "ocbsoc_saleorder");
            }
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);

        if ("bizchangeresume".equalsIgnoreCase(args.getOperateKey())) {
            List<Object> successbillids = args.getOperationResult().getSuccessPkIds();
            // More than one successful bill gives a tip, and zero successful bills does nothing.
            if (successbillids.size() > 1) {
                this.getView().showTipNotification(ResManager.loadKDString("仅支持单张单据查看变更日志，请选择1张单据。", "XSaleOrderList_0", "occ-ocbsoc-formplugin"));
            } else if (successbillids.size() == 1) {
                // The single successful primary key is used as the xbillid for the log lookup.
                long xBillID = (long) successbillids.get(0);
                QFilter qFilter = new QFilter("xbillid", QCP.equals, xBillID);
                DynamicObject changerecord = BusinessDataServiceHelper.loadSingleFromCache("ocdbd_xbilllog", qFilter.toArray());
                if (changerecord != null) {
                    FormShowParameter changeResume = new FormShowParameter();
                    changeResume.setFormId("ocdbd_changeresume");
                    changeResume.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                    changeResume.setStatus(OperationStatus.VIEW);
                    changeResume.setCustomParam("srcbillid", changerecord.get("srcbillid"));
                    changeResume.setCustomParam("srcbillno", changerecord.get("srcbillno"));
                    changeResume.setCustomParam("xbillid", xBillID);
                    this.getView().showForm(changeResume);
                } else {
                    this.getView().showTipNotification(ResManager.loadKDString("没有实际录入变更数据，暂未记录变更日志信息。", "XSaleOrderList_1", "occ-ocbsoc-formplugin"));
                }
            }
        }
    }

    /**
     * 以查看状态显示单据
     *
     * @param billId 单据主键
     * @param formId 单据标识
     */
    private void showBillForm(Object billId, String formId) {
        // Both the bill status and the form status are set to VIEW so the target bill opens
        // read-only.
        BillShowParameter formshowParameter = new BillShowParameter();
        formshowParameter.setBillStatus(BillOperationStatus.VIEW);
        formshowParameter.setStatus(OperationStatus.VIEW);
        formshowParameter.setFormId(formId);
        formshowParameter.setPkId(billId);
        formshowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        this.getView().showForm(formshowParameter);
    }
}
