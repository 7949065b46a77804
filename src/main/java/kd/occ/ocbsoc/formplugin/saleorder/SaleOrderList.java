/*
 * Drives the sales order list by filtering rows, routing clicks and toolbar actions, and running
 * the list-level steps around batch edit and submit. The list filter keeps sales order bill types
 * except trade types E and G, adds debit order types when opened from a conversion, and hides
 * credit orders unless converting. Batch edit checks each selected order, opens a modal editor,
 * and on its close hands the result to a background thread watched by a progress bar that shares
 * one trace id. Submitting from the list first matches promotions and may open a present-selection
 * dialog; its callback resubmits. The page cache key "ignoreautopromotion", set in that callback
 * and cleared on the next submit, lets one submit skip the dialog.
 */
package kd.occ.ocbsoc.formplugin.saleorder;

import com.alibaba.fastjson.JSONArray;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.IListView;
import kd.bos.list.events.ListRowClickEvent;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.billtype.BillTypeServiceHelper;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.threads.ThreadPools;
import kd.bos.trace.util.TraceIdUtil;
import kd.occ.ocbase.business.billalgorithm.SaleOrderMatchPromotionForListView;
import kd.occ.ocbase.business.helper.LogisticHelper;
import kd.occ.ocbase.business.helper.common.ProgressbarHelper;
import kd.occ.ocbase.common.enums.CloseStatus;
import kd.occ.ocbase.common.enums.StatusEnum;
import kd.occ.ocbase.common.helper.CUserHelper;
import kd.occ.ocbase.common.status.SaleOrderStatus;
import kd.occ.ocbase.common.util.BillTypeParameterHelper;
import kd.occ.ocbase.common.util.CommonUtils;
import kd.occ.ocbase.common.util.Convert;
import kd.occ.ocbase.common.util.DynamicObjectUtils;
import kd.occ.ocbase.common.util.StringUtils;
import kd.occ.ocbase.common.util.SysParamsUtil;
import kd.occ.ocbase.formplugin.base.OcbaseListPlugin;
import kd.occ.ocbsoc.business.helper.SaleOrderHelper;
import kd.occ.ocbsoc.common.util.SaleOrderUtil;

public class SaleOrderList extends OcbaseListPlugin {


