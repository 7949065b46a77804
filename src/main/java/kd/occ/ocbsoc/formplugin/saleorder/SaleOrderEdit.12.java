package kd.occ.ocbsoc.formplugin.saleorder;

import java.math.BigDecimal;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.report.CellStyle;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.CellClickListener;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.billtype.BillTypeServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.occ.ocbase.common.enums.EnableStatusEnum;
import kd.occ.ocbase.common.enums.StatusEnum;
import kd.occ.ocbase.common.helper.CUserHelper;
import kd.occ.ocbase.common.util.BigDecimalUtil;
import kd.occ.ocbase.common.util.BillTypeParameterHelper;
import kd.occ.ocbase.common.util.ChannelDeployUtil;
import kd.occ.ocbase.common.util.CommonUtils;
import kd.occ.ocbase.common.util.CustomerParamsUtil;
import kd.occ.ocbase.common.util.DynamicObjectUtils;
import kd.occ.ocbase.common.util.F7Utils;
import kd.occ.ocbase.common.util.QueryUtil;
import kd.occ.ocbase.common.util.SaleOrderUtil;
import kd.occ.ocbase.common.util.StringUtils;
import kd.occ.ocbase.common.util.SysParamsUtil;
import kd.occ.ocbase.common.util.UserUtil;
import kd.occ.ocbase.formplugin.base.OcbaseBillPlugin;

