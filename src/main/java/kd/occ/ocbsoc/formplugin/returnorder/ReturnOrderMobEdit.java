/*
 * Drives the mobile edit form of a return order. On open it either loads a stored order into the
 * page fields and takes an edit lock on it, or fills a new order with defaults derived from the
 * supplier account. Field changes then refetch prices and recalculate quantities, amounts,
 * receipt-offset usage and totals through B2BReturnAlgorithmForForm and ReturnOrderHandler. F7
 * lookups are narrowed to values that fit the current header, and an item picker adds rows. Submit
 * and presubmit copy page data back onto the stored entity, run the platform operations and walk
 * back up the parent views. The model, the inherited triggerChangeEvent flag and the returnOrder
 * field are the state these steps share.
 */
package kd.occ.ocbsoc.formplugin.returnorder;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.extplugin.PluginProxy;
import kd.bos.form.CloseCallBack;
import kd.bos.form.IFormView;
import kd.bos.form.MobileFormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.control.Control;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.occ.ocbase.business.b2b.B2BUserHelper;
import kd.occ.ocbase.business.billalgorithm.B2BReturnAlgorithmForForm;
import kd.occ.ocbase.business.helper.ReturnOrderHelper;
import kd.occ.ocbase.business.helper.UnitConvertHelper;
import kd.occ.ocbase.business.helper.saleorder.SaleOrderBusinessHelper;
import kd.occ.ocbase.business.mobextends.MobExtendHelper;
import kd.occ.ocbase.common.constants.BigDecimalConstants;
import kd.occ.ocbase.common.constants.PriceFetchParam;
import kd.occ.ocbase.common.constants.PriceFetchResult;
import kd.occ.ocbase.common.enums.DiscountTypeEnum;
import kd.occ.ocbase.common.enums.PayTypeEnum;
import kd.occ.ocbase.common.enums.channel.ChannelSupplyRelation;
import kd.occ.ocbase.common.enums.ocbsoc.CustomerOwner;
import kd.occ.ocbase.common.enums.ocbsoc.TradeType;
import kd.occ.ocbase.common.util.BigDecimalUtil;
import kd.occ.ocbase.common.util.CodeRuleUtil;
import kd.occ.ocbase.common.util.CommonUtils;
import kd.occ.ocbase.common.util.DateUtil;
import kd.occ.ocbase.common.util.DynamicObjectUtils;
import kd.occ.ocbase.common.util.F7Utils;
import kd.occ.ocbase.common.util.OperationResultUtil;
import kd.occ.ocbase.common.util.OrgUtil;
import kd.occ.ocbase.common.util.PriceServiceUtil;
import kd.occ.ocbase.common.util.QueryUtil;
import kd.occ.ocbase.common.util.SaleOrderUtil;
import kd.occ.ocbase.common.util.StringUtils;
import kd.occ.ocbase.common.util.SysParamsUtil;
import kd.occ.ocbase.formplugin.base.OcbaseFormMobBusinessPlugin;
import kd.occ.ocbsoc.business.handle.ReturnOrderHandler;
import kd.occ.ocdbd.common.util.StringUtil;
import kd.sdk.occ.ocbsoc.extpoint.IReturnOrderMoblie;
import kd.sdk.occ.ocbsoc.extpoint.ReturnOrderMobile;

import org.apache.log4j.Logger;

/**
 * @Description:  退货申请移动端修改
 */
public class ReturnOrderMobEdit extends OcbaseFormMobBusinessPlugin implements BeforeF7SelectListener {

    /**
     * Operate key matched in afterDoOperation; after a card row is deleted, receipt usage, line
     * amounts and totals are recomputed.
     */
    private static final String DELETE_ENTRY = "deleteentry";
    /**
     * Click key of the minus control; it lowers the current row's qty by one through the model, so
     * the qty change handler runs.
     */
    private static final String OP_REDUCE = "reduce";
    /**
     * Click key of the plus control; it raises the current row's qty by one through the model, so
     * the qty change handler runs.
     */
    private static final String OP_ADD = "add";
    /**
     * Entity id of a parent view; when this form is opened from it, the plus and minus clicks are
     * ignored.
     */
    private static final String OCDMA_SALEORDER_LIST = "ocdma_saleorder_list";
    /**
     * Serves both as the picker button key and as the close-callback action id, so closedCallBack
     * can tell the picker result apart from other callbacks.
     */
    private static final String ITEMSELECT_BTN = "itemselect_btn";
    /**
     * Items whose itemtypeid equals this value are excluded from the candidate list passed to the
     * item picker.
     */
    private static final long COMBINEITEMTYPEID = 870945697287898112L;
    /**
     * Clicking this control forwards a click to the unit field, which opens its F7 lookup.
     */
    private static final String VECTOR_UNIT = "vector_unit";
    /**
     * Row field that stores the item's order unit when the item changes.
     */
    private static final String ITEMUNIT = "itemunit";
    /**
     * Row field caching the tax-inclusive price per item unit; fetchTaxPrice writes it and
     * getItemUnitPrice reads it.
     */
    private static final String ITEMUNITPRICE = "itemunitprice";

    /**
     * Header fields copied by name from the stored order in initData; submit uses its own explicit
     * list in getPageDataToOrmData, so a header field added here loads but is only saved if it is
     * added there too.
     */
    private static final String[] PAGEHEADFIELD = new String[]{"returnchannel", "salechannel", "saleorg", "supplierid",
            "supplyrelation", "billno", "billtype", "biztype", "returnreason", "remark", "settlecurrencyid",
            "pricechannelid", "tradetype", "settleorgid", "balancechannelid", "paytype", "istax", "sumamount",
            "sumtax", "sumtaxamount", "sumlocaltaxamount", "sumlocaltax", "sumlocalamount",
            "rebateaccounttype"};

    // 单据体
    private static final String[] ENTRYFIELD = new String[]{"itemid", "materialid", "qty", "unit", "baseunit",
            "baseqty", "taxprice", "price", "taxrate", "taxrateid", "actualprice", "unitdiscount", "promotiondiscount",
            "recdiscount", "discountamount", "taxamount", "tax", "amount", "localtax", "localamount", "localtaxamount",
            "actualtaxprice", "assistqty", "assistunitid", "discount", "discounttype", "operationmodeid", "saleattrid",
            "stocktype", "unitpromotiondiscount"};

    // 核销明细
    private static final String[] RECENTRYFIELD = new String[]{"accounttypeid", "receiptoffsetid", "availablebalance",
            "usedamount", "recremark", "isreturn", "isshareoffset"};

    /**
     * Because this constant is null, getReturnAlgo builds a new algorithm bound to the current
     * view on every call.
     */
    private static final B2BReturnAlgorithmForForm returnAlgo = null;

    /**
     * Every calByQty, calQtysByQty, calByChange and calByPriceAndTax call in this class goes
     * through a freshly created instance.
     */
    private B2BReturnAlgorithmForForm getReturnAlgo() {
        return returnAlgo == null ? new B2BReturnAlgorithmForForm(this.getView()) : returnAlgo;
    }

    /**
     * Extension proxy whose callAfter hooks run after edit data is loaded, after new data is
     * created and before submit or presubmit; ReturnOrderMobile is the default implementation
     * passed in.
     */
    PluginProxy<IReturnOrderMoblie> pluginProxy = PluginProxy.create(new ReturnOrderMobile(),
            IReturnOrderMoblie.class, "occ.ocbsoc.ocbsoc_returnmobedit.ext", null);

    /**
     * Used only to log the request user agent after items are picked.
     */
    private static final Logger logger = Logger.getLogger(ReturnOrderMobEdit.class);

