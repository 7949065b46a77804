package kd.occ.ocbsoc.formplugin.saleorder;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.CellClickListener;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.JobType;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.schedule.form.JobForm;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.occ.ocbase.business.helper.OcocicHelper;
import kd.occ.ocbase.business.helper.saleorder.SaleOrderBusinessHelper;
import kd.occ.ocbase.common.pagemodel.other.OcdbdReceiptoffset;
import kd.occ.ocbase.common.status.SaleOrderStatus;
import kd.occ.ocbase.common.util.CommonUtils;
import kd.occ.ocbase.common.util.DateUtil;
import kd.occ.ocbase.common.util.DynamicObjectUtils;
import kd.occ.ocbase.common.util.StringUtils;
import kd.occ.ocbase.formplugin.base.OcbaseBillPlugin;

/*
 * 销售订单编辑界面插件
 */
public class SaleOrderEdit extends OcbaseBillPlugin implements BeforeF7SelectListener, RowClickEventListener, CellClickListener, TabSelectListener, ISaleOrderPrivatePlugin {
	/**
	 * 是否可以提交
	 */
	private boolean isCanSubmit = true;

	/**
	 * 显示促销赠品界面
	 * 
	 * @param presentDynObjList : List - 促销赠品对象集合
	 * @param actionId : String - 操作标识
	 */
	private void showPromotionPresentForm(List<DynamicObject> presentDynObjList, String actionId) {
		if (!CommonUtils.isNull(presentDynObjList)) {
			FormShowParameter parameter = new FormShowParameter();
			parameter.setFormId("ocbsoc_promotionpresent");
			parameter.setStatus(OperationStatus.EDIT);
			parameter.getOpenStyle().setShowType(ShowType.Modal);
			parameter.setCustomParam("presentDynObjList", presentDynObjList);
			parameter.setCustomParam("amountprecision", this.getAmtPrecision());
			// actionId comes back in the close callback, telling the caller which action opened
			// the form.
			parameter.setCloseCallBack(new CloseCallBack(this, actionId));
			this.getView().showForm(parameter);
		}
	}

	/**
	 * 自动显示促销赠品界面
	 * @param actionId : String - 操作标识
	 */
	private void autoShowPromotionPresentForm(String actionId) {
		List<DynamicObject> presentDynObjList = this.getManuleSelectPresentDynObjList();
		if (!CommonUtils.isNull(presentDynObjList)) {
			this.showPromotionPresentForm(presentDynObjList, actionId);
		}
	}

	/**
	 * 设置选中促销赠品分录
	 * 
	 * @param jsonArray : JSONArray - jsonArray
	 * @param promotionEntryColl : DynamicObjectCollection - 订单促销分录
	 */
	private Set<Long> setSelectPresentPromotionEntry(JSONArray jsonArray, DynamicObjectCollection promotionEntryColl) {
		if (CollectionUtils.isEmpty(jsonArray)) {
			// With no selection returned, only the automatic present rows are kept, so every
			// selectable present counts as deselected.
			return promotionEntryColl.stream().filter(obj -> {return obj.getBoolean("promotionispresent") && !obj.getBoolean("selectpresent");}).map(obj -> obj.getLong("id")).collect(Collectors.toSet());
		}
		Set<Long> selectPromEntryIdSet = new HashSet<Long>(10);
		for (Object object : jsonArray) {
			JSONObject jsonObj = (JSONObject)object;
			for (DynamicObject promotionEntryDynObj : promotionEntryColl) {
				long promEntryId = promotionEntryDynObj.getLong("id");
				// Because && binds tighter than ||, a row is kept if it is an automatic present
				// (present but not manually selectable) or if its id matches the returned
				// promotionentryid. Automatic presents are therefore never dropped by the
				// selection.
				if (promotionEntryDynObj.getBoolean("promotionispresent") && !promotionEntryDynObj.getBoolean("selectpresent") || promEntryId == jsonObj.getLongValue("promotionentryid")) {
					selectPromEntryIdSet.add(promEntryId);
				}
				if (promEntryId == jsonObj.getLongValue("promotionentryid")) {
					// seq is 1-based, and the grid row index is seq - 1.
					int rowIndex = promotionEntryDynObj.getInt("seq") - 1;
					promotionEntryDynObj.set("presentqty", jsonObj.get("presentqty"));
					this.setValue("presentqty", jsonObj.get("presentqty"), rowIndex);
					promotionEntryDynObj.set("presentsumamount", jsonObj.get("presentsumamount"));
					this.setValue("presentsumamount", jsonObj.get("presentsumamount"), rowIndex);
					this.setValue("processstatus", "1", rowIndex);
				}
			}
		}
		return selectPromEntryIdSet;
	}

