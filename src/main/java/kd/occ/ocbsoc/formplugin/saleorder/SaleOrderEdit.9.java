package kd.occ.ocbsoc.formplugin.saleorder;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.control.events.CellClickListener;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.occ.ocbase.business.helper.PromotionServiceHelper;
import kd.occ.ocbase.business.helper.saleorder.SaleOrderBusinessHelper;
import kd.occ.ocbase.common.constants.BigDecimalConstants;
import kd.occ.ocbase.common.enums.PromotionDiscounTypeEnum;
import kd.occ.ocbase.common.util.BigDecimalUtil;
import kd.occ.ocbase.common.util.ChannelDeployUtil;
import kd.occ.ocbase.common.util.CommonUtils;
import kd.occ.ocbase.common.util.DynamicObjectUtils;
import kd.occ.ocbase.common.util.SaleOrderUtil;
import kd.occ.ocbase.formplugin.base.OcbaseBillPlugin;

/**
 * @Descriptoin:销售订单开单页面
 */
public class SaleOrderEdit extends OcbaseBillPlugin implements BeforeF7SelectListener, RowClickEventListener,
        CellClickListener, TabSelectListener, ISaleOrderPrivatePlugin
{
    private static final List<String> subEntryControl = Arrays.asList("sub_itemid", "sub_requestdate",
            "sub_unitid",
            "sub_qty", "sub_stockorgid", "sub_warehouseid", "distributionmodeid", "kneadtaxamount",
            "substandardamount",
            "subremark", "sub_saleattrid", "sub_baseqty", "sub_assistqty");

    private static final Map<String, String> entryControl = new HashMap<String, String>()
    {
        {
            put("itemid", "sub_itemid1");
            put("saleattrid", "sub_saleattrid1");
            put("unit", "sub_unitid1");
            put("approvebaseqty", "sub_baseqty1");
        }
    };


    /**
     * 设置供货关系供货商
     */
    protected void setSupplier()
    {
        // A primary key of 0 means the field is empty.
        long saleOrgId = DynamicObjectUtils.getPkValue(getF7Value("saleorgid"));
        long orderChannelId = DynamicObjectUtils.getPkValue(getF7Value("orderchannelid"));
        long suplierId = DynamicObjectUtils.getPkValue(getF7Value("supplierid"));
        // This needs both an org and an order channel, and it never overwrites a supplier that is
        // already chosen.
        if (orderChannelId == 0 || saleOrgId == 0 || suplierId > 0)
        {
            return;
        }
        long saleChannelId = DynamicObjectUtils.getPkValue(getF7Value("salechannelid"));
        String supplyRelation = getModel().getDataEntity().getString("supplyrelation");
        // Keys that are not set are passed as null rather than 0.
        DynamicObject channelAuthDynObj = SaleOrderUtil.getDefaultChannelAuthDynObj(
                saleOrgId > 0 ? saleOrgId : null,
                orderChannelId > 0 ? orderChannelId : null,
                saleChannelId > 0 ? saleChannelId : null, supplyRelation);
        if (channelAuthDynObj != null)
        {
            setValue("supplierid", channelAuthDynObj.getLong("id"));
            setValue("supplyrelation", channelAuthDynObj.getString("supplyrelation"));
            saleChannelId = channelAuthDynObj.getLong("salechannel");
            setValue("salechannelid", saleChannelId > 0 ? saleChannelId : null);
        }
    }


    private void editPlanEntity(String propertyName, Object newValue, int parentRowIndex, int rowIndex)
    {
        // subEntryControl and subEntryControl_copy are read as parallel lists: the field at
        // position i in one is mirrored to position i in the other. Keep both lists in the same
        // order when adding a field.
        if (subEntryControl_copy.indexOf(propertyName) > -1)
        {
            String rownumber = (String) getModel().getValue("sub_rownumber1", rowIndex);
            // Copy rows are numbered "itemRow_deliveryRow", both 1-based. For example, "2_3"
            // selects itementry index 1 and its delivery row index 2. A value without "_" is
            // ignored.
            String[] row = rownumber.split("_");
            if (row.length > 1)
            {
                int currentIndex = Integer.parseInt(row[0]) - 1;
                // Setting the current itementry row first is needed because the setValue on
                // subentryentity below writes into the delivery rows of the current parent row.
                this.getModel().setEntryCurrentRowIndex("itementry", currentIndex);
                DynamicObject entryDynObj = this.getModel().getEntryRowEntity("itementry", currentIndex);
                if (!CommonUtils.isNull(entryDynObj.getDynamicObjectCollection("subentryentity")))
                {
                    getModel().setValue(
                            subEntryControl.get(subEntryControl_copy.indexOf(propertyName)),
                            newValue, Integer.parseInt(row[1]) - 1);
                }
            }
        }
        if (subEntryControl.indexOf(propertyName) > -1)
        {
            // This builds the same "itemRow_deliveryRow" key that setSubEntryCopy writes, so the
            // mirrored copy row can be found by value instead of by position.
            String rowNum = (parentRowIndex + 1) + "_" + (rowIndex + 1);
            DynamicObjectCollection subEntryCopy = this.getModel().getEntryEntity("plane_entry");
            if (!CommonUtils.isNull(subEntryCopy))
            {

                for (int i = 0, len = subEntryCopy.size(); i < len; i++)
                {
                    DynamicObject subCopy = subEntryCopy.get(i);
                    if (rowNum.equals(subCopy.getString("sub_rownumber1")))
                    {
                        this.getModel().setValue(subEntryControl_copy.get(subEntryControl.indexOf(propertyName)),
                                newValue, i);
                        break;
                    }
                }
            }
        }
        if (entryControl.containsKey(propertyName))
        {
            DynamicObjectCollection subEntryCopy = this.getModel().getEntryEntity("plane_entry");
            if (!CommonUtils.isNull(subEntryCopy))
            {
                for (int i = 0, len = subEntryCopy.size(); i < len; i++)
                {
                    DynamicObject subCopy = subEntryCopy.get(i);
                    // The prefix includes "_" so that editing item row 1 updates "1_1" and "1_2"
                    // but not "11_1". Here rowIndex is the itementry row, and every delivery copy
                    // of it is updated.
                    if (subCopy.getString("sub_rownumber1").startsWith((rowIndex + 1) + "_"))
                    {
                        this.getModel().setValue(entryControl.get(propertyName),
                                newValue, i);
                    }
                }
            }
        }
    }


    /**
     * 编辑订单明细单据体配送信息联动更新view界面上配送信息
     *
     * @Param: propertyNames 对应控件编码
     * @Param: isClear 是否清空
     */
    private void updateViewPlanEntity(String[] propertyNames, boolean isClear)
    {
        DynamicObjectCollection itemEntryColl = this.getModel().getEntryEntity("itementry");
        for (DynamicObject entryDynObj : itemEntryColl)
        {
            int parentRowIndex = entryDynObj.getInt("seq") - 1;
            DynamicObjectCollection subEntityColl = entryDynObj.getDynamicObjectCollection("subentryentity");
            for (DynamicObject subDynObj : subEntityColl)
            {
                int rowIndex = subDynObj.getInt("seq") - 1;
                for (String propertyName : propertyNames)
                {
                    // When isClear is true, null is written so that the mirrored copy fields are
                    // emptied.
                    editPlanEntity(propertyName, isClear ? null : subDynObj.get(propertyName), parentRowIndex, rowIndex);
                }
            }
        }
    }

    /**
     * 全量复制配送数据
     */
    private void setSubEntryCopy()
    {
        //全量复制数据
        this.getModel().deleteEntryData("plane_entry");
        DynamicObjectCollection itemEntry = this.getModel().getEntryEntity("itementry");
        if (CommonUtils.isNull(itemEntry))
        {
            getView().updateView("plane_entry");
            return;
        }
        DynamicObjectCollection subentrycopy = this.getModel().getEntryEntity("plane_entry");
        AtomicInteger itemIndex = new AtomicInteger(1);
        // key 为物料明细行号，value 为配送行号到复制表行索引的映射
        Map<Integer, Map<Integer, Integer>> copySeqMap = new HashMap<>();
        for (DynamicObject item : itemEntry)
        {
            // The item counter advances even for items without delivery rows, so the number before
            // "_" always matches the item's 1-based position in itementry.
            int itemRowId = itemIndex.getAndIncrement();
            DynamicObjectCollection subEntry = item.getDynamicObjectCollection("subentryentity");
            if (CommonUtils.isNull(subEntry))
            {
                continue;
            }
            int[] rowIndexs = this.getModel().batchCreateNewEntryRow("plane_entry", subEntry.size());
            AtomicInteger deleveryIndex = new AtomicInteger(1);
            int index = 0;
            for (DynamicObject deliveryEntry : subEntry)
            {
                int deliveryRowId = deleveryIndex.getAndIncrement();
                DynamicObject subentryCopyData = this.getModel().getEntryRowEntity("plane_entry", rowIndexs[index]);
                // copySeqMap records, for each item and delivery number, the index of its copy row
                // in plane_entry. It is written back to sub_rownumber once all rows exist.
                if (copySeqMap.containsKey(itemRowId))
                {
                    copySeqMap.get(itemRowId).put(deliveryRowId, subentrycopy.indexOf(subentryCopyData));
                }
                else
                {
                    copySeqMap.put(itemRowId, new HashMap<>());
                    copySeqMap.get(itemRowId).put(deliveryRowId, subentrycopy.indexOf(subentryCopyData));
                }
                subentryCopyData.set("sub_rownumber1", itemRowId + "_" + deliveryRowId);
                subentryCopyData.set("sub_itemid1", deliveryEntry.get("sub_itemid"));
                subentryCopyData.set("sub_materialid1", ((DynamicObject) deliveryEntry.getParent()).get("materialid"));
                subentryCopyData.set("sub_saleattrid1", deliveryEntry.get("sub_saleattrid"));
                subentryCopyData.set("sub_requestdate1", deliveryEntry.get("sub_requestdate"));
                subentryCopyData.set("sub_unitid1", deliveryEntry.get("sub_unitid"));
                subentryCopyData.set("sub_qty1", deliveryEntry.getBigDecimal("sub_qty"));
                subentryCopyData.set("sub_stockorgid1", deliveryEntry.get("sub_stockorgid"));
                subentryCopyData.set("sub_warehouseid1", deliveryEntry.get("sub_warehouseid"));
                subentryCopyData.set("distributionmodeid1", deliveryEntry.get("distributionmodeid"));
                subentryCopyData.set("kneadtaxamount1", deliveryEntry.get("kneadtaxamount"));
                subentryCopyData.set("substandardamount1", deliveryEntry.get("substandardamount"));
                subentryCopyData.set("subremark1", deliveryEntry.get("subremark"));

                subentryCopyData.set("sub_baseunitid1", deliveryEntry.get("sub_baseunitid"));
                subentryCopyData.set("sub_baseqty1", deliveryEntry.get("sub_baseqty"));
                subentryCopyData.set("sub_assistunitid1", deliveryEntry.get("sub_assistunitid"));
                subentryCopyData.set("sub_assistqty1", deliveryEntry.get("sub_assistqty"));

                subentryCopyData.set("sub_joinorderbaseqty1", deliveryEntry.get("sub_joinorderbaseqty"));
                subentryCopyData.set("sub_joinorderassistqty1", deliveryEntry.get("sub_joinorderassistqty"));

                subentryCopyData.set("sub_totalorderbaseqty1", deliveryEntry.get("sub_totalorderbaseqty"));
                subentryCopyData.set("sub_totalorderassistqty1", deliveryEntry.get("sub_totalorderassistqty"));

                subentryCopyData.set("sub_totaloutstockbaseqty1", deliveryEntry.get("sub_totaloutstockbaseqty"));
                subentryCopyData.set("sub_totaloutstockassistq1", deliveryEntry.get("sub_totaloutstockassistq"));

                subentryCopyData.set("sub_signedbaseqty1", deliveryEntry.get("sub_signedbaseqty"));
                subentryCopyData.set("sub_signedassistqty1", deliveryEntry.get("sub_signedassistqty"));

                subentryCopyData.set("sub_totalinstockbaseqty1", deliveryEntry.get("sub_totalinstockbaseqty"));
                subentryCopyData.set("sub_totalinstockassistqt1", deliveryEntry.get("sub_totalinstockassistqt"));

                subentryCopyData.set("sub_joinreturnbaseqty1", deliveryEntry.get("sub_joinreturnbaseqty"));
                subentryCopyData.set("sub_joinreturnassistqty1", deliveryEntry.get("sub_joinreturnassistqty"));


                subentryCopyData.set("sub_totalreturnbaseqty1", deliveryEntry.get("sub_totalreturnbaseqty"));
                subentryCopyData.set("sub_totalreturnassistqty1", deliveryEntry.get("sub_totalreturnassistqty"));

                subentryCopyData.set("sub_joinpickingqty1", deliveryEntry.get("sub_joinpickingqty"));
                subentryCopyData.set("sub_totalpickingqty1", deliveryEntry.get("sub_totalpickingqty"));
                // Only the change bill ocbsoc_xsaleorder carries planentrysrcid, so this field is
                // copied for that entity type alone.
                boolean isChangeBill = "ocbsoc_xsaleorder"
                        .equals(this.getModel().getDataEntity().getDataEntityType().getName());
                if (isChangeBill)
                {
                    subentryCopyData.set("planentrysrcid1", deliveryEntry.get("planentrysrcid"));
                }
                index++;
            }
        }
        // The write-back runs after every copy row is created. Each entry switches the current
        // itementry row because sub_rownumber lives in the child entry of the current parent. The
        // original current row is restored afterwards.
        getView().updateView("plane_entry");

        // 回写配送行对应的复制表行索引
        if (copySeqMap.size() > 0)
        {
            int oldCurrentRowId = this.getModel().getEntryCurrentRowIndex("itementry");
            for (Map.Entry<Integer, Map<Integer, Integer>> entry : copySeqMap.entrySet())
            {
                this.getModel().setEntryCurrentRowIndex("itementry", entry.getKey() - 1);
                for (Map.Entry<Integer, Integer> entryCopy : entry.getValue().entrySet())
                {
                    this.getModel().setValue("sub_rownumber", entryCopy.getValue(), entryCopy.getKey() - 1);
                }
            }
            this.getModel().setEntryCurrentRowIndex("itementry", oldCurrentRowId);
        }
    }

    /**
     * 删除全量复制数据
     *
     * @param deleteRows 复制表中要删除的行
     */
    private void deleteSubEntryCopy(int[] deleteRows)
    {
        // Row numbers are read and grouped by parent item before anything is deleted. Deleted sub
        // rows are therefore addressed by their original positions. Null or empty deleteRows
        // deletes nothing, but the view refresh and current-row restore still run.
        Map<Integer, List<Integer>> needDeleteRow = new HashMap<>();
        if (deleteRows != null && deleteRows.length > 0)
        {
            for (int row : deleteRows)
            {
                DynamicObject deleteData = this.getModel().getEntryRowEntity("plane_entry", row);
                if (deleteData != null)
                {
                    String rownum = deleteData.getString("sub_rownumber1");
                    // This parses the 1-based "itemRow_deliveryRow" key into 0-based indexes. For
                    // example, "3_2" means parent 2, sub row 1.
                    int parentRow = Integer.parseInt(rownum.split("_")[0]) - 1;
                    int subRow = Integer.parseInt(rownum.split("_")[1]) - 1;
                    if (needDeleteRow.containsKey(parentRow))
                    {
                        needDeleteRow.get(parentRow).add(subRow);
                    }
                    else
                    {
                        needDeleteRow.put(parentRow, new ArrayList<Integer>()
                        {{
                                add(subRow);
                            }});
                    }
                }
            }
        }
        int oldCurrentRowId = this.getModel().getEntryCurrentRowIndex("itementry");
        if (!CommonUtils.isNull(needDeleteRow))
        {
            for (Map.Entry<Integer, List<Integer>> entry : needDeleteRow.entrySet())
            {
                // Rows can only be deleted from the delivery entry of the current parent, so each
                // parent is selected in turn and its collected rows are deleted in one call.
                this.getModel().setEntryCurrentRowIndex("itementry", entry.getKey());
                this.getModel()
                        .deleteEntryRows("subentryentity",
                                entry.getValue().stream().mapToInt(Integer::valueOf).toArray());
            }
        }
        getView().updateView("subentryentity");
        this.getModel().setEntryCurrentRowIndex("itementry", oldCurrentRowId);
    }

    /**
     * 匹配促销
     *
     * @param orderId 订单id
     */
    private void matchPromotion(long orderId)
    {
        // An order that is already saved and has unsaved edits is saved first, because promotions
        // are matched by orderId. If that save fails, matching stops and the promotion entry is
        // left untouched.
        if (getModel().getDataChanged() && getModel().getDataEntity().getLong("id") > 0)
        {
            OperationResult result = autoSave(false);
            if (!result.isSuccess())
            {
                return;
            }
        }
        DynamicObjectCollection promotionEntryColl = this.getModel().getEntryEntity("promotion_entry");

        List<DynamicObject> orderPromotionEntryList = PromotionServiceHelper
                .getSaleOrderPromotionPolicyResult(orderId, promotionEntryColl.getDynamicObjectType());
        if (!CommonUtils.isNull(orderPromotionEntryList))
        {
            createPromotionEntry(orderPromotionEntryList);
            // If any matched row needs a gift selection, the selection form is opened and
            // discounts are not calculated here. Otherwise gift items and discounts are produced
            // immediately.
            Object[] selectPresent = orderPromotionEntryList.stream()
                    .filter(obj -> obj.getBoolean("selectpresent")).toArray();
            if (!CommonUtils.isNull(selectPresent))
            {
                List<DynamicObject> presentDynObjList = orderPromotionEntryList.stream()
                        .filter(obj -> obj.getBoolean("promotionispresent") && obj.getBoolean("selectpresent"))
                        .collect(Collectors.toList());
                showPromotionPresentForm(presentDynObjList, "present_select");
            }
            else
            {
                Set<Long> selectPromEntryIdSet = promotionEntryColl.stream()
                        .filter(obj -> obj.getBoolean("promotionispresent")).map(obj -> obj.getLong("id"))
                        .collect(Collectors.toSet());
                createPresentItemEntry(promotionEntryColl, selectPromEntryIdSet);
                // 计算折扣金额
                calculatePromotionDiscount();
                getView().updateView("promotion_entry");
                setPromotionEntityEnable();
                setIsJoinPromotionByPromotinoEntry();
            }
        }
        else
        {
            getView().showTipNotification(ResManager.loadKDString("无可匹配的促销政策。",
                    "SaleOrderEdit_48", "occ-ocbsoc-formplugin"));
        }
        int rowCount = this.getModel().getEntryRowCount("promotion_entry");
        // The update time is set only when promotion rows exist and is cleared to null otherwise,
        // including when nothing matched.
        this.getModel().setValue("promotionupatetime", rowCount > 0 ? TimeServiceHelper.now() : null);
    }

    /**
     * 计算折扣金额
     */
    private void calculatePromotionDiscount()
    {
        DynamicObjectCollection promotionEntryColl = this.getModel().getEntryEntity("promotion_entry");
        Map<Long, BigDecimal> planeDeductAmountMap = SaleOrderBusinessHelper.getPlaneDeductAmountMap(promotionEntryColl);
        DynamicObjectCollection itemEntryColl = this.getModel().getEntryEntity("itementry");

        String discountType = ChannelDeployUtil.getPromotionType();
        boolean isSelectPromotionDiscount = false;
        boolean isSelectPriceDiscount = true;
        boolean isTax = getBooleanValue("istax"); // 是否含税 含税模式：单价包含税，不含税模式：单价不包含税；
        for (DynamicObject itemEntryObj : itemEntryColl)
        {
            // Promotional rows and combination child rows (combineparentid > 0) never receive a
            // promotion discount.
            if(itemEntryObj.getBoolean("ispromotion") || itemEntryObj.getLong("combineparentid") > 0)
                continue;
            long entryId = itemEntryObj.getLong("id");
            BigDecimal planeDeductAmount = planeDeductAmountMap.get(entryId);
            planeDeductAmount = planeDeductAmount != null ? planeDeductAmount : BigDecimal.ZERO;
            if (planeDeductAmount.compareTo(BigDecimal.ZERO) > 0)
            {
                BigDecimal priceDiscount = BigDecimal.ZERO;
                // priceDiscount stays zero unless the configured type is a customer or company
                // promotion discount. It is then compared with the planned deduction to choose
                // which discount applies.
                if (PromotionDiscounTypeEnum.CUSOMTER_PROMOTIONDISCOUNT.getValue().equals(discountType)
                        || PromotionDiscounTypeEnum.COMPANY_PROMOTIONDISCOUNT.getValue().equals(discountType))
                {
                    if (isTax) // 含税 单价已含税
                    {
                        // Here, setScale(10, 4) means scale 10 with ROUND_HALF_UP.
                        priceDiscount = itemEntryObj.getBigDecimal("approveqty")
                                .multiply(itemEntryObj.getBigDecimal("pricediscount")).setScale(10, 4); // 优惠价
                    }
                    else
                    {
                        // In tax-exclusive mode the unit discount is grossed up by the tax rate.
                        // For example, rate 13 becomes 0.13, and discount 5 becomes 5 × 1.13 =
                        // 5.65. With approveqty 10 this gives 56.5.
                        BigDecimal taxRate = itemEntryObj.getBigDecimal("taxrate");// 不含税时，用税率将不含税价换算为含税价
                        taxRate = taxRate.divide(BigDecimalConstants.ONEHUNDRED, taxRate.scale() + 2,
                                BigDecimal.ROUND_HALF_UP);
                        BigDecimal taxPrice = itemEntryObj.getBigDecimal("pricediscount")
                                .multiply(BigDecimalConstants.ONE.add(taxRate));
                        priceDiscount = itemEntryObj.getBigDecimal("approveqty").multiply(taxPrice)
                                .setScale(10, 4);
                        // 优惠价
                    }
                }
                // Element 0 decides whether the promotion discount is applied. Element 1 decides
                // whether the price discount is kept.
                boolean[] selectDiscount =
                        SaleOrderBusinessHelper.getDiscountType(discountType, priceDiscount, planeDeductAmount);
                isSelectPromotionDiscount = selectDiscount[0];
                isSelectPriceDiscount = selectDiscount[1];
            }
            int rowIndex = itemEntryObj.getInt("seq") - 1;
            BigDecimal promotionDiscount = BigDecimal.ZERO;
            if (isSelectPromotionDiscount)
            {
                // The discount is limited to the row amount. This is taxamount when the price
                // discount is kept, otherwise beforetaxamount. For example, taxamount 80 with
                // planned 100 gives 80.
                BigDecimal taxAmount = isSelectPriceDiscount
                        ? BigDecimalUtil.toBigDecimal(getValue("taxamount", rowIndex)) : BigDecimalUtil.toBigDecimal(getValue("beforetaxamount", rowIndex));
                if (taxAmount.compareTo(BigDecimal.ZERO) > 0 && planeDeductAmount.compareTo(BigDecimal.ZERO) > 0)
                {
                    promotionDiscount = BigDecimalUtil.min(taxAmount, planeDeductAmount);
                    setActualDeductAmount(promotionEntryColl, entryId, promotionDiscount);
                }
            }
            setValue("promotiondiscount", promotionDiscount, rowIndex);
            if (!isSelectPriceDiscount)
            {
                // autoedititementry is true only while pricediscount is cleared by the program.
                setValue("autoedititementry", true);
                setValue("pricediscount", null, rowIndex);
                setValue("autoedititementry", false);
            }
        }
    }

    /**
     * 设置实际抵扣金额
     *
     * @param promotionEntryColl 促销明细
     * @param entryId 订单明细id
     * @param promotionDiscount 促销折扣金额
     */
    private void setActualDeductAmount(DynamicObjectCollection promotionEntryColl, long entryId,
                                       BigDecimal promotionDiscount)
    {
        int size = promotionEntryColl.size();
        for (int i = 0; i < size; i++)
        {
            long orderEntryId = promotionEntryColl.get(i).getLong("orderentryid");
            DynamicObject promotionEntryDynObj = (DynamicObject) promotionEntryColl.get(i);

            BigDecimal planeAmount = promotionEntryDynObj.getBigDecimal("planedeductamount");
            // The row discount is spread over this entry's promotion rows in collection order.
            // Each row gets the smaller of its planned amount and what remains. For example, 80
            // over planned 50 and 50 gives 50 then 30. After that, the remainder is -20, so later
            // rows are left as they are.
            if (orderEntryId == entryId && promotionDiscount.compareTo(BigDecimal.ZERO) > 0
                    && planeAmount.compareTo(BigDecimal.ZERO) > 0)
            {
                BigDecimal actualAmount;
                if (planeAmount.compareTo(promotionDiscount) <= 0)
                {
                    actualAmount = planeAmount;
                }
                else
                {
                    actualAmount = promotionDiscount;
                }
                this.getModel()
                        .setValue("actualdeductamount", actualAmount, promotionEntryDynObj.getInt("seq") - 1);
                promotionDiscount = promotionDiscount.subtract(planeAmount);
            }
        }
    }

    /**
     * 匹配并生成促销政策明细数据
     *
     * @param orderPromotionEntryList 匹配到的促销明细
     */
    private void createPromotionEntry(List<DynamicObject> orderPromotionEntryList)
    {
        this.getModel().deleteEntryData("promotion_entry");
        int size = orderPromotionEntryList.size();
        // Rows are created into an emptied entry, so promotion row i corresponds to matched result
        // i.
        this.getModel().batchCreateNewEntryRow("promotion_entry", orderPromotionEntryList.size());
        DynamicObjectCollection promotionEntryColl = this.getModel().getEntryEntity("promotion_entry");

        DataEntityPropertyCollection propertyColl = promotionEntryColl.getDynamicObjectType().getProperties();
        for (int i = 0; i < size; i++)
        {
            DynamicObject entryDynObj = (DynamicObject) promotionEntryColl.get(i);
            DynamicObject orderPromotionEntry = orderPromotionEntryList.get(i);
            // Properties are copied by name using the promotion entry type, which is the type
            // passed to the matching service.
            for (IDataEntityProperty iDataEntityProperty : propertyColl)
            {
                String key = iDataEntityProperty.getName();
                entryDynObj.set(key, orderPromotionEntry.get(key));
            }

            // processstatus is "0" only for gift rows that still need a selection, and "1" for all
            // others.
            if (orderPromotionEntry.getBoolean("promotionispresent") && orderPromotionEntry.getBoolean("selectpresent"))
            {
                entryDynObj.set("processstatus", "0");
            }
            else
            {
                entryDynObj.set("processstatus", "1");
            }
            // seq is renumbered 1..N after the copy, which overwrites any seq taken from the
            // matched data.
            entryDynObj.set("seq", i + 1);
        }
        getView().updateView("promotion_entry");
    }


}
