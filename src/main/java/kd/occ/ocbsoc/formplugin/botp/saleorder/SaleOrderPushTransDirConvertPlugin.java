/*
 * Reworks the transfer bills produced when sale order lines are pushed across, then fills in their
 * defaults. For each target bill, each "billentry" row that traces back to a sale order with
 * reserve records is split: one row per reserve record, plus a remainder row for any unreserved
 * quantity. Reserve data is gathered by loading the source orders, grouping their
 * "reserveitementry" rows, and querying the reserve record service with those rows' ids. The rows
 * are split first, so that the inventory scheme defaults, owner and keeper defaults and the
 * "transtype" flag then apply to every row, split ones included.
 */
package kd.occ.ocbsoc.formplugin.botp.saleorder;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.ExtendedDataEntitySet;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.plugin.AbstractConvertPlugIn;
import kd.bos.entity.botp.plugin.args.AfterConvertEventArgs;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.occ.ocbase.common.util.CommonUtils;
import kd.occ.ocbase.common.util.DynamicObjectUtils;

public class SaleOrderPushTransDirConvertPlugin extends AbstractConvertPlugIn {
      
    
    @Override
    public void afterConvert(AfterConvertEventArgs e) {
        super.afterConvert(e);
        // Only target entities of the main target type are handled; other extended entities in the
        // set are left alone.
        String tgtMainType = this.getTgtMainType().toString();
        ExtendedDataEntitySet entitySet = e.getTargetExtDataEntitySet();
        ExtendedDataEntity[] extendedDataEntities = entitySet.FindByEntityKey(tgtMainType);
        for (ExtendedDataEntity extendedDataEntity : extendedDataEntities) {

            List<DynamicObject> newEntryDynObjList = new ArrayList<>(20);
            DynamicObject bill = extendedDataEntity.getDataEntity();
            //填充预留单值
            DynamicObjectCollection entrys = bill.getDynamicObjectCollection("billentry");
            // An empty result means no reserve records were found; the original rows then stay as
            // they are.
            newEntryDynObjList.addAll(setReserveRecordEntryInfo(entrys));
            if(!CommonUtils.isNull(newEntryDynObjList)){
                // The rebuilt list already holds every original row, each followed by its split
                // rows, so the collection is replaced rather than appended to.
                entrys.clear();
                entrys.addAll(newEntryDynObjList);
            }
            // Scheme defaults only fill blank fields, so values copied from reserve records take
            // priority over them.
            DynamicObject invSchemeDynObj = bill.getDynamicObject("invscheme");
            for(DynamicObject entry : entrys){
                //初始化 - 库存方案
                initEntryByScheme(entry,invSchemeDynObj);
            }
            //**根据主信息设置默认值
            setDefaultOwnerAndKeeper(bill);
            // "A" when the shipping org and the receiving org are the same, otherwise "B".
            if(DynamicObjectUtils.getPkId(bill, "outorg") == DynamicObjectUtils.getPkId(bill, "org")){
                bill.set("transtype", "A");
            }else{
                bill.set("transtype", "B");
            }

        }
    }

    /**
     * 根据预留单数据重新填充调拨单据体分录
     * @param entryColl
     * @return
     */
    private List<DynamicObject> setReserveRecordEntryInfo(DynamicObjectCollection entryColl){

        // The map is keyed by each reserve row's "reservedetailid" and is looked up with the
        // transfer row's "srcbillentryid", so the two must name the same sale order line.
        Map<Long,List<DynamicObject>>  orderDynObjMap = getOrderDynObjMap(entryColl);
        Map<Long,JSONArray> reserveRecordMap = getReserveRecordMap(orderDynObjMap);
        // No reserve records at all, so the caller keeps its rows unchanged.
        if(CommonUtils.isNull(reserveRecordMap)){
            return new ArrayList<>(0);
        }
        List<DynamicObject> newEntryDynObjList = new ArrayList<>(entryColl.size());
        for(DynamicObject entry:entryColl){
            newEntryDynObjList.add(entry);
            // Rows whose source line has no reserve rows are kept once, as they are.
            long subEntryId = entry.getLong("srcbillentryid");
            List<DynamicObject> reserveEntryDynObjList = orderDynObjMap.get(subEntryId);
            if(CommonUtils.isNull(reserveEntryDynObjList)){
                continue;
            }
            // Only the first reserve row grouped under a source line is used to look up its
            // records.
            long reserveEntryId = reserveEntryDynObjList.get(0).getLong("id");
            JSONArray jsonArray = reserveRecordMap.get(reserveEntryId);
            newEntryDynObjList.addAll(createEntryByReserve(jsonArray,entry));
        }
        return newEntryDynObjList;
    }