	/**
	 * 生成促销赠品商品行
	 * @param promotionEntryColl : DynamicObjectCollection - 订单促销分录
	 * @param selectPromEntryIdSet : Set<Long> - 选中的赠品促销分录Id
	 */
	private void createPresentItemEntry(DynamicObjectCollection promotionEntryColl, Set<Long> selectPromEntryIdSet) {
		// Present rows with a zero quantity are not selected, so they produce no order line.
		List<DynamicObject> selectPresentDynObjList = promotionEntryColl.stream().filter(obj -> {return selectPromEntryIdSet.contains(obj.getLong("id")) && obj.getBigDecimal("presentqty").compareTo(BigDecimal.ZERO) > 0;}).collect(Collectors.toList());
		int entryCount = selectPresentDynObjList.size();
		if (entryCount == 0) {
			return;
		}
		// 设置赠品自动产生订单行
		this.setValue("autoedititementry", true);
		Map<Long, List<DynamicObject>> combineItemDynMap = new HashMap<Long, List<DynamicObject>>(16);
		List<Long> itemIdList = selectPresentDynObjList.stream().map(obj -> DynamicObjectUtils.getPkValue(obj, "itemid_p")).collect(Collectors.toList());
		DynamicObjectCollection combineItemDynColl = this.queryCombineItemDynColl(itemIdList.toArray());
		if (!CommonUtils.isNull(combineItemDynColl)) {
			combineItemDynMap = combineItemDynColl.stream().collect(Collectors.groupingBy(obj -> obj.getLong("combitemid")));
		}
		// Rows needed are one per present plus one per component of each combined item. For
		// example, 2 presents where one is a combination of 3 components need 2 + 3 = 5 rows.
		for (Long itemId : itemIdList) {
			List<DynamicObject> combineItemDynList = combineItemDynMap.get(itemId);
			entryCount += combineItemDynList != null ? combineItemDynList.size() : 0;
		}
		int[] addRowIndexs = this.getModel().batchCreateNewEntryRow("itementry", entryCount); // 批量新增订单行
		int index = 0;
		for (DynamicObject promotionEntryDynObj : selectPresentDynObjList) {
			this.setValue("processstatus", "1", promotionEntryDynObj.getInt("seq") - 1);
			// 订单商品行设值
			long selectItemId = DynamicObjectUtils.getPkValue(promotionEntryDynObj, "itemid_p");
			List<DynamicObject> combineItemDynList = combineItemDynMap.get(selectItemId);
			int rowIndex = addRowIndexs[index];
			DynamicObject itemEntryDym = this.getModel().getEntryRowEntity("itementry", rowIndex);
			// The new order row's seq is written back onto the promotion row, linking the present
			// to its order line.
			this.setValue("orderentryid", itemEntryDym.get("seq"), promotionEntryDynObj.getInt("seq") - 1);
			this.setValue("ispromotion", true, rowIndex);
			BigDecimal presentprice = promotionEntryDynObj.getBigDecimal("presentprice");
			// A present counts as free only when its price equals zero. compareTo ignores scale,
			// so 0.00 also counts.
			this.setValue("ispresent", BigDecimal.ZERO.compareTo(presentprice) == 0 ? Boolean.TRUE : Boolean.FALSE, rowIndex, true);
			this.setValue("orderlinetypeid", 1275450424601722880L, rowIndex);
			if (CommonUtils.isNull(combineItemDynList)) {
				this.setValue("itemid", selectItemId, rowIndex);
				this.setAddPresentDynObj(promotionEntryDynObj, rowIndex);
				index++;
				continue;
			} else {
				this.fillSubItemEntryData(combineItemDynList, selectItemId, combineItemDynList.get(0).getLong("id"), rowIndex);
				this.setAddPresentDynObj(promotionEntryDynObj, rowIndex);
				// A combined item uses its own row plus one reserved row per component, so the
				// index skips size + 1. This must match the row count reserved above, or later
				// presents land in the wrong rows.
				index = index + combineItemDynList.size() + 1;
			}
		}
		// 设置赠品自动产生订单行
		this.setValue("autoedititementry", false);
	}