    /**
     * Order matters: super registers the base listeners first, then the four controls whose clicks
     * reach click() and the five fields whose lookups reach beforeF7Select.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);

        this.addClickListeners(OP_ADD, OP_REDUCE, ITEMSELECT_BTN, VECTOR_UNIT);
        this.addF7Listener(this, new String[]{"billtype", "biztype", "itemid", "consigneeaddress", "unit"});
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // A returnorderid custom parameter means an existing order is opened for editing; without
        // it a new order is built.
        Object returnId = this.getView().getFormShowParameter().getCustomParam("returnorderid");
        if (StringUtils.isNotNull(returnId)) {
            // initData must run before billno and id are read below, because it is what puts them
            // into the model.
            initData(Long.parseLong(returnId.toString()));
            // 加互斥锁
            String billNo = (String) this.getModel().getValue("billno");
            long billId = (Long) this.getModel().getValue("id");
            // The lock is keyed by entity, bill number and id; if it cannot be taken the form
            // navigates away and returns early, so the bill-type lock and the submit-button setup
            // below are skipped.
            if (!super.createDataMutex("ocbsoc_returnorder", billNo, billId + "", true)) {
                toListView(this.getView());
                return;
            }
        } else {
            // Supplier comes from the supplierid custom parameter if given, otherwise from the
            // logged-in supply relation; initNewData treats zero as no supplier.
            long supplierId = 0L;
            String supplierIdStr = (String) this.getView().getFormShowParameter().getCustomParam("supplierid");
            if (StringUtils.isNotEmpty(supplierIdStr)) {
                supplierId = Long.parseLong(supplierIdStr);
            } else {
                supplierId = B2BUserHelper.getLoginSupplyRelationId();
            }
            initNewData(supplierId);
        }

        // 退货枢纽的退货控制类型为B时，单据类型不可编辑
        DynamicObject returnChannel = (DynamicObject) this.getModel().getValue("returnchannel");
        if (returnChannel != null && "B".equals(returnChannel.getString("returncontroltype"))) {
            this.getView().setEnable(false, "billtype");
        }

        // 根据系统参数控制提交/预提交按钮的显示
        boolean enablePresubmit = SysParamsUtil.isEnablePreSubmit("ocbsoc_returnorder");
        // Exactly one of the two buttons is visible: submit when presubmit is off, presubmit when
        // it is on.
        this.getView().setVisible(!enablePresubmit, "btnsubmit");
        this.getView().setVisible(enablePresubmit, "btnpresubmit");
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        // super runs first so base handling of the operation is done before the row and navigation
        // work below.
        super.afterDoOperation(e);

        String key = e.getOperateKey();
        switch (key) {
            // Recalculation order: receipt-offset usage first, then line amounts from qty, then
            // totals, so the totals read the updated line values; the empty selection with focus
            // -1 clears the selected card row after the deletion.
            case DELETE_ENTRY: {
                this.calRecEntryUsedAmount();
                this.getReturnAlgo().calByQty();
                this.countAmount();
                // 让行失焦
                CardEntry cardEntry = (CardEntry) this.getView().getControl("itementry");
                cardEntry.selectRows(new int[0], -1);
                break;
            }
            // submit and preSubmit throw KDBizException when the operation fails, so navigation
            // back to the list only happens after success.
            case "submit":
                this.submit();
                this.toListView(this.getView());
                break;
            case "presubmit":
                this.preSubmit();
                this.toListView(this.getView());
                break;
            default:
                break;
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        // The property name selects the handler; the row index and the first change set's old
        // value are read once and shared by the cases below.
        String key = e.getProperty().getName();
        // Handlers that set values with change events suppressed rely on this guard; the flag is
        // reset to true as the suppressed change is skipped, so later changes run normally.
        if (!triggerChangeEvent) {
            triggerChangeEvent = true;
            return;
        }
        int index = getRowIndex(e);
        // Only the usedamount case uses the old value, to restore it when a negative amount is
        // rejected.
        Object oldValue = e.getChangeSet()[0].getOldValue();
        switch (key) {
            case "itemid": {
                // A cleared item leaves the row's unit, base unit and material as they were; a set
                // item fills them, and the unit and materialid writes can in turn reach the unit
                // and materialid cases below.
                DynamicObject item = (DynamicObject) e.getChangeSet()[0].getNewValue();
                if (item != null) {
                    this.getModel().setValue("thumbnail", item.getString("thumbnail"), index);
                    this.getModel().setValue("unit", item.getLong("orderunit_id"), index);
                    this.getModel().setValue(ITEMUNIT, item.getLong("orderunit_id"), index);
                    this.getModel().setValue("baseunit", item.getLong("baseunit_id"), index);
                    this.getModel().setValue("materialid", item.getLong("material_id"), index);
                }
                break;
            }
            // Steps run in this order so the amounts and totals are computed from the freshly
            // fetched price and the new quantity.
            case "qty": {
                // 1、取商品在当前单位下的含税单价
                this.fetchTaxPrice(index);
                // 2、重新计算收款抵扣使用金额
                this.calRecEntryUsedAmount();
                // 3、根据明细中录入的商品数量计算基本数量、辅助单位数量
                this.getReturnAlgo().calQtysByQty(index);
                // 4、根据明细中录入的数量重新计算金额、税额等字段
                this.getReturnAlgo().calByChange("qty", index);
                // 5、根据退货申请单分录计算合计字段的值
                this.countAmount();
                break;
            }
            // A manual tax price edit only refreshes the totals here; line amounts are not
            // recalculated in this case.
            case "taxprice": {
                this.countAmount();
                break;
            }
            case "billtype": {
                billTypeChange();
                break;
            }
            // A unit change re-prices the row; fetchTaxPrice also converts from the item unit
            // price when no price is found for the new unit.
            case "unit": {
                this.fetchTaxPrice(index);
                break;
            }
            // A cleared tax rate object gives a tax rate of zero rather than leaving the old rate
            // on the row.
            case "taxrateid": {
                DynamicObject taxrateDynObj = this.getEntryF7Value("itementry", "taxrateid", index);
                BigDecimal taxrate = BigDecimal.ZERO;
                if (taxrateDynObj != null) {
                    taxrate = taxrateDynObj.getBigDecimal("taxrate");
                }
                this.setValue("taxrate", taxrate, index);
                break;
            }
            // When the material has no tax rate (id zero or less) taxrateid is set to null, and
            // the taxrateid case then writes a tax rate of zero.
            case "materialid": {
                // 根据物料带出税率
                DynamicObject materialDynObj = this.getEntryF7Value("itementry", "materialid", index);
                Object taxrateId = null;
                if (materialDynObj != null && materialDynObj.getLong("taxrate_id") > 0) {
                    taxrateId = materialDynObj.getLong("taxrate_id");
                }
                this.setValue("taxrateid", taxrateId, index);
                break;
            }
            // The usage change is validated and propagated first, then totals are refreshed from
            // the result.
            case "usedamount": {
                this.usedAmountChange(oldValue, index);
                this.countAmount();
                break;
            }
            default:
                break;
        }
    }

    /**
     * <p>
     * 根据平摊折扣引入计算收款贷款使用金额<br>
     * </p>
     */
    private void calRecEntryUsedAmount() {
        // Two paths: with no receipt-discount rows, and only when the balance model or rebate
        // amount is in use, share-offset rows are zeroed and per-account usage is recalculated;
        // with discount rows, usage is derived from those rows. If neither applies nothing
        // changes.
        DynamicObject returnOrder = this.getModel().getDataEntity(true);
        DynamicObjectCollection recDiscountEntry = returnOrder.getDynamicObjectCollection("recdiscountentry");
        if (CollectionUtils.isEmpty(recDiscountEntry)) {
            if (ReturnOrderHandler.isEnableBalModelOrUseRebateAmount()) {
                for (DynamicObject recEntry : returnOrder.getDynamicObjectCollection("recentryentity")) {
                    // seq is 1-based, so seq - 1 is the row index; only share-offset rows that
                    // currently hold a nonzero amount are rewritten, which avoids needless change
                    // events on rows already at zero.
                    if (ReturnOrderHandler.isShareOffset(recEntry) && (BigDecimal.ZERO.compareTo(BigDecimalUtil.getNullToZero(recEntry, "usedamount")) != 0)) {
                        this.setValue("usedamount", BigDecimal.ZERO, recEntry.getInt("seq") - 1);
                    }
                }
                // The data entity is fetched again because the setValue calls above have changed
                // the rows since returnOrder was read.
                ReturnOrderHandler.calMoneyAccountRecEntryUsedAmount(this.getModel().getDataEntity(true));
                this.updateView("recentryentity");
            }
        } else {
            // Result goes to the recentryentity rows, and updateView then pushes them to the
            // client and reapplies row locking.
            ReturnOrderHelper.calRecEntryUsedAmountByRecDiscountEntry(this.getModel().getDataEntity(true));
            this.updateView("recentryentity");
        }
    }

    private void usedAmountChange(Object oldValue, int rowIndex) {
        // Negative amounts are rejected only for rows matched by isAdjustType2ReceiptOffset; for
        // example, old value 50 and input -10 restores 50, shows the tip and skips every
        // recalculation below.
        DynamicObject recEntry = this.getModel().getEntryRowEntity("recentryentity", rowIndex);
        if (ReturnOrderHandler.isAdjustType2ReceiptOffset(recEntry)) {
            BigDecimal usedAmount = BigDecimalUtil.getNullToZero(recEntry, "usedamount");
            if (BigDecimal.ZERO.compareTo(usedAmount) > 0) {
                this.setValue("usedamount", oldValue, rowIndex, false);
                this.getView().showTipNotification(ResManager.loadKDString("非手工调整的收款抵扣类型不允许输入负数。", "ReturnOrderMobEdit_0", "occ-ocbsoc-formplugin", new Object[0]));
                return;
            }
        }
        // For a share-offset row the new usage is spread back onto the item rows' discounts, so
        // the item entry and all six sum fields are refreshed.
        if (ReturnOrderHandler.isShareOffset(recEntry)) {
            ReturnOrderHandler.calRecDiscountByRecEntryEntity(this.getModel().getDataEntity(true));
            this.updateView("itementry");
        }
        // In balance or rebate mode the per-account usage is recomputed after any share-offset
        // redistribution above.
        if (ReturnOrderHandler.isEnableBalModelOrUseRebateAmount()) {
            ReturnOrderHandler.calMoneyAccountRecEntryUsedAmount(this.getModel().getDataEntity(true));
            this.updateView("recentryentity");
        }
    }

