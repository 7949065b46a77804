/*
 * Drives the B2B sales order edit form on top of the shared sales order form. It fills a new order
 * from one of three sources and keeps the supplier, sale organisation, sale channel, supply
 * relation and bill type consistent with each other, restricting lookups to match. A new order
 * starts from a product-detail custom parameter, from cart settlement data, or from the login
 * channel's default supply relation; the first two load item rows through loadItemInfo, which
 * expands combined items into component rows. A supplier change made by hand is rolled back with
 * triggerChangeEvent turned off and confirmed in a dialog, and only then reapplied through
 * confirmCallBack and supplierChanged, which clears the order's entries. After a successful save
 * or submit, the cart entries used for the order are deleted.
 */
package kd.occ.ocbsoc.formplugin.nb2b;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.billtype.BillTypeServiceHelper;
import kd.occ.ocbase.business.b2b.B2BUserHelper;
import kd.occ.ocbase.business.helper.saleorder.SaleOrderBusinessHelper;
import kd.occ.ocbase.common.helper.CUserHelper;
import kd.occ.ocbase.common.model.OrderLoadItemInfo;
import kd.occ.ocbase.common.model.ShopCar;
import kd.occ.ocbase.common.status.Status;
import kd.occ.ocbase.common.util.BillTypeParameterHelper;
import kd.occ.ocbase.common.util.CodeRuleUtil;
import kd.occ.ocbase.common.util.CommonUtils;
import kd.occ.ocbase.common.util.CustomParamUtil;
import kd.occ.ocbase.common.util.DynamicObjectUtils;
import kd.occ.ocbase.common.util.F7Utils;
import kd.occ.ocbase.common.util.StringUtils;
import kd.occ.ocbase.common.util.SysParamsUtil;
import kd.occ.ocbase.common.util.UserUtil;
import kd.occ.ocbsoc.business.algorithm.SaleOrderAlgorithmForForm;
import kd.occ.ocbsoc.formplugin.saleorder.SaleOrderEdit;
import kd.occ.ocdbd.common.util.StringUtil;

/**
 * 网报销售订单编辑页面
 */
public class SaleOrderB2BEdit extends SaleOrderEdit {
	/**
	 * Field key of the bill type lookup; getBillTypeFieldId returns it, so inherited logic that
	 * reads the bill type field works on this key too.
	 */
	private static final String F_billtypedata = "billtypedata";
	/**
	 * Name of the form parameter holding the cart data; ShopCar.newInstance reads it during
	 * creation, binding and after a save.
	 */
	private static final String SHOP_CAR_PARAM = "shopcarparam";
	/**
	 * Used both as the page cache key for the pending supplier id and as the callback id of the
	 * supplier-switch confirmation, so confirmCallBack can find the id again.
	 */
	private static final String ChangeSupplier = "changesupplier";
	protected static Log logger = LogFactory.getLog(SaleOrderB2BEdit.class);