    /**
     * Mutates the given entry with the first record and returns only the added rows; the caller
     * has already kept the original entry. Example: baseqty 10 with records of 4 and 3 gives the
     * entry 4, one copy with 3, and a remainder copy with 3.
     */
    private List<DynamicObject> createEntryByReserve(JSONArray jsonArray,DynamicObject entry){
        if(CommonUtils.isNull(jsonArray)){
            return new ArrayList<>(0);
        }
        List<DynamicObject> newEntryDynObjList = new ArrayList<>(jsonArray.size());
        JSONObject firstJsonObj = jsonArray.getJSONObject(0);
        BigDecimal baseqty = entry.getBigDecimal("baseqty");
        // Overwrites the entry's outbound fields and its baseqty, so the original quantity must be
        // read before this call.
        setOutEntryInfo(entry,firstJsonObj);
        // baseqty now holds the quantity not covered by the first record, 10 - 4 = 6 in the
        // example.
        baseqty = baseqty.subtract(entry.getBigDecimal("baseqty"));

        if(jsonArray.size()>1){
            int size = jsonArray.size();
            for(int i=1;i<size;i++){
                // Each extra record gets a fresh copy of the row without its id, so the row is
                // saved as a new line.
                DynamicObject addEntryDynObj = new DynamicObject(entry.getDynamicObjectType());
                DynamicObjectUtils.copyPropertiesWithOutId(addEntryDynObj,entry);
                setOutEntryInfo(addEntryDynObj,jsonArray.getJSONObject(i));
                newEntryDynObjList.add(addEntryDynObj);
                baseqty = baseqty.subtract(addEntryDynObj.getBigDecimal("baseqty"));
            }
        }
        // Only a positive remainder adds a row; if the records cover or exceed the original
        // quantity, no remainder row is made.
        if(BigDecimal.ZERO.compareTo(baseqty)<0){
            DynamicObject addEntryDynObj = new DynamicObject(entry.getDynamicObjectType());
            DynamicObjectUtils.copyPropertiesWithOutId(addEntryDynObj,entry);
            // The JSON holds only baseqty, so setOutEntryInfo clears the other outbound fields on
            // the remainder row and leaves them for the later defaulting steps.
            JSONObject jsonObj = new JSONObject();
            jsonObj.put("baseqty",baseqty);
            setOutEntryInfo(addEntryDynObj,jsonObj);
            newEntryDynObjList.add(addEntryDynObj);
        }
        return newEntryDynObjList;

    }
    /**获取订单预留单数据
     * @Param [outEntryColl]
     * @return java.util.Map<java.lang.Long, java.util.List<kd.bos.dataentity.entity.DynamicObject>>
     */
    private Map<Long,List<DynamicObject>> getOrderDynObjMap(DynamicObjectCollection outEntryColl){
        
        // Only rows sourced from sale orders with a positive source id count; the set removes
        // duplicates, so each order is loaded once.
        Set<Long> srcBillIdSet = outEntryColl.stream().filter(obj->"ocbsoc_saleorder".equalsIgnoreCase(obj.getString("srcbillentity"))&& obj.getLong("srcbillid")>0L).map(obj->obj.getLong("srcbillid")).collect(Collectors.toSet());
        List<DynamicObject> reserveEntryList = new ArrayList<>(outEntryColl.size());
        if(!CommonUtils.isNull(srcBillIdSet)){
            MainEntityType  entityType = MetadataServiceHelper.getDataEntityType("ocbsoc_saleorder");
            DynamicObject[] orderDynObjs = BusinessDataServiceHelper.load(srcBillIdSet.toArray(),entityType);
            if(orderDynObjs != null && orderDynObjs.length>0){
                for(DynamicObject orderDynObj:orderDynObjs){
                    DynamicObjectCollection reserveEntryColl = orderDynObj.getDynamicObjectCollection("reserveitementry");
                    if(CommonUtils.isNull(reserveEntryColl)){
                        continue;
                    }
                    reserveEntryList.addAll(reserveEntryColl);
                }
            }
        }
        // Returns an empty map when no orders or reserve rows were found.
        return   reserveEntryList.stream().collect(Collectors.groupingBy(obj -> obj.getLong("reservedetailid")));
    }

