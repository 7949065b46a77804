/*
 * Finishes the sale outbound bills produced by a conversion from sale orders, after the platform
 * has mapped the fields. For each target bill, entries are first split by reserve records fetched
 * from a remote service, or else filled from the bill's in/out scheme. Receive address strings are
 * then turned into customer address and linkman records, empty owners and keepers get defaults,
 * and currency, exchange rate and second-unit quantity are set. All bills then go through one
 * inventory service call, and its results are written back into the converted bills. Later steps
 * read the split rows and the owner and keeper types that earlier steps set, so the order of steps
 * matters.
 */
package kd.occ.ocbsoc.formplugin.botp.saleorder;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.ExtendedDataEntitySet;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.plugin.AbstractConvertPlugIn;
import kd.bos.entity.botp.plugin.args.AfterConvertEventArgs;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.occ.ocbase.business.helper.BotpHelper;
import kd.occ.ocbase.business.helper.UnitConvertHelper;
import kd.occ.ocbase.business.helper.changemodel.CurrencyHelper;
import kd.occ.ocbase.common.util.CommonUtils;
import kd.occ.ocbase.common.util.DynamicObjectUtils;

/**
 * 销售订单生成销售出库单转单插件
 */
public class SaleOrderPushSalOutConvertPlugin extends AbstractConvertPlugIn {

	/**
	 * Works only on target bills of the target main entity type and treats each bill in a fixed
	 * order: split, address, owner and keeper, amounts. The bulk service call comes after every
	 * bill is done.
	 */
	@Override
	public void afterConvert(AfterConvertEventArgs e) {
		super.afterConvert(e);

		String tgtMainType = getTgtMainType().toString();
		ExtendedDataEntitySet entitySet = e.getTargetExtDataEntitySet();

		ExtendedDataEntity[] extendedDataEntities = entitySet.FindByEntityKey(tgtMainType);

		List<DynamicObject> billList = new ArrayList<>(extendedDataEntities.length);

		// 当存在预留批号时，处理预留批号
		for(ExtendedDataEntity extendedDataEntity : extendedDataEntities) {
			List<DynamicObject> newEntryDynObjList = new ArrayList<>(20);
			DynamicObject bill = extendedDataEntity.getDataEntity();
			billList.add(bill);
			// 是否有预留批号记录
			// 如果有预留批号记录则按预留记录拆分明细
			DynamicObjectCollection entrys = bill.getDynamicObjectCollection("billentry");
			DynamicObject invSchemeDynObj = bill.getDynamicObject("invscheme");
			// The call fills empty entry fields from the scheme in place even when it returns an
			// empty list, so entries without reserve records are still set up.
			newEntryDynObjList.addAll(setReserveRecordEntryInfo(entrys, invSchemeDynObj));

			// A non-empty list already holds every original entry, each followed by its split
			// copies. The collection is swapped only then, and an empty list leaves the original
			// rows in place.
			if(!CommonUtils.isNull(newEntryDynObjList)) {
				entrys.clear();
				entrys.addAll(newEntryDynObjList);
			}
			//设置收货地址
			setBillEntryAddress(entrys);
			// 设置货主信息为和组织信息
			setDefaultOwnerAndKeeper(bill);

			// 设置汇率并计算辅助数量
			processAmount(bill);

		}

		// The returned list is read by index below, so it must match billList in size and order.
		List<DynamicObject> imBills = (List<DynamicObject>) DispatchServiceHelper.invokeBizService("scmc",
				"im", "InvBillBotpService", "imBillsAfterConvert", new Object[]{tgtMainType, billList});

		for (int i = 0; i < extendedDataEntities.length; i++) {
			ExtendedDataEntity entity = extendedDataEntities[i];
			DynamicObject bill = entity.getDataEntity();
			DataEntityPropertyCollection properties = bill.getDataEntityType().getProperties();

			// Copies every property of the returned bill into the original object and then swaps
			// in the returned object, so both references see the same values.
			for (IDataEntityProperty dp : properties) {
				bill.set(dp, imBills.get(i).get(dp));
			}
			entity.setDataEntity(imBills.get(i));
		}
	}

