/*
 * Drives the return-order edit form: it reacts to form lifecycle events, F7 lookups, field
 * changes, grid clicks and operations to keep header defaults, line prices, quantities, discounts
 * and account balances consistent. Field edits enter through propertyChanged, which dispatches on
 * the field key to private handlers and then runs, in order, the algorithm recalculation, price
 * fetching, the balance refresh and the discount and offset-allocation passes. Price fetching goes
 * through ReturnOrderHelper, either for one row or for a group of rows that share pricing
 * attributes. An inherited triggerChangeEvent flag, when false, makes propertyChanged skip one
 * event and reset it. The page cache key operationcolumnap carries the last clicked offset-grid
 * row to the balance actions.
 */
package kd.occ.ocbsoc.formplugin.returnorder;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Collection;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.ImportDataEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.CellClickEvent;
import kd.bos.form.control.events.CellClickListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.occ.ocbase.business.helper.ReturnOrderHelper;
import kd.occ.ocbase.business.helper.UnitConvertHelper;
import kd.occ.ocbase.business.helper.saleorder.SaleOrderBusinessHelper;
import kd.occ.ocbase.common.constants.BigDecimalConstants;
import kd.occ.ocbase.common.constants.PriceFetchResult;
import kd.occ.ocbase.common.enums.DiscountTypeEnum;
import kd.occ.ocbase.common.enums.StatusEnum;
import kd.occ.ocbase.common.enums.channel.ChannelSupplyRelation;
import kd.occ.ocbase.common.enums.ocbsoc.TradeType;
import kd.occ.ocbase.common.util.BigDecimalUtil;
import kd.occ.ocbase.common.util.CommonUtils;
import kd.occ.ocbase.common.util.ConsigneeAddressUtil;
import kd.occ.ocbase.common.util.DateUtil;
import kd.occ.ocbase.common.util.DynamicObjectUtils;
import kd.occ.ocbase.common.util.F7Utils;
import kd.occ.ocbase.common.util.QueryUtil;
import kd.occ.ocbase.common.util.SaleOrderUtil;
import kd.occ.ocbase.common.util.StringUtils;
import kd.occ.ocbase.common.util.SysParamsUtil;
import kd.occ.ocbase.common.util.UserUtil;
import kd.occ.ocbase.formplugin.base.OcbaseBasePlugin;
import kd.occ.ocbsoc.business.algorithm.ReturnOrderAlgorithmForForm;
import kd.occ.ocbsoc.business.handle.ReturnOrderHandler;

/**
 * 退货申请单编辑页插件
 */
