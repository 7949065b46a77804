/*
 * Keeps the omnichannel return application form consistent as the user picks a return channel, a
 * supplier (supplierid) and an apply type (billtype1). A return channel change derives
 * supplyrelation from the channel's return bill type parameter, then picks a default supplier and,
 * when the channel's returncontroltype is "B", also the apply type. A supplier change fills sale
 * org, sale channel and supply relation, may re-pick the apply type, and empties the item entry.
 * An apply type change sets trade type, business type and supply relation. F7 pickers are narrowed
 * by the user's authorized channels, the chosen return channel and the current supplyrelation, and
 * every operation copies billtype1 into billtype.
 */
package kd.occ.ocbsoc.formplugin.returnorder;

import java.util.EventObject;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.FormShowParameter;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.billtype.BillTypeServiceHelper;
import kd.occ.ocbase.business.helper.ReturnOrderHelper;
import kd.occ.ocbase.common.enums.ocbsoc.CustomerOwner;
import kd.occ.ocbase.common.enums.ocbsoc.TradeType;
import kd.occ.ocbase.common.helper.CUserHelper;
import kd.occ.ocbase.common.util.BillTypeParameterHelper;
import kd.occ.ocbase.common.util.CommonUtils;
import kd.occ.ocbase.common.util.Convert;
import kd.occ.ocbase.common.util.DynamicObjectUtils;
import kd.occ.ocbase.common.util.F7Utils;
import kd.occ.ocbase.common.util.SaleOrderUtil;
import kd.occ.ocbase.common.util.StringUtils;
import kd.occ.ocbase.common.util.UserUtil;
import kd.occ.ocbsoc.business.algorithm.ReturnOrderAlgorithmForForm;

/**
 * 退货申请单（全渠道）.
 */
public class ReturnOrderAllEdit extends ReturnOrderEdit implements BeforeF7SelectListener {

    /**
     * 注册事件 beforeF7Select.
     */
    @Override
    public void registerListener(EventObject e) {
        // Registers this plugin so beforeF7Select below also runs when the supplier picker opens.
        super.registerListener(e);
        this.addF7Listener(this, "supplierid");
    }