	/**
	 * Adds this form as F7 listener for the supplier and bill type fields so beforeF7Select can
	 * filter their lists.
	 */
	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e); // 调用父类方法
		this.addF7Listener(this, new String[] { "supplierid", F_billtypedata });
	}

	/**
	 * Picks one initialization path: the product-detail custom parameter wins over the cart, and
	 * the login channel's default supply relation is used only when neither is present. On the
	 * first two paths the order channel is locked because it comes from the source data.
	 */
	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);

		ShopCar shopCar = ShopCar.newInstance(getParamValue(SHOP_CAR_PARAM));
		String isFromItemDetail = (String) this.getView().getFormShowParameter()
				.getCustomParam("isfromitemdetail");
		if (StringUtils.isNotNull(isFromItemDetail)) {
			getView().setEnable(false, new String[] { "orderchannelid" });
			initFromItemDetail();
		} else if (shopCar.isFromShopCar()) {
			getView().setEnable(false, new String[] { "orderchannelid" });
			initFromShopCar(shopCar);
		} else {

			// B2B取默认供货关系
			initFromNew();
		}

		long channelWarehouseId = 0;
		// Only for the bill type whose primary key is 100002: the warehouse is derived from the
		// receive channel of row 0 and written to every row, or cleared on each row when no
		// warehouse above zero is found.
		if(100002L == DynamicObjectUtils.getPkValue(getF7Value(getBillTypeFieldId()))) {
			DynamicObjectCollection itementry = getModel().getEntryEntity("itementry");//取到从表
			if (itementry != null && !itementry.isEmpty()) {
				long entryReceiveChannelId = DynamicObjectUtils.getPkValue(getF7Value("entryreceivechannelid", 0));// 收货渠道
				channelWarehouseId = SaleOrderBusinessHelper.getDefaultErpChanelWarehouse(entryReceiveChannelId);
				AtomicInteger index = new AtomicInteger();
				for(DynamicObject item : itementry){
					int rowIndex = index.getAndIncrement();
					setValue("channelwarehouseid",channelWarehouseId > 0?channelWarehouseId:null,rowIndex);
				}
			}
		}
		getModel().setValue("isvaletorder", "0");
		getModel().setValue("sourceapply", "2");//来源
		// A new bill number is read from the coding rule of the sales order entity each time a
		// form is created.
		getModel().setValue("billno", CodeRuleUtil.readCodeRule("ocbsoc_saleorder"));//单据编号赋值
		//默认渠道下单配送组织
		long distributionChannelId = DynamicObjectUtils.getPkValue(getF7Value("orderchannelid"), "dispatchchannel");// 配送组织
		// The dispatch channel of the order channel becomes the distribution channel;
		// distributionstatus follows it, "1" when one exists and "0" otherwise.
		this.setValue("distributionchannelid", distributionChannelId > 0 ? distributionChannelId :null);
		this.setValue("distributionstatus", distributionChannelId > 0 ? "1" : "0");
	}

	/**
	 * Rows filled by code from the product detail or the cart get their itemid property marked as
	 * changed in each row's entity state. The toolbar then shows either the presubmit pair or the
	 * submit pair, as the pre-submit system parameter says.
	 */
	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
		ShopCar shopCar = ShopCar.newInstance(getParamValue(SHOP_CAR_PARAM));
		String isFromItemDetail = (String) this.getView().getFormShowParameter()
				.getCustomParam("isfromitemdetail");
		if (StringUtils.isNotNull(isFromItemDetail) || shopCar.isFromShopCar()) {
			DynamicObjectCollection itemEntry = this.getModel().getDataEntity(true)
					.getDynamicObjectCollection("itementry");
			for (DynamicObject entry : itemEntry) {
				entry.getDataEntityState()
						.setBizChanged(itemEntry.getDynamicObjectType().getProperty("itemid").getOrdinal(),
								true);
			}
		}

		if (SysParamsUtil.isEnablePreSubmit("ocbsoc_saleorder")) {
			this.getView().setVisible(true, new String[] { "bar_presubmit", "bar_cancelpresubmit" });
			this.getView().setVisible(false, new String[] { "bar_submit", "bar_unsubmit" });
			// Presubmit stays usable only while the status equals SAVED, compared
			// case-insensitively.
			if (!Status.SAVED.toString().equalsIgnoreCase((String) this.getModel().getValue("billstatus")))
				this.getView().setEnable(Boolean.valueOf(false), new String[] { "bar_presubmit" });
		} else {
			this.getView().setVisible(false, new String[] { "bar_presubmit", "bar_cancelpresubmit" });
			this.getView().setVisible(true, new String[] { "bar_submit", "bar_unsubmit" });
		}
		// 商品库存可用量查询字段授权和显示控制
		this.setQueryAvailableQtyVisible();
	}

	/**
	 * On load, an order with an invoice type gets needinvoice turned on; this never turns it off.
	 */
	@Override
	public void afterLoadData(EventObject e) {
		super.afterLoadData(e);
		this.setIsNeedInvoice();
	}

	/**
	 * Passes only order channel changes on to the parent handler, skipping this class's
	 * propertyChanged override and its triggerChangeEvent check.
	 */
	public void initPropertyChanged(PropertyChangedArgs e) {

		String key = e.getProperty().getName();
		if ("orderchannelid".equals(key)) {
			super.propertyChanged(e);
		}
	}

	/**
	 * Returns at once while triggerChangeEvent is off, so values written during a rollback do not
	 * re-enter this handler. Before the parent runs, reqqty is copied to approveqty in the same
	 * row and assistreqqty to approveassistqty. After it, the flag is turned on again for supplier
	 * changes, and approveqty is locked on a row whose item changed.
	 */
	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		if (!triggerChangeEvent)
			return;
		String key = e.getProperty().getName();
		int rowIndex = this.getRowIndex(e);

		switch (key) {
		case "reqqty":
			super.setValue("approveqty", e.getChangeSet()[0].getNewValue(), rowIndex);
			break;
		case "supplierid":
			// 导入时不提示
			if (this.isFromImport()) {
				this.setChangeFieldsBySupplier((DynamicObject) e.getChangeSet()[0].getNewValue());
			} else {
				// 提示操作，需要清空所有单据信息
				Object oldValue = e.getChangeSet()[0].getOldValue();
				Object newValue = e.getChangeSet()[0].getNewValue();
				// The flag goes off before the rollback, so writing the old supplier back does not
				// start this handler again; the chosen id waits in the page cache until the user
				// confirms.
				triggerChangeEvent = false;
				this.setValue("supplierid", oldValue);
				// Clearing the supplier only performs the rollback. No dialog is shown, so the old
				// supplier stays; the flag is turned back on once the parent has been skipped.
				if (newValue!=null) {
					showSupplieridConfirm(((DynamicObject) newValue).getPkValue().toString());
				}			
			}
			break;
		case "assistreqqty":
			this.setValue("approveassistqty", e.getChangeSet()[0].getNewValue(), rowIndex, false);
			triggerChangeEvent = true;
			break;

		}
		super.propertyChanged(e);
		switch (key) {
		case "supplierid":
			triggerChangeEvent = true;
			break;
		case "itemid":
			this.getView().setEnable(false, rowIndex, new String[] { "approveqty" });
			break;
		case F_billtypedata:
			// 可用量查询控制
			this.setQueryAvailableQtyVisible();
			break;
		}
	}

	/**
	 * Supplier, bill type and order channel get their own filters and do not reach the parent
	 * handler; every other field is passed to the parent.
	 */
	@Override
	public void beforeF7Select(BeforeF7SelectEvent e) {
		String key = e.getProperty().getName();
		switch (key) {
		case "supplierid":
			// 增加供货方过滤
			F7Utils.addF7Filter(e, getQuerySupplierFilter());
			break;
		case F_billtypedata:
			F7Utils.addF7Filter(e, getBillTypeFilter());
			break;
		// The order channel list is limited to the channels the current user is authorized for.
		case "orderchannelid":
			QFilter filter = new QFilter("id", "in",
					CUserHelper.getAuthorizedChannelIdList());
			F7Utils.addF7Filter(e, filter);
			break;
		default:
			super.beforeF7Select(e);
		}
	}

	/**
	 * Runs only when an order channel is set and no supplier is chosen yet. For the login channel,
	 * the login user's supply relation is tried first; for any other channel, the default enabled
	 * authorization is preferred and any enabled one is the fallback. Found values at or below
	 * zero are written as null.
	 */
	@Override
	protected void setSupplier() {
		long orderChannelId = DynamicObjectUtils.getPkValue(getF7Value("orderchannelid"));
		long supplierId = DynamicObjectUtils.getPkValue(getF7Value("supplierid"));
		if (orderChannelId != 0 && supplierId <= 0) {
			this.setValue("saleorgid", null);
			this.setValue("salechannelid", null);
			DynamicObject channelAuthDynObj = null;
			if (orderChannelId == B2BUserHelper.getLoginChannelId()) {
				channelAuthDynObj = queryDefaultSupplier(orderChannelId);
			} else {
				// 优先取默认的供货关系，没有则取任一启用的供货关系
				QFilter filter = new QFilter("orderchannel", "=", orderChannelId);
				filter.and(new QFilter("enable", "=", "1"));
				filter.and(new QFilter("isdefault", "=", "1"));
				// The exists check decides which filter is loaded, so a channel with no default
				// still gets an enabled authorization if it has one.
				if (QueryServiceHelper.exists("ocdbd_channel_authorize", filter.toArray())) {
					channelAuthDynObj = loadSupplier(filter);
				} else {
					filter = new QFilter("orderchannel", "=", orderChannelId);
					filter.and(new QFilter("enable", "=", "1"));
					channelAuthDynObj = loadSupplier(filter);
				}
			}
			if (channelAuthDynObj != null) {
				long saleChannelId = channelAuthDynObj.getLong("salechannel_id");
				long saleOrgId = channelAuthDynObj.getLong("saleorg_id");
				this.setValue("saleorgid", saleOrgId > 0 ? saleOrgId : null);
				this.setValue("salechannelid", saleChannelId > 0 ? saleChannelId : null);
				this.setValue("supplierid", channelAuthDynObj.getLong("id"));
				this.setValue("supplyrelation", channelAuthDynObj.getString("supplyrelation"));
			}
		}
	}

	/**
	 * True when the item status control parameter contains the character 0 anywhere, for example
	 * "0,1"; "1,2" gives false.
	 */
	@Override
	protected boolean getIsVerifyItemStatus() {
		// 获取状态控制
		String itemStatusControl = SysParamsUtil.getItemStatusControl();
		return itemStatusControl.contains("0");
	}

	/**
	 * For presubmit on a saved order, cp_save runs first and presubmit is cancelled when it fails;
	 * on an order no longer saved, the save is skipped. Save and submit set the resetsubentry
	 * option to "true". The parent handler always runs afterwards.
	 */
	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs e) {
		AbstractOperate operate = (AbstractOperate) e.getSource();
		String key = operate.getOperateKey();
		switch (key) {
		case "presubmit":
			if (!Status.SAVED.toString().equalsIgnoreCase((String) this.getModel().getValue("billstatus")))
				break;

			OperationResult result = this.getView().invokeOperation("cp_save");
			if (!result.isSuccess())
				e.setCancel(true);
			break;

		case "save":
		case "submit":
			operate.getOption().setVariableValue("resetsubentry", "true");
			break;
		}
		super.beforeDoOperation(e);
	}

	/**
	 * Cart rows are removed only after a successful save or submit, so a failed operation keeps
	 * the cart; a successful submit also reloads the form.
	 */
	@Override
	public void afterDoOperation(AfterDoOperationEventArgs e) {
		String key = e.getOperateKey();

		if (("save".equalsIgnoreCase(key) || "submit".equalsIgnoreCase(key))
				&& e.getOperationResult().isSuccess()) {
			this.deleteShopCarData();
			boolean isSuccess = e.getOperationResult().isSuccess();
			if ("submit".equalsIgnoreCase(key) && isSuccess) {
				this.getView().invokeOperation("refresh");
			}
		}
		super.afterDoOperation(e);
	}

	/**
	 * Left empty so the parent's inventory matching does nothing for any field on this form.
	 */
	@Override
	protected void inventoryMatchByFieldKey(String key, int rowIndex) {

	}

	/** 新增单据的初始化 */
	private void initFromNew() {
		// 获取当前登录渠道
		long currentChannelId = B2BUserHelper.getLoginChannelId();

		// 设置供应关系
		DynamicObject supplier = queryDefaultSupplier(currentChannelId);
		// The supplier is set before the order channel, so setOrderChannel and the bill type logic
		// that follow see the supply relation, sale organisation and sale channel already filled.
		// A region id of 0 means none and is written as null.
		if (supplier != null) {
			this.setValueByItemId("supplierid", supplier);
			this.setValue("supplyrelation", supplier.getString("supplyrelation"));
			setRelationFieldsBySupply();
		}

		setOrderChannel(currentChannelId);

		// 默认地区
		long departmentId = DynamicObjectUtils.getPkValue(getF7Value("departmentid"));
		long regionId = SaleOrderBusinessHelper.getRegionidByDepartment(departmentId);
		this.setValue("regionid", regionId == 0 ? null : regionId);
		// 设置单据类型
		this.setBillType();
		this.setOldBillTypePrivate();
	}

	/** 从商品详情导购初始化单据数据 */
	private void initFromItemDetail() {
		// The supplier is locked because the authorization comes from the product detail's order
		// channel, sale channel and sale organisation ids. After the single item row is loaded,
		// autoLoadSaleOrderData fills the remaining order data.
		getView().setEnable(false, new String[] { "supplierid" });
		// 订货渠道，销售组织、渠道，商品
		long orderChannelId = CustomParamUtil.getLongCustomParam(getView(), "orderchannelid");
		long saleOrgId = CustomParamUtil.getLongCustomParam(getView(), "saleorgid");
		long saleChannelId = CustomParamUtil.getLongCustomParam(getView(), "salechannelid");
		// The authorization may be null. Setting the supplier and the field linkage that follows
		// both tolerate null.
		DynamicObject channelAuth = (DynamicObject) DispatchServiceHelper.invokeBizService("occ", "ocbmall",
				"ChannelAuthService", "getChannelAuth", new Object[] { orderChannelId, saleChannelId, saleOrgId });
		// 设置供应关系
		this.setSupplierPrivate(channelAuth);
		// 供应关系对应的字段联动
		this.setChangeFieldsBySupplier(channelAuth);
		this.setOrderChannel(orderChannelId);

		// 设置商品
		List<OrderLoadItemInfo> loadItemInfoList = this.createLoadItemInfoForItemDetail();
		loadItemInfo(loadItemInfoList, saleOrgId, saleChannelId, orderChannelId);
		SaleOrderBusinessHelper.autoLoadSaleOrderData(getModel().getDataEntity(), true, true);
		this.setOldBillTypePrivate();
	}

	/** 将商品详细的信息封装为List */
	private List<OrderLoadItemInfo> createLoadItemInfoForItemDetail() {
		// Builds a one-row list from the item, auxiliary property and qty custom parameters; qty
		// goes through toString into BigDecimal, so a value of "2.5" becomes 2.5.
		List<OrderLoadItemInfo> loadItemInfoList = new ArrayList<>();
		OrderLoadItemInfo orderLoadItemInfo = new OrderLoadItemInfo();
		orderLoadItemInfo.setAuxptyId(CustomParamUtil.getLongCustomParam(getView(), "auxptyid"));
		orderLoadItemInfo.setItemId(CustomParamUtil.getLongCustomParam(getView(), "itemid"));
		orderLoadItemInfo.setQty(
				new BigDecimal(CustomParamUtil.getCustomParams(getView()).get("qty").toString()));
		loadItemInfoList.add(orderLoadItemInfo);
		return loadItemInfoList;
	}

	/** 从购物车结算，加载信息初始化单据 */
	private void initFromShopCar(ShopCar shopCar) {
		// Same sequence as the product-detail path, but the ids and items come from the cart; a
		// cart that yields no rows leaves the item entry untouched because loadItemInfo returns
		// early.
		getView().setEnable(false, new String[] { "supplierid" });
		long orderChannelId = shopCar.getOrderChannelId();
		long saleOrgId = shopCar.getSaleOrgId();
		long saleChannelId = shopCar.getSaleChannelId();
		DynamicObject channelAuth = (DynamicObject) DispatchServiceHelper.invokeBizService("occ", "ocbmall",
				"ChannelAuthService", "getChannelAuth", new Object[] { orderChannelId, saleChannelId, saleOrgId });
		// 设置供应关系
		this.setSupplierPrivate(channelAuth);
		// 供应关系对应的字段联动
		this.setChangeFieldsBySupplier(channelAuth);
		this.setOrderChannel(orderChannelId);

		List<OrderLoadItemInfo> loadItemInfoList = this.createLoadItemInfoForShopCar(shopCar);
		loadItemInfo(loadItemInfoList, saleOrgId, saleChannelId, orderChannelId);
		SaleOrderBusinessHelper.autoLoadSaleOrderData(getModel().getDataEntity(), true, true);
		this.setOldBillTypePrivate();
	}

	/** 将购物车的信息封装为List */
	private List<OrderLoadItemInfo> createLoadItemInfoForShopCar(ShopCar shopCar) {
		List<OrderLoadItemInfo> loadItemInfoList = new ArrayList<>();
		QFilter filter = new QFilter("id", "in", shopCar.getCardList());
		DynamicObjectCollection cartInfos = (DynamicObjectCollection) DispatchServiceHelper.invokeBizService("occ",
				"ocbmall", "OrderService", "getCartData", new Object[] { filter });
		// A null answer from the cart service gives an empty list rather than null.
		if (cartInfos != null) {
			for (DynamicObject cartInfo : cartInfos) {
				OrderLoadItemInfo orderLoadItemInfo = new OrderLoadItemInfo();
				orderLoadItemInfo.setAuxptyId(cartInfo.getLong("auxpty"));
				orderLoadItemInfo.setItemId(cartInfo.getLong("item"));
				orderLoadItemInfo.setQty(cartInfo.getBigDecimal("qty"));
				loadItemInfoList.add(orderLoadItemInfo);
			}
		}
		return loadItemInfoList;
	}

	/** 设置供应关系信息 */
	private void setChangeFieldsBySupplier(DynamicObject channelAuth) {
		// A null authorization clears the supply relation. Saler, department and region come from
		// the first channel sale organisation entry for the current order channel and sale
		// organisation; when none exists, those fields keep their values. The bill type is then
		// chosen for the new relation.
		this.setSupplyRelation(channelAuth == null ? null : channelAuth.getString("supplyrelation"));

		// 设置供应关系对应字段
		setRelationFieldsBySupply();

		// 获取订货渠道维度下的销售组织渠道信息
		List<DynamicObject> channelSaleOrgInfoList = SaleOrderBusinessHelper.getChannelSaleOrgInfoList(
				getF7Value("orderchannelid"),
				DynamicObjectUtils.getPkValue(getF7Value("saleorgid")));

		// 设置部门
		if (!CommonUtils.isNull(channelSaleOrgInfoList)) {
			DynamicObject channelSaleOrgInfo = channelSaleOrgInfoList.get(0);
			setValue("salerid", DynamicObjectUtils.getPkValue(channelSaleOrgInfo, "saler"));
			setValue("departmentid",
					DynamicObjectUtils.getPkValue(channelSaleOrgInfo, "department"));
			// 默认地区
			long departmentId = DynamicObjectUtils.getPkValue(getF7Value("departmentid"));
			long regionId = SaleOrderBusinessHelper.getRegionidByDepartment(departmentId);
			this.setValue("regionid", regionId == 0 ? null : regionId);
		}
		// 设置单据类型
		setBillType();
	}

	/** 设置订货渠道信息 */
	private void setOrderChannel(long orderChannelId) {
		// set base info
		this.getModel().setValue("orderchannelid", orderChannelId);
		// The id is set again through setItemValueByID before the parent's orderChannelChanged
		// runs. Delivery way is "B" when a vehicle is set, else "A". Only row 0 gets the default
		// receive address.
		this.getModel().setItemValueByID("orderchannelid", orderChannelId);
		super.orderChannelChanged();
		// 设置物流方式
		long vehicleId = DynamicObjectUtils.getPkValue(getF7Value("vehicleid"));
		this.setValue("deliveryway", vehicleId > 0 ? "B" : "A");

		DynamicObjectCollection itemEntry = this.getModel().getEntryEntity("itementry");
		// 只给第一行默认收货地址
		if (itemEntry != null && !itemEntry.isEmpty()) {
			long receiveChannelId = itemEntry.get(0).getLong("entryreceivechannelid_id");
			super.setDefaultChannelAddress(receiveChannelId, 0);
		}
	}

	/** 发票类型有值时，设置为需要发票 */
	private void setIsNeedInvoice() {
		if (StringUtil.isNotNull(this.getModel().getValue("invoicetype"))) {
			this.setValue("needinvoice", true);
		}
	}

	/** 设置默认单据类型 */
	private void setBillType() {
		// The order channel's default bill type is kept only when its customerowner parameter
		// equals the current supply relation. Otherwise relation "A" maps to id 100000 and "B" to
		// 100004, and any other relation leaves the id null. Example: relation "B" with a channel
		// default whose customerowner is "A" falls through and picks 100004.
		String supplyRelation = getSupplyRelation();
		DynamicObject currentOrderChannel = getF7Value("orderchannelid");
		DynamicObject defaultBillType = null;
		if (currentOrderChannel != null)
			defaultBillType = currentOrderChannel.getDynamicObject("orderbilltype");
		if (defaultBillType != null) {
			// 判断默认单据类型是否符合客户归属
			String defaultBillTypeSupplyRelation = querySupplyRelationByBillType(
					(Long) defaultBillType.getPkValue());
			if (defaultBillTypeSupplyRelation.equals(supplyRelation)) {
				setBillTypePrivate(defaultBillType);
				return;
			}
		}
		// 否则按供应关系取默认单据类型
		Long defaultBillTypeId = null;
		if ("A".equals(supplyRelation)) {
			defaultBillTypeId = 100000L;
		} else if ("B".equals(supplyRelation)) {
			defaultBillTypeId = 100004L;
		}
		Map<Object, DynamicObject> billTypes = getAllBillTypes();
		// 默认类型
		defaultBillType = billTypes.get(defaultBillTypeId);
		// If the id is not among the bill types, nothing is set and the field keeps its value.
		this.setBillTypePrivate(defaultBillType);
	}

	/** 设置单据类型字段值 */
	private void setBillTypePrivate(DynamicObject billType) {
		// A null bill type is ignored, so the field is never cleared here.
		if (billType != null) {
			this.setValue(F_billtypedata, billType);
		}
	}

	/** 为老销售订单设置单据类型 */
	private void setOldBillTypePrivate() {
		// Copies the bill type's key straight into billtypeid_id on the data entity, then lets the
		// parent apply bill-type defaults; with no bill type, neither step runs.
		DynamicObject billType = (DynamicObject) this.getValue(F_billtypedata);
		if (billType != null) {
			getModel().getDataEntity(true).set("billtypeid_id", billType.getPkValue());
			super.setDefaultValueByBillTypeData();
		}
	}

	/** 根据单据类型查询供应关系 */
	private String querySupplyRelationByBillType(long billTypeId) {
		// Returns an empty string when the bill type has no parameter, so a comparison with a
		// non-empty relation simply fails.
		DynamicObject billTypeParam = BillTypeParameterHelper.getBillTypeParameter("ocbsoc_saleorder", billTypeId);
		if (billTypeParam != null)
			return billTypeParam.getString("customerowner");
		return "";
	}

	/** 设置供应关系 */
	private void setSupplyRelation(String supplyRelation) {
		setValue("supplyrelation", supplyRelation);
	}

	/** 获取供应方供应关系 */
	private String getSupplyRelation() {
		return getStringValue("supplyrelation");
	}

	/** 设置供应方 */
	private void setSupplierPrivate(DynamicObject supplyRelationDataObject) {
		// A null relation leaves the supplier as it is.
		if (supplyRelationDataObject == null)
			return;
		this.setValueByItemId("supplierid", supplyRelationDataObject);
	}

	/**
	 * Two lookups: the login user's supply relation if it is enabled, else an enabled
	 * authorization of the given order channel; null when neither exists.
	 */
	private DynamicObject queryDefaultSupplier(long orderChannelId) {
		// 优先取登录用户的供货关系，否则取订货渠道下任一启用的供货关系
		long supplyRelationId = B2BUserHelper.getLoginSupplyRelationId();
		QFilter filter = new QFilter("id", "=", supplyRelationId);
		filter.and(new QFilter("enable", "=", "1"));
		DynamicObject defaultSupplyRelation = loadSupplier(filter);
		if (defaultSupplyRelation != null) {
			return defaultSupplyRelation;
		}
		filter = new QFilter("orderchannel", "=", orderChannelId);
		filter.and(new QFilter("enable", "=", "1"));
		return loadSupplier(filter);
	}

	private DynamicObject loadSupplier(QFilter filter) {
		// Loads one channel authorization with only the fields read later: id, supply relation,
		// sale organisation, sale channel and order channel.
		return BusinessDataServiceHelper.loadSingle("ocdbd_channel_authorize", String.join(",", "id", "supplyrelation", "saleorg", "salechannel", "orderchannel"), filter.toArray());
	}

	/** 供应方过滤 */
	private QFilter getQuerySupplierFilter() {
		// Lists only the enabled authorizations of the current order channel.
		QFilter filter = new QFilter("orderchannel", "=",
				getF7PKValue("orderchannelid"));
		filter.and(new QFilter("enable", "=", "1"));
		return filter;
	}

	/** 根据供应关系设置销售组织渠道 */
	private void setRelationFieldsBySupply() {
		// With no supplier, nothing changes. The sale organisation is written through the nested
		// saleorg.id, and the parent's saleOrgChanged is called explicitly before the sale channel
		// is set.
		DynamicObject supplier = getF7Value("supplierid");
		if (supplier != null) {
			// set saleorg info
			setValue("saleorgid", supplier.getLong("saleorg.id"), false);
			super.saleOrgChanged();
			// set salechannel info
			this.setValueByItemId("salechannelid",
					supplier.getDynamicObject("salechannel"));
		}
	}

	/** 设置对应的值, 过滤设置了基础资料的值 */
	private void setValueByItemId(String key, DynamicObject dataObject) {
		// A null object becomes id 0.
		Long pkValue = 0L;
		if (dataObject != null) {
			pkValue = dataObject.getLong("id");
		}
		this.setItemValueByID(key, pkValue);
	}

	@Override
	public String getBillTypeFieldId() {
		return F_billtypedata;
	}

	/** 单据类型过滤 */
	private QFilter getBillTypeFilter() {
		// Keeps each bill type whose customerowner parameter equals the current supply relation,
		// with one parameter lookup per bill type. With no match, the filter is id in an empty
		// list.
		Map<Object, DynamicObject> allBillTypes = getAllBillTypes();
		String supplyRelation = getSupplyRelation();
		List<Object> billTypeIds = new ArrayList<Object>();
		for (Map.Entry<Object, DynamicObject> entry : allBillTypes.entrySet()) {
			if (supplyRelation
					.equals(querySupplyRelationByBillType((Long) entry.getValue().getPkValue()))) {
				billTypeIds.add(entry.getValue().getPkValue());
			}
		}
		return new QFilter("id", "in", billTypeIds);
	}

	/** 载入订单商品定制代码 */
	private void loadItemInfo(List<OrderLoadItemInfo> loadItemInfoList, long saleOrgId, long saleChannelId,
			long orderChannelId) {
		// Empty or null input returns without touching the entry.
		if (loadItemInfoList == null || loadItemInfoList.isEmpty())
			return;
		List<Long> itemIds = loadItemInfoList.stream().map(r -> r.getItemId()).collect(Collectors.toList());
		// 获取商品可售信息
		QFilter filter = new QFilter("id", "in", itemIds);
		DynamicObjectCollection marketItems = (DynamicObjectCollection) DispatchServiceHelper.invokeBizService("occ",
				"ocbmall", "OrderService", "getMarketableGoods",
				new Object[] { saleOrgId, saleChannelId, orderChannelId, filter });
		// Marketable goods are keyed by id, and for duplicates the first wins. If none is
		// marketable, only an error is logged and the existing rows stay.
		Map<Long, DynamicObject> marketItemMap = marketItems.stream().collect(
				Collectors.toMap(k -> k.getLong("id"), Function.identity(), (m1, m2) -> m1));
		if (marketItemMap == null || marketItemMap.isEmpty())
			logger.error(" 商品不是可销商品:" + itemIds + ",订货渠道：" + orderChannelId + "," + "销售组织:" + saleOrgId);
		else {
			DynamicObjectCollection itemList = this.getModel().getDataEntity(true)
					.getDynamicObjectCollection("itementry");
			// The item entry is cleared only once at least one item is marketable; rows for items
			// that are not marketable are then skipped.
			itemList.clear();
			DynamicObjectCollection combineItemDynColl = queryCombineItemDynColl(itemIds.toArray());
			int size = combineItemDynColl.size();
			// 组合商品的动态对象Map<组合商品id，multi组合商品>
			Map<Long, List<DynamicObject>> combineItemDynMap = new HashMap<>(size);
			Map<Long, DynamicObject> combineItemInfoMap = new HashMap<>(size);
			if (!CommonUtils.isNull(combineItemDynColl)) {
				// Component rows are grouped by their combined item id, and the item info of all
				// components is read in one query for their material and units.
				combineItemDynMap = combineItemDynColl.stream()
						.collect(Collectors.groupingBy(obj -> obj.getLong("combitemid")));
				// 组合商品List
				List<Long> combineItemIds = combineItemDynColl.stream()
						.map(r -> r.getLong("item")).collect(Collectors.toList());
				// 获取商品信息
				QFilter combineFilter = new QFilter("id", "in",
						combineItemIds);
				String selectFields = String.join(",", new String[] { "id",
						"orderunit", "baseunit",
						"assistunit",
						"material" });
				DynamicObjectCollection combineItemInfoList = QueryServiceHelper
						.query("ocdbd_iteminfo", selectFields, combineFilter.toArray());
				combineItemInfoMap = combineItemInfoList.stream()
						.collect(Collectors.toMap(k -> k.getLong("id"),
								v -> v, (r1, r2) -> r1));
			}
			long[] genLongIds = new long[0];
			if (combineItemDynMap.size() > 0) {
				// One global id is generated for each loaded row, as a combined item may come on
				// several rows. Each parent row keeps its own id so that its component rows can
				// point to it through combineparentid.
				genLongIds = DB.genGlobalLongIds(loadItemInfoList.size());
			}
			// i advances only on combined items, so it never passes the number of generated ids.
			int i = 0;
			for (OrderLoadItemInfo loadItemInfo : loadItemInfoList) {
				long itemId = loadItemInfo.getItemId();
				if (!marketItemMap.containsKey(itemId))
					continue;
				int rowIndex = this.getModel().createNewEntryRow("itementry");
				// Requested and approved quantity both start from the loaded qty.
				BigDecimal alterQty = loadItemInfo.getQty();
				BigDecimal qty = loadItemInfo.getQty();
				long unitId = marketItemMap.get(itemId).getLong("orderunit.id");
				long baseUnitId = marketItemMap.get(itemId).getLong("baseunit.id");
				long assistunitId = marketItemMap.get(itemId).getLong("assistunit.id");
				long materialId = marketItemMap.get(itemId).getLong("material");
				long auxptyId = loadItemInfo.getAuxptyId();
				this.setValue("itemid_id", itemId, rowIndex);
				this.setValue("materialid_id", materialId, rowIndex);
				this.setValue("auxptyid_id", auxptyId, rowIndex);
				this.setValue("unit_id", unitId, rowIndex);
				this.setValue("baseunit_id", baseUnitId, rowIndex);
				this.setValue("assistunitid_id", assistunitId, rowIndex);
				this.setValue("approveqty", alterQty, rowIndex);
				this.setValue("reqqty", qty, rowIndex);
				if (combineItemDynMap.containsKey(itemId)) {
					//如果有组合商品
					long genLongId = genLongIds[i++];
					// The parent row's id is set to the generated id before its components are
					// added, and each component row points back through combineparentid; the
					// parent's combinationid takes the first component's id.
					getModel().getEntryRowEntity("itementry", rowIndex).set("id", genLongId);
					List<DynamicObject> combineItemDynList = combineItemDynMap.get(itemId);
					if (combineItemDynList == null)
						continue;

					this.setValue("combinationid",
							combineItemDynList.get(0).getLong("id"), rowIndex);
					for (DynamicObject combineItem : combineItemDynList) {
						int combineIndex = this.getModel().createNewEntryRow("itementry");
						this.setValue("combinationid", combineItem.getLong("id"), combineIndex);
						long combineItemId = combineItem.getLong("item");
						this.setValue("itemid", combineItemId, combineIndex);
						this.setValue("materialid_id",combineItemInfoMap.get(combineItemId)
								.getLong("material"), combineIndex);
						this.setValue("unit_id",combineItemInfoMap.get(combineItemId)
								.getLong("orderunit"), combineIndex);
						this.setValue("baseunit_id",combineItemInfoMap.get(combineItemId)
								.getLong("baseunit"), combineIndex);
						this.setValue("assistunitid_id",combineItemInfoMap.get(combineItemId)
								.getLong("assistunit"), combineIndex);
						this.setValue("auxptyid",combineItem.getLong("materialassist"), combineIndex);
						// A component's approved qty is the parent qty times the component qty:
						// parent 3 with component qty 2 gives 6, and subitemqty keeps 2.
						this.setValue("approveqty", qty.multiply(combineItem.getBigDecimal("qty")), combineIndex);
						//明细商品
						this.setValue("combineparentid",
								genLongId, combineIndex);
						this.setValue("subitemqty",
								combineItem.getBigDecimal("qty"), combineIndex);
						this.setValue("pricepercent",
								combineItem.getBigDecimal("pricepercent"),
								combineIndex);
						this.setValue("auxptyid",
								combineItem.getLong("materialassist"),
								combineIndex);
					}
				}
			}
			// Fields were set by id, so references are loaded for the whole order before the item
			// entry is redrawn.
			BusinessDataServiceHelper.loadRefence(
					new DynamicObject[] { this.getModel().getDataEntity() },
					this.getModel().getDataEntity().getDataEntityType());
			this.getView().updateView("itementry");
		}
	}

	/** 获取所有单据类型 */
	private Map<Object, DynamicObject> getAllBillTypes() {
		return BillTypeServiceHelper.getBillTypeObject("ocbsoc_saleorder");
	}

	/**
	 * 供货方切换提示
	 */
	private void showSupplieridConfirm(String customValue) {
		// The new supplier id is kept in the page cache and also passed as the custom value;
		// confirmCallBack reads it from the cache.
		this.getPageCache().put(ChangeSupplier, customValue);
		ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener(ChangeSupplier, this);
		this.getView().showConfirm(
				ResManager.loadKDString("供货方切换，将清除单据信息，是否确认切换？", "SaleOrderB2BEdit_0",
						"occ-ocbsoc-formplugin", new Object[0]),
				"", MessageBoxOptions.YesNo, ConfirmTypes.Default, confirmCallBacks, null, customValue);
	}

	/**
	 * Handles two callbacks here. For promotion cancelling, the custom value is key_row_old split
	 * on underscores, with the word null for no old value: "approveqty_2_5" writes 5 back to
	 * reqqty in row 2 on No, and recalculates row 2 from reqqty on Yes. Only a confirmed supplier
	 * switch returns before the parent callback.
	 */
	@Override
	public void confirmCallBack(MessageBoxClosedEvent event) {
		String key = event.getCallBackId();
		switch (key) {

		case "cancelmatchPromotion":
			boolean isYes = event.getResult() == MessageBoxResult.Yes;
			String customValue = event.getCustomVaule();
			if (StringUtils.isNotEmpty(customValue)) {
				String[] strs = customValue.split("_");
				String keyStr = strs[0];
				String rowIndex = strs[1];
				String oldValue = "null".equals(strs[2]) ? null : strs[2];
				if ("approveqty".equals(keyStr)) {
					if (!isYes)
						setValue("reqqty", oldValue, Integer.parseInt(rowIndex), false);
					else
						this.getAlgorithm().calQtysByReqQty(Integer.parseInt(rowIndex));
				}
			}
			break;
		case ChangeSupplier:
			if (MessageBoxResult.Yes == event.getResult()) {
				// The new supplier is written with the flag off so propertyChanged does not ask
				// again; supplierChanged then does the linked updates.
				triggerChangeEvent = false;
				String newSupplierId = this.getPageCache().get(ChangeSupplier);
				setValue("supplierid", Long.valueOf(newSupplierId));
				triggerChangeEvent = true;
				this.supplierChanged();
				return;
			}
			break;
		}
		super.confirmCallBack(event);
	}

	/**
	 * Reapplies all supplier-linked fields and clears the item, plan and promotion entries and the
	 * promotion update time. It then adds one empty item row with the default receive address and
	 * recalculates totals.
	 */
	private void supplierChanged() {
		DynamicObject supplierObject = (DynamicObject) this.getValue("supplierid");
		this.setChangeFieldsBySupplier(supplierObject);
		/* 清空单据原有信息 */
		this.getModel().deleteEntryData("itementry");
		this.getModel().deleteEntryData("plane_entry");
		this.getModel().deleteEntryData("promotion_entry");
		this.getModel().setValue("promotionupatetime", null);

		/* 为第一行设置默认收货地址 */
		int i = this.getModel().createNewEntryRow("itementry");
		long receiveChannelId = (long) this.getModel().getValue("entryreceivechannelid_id", i);
		super.setDefaultChannelAddress(receiveChannelId, i);
		new SaleOrderAlgorithmForForm(this.getView()).calTotalFields();

		// 商品库存可用量查询字段授权和显示控制
		this.setQueryAvailableQtyVisible();
	}

	private void deleteShopCarData() {
		// Only orders from cart settlement delete anything: the cart rows named in the parameter,
		// for the current user.
		ShopCar shopCar = ShopCar.newInstance(getParamValue(SHOP_CAR_PARAM));
		/* 根据购物车ID删除购物车数据 */
		if (shopCar != null && shopCar.isFromShopCar()) {
			DispatchServiceHelper.invokeBizService("occ", "ocbmall", "OrderService",
					"deleteCart",
					new Object[] { UserUtil.getCurrUserId(), shopCar.getCardList() });
		}
	}

	/**
	 * 商品库存可用量查询字段授权和显示控制
	 */
	private void setQueryAvailableQtyVisible() {
		// Starts visible. Hidden when the supplier's parentinvtype is "0", or when the bill type
		// parameter has customerowner "B" and tradetype "G"; the bill type check runs only while
		// still visible and a bill type is set.
		boolean visible = true;
		// 供货方库存类型为0时，不显示可用量查询字段
		String parentinvtype = DynamicObjectUtils.getString(getF7Value("supplierid"), "parentinvtype");
		if ("0".equals(parentinvtype))
			visible = false;
		// 单据类型的客户归属为B且交易类型为G时，不显示可用量查询字段
		long billTypeId = DynamicObjectUtils.getPkValue(getF7Value(F_billtypedata));
		if (visible && billTypeId > 0) {
			DynamicObject billTypeParam = BillTypeParameterHelper.getBillTypeParameterByConstants("ocbsoc_saleorder",
					billTypeId);
			if (billTypeParam != null) {
				String tradeType = DynamicObjectUtils.getString(billTypeParam, "tradetype");
				String customerOwner = DynamicObjectUtils.getString(billTypeParam, "customerowner");
				if ("B".equals(customerOwner) && "G".equals(tradeType))
					visible = false;
			}
		}
		this.getView().setVisible(visible, new String[] { "queryavailableqty", "availableqty" });
	}
}
