/*
 * Edit form for orders that a B2B user places on behalf of a customer, built on SaleOrderEdit.
 * When a new order is created, it marks the order as valet and B2B-sourced, takes the login
 * channel as the sale channel, and picks a channel authorization to fill the sale org, supplier,
 * order channel and receiving address. It then derives the bill type, bill number and distribution
 * channel from the chosen order channel, so orderChannelChanged runs before setBillType. F7
 * pickers are narrowed to authorized order channels, sale orgs and bill types whose customer owner
 * is B. Save and submit reject non-gift lines priced at zero.
 */
package kd.occ.ocbsoc.formplugin.nb2b;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.billtype.BillTypeServiceHelper;
import kd.occ.ocbase.business.b2b.B2BUserHelper;
import kd.occ.ocbase.common.enums.Checked;
import kd.occ.ocbase.common.enums.channel.ChannelSupplyRelation;
import kd.occ.ocbase.common.status.Status;
import kd.occ.ocbase.common.util.BillTypeParameterHelper;
import kd.occ.ocbase.common.util.CodeRuleUtil;
import kd.occ.ocbase.common.util.DynamicObjectUtils;
import kd.occ.ocbase.common.util.F7Utils;
import kd.occ.ocbase.common.util.StringUtils;
import kd.occ.ocbase.common.util.SysParamsUtil;
import kd.occ.ocbsoc.formplugin.saleorder.SaleOrderEdit;

/**
 * @description : B2B代客下单
 * @type : 动态表单插件
 */
public class ValetOrderB2bEdit extends SaleOrderEdit {

    /**
     * Key of the bill type field shown on the form; billtypeid_id is kept in step with it in
     * propertyChanged and setBillTypePrivate.
     */
    private static final String BILLTYPEDATA = "billtypedata";

    /**
     * 注册控件监听
     */
    @Override
    public void registerListener(EventObject e) {
        // Registers F7 listeners for the sale org and bill type fields so that beforeF7Select can
        // narrow their choices.
        addF7Listener(this, new String[]{"saleorgid", BILLTYPEDATA});
        super.registerListener(e);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // 代客下单标识为是
        this.getModel().setValue("isvaletorder", "1");
        this.getModel().setValue("sourceapply", "2"); //来源应用：批发B2B。

        // 获取当前用户渠道，设置为销售渠道
        long saleChannelId = B2BUserHelper.getLoginChannelId();
        this.getModel().setValue("salechannelid", saleChannelId);

        // 获取当前用户渠道，根据供货关系设置供货方。以及根据供货渠道设置默认收货地址
        QFilter filter = new QFilter("salechannel", "=", saleChannelId);
        filter.and("enable", "=", Checked.YES.toString());
        filter.and("orderchannel.enable", "=", Checked.YES.toString());
        filter.and("orderchannel.status", "=", Status.AUDITED.toString());
        String params = String.join(",", "id", "name", "number", "orderchannel", "saleorg");
        DynamicObject[] channelAuthArray = BusinessDataServiceHelper.load("ocdbd_channel_authorize", params,
            filter.toArray());
        if (channelAuthArray != null && channelAuthArray.length > 0) {

            DynamicObject defaultChannelAuth = null;

            // 优先获取销售组织对应的渠道授权
            long saleOrgId = (long)this.getModel().getValue("saleorgid_id");
            if (saleOrgId != 0) {
                for (DynamicObject channelAuth : channelAuthArray) {
                    if (channelAuth.getLong("saleorg_id") == saleOrgId) {
                        defaultChannelAuth = channelAuth;
                    }
                }
            }

            // 给默认销售组织和渠道关系
            if (defaultChannelAuth == null) {
                defaultChannelAuth = channelAuthArray[0];
                this.getModel().setValue("saleorgid", defaultChannelAuth.getLong("saleorg_id"));
                super.saleOrgChanged();
            }

            // 获取供货数据，获取供货渠道、供货关系、供货渠道地址
            this.getModel().setValue("supplierid", defaultChannelAuth.getLong("id"));
            this.getModel().setValue("supplyrelation", ChannelSupplyRelation.SUPPLY_CHANNEL.getValue());

            long orderChannelId = defaultChannelAuth.getLong("orderchannel_id");
            this.getModel().setValue("orderchannelid", orderChannelId);
            // The order channel change handling is invoked explicitly after orderchannelid is set,
            // before the receiving address is read from the first item row.
            orderChannelChanged();

            // 获取默认地址，并根据供货方设置收货方地址
            DynamicObjectCollection itemEntry = this.getModel().getEntryEntity("itementry");
            // Only the first item row's receiving channel is used to pick the default address;
            // with no rows, no address is set.
            if (itemEntry != null && !itemEntry.isEmpty()) {
                long receiveChannelId = itemEntry.get(0).getLong("entryreceivechannelid_id");
                super.setDefaultChannelAddress(receiveChannelId, 0);
            }

        } else {
            // With no authorization, this message is shown but creation continues, and the bill
            // type and number are still set below.
            this.getView().showMessage(ResManager.loadKDString("当前渠道未绑定供货关系，不能创建代客下单。",
                "ValetOrderB2bEdit_0", "occ-ocbsoc-formplugin", new Object[0]));
        }

        //设置单据类型
        setBillType();

        // The bill number comes from the code rule of the sale order entity.
        String billNo = CodeRuleUtil.getCodeRule("ocbsoc_saleorder");
        this.getModel().setValue("billno", billNo);

        //设置下游分销渠道
        long distributionChannelId = DynamicObjectUtils.getPkValue(getF7Value("orderchannelid"),"dispatchchannel");
        // A dispatch channel on the order channel becomes the distribution channel with status 1;
        // a missing one (pk 0) clears the field and sets status 0.
        this.setValue("distributionchannelid", distributionChannelId > 0 ? distributionChannelId : null);
        this.setValue("distributionstatus", distributionChannelId > 0 ? "1" : "0");
    }