	/**
	 * 设置添加的赠品对象
	 * @param promotionEntryDynObj : DynamicObject - 订单促销分录对象
	 * @param rowIndex : int - 添加新建行
	 */
	private void setAddPresentDynObj(DynamicObject promotionEntryDynObj, int rowIndex) {
		this.setValue("unit", DynamicObjectUtils.getPkValue(promotionEntryDynObj, "unitid_p"), rowIndex);
		this.setValue("auxptyid", DynamicObjectUtils.getPkValue(promotionEntryDynObj, "auxptyid_p"), rowIndex);
		this.setValue("approveqty", promotionEntryDynObj.getBigDecimal("presentqty"), rowIndex);
		this.setValue("taxprice", promotionEntryDynObj.getBigDecimal("presentprice"), rowIndex);
		this.setValue("isjoinpromotion", true, rowIndex);
	}

	/**
	 * 删除促销赠品
	 * @param promotionEntryColl : DynamicObjectCollection - 订单促销分录
	 * @param selectPromEntryIdSet : Set<Long> - 选中的赠品促销分录Id
	 */
	private void deletePromotionPresentEntry(DynamicObjectCollection promotionEntryColl, Set<Long> selectPromEntryIdSet) {
		Set<Integer> deleteIndexSet = new HashSet<Integer>(10);
		Set<String> promotionGroupNoSet = new HashSet<String>(10);
		for (DynamicObject promotionEntryDynObj : promotionEntryColl) {
			if (promotionEntryDynObj.getBoolean("promotionispresent")
					&& promotionEntryDynObj.getBoolean("selectpresent")
					&& !selectPromEntryIdSet.contains(promotionEntryDynObj.getLong("id"))) {
				deleteIndexSet.add(promotionEntryDynObj.getInt("seq") - 1);
				promotionGroupNoSet.add(this.getPromotionGroupNoKey(promotionEntryDynObj));
				// Clearing the flag makes the group check below treat this row as no longer
				// holding a present.
				promotionEntryDynObj.set("promotionispresent", false);
			}
		}
		// Rows are grouped by that key, so a whole promotion result can be checked together.
		Map<String, List<DynamicObject>> promotionEntryMap = promotionEntryColl.stream().collect(Collectors.groupingBy(obj -> getPromotionGroupNoKey(obj)));
		for (Map.Entry<String, List<DynamicObject>> entry : promotionEntryMap.entrySet()) {
			if (promotionGroupNoSet.contains(entry.getKey())) {
				List<DynamicObject> promotionDynObjList = entry.getValue();
				List<DynamicObject> presentDynObjList = promotionDynObjList.stream().filter(obj -> {return obj.getBoolean("promotionispresent");}).collect(Collectors.toList());
				// A group left with no present rows is deleted whole, including its non-present
				// rows.
				if (CommonUtils.isNull(presentDynObjList)) {
					for (DynamicObject promotionEntryDynObj : promotionDynObjList) {
						deleteIndexSet.add(promotionEntryDynObj.getInt("seq") - 1);
					}
				}
			}
		}
		if (!CommonUtils.isNull(deleteIndexSet)) {
			int[] deleteIndexs = deleteIndexSet.stream().mapToInt(Integer::valueOf).toArray();
			this.getModel().deleteEntryRows("promotion_entry", deleteIndexs);
			int rowCount = this.getModel().getEntryRowCount("promotion_entry");
			// The timestamp is cleared when no promotion rows remain, which also turns off the
			// cancel prompt.
			this.getModel().setValue("promotionupatetime", rowCount > 0 ? TimeServiceHelper.now() : null);
			// Rows are renumbered to 1..n after deletion, because seq - 1 is used as the row index
			// throughout this class.
			promotionEntryColl = this.getModel().getEntryEntity("promotion_entry");
			int seq = 1;
			for (DynamicObject promotionEntryDynObj : promotionEntryColl) {
				promotionEntryDynObj.set("seq", seq);
				seq++;
			}
		}
	}

	/**
	 * 获取促销组编号键
	 * @param promotionEntryDynObj : DynamicObject - 订单促销分录对象
	 */
	private String getPromotionGroupNoKey(DynamicObject promotionEntryDynObj) {
		// The key is policy_groupno_resultseq. For example, policy 100, group 5 and result seq 1
		// give "100_5_1".
		return DynamicObjectUtils.getPkValue(promotionEntryDynObj, "promotionpolicyid") + "_" + DynamicObjectUtils.getPkValue(promotionEntryDynObj, "promotiongroupno") + "_" + promotionEntryDynObj.getInt("resultseq");
	}