    /**
     * @Description 获取订单分录预留数据
     * @Param [orderDynObjMap]
     * @return java.util.Map<java.lang.Long, com.alibaba.fastjson.JSONArray>
     */
    private Map<Long,JSONArray> getReserveRecordMap(Map<Long,List<DynamicObject>>  orderDynObjMap){
        if(orderDynObjMap == null || orderDynObjMap.size() == 0){
            return  new HashMap<>(0);
        }      
        // Gathers the "id" of every reserve row across all groups as the query key.
        Set<Long> billEntryIdSet = new HashSet<>(20);
        for(Map.Entry<Long,List<DynamicObject>> mapEntry:orderDynObjMap.entrySet()){
            for(DynamicObject reserveDynObj:mapEntry.getValue()){
                billEntryIdSet.add(reserveDynObj.getLong("id"));
            }
        }
        if(!CommonUtils.isNull(billEntryIdSet.size())){
            // Remote business service call whose result is cast to a map from reserve row id to a
            // JSON array of reserve records; these ids are the ones used in
            // setReserveRecordEntryInfo.
            Map<Long, JSONArray> reserveRecordMap = (Map) DispatchServiceHelper.invokeBizService("occ","ocdbd","ReserveRecordQueryService","reserveRecordQuery",new Object[]{billEntryIdSet});
            return  reserveRecordMap;
        }
        return new HashMap<>(0);
    }

    /**
     * @Description 设置出库信息
     * @Param [entry, jsonObj]
     * @return void
     */
    private void  setOutEntryInfo(DynamicObject entry,JSONObject jsonObj){
        // Any key missing from the JSON sets the entry field to null, because JSONObject is a map
        // and get returns null for an absent key.
        entry.set("outinvtype",jsonObj.get("invtype"));
        entry.set("outinvstatus",jsonObj.get("invstatus"));
        entry.set("outownertype",jsonObj.get("ownertype"));
        entry.set("outowner",jsonObj.get("owner"));
        entry.set("outkeepertype",jsonObj.get("keepertype"));
        entry.set("outkeeper",jsonObj.get("keeper"));
        entry.set("outwarehouse",jsonObj.get("warehouse"));
        entry.set("outlocation",jsonObj.get("location"));
        // The JSON key "lotnum" maps to the entry field "lotnumber"; the other fields are copied
        // under their prefixed or matching names.
        entry.set("lotnumber",jsonObj.get("lotnum"));
        entry.set("project",jsonObj.get("project"));
        entry.set("producedate",jsonObj.get("producedate"));
        entry.set("expirydate",jsonObj.get("expirydate"));
        entry.set("baseqty",jsonObj.get("baseqty"));
    }