public class ReturnOrderEdit extends OcbaseBasePlugin implements BeforeF7SelectListener, CellClickListener,
    IReturnOrderPrivatePlugin {

    /**
     * 查看账户余额
     */
    private static final String VIEWACCOUNTBALANCE = "viewaccountbalance";
    /**
     * 刷新余额
     */
    private static final String REFRESHBALANCE = "refreshbalance";
    /**
     * 分录删除按钮
     */
    private static final String DELETEENTRY = "deleteentry";
    /**
     * 提报退货计算算法类
     */
    private ReturnOrderAlgorithmForForm algo = null;

    // 提报退货计算算法类
    protected ReturnOrderAlgorithmForForm getAlgorithm() {

        // Lazily builds the algorithm bound to the current view and caches it in algo, so every
        // handler in this plugin shares one instance for its recalculations.
        if (algo == null) {
            algo = new ReturnOrderAlgorithmForForm(this.getView());
        }
        return algo;
    }

    @Override
    public void registerListener(EventObject e) {

        super.registerListener(e);
        // Subscribes this plugin to F7 selection for each listed field, so beforeF7Select receives
        // them. The first key is resolved at run time through getBillTypeIdKey, so the bill-type
        // field is covered whatever its key is.
        addF7Listener(this, new String[] {getBillTypeIdKey(), "returnchannel", "saler", "department", "settleorgid",
                "salechannel", "itemid", "unit", "consigneeaddress", "billtype", "outchannel", "outwarehouse", "stockid",
                "biztype", "regionid", "assistunitid"});

        // Clicks on the offset grid feed cellClick, which records the clicked row for the balance
        // buttons. The null check keeps registration from failing when the form has no such grid.
        EntryGrid recEntry = this.getControl("recentryentity");
        if (recEntry != null) {
            recEntry.addCellClickListener(this);
        }

    }

    @Override
    public void afterCreateNewData(EventObject e) {

        super.afterCreateNewData(e);
        // Imported bills skip these defaults here; afterImportData loads them for the imported
        // order instead.
        if (!isFromImport()) {
            DynamicObject returnOrder = this.getModel().getDataEntity();
            ReturnOrderHelper.autoLoadReturnOrderData(returnOrder);

            // A positive id means the auto-load produced a bill type. A type owned by a customer
            // enterprise is mirrored into the bill-type field. Any other type is replaced by a
            // fixed bill type id, with supply relation set to supply org and rebate account type
            // set to A.
            long billTypeId = DynamicObjectUtils.getDynamicObjectLPkValue(returnOrder, "billtype");
            if (billTypeId > 0) {
                if (ReturnOrderHandler.isCustomerOwnerEnterprise(billTypeId)) {
                    // Both the primary-key value and the object are copied, so the reference field
                    // and its id stay in step.
                    DynamicObjectUtils.copyDynamicObjectLPkValue(returnOrder, "billtype", returnOrder,
                        this.getBillTypeIdKey());
                    returnOrder.set(this.getBillTypeIdKey(), returnOrder.get("billtype"));
                } else {
                    // 渠道的单据类型不是企业
                    DynamicObject billType =
                        BusinessDataServiceHelper.loadSingle(1019566135634448384L, "bos_billtype");
                    returnOrder.set("billtype", billType);
                    returnOrder.set(this.getBillTypeIdKey(), billType);
                    DynamicObjectUtils.setDynamicObjectLPkValue(returnOrder, "billtype",
                        1019566135634448384L);
                    DynamicObjectUtils.setDynamicObjectLPkValue(returnOrder, this.getBillTypeIdKey(),
                        1019566135634448384L);
                    returnOrder.set("supplyrelation", ChannelSupplyRelation.SUPPLY_ORG.toString());
                    returnOrder.set("rebateaccounttype", "A");
                }
            }

        }
    }

    @Override
    public void afterLoadData(EventObject e) {

        super.afterLoadData(e);
        DynamicObject returnOrder = this.getModel().getDataEntity();

        // When the stored billtype differs from the field named by getBillTypeIdKey, the field is
        // resynced from billtype. setDataChanged(false) then keeps this sync alone from marking
        // the loaded bill as modified.
        if (DynamicObjectUtils.getDynamicObjectLPkValue(returnOrder, "billtype") > 0
            && DynamicObjectUtils.getDynamicObjectLPkValue(returnOrder,
                "billtype") != DynamicObjectUtils.getDynamicObjectLPkValue(returnOrder, this.getBillTypeIdKey())) {
            DynamicObjectUtils.copyDynamicObjectLPkValue(returnOrder, "billtype", returnOrder, this.getBillTypeIdKey());
            returnOrder.set(this.getBillTypeIdKey(), returnOrder.get("billtype"));
            this.getModel().setDataChanged(false);
        }

        // A bill in pre-submit status opens in edit mode instead of the status the view would
        // otherwise use.
        if (StatusEnum.PRESUBMIT.getValue().equals(this.getValue("billstatus"))) {
            this.getView().setStatus(OperationStatus.EDIT);
        }

    }

    @Override
    public void afterCopyData(EventObject e) {

        super.afterCopyData(e);
        // A copied bill gets today's date as its exchange-rate date rather than the date carried
        // over from the source bill.
        this.setValue("exratedate", DateUtil.getNowDate());

    }

    @Override
    public void afterAddRow(AfterAddRowEventArgs e) {

        super.afterAddRow(e);
        // Only rows added to the item entry are handled, and only the first added row's index is
        // used to set field locks.
        if ("itementry".equals(e.getEntryProp().getName())) {
            if (e.getRowDataEntities() != null && e.getRowDataEntities().length > 0) {
                int index = e.getRowDataEntities()[0].getRowIndex();
                ChannelSupplyRelation supplyRelation =
                    ChannelSupplyRelation.parse(this.getStringValue("supplyrelation"));
                if (supplyRelation != null) {
                    // Under SUPPLY_CHANNEL, stock org becomes optional and the row's stock org and
                    // warehouse are locked, with stock org cleared. Under SUPPLY_ORG, stock org is
                    // required and both fields are editable. A null or any other relation leaves
                    // the row as it is.
                    switch (supplyRelation) {
                        case SUPPLY_CHANNEL:
                            this.setMustInput("stockorgid", false);
                            this.setUnEnable(index, new String[] {"stockorgid", "stockid"});
                            this.setValue("stockorgid", null, index);
                            break;
                        case SUPPLY_ORG:
                            this.setMustInput("stockorgid", true);
                            this.setEnable(index, new String[] {"stockorgid", "stockid"});
                            break;
                        default:
                            break;
                    }
                }
            }
        }

    }

    @Override
    public void afterDeleteRow(AfterDeleteRowEventArgs e) {

        super.afterDeleteRow(e);
        String entryName = e.getEntryProp().getName();

        // Only deleting an item row needs extra work. With the system parameter isMerGetPrice on,
        // prices are fetched again for every remaining row.
        switch (entryName) {
            case "itementry":
                if (SysParamsUtil.isMerGetPrice()) {
                    fetchTaxPrice2All();
                }
                break;
            default:
                break;
        }

    }

    @Override
    public void afterBindData(EventObject e) {

        super.afterBindData(e);
        // Each call passes true, so the handlers only set visibility, enabled state and required
        // flags; no values are cleared or defaulted while binding.
        exChangeRateEnable();
        supplyrelationChanged(true);
        returnChannelChanged(true);

        // 如果收款对冲有数据，则需刷新账户类型的可用余额
        DynamicObjectCollection recEntityColl = this.getModel().getEntryEntity("recentryentity");
        // Using the returnchannel key makes getRebateAccountAmountInfo refresh the available
        // balance of every offset row, not just row 0.
        if (!CommonUtils.isNull(recEntityColl)) {
            getRebateAccountAmountInfo("returnchannel", 0);
            this.getView().updateView("recentryentity");
        }

        // 使用返利对冲金额或启用余额模型时，收款对冲的账户类型、本次抵扣才可录
        boolean isUseRebateAmount = SysParamsUtil.isUseRebateAmount();
        boolean isEnableBalModel = SysParamsUtil.isEnableBalModel();
        DynamicObjectCollection recEntryColl = this.getModel().getEntryEntity("recentryentity");
        // With neither rebate offsetting nor the balance model on, account type and deduction are
        // locked on every offset row. Otherwise only rows whose offset type is "2" are locked, and
        // the rest stay editable.
        if (!isUseRebateAmount && !isEnableBalModel) {
            int size = recEntryColl.size();
            for (int i = 0; i < size; i++) {
                // 设置（收款对冲）账户类型、本次抵扣不可录
                getView().setEnable(Boolean.FALSE, i, new String[] {"receiptoffsetid", "usedamount"});
            }
        } else {
            int size = recEntryColl.size();
            for (int i = 0; i < size; i++) {
                // getString on the row's receiptoffsetid object reads its type, and a row without
                // one does not equal "2", so it stays editable.
                boolean isPayment = "2"
                    .equals(DynamicObjectUtils.getString(getEntryF7Value("recentryentity", "receiptoffsetid", i), "type"));
                if (isPayment) {
                    // 设置（收款对冲）账户类型、本次抵扣不可录
                    getView().setEnable(Boolean.FALSE, i, new String[] {"receiptoffsetid", "usedamount"});
                }
            }
        }

    }

    /**
     * Each case narrows or cancels the lookup for one field. Canceling stops the list from
     * opening, and several cases show a tip naming the field that must be filled first.
     */
    public void beforeF7Select(BeforeF7SelectEvent e) {

        String key = e.getProperty().getName();
        int index = e.getRow();

        switch (key) {

            // Business types are filtered by the current bill type. With no bill type, an
            // always-false filter opens an empty list instead of an unfiltered one.
            case "biztype":
                Object billTypeId = this.getF7PKValue(this.getBillTypeIdKey());
                if (billTypeId != null) {
                    F7Utils.addF7Filter(e, ReturnOrderHandler.getBizTypeQfilter((Long)billTypeId));
                } else {
                    F7Utils.addF7Filter(e, F7Utils.getEveFalseFilter());
                }
                break;
            case "outchannel":
                ReturnOrderHandler.beforeOutChannelSelect(e, this.getView());
                break;
            case "outwarehouse":
                // The out warehouse list requires an out channel and is limited to warehouses
                // whose ownerchannelid is that channel.
                DynamicObject outChannel = getF7Value("outchannel");

                if (outChannel == null) {
                    this.getView().showTipNotification(
                        ResManager.loadKDString("请录入退库渠道。", "ReturnOrderEdit_19", "occ-ocbsoc-formplugin"));
                    e.setCancel(true);
                    break;
                } else {
                    F7Utils.addF7Filter(e, new QFilter("ownerchannelid", "=", outChannel.getPkValue()));
                }

                break;

            // Enabled bill types of the return-order form are queried, then pruned in place
            // through the iterator to those owned by a customer enterprise. If none remain, an
            // always-false filter is applied.
            case "billtype1":
                // 只保留客户归属企业的退货申请单单据类型

                QFilter filter = F7Utils.getCommonStatusFilter();
                filter.and("billformid", "=", "ocbsoc_returnorder");
                List<Object> returnBillTypeIdList =
                    QueryServiceHelper.queryPrimaryKeys("bos_billtype", filter.toArray(), "", -1);

                Iterator<Object> returnBillTypeIdIterator = returnBillTypeIdList.iterator();

                while (returnBillTypeIdIterator.hasNext()) {
                    Object returnBillTypeId = returnBillTypeIdIterator.next();
                    if (!ReturnOrderHandler.isCustomerOwnerEnterprise((Long)returnBillTypeId)) {
                        returnBillTypeIdIterator.remove();
                    }
                }

                // An IN filter with an empty list would not express "none", so the empty case gets
                // the always-false filter.
                if (CollectionUtils.isEmpty(returnBillTypeIdList)) {
                    F7Utils.addF7Filter(e, F7Utils.getEveFalseFilter());
                } else {
                    F7Utils.addF7Filter(e, new QFilter("id", "in", returnBillTypeIdList));
                }

                break;
            case "returnchannel":
                ReturnOrderHandler.beforeReturnChannelSelect(e, this.getView());
                break;
            case "consigneeaddress":

                // Addresses are filtered by the return channel's primary key, which is null when
                // no channel is chosen.
                QFilter addressFilter =
                    ConsigneeAddressUtil.getConsigneeAddressQFilter(this.getF7PKValue("returnchannel"));
                F7Utils.addF7Filter(e, addressFilter);
                break;
            case "saler":
                this.setSalerIdF7Select(e);
                break;
            case "department":
                this.setDepartmentIdF7Select(e);
                break;
            case "regionid":
                this.setRegionIdF7Select(e);
                break;
            case "settleorgid":
                // Settlement org selection is canceled when the sale-org check fails; the early
                // return skips everything after the switch.
                if (!ReturnOrderHandler.verifySaleOrg(this.getView())) {
                    e.setCancel(true);
                    return;
                }
                break;
            case "itemid":
                ReturnOrderHandler.beforeItemSelect(e, this.getView());
                break;
            case "unit":
                ReturnOrderHandler.beforeUnitSelect(e, this.getView());
                break;
            case "assistunitid":
                // Auxiliary units need an item on the row. The allowed ids come from the row's
                // material and base unit, with the literal "2" passed as given.
                if (!ReturnOrderHandler.verifyItem(this.getView(), index)) {
                    e.setCancel(true);
                    return;
                }
                // 根据物料以及基本单位过滤辅单位
                List<Long> floatconunitlist = QueryUtil.getAssistMUListResult(
                    DynamicObjectUtils.getPkValue(getEntryF7Value("itementry", "materialid", index)),
                    DynamicObjectUtils.getPkValue(getEntryF7Value("itementry", "baseunit", index)), "2");
                QFilter floatconFilter = new QFilter("id", "in", floatconunitlist);
                F7Utils.addF7Filter(e, floatconFilter);
                break;
            case "stockid":
                // The warehouse list needs the row's stock org and is limited to warehouses that
                // SaleOrderUtil returns for that org.
                DynamicObject stockOrg = this.getEntryF7Value("itementry", "stockorgid", index);
                if (stockOrg == null) {
                    e.setCancel(true);
                    this.getView().showTipNotification(
                        ResManager.loadKDString("请先选择库存组织。", "ReturnOrderEdit_20", "occ-ocbsoc-formplugin"));
                    return;
                }

                Set<Long> stockIds = SaleOrderUtil.getWarehouseIdByStockOrgId(DynamicObjectUtils.getPkValue(stockOrg));
                F7Utils.addF7Filter(e, new QFilter("id", "in", stockIds));
                break;

            default:
                break;

        }

    }

    /**
     * Handles every field change. It captures rows that matched the changed row before the edit,
     * clears item discounts, runs the key-specific handler, then recalculates, fetches prices,
     * refreshes balances and reruns discounts and offset allocation, in that order.
     */
    public void propertyChanged(PropertyChangedArgs e) {

        // 跳过由程序赋值引起的一次变更事件
        if (!triggerChangeEvent) {
            triggerChangeEvent = true;
            return;
        }

        String key = e.getProperty().getName();
        int index = this.getRowIndex(e);

        // Only the first entry of the change set is read, so old and new values refer to a single
        // row.
        Object oldValue = e.getChangeSet()[0].getOldValue();
        Object newValue = e.getChangeSet()[0].getNewValue();

        // 获取改变前与当前行取价属性相同的分录集合
        Map<Integer, DynamicObject> sameItemEntryMap2FetchPrice = getSameItemEntry2FetchPriceFirst(e);

        // 清空商品分录的单独折扣信息
        clearItemEntryDisDiscount(e);

        // The same-item map above is built before any handler runs because it matches other rows
        // against the changed field's old value; after the handlers the model already holds the
        // new values.
        switch (key) {

            case "area":
                matchDistributionRules();
                break;

            case "supplierid":
                supplierChanged();
                break;

            case "outchannel":
                outChannelChanged();
                break;

            // setBillType writes billtype with data-model reload suppressed. A cleared bill type
            // empties trade and business type; otherwise both are defaulted from the new type, and
            // business type is cleared when no default id above zero exists.
            case "billtype1":
                Object billTypeId = this.getF7PKValue("billtype1");
                setBillType(billTypeId);
                // 清空交易类型、业务类型
                if (billTypeId == null) {
                    this.setValue("tradetype", null);
                    this.setValue("biztype", null);
                    break;
                }
                TradeType tradeType = ReturnOrderHelper.getTradeType((Long)billTypeId);
                if (tradeType != null) {
                    this.setValue("tradetype", tradeType.toString());
                }
                long defaultBizTypeId = ReturnOrderHelper.getDefaultBizTypeId((Long)billTypeId);
                if (defaultBizTypeId > 0) {
                    this.setValue("biztype", defaultBizTypeId);
                } else {
                    // 清空业务类型
                    this.setValue("biztype", null);
                }
                break;
            case "supplyrelation":
                supplyrelationChanged(false);

                break;
            case "saleorg":
                saleOrgChanged();
                break;

            case "saler":
                initDefaultDepartment();
                break;

            // The region follows the department; a helper result of 0 is stored as null so the
            // field ends up empty rather than pointing at id 0.
            case "department":
                long departmentId = DynamicObjectUtils.getPkValue(this.getF7Value("department"));
                long regionId = SaleOrderBusinessHelper.getRegionidByDepartment(departmentId);
                this.setValue("regionid", regionId == 0 ? null : regionId);
                break;
            case "returnchannel":
                returnChannelChanged(false);
                break;

            case "itemid":
                itemChange(index);
                break;

            case "materialid":
                // A new material brings its own tax rate when taxrate_id is above zero, else the
                // rate is cleared. The auxiliary property is always cleared on material change.
                DynamicObject materialDynObj = this.getEntryF7Value("itementry", "materialid", index);
                Object taxrateId = null;
                if (materialDynObj != null) {
                    if (materialDynObj.getLong("taxrate_id") > 0) {
                        taxrateId = materialDynObj.getLong("taxrate_id");
                    }

                }
                this.setValue("taxrateid", taxrateId, index);
                this.setValue("auxptyid", null, index);
                break;

            case "unit":
                unitChanged(index, oldValue, newValue);
                break;

            case "qty":
                qtyChanged(e);
                break;

            case "assistqty":
                assistQtyChanged(e);
                break;

            case "taxrateid":
                // The numeric rate copied onto the row drives the tax calculation; a cleared tax
                // rate becomes zero, not null.
                DynamicObject taxrateDynObj = this.getEntryF7Value("itementry", "taxrateid", index);

                BigDecimal taxrate = BigDecimal.ZERO;
                if (taxrateDynObj != null) {
                    taxrate = taxrateDynObj.getBigDecimal("taxrate");
                }
                this.setValue("taxrate", taxrate, index);
                break;

            case "consigneeaddress":
                fillConsigneeInfo();
                break;

            case "discounttype":
            case "discount":
                // 修改折扣方式或单位折扣（率）时校验并调整精度
                changeDiscountType(key, oldValue, newValue, index);
                break;

            case "settleorgid":
                setExRateTable();
                break;

            case "settlecurrencyid":
            case "exchangeratetable":
            case "exratedate":
                changeExchangeRate();
                break;

            // After the price field is locked or unlocked, prices are fetched again for all rows
            // when isMerGetPrice is on, or for this row alone. Passing null makes
            // fetchTaxPrice2Row build its own same-item map.
            case "ispresent":
                setPriceByPresent(index);

                if (SysParamsUtil.isMerGetPrice()) {
                    fetchTaxPrice2All();
                } else {
                    fetchTaxPrice2Row(e, null);
                }
                break;

            // Whether taxprice or price is the locked field depends on istax, so every row is
            // re-evaluated when it flips.
            case "istax":
                // 设置商品分录单价是否可录
                int size = this.getModel().getEntryRowCount("itementry");
                for (int i = 0; i < size; i++) {
                    setPriceByPresent(i);
                }
                break;

            // Reads the row stored by cellClick; the cache entry must already hold a row index,
            // since Integer.parseInt is applied to it directly.
            case REFRESHBALANCE:
                int rowIndex = Integer.parseInt(this.getPageCache().get("operationcolumnap"));
                getRebateAccountAmountInfo("returnchannel", rowIndex);
                break;

            case "usedamount":
                // Checks the sign of the new deduction, then reallocates shared offsets and
                // money-account deductions.
                usedAmountChanged(oldValue, index);
                break;

            case "stockorgid":
                // The warehouse list is filtered by stock org, so a warehouse picked under the old
                // org is cleared.
                this.setValue("stockid", null, index);
                break;

            default:
                break;
        }

        // 重新计算行金额、应退金额等字段，并重新计算订单的数量、整单金额等统计字段。
        getAlgorithm().calByChange(e);

        // Runs after calByChange so the fetch sees recalculated row values. Only pricing keys
        // trigger it, and the map collected before the change lets rows that matched under the old
        // values be priced again.
        fetchTaxPrice(e, sameItemEntryMap2FetchPrice);

        // 获取账户可用余额
        getRebateAccountAmountInfo(key, index);

        // 处理商品分录的单独折扣相关
        handleItemEntryDisDiscount(e);

        // 处理分摊相关
        handleRecEntryUsedAmount(e);

    }

    /**
     * Required by CellClickListener; double clicks need no handling here.
     */
    public void cellDoubleClick(CellClickEvent evt) {

    }

    /**
     * The stored index feeds the refresh-balance and view-balance actions, which have no row
     * argument of their own.
     */
    public void cellClick(CellClickEvent evt) {

        int index = evt.getRow();
        String key = evt.getFieldKey();
        if ("operationcolumnap".equals(key)) {
            // 记录操作列所在行
            getPageCache().put("operationcolumnap", String.valueOf(index));
        }

    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {

        // The first switch runs only when the operation succeeded; the second runs for every
        // result, so balance and status handling happen even after a failed save.
        super.afterDoOperation(e);

        String key = e.getOperateKey();

        if (this.getOperationResult(e)) {

            switch (key) {
                // With rows left, recalculating from the taxprice of row 0 also refreshes the
                // totals. With no rows there is no row 0, so only the totals are recomputed.
                // Discounts and offset allocation follow because line amounts changed.
                case DELETEENTRY:
                    int entryRowCount = this.getModel().getEntryRowCount("itementry");
                    if (entryRowCount > 0) {
                        // 删除行也需要重新计算汇总金额
                        this.getAlgorithm().calByChange("taxprice", 0);
                    } else {
                        this.getAlgorithm().calTotalFields();
                    }
                    // 清空商品分录的单独折扣信息
                    clearItemEntryDisDiscount();
                    // 重新计算收款对冲分摊金额
                    calRecEntryUsedAmount();
                    break;

                case "newsnentry":
                    // The serial entries belong to the currently selected item row; getParent
                    // returns that row.
                    DynamicObjectCollection snEntries = getModel().getEntryEntity("subentryentity");
                    DynamicObject itemEntry = (DynamicObject)snEntries.getParent();
                    String srcBillEntity = itemEntry.getString("srcbillentity");
                    // Serial numbers are offered only for rows pushed from a source bill, with a
                    // serial unit set, and whose source is ocbsoc_saleorder; every other case ends
                    // with a message.
                    if (StringUtils.isEmpty(srcBillEntity)) {
                        this.getView().showMessage(ResManager.loadKDString("非要货订单下推退货申请单不支持序列号操作",
                            "ReturnOrderEdit_21", "occ-ocbsoc-formplugin"));
                        break;
                    }
                    if (DynamicObjectUtils.getDynamicObjectLPkValue(itemEntry, "serialunit") == 0) {
                        this.getView().showMessage(
                            ResManager.loadKDString("商品无可用的序列号", "ReturnOrderEdit_22", "occ-ocbsoc-formplugin"));
                        break;
                    }
                    if (srcBillEntity.equals("ocbsoc_saleorder")) {
                        Map<String, Object> params = new HashMap<String, Object>(6);
                        params.put("itemid", itemEntry.getDynamicObject("itemid").getPkValue());
                        params.put("unitid", itemEntry.getDynamicObject("unit").getPkValue());
                        // The quantity is expressed in the serial unit. With equal units it is
                        // truncated by intValue, so 2.5 passes 2. Otherwise it is converted from
                        // the row unit to the serial unit for the material and then truncated.
                        if (DynamicObjectUtils.getDynamicObjectLPkValue(itemEntry,
                            "unit") == DynamicObjectUtils.getDynamicObjectLPkValue(itemEntry, "serialunit")) {
                            params.put("qty", itemEntry.getBigDecimal("qty").intValue());
                        } else {
                            params
                                .put("qty",
                                    UnitConvertHelper
                                        .calculateDestQty(itemEntry.getBigDecimal("qty"),
                                            DynamicObjectUtils.getDynamicObjectLPkValue(itemEntry, "materialid"),
                                            DynamicObjectUtils.getDynamicObjectLPkValue(itemEntry, "unit"),
                                            DynamicObjectUtils.getDynamicObjectLPkValue(itemEntry, "serialunit"))
                                        .intValue());
                        }
                        params.put("lotnumber", itemEntry.getString("lotnumber"));
                        params.put("saleorderid", itemEntry.getString("srcbillid"));
                        params.put("saleordersubentryid", itemEntry.getString("srcbillentryid"));
                        // The page id doubles as the callback action id, so closedCallBack routes
                        // the result to closedSelectSNCallback.
                        showModalPage("ocbsoc_selectsn", params);
                    } else {
                        this.getView().showMessage(ResManager.loadKDString("非要货订单下推退货申请单不支持序列号操作",
                            "ReturnOrderEdit_21", "occ-ocbsoc-formplugin"));
                    }
                    break;

                case "deletesnentry":
                    // Clears the serial entries of the selected item row and zeroes its serial
                    // quantity; seq is 1-based, hence the minus one.
                    snEntries = getModel().getEntryEntity("subentryentity");
                    itemEntry = (DynamicObject)snEntries.getParent();
                    int index = itemEntry.getInt("seq") - 1;
                    setValue("serialqty", 0, index);
                    snEntries.clear();
                    getView().updateView("subentryentity");
                    break;

                case "selectreturnitem":
                    ReturnOrderHandler.showSelectReturnItem(this, this.getView());
                    break;
                default:
                    break;
            }
        }

        switch (key) {
            case VIEWACCOUNTBALANCE:
                showViewAccountBalance();
                break;
            case REFRESHBALANCE:
                if (this.getPageCache().get("operationcolumnap") != null) {
                    int rowIndex = Integer.parseInt(this.getPageCache().get("operationcolumnap"));
                    getRebateAccountAmountInfo("returnchannel", rowIndex);
                }
                break;
            // A failed save or submit puts the status back to draft. There is no break, so these
            // keys fall through into the audit cases and also get the bill-type resync and balance
            // refresh.
            case "save":
            case "submit":
                if (!e.getOperationResult().isSuccess()) {
                    // 操作失败时，单据状态还原为暂存
                    this.getModel().setValue("billstatus", StatusEnum.DRAFT.getValue());
                }
            case "audit":
            case "unsubmit":
            case "unaudit":

                // Operations can reload the bill, so the bill-type field is copied from billtype
                // again to keep the two in step.
                this.setValue(this.getBillTypeIdKey(), this.getF7PKValue("billtype"));
                // 操作后需要刷新账户余额
                getRebateAccountAmountInfo("returnchannel", 0);
                break;
            default:
                break;
        }

    }

    @Override
    public void closedCallBack(ClosedCallBackEvent e) {

        super.closedCallBack(e);
        String actionId = e.getActionId();

        // Action ids equal the opened page id or operation key, matching showModalPage and the
        // select-return-item call.
        switch (actionId) {
            case "ocbsoc_selectsn":
                closedSelectSNCallback(e);
                break;

            case "selectreturnitem":
                ReturnOrderHandler.selectReturnItemClosedCallBack(e, this.getView());
                break;

            default:
                break;
        }
    }

    @Override
    public void afterImportData(ImportDataEventArgs e) {

        super.afterImportData(e);

        // Under supply channel, imported rows cannot carry a stock org, so it is cleared by id and
        // object on every row before defaults are loaded.
        DynamicObject returnOrder = this.getModel().getDataEntity(true);

        if (ChannelSupplyRelation.SUPPLY_CHANNEL.toString().equals(returnOrder.getString("supplyrelation"))) {

            for (DynamicObject itemEntry : returnOrder.getDynamicObjectCollection("itementry")) {
                DynamicObjectUtils.setDynamicObjectLPkValue(itemEntry, "stockorgid", 0L);
                itemEntry.set("stockorgid", null);
            }
        }

        // Runs the same auto-load that afterCreateNewData skips for imports, passing true as
        // given.
        ReturnOrderHelper.autoLoadReturnOrderData(new DynamicObject[] {returnOrder}, true);
    }

    /**
     * 销售组织变化，设置结算组织
     * 
     * @param saleOrg
     *            销售组织
     */
    private void setSettleOrg(DynamicObject saleOrg) {

        // The settlement org follows the sale org: a positive id from the helper is set, otherwise
        // it is cleared. The exchange-rate table is then recomputed for the new settlement org.
        long accountOrgId = ReturnOrderHelper.getSettleOrgIdBySaleOrg(DynamicObjectUtils.getPkValue(saleOrg));
        if (accountOrgId > 0) {
            this.setValue("settleorgid", accountOrgId);
        } else {
            this.setValue("settleorgid", null);
        }
        setExRateTable();

    }

    /**
     * 设置汇率表、本位币及汇率
     */
    private void setExRateTable() {

        // Without a settlement org the table and base currency are cleared and the rate is reset
        // to 1. Otherwise the accounting system of the org supplies base currency and rate table,
        // each set only when its id is above zero.
        DynamicObject settleOrg = this.getF7Value("settleorgid");
        if (null == settleOrg) {
            // 结算组织为空时，清空汇率表、本位币，汇率置为1
            this.setValue("exchangeratetable", null);
            this.setValue("exchangerate", 1, false);
            this.setValue("basecurrencyid", null, false);
        } else {
            DynamicObject accountingSys =
                ReturnOrderHelper.getAccountingsysBySettleOrg(DynamicObjectUtils.getPkValue(settleOrg));
            if (accountingSys != null) {
                long baseCurrencyId = accountingSys.getLong("basecurrrency");
                if (baseCurrencyId > 0) {
                    this.setValue("basecurrencyid", baseCurrencyId);
                }

                long exratetableId = accountingSys.getLong("exratetable");
                if (exratetableId > 0) {
                    this.setValue("exchangeratetable", exratetableId);
                }

                // The rate is computed even when base currency or table came back as 0, from the
                // settle currency to the base currency at the bill date. If no accounting system
                // is found, nothing changes.
                this.setExchangeRate(DynamicObjectUtils.getPkValue(getF7Value("settlecurrencyid")), baseCurrencyId,
                    exratetableId, (Date)this.getValue("billdate"));
            }

        }
    }

    /**
     * 设置汇率
     * 
     * @param srcCurId
     * @param targetCurId
     * @param exRateTableId
     * @param date
     */
    private void setExchangeRate(Long srcCurId, Long targetCurId, Long exRateTableId, Date date) {

        // After the helper's rate is written, exChangeRateEnable locks the field when the rate
        // equals 1.
        BigDecimal exchangeRate = ReturnOrderHelper.calcExChangeRate(srcCurId, targetCurId, exRateTableId, date);
        this.setValue("exchangerate", exchangeRate);
        exChangeRateEnable();
    }

    /**
     * 汇率为1时不可编辑，否则可编辑
     */
    private void exChangeRateEnable() {

        // compareTo ignores scale, so 1 and 1.000000 both lock the field. Null or any other rate
        // leaves it editable.
        BigDecimal exChangeRate = (BigDecimal)this.getValue("exchangerate");
        if (exChangeRate != null && exChangeRate.compareTo(BigDecimal.ONE) == 0) {
            this.getView().setEnable(false, new String[] {"exchangerate"});
        } else {
            this.getView().setEnable(true, new String[] {"exchangerate"});
        }
    }

    /**
     * 是否赠品改变 设置商品分录行单价和含税单价是否为空
     * 
     * @param rowIndex
     */
    private void setPriceByPresent(int rowIndex) {

        // 单据行是否赠品
        boolean isPresent = (boolean)this.getModel().getValue("ispresent", rowIndex);

        // 单据是否含税
        boolean isTax = (boolean)this.getValue("istax");
        // The locked field depends on istax: with tax the gift row's taxprice is cleared and
        // locked, without tax its price. A non-gift row has the matching field unlocked.
        if (isTax) {
            if (isPresent) { // 含税赠品
                this.setValue("taxprice", null, rowIndex);
                this.setUnEnable(rowIndex, new String[] {"taxprice"});
            } else {
                this.setEnable(rowIndex, new String[] {"taxprice"});
            }

        } else {
            if (isPresent) { // 非含税赠品
                this.setValue("price", null, rowIndex);
                this.setUnEnable(rowIndex, new String[] {"price"});
            } else {
                this.setEnable(rowIndex, new String[] {"price"});
            }
        }
    }

    /**
     * 获取改变前与当前行商品属性相同的所有分录
     * 
     * @return
     */
    private Map<Integer, DynamicObject> getSameItemEntry2FetchPriceFirst(PropertyChangedArgs e) {

        // Only changes to the six pricing attributes or qty collect rows; any other key returns an
        // empty map. The true flag makes the match use the changed field's old value.
        String key = e.getProperty().getName();
        Map<Integer, DynamicObject> itemEntryMap = new HashMap<Integer, DynamicObject>(0);
        switch (key) {
            case "stocktype":
            case "operationmodeid":
            case "itemid":
            case "saleattrid":
            case "qty":
            case "auxptyid":
            case "unit":// 上述值有改变，查询是否存在相同的商品、单位、辅助属性、库存类型、经营模式、销售属性的行
                itemEntryMap = getSameItemEntry2FetchPrice(e, true);
                break;
            default:
                break;
        }

        return itemEntryMap;
    }

    /**
     * 获取与当前行商品属性相同的所有分录
     * 
     * @return
     */
    private Map<Integer, DynamicObject> getSameItemEntry2FetchPrice(PropertyChangedArgs e, boolean isFirstGet) {

        // Returns rows keyed by 1-based seq whose pricing attributes match the changed row. With
        // isFirstGet false the changed row itself is included; others are added only when
        // isMerGetPrice is on and they also need a price fetch.
        int rowIndex = this.getRowIndex(e);// 获取当前行
        Map<Integer, DynamicObject> itemEntryMap = new HashMap<Integer, DynamicObject>(0);
        DynamicObject dataChangeItemEntry = this.getModel().getEntryRowEntity("itementry", rowIndex);

        if (ReturnOrderHelper.isNeedFetchPrice(dataChangeItemEntry)) {

            DynamicObject returnOrder = getModel().getDataEntity(true);
            itemEntryMap = new HashMap<Integer, DynamicObject>(getModel().getEntryRowCount("itementry"));
            if (!isFirstGet) {
                itemEntryMap.put(dataChangeItemEntry.getInt("seq"), dataChangeItemEntry);
            }
            // 第一次获取：按当前行改变前的属性匹配；非第一次获取：按当前行改变后的属性匹配
            if (SysParamsUtil.isMerGetPrice()) {
                DynamicObjectCollection itemEntryCol = returnOrder.getDynamicObjectCollection("itementry");
                for (DynamicObject tempItemEntry : itemEntryCol) {
                    // 如果行不是当前行，且相同商品属性的才放进集合，需要排除价格折扣为手工输入的情况
                    if (rowIndex != tempItemEntry.getInt("seq") - 1
                        && ReturnOrderHelper.isNeedFetchPrice(tempItemEntry)
                        && (isFirstGet ? isSameItemEntry2FetchPrice(dataChangeItemEntry, tempItemEntry, e)
                            : isSameItemEntry2FetchPrice(dataChangeItemEntry, tempItemEntry))) {
                        itemEntryMap.put(tempItemEntry.getInt("seq"), tempItemEntry);
                    }
                }
            }
        }
        return itemEntryMap;
    }

    /**
     * 获取含税单价和折扣
     * 
     * @param e
     */
    private void fetchTaxPrice(PropertyChangedArgs e, Map<Integer, DynamicObject> sameItemEntryMap2FetchPrice) {

        // A return-channel or settle-currency change reprices every row. The pricing attributes
        // and qty reprice only the changed row and the rows sharing its attributes.
        String key = e.getProperty().getName();

        switch (key) {

            case "returnchannel":
            case "settlecurrencyid":
                fetchTaxPrice2All();
                break;

            case "stocktype":
            case "operationmodeid":
            case "itemid":
            case "saleattrid":
            case "qty":
            case "auxptyid":
            case "unit":// 上述值有改变
                fetchTaxPrice2Row(e, sameItemEntryMap2FetchPrice);
                break;

            default:
                break;
        }
    }

    /**
     * 獲取所有行的價格與折扣信息
     */
    private void fetchTaxPrice2All() {

        // A null collection makes the next method price every item row.
        fetchTaxPrice(getModel().getDataEntity(true), null);
    }

    /**
     * 獲取指定行（未指定則所有行）的價格與折扣信息
     */
    private void fetchTaxPrice(DynamicObject returnOrder, Collection<DynamicObject> itemEntryCol) {

        // Fetched values are written straight onto model rows between beginInit and endInit, then
        // amounts are recalculated and the entry and totals refreshed once at the end.
        if (returnOrder != null) {

            getModel().beginInit();

            if (CollectionUtils.isEmpty(itemEntryCol)) {

                // With no rows passed, the helper prices the whole order and every row is copied
                // back; otherwise only the given rows are priced and copied.
                ReturnOrderHelper.fetchTaxPrice(returnOrder, new HashMap<>(100));// 情况一：无传入的集合，对所有商品进行一次获取处理

                for (DynamicObject itemEntry : returnOrder.getDynamicObjectCollection("itementry")) {
                    copyFetchTaxPrice2ItemEntry(itemEntry);
                }

            } else {
                ReturnOrderHelper.fetchTaxPrice(returnOrder, itemEntryCol, new HashMap<>(100));// 情况2：有传入的集合，对集合的商品分录进行一次获取处理

                for (DynamicObject itemEntry : itemEntryCol) { // 将价格信息复制回界面
                    copyFetchTaxPrice2ItemEntry(itemEntry);
                }
            }

            getAlgorithm().calByPriceAndTax(); // 计算金额、应退金额等字段
            getModel().endInit();

            this.updateView("itementry");

        }

    }

    private void copyFetchTaxPrice2ItemEntry(DynamicObject itemEntry) {

        // The row is located by seq - 1, so seq must match its position in the entry. The six
        // fetched fields are written onto the model row.
        int seq = itemEntry.getInt("seq");

        DynamicObject modelItemEntry = getModel().getEntryRowEntity("itementry", seq - 1);

        modelItemEntry.set("taxprice", itemEntry.get("taxprice"));
        modelItemEntry.set("discounttype", itemEntry.get("discounttype"));
        modelItemEntry.set("discount", itemEntry.get("discount"));
        modelItemEntry.set("operationmodeid", itemEntry.get("operationmodeid"));
        modelItemEntry.set("saleattrid", itemEntry.get("saleattrid"));
        modelItemEntry.set("stocktype", itemEntry.get("stocktype"));

    }

    /**
     * 判断行otherItemRow的商品属性是否和当前行dataChangeItemRow的商品属性相同
     * 
     * @param dataChangeItemRow
     * @param otherItemRow
     * @return
     */
    private boolean isSameItemEntry2FetchPrice(DynamicObject dataChangeItemRow, DynamicObject otherItemRow) {

        // Compares the six pricing attributes by primary key only. A missing value reads as 0, so
        // two rows both lacking, say, an auxiliary property still match.
        return DynamicObjectUtils.getDynamicObjectLPkValue(otherItemRow,
            "itemid") == DynamicObjectUtils.getDynamicObjectLPkValue(dataChangeItemRow, "itemid")
                && DynamicObjectUtils.getDynamicObjectLPkValue(otherItemRow,
                    "unit") == DynamicObjectUtils.getDynamicObjectLPkValue(dataChangeItemRow, "unit")
                && DynamicObjectUtils.getDynamicObjectLPkValue(otherItemRow, "auxptyid") == DynamicObjectUtils
                    .getDynamicObjectLPkValue(dataChangeItemRow, "auxptyid")
                && DynamicObjectUtils.getDynamicObjectLPkValue(otherItemRow,
                    "stocktype") == DynamicObjectUtils.getDynamicObjectLPkValue(dataChangeItemRow, "stocktype")
                && DynamicObjectUtils.getDynamicObjectLPkValue(otherItemRow,
                    "operationmodeid") == DynamicObjectUtils.getDynamicObjectLPkValue(dataChangeItemRow,
                        "operationmodeid")
                && DynamicObjectUtils.getDynamicObjectLPkValue(otherItemRow,
                    "saleattrid") == DynamicObjectUtils.getDynamicObjectLPkValue(dataChangeItemRow, "saleattrid");

    }

    /**
     * 判断用于获取价格的属性是否相同（改变的属性按旧值比较）
     * 
     * @param dataChangeItemRow
     * @param otherItemRow
     * @param e
     * @return
     */
    private boolean isSameItemEntry2FetchPrice(DynamicObject dataChangeItemRow, DynamicObject otherItemRow,
        PropertyChangedArgs e) {

        // Same six attributes as the two-argument overload, but the field being edited is compared
        // using its old value.
        return isSameItemEntry2FetchPrice(dataChangeItemRow, otherItemRow, "itemid", e)
            && isSameItemEntry2FetchPrice(dataChangeItemRow, otherItemRow, "unit", e)
            && isSameItemEntry2FetchPrice(dataChangeItemRow, otherItemRow, "auxptyid", e)
            && isSameItemEntry2FetchPrice(dataChangeItemRow, otherItemRow, "stocktype", e)
            && isSameItemEntry2FetchPrice(dataChangeItemRow, otherItemRow, "operationmodeid", e)
            && isSameItemEntry2FetchPrice(dataChangeItemRow, otherItemRow, "saleattrid", e);

    }

    /**
     * 判断单个属性是否为相同
     * 
     * @param dataChangeItemRow
     * @param otherItemRow
     * @param field
     * @param e
     * @return
     */
    private boolean isSameItemEntry2FetchPrice(DynamicObject dataChangeItemRow, DynamicObject otherItemRow, String field,
        PropertyChangedArgs e) {

        boolean isSame = false;

        String key = e.getProperty().getName();

        // Only the changed field uses the event's old value, cast to a reference object; a null
        // old value counts as id 0, like an empty field on the other row.
        if (field.equals(key)) { // 改变的属性与旧值比较
            DynamicObject oldValue = (DynamicObject)e.getChangeSet()[0].getOldValue();
            isSame = DynamicObjectUtils.getDynamicObjectLPkValue(otherItemRow,
                field) == (oldValue == null ? 0L : DynamicObjectUtils.getPkValue(oldValue));
        } else { // 其他属性与当前行比较
            isSame = DynamicObjectUtils.getDynamicObjectLPkValue(otherItemRow,
                field) == DynamicObjectUtils.getDynamicObjectLPkValue(dataChangeItemRow, field);
        }

        return isSame;
    }

    /**
     * Prices the changed row when it needs a fetch. A single qualifying row gets an inline fetch
     * and conversion; several matching rows are priced together through the group fetch.
     */
    private void fetchTaxPrice2Row(PropertyChangedArgs e, Map<Integer, DynamicObject> sameItemEntryMap2FetchPrice) {

        int rowIndex = this.getRowIndex(e);// 获取当前行

        DynamicObject itemEntry = this.getModel().getEntryRowEntity("itementry", rowIndex);

        if (ReturnOrderHelper.isNeedFetchPrice(itemEntry)) {

            // 存在相同商品属性的分录时，只获取一次价格，然后给其它相同行赋值

            // 考虑改变之前和改变之后的分录是否都符合要获取价格的分录集合
            if (sameItemEntryMap2FetchPrice == null) {
                // The after-change match is merged into the before-change map, keyed by seq, so
                // rows matching either the old or the new values are priced.
                sameItemEntryMap2FetchPrice = getSameItemEntry2FetchPrice(e, false);
            } else {
                sameItemEntryMap2FetchPrice.putAll(getSameItemEntry2FetchPrice(e, false));// 合并改变之后相同属性的分录
            }

            // Once the row needs a fetch, the after-change match always puts it in the map, so the
            // size is at least 1 here.
            int itemEntryListSize = sameItemEntryMap2FetchPrice.size();// 改变之前和改变之后所属符合要获取数据的分录
            DynamicObject returnOrder = getModel().getDataEntity(true);
            if (itemEntryListSize == 1) { // 如果只有当前行，则只更新当前行商品的价格和折扣
                // 1、获取转换为基本单位的单价
                Object[] itemPriceResultArray = ReturnOrderHelper.fetchTaxPrice(returnOrder, itemEntry);
                BigDecimal conversionrate = (BigDecimal)itemPriceResultArray[0];
                PriceFetchResult result = (PriceFetchResult)itemPriceResultArray[1];

                if (result != null && conversionrate != null) {// 获取到且能转换

                    // 2、将基本单位的单价转换为订单单位的单价
                    BigDecimal price = ReturnOrderHelper.getPriceOfPriceFetchResult(result);
                    // Example: a base-unit price of 5.00 with conversion rate 12 gives 60.00 per
                    // row unit. BigDecimal.equals is scale-sensitive, so only a rate exactly equal
                    // to ONE skips rounding to the currency's price precision, or to 10 places
                    // when no currency is set.
                    price = price.multiply(conversionrate);
                    // 转为订单单位后，数据精度做一次处理（如果换算率为1，不需要处理）
                    if (!BigDecimal.ONE.equals(conversionrate)) {
                        DynamicObject settleCurrency = returnOrder.getDynamicObject("settlecurrencyid");
                        int priceScale = settleCurrency == null ? 10 : settleCurrency.getInt("priceprecision");
                        price = price.setScale(priceScale, RoundingMode.HALF_UP);
                    }

                    // 3、将订单单位的单价回写到字段中
                    this.setValue("taxprice", price, rowIndex, true);

                    // 4、按基本单位的折扣生成订单单位的折扣设置值
                    if (DiscountTypeEnum.DISRATE.getValue().equals(result.getDiscountType())) {
                        // 折扣率无需转换
                        this.setValue("discounttype", DiscountTypeEnum.DISRATE.getValue(), rowIndex, false);
                        this.setValue("discount", result.getDiscount(), rowIndex, true);
                    } else if (DiscountTypeEnum.UNITDIS.getValue().equals(result.getDiscountType())) {
                        // 单位折扣额需要乘以换算率
                        this.setValue("discounttype", DiscountTypeEnum.UNITDIS.getValue(), rowIndex, false);
                        if (result.getDiscount() != null) {
                            this.setValue("discount", result.getDiscount().multiply(conversionrate), rowIndex, true);
                        } else {
                            this.setValue("discount", null, rowIndex, true);
                        }
                    } else {
                        // 无折扣类型
                        this.setValue("discounttype", DiscountTypeEnum.NULL.getValue(), rowIndex, false);
                        this.setValue("discount", null, rowIndex, true);
                    }

                    // 如果行经营模式、销售属性、库存类型为空，设置默认值为获取到的结果
                    if (result.getBusinessType() > 0 && this.getValue("operationmodeid", rowIndex) == null) {
                        this.setValue("operationmodeid", result.getBusinessType(), rowIndex, false);
                    }

                    if (result.getItemSaleAttr() > 0 && this.getValue("saleattrid", rowIndex) == null) {
                        this.setValue("saleattrid", result.getItemSaleAttr(), rowIndex, false);
                    }

                    if (result.getStoreTypeId() > 0 && this.getValue("stocktype", rowIndex) == null) {
                        this.setValue("stocktype", result.getStoreTypeId(), rowIndex, false);
                    }

                } else {// 获取不到
                    // 清空单价、折扣、折扣类型、经营模式、销售属性、库存类型
                    this.setValue("taxprice", BigDecimal.ZERO, rowIndex, true);
                    this.setValue("discounttype", DiscountTypeEnum.NULL.getValue(), rowIndex, false);
                    this.setValue("discount", null, rowIndex, true);
                    this.setValue("operationmodeid", null, rowIndex, false);
                    this.setValue("saleattrid", null, rowIndex, false);
                    this.setValue("stocktype", null, rowIndex, false);
                }

                // Set back to true after the row writes, so the next user edit is handled
                // normally.
                triggerChangeEvent = true;

            } else if (itemEntryListSize > 1) {
                // Two or more rows share attributes, so they are priced in one call and copied
                // back together.
                fetchTaxPrice(returnOrder, sameItemEntryMap2FetchPrice.values());
            }

        }

    }

    /**
     * 销售组织变化
     */
    private void saleOrgChanged() {

        // 设置结算组织
        setSettleOrg(this.getF7Value("saleorg"));
        // Distribution rules depend on the sale org, so stock org and warehouse are matched again
        // for every row after the settlement org changes.
        matchDistributionRules();

    }

    /**
     * 修改汇率
     */
    private void changeExchangeRate() {

        // Runs only when base currency, settle currency and rate table are all set. Equal
        // currencies force a rate of 1 and lock it. Otherwise the table is queried for settle to
        // base on the rate date; a missing rate clears the field and shows a message, and the
        // field stays editable.
        DynamicObject baseCurDynObj = this.getF7Value("basecurrencyid");
        DynamicObject settleCurDynObj = this.getF7Value("settlecurrencyid");
        Date exrateDate = (Date)this.getValue("exratedate");
        DynamicObject exratetable = this.getF7Value("exchangeratetable");

        if (baseCurDynObj != null && settleCurDynObj != null && exratetable != null) {
            if (baseCurDynObj.getPkValue().equals(settleCurDynObj.getPkValue())) {
                this.setValue("exchangerate", BigDecimal.ONE);
                this.getView().setEnable(false, new String[] {"exchangerate"});
            } else {
                BigDecimal exchangeRate = BaseDataServiceHelper.getExchangeRate(exratetable.getLong("id"),
                    settleCurDynObj.getLong("id"), baseCurDynObj.getLong("id"), exrateDate);
                if (exchangeRate == null) {
                    this.setValue("exchangerate", null);
                    this.getView().showMessage(ResManager.loadKDString("系统没有匹配到本位币和结算币的汇率，请在当前汇率表中配置汇率。",
                        "ReturnOrderEdit_17", "occ-ocbsoc-formplugin"));
                } else {
                    this.setValue("exchangerate", exchangeRate);
                }
                this.getView().setEnable(true, new String[] {"exchangerate"});
            }
        }

    }

    /**
     * 填充收货人信息
     */
    private void fillConsigneeInfo() {

        // 收货人
        DynamicObject consigneeAddress = this.getF7Value("consigneeaddress");
        // Copies contact name, phones and address parts from the chosen address; an empty address
        // string clears area, and so does clearing the address itself.
        if (null != consigneeAddress) {
            this.setValue("consigneename", consigneeAddress.getString("contactname"));// 姓名
            this.setValue("consigneephone", consigneeAddress.getString("telephone"));// 手机
            this.setValue("consigneefixedtel", consigneeAddress.getString("fixedtel"));// 固话
            String address = consigneeAddress.getString("address");
            if (StringUtils.isEmpty(address)) {
                this.setValue("area", null);// 地区
            } else {
                this.setValue("area", address);
            }
            this.setValue("detailaddress", consigneeAddress.getString("address2"));// 地址
        } else {
            this.setValue("consigneename", null);
            this.setValue("consigneephone", null);
            this.setValue("consigneefixedtel", null);
            this.setValue("area", null);
            this.setValue("detailaddress", null);
        }

    }

    /**
     * 单位变化
     * 
     * @param index
     * @param oldValue
     * @param newValue
     */
    private void unitChanged(int index, Object oldValue, Object newValue) {

        // A cleared unit is put back to the old value and nothing else runs. Otherwise quantities
        // are recalculated from qty in the new unit.
        DynamicObject newUnit = (DynamicObject)newValue;
        if (newUnit == null) {
            this.setValue("unit", oldValue, index);
            return;
        } else {
            getAlgorithm().calQtysByQty(index);
        }

        // 如果是要货订单下推退货申请单，则按单位换算率调整价格
        if ("ocbsoc_saleorder".equals(this.getStringValue("srcbillentity", index))) {

            // 修改单位时，需将分录行的单价字段置值为原单位价格*换算率
            DynamicObject oldUnit = (DynamicObject)oldValue;
            DynamicObject material = this.getF7Value("materialid", index);
            if (oldValue != null && material != null) {
                BigDecimal price = (BigDecimal)this.getValue("price", index);
                // 商品、旧单位、新单位
                long materialId = DynamicObjectUtils.getPkValue(material);
                long oldUnitId = DynamicObjectUtils.getPkValue(oldUnit);
                long newUnitId = DynamicObjectUtils.getPkValue(newUnit);

                // 获取新旧单位间的换算率
                BigDecimal unitRateConv =
                    ReturnOrderHelper.getUnitRateConversion(materialId, newUnitId, oldUnitId);
                // 将商品行对应的单价字段更新为单位变化后的值
                price = price.multiply(unitRateConv);
                this.setValue("price", price, index);

                // 折扣方式为单位折扣额时，折扣也按换算率更新
                if (DiscountTypeEnum.UNITDIS.getValue().equals(getStringValue("discounttype", index))) {
                    BigDecimal discount = (BigDecimal)this.getValue("discount", index);
                    if (discount != null) {
                        discount = discount.multiply(unitRateConv);
                        this.setValue("discount", discount, index);
                    }
                }
            }
        }
    }

    /**
     * 数量变化
     * 
     * @param e
     */
    private void qtyChanged(PropertyChangedArgs e) {

        int index = this.getRowIndex(e);
        // Derived quantities of the row, such as base and auxiliary quantities, are recomputed
        // from the edited qty.
        getAlgorithm().calQtysByQty(index);

    }

    /**
     * 辅单位数量变化
     * 
     * @param e
     */
    private void assistQtyChanged(PropertyChangedArgs e) {

        // 辅单位数量改变重新计算相关数量
        int index = this.getRowIndex(e);
        getAlgorithm().calQtysByAssistQty(index);
    }

    /**
     * 商品发生变化
     * 
     * @param index
     */
    private void itemChange(int index) {

        // A new item supplies material, order unit, base unit and auxiliary unit; a cleared item
        // clears all four.
        DynamicObject itemDynObj = this.getEntryF7Value("itementry", "itemid", index);
        Object materialId = null;
        Object unitId = null;
        Object baseUnitId = null;
        Object assistUnitId = null;
        if (itemDynObj != null) {
            materialId = itemDynObj.getDynamicObject("material") != null
                ? itemDynObj.getDynamicObject("material").getPkValue() : null;
            // 根据商品的「订单单位」为单位赋值
            unitId = itemDynObj.getDynamicObject("orderunit") != null
                ? itemDynObj.getDynamicObject("orderunit").getPkValue() : null;
            // 基本单位
            baseUnitId = itemDynObj.getDynamicObject("baseunit") != null
                ? itemDynObj.getDynamicObject("baseunit").getPkValue() : null;
            // 辅单位
            assistUnitId = itemDynObj.getDynamicObject("assistunit") != null
                ? itemDynObj.getDynamicObject("assistunit").getPkValue() : null;
        }
        // 物料
        this.setValue("materialid", materialId, index, true);
        // 单位
        this.setValue("unit", unitId, index, false);
        // 基本单位
        this.setValue("baseunit", baseUnitId, index, false);
        // 辅单位
        this.setValue("assistunitid", assistUnitId, index, false);

        // Resets the skip flag after the writes above, then rematches distribution for this row
        // and recalculates quantities with the new unit.
        triggerChangeEvent = true;
        // 重新匹配配送关系
        matchDistributionRulesByItem(index);
        getAlgorithm().calQtysByQty(index);
    }

    /**
     * 模态弹窗
     * 
     * @param page
     * @param param
     */
    private void showModalPage(String page, Map<String, Object> param) {

        // Opens the page modally with the given custom parameters. The callback action id is the
        // page id itself, which closedCallBack switches on.
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId(page);
        if (param != null) {
            showParameter.getCustomParams().putAll(param);
        }
        showParameter.setCloseCallBack(new CloseCallBack(this, page));
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        this.getView().showForm(showParameter);
    }

    /**
     * 序列号选择回调
     * 
     * @param e
     */
    private void closedSelectSNCallback(ClosedCallBackEvent e) {

        // The page returns ids of delivery-record serial sub-entries. An empty or null result
        // leaves the current serial entries untouched.
        @SuppressWarnings("unchecked")
        List<Object> snSubEntryIds = (List<Object>)e.getReturnData();
        if (!CollectionUtils.isEmpty(snSubEntryIds)) {

            String selectField_SerialUnit =
                String.join(".", "deliverydetail", "serialunit");

            String selectField_ScmSerialId = String.join(".", "deliverydetail",
                "subentryentity", "scmserialid");
            String selectField_OcicSerialId = String.join(".", "deliverydetail",
                "subentryentity", "ocicserialid");
            String selectField_SerialNumber = String.join(".", "deliverydetail",
                "subentryentity", "serialnumber");

            // The dotted paths read the serial unit and the serial ids and numbers of each chosen
            // sub-entry from the delivery record in one query.
            QFilter qFilter = new QFilter(String.join(".", "deliverydetail",
                "subentryentity", "id"), "in", snSubEntryIds);
            String selectFields = String.join(",", selectField_SerialUnit, selectField_ScmSerialId,
                selectField_OcicSerialId, selectField_SerialNumber);

            DynamicObjectCollection results = QueryServiceHelper
                .query("ocbsoc_delivery_record", selectFields, qFilter.toArray());

            if (!CollectionUtils.isEmpty(results)) {

                DynamicObjectCollection snEntries = getModel().getEntryEntity("subentryentity");
                // Existing serial entries are replaced, not appended, so the row ends with exactly
                // the returned serials.
                snEntries.clear();

                long serialUnitId = 0L;
                for (DynamicObject result : results) {
                    serialUnitId = result.getLong(selectField_SerialUnit);
                    DynamicObject snEntry = new DynamicObject((snEntries.getDynamicObjectType()));
                    snEntry.set("serialnumber", result.get(selectField_SerialNumber));
                    DynamicObjectUtils.setDynamicObjectLPkValue(snEntry, "scmserialid",
                        result.getLong(selectField_ScmSerialId));
                    DynamicObjectUtils.setDynamicObjectLPkValue(snEntry, "ocicserialid",
                        result.getLong(selectField_OcicSerialId));
                    snEntries.add(snEntry);
                }

                DynamicObject itemEntry = (DynamicObject)snEntries.getParent();
                int index = itemEntry.getInt("seq") - 1;

                // The serial unit is taken from the last result only when the row has none; the
                // serial quantity is the number of entries added.
                if (itemEntry.getDynamicObject("serialunit") == null && serialUnitId > 0) {
                    setValue("serialunit", serialUnitId, index);
                }
                setValue("serialqty", snEntries.size(), index);
                getView().updateView("subentryentity");

            }

        }
    }

    /**
     * 更改折扣类型控制
     * 
     * @param fieldName
     * @param oldValue
     * @param newValue
     */
    private void changeDiscountType(String fieldName, Object oldValue, Object newValue, int rowIndex) {

        // Validates and rescales the discount when either discount type or discount changes. On a
        // failed check the changed field, which may be the type or the amount, is set back to its
        // old value.
        IFormView view = this.getView();
        IDataModel model = this.getModel();

        int discountRateScale = 4;
        String discountType = (String)model.getValue("discounttype", rowIndex);
        BigDecimal discountRate = (BigDecimal)model.getValue("discount", rowIndex);

        // A missing discount is treated as zero, so the checks below always have a number.
        if (discountRate == null) {
            discountRate = BigDecimal.ZERO;
        }

        // 折扣方式修改为折扣率后，单位折扣（率）精度变为4精度；且不能大于100%
        if (null != discountRate && DiscountTypeEnum.DISRATE.getValue().equals(discountType)) {
            // Rates use four decimals, so 12.345678 becomes 12.3457. A rate above 100 is rejected;
            // 120 reverts the edit.
            discountRate = discountRate.setScale(discountRateScale, RoundingMode.HALF_UP);
            model.setValue("discount", discountRate, rowIndex);

            if (discountRate.compareTo(BigDecimalConstants.ONEHUNDRED) > 0) {
                setValue(fieldName, oldValue, rowIndex, false);
                this.getView().showTipNotification(ResManager.loadKDString("折扣方式为折扣率时，单位折扣（率）不能大于100%。",
                    "ReturnOrderEdit_24", "occ-ocbsoc-formplugin"));
                return;
            }
            view.setEnable(true, rowIndex, new String[] {"discount"});
        }
        // 折扣方式修改为单位折扣额后，单位折扣（率）精度变为结算币别精度；且不能大于含税单价/单价；
        else if (null != discountRate && DiscountTypeEnum.UNITDIS.getValue().equals(discountType)) {

            DynamicObject settleCurrencyDynObj = this.getF7Value("settlecurrencyid");
            if (settleCurrencyDynObj != null) {
                // Unit discount amounts use the settle currency's amount precision, or four
                // decimals when no currency is set.
                discountRateScale = settleCurrencyDynObj.getInt("amtprecision");
            }

            discountRate = discountRate.setScale(discountRateScale, RoundingMode.HALF_UP);

            // 按含税单价校验
            boolean isTax = getBooleanValue("istax");
            // The amount is compared with taxprice when the bill includes tax, otherwise with
            // price; a discount above the unit price is rejected.
            double amount = discountRate.doubleValue();
            if (isTax) {
                BigDecimal priceAndTax = (BigDecimal)model.getValue("taxprice", rowIndex);
                if (amount > priceAndTax.doubleValue()) {
                    setValue(fieldName, oldValue, rowIndex, false);
                    this.getView().showTipNotification(ResManager.loadKDString("折扣方式为单位折扣额时，单位折扣（率）不能大于含税单价。",
                        "ReturnOrderEdit_25", "occ-ocbsoc-formplugin"));
                    return;
                }
            }
            // 按单价校验
            else {
                BigDecimal price = (BigDecimal)model.getValue("price", rowIndex);
                if (amount > price.doubleValue()) {
                    setValue(fieldName, oldValue, rowIndex, false);
                    this.getView().showTipNotification(
                        ResManager.loadKDString("折扣方式为单位折扣额时，单位折扣（率）不能大于单价。", "ReturnOrderEdit_26", "occ-ocbsoc-formplugin"));
                    return;
                }
            }
            // 修改单位折扣额
            model.setValue("discount", discountRate, rowIndex);
            view.setEnable(true, rowIndex, new String[] {"discount"});
        } else {// 折扣方式为空时，单位折扣（率）直接清空
            // With no discount type, discount and discount amount are cleared and the discount
            // field is locked.
            model.setValue("discount", null, rowIndex);
            view.setEnable(false, rowIndex, new String[] {"discount"});
            model.setValue("discountamount", null, rowIndex);
        }
    }

    /**
     * 供货关系改变 控制界面是否可见
     */
    protected void supplyrelationChanged(boolean isOnlyControl) {

        // With isOnlyControl true only visibility, required flags and locks change; with false,
        // stale values are also cleared and the rebate account type is reset.
        ChannelSupplyRelation supplyRelation = ChannelSupplyRelation.parse(this.getStringValue("supplyrelation"));
        if (supplyRelation != null) {
            switch (supplyRelation) {

                case SUPPLY_CHANNEL: {
                    this.setVisible(new String[] {"salechannel"});
                    this.setMustInput("salechannel", true);
                    this.setMustInput("stockorgid", false);
                    int entrySize = getModel().getEntryRowCount("itementry");
                    for (int i = 0; i < entrySize; i++) {
                        // Under supply channel, each row's stock org and warehouse are locked and,
                        // on a real change, cleared.
                        this.setUnEnable(i, new String[] {"stockorgid", "stockid"});
                        if (!isOnlyControl) {
                            this.setValue("stockorgid", null, i);
                            this.setValue("stockid", null, i);
                        }
                    }
                    break;
                }
                // Under supply org, the sale channel is hidden and optional, and each row's stock
                // org and warehouse become editable.
                case SUPPLY_ORG: {
                    this.setDisVisible(new String[] {"salechannel"});
                    this.setMustInput("salechannel", false);
                    this.setMustInput("stockorgid", true);
                    int entrySize = this.getModel().getEntryRowCount("itementry");
                    for (int i = 0; i < entrySize; i++) {
                        this.setEnable(i, new String[] {"stockorgid", "stockid"});
                    }
                    if (!isOnlyControl) {
                        this.setValue("salechannel", null);
                    }
                    break;
                }
                default:
                    break;
            }
        }
        if (!isOnlyControl) {
            // 供货关系为供货渠道→退货账户类型B；供货组织→A
            setRebateAccountType();
        }
    }

    /**
     * 退货渠道改变
     */
    protected void returnChannelChanged(boolean isOnlyControl) {

        // A return channel with control type B locks the bill-type field; no channel or any other
        // type leaves it editable.
        DynamicObject returnChannel = this.getF7Value("returnchannel");

        boolean isEnable = true;
        if (returnChannel != null) {

            String controlType = returnChannel.getString("returncontroltype");
            if ("B".equals(controlType)) {
                isEnable = false;
            }
        }

        this.getView().setEnable(isEnable, new String[] {this.getBillTypeIdKey()});

        // On a real change the channel drives the bill type, out channel, supplier data, derived
        // channels, currency, staff, address and vehicle, then the item rows are reset.
        if (!isOnlyControl) {

            long returnChannelId = returnChannel == null ? 0L : (Long)returnChannel.getPkValue();

            // 退货渠道设置了单据类型，且与界面上单据类型不一致时，重新设置单据类型
            if (returnChannel != null) {
                long returnBillTypeId =
                    DynamicObjectUtils.getDynamicObjectLPkValue(returnChannel, "returnbilltype");
                // A channel bill type that differs from the form's is used only when it belongs to
                // a customer enterprise; otherwise the same fixed id as in afterCreateNewData is
                // set.
                if (returnBillTypeId > 0
                    && returnBillTypeId != DynamicObjectUtils.getPkValue(this.getF7Value(this.getBillTypeIdKey()))) {
                    // 不是企业的单据类型，不能设置为渠道的单据类型
                    if (ReturnOrderHandler.isCustomerOwnerEnterprise(returnBillTypeId)) {
                        this.setValue(this.getBillTypeIdKey(), returnBillTypeId);
                    } else {
                        // 使用默认单据类型
                        this.setValue(this.getBillTypeIdKey(), 1019566135634448384L);
                    }
                }
            }

            if (returnChannel == null) {
                this.setValue("outchannel", null);
            } else {
                this.setValue("outchannel", returnChannel.getPkValue());
            }

            // Supplier, supply relation and sale channel come from the channel authorization only
            // when the bill-type key is billtype1 and both ids are above zero.
            if ("billtype1".equals(this.getBillTypeIdKey())) {
                long saleOrgId = DynamicObjectUtils.getPkValue(this.getF7Value("saleorg"));
                if (returnChannelId > 0 && saleOrgId > 0) {
                    String supplyRelation = this.getModel().getDataEntity().getString("supplyrelation");
                    DynamicObject channelAuthDynObj = SaleOrderUtil.getDefaultChannelAuthDynObj(
                        saleOrgId > 0 ? saleOrgId : null, returnChannelId > 0 ? returnChannelId : null, null,
                        supplyRelation);

                    if (channelAuthDynObj != null) {
                        // 供货商
                        this.setValue("supplierid", channelAuthDynObj.getLong("id"));
                        // 供货关系
                        this.setValue("supplyrelation", channelAuthDynObj.getString("supplyrelation"));
                        // 供货销售渠道
                        long saleChannelId = channelAuthDynObj.getLong("salechannel");
                        this.setValue("salechannel", saleChannelId > 0 ? saleChannelId : null);
                    }
                }

            }

            if (returnChannel == null) {
                this.setValue("balancechannelid", null);
                this.setValue("pricechannelid", null);
                this.setValue("rebatechannelid", null);
                this.setValue("businesschannelid", null);
                this.setValue("customerid", null);
            } else {
                // 定价渠道
                long priceChannelId = DynamicObjectUtils.getDynamicObjectLPkValue(returnChannel, "pricechannel");
                if (priceChannelId > 0) {
                    this.setValue("pricechannelid", priceChannelId);
                } else {
                    this.setValue("pricechannelid", returnChannel.getPkValue());
                }
                // 余额渠道
                long balanceChannelId = DynamicObjectUtils.getDynamicObjectLPkValue(returnChannel, "balancechannel");
                if (balanceChannelId > 0) {
                    this.setValue("balancechannelid", balanceChannelId);
                } else {
                    this.setValue("balancechannelid", returnChannel.getPkValue());
                }
                // 返利渠道
                long rebateChannelId = DynamicObjectUtils.getDynamicObjectLPkValue(returnChannel, "rebatechannel");
                if (rebateChannelId > 0) {
                    this.setValue("rebatechannelid", rebateChannelId);
                } else {
                    this.setValue("rebatechannelid", returnChannel.getPkValue());
                }
                // 业务渠道
                long businessChannelId = DynamicObjectUtils.getDynamicObjectLPkValue(returnChannel, "businesschannel");
                if (businessChannelId > 0) {
                    this.setValue("businesschannelid", businessChannelId);
                } else {
                    this.setValue("businesschannelid", returnChannel.getPkValue());
                }
                // 客户
                long customerId = DynamicObjectUtils.getDynamicObjectLPkValue(returnChannel, "customer");
                if (customerId > 0) {
                    this.setValue("customerid", customerId);
                } else {
                    this.setValue("customerid", null);
                }
            }
            // 清空结算币别
            if (returnChannel == null) {
                this.setValue("settlecurrencyid", null);
            } else {
                // 设置结算币别
                long channelCurrencyId = DynamicObjectUtils.getDynamicObjectLPkValue(returnChannel, "currency");
                if (channelCurrencyId > 0) {
                    this.setValue("settlecurrencyid", channelCurrencyId);
                } else {
                    this.setValue("settlecurrencyid", null);
                }
            }

            // 返回业务员和销售部门大小为2的数组
            long[] salerAndDepartmentIdArray = ReturnOrderHelper
                .getSalerAndDepartmentIdByReturnChannelAndSaleOrg(returnChannel, DynamicObjectUtils.getPkValue(this.getF7Value("saleorg")));
            if (salerAndDepartmentIdArray != null) {
                this.setValue("saler", salerAndDepartmentIdArray[0]);
                this.setValue("department", salerAndDepartmentIdArray[1]);
            } else {
                this.setValue("saler", null);
                this.setValue("department", null);
            }

            // 获取销售组织、退货渠道匹配的渠道销售关系信息列表的第一个
            List<DynamicObject> channelSaleOrgInfoList = getChannelSaleOrgInfoList();
            if (!CommonUtils.isNull(channelSaleOrgInfoList)) {
                DynamicObject dynObj = channelSaleOrgInfoList.get(0);
                // 业务员
                this.setValue("saler", DynamicObjectUtils.getPkValue(dynObj, "saler"));
                // 销售部门
                this.setValue("department", DynamicObjectUtils.getPkValue(dynObj, "department"));
            }

            // 设置收货地址
            DynamicObject channelAddress =
                ReturnOrderHelper.getAddressByReturnChannel(returnChannelId);
            if (channelAddress == null) {
                this.setValue("consigneeaddress", null);
            } else {
                this.setValue("consigneeaddress", channelAddress.getPkValue());
            }

            // 根据退货渠道默认车辆
            long vehicleId = ReturnOrderHelper.getVehicleIdByReturnChannel(returnChannelId);
            // A vehicle is set only when one is found; otherwise the current vehicle is kept.
            if (vehicleId > 0) {
                this.setValue("vehicleid", vehicleId);
            }

            // 将界面上已有的商品全部删除，便于重新加载
            this.getModel().deleteEntryData("itementry");
            this.getModel().createNewEntryRow("itementry");

            // 重新计算汇总字段
            this.getAlgorithm().calTotalFields();
        }

    }

    /**
     * 退库渠道改变
     */
    private void outChannelChanged() {

        // Every item row gets the out channel's default warehouse, or null when none is found or
        // the channel is cleared.
        long outChannelId = DynamicObjectUtils.getPkValue(this.getF7Value("outchannel"));
        long warehouseId = ReturnOrderHelper.getOutWarehouseByOutChannel(outChannelId);

        int itemEntrySize = this.getModel().getEntryRowCount("itementry");
        if (itemEntrySize > 0) {
            for (int i = 0; i < itemEntrySize; i++) {
                this.setValue("outwarehouse", warehouseId > 0 ? warehouseId : null, i);
            }
        }
    }

    /**
     * 供货商改变
     */
    private void supplierChanged() {

        // The payment term depends on both supplier and return channel, so it is looked up again
        // whenever the supplier changes.
        this.setValue("paytype", ReturnOrderHelper.getPayType(this.getF7Value("supplierid"), this.getF7Value("returnchannel")));// 根据供货商和退货渠道找付款条件
    }

    /**
     * 获取账户余额
     * 
     * @param key
     *            变更的字段
     * @param rowIndex
     *            行号
     */
    private void getRebateAccountAmountInfo(String key, int rowIndex) {

        // Only keys that affect balances do anything. Under rebate offsetting, accounttypeid
        // refreshes that row and other keys refresh every row by position. Under the balance model
        // all rows are refreshed from the service; with neither mode, nothing happens.
        switch (key) {

            case "salechannel":
            case "accounttypeid":
            case "settlecurrencyid":
            case "settleorgid":
            case "returnchannel":
            case "balancechannelid":
                // 使用返利对冲金额
                if (ReturnOrderHandler.isUseRebateAmount()) {
                    if ("accounttypeid".equals(key)) {
                        DynamicObject accountTypeDynObj =
                            getEntryF7Value("recentryentity", "accounttypeid", rowIndex);
                        // 设置可用余额
                        setAvailableBalance(accountTypeDynObj, rowIndex);
                    } else {
                        // 需刷新所有行可用余额
                        DynamicObjectCollection recEntryColl = this.getModel().getEntryEntity("recentryentity");
                        rowIndex = 0;
                        for (DynamicObject recEntryDynObj : recEntryColl) {
                            DynamicObject accountTypeDynObj =
                                recEntryDynObj.getDynamicObject("accounttypeid");
                            // 设置可用余额
                            setAvailableBalance(accountTypeDynObj, rowIndex);
                            rowIndex++;
                        }
                    }
                }
                // 启用余额模型
                else if (ReturnOrderHandler.isEnableBalModel()) {
                    // 获取对应的账户以及获取到后设置账户余额
                    setAvailableBalanceByDefined();
                }
                break;
            default:
                break;

        }

    }

    /**
     * 获取对应的账户以及获取到后设置账户余额
     */
    private void setAvailableBalanceByDefined() {

        // Chooses between two fixed rule ids, the second when a sale channel is set, and asks the
        // rebate account service for accounts of the whole order.
        DynamicObject orderDynObj = this.getModel().getDataEntity(true);
        long balRuleId = 1779182374035129344L;// 默认余额规则id
        long saleChannelId = DynamicObjectUtils.getPkValue(this.getF7Value("salechannel"));
        if (saleChannelId > 0) {
            balRuleId = 1779181806134757376L;// 存在供货销售渠道时的余额规则id
        }
        DynamicObject[] balanceDynObjs = (DynamicObject[])DispatchServiceHelper.invokeBizService("occ", "occba",
            "Occba_RebateAccountPoolService", "getRebateAccounts", new Object[] {orderDynObj, balRuleId});

        DynamicObjectCollection recEntryColl = this.getModel().getEntryEntity("recentryentity");
        // 可用余额
        int rowIndex = 0;
        // Each offset row takes the available balance of the account whose type matches its own.
        // The last match wins, and zero is used when none matches or the service returns nothing.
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
            // 设置可用余额
            this.setValue("availablebalance", availableBalanceAmount, rowIndex);
            rowIndex++;
        }
    }

    /**
     * 设置可用余额
     * 
     * @param receiptOffsetDynObj
     * @param rowIndex
     */
    private void setAvailableBalance(DynamicObject receiptOffsetDynObj, int rowIndex) {

        // The balance is keyed by settlement org, the balance channel and its customer, the sale
        // channel, the settle currency and the account type; missing values read as 0.
        long accountId = DynamicObjectUtils.getPkValue(receiptOffsetDynObj);
        long settleOrgId = DynamicObjectUtils.getPkValue(this.getF7Value("settleorgid"));
        long customerId = DynamicObjectUtils.getPkValue(this.getF7Value("balancechannelid"), "customer");
        long channelId = DynamicObjectUtils.getPkValue(this.getF7Value("balancechannelid"));
        long settleCurrencyId = DynamicObjectUtils.getPkValue(this.getF7Value("settlecurrencyid"));
        long saleChannelId = DynamicObjectUtils.getPkValue(this.getF7Value("salechannel"));
        BigDecimal availableBalanceAmount = SaleOrderBusinessHelper.getAvailableBalanceAmount(settleOrgId,
            customerId, channelId, saleChannelId, settleCurrencyId, accountId);

        // 设置可用余额
        this.setValue("availablebalance", availableBalanceAmount, rowIndex);
    }

    /**
     * 本次抵扣金额改变
     * 
     * @param oldValue
     * @param rowIndex
     */
    private void usedAmountChanged(Object oldValue, int rowIndex) {

        // 非手工调整的收款抵扣类型，本次抵扣不允许为负数
        DynamicObject recEntry = this.getModel().getEntryRowEntity("recentryentity", rowIndex);
        // Offset rows of the type checked by isAdjustType2ReceiptOffset cannot go below zero; a
        // negative deduction reverts to the old value and stops before any reallocation.
        if (ReturnOrderHandler.isAdjustType2ReceiptOffset(recEntry)) {

            BigDecimal usedAmount = BigDecimalUtil.getNullToZero(recEntry, "usedamount");
            if (BigDecimal.ZERO.compareTo(usedAmount) > 0) {
                this.setValue("usedamount", oldValue, rowIndex, false);

                this.getView().showTipNotification(
                    ResManager.loadKDString("非手工调整的收款抵扣类型不允许输入负数。", "ReturnOrderEdit_27", "occ-ocbsoc-formplugin"));
                return;
            }
        }

        // 共享抵扣的收款对冲行，将本次抵扣分摊到商品明细
        if (ReturnOrderHandler.isShareOffset(recEntry)) {

            ReturnOrderHandler.calRecDiscountByRecEntryEntity(getModel().getDataEntity(true));
            // 更新商品明细
            this.updateView("itementry");

        }

        // 启用余额模型或使用返利对冲金额时，重新计算资金账户的本次抵扣
        if (ReturnOrderHandler.isEnableBalModelOrUseRebateAmount()) {

            // Under either balance mode, money-account deductions are recomputed for the whole
            // order and the offset grid is refreshed.
            ReturnOrderHandler.calMoneyAccountRecEntryUsedAmount(getModel().getDataEntity(true));
            // 更新单据收款对冲
            this.updateView("recentryentity");
        }

    }

    /**
     * 刷新界面，商品分录同时刷新汇总金额
     */
    private void updateView(String key) {

        // The item entry refresh also refreshes the six total fields, because item amounts feed
        // them; any other key refreshes just that control.
        if (StringUtils.isNotEmpty(key)) {

            switch (key) {

                case "itementry":
                    this.getView().updateView("itementry");
                    this.getView().updateView("sumtaxamount");
                    this.getView().updateView("sumamount");
                    this.getView().updateView("sumtax");
                    this.getView().updateView("sumlocaltaxamount");
                    this.getView().updateView("sumlocalamount");
                    this.getView().updateView("sumlocaltax");
                    break;
                default:
                    this.getView().updateView(key);
                    break;
            }
        }

    }

    /**
     * 单击「查看余额」，跳转列表，并根据当前选中行设置列表的filter
     */
    private void showViewAccountBalance() {

        // Opens the flow-record list in a new main tab, filtered to the clicked offset row's
        // account type and the bill's channel, currency, org and customer.
        ListShowParameter parameter = new ListShowParameter();
        parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        parameter.setFormId("bos_list");
        parameter.setBillFormId("occba_flowrecord_layout");
        parameter.setHasRight(true);

        // 按渠道、账户类型、结算币别及组织、客户过滤
        DynamicObject channelDynObj = this.getF7Value("balancechannelid");
        long channelId = DynamicObjectUtils.getPkValue(channelDynObj);
        long customerId = DynamicObjectUtils.getPkValue(channelDynObj, "customer");
        long orgId = DynamicObjectUtils.getPkValue(this.getF7Value("settleorgid"));

        // 账户类型 获取当前选中行 设置filter
        int rowIndex = Integer.parseInt(this.getPageCache().get("operationcolumnap"));
        long accountTypeId =
            DynamicObjectUtils.getPkValue(getF7Value("accounttypeid", rowIndex));
        long settleCurrencyId = DynamicObjectUtils.getPkValue(this.getF7Value("settlecurrencyid"));
        ListFilterParameter listFilterParameter = new ListFilterParameter();
        QFilter filter = new QFilter("channel", "=", channelId);
        filter = filter.and(new QFilter("accout", "=", accountTypeId));
        filter = filter.and(new QFilter("stmcurrency", "=", settleCurrencyId));
        String supplyRelation = String.valueOf(this.getModel().getValue("supplyrelation"));
        // Supply relation B filters org and customer at 0 and matches the receiving channel to the
        // sale channel; any other relation uses the settlement org and customer.
        if ("B".equalsIgnoreCase(supplyRelation)) {// 供货关系为B时，组织和客户都为0
            filter = filter.and(new QFilter("org", "=", 0));
            filter = filter.and(new QFilter("customer", "=", 0));
            filter =
                filter.and(new QFilter("receivechannel", "=", DynamicObjectUtils.getPkValue(this.getF7Value("salechannel"))));
        } else {
            filter = filter.and(new QFilter("org", "=", orgId));
            filter = filter.and(new QFilter("customer", "=", customerId));
        }
        listFilterParameter.setFilter(filter);
        // 将结算组织作为自定义参数传给列表
        parameter.setCustomParam("org", orgId);

        parameter.setListFilterParameter(listFilterParameter);
        this.getView().showForm(parameter);
    }

    /**
     * 匹配配送关系，为所有商品行设置库存组织和仓库
     */
    private void matchDistributionRules() {

        // Matching runs only when the sale org enables inventory matching, the supply relation is
        // supply org, and the channel, org and area are all set.
        long saleOrgId = DynamicObjectUtils.getPkValue(this.getF7Value("saleorg"));
        if (!ReturnOrderHelper.getIsInventoryMatchBySaleOrg(saleOrgId)) {
            return;
        }

        String supplyRelation = this.getStringValue("supplyrelation");
        // 只有供货关系为供货组织时才匹配
        if (!ChannelSupplyRelation.SUPPLY_ORG.toString().equals(supplyRelation)) {
            return;
        }

        long returnChannelId = DynamicObjectUtils.getPkValue(this.getF7Value("returnchannel"));// 获取：退货渠道
        String admindivisionId = this.getStringValue("area");// 获取：收货地区
        if (returnChannelId <= 0 || saleOrgId <= 0 || StringUtils.isEmpty(admindivisionId)
            || !ReturnOrderHelper.getIsInventoryMatchBySaleOrg(saleOrgId)) {
            return;
        }

        // 商品：可能有多个
        long admindivisionIdL = Long.parseLong(admindivisionId);
        Set<Long> itemIdSet = this.getModel().getEntryEntity("itementry").stream()
            .map(r -> DynamicObjectUtils.getDynamicObjectLPkValue(r, "itemid")).collect(Collectors.toSet());

        if (admindivisionIdL > 0 && !CollectionUtils.isEmpty(itemIdSet)) {
            int itemEntrySize = this.getModel().getEntryRowCount("itementry");
            for (int i = 0; i < itemEntrySize; i++) {
                long itemId = DynamicObjectUtils.getPkValue(this.getF7Value("itemid", i));
                long[] stockOrgAndStockIdArray =
                    ReturnOrderHelper.getStockOrgAndStockByMatchDistributionRule(returnChannelId, saleOrgId,
                        admindivisionIdL, itemId);
                // A found rule sets the row's stock org and warehouse; no match clears both so no
                // stale location remains.
                if (stockOrgAndStockIdArray != null) {
                    // stockOrgAndStockIdArray[0]为库存组织
                    this.setValue("stockorgid", stockOrgAndStockIdArray[0], i);
                    // stockOrgAndStockIdArray[1]为仓库
                    this.setValue("stockid", stockOrgAndStockIdArray[1], i);
                } else {
                    this.setValue("stockorgid", null, i);
                    this.setValue("stockid", null, i);
                }
            }
        }

    }

    /**
     * 匹配配送关系--单个商品行
     */
    private void matchDistributionRulesByItem(int index) {

        // Single-row version of matchDistributionRules with the same checks plus a positive item
        // id on this row.
        long saleOrgId = DynamicObjectUtils.getPkValue(this.getF7Value("saleorg"));
        if (!ReturnOrderHelper.getIsInventoryMatchBySaleOrg(saleOrgId)) {
            return;
        }

        String supplyRelation = this.getStringValue("supplyrelation");
        // 只有供货关系为供货组织时才匹配
        if (!ChannelSupplyRelation.SUPPLY_ORG.toString().equals(supplyRelation)) {
            return;
        }

        long returnChannelId = DynamicObjectUtils.getPkValue(this.getF7Value("returnchannel"));// 获取：退货渠道
        String admindivisionId = this.getStringValue("area");// 获取：收货地区

        long itemId = DynamicObjectUtils.getPkValue(this.getF7Value("itemid", index));
        if (returnChannelId <= 0 || saleOrgId <= 0 || itemId <= 0 || StringUtils.isEmpty(admindivisionId)
            || !ReturnOrderHelper.getIsInventoryMatchBySaleOrg(saleOrgId)) {
            return;
        }

        long admindivisionIdL = Long.parseLong(admindivisionId);
        long[] stockOrgAndStockIdArray = ReturnOrderHelper.getStockOrgAndStockByMatchDistributionRule(
            returnChannelId, saleOrgId, admindivisionIdL, itemId);
        if (stockOrgAndStockIdArray != null) {
            // stockOrgAndStockIdArray[0]为库存组织
            this.setValue("stockorgid", stockOrgAndStockIdArray[0], index);
            // stockOrgAndStockIdArray[1]为仓库
            this.setValue("stockid", stockOrgAndStockIdArray[1], index);
        } else {
            this.setValue("stockorgid", null, index);
            this.setValue("stockid", null, index);
        }
    }

    // 以下为F7过滤

    /**
     * 区域过滤，只返回销售部门的上级组织
     * 
     * @param e
     */
    private void setRegionIdF7Select(BeforeF7SelectEvent e) {

        // Regions are limited to the department's superior orgs, found through structure "01", and
        // to the org pattern from system parameters.
        DynamicObject department = this.getF7Value("department");
        if (department == null) {
            this.getView().showTipNotification(
                ResManager.loadKDString("请先选择销售部门。", "ReturnOrderEdit_28", "occ-ocbsoc-formplugin"));
            e.setCancel(true);
            return;
        }

        e.getFormShowParameter().setCustomParam("isIncludeAllSub", true);
        long departmentId = DynamicObjectUtils.getPkValue(department);
        List<Long> orgParentIdList = OrgUnitServiceHelper.getAllSuperiorOrgs("01", departmentId);
        QFilter regionFilter = new QFilter("id", "in", orgParentIdList);

        regionFilter = regionFilter.and("orgpattern", "=", SysParamsUtil.getOrgPatternId());

        F7Utils.addF7Filter(e, regionFilter);
    }

    /**
     * 销售部门过滤
     * 
     * @param e
     */
    private void setDepartmentIdF7Select(BeforeF7SelectEvent e) {

        // Departments are limited to the admin orgs of the chosen saler; without a saler the list
        // does not open.
        DynamicObject saler = this.getF7Value("saler");
        if (saler == null) {
            this.getView()
                .showTipNotification(
                    ResManager.loadKDString("请先选择业务员。", "ReturnOrderEdit_30", "occ-ocbsoc-formplugin"));
            e.setCancel(true);
            return;
        }
        e.getFormShowParameter().setCustomParam("isIncludeAllSub", true);
        F7Utils.addF7Filter(e, new QFilter("id", "in", UserUtil.getAdminOrgIDs(saler.getPkValue())));
    }

    /**
     * 业务员F7过滤
     */
    private void setSalerIdF7Select(BeforeF7SelectEvent e) {
        // 指定渠道，直接过滤出该渠道的业务员集合
        Object returnChannelId = this.getF7PKValue("returnchannel");
        // Salers are limited to those of the records matching the return channel and sale org.
        // Zero ids are dropped, and when none remain no filter is added.
        if (returnChannelId == null) {
            e.setCancel(true);
            this.getView().showTipNotification(
                ResManager.loadKDString("请先选择退货渠道。", "ReturnOrderEdit_29", "occ-ocbsoc-formplugin"));
            return;
        }
        e.getFormShowParameter().setCustomParam("isIncludeAllSub", true);
        // 获取销售组织、退货渠道匹配的渠道销售关系信息列表
        List<DynamicObject> channelSaleOrgInfoList = getChannelSaleOrgInfoList();
        if (!CommonUtils.isNull(channelSaleOrgInfoList)) {
            Set<Long> salerIdSet =
                channelSaleOrgInfoList.stream().map(dynObj -> DynamicObjectUtils.getPkValue(dynObj, "saler"))
                    .collect(Collectors.toSet());
            // 去掉0
            salerIdSet.remove(0L);
            if (!CommonUtils.isNull(salerIdSet)) {
                F7Utils.addF7Filter(e, new QFilter("id", "in", salerIdSet));
            }
        }
    }

    /**
     * 获取销售组织、退货渠道匹配的渠道销售关系信息列表
     * 
     * @return
     */
    private List<DynamicObject> getChannelSaleOrgInfoList() {

        // Looks up records by the return channel and sale org id; a missing org passes 0.
        return SaleOrderBusinessHelper.getChannelSaleOrgInfoList(this.getF7Value("returnchannel"),
            DynamicObjectUtils.getPkValue(this.getF7Value("saleorg")));
    }

    /**
     * 业务员改变引起关联值改变
     */
    private void initDefaultDepartment() {

        // The saler's default admin org becomes the department; clearing the saler clears it.
        Object salerid = this.getF7PKValue("saler");
        if (salerid != null) {
            this.setValue("department", UserUtil.getDefaultAdminOrgID(salerid));
        } else {
            this.setValue("department", null);
        }
    }

    /**
     * 设置单据类型，设置期间忽略重新加载数据模型
     */
    private void setBillType(Object returnBillTypeId) {

        // The context flag is set only around the billtype write, so that write does not reload
        // the data model, and is reset right after.
        this.getModel().putContextVariable("IGNORE_RELOADDATAMODEL", true);
        this.setValue("billtype", returnBillTypeId);
        this.getModel().putContextVariable("IGNORE_RELOADDATAMODEL", false);
    }

    /**
     * 获取单据类型标识
     * 
     * @return
     */
    private String getBillTypeIdKey() {
        // The key comes from the inherited bill-type field id; code here compares it with
        // billtype1 to choose behavior.
        return this.getBillTypeFieldId();
    }

    /**
     * 没有收款折扣分录时，清空商品分录行的单独折扣
     */
    private void clearItemEntryDisDiscount() {

        // Only when the order has no receipt discount rows, every item row with a non-zero
        // recdiscount is reset to zero.
        DynamicObject returnOrder = this.getModel().getDataEntity(true);

        DynamicObjectCollection recDiscountEntry = returnOrder.getDynamicObjectCollection("recdiscountentry");
        if (CollectionUtils.isEmpty(recDiscountEntry)) {
            DynamicObjectCollection itemEntryCol = returnOrder.getDynamicObjectCollection("itementry");
            for (DynamicObject itemEntry : itemEntryCol) {
                if (BigDecimal.ZERO.compareTo(BigDecimalUtil.getNullToZero(itemEntry, "recdiscount")) != 0) {
                    this.setValue("recdiscount", BigDecimal.ZERO, itemEntry.getInt("seq") - 1);
                }
            }
        }

    }

    /**
     * 存在收款折扣分录时，计算商品分录行的单独折扣
     */
    private void calItemEntryDisDiscount() {

        // Only when receipt discount rows exist, they are allocated onto the items, then the items
        // and totals are refreshed.
        DynamicObject returnOrder = this.getModel().getDataEntity(true);

        DynamicObjectCollection recDiscountEntry = returnOrder.getDynamicObjectCollection("recdiscountentry");
        if (!CollectionUtils.isEmpty(recDiscountEntry)) {

            // 重新计算商品行的单独折扣
            ReturnOrderHelper.calRecDiscountByRecDiscountEntry(getModel().getDataEntity(true));
            this.updateView("itementry");

        }
    }

    /**
     * 重新计算单据收款对冲分摊金额
     */
    private void calRecEntryUsedAmount() {

        // Without receipt discount rows, and under either balance mode, shared deductions are
        // zeroed before money-account deductions are recomputed. With such rows, the deductions
        // are allocated from them.
        DynamicObject returnOrder = this.getModel().getDataEntity(true);

        DynamicObjectCollection recDiscountEntry = returnOrder.getDynamicObjectCollection("recdiscountentry");
        if (CollectionUtils.isEmpty(recDiscountEntry)) {// 即收款折扣分录为空

            // 清空共享抵扣行的本次抵扣，并重新计算资金账户的本次抵扣
            if (ReturnOrderHandler.isEnableBalModelOrUseRebateAmount()) {
                for (DynamicObject recEntry : returnOrder
                    .getDynamicObjectCollection("recentryentity")) {
                    if (ReturnOrderHandler.isShareOffset(recEntry)) {
                        if (BigDecimal.ZERO.compareTo(
                            BigDecimalUtil.getNullToZero(recEntry, "usedamount")) != 0) {
                            this.setValue("usedamount", BigDecimal.ZERO,
                                recEntry.getInt("seq") - 1);
                        }
                    }
                }
                ReturnOrderHandler.calMoneyAccountRecEntryUsedAmount(getModel().getDataEntity(true));
                this.updateView("recentryentity");
            }

        } else {// 即收款折扣分录不为空

            // 重新计算收款对冲分摊金额
            ReturnOrderHelper.calRecEntryUsedAmountByRecDiscountEntry(getModel().getDataEntity(true));
            this.updateView("recentryentity");
        }

    }

    /**
     * 变量折扣金额的影响字段
     * 
     * @param e
     * @param handleType
     */
    private void handleRecEntryUsedAmountOrItemEntryDisDiscount(PropertyChangedArgs e, int handleType) {

        // Routes a change to one of three passes: 1 clears item discounts, 2 recalculates them, 3
        // reallocates offsets. Channel and currency changes run only pass 3; item, quantity, unit,
        // price and discount changes run any of the three.
        String key = e.getProperty().getName();

        switch (key) {

            case "returnchannel":
            case "settlecurrencyid":
                if (handleType == 3) {// 操作收款抵扣分摊
                    calRecEntryUsedAmount();
                }
                break;

            case "itemid":
            case "auxptyid":
            case "qty":
            case "assistqty":
            case "unit":
            case "taxprice":
            case "discount":
                if (handleType == 1) {// 清空商品的单独折扣
                    clearItemEntryDisDiscount();
                } else if (handleType == 2) {// 计算商品的单独折扣
                    calItemEntryDisDiscount();
                } else if (handleType == 3) {// 操作收款抵扣分摊
                    calRecEntryUsedAmount();
                }
                break;

            default:
                break;

        }
    }

    /**
     * 变量折扣金额的影响字段，清空商品分录的单独折扣信息
     * 
     * @param e
     */
    private void clearItemEntryDisDiscount(PropertyChangedArgs e) {

        // Called before the key-specific handler, so discounts are cleared before values change.
        handleRecEntryUsedAmountOrItemEntryDisDiscount(e, 1);
    }

    /**
     * 变量折扣金额的影响字段，计算商品分录的单独折扣信息
     * 
     * @param e
     */
    private void handleItemEntryDisDiscount(PropertyChangedArgs e) {

        // Called after recalculation and pricing, so discounts use the new amounts.
        handleRecEntryUsedAmountOrItemEntryDisDiscount(e, 2);
    }

    /**
     * 变量折扣金额的影响字段，计算收款对冲的分摊金额
     * 
     * @param e
     */
    private void handleRecEntryUsedAmount(PropertyChangedArgs e) {

        // Called last in propertyChanged, after item discounts have been recalculated.
        handleRecEntryUsedAmountOrItemEntryDisDiscount(e, 3);
    }

    /**
     * 设置退货账户类型
     */
    private void setRebateAccountType() {

        // Supply channel maps to account type B and supply org to A; an empty or unknown relation
        // clears the type.
        String supplyRelation = getStringValue("supplyrelation");
        if (ChannelSupplyRelation.SUPPLY_CHANNEL.getValue().equals(supplyRelation)) {
            this.setValue("rebateaccounttype", "B");
        } else if (ChannelSupplyRelation.SUPPLY_ORG.getValue().equals(supplyRelation)) {
            this.setValue("rebateaccounttype", "A");
        } else {
            this.setValue("rebateaccounttype", null);
        }
    }
}
