/*
 * Drives a POS sale order form: it sets the order source from a caller parameter, fills the order
 * channel and bill type when data is bound, narrows the order channel, supplier and bill type
 * pickers, and cascades defaults when those fields change. A bill type change sets supply relation
 * and trade model, and fills the supplier from the order channel if none is chosen. An order
 * channel change picks a default supplier, sales org and sales channel. A supplier change copies
 * its sales org, supply relation and sales channel, may pick a matching bill type, and clears the
 * entries. The inherited triggerChangeEvent flag gates every cascade.
 */
package kd.occ.ocbsoc.formplugin.saleorder;

import java.util.EventObject;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.FormShowParameter;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.billtype.BillTypeServiceHelper;
import kd.occ.ocbase.common.helper.CUserHelper;
import kd.occ.ocbase.common.util.BillTypeParameterHelper;
import kd.occ.ocbase.common.util.CommonUtils;
import kd.occ.ocbase.common.util.DynamicObjectUtils;
import kd.occ.ocbase.common.util.F7Utils;
import kd.occ.ocbase.common.util.SaleOrderUtil;
import kd.occ.ocbase.common.util.UserUtil;
import kd.occ.ocbsoc.business.algorithm.SaleOrderAlgorithmForForm;

/**
 * Form plugin for POS sale orders; F7 filters and default cascades follow order channel,
 * supplier and bill type, with supply relation "A" or "B" linking supplier to bill type.
 *
 * @description: POS销售订单表单插件
 */
