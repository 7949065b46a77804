package kd.occ.ocbsoc.formplugin.saleorder;

import java.math.BigDecimal;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.events.CellClickListener;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.occ.ocbase.common.constants.BigDecimalConstants;
import kd.occ.ocbase.common.util.BigDecimalUtil;
import kd.occ.ocbase.common.util.CommonUtils;
import kd.occ.ocbase.common.util.DynamicObjectUtils;
import kd.occ.ocbase.common.util.StringUtils;
import kd.occ.ocbase.formplugin.base.OcbaseBillPlugin;

/**
 * Edit plugin for sale orders. A combination item sits on one itementry row. Its child item rows
 * follow directly below it, and each child's combineparentid holds the parent row's id. Every
 * parent-to-child lookup in this class depends on that layout.
 */
public class SaleOrderEdit extends OcbaseBillPlugin implements BeforeF7SelectListener, RowClickEventListener,
        CellClickListener, TabSelectListener, ISaleOrderPrivatePlugin {

    /***
     * 创建子项单据体数据
     */
    private void fillSubItemEntryData(List<DynamicObject> combineItemDynList, long comParentItemId, long combinationId, int currentRowIndex) {
        // 受组合商品影响，需手动设置原无新增的商品字段
        // 重新设置默认值中未找到的商品字段
        setValue("itemid", comParentItemId, currentRowIndex,false);
        // This fills the item-derived fields on the parent row. The header-dependent values read
        // on the next lines are taken only after this has run.
        setItemEntityFieldInfo(currentRowIndex);

        Object operationModeId = getF7PKValue("operationmodeid", currentRowIndex);
        Object saleAttrId = getF7PKValue("saleattrid", currentRowIndex);
        Object stockTypeId = getF7PKValue("stocktype", currentRowIndex);
        Object orderlineTypeId = getF7PKValue("orderlinetypeid", currentRowIndex);
        DynamicObject orderLindeTypeDynObj = getF7Value("orderlinetypeid", currentRowIndex);
        // 是否销售
        boolean isSale = false;
        // 是否返利
        boolean isRebate = false;
        // 是否预算
        boolean isBudget = false;
        if (orderLindeTypeDynObj != null) {
            isSale = orderLindeTypeDynObj.getBoolean("issale");
            isRebate = orderLindeTypeDynObj.getBoolean("isrebate");
            isBudget = orderLindeTypeDynObj.getBoolean("isbudget");
        }
        // 设置组合商品Id
        setValue("combinationid", combinationId, currentRowIndex, false);
        // 重置商品的目标数量
        setValueByImport("approveqty", null, currentRowIndex, true);

        // 生成组合商品行的分录id
        DynamicObject newEntry = BusinessDataServiceHelper.newDynamicObject(this.getModelName()).getDynamicObjectCollection("itementry").addNew();
        // The new entry is never saved. It exists only to get the entry table alias that
        // DB.genLongId needs.
        long genLongId = DB.genLongId(newEntry.getDataEntityType().getAlias());
        DynamicObject combineEntryRow = getModel().getEntryRowEntity("itementry", currentRowIndex);
        // The parent row gets its id here, so the children can point at it through
        // combineparentid. Without a positive id, getDeleteIndexSet and the sync methods treat the
        // row as having no children.
        combineEntryRow.set("id", genLongId);

        // These three flags are read from the parent row before the index moves to the first child
        // row.
        boolean isPresent =this.getBooleanValue("ispresent",currentRowIndex);
        boolean isPromotion =this.getBooleanValue("ispromotion",currentRowIndex);
        boolean isJoinPromotion =this.getBooleanValue("isjoinpromotion",currentRowIndex);
        // The children are written in list order into the rows right after the parent, one row per
        // element of combineItemDynList.
        currentRowIndex++;

        for (DynamicObject subItemDynObj : combineItemDynList) {
            long subItemId = subItemDynObj.getLong("item");
            setValue("itemid", subItemId, currentRowIndex, false);
            // 设置子项商品的父单据体行id【combineparentid】
            setValue("combineparentid", genLongId, currentRowIndex, false);
            setValue("subitemqty", subItemDynObj.getBigDecimal("qty"), currentRowIndex, false);
            setValue("pricepercent", subItemDynObj.getBigDecimal("pricepercent"), currentRowIndex, false);
            setValue("auxptyid", subItemDynObj.getLong("materialassist"), currentRowIndex, false);

            setValue("ispresent", isPresent, currentRowIndex,true);
            setValue("ispromotion", isPromotion, currentRowIndex, false);
            setValue("isjoinpromotion", isJoinPromotion, currentRowIndex, false);
            setValue("operationmodeid", operationModeId, currentRowIndex, false);
            setValue("saleattrid", saleAttrId, currentRowIndex, false);
            setValue("stocktype", stockTypeId, currentRowIndex, false);
            setValue("orderlinetypeid", orderlineTypeId, currentRowIndex, false);
            setValue("issale", isSale, currentRowIndex, false);
            setValue("isrebate", isRebate, currentRowIndex, false);
            setValue("isbudget", isBudget, currentRowIndex, false);
            // 触发组合商品字段联动的其他事件
            triggerChangeEvent = true;
            // This also overwrites combinationid on this row with the child's own id, and it
            // clears the quantity fields.
            combineSubItemChange(subItemDynObj.getLong("id"), currentRowIndex);

            // 子项存在辅助属性时，加载引用后重新赋值辅助属性字段
            long auxptyid = subItemDynObj.getLong("materialassist");
            // The reference load and the second auxptyid write happen only when the child has an
            // auxiliary attribute.
            if (auxptyid > 0) {
                BusinessDataServiceHelper.loadRefence(new Object[] { subItemDynObj }, subItemDynObj.getDynamicObjectType());
                setValue("auxptyid", subItemDynObj.getLong("materialassist"), currentRowIndex, false);
                triggerChangeEvent = true;
            }
            currentRowIndex++;
        }
    }

    /***
     * 删除子商品或子项商品单据体数据
     */
    private void removeCombineEntry(int[] currentRowIndexs, boolean deleteCurrentRow) {
        Set<Integer> deleteIndexSet = this.getDeleteIndexSet(currentRowIndexs, deleteCurrentRow);
        // The set is unordered, so deleteIndexs can be in any order.
        if (!CommonUtils.isNull(deleteIndexSet)) {
            int[] deleteIndexs = deleteIndexSet.stream().mapToInt(Integer::valueOf).toArray();
            // Deleting between beginInit and endInit keeps the model from raising change events
            // for each removed row. The grid is then refreshed by hand.
            getModel().beginInit();
            getModel().deleteEntryRows("itementry", deleteIndexs);
            getModel().endInit();
            this.getView().updateView("itementry");
        }
    }

    /***
     * 获取选中父子行的删除索引
     */
    private Set<Integer> getDeleteIndexSet(int[] currentRowIndexs, boolean deleteCurrentRow) {
        // The set removes duplicates when a parent and one of its children are both selected.
        Set<Integer> deleteIndexSet = new HashSet<>(10);
        for (int currentRowIndex : currentRowIndexs) {
            DynamicObject rowInfo = getRowInfo("itementry", currentRowIndex);
            Object parentEntryId = rowInfo != null ? rowInfo.getPkValue() : null;
            // When deleteCurrentRow is false, only the child rows are collected and the selected
            // rows stay.
            if (deleteCurrentRow) {
                deleteIndexSet.add(currentRowIndex);
            }
            // Rows without a positive id cannot be parents, so they add no children.
            if (parentEntryId == null || Long.parseLong(parentEntryId.toString()) <= 0L) {
                continue;
            }
            int index = 1;
            DynamicObjectCollection entryColl = getModel().getEntryEntity("itementry");
            // Only rows below the selected row are scanned. For example, with 5 rows and row 1
            // selected, count is 4 and rows 2 to 4 are checked.
            int count = entryColl.size() - currentRowIndex;
            for (int i = 1; i < count; i++) {
                index = currentRowIndex + i;
                DynamicObject entryDynObj = getRowInfo("itementry", index);
                // equals compares the boxed values, so it matches only when the primary key and
                // combineparentid have the same type.
                if (parentEntryId.equals(entryDynObj.get("combineparentid"))) {
                    deleteIndexSet.add(index);
                }
            }
        }
        return deleteIndexSet;
    }

    /**
     * @description : 组合子项商品变更后，设置商品相关字段并重置数量字段
     * @param : [combineItemId, rowIndex]
     * @return : void
     */
    private void combineSubItemChange(long combineItemId, int rowIndex) {
        //1.获取实体中存在的字段值
        setItemEntityFieldInfo(rowIndex);

        // 需要重置的字段
        setValue("combinationid", combineItemId, rowIndex, false);
        // 受组合商品影响，需手动处理字段逻辑
        setValue("approveqty", null, rowIndex, false);
        setValue("approvebaseqty",null, rowIndex, false);
        setValue("approveassistqty",null, rowIndex, false);
        setValue("reqqty", null, rowIndex, false);
        setValue("reqbaseqty",null, rowIndex, false);
        setValue("assistreqqty",null, rowIndex, false);
        // 触发组合商品字段联动的其他事件
        triggerChangeEvent = true;
    }

    /**
     * @description : 取消或确认推价政策
     * @param : [e]
     * @return : void
     */
    private void confirmCancelMatchPromotion(MessageBoxClosedEvent e) {
        boolean isYes = e.getResult() == MessageBoxResult.Yes;
        // 如果取消该行商品的推价政策
        if (isYes) {
            cancelMatchPromotion();
        }

        // customVaule is "key_rowIndex_oldValue_newValue", and the text "null" stands for a null
        // value. None of the four parts may contain an underscore.
        String customVaule = e.getCustomVaule();
        if (StringUtils.isNotEmpty(customVaule)) {
            String[] strs = customVaule.split("_");
            String keyStr = strs[0];
            String rowIndex = strs[1];
            String oldValue = "null".equals(strs[2]) ? null : strs[2];
            String newValue = "null".equals(strs[3]) ? null : strs[3];
            // 确认取消推价政策时取新值，否则恢复原值
            String value = isYes ? newValue : oldValue;

            DynamicObjectCollection itemEntryColl = this.getModel().getDataEntity(true).getDynamicObjectCollection("itementry");
            int editRowIndex = Integer.parseInt(rowIndex);
            int size = itemEntryColl.size();
            // If rows were removed since the prompt was shown, the edit goes to the last row
            // instead.
            if (editRowIndex >= size) {
                editRowIndex = size - 1;
            }
            // The change event fires only when the user confirms. Restoring the old value fires no
            // event.
            setValue(keyStr, StringUtils.isNotEmpty(value) ? value : null, editRowIndex, isYes);
        }
        // 取消自动编辑单据体商品行
        setValue("autoedititementry", false);
    }

    /**
     * @description : 设置商品实体的相关字段
     * @param : [rowIndex]
     * @return : void
     */
    private void setItemEntityFieldInfo(int rowIndex) {
        DynamicObject itemDynObj = getEntryF7Value("itementry", "itemid", rowIndex);//商品
        Object materialId = null;//物料
        Object unitId = null;//销售单位
        Object baseUnitId = null;//基本单位
        Object assitUnitId = null;//默认辅单位
        Object orderlineTypeId = null;//订单行类型
        //分录行请货渠道
        Object entryReceiveChannelId = null;
        Object invoiceChannelId= null;// 结算渠道
        Object payChannelId= null;// 支付渠道
        Object entryRequestDate = null;
        boolean isSpecifyKneadprice = false;// 指定揉单价
        BigDecimal kneadPrice = BigDecimal.ZERO;// 揉单价
        // When the row has no item, every derived field is written as null, false or zero, and the
        // tax rate is cleared.
        if (itemDynObj != null) {
            materialId = itemDynObj.getDynamicObject("material") != null ? itemDynObj.getDynamicObject("material").getPkValue() : null;
            unitId = itemDynObj.getDynamicObject("orderunit") != null ? itemDynObj.getDynamicObject("orderunit").getPkValue() : null;
            baseUnitId = itemDynObj.getDynamicObject("baseunit")!= null ? itemDynObj.getDynamicObject("baseunit").getPkValue() : null;
            assitUnitId = itemDynObj.getDynamicObject("assistunit")!= null ? itemDynObj.getDynamicObject("assistunit").getPkValue() : null;
            // The fixed line type ids are used as they stand here and are looked up nowhere else.
            if("B".equals(this.getValue("supplyrelation"))) {
            	orderlineTypeId = 1275450144497713152L;
            }else {
                orderlineTypeId = getDefaultOrderlinetypeId();
            }
            DynamicObject orderChannelDynObj = getF7Value("orderchannelid");
            entryReceiveChannelId = DynamicObjectUtils.getObjectLong(orderChannelDynObj, "orderchannel");
            invoiceChannelId = DynamicObjectUtils.getObjectLong(orderChannelDynObj, "balancechannel");
            payChannelId = DynamicObjectUtils.getObjectLong(orderChannelDynObj, "paychannel");
            entryRequestDate = this.getDateFieldValue("requestdate");
            isSpecifyKneadprice = itemDynObj.getBoolean("isspecifykneadprice");
            kneadPrice = itemDynObj.getBigDecimal("kneadprice");
        } else {
        	setValue("taxrateid", null, rowIndex,true);
        }
        
        // A gift row overrides the line type chosen above, whatever supplyrelation is.
        boolean isPresent =this.getBooleanValue("ispresent",rowIndex);
        if(isPresent) {
        	orderlineTypeId = 1275450424601722880L; //销售赠品
        }
        
        //物料id
        setValueByImport("materialid", materialId, rowIndex, true);
        //销售单位id
        setValueByImport("unit", unitId, rowIndex , false);
        //指定揉单价
        setValueByImport("isspecifykneadprice", isSpecifyKneadprice, rowIndex , false);
        //揉单价
        setValueByImport("kneadprice", kneadPrice, rowIndex , false);
        //基本单位id
        setValue("baseunit", baseUnitId, rowIndex, false);
        //默认辅单位id
        setValueByImport("assistunitid", assitUnitId, rowIndex, false);
        //订单行类型id
        setValueByImport("orderlinetypeid", orderlineTypeId, rowIndex, true);
        // 2.设置请货渠道
        entryReceiveChannelId = entryReceiveChannelId == null ? this.getF7PKValue("orderchannelid") : entryReceiveChannelId;
        setValueByImport("entryreceivechannelid", entryReceiveChannelId, rowIndex, true);
        setValueByImport("invoicechannelid", invoiceChannelId, rowIndex);
        setValueByImport("paychannelid", payChannelId, rowIndex);
        //请货日期
        setValueByImport("entryrequestdate", entryRequestDate, rowIndex, true);

        // A manual item change clears these three fields. Imported rows keep the values they were
        // imported with.
        if (!isFromImport()) {
            this.setValue("operationmodeid", null, rowIndex, false);
            this.setValue("saleattrid", null, rowIndex, false);
            this.setValue("stocktype", null, rowIndex, false);
        }
        setIsKneadPrice(rowIndex);
        triggerChangeEvent = true;
    }

    /***
     * 获取字段key
     * 【itemdetail.item item】
     */
    private String getEntityFieldKey(String entityKey, String fieldKey) {
        // For example, ("itemdetail", "item") gives "itemdetail.item item", so the column is
        // returned under the plain field name.
        return String.join(".", entityKey, fieldKey) + " " + fieldKey;
    }

    /***
     * 查询商品的组合数据
     */
    protected DynamicObjectCollection queryCombineItemDynColl(Object[] itemIds) {
        // The query returns one row per detail line, with the header id and combitemid repeated on
        // each. Only combinations with status C that are on sale are included.
        String selectFields = String.join(",", "id", "combitemid", getEntityFieldKey("itemdetail", "item"), getEntityFieldKey("itemdetail", "qty"), getEntityFieldKey("itemdetail", "pricepercent"), getEntityFieldKey("itemdetail", "materialassist"));
        QFilter qFilter = new QFilter("combitemid", "in", itemIds);
        qFilter = qFilter.and(new QFilter("status", "=", "C"));
        qFilter = qFilter.and(new QFilter("isonsell", "=", "1"));
        return QueryServiceHelper.query("ocdbd_itemcombination", selectFields, qFilter.toArray());
    }

    /***
     * 组合商品行字段变更时，同步设置其子项商品行的字段
     * @param key
     * @param rowIndex
     */
    private void setCombineSubItemField(String key, int rowIndex) {
        // Only the keys listed here are pushed from a combination row down to its children. Any
        // other key is ignored.
        switch (key) {
            case "saleattrid":
            case "operationmodeid":
            case "stocktype":
            case "taxrateid":
            case "entryrequestdate":
            case "entryreceivechannelid":
            case "entryreceiveaddressid":
            case "ispresent":
            case "orderlinetypeid":
            case "channelwarehouseid":
            case "ispromotion":
            case "isjoinpromotion":
                // 将父项字段值同步到子项商品行【子项父单据体行id=组合商品行的id】
                int index = 1;
                long entryId = getCombineParentId(rowIndex);
                // Nothing is pushed unless the row has a positive combination parent id.
                if (entryId > 0) {
                    DynamicObjectCollection entryColl = getModel().getEntryEntity("itementry");
                    int count = entryColl.size() - rowIndex;
                    for (int i = 1; i < count; i++) {
                        index = rowIndex + i;
                        DynamicObject entryDynObj = getRowInfo("itementry", index);
                        if (entryDynObj != null && entryId == entryDynObj.getLong("combineparentid")) {
                            // The three-argument setValue is used here, unlike the explicit false
                            // used elsewhere in this class.
                            this.setValue(key, getValue(key, rowIndex), index);
                        }
                    }
                }
                break;
            case "taxprice":
                setSubItemTaxPrice(rowIndex);
                break;
            case "approveqty":
            case "pricediscount":
                setSubItemPriceDiscount(getModel().getEntryEntity("itementry"), getCombineParentId(rowIndex), rowIndex);
                break;
            case "promotiondiscount":
                setSubItemPromotionDiscount(getModel().getEntryEntity("itementry"), getCombineParentId(rowIndex), rowIndex);
                break;
            default:
                break;
        }
    }

    /***
     * 设置子项商品【含税单价】
     * @param rowIndex
     */
    private void setSubItemTaxPrice(int rowIndex) {
        long entryId = getCombineParentId(rowIndex);
        if (entryId > 0) {
            int index = 1;
            DynamicObjectCollection entryColl = getModel().getEntryEntity("itementry");
            int count = entryColl.size() - rowIndex;
            for (int i = 1; i < count; i++) {
                index = rowIndex + i;
                DynamicObject entryDynObj = getRowInfo("itementry", index);
                if (entryDynObj != null && entryId == entryDynObj.getLong("combineparentid")) {
                    // For example, a parent price of 100, a share of 30 and a child quantity of 2
                    // give 100 × 0.30 / 2 = 15. Dividing by 100 always ends, so no scale is
                    // needed. A child quantity of zero gives 0.
                    BigDecimal taxPrice = BigDecimalUtil.toBigDecimal(getValue("taxprice", rowIndex));
                    BigDecimal pricePercent = BigDecimalUtil.toBigDecimal(getValue("pricepercent", index));
                    BigDecimal subItemQty = BigDecimalUtil.toBigDecimal(getValue("subitemqty", index));
                    // 子项【含税单价】= ( 父项【含税单价】* [子项【比例%】/ 100 ] ) / 子项【数量】
                    BigDecimal subTaxPrice = BigDecimal.ZERO.compareTo(subItemQty) == 0 ? BigDecimal.ZERO
                            : taxPrice.multiply(pricePercent.divide(BigDecimalConstants.ONEHUNDRED)).divide(subItemQty, 10, BigDecimal.ROUND_HALF_UP);
                    setValue("taxprice", subTaxPrice, index);
                }
            }
            // Once the child prices change, the adjustment is spread again using the new prices.
            setSubItemPriceDiscount(entryColl, entryId, rowIndex);
        }
    }

    /***
     * 设置子项商品【调价额】
     * @param entryColl
     * @param combineParentId
     * @param rowIndex
     */
    private void setSubItemPriceDiscount(DynamicObjectCollection entryColl, long combineParentId, int rowIndex) {
        if (combineParentId > 0) {
            BigDecimal priceDiscount = BigDecimalUtil.toBigDecimal(getValue("pricediscount", rowIndex));
            BigDecimal sumSubPriceDiscount = BigDecimal.ZERO;
            List<DynamicObject> subEntryDynObjList = entryColl.stream().filter(entryDynObj -> combineParentId == DynamicObjectUtils.getLong(entryDynObj, "combineparentid")).collect(Collectors.toList());
            int count = 1;
            // 按含税单价排序【最后一个子项商品行的调价=父项的调价-其他子项调价之和】
            subEntryDynObjList = subEntryDynObjList.stream().sorted(Comparator.comparing(obj -> obj.getBigDecimal("taxprice"))).collect(Collectors.toList());
            for (DynamicObject entryDynObj : subEntryDynObjList) {
                // This assumes seq is 1-based and matches the row position.
                int index = entryDynObj.getInt("seq") - 1;
                BigDecimal subPriceDiscount = null;
                if (count == subEntryDynObjList.size()) {
                    // For example, an adjustment of 10 spread over child amounts of 30 and 70
                    // gives the first child 3 and the last child 10 − 3 = 7.
                    subPriceDiscount = priceDiscount.subtract(sumSubPriceDiscount);
                } else {
                    subPriceDiscount = getSubItemPriceDiscount(entryColl, priceDiscount, combineParentId, index);
                    sumSubPriceDiscount = sumSubPriceDiscount.add(subPriceDiscount);
                }

                // 按子项数量折算为单位调价额
                BigDecimal subItemQty = BigDecimalUtil.toBigDecimal(getValue("subitemqty", index));
                // The row share is turned into a per-unit value at 10 decimals. A child quantity
                // of zero gives 0.
                subPriceDiscount = BigDecimal.ZERO.compareTo(subItemQty) == 0 ? BigDecimal.ZERO : subPriceDiscount.divide(subItemQty, 10, BigDecimal.ROUND_HALF_UP);
                setValue("pricediscount", subPriceDiscount, index);
                setValue("oldpricediscount", subPriceDiscount, index);
                count++;
            }
        }
    }

    /***
     * 计算子项商品【调价额】
     * @param entryColl
     * @param priceDiscount
     * @param combineParentId
     * @param index
     * @return
     */
    private BigDecimal getSubItemPriceDiscount(DynamicObjectCollection entryColl, BigDecimal priceDiscount, long combineParentId, int index) {
        // 父项的总金额 = 各子项金额【含税单价*数量】之和
        BigDecimal sumTaxPrice = entryColl.stream().filter(obj -> combineParentId == obj.getLong("combineparentid"))
                .map(obj -> obj.getBigDecimal("taxprice").multiply(obj.getBigDecimal("subitemqty"))).reduce(BigDecimal.ZERO, BigDecimal::add);
        // 父项的子项金额 = 子项金额【含税单价*数量】
        BigDecimal subItemQty = BigDecimalUtil.toBigDecimal(getValue("subitemqty", index));
        BigDecimal subTaxPrice = BigDecimalUtil.toBigDecimal(getValue("taxprice", index)).multiply(subItemQty);
        // 子项【调价额】=父项的【调价额】* (子项金额 / 父项的总金额)】
        return BigDecimal.ZERO.compareTo(sumTaxPrice) == 0 ? BigDecimal.ZERO : subTaxPrice.multiply(priceDiscount).divide(sumTaxPrice, 10, BigDecimal.ROUND_HALF_UP);
    }

    /***
     * 设置子项商品【促销优惠分摊】
     * @param entryColl
     * @param combineParentId
     * @param rowIndex
     */
    private void setSubItemPromotionDiscount(DynamicObjectCollection entryColl, long combineParentId, int rowIndex) {
        if (combineParentId > 0) {
            BigDecimal promotionDiscount = BigDecimalUtil.toBigDecimal(getValue("promotiondiscount", rowIndex));
            BigDecimal sumSubPromotionDiscount = BigDecimal.ZERO;
            // Shares are rounded to the amount precision. The remainder on the last row absorbs
            // the rounding.
            int amountPrecision = getAmtPrecision();
            List<DynamicObject> subEntryDynObjList = entryColl.stream().filter(entryDynObj -> combineParentId == DynamicObjectUtils.getLong(entryDynObj, "combineparentid")).collect(Collectors.toList());
            int count = 1;
            // 按价税合计排序【最后一个子项商品行的促销优惠分摊=父项的促销优惠分摊-其他子项分摊之和】
            subEntryDynObjList = subEntryDynObjList.stream().sorted(Comparator.comparing(obj -> obj.getBigDecimal("taxamount"))).collect(Collectors.toList());
            for (DynamicObject entryDynObj : subEntryDynObjList) {
                int index = entryDynObj.getInt("seq") - 1;
                BigDecimal subPromotionDiscount = null;
                // The post-increment compares before counting, so only the final element takes the
                // remainder. For example, 10 over amounts of 1 and 2 at precision 2 gives 3.33,
                // and then 6.67.
                if (count++ == subEntryDynObjList.size()) {
                    subPromotionDiscount = promotionDiscount.subtract(sumSubPromotionDiscount);
                    setValue("promotiondiscount", subPromotionDiscount, index);
                } else {
                    subPromotionDiscount = getSubPromotionDiscountAmount(entryColl, promotionDiscount, combineParentId, index, amountPrecision);
                    setValue("promotiondiscount", subPromotionDiscount, index);
                    sumSubPromotionDiscount = sumSubPromotionDiscount.add(subPromotionDiscount);
                }
            }
        }
    }

    /***
     * 获取子项商品【促销优惠分摊】
     * @param entryColl
     * @param parentAmount
     * @param combineParentId
     * @param index
     * @param amountPrecision
     * @return
     */
    private BigDecimal getSubPromotionDiscountAmount(DynamicObjectCollection entryColl, BigDecimal parentAmount, long combineParentId, int index, int amountPrecision) {
        // 父项的总金额 = 各子项金额【含税单价*目标数量】之和
        BigDecimal sumTaxAmount = entryColl.stream().filter(obj -> combineParentId == obj.getLong("combineparentid"))
                .map(obj -> obj.getBigDecimal("taxprice").multiply(obj.getBigDecimal("approveqty"))).reduce(BigDecimal.ZERO, BigDecimal::add);
        // 父项的子项金额 = 子项金额【含税单价*目标数量】
        BigDecimal subTaxAmount = BigDecimalUtil.toBigDecimal(getValue("taxprice", index)).multiply(BigDecimalUtil.toBigDecimal(getValue("approveqty", index)));
        // 子项【促销优惠分摊】=父项的【促销优惠分摊】* (子项金额 / 父项的总金额)】
        return BigDecimal.ZERO.compareTo(sumTaxAmount) == 0 ? BigDecimal.ZERO : subTaxAmount.multiply(parentAmount).divide(sumTaxAmount, amountPrecision, BigDecimal.ROUND_HALF_UP);
    }

}
