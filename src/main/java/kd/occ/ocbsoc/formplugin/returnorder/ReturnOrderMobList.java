/*
 * Runs the mobile list of return orders. Every refresh rebuilds one filter in getOrderFilter from
 * four parts: the user's authorized channels, the selected status tab, the search text and a date
 * range added by setDateFilter. The date controls, the search box, the tab switch and closing an
 * opened form all trigger that refresh. Row clicks and operations open the detail or edit page as
 * floating forms, passing the selected order id and any "supplierid" parameter from the parent
 * view. A custom list data provider fills each loaded page with item-quantity totals and amounts.
 */
package kd.occ.ocbsoc.formplugin.returnorder;

import java.math.BigDecimal;
import java.time.LocalDateTime;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.CloseCallBack;
import kd.bos.form.MobileFormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.MobileSearchTextChangeEvent;
import kd.bos.form.control.events.MobileSearchTextChangeListener;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.list.BillList;
import kd.bos.list.MobileSearch;
import kd.bos.list.events.CreateListDataProviderListener;
import kd.bos.list.events.ListRowClickEvent;
import kd.bos.list.events.ListRowClickListener;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.query.fulltext.QMatches;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.occ.ocbase.common.helper.CUserHelper;
import kd.occ.ocbase.common.status.Status;
import kd.occ.ocbase.common.util.CommonUtils;
import kd.occ.ocbase.common.util.DateUtil;
import kd.occ.ocbase.common.util.MobileControlUtils;
import kd.occ.ocbase.common.util.OperationResultUtil;
import kd.occ.ocbase.common.util.StringUtils;
import kd.occ.ocbase.common.util.SysParamsUtil;
import kd.occ.ocbase.formplugin.base.OcbaseFormMobBusinessPlugin;

/**
 * 退货申请移动端列表页面插件
 */
