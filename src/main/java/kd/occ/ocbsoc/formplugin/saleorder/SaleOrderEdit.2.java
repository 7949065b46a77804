package kd.occ.ocbsoc.formplugin.saleorder;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Set;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.BeforeDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.BeforeSetItemValueEventArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.EntryProp;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.CellClickEvent;
import kd.bos.form.control.events.CellClickListener;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.occ.ocbase.business.billalgorithm.SaleOrderMatchPromotionForOperation;
import kd.occ.ocbase.business.helper.saleorder.SaleOrderBusinessHelper;
import kd.occ.ocbase.common.pojo.ItemSaleControlVO;
import kd.occ.ocbase.common.util.CommonUtils;
import kd.occ.ocbase.common.util.Convert;
import kd.occ.ocbase.common.util.DynamicObjectUtils;
import kd.occ.ocbase.common.util.F7Utils;
import kd.occ.ocbase.formplugin.base.OcbaseBillPlugin;

public class SaleOrderEdit extends OcbaseBillPlugin implements BeforeF7SelectListener, RowClickEventListener, CellClickListener, TabSelectListener, ISaleOrderPrivatePlugin {

    private static Log log = LogFactory.getLog(SaleOrderEdit.class);
    private boolean isCanSubmit = true;

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs e) {
        super.beforeDoOperation(e);
        AbstractOperate operate = (AbstractOperate) e.getSource();
        String key = operate.getOperateKey();
        // While this flag is false every operation on the form is cancelled, not only submit.
        if (!this.isCanSubmit) {
            e.setCancel(true);
        } else {
            switch (key) {
                case "save":
                    // The supplier is set before the order is saved.
                    setSupplier();
                    // 单据上携带当前配置信息字段：是否递交后自动执行促销
                    operate.getOption().setVariableValue("autosaveorderpaystatus", String.valueOf(isAutoPromotion()));
                    break;
                case "submit":
                    DynamicObjectCollection promotionEntryColl = getModel().getEntryEntity("promotion_entry");
                    // 促销分录为空且不是直接提交时，先执行促销
                    if (CommonUtils.isNull(promotionEntryColl) && CommonUtils.isNull(getPageCache().get("isdirectsubmit"))) {
                        SaleOrderMatchPromotionForOperation matchPromotion = new SaleOrderMatchPromotionForOperation(getModel().getDataEntity(true));
                        matchPromotion.matchPromotion();
                        getView().updateView("promotion_entry");
                    }
                    // 提交时设置直接提交缓存为空
                    if (!CommonUtils.isNull(getPageCache().get("isdirectsubmit"))) {
                        getPageCache().remove("isdirectsubmit");
                    }
                    // 判断是否需要选择赠品
                    if (isShowPresent()){
                        e.setCancel(true);
                        autoShowPromotionPresentForm("submit");
                    }
                    // 递交后执行促销参数传递
                    operate.getOption().setVariableValue("autosaveorderpaystatus", String.valueOf(isAutoPromotion()));
                    // 往后端传递参数，跳过后端的自动促销
                    operate.getOption().setVariableValue("ignoreautopromotion", String.valueOf(true));
                    setSupplier();
                    break;
                case "deleteentry":
                    // The merged item ids of the selected rows go to the operation as JSON under
                    // "item_select". Nothing is sent when no rows are selected or the set is
                    // empty.
                    int[] selectRows = ((EntryGrid) this.getControl("itementry")).getSelectRows();
                    if (!CommonUtils.isNull(selectRows)) {
                        Set<Long> itemIdSet = getMergeItemIdSet(selectRows);
                        if (!CommonUtils.isNull(itemIdSet)) {
                            operate.getOption().setVariableValue("item_select", SerializationUtils.toJsonString(itemIdSet));
                        }
                    }
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public void afterAddRow(AfterAddRowEventArgs e) {
        super.afterAddRow(e);
        // The focused item row is saved before sub rows are added and restored afterwards, so
        // adding sub rows does not move the user's focus.
        int oldFocusRow = getModel().getEntryCurrentRowIndex("itementry");
        String entryName = e.getEntryProp().getName();
        RowDataEntity[] rowDataEntities = e.getRowDataEntities();
        switch (entryName) {
            case "subentryentity":
                // 设置组合子件明细新行的信息
                setNewSubRowInfo(rowDataEntities);
                setSubEntryCopy();
                getModel().setEntryCurrentRowIndex("itementry", oldFocusRow);
                break;
            case "itementry":
                DynamicObject orderChannelDynObj = getF7Value("orderchannelid");
                // 商品明细
                long receiveChannelId = DynamicObjectUtils.getPkValue(orderChannelDynObj, "orderchannel");
                Object orderChannelId = getF7PKValue("orderchannelid");
                for (RowDataEntity rowDataEntity : rowDataEntities) {
                    int rowIndex = rowDataEntity.getRowIndex();
                    // 设置收货渠道
                    this.setValue("entryreceivechannelid", (receiveChannelId > 0 ? receiveChannelId : orderChannelId), rowIndex);
                    // 设置开票渠道为结算渠道
                    this.setValue("invoicechannelid", DynamicObjectUtils.getPkValue(getF7Value("balancechannelid")), rowIndex);
                    // 设置支付渠道
                    this.setValue("paychannelid", DynamicObjectUtils.getPkValue(orderChannelDynObj, "paychannel"), rowIndex);
                    // 设置交货日期
                    this.setValue("entryrequestdate", getDateFieldValue("requestdate"), rowIndex);
                    // 订单行类型，有单据上的子供关系决定，如果非子供关系默认获取默认行类型，子供关系设置子供行类型
                    if ("B".equals(getValue("supplyrelation"))) {// 子供整单，设置为子供关系行类型
                        // A "B" supply relation puts the fixed sub-supply line type on every new
                        // row. Otherwise the default line type is used.
                        this.setValue("orderlinetypeid", 1275450144497713152L, rowIndex);
                    } else {
                        this.setValue("orderlinetypeid", getDefaultOrderlinetypeId(), rowIndex);
                    }
                }
                break;
            default:
                break;
        }
    }

    /*
     * 删除商品/收款明细行前校验
     */
    @Override
    public void beforeDeleteRow(BeforeDeleteRowEventArgs e) {
        super.beforeDeleteRow(e);
        EntryProp prop = e.getEntryProp();
        if ("itementry".equals(prop.getName())) {
            // A false flag means the user deleted through the deleterow2 button, which resets it.
            // Once promotions exist, the flag is set to true and the delete is cancelled until the
            // user confirms cancelling the promotions.
            boolean autoDeleteRow = getBooleanValue("autodeleterow");
            // 判断当前是普通删除还是手动提供的删除
            if (!autoDeleteRow) {
                Date promotionUpateTime = getDateFieldValue("promotionupatetime");
                // 促销更新时间不为空时，取消删除并提示撤销促销
                if (promotionUpateTime != null) {
                    setValue("autodeleterow", true);
                    e.setCancel(true);
                    this.showCancelmatchPromotionConfirm("");
                    return;
                }
            }
            int[] rowIndexs = e.getRowIndexs();
            boolean isCancel = false;
            boolean isContainSubComb = false;
            // The scan stops at the first row that is either a combination sub row or a
            // combination parent row. The sub-row check comes first, so a sub row blocks the
            // delete even if a parent row is also selected.
            for (int rowIndex : rowIndexs) {
                Object obj = this.getValue("combineparentid", rowIndex);
                // A null parent id counts as 0, meaning the row is not a combination sub row.
                long combineParentId = obj != null ? (long) obj : 0L;
                if (combineParentId > 0L) {
                    isContainSubComb = true;
                    break;
                }
                DynamicObject itemDynObj = getEntryF7Value("itementry", "itemid", rowIndex);
                if (isCombEntry(itemDynObj)) {
                    isCancel = true;
                    break;
                }
            }
            // The built-in delete is cancelled in both cases. For parent rows, the selected rows
            // are passed to removeCombineEntry instead.
            e.setCancel(isCancel || isContainSubComb);
            if (isContainSubComb) {
                getView().showMessage(ResManager.loadKDString("请选择组合商品中的父件商品行进行删行操作。", "SaleOrderEdit_22", "occ-ocbsoc-formplugin"));
                return;
            }
            if (isCancel) {
                removeCombineEntry(rowIndexs, true);
                setSubEntryCopy();
            }
        } else if ("recentryentity".equals(prop.getName())) {
            int[] rowIndexs = e.getRowIndexs();
            // The loop does not stop at the first match, so the message can appear once for each
            // advance-payment row.
            for (int rowIndex : rowIndexs) {
                DynamicObject offsetDynObj = getEntryF7Value("recentryentity", "receiptoffsetid", rowIndex);
                if ("2".equals(DynamicObjectUtils.getString(offsetDynObj, "type"))) {
                    e.setCancel(true);
                    // 收款抵扣类型为预付款的分录行不支持删除
                    getView().showMessage(ResManager.loadKDString("不能删除收款抵扣类型为预付款的分录行。", "SaleOrderEdit_25", "occ-ocbsoc-formplugin"));
                }
            }
        }
    }

    @Override
    public void afterDeleteRow(AfterDeleteRowEventArgs e) {
        super.afterDeleteRow(e);
        String entryName = e.getEntryProp().getName();
        switch (entryName) {
            case "plane_entry":
                // After delivery-plan rows are deleted, the non-entry copy is refreshed so it
                // stays in step with the entry.
                setSubEntryCopy(); // 更新一份拷贝到非单据体字段
                break;
            case "itementry":
                // 先更新一份拷贝到非单据体字段
                setSubEntryCopy();
                calculateRecBillAmount("taxprice", -1);
                break;
            case "recentryentity":
                calculateRecBillAmount("taxprice", -1);
                break;
            default:
                break;
        }
    }

    /*
     * 商品明细行被点击时触发
     */
    @Override
    public void entryRowClick(RowClickEvent e) {
    }

    @Override
    public void cellClick(CellClickEvent evt) {
        int index = evt.getRow();
        String key = evt.getFieldKey();
        if ("operationcolumnap".equals(key)) {
            // The clicked row index is cached as a string under the column key, so later handlers
            // can read which row was clicked.
            getPageCache().put("operationcolumnap", String.valueOf(index));
        }
    }

    @Override
    public void cellDoubleClick(CellClickEvent evt) {
    }

    /*
     * 拦截操作
     */
    @Override
    public void beforeItemClick(BeforeItemClickEvent e) {
        String itemKey = e.getItemKey();
        switch (itemKey) {
            case "deleterow2":
                // 商品明细删行
                // 修改当前手动提供的删行方式。
                this.setValue("autodeleterow", false);
                break;
            case "addrow2":
                // 商品明细新增行 如果已生成促销不能增加明细行
                if (getDateFieldValue("promotionupatetime") != null) {
                    e.setCancel(true);
                    this.showCancelmatchPromotionConfirm("");
                }
                break;
            case "plan_addrow":
                // 交货计划新增行
                if (!verifyParentEntity()) {
                    e.setCancel(true);
                }
                break;
            case "gendeliverplan":
                if (verifyParentEntity()) {
                    autoGendeliverplan();
                } else {
                    e.setCancel(true);
                }
                break;
            case "bar_submit":
                // New or auto-promotion orders are saved first. The direct-submit marker is set
                // before the save, so the submit that follows does not match promotions again.
                if (isNewCreate() || isAutoPromotion()) {
                    // 标记为直接提交，提交时不再重复匹配促销
                    getPageCache().put("isdirectsubmit", String.valueOf(Boolean.TRUE));
                    OperationResult operationResult = autoSave(true);
                    // If the save fails, the submit is stopped.
                    if (!operationResult.isSuccess()) {
                        e.setCancel(true);
                    }
                }
                break;
            case "plan_addrow_e":
                // 交货计划新增行（子件）
                if (!verifyParentEntity()) {
                    e.setCancel(true);
                } else {
                    // 选择一行商品明细行
                    int[] selectMaterialRows = ((EntryGrid) this.getControl("itementry")).getSelectRows();
                    // Only more than one selected row is blocked. No selection passes this check.
                    if (selectMaterialRows != null && selectMaterialRows.length > 1) {
                        this.getView().showTipNotification(
                                ResManager.loadKDString("请选择一行商品明细。", "SaleOrderEdit_26", "occ-ocbsoc-formplugin"));
                        e.setCancel(true);
                    }
                }
                break;
            case "plan_deleterow_e":
                // 交货计划删除行（子件）
                int[] subentrycopy = ((EntryGrid) this.getControl("plane_entry")).getSelectRows();
                // The cached copy is updated only when some delivery-plan rows are selected.
                if (subentrycopy != null && subentrycopy.length > 0) {
                    deleteSubEntryCopy(subentrycopy);// 删除拷贝的缓存
                }
                break;
            case "bar_promotion":
                // An id of 0 or less means the order has not been saved yet, so promotions cannot
                // run.
                long orderId = getModel().getDataEntity().getLong("id");
                if (orderId > 0) {
                    Date promotionUpateTime = getDateFieldValue("promotionupatetime");
                    if (promotionUpateTime == null) {
                        matchPromotionTask();
                    } else {
                        // 已执行过促销，确认是否重新执行
                        ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener("matchPromotion", this);
                        getView().showConfirm(ResManager.loadKDString("已执行了促销政策，再次执行促销将清空当前执行的促销政策并重新计算，"
                                + " 请确认是否继续？", "SaleOrderEdit_27", "occ-ocbsoc-formplugin"), MessageBoxOptions.YesNo, ConfirmTypes.Default,
                                confirmCallBacks);
                        e.setCancel(true);
                    }
                } else {
                    getView().showTipNotification(ResManager.loadKDString("当前单据未保存，无法执行促销，请先保存单据。", "SaleOrderEdit_28", "occ-ocbsoc-formplugin"));
                    e.setCancel(true);
                }
                break;
            case "bar_cancelpromotion":
                Date promotionUpateTime = getDateFieldValue("promotionupatetime");
                if (promotionUpateTime == null) {
                    getView().showTipNotification(
                            ResManager.loadKDString("订单未执行任何促销， 无法撤消促销。", "SaleOrderEdit_29", "occ-ocbsoc-formplugin"));
                    e.setCancel(true);
                } else {
                    cancelMatchPromotion();
                }
                break;
            case "additemsupplement":
                // 单头商品补充说明，如果促销时间不为空也不能执行
                if (getDateFieldValue("promotionupatetime") != null) {
                    e.setCancel(true);
                    this.showCancelmatchPromotionConfirm("");
                } else {
                    showItemSupplementForm();
                }
                break;
            case "rebateaccountuse":
                // 使用资金池抵扣
                if (isNewCreate()) {
                    getView().showTipNotification(ResManager.loadKDString("当前单据未保存，无法使用资金池抵扣，请先保存单据。", "SaleOrderEdit_65", "occ-ocbsoc-formplugin"));
                    e.setCancel(true);
                } else {
                    showRebateAccountUseForm();
                }
                break;
            case "bar_entryunclose":
            case "bar_entryclose":
                int[] selectRows = ((EntryGrid) this.getControl("itementry")).getSelectRows();
                if (!CommonUtils.isNull(selectRows)) {
                    List<Long> entryIdList = new ArrayList<>(selectRows.length);
                    for (int rowIndex : selectRows) {
                        DynamicObject entryDynObj = getModel().getEntryRowEntity("itementry", rowIndex);
                        entryIdList.add(entryDynObj.getLong("id"));
                    }
                    // A confirmation is shown only when the selected rows include combination
                    // items with sub rows. Otherwise, close or unclose goes ahead directly.
                    List<Long> subEntryIdList = SaleOrderBusinessHelper.getCombineSubEntryIdList(getModel().getDataEntity(true),    entryIdList);
                    if (!subEntryIdList.isEmpty()) {
                        if ("bar_entryunclose".equals(itemKey)) {
                            e.setCancel(true);
                            // 反关闭组合商品将同时反关闭所有的子件行，请确认！
                            ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener("entryunclose", this);
                            getView().showConfirm(ResManager.loadKDString("反关闭组合商品将同时反关闭所有的子件行，请确认！", "SaleOrderEdit_62", "occ-ocbsoc-formplugin"), "", MessageBoxOptions.YesNo, ConfirmTypes.Default, confirmCallBacks);
                        } else {
                            e.setCancel(true);
                            // 关闭组合商品将同时关闭所有的子件行，请确认！
                            ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener("entryclose", this);
                            getView().showConfirm(ResManager.loadKDString("关闭组合商品将同时关闭所有的子件行，请确认！", "SaleOrderEdit_63", "occ-ocbsoc-formplugin"), "", MessageBoxOptions.YesNo, ConfirmTypes.Default, confirmCallBacks);
                        }
                    }
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void beforeSetItemValue(BeforeSetItemValueEventArgs e) {
        super.beforeSetItemValue(e);
        if ("itemid".equals(e.getProperty().getName())) {
            ItemSaleControlVO saleControlVO = getItemSaleControlVO();
            // The typed value is matched against the item number, and also against the id when it
            // converts to a long. A failed conversion is only logged, and the number filter alone
            // is used.
            QFilter initFilter = new QFilter("number", "=", e.getValue());
            try {
                long id = Convert.toLong((Object) e.getValue());
                initFilter.or(new QFilter("id", "=", id));
            } catch (NumberFormatException ex) {
                log.info("beforeSetItemValue:" + ex);
            }
            e.getQFilters().addAll(F7Utils.getItemF7Filter(saleControlVO, 50, initFilter));
        }
    }

}