    /**
     * afterBindData.
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        
        // billtype is not required on screen because beforeDoOperation fills it from billtype1,
        // which is the field the user must enter.
        setMustInput("billtype", false);  // 单据类型
        setMustInput("billtype1", true);    // 申请类型
        
        if (isNewCreate()) {
            FormShowParameter fsp = this.getView().getFormShowParameter();
            Object returnChannelId = fsp.getCustomParam("ownerid4cache");
            // ownerid4cache is a custom open parameter, such as the one ReturnOrderAllList copies
            // from its page cache; an empty value leaves both channels blank, otherwise it is
            // converted to a Long id.
            returnChannelId = StringUtils.isEmpty(returnChannelId) ? null : Long.valueOf(Convert.toLong(returnChannelId));  
            this.setValue("returnchannel", returnChannelId);
            // On a new bill the delivery channel starts out equal to the return channel.
            this.setValue("outchannel", returnChannelId);   // 发货渠道
        }
    }

    /**
     * beforeF7Select.
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent e) {
        String key = e.getProperty().getName();
        switch (key) {
        case "returnchannel":   // 退货渠道
            // The return channel picker lists only channels authorized for the current user.
            F7Utils.addF7Filter(e, new QFilter("id", QCP.in, CUserHelper.getAuthorizedChannelIdList(UserUtil.getCurrUserId())));
            break;
        case "supplierid":  // 供应方
            this.setSupplierIdF7Select(e);
            break;
        case "billtype1":   // 申请类型
            this.setBillTypeIdF7Select(e);
            break;
        default:
            super.beforeF7Select(e);
            break;
        }
    }

    /**
     * propertyChanged.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String key = e.getProperty().getName();
        // When triggerChangeEvent is false, neither this plugin's handling nor the parent's runs
        // for any field.
        if (!this.triggerChangeEvent) return;
        switch (key) {
            case "returnchannel":   // 退货渠道
                // 根据退货渠道单据类型设置供货关系
                long returnBillTypeId = DynamicObjectUtils.getPkValue(this.getF7Value("returnchannel"), "returnbilltype");
                // A return bill type id of 0 clears supplyrelation instead of reading a bill type
                // parameter.
                if (returnBillTypeId == 0L) {
                    this.setValue("supplyrelation", "");
                } else {
                    DynamicObject dynObj = BillTypeParameterHelper.getBillTypeParameter("ocbsoc_returnorder", returnBillTypeId);
                    String customerOwner = DynamicObjectUtils.getString(dynObj, "customerowner");
                    // Only a customerowner of "A" (case-insensitive) gives "A"; any other value,
                    // including null or empty, gives "B".
                    this.setValue("supplyrelation", ("A".equalsIgnoreCase(customerOwner) ? "A" : "B"));
                }
                
                // supplyrelation must be set first because setDefaultValueByReturnChannel reads it
                // to choose the default supplier; the parent's handling runs only afterwards.
                this.setDefaultValueByReturnChannel();
                super.propertyChanged(e);   //调用父类 propertyChanged().
                break;
            case "supplierid":  // 供应方
                // The parent handles the supplier change first, so the defaults set from the
                // supplier afterwards are the ones that remain.
                super.propertyChanged(e);   //调用父类 propertyChanged()之后再执行.
                this.setDefaultValueBySupplierId();
                break;
            case "billtype1":   // 申请类型
                this.setDefaultValueByBillType();
                // The default supplier is re-picked from the return channel only when none is
                // chosen, using the supplyrelation just set by setDefaultValueByBillType.
                if (this.getF7Value("supplierid") == null) this.setDefaultValueByReturnChannel();
                break;
            default:
                super.propertyChanged(e);   //调用父类 propertyChanged().
                break;
        }
    }
    
    /**
     * beforeDoOperation.
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs evt) {
        // The parent runs first; then, for every operation key, billtype is overwritten with
        // billtype1 so the saved bill type matches the chosen apply type.
        super.beforeDoOperation(evt);
        
        // 单据类型
        this.getModel().getDataEntity().set("billtype", this.getValue("billtype1"));
    }
    
    /**
     * 退货渠道、供应方改变，清空单据内容（非导入的情况下才执行此方法）.
     */
    private void clearBillData() {
        // During import the entry is kept; otherwise all item rows are deleted, one blank row is
        // added, and totals are recalculated so header sums match the emptied entry.
        if (!this.isFromImport()) {
            this.getModel().deleteEntryData("itementry");
            this.getModel().createNewEntryRow("itementry");
            new ReturnOrderAlgorithmForForm(this.getView()).calTotalFields();
        }
    }

    /**
     * 根据退货渠道设置单据类型（申请类型）.
     */
    private void setBillTypeByReturnChannel() {
        DynamicObject returnChannel = this.getF7Value("returnchannel");
        long returnBillTypeId = DynamicObjectUtils.getPkValue(returnChannel, "returnbilltype");
        Object obj = this.getModel().getValue("supplyrelation");
        // A null supplyrelation is treated as "B".
        String supplyRelation = (obj == null ? "B" : String.valueOf(obj));
        boolean billtypeFlag = true; // 是否需要设置默认值
        if (returnBillTypeId > 0) {
            DynamicObject dynObj = BillTypeParameterHelper.getBillTypeParameter("ocbsoc_returnorder", returnBillTypeId);
            String customerOwner = DynamicObjectUtils.getString(dynObj, "customerowner");
            // The channel's return bill type is used only when its customerowner matches
            // supplyrelation. For example, supplyrelation "A" with customerowner "a" matches,
            // while an empty supplyrelation matches nothing.
            if (("A".equals(supplyRelation) && "A".equalsIgnoreCase(customerOwner)) 
                    || ("B".equals(supplyRelation) && "B".equalsIgnoreCase(customerOwner))) {
                this.setValue("billtype1", Long.valueOf(returnBillTypeId));
                billtypeFlag = false;
            }
        }
        if (billtypeFlag) {
            // Otherwise one fixed bill type id is used for "B" and another for every other value,
            // including "A" and empty.
            long billTypeId = ("B".equals(supplyRelation) ? 1429711717654417408L : 1019566135634448384L);
            this.setValue("billtype1", Long.valueOf(billTypeId));
        }
    }
    