	/**
	 * 设置收货地址相关的
	 * @param entryColl
	 */
	private void setBillEntryAddress(DynamicObjectCollection entryColl) {

		for(DynamicObject entryDynObj : entryColl) {
			String addressStr = entryDynObj.getString("receiveaddress");

			if(!CommonUtils.isNull(addressStr)) {
				// split takes a regex, so the pipe must be escaped. Trailing empty parts are
				// dropped: "a|" gives one part, not two.
				String[] addressStrs = addressStr.split("\\|");

				if(!CommonUtils.isNull(addressStrs)) {
					// 如果地址信息的长度是4，那么最后一个是收货地址
					if(addressStrs.length == 4 && !CommonUtils.isNull(addressStrs[3])) {
						entryDynObj.set("receiveaddress", addressStrs[3]);
					}

					long customerId = entryDynObj.getLong("reccustomer_id");
					// 如果客户地址找不到则创建
					DynamicObject customerAddressObj = BotpHelper.createCustomerAddress(addressStrs, customerId);
					long customerAddressId = DynamicObjectUtils.getPkValue(customerAddressObj);

					// A linkman is made from the first two parts only when a non-empty second part
					// exists.
					if (addressStrs.length >= 2 && !CommonUtils.isNull(addressStrs[1])) {
						long linkmanId = BotpHelper.createCustomerLinkman(new String[]{addressStrs[0], addressStrs[1]},
								customerId, customerAddressId);
						entryDynObj.set("reclinkman_id",linkmanId);
					}
				}
			}
		}
	}

	/**
	 * 设置预留批号记录到明细行上
	 * @param entrys
	 * @param invSchemeDynObj 出入库方案
	 * @return 新的明细行集合，没有预留记录时为空集合
	 */
	private List<DynamicObject> setReserveRecordEntryInfo(DynamicObjectCollection entrys, DynamicObject invSchemeDynObj) {
		//新添加的明细行
		List<DynamicObject> newEntryDynObjList = new ArrayList<>(entrys.size());
		Map<Long, List<DynamicObject>> orderDynObjMap = getOrderDynObjMap(entrys);
		Map<Long, JSONArray> reserveRecordMap = getReserveRecordMap(orderDynObjMap);

		for(DynamicObject entry : entrys) {
			boolean initByScheme = true;
			// A null map means no reserve rows were found on the source orders. No entry is then
			// added, and the caller keeps the original collection.
			if(!CommonUtils.isNull(reserveRecordMap)) {
				// 拆分前的销售出库明细
				newEntryDynObjList.add(entry);
				// The key is looked up in a map grouped by reservedetailid, and only the first
				// reserve row's id is used to fetch the record list.
				long subEntryId = entry.getLong("mainbillentryid");
				List<DynamicObject> reserveEntryDynObjList = orderDynObjMap.get(subEntryId);
				if(!CommonUtils.isNull(reserveEntryDynObjList)) {
					long reserveEntryId = reserveEntryDynObjList.get(0).getLong("id");
					// 取出的已经是排序后的
					JSONArray jsonArray = reserveRecordMap.get(reserveEntryId);
					if(!jsonArray.isEmpty()) {
						// 如果查到预留批号记录
						initByScheme = false;
						// 取出第一条信息
						JSONObject firstJsonObj = jsonArray.getJSONObject(0);
						// Worked case: baseqty 10 with records of 4 and 3. The entry becomes 4,
						// leaving 6. A copy of 3 leaves 3, so one more copy of 3 is added below
						// and filled from the scheme. If the records total more than 10, the
						// remainder is negative and no extra row is added.
						BigDecimal baseqty = entry.getBigDecimal("baseqty");
						// Overwrites the entry's baseqty with the first record's quantity, which
						// is why the original value was read first.
						setOutEntryInfo(entry, firstJsonObj);
						//baseqty减去当前明细的基本数量
						baseqty = baseqty.subtract(entry.getBigDecimal("baseqty"));
						// 继续补充
						if(jsonArray.size() > 1) {
							int size = jsonArray.size();
							for (int i = 1; i < size; i++) {
								// Each copy is made without the id, so it is saved as a new row
								// placed just after the entry it came from.
								DynamicObject addEntryDynObj = new DynamicObject(entry.getDynamicObjectType());
								DynamicObjectUtils.copyPropertiesWithOutId(addEntryDynObj, entry);
								setOutEntryInfo(addEntryDynObj, jsonArray.getJSONObject(i));
								newEntryDynObjList.add(addEntryDynObj);
								//baseqty减去当前拆分明细的基本数量
								baseqty = baseqty.subtract(addEntryDynObj.getBigDecimal("baseqty"));
							}
						}
						if(BigDecimal.ZERO.compareTo(baseqty) < 0) {
							// 如果baseqty>0，则复制当前行并初始化
							DynamicObject addEntryDynObj = new DynamicObject(entry.getDynamicObjectType());
							DynamicObjectUtils.copyPropertiesWithOutId(addEntryDynObj, entry);
							// The JSON holds only baseqty, so setOutEntryInfo clears the other
							// copied out fields to null. initEntryByScheme then fills them from
							// the scheme.
							JSONObject jsonObj = new JSONObject();
							jsonObj.put("baseqty", baseqty);
							setOutEntryInfo(addEntryDynObj, jsonObj);
							// 用默认出入库方案初始化新拆分出来的明细行
							initEntryByScheme(addEntryDynObj, invSchemeDynObj);
							newEntryDynObjList.add(addEntryDynObj);
						}
					}
				}
			}
			// 初始化当前明细
			if (initByScheme) {
				initEntryByScheme(entry, invSchemeDynObj);
			}
		}
		return newEntryDynObjList;
	}

