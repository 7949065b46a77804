package kd.occ.ocbsoc.formplugin.saleorder;

import com.alibaba.fastjson.JSONArray;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.BeforeImportDataEventArgs;
import kd.bos.entity.datamodel.events.InitImportDataEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.control.events.CellClickListener;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.occ.ocbase.business.helper.saleorder.SaleOrderBusinessHelper;
import kd.occ.ocbase.common.util.BigDecimalUtil;
import kd.occ.ocbase.common.util.CommonUtils;
import kd.occ.ocbase.common.util.DynamicObjectUtils;
import kd.occ.ocbase.common.util.StringUtils;
import kd.occ.ocbase.formplugin.base.OcbaseBillPlugin;

public class SaleOrderEdit extends OcbaseBillPlugin implements BeforeF7SelectListener, RowClickEventListener, CellClickListener, TabSelectListener, ISaleOrderPrivatePlugin {

    @Override
    public void beforeImportData(BeforeImportDataEventArgs e) {
        super.beforeImportData(e);
        Map<String, Object> sourceDataMap = e.getSourceData();
        // 渠道权限
        if (CommonUtils.isNotEmptyByImport(sourceDataMap, "orderchannelid")) {
            Object valetOrder = sourceDataMap.get("isvaletorder");
            // Only "0" counts as an automatic order. Any other value, including missing, takes the
            // manual path.
            boolean isAuto = "0".equals(valetOrder);
            DynamicObject dataDynObj = null;
            if (isAuto) {
                dataDynObj = verifyOrderChannelByAutoOrder(sourceDataMap);
            } else if (CommonUtils.isNotEmptyByImport(sourceDataMap, "saleorgid")) {
                dataDynObj = verifyOrderChannelByManualOrder(sourceDataMap);
            }
            if (dataDynObj == null) {
                // 取消导入
                e.setCancel(true);
                List<String> msgList = new ArrayList<>(1);
                msgList.add(ResManager.loadKDString("暂存状态、禁用状态、无供货关系、不在权限范围内的订货渠道不允许引入。",
                        "SaleOrderEdit_30", "occ-ocbsoc-formplugin", new Object[0]));
                // Header errors are reported at row 0, column 0.
                e.setCancelMessages(0, 0, msgList);
                e.setFireAfterImportData(false);
            }
        }

        // 校验订货分录
        Object itemEntry = sourceDataMap.get("itementry");
        // The index counts every entry, so error rows match source positions even for rows that
        // pass.
        int entryRowIndex = 0;
        // Entry data may come as a plain list or as a fastjson array. Both are checked the same
        // way.
        if (itemEntry instanceof ArrayList) {
            List<Object> itemEntryList = ((List) itemEntry);
            for (Object sourceData : itemEntryList) {
                itemEntryVerify(sourceData, entryRowIndex, e);
                entryRowIndex++;
            }
        } else {
            JSONArray entryJsonArray = (JSONArray) sourceDataMap.get("itementry");
            if (!CommonUtils.isNull(entryJsonArray)) {
                for (Object sourceData : entryJsonArray) {
                    itemEntryVerify(sourceData, entryRowIndex, e);
                    entryRowIndex++;
                }
            }
        }
    }

    /**
     * 订货分录校验
     *
     * @param sourceData    分录引入数据
     * @param entryRowIndex int
     * @param e             BeforeImportDataEventArgs
     */
    private void itemEntryVerify(Object sourceData, int entryRowIndex, BeforeImportDataEventArgs e) {
        Map<String, Object> itemEntryMap = CommonUtils.format4ImportAndApi(sourceData);
        // Only rows that carry an order line type are checked. Any failing row cancels the whole
        // import.
        if (CommonUtils.isNotEmptyByImport(itemEntryMap, "orderlinetypeid")) {
            DynamicObject dataDynObj = verifySupplementItem(itemEntryMap);
            if (dataDynObj == null) {
                // 取消导入
                e.setCancel(true);
                List<String> msgList = new ArrayList<>(1);
                msgList.add(ResManager.loadKDString("货补池中的商品不允许引入。",
                        "SaleOrderEdit_31", "occ-ocbsoc-formplugin", new Object[0]));
                // The message is attached to the row of the failing entry.
                e.setCancelMessages(entryRowIndex, 0, msgList);
                e.setFireAfterImportData(false);
            }
        }
    }

