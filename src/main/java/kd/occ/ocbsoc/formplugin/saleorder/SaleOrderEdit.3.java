package kd.occ.ocbsoc.formplugin.saleorder;

import com.alibaba.fastjson.JSONArray;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.ImportDataEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.events.CellClickListener;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.occ.ocbase.business.helper.saleorder.SaleOrderBusinessHelper;
import kd.occ.ocbase.common.enums.EnableStatusEnum;
import kd.occ.ocbase.common.enums.StatusEnum;
import kd.occ.ocbase.common.status.SaleOrderStatus;
import kd.occ.ocbase.common.util.CommonUtils;
import kd.occ.ocbase.common.util.DateUtil;
import kd.occ.ocbase.common.util.DynamicObjectUtils;
import kd.occ.ocbase.common.util.F7Utils;
import kd.occ.ocbase.common.util.StringUtils;
import kd.occ.ocbase.formplugin.base.OcbaseBillPlugin;

/**
 * Edit plugin for the sales order form. It also runs for the change bill ocbsoc_xsaleorder, which
 * the receipt-row logic treats separately.
 */
public class SaleOrderEdit extends OcbaseBillPlugin implements BeforeF7SelectListener, RowClickEventListener,
		CellClickListener, TabSelectListener, ISaleOrderPrivatePlugin {


	/**
	 * F7弹出框事件
	 * 
	 * @param e
	 */
	@Override
	public void beforeF7Select(BeforeF7SelectEvent e) {
		String key = e.getProperty().getName();
		int rowIndex = e.getRow();
		switch (key) {
			case "saleorgid": // 销售组织
				// 获取所有子组织
				e.getFormShowParameter().setCustomParam("isIncludeAllSub", true);
				break;
			case "orderchannelid": // 订货渠道
				setOrderChannelIdF7Select(e);
				break;
			case "salerid": // 销售员
				setSalerIdF7Select(e);
				break;
			case "departmentid": // 部门
				setDepartmentIdF7Select(e);
				break;
			case "regionid": // 区域
				setRegionIdF7Select(e);
				break;
			case "itemid": // 行物料
				setItemIdEntryF7Select(e);
				break;
			case "unit": // 基本单位
				setUnitIdEntryF7Select(e, rowIndex);
				break;
			case "assistunitid": // 辅助单位
				setAssistUnitIdEntryF7Select(e, rowIndex);
				break;
			case "settleorgid": // 结算组织
				if (!verifySaleOrg()) {
					// The dialog is cancelled, but the custom parameter below is still set on the
					// cancelled event.
					e.setCancel(true);
				}
				e.getFormShowParameter().setCustomParam("isIncludeAllSub", true);
				break;
			case "sub_stockorgid1":
				ListShowParameter listShowParameter = (ListShowParameter) e.getFormShowParameter();
				listShowParameter.setMultiSelect(false);// 表体调拨申请单源头库存组织支持单选
				long saleOrgId = DynamicObjectUtils.getPkValue(this.getF7Value("saleorgid"));
				if (saleOrgId > 0) {
					List<Long> orgIdList = OrgUnitServiceHelper.getAllToOrg("03", "05", saleOrgId);
					F7Utils.addF7Filter(e, new QFilter("id", "in", orgIdList));
				} else {
					// With no sales organization picked, id = 0 matches nothing, so the list opens
					// empty instead of showing every organization.
					F7Utils.addF7Filter(e, new QFilter("id", "=", 0));
				}
				break;
			case "sub_warehouseid":
			case "sub_warehouseid1":
				setWarehouseIdEntryF7Select(e, key, rowIndex);
				break;
			case "entryreceivechannelid": // 收货渠道
				DynamicObject orderChannelDynObj = (DynamicObject) this.getF7Value("orderchannelid");
				if (orderChannelDynObj == null) {
					e.setCancel(true);
					this.getView().showTipNotification(ResManager.loadKDString("请先选择订货渠道。",
							"SaleOrderEdit_4", "occ-ocbsoc-formplugin", new Object[]{}));
					return;
				} else {
					F7Utils.addF7Filter(e, this.getReceiveChannelFilter(orderChannelDynObj));
				}
				break;
			case "entryreceiveaddressid": // 收货地址
				DynamicObject receiveChannelDynObj = (DynamicObject) this.getEntryF7Value("itementry",
						"entryreceivechannelid", e.getRow());
				if (receiveChannelDynObj == null) {
					e.setCancel(true);
					this.getView().showTipNotification(ResManager.loadKDString("请先选择收货渠道。",
							"SaleOrderEdit_5", "occ-ocbsoc-formplugin", new Object[]{}));
					return;
				} else {
					F7Utils.addF7Filter(e, new QFilter("orderchannel", "=", receiveChannelDynObj.getPkValue()));
				}
				break;
			case "billtypeid": // 订单类型
				setBillTypeIdF7Select(e);
				break;
			case "accounttypeid": // 结算方式
				F7Utils.addF7Filter(e, new QFilter("accounttype", "in", new String[]{"A", "B"}));
				break;
			case "receiptoffsetid": // 抵扣类型
				setReceiptOffsetIdEntryF7Select(e);
				break;
			case "taxrateid":// 表头+表体 税率
				setTaxRateIdEntryF7Select(e);
				break;
			case "orderlinetypeid":// 表头+表体 订单行类型
				setOrderLinetTpeIdEntryF7Select(e);
				break;
			case "invoeicetakerid": // 发票收件人
				e.getFormShowParameter().setCustomParam("externalUserType", "all");
				e.getFormShowParameter().setCustomParam("isIncludeAllSub", true);
				// 订货渠道业务伙伴控制
				long orderChannelId = DynamicObjectUtils.getPkValue(this.getF7Value("orderchannelid"));
				long balanceChannelId = DynamicObjectUtils.getPkValue(this.getF7Value("balancechannelid"));
				Set<Long> idSet = new HashSet<>(2);
				idSet.add(orderChannelId);
				idSet.add(balanceChannelId);
				// A 0 id means that channel is not picked, so it is dropped. If neither channel is
				// picked, the in-filter gets an empty set.
				idSet.remove(0L);
				QFilter filter = new QFilter("orderchannelid", "in", idSet);
				filter.and(new QFilter("status", "=", StatusEnum.AUDIT.getValue()));
				filter.and(new QFilter("enable", "=", EnableStatusEnum.ENABLE.getValue()));
				DynamicObjectCollection dynColl = QueryServiceHelper.query("ocdbd_bizpartneruser", "user",
						filter.toArray());
				Set<Long> userIdSet = dynColl.stream().map(o -> o.getLong("user")).collect(Collectors.toSet());
				F7Utils.addF7Filter(e, new QFilter("id", "in", userIdSet));
				break;
			case "channelwarehouseid":// 渠道仓库
				F7Utils.addF7Filter(e, new QFilter("ownerchannelid", "=",
						DynamicObjectUtils.getPkValue(this.getF7Value("entryreceivechannelid", e.getRow()))));
				if (100002L == DynamicObjectUtils
						.getPkValue(this.getF7Value(this.getBillTypeIdKey()))) {
					// Only for this one bill type id, warehouses must have both an ERP stock
					// organization and an ERP warehouse set.
					QFilter erpWarehouseFilter = new QFilter("erpstockorgid", ">", 0);
					erpWarehouseFilter.and(new QFilter("erpwarehouseid", ">", 0));
					F7Utils.addF7Filter(e, erpWarehouseFilter);
				}
				break;
			case "billtypedata": // 单据数据类型
				this.setBillTypeDataF7Select(e);
				break;
			default:
				break;
		}

	}


	@Override
	public void confirmCallBack(MessageBoxClosedEvent e) {
		super.confirmCallBack(e);
		String key = e.getCallBackId();
		switch (key) {
			case "gendeliverplan": // 生成交货计划
				if (e.getResult() == MessageBoxResult.Yes){
					this.createDeliverPlanEntry();
				}
				break;
			case "matchPromotion": // 匹配促销活动确认框回调
				if (e.getResult() == MessageBoxResult.Yes) {
					// Existing matches are cleared before matching again, so results from both
					// runs never mix.
					this.cancelMatchPromotion();
					this.matchPromotionTask();
				}
				break;
			case "cancelmatchPromotion":// 清空促销活动确认框回调
				this.confirmCancelMatchPromotion(e);
				break;
			case "taxprice":
				boolean isYes = e.getResult() == MessageBoxResult.Yes;
				// 获取回调类型，并取出对应的值
				String customVaule = e.getCustomVaule();
				if (StringUtils.isNotEmpty(customVaule)) {
					// The value is key_row_old_new, and the literal text "null" stands for a null
					// value. Example: "taxprice_2_10.5_null" gives row 2, old value 10.5, and a
					// null new value.
					String[] strs = customVaule.split("_");
					String keyStr = strs[0];
					String rowIndex = strs[1];
					String oldValue = "null".equals(strs[2]) ? null : strs[2];
					String newValue = "null".equals(strs[3]) ? null : strs[3];
					// 取出原值或者新值,并引起字段改变时间
					String value = isYes ? newValue : oldValue;
					// 获得修改行所在行号
					int editRowIndex = Integer.parseInt(rowIndex);
					setValue(keyStr, StringUtils.isNotEmpty(value) ? value : null, editRowIndex, isYes);
				}
				// 重置自动编辑标识
				this.setValue("autoedititementry", false);
				break;
			case "entryunclose": // 逐行取消关闭
				if (e.getResult() == MessageBoxResult.Yes) {
					this.getView().invokeOperation("entryunclose");
				}
				break;
			case "entryclose": // 逐行关闭
				if (e.getResult() == MessageBoxResult.Yes) {
					this.getView().invokeOperation("entryclose");
				}
				break;
			default:
				break;
		}
	}

	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		// When the flag is off, no change is handled at all, including the promotion check.
		if (!triggerChangeEvent) {
			return;
		}
		String key = e.getProperty().getName();
		// Only the first change-set entry is read, so a batch change is handled by its first row.
		Object oldValue = e.getChangeSet()[0].getOldValue();
		Object newValue = e.getChangeSet()[0].getNewValue();
		int rowIndex = getRowIndex(e);

		// If the change would break matched promotions and is cancelled, the field is reset to its
		// old value and no further handling runs.
		if (cancelMatchPromotion(key, oldValue, newValue, rowIndex)) {
			setValue(key, oldValue, rowIndex, false);
			return;
		}
		// 属性更改处理
		this.propertyChangedByData(e, key, rowIndex, oldValue, newValue);
	}


	@Override
	public void tabSelected(TabSelectEvent e) {
		String key = e.getTabKey();
		if ("deliveryrecordtb".equalsIgnoreCase(key)) {
			// The delivery record tab is built only on its first selection; later selections reuse
			// that page.
			if (this.isLoaded(key)) {
				return;
			}
			loadDeliveryRecorInnerTbPage();
		} else if("tabpageap".equalsIgnoreCase(key)){  // 保留库存
			this.getView().updateView("reserveitementry");
		}
	}

	@Override
	public void closedCallBack(ClosedCallBackEvent e) {
		super.closedCallBack(e);
		String actionId = e.getActionId();
		switch (actionId) {
			case "item_select": { // 行物料
				ListSelectedRowCollection selectRowColl = (ListSelectedRowCollection) e.getReturnData();
				if (!CollectionUtils.isEmpty(selectRowColl)) {
					List<Long> itemIdList = selectRowColl.stream()
							.map(obj -> Long.parseLong(obj.getPrimaryKeyValue().toString()))
							.collect(Collectors.toList());
					// 当前选中行，获取选中行号
					int currentRowIndex = this.getModel().getEntryCurrentRowIndex("itementry");
					Object oldValue = getValue( "itemid", currentRowIndex);
					// Only the first selected item is checked against promotions, but every
					// selected item is passed on to combineItemChange.
					Object newValue = selectRowColl.get(0).getPrimaryKeyValue();
					if (cancelMatchPromotion(  "itemid", oldValue, newValue, currentRowIndex)) {
						setValue( "itemid", oldValue, currentRowIndex, false);
						break;
					}

					combineItemChange(itemIdList.toArray(new Long[itemIdList.size()]), currentRowIndex, false);
				}
				break;
			}
			case "save":
			case "submit":
			case "present_select": {
				JSONArray jsonArray = (JSONArray) e.getReturnData();

				DynamicObjectCollection promotionEntryColl = (DynamicObjectCollection) this.getModel()
						.getEntryEntity("promotion_entry");
				DynamicObjectCollection itemEntryColl = this.getModel().getDataEntity(true)
						.getDynamicObjectCollection("itementry");
				if (!CommonUtils.isNull(itemEntryColl)&&!CollectionUtils.isEmpty(jsonArray)) {
					// Promotion item rows are found by ispromotion and removed only when some
					// present was returned, so an empty return leaves them untouched.
					List<Integer> itemEntryRowIndexList = itemEntryColl.stream()
							.filter(obj -> obj.getBoolean("ispromotion")).map(obj -> obj.getInt("seq") - 1)
							.collect(Collectors.toList());
					if (!CommonUtils.isNull(itemEntryRowIndexList)) {
						this.getModel().deleteEntryRows("itementry",
								itemEntryRowIndexList.stream().mapToInt(Integer::valueOf).toArray());
					}
				}

				// 没有选择赠品活动
				if (CollectionUtils.isEmpty(jsonArray) && !"present_select".equals(actionId)) {
					// 勾选了赠品，但是赠品活动没有选，则默认取消赠品（不重新选择）
					if ("save".equals(actionId)) {
						// 保存后选中赠品改为未处理
						List<DynamicObject> presentDynObjList = promotionEntryColl.stream()
								.filter(obj -> obj.getBoolean("promotionispresent") && obj.getBoolean("selectpresent"))
								.collect(Collectors.toList());
						for (DynamicObject dynObj : presentDynObjList) {
							dynObj.set("processstatus", "0");
						}
					} else {
						// An empty selection set means no present counts as chosen, so every
						// present promotion row is removed.
						deletePromotionPresentEntry(promotionEntryColl, new HashSet<>(0));
					}
					if ("submit".equals(actionId)) {
						getPageCache().put("isdirectsubmit", String.valueOf(Boolean.TRUE));
					}
				} else {
					// 选择赠品
					Set<Long> selectPromEntryIdSet = setSelectPresentPromotionEntry(jsonArray, promotionEntryColl);
					// 创建或者更新赠品明细行
					createPresentItemEntry(promotionEntryColl, selectPromEntryIdSet);
					// 删除赠品源头行及赠品明细行未被选中的赠品行
					deletePromotionPresentEntry(promotionEntryColl, selectPromEntryIdSet);
				}

				this.getView().updateView("promotion_entry");
				// 自动删除无效行
				this.setValue("autodeleterow", true);
				// 计算促销活动优惠金额和优惠
				this.calculatePromotionDiscount();
				this.setPromotionEntityEnable();
				this.setIsJoinPromotionByPromotinoEntry();
				// 触发保存时回调该方法，因选择赠品后没有重新重新匹配赠品活动，因此再执行保存/提交操作
				if (!CommonUtils.isNull(itemEntryColl)&& "save".equals(actionId) || "submit".equals(actionId)) {
					// The page cache flag exists only while the nested operation runs and is
					// removed afterwards, so later operations do not see it. ignoreautopromotion
					// keeps the nested save or submit from matching promotions again.
					this.getView().getPageCache().put("hasRight", "true");
					OperateOption paramOperateOption = OperateOption.create();
					paramOperateOption.setVariableValue("ignoreautopromotion", "true");
					paramOperateOption.setVariableValue("ishasright", String.valueOf(true));
					this.getView().invokeOperation(actionId, paramOperateOption);
					this.getView().getPageCache().remove("hasRight");
				}
				break;
			}
			case "taskcloseback": {
				this.taskCallBack(e.getReturnData());
				break;
			}
			case "itemsupplement_select": // 携带补货单引入返回值
				DynamicObjectCollection dynObjColl = (DynamicObjectCollection) e.getReturnData();
				if (!CommonUtils.isNull(dynObjColl)) {
					// The returned indexes are paired with the returned rows by position, so both
					// must keep the same order.
					int[] addRowIndexs = this.getModel().batchCreateNewEntryRow("itementry", dynObjColl.size());
					int index = 0;
					for (DynamicObject dynObj : dynObjColl) {
						int rowIndex = addRowIndexs[index];
						this.setValue("itemid", dynObj.getLong("item"), rowIndex);
						this.setValue("materialid", dynObj.getLong("material"), rowIndex);
						this.setValue("unit", dynObj.getLong("unitid"), rowIndex);
						this.setValue("auxptyid", dynObj.getLong("auxpty"), rowIndex);
						this.setValue("approveqty", dynObj.getBigDecimal("availableqty"), rowIndex);
						this.setValue("orderlinetypeid", dynObj.getLong("orderlinetypeid"), rowIndex);
						index = index + 1;
					}
				}
				break;
			case "rebateaccountuse": // 由返利账户一键引入创建的返回值
				// The instanceof check also rejects a null return value.
				if (e.getReturnData() instanceof DynamicObject) {
					DynamicObject billDynObj = (DynamicObject) e.getReturnData();
					DynamicObjectCollection addEntryColl = billDynObj.getDynamicObjectCollection("recentryentity");
					if (!CommonUtils.isNull(addEntryColl)) {
						this.createRecEntryByRebateAccountUse(addEntryColl);
					}
				}
				break;
			default:
				break;
		}
	}


	/**
	 * 通过返利账户一键引用创建收款明细行
	 * 
	 * @param addEntryColl
	 */
	private void createRecEntryByRebateAccountUse(DynamicObjectCollection addEntryColl) {
		List<DynamicObject> addRecEntryList = DynamicObjectUtils.convertDynamicObjList(addEntryColl);
		DynamicObjectCollection recEntryColl = (DynamicObjectCollection) this.getModel()
				.getEntryEntity("recentryentity");
		List<DynamicObject> recEntryList = recEntryColl.stream().filter(obj -> ("1"
				.equals(DynamicObjectUtils.getString(obj.getDynamicObject("receiptoffsetid"), "type"))
				&& !DynamicObjectUtils.getBoolean(obj.getDynamicObject("accounttypeid"), "issupportitem")))
				.collect(Collectors.toList());
		// In the change bill, rows with a source row are kept and their used amount is overwritten
		// from the matching cash pool. Pools matched this way get no new row. Rows without a
		// source stay in recEntryList and are deleted below. In a normal order, every prepaid-type
		// row without item support is deleted once the new rows are added.
		boolean isChangeBill = "ocbsoc_xsaleorder"
				.equals(this.getModel().getDataEntity().getDataEntityType().getName());
		// 变更单：有源头行的登记明细行按资金池更新使用金额
		if (isChangeBill) {
			Set<Long> cashPoolIdSet = new HashSet<>(addEntryColl.size());
			for (DynamicObject recEntryDynObj : recEntryList) {
				// Reset first, so a sourced row whose cash pool is absent from the returned data
				// ends with zero used amount.
				recEntryDynObj.set("usedamount", ZERO);
				// 登记明细行的源头行
				if (recEntryDynObj.getLong("recentrysrcid") > 0) {
					long cashPoolId = DynamicObjectUtils.getPkValue(recEntryDynObj, "cashpoolid");
					for (DynamicObject addEntryDynObj : addEntryColl) {
						if (cashPoolId == DynamicObjectUtils.getPkValue(addEntryDynObj, "cashpoolid")) {
							recEntryDynObj.set("usedamount", addEntryDynObj.getBigDecimal("usedamount"));
							cashPoolIdSet.add(cashPoolId);
						}
					}
				}
			}
			// 返利账户收款明细行的更新与创建
			addRecEntryList = addEntryColl.stream()
					.filter(obj -> !cashPoolIdSet.contains(DynamicObjectUtils.getPkValue(obj, "cashpoolid"))
							&& obj.getBigDecimal("usedamount").compareTo(ZERO) != 0)
					.collect(Collectors.toList());
			recEntryList=recEntryList.stream().filter(obj->obj.getLong("recentrysrcid")==0).collect(Collectors.toList());
		}

		if (!CommonUtils.isNull(addRecEntryList)) {
			int[] addRowIndexs = this.getModel().batchCreateNewEntryRow("recentryentity", addRecEntryList.size());
			Map<Long, List<DynamicObject>> offsetDynObjMap = new HashMap<>(16);
			DynamicObjectCollection offsetDynObjColl = SaleOrderBusinessHelper.getReceiptOffsetDynObjColl();
			if (!CommonUtils.isNull(offsetDynObjColl)) {
				offsetDynObjMap = offsetDynObjColl.stream()
						.collect(Collectors.groupingBy(o -> o.getLong("moneyaccountid")));
			}
			int index = 0;
			for (DynamicObject addEntryDynObj : addRecEntryList) {
				int rowIndex = addRowIndexs[index];
				DynamicObject recEntryDynObj = this.getModel().getEntryRowEntity("recentryentity", rowIndex);
				DynamicObjectUtils.copyPropertiesWithOutId(recEntryDynObj, addEntryDynObj);
				index = index + 1;
				recEntryDynObj.set("seq", rowIndex + 1);
				// The offset map is keyed by money account but looked up with the row's account
				// type id. When there is no match, the copied receipt offset is left unchanged.
				// With several matches, only the first is used.
				List<DynamicObject> offsetDynObjList = offsetDynObjMap
						.get(DynamicObjectUtils.getPkValue(recEntryDynObj, "accounttypeid"));
				if (!CommonUtils.isNull(offsetDynObjList)) {
					// The row id is set through the _id property, which assigns only the key and
					// loads no object.
					recEntryDynObj.set("receiptoffsetid_id", offsetDynObjList.get(0).getLong("id"));
				}
				recEntryDynObj.set("isshareoffset", true);
				recEntryDynObj.set("sharepercent", true);
			}
		}
		this.getView().updateView("recentryentity");
		// 删除对应的登记明细行
		List<Integer> itemEntryRowIndexList = recEntryList.stream().map(obj -> obj.getInt("seq") - 1)
				.collect(Collectors.toList());
		if (!CommonUtils.isNull(itemEntryRowIndexList)) {
			this.getModel().deleteEntryRows("recentryentity",
					itemEntryRowIndexList.stream().mapToInt(Integer::valueOf).toArray());
		}
		// 设置单据登记明细行字段状态
		this.setRecentryentityEnable(recEntryColl);
	}

	@Override
	public void afterImportData(ImportDataEventArgs e) {
		super.afterImportData(e);
		// 非草稿不支持引入
		if (!SaleOrderStatus.DRAFT.getValue().equals(this.getModel().getDataEntity().getString("billstatus"))) {
			return;
		}
		// 赋默认值
		this.setValueByImport("exratedate", DateUtil.getNowDate());
		// 销售组织相关字段联动
		this.saleOrgChanged();
		DynamicObjectCollection entryColl = (DynamicObjectCollection) this.getModel().getEntryEntity("itementry");
		int size = entryColl.size();
		for (int i = 0; i < size; i++) {
			DynamicObject entryDynObj = (DynamicObject) entryColl.get(i);
			// 触发匹配相关字段
			this.setValueByImport("itemid", DynamicObjectUtils.getPkId(entryDynObj, "itemid"), i);
			// 因触发事件时可能存在新增目标单行的情况，所以实际索引可能需要往后移
			int count = entryColl.size();
			if (count > size) {
				i += count - size;
				size = count;
			}
		}
		// 订货渠道相关字段联动
		this.orderChannelChanged();
		// 新建单据时创建收款明细行并获取返利账户金额
		boolean isCreateNew = this.isNewCreate();
		if (isCreateNew) {
			this.createRecEntityNewEntryRow();
			this.getRebateAccountAmountInfo("orderchannelid", 0);
		}
		// 原币计算相关金额
		int rowIndex = 0;
		// This loop runs over the collection again, including any rows added by the loop above.
		for (DynamicObject entryDynObj : entryColl) {
			inventoryMatchByFieldKey("approveqty", rowIndex);
			this.getAlgorithm().calByChange("approveqty", rowIndex);
			// The row's current tax price and quantity are set again through the import setter,
			// after the algorithm call, so the amounts that depend on them are recalculated.
			this.setValueByImport("taxprice", entryDynObj.getBigDecimal("taxprice"), rowIndex);
			this.setValueByImport("approveqty", entryDynObj.getBigDecimal("approveqty"), rowIndex);
			rowIndex = rowIndex + 1;
		}
		// 更新部门相关信息
		this.setValueByImport("departmentid", this.getF7PKValue("departmentid"));
		// This must follow createRecEntityNewEntryRow, because used amount is spread over the
		// receipt rows created there.
		if (isCreateNew) {
			this.setUseAmountByRecEntity();
		}
	}
}
