package kd.occ.ocbsoc.formplugin.saleorder;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.control.AbstractGrid;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.CellClickListener;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.occ.ocbase.business.helper.saleorder.SaleOrderBusinessHelper;
import kd.occ.ocbase.common.helper.CUserHelper;
import kd.occ.ocbase.common.util.BigDecimalUtil;
import kd.occ.ocbase.common.util.BillTypeParameterHelper;
import kd.occ.ocbase.common.util.CommonUtils;
import kd.occ.ocbase.common.util.DynamicObjectUtils;
import kd.occ.ocbase.common.util.SaleOrderUtil;
import kd.occ.ocbase.common.util.StringUtils;
import kd.occ.ocbase.common.util.UserUtil;
import kd.occ.ocbase.formplugin.base.OcbaseBillPlugin;

/**
 * Edit plugin for the sales order form. It fills header defaults such as bill type, settlement
 * organization, exchange rate and department, builds channel lookup filters, and maintains
 * delivery plan rows under the item entry.
 */
public class SaleOrderEdit extends OcbaseBillPlugin
        implements BeforeF7SelectListener, RowClickEventListener, CellClickListener, TabSelectListener,
        ISaleOrderPrivatePlugin {
    /**
     * The department follows the salesperson. With no salesperson the department is cleared rather
     * than kept.
     */
    private void initDefaultDepartment() {
        //初始化部门
        Object salerid = this.getF7PKValue("salerid");
        if (salerid != null) {
            setValueByImport("departmentid", UserUtil.getDefaultAdminOrgID(salerid));
        }
        else {
            this.setValue("departmentid", null);
        }
    }

    /**
     * The customer owner defaults to "A" when the order channel has no order bill type, and later
     * steps still read that default.
     */
    protected void setBillTypeByOrderChannel() {
        //设置单据类型
        String customerOwner = "A";
        DynamicObject orderchannelDynObj = (DynamicObject) this.getF7Value("orderchannelid");
        boolean isFromImport = isFromImport();
        long orderBillTypeId = DynamicObjectUtils.getPkValue(orderchannelDynObj, "orderbilltype");
        // The supply relation is read before it may be overwritten further down, so the bill type
        // decision uses the value the form had on entry.
        Object supplyRelation = this.getModel().getValue("supplyrelation");
        boolean billtypeFlag = true;//单据类型标识
        String billtype = CommonUtils.getStringCustomParamValue(this.getView(), "billtypedata");
        if (orderBillTypeId > 0L) {
            DynamicObject dynObj = BillTypeParameterHelper.getBillTypeParameter("ocbsoc_saleorder", orderBillTypeId);
            customerOwner = DynamicObjectUtils.getString(dynObj, "customerowner");
            // The channel's bill type is taken only when its customer owner matches the current
            // supply relation, or when the form's billtypedata parameter is the pos or all
            // variant.
            if (("A".equals(supplyRelation) && "A".equalsIgnoreCase(customerOwner))
                    || ("B".equals(supplyRelation) && "B".equalsIgnoreCase(customerOwner))
                    || "ocbsoc_saleorder_pos".equals(billtype) || "ocbsoc_saleorder_all".equals(billtype)) {
                this.setValue("billtypedata", orderBillTypeId);
                billtypeFlag = false;
            }
        }
        // The fallback applies only when the channel's bill type was not taken and no bill type is
        // set yet, so a value the user already chose is kept. "B" supply relation uses the second
        // fixed id and anything else uses the first.
        if (billtypeFlag && this.getF7PKValue("billtypedata") == null) {
            long billTypeId = 100000L;
            if ("B".equals(supplyRelation)) {
                billTypeId = 100004L;
            }
            this.setValue("billtypedata", billTypeId);
        }
        this.triggerChangeEvent = true;

        // In the pos and all variants the supply relation is derived from the customer owner. Any
        // owner other than "B", including the default "A", gives "A".
        if ("ocbsoc_saleorder_pos".equals(billtype) || "ocbsoc_saleorder_all".equals(billtype)) {
            if ("B".equalsIgnoreCase(customerOwner)) {
                this.setValue("supplyrelation", "B");
            }else {
                this.setValue("supplyrelation", "A");
            }
        }

        // On import an explicit bill type id wins and is copied into billtypedata. Otherwise the
        // channel's bill type is stored, which is 0 when the channel has none.
        if (isFromImport) {
            if (getValue(getBillTypeIdKey()) == null) {
                setValue(getBillTypeIdKey(), orderBillTypeId);
            }
            else {
                setValue("billtypedata", getValue(getBillTypeIdKey()));
            }
            setBillParameters();
        }
        setBillTypeEnable();
    }

    /**
     * 控制单据类型是否可录入
     */
    private void setBillTypeEnable() {
        // Order control type "B" locks both bill type fields. Any other value, or no channel,
        // unlocks them.
        String controlType = DynamicObjectUtils.getString(getF7Value("orderchannelid"), "ordercontroltype");
        if ("B".equals(controlType)) {
            setUnEnable(new String[]{"billtypeid", "billtypedata"});
        }
        else {
            setEnable(new String[]{"billtypeid", "billtypedata"});
        }
    }
    
    /**
     * 获取销售组织对应公司作为结算组织
     */
    private void setSettleOrg(DynamicObject saleOrgDynObj) {
        // The settlement organization is the company of the sales organization. It is cleared when
        // there is no sales organization or no company is found.
        Object settleorgId = null;
        if(saleOrgDynObj != null) {
            Map<String, Object> map = OrgUnitServiceHelper.getCompanyByOrg(saleOrgDynObj.getLong("id"), Boolean.FALSE, Boolean.TRUE);
            if(!CollectionUtils.isEmpty(map)) {
                settleorgId = map.get("id");
            }
        }
        this.setValueByImport("settleorgid", settleorgId);
        // Rates depend on the settlement organization, so they are always refreshed after it
        // changes.
        setExRateTable();
    }
    
    /**
     * 根据结算组织设置汇率表、汇率和本位币
     */
    private void setExRateTable() {
        DynamicObject settleOrgDynObj = (DynamicObject) this.getF7Value("settleorgid");
        // The ids stay 0 when the settlement organization has no accounting setup, and 0 is
        // written back as an empty field.
        long exratetableId = 0L, basecurrrencyId = 0L;
        //获取结算组织综合配置中的汇率表、本位币
        DynamicObject accountingSysDynObj = SaleOrderBusinessHelper
                .getAccountingSysbase(DynamicObjectUtils.getPkValue(settleOrgDynObj));
        if(accountingSysDynObj != null) {
            exratetableId = accountingSysDynObj.getLong("exratetable");
            basecurrrencyId = accountingSysDynObj.getLong("basecurrrency");
        }
        
        // The rate converts the settlement currency to the base currency as of the order date.
        long settleCurId = DynamicObjectUtils.getPkValue(this.getF7Value("settlecurrencyid"));
        //获取汇率
        BigDecimal exchangeRate = SaleOrderBusinessHelper.getExchangeRate(settleCurId, basecurrrencyId,
                exratetableId, this.getDateFieldValue("orderdate"));
        this.setValueByImport("exchangeratetable", (exratetableId > 0L ? exratetableId : null));
        this.setValueByImport("exchangerate", exchangeRate);
        this.setValueByImport("basecurrencyid", (basecurrrencyId > 0L ? basecurrrencyId : null));

        //是否启用汇率控件
        exChangeRateEnable();
    }

    //是否启用汇率控件
    private void exChangeRateEnable(){
        Object baseCurDynObj = getF7PKValue("basecurrencyid");
        Object settleCurDynObj = getF7PKValue("settlecurrencyid");
        boolean enable = false;
        // The rate is locked only when both currencies are set and equal. An empty settlement
        // currency leaves it editable.
        if(settleCurDynObj!=null && settleCurDynObj.equals(baseCurDynObj)){
            enable = true;
        }
        this.getView().setEnable(!enable, "exchangerate");
    }
    
    private void setPromotionEntityEnable() {
        DynamicObjectCollection itemEntityColl = this.getModel().getEntryEntity("itementry");
        for (DynamicObject itemEntryDynObj : itemEntityColl) {
            // seq is 1-based and row indexes are 0-based, so seq 3 maps to row 2.
            setPromotionEntryEnable(itemEntryDynObj.getInt("seq") - 1);
        }
    }
    
    private void setPromotionEntryEnable(int rowIndex) {
        boolean isPromotionEntry = this.getBooleanValue("ispromotion", rowIndex);
        // Promotion rows are generated lines, so item, quantity and price fields are locked on
        // them.
        this.getView().setEnable(!isPromotionEntry, rowIndex, new String[]{"ispresent", "itemid", "auxptyid", "saleattrid",
                "stocktype", "unit", "approveqty", "reqqty", "approveassistqty", "assistreqqty", "price", "taxprice",
                "taxrateid", "pricediscount"});

    }
    
    /**
     * 校验商品是否录入
     */
    private boolean verifyItem(int rowIndex) {
        Object itemId = this.getEntryF7PKValue("itementry", "itemid", rowIndex);
        if (itemId == null) {
            this.getView().showTipNotification(ResManager.loadKDString("请先选择商品。", "SaleOrderEdit_14",
                    "occ-ocbsoc-formplugin", new Object[0]));
            return false;
        }
        return true;
    }

    /**
     * 校验销售组织是否录入
     */
    private boolean verifySaleOrg() {
        DynamicObject saleOrgDynObj = (DynamicObject) this.getF7Value("saleorgid");
        if (saleOrgDynObj == null) {

            this.getView().showTipNotification(ResManager.loadKDString("请先选择销售组织。", "SaleOrderEdit_0",
                    "occ-ocbsoc-formplugin", new Object[0]));

            return false;
        }
        return true;
    }
    
    /**
     * 下单渠道
     */
    private QFilter getOrderChannelFitler() {
        Object saleOrgId = this.getF7PKValue("saleorgid");
        //查询组织对应的下单渠道，如果下单渠道不为空
        Set<Long> channelIdSet = SaleOrderUtil.getOrderChannelIdBySaleOrg(saleOrgId);
        // With no channel for the sales organization, a filter on id 0 is returned instead of
        // null, so the lookup stays restricted.
        if(!CommonUtils.isNull(channelIdSet)) {
            QFilter filter = new QFilter("id", "in", channelIdSet);
            filter = filter.and(getCommonOwnerFitler());
            return filter;
        }
        return new QFilter("id", "=", 0);
    }
    
    /**
     * 收货渠道
     */
    private QFilter getReceiveChannelFilter(DynamicObject orderChannelDynObj) {
        // Each source below is OR-ed in, so every step widens the choice. Sources are the order
        // channel itself, channels sharing its legal channel, the company channel and its members,
        // channel authorizations, and channels authorized to the user. With no order channel the
        // result is null.
        if(orderChannelDynObj != null) {
            long legalchannelId = DynamicObjectUtils.getPkValue(orderChannelDynObj, "legalchannel");
            //下单渠道作为收货渠道
            QFilter filter = new QFilter("id", "=", orderChannelDynObj.getPkValue());
            if(legalchannelId > 0L) {
                filter = filter.or(new QFilter("legalchannel", "=", legalchannelId));
            }
            //公司渠道为当前下单公司渠道
            long companychannelId = DynamicObjectUtils.getPkValue(orderChannelDynObj, "companychannel");
            if(companychannelId > 0L) {
                filter = filter.or(new QFilter("id", "=", companychannelId)).or(new QFilter("companychannel", "=", companychannelId));
            }
            //获取渠道授权数据
            String relation = "A";
            // An empty supply relation is treated as "A".
            if(StringUtils.isNotNull(this.getValue("supplyrelation"))) {
                relation = this.getValue("supplyrelation").toString();
            }
            long saleOrgId = DynamicObjectUtils.getPkValue(this.getF7Value("saleorgid"));
            long saleChannelId = DynamicObjectUtils.getPkValue(this.getF7Value("salechannelid"));
            long orderChannelId = orderChannelDynObj.getLong("id");
            DynamicObjectCollection channelAuthColl = SaleOrderUtil.getChannelAuthColl(saleOrgId, orderChannelId,
                    saleChannelId, relation);
            if(!CommonUtils.isNull(channelAuthColl)) {
                filter = filter.or(new QFilter("id", "in", channelAuthColl.stream().map(obj->obj.getLong("id")).collect(Collectors.toSet())));
            }
            //获取用户渠道集合
            List<Long> channelIdList = CUserHelper.getAuthorizedChannelIdList();
            if(!CommonUtils.isNull(channelIdList)) {
                filter = filter.or(new QFilter("id", "in", channelIdList));
            }
            return filter;
        }
        return null;
    }

    /**
     * 校验选择的商品明细分录行的必填行
     */
    protected boolean verifyParentEntity() {
        // Checks stop at the first failing group. Missing required fields are reported before
        // combination items. Rows are shown 1-based, so selected rows 0 and 2 appear as "[1, 3]".
        int[] selectMaterialRows = ((EntryGrid) this.getControl("itementry")).getSelectRows();
        if (selectMaterialRows == null || selectMaterialRows.length == 0) {
            this.getView().showTipNotification(ResManager.loadKDString("请先选择商品明细分录行。", "SaleOrderEdit_15",
                    "occ-ocbsoc-formplugin", new Object[0]));
            return false;
        }
        IDataModel model = this.getModel();
        List<Integer> rowIndexList = new ArrayList<>(16);
        List<Integer> combineRowIndexList = new ArrayList<>(16);//组合商品行校验
        for (int i = 0; i < selectMaterialRows.length; i++) {
            int rowIndex = selectMaterialRows[i];
            DynamicObject unit = (DynamicObject) model.getValue("unit", selectMaterialRows[i]);
            BigDecimal qty = BigDecimalUtil.toBigDecimal(model.getValue("approveqty", selectMaterialRows[i]));
            DynamicObject itemDynObj = (DynamicObject) model.getValue("itemid", selectMaterialRows[i]);
            // A zero approved quantity counts as missing, just like an empty one.
            if (unit == null || qty == null || BigDecimal.ZERO.compareTo(qty) == 0 || itemDynObj == null) {
                rowIndexList.add(rowIndex + 1);
            }
            if(isCombEntry(itemDynObj)) {
                combineRowIndexList.add(rowIndex + 1);
            }
        }
        if (!CommonUtils.isNull(rowIndexList)) {
            String tip = String.format(ResManager.loadKDString("第%1$s行商品明细分录商品编码、计量单位、批准数量存在空值。",
                    "SaleOrderEdit_16", "occ-ocbsoc-formplugin", new Object[0]), rowIndexList);
            this.getView().showConfirm(
                    ResManager.loadKDString("商品编码、计量单位和批准数量存在空值", "SaleOrderEdit_17", "occ-ocbsoc-formplugin",
                            new Object[0]),
                    tip, MessageBoxOptions.OK, ConfirmTypes.Default, null);
            return false;
        }
        
        if(!CommonUtils.isNull(combineRowIndexList)) {
            String tip = String.format(ResManager.loadKDString("第%1$s行商品明细分录中的商品为组合商品，不允许新增交付计划行。", 
                    "SaleOrderEdit_23",  "occ-ocbsoc-formplugin", new Object[0]), combineRowIndexList);
            this.getView().showConfirm(
                    ResManager.loadKDString("组合商品不允许新增交付计划行。", "SaleOrderEdit_24", "occ-ocbsoc-formplugin",
                            new Object[0]),
                    tip, MessageBoxOptions.OK, ConfirmTypes.Default, null);
            return false;
        }
        return true;
    }

    /**
     * 每行自动生成交付计划
     */
    private void autoGendeliverplan() {
        int[] selectMaterialRows = ((EntryGrid)this.getControl("itementry")).getSelectRows();
        DynamicObject dataEntity = (DynamicObject)this.getModel().getDataEntity(true);
        // An empty selection does nothing. Confirmation is asked only when some selected row
        // already has plan rows. Otherwise plans are generated directly, and a yes answer returns
        // through the "gendeliverplan" callback.
        if (selectMaterialRows.length > 0) {
            List<Integer> rowIndexList = new ArrayList<>(16);
            Map<Integer, String> deliverEntryAndMaterialName = getDeliverEntry(dataEntity, selectMaterialRows);
            DynamicObjectCollection billentrys = dataEntity.getDynamicObjectCollection("itementry");
            for (int i = 0; i < selectMaterialRows.length; i++) {
                int rowIndex = selectMaterialRows[i];
                DynamicObject billentry = (DynamicObject) billentrys.get(rowIndex);
                DynamicObjectCollection deliverEntry = billentry.getDynamicObjectCollection("subentryentity");
                if (!CommonUtils.isNull(deliverEntry)) {
                    rowIndexList.add(rowIndex + 1);
                }
            }
            if ((!deliverEntryAndMaterialName.isEmpty()) && (!rowIndexList.isEmpty())) {
                ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener("gendeliverplan", this);
                String tips = String.format(
                        ResManager.loadKDString("商品明细分录第%1$s行已存在交付计划", "SaleOrderEdit_40",
                                "occ-ocbsoc-formplugin", new Object[0]),
                        new Object[] { rowIndexList });
                this.getView().showConfirm(
                        ResManager.loadKDString("分录行商品已经存在交付计划，是否重新生成？", "SaleOrderEdit_41",
                                "occ-ocbsoc-formplugin", new Object[0]),
                        tips, MessageBoxOptions.YesNo, ConfirmTypes.Default, confirmCallBacks);
            } else {
                createDeliverPlanEntry();
            }
        }
    }

    /**
     * Keyed by seq (1-based) of each selected item row that already has plan rows. The value is
     * the row's item field as a string.
     */
    private Map<Integer, String> getDeliverEntry(DynamicObject dataEntity, int[] selectRows) {
        Map<Integer, String> map = new HashMap<>();
        for (int i = 0; i < selectRows.length; i++) {
            DynamicObject parent = (DynamicObject) dataEntity.getDynamicObjectCollection("itementry").get(selectRows[i]);
            DynamicObjectCollection deliverEntry = parent.getDynamicObjectCollection("subentryentity");
            String itemName = parent.getString("itemid");
            int rowInt = parent.getInt("seq");
            if (!CommonUtils.isNull(deliverEntry)) {
                map.put(Integer.valueOf(rowInt), itemName);
            }
        }
        return map;
    }

    /**
     * 按明细行生成交付计划
     */
    private void createDeliverPlanEntry() {
        // Messages from each selected row are concatenated and shown once. Nothing is shown when
        // all rows return empty text.
        int[] selectRows = ((EntryGrid) this.getControl("itementry")).getSelectRows();

        StringBuilder strBuilder = new StringBuilder();
        int len = selectRows.length;
        for (int i = 0; i < len; i++) {
            strBuilder.append(inventoryMatch(selectRows[i]));
        }
        if (strBuilder.length() > 0) {
            getView().showMessage(strBuilder.toString());
        }
    }
    
    /**
     * Hook that does nothing here. Subclasses fill plan rows from their parent item row.
     */
    protected void setDeliverPlanEntry(DynamicObject deliverEntryDynObj, DynamicObject parentEntryDynObj) {
    }

    /**
     * 录入分录行新增后设置交付行值
     */
    private void setNewSubRowInfo(RowDataEntity[] rowDataEntities){
        AbstractGrid entry = (AbstractGrid)this.getControl("itementry");
        int focusRow = entry.getEntryState().getFocusRow();
        if(focusRow > -1){
            IDataModel model = this.getModel();
            Object unitId = this.getEntryF7PKValue("itementry", "unit", focusRow);
            Object baseUnitId = this.getEntryF7PKValue("itementry", "baseunit", focusRow);
            BigDecimal qty = BigDecimalUtil.toBigDecimal(model.getValue("approveqty", focusRow));
            if(unitId != null && baseUnitId != null && rowDataEntities != null && rowDataEntities.length > 0){
                //获取批量新增行的首行
                int rowIndex = rowDataEntities[0].getRowIndex();
                //计算批量可录入的批准数量
                if(rowIndex > -1){
                    // The new row gets the approved quantity left over after the plan rows before
                    // it, floored at zero. Example: approved 10 with earlier rows of 3 and 4
                    // leaves 3.
                    int entryRowCount = model.getEntryRowCount("subentryentity");
                    for (int i = 0; i < entryRowCount-1; i++) {
                        if(rowIndex > i){
                            BigDecimal plantQty = BigDecimalUtil.toBigDecimal(model.getValue("sub_qty", i));
                            qty = qty.subtract(plantQty);
                        }
                    }
                    if(BigDecimal.ZERO.compareTo(qty) > 0){
                        qty = BigDecimal.ZERO;
                    }
                    
                    //赋值出货视图数据
                    model.setValue("sub_itemid", this.getEntryF7PKValue("itementry", "itemid", focusRow), rowIndex);
                    model.setValue("sub_saleattrid", this.getEntryF7PKValue("itementry", "saleattrid", focusRow), rowIndex);
                    model.setValue("sub_unitid", unitId, rowIndex);
                    model.setValue("sub_baseunitid", baseUnitId, rowIndex);
                    model.setValue("sub_assistunitid", this.getEntryF7PKValue("itementry", "assistunitid", focusRow), rowIndex);
                    model.setValue("sub_qty", qty, rowIndex);
                    model.setValue("sub_requestdate", this.getValue("entryrequestdate", focusRow), rowIndex);
                    //获取首行的交付库存组织、交付仓库默认值
                    long distChannelId = DynamicObjectUtils.getPkValue(this.getF7Value("distributionchannelid"));
                    long stockOrgId = 0L;
                    // Stock organization and warehouse come from the distribution channel's
                    // default warehouse. Zero ids are written as empty.
                    if(distChannelId > 0L) {
                        DynamicObject defaultDynObj = SaleOrderBusinessHelper.getDefaultChannelWarehouse(distChannelId);
                        stockOrgId = DynamicObjectUtils.getPkValue(defaultDynObj, "erpstockorgid");
                        model.setValue("sub_stockorgid", stockOrgId > 0L ? stockOrgId : null, rowIndex);
                        long warehouseId = DynamicObjectUtils.getPkValue(defaultDynObj, "erpwarehouseid");
                        model.setValue("sub_warehouseid", warehouseId > 0L ? warehouseId : null, rowIndex);
                    }
                    long saleOrgId = DynamicObjectUtils.getPkValue(this.getF7Value("saleorgid"));
                    //stockOrgId为0，或分销渠道为空，则销售组织数据代替
                    if(stockOrgId == 0L && saleOrgId > 0L) {
                        List<Long> orgIdList = OrgUnitServiceHelper.getAllToOrg("03", "05", saleOrgId);
                        if(!CommonUtils.isNull(orgIdList)) {
                            model.setValue("sub_stockorgid", orgIdList.get(0), rowIndex);
                        }
                        model.setValue("sub_warehouseid", null, rowIndex);
                    }
                    
                    //配送方式默认值
                    model.setValue("distributionmodeid", 926596971228197888L, rowIndex);
                }
            }
        }
    }
    
    /**
     * 设置单行交付计划
     */
    private void setSubRowInfo(DynamicObject planEntryDynObj, DynamicObject parentEntryDynObj) {
        SaleOrderBusinessHelper.setDeliverPlanEntry(planEntryDynObj, parentEntryDynObj);
        // The helper writes to the data object, so the grid is refreshed to show the values.
        this.getView().updateView("subentryentity");
    }
    
    /**
     * 出货视图所有行都设置该字段值
     */
    private void setSubEntityFieldValue(String fieldKey, Object value) {
        // Sets the field on every plan row. An empty plan entry is left unchanged.
        DynamicObjectCollection planSubEntryColl = this.getModel().getEntryEntity("subentryentity");
        if (!CommonUtils.isNull(planSubEntryColl)) {
            int size = planSubEntryColl.size();
            for (int rowIndex = 0; rowIndex < size; rowIndex++) {
                this.setValue(fieldKey, value, rowIndex);
            }
        }
    }
    
    /**
     * 查询填充价格/含税净价
     */
    protected void fetchTaxPrice(String key, int rowIndex) {
        // Header fields reprice every item row. Item row fields reprice only the given row. Other
        // keys do nothing.
        switch (key) {
        /** 订货渠道、价格渠道、交易币种、单据日期、价格类型：所有行重新取价 **/
        case "orderchannelid":
        case "pricechannelid": case "settlecurrencyid":
        case "orderdate": case "pricetypeid":
            DynamicObjectCollection itemEntryColl = getModel().getEntryEntity("itementry");
            int entryCount = itemEntryColl.size();
            for(int index = 0; index < entryCount; index++) {
                fetchTaxPrice(index, entryCount);
            }
            break;
        /** 商品明细行字段变化：仅当前行重新取价 **/
        case "stocktype": case "operationmodeid": case "itemid":
        case "unit": case "saleattrid": case "approveqty":
        case "auxptyid": case "approveassistqty": case "ispresent":
            itemEntryColl = getModel().getEntryEntity("itementry");
            fetchTaxPrice(rowIndex, itemEntryColl.size());
            break;
        }
    }
}