	/**
	 * 撤销匹配促销
	 */
	private void cancelMatchPromotion() {
		DynamicObjectCollection promotionEntryColl = this.getModel().getDataEntity(true).getDynamicObjectCollection("promotion_entry");
		if (!CommonUtils.isNull(promotionEntryColl)) {
			List<Integer> promoEntryRowIndexList = promotionEntryColl.stream().map(obj -> {return obj.getInt("seq") - 1;}).collect(Collectors.toList());
			this.getModel().deleteEntryRows("promotion_entry", promoEntryRowIndexList.stream().mapToInt(Integer::valueOf).toArray());
		}
		DynamicObjectCollection itemEntryColl = this.getModel().getDataEntity(true).getDynamicObjectCollection("itementry");
		if (!CommonUtils.isNull(itemEntryColl)) {
			List<Integer> itemEntryRowIndexList = itemEntryColl.stream().filter(obj -> {return obj.getBoolean("ispromotion");}).map(obj -> {return obj.getInt("seq") - 1;}).collect(Collectors.toList());
			if (!CommonUtils.isNull(itemEntryRowIndexList)) {
				this.getModel().deleteEntryRows("itementry", itemEntryRowIndexList.stream().mapToInt(Integer::valueOf).toArray());
			}
		}
		// Clearing the timestamp means later edits no longer ask to cancel the promotion.
		this.getModel().setValue("promotionupatetime", null);
		this.calculatePromotionDiscount();
		// Price discounts are restored under the system edit flag, so the restore does not trigger
		// the cancel prompt itself.
		this.setValue("autoedititementry", true);
		for (DynamicObject itemEntryObj : itemEntryColl) {
			int rowIndex = itemEntryObj.getInt("seq") - 1;
			// Each row's price discount returns to the value kept in oldpricediscount before the
			// promotion.
			this.setValue("pricediscount", this.getValue("oldpricediscount", rowIndex), rowIndex);
			this.calculateRecBillAmount("taxprice", rowIndex);
			this.setValue("isjoinpromotion", false, rowIndex);
		}
		this.setValue("autoedititementry", false);
		// 有价促销撤销清理价差率
		this.cancelPricediscountByPromotion(itemEntryColl);
		this.autoSave(false);
	}

	/**
	 * 获取金额精度
	 */
	private int getAmtPrecision() {
		// The amount precision falls back to 2 when no settlement currency is set.
		int amountPrecision = 2; // 默认值
		DynamicObject settleCurrencyDynObj = (DynamicObject)this.getF7Value("settlecurrencyid");
		if (settleCurrencyDynObj != null) {
			amountPrecision = settleCurrencyDynObj.getInt("amtprecision");
		}
		return amountPrecision;
	}

	/**
	 * 触发撤销匹配促销
	 */
	private boolean cancelMatchPromotion(String key, Object oldValue, Object newValue, int rowIndex) {
		boolean autoCancel = this.getBooleanValue("autoedititementry");
		Date promotionUpateTime = this.getDateFieldValue("promotionupatetime");
		boolean isShowConfirm = false;
		// The prompt appears only for user edits made after a promotion was applied. An empty
		// promotionupatetime means no promotion is in effect.
		if (!autoCancel && promotionUpateTime != null) { // 非系统自动编辑分录、促销已执行时提示
			String customValue = null; // 自定义值
			String newCustomValue = null; // 新值自定义值
			// Only these fields invalidate an applied promotion; any other key returns false
			// without prompting.
			switch (key) {
			case "ispresent":
			case "reqqty":
			case "assistreqqty":
			case "approveqty":
			case "approveassistqty":
			case "taxprice":
			case "price":
			case "pricediscount":
				customValue = oldValue != null ? oldValue.toString() : null;
				newCustomValue = newValue != null ? newValue.toString() : null;
				isShowConfirm = true;
				break;

			case "orderdate":
				// Dates are compared at second precision in the payload.
				customValue = oldValue != null ? DateUtil.getDateFormat((Date)oldValue, "yyyy-MM-dd HH:mm:ss") : null;
				newCustomValue = newValue != null ? DateUtil.getDateFormat((Date)newValue, "yyyy-MM-dd HH:mm:ss") : null;
				isShowConfirm = true;
				break;

			case "auxptyid":
			case "unit":
			case "settlecurrencyid":
			case "stocktype":
			case "saleattrid":
				// Reference fields are recorded by primary key.
				customValue = oldValue != null ? ((DynamicObject)oldValue).getPkValue().toString() : null;
				newCustomValue = newValue != null ? ((DynamicObject)newValue).getPkValue().toString() : null;
				isShowConfirm = true;
				break;

			case "itemid":
				customValue = oldValue != null ? ((DynamicObject)oldValue).getPkValue().toString() : null;
				// The new item value may arrive either as an object or as a raw id.
				if (newValue instanceof DynamicObject) {
					newCustomValue = ((DynamicObject)newValue).getPkValue().toString();
				} else {
					newCustomValue = newValue != null ? newValue.toString() : null;
				}
				isShowConfirm = true;
				break;

			default:
				break;
			}
			if (isShowConfirm) {
				if (SaleOrderStatus.DRAFT.getValue().equals(this.getModel().getDataEntity().getString("billstatus"))) {
					// The confirm payload is key_row_old_new joined with "_". For example,
					// approveqty on row 0 changing from 5 to 8 gives "approveqty_0_5_8".
					this.showCancelmatchPromotionConfirm(StringUtils.join("_", new Object[]{key, rowIndex, customValue, newCustomValue}));
					// The flag is raised once the confirm is shown, so further field changes do
					// not stack more prompts while the first is pending.
					this.setValue("autoedititementry", true);
				} else {
					// Orders that are not drafts get no confirm; the change is only logged.
					this.showLog(StringUtils.join("_", new Object[]{key, rowIndex, customValue, newCustomValue}));
				}
			}
		}
		return isShowConfirm;
	}