public class SaleOrderPosEdit extends SaleOrderEdit{

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        //销售组织,供货商,单据类型注册F7选择事件
        addF7Listener(this, "saleorgid","supplierid","billtypedata");
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // The list that opens this form passes its own form id under billtypedata; only
        // ocbsoc_saleorder_pos gives sourceapply 3 with isvaletorder 0, and any other value,
        // including none, gives sourceapply 1 with isvaletorder 1.
        String billtype = CommonUtils.getStringCustomParamValue(getView(), "billtypedata");
        //订单来源
        if("ocbsoc_saleorder_pos".equals(billtype)) {
            this.getModel().setValue("sourceapply", "3");
            this.setValue("isvaletorder", "0");
        }else{
            this.getModel().setValue("sourceapply", "1");
            this.setValue("isvaletorder", "1");
        }

    }
    @Override
    public void afterBindData(EventObject e){
        boolean isNewCreate = isNewCreate();
        // Only a new bill takes its order channel from the caller; an existing bill keeps the
        // stored channel.
        if(isNewCreate){
            //新建时从缓存中取订货渠道
            setOrderChannelFromCache();
        }
        super.afterBindData(e);
        Object billtypeData = this.getF7Value("billtypedata");
        // An empty billtypedata is filled from billtypeid, and triggerChangeEvent is then turned
        // on, so field edits made after binding start their cascades.
        if(billtypeData==null){
            Object billtypeId = this.getF7Value("billtypeid");//单据类型id
            this.setValue("billtypedata", billtypeId, false);
            this.triggerChangeEvent = true;
            if(!isNewCreate) {
                //非新建状态下数据被修改过后，将未保存的更改取消
                this.getModel().setDataChanged(false);
            }
        }
        this.setMustInput("billtypedata", true);//必录
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent e) {
        String key = e.getProperty().getName();
        switch(key){
            case "orderchannelid":
                // Order channels are limited to those authorized for the current user.
                F7Utils.addF7Filter(e, new QFilter("id", "in", CUserHelper.getAuthorizedChannelIdList(UserUtil.getCurrUserId())));
                break;
            case "supplierid":
                DynamicObject orderChannelDynObj = this.getF7Value("orderchannelid");//订货渠道
                // A supplier cannot be picked before an order channel; the picker is cancelled
                // with a tip.
                if(orderChannelDynObj == null){
                    this.getView().showTipNotification(ResManager.loadKDString("订货渠道不能为空。","SaleOrderPosEdit_1", "occ-ocbsoc-formplugin"));
                   e.setCancel(true);
                   return;
                }
                // When the channel's ordercontroltype is B, suppliers must also share the current
                // supply relation, which the bill type change has set.
                if(isControlBillType()){//订货渠道的收控类型控制单据类型
                    Object supplyRelation = this.getModel().getValue("supplyrelation");
                    QFilter filter =new QFilter("supplyrelation", "=", supplyRelation);
                    F7Utils.addF7Filter(e, filter);
                }
                // Suppliers are always limited to rows belonging to the selected order channel.
                F7Utils.addF7Filter(e, new QFilter("orderchannel", "=", orderChannelDynObj.getLong("id")));
                break;
            case "billtypedata":
                setBillTypeIdF7Select(e);
                break;
            default:
                super.beforeF7Select(e);
                break;
        }
    }


    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String key = e.getProperty().getName();
        // With triggerChangeEvent off, nothing runs, not even the superclass handler, so writes
        // made while it is off start no cascade.
        if(!triggerChangeEvent) return;
        Object newValue = e.getChangeSet()[0].getNewValue();
        int rowIndex = this.getRowIndex(e);
        switch(key){
            // A supplier that is already chosen survives a bill type change; only an empty
            // supplier is filled from the order channel.
            case "billtypedata":
                setDefaultValueByBillType();
                if(this.getF7PKValue("supplierid") == null){
                    setDefaultValueByOrderChannel();
                }
                break;
            case "orderchannelid":
                // The channel default runs before the base handler and replaces supplier, sales
                // org and sales channel together.
                setDefaultValueByOrderChannel();
                super.propertyChanged(e);
                break;
            case "supplierid":
                super.propertyChanged(e);
                DynamicObject channelAuthDynObj = this.getF7Value("supplierid");
                // Keys read from the supplier row are handled as longs; a value of zero or less
                // clears the target field instead of setting it.
                long saleOrgId = DynamicObjectUtils.getPkValue(channelAuthDynObj, "saleorg");
                // IGNORE_RELOADDATAMODEL is true only around the sales org write and is reset to
                // false before the remaining writes.
                this.getModel().putContextVariable("IGNORE_RELOADDATAMODEL", Boolean.TRUE);
                this.setValue("saleorgid", (saleOrgId > 0) ? saleOrgId : null );
                this.getModel().putContextVariable("IGNORE_RELOADDATAMODEL", Boolean.FALSE);
                this.setValue("supplyrelation", DynamicObjectUtils.getString(channelAuthDynObj, "supplyrelation"));
                saleOrgId = DynamicObjectUtils.getPkValue(channelAuthDynObj, "salechannel");
                this.setValue("salechannelid", (saleOrgId > 0) ? saleOrgId : null);
                // When the channel does not control by bill type, a bill type matching the new
                // supply relation is set with the flag off, so setDefaultValueByBillType does not
                // rerun and overwrite the supply relation just copied from the supplier.
                if(!isControlBillType()) {//订货渠道不是收控
                    this.triggerChangeEvent = false;
                    setBillTypeDataByOrderChannel();
                    this.triggerChangeEvent = true;
                }
                // Entries are cleared last, once every header field follows the new supplier.
                clearBillData();
                break;
            case "reqqty":
                super.propertyChanged(e);
                // The requested quantity is copied into approveqty on the same row.
                this.getModel().setValue("approveqty", newValue, rowIndex);
                break;
            default:
                super.propertyChanged(e);
                break;
        }
    }


    private void setOrderChannelFromCache() {
        FormShowParameter fsp = getView().getFormShowParameter();
        // ownerid4cache comes from the list's page cache; without it, no channel is set and
        // billtypedata gets the fixed id 100000.
        Object ownerid4cache = fsp.getCustomParam("ownerid4cache");
        if (ownerid4cache != null) {
            this.setValue("orderchannelid", ownerid4cache);
        }else{
            this.setValue("billtypedata", 100000L);
        }
    }


    /**
     * 设置订货渠道后精确查询供货渠道时的默认值
     * 供货渠道/销售组织/销售渠道根据供货渠道设置
     */
    private void setDefaultValueByOrderChannel(){
        Object orderChannelId = this.getF7PKValue("orderchannelid");
        long saleChannelId = 0;
        long supplierId = 0;
        // The sales org starts from the current supplier's saleorg, so with no channel, or no
        // default channel row, that org is written back while supplier and sales channel are
        // cleared.
        long saleOrgId = DynamicObjectUtils.getPkValue(this.getF7Value("supplierid"), "saleorg");
        if(orderChannelId != null){
            String supplyRelation = String.valueOf(this.getModel().getValue("supplyrelation"));
            // The default supplier row is looked up for this channel under the current supply
            // relation; its id, saleorg and salechannel become the new defaults.
            DynamicObject channelAuthDynObj = SaleOrderUtil.getDefaultChannelAuthDynObj(null, orderChannelId, null, supplyRelation);
            if(channelAuthDynObj != null){
                saleChannelId = channelAuthDynObj.getLong("salechannel");
                supplierId = channelAuthDynObj.getLong("id");
                saleOrgId = channelAuthDynObj.getLong("saleorg");
            }
        }
        this.setValue("supplierid" , supplierId > 0 ? supplierId : null ,false);
        this.getModel().putContextVariable("IGNORE_RELOADDATAMODEL", Boolean.TRUE);
        this.setValue("saleorgid", (saleOrgId > 0) ? saleOrgId : null, true);
        this.getModel().putContextVariable("IGNORE_RELOADDATAMODEL", Boolean.FALSE);

        this.triggerChangeEvent = true;//设置triggerChangeEvent为true可以触发changeEvent和weakupEvent事件
        this.setValue("salechannelid", (saleChannelId > 0) ? saleChannelId : null);
    }



    /**
     * 供货渠道变化后清空单据数据
     */
    private void clearBillData(){
        // Imported bills keep their entries; otherwise the item, plan and promotion entries and
        // the promotion update time are cleared, one blank item row is added, and the totals are
        // recomputed to match the emptied entries.
        if(!isFromImport()){
            this.getModel().deleteEntryData("itementry");
            this.getModel().deleteEntryData("plane_entry");
            this.getModel().deleteEntryData("promotion_entry");
            this.getModel().setValue("promotionupatetime", null);
            this.getModel().createNewEntryRow("itementry");
            new SaleOrderAlgorithmForForm(this.getView()).calTotalFields();
        }
    }

    /**
     * 设置单据类型后,给余字段赋默认值
     * 订货类型无需修改,由订单类型携带赋值
     */
    private void setDefaultValueByBillType(){
        // With no bill type or no parameter row, supply relation stays A and the trade model is
        // empty; any customerowner other than B (checked ignoring case, so b also counts) maps to
        // A.
        String customerOwner = "A";
        long billTypeId = DynamicObjectUtils.getPkValue(this.getF7Value("billtypedata"));
        String tradeType = "";
        if(billTypeId > 0){
            DynamicObject billTypeParam = BillTypeParameterHelper.getBillTypeParameterByConstants("ocbsoc_saleorder", billTypeId);
            if(billTypeParam != null){
                DynamicObject businesstype = billTypeParam.getDynamicObject("businesstype");
                if(businesstype != null){
                    // The business type is written only when the parameter row carries one;
                    // otherwise the current value stays.
                    this.setValue("businesstypeid" , businesstype.getPkValue());
                }
                //供货关系和业务类型一致
                customerOwner = DynamicObjectUtils.getString(billTypeParam, "customerowner");
                tradeType = DynamicObjectUtils.getString(billTypeParam, "tradetype");
            }
        }
        //供货关系和业务类型一致
        if("B".equalsIgnoreCase(customerOwner)){
            this.setValue("supplyrelation" , "B");
        }else{
            this.setValue("supplyrelation" , "A");
        }
        this.setValue("pursalemodel" , tradeType);
    }


    private void setBillTypeIdF7Select(BeforeF7SelectEvent e) {
        Set<Object> billTypeIdSet = new HashSet<>(10);
        Map<Object, DynamicObject> billTypeMap = BillTypeServiceHelper.getBillTypeObject("ocbsoc_saleorder");
        //按供货商的供货关系筛选可选的单据类型
        String supplyRelation = DynamicObjectUtils.getString(this.getF7Value("supplierid"), "supplyrelation");
        for (Map.Entry<Object, DynamicObject> entry : billTypeMap.entrySet()) {
            // Keys of the bill type map are cast to Long.
            long billTypeId = (Long) entry.getKey();
            DynamicObject dynObj = BillTypeParameterHelper.getBillTypeParameter("ocbsoc_saleorder", billTypeId);
            String customerOwner = DynamicObjectUtils.getString(dynObj, "customerowner");
            if (("A".equals(supplyRelation) && "A".equalsIgnoreCase(customerOwner))
                    || ("B".equals(supplyRelation) && "B".equalsIgnoreCase(customerOwner))) {
                billTypeIdSet.add(billTypeId);
            }
        }
        // When no bill type matches, no id filter is added and the picker keeps its other rules.
        if(!CommonUtils.isNull(billTypeIdSet)){
            QFilter filter = new QFilter("id", "in",billTypeIdSet);
            F7Utils.addF7Filter(e, filter);
        }
    }

    private void setBillTypeDataByOrderChannel() {
        DynamicObject orderChannel = this.getF7Value("orderchannelid");
        long orderBillTypeId = DynamicObjectUtils.getPkValue(orderChannel, "orderbilltype");
        Object obj = this.getModel().getValue("supplyrelation");
        // An unset supply relation is treated as B.
        String supplyRelation = obj == null ? "B" : String.valueOf(obj);//供货关系
        boolean useDefaultBillType = true;
        // The channel's own order bill type wins only when its customerowner agrees with the
        // supply relation; otherwise the fixed id 100004 is used for B and 100000 for anything
        // else.
        if (orderBillTypeId > 0) {
            DynamicObject dynObj = BillTypeParameterHelper.getBillTypeParameter("ocbsoc_saleorder", orderBillTypeId);
            String customerOwner = DynamicObjectUtils.getString(dynObj, "customerowner");
            if (("A".equals(supplyRelation) && "A".equalsIgnoreCase(customerOwner))
                    || ("B".equals(supplyRelation) && "B".equalsIgnoreCase(customerOwner))) {
                this.setValue("billtypedata", orderBillTypeId);
                useDefaultBillType = false;
            }
        }
        if(useDefaultBillType){
            //按供货关系取默认单据类型
            long billTypeId = "B".equals(supplyRelation) ? 100004L : 100000L;
            this.setValue("billtypedata", billTypeId);
        }
    }


    /** 判断订货渠道的控制类型,是否是单据类型控制方式
     *
     * */
    private boolean isControlBillType() {
        // Bill type control means ordercontroltype is exactly B.
        String controlType = DynamicObjectUtils.getString(this.getF7Value("orderchannelid"), "ordercontroltype");
        return "B".equals(controlType);
    }
}