    @Override
    public void initImportData(InitImportDataEventArgs e) {
        super.initImportData(e);
    }

    /**
     * 属性值改变根据数据
     *
     * @param e            PropertyChangedArgs
     * @param key          String
     * @param rowIndex     int
     * @param oldValue     Object
     * @param newValue     Object
     */
    private void propertyChangedByData(PropertyChangedArgs e, String key, int rowIndex, Object oldValue, Object newValue) {
        if ("itemid".equals(key)) {
            this.itemChange(rowIndex);
            // The pk of oldValue, the previous item, is passed so the merged price of the item
            // being replaced is recomputed. Ids of 0 or less mean no previous item.
            long itemId = DynamicObjectUtils.getPkValue((DynamicObject) oldValue);
            if (itemId > 0) {
                Set<Long> itemIdSet = new HashSet<>(1);
                itemIdSet.add(itemId);
                setMergePrice(itemIdSet);
            }
        }
        // 校验订货数量
        checkOrderQuantity(key, rowIndex);
        // 注意方法之间的依赖关系
        switch (key) {
            case "saleorgid":
                // 销售组织改变
                this.saleOrgChanged();
                break;
            case "orderchannelid":
                // During import the entries are kept, because the channel arrives together with
                // the imported rows.
                if (!this.isFromImport()) {
                    // 订货渠道重新选择，清空商品、计划、促销分录
                    this.getModel().deleteEntryData("itementry");
                    this.getModel().deleteEntryData("plane_entry");
                    this.getModel().deleteEntryData("promotion_entry");
                    // 清空促销方案更新时间
                    this.getModel().setValue("promotionupatetime", null);
                }
                this.orderChannelChanged();
                // After clearing, one empty item row is added so the user can keep entering, but
                // only if none exist.
                if (!this.isFromImport()) {
                    if (this.getModel().getEntryRowCount("itementry") == 0) {
                        this.getModel().createNewEntryRow("itementry");
                    }
                }
                this.getAlgorithm().calTotalFields();
                break;
            case "settlecurrencyid":
                // 结算币别改变，更新汇率
                this.changeExchangeRate();
                break;
            case "exchangeratetable":
            case "exratedate":
                // 汇率表或汇率日期改变，更新汇率
                this.changeExchangeRate();
                break;
            case "billtypeid":
                //设置订单类型关联基础资料
                this.setBillParameters();
                break;
            case "billtypedata":
                //设置订单类型默认值
                this.setDefaultValueByBillTypeData();
                //ERP订单类型时设置默认渠道仓库
                if (100002L == DynamicObjectUtils.getPkValue(this.getF7Value("billtypedata"))) {
                    int size = this.getModel().getEntryRowCount("itementry");
                    for (int i = 0; i < size; i++) {
                        long channelWarehouseId = SaleOrderBusinessHelper.getDefaultErpChanelWarehouse(
                                DynamicObjectUtils.getPkValue(this.getF7Value("entryreceivechannelid", i)));
                        // A non-positive warehouse id is written as null, which clears the field.
                        this.setValueByImport("channelwarehouseid", channelWarehouseId > 0 ? channelWarehouseId : null, i);
                    }
                }
                break;
            case "orderdate":
                // 订货日期改变，更新默认到货日期
                this.initDefaultArrivalDate();
                break;
            case "requestdate":
                // 表头期望到货日期改变
                this.requestDateChange(this.getDateFieldValue("requestdate"), false, -1);
                break;
            case "entryrequestdate":
                // 分录期望到货日期改变
                this.requestDateChange((Date) this.getValue("entryrequestdate", rowIndex), false, rowIndex);
                //重新匹配库存
                this.inventoryMatchByFieldKey("entryrequestdate", rowIndex);
                break;
            case "sub_requestdate":
                this.requestDateChange((Date) this.getValue("sub_requestdate", rowIndex), true, rowIndex);
                break;
            case "entrytelephone":
                // 去除电话号码的前后空格
                Object tel = this.getValue("entrytelephone", rowIndex);
                if (!StringUtils.isEmpty(tel)) {
                    String telStr = tel.toString().trim();
                    this.setValue("entrytelephone", telStr, rowIndex);
                }
                break;
            case "autoedititementry":
                String msgStr = this.getPageCache().get("autoEditEntryTelephone");
                StringBuilder titleSb = new StringBuilder();
                StringBuilder contentSb = new StringBuilder();
                if (!CommonUtils.isNull(msgStr)) {
                    titleSb.append(ResManager.loadKDString("电话校验失败",
                            "SaleOrderEdit_33", "occ-ocbsoc-formplugin", new Object[0]));
                    // Each cached message is cleared once read, so it is shown only once.
                    this.getPageCache().put("autoEditEntryTelephone", null);
                    contentSb.append(msgStr);
                }
                String requestDateMsgStr = this.getPageCache().get("autoEditEntryRequestDate");
                if (!CommonUtils.isNull(requestDateMsgStr)) {
                    // The newline is added even when no phone message came first. In that case the
                    // title starts with a line break but is still non-empty, so the dialog shows.
                    titleSb.append("\n").append(ResManager.loadKDString("期望到货日期校验失败",
                            "SaleOrderEdit_58", "occ-ocbsoc-formplugin", new Object[0]));
                    contentSb.append("\n").append(requestDateMsgStr);
                    this.getPageCache().put("autoEditEntryRequestDate", null);
                }
                // 有校验失败时弹窗提示
                String titileStr = titleSb.toString();
                if (!CommonUtils.isNull(titileStr)) {
                    this.getView().showConfirm(titileStr, contentSb.toString(), MessageBoxOptions.OK, ConfirmTypes.Default, null);
                }
                break;
            case "salerid":
                this.initDefaultDepartment();
                break;
            case "departmentid":
                // 根据部门设置大区
                long departmentId = DynamicObjectUtils.getPkValue(this.getF7Value("departmentid"));
                long regionId = SaleOrderBusinessHelper.getRegionidByDepartment(departmentId);
                // Region id 0 means none was found and clears the field.
                this.setValue("regionid", regionId == 0 ? null : regionId);
                break;
            case "settleorgid":
                // 结算组织改变，更新汇率表
                this.setExRateTable();
                break;
            case "unit":
                // 单位改变
                this.unitChanged(rowIndex, key, oldValue);
                break;
            case "approveqty":
                this.clearPaymentRecEntry();
                // 数量改变，重新计算金额
                this.approveQtyChange(rowIndex);
                //设置标准价金额
                this.setStandardAmount(rowIndex);
                break;
            case "standardprice":
                //标准价改变，设置标准价金额
                this.setStandardAmount(rowIndex);
                break;
            case "reqqty":
                // 计算期间暂停字段联动
                this.triggerChangeEvent = false;
                this.getAlgorithm().calQtysByReqQty(rowIndex);
                this.triggerChangeEvent = true;
                break;
            case "approveassistqty":
                // 辅助单位审定数量改变
                this.assistApproveQtyChange(rowIndex);
                break;
            case "assistreqqty":
                this.getAlgorithm().calQtysByAssistReqQty(rowIndex);
                break;
            case "sub_qty":
                // 委托数量改变，重算数量
                this.getAlgorithm().calQtysBySubQty(this.getModel().getEntryRowEntity("subentryentity", rowIndex));
                this.updateViewPlanEntity(new String[]{"sub_baseqty"}, false);
                break;
            case "entryreceiveaddressid":
                this.entryReceiveaddressChange(rowIndex);
                break;
            case "pricediscount":
                BigDecimal taxprice = BigDecimalUtil.toBigDecimal(this.getValue("taxprice", rowIndex));
                BigDecimal priceDiscount = BigDecimalUtil.toBigDecimal(this.getValue("pricediscount", rowIndex));
                // 单位价格折扣不能大于含税单价
                if (priceDiscount != null && priceDiscount.compareTo(taxprice) > 0) {
                    this.setValue("pricediscount", oldValue, rowIndex, false);
                    this.getView().showTipNotification(ResManager.loadKDString("单位价格折扣不能大于含税单价。",
                            "SaleOrderEdit_35", "occ-ocbsoc-formplugin", new Object[0]));
                    // Returning here also skips everything after the switch: recalculation, price
                    // fetch, rebate, kit, plan-entry and sum updates.
                    return;
                }
                // 清空回款分录
                this.clearPaymentRecEntry();
                boolean autoEdit = this.getBooleanValue("autoedititementry");
                if (!autoEdit) {
                    // The previous discount is recorded only for user edits, not while
                    // "autoedititementry" is set.
                    this.setValue("oldpricediscount", priceDiscount, rowIndex);
                }
                break;
            case "taxprice":
                taxprice = BigDecimalUtil.toBigDecimal(this.getValue("taxprice", rowIndex));
                priceDiscount = BigDecimalUtil.toBigDecimal(this.getValue("pricediscount", rowIndex));
                // 含税单价不能小于单位价格折扣
                if (priceDiscount != null && priceDiscount.compareTo(taxprice) > 0) {
                    this.setValue("taxprice", oldValue, rowIndex, false);
                    this.getView().showTipNotification(ResManager.loadKDString("含税单价不能小于单位价格折扣。",
                            "SaleOrderEdit_36", "occ-ocbsoc-formplugin", new Object[0]));
                    return;
                }
                // 校验含税单价
                if(!this.verifyTaxPrice(oldValue,rowIndex)){
                	return;
                }
                break;
            case "entryreceivechannelid":
                // 明细中：收货渠道改变，更新收货信息
                Object receiveChannelId = this.getEntryF7PKValue("itementry", "entryreceivechannelid", rowIndex);
                this.setDefaultChannelAddress(receiveChannelId, rowIndex);
                // ERP订单类型时设置默认渠道仓库
                long channelWarehouseId = 0L;
                if (100002L == DynamicObjectUtils.getPkValue(this.getF7Value("billtypedata"))) {
                    channelWarehouseId = SaleOrderBusinessHelper.getDefaultErpChanelWarehouse(
                            DynamicObjectUtils.getPkValue(this.getF7Value("entryreceivechannelid", rowIndex)));
                }
                this.setValueByImport("channelwarehouseid", channelWarehouseId > 0 ? channelWarehouseId : null, rowIndex);
                break;

            case "sub_stockorgid":
                this.setValue("sub_warehouseid", null, rowIndex);
                break;

            case "sumreceivableamount":
                this.clearPaymentRecEntry();
                // 计算未收款汇总
                this.calcualteSumUnRecAmount();
                break;
            case "usedamount":
                // 本次使用金额改变
                this.usedAmountChange(oldValue, rowIndex);
                // 清空回款分录
                this.clearPaymentRecEntry();
                break;
            case "saleattrid":
                // 销售口径改变，更新委托分录销售口径
                DynamicObjectCollection deliveryEntryColl = this.getModel().getEntryEntity("subentryentity");
                if (!CommonUtils.isNull(deliveryEntryColl)) {
                    Object saleAttrIdObj = this.getValue("saleattrid", rowIndex);
                    for (DynamicObject entry : deliveryEntryColl) {
                        entry.set("sub_saleattrid", saleAttrIdObj);
                    }
                    this.getView().updateView("subentryentity");
                }
                break;
            case "receiptoffsetid":
                // 收款抵消科目改变，更新科目类型
                DynamicObject receiptOffsetDynObj = this.getEntryF7Value("recentryentity", "receiptoffsetid", rowIndex);
                this.setValue("accounttypeid",
                        DynamicObjectUtils.getPkValue(receiptOffsetDynObj, "moneyaccountid"), rowIndex);
                // Choosing an offset account defaults the used amount to the full bill amount of
                // that row.
                this.setValue("usedamount", this.getValue("billamount", rowIndex), rowIndex);
                // 设置回款分录可录性
                this.setRecentryentityEnable(rowIndex);
                break;
            case "taxrateid":
                // 设置税率
                DynamicObject taxrateDynObj = this.getEntryF7Value("itementry", "taxrateid", rowIndex);
                // With no tax rate chosen, the rate becomes zero instead of null.
                BigDecimal taxrate = BigDecimal.ZERO;
                if (taxrateDynObj != null) {
                    taxrate = taxrateDynObj.getBigDecimal("taxrate");
                }
                this.setValue("taxrate", taxrate, rowIndex);
                break;
            case "materialid":
                // 根据物料设置税率
                DynamicObject materialDynObj = this.getEntryF7Value("itementry", "materialid", rowIndex);
                Object taxrateId = null;
                if (materialDynObj != null) {
                    // A material without a positive tax rate id clears the row tax rate.
                    if (materialDynObj.getLong("taxrate_id") > 0) {
                        taxrateId = materialDynObj.getLong("taxrate_id");
                    }
                }
                this.setValueByImport("taxrateid", taxrateId, rowIndex);
                // 清空辅助属性
                this.setValueByImport("auxptyid", null, rowIndex);
                break;
            case "stocktype":
                // 库存类型改变，重新匹配库存
                this.inventoryMatchByFieldKey("stocktype", rowIndex);
                break;
            case "ispresent":
                // 根据是否赠品设置价格
                this.setPriceByPresent(rowIndex);
                boolean isPresent = this.getBooleanValue("ispresent", rowIndex);
                boolean isPromotion = this.getBooleanValue("ispromotion", rowIndex);
                // Only gifts outside a promotion trigger a merged price update.
                if (isPresent && !isPromotion) {
                    Set<Long> itemIdSet = getMergeItemIdSet(new int[]{rowIndex});
                    setMergePrice(itemIdSet);
                }
                break;
            case "istax":
                // 是否含税改变，重设各行价格
                int size = this.getModel().getEntryRowCount("itementry");
                for (int i = 0; i < size; i++) {
                    this.setPriceByPresent(i);
                }
                break;
            case "supplyrelation":
                // 供货关系改变
                Object supplyRelation = this.getValue("supplyrelation");
                // The customer is required only for supply relation "A".
                this.setMustInput("customerid", "A".equals(supplyRelation));
                this.setSaleChannelVisible();
                this.setPlaneEntrypanelVisible();
                this.setOrderLineTypeVisibleBySupplyRelation(supplyRelation);
                this.setOrderLineTypeBySupplyRelation(supplyRelation);
                this.setRebateAccountType(supplyRelation);
                break;
            case "auxptyid":
            case "promotiondiscount":
                // 清空回款分录
                this.clearPaymentRecEntry();
                break;
            case "billamount":
                // 设置提示信息
                this.setTipMsgByBillAmount(rowIndex);
                break;
            case "orderlinetypeid":
                // 订货行类型改变表体字段是否可录
                this.setOrderLineTypeEnable();
                break;
            case "availablebalance":
                this.setTipMsgByBillAmount(rowIndex);
                this.setRecentryTipMsgColor(rowIndex);
                break;
            case "isenough":
                this.setRecentryTipMsgColor(rowIndex);
                break;
            case "invoicetype":
                this.setFeildMustInputByInvoiceType();
                break;
            case "balancechannelid":
                // 结算渠道改变开票渠道也要改变
                DynamicObjectCollection itemEntryColl = this.getModel().getEntryEntity("itementry");
                long balanceChannelId = DynamicObjectUtils.getPkValue(this.getF7Value("balancechannelid"));
                long channelId = DynamicObjectUtils.getPkValue(this.getF7Value("orderchannelid"));
                int entryCount = itemEntryColl.size();
                for (int index = 0; index < entryCount; index++) {
                    // Every item row gets the balance channel, or the order channel when no
                    // balance channel is set.
                    this.setValue("invoicechannelid", balanceChannelId > 0 ? balanceChannelId : channelId, index);
                }
                // 结算渠道改变清空发票接受人
                this.setValue("invoeicetakerid", null);
                break;
            case "vehicleid":
                // 根据车辆设置配送方式
                long vehicleId = DynamicObjectUtils.getPkValue(this.getF7Value("vehicleid"));
                // "B" is set when a vehicle is chosen, and "A" otherwise.
                this.setValue("deliveryway", vehicleId > 0 ? "B" : "A");
                break;
            case "supplierid":
                // 供应商改变支付方式变化
                this.initPayType();
                // 供应商改变更新到货日期
                this.initDefaultArrivalDate();
                break;
            case "distributionchannelid":
                // 变化仓库及仓库组织
                long distChannelId = DynamicObjectUtils.getPkValue(this.getF7Value("distributionchannelid"));
                if (distChannelId > 0) {
                    SaleOrderBusinessHelper.setWarhouseByDistributionChalId(
                            this.getModel().getEntryEntity("itementry"), distChannelId);
                    // The plan entry view is refreshed only when a distribution channel is set.
                    this.updateViewPlanEntity(new String[]{"sub_stockorgid", "sub_warehouseid"}, false);
                }
                break;


            case "accountusemodel":
                //记账类型改变导致的变化
                this.setFieldVisibleByAccountUseModel();
                if ("B".equals(this.getValue("accountusemodel"))) {
                    DynamicObjectCollection entryColl = this.getModel().getEntryEntity("itementry");
                    long orderLindeType = getDefaultOrderlinetypeId();
                    int count = entryColl.size();
                    for (int i = 0; i < count; i++) {
                        // Gift rows get a fixed line type id. All other rows get the default line
                        // type.
                        if (this.getBooleanValue("ispresent", i)) {
                            this.setValue("orderlinetypeid", Long.valueOf(1275450424601722880L), i);
                        } else {
                            this.setValue("orderlinetypeid", orderLindeType, i);
                        }
                    }
                }
                break;
            default:
                break;
        }
        // 非引入时重新计算并取价
        if (!this.isFromImport()) {
            // Totals and price fetching are skipped during import so imported values are not
            // overwritten.
            this.getAlgorithm().calByChange(e);
            this.fetchTaxPrice(key, rowIndex);
        }

        this.getRebateAccountAmountInfo( key, rowIndex);
        // 套件商品处理
        this.setCombineSubItemField(key, rowIndex);
        // Plan-entry sync needs the event. It uses the parent row index of the first change in the
        // change set.
        if (!this.isFromImport() && e != null && e.getProperty() != null) {
            String propertyName = e.getProperty().getName();
            int parentRowIndex = e.getChangeSet()[0].getParentRowIndex();
            editPlanEntity(propertyName, newValue, parentRowIndex, rowIndex);
        }
        this.calculateRecBillAmount(key, rowIndex);
        //明细求和入口方法
        this.setItemEntrySumFiled(key);
    }