	/**
	 * 根据明细行中的源单id加载销售订单的预留明细，并按预留明细id分组
	 * @param outEntryColl 销售出库单明细
	 * @return 销售订单上的预留明细记录
	 */
	private Map<Long, List<DynamicObject>> getOrderDynObjMap(DynamicObjectCollection outEntryColl) {
		Set<Long> mainBillIdSet = new HashSet<>(outEntryColl.size());

		for(DynamicObject saleOutDetail : outEntryColl) {
			// Only entries whose source entity matches "ocbsoc_saleorder" (ignoring case) and
			// whose source id is above zero are used.
			if ("ocbsoc_saleorder".equalsIgnoreCase(saleOutDetail.getString("srcbillentity"))) {
				long srcBillId = saleOutDetail.getLong("srcbillid");
				if(srcBillId > 0) {
					mainBillIdSet.add(srcBillId);
				}
			}
		}

		List<DynamicObject> reserveEntryList = new ArrayList<>(outEntryColl.size());
		if(!mainBillIdSet.isEmpty()) {
			MainEntityType entityType = MetadataServiceHelper.getDataEntityType("ocbsoc_saleorder");
			// Loads whole orders, only to read their reserve entries.
			DynamicObject[] orderDynObjs = BusinessDataServiceHelper.load(mainBillIdSet.toArray(), entityType);

			if(orderDynObjs != null && orderDynObjs.length > 0) {
				for(DynamicObject orderDynObj : orderDynObjs) {
					DynamicObjectCollection reserveEntryColl = orderDynObj.getDynamicObjectCollection("reserveitementry");
					if(!reserveEntryColl.isEmpty()) {
						reserveEntryList.addAll(reserveEntryColl);
					}
				}
			}
		}

		// Groups every reserve row by reservedetailid. With no matching source orders or no
		// reserve rows, the result is an empty map.
		return reserveEntryList.stream().collect(
				Collectors.groupingBy(obj -> obj.getLong("reservedetailid")));
	}

