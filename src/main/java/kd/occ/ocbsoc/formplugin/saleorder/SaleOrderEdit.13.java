package kd.occ.ocbsoc.formplugin.saleorder;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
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
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.CellClickListener;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.billtype.BillTypeServiceHelper;
import kd.occ.ocbase.business.billalgorithm.SaleOrderFetchTaxPriceForm;
import kd.occ.ocbase.business.helper.SaleOrderMatchInventoryHelper;
import kd.occ.ocbase.business.helper.saleorder.SaleOrderBusinessHelper;
import kd.occ.ocbase.common.enums.item.ItemSaleControlTypeEnum;
import kd.occ.ocbase.common.pojo.ItemSaleControlVO;
import kd.occ.ocbase.common.pojo.ocic.AvailableChannelStockParamVO;
import kd.occ.ocbase.common.pojo.ocic.AvailableChannelStockResultVO;
import kd.occ.ocbase.common.pojo.ocic.AvailableOrgStockParamVO;
import kd.occ.ocbase.common.pojo.ocic.AvailableOrgStockResultVO;
import kd.occ.ocbase.common.util.BigDecimalUtil;
import kd.occ.ocbase.common.util.BillTypeParameterHelper;
import kd.occ.ocbase.common.util.ChannelDeployUtil;
import kd.occ.ocbase.common.util.CommonUtils;
import kd.occ.ocbase.common.util.DynamicObjectUtils;
import kd.occ.ocbase.common.util.F7Utils;
import kd.occ.ocbase.common.util.StringUtils;
import kd.occ.ocbase.common.util.SysParamsUtil;
import kd.occ.ocbase.formplugin.base.OcbaseBillPlugin;

