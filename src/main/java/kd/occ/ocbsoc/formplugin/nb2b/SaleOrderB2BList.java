/*
 * Sale order list for the B2B channel. Rows and the order channel filter choices are both limited
 * to the channels the current user is authorized for, and the login channel is preset as the
 * default filter value. Row double-click and hyperlinks are disabled. The toolbar shows either the
 * pre-submit buttons or the ordinary submit buttons, depending on a system parameter. The submit
 * operation is flagged so that all detail lines are written.
 */
package kd.occ.ocbsoc.formplugin.nb2b;

import java.util.EventObject;
import java.util.List;

import kd.bos.filter.FilterColumn;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.events.ListRowClickEvent;
import kd.bos.orm.query.QFilter;
import kd.occ.ocbase.business.b2b.B2BUserHelper;
import kd.occ.ocbase.common.helper.CUserHelper;
import kd.occ.ocbase.common.util.SysParamsUtil;
import kd.occ.ocbase.formplugin.template.FilterContainerBeforeF7SelectTemplate;
import kd.occ.ocbase.formplugin.template.FilterContainerInitTemplate;
import kd.occ.ocbsoc.formplugin.saleorder.SaleOrderList;

/**
 * @type : 动态表单插件
 * @name : 销售订单B2B列表
 * @description : 销售订单B2B列表
 */
public class SaleOrderB2BList extends SaleOrderList {
	
	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
		// The two button pairs exclude each other: with pre-submit on, presubmit and
		// cancel-presubmit show and submit and unsubmit hide; otherwise it is the reverse.
		boolean isEnablePreSubmit = SysParamsUtil.isEnablePreSubmit("ocbsoc_saleorder");
		if(isEnablePreSubmit){
			this.getView().setVisible(true, new String[]{"bar_presubmit", "bar_cancelpresubmit"});
			this.getView().setVisible(false, new String[]{"tblsubmit", "tblunsubmit"});
		}else{
			this.getView().setVisible(false, new String[]{"bar_presubmit", "bar_cancelpresubmit"});
			this.getView().setVisible(true, new String[]{"tblsubmit", "tblunsubmit"});
		}
	}

	@Override
	public void listRowDoubleClick(ListRowClickEvent evt) {

	}

	@Override
	public void billListHyperLinkClick(HyperLinkClickArgs evt) {
		// 禁止列表点击事件。
		evt.setCancel(true);
	}

	@Override
	public void setFilter(SetFilterEvent e) {

		QFilter filters = new QFilter("orderchannelid", "in", CUserHelper.getAuthorizedChannelIdList());
		e.getQFilters().add(filters);
	}
	
	@Override
	public void filterContainerInit(FilterContainerInitArgs e) {
		// The default is the login channel id as a string, and it is set only when this filter
		// column exists on the list.
		FilterColumn filterColumn = e.getFilterColumn("orderchannelid.number");
		if (filterColumn != null)
			filterColumn.setDefaultValue(String.valueOf(B2BUserHelper.getLoginChannelId()));
		FilterContainerInitTemplate.initContainerFilterComboItem(e, "orderchannelid","ocdbd_channel",getOrderChannelQFilter());
		
	}
	
	@Override
	public void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent e) {
		FilterContainerBeforeF7SelectTemplate.filterContainerBeforeF7Select(e, "orderchannelid", getOrderChannelQFilter());
	}
	
	/**
	 * Shared by the filter combo items and the F7 picker, so both offer the same authorized
	 * channel ids.
	 */
	private QFilter getOrderChannelQFilter(){
		List<Long> channelIdList = CUserHelper.getAuthorizedChannelIdList();
		return new QFilter("id","in",channelIdList);
	}

	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs e) {
		
		AbstractOperate operate = (AbstractOperate)e.getSource();
		String key = operate.getOperateKey();
		
		switch(key) {
		case "submit":
			//提交销售订单的时候，将需要把界面上的明细全部都提交到数据库里
			operate.getOption().setVariableValue("resetsubentry", "true");
			break;
		default:
			break;
		}

		// Runs after the flag is set, so the inherited handling receives an operation that already
		// carries resetsubentry.
		super.beforeDoOperation(e);
	}
	
}