	/**
	 * 获取订单上的预留记录信息，为了给销售出库单明细赋值
	 * @param orderDynObjMap 预留明细id与销售订单明细预留明细的Map
	 * @return 预留明细id与预留记录信息的map，该map对于每一个预留记录已经按照方案排好序
	 */
	private Map<Long, JSONArray> getReserveRecordMap(Map<Long, List<DynamicObject>> orderDynObjMap){
		// Returns null rather than an empty map. The caller checks for this before it splits
		// anything.
		if(orderDynObjMap == null || orderDynObjMap.size() == 0){
			return null;
		}
		Set<Long> billEntryIdSet = new HashSet<>(20);
		for (Map.Entry<Long, List<DynamicObject>> mapEntry : orderDynObjMap.entrySet()) {
			for (DynamicObject reserveDynObj : mapEntry.getValue()) {
				// These row ids are the same keys later read from the returned map.
				billEntryIdSet.add(reserveDynObj.getLong("id"));
			}
		}

		Map<Long, JSONArray> reserveRecordMap = null;
		if(!billEntryIdSet.isEmpty()) {
			// If no ids were collected, no service call is made and the method returns null.
			reserveRecordMap = (Map<Long, JSONArray>) DispatchServiceHelper.invokeBizService("occ", "ocdbd",
					"ReserveRecordQueryService", "reserveRecordQuery", new Object[]{billEntryIdSet});
		}
		return reserveRecordMap;
	}

	/**
	 * 根据预留批号的jsonObj为销售出库明细行赋值
	 * @param entry 销售出库单明细行
	 * @param jsonObj 可用预留批号记录
	 */
	private void setOutEntryInfo(DynamicObject entry, JSONObject jsonObj) {
		// Every field is set from the record, so a missing key writes null. Key names differ in
		// places, such as lotnum going into lotnumber.
		entry.set("outinvtype", jsonObj.get("invtype"));
		entry.set("outinvstatus", jsonObj.get("invstatus"));
		entry.set("outownertype", jsonObj.get("ownertype"));
		entry.set("outowner", jsonObj.get("owner"));
		entry.set("outkeepertype", jsonObj.get("keepertype"));
		entry.set("outkeeper", jsonObj.get("keeper"));
		// 仓库
		entry.set("warehouse", jsonObj.get("warehouse"));
		// 库位
		entry.set("location", jsonObj.get("location"));
		// 批号
		entry.set("lotnumber", jsonObj.get("lotnum"));
		// 项目
		entry.set("project", jsonObj.get("project"));
		// 生产日期
		entry.set("producedate", jsonObj.get("producedate"));
		// 有效期至
		entry.set("expirydate", jsonObj.get("expirydate"));
		// 基本数量
		entry.set("baseqty", jsonObj.get("baseqty"));
	}

