/*
 * Form logic for a bill that edits an existing sales order, layered on SaleOrderEdit so that each
 * handler calls the base behaviour and then adds its own. Edits to the approved quantity on an
 * item row, and to the quantity on a plan row, are converted to base units. They are accepted only
 * if the result is not below the row's cumulative outbound and already-linked base quantities;
 * otherwise the old value is put back. After a successful bizchangeresume operation, the log
 * record keyed by this bill's primary key opens the ocdbd_changeresume form. Clicking a plan row
 * enables or disables the plan-row delete control depending on whether that row has a source id.
 */
package kd.occ.ocbsoc.formplugin.saleorder;

import java.math.BigDecimal;
import java.util.EventObject;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.occ.ocbase.business.helper.UnitConvertHelper;
import kd.occ.ocbase.common.util.BigDecimalUtil;
import kd.occ.ocbase.common.util.CommonUtils;
import kd.occ.ocbase.common.util.DynamicObjectUtils;
import kd.occ.ocbase.common.util.StringUtils;

/**
 * @Description 销售订单变更单表单插件
 */
public class XSaleOrderEdit extends SaleOrderEdit {

    /* (non-Javadoc)
     * @see kd.occ.ocbsoc.formplugin.saleorder.SaleOrderEdit#registerListener(java.util.EventObject)
     */
    @Override
    public void registerListener(EventObject e) {
        // Base listeners are registered first; the plane_entry grid is looked up separately
        // because the layout may not contain it, hence the null check.
        super.registerListener(e);
        EntryGrid planEntryGrid = this.getControl("plane_entry");
        if (planEntryGrid != null)
            planEntryGrid.addRowClickListener(this);
    }