    @Override
    public void afterBindData(EventObject e) {
        // 代客下单，不支持切换销售组织。
        this.getView().setEnable(false, new String[] {"saleorgid"});
        super.afterBindData(e);
    }

    /**
     * 操作前事件。
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs e) {

        AbstractOperate operate = (AbstractOperate)e.getSource();
        String key = operate.getOperateKey();

        switch (key) {
            case "save":
            case "submit":

                // Both save and submit ask the operation to write all detail lines, as the list
                // plugin does for submit.
                operate.getOption().setVariableValue("resetsubentry", "true");

                DynamicObjectCollection itemEntry = getModel().getEntryEntity("itementry");
                if (itemEntry == null) {
                    return;
                }
                for (DynamicObject item : itemEntry) {
                    // Gift lines may be zero-priced. The first non-gift line with a zero tax price
                    // cancels the operation, and the message shows its 1-based row, e.g. index 2
                    // is reported as row 3.
                    if (!item.getBoolean("ispresent") && BigDecimal.ZERO
                        .compareTo(item.getBigDecimal("taxprice")) == 0) {
                        getView().showMessage(String.format(ResManager
                            .loadKDString("第%s行商品价格不能为0", "ValetOrderB2bEdit_1",
                                "occ-ocbsoc-formplugin", new Object[0]), itemEntry.indexOf(item) + 1));
                        e.setCancel(true);
                        return;
                    }
                }
                break;
            default:
                break;
        }

        super.beforeDoOperation(e);
    }

    /**
     * 基础资料F7控件值过滤
     *
     * @param e
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent e) {
        String key = e.getProperty().getName();

        switch (key) {
            case "orderchannelid":
                // Order channel choices are the order channels of enabled authorizations of the
                // current sale channel that have the channel supply relation.
                long saleChannelId = (long)this.getModel().getValue("salechannelid_id");
                QFilter filter = new QFilter("salechannel", "=", saleChannelId);
                filter.and("enable", "=", Checked.YES.toString());
                filter.and(
                    new QFilter("supplyrelation", "=", ChannelSupplyRelation.SUPPLY_CHANNEL.getValue()));
                String params = String.join(",", "id", "orderchannel");
                DynamicObject[] channelAuthArray = BusinessDataServiceHelper.load("ocdbd_channel_authorize", params,
                    filter.toArray());
                List<Long> channelIds = new ArrayList<>();
                if (channelAuthArray != null && channelAuthArray.length != 0) {
                    for (DynamicObject channelAuth : channelAuthArray) {
                        channelIds.add((channelAuth.getLong("orderchannel_id")));
                    }
                }
                F7Utils.addF7Filter(e, new QFilter("id", "in", channelIds));
                break;
            case "saleorgid":
                saleChannelId = (long)this.getModel().getValue("salechannelid_id");
                long orderChannelId = (long)this.getModel().getValue("orderchannelid_id");
                List<Long> saleOrgIds = new ArrayList<>();
                // Sale orgs are limited to those on enabled authorizations that link the sale
                // channel and the order channel; until an order channel is chosen, the id list
                // stays empty.
                if (orderChannelId != 0L) {
                    filter = new QFilter("salechannel", "=", saleChannelId);
                    filter.and("orderchannel", "=", orderChannelId);
                    filter.and("enable", "=", Checked.YES.toString());
                    params = String.join(",", "id", "saleorg");
                    channelAuthArray = BusinessDataServiceHelper.load("ocdbd_channel_authorize", params,
                        filter.toArray());
                    if (channelAuthArray != null && channelAuthArray.length != 0) {
                        for (DynamicObject channelAuth : channelAuthArray) {
                            saleOrgIds.add((channelAuth.getLong("saleorg_id")));
                        }
                    }
                }
                F7Utils.addF7Filter(e, new QFilter("id", "in", saleOrgIds));
                break;
            case BILLTYPEDATA:
                // 单据类型仅可选择对应的代客下单类型。
                Set<Object> billTypeIdSet = new HashSet<>(10);
                Map<Object, DynamicObject> billTypeMap = BillTypeServiceHelper.getBillTypeObject("ocbsoc_saleorder");
                // Each sale order bill type is kept only if its bill type parameter has
                // customerowner B, compared ignoring case.
                for(Map.Entry<Object,DynamicObject> entry:billTypeMap.entrySet())
                {
                    long billTypeId = (long)entry.getKey();
                    DynamicObject billTypeParam= BillTypeParameterHelper.getBillTypeParameter("ocbsoc_saleorder", billTypeId);
                    String customerOwner = DynamicObjectUtils.getString(billTypeParam, "customerowner");
                    if("B".equalsIgnoreCase(customerOwner))
                    {
                        billTypeIdSet.add(billTypeId);
                    }
                }

                F7Utils.addF7Filter(e, new QFilter("id", "in", billTypeIdSet));
                break;
            default:
                super.beforeF7Select(e);
                break;
        }
    }

    public void initPropertyChanged(PropertyChangedArgs e) {
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String key = e.getProperty().getName();
        int rowIndex = getRowIndex(e);

        switch (key) {
            case "reqqty":
                // 申请数量，默认带出核批数量。
                super.setValue("approveqty", e.getChangeSet()[0].getNewValue(), rowIndex);

                break;
            case BILLTYPEDATA:
                // 单据类型变更，同步单据类型ID。
                DynamicObject newValue = (DynamicObject) e.getChangeSet()[0].getNewValue();
                // A cleared bill type sets billtypeid_id to 0.
                long billTypeId = 0;
                if (newValue != null) {
                    billTypeId = newValue.getLong("id");
                }
                this.getModel().setValue("billtypeid_id", billTypeId);
                break;
            case "assistreqqty":
                // 辅助单位申请数量，默认带出辅助单位核批数量。
                setValue("approveassistqty", e.getChangeSet()[0].getNewValue(), rowIndex, false);
                triggerChangeEvent = true;
                break;
            default:
                break;
        }

        // The parent handler runs after every case above, including reqqty and assistreqqty.
        super.propertyChanged(e);
    }

    /**
     * 提示框回调
     *
     * @param e
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent e) {

        String key = e.getCallBackId();

        switch (key) {

            // 提示重新匹配赠品活动
            case "cancelmatchPromotion":

                boolean isYes = e.getResult() == MessageBoxResult.Yes;
                // customValue is read as key_rowIndex_oldValue, where the literal null means no
                // old value; e.g. approveqty_2_5 with No restores reqqty on row 2 to 5, and with
                // Yes recalculates row 2's quantities from the requested quantity.
                String customValue = e.getCustomVaule();
                String keyStr;
                String rowIndex;
                String oldValue;
                if (StringUtils.isNotEmpty(customValue)) {
                    String[] strs = customValue.split("_");
                    keyStr = strs[0];
                    rowIndex = strs[1];
                    oldValue = "null".equals(strs[2]) ? null : strs[2];
                    switch (keyStr) {
                        case "approveqty":
                            if (!isYes) {
                                setValue("reqqty", oldValue, Integer.parseInt(rowIndex), false);
                                break;
                            }
                            getAlgorithm().calQtysByReqQty(Integer.parseInt(rowIndex));
                            break;
                    }
                }
                break;
            default:
                break;
        }

        // The parent callback runs after the cancelmatchPromotion handling as well.
        super.confirmCallBack(e);
    }

    /**
     * 库存刷新---暂不开发
     */
    @Override
    protected void inventoryMatchByFieldKey(String key, int rowIndex) {
        // 暂不实现库存刷新。

    }