	/**
	 * 设置汇率并根据基本数量计算辅助单位数量
	 * @param bill
	 */
	private void processAmount(DynamicObject bill) {
		// 设置汇率
		setExChangeRate(bill);
		DynamicObjectCollection entrys = bill.getDynamicObjectCollection("billentry");

		for(DynamicObject entryDynObj : entrys) {

			BigDecimal baseQty = entryDynObj.getBigDecimal("baseqty");
			DynamicObject materialDynObj = entryDynObj.getDynamicObject("material");
			long auxUnitId = DynamicObjectUtils.getPkValue(entryDynObj, "unit2nd");
			// The second-unit quantity is computed only when a material is present and the second
			// unit has a key above zero. Otherwise the copied value stays.
			if (null!=materialDynObj && 0<auxUnitId){
				long baseUnitId = DynamicObjectUtils.getPkValue(entryDynObj, "baseunit");
				long masterid = DynamicObjectUtils.getPkValue(materialDynObj, "masterid");
				// Converts the base quantity from the base unit into the second unit for the
				// material's masterid.
				entryDynObj.set("qtyunit2nd", UnitConvertHelper.calculateDestQty(baseQty, masterid, baseUnitId, auxUnitId));
			}
		}
	}
	/**
	 * @param entry             销售出库单据明细
	 * @param invScheme         出入库方案
	 * @description 根据出入库方案设置初始化销售出库单据明细的出入库信息
	 */
	private void initEntryByScheme(DynamicObject entry, DynamicObject invScheme) {

		// With no scheme the entry is left unchanged.
		if (invScheme == null) {
			return;
		}

		boolean isInUpdate = invScheme.getBoolean("isinupdate");
		boolean isOutUpdate = invScheme.getBoolean("isoutupdate");

		String ownerType = null;
		String keeperType = null;
		DynamicObject invStatus = null;
		DynamicObject invType = null;
		// When the in-side flag is off, the in values stay null, and setting null into an empty
		// field changes nothing.
		if (isInUpdate) {
			ownerType = invScheme.getString("ownertype");
			keeperType = invScheme.getString("keepertype");
			// 获取默认库存状态
			DynamicObjectCollection inStatusEntryColl = invScheme.getDynamicObjectCollection("invstatusentry");

			DynamicObject inStatusDyObj = null;

			// The first row's status is kept unless that row is not flagged default, in which case
			// the first later flagged row wins. Example: rows A (not default), B (default), C
			// (default) give B. If no row is flagged, A is used.
			if(!CommonUtils.isNull(inStatusEntryColl)) {
				inStatusDyObj = inStatusEntryColl.get(0).getDynamicObject("invstatus");
				if (!inStatusEntryColl.get(0).getBoolean("invstatusisdefault")) {
					for (int i = 1; i < inStatusEntryColl.size(); i++) {
						if (inStatusEntryColl.get(i).getBoolean("invstatusisdefault")) {
							inStatusDyObj = inStatusEntryColl.get(i).getDynamicObject("invstatus");
							break;
						}
					}
				}
			}

			invStatus = inStatusDyObj;
			// 获取默认库存类型
			invType = getDefaultInInvType(invScheme);
		}

		String outOwnerType = null;
		String outKeeperType = null;
		DynamicObject outInvStatus = null;
		DynamicObject outInvType = null;
		if (isOutUpdate) {
			outOwnerType = invScheme.getString("outownertype");
			outKeeperType = invScheme.getString("outkeepertype");

			// 获取默认库存状态
			DynamicObjectCollection outinvstatusentrys = invScheme.getDynamicObjectCollection("outinvstatusentry");
			DynamicObject outinvstatusDyObj = null;
			if (!CommonUtils.isNull(outinvstatusentrys)) {
				outinvstatusDyObj = outinvstatusentrys.get(0).getDynamicObject("outinvstatus");
				if (!outinvstatusentrys.get(0).getBoolean("outinvstatusisdefault")) {
					for (int i = 1; i < outinvstatusentrys.size(); i++) {
						if (outinvstatusentrys.get(i).getBoolean("outinvstatusisdefault")) {
							outinvstatusDyObj = outinvstatusentrys.get(i).getDynamicObject("outinvstatus");
							break;
						}
					}
				}
			}

			outInvStatus = outinvstatusDyObj;
			// 获取默认库存类型
			outInvType = getDefaultOutInvType(invScheme);
		}

		// 设置入库货主类型 如果没有值
		if (CommonUtils.isNull(entry.get("ownertype"))) {
			entry.set("ownertype", ownerType);
		}
		// 设置入库保管者类型 如果没有值
		if (CommonUtils.isNull(entry.get("keepertype"))) {
			entry.set("keepertype", keeperType);
		}
		// 设置出库货主类型 如果没有值
		if (CommonUtils.isNull(entry.get("outownertype"))) {
			entry.set("outownertype", outOwnerType);
		}
		// 设置出库保管者类型 如果没有值
		if (CommonUtils.isNull(entry.get("outkeepertype"))) {
			entry.set("outkeepertype", outKeeperType);
		}

		if (CommonUtils.isNull(entry.get("invstatus"))) {
			entry.set("invstatus", invStatus);
		}

		if (CommonUtils.isNull(entry.get("invtype"))) {
			entry.set("invtype", invType);
		}

		// The out status and out type count as empty when the referenced object's key is 0, not
		// only when the field is null.
		if (DynamicObjectUtils.getPkValue(entry.getDynamicObject("outinvstatus")) == 0L) {
			entry.set("outinvstatus", outInvStatus);
		}

		if (DynamicObjectUtils.getPkValue(entry.getDynamicObject("outinvtype")) == 0L) {
			entry.set("outinvtype", outInvType);
		}

	}