    /* (non-Javadoc)
     * @see kd.occ.ocbsoc.formplugin.saleorder.SaleOrderEdit#beforeBindData(java.util.EventObject)
     */
    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        // The source bill type is copied into srcbilltypeid before data is bound to the view.
        this.setValue("srcbilltypeid", this.getValue("sourcebilltype"));
    }


    /* (non-Javadoc)
     * @see kd.occ.ocbsoc.formplugin.saleorder.SaleOrderEdit#afterBindData(java.util.EventObject)
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // The title panel is shown only when the view was opened without a logId custom parameter;
        // any non-empty logId hides it.
        String logId = CommonUtils.getStringCustomParamValue(this.getView(), "logId");
        this.getView().setVisible(StringUtils.isEmpty(logId), "titlepanel");
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String key = e.getProperty().getName();
        // The old value of the first change entry is kept so a rejected quantity can be restored
        // to exactly what the row held before.
        Object oldValue = e.getChangeSet()[0].getOldValue();
        int rowIndex = this.getRowIndex(e);
        switch (key) {
            case "approveqty":
                BigDecimal qty = BigDecimalUtil.toBigDecimal(this.getValue("approveqty", rowIndex));
                //换算后的基本单位数量不能小于累计出库基本数量和已关联基本数量
                DynamicObject orderEntry = this.getModel().getEntryRowEntity("itementry", rowIndex);
                long materialId = DynamicObjectUtils.getPkValue(orderEntry, "materialid");
                long baseUnitId = DynamicObjectUtils.getPkValue(orderEntry, "baseunit");
                long unitId = DynamicObjectUtils.getPkValue(orderEntry, "unit");
                // With no unit on the row (id 0), the entered quantity is taken as already being
                // in the base unit; otherwise UnitConvertHelper converts it from the row unit to
                // the base unit for the row's material.
                BigDecimal baseQty = unitId > 0 ? UnitConvertHelper.calculateDestQty(qty,
                        materialId, unitId, baseUnitId) : qty;
                BigDecimal totalBaseQty = BigDecimalUtil.toBigDecimal(this.getValue("totaloutstockbaseqty", rowIndex));//累计出库基本数量
                BigDecimal joinBaseQty = BigDecimalUtil.toBigDecimal(this.getValue("joinorderbaseqty", rowIndex));//已关联基本数量

                // baseQty must be at least the larger of the two totals. For example, with
                // outbound 30, linked 20 and baseQty 25, the outbound check fails, so the base
                // handler is skipped and the value is reverted.
                if (totalBaseQty.compareTo(baseQty) <= 0 && joinBaseQty.compareTo(baseQty) <= 0) {
                    super.propertyChanged(e);
                } else {
                    // Restores the previous approved quantity on the same row instead of keeping
                    // the rejected entry.
                    this.setValue("approveqty", oldValue, rowIndex, false);
                    this.getView().showTipNotification(ResManager.loadKDString("批准基本数量不能小于[累计出库基本数量，已关联基本数量]的最大值。", "XSaleOrderEdit_0", "occ-ocbsoc-formplugin"));
                }
                break;
            case "sub_qty1":
                // The same rule applies to a plan sub-entry row, read from plane_entry at the same
                // row index and checked against that row's own totals.
                qty = BigDecimalUtil.toBigDecimal(this.getValue("sub_qty1", rowIndex));
                DynamicObject orderSubEntry = this.getModel().getEntryRowEntity("plane_entry", rowIndex);
                materialId = DynamicObjectUtils.getPkValue(orderSubEntry, "sub_materialid1");
                baseUnitId = DynamicObjectUtils.getPkValue(orderSubEntry, "sub_baseunitid1");
                unitId = DynamicObjectUtils.getPkValue(orderSubEntry, "sub_unitid1");
                baseQty = unitId > 0 ? UnitConvertHelper.calculateDestQty(qty,
                        materialId, unitId, baseUnitId) : qty;
                totalBaseQty = BigDecimalUtil.toBigDecimal(this.getValue("sub_totaloutstockbaseqty1", rowIndex));//累计出库基本数量
                joinBaseQty = BigDecimalUtil.toBigDecimal(this.getValue("sub_joinorderbaseqty1", rowIndex));//已关联基本数量

                if (totalBaseQty.compareTo(baseQty) <= 0 && joinBaseQty.compareTo(baseQty) <= 0) {
                    super.propertyChanged(e);
                } else {
                    this.setValue("sub_qty1", oldValue, rowIndex, false);
                    this.getView().showTipNotification(ResManager.loadKDString("基本单位数量不能小于[累计出库基本数量，已关联基本数量]的最大值。", "XSaleOrderEdit_1", "occ-ocbsoc-formplugin"));
                }
                break;
            default:
                super.propertyChanged(e);
                break;
        }
    }

    /* (non-Javadoc)
     * @see kd.occ.ocbsoc.formplugin.saleorder.SaleOrderEdit#afterDoOperation(kd.bos.form.events.AfterDoOperationEventArgs)
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);
        String key = e.getOperateKey();
        // After bizvalid, the view reruns refresh so it reflects the bill's new state.
        if ("bizvalid".equals(key)) {//单据有效，刷新界面
            this.getView().invokeOperation("refresh");
        } else if ("bizchangeresume".equalsIgnoreCase(e.getOperateKey())) {
            // The log lookup runs only when the bizchangeresume operation succeeded.
            if (e.getOperationResult().isSuccess()) {
                // The bill's own primary key is the xbillid under which its change log is stored.
                Object xBillID = this.getModel().getDataEntity().getPkValue();
                QFilter qFilter = new QFilter("xbillid", QCP.equals, xBillID);
                DynamicObject changerecord = BusinessDataServiceHelper.loadSingleFromCache("ocdbd_xbilllog", qFilter.toArray());
                // No log record means no change data was actually entered, so a tip is shown
                // instead of the resume form.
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
                    this.getView().showTipNotification(ResManager.loadKDString("没有实际录入变更数据，暂未记录变更日志信息。", "XSaleOrderEdit_2", "occ-ocbsoc-formplugin"));
                }
            }
        }
    }

    /* (non-Javadoc)
     * @see kd.occ.ocbsoc.formplugin.saleorder.SaleOrderEdit#entryRowClick(kd.bos.form.control.events.RowClickEvent)
     */
    @Override
    public void entryRowClick(RowClickEvent e) {
        super.entryRowClick(e);
        int row = e.getRow();
        // Row -1 means no row is selected, so nothing is toggled.
        if (e.getSource() instanceof EntryGrid && row != -1) {
            String key = ((EntryGrid) e.getSource()).getKey();
            if ("plane_entry".equals(key)) {
                // A plan row with a positive source id cannot be deleted, so plan_deleterow_e is
                // disabled; rows without a source id leave it enabled.
                long planEntrySrcId = (Long) this.getModel().getValue("planentrysrcid1", row);
                this.getView().setEnable(planEntrySrcId > 0 ? Boolean.FALSE : Boolean.TRUE, "plan_deleterow_e");
            }
        }
    }

    /**
     * @Description: 仅有一行发货子分录时，将其数量设为批准数量；无子分录时走 SaleOrderEdit 的匹配逻辑
     **/
    @Override
    protected void inventoryMatchByFieldKey(String key, int rowIndex) {
        DynamicObject parentEntryDynObj = this.getModel().getEntryRowEntity("itementry", rowIndex);
        DynamicObjectCollection deliverEntryColl = parentEntryDynObj.getDynamicObjectCollection("subentryentity");
        // With exactly one delivery sub-row, its seq is 1-based, so seq 1 maps to sub-row index 0,
        // which receives the parent's approveqty.
        if (deliverEntryColl != null && deliverEntryColl.size() == 1) {
            int subRowIndex = deliverEntryColl.get(0).getInt("seq") - 1;
            this.setValue("sub_qty", parentEntryDynObj.getBigDecimal("approveqty"), subRowIndex);
        } else if (CommonUtils.isNull(deliverEntryColl)) {
            super.inventoryMatchByFieldKey(key, rowIndex);
        }

    }

}