    private void updateView(String key) {
        // An empty key or any key other than the two handled is ignored.
        if (StringUtils.isNotEmpty(key)) {
            switch (key) {
                case "itementry":
                    // The six sum fields sit outside the entry, so they are refreshed separately
                    // alongside it.
                    this.getView().updateView("itementry");
                    this.getView().updateView("sumtaxamount");
                    this.getView().updateView("sumamount");
                    this.getView().updateView("sumtax");
                    this.getView().updateView("sumlocaltaxamount");
                    this.getView().updateView("sumlocalamount");
                    this.getView().updateView("sumlocaltax");
                    break;
                case "recentryentity":
                    // Row enablement is reapplied after the refresh so the locked state matches
                    // the current rows.
                    this.getView().updateView(key);
                    setRecEntryEnable();
                    break;
                default:
                    break;
            }
        }
    }

    private void setRecEntryEnable() {
        // Both parameters are read on each call, so the locking follows the current system
        // settings.
        boolean isUseRebateAmount = SysParamsUtil.isUseRebateAmount();
        boolean isEnableBalModel = SysParamsUtil.isEnableBalModel();
        DynamicObjectCollection recEntryColl = this.getModel().getEntryEntity("recentryentity");
        // This method only disables cells; it never re-enables a row that was locked before.
        if (!isUseRebateAmount && !isEnableBalModel) {
            // 未使用返利额度且未启用资金模式时，收款抵扣行均不可编辑
            int size = recEntryColl.size();
            for (int i = 0; i < size; i++) {
                this.getView().setEnable(Boolean.FALSE, i, "receiptoffsetid", "usedamount");
            }
        } else {
            // 付款类型的收款抵扣行不可编辑
            int size = recEntryColl.size();
            for (int i = 0; i < size; i++) {
                // A row counts as a payment row when its receipt offset's type is "2"; a row
                // without a receipt offset is not locked here.
                boolean isPayment = "2".equals(DynamicObjectUtils.getString(
                        this.getEntryF7Value("recentryentity", "receiptoffsetid", i), "type"));
                if (isPayment) {
                    this.getView().setEnable(Boolean.FALSE, i, "receiptoffsetid", "usedamount");
                }
            }
        }
    }


