/*
 * Lists delivery records for the login channel and turns two hyperlink columns into read-only
 * navigation. The main bill number column looks up the sale order behind the clicked entry row and
 * opens it in a new main tab. The bill number column opens the delivery record itself. Both
 * branches cancel the default hyperlink handling after they run, so only this navigation happens.
 */
package kd.occ.ocbsoc.formplugin.nb2b;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.ShowType;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.occ.ocbase.business.b2b.B2BUserHelper;
import kd.occ.ocbase.formplugin.base.OcbaseListPlugin;

/**
 * @type : Form插件
 * @name : B2B送货单确认列表插件
 * @description : B2B送货单确认列表插件
 */
public class DeliveryServiceList extends OcbaseListPlugin {

	@Override
	public void setFilter(SetFilterEvent e) {
		QFilter filters = new QFilter("distributionchannelid", "=", B2BUserHelper.getLoginChannelId());
		e.getQFilters().add(filters);

	}

	public void billListHyperLinkClick(HyperLinkClickArgs evt) {

		if ("mainbillnumber".equals(evt.getFieldName())) {

			// The record id and the entry id of the clicked row together select one delivery
			// detail line, and the query reads that line's mainbillid.
			Object pkId = this.getListView().getCurrentSelectedRowInfo().getPrimaryKeyValue();
			Object entryId = this.getListView().getCurrentSelectedRowInfo().getEntryPrimaryKeyValue();

			String selectField = "deliverydetail.mainbillid";
			QFilter filter = new QFilter("id", "=", pkId);
			filter.and("deliverydetail.id", "=", entryId);

			DynamicObjectCollection data = QueryServiceHelper.query("ocbsoc_delivery_record", selectField,
					filter.toArray());

			// If no row comes back, nothing opens, but the click is still cancelled below.
			if (data != null && !data.isEmpty()) {

				long billId = data.get(0).getLong("deliverydetail.mainbillid");

				BillShowParameter openParam = new BillShowParameter();
				openParam.getOpenStyle().setShowType(ShowType.MainNewTabPage);
				openParam.setFormId("ocbsoc_saleorder_dp");
				openParam.setPkId(billId);
				openParam.setHasRight(true);
				openParam.setStatus(OperationStatus.VIEW);
				this.getView().showForm(openParam);
			}

			// This is cancelled even when no order was found, so the framework's default link
			// action never runs for this column.
			evt.setCancel(true);
		}

		if ("billno".equals(evt.getFieldName())) {

			Object pkId = this.getListView().getCurrentSelectedRowInfo().getPrimaryKeyValue();
			// A row without a primary key opens nothing, but the click is still cancelled.
			if (pkId != null) {
				BillShowParameter openParam = new BillShowParameter();
				openParam.getOpenStyle().setShowType(ShowType.MainNewTabPage);
				openParam.setFormId("ocbsoc_deliveryservice");
				openParam.setPkId(pkId);
				openParam.setHasRight(true);
				openParam.setStatus(OperationStatus.VIEW);
				this.getView().showForm(openParam);
			}

			evt.setCancel(true);
		}

	}
}
