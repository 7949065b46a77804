package kd.occ.ocbsoc.formplugin.saleorder;

import java.math.BigDecimal;
import java.text.MessageFormat;
import java.util.Date;
import java.util.List;
import java.util.Map;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.control.events.CellClickListener;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.occ.ocbase.business.helper.saleorder.SaleOrderBusinessHelper;
import kd.occ.ocbase.common.enums.PayTypeEnum;
import kd.occ.ocbase.common.util.BigDecimalUtil;
import kd.occ.ocbase.common.util.BillTypeParameterHelper;
import kd.occ.ocbase.common.util.CommonUtils;
import kd.occ.ocbase.common.util.CustomerSalerUtil;
import kd.occ.ocbase.common.util.DateUtil;
import kd.occ.ocbase.common.util.DynamicObjectUtils;
import kd.occ.ocbase.common.util.StringUtils;
import kd.occ.ocbase.formplugin.base.OcbaseBillPlugin;

public class SaleOrderEdit extends OcbaseBillPlugin implements BeforeF7SelectListener, RowClickEventListener,
		CellClickListener, TabSelectListener, ISaleOrderPrivatePlugin {

	/**
	 * 本次使用金额变更
	 */
	private void usedAmountChange(Object oldValue, int rowIndex) {
		DynamicObject receiptOffsetDynObj = (DynamicObject)getEntryF7Value("recentryentity", "receiptoffsetid", rowIndex);
		String typeStr = "";
		if(receiptOffsetDynObj != null) {
			typeStr = receiptOffsetDynObj.getString("type");
		}
		// A change bill is recognised only by this entity name.
		boolean isChangeBill = "ocbsoc_xsaleorder".equals(getModel().getDataEntity().getDataEntityType().getName());
		// 非手工调整类型的不能输入负数
		if(!"3".equals(typeStr) && !isChangeBill) {
			BigDecimal usedAmount = BigDecimalUtil.toBigDecimal(getValue("usedamount", rowIndex));
			if(usedAmount.compareTo(BigDecimal.ZERO) < 0) {
				this.setValue("usedamount", oldValue, rowIndex, false);
				getView().showTipNotification(ResManager.loadKDString("非手工调整的收款抵扣类型不允许输入负数。",
						"SaleOrderEdit_9", "occ-ocbsoc-formplugin", new Object[0]));
				return;
			}
		}
		// 使用金额不能大于账户余额
		if("1".equals(typeStr)) {
			BigDecimal usedAmount = BigDecimalUtil.toBigDecimal(getValue("usedamount", rowIndex));
			BigDecimal availableBalanceAmount = BigDecimalUtil.toBigDecimal(getValue("availablebalance", rowIndex));
			if(isChangeBill) {
				// On a change bill the used amount is compared by magnitude. Example: -80 against
				// a balance of 100 passes, and -120 is rejected.
				usedAmount = usedAmount.abs();  // 改单上的使用金额是负数
			}
			if(usedAmount.compareTo(availableBalanceAmount) > 0) {
				this.setValue("usedamount", oldValue, rowIndex, false);
				getView().showTipNotification(ResManager.loadKDString("本次使用金额不能大于当前账户余额。",
						"SaleOrderEdit_37", "occ-ocbsoc-formplugin", new Object[0]));
				return;
			}
		}
		
		BigDecimal usedAmount = BigDecimalUtil.toBigDecimal(getValue("usedamount", rowIndex));
		BigDecimal closeUsedAmount = BigDecimalUtil.toBigDecimal(getValue("closeusedamount", rowIndex));
		// Actual used is used minus closed. Example: 100 - 30 = 70. The totals are recomputed only
		// after a value passes both checks.
		setValue("actualusedamount", usedAmount.subtract(closeUsedAmount), rowIndex);
		this.calcualteSumUnRecAmount();
	}

	/**
	 * 计算已收款金额和未收款金额
	 */
	private void calcualteSumUnRecAmount() {
		DynamicObjectCollection recEntryColl = getModel().getEntryEntity("recentryentity");
		// 已使用金额 改单上的金额是负值，手工调整扣减掉
		BigDecimal sumUsedAmount = recEntryColl.stream().filter(obj -> !"3".equals(DynamicObjectUtils.getString(obj.getDynamicObject("receiptoffsetid"), "type")))
				.map(obj -> obj.getBigDecimal("usedamount")).reduce(BigDecimal.ZERO,BigDecimal::add);
		// Manual-adjustment rows (type "3") are summed separately and negated, so they reduce the
		// total. Example: other rows 100 + 50 and a manual row of 20 give 150 - 20 = 130.
		BigDecimal manualUsedAmount = recEntryColl.stream().filter(obj -> "3".equals(DynamicObjectUtils.getString(obj.getDynamicObject("receiptoffsetid"), "type")))
				.map(obj -> obj.getBigDecimal("usedamount")).reduce(BigDecimal.ZERO,BigDecimal::add).negate();
		sumUsedAmount = sumUsedAmount.add(manualUsedAmount);
		// 应收款金额
		BigDecimal sumReceivableaAmount = new BigDecimal(getValue("sumreceivableamount").toString());
		this.setValue("sumrecamount", sumUsedAmount);
		// Unreceived is receivable minus the received total. Example: receivable 500 and received
		// 130 leave 370; this goes negative when the received total exceeds the receivable.
		this.setValue("sumunrecamount", sumReceivableaAmount.subtract(sumUsedAmount));
	}

	/**
	 * 更新明细的收货地址
	 * @param rowIndex
	 */
	private void entryReceiveaddressChange(int rowIndex) {
		DynamicObject receiveAddressDynObj = (DynamicObject)getEntryF7Value("itementry", "entryreceiveaddressid", rowIndex);
		// With no address, the text fields become empty and the address id becomes null.
		setValue("entrycontactname", receiveAddressDynObj == null ? "" : receiveAddressDynObj.get("contactname"), rowIndex);
		setValue("entrytelephone", receiveAddressDynObj == null ? "" : receiveAddressDynObj.get("telephone"), rowIndex);
		setValue("entryaddressid", receiveAddressDynObj == null ? null : receiveAddressDynObj.get("address"), rowIndex);
		setValue("entrydetailaddress", receiveAddressDynObj == null ? "" : receiveAddressDynObj.get("address2"), rowIndex);

		inventoryMatchByFieldKey("entryreceiveaddressid", rowIndex);
	}

	/**
	 * 计量单位变更
	 * @param index
	 * @param key
	 * @param oldUnit
	 */
	private void unitChanged(int index, String key, Object oldUnit) {
		DynamicObject rowInfo = getRowInfo("itementry", index);
		DynamicObject unit = rowInfo.getDynamicObject("unit");
		// With no unit the previous unit is put back and no quantities are recalculated.
		if (unit == null) {
			setValue(key, oldUnit, index);
		} else {
			// Change events stay off while both quantity recalculations run, and are restored
			// afterwards.
			this.triggerChangeEvent = false;
			this.getAlgorithm().calQtysByApproveQty(index);
			this.getAlgorithm().calQtysByReqQty(index);

			this.triggerChangeEvent = true;
		}

		DynamicObjectCollection deliveryEntryColl = getModel().getEntryEntity("subentryentity");
		if(!CommonUtils.isNull(deliveryEntryColl)) {
			for(DynamicObject entry : deliveryEntryColl) {
				// Every delivery plan row gets this row's unit and approved base quantity.
				entry.set("sub_unitid", unit);
				entry.set("sub_baseqty", this.getValue("approvebaseqty", index));
			}
			getView().updateView("subentryentity");
		}
	}

	/**
	 * 批准数量变更
	 * @param rowIndex
	 */
	private void approveQtyChange(int rowIndex) {
		this.triggerChangeEvent = false;
		this.getAlgorithm().calQtysByApproveQty(rowIndex);
		this.triggerChangeEvent = true;
		// 代客下单时请求数量和批准数量相等
		Object valetOrder = getValue("isvaletorder");
		// On a valet order the request quantity always mirrors the approved quantity.
		if("1".equals(valetOrder)) {
			setValueByImport("reqqty", getValue("approveqty", rowIndex), rowIndex);
		}
		
		// 判断是否是可揉码物料
		setIsKneadPrice(rowIndex);
		// 库存匹配
		inventoryMatchByFieldKey("approveqty", rowIndex);

		// 同步更新组合子件的批准数量和金额
		long entryId = this.getCombineParentId(rowIndex);
		// Component rows are only searched after the edited row. Example: with 5 rows and rowIndex
		// 1, count is 4 and rows 2, 3 and 4 are checked.
		int index = 1;
		DynamicObjectCollection entryColl = getModel().getDataEntity(true).getDynamicObjectCollection("itementry");
		StringBuilder strBuilder = new StringBuilder();
		int count = entryColl.size() - rowIndex;
		for(int i=1;i<count;i++){
			index = rowIndex + i;
			DynamicObject entryDynObj = this.getRowInfo("itementry", index);
			// A row follows only if its combineparentid matches a positive parent id from the
			// edited row.
			if(entryId>0L && entryId == entryDynObj.getLong("combineparentid")){
				BigDecimal approveQty = BigDecimalUtil.toBigDecimal(this.getValue("approveqty",rowIndex));
				BigDecimal subItemQty = BigDecimalUtil.toBigDecimal(this.getValue("subitemqty", index));
				// Component quantity is parent quantity times the per-parent quantity. Example: 3
				// x 2 = 6.
				this.setValue("approveqty",approveQty.multiply(subItemQty),index,false);
				this.getAlgorithm().calQtysByApproveQty(index);
				// Change events are switched back on before calByChange so the amount fields below
				// are recalculated for this row.
				this.triggerChangeEvent = true;
				this.getAlgorithm().calByChange("approveqty",index);
				this.getView().updateView("taxamount",index);
				this.getView().updateView("tax",index);
				this.getView().updateView("amount",index);
				this.getView().updateView("discountamount",index);
				this.getView().updateView("standardamount",index);
				this.getView().updateView("actualtaxamount",index);
				this.setStandardAmount(index);
				// Inventory-match messages from all components are gathered and shown once after
				// the loop.
				strBuilder.append(this.inventoryMatch(index));
				this.setValue("reqqty", getValue("approveqty", index), index);
				// 判断是否是可揉码物料
				setIsKneadPrice(index);
			}
		}
		if(strBuilder.length()>0){
			getView().showMessage(strBuilder.toString());
		}
	}

	/**
	 * 期望到货日期改变
	 * @param requestDate
	 * @param isSubEntity
	 * @param rowIndex
	 */
	private void requestDateChange(Date requestDate, boolean isSubEntity, int rowIndex) {
		if (requestDate == null) {
			return;
		}
		// The base date is the order date, or today when it is empty; the earliest allowed date is
		// this plus the supplier lead time (0 when no supplier is set).
		Date nowDate = getDateFieldValue("orderdate");
		if(nowDate == null) {
			nowDate = DateUtil.getNowDate();
		} else {
			nowDate = DateUtil.formatDate(nowDate);
		}
		int leadTime = 0;
		DynamicObject channelAuthDynObj = (DynamicObject) this.getF7Value("supplierid");
		if (channelAuthDynObj != null) {
			leadTime = channelAuthDynObj.getInt("leadtime");
		}
		Date limitDate = DateUtil.getNextDate(nowDate, leadTime);
		if (!isVerifyRequestDate(requestDate, limitDate, rowIndex)) {
			// A date earlier than the limit is replaced by the limit, not rejected.
			requestDate = limitDate;
		}
		if (isSubEntity) {
			setValue("sub_requestdate", requestDate, rowIndex, false);
		} else {
			// A negative rowIndex means the header date, which is pushed down to every item row
			// and plan row.
			if (rowIndex < 0) {
				setValue("requestdate", requestDate, false);
				setSubEntityRequestDate(requestDate);
			} else {
				setValue("entryrequestdate", requestDate, rowIndex, false);
				triggerChangeEvent = true;
				setSubEntityFieldValue("sub_requestdate", getValue("entryrequestdate", rowIndex));
			}
		}
	}

	/**
	 * 设置交货计划日期
	 * @param requestDate
	 */
	private void setSubEntityRequestDate(Date requestDate) {
		DynamicObjectCollection entryColl = getModel().getEntryEntity("itementry");
		int size = entryColl.size();

		for(int i=0;i<size;i++) {
			setValue("entryrequestdate", requestDate, i, false);
			DynamicObjectCollection deliverEntryColl = ((DynamicObject) entryColl.get(i)).getDynamicObjectCollection("subentryentity");
			for(DynamicObject deliverEntryDynObj : deliverEntryColl) {
				// Plan rows are set directly on the data objects, so the view is refreshed once
				// after the loop.
				deliverEntryDynObj.set("sub_requestdate", requestDate);
			}
		}
		this.triggerChangeEvent = true;
		this.updateViewPlanEntity(new String[]{"sub_requestdate"}, false);
	}

	/**
	 * 校验期望到货日期不早于最早到货日期，不通过时提示或缓存提示信息
	 */
	private boolean isVerifyRequestDate(Date requestDate, Date limitDate, int rowIndex) {
		if (requestDate.before(limitDate)) {
			String date = DateUtil.getDateFormat(limitDate);
			String msg = MessageFormat.format(ResManager.loadKDString("分录序号为“{0}”中的期望到货日期不能早于{1}。",
					"SaleOrderEdit_38", "occ-ocbsoc-formplugin", new Object[0]), rowIndex + 1, date);
			// Row messages show rowIndex + 1 as the sequence number; -1 uses the header wording.
			if(rowIndex == -1) {
				msg = MessageFormat.format(ResManager.loadKDString("期望到货日期不能早于{0}。",
						"SaleOrderEdit_39", "occ-ocbsoc-formplugin", new Object[0]), date);
			}
			// During automatic row editing, messages are joined with newlines in the page cache
			// instead of being shown one by one.
			boolean autoEdit = getBooleanValue("autoedititementry");
			if (!autoEdit) {
				getView().showTipNotification(msg);
			} else {
				String msgStr = getPageCache().get("autoEditEntryRequestDate");
				if(CommonUtils.isNull(msgStr)) {
					getPageCache().put("autoEditEntryRequestDate", msg);
				} else {
					getPageCache().put("autoEditEntryRequestDate", String.join("\n", msgStr, msg));
				}
			}
			return false;
		}
		return true;
	}

	/**
	 * 设置订单类型的参数
	 */
	private void setBillParameters() {
		// A bill type pk of 0 or less skips the parameter lookup and applies the defaults.
		long billTypeId = DynamicObjectUtils.getPkValue(getF7Value(this.getBillTypeIdKey()));
		setBillParametersByBillTypeId(billTypeId);
	}

	/**
	 * 设置订单类型的参数
	 * @param billTypeId
	 */
	private void setBillParametersByBillTypeId(long billTypeId) {
		// These defaults apply when there is no bill type or it has no parameter record.
		String customerOwner = "A";
		String tradeType = "";
		String accountUseModel = "A";  // 账户使用模式
		if (billTypeId > 0L) {
			DynamicObject billTypeParam = BillTypeParameterHelper.getBillTypeParameterByConstants(
					"ocbsoc_saleorder", billTypeId);
			if (billTypeParam != null) {
				DynamicObject businesstype = billTypeParam.getDynamicObject("businesstype");
				if(businesstype != null) {
					setValue("businesstypeid", businesstype.getPkValue());
				}
				tradeType = DynamicObjectUtils.getString(billTypeParam, "tradetype");
				customerOwner = DynamicObjectUtils.getString(billTypeParam, "customerowner");
				accountUseModel = DynamicObjectUtils.getString(billTypeParam, "accountusemodel");
			}
		}
		setValue("pursalemodel", tradeType);
		setValue("accountusemodel", accountUseModel);
		// Only "B" (any case) gives supply relation B; every other value, including empty, gives
		// A.
		if ("B".equalsIgnoreCase(customerOwner)) {
			setValue("supplyrelation", "B");
		} else {
			setValue("supplyrelation", "A");
		}
		// 根据供货关系设置发货类型的可见性和默认值
		Object supplyRelation = this.getValue("supplyrelation");
		this.setOrderLineTypeVisibleBySupplyRelation(supplyRelation);
		// Imported orders keep their own line types; only the visibility is applied.
		boolean isFromImport = this.isFromImport();
		if(!isFromImport) {
			this.setOrderLineTypeBySupplyRelation(supplyRelation);
		}
	}

	/**
	 * 根据供货关系设置明细的默认发货类型
	 * @param supplyRelation
	 */
	private void setOrderLineTypeBySupplyRelation(Object supplyRelation) {
		if("B".equals(supplyRelation)) {
			DynamicObjectCollection itemEntryColl = getModel().getEntryEntity("itementry");
			int size = itemEntryColl.size();
			for(int i=0;i<size;i++) {
				// Every item row gets the same fixed order line type id.
				setValue("orderlinetypeid", 1275450144497713152L, i);
			}
		}
	}

	/**
	 * 根据供货关系和账户使用模式确定发货类型是否可见
	 * @param supplyRelation
	 */
	private void setOrderLineTypeVisibleBySupplyRelation(Object supplyRelation) {
		if("B".equals(supplyRelation)) {
			setDisVisible(new String[]{"orderlinetypeid"});
		} else {
			// When the account use model is B, the visibility is left as it was.
			if(!"B".equals(this.getValue("accountusemodel"))) {
				setVisible(new String[]{"orderlinetypeid"});
			}
		}
	}

	/**
	 * 根据本位币、结算币和汇率表设置汇率
	 */
	private void changeExchangeRate() {
		DynamicObject baseCurDynObj = (DynamicObject)getF7Value("basecurrencyid");
		DynamicObject settleCurDynObj = (DynamicObject)getF7Value("settlecurrencyid");
		Date exrateDate = (Date)getValue("exratedate");
		DynamicObject exratetable = (DynamicObject)getF7Value("exchangeratetable");
		// If any of the three values is missing, the rate is left unchanged.
		if (baseCurDynObj != null && settleCurDynObj != null && exratetable != null) {
			// The same currency always means rate 1, and the field is locked.
			if (baseCurDynObj.getPkValue().equals(settleCurDynObj.getPkValue())) {
				setValue("exchangerate", BigDecimal.ONE);
				getView().setEnable(Boolean.FALSE, new String[]{"exchangerate"});
			} else {
				BigDecimal exchangeRate = BaseDataServiceHelper.getExchangeRate(
						exratetable.getLong("id"),
						settleCurDynObj.getLong("id"),
						baseCurDynObj.getLong("id"),
						exrateDate);
				// With no rate found the field is cleared; it is enabled below in both cases so
				// the rate can be typed in.
				if (exchangeRate == null) {
					setValue("exchangerate", null);
					getView().showMessage(ResManager.loadKDString("系统没有匹配到本位币和结算币的汇率，请在当前汇率表中配置汇率。",
							"SaleOrderEdit_13", "occ-ocbsoc-formplugin", new Object[0]));
				} else {
					setValue("exchangerate", exchangeRate);
				}
				getView().setEnable(Boolean.TRUE, new String[]{"exchangerate"});
			}
		}
	}

	/**
	 * 销售组织变更
	 */
	protected void saleOrgChanged() {
		setSettleOrg((DynamicObject) this.getF7Value("saleorgid"));
	}

	/**
	 * 根据渠道带出结算币
	 */
	private void setSettleCurrency() {
		DynamicObject orderChannelDynObj = (DynamicObject)this.getF7Value("orderchannelid");
		if (orderChannelDynObj != null) {
			Object settleCurrencyId = DynamicObjectUtils.getPkId(orderChannelDynObj, "currency");
			this.setValueByImport("settlecurrencyid", settleCurrencyId);
		} else {
			setValue("settlecurrencyid", null);
		}
	}

	/**
	 * 订货渠道变更
	 */
	protected void orderChannelChanged() {
		// 清空供应商
		this.setValue("supplierid", null, false);
		this.triggerChangeEvent = true;
		// 单据类型、供应商
		this.setBillTypeByOrderChannel();
		// initPayType and initDefaultArrivalDate below read supplierid, so they must run after it
		// is set here.
		this.setSupplier();

		this.setSettleCurrency();
		// 默认结算方式
		initPayType();
		// 默认期望到货日期
		initDefaultArrivalDate();
		// 带出业务员
		initDefaultSaler();
		// 带出业务部门
		this.initDefaultDepartment();
		// 客户
		DynamicObject orderChannelDynObj = (DynamicObject)this.getF7Value("orderchannelid");
		long customerId = DynamicObjectUtils.getPkValue(orderChannelDynObj, "customer");
		// A customer id of 0 or less clears the customer.
		setValue("customerid", customerId > 0L? customerId : null);
		// 带出业务员、业务部门
		List<DynamicObject> channelSaleOrgInfoList = this.getChannelSaleOrgInfoList();
		// The first channel sale-org record overrides the saler and department set just above.
		if(!CommonUtils.isNull(channelSaleOrgInfoList)){
			DynamicObject dynObj = channelSaleOrgInfoList.get(0);
			setValueByImport("salerid",DynamicObjectUtils.getPkValue(dynObj,"saler"));
			setValueByImport("departmentid",DynamicObjectUtils.getPkValue(dynObj,"department"));
		}
		// 返利渠道、业务渠道
		long rebateChannelId = DynamicObjectUtils.getPkValue(orderChannelDynObj, "rebatechannel");
		long businessChannelId = DynamicObjectUtils.getPkValue(orderChannelDynObj, "businesschannel");
		Object orderChannelId = this.getF7PKValue("orderchannelid");
		// Rebate and business channels fall back to the order channel itself when none is
		// configured.
		setValueByImport("rebatechannelid", rebateChannelId > 0 ? rebateChannelId : orderChannelId);
		setValueByImport("businesschannelid", businessChannelId > 0 ? businessChannelId : orderChannelId);
		// 车型
		long channelId = DynamicObjectUtils.getPkValue(orderChannelDynObj);
		Object vehicleid = null;
		if(channelId > 0L) {
			// The first vehicle of the channel is used; otherwise the vehicle is cleared.
			List<Long> vehicleIdList = SaleOrderBusinessHelper.queryVehicle(channelId).get(channelId);
			if(!CollectionUtils.isEmpty(vehicleIdList)) {
				vehicleid = vehicleIdList.get(0);
			}
		}
		setValueByImport("vehicleid", vehicleid);
		//收货渠道、开票渠道、付款渠道
		int size = getModel().getEntryRowCount("itementry");
		// 渠道信息
		long receiveChannelId = DynamicObjectUtils.getPkValue(orderChannelDynObj, "orderchannel");
		for(int i=0;i<size;i++) {
			// The receive channel falls back to the order channel; the invoice and pay channels
			// have no fallback.
			setValueByImport("entryreceivechannelid", receiveChannelId > 0 ? receiveChannelId : orderChannelId, i);
			setValueByImport("invoicechannelid", DynamicObjectUtils.getObjectLong(orderChannelDynObj, "balancechannel"), i);
			setValueByImport("paychannelid", DynamicObjectUtils.getObjectLong(orderChannelDynObj, "paychannel"), i);
			// 到货日期
			setValueByImport("entryrequestdate", this.getDateFieldValue("requestdate"), i);
			DynamicObject itemEntryDynObj = this.getRowInfo("itementry", i);
			DynamicObjectCollection planSubEntryColl = itemEntryDynObj.getDynamicObjectCollection("subentryentity");
			if(!CommonUtils.isNull(planSubEntryColl)) {
				for(DynamicObject planEntryDynObj : planSubEntryColl) {
					// Plan rows are copied from the item row after its fields are set, so they
					// pick up the new values.
					this.setSubRowInfo(planEntryDynObj, itemEntryDynObj);
				}
			}
		}
		// 结算渠道
		long balanceChannelId = DynamicObjectUtils.getPkValue(orderChannelDynObj, "balancechannel");
		// Balance and price channels use the same fallback to the order channel.
		setValueByImport("balancechannelid", balanceChannelId > 0 ? balanceChannelId : orderChannelId);
		//价格渠道
		long priceChannelId = DynamicObjectUtils.getPkValue(orderChannelDynObj, "pricechannel");
		setValueByImport("pricechannelid", priceChannelId > 0 ? priceChannelId : orderChannelId);
	    // 是否管控订货数量
		setValueByImport("iscontrolorderqty",DynamicObjectUtils.getBoolean(orderChannelDynObj,"iscontrolorderqty"));
		// 清空发票领票人
		this.setValue("invoeicetakerid", null);
	}

	/**
	 * 根据收货渠道设置明细的默认收货地址
	 * @param receiveChannelId
	 * @param rowIndex
	 */
	protected void setDefaultChannelAddress(Object receiveChannelId, int rowIndex) {
		// A null channel is looked up as 0.
		Map<Object, Object> receiveAddressDynObjMap = SaleOrderBusinessHelper.getDefaultChannelAddress(receiveChannelId == null ? 0L : (long)receiveChannelId, this.getPageCache());
		setValue("entryreceiveaddressid", receiveAddressDynObjMap == null ? null : receiveAddressDynObjMap.get("id"), rowIndex, true);
		setValue("entrycontactname", receiveAddressDynObjMap == null ? "" : receiveAddressDynObjMap.get("contactname"), rowIndex);
		setValue("entrytelephone", receiveAddressDynObjMap == null ? "" : receiveAddressDynObjMap.get("telephone"), rowIndex);
		setValue("entryaddressid", receiveAddressDynObjMap == null ? null : receiveAddressDynObjMap.get("address"), rowIndex);
		setValue("entrydetailaddress", receiveAddressDynObjMap == null ? "" : receiveAddressDynObjMap.get("address2"), rowIndex);
	}

	/**
	 * 默认结算方式
	 */
	private void initPayType() {
		DynamicObject authDynObj = (DynamicObject)getF7Value("supplierid");

		// A cash-only supplier forces the cash-only pay type; otherwise the channel's pay type is
		// used, with CHARGE_SALES when it is empty.
		if (authDynObj != null && authDynObj.getBoolean("onlycash")) {
			setValue("paytype", PayTypeEnum.ONLY_CASH.getFlagStr());
		} else {
			// 由订货渠道带出付款方式
			String payType = DynamicObjectUtils.getString(this.getF7Value("orderchannelid"), "paytype");
			if(StringUtils.isEmpty(payType)) {
				payType = PayTypeEnum.CHARGE_SALES.getFlagStr();
			}
			setValue("paytype", payType);
		}
	}

	/**
	 * 默认期望到货日期
	 */
	private void initDefaultArrivalDate() {
		// 按供应商的发货提前期计算期望到货日期
		DynamicObject channelAuthDynObj = (DynamicObject) getF7Value("supplierid");
		int date = 0;
		if (channelAuthDynObj != null) {
			date = channelAuthDynObj.getInt("leadtime");
		}
		Date nowDate = getDateFieldValue("orderdate");
		if(nowDate == null) {
			nowDate = DateUtil.getNowDate();
		} else {
			nowDate = DateUtil.formatDate(nowDate);
		}
		Date arrivalDate = DateUtil.getNextDate(nowDate, date);
		setValueByImport("requestdate", arrivalDate);
	}

	/**
	 * 默认业务员
	 */
	private void initDefaultSaler() {
		List<Object> salers = CustomerSalerUtil.queryCustomerSalerPK(this.getF7PKValue("orderchannelid"),
					   										   this.getF7PKValue("salechannelid"));
		// 单选取第一个
		Object obj = salers.isEmpty() ? null : salers.get(0);
		// The first saler found is used, or null when there is none.
		setValueByImport("salerid", obj);
	}

}