	/**
	 * 撤消匹配提示
	 * @param customValue : String - 参数
	 */
	private void showCancelmatchPromotionConfirm(String customValue) {
		if (SaleOrderStatus.DRAFT.getValue().equals(this.getModel().getDataEntity().getString("billstatus"))) {
			// Submitting is blocked until the cancel confirmation is answered.
			this.isCanSubmit = false;
			this.showLog(customValue);
			ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener("cancelmatchPromotion", this);
			this.getView().showConfirm(ResManager.loadKDString("检测到已执行促销，如需变动订单内容需要先撤销原有促销，确认撤销吗？", "SaleOrderEdit_49", "occ-ocbsoc-formplugin", new Object[0]), "", MessageBoxOptions.YesNo, ConfirmTypes.Default,
					confirmCallBacks, null, customValue);
		}
	}

	/**
	 * 执行促销后台监听
	 */
	private void matchPromotionTask() {
		JobInfo jobInfo = new JobInfo();
		jobInfo.setAppId("ocbsoc");
		jobInfo.setJobType(JobType.REALTIME);
		jobInfo.setName(ResManager.loadKDString("执行促销", "SaleOrderEdit_66", "occ-ocbsoc-formplugin", new Object[0]));
		// Each dispatch gets a fresh random job id.
		jobInfo.setId(UUID.randomUUID().toString());
		// The task class is given by name, so renaming or moving that class requires updating this
		// string.
		jobInfo.setTaskClassname("kd.occ.ocbsoc.formplugin.saleorder.MatchPromotionTask");
		// The action id "taskcloseback" routes the job result back to this form's close callback.
		CloseCallBack closeCallBack = new CloseCallBack(this, "taskcloseback");
		JobForm.dispatch(jobInfo, this.getView(), closeCallBack);
	}

	/**
	 * 后台任务回调事件
	 * @param returnData : Object - 回调返回值
	 */
	private void taskCallBack(Object returnData) {
		if (returnData == null) {
			return;
		}
		// Results that are not maps, or that lack taskinfo, are ignored.
		if (returnData instanceof Map) {
			Map<String, Object> result = (Map)returnData;
			if (result.containsKey("taskinfo")) {
				String taskInfoStr = (String)result.get("taskinfo");
				if (StringUtils.isNotEmpty(taskInfoStr)) {
					TaskInfo taskInfo = (TaskInfo)SerializationUtils.fromJsonString(taskInfoStr, TaskInfo.class);
					// Promotion matching runs only after the task has ended. Failures are shown as
					// a tip and not rethrown.
					if (taskInfo.isTaskEnd()) {
						// 任务执行完后匹配促销
						try {
							this.matchPromotion(this.getModel().getDataEntity().getLong("id"));
						} catch (Exception exc) {
							this.getView().showTipNotification(exc.getMessage());
						}
					}
				}
			}
		}
	}