    /**
     * 设置单据类型
     */
    private void setBillType() {

        long billTypeId = 0;
        DynamicObject orderChannel = getF7Value("orderchannelid");

        // 取订单渠道上设置的单据类型
        if (orderChannel != null && orderChannel.getDynamicObject("orderbilltype") != null) {
            DynamicObject channelSetBillType = orderChannel.getDynamicObject("orderbilltype");
            billTypeId = channelSetBillType.getLong("id");
        }

        if (billTypeId != 0) { // 如果从渠道关系中取到单据类型，再取参数表去判断供货和单据是否对应
            DynamicObject billTypeParam = BillTypeParameterHelper.getBillTypeParameterByConstants("ocbsoc_saleorder", billTypeId);
            if (null != billTypeParam) {
                // 获取客户归属类型
                String bbcCustomerOwner = billTypeParam.getString("customerowner");
                // A channel bill type whose customer owner does not fit the supply relation is
                // replaced by a fixed id: owner A with channel supply becomes 100004, owner B with
                // org supply becomes 100000. Other combinations keep the channel's bill type.
                if (bbcCustomerOwner.equalsIgnoreCase("A")
                    && ChannelSupplyRelation.SUPPLY_CHANNEL.getValue().equals(this.getModel().getValue("supplyrelation"))) {
                    billTypeId = 100004; //渠道供货
                } else if (bbcCustomerOwner.equalsIgnoreCase("B")
                    && ChannelSupplyRelation.SUPPLY_ORG.getValue().equals(this.getModel().getValue("supplyrelation"))) {
                    billTypeId = 100000; //组织供应
                }
            }
        } else {
            // Without a channel bill type, the supply relation alone picks the id; if it is
            // neither value, billTypeId stays 0 and 0 is written.
            if (ChannelSupplyRelation.SUPPLY_CHANNEL.getValue().equals(this.getModel().getValue("supplyrelation"))) {
                billTypeId = 100004; //渠道供货 系统默认模板
            } else if (ChannelSupplyRelation.SUPPLY_ORG.getValue().equals(this.getModel().getValue("supplyrelation"))) {
                billTypeId = 100000; //组织供应 系统默认模板
            }
        }

        setBillTypePrivate(billTypeId);
    }

    @Override
    protected boolean getIsVerifyItemStatus() {
        // Item status is verified only when the configured control string contains 0.
        String itemStatusControl = SysParamsUtil.getItemStatusControl();
        return itemStatusControl.contains("0");
    }

    private void setBillTypePrivate(long billTypeId) {

        // billtypeid_id is written together with the bill type field, and then the parent applies
        // the bill-type-dependent defaults.
        setValue(BILLTYPEDATA, billTypeId, false);
        this.getModel().setValue("billtypeid_id", billTypeId);

        // 根据订单类型设置选项
        super.setDefaultValueByBillTypeData();
    }

    @Override
    public String getBillTypeFieldId() {
        // Tells the parent class which field holds the bill type.
        return BILLTYPEDATA;
    }

}