public class SaleOrderEdit extends OcbaseBillPlugin
  implements BeforeF7SelectListener, RowClickEventListener, CellClickListener, TabSelectListener, ISaleOrderPrivatePlugin
{
  private static Log log = LogFactory.getLog(SaleOrderEdit.class);

  private static final String[] RECNTRYSUMFIELDSTRS = { "usedamount", "closeusedamount", "actualusedamount" };

  /**
   * Cleared when the low-price confirmation is shown.
   */
  private boolean isCanSubmit = true;

  /**
   * Limits the bill type picker to types whose "customerowner" parameter matches the supply
   * relation: "A" goes with "A" and "B" with "B", and the parameter side ignores case. If nothing
   * matches, including when the supply relation is neither "A" nor "B", no filter is added and
   * every bill type stays selectable.
   */
  private void setBillTypeDataF7Select(BeforeF7SelectEvent e)
  {
    Set billTypeIdSet = new HashSet(10);
    Map<Object, DynamicObject> billTypeMap = BillTypeServiceHelper.getBillTypeObject("ocbsoc_saleorder");
    Object supplyRelation = getValue("supplyrelation");
    for (Map.Entry<Object, DynamicObject> entry : billTypeMap.entrySet()) {
      long billTypeId = ((Long)entry.getKey()).longValue();
      DynamicObject dynObj = BillTypeParameterHelper.getBillTypeParameter("ocbsoc_saleorder", billTypeId);
      String customerOwner = DynamicObjectUtils.getString(dynObj, "customerowner");
      if (((("A".equals(supplyRelation)) && ("A".equalsIgnoreCase(customerOwner))) || (("B".equals(supplyRelation)) && ("B".equalsIgnoreCase(customerOwner))))) {
        billTypeIdSet.add(Long.valueOf(billTypeId));
      }
    }
    if (!CommonUtils.isNull(billTypeIdSet)) {
      QFilter filter = new QFilter("id", "in", billTypeIdSet);
      F7Utils.addF7Filter(e, filter);
    }
  }

  protected void setDefaultValueByBillTypeData()
  {
    long billTypeId = DynamicObjectUtils.getPkValue(getF7Value("billtypedata"));
    setBillParametersByBillTypeId(billTypeId);
  }

  private void verifySaleControlItemId() {
    // Deletes every item row whose item has a sale-control message, then shows all messages
    // together, one per line.
    Map<Long, String> itemIdMsgMap = SaleOrderBusinessHelper.verifySaleControlItemIdBySaleOrder(getModel().getDataEntity(true));
    StringBuilder contentSb = new StringBuilder();
    for (Map.Entry<Long, String> entryMap : itemIdMsgMap.entrySet()) {
      contentSb.append((String)entryMap.getValue()).append("\n");
    }
    if (contentSb.length() > 0) {
      DynamicObjectCollection itemEntryColl = getModel().getEntryEntity("itementry");
      int size = itemEntryColl.size();
      Set<Integer> deleteIndexSet = new HashSet<>(size);
      for (int i = 0; i < size; i++) {
        DynamicObject entryDynObj = (DynamicObject)itemEntryColl.get(i);
        // Rows whose item has no message are kept.
        if (!StringUtils.isNotNull((String)itemIdMsgMap.get(Long.valueOf(DynamicObjectUtils.getPkValue(entryDynObj, "itemid")))))
          continue;
        deleteIndexSet.add(Integer.valueOf(i));
      }

      // Indices come from a HashSet, so they are passed in no particular order, all in a single
      // delete call.
      int[] deleteIndexs = deleteIndexSet.stream().mapToInt(Integer::valueOf).toArray();
      getModel().deleteEntryRows("itementry", deleteIndexs);

      getView().showConfirm(ResManager.loadKDString("可销商品范围校验", "SaleOrderEdit_57", "occ-ocbsoc-formplugin", new Object[0]), contentSb.toString(), MessageBoxOptions.OK, ConfirmTypes.Default, null);
    }
  }

  private boolean isShowPresent() {
    return !(CommonUtils.isNull(getManuleSelectPresentDynObjList()));
  }

  /**
   * Gift promotion rows the user has selected and whose process status is still "0".
   */
  private List<DynamicObject> getManuleSelectPresentDynObjList() {
    DynamicObjectCollection promotionEntryColl = getModel().getEntryEntity("promotion_entry");
    return ((List)promotionEntryColl.stream()
      .filter(obj -> ((obj.getBoolean("promotionispresent")) && (obj.getBoolean("selectpresent")) && ("0".equals(obj.getString("processstatus")))))
      .collect(Collectors.toList()));
  }

  /**
   * Rewrites footer totals. On a "usedamount" change, receipt rows of offset type "3" count
   * negatively: rows 100 (type 1) and 30 (type 3) total 70. stripTrailingZeros plus toPlainString
   * shows 70.00 as "70" and keeps 100 as "100", not "1E+2".
   */
  private void setItemEntrySumFiled(String fieldKey) {
    if ("usedamount".equals(fieldKey)) {
      DynamicObjectCollection recEntryColl = getModel().getEntryEntity("recentryentity");
      EntryGrid grid = (EntryGrid)getView().getControl("recentryentity");

      for (String fieldStr : RECNTRYSUMFIELDSTRS) {
        Map map = new HashMap();
        BigDecimal value = (BigDecimal)recEntryColl.stream()
          .map(obj -> ("3".equals(DynamicObjectUtils.getString(obj.getDynamicObject("receiptoffsetid"), "type")))
          ? obj.getBigDecimal(fieldStr).negate() : obj.getBigDecimal(fieldStr))
          .reduce(BigDecimal.ZERO, BigDecimal::add);
        map.put(fieldStr, value.stripTrailingZeros().toPlainString());
        grid.setFloatButtomData(map);
      }

    } else {
      List fieldList = Arrays.asList(ITEMENTRYSUMFIELDSTRS);
      if ((!fieldList.contains(fieldKey)) && (!"taxprice".equals(fieldKey)) && (!"pricediscount".equals(fieldKey))) {
        return;
      }

      DynamicObjectCollection itemEntryColl = getModel().getEntryEntity("itementry");
      List combEntryList = (List)itemEntryColl.stream()
        .filter(obj -> isCombEntry(obj.getDynamicObject("itemid"))).collect(Collectors.toList());
      // Item footers are overridden only when at least one combined row exists. The totals then
      // leave out every row isCombEntry reports as combined.
      if (CommonUtils.isNull(combEntryList)) {
        return;
      }
      List<DynamicObject> entryList = (List)itemEntryColl.stream()
        .filter(obj -> !(isCombEntry(obj.getDynamicObject("itemid")))).collect(Collectors.toList());
      EntryGrid grid = (EntryGrid)getView().getControl("itementry");

      for (String fieldStr : ITEMENTRYSUMFIELDSTRS) {
        Map map = new HashMap();
        BigDecimal value = (BigDecimal)entryList.stream()
          .map(obj -> obj.getBigDecimal(fieldStr))
          .reduce(BigDecimal.ZERO, BigDecimal::add);
        map.put(fieldStr, value.stripTrailingZeros().toPlainString());
        grid.setFloatButtomData(map);
      }
    }
  }

  /**
   * The "hasRight" page-cache flag exists only for the duration of this save. Automatic promotion
   * is skipped unless the caller asks for it.
   */
  private OperationResult autoSave(boolean isAutoPromotion)
  {
    getView().getPageCache().put("hasRight", "true");
    OperateOption paramOperateOption = OperateOption.create();
    paramOperateOption.setVariableValue("notShowSaveMessage", "true");
    paramOperateOption.setVariableValue("ishasright", String.valueOf(true));
    if (!isAutoPromotion)
      paramOperateOption.setVariableValue("ignoreautopromotion", String.valueOf(true));
    OperationResult operationResult = getView().invokeOperation("save", paramOperateOption);
    getView().getPageCache().remove("hasRight");
    return operationResult;
  }

  /**
   * Marks a row as joined when its entry id appears on a promotion row with process status "1".
   * The row index is derived as seq - 1, so seq is taken to be 1-based and in row order.
   */
  private void setIsJoinPromotionByPromotinoEntry() {
    DynamicObjectCollection promotionEntryColl = getModel().getEntryEntity("promotion_entry");
    DynamicObjectCollection itemEntryColl = getModel().getEntryEntity("itementry");
    Set orderEntryIdSet = (Set)promotionEntryColl.stream()
      .filter(obj -> "1".equals(obj.getString("processstatus")))
      .map(obj -> Long.valueOf(obj.getLong("orderentryid")))
      .collect(Collectors.toSet());
    for (DynamicObject itemEntryObj : itemEntryColl) {
      long entryId = itemEntryObj.getLong("id");
      int rowIndex = itemEntryObj.getInt("seq") - 1;
      setValue("isjoinpromotion", Boolean.valueOf(orderEntryIdSet.contains(Long.valueOf(entryId))), rowIndex);
    }
  }

  /**
   * Automatic promotion needs both the promotion switch and the auto-promotion switch on for the
   * sales org.
   */
  private boolean isAutoPromotion() {
    long saleOrgId = DynamicObjectUtils.getPkValue(getF7Value("saleorgid"));
    boolean isOpenPromotion = ChannelDeployUtil.getOpenPromotion(saleOrgId);
    boolean isOpenAutoPromotion = ChannelDeployUtil.getOpenAutoPromotion(saleOrgId);
    return ((isOpenPromotion) && (isOpenAutoPromotion));
  }

  /**
   * Logs the current call stack at info level without throwing. The prefix holds customValue, bill
   * status and bill number joined by "_". Frame fields are concatenated without separators, one
   * frame per line.
   */
  private void showLog(String customValue) {
    Throwable ex = new Throwable();
    StackTraceElement[] stack = ex.getStackTrace();
    if (!(CommonUtils.isNull(stack))) {
      StringBuilder sb = new StringBuilder();
      sb.append("cancelMatchPromotion begin:").append(
        StringUtils.join("_", new Object[] { customValue, getModel().getDataEntity().getString("billstatus"), getModel().getDataEntity().getString("billno") }));
      for (StackTraceElement stackTraceElement : stack) {
        sb.append(stackTraceElement.getClassName());
        sb.append(stackTraceElement.getFileName());
        sb.append(stackTraceElement.getLineNumber());
        sb.append(stackTraceElement.getMethodName()).append("\n");
      }
      log.info(sb.toString());
    }
  }

  /**
   * Sale control is by sales channel when one is chosen (id > 0), otherwise by sales org.
   */
  private ItemSaleControlVO getItemSaleControlVO()
  {
    long saleOrgId = DynamicObjectUtils.getPkValue(getF7Value("saleorgid"));
    long saleChannelId = DynamicObjectUtils.getPkValue(getF7Value("salechannelid"));
    long orderChannelId = DynamicObjectUtils.getPkValue(getF7Value("orderchannelid"));

    boolean isVerifyItemStatus = getIsVerifyItemStatus();

    ItemSaleControlTypeEnum itemSaleControlType = ItemSaleControlTypeEnum.BYSALEORG;
    if (saleChannelId > 0L) {
      itemSaleControlType = ItemSaleControlTypeEnum.BYSALECHANNEL;
    }

    return new ItemSaleControlVO(saleOrgId, saleChannelId, orderChannelId, itemSaleControlType, isVerifyItemStatus);
  }

  /**
   * Low-price check modes: "0" is off; "1" asks the user, returns true and blocks submit until the
   * confirm callback; "2" restores the old price and returns false. Gift rows, prices at or above
   * the lowest price, and any other mode pass.
   */
  private boolean verifyTaxPrice(Object oldValue, int rowIndex)
  {
    String isLowPriceCheck = SysParamsUtil.isLowPriceCheck();
    BigDecimal taxPrice = BigDecimalUtil.toBigDecimal(getValue("taxprice", rowIndex));
    BigDecimal lowestPrice = BigDecimalUtil.toBigDecimal(getValue("lowestprice", rowIndex));

    if ((getBooleanValue("ispresent", rowIndex)) || ("0".equals(isLowPriceCheck)) || (taxPrice.compareTo(lowestPrice) >= 0)) {
      return true;
    }
    if ("1".equals(isLowPriceCheck)) {
      ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener("taxprice", this);
      BigDecimal oldTaxPrice = BigDecimalUtil.toBigDecimal(oldValue);
      // Callback key as "taxprice_row_old_new", e.g. "taxprice_2_10_8", so the callback can
      // restore the old price on that row.
      String customValue = StringUtils.join("_", new Object[] { "taxprice", Integer.valueOf(rowIndex), oldTaxPrice, taxPrice });
      this.isCanSubmit = false;

      getView().showConfirm(ResManager.loadKDString("含税单价不能低于最低限价，确认修改吗？", "SaleOrderEdit_60", "occ-ocbsoc-formplugin", new Object[0]), "", MessageBoxOptions.YesNo, ConfirmTypes.Default, confirmCallBacks, null, customValue);

    }
    else if ("2".equals(isLowPriceCheck)) {
      setValue("taxprice", oldValue, rowIndex, false);
      getView().showTipNotification(ResManager.loadKDString("含税单价不能低于最低限价。", "SaleOrderEdit_61", "occ-ocbsoc-formplugin", new Object[0]));
      return false;
    }
    return true;
  }

  /**
   * Queries stock for all selected rows in one batch. Each row's key is rebuilt for the lookup,
   * and rows without a result show 0.
   */
  private void showAvailableOrgStock(int[] selectRows) {
    int size = selectRows.length;
    List availableParamList = new ArrayList(size);
    for (int i = 0; i < size; i++) {
      int rowIndex = selectRows[i];
      AvailableOrgStockParamVO paramVO = getAvailableOrgStockParamVO(rowIndex);
      availableParamList.add(paramVO);
    }
    Map availableStockMap = SaleOrderMatchInventoryHelper.queryAvailableOrgStock(availableParamList);
    for (int i = 0; i < size; i++) {
      int rowIndex = selectRows[i];
      AvailableOrgStockParamVO paramVO = getAvailableOrgStockParamVO(rowIndex);
      BigDecimal availableQty = BigDecimal.ZERO;
      if (availableStockMap.containsKey(paramVO.getCustomerKey())) {
        availableQty = ((AvailableOrgStockResultVO)availableStockMap.get(paramVO.getCustomerKey())).getAvailableQty();
      }
      setValue("availableqty", availableQty.stripTrailingZeros().toPlainString(), rowIndex);
    }
  }

  /**
   * Admin division stays 0 when the row has no entry address.
   */
  private AvailableOrgStockParamVO getAvailableOrgStockParamVO(int rowIndex) {
    DynamicObject entryDynObj = getModel().getEntryRowEntity("itementry", rowIndex);
    long saleOrgId = DynamicObjectUtils.getPkValue(getF7Value("saleorgid"));
    long adminDivisionId = 0L;
    String adminDivisionIdStr = DynamicObjectUtils.getString(entryDynObj, "entryaddressid");
    if (StringUtils.isNotEmpty(adminDivisionIdStr)) {
      adminDivisionId = DynamicObjectUtils.getPkValue(entryDynObj, "entryaddressid");
    }
    long itemId = DynamicObjectUtils.getPkValue(entryDynObj, "itemid");
    long materialId = DynamicObjectUtils.getPkValue(entryDynObj, "materialid");
    long auxPtyId = DynamicObjectUtils.getPkValue(entryDynObj, "auxptyid");
    long invtypeId = DynamicObjectUtils.getPkValue(entryDynObj, "stocktype");

    AvailableOrgStockParamVO paramVO = new AvailableOrgStockParamVO(saleOrgId, adminDivisionId, itemId, materialId, auxPtyId, invtypeId);
    paramVO.setUnitId(DynamicObjectUtils.getPkValue(entryDynObj, "unit"));
    paramVO.setBaseUnitId(DynamicObjectUtils.getPkValue(entryDynObj, "baseunit"));

    return paramVO;
  }

  private AvailableChannelStockParamVO getAvailableChannelStockParamVO(int rowIndex) {
    DynamicObject entryDynObj = getModel().getEntryRowEntity("itementry", rowIndex);
    long channelId = DynamicObjectUtils.getPkValue(getF7Value("salechannelid"));
    long itemId = DynamicObjectUtils.getPkValue(entryDynObj, "itemid");
    long materialId = DynamicObjectUtils.getPkValue(entryDynObj, "materialid");
    long auxPtyId = DynamicObjectUtils.getPkValue(entryDynObj, "auxptyid");
    long baseUnitId = DynamicObjectUtils.getPkValue(entryDynObj, "baseunit");
    long unitId = DynamicObjectUtils.getPkValue(entryDynObj, "unit");
    return new AvailableChannelStockParamVO(channelId, itemId, materialId, auxPtyId, baseUnitId, unitId);
  }

  private void showAvailableChannelStock(int[] selectRows) {
    int size = selectRows.length;
    List availableParamList = new ArrayList(size);
    for (int i = 0; i < size; i++) {
      int rowIndex = selectRows[i];
      AvailableChannelStockParamVO paramVO = getAvailableChannelStockParamVO(rowIndex);
      availableParamList.add(paramVO);
    }
    Map availableStockMap = SaleOrderMatchInventoryHelper.queryAvailableChannelStock(availableParamList);
    for (int i = 0; i < size; i++) {
      int rowIndex = selectRows[i];
      AvailableChannelStockParamVO paramVO = getAvailableChannelStockParamVO(rowIndex);
      BigDecimal availableQty = BigDecimal.ZERO;
      if (availableStockMap.containsKey(paramVO.getCustomerKey())) {
        availableQty = ((AvailableChannelStockResultVO)availableStockMap.get(paramVO.getCustomerKey())).getAvailableQty();
      }
      setValue("availableqty", availableQty.stripTrailingZeros().toPlainString(), rowIndex);
    }
  }

  /**
   * Picks the display text for an available quantity, checking the rules in order: enough, then
   * tension, then stockout. Enough applies when qty > enoughqty, tension when tensionbeginqty <
   * qty <= tensionendqty, and stockout when qty <= stockoutqty. For example, with enough 100,
   * tension 20..100 and stockout 0, qty 150 is enough, 50 is tension, 0 is stockout, and 10
   * matches none and yields "".
   */
  private String getStockQtyShowValue(DynamicObject customerParam, BigDecimal availableQty) {
    String qtyStr = "";
    boolean enableEnough = DynamicObjectUtils.getBoolean(customerParam, "enableenough");

    boolean enableTension = DynamicObjectUtils.getBoolean(customerParam, "enabletension");

    boolean enableStockout = DynamicObjectUtils.getBoolean(customerParam, "enablestockout");

    if ((enableEnough) && (availableQty.compareTo(DynamicObjectUtils.getBigDecimal(customerParam, "enoughqty")) > 0))
    {
      // Show type "1" shows the configured text instead of the number.
      if ("1".equals(DynamicObjectUtils.getString(customerParam, "enoughshowtype")))
        qtyStr = DynamicObjectUtils.getString(customerParam, "enoughshowvalue");
      else {
        qtyStr = availableQty.stripTrailingZeros().toPlainString();
      }

    }
    else if ((enableTension) && (availableQty.compareTo(DynamicObjectUtils.getBigDecimal(customerParam, "tensionbeginqty")) > 0) && (availableQty.compareTo(DynamicObjectUtils.getBigDecimal(customerParam, "tensionendqty")) <= 0))
    {
      if ("1".equals(DynamicObjectUtils.getString(customerParam, "tensionshowtype")))
        qtyStr = DynamicObjectUtils.getString(customerParam, "tensionshowvalue");
      else {
        qtyStr = availableQty.stripTrailingZeros().toPlainString();
      }

    }
    else if ((enableStockout) && (availableQty.compareTo(DynamicObjectUtils.getBigDecimal(customerParam, "stockoutqty")) <= 0))
    {
      if ("1".equals(DynamicObjectUtils.getString(customerParam, "stockoutshowtype")))
        qtyStr = DynamicObjectUtils.getString(customerParam, "stockoutshowvalue");
      else {
        qtyStr = availableQty.stripTrailingZeros().toPlainString();
      }

    }

    return qtyStr;
  }

  /**
   * Empty when merged pricing is off, which makes setMergePrice return at once.
   */
  private Set<Long> getMergeItemIdSet(int[] selectRows) {
    Set itemIdSet = new HashSet(selectRows.length);
    if (SysParamsUtil.isMerGetPrice()) {
      for (int rowIndex : selectRows) {
        DynamicObject entryDynObj = getModel().getEntryRowEntity("itementry", rowIndex);
        itemIdSet.add(Long.valueOf(DynamicObjectUtils.getPkValue(entryDynObj, "itemid")));
      }
    }
    return itemIdSet;
  }

  /**
   * Refetches the price once per item in the set. Each id is removed on its first eligible row, so
   * if item A sits in rows 1 and 3, only row index 0 is refetched. Gift rows, promotion rows and
   * rows with a combine parent are skipped and never consume an id.
   */
  private void setMergePrice(Set<Long> itemIdSet) {
    if ((!SysParamsUtil.isMerGetPrice()) || (CommonUtils.isNull(itemIdSet))) {
      return;
    }
    DynamicObjectCollection itemEntryColl = getModel().getEntryEntity("itementry");
    SaleOrderFetchTaxPriceForm fetchTaxPrice = new SaleOrderFetchTaxPriceForm(getView());
    for (DynamicObject entryDynObj : itemEntryColl) {
      int rowIndex = entryDynObj.getInt("seq") - 1;
      if ((entryDynObj.getBoolean("ispresent")) || (entryDynObj.getBoolean("ispromotion")) || 
        (entryDynObj.getLong("combineparentid") > 0L))
        continue;
      long itemId = DynamicObjectUtils.getPkValue(entryDynObj, "itemid");
      if (!(itemIdSet.remove(Long.valueOf(itemId))))
        continue;
      fetchTaxPrice.fetchTaxPrice(rowIndex, itemEntryColl.size());
    }
  }

  /**
   * Any supply relation other than "B", including null, gives rebate account type "A".
   */
  private void setRebateAccountType(Object supplyRelation)
  {
    if("B".equals(supplyRelation))
      setValue("rebateaccounttype","B");
    else
      setValue("rebateaccounttype","A");
  }

}