    /**
     * 商品分录操作
     */
    private void itemChange(int rowIndex) {
        // 普通商品处理
        this.normalItemChange(rowIndex);
        // 选择的商品id
        List<Object> itemIdList = new ArrayList<>(1);
        // The list holds at most the one item on this row. When the item was cleared it stays
        // empty, which makes combineItemChange only drop old kit rows.
        Object itemId = this.getEntryF7PKValue("itementry", "itemid", rowIndex);
        if (itemId != null) {
        	itemIdList.add(itemId);
        }
        // 处理套装商品，将套装商品拆分为子商品
        this.combineItemChange(itemIdList.toArray(new Long[itemIdList.size()]), rowIndex, true);
        // 选中当前行
        this.focusEntrySelectRow(rowIndex);
    }

    /**
     * 普通商品改变处理，非套装商品
     *
     * @param rowIndex 当前行下标
     */
    private void normalItemChange(int rowIndex) {
        // 商品分录部分默认字段设置
        this.setItemEntityFieldInfo(rowIndex);
        // 套件id设置为空
        this.setValue("combinationid", null, rowIndex);
        // 计算期间暂停字段联动
        this.triggerChangeEvent = false;
        // 按审定数量和需求数量重算数量
        this.getAlgorithm().calQtysByApproveQty(rowIndex);
        this.getAlgorithm().calQtysByReqQty(rowIndex);
        this.triggerChangeEvent = true;
        // 重新匹配库存
        this.inventoryMatchByFieldKey("itemid", rowIndex);
    }

