/*
 * Restricts the inherited sale order list to orders whose distribution channel is the login
 * channel and whose bill status is B or C, and suppresses row double-click and hyperlinks so no
 * order form opens from this list.
 */
package kd.occ.ocbsoc.formplugin.nb2b;

import java.util.Arrays;

import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.events.ListRowClickEvent;
import kd.bos.orm.query.QFilter;
import kd.occ.ocbase.business.b2b.B2BUserHelper;
import kd.occ.ocbsoc.formplugin.saleorder.SaleOrderList;

/**
 * @type : Form插件
 * @name : 送货单确认动态表单列表插件
 * @description : 送货单确认动态表单列表插件
 */
public class DeliveryConfirmOrderList extends SaleOrderList {
	
	/**
	 * Left empty so a double-click on a row opens nothing.
	 */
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

		QFilter filters = new QFilter("distributionchannelid", "=", B2BUserHelper.getLoginChannelId());
		filters.and("billstatus", "in", Arrays.asList("B", "C"));
		e.getQFilters().add(filters);
	}
	
}