	/**
	 * @param invScheme 出入库方案
	 * @return 获取方案分录标记了默认的入库类型，如果都没有则取第一行
	 */
	private DynamicObject getDefaultInInvType(DynamicObject invScheme) {
		return getDefaultInvType(invScheme, "invtypeentry", "invtypeisdefault", "invtype");
	}

	/**
	 * Returns the value of the first row flagged default. If there is no such row, or the flagged
	 * row's value is null, it returns the first row's value. An empty or null collection gives
	 * null.
	 */
	private DynamicObject getDefaultInvType(DynamicObject invScheme, String invTypeEntry, String invTypeIsDefault, String invType) {
		DynamicObjectCollection invtypeEntrys = invScheme.getDynamicObjectCollection(invTypeEntry);
		DynamicObject defaultInvType = null;
		if (!CommonUtils.isNull(invtypeEntrys)) {
			for (DynamicObject invtypeEntry : invtypeEntrys) {
				if (invtypeEntry.getBoolean(invTypeIsDefault)) {
					defaultInvType = invtypeEntry.getDynamicObject(invType);
					break;
				}
			}

			if (defaultInvType == null) {
				defaultInvType = invtypeEntrys.get(0).getDynamicObject(invType);
			}
			return defaultInvType;
		}

		return defaultInvType;
	}

	/**
	 * @param invScheme 出入库方案
	 * @return 获取方案分录标记了默认的出库类型，如果都没有则取第一行
	 */
	private DynamicObject getDefaultOutInvType(DynamicObject invScheme) {
		return getDefaultInvType(invScheme, "outinvtypeentry", "outinvtypeisdefault", "outinvtype");
	}

	/**
	 * @param bill 根据货主类型和保管者类型设置明细上为空的默认货主和保管者：
	 *             组织类型的出库货主取明细的结算组织，组织类型的保管者取单据上的组织，客户类型取单据上的客户
	 */
	private void setDefaultOwnerAndKeeper(DynamicObject bill) {
		DynamicObjectCollection entrys = bill.getDynamicObjectCollection("billentry");
		for (DynamicObject entry : entrys) {

			// Each of the four fields is filled only when it is empty. An empty type gives null.
			if (CommonUtils.isNull(entry.get("outkeeper"))) {
				String outKeeperType = (String) entry.get("outkeepertype");
				Object defaultOutKeeperId = null;
				if (!StringUtils.isEmpty(outKeeperType)) {
					defaultOutKeeperId = getDefaultOutKeeper(bill, outKeeperType);
				}
				entry.set("outkeeper", defaultOutKeeperId);
			}

			if (CommonUtils.isNull(entry.get("outowner"))) {
				String outOwnerType = (String) entry.get("outownertype");
				Object defaultOutOwnerId = null;
				if (!StringUtils.isEmpty(outOwnerType)) {
					Object settleOrg = entry.getDynamicObject("entrysettleorg");
					defaultOutOwnerId = getDefaultOutOwner(bill, outOwnerType, settleOrg);
				}
				entry.set("outowner", defaultOutOwnerId);
			}

			if (CommonUtils.isNull(entry.get("keeper"))) {
				String keeperType = entry.getString("keepertype");
				Object defaultKeeperId = null;
				if (!StringUtils.isEmpty(keeperType)) {
					defaultKeeperId = getDefaultKeeper(bill, keeperType);
				}
				entry.set("keeper", defaultKeeperId);
			}

			// Filled after outowner, because an org-type owner reuses the out owner that may have
			// just been set.
			if (CommonUtils.isNull(entry.get("owner"))) {
				String ownerType = (String) entry.get("ownertype");
				Object defaultOwnerId = null;
				if (!StringUtils.isEmpty(ownerType)) {
					defaultOwnerId = getDefaultOwner(bill, ownerType, entry.get("outowner"));
				}
				entry.set("owner", defaultOwnerId);
			}
		}
	}