    /**
     * 供应方beforeF7Select.
     */
    private void setSupplierIdF7Select(BeforeF7SelectEvent e) {
        // 判断必填项
        long returnChannelId = DynamicObjectUtils.getPkValue(this.getF7Value("returnchannel"));
        // Until a return channel is entered, the supplier picker is cancelled and a tip is shown.
        if (returnChannelId == 0) {
            this.getView().showTipNotification(ResManager.loadKDString("请先录入退货渠道。", "ReturnOrderAllEdit_0", "occ-ocbsoc-formplugin", new Object[0]));
            e.setCancel(true);
            return;
        }
        
        // 根据申请类型和供货关系，控制供应方F7
        if (this.isControlBillType()) {
            Object supplyRelation = this.getModel().getValue("supplyrelation");
            QFilter filter = new QFilter("supplyrelation", QCP.equals, supplyRelation);
            F7Utils.addF7Filter(e, filter);
        }
        
        // 根据退货渠道过滤
        F7Utils.addF7Filter(e, new QFilter("orderchannel", QCP.equals, Long.valueOf(returnChannelId)));
    }
    
    /**
     * 根据退货渠道控制单据类型（申请类型）.
     */
    private boolean isControlBillType() {
        String controlType =  DynamicObjectUtils.getString(this.getF7Value("returnchannel"), "returncontroltype");
        return "B".equals(controlType);
    }
    
    /**
     * 单据类型（申请类型）beforeF7Select.
     */
    private void setBillTypeIdF7Select(BeforeF7SelectEvent e) {
        // 根据供货关系过滤单据类型
        Set<Object> billTypeIdSet = new HashSet<Object>(10);
        // Every bill type of ocbsoc_returnorder is checked, with one parameter lookup per type,
        // and kept when its customerowner matches supplyrelation.
        Map<Object, DynamicObject> billTypeMap = BillTypeServiceHelper.getBillTypeObject("ocbsoc_returnorder");
        // A null supplyrelation becomes the string "null", which matches neither "A" nor "B", so
        // no ids are collected.
        String supplyRelation = String.valueOf(this.getModel().getValue("supplyrelation"));
        for (Map.Entry<Object, DynamicObject> entry : billTypeMap.entrySet()) {
            // The cast requires the map keys to be Long values.
            long billTypeId = (Long) entry.getKey();
            DynamicObject dynObj = BillTypeParameterHelper.getBillTypeParameter("ocbsoc_returnorder", billTypeId);
            String customerOwner = DynamicObjectUtils.getString(dynObj, "customerowner");
            if (("A".equals(supplyRelation) && "A".equalsIgnoreCase(customerOwner)) 
                    || ("B".equals(supplyRelation) && "B".equalsIgnoreCase(customerOwner))) {
                billTypeIdSet.add(billTypeId);
            }
        }
        // When no type matches, no id filter is added, so the picker is not left empty.
        if (!CommonUtils.isNull(billTypeIdSet)) {
            QFilter filter = new QFilter("id", QCP.in, billTypeIdSet);
            F7Utils.addF7Filter(e, filter);
        }
    }
    