    /**
     * A null scheme leaves the entry unchanged.
     */
    private void initEntryByScheme(DynamicObject entry,DynamicObject invScheme){
        if(invScheme == null){
            return;
        }
        boolean isInUpdate = invScheme.getBoolean("isinupdate");
        boolean isOutUpdate = invScheme.getBoolean("isoutupdate");

        //进
        String ownerType = null;
        String keeperType = null;
        DynamicObject invStatus = null;
        DynamicObject invType = null;
        // When the scheme does not update inbound stock, these stay null and the blank inbound
        // fields below are set to null.
        if(isInUpdate) {
            ownerType = invScheme.getString("ownertype");
            keeperType = invScheme.getString("keepertype");
            invStatus = getDefaultInInvStatus(invScheme);
            invType = getDefaultInInvType(invScheme);
        }
        //出
        String outOwnerType = null;
        String outKeeperType = null;
        DynamicObject outInvStatus = null;
        DynamicObject outInvType = null;
        if(isOutUpdate) {
            outOwnerType = invScheme.getString("outownertype");
            outKeeperType = invScheme.getString("outkeepertype");
            outInvStatus = getDefaultOutInvStatus(invScheme);
            outInvType = getDefaultOutInvType(invScheme);
        }
        //进
        if(CommonUtils.isNull(entry.get("ownertype"))){
            entry.set("ownertype",ownerType);
        }
        if(CommonUtils.isNull(entry.get("keepertype"))){
            entry.set("keepertype",keeperType);
        }
        //出
        if(CommonUtils.isNull(entry.get("outownertype"))){
            entry.set("outownertype",outOwnerType);
        }
        if(CommonUtils.isNull(entry.get("outkeepertype"))){
            entry.set("outkeepertype",outKeeperType);
        }
        if(CommonUtils.isNull(entry.get("invstatus"))){
            entry.set("invstatus",invStatus);
        }
        if(CommonUtils.isNull(entry.get("invtype"))){
            entry.set("invtype",invType);
        }
        // Outbound status and type count as blank when the referenced object's primary key is 0,
        // not by a null check like the fields above.
        if(DynamicObjectUtils.getPkValue(entry.getDynamicObject("outinvstatus")) == 0){
            entry.set("outinvstatus",outInvStatus);
        }

        if(DynamicObjectUtils.getPkValue(entry.getDynamicObject("outinvtype")) == 0){
            entry.set("outinvtype", outInvType);
        }
    }
    /**
     *  默认入库库存类型
     * @param invScheme
     * @return
     */
    private DynamicObject getDefaultInInvType(DynamicObject invScheme) {
        return getDefaultInvType(invScheme, "invtypeentry", "invtypeisdefault", "invtype");
    }

    /**
     * Returns the type on the first row flagged as default, falling back to the first row's type;
     * returns null when the collection is empty.
     */
    private DynamicObject getDefaultInvType(DynamicObject invScheme, String invTypeEntry, String invTypeIsDefault, String invTypeName) {
        DynamicObjectCollection invtypeEntrys = invScheme.getDynamicObjectCollection(invTypeEntry);
        DynamicObject defaultInvType = null;
        if(!CommonUtils.isNull(invtypeEntrys)){
            for (DynamicObject invtypeEntry : invtypeEntrys) {
                if(invtypeEntry.getBoolean(invTypeIsDefault)){
                    defaultInvType = invtypeEntry.getDynamicObject(invTypeName);
                    break;
                }
            }
            if(defaultInvType == null) {
                defaultInvType = invtypeEntrys.get(0).getDynamicObject(invTypeName);
            }
        }else {
            return defaultInvType;
        }

        return defaultInvType;
    }

    /**
     *  获取默认出库库存类型
     * @param invScheme
     * @return
     */
    private DynamicObject getDefaultOutInvType(DynamicObject invScheme) {
        return getDefaultInvType(invScheme, "outinvtypeentry", "outinvtypeisdefault", "outinvtype");
    }

    /**
     * Picks the first row flagged as default, or the first row if none is flagged. Example: rows A
     * (not default) and B (default) give B; if no row is flagged, A is returned. Returns null for
     * an empty collection.
     */
    private DynamicObject getDefaultOutInvStatus(DynamicObject invScheme) {
        DynamicObjectCollection outInvStatusEntrys = invScheme.getDynamicObjectCollection("outinvstatusentry");
        DynamicObject invStatusDyObj = null;
        if(!CommonUtils.isNull(outInvStatusEntrys)){
            invStatusDyObj = outInvStatusEntrys.get(0).getDynamicObject("outinvstatus");

            if(!outInvStatusEntrys.get(0).getBoolean("outinvstatusisdefault")){
                int size = outInvStatusEntrys.size();
                for(int i=1;i<size; i++){
                    if(outInvStatusEntrys.get(i).getBoolean("outinvstatusisdefault")){
                        invStatusDyObj = outInvStatusEntrys.get(i).getDynamicObject("outinvstatus");
                        return invStatusDyObj;
                    }
                }
            }
        }else {
            return invStatusDyObj;
        }

        return invStatusDyObj;
    }