public class ReturnOrderMobList extends OcbaseFormMobBusinessPlugin implements
		 TabSelectListener,ListRowClickListener,MobileSearchTextChangeListener,CreateListDataProviderListener {

	private static final String BILLLIST = "billlist";
	private static final String TABAP = "tabap";
	private static final String SEARCHAP = "searchap";
	private static final String EDIT_BTN = "edit_btn";
	private static final String DELETE_BTN = "delete_btn";
	private static final String FLEXNODATAPANEL = "flexnodatapanel";
	private static final String ORDERDATEFILTER = "orderdatefilter";
	private static final String STARTDATE = "startdate";
	private static final String ENDDATE = "enddate";
	/**
	 * The edit page is used both for creating an order and for modifying a saved one.
	 */
	private static final String PAGE_EDIT = "ocbsoc_returnmobedit";
	private static final String PAGE_VIEW = "ocbsoc_returnmobdetail";
	private static final String UNSUBMIT_BTN = "unsubmit_btn";
	// 操作按钮tab标识
	private static final String TAB_ALL = "all";// 查看全部按钮
	private static final String TAB_A = "status_a";// 暂存标签
	private static final String TAB_B = "status_b";// 已提交标签
	private static final String TAB_C = "status_c";// 已审核标签
	/**
	 * This last tab holds audited orders whose purchase-side or sale-side return status is "E".
	 */
	private static final String TAB_D = "status_d";
	
	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		// tabSelected checks the event source key against TABAP, so only this tab control reaches
		// the list refresh.
		this.addTabSelectListener(this, new String[]{TABAP});
		this.addClickListeners(new String[]{EDIT_BTN,DELETE_BTN,UNSUBMIT_BTN});
		
		MobileSearch search = this.getView().getControl(SEARCHAP);
		search.addMobileSearchTextChangeListener(this);
		
		BillList billList = this.getView().getControl(BILLLIST);
		billList.addListRowClickListener(this);
	}
	
	
	@Override
	public void initialize() {
		super.initialize();
		BillList billList = this.getView().getControl(BILLLIST);
		// Routes every page the list loads through the provider built in createListDataProvider.
		billList.addCreateListDataProviderListener(this);
	}
	
	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
		// After binding, either the list or the no-data panel is shown, depending on the rows
		// loaded.
		this.setControlVisible();
	}
	
	@Override
	public void afterCreateNewData(EventObject e) {
		// 切换到传入的tab
		Object opKey = this.getParameter("opkey");
		// The "opkey" parameter names a tab. It is selected before the refresh because
		// refreshBillList builds its filter from the current tab.
		if (StringUtils.isNotNull(opKey)) {
			Tab tab = this.getView().getControl(TABAP);
			String tbKey = opKey.toString();
			tab.selectTab(tbKey);
			tab.activeTab(tbKey);
		}
		// 刷新列表
		this.refreshBillList();
		// 供应商
		String supplierIdStr = (String) this.getView().getParentView().getFormShowParameter().getCustomParam("supplierid");
		if (StringUtils.isNotNull(supplierIdStr)) {
			this.getModel().setValue("isfromocsaa", true);
		}
		String formid =  this.getView().getParentView().getFormShowParameter().getFormId();
		// When opened from any parent other than ocsaa_home or ocsaa_business, the close button is
		// hidden. From those two parents, the new button is hidden and the page is flagged as
		// coming from ocsaa.
		if (!"ocsaa_home".equals(formid) && !"ocsaa_business".equals(formid)) {
			this.getView().setVisible(false, "close_btn");
		} else {
			// 隐藏新增
			this.getModel().setValue("isfromocsaa", true);
			this.getView().setVisible(false, "new_btn");
		}
		//启用预提交
		this.getModel().setValue("enablepresubmit", SysParamsUtil.isEnablePreSubmit("ocbsoc_returnorder"));
	}
	
	@Override
	public void listRowClick(ListRowClickEvent evt) {
		ListRowClickListener.super.listRowClick(evt);
		// 跳转到详情页面
		this.showEditForm(OperationStatus.VIEW, PAGE_VIEW);
	}
	
	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		//属性值改变时触发事件
		String key = e.getProperty().getName();
		// Only the date controls refresh here; the search box and the tabs have their own
		// listeners.
		switch (key) {
		//日期类型变更
		case STARTDATE:
		case ENDDATE:
		case ORDERDATEFILTER:
			this.refreshBillList();
			break;
		}
	}
	/**
	 * 刷新列表
	 */
	private void refreshBillList() {
		BillList billList = this.getView().getControl(BILLLIST);
		Tab tab = this.getView().getControl(TABAP);
		String curTabKey = tab.getCurrentTab();
		MobileControlUtils.BillListRefresh(billList,getOrderFilter(curTabKey));
	}

	/**
	 * 根据列表行数切换显示列表或无数据面板
	 */
	private void setControlVisible() {
		BillList billList = this.getView().getControl(BILLLIST);
		// Counts the rows currently loaded in the list; a count of zero swaps in the no-data
		// panel.
		int pageRow = billList.getCurrentListAllRowCollection().size();
		if (pageRow == 0) {
			this.setDisVisible(BILLLIST);
			this.setVisible(FLEXNODATAPANEL);
		}else {
			this.setDisVisible(FLEXNODATAPANEL);
			this.setVisible(BILLLIST);
		}
	}
	/**
	 * 过滤条件,区分四个tab页
	 * @return
	 */
	private QFilter getOrderFilter(String tabKey) {
		QFilter filter = null;
		//按权限查询
		List<Long> authorityCustomerList = CUserHelper.getAuthorizedChannelIdList();
		//按渠道查询
		filter = new QFilter("returnchannel", QCP.in, authorityCustomerList);
		// 按tab页签区分状态
		switch (tabKey) {
		// Saved and submitted tabs filter on bill status alone. The audited tabs also split on the
		// return statuses below.
		case TAB_A:
			filter.and("billstatus", QCP.equals, Status.SAVED.toString());
			break;
		case TAB_B:
			filter.and("billstatus", QCP.equals, Status.SUBMITED.toString());
			break;		
		case TAB_C:
			filter.and("billstatus", QCP.equals, Status.AUDITED.toString());
			// The audited tab keeps orders where neither purreturnstatus nor salereturnstatus is
			// "E"; the last tab keeps those where either equals "E", so no order appears in both.
			filter.and(new QFilter("purreturnstatus", QCP.not_equals, "E").and(new QFilter("salereturnstatus", QCP.not_equals, "E")));
			break;
		case TAB_D:
			filter.and("billstatus", QCP.equals, Status.AUDITED.toString());
			filter.and(new QFilter("purreturnstatus", QCP.equals, "E").or(new QFilter("salereturnstatus", QCP.equals, "E")));
			break;
		default:
			break;
		}
		MobileSearch search = this.getView().getControl(SEARCHAP);
		String searchText = search.getText();
		// Blank or whitespace-only text adds no condition. Otherwise the text is full-text matched
		// against the bill number and the item name and number.
		if (searchText != null && !"".equals(searchText.trim())) {
			// 按单号、商品名称、商品编码全文检索
			filter = filter.and(QMatches.ftlike(new String[] { searchText },
					new String[] { "billno,itementry.itemid.name,itementry.itemid.number" }));
		}
		// Date conditions are added last, onto the same filter object.
		setDateFilter(filter);
		return filter;
	}
	
	/**
	 * 日期过滤
	 * @param filter
	 */
	private void setDateFilter(QFilter filter) {
		// 自定义查询日期
		Date startDate = (Date) this.getValue(STARTDATE);
		Date endDate = (Date) this.getValue(ENDDATE);
		// An explicit range needs both dates, and it replaces the preset. For example, the 3rd to
		// the 5th covers from the start of the 3rd to the end of the 5th inclusive. With only one
		// date set, the preset is used instead.
		if (startDate != null && endDate != null) {
			filter.and("billdate", QCP.large_equals, DateUtil.getDayFirst(startDate));
			filter.and("billdate", QCP.less_equals,DateUtil.getDayLast(endDate));
			return;
		}
		
		//A最近一周,B本月,C最近三月,D前天,E昨天,F今天
		Object orderDateSpan = this.getValue(ORDERDATEFILTER);
		// An empty preset defaults to "F" (today), and the default case treats unknown codes the
		// same way.
		String selectDate = "F";
		if(!CommonUtils.isNull(orderDateSpan)) {
			selectDate = orderDateSpan.toString();
		}
		switch (selectDate) {
		case "A":
			// minusDays(6) plus today gives seven calendar days. For example, on the 10th it
			// starts at the beginning of the 4th.
			filter.and("billdate", QCP.large_equals, DateUtil.getDayFirst(DateUtil.asDate(LocalDateTime.now().minusDays(6))));
			break;
		case "B":
			filter.and("billdate", QCP.large_equals, DateUtil.getDayFirst(DateUtil.getFirstDayOfMonth()));
			break;
		case "C":
			// Starts at the beginning of the day 90 days before today, with no upper bound.
			filter.and("billdate", QCP.large_equals, DateUtil.getDayFirst(DateUtil.asDate(LocalDateTime.now().minusDays(90))));
			break;
		case "D":
			// "D" covers a single day. On the 10th, it keeps bills from the start of the 8th and
			// before the end of the 8th, using less_than for the upper bound.
			filter.and("billdate", QCP.large_equals,DateUtil.getDayFirst(DateUtil.asDate(LocalDateTime.now().minusDays(2))));
			filter.and("billdate", QCP.less_than,DateUtil.getDayLast(DateUtil.asDate(LocalDateTime.now().minusDays(2))));
			break;
		case "E":
			filter.and("billdate", QCP.large_equals,DateUtil.getDayFirst(DateUtil.asDate(LocalDateTime.now().minusDays(1))));
			filter.and("billdate", QCP.less_than,DateUtil.getDayLast(DateUtil.asDate(LocalDateTime.now().minusDays(1))));
			break;
		case "F":
			// Only a lower bound is set, so bills dated later than today also match.
			filter.and("billdate", QCP.large_equals, DateUtil.getDayFirst(DateUtil.getNowDate()));
			break;
		default:
			filter.and("billdate", QCP.large_equals, DateUtil.getDayFirst(DateUtil.getNowDate()));
			break;
		}
	}

	@Override
	public void tabSelected(TabSelectEvent tabSelectEvent) {
		// The source key is lowercased before matching, and the newly selected key comes from the
		// event rather than from tab.getCurrentTab.
		String tabKey = ((Control) tabSelectEvent.getSource()).getKey().toLowerCase();
		switch (tabKey) {
		case TABAP:
			BillList billList = this.getView().getControl(BILLLIST);
			MobileControlUtils.BillListRefresh(billList, getOrderFilter(tabSelectEvent.getTabKey()));
			break;
		}
		// Visibility is recomputed after any tab event, using the rows then in the list.
		this.setControlVisible();
	}

	@Override
	public void afterDoOperation(AfterDoOperationEventArgs args) {
		String opKey = args.getOperateKey();
		switch (opKey) {
		case "new":
			showNewForm(PAGE_EDIT);
			break;
		case "modify":
			BillList billList = this.getView().getControl(BILLLIST);
			String billStatus = billList.getCurrentSelectedRowInfo().getBillStatus();
			// Only saved orders open for editing; any other status shows a tip and opens nothing.
			if (Status.SAVED.toString().equals(billStatus)) {
				showEditForm(OperationStatus.EDIT, PAGE_EDIT);
			} else {
				this.getView().showTipNotification(ResManager.loadKDString("只能修改暂存的退货申请。",
						"ReturnOrderMobList_0", "occ-ocbsoc-formplugin"));
			}
			break;
		case "delete":
		case "submit":
		case "unsubmit":
		case "audit":
			BillList bList = this.getView().getControl(BILLLIST);
			// Acts on the currently selected row only, passing a single id.
			Object id = bList.getCurrentSelectedRowInfo().getPrimaryKeyValue();
			OperateOption operateOption = CommonUtils.getMutexOperateOption();
			//提交、撤销提交支持预提交
			if(SysParamsUtil.isEnablePreSubmit("ocbsoc_returnorder") && "submit".equals(opKey)) {
				opKey = "presubmit";
			}else if(SysParamsUtil.isEnablePreSubmit("ocbsoc_returnorder") && "unsubmit".equals(opKey)) {
				opKey =  "cancelpresubmit";
			}
			OperationResult result = OperationServiceHelper.executeOperate(opKey, "ocbsoc_returnorder", new Object[]{id}, operateOption);
			// A failure only shows a message, and the list is refreshed whether or not the
			// operation succeeded.
			if (!result.isSuccess()) {
				this.getView().showErrorNotification(OperationResultUtil.getErrorInfoMsg(result));
			}
			this.refreshBillList();
			break;
		}
		super.afterDoOperation(args);
	}
	
	/**
	 * 新增界面打开方式
	 * @param newFormId
	 */
	private void showNewForm(String newFormId) {
		MobileFormShowParameter mobileFormShowParameter = new MobileFormShowParameter();
		mobileFormShowParameter.getOpenStyle().setShowType(ShowType.Floating);
		mobileFormShowParameter.setFormId(newFormId);
		// The new order form opens floating in add-new status.
		mobileFormShowParameter.setStatus(OperationStatus.ADDNEW);
		// 供应商
		String supplierIdStr = (String) this.getView().getParentView().getFormShowParameter()
				.getCustomParam("supplierid");
		if (StringUtils.isNotNull(supplierIdStr)) {
			mobileFormShowParameter.setCustomParam("supplierid", supplierIdStr);
		}
		// Closing the new form returns "new", which refreshes the list like "modify".
		mobileFormShowParameter.setCloseCallBack(new CloseCallBack(this, "new"));
		this.getView().showForm(mobileFormShowParameter);
	}
	
	/**
	 * 打开编辑界面
	 */
	private void showEditForm(OperationStatus operationStatus, String formId) {
		BillList billList = this.getView().getControl(BILLLIST);
		Object pkId = billList.getCurrentSelectedRowInfo().getPrimaryKeyValue();
		// 弹出编辑页
		MobileFormShowParameter mobileFormShowParameter = new MobileFormShowParameter();
		mobileFormShowParameter.getOpenStyle().setShowType(ShowType.Floating);
		mobileFormShowParameter.setFormId(formId);
		mobileFormShowParameter.setStatus(operationStatus);
		// The detail page reads "returnorderid" to load the order.
		mobileFormShowParameter.setCustomParam("returnorderid", pkId);
		// 供应商
		String supplierIdStr = (String) this.getView().getParentView().getFormShowParameter()
				.getCustomParam("supplierid");
		if (StringUtils.isNotNull(supplierIdStr)) {
			mobileFormShowParameter.setCustomParam("supplierid", supplierIdStr);
		}
		// Closing this form returns "modify", which closedCallBack turns into a list refresh.
		mobileFormShowParameter.setCloseCallBack(new CloseCallBack(this, "modify"));
		this.getView().showForm(mobileFormShowParameter);
	}

	@Override
	public void click(MobileSearchTextChangeEvent mobileSearchTextChangeEvent) {
		String key = ((Control) mobileSearchTextChangeEvent.getSource()).getKey();
		// Only the search control triggers a refresh.
		switch(key) {
		case SEARCHAP:
			this.refreshBillList();
			break;
		}
	}

	@Override
	public void createListDataProvider(BeforeCreateListDataProviderArgs e) {
		e.setListDataProvider(new ListDataProvider() {
            @Override
            public DynamicObjectCollection getData(int start, int limit) {
            	DynamicObjectCollection rows = super.getData(start, limit);
        		// An empty page is returned as is, without running the detail query.
        		if(rows.isEmpty()) {return rows;}
        		Set<Long> orderIds = new HashSet<Long>(rows.size());
        		for(DynamicObject row : rows) {
        			orderIds.add(row.getLong("id"));
        		}
        		//查询详细数量
        		String selectField = String.join(",", "id",String.join(".", "itementry", "qty") ,"sumtaxamount");
        		QFilter filter = new QFilter("id", QCP.in, orderIds);
        		DynamicObjectCollection orders = QueryServiceHelper.query("ocbsoc_returnorder",
        				selectField,
        				new QFilter[] {filter});
        		if(orders.isEmpty()) {
        			// The loaded rows are returned without totals when the detail query finds
        			// nothing.
        			return rows;
        		}
        		HashMap<Long,BigDecimal> qtyMap = new HashMap<Long,BigDecimal>();
        		HashMap<Long,BigDecimal> amountMap = new HashMap<Long,BigDecimal>();
        		for(DynamicObject order : orders) {
        			long key = order.getLong("id");
        			// Quantities add up across repeated ids. For example, rows (7, 2) and (7, 3)
        			// give order 7 a total of 5. The header amount is the same on every row and is
        			// simply overwritten.
        			BigDecimal qty = qtyMap.get(key);
        			if(qty == null) {
        				qty = order.getBigDecimal(String.join(".", "itementry", "qty"));
        			}else {
        				qty = qty.add(order.getBigDecimal(String.join(".", "itementry", "qty")));
        			}
        			amountMap.put(key, order.getBigDecimal("sumtaxamount"));
        			qtyMap.put(key, qty);
        		}
        		for(DynamicObject row : rows) {
        			long orderId = row.getLong("id");
        			if(qtyMap.get(orderId) != null) {
        				//备注字段显示商品总数量
            			row.set("remark", qtyMap.get(orderId).stripTrailingZeros().toPlainString());
        			}
        			if(amountMap.get(orderId) != null) {
        				// The amount is written back as a plain string without trailing zeros. For
        				// example, 120.50 becomes "120.5".
        				row.set("sumtaxamount", amountMap.get(orderId).stripTrailingZeros().toPlainString());
        			}
        			
        		}
            	return rows;
            }
        });
	}
	
	@Override
	public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
		String key = closedCallBackEvent.getActionId();
		// "new" and "modify" refresh the list; every action id is still passed on to super.
		switch(key) {
		//编辑修改组件关闭返回信息
		case "new":
		case "modify":
			this.refreshBillList();
			break;
		}
		super.closedCallBack(closedCallBackEvent);
	}
	
}