	/**
	 * 监听事件注册
	 */
	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		// Routes clicks on the "logistics" toolbar item to this plugin's item-click handlers.
		addItemClickListeners("logistics");
	}

	/**
	 * 加载数据前事件，设置默认加载参数
	 */
	@Override
	public void setFilter(SetFilterEvent e) {
		super.setFilter(e);
		// Both branches below add to this set. If it stays empty, no bill type filter is added at
		// all.
		Set<Object> billTypeIdSet = new HashSet<>(10);
		// 如果不是下游单据点击列表超链触发才需要过滤
		if (!"botp_lookuptracker".equalsIgnoreCase(getListView().getFormShowParameter().getParentFormId())) {
			// 当单据类型tradeType等于'E'或'G'时，它不显示在单据类型列表中
			Map<Object, DynamicObject> billTypeMap = BillTypeServiceHelper.getBillTypeObject("ocbsoc_saleorder");
			for (Map.Entry<Object, DynamicObject> entry : billTypeMap.entrySet()) {
				// Bill type ids are map keys here and are unboxed straight to long.
				long billTypeId = (long) entry.getKey();
				DynamicObject dynObj = BillTypeParameterHelper.getBillTypeParameter("ocbsoc_saleorder", billTypeId);
				String tradetype = DynamicObjectUtils.getString(dynObj, "tradetype");
				// Bill types whose parameter trade type is E or G are left out of the set, so
				// their orders never appear in the list.
				if ("E".equals(tradetype) || "G".equals(tradetype)) {
					continue;
				}
				billTypeIdSet.add(billTypeId);
			}
		}
		// 由转换操作打开时，加入借方单的单据类型
		if ("botp_convertop".equalsIgnoreCase(getListView().getFormShowParameter().getParentFormId())) {
			// A conversion parent is not the lookup tracker, so the block above has already run,
			// and the set ends up with the kept sales order types plus every debit order type.
			Map<Object, DynamicObject> billTypeMap = BillTypeServiceHelper.getBillTypeObject("ocbsoc_debitorder");
			for (Map.Entry<Object, DynamicObject> entry : billTypeMap.entrySet()) {
				long billTypeId = (long) entry.getKey();
				billTypeIdSet.add(Long.valueOf(billTypeId));
			}
		}
		// Opened from the lookup tracker and not from a conversion, the set is empty and tracked
		// rows show whatever their bill type.
		if (!CommonUtils.isNull(billTypeIdSet)) {
			QFilter filter = new QFilter("billtypeid", "in", billTypeIdSet);
			IListView listView = getListView();
			if (StringUtils.isNotEmpty(listView.getBillFormId()) && "ocbsoc_xsaleorder"
					.equals(listView.getBillFormId())) {
				// For the ocbsoc_xsaleorder list this filter replaces the bill type filter. It
				// matches the source bill type and keeps only rows with a version above zero.
				filter = new QFilter("sourcebilltype", "in", billTypeIdSet);
				filter.and(new QFilter("version", ">", 0));
			}
			e.getQFilters().add(filter);
		}
		// When the system parameter says so, rows are limited to channels the current user is
		// authorised for.
		if (SysParamsUtil.isByChannelUser())
			e.addCustomQFilter(CUserHelper.getAuthorizedChannelFilter("orderchannelid", false));

		// 不是由转换操作打开时，排除信用订单
		if (!"botp_convertop".equalsIgnoreCase(getListView().getFormShowParameter().getParentFormId()))
			e.getQFilters().add(new QFilter("iscreditorder", "=", Boolean.FALSE));
	}

	@Override
	public void afterBindData(EventObject e) {
		// Only these two forms may show the cancel-submit button, and only when the pre-submit
		// parameter is on.
		List<String> isEnablePresubmitFormIds = new ArrayList<>();
		isEnablePresubmitFormIds.add("ocbsoc_saleorder");
		isEnablePresubmitFormIds.add("ocbsoc_valetorder_dp");
		// 系统没有开启预提交参数，或者当前单据不启用预提交
		if (!SysParamsUtil.isEnablePreSubmit("ocbsoc_saleorder")
				|| !isEnablePresubmitFormIds.contains(((ListView) getView()).getBillFormId())) {
			// 隐藏预提交按钮
			getView().setVisible(Boolean.valueOf(false), new String[] { "btn_cancelsubmit" });
		}
		super.afterBindData(e);
	}

	public void listRowDoubleClick(ListRowClickEvent evt) {
		// 获取被双击那一行的单据状态
		String billStatus = evt.getCurrentListSelectedRow().getBillStatus();
		// Draft, submitted and audited rows open for editing, while any other status opens
		// read-only.
		invokeOperationByBillStatus(billStatus);
	}

	public void billListHyperLinkClick(HyperLinkClickArgs evt) {
		// Cancelling the default hyperlink action leaves the status-based routing below as the
		// only handling.
		evt.setCancel(true);
		// 获取被点击链接那一行的单据状态
		String billStatus = getListView().getCurrentSelectedRowInfo().getBillStatus();
		invokeOperationByBillStatus(billStatus);
	}

	public void beforeItemClick(BeforeItemClickEvent evt) {
		String key = evt.getItemKey();
		if ("tblrecdiscountentry".equals(key)) {
			String selectors = String.join(",", SaleOrderUtil.getSaleOrderSelectorLis());
			QFilter filter = new QFilter("billstatus", "!=", SaleOrderStatus.DRAFT.getValue());
			// Only non-draft orders with a nonzero used amount on a receivable entry are loaded.
			filter.and(new QFilter(String.join(".", "recentryentity", "usedamount"), "!=", 0));
			Object[] ids = getSelectIds();
			// With nothing selected, the id filter is skipped and every matching order in the
			// system is processed.
			if (!CommonUtils.isNull(ids))
				filter.and(new QFilter("id", "in", ids));
			DynamicObject[] billDynObjs = BusinessDataServiceHelper.load("ocbsoc_saleorder", selectors,
					filter.toArray());
			updateRecDiscountEntryColl(billDynObjs);
			// The success tip shows even when no order needed an update.
			getView().showTipNotification(ResManager.loadKDString("执行成功。", "SaleOrderList_0", "occ-ocbsoc-formplugin",
					new Object[0]));
		}
	}

	@Override
	public void afterDoOperation(AfterDoOperationEventArgs evt) {
		super.afterDoOperation(evt);
		String operateKey = evt.getOperateKey();
		switch (operateKey) {
		case "rec_check":
			// The list refreshes only when at least one order passed the check.
			if (!CommonUtils.isNull(evt.getOperationResult().getSuccessPkIds()))
				getListView().refresh();
			break;
		case "logistictracking":
			List<Object> billIdList = evt.getOperationResult().getSuccessPkIds();
			if (!CommonUtils.isNull(billIdList)) {
				// Success ids are turned into longs by parsing their string form before logistics
				// tracking is opened.
				Set<Long> billIdSet = billIdList.stream()
						.map(obj -> Long.valueOf(Long.parseLong(obj.toString()))).collect(Collectors.toSet());
				LogisticHelper.logisticTracking(getView(), billIdSet);
			}
			break;
		}
	}

	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs evt) {
		AbstractOperate operate = (AbstractOperate) evt.getSource();
		String key = operate.getOperateKey();
		Object[] ids = getSelectIds();
		switch (key) {
		case "batchedit":
			// With nothing selected, batch edit skips the checks and the dialog and goes on as a
			// normal operation.
			if (ids != null && ids.length > 0) {
				String selectProperties = String.join(",", new String[] { "id", "billno", "changestatus",
						"closestatus", "pickingstatus" });
				QFilter filter = new QFilter("id", "in", ids);
				DynamicObject[] dataArray = BusinessDataServiceHelper.load("ocbsoc_saleorder", selectProperties,
						filter.toArray());
				if (dataArray == null) {
					return;
				}
				// The first order that fails a check stops the whole batch edit with a message
				// naming that order, and the operation is cancelled.
				for (DynamicObject data : dataArray) {
					// An order that has already been pushed to a downstream bill fails first, then
					// one in change, then a closed one, then any whose picking status is not A.
					boolean isPush = BFTrackerServiceHelper.isPush("ocbsoc_saleorder", data.getLong("id"));
					String billNo = data.getString("billno");
					if (isPush) {
						getView().showMessage(
								String.format(
										ResManager.loadKDString("订单：%s已生成下游单据不可批量修改，请检查。", "SaleOrderList_1",
												"occ-ocbsoc-formplugin", new Object[0]),
										new Object[] { billNo }));
						evt.setCancel(true);
						return;
					}
					if ("B".equals(data.getString("changestatus"))) {
						getView().showMessage(String.format(
								ResManager.loadKDString("订单：%s是变更中的状态不可批量修改，请检查。", "SaleOrderList_2",
										"occ-ocbsoc-formplugin", new Object[0]),
								new Object[] { billNo }));
						evt.setCancel(true);
						return;
					}
					if ("B".equals(data.getString("closestatus"))) {
						getView().showMessage(String.format(
								ResManager.loadKDString("订单：%s是关闭状态不可批量修改，请检查。", "SaleOrderList_3",
										"occ-ocbsoc-formplugin", new Object[0]),
								new Object[] { billNo }));
						evt.setCancel(true);
						return;
					}
					if (!"A".equals(data.getString("pickingstatus"))) {
						getView().showMessage(String.format(
								ResManager.loadKDString("订单：%s是已拣货状态不可批量修改，请检查。", "SaleOrderList_4",
										"occ-ocbsoc-formplugin", new Object[0]),
								new Object[] { billNo }));
						evt.setCancel(true);
						return;
					}
				}
				// All selected orders passed. The batch edit form opens modally with their ids,
				// and the operation itself is cancelled. The edited data comes back through
				// closedCallBack under "batchedit".
				FormShowParameter parameter = new FormShowParameter();
				parameter.setFormId("ocbsoc_batcheditorder");
				parameter.getOpenStyle().setShowType(ShowType.Modal);
				parameter.setCustomParam("billids", ids);
				parameter.setCloseCallBack(new CloseCallBack(this, "batchedit"));
				getView().showForm(parameter);
				evt.setCancel(true);
				break;
			}
			break;
		case "submit":
			if (!"ocbsoc_xsaleorder".equals(getListView().getBillFormId())) {
				// This flag on the submit operation keeps it from matching promotions again, since
				// matching happens here.
				operate.getOption().setVariableValue("ignoreautopromotion", "true");
				// A single selected order gets matched, and its manually chosen presents can stop
				// the submit, unless the cache flag says the user already dismissed the dialog.
				if (ids.length == 1 && CommonUtils.isNull(getPageCache().get("ignoreautopromotion"))) {
					DynamicObject bill = matchPromotion(ids[0]);
					List<DynamicObject> presentDynObjList = getManualSelectPresentDynObjList(bill);
					if (!CommonUtils.isNull(presentDynObjList)) {
						// Submit is cancelled while the user picks presents, and the
						// present_select callback resubmits afterwards.
						evt.setCancel(true);
						showPromotionPresentForm(presentDynObjList,
								(new SaleOrderMatchPromotionForListView(bill)).getAmountPrecision());
					}
				} else if (ids.length > 1) {
					// With several orders, each is matched but no present dialog is shown, so
					// submit goes on.
					for (Object id : ids)
						matchPromotion(id);
				}
				// The skip flag lasts for one submit only and is cleared here.
				if (!CommonUtils.isNull(getPageCache().get("ignoreautopromotion")))
					getPageCache().remove("ignoreautopromotion");
			}
			break;
		}
		super.beforeDoOperation(evt);
	}

	@Override
	public void closedCallBack(ClosedCallBackEvent evt) {
		String actionId = evt.getActionId();
		switch (actionId) {
		case "batchedit":
			// 启用多线程
			long traceId = TraceIdUtil.getCurrentTraceId();
			Object returnData = evt.getReturnData();
			if (returnData instanceof DynamicObject) {
				// 提交多线程执行
				BatchEditOrderThread exeThread = new BatchEditOrderThread(
						(DynamicObject) returnData, traceId + "", RequestContext.get());
				ThreadPools.executeOnce("BatchEditProcessExecuteThread" + traceId, exeThread);
				// 初始化进度条
				DynamicObjectCollection entryEntity = ((DynamicObject) returnData)
						.getDynamicObjectCollection("entryentity");
				// The progress total is the number of rows in the returned entry, or zero when
				// that collection is null.
				int totalCount = entryEntity != null ? entryEntity.size() : 0;
				ProgressbarHelper.initProgressBar("ocbsoc_saleorder", "batchedit", totalCount, 0,
						traceId + "");
				// 进度条
				FormShowParameter formShowParameter = new FormShowParameter();
				formShowParameter.setFormId("ocdbd_progressbar");
				formShowParameter.setCustomParam("traceid", traceId + "");
				formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
				formShowParameter.setCloseCallBack(new CloseCallBack(this, "ocdbd_progressbar"));
				getView().showForm(formShowParameter);
			} else {
				// Any other return value, such as the dialog closing without data, only refreshes
				// the list.
				getView().invokeOperation("refresh");
			}
			break;
		case "ocdbd_progressbar":
			// The list refreshes once the progress form closes, so the batch-edited values show.
			getView().invokeOperation("refresh");
			break;
		case "present_select":
			JSONArray jsonArray = (JSONArray) evt.getReturnData();
			Object[] ids = getSelectIds();
			// An empty present selection sets the skip flag, so the resubmit below passes straight
			// through the single-order check.
			if (CommonUtils.isNull(jsonArray))
				getPageCache().put("ignoreautopromotion", String.valueOf(Boolean.TRUE));
			if (!CommonUtils.isNull(ids)) {
				// Only the first selected id is used, which matches the single-order path that
				// opened this dialog.
				DynamicObject bill = BusinessDataServiceHelper.loadSingle(ids[0], "ocbsoc_saleorder");
				SaleOrderMatchPromotionForListView matchPromotion = new SaleOrderMatchPromotionForListView(bill);
				matchPromotion.processSelectPeresent(jsonArray);
				OperateOption paramOperateOption = OperateOption.create();
				paramOperateOption.setVariableValue("isfrommobilesubmit", "true");
				paramOperateOption.setVariableValue("ignoreautopromotion", "true");
				// The submit runs again with promotion matching switched off.
				getView().invokeOperation("submit", paramOperateOption);
			}
			break;
		}
		super.closedCallBack(evt);
	}

	/**
	 * @Description 显示选择赠品弹框
	 * @Return void
	 * @Param [presentDynObjList, amountPrecision]
	 */
	private void showPromotionPresentForm(List<DynamicObject> presentDynObjList, int amountPrecision) {
		if (!CommonUtils.isNull(presentDynObjList)) {
			FormShowParameter parameter = new FormShowParameter();
			parameter.setFormId("ocbsoc_promotionpresent");
			parameter.setStatus(OperationStatus.EDIT);
			parameter.getOpenStyle().setShowType(ShowType.Modal);
			parameter.setCustomParam("presentDynObjList", presentDynObjList);
			parameter.setCustomParam("amountprecision", Integer.valueOf(amountPrecision));
			parameter.setCloseCallBack(new CloseCallBack(this, "present_select"));
			getView().showForm(parameter);
		}
	}

	/**
	 * @Description 获取当前所有需要手动选择赠品的赠品
	 * @Return java.util.List<kd.bos.dataentity.entity.DynamicObject>
	 * @Param [billDynObj]
	 */
	private List<DynamicObject> getManualSelectPresentDynObjList(DynamicObject billDynObj) {
		// Keeps promotion entries that are presents, need a manual selection and still have
		// process status "0".
		DynamicObjectCollection promotionEntryColl = billDynObj.getDynamicObjectCollection("promotion_entry");
		return promotionEntryColl.stream()
				.filter(obj -> obj.getBoolean("promotionispresent") && obj
				.getBoolean("selectpresent") && "0".equals(obj.getString("processstatus")))
				.collect(Collectors.toList());
	}

	/**
	 * @Description 订单列表提交前，如果未匹配过促销 需要先进行促销匹配
	 * @Return kd.bos.dataentity.entity.DynamicObject
	 * @Param [id]
	 */
	private DynamicObject matchPromotion(Object id) {
		DynamicObject bill = BusinessDataServiceHelper.loadSingle(id, "ocbsoc_saleorder");
		// Matching runs only when the loaded bill has no promotion entries yet.
		DynamicObjectCollection promotionEntryColl = bill.getDynamicObjectCollection("promotion_entry");
		// A bill that already has promotion entries is returned as loaded, with no new matching.
		if (CommonUtils.isNull(promotionEntryColl)) {
			SaleOrderMatchPromotionForListView matchPromotion = new SaleOrderMatchPromotionForListView(bill);
			matchPromotion.matchPromotion();
		}
		return bill;
	}

	private void updateRecDiscountEntryColl(DynamicObject[] billDynObjs) {
		// The batch size comes from the system property recdiscountbillcount and defaults to
		// 30000.
		String countStr = System.getProperty("recdiscountbillcount", String.valueOf(30000));
		int billCount = Convert.toInt(countStr);
		List<DynamicObject> updateList = new ArrayList<>(billCount);
		for (DynamicObject billDynObj : billDynObjs) {
			DynamicObjectCollection recDiscountEntryColl = billDynObj.getDynamicObjectCollection("recdiscountentry");
			// Only orders with no receivable discount entries are rebuilt and saved, while the
			// rest are left alone.
			if (CommonUtils.isNull(recDiscountEntryColl)) {
				SaleOrderHelper.createEntryRecDiscount(billDynObj);
				updateList.add(billDynObj);
				// For a closed order whose item close receivable discounts sum to zero, the close
				// amounts are set again.
				if (CloseStatus.CLOSED.toString().equals(billDynObj.getString("closestatus"))) {
					DynamicObjectCollection itemEntryColl = billDynObj.getDynamicObjectCollection("itementry");
					BigDecimal sumCloseRecDiscount = itemEntryColl.stream()
							.map(obj -> obj.getBigDecimal("closerecdiscount"))
							.reduce(BigDecimal.ZERO, BigDecimal::add);
					if (sumCloseRecDiscount.compareTo(BigDecimal.ZERO) == 0)
						SaleOrderHelper.setOrderCloseAmount(billDynObj);
				}
				// Saves happen in full batches. With a batch size of 2 and five orders needing
				// rebuild, saves follow the 2nd and 4th, and the fifth is saved after the loop.
				if (updateList.size() % billCount == 0) {
					SaveServiceHelper.save(updateList.<DynamicObject>toArray(new DynamicObject[updateList.size()]));
					updateList.clear();
				}
			}
		}
		if (!updateList.isEmpty())
			SaveServiceHelper.save(updateList.<DynamicObject>toArray(new DynamicObject[updateList.size()]));
	}

	/**
	 * @Description 按单据状态打开修改或查看界面
	 * @Param [billStatus]
	 */
	private void invokeOperationByBillStatus(String billStatus) {
		// 如果是暂存，已提交，已审核的状态点进入走修改界面
		if (StatusEnum.DRAFT.getValue().equals(billStatus) || StatusEnum.SUBMIT.getValue()
				.equals(billStatus) || StatusEnum.AUDIT.getValue()
				.equals(billStatus)) {
			getListView().invokeOperation("modify");
		} else {
			getListView().invokeOperation("view");
		}
	}

}