	/**
	 * 查询选中商品行的库存
	 */
	private void invetoryQuery() {
		int[] selectMaterialRows = ((EntryGrid)this.getControl("itementry")).getSelectRows();
		Set<Long> itemIdSet = new HashSet<Long>(10);
		Set<Long> stockOrgIdSet = new HashSet<Long>(10);
		Set<Long> warehouseIdSet = new HashSet<Long>(10);
		long saleChannelId = DynamicObjectUtils.getPkValue(this.getF7Value("salechannelid"));
		// With no rows selected, the inventory query still opens, with empty item, stock-org and
		// warehouse sets.
		if (selectMaterialRows != null && selectMaterialRows.length > 0) {
			int size = selectMaterialRows.length;
			for (int i = 0; i < size; i++) {
				int rowIndex = selectMaterialRows[i];
				itemIdSet.add(DynamicObjectUtils.getPkValue(this.getEntryF7Value("itementry", "itemid", rowIndex)));
				DynamicObject entryDynObj = this.getModel().getEntryRowEntity("itementry", rowIndex);
				DynamicObjectCollection subEntityColl = entryDynObj.getDynamicObjectCollection("subentryentity");
				for (DynamicObject subDynObj : subEntityColl) {
					stockOrgIdSet.add(DynamicObjectUtils.getPkValue(subDynObj, "sub_stockorgid"));
					warehouseIdSet.add(DynamicObjectUtils.getPkValue(subDynObj, "sub_warehouseid"));
				}
			}
		}
		long saleOrgId = DynamicObjectUtils.getPkValue(this.getF7Value("saleorgid"));
		long orderChannelId = DynamicObjectUtils.getPkValue(this.getF7Value("orderchannelid"));
		OcocicHelper.showEntityInvetoryQuery(this.getView(), this, "invetoryquery", itemIdSet, stockOrgIdSet, warehouseIdSet, saleOrgId, saleChannelId, orderChannelId);
	}

	/**
	 * 创建付款明细分录新行
	 */
	private void createRecEntityNewEntryRow() {
		DynamicObjectCollection offsetDynObjColl = SaleOrderBusinessHelper.getReceiptOffsetDynObjColl();
		if (!CommonUtils.isNull(offsetDynObjColl)) {
			DynamicObjectCollection recEntryColl = this.getModel().getEntryEntity("recentryentity");
			// Offsets already on the payment entry are skipped, so repeated calls add no duplicate
			// rows.
			Set<Long> offsetIdSet = recEntryColl.stream().map(obj -> DynamicObjectUtils.getPkValue(obj, "receiptoffsetid")).collect(Collectors.toSet());
			boolean isDefined = "B".equals(this.getValue("accountusemodel"));
			// When accountusemodel is "B", offsets whose money account supports items are left
			// out.
			List<DynamicObject> offsetDynObjList = offsetDynObjColl.stream()
					.filter(obj -> {return !offsetIdSet.contains(obj.getLong("id")) && (!isDefined || (isDefined && !DynamicObjectUtils.getBoolean(obj, OcdbdReceiptoffset.F_moneyaccountid_issupportitem)));}).collect(Collectors.toList());
			if (!CommonUtils.isNull(offsetDynObjList)) {
				int[] addRowIndexs = this.getModel().batchCreateNewEntryRow("recentryentity", offsetDynObjList.size());
				int index = 0;
				// Change events are suppressed while new payment rows are filled, then turned back
				// on.
				this.triggerChangeEvent = false;
				for (DynamicObject offsetDynObj : offsetDynObjList) {
					int rowIndex = addRowIndexs[index];
					this.setValue("receiptoffsetid", offsetDynObj.getLong("id"), rowIndex);
					this.setValue("accounttypeid", offsetDynObj.getLong("moneyaccountid"), rowIndex);
					index++;
				}
				this.triggerChangeEvent = true;
			}
		}
	}

	/**
	 * 根据行属性设置使用金额
	 */
	private void setUseAmountByRecEntity() {
		// Amounts are recalculated only when payment rows exist, once per item row, using
		// orderlinetypeid as the trigger field.
		DynamicObjectCollection recEntryColl = this.getModel().getEntryEntity("recentryentity");
		if (!CommonUtils.isNull(recEntryColl)) {
			DynamicObjectCollection itemEntryColl = this.getModel().getEntryEntity("itementry");
			for (DynamicObject entryDynObj : itemEntryColl) {
				this.calculateRecBillAmount("orderlinetypeid", entryDynObj.getInt("seq") - 1);
			}
		}
	}
}
