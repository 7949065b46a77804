/*
 * Lists unified-sales return applications and limits the filter panel's return channels to those
 * the user is authorized for. Unless the list is opened from botp_lookuptracker, it shows only
 * non-credit rows whose supplyrelation is the supply-org value, and it adds the channel
 * authorization filter only when channel-user control is on.
 */
package kd.occ.ocbsoc.formplugin.returnorder;

import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.occ.ocbase.common.enums.channel.ChannelSupplyRelation;
import kd.occ.ocbase.common.helper.CUserHelper;
import kd.occ.ocbase.common.util.SysParamsUtil;
import kd.occ.ocbase.formplugin.base.OcbaseListPlugin;
import kd.occ.ocbase.formplugin.template.FilterContainerBeforeF7SelectTemplate;
import kd.occ.ocbase.formplugin.template.FilterContainerInitTemplate;

/**
 * 退货申请单（统销）列表.
 */
public class ReturnOrderList extends OcbaseListPlugin {

    /**
     * 过滤面板初始化事件.
     */
    @Override
    public void filterContainerInit(FilterContainerInitArgs e) {
        super.filterContainerInit(e);
        
        FilterContainerInitTemplate.initContainerFilterComboItem(this, e, "returnchannel", "ocdbd_channel", CUserHelper.getAuthorizedChannelFilter(false));
    }
    
    /**
     * 过滤面板F7过滤事件.
     */
    @Override
    public void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent e) {
        super.filterContainerBeforeF7Select(e);
        
        FilterContainerBeforeF7SelectTemplate.filterContainerBeforeF7Select(e, "returnchannel", CUserHelper.getAuthorizedChannelFilter(false));
    }
    
    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);
        
        // Opened from the lookup tracker, the list adds none of these filters, so tracked
        // documents of any supply relation appear.
        if (!"botp_lookuptracker".equalsIgnoreCase(this.getListView().getFormShowParameter().getParentFormId())) {
            // 只过滤统销退货申请单（供货关系为供货方）
            e.addCustomQFilter(new QFilter("supplyrelation", QCP.equals, ChannelSupplyRelation.SUPPLY_ORG.toString()));
            e.addCustomQFilter(new QFilter("iscreditorder", QCP.equals, Boolean.FALSE));
            // 按渠道用户控制时，只显示有权限的退货渠道
            if (SysParamsUtil.isByChannelUser()) {
                e.addCustomQFilter(CUserHelper.getAuthorizedChannelFilter("returnchannel", false));
            }
        }
    }
}