    /**
     * 套件商品改变事件
     *
     * @param selectItemIds   需要处理的商品id数组
     * @param currentRowIndex 当前处理的行
     * @param isEditRow       编辑行，true，在原来行上编辑，false,在原来行基础上新增行
     */
    private void combineItemChange(Long[] selectItemIds, int currentRowIndex, boolean isEditRow) {
        // 删除当前行关联的套件信息
        this.removeCombineEntry(new int[]{currentRowIndex}, false);
        // An empty id array (the item was cleared) only removes the old kit rows and returns.
        if (CommonUtils.isNull(selectItemIds)) {
            return;
        }
        // 查询套件子商品
        DynamicObjectCollection combineItemDynColl = this.queryCombineItemDynColl(selectItemIds);
        int size = combineItemDynColl.size();

        // 按套件商品id分组
        Map<Long, List<DynamicObject>> combineItemDynMap = new HashMap<>(size);
        if (!CommonUtils.isNull(combineItemDynColl)) {
            combineItemDynMap = combineItemDynColl.stream().collect(Collectors.
                    groupingBy(obj -> obj.getLong("combitemid")));
        }
        // Insertion starts right below the current row, which is reused for the first item or kit
        // header.
        int iAddRow = currentRowIndex + 1;
        List<DynamicObject> combineItemDynList = null;

        // 添加数据行
        int entryCount = size + selectItemIds.length;
        for (int i = 1; i < entryCount; i++) {
            this.getModel().insertEntryRow("itementry", iAddRow++);
        }

        for (long selectItemId : selectItemIds) {
            // 分为单一商品和套装商品两种情况
            combineItemDynList = combineItemDynMap.get(selectItemId);
            if (CommonUtils.isNull(combineItemDynList)) {
                // 非套装商品，直接在当前行上设置商品
                if (!isEditRow) {
                    this.setValue("itemid", selectItemId, currentRowIndex, false);
                    this.normalItemChange(currentRowIndex);
                    this.fetchTaxPrice(currentRowIndex, entryCount);
                }
                currentRowIndex++;
            } else {
                // 填充套件和子商品数据
                this.fillSubItemEntryData(combineItemDynList,
                        selectItemId, combineItemDynList.get(0).getLong("id"), currentRowIndex);
                this.fetchTaxPrice(currentRowIndex, entryCount);
                // 移动行号到下一个需要插入的数据
                currentRowIndex = currentRowIndex + combineItemDynList.size() + 1;
            }

        }
    }

}