    private void clearPaymentRecEntry() {
        // Only rows whose receipt offset primary key equals the fixed id are cleared; the flag is
        // set back to true at the end so the next change event is handled.
        DynamicObjectCollection recEntryColl = this.getModel().getEntryEntity("recentryentity");
        for (DynamicObject recEntryDynObj : recEntryColl) {
            if (DynamicObjectUtils.getPkValue(recEntryDynObj, "receiptoffsetid") == 1026781817216422912L) {
                this.setValue("usedamount", null, recEntryDynObj.getInt("seq") - 1, false);
            }
        }
        triggerChangeEvent = true;
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent e) {
        // Each case narrows the lookup with a filter or cancels it; fields not listed open
        // unfiltered.
        String key = e.getProperty().getName();
        switch (key) {
            case "billtype": {
                // Starts from the bill types registered for the return-order form that pass the
                // common status filter, then drops those that conflict with the supply relation.
                QFilter filter = F7Utils.getCommonStatusFilter();
                filter.and("billformid", "=", "ocbsoc_returnorder");
                List<Object> returnBillTypeIdList = QueryServiceHelper.queryPrimaryKeys("bos_billtype", filter.toArray(), "", -1);
                String supplyRelation = (String) this.getModel().getValue("supplyrelation");
                Iterator<Object> returnBillTypeIdIterator = returnBillTypeIdList.iterator();
                while (returnBillTypeIdIterator.hasNext()) {
                    Object returnBillTypeId = returnBillTypeIdIterator.next();
                    // Relation "B" drops bill types whose customer owner is the enterprise,
                    // relation "A" keeps only those; any other relation keeps all. For example
                    // with "A", an enterprise type X and a non-enterprise type Y leave only X.
                    if (("B".equals(supplyRelation) && ReturnOrderHandler.isCustomerOwnerEnterprise((long) returnBillTypeId))
                            || ("A".equals(supplyRelation) && !ReturnOrderHandler.isCustomerOwnerEnterprise((long) returnBillTypeId))) {
                        returnBillTypeIdIterator.remove();
                    }
                }
                if (CollectionUtils.isEmpty(returnBillTypeIdList)) {
                    // An always-false filter makes the lookup show nothing instead of every bill
                    // type when no type is left.
                    F7Utils.addF7Filter(e, F7Utils.getEveFalseFilter());
                    break;
                }
                F7Utils.addF7Filter(e, new QFilter("id", "in", returnBillTypeIdList));
                break;
            }
            case "biztype": {
                // Business types depend on the chosen bill type; without one the lookup shows
                // nothing.
                Object billTypeId = this.getF7PKValue("billtype");
                if (billTypeId != null) {
                    F7Utils.addF7Filter(e, ReturnOrderHandler.getBizTypeQfilter((long) billTypeId));
                    break;
                }
                F7Utils.addF7Filter(e, F7Utils.getEveFalseFilter());
                break;
            }
            case "consigneeaddress": {
                DynamicObject receiveChannel = this.getModel().getDataEntity().getDynamicObject("returnchannel");
                // Addresses are tied to the return channel, so without one the lookup is cancelled
                // and a tip is shown.
                if (receiveChannel == null) {
                    this.getView().showTipNotification(ResManager.loadKDString("请先设置渠道地址。", "ReturnOrderMobEdit_1", "occ-ocbsoc-formplugin", new Object[0]));
                    e.setCancel(true);
                    break;
                }
                // Only addresses of the current return channel with status C are offered.
                QFilter addressFilter = new QFilter("orderchannel", "=", receiveChannel.getLong("id"));
                addressFilter.and("status", "=", "C");
                F7Utils.addF7Filter(e, addressFilter);
                break;
            }
            case "unit": {
                // Units are limited to the assist-unit list returned for the row's material and
                // base unit.
                long materialId = (long) this.getModel().getValue("materialid_id", e.getRow());
                long baseUnitId = (long) this.getModel().getValue("baseunit_id", e.getRow());
                List<Long> fixconunitlist = QueryUtil.getAssistMUListResult(materialId, baseUnitId, "1");
                QFilter fixconFilter = new QFilter("id", "in", fixconunitlist);
                F7Utils.addF7Filter(e, fixconFilter);
                break;
            }
            default:
                break;
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);

        // Keys come from the controls registered in registerListener.
        Control control = (Control) evt.getSource();
        String key = control.getKey();
        switch (key) {
            case ITEMSELECT_BTN:
                // Opens the picker as a floating form; its result comes back through
                // closedCallBack under the same action id.
                MobileFormShowParameter showParameter = new MobileFormShowParameter();
                showParameter.setFormId("ocdbd_itemmobf7");
                showParameter.getOpenStyle().setShowType(ShowType.Floating);
                //获取商品
                List<Long> list = new ArrayList<>();
                DynamicObjectCollection entryentity = this.getModel().getEntryEntity("itementry");
                // Ids of items already on the order are passed as selected so the picker can mark
                // them.
                list = entryentity.stream().map(r -> r.getLong("itemid_id")).collect(Collectors.toList());
                HashMap<String, Object> hashMap = new HashMap<>();
                hashMap.put("selected", list);
                //获取市场化商品
                List<Object> marketItemIds = this.getMarketItemIds();
                hashMap.put("ids", marketItemIds);
                showParameter.setCustomParams(hashMap);
                CloseCallBack closeCallBack = new CloseCallBack(this, ITEMSELECT_BTN);

                showParameter.setCloseCallBack(closeCallBack);
                this.getView().showForm(showParameter);
                break;
            case OP_ADD:
                // Uses the currently selected card row; the delete handler clears this selection.
                int index = this.getModel().getEntryCurrentRowIndex("itementry");
                if (getView().getParentView() != null) {
                    if (OCDMA_SALEORDER_LIST.equals(getView().getParentView().getEntityId())) {
                        return;
                    }
                }
                this.add(index);
                break;
            case OP_REDUCE:
                index = this.getModel().getEntryCurrentRowIndex("itementry");
                if (getView().getParentView() != null) {
                    if (OCDMA_SALEORDER_LIST.equals(getView().getParentView().getEntityId())) {
                        return;
                    }
                }
                this.reduce(index);
                break;
            case VECTOR_UNIT:
                // Forwards the click to the unit field so its F7 lookup opens.
                BasedataEdit unit = (BasedataEdit) this.getView().getControl("unit");
                unit.click();
                break;
            default:
                break;
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        super.closedCallBack(evt);
        String key = evt.getActionId();
        // Only the item picker's callback is handled; other action ids pass through.
        switch (key) {
            case ITEMSELECT_BTN:
                Object[] selectIds = (Object[]) evt.getReturnData();
                // A null or empty result (the picker closed with nothing chosen) adds no rows.
                if (selectIds != null && selectIds.length != 0) {
                    this.getModel().getDataEntity(true);
                    // All rows are created in one batch, and rows[i] holds the index of the row
                    // made for the i-th id; with three ids, three rows get one id each.
                    int[] rows = this.getModel().batchCreateNewEntryRow("itementry", selectIds.length);
                    int i = 0;
                    for (Object itemId : selectIds) {
                        this.setValue("itemid", itemId, rows[i]);
                        // Setting itemid fills units and material, and setting qty to one then
                        // prices the row and refreshes totals through propertyChanged.
                        this.setValue("qty", BigDecimal.ONE, rows[i]);
                        i++;
                    }
                    logger.info("退货申请选择商品后：" + RequestContext.get().getUserAgent());
                }
                break;
            default:
                break;
        }
    }

    private void toListView(IFormView view) {
        // Walks up the parent chain only while the view's entity id starts with "oc"; a null view
        // or any other id ends the walk.
        if (view != null && view.getEntityId() != null && view.getEntityId().startsWith("oc")) {
            switch (view.getEntityId()) {
                case "ocbsoc_returnmoblist":
                    // The list form is closed and the walk continues with its parent;
                    // sendFormAction delivers the invoked operation to that view.
                    view.invokeOperation("close");
                    getView().sendFormAction(view);
                    this.toListView(view.getParentView());
                    return;
                case "ocbsoc_return_index":
                    // The index form runs retapply and the walk stops there.
                    view.invokeOperation("retapply");
                    getView().sendFormAction(view);
                    return;
                case "ocsaa_channel":
                    // From the channel form a new index form is opened, carrying the supplierid
                    // parameter when present, and the value is also kept in the page cache.
                    Map<String, Object> customParam = new HashMap<>(2);
                    String supplierIdStr = (String) this.getView().getFormShowParameter().getCustomParam("supplierid");
                    this.getView().getPageCache().put("supplierid", supplierIdStr);
                    if (StringUtils.isNotEmpty(supplierIdStr)) {
                        customParam.put("supplierid", supplierIdStr);
                    }
                    this.showMobileForm("ocbsoc_return_index", customParam);
                    return;
                default:
                    // Any other "oc" form is closed and the walk goes on to its parent.
                    view.invokeOperation("close");
                    getView().sendFormAction(view);
                    this.toListView(view.getParentView());
                    return;
            }
        }
    }

    /**
     * 详情赋值
     */
    private void initData(long id) {
        // The id is set first so afterCreateNewData can read it for the lock and afterBindData can
        // look up source bills.
        this.getModel().setValue("id", id);
        DynamicObject returnOrder = BusinessDataServiceHelper.loadSingle(id, "ocbsoc_returnorder");
        this.setData(returnOrder, this.getModel().getDataEntity(), PAGEHEADFIELD);
        MobExtendHelper.loadMobExtend(this.getModel(), this.getView().getEntityId(), returnOrder, "ocbsoc_returnorder");

        DynamicObjectCollection itemEntryPageData = this.getModel().getEntryEntity("itementry");
        DynamicObjectCollection itemEntry = returnOrder.getDynamicObjectCollection("itementry");
        if (itemEntry != null && !itemEntry.isEmpty()) {
            for (DynamicObject item : itemEntry) {
                // Each stored row becomes a new page row that records its stored id in entryid;
                // getPageDataToOrmData uses that id to match the row back on submit.
                DynamicObject itemPageData = itemEntryPageData.addNew();
                itemPageData.set("entryid", item.getLong("id"));
                this.setData(item, itemPageData, ENTRYFIELD);
                MobExtendHelper.setOrmExtToMobExt(itemPageData, item, this.getView().getEntityId(), "ocbsoc_returnorder");
            }
        }

        DynamicObjectCollection recEntryPageData = this.getModel().getEntryEntity("recentryentity");
        DynamicObjectCollection recEntry = returnOrder.getDynamicObjectCollection("recentryentity");
        if (recEntry != null && !recEntry.isEmpty()) {
            for (DynamicObject rec : recEntry) {
                // Receipt rows keep their stored id in rec_entryid for the same matching on
                // submit.
                DynamicObject recPageData = recEntryPageData.addNew();
                recPageData.set("rec_entryid", rec.getLong("id"));
                this.setData(rec, recPageData, RECENTRYFIELD);
                MobExtendHelper.setOrmExtToMobExt(recPageData, rec, this.getView().getEntityId(), "ocbsoc_returnorder");
            }
        }
        // 计算合计字段的值
        this.countAmount();
        // The extension hook runs last, after the totals, so it sees the fully loaded page data.
        pluginProxy.callAfter(plugin -> {
            plugin.afterLoadEditData(this.getModel(), returnOrder);
            return null;
        });
    }

    private void setData(DynamicObject sourceDynamicObject, DynamicObject destDynamicObject, String[] fields) {
        // A null or empty field list is a no-op; otherwise each named property is copied by the
        // same name from source to destination.
        if (fields == null || fields.length == 0) {
            return;
        }
        for (String field : fields) {
            destDynamicObject.set(field, sourceDynamicObject.get(field));
        }
    }

    private void initNewData(long supplierId) {
        // 初始化单据编号
        String billNo = CodeRuleUtil.readCodeRule("ocbsoc_returnorder");
        // 单据编号
        this.getModel().setValue("billno", billNo);

        // 无供货账号时，销售组织、销售渠道、退货枢纽均为0
        long saleOrgId = 0L, saleChannelId = 0L, returnChannelId = 0L;
        // 有关联渠道信息
        if (supplierId != 0) {
            // 供货账号
            this.getModel().setValue("supplierid", supplierId);
            // 根据“供货账号”字段带出：销售组织、销售渠道、默认退货枢纽
            DynamicObject supplier = (DynamicObject) this.getModel().getValue("supplierid");
            // The supplier account supplies the sale org, sale channel and default return channel.
            if (supplier != null) {
                saleOrgId = supplier.getLong("saleorg_id");
                saleChannelId = supplier.getLong("salechannel_id");
                returnChannelId = supplier.getLong("orderchannel_id");
            }
        }
        // 供货账号
        this.getModel().setValue("supplierid", supplierId);
        // 供货关系
        this.getModel().setValue("supplyrelation",
                saleChannelId != 0L ? ChannelSupplyRelation.SUPPLY_CHANNEL.getValue() : ChannelSupplyRelation.SUPPLY_ORG.getValue());

        // 退款账户来源:有销售渠道值表示渠道账户否则表示总部在线账户
        this.getModel().setValue("rebateaccounttype", saleChannelId != 0L ? "B" : "A");

        // 销售组织
        this.getModel().setValue("saleorg", saleOrgId);
        // 销售渠道
        this.getModel().setValue("salechannel", saleChannelId);
        // 退货枢纽
        this.getModel().setValue("returnchannel", returnChannelId);

        // 根据退货枢纽带出：价格枢纽、结算枢纽、默认结算币种
        this.setReturnChannelChange();

        // 根据退货枢纽计算付款类型
        this.setPayType();

        // 单据类型
        this.setBillType();
        // 结算组织
        this.setSettleOrg(saleOrgId);

        //默认收款抵扣、预存款/返利账户行
        DynamicObject[] receiptoffsetArray = ReturnOrderHelper.queryReceiptOffSetForReuturnOrder();
        // One default receipt-offset row is added per record returned, copying its id, its money
        // account into accounttypeid and its share-offset flag.
        if ((receiptoffsetArray != null) && (receiptoffsetArray.length > 0)) {
            DynamicObjectCollection recEntries = this.getModel().getEntryEntity("recentryentity");
            for (DynamicObject receiptoffset : receiptoffsetArray) {
                DynamicObject recEntry = recEntries.addNew();
                DynamicObjectUtils.setDynamicObjectLPkValue(recEntry, "receiptoffsetid", (Long) receiptoffset.getPkValue());
                DynamicObjectUtils.copyDynamicObjectLPkValue(receiptoffset, "moneyaccountid", recEntry, "accounttypeid");
                recEntry.set("isshareoffset", receiptoffset.get("isshareoffset"));
            }
            // loadRefence fills the referenced objects of the new rows from the ids set above, so
            // later reads such as the receipt offset's type see full data.
            BusinessDataServiceHelper.loadRefence(recEntries.toArray(), recEntries.get(0).getDataEntityType());
        }
        // The extension hook runs after every default is in place.
        pluginProxy.callAfter(plugin -> {
            plugin.afterCreateNewData(this.getModel());
            return null;
        });
    }

    @Override
    public void afterBindData(EventObject e) {
        // When receipt rows exist, available balances are refreshed for all of them; the
        // "returnchannel" key selects the all-rows path.
        DynamicObjectCollection recEntityColl = this.getModel().getEntryEntity("recentryentity");
        if (!CommonUtils.isNull(recEntityColl)) {
            this.getRebateAccountAmountInfo("returnchannel", 0);
            this.getView().updateView("recentryentity");
        }
        // Row locking is applied after the balances are in the model.
        setRecEntryEnable();

        // 存在源单时，基本信息不可编辑
        long id = (long) this.getModel().getValue("id");
        // Only a saved order (id above zero) can have source bills; if any are found the
        // basic-info panel is locked.
        if (id > 0) {
            Map<String, HashSet<Long>> sourceBills = BFTrackerServiceHelper.findSourceBills("ocbsoc_returnorder", new Long[]{id});
            if (sourceBills != null && sourceBills.size() > 0) {
                this.getView().setEnable(Boolean.FALSE, "flexpanelap5");
            }
        }
        // super runs last so base binding sees the values and locks set above.
        super.afterBindData(e);
    }

    private void getRebateAccountAmountInfo(String key, int rowIndex) {
        // 按返利账户取可用余额
        switch (key) {
            case "salechannel":
            case "accounttypeid":
            case "settlecurrencyid":
            case "settleorgid":
            case "returnchannel":
            case "balancechannelid":
                // Rebate-amount mode queries balances row by row; the balance model uses one
                // service call; with neither mode on, nothing is refreshed.
                if (ReturnOrderHandler.isUseRebateAmount()) {
                    // An account-type change refreshes only the given row; other keys reset
                    // rowIndex to zero and refresh every row in order.
                    if ("accounttypeid".equals(key)) {
                        DynamicObject accountTypeDynObj = this.getEntryF7Value("recentryentity", "accounttypeid", rowIndex);
                        this.setAvailableBalance(accountTypeDynObj, rowIndex);
                    } else {
                        // 逐行按账户类型取可用余额
                        DynamicObjectCollection recEntryColl = this.getModel().getEntryEntity("recentryentity");
                        rowIndex = 0;
                        for (DynamicObject recEntryDynObj : recEntryColl) {
                            DynamicObject accountTypeDynObj = recEntryDynObj.getDynamicObject("accounttypeid");
                            this.setAvailableBalance(accountTypeDynObj, rowIndex);
                            rowIndex++;
                        }
                    }
                } else if (ReturnOrderHandler.isEnableBalModel()) {
                    //自定义资金模式,取可用余额
                    this.setAvailableBalanceByDefined();
                }
                break;
            default:
                break;
        }
    }

    private void setAvailableBalanceByDefined() {
        DynamicObject orderDynObj = this.getModel().getDataEntity(true);
        // The whole order entity is sent to the rebate account service with 0L as the second
        // argument.
        DynamicObject[] balanceDynObjs = (DynamicObject[]) DispatchServiceHelper.invokeBizService("occ", "occba", "Occba_RebateAccountPoolService", "getRebateAccounts", new Object[]{orderDynObj, 0L});
        //设置单据体可用余额
        DynamicObjectCollection recEntryColl = this.getModel().getEntryEntity("recentryentity");
        int rowIndex = 0;
        // Each row takes the last returned balance whose account type matches its own, or zero if
        // none matches; for example balances only for type B give a type-A row 0 and a type-B row
        // B's balance.
        for (DynamicObject recEntryDynObj : recEntryColl) {
            BigDecimal availableBalanceAmount = BigDecimal.ZERO;
            if (balanceDynObjs != null && balanceDynObjs.length > 0) {
                for (DynamicObject balanceDynObj : balanceDynObjs) {
                    long accountTypeId = DynamicObjectUtils.getPkValue(recEntryDynObj, "accounttypeid");
                    if (accountTypeId == DynamicObjectUtils.getPkValue(balanceDynObj, "accounttype")) {
                        availableBalanceAmount = balanceDynObj.getBigDecimal("availablebalance");
                    }
                }
            }
            this.setValue("availablebalance", availableBalanceAmount, rowIndex);
            rowIndex++;
        }
    }

    /**
     * <p>
     * 计算付款类型<br>
     * 供货账号只能现款时为现款，否则取退货枢纽的付款类型，默认为赊销<br>
     * </p>
     */
    private void setPayType() {
        // Without a supplier account the default charge-sales flag is kept even if the return
        // channel has a pay type.
        DynamicObject channelAuthorize = (DynamicObject) this.getModel().getValue("supplierid");
        DynamicObject returnChannel = (DynamicObject) this.getModel().getValue("returnchannel");
        String payType = PayTypeEnum.CHARGE_SALES.getFlagStr();
        if (channelAuthorize != null) {
            if (channelAuthorize.getBoolean("onlycash")) {
                payType = PayTypeEnum.ONLY_CASH.getFlagStr();
            } else if (returnChannel != null && StringUtils.isNotEmpty(returnChannel.getString("paytype"))) {
                payType = returnChannel.getString("paytype");
            }
        }
        this.getModel().setValue("paytype", payType);
    }

    private void setAvailableBalance(DynamicObject receiptOffsetDynObj, int rowIndex) {
        // The balance is looked up with the row's account plus settle org, balance channel
        // customer, balance channel, sale channel and settle currency from the header, so those
        // header fields should be set before it runs.
        long accountId = DynamicObjectUtils.getPkValue(receiptOffsetDynObj);
        long settleOrgId = DynamicObjectUtils.getPkValue(this.getF7Value("settleorgid"));
        long customerId = DynamicObjectUtils.getPkValue(this.getF7Value("balancechannelid"), "customer");
        long channelId = DynamicObjectUtils.getPkValue(this.getF7Value("balancechannelid"));
        long settleCurrencyId = DynamicObjectUtils.getPkValue(this.getF7Value("settlecurrencyid"));
        long saleChannelId = DynamicObjectUtils.getPkValue(this.getF7Value("salechannel"));
        //使用额度金额核销额度逻辑--获取对应的可用余额
        BigDecimal availableBalanceAmount = SaleOrderBusinessHelper.getAvailableBalanceAmount(settleOrgId, customerId,
                channelId, saleChannelId, settleCurrencyId, accountId);
        this.setValue("availablebalance", availableBalanceAmount, rowIndex);
    }

    /**
     * <p>
     * 根据退货枢纽带出：价格枢纽、结算枢纽、默认结算币种<br>
     * </p>
     */
    private void setReturnChannelChange() {
        // A null return channel leaves the price channel, balance channel and settle currency as
        // they were.
        DynamicObject returnChannel = (DynamicObject) this.getModel().getValue("returnchannel");
        if (returnChannel != null) {
            // 价格枢纽
            this.getModel().setValue("pricechannelid", returnChannel.getLong("pricechannel_id"));
            // 结算枢纽
            this.getModel().setValue("balancechannelid", returnChannel.getLong("balancechannel_id"));
            // 默认结算币种
            this.getModel().setValue("settlecurrencyid", returnChannel.getLong("currency_id"));
        }
    }

    private void setBillType() {
        // The return channel's default bill type is applied first, then corrected if its customer
        // owner clashes with the supply relation.
        DynamicObject returnChannel = (DynamicObject) this.getModel().getValue("returnchannel");
        String supplyRelation = (String) this.getModel().getValue("supplyrelation");

        // 单据类型
        if (returnChannel != null) {
            this.getModel().setValue("billtype", returnChannel.getLong("returnbilltype_id"));
        }
        long billTypeId = (long) this.getModel().getValue("billtype_id");
        if (billTypeId != 0L) {
            // Each substitution uses a fixed bill type id, one for org supply and one for channel
            // supply.
            CustomerOwner customerOwner = ReturnOrderHelper.getCustomerOwner(billTypeId);
            // 客户归属为渠道但供货关系为组织时，改用组织供货的默认单据类型
            if (CustomerOwner.CHANNEL == customerOwner && ChannelSupplyRelation.SUPPLY_ORG.toString().equals(supplyRelation)) {
                this.getModel().setValue("billtype", 1019566135634448384L);
            }
            // 客户归属为企业但供货关系为渠道时，改用渠道供货的默认单据类型
            if (CustomerOwner.ENTERPRISE == customerOwner && ChannelSupplyRelation.SUPPLY_CHANNEL.toString().equals(supplyRelation)) {
                this.getModel().setValue("billtype", 1429711717654417408L);
            }
        } else {
            // 无单据类型时按供货关系取默认单据类型
            if (ChannelSupplyRelation.SUPPLY_ORG.toString().equals(supplyRelation)) {
                billTypeId = 1019566135634448384L;
            }
            if (ChannelSupplyRelation.SUPPLY_CHANNEL.toString().equals(supplyRelation)) {
                billTypeId = 1429711717654417408L;
            }
            this.getModel().setValue("billtype", billTypeId);
        }
        // 执行变更
        billTypeChange();
    }

    private void billTypeChange() {
        // Also called from the billtype change event, so both a manual and a default bill type
        // refresh the dependent fields.
        long billTypeId = (long) this.getModel().getValue("billtype_id");
        // 交易类型
        TradeType tradeType = ReturnOrderHelper.getTradeType(billTypeId);
        // A null trade type or a business type id of zero or less leaves the existing value.
        if (tradeType != null) {
            this.getModel().setValue("tradetype", tradeType.toString());
        }
        // 业务类型
        long defaultBizTypeId = ReturnOrderHelper.getDefaultBizTypeId(billTypeId);
        if (defaultBizTypeId > 0L) {
            this.getModel().setValue("biztype", defaultBizTypeId);
        }
    }

    private void setSettleOrg(long saleOrgId) {
        // A sale org with no accounting org (zero) leaves settleorgid unchanged; the exchange rate
        // table is refreshed either way.
        long accountOrgId = OrgUtil.getAccountOrg2Org(saleOrgId);
        if (accountOrgId > 0L) {
            this.getModel().setValue("settleorgid", accountOrgId);
        }
        this.setExRateTable();
    }

    private void setExRateTable() {
        // 取结算组织的汇率表
        DynamicObject settleOrg = (DynamicObject) this.getModel().getValue("settleorgid");
        // Without a settle org the rate falls back to 1 and the table and base currency are
        // cleared.
        if (null == settleOrg) {
            this.setValue("exchangeratetable", null);
            this.setValue("exchangerate", 1, false);
            this.setValue("basecurrencyid", null, false);
        } else {
            // Only the first accounting system whose base accounting org is the settle org is
            // used.
            DynamicObjectCollection accountingsys = QueryServiceHelper.query("bd_accountingsys_base", "id,exratetable,basecurrrency",
                    new QFilter[]{new QFilter("baseacctorg", "=", settleOrg.getPkValue())});
            if (!CommonUtils.isNull(accountingsys)) {
                long exratetableId = accountingsys.get(0).getLong("exratetable");
                if (exratetableId > 0L) {
                    this.setValue("exchangeratetable", exratetableId);
                    // 汇率（根据汇率体系+来源币种+目标币种换算：来源币种金额*汇率=目标币种金额）
                    DynamicObject settleCurDynObj = this.getF7Value("settlecurrencyid");
                    // Bill date is used when present, otherwise today, so the date is never null
                    // here.
                    Object orderDate = this.getValue("billdate") != null ? this.getValue("billdate") : new Date();
                    if (settleCurDynObj != null && orderDate != null) {
                        long settleCurId = settleCurDynObj.getLong("id");
                        long baseCurrencyId = accountingsys.get(0).getLong("basecurrrency");
                        this.setValue("basecurrencyid", baseCurrencyId);
                        // The rate converts from the settle currency to the accounting system's
                        // base currency on that date.
                        this.setExchangeRate(settleCurId, baseCurrencyId, exratetableId, (Date) orderDate);
                    }
                }
            }
        }
        // The rate date is stamped with today on every path.
        this.setValue("exratedate", DateUtil.getNowDate());
    }

    /**
     * <p>
     * 设置汇率<br>
     * </p>
     *
     * @param srcCurId    来源币种id
     * @param targetCurId 目标币种id
     */
    private void setExchangeRate(Long srcCurId, Long targetCurId, Long exRateTableId, Date date) {
        BigDecimal exchangeRate = this.calcExChangeRate(srcCurId, targetCurId, exRateTableId, date);
        this.setValue("exchangerate", exchangeRate);
    }

    private BigDecimal calcExChangeRate(Long srcCurId, Long targetCurId, Long exRateTableId, Date date) {
        BigDecimal exchangeRate = BigDecimal.ZERO;
        // Same currency gives 1 without a lookup; for example settle and base both the same
        // currency yield 1.
        if (srcCurId.equals(targetCurId)) {
            exchangeRate = BigDecimal.ONE;
        } else {
            exchangeRate = BaseDataServiceHelper.getExchangeRate(exRateTableId, srcCurId, targetCurId, date);
            // A missing or non-positive rate also falls back to 1, so amounts are never multiplied
            // by zero or a negative rate.
            if (null == exchangeRate || BigDecimal.ZERO.compareTo(exchangeRate) >= 0) {
                // 没有找到可用的汇率进行转换
                exchangeRate = BigDecimal.ONE;
            }
        }
        return exchangeRate;
    }

    private List<Object> getMarketItemIds() {
        // Header ids are read through the "_id" properties, which hold the primary keys of the
        // selected records.
        long saleOrgId = (long) this.getModel().getValue(String.join("_", "saleorg", "id"));
        long saleChannelId = (long) this.getModel().getValue(String.join("_", "salechannel", "id"));
        long orderChannelId = (long) this.getModel().getValue(String.join("_", "returnchannel", "id"));
        // 市场化
        List<QFilter> filters = SaleOrderUtil.getItemFilter(saleOrgId, saleChannelId, orderChannelId);
        // A null filter list means no candidates, and an empty list is returned.
        if (filters == null) {
            return new ArrayList<>();
        }
        filters.add(new QFilter("itemtypeid", "!=", COMBINEITEMTYPEID));
        // At most 99999 primary keys are returned.
        return QueryServiceHelper.queryPrimaryKeys("ocdbd_iteminfo", filters.toArray(new QFilter[filters.size()]), null, 99999);
    }

    private BigDecimal getItemUnitPrice(PriceFetchParam params, long itemUnitId, int rowIndex) {
        // 商品单位含税单价
        BigDecimal itemUnitPrice = (BigDecimal) this.getModel().getValue(ITEMUNITPRICE, rowIndex);
        if (itemUnitPrice != null && BigDecimal.ZERO.compareTo(itemUnitPrice) > 0) {
            return itemUnitPrice;
        }
        // 商品单位
        params.setUnitId(itemUnitId);
        // 获取价格
        PriceFetchResult result = PriceServiceUtil.getItemPrice(params);
        // 优先取政策价，否则取商品价
        BigDecimal price = BigDecimal.ZERO;
        // A nonzero policy price wins; otherwise the item price is used, and the result is cached
        // on the row.
        if (result.getPolicyPrice().compareTo(BigDecimal.ZERO) == 0) {
            price = result.getItemPrice();
        } else {
            price = result.getPolicyPrice();
        }
        // 记录商品单位价格
        this.getModel().setValue(ITEMUNITPRICE, price, rowIndex);
        return price;
    }

    protected void fetchTaxPrice(int rowIndex) {
        // 构建询价参数
        PriceFetchParam params = this.buildPriceFetchParam(rowIndex);
        // 获取价格
        PriceFetchResult result = PriceServiceUtil.getItemPrice(params);
        // 含税单价：优先取政策价，否则取商品价
        BigDecimal price = BigDecimal.ZERO;
        if (result.getPolicyPrice().compareTo(BigDecimal.ZERO) == 0) {
            price = result.getItemPrice();
        } else {
            price = result.getPolicyPrice();
        }
        // 当前单位与商品单位不同且未取到价格时，按商品单位价格及单位换算率计算
        long unitId = (long) this.getModel().getValue("unit_id", rowIndex);
        long itemUnitId = 0L;
        DynamicObject item = (DynamicObject) this.getModel().getValue("itemid", rowIndex);
        if (item != null) {
            itemUnitId = item.getLong("orderunit_id");
        }
        // Converts only when the row's unit differs from the item unit and the direct lookup found
        // no price; for example item unit price 12 with conversion rate 10 gives a tax price of
        // 120.
        if ((unitId != itemUnitId) && (itemUnitId != 0L) && BigDecimal.ZERO.compareTo(price) == 0) {
            BigDecimal itemUnitPrice = this.getItemUnitPrice(params, itemUnitId, rowIndex);
            DynamicObject material = (DynamicObject) this.getModel().getValue("materialid", rowIndex);
            // Without a material the conversion rate stays 1, so the item unit price is used
            // unchanged.
            BigDecimal conversionrate = BigDecimal.ONE;
            if (material != null) {
                conversionrate = UnitConvertHelper.getUnitRateConv(material.getLong("id"), unitId, itemUnitId);
            }
            price = itemUnitPrice.multiply(conversionrate);
            // 设置含税单价
            this.setValue("taxprice", price, rowIndex, true);
            // 计算价税合计
            this.getReturnAlgo().calByPriceAndTax(rowIndex);
        } else {
            // The found price is also cached as the item unit price for later conversions.
            this.setValue("taxprice", price, rowIndex, true);
            // 计算价税合计
            this.getReturnAlgo().calByPriceAndTax(rowIndex);
            this.setValue(ITEMUNITPRICE, price, rowIndex, true);
            // 根据返回的信息，设置政策折扣
            if (DiscountTypeEnum.DISRATE.getValue().equals(result.getDiscountType())) {
                int amountPrecision = 2;
                DynamicObject settleCurrencyDynObj = this.getF7Value("settlecurrencyid");
                if (settleCurrencyDynObj != null) {
                    amountPrecision = settleCurrencyDynObj.getInt("amtprecision");
                }
                BigDecimal discountAmount;
                if (result.getPolicyPrice().compareTo(BigDecimal.ZERO) == 0) {
                    discountAmount = result.getItemPrice()
                            .multiply(result.getDiscount().divide(BigDecimalConstants.ONEHUNDRED,
                                    result.getDiscount().scale() + 2, BigDecimal.ROUND_HALF_UP))
                            .setScale(amountPrecision, BigDecimal.ROUND_HALF_UP);
                } else {
                    discountAmount = result.getPolicyPrice()
                            .multiply(result.getDiscount().divide(BigDecimalConstants.ONEHUNDRED,
                                    result.getDiscount().scale() + 2, BigDecimal.ROUND_HALF_UP))
                            .setScale(amountPrecision, BigDecimal.ROUND_HALF_UP);
                }
                this.setValue("discounttype", DiscountTypeEnum.DISRATE.getValue(), rowIndex, false);
                this.setValue("discount", result.getDiscount(), rowIndex, true);
                this.setValue("discountamount", discountAmount, rowIndex, true);
            } else if (DiscountTypeEnum.UNITDIS.getValue().equals(result.getDiscountType())) {
                // 单位折扣
                this.setValue("discounttype", DiscountTypeEnum.UNITDIS.getValue(), rowIndex, false);
                this.setValue("discount", result.getDiscount(), rowIndex, true);
                // For a unit discount the discount itself is the discount amount, and a zero
                // discount clears the amount.
                if (result.getDiscount().compareTo(BigDecimal.ZERO) == 0) {
                    this.setValue("discountamount", null, rowIndex, true);
                } else {
                    this.setValue("discountamount", result.getDiscount(), rowIndex, true);
                }
            } else {
                // With no discount type all discount fields are cleared.
                this.setValue("discounttype", DiscountTypeEnum.NULL.getValue(), rowIndex, false);
                this.setValue("discount", null, rowIndex, true);
                this.setValue("discountamount", null, rowIndex, true);
            }
            // 政策返回有效值且当前字段为空时，带出政策的值
            if ((result.getBusinessType() > 0L) && (getValue("operationmodeid", rowIndex) == null)) {
                this.setValue("operationmodeid", result.getBusinessType(), rowIndex, false);
            }
            if ((result.getItemSaleAttr() > 0L) && (getValue("saleattrid", rowIndex) == null)) {
                this.setValue("saleattrid", result.getItemSaleAttr(), rowIndex, false);
            }
            if ((result.getStoreTypeId() > 0L) && (getValue("stocktype", rowIndex) == null)) {
                this.setValue("stocktype", result.getStoreTypeId(), rowIndex, false);
            }
        }
        // Reset so the guard in propertyChanged does not skip the next real change.
        triggerChangeEvent = true;
    }

    private PriceFetchParam buildPriceFetchParam(int rowIndex) {
        PriceFetchParam params = new PriceFetchParam();

        // Header ids come from the F7 primary keys; any null becomes 0 in the params.
        Object saleOrgId = this.getF7PKValue("saleorg");
        // 价格枢纽
        Object priceChannelId = this.getF7PKValue("pricechannelid");
        Object saleChannelId = this.getF7PKValue("salechannel");
        // 结算币种
        Object currencyId = this.getF7PKValue("settlecurrencyid");
        // 供货关系
        String supplyRelation = (String) this.getValue("supplyrelation");

        // 订单日期
        Date date = this.getDateFieldValue("billdate");
        // 商品id
        long itemPK = 0L;
        // 单位id
        long unitPK = 0L;
        // 物料辅助属性
        long auxptyid = 0L;
        // 库存类型
        long storeTypeId = 0L;
        // 业务类型
        long businessType = 0L;
        // 商品销售属性
        long itemSaleAttr = 0L;
        // 申请单位数量
        BigDecimal qty = BigDecimal.ONE;

        DynamicObject itemEntryDynObj = this.getModel().getEntryRowEntity("itementry", rowIndex);

        // A missing row leaves item and unit at zero and qty at one.
        if (itemEntryDynObj != null) {
            itemPK = itemEntryDynObj.getLong(String.join("_", "itemid", "id"));
            unitPK = itemEntryDynObj.getLong(String.join("_", "unit", "id"));
            qty = BigDecimalUtil.getNullToZero(itemEntryDynObj, "qty");
            // A zero or empty quantity is priced as one.
            if (qty.compareTo(BigDecimal.ZERO) == 0) {
                qty = BigDecimal.ONE;
            }
            auxptyid = itemEntryDynObj.getLong(String.join("_", "auxptyid", "id"));
        }
        // An empty or unparseable supply relation leaves the relation unset in the params.
        if (StringUtil.isNotNull(supplyRelation)) {
            ChannelSupplyRelation channelSupplyRelation = ChannelSupplyRelation.parse(supplyRelation);
            // 有供货关系
            if (channelSupplyRelation != null) {
                // 供货关系
                params.setChannelSupplyRelation(channelSupplyRelation);
            }
        }
        // 货主：销售渠道id
        params.setOwnerId(saleChannelId == null ? 0L : (Long) saleChannelId);
        // 销售组织id
        params.setSaleorgId(saleOrgId == null ? 0L : (Long) saleOrgId);

        // 价格枢纽id
        params.setCustomerId(priceChannelId == null ? 0L : (Long) priceChannelId);

        // Policy price id, item assist attribute, store type, business type and sale attribute are
        // always sent as zero.
        params.setPolicyPriceId(0L);
        // 结算币种id
        params.setCurrencyId(currencyId == null ? 0L : (Long) currencyId);
        // 订单日期
        params.setOrderDate(date);
        // 商品数量
        params.setQty(qty);
        // 获取商品id
        params.setItemId(itemPK);
        // 商品单位id
        params.setUnitId(unitPK);
        // 商品销售属性
        params.setItemSaleAttr(itemSaleAttr);
        // 商品辅助属性
        params.setItemAssistattrId(0L);
        // 物料辅助属性
        params.setMaterialAssistattrId(auxptyid);
        // 仓库类型
        params.setStoreTypeId(storeTypeId);
        // 业务类型
        params.setBusinessType(businessType);
        return params;
    }

    private void add(int index) {
        // Goes through the model so the qty change handler re-prices and recalculates the row.
        BigDecimal qty = (BigDecimal) this.getModel().getValue("qty", index);
        this.getModel().setValue("qty", qty.add(BigDecimal.ONE), index);
    }

    private void reduce(int index) {
        // Same path as add, but subtracts one from the row's quantity.
        BigDecimal qty = (BigDecimal) this.getModel().getValue("qty", index);
        this.getModel().setValue("qty", qty.subtract(BigDecimal.ONE), index);
    }

    /**
     * 计算合计字段的值
     */
    private void countAmount() {
        // Computes the row count and the sum of quantities over rows that have both qty and tax
        // price.
        BigDecimal totalAmount = BigDecimal.ZERO;

        DynamicObjectCollection itemEntry = this.getModel().getEntryEntity("itementry");
        int entryCount = 0;
        // Quantities are summed in full, so 1.5 counts as 1.5; rows without a price are skipped
        // but are still counted in entrycount.
        BigDecimal totalQty = BigDecimal.ZERO;
        if (itemEntry != null && !itemEntry.isEmpty()) {
            entryCount = itemEntry.size();
            for (DynamicObject item : itemEntry) {
                // For rows (2, 10), (1.5, no price) and (3, 5) the count is 3 and the total
                // quantity is 5.
                BigDecimal qty = item.getBigDecimal("qty");
                BigDecimal taxPrice = item.getBigDecimal("taxprice");
                if (qty == null || taxPrice == null) {
                    continue;
                }
                totalQty = totalQty.add(qty);
            }
        }

        // payamount copies sumtaxamount, which this method does not compute; it relies on the
        // algorithm having updated the sums first.
        BigDecimal sumTaxAmount = (BigDecimal) this.getModel().getValue("sumtaxamount");
        this.getModel().setValue("payamount", sumTaxAmount);

        this.getModel().setValue("entrycount", entryCount);
        this.getModel().setValue("totalqty", totalQty);
    }

    /**
     * Kept as a field so the lambdas passed to pluginProxy can read it after it is reassigned; a
     * local variable would have to be effectively final.
     */
    DynamicObject returnOrder = null;

    /**
     * 退货申请提交
     */
    private void submit() {
        // A positive id means the order is stored and is reloaded; zero means a new entity is
        // created.
        long id = (long) this.getModel().getValue("id");
        // 详情保存
        if (id > 0L) {
            returnOrder = BusinessDataServiceHelper.loadSingle(id, "ocbsoc_returnorder");
            if (returnOrder == null) {
                throw new KDBizException(ResManager.loadKDString("当前单据已被删除。", "ReturnOrderMobEdit_2", "occ-ocbsoc-formplugin", new Object[0]));
            }
        } else {
            // 新建
            returnOrder = BusinessDataServiceHelper.newDynamicObject("ocbsoc_returnorder");
        }
        // Page data is copied onto the entity before autoLoadReturnOrderData fills derived data,
        // and the extension hook sees the loaded result.
        this.getPageDataToOrmData(returnOrder);
        DynamicObject[] returnOrders = ReturnOrderHelper.autoLoadReturnOrderData(new DynamicObject[]{returnOrder}, false, true);
        returnOrder = returnOrders[0];
        pluginProxy.callAfter(plugin -> {
            plugin.beforeSubmit(this.getModel(), returnOrder);
            return null;
        });
        // 执行提交操作
        OperateOption operateOption = CommonUtils.getOperateOption();
        // A failed submit throws with the operation's error text, which stops afterDoOperation
        // before navigation.
        OperationResult result = OperationServiceHelper.executeOperate("submit", "ocbsoc_returnorder", new DynamicObject[]{returnOrder}, operateOption);
        if (!result.isSuccess()) {
            throw new KDBizException(OperationResultUtil.getErrorInfoMsg(result));
        }
    }

    /**
     * 退货申请预提交
     */
    private void preSubmit() {
        long id = (long) this.getModel().getValue("id");
        // 详情保存
        if (id > 0L) {
            // Load or create follows the same rules as submit.
            returnOrder = BusinessDataServiceHelper.loadSingle(id, "ocbsoc_returnorder");
            if (returnOrder == null) {
                throw new KDBizException(ResManager.loadKDString("当前单据已被删除。", "ReturnOrderMobEdit_2", "occ-ocbsoc-formplugin", new Object[0]));
            }
        } else {
            // 新建
            returnOrder = BusinessDataServiceHelper.newDynamicObject("ocbsoc_returnorder");
        }
        this.getPageDataToOrmData(returnOrder);
        // Uses the single-entity overload of autoLoadReturnOrderData.
        returnOrder = ReturnOrderHelper.autoLoadReturnOrderData(returnOrder);
        pluginProxy.callAfter(plugin -> {
            plugin.beforeSubmit(this.getModel(), returnOrder);
            return null;
        });
        // 执行保存,预提交操作
        OperateOption operateOption = CommonUtils.getOperateOption();
        // The order is saved first because presubmit runs on a stored primary key.
        OperationResult result = OperationServiceHelper.executeOperate("save", "ocbsoc_returnorder", new DynamicObject[]{returnOrder}, operateOption);
        if (!result.isSuccess()) {
            throw new KDBizException(OperationResultUtil.getErrorInfoMsg(result));
        }
        // Presubmit runs on the first primary key that the save returned; a failed save has
        // already thrown before this point.
        result = OperationServiceHelper.executeOperate("presubmit", "ocbsoc_returnorder",
                new Object[]{result.getSuccessPkIds().get(0)}, operateOption);
        if (!result.isSuccess()) {
            throw new KDBizException(OperationResultUtil.getErrorInfoMsg(result));
        }
    }

    private void getPageDataToOrmData(DynamicObject returnOrder) {
        // Header fields are copied one by one, and accountusemodel is always written as "A".
        returnOrder.set("billno", this.getModel().getValue("billno"));
        returnOrder.set("returnchannel_id", this.getModel().getValue("returnchannel_id"));
        returnOrder.set("salechannel_id", this.getModel().getValue("salechannel_id"));
        returnOrder.set("saleorg_id", this.getModel().getValue("saleorg_id"));
        returnOrder.set("supplierid_id", this.getModel().getValue("supplierid_id"));
        returnOrder.set("supplyrelation", this.getModel().getValue("supplyrelation"));
        returnOrder.set("billtype_id", this.getModel().getValue("billtype_id"));
        returnOrder.set("biztype_id", this.getModel().getValue("biztype_id"));
        returnOrder.set("tradetype", this.getModel().getValue("tradetype"));
        returnOrder.set("settlecurrencyid_id", this.getModel().getValue("settlecurrencyid_id"));
        returnOrder.set("returnreason", this.getModel().getValue("returnreason"));
        returnOrder.set("remark", this.getModel().getValue("remark"));
        returnOrder.set("paytype", this.getModel().getValue("paytype"));
        returnOrder.set("istax", this.getModel().getValue("istax"));
        returnOrder.set("sumtax", this.getModel().getValue("sumtax"));
        returnOrder.set("sumamount", this.getModel().getValue("sumamount"));
        returnOrder.set("sumtaxamount", this.getModel().getValue("sumtaxamount"));
        returnOrder.set("sumlocaltax", this.getModel().getValue("sumlocaltax"));
        returnOrder.set("sumlocalamount", this.getModel().getValue("sumlocalamount"));
        returnOrder.set("sumlocaltaxamount", this.getModel().getValue("sumlocaltaxamount"));
        returnOrder.set("rebateaccounttype", this.getModel().getValue("rebateaccounttype"));
        returnOrder.set("accountusemodel", "A");

        // 获取移动端扩展字段数据，设置到表单模型上去
        MobExtendHelper.setMobExtToOrmExt(this.getModel().getDataEntity(), returnOrder, this.getView().getEntityId(), "ocbsoc_returnorder");

        DynamicObjectCollection itemEntryPageData = this.getModel().getEntryEntity("itementry");
        DynamicObjectCollection itemEntry = returnOrder.getDynamicObjectCollection("itementry");
        if (itemEntryPageData != null && !itemEntryPageData.isEmpty()) {
            // Stored rows are matched by id; ids still left in ormEntryIds after the loop belong
            // to rows no longer on the page and are removed below.
            List<Long> ormEntryIds = itemEntry.stream().map(r -> r.getLong("id")).collect(Collectors.toList());
            // If two stored rows share an id, the first one is kept in the map.
            Map<Long, DynamicObject> ormEntryMap = itemEntry.stream().collect(Collectors.toMap(k -> k.getLong("id"), Function.identity(), (r1, r2) -> r1));
            for (DynamicObject itemPageData : itemEntryPageData) {
                long entryid = itemPageData.getLong("entryid");
                DynamicObject item = null;
                // A page row with entryid zero is new and is appended; otherwise it updates the
                // matching stored row. For example, stored 11, 12, 13 and page rows 11, 13 and a
                // new row update 11 and 13, add one row and remove 12.
                if (entryid != 0L) {
                    item = ormEntryMap.get(entryid);
                    ormEntryIds.remove(Long.valueOf(entryid));
                } else {
                    item = itemEntry.addNew();
                }

                item.set("itemid_id", itemPageData.getLong("itemid_id"));
                item.set("materialid_id", itemPageData.getLong("materialid_id"));
                item.set("unit_id", itemPageData.getLong("unit_id"));
                item.set("qty", itemPageData.get("qty"));
                item.set("baseunit_id", itemPageData.getLong("baseunit_id"));
                item.set("baseqty", itemPageData.get("baseqty"));
                item.set("assistunitid_id", itemPageData.getLong("assistunitid_id"));
                item.set("assistqty", itemPageData.get("assistqty"));
                item.set("taxrate", itemPageData.get("taxrate"));
                item.set("taxrateid_id", itemPageData.getLong("taxrateid_id"));
                item.set("price", itemPageData.get("price"));
                item.set("taxprice", itemPageData.get("taxprice"));
                item.set("actualprice", itemPageData.get("actualprice"));
                item.set("actualtaxprice", itemPageData.get("actualtaxprice"));
                item.set("tax", itemPageData.get("tax"));
                item.set("amount", itemPageData.get("amount"));
                item.set("taxamount", itemPageData.get("taxamount"));
                item.set("localtax", itemPageData.get("localtax"));
                item.set("localamount", itemPageData.get("localamount"));
                item.set("localtaxamount", itemPageData.get("localtaxamount"));
                item.set("discounttype", itemPageData.get("discounttype"));
                item.set("unitdiscount", itemPageData.get("unitdiscount"));
                item.set("promotiondiscount", itemPageData.get("promotiondiscount"));
                item.set("recdiscount", itemPageData.get("recdiscount"));
                item.set("discountamount", itemPageData.get("discountamount"));
                item.set("discount", itemPageData.get("discount"));
                item.set("unitpromotiondiscount", itemPageData.get("unitpromotiondiscount"));
                item.set("operationmodeid", itemPageData.get("operationmodeid"));
                item.set("saleattrid", itemPageData.get("saleattrid"));
                item.set("stocktype", itemPageData.get("stocktype"));

                // 获取移动端扩展字段数据，设置到表单模型上去
                MobExtendHelper.setMobExtToOrmExt(itemPageData, item, this.getView().getEntityId(), "ocbsoc_returnorder");
            }
            // 剩余的就是界面需要删除的分录
            if (!ormEntryIds.isEmpty()) {
                itemEntry.removeIf(r -> ormEntryIds.contains(r.getLong("id")));
            }
        }

        DynamicObjectCollection recEntryPageData = this.getModel().getEntryEntity("recentryentity");
        DynamicObjectCollection recEntry = returnOrder.getDynamicObjectCollection("recentryentity");
        if (recEntryPageData != null && !recEntryPageData.isEmpty()) {
            List<Long> ormEntryIds = recEntry.stream().map(r -> r.getLong("id")).collect(Collectors.toList());
            Map<Long, DynamicObject> ormEntryMap = recEntry.stream().collect(Collectors.toMap(k -> k.getLong("id"), Function.identity(), (r1, r2) -> r1));
            // Receipt rows are renumbered 1..n in page order on each save, whatever their stored
            // seq was.
            AtomicInteger index = new AtomicInteger(1);
            for (DynamicObject recPageData : recEntryPageData) {
                long entryid = recPageData.getLong("rec_entryid");
                DynamicObject rec = null;
                if (entryid != 0L) {
                    rec = ormEntryMap.get(entryid);
                    ormEntryIds.remove(Long.valueOf(entryid));
                } else {
                    rec = recEntry.addNew();
                }
                rec.set("seq", index.getAndIncrement());
                rec.set("accounttypeid_id", recPageData.getLong("accounttypeid_id"));
                rec.set("receiptoffsetid_id", recPageData.getLong("receiptoffsetid_id"));
                rec.set("availablebalance", recPageData.get("availablebalance"));
                rec.set("usedamount", recPageData.get("usedamount"));
                rec.set("recremark", recPageData.get("recremark"));
                rec.set("isreturn", recPageData.get("isreturn"));
                rec.set("isshareoffset", recPageData.get("isshareoffset"));
                // 获取移动端扩展字段数据，设置到表单模型上去
                MobExtendHelper.setMobExtToOrmExt(recPageData, rec, this.getView().getEntityId(), "ocbsoc_returnorder");
            }
        }
        // Fills the referenced base data from the ids set above before the operation runs.
        BusinessDataServiceHelper.loadRefence(new DynamicObject[]{returnOrder}, returnOrder.getDataEntityType());
    }
}