    /**
     * The same selection rule as getDefaultOutInvStatus, applied to the inbound status rows.
     */
    private DynamicObject getDefaultInInvStatus(DynamicObject invScheme) {
        DynamicObjectCollection inInvStatusEntrys = invScheme.getDynamicObjectCollection("invstatusentry");
        DynamicObject invStatusDyObj = null;
        if(!CommonUtils.isNull(inInvStatusEntrys)){
            invStatusDyObj = inInvStatusEntrys.get(0).getDynamicObject("invstatus");

            if(!inInvStatusEntrys.get(0).getBoolean("invstatusisdefault")){
                int size = inInvStatusEntrys.size();
                for(int i=1;i<size; i++){
                    if(inInvStatusEntrys.get(i).getBoolean("invstatusisdefault")){
                        invStatusDyObj = inInvStatusEntrys.get(i).getDynamicObject("invstatus");
                        return invStatusDyObj;
                    }
                }
            }
        }else {
            return invStatusDyObj;
        }

        return invStatusDyObj;
    }
    /**
     *  根据主信息设置默认值
     * @param bill
     */
    private void setDefaultOwnerAndKeeper(DynamicObject bill) {
        DynamicObjectCollection entrys = bill.getDynamicObjectCollection("billentry");
        // Fills only blank owners and keepers, choosing each by the type already set on the row.
        for(DynamicObject entry : entrys){
            if(CommonUtils.isNull(entry.get("outkeeper"))){
                entry.set("outkeeper",getDefaultOutKeeper(bill, entry.getString("outkeepertype")));
            }
            if(CommonUtils.isNull(entry.get("outowner"))){
                // The outbound owner is based on the shipping org "outorg", while the inbound
                // owner below uses "org".
                entry.set("outowner",getDefaultOutOwner(entry.getString("outownertype"), bill.getDynamicObject("outorg")));
            }
            if(CommonUtils.isNull(entry.get("keeper"))){
                entry.set("keeper",getDefaultKeeper(bill, entry.getString("keepertype")));
            }
            if(CommonUtils.isNull(entry.get("owner"))){
                entry.set("owner",getDefaultOwner(bill,entry.getString("ownertype"),bill.getDynamicObject("org")));
            }
        }
    }
    /**
     *  获取默认出库保管者
     * @param bill
     * @param type
     * @return
     */
    private Object getDefaultOutKeeper(DynamicObject bill, String type) {
        Object keeper = null;
        // With no keeper type, the keeper stays null.
        if(StringUtils.isEmpty(type)){
            return keeper;
        }
        // Only an org type yields a keeper, the shipping org; customer, supplier and unknown types
        // leave it null.
        switch (type){
            case "bos_org":
                keeper = bill.get("outorg");
                break;
            case "bd_customer":
                break;
            case "bd_supplier":
                break;
        }
        return keeper;
    }
    /**
     *  获取默认出库所有者
     * @param type
     * @param outOrg
     * @return
     */
    private Object getDefaultOutOwner(String type, Object outOrg) {
        Object owner = null;
        String outOwnerType = type;
        if(StringUtils.isEmpty(outOwnerType)){
            return owner;
        }
        // Only an org type with a non-null shipping org yields an owner; all other types return
        // null.
        switch (outOwnerType){
            case "bos_org":
                if(outOrg != null){
                    owner = outOrg;
                }
                break;
            case "bd_customer":
                break;
            case "bd_supplier":
                break;
        }
        return owner;
    }
    /**
     * @Description 获取默认保管者
     * @Param [bill, type]
     * @return java.lang.Object
     */
    private Object getDefaultKeeper(DynamicObject bill, String type) {

        Object keeper = null;
        if(StringUtils.isEmpty(type)){
            return keeper;
        }
        // For the receiving side, an org type takes the bill's "org" and a customer type takes the
        // bill's "customer"; supplier and unknown types return null.
        switch (type){
            case "bos_org":
                keeper = bill.get("org");
                break;
            case "bd_customer":
                keeper = bill.get("customer");
                break;
            case "bd_supplier":
                break;
        }
        return keeper;
    }

    /**
     *  获取默认所有者
     * @param bill
     * @param type
     * @param org
     * @return
     */
    private Object getDefaultOwner(DynamicObject bill, String type, Object org) {
        Object ownerId = null;
        // With no owner type, the owner stays null.
        if(StringUtils.isEmpty(type)){
            return ownerId;
        }
        // For bos_org the owner is the org passed in, which is the receiving org at the call
        // site.
        switch (type){
            // Customer, supplier and any other type leave the owner null, so it must be filled
            // elsewhere.
            case "bos_org":
                ownerId = org;
                break;
            case "bd_customer":
                break;
            case "bd_supplier":
                break;
        }
        return ownerId;
    }
}