public class SaleOrderEdit extends OcbaseBillPlugin implements BeforeF7SelectListener,RowClickEventListener
,CellClickListener,TabSelectListener, ISaleOrderPrivatePlugin {

    /**
     * 缓存
     * */
    private Map<String,Object> tempCache = new HashMap<>(); 

    /***
     * 根据账户使用模式设置字段是否显示
     */
    private void setFieldVisibleByAccountUseModel() {
        // Mode "B" hides line type, bill amount and supplement items and shows rebate account use.
        // Any other mode does the opposite.
        Boolean flag = "B".equals(this.getValue("accountusemodel"));
        this.getView().setVisible(!flag,"orderlinetypeid", "billamount", "additemsupplement");
        this.getView().setVisible(flag,"rebateaccountuse");
    }
    
    /**
     * 供货关系设置 分录显示
     */
    private void setPlaneEntrypanelVisible() {
        // Supply relation "A" shows the plan entry and delivery plan generation, and makes the
        // plan stock org mandatory.
        boolean isOrg = "A".equals(this.getValue("supplyrelation"));
        this.getView().setVisible(isOrg, "plane_entrypanel","gendeliverplan");
        setMustInput("sub_stockorgid1", isOrg);
    }
    
    private void setItemEntityFiledVisible() {
        long saleOrgId = DynamicObjectUtils.getPkValue(this.getF7Value("saleorgid"));
        // The promotion bar follows the sale org's promotion setting.
        boolean isOpenPromotion = ChannelDeployUtil.getOpenPromotion(saleOrgId);
        this.getView().setVisible(isOpenPromotion, "bar_promotion");
    }
    
    private void setOrderLineTypeEnable() {
        DynamicObjectCollection itemEntryColl = this.getModel().getEntryEntity("itementry");
        // With no item rows there is nothing to toggle and no query is run.
        if(CommonUtils.isNull(itemEntryColl)) {
            return;
        }
        // Collects every row's line type id. The query then keeps only line types whose money
        // account supports items.
        List<Long> idList = itemEntryColl.stream().map(dynObj -> DynamicObjectUtils.getPkValue(dynObj, "orderlinetypeid")).collect(Collectors.toList());
        
        QFilter filter = QFilter.join("moneyaccountid", String.join(".","ocdbd_incentiveaccount","id"), new QFilter(String.join(".","ocdbd_incentiveaccount","issupportitem"),"=","1"));
        filter = filter.and(new QFilter("id", "in", idList));
        
        DynamicObjectCollection dynColl = QueryServiceHelper.query("ocdbd_orderlinetype", "id", filter.toArray());
        // seq is 1-based and row indexes are 0-based, so seq 3 maps to row 2.
        List<Integer> rowIndexList = itemEntryColl.stream().map(dynObj -> dynObj.getInt("seq") - 1).collect(Collectors.toList());
        
        if(!CommonUtils.isNull(dynColl)) {
            List<Long> lineTypeIdList =dynColl.stream().map(dynObj -> dynObj.getLong("id")).collect(Collectors.toList());
            List<Integer> indexList = itemEntryColl.stream().filter(dynObj -> lineTypeIdList.contains(DynamicObjectUtils.getPkValue(dynObj, "orderlinetypeid")))
                    .map(dynObj -> dynObj.getInt("seq") - 1).collect(Collectors.toList());
            
            // Rows whose line type account supports items get the line type locked. Every other
            // row is re-enabled below, so each row is set one way or the other on every call.
            this.setOrderLineTypeEnable(indexList,Boolean.FALSE);
            
            rowIndexList.removeAll(indexList);
        }
        
        this.setOrderLineTypeEnable(rowIndexList,Boolean.TRUE);
        
    }
    
    private void setOrderLineTypeEnable(List<Integer> rowIndexList,Boolean isEnable) {
        for(Integer rowIndex : rowIndexList) {
            this.getView().setEnable(isEnable, rowIndex, "orderlinetypeid");
        }
    }
    
    private void setFeildMustInputByInvoiceType() {
        Object invoiceType = this.getValue("invoicetype");
        // Taker, phone and address become mandatory for any invoice type except empty or "2".
        // Taker and address are also disabled when not mandatory.
        boolean flag = !StringUtils.isEmpty(invoiceType) && !"2".equals(invoiceType);
        this.setMustInput("invoeicetakerid", flag);
        this.setMustInput("invoicephone", flag);
        this.setMustInput("invoiceaddress", flag);
        
        this.getView().setEnable(flag, "invoeicetakerid","invoiceaddress");
    }
    
    private void setIsKneadPrice(int rowIndex) {
        boolean paramIsKneadPrice = CustomerParamsUtil.isKneadPrice(this.getF7PKValue("saleorgid"));
        DynamicObject itemDynObj = (DynamicObject) this.getF7Value("itemid", rowIndex);
        
        // Price kneading is on only when both the sale org parameter and the item's own flag allow
        // it.
        boolean isKneadPrice = paramIsKneadPrice && DynamicObjectUtils.getBoolean(itemDynObj, "iskneadprice");
        this.setValue("iskneadprice", isKneadPrice, rowIndex);
    }
    
    /**
     * 获取组合品拆分时 源头行id（变更单取源单分录id）
     * @param rowIndex
     */
    private long getCombineParentId(int rowIndex) {
        DynamicObject itemEntryDynObj = (DynamicObject) this.getRowInfo("itementry", rowIndex);
        long entryId = DynamicObjectUtils.getPkValue(itemEntryDynObj);
        // On a change bill the source bill's entry id is used when present, so split combination
        // lines point back to the original row. Otherwise the row's own id is used.
        boolean isChangeBill = "ocbsoc_xsaleorder".equals(this.getModel().getDataEntity().getDataEntityType().getName());
        if(isChangeBill) {
            long entrySrcId = DynamicObjectUtils.getPkValue(itemEntryDynObj, "billentrysrcid");
            if(entrySrcId > 0) {
                entryId = entrySrcId;
            }
        }
        
        return entryId;
    }

    /***
     * 字段赋值统一根调用
     * 
     * @param key
     * @param value
     */
    private void setValueByImport(String key, Object value) {
        boolean isImport = this.isFromImport();
        // A value whose text is "0" is treated as no value, so a zero id or amount clears the
        // field instead of storing 0. The same rule applies in the two row overloads below.
        if (value != null && value.toString().equals("0")) {
            value = null;
        }
        // On import, a value already on the header wins. The change handler is then replayed with
        // that current value, so fields derived from it are still filled even though nothing is
        // written.
        if (isImport) {
            if (this.getValue(key) == null) {
                this.setValue(key, value);
            } else {
                this.propertyChangedByData(null, key, 0, null, this.getValue(key));
            }
        } else {
            this.setValue(key, value);
        }

    }

    private void setValueByImport(String key, Object value, int rowIndex) {
        boolean isImport = this.isFromImport();
        if (value != null && value.toString().equals("0")) {
            value = null;
        }
        if (isImport) {
            // On import, a row value is overwritten only when it is null or a BigDecimal equal to
            // zero. The change handler is replayed afterwards either way, so dependent row fields
            // follow whichever value ended up on the row.
            if ((this.getValue(key, rowIndex) == null) || (this.getValue(key, rowIndex) instanceof BigDecimal && BigDecimalUtil.toBigDecimal(this.getValue(key, rowIndex)).compareTo(ZERO) == 0)) {
                this.setValue(key, value, rowIndex);
            }
            this.propertyChangedByData(null, key, rowIndex, null, this.getValue(key, rowIndex));
            
        } else {
            this.setValue(key, value, rowIndex);
        }
    }

    private void setValueByImport(String key, Object value, int rowIndex, boolean isTriggerChangeEvent) {
        boolean isImport = this.isFromImport();
        if (value != null && value.toString().equals("0")) {
            value = null;
        }
        if (isImport) {
            if ((this.getValue(key, rowIndex) == null) || (this.getValue(key, rowIndex) instanceof BigDecimal && BigDecimalUtil.toBigDecimal(this.getValue(key, rowIndex)).compareTo(ZERO) == 0)) {
                this.setValue(key, value, rowIndex, isTriggerChangeEvent);
            }
            // The handler is replayed only when the caller asked for change events, matching the
            // flag passed to setValue.
            if(isTriggerChangeEvent) {
                this.propertyChangedByData(null, key, rowIndex, null, this.getValue(key, rowIndex));
            }
        } else {
            this.setValue(key, value, rowIndex, isTriggerChangeEvent);
        }
    }
    
    /**
     * <br>Description:自动下单订单渠道(orderchannelid)验证
     *
     * @param sourceDataMap
     */
    private DynamicObject verifyOrderChannelByAutoOrder(Map<String,Object> sourceDataMap) {
        DynamicObject dataDynObj = null;
        Map<String, Object> orderChannelMap = CommonUtils.format4ImportAndApi(sourceDataMap.get("orderchannelid"));
        
        String field = "getAuthorizedChannelIdList";
        List<Long> list = null;
        // The authorized channel list is kept in the page cache as JSON, so the user lookup runs
        // once per page rather than once per imported order.
        if (!CommonUtils.isNull(getPageCache().get(field))) {
            list = SerializationUtils.fromJsonString(getPageCache().get(field), List.class);
        } else{
            list = CUserHelper.getAuthorizedChannelIdList(UserUtil.getCurrUserId());
            getPageCache().put(field, SerializationUtils.toJsonString(list));
        }
        
        // If the user has no authorized channels, no lookup is done and null is returned.
        if(!CommonUtils.isNull(list)) {
            String orderChannelProp = (String)orderChannelMap.get("importprop");
            QFilter filter = new QFilter("id", "in", list);
            
            filter = filter.and(orderChannelProp,"=",orderChannelMap.get(orderChannelProp));
            dataDynObj = CommonUtils.getBaseDataFromCacheByImport(sourceDataMap, "orderchannelid", "ocdbd_channel", null, filter.toArray(), true, tempCache);
        }
        
        return dataDynObj;
        
    }
    
    /**
     * <br>Description:手工下单订单渠道(orderchannelid)验证
     *
     * @param sourceDataMap
     */
    private DynamicObject verifyOrderChannelByManualOrder(Map<String,Object> sourceDataMap) {
        Map<String, Object> saleOrgMap = CommonUtils.format4ImportAndApi(sourceDataMap.get("saleorgid"));
        Map<String, Object> orderChannelMap = CommonUtils.format4ImportAndApi(sourceDataMap.get("orderchannelid"));
        
        String saleOrgProp = (String)saleOrgMap.get("importprop");
        String orderChannelProp = (String)orderChannelMap.get("importprop");
        Object saleOrg = saleOrgMap.get(saleOrgProp);
        Object orderChannel = orderChannelMap.get(orderChannelProp);
        
        // The channel must come from an authorization row matching both the sale org and the
        // channel by their import property. The channel must also be authorized for the user,
        // audited and enabled, and the authorization row itself must be enabled.
        QFilter filter = new QFilter(String.join(".","saleorg",saleOrgProp), "=", saleOrg);
        filter = filter.and(String.join(".","orderchannel",orderChannelProp),"=",orderChannel);
        filter = filter.and(CUserHelper.getAuthorizedChannelFilter(String.join(".", "orderchannel","id")));
        filter = filter.and(String.join(".", "orderchannel", "status"), "=", StatusEnum.AUDIT.getValue());
        filter = filter.and(String.join(".", "orderchannel", "enable"), "=", EnableStatusEnum.ENABLE.getValue());
        filter = filter.and("enable","=",EnableStatusEnum.ENABLE.getValue());
        return CommonUtils.getBaseDataFromCacheByImport(sourceDataMap, "orderchannelid", "ocdbd_channel_authorize", null, filter.toArray(), true, tempCache);
    }
    
    /**
     * 获取补充单行单别数据（资金账户不支持物品或无资金账户）
     * @param sourceDataMap
     */
    private DynamicObject verifySupplementItem(Map<String,Object> sourceDataMap) {
        Map<String, Object> orderLineTypeMap = CommonUtils.format4ImportAndApi(sourceDataMap.get("orderlinetypeid"));
        String orderLineTypeProp = (String)orderLineTypeMap.get("importprop");
        Object orderLineType = orderLineTypeMap.get(orderLineTypeProp);
        
        QFilter filter = new QFilter(orderLineTypeProp, "=", orderLineType);
        
        // A line type qualifies when its money account does not support items, or when it has no
        // money account (id 0).
        QFilter accountfilter = new QFilter(String.join(".", "moneyaccountid","issupportitem"),"=","0");
        accountfilter = accountfilter.or(new QFilter("moneyaccountid", "=", 0L));
        
        filter = filter.and(accountfilter);
        
        return CommonUtils.getBaseDataFromCacheByImport(sourceDataMap, "orderlinetypeid", "ocdbd_orderlinetype", null, filter.toArray(), true, tempCache);
    }
    
    private void setRecentryTipMsgColor(int rowIndex) {
        ArrayList<CellStyle> cellStyleList = new ArrayList<>(1);
        CellStyle cellStyle = new CellStyle();
        cellStyle.setRow(rowIndex);
        cellStyle.setFieldKey("tipmsg");
        cellStyle.setForeColor("#000000");
        
        // Tip text is black by default and red when the row is not enough. Only the one cell is
        // restyled.
        if(!this.getBooleanValue("isenough", rowIndex)) {
            cellStyle.setForeColor("#ff5257");
        }
        
        cellStyleList.add(cellStyle);
        EntryGrid entryGridControl = (EntryGrid) this.getControl("recentryentity");
        entryGridControl.setCellStyle(cellStyleList);
    }

    /**
     * 订货渠道F7选择
     * @param e
    */
    private void setOrderChannelIdF7Select(BeforeF7SelectEvent e) {
        // A sale org is required first because the channel filter depends on it.
        if (this.getF7PKValue("saleorgid") == null) {
            e.setCancel(true);
            this.getView().showTipNotification(ResManager.loadKDString("请先选择销售组织。", "SaleOrderEdit_0", "occ-ocbsoc-formplugin", new Object[0]));
            return;
        }
        F7Utils.addF7Filter(e, getOrderChannelFitler());
    }
    
    
    /**
     * 业务员F7选择
     * @param e
     */
    private void setSalerIdF7Select(BeforeF7SelectEvent e) {
        Object orderChannelId = this.getF7PKValue("orderchannelid");
        // The order channel must be chosen first. The prompt shows the field's display name.
        if (orderChannelId == null) {
            e.setCancel(true);
            LocaleString fieldName = this.getModel().getDataEntityType().getProperty("orderchannelid").getDisplayName();
            this.getView().showTipNotification(MessageFormat.format(ResManager.loadKDString("请先选择{0}。", "SaleOrderEdit_59", "occ-ocbsoc-formplugin", new Object[0]), fieldName));
            return;
        }

        // The F7 is asked to include all sub-levels.
        e.getFormShowParameter().setCustomParam("isIncludeAllSub", true);
        List<DynamicObject> channelSaleOrgInfoList = this.getChannelSaleOrgInfoList();
        if (!CommonUtils.isNull(channelSaleOrgInfoList)) {
            // Rows without a saler give 0, which is dropped. If no saler remains, no filter is
            // added and every saler is offered.
            Set<Long> salerIdSet = channelSaleOrgInfoList.stream().map(dynObj -> DynamicObjectUtils.getPkValue(dynObj, "saler")).collect(Collectors.toSet());
            salerIdSet.remove(0L);
            if (!CommonUtils.isNull(salerIdSet)) {
                F7Utils.addF7Filter(e, new QFilter("id", "in", salerIdSet));
            }
        }
    }
    
    /**
     * 销售部门F7选择
     * @param e
     */
    private void setDepartmentIdF7Select(BeforeF7SelectEvent e) {
        DynamicObject saler = (DynamicObject) this.getF7Value("salerid");
        if (saler == null) {
            this.getView().showTipNotification(ResManager.loadKDString("请先选择业务员。", "SaleOrderEdit_2", "occ-ocbsoc-formplugin", new Object[0]));
            e.setCancel(true);
        } else {
            e.getFormShowParameter().setCustomParam("isIncludeAllSub", true);
            // Departments are limited to the admin orgs the chosen saler belongs to.
            F7Utils.addF7Filter(e,new QFilter("id","in",UserUtil.getAdminOrgIDs(saler.getPkValue())));
        }
    }
    
    /**
     * 所属区域F7选择
     * @param e
     */
    private void setRegionIdF7Select(BeforeF7SelectEvent e) {
        DynamicObject departmentDynObj = (DynamicObject) this.getF7Value("departmentid");
        if (departmentDynObj == null) {
            this.getView().showTipNotification(ResManager.loadKDString("请先选择销售部门。", "SaleOrderEdit_56", "occ-ocbsoc-formplugin", new Object[0]));
            e.setCancel(true);
            return;
        }
        e.getFormShowParameter().setCustomParam("isIncludeAllSub", true);
        long departmentId = DynamicObjectUtils.getPkValue(departmentDynObj);
        // Regions are limited to the department's superior orgs in the "01" view that also have
        // the configured org pattern.
        List<Long> orgParentIdList = OrgUnitServiceHelper.getAllSuperiorOrgs("01", departmentId);
        
        
        QFilter regionFilter = new QFilter("id", "in", orgParentIdList);
        regionFilter = regionFilter.and("orgpattern", "=", SysParamsUtil.getOrgPatternId());
        
        F7Utils.addF7Filter(e, regionFilter);
    }
    
    /**
     * 单据类型F7选择
     * @param e
     */
    @SuppressWarnings("unchecked")
    private void setBillTypeIdF7Select(BeforeF7SelectEvent e) {
        Object valetOrder = this.getValue("isvaletorder");
        Set<Object> billTypeIdSet = new HashSet<>(10);
        Map<Object, DynamicObject> billTypeMap = BillTypeServiceHelper.getBillTypeObject("ocbsoc_saleorder");
        DynamicObject dynObj;
        for (Map.Entry<Object, DynamicObject> entry :  billTypeMap.entrySet()) {
            // Keys of the bill type map are unboxed as long here.
            long billTypeId = (long) entry.getKey();
            dynObj =  BillTypeParameterHelper.getBillTypeParameter("ocbsoc_saleorder",billTypeId);
            
            String tradetype = DynamicObjectUtils.getString(dynObj, "tradetype");
            String customerOwner = DynamicObjectUtils.getString(dynObj, "customerowner");
            
            // A bill type is offered only when customer owner is "A" (any case), the order is a
            // valet order ("1") and the trade type is neither E nor G. When nothing matches,
            // including every non-valet order, no filter is added and all bill types stay
            // selectable.
            if("A".equalsIgnoreCase(customerOwner) && "1".equals(valetOrder) && !"E".equals(tradetype) && !"G".equals(tradetype)){
                billTypeIdSet.add(billTypeId);
            }
        }
        
        if (!CommonUtils.isNull(billTypeIdSet)) {
            QFilter filter = new QFilter("id", "in", billTypeIdSet);
            F7Utils.addF7Filter(e,filter);
        }
    }
    
    /**
     * 销售明细 物品F7选择
     * @param e
     */
    private void setItemIdEntryF7Select(BeforeF7SelectEvent e) {
        DynamicObject orderChannelDynObj = (DynamicObject)this.getF7Value("orderchannelid");
        if (orderChannelDynObj == null) {
            e.setCancel(true);
            this.getView().showTipNotification(ResManager.loadKDString("请先选择订货渠道。", "SaleOrderEdit_4", "occ-ocbsoc-formplugin", new Object[0]));
            return;
        }
        // Item choices follow the sale control rules built from the current order.
        F7Utils.addItemF7Filter(e, this.getItemSaleControlVO());
        FormShowParameter parameter = e.getFormShowParameter();
        // The close callback key "item_select" routes the picked items back to this plugin.
        parameter.setCloseCallBack(new CloseCallBack(this, "item_select"));
        e.setFormShowParameter(parameter);
    }
    
    protected boolean getIsVerifyItemStatus() {
        String itemStatusControl = SysParamsUtil.getItemStatusControl();
        // The item status control setting contains "2" when sales checks apply.
        return itemStatusControl.contains("2");// 销售
    }
    
    /**
     * 单位F7选择
     * @param e
     * @param rowIndex
     */
    private void setUnitIdEntryF7Select(BeforeF7SelectEvent e, int rowIndex) {
        // Units can be chosen only after the row's item passes verification.
        if (!this.verifyItem(rowIndex)) {
            e.setCancel(true);
            return;
        }
        //固定
        Object materialId = this.getEntryF7PKValue("itementry", "materialid", rowIndex);
        Object baseUnitId = this.getEntryF7PKValue("itementry", "baseunit", rowIndex);
        // "1" requests fixed conversion units. A missing material or base unit is passed as 0.
        List<Long> fixconunitlist = QueryUtil.getAssistMUListResult(materialId==null?0L:Long.valueOf(materialId.toString()),
                baseUnitId==null?0L:Long.valueOf(baseUnitId.toString()),"1");
        QFilter fixconFilter = new QFilter("id","in",fixconunitlist);
        F7Utils.addF7Filter(e,fixconFilter);
    }
    
    /**
     * 辅销单位F7选择
     * @param e
     * @param rowIndex
     */
    private void setAssistUnitIdEntryF7Select(BeforeF7SelectEvent e, int rowIndex) {
        if (!this.verifyItem(rowIndex)) {
            e.setCancel(true);
            return;
        }
        //浮动
        Object materialId = this.getEntryF7PKValue("itementry", "materialid", rowIndex);
        Object baseUnitId = this.getEntryF7PKValue("itementry", "baseunit", rowIndex);
        // "2" requests floating conversion units. A missing material or base unit is passed as 0.
        List<Long> floatconunitlist = QueryUtil.getAssistMUListResult(materialId==null?0L:Long.valueOf(materialId.toString()),
                baseUnitId==null?0L:Long.valueOf(baseUnitId.toString()),"2");
        QFilter floatconFilter = new QFilter("id","in",floatconunitlist);
        F7Utils.addF7Filter(e,floatconFilter);
    }
    
    /**
     * 发货库存F7选择
     * @param e
     * @param key
     * @param rowIndex
     */
    private void setWarehouseIdEntryF7Select(BeforeF7SelectEvent e, String key, int rowIndex) {
        // For "sub_warehouseid" the stock org comes from the sub entry row. Any other key reads
        // the plan entry row's stock org.
        DynamicObject stockOrgDynObj ="sub_warehouseid".equals(key) ? 
                (DynamicObject)this.getEntryF7Value("subentryentity", "sub_stockorgid", rowIndex) :
                (DynamicObject)this.getEntryF7Value("plane_entry", "sub_stockorgid1", rowIndex);
        if (stockOrgDynObj == null) {
            e.setCancel(true);
            this.getView().showTipNotification(ResManager.loadKDString("请先选择发货库存组织。", "SaleOrderEdit_3", "occ-ocbsoc-formplugin", new Object[0]));
            return;
        }

        // Only warehouses belonging to the chosen stock org can be picked.
        Set<Long> stockIds = SaleOrderUtil.getWarehouseIdByStockOrgId(stockOrgDynObj.getLong("id"));

        F7Utils.addF7Filter(e, new QFilter("id", "in", stockIds));
        
    }
    
    /**
     * 冲销项F7选择，排除已选数据
     * @param e
     */
    private void setReceiptOffsetIdEntryF7Select(BeforeF7SelectEvent e) {
        QFilter qFilter = new QFilter("type", "in", new String[] { "1", "4" });
        F7Utils.addF7Filter(e, qFilter);
        
        DynamicObjectCollection recEntityColl = this.getModel().getEntryEntity("recentryentity");
        // Offset items already used on any row are excluded, so each can appear only once. The
        // type filter above always applies.
        Set<Long> idSet = recEntityColl.stream().map(dynObj -> DynamicObjectUtils.getPkValue(dynObj, "receiptoffsetid")).collect(Collectors.toSet());
        if(!CommonUtils.isNull(idSet)) {
            qFilter = new QFilter("id", "not in", idSet);
            F7Utils.addF7Filter(e, qFilter);
        }
    }
    
    /**
     * 补充单F7过滤
     * @param e
     */
    private void setOrderLinetTpeIdEntryF7Select(BeforeF7SelectEvent e) {
        //行单别过滤 冲销类型为2/0 或 资金账户不支持物品
        QFilter filter = QFilter.join("moneyaccountid", String.join(".","ocdbd_incentiveaccount","id"), new QFilter(String.join(".","ocdbd_incentiveaccount","issupportitem"),"=","0"));
        
        DynamicObjectCollection dynColl = QueryServiceHelper.query("ocdbd_orderlinetype", "moneyaccountid", filter.toArray());
        
        // Offset type 2 or 0 is always allowed. The account clause is added only when some line
        // type has a non-item account.
        QFilter qfilter = new QFilter("offsettype", "in", new String[] { "2", "0" });
        if(!CommonUtils.isNull(dynColl)) {
            Set<Long> accountIdSet = dynColl.stream().map(dynObj -> dynObj.getLong("moneyaccountid")).collect(Collectors.toSet());
            qfilter = qfilter.or(new QFilter("moneyaccountid", "in", accountIdSet));
        }
        
        F7Utils.addF7Filter(e, qfilter);
    }
    
    
    /**
     * 单据类型对应的Key
     */
    private String getBillTypeIdKey() {
        return this.getBillTypeFieldId();
    }
}