	private Object getDefaultOutKeeper(DynamicObject bill, String type) {
		Object keeper = null;
		if (StringUtils.isEmpty(type)) {
			return keeper;
		}

		// A supplier type or an unknown type gives null. An org type takes the bill's org, and a
		// customer type takes the bill's customer.
		switch (type) {
		case "bos_org":
			keeper = bill.get("org");
			break;
		case "bd_supplier":
			break;
		case "bd_customer":
			keeper = bill.get("customer");
			break;
		default:
			break;
		}
		return keeper;
	}

	private Object getDefaultOutOwner(DynamicObject bill, String type, Object settleOrg) {
		Object owner = null;
		String outOwnerType = type;
		if (StringUtils.isEmpty(outOwnerType)) {
			return owner;
		}

		// An org type takes the entry's settle org passed in. A customer type takes the bill's
		// customer. Any other type gives null.
		switch (outOwnerType) {
		case "bos_org":
			if (settleOrg != null) {
				owner = settleOrg;
			}
			break;
		case "bd_customer":
			Object customer = bill.get("customer");
			if (customer != null) {
				owner = customer;
			}
			break;
		case "bd_supplier":
			break;
		default:
			break;
		}
		return owner;
	}

	private Object getDefaultKeeper(DynamicObject bill, String type) {
		Object keeper = null;
		if (StringUtils.isEmpty(type)) {
			return keeper;
		}
		switch (type) {
		case "bos_org":
			keeper = bill.get("org");
			break;
		case "bd_supplier":
			break;
		case "bd_customer":
			keeper = bill.get("customer");
			break;
		default:
			break;
		}
		return keeper;
	}

	private Object getDefaultOwner(DynamicObject bill, String type, Object outowner) {
		Object ownerId = null;
		if (StringUtils.isEmpty(type)) {
			return ownerId;
		}

		// An org type reuses the entry's out owner, so the in and out owners match. A customer
		// type takes the bill's customer.
		switch (type) {
		case "bos_org":
			ownerId = outowner;
			break;
		case "bd_supplier":
			break;
		case "bd_customer":
			ownerId = bill.get("customer");
			break;
		default:
			break;
		}
		return ownerId;
	}

	/** 
	* @param bill  设置单据的币别，汇率表，汇率值
	**/
	private void  setExChangeRate(DynamicObject bill) {

		long saleOrgId = DynamicObjectUtils.getPkValue(bill, "org");
		// Currency and rate table are filled from the org only when the org key is above zero and
		// the field is empty.
		if (saleOrgId>0) {
			// 设置币别
			DynamicObject currency = bill.getDynamicObject("currency");
			if (currency == null) {
				currency = CurrencyHelper.getCurrency(saleOrgId);
				bill.set("currency", currency);
			}

			// 设置汇率表
			DynamicObject exRateTable = bill.getDynamicObject("exratetable");
			if (exRateTable == null) {
				exRateTable = CurrencyHelper.getExRateTable(saleOrgId);
				bill.set("exratetable", exRateTable);
			}
		}

		BigDecimal exChangeRate = bill.getBigDecimal("exchangerate");
		// A rate is looked up only when it is missing or zero and all four inputs are present.
		// Otherwise it stays as it was, possibly zero or null.
		if (exChangeRate == null || exChangeRate.compareTo(BigDecimal.ZERO) == 0) {
			Date bizTime = bill.getDate("exratedate");
			long curId = DynamicObjectUtils.getPkValue(bill, "currency");
			long settleCurId = DynamicObjectUtils.getPkValue(bill, "settlecurrency");
			long exRateTableId = DynamicObjectUtils.getPkValue(bill, "exratetable");
			if (curId > 0 && settleCurId>0 && exRateTableId>0 && bizTime!=null) {
				// The settle currency is passed before the bill currency.
				exChangeRate = CurrencyHelper.getExChangeRate(settleCurId, curId, exRateTableId, bizTime);
				bill.set("exchangerate", exChangeRate);
			}
		}
	}

}