    /**
     * 根据供应方设置默认值.
     */
    private void setDefaultValueBySupplierId() {
        DynamicObject channelAuthDynObj = this.getF7Value("supplierid");
        long saleOrgId = DynamicObjectUtils.getPkValue(channelAuthDynObj, "saleorg");
        // The flag is raised only around the saleorg change so that it does not reload the entry
        // grid, and it is reset right after.
        this.getModel().putContextVariable("IGNORE_RELOADDATAMODEL", Boolean.TRUE);    // 为避免不必要的表格数据刷新
        this.setValue("saleorg", (saleOrgId > 0 ? Long.valueOf(saleOrgId) : null));
        this.getModel().putContextVariable("IGNORE_RELOADDATAMODEL", Boolean.FALSE);
        String supplyRelation = DynamicObjectUtils.getString(channelAuthDynObj, "supplyrelation");
        // A supplier with an empty supplyrelation leaves the current relation and apply type as
        // they are.
        if (StringUtils.isNotEmpty(supplyRelation)) {
            this.setValue("supplyrelation", supplyRelation);
            // When the channel does not control the apply type, the apply type follows the
            // supplier's supply relation.
            if (!isControlBillType()) {
                this.setBillTypeByReturnChannel();
            }
        }
        long saleChannelId = DynamicObjectUtils.getPkValue(channelAuthDynObj, "salechannel");
        this.setValue("salechannel", (saleChannelId > 0 ? Long.valueOf(saleChannelId) : null));
        // The item entry is emptied after each supplier change, except during import.
        this.clearBillData();
    }
    
    /**
     * 根据申请类型设置默认值.
     */
    private void setDefaultValueByBillType() {
        long billTypeId = DynamicObjectUtils.getPkValue(this.getF7Value("billtype1"));
        Object tradeType = null;
        Object bizType = null;
        // With no apply type, customerOwner stays ENTERPRISE, and tradetype and biztype are
        // cleared.
        CustomerOwner customerOwner = CustomerOwner.ENTERPRISE;
        if (billTypeId > 0L) {
            TradeType type = ReturnOrderHelper.getTradeType(billTypeId);
            tradeType = (type != null ? type.toString() : null);
            bizType = ReturnOrderHelper.getDefaultBizTypeId(billTypeId);
            customerOwner = ReturnOrderHelper.getCustomerOwner(billTypeId);
        }
        this.setValue("tradetype", tradeType);
        this.setValue("biztype", bizType);
        // supplyrelation becomes "B" only when customerOwner's text is "B" (case-insensitive); any
        // other value gives "A".
        if ("B".equalsIgnoreCase(customerOwner.toString())) {
            this.setValue("supplyrelation", "B");
        } else {
            this.setValue("supplyrelation", "A");
        }
    }

    /**
     * 根据退货渠道设置默认值.
     */
    private void setDefaultValueByReturnChannel() {
        Object returnChannelId = this.getF7PKValue("returnchannel");
        long supplierId = 0;
        Object obj = this.getModel().getValue("supplyrelation");
        String supplyRelation = (obj == null ? "" : String.valueOf(obj));
        if (returnChannelId != null) {
            // The first lookup uses the current supplyrelation. A second lookup without it runs
            // only when that relation is non-empty and the channel does not control the apply
            // type. The supplier id is the id of the authorization record found.
            DynamicObject channelAuthDynObj = SaleOrderUtil.getDefaultChannelAuthDynObj(null, returnChannelId, null, supplyRelation);
            if (channelAuthDynObj != null) {
                supplierId = channelAuthDynObj.getLong("id");
            } else if (StringUtils.isNotEmpty(supplyRelation) && !isControlBillType()) { // 不按供货关系再取一次默认供应方
                channelAuthDynObj = SaleOrderUtil.getDefaultChannelAuthDynObj(null, returnChannelId, null, null);
                if (channelAuthDynObj != null) {
                    supplierId = channelAuthDynObj.getLong("id");
                }
            }
        }
        // A supplier id of 0 (no channel or no authorization found) clears the supplier.
        this.setValue("supplierid", (supplierId > 0 ? Long.valueOf(supplierId) : null));
        // When the channel controls the apply type, the apply type is derived from the channel
        // after the supplier is set.
        if (this.isControlBillType()) this.setBillTypeByReturnChannel();
    }

}
