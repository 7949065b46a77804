package kd.occ.ocbsoc.formplugin.saleorder;

import java.math.BigDecimal;
import java.text.MessageFormat;
import java.util.Map;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IPageCache;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.CellClickListener;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.occ.ocbase.business.billalgorithm.SaleOrderFetchTaxPriceForm;
import kd.occ.ocbase.business.helper.saleorder.SaleOrderBusinessHelper;
import kd.occ.ocbase.common.enums.GoodsTypeEnum;
import kd.occ.ocbase.common.enums.ococic.InventoryMatchStatusEnum;
import kd.occ.ocbase.common.pojo.ocic.InventoryMatchResultVO;
import kd.occ.ocbase.common.status.SaleOrderStatus;
import kd.occ.ocbase.common.util.BigDecimalUtil;
import kd.occ.ocbase.common.util.CommonUtils;
import kd.occ.ocbase.common.util.CustomerParamsUtil;
import kd.occ.ocbase.common.util.DynamicObjectUtils;
import kd.occ.ocbase.common.util.OrderQuantityUtil;
import kd.occ.ocbase.common.util.StringUtils;
import kd.occ.ocbase.common.util.SysParamsUtil;
import kd.occ.ocbase.formplugin.base.OcbaseBillPlugin;

/**
 * Sale order form plugin: tax price fetching, inventory matching, rebate and balance handling,
 * order quantity checks and the combined-goods row updates.
 */
public class SaleOrderEdit extends OcbaseBillPlugin
    implements BeforeF7SelectListener, RowClickEventListener, CellClickListener, TabSelectListener, ISaleOrderPrivatePlugin {

  /**
   * Tax price lookup
   * 
   * @param index
   * @param entryCount
   */
  private void fetchTaxPrice(int index, int entryCount) {
    // Imported rows get no price lookup here, so the imported prices are left as they are.
    if (isFromImport()) {
      return;
    }
    Object itemId = getValue("itemid", index);
    Object parentEntryId = getValue("combineparentid", index);
    // Only rows with an item that are not child rows of a combined item (combineparentid missing
    // or <= 0) fetch a price.
    if (itemId != null && (parentEntryId == null || Long.parseLong(parentEntryId.toString()) <= 0)) {
      boolean isPresent = getBooleanValue("ispresent", index);
      boolean isPromotionEntry = getBooleanValue("ispromotion", index);
      // 仅有不为促销，或者是赠品时，才进行查询
      if (isPromotionEntry && !isPresent) {
        return;
      }
      // The change event is switched off while the price fields are filled, so the handlers do not
      // run again for each value set. It must be switched back on before the amount recalculation
      // below.
      triggerChangeEvent = false;
      SaleOrderFetchTaxPriceForm fetchTaxPrice = new SaleOrderFetchTaxPriceForm(getView());
      fetchTaxPrice.fetchTaxPrice(index, entryCount);
      triggerChangeEvent = true;

      calculateRecBillAmount("taxprice", index);
    }
  }

  /**
   * Inventory matching
   * 
   * @param key
   * @param index
   */
  protected void inventoryMatchByFieldKey(String key, int index) {
    switch (key) {
      case "itemid":
      case "sub_warehouseid":
      case "stocktype":
      case "entryreceiveaddressid":
      case "approveqty":
        String msg = inventoryMatch(index);
        if (!CommonUtils.isNull(msg)) {
          this.getView().showMessage(msg);
        }
        break;

      default:
        break;
    }
  }

  /**
   * Inventory matching of one item entry row
   *
   * @param index item entry row index
   * @return the shortage message, empty if there is none
   */
  private String inventoryMatch(int index) {
    String msg = "";

    // With supply relation "B", a newly created order skips inventory matching.
    if ("B".equals(getValue("supplyrelation")) && isNewCreate()) {
      return msg;
    }
    DynamicObject aimBill = this.getModel().getDataEntity(true);
    DynamicObject parentEntryDynObj = this.getModel().getEntryRowEntity("itementry", index);
    DynamicObject unit = parentEntryDynObj.getDynamicObject("unit");
    BigDecimal qty = BigDecimalUtil.toBigDecimal(parentEntryDynObj.getBigDecimal("approveqty"));
    DynamicObject itemDynObj = parentEntryDynObj.getDynamicObject("itemid");
    boolean isCombEntry = isCombEntry(itemDynObj);
    // Matching needs a unit, a non-zero approved quantity and an item. If any of them is missing,
    // the row is only cleaned up and no message is returned.
    if (!(null != unit && BigDecimal.ZERO.compareTo(qty) != 0 && null != itemDynObj)) {
      // q1:数量为0时，清除分录
      // q2:商品为组合商品时，清除分录
      if (isCombEntry || BigDecimal.ZERO.compareTo(qty) == 0) {
        DynamicObjectCollection deliverEntryColl = parentEntryDynObj.getDynamicObjectCollection("subentryentity");
        deliverEntryColl.clear();
      }
      if (null != itemDynObj && BigDecimal.ZERO.compareTo(qty) == 0) {
        this.setSubEntryCopy();
      }
      return msg;
    }
    // 组合商品不匹配库存
    if (isCombEntry) {
      return msg;
    }
    // 变更单只有一行分录时,直接同步批准数量
    boolean isChangeBill = "ocbsoc_xsaleorder".equals(getModel().getDataEntity().getDataEntityType().getName());
    DynamicObjectCollection deliverEntryColl = parentEntryDynObj.getDynamicObjectCollection("subentryentity");
    if (isChangeBill && deliverEntryColl.size() == 1) {
      DynamicObject deliverEntryDynObj = deliverEntryColl.get(0);
      deliverEntryDynObj.set("sub_qty", parentEntryDynObj.getBigDecimal("approveqty"));
      deliverEntryDynObj.set("sub_baseqty", parentEntryDynObj.getBigDecimal("approvebaseqty"));
      deliverEntryDynObj.set("sub_assistqty", parentEntryDynObj.getBigDecimal("approveassistqty"));
      this.updateViewPlanEntity(new String[] {"sub_qty"}, false);
      return msg;
    }

    // 非暂存状态不匹配库存
    if (!SaleOrderStatus.DRAFT.getValue().equals(getModel().getDataEntity().getString("billstatus"))) {
      return msg;
    }

    // seq is the row number shown to the user, not the 0-based index.
    int seq = parentEntryDynObj.getInt("seq");
    InventoryMatchResultVO matchInvResultVO = inventoryMatchByEntry(aimBill, parentEntryDynObj);
    if (null == matchInvResultVO) {
      return msg;
    }
    if (InventoryMatchStatusEnum.NO_ENOUGH.equals(matchInvResultVO.getQueryAllotStatus())) {
      msg = MessageFormat.format(
          ResManager.loadKDString(
              "\u7b2c{0}\u884c\u5546\u54c1\u53ef\u9500\u91cf\u4e0d\u8db3\u3002",
              "SaleOrderEdit_42", "occ-ocbsoc-formplugin", new Object[0]), seq);
    }
    // This message takes the earlier message as its first argument, so when both checks fail the
    // two texts are joined.
    if (InventoryMatchStatusEnum.NO_ENOUGH.equals(matchInvResultVO.getEntityInvStatus())) {
      msg = MessageFormat.format(
          ResManager.loadKDString(
              "{0}\u7b2c{1}\u884c\u5546\u54c1\u5373\u65f6\u5e93\u5b58\u4e0d\u8db3\u3002",
              "SaleOrderEdit_43", "occ-ocbsoc-formplugin", new Object[0]), msg, seq);
    }
    // The no-rule message replaces any earlier text. It is used only when both statuses report no
    // distribution rule.
    if (InventoryMatchStatusEnum.NO_DISTRIBUTIONRULE.equals(matchInvResultVO.getQueryAllotStatus())
        && InventoryMatchStatusEnum.NO_DISTRIBUTIONRULE.equals(matchInvResultVO.getEntityInvStatus())) {
      msg = MessageFormat.format(
          ResManager.loadKDString("\u7b2c{0}\u884c\u5546\u54c1\u6ca1\u6709\u5339\u914d\u5230\u5e93\u5b58\u5171\u4eab\u89c4\u5219\u3002",
              "SaleOrderEdit_21", "occ-ocbsoc-formplugin", new Object[0]),
          seq);
    }
    return msg;
  }



  /**
   * Matches one item row through the helper, then fills defaults on the delivery plan rows it
   * produced.
   */
  private InventoryMatchResultVO inventoryMatchByEntry(DynamicObject aimBill, DynamicObject parentEntryDynObj) {
    InventoryMatchResultVO matchInvResultVO =
        SaleOrderBusinessHelper.inventoryMatchByEntry(aimBill, parentEntryDynObj, isFromImport());

    DynamicObjectCollection deliverEntryColl = parentEntryDynObj.getDynamicObjectCollection("subentryentity");
    if (!CommonUtils.isNull(deliverEntryColl)) {
      // 设置分录一些字段默认值
      for (DynamicObject deliverEntryDynObj : deliverEntryColl) {
        this.setDeliverPlanEntry(deliverEntryDynObj, parentEntryDynObj);
      }
      // 执行F7带出
      BusinessDataServiceHelper.loadRefence(deliverEntryColl.toArray(), deliverEntryColl.getDynamicObjectType());
      this.setSubEntryCopy();
    }
    return matchInvResultVO;
  }



  /**
   * Get rebate account and remaining amount
   * 
   * @param key
   * @param index
   */
  private void getRebateAccountAmountInfo(String key, int index) {
    switch (key) {
      case "salechannelid":
      case "accounttypeid":
      case "settlecurrencyid":
      case "settleorgid":
      case "orderchannelid":
      case "balancechannelid":
        boolean isuserebateamount = SysParamsUtil.isUseRebateAmount();
        boolean isEnableBalModel = SysParamsUtil.isEnableBalModel();

        // The rebate-amount setting takes precedence. The balance model is used only when rebate
        // amounts are off.
        if (isuserebateamount) {
          // A change of account type refreshes only its own row. The other header fields refresh
          // every receipt row.
          if ("accounttypeid".equals(key)) {
            DynamicObject accounTypeDynObj = this.getEntryF7Value("recentryentity", "accounttypeid", index);
            setAvailableBalance(accounTypeDynObj, index);
          } else {
            DynamicObjectCollection recEntryColl = this.getModel().getEntryEntity("recentryentity");
            // The index parameter is reused as the row counter, starting from row 0.
            index = 0;
            DynamicObject accounTypeDynObj;
            for (DynamicObject recEntryDynObj : recEntryColl) {
              accounTypeDynObj = recEntryDynObj.getDynamicObject("accounttypeid");
              setAvailableBalance(accounTypeDynObj, index);
              index++;
            }
          }
        } else if (isEnableBalModel) {
          setAvailableBalanceByDefined();
        }
        DynamicObjectCollection recEntryColl = this.getModel().getEntryEntity("recentryentity");
        int size = recEntryColl.size();
        // Runs after the balances are set, for every receipt row. Rows whose offset type is "2"
        // lock the offset and used amount fields.
        for (int i = 0; i < size; i++) {
          // 预存款不可改变
          boolean isPayment = "2"
              .equals(DynamicObjectUtils.getString(getEntryF7Value("recentryentity", "receiptoffsetid", i), "type"));
          if (isPayment) {
            this.getView().setEnable(Boolean.FALSE, i, new String[] {"receiptoffsetid", "usedamount"});
          }
        }
        break;
      default:
        break;
    }
  }



  /**
   * Get the available balance:(Total amount of rebate account bills, sales center rebate, available balance of distributors)
   */
  private void setAvailableBalance(DynamicObject receiptOffsetDynObj, int index) {
    long accountId = DynamicObjectUtils.getPkValue(receiptOffsetDynObj);
    long settleOrgId = DynamicObjectUtils.getPkValue(getF7Value("settleorgid"));
    long customerId = DynamicObjectUtils.getPkValue(getF7Value("balancechannelid"), "customer");
    long channelId = DynamicObjectUtils.getPkValue(getF7Value("balancechannelid"));
    long settleCurrencyId = DynamicObjectUtils.getPkValue(getF7Value("settlecurrencyid"));
    long saleChannelId = DynamicObjectUtils.getPkValue(getF7Value("salechannelid"));
    BigDecimal availableBalanceAmount = SaleOrderBusinessHelper.getAvailableBalanceAmount(settleOrgId, customerId,
        channelId, saleChannelId, settleCurrencyId, accountId);
    this.setValue("availablebalance", availableBalanceAmount, index);
  }



  /**
   * Set the available balance from the rebate account pool service
   */
  private void setAvailableBalanceByDefined() {
    // The whole order, with its rows, is passed to the pool service. The 0L is the second argument
    // of getRebateAccounts.
    DynamicObject orderDynObj = this.getModel().getDataEntity(true);
    DynamicObject[] balanceDynObjs = (DynamicObject[]) DispatchServiceHelper.invokeBizService("occ", "occba",
        "Occba_RebateAccountPoolService", "getRebateAccounts", new Object[] {orderDynObj, 0L});
    DynamicObjectCollection recEntryColl = this.getModel().getEntryEntity("recentryentity");
    int index = 0;
    for (DynamicObject recEntryDynObj : recEntryColl) {
      BigDecimal availableBalanceAmount = BigDecimal.ZERO;
      long cashPoolId = 0L;
      if ((null != balanceDynObjs) && balanceDynObjs.length > 0) {
        for (DynamicObject balanceDynObj : balanceDynObjs) {
          long accountTypeId = DynamicObjectUtils.getPkValue(recEntryDynObj, "accounttypeid");
          if (accountTypeId == DynamicObjectUtils.getPkValue(balanceDynObj, "accounttype")) {
            long balanceId = balanceDynObj.getLong("id");
            // 根据已使用金额判断所带出的数据源(现金池)
            BigDecimal usedAmount = recEntryDynObj.getBigDecimal("usedamount");
            // && binds tighter than ||. A row with no used amount adds up every pool of its
            // account type. A row with a used amount adds only the pool equal to its own
            // cashpoolid. Example: two pools of balances 100 and 50 give 150 when nothing is used
            // yet, and 50 once the row is bound to the second pool.
            if (usedAmount.compareTo(ZERO) == 0 || usedAmount.compareTo(ZERO) != 0
                && balanceId == DynamicObjectUtils.getPkValue(recEntryDynObj, "cashpoolid")) {
              availableBalanceAmount = availableBalanceAmount.add(balanceDynObj.getBigDecimal("availablebalance"));
            }
            // The first pool matching the account type becomes the default cash pool.
            if (cashPoolId == 0L) {
              cashPoolId = balanceId;
            }
          }
        }
      }
      this.setValue("availablebalance", availableBalanceAmount, index);
      // 若无法通过已使用金额判断带出的数据源时
      if (DynamicObjectUtils.getPkValue(recEntryDynObj, "cashpoolid") == 0L)
        this.setValue("cashpoolid", cashPoolId, index);
      index++;
    }
  }

  /**
   * Show the knead price fields when the sale org uses knead pricing
   */
  private void setFieldsVisible() {
    boolean isKneadPrice = CustomerParamsUtil.isKneadPrice(this.getF7PKValue("saleorgid"));
    this.getView().setVisible(isKneadPrice, new String[] {"kneadtaxamount1", "substandardamount1"});
  }

  private void loadDeliveryRecorInnerTbPage() {
    QFilter filter = new QFilter("deliverydetail.mainbillentity", "=", "ocbsoc_saleorder");
    filter.and("deliverydetail.mainbillid", "=", Long.parseLong(this.getId().toString()));
    String id = this.getPageCache().get("loadtb-deliveryrecordtb");
    String isReflesh = this.getPageCache().get("refresh");
    // The record list is opened again when it was never shown or when the "refresh" flag is "1".
    // The flag is then reset to "0".
    if (null == id || "1".equals(isReflesh)) {
      FormShowParameter parameter = new FormShowParameter();
      // The page id is read before showForm and cached, so later calls find the embedded view
      // under "loadtb-deliveryrecordtb".
      String pageId = parameter.getPageId();
      parameter.setFormId("ocbsoc_orderdeli_record");
      parameter.getOpenStyle().setShowType(ShowType.InContainer);
      parameter.getOpenStyle().setTargetKey("deliveryrecordtb");
      parameter.setCustomParam("filterStr", filter.toSerializedString());
      this.getView().showForm(parameter);
      this.getPageCache().put("loadtb-deliveryrecordtb", pageId);
      this.getPageCache().put("refresh", "0");
    } else {
      // 重载列表数据
      this.getView().getView(id).invokeOperation("refresh");
      // 手动刷新子页面
      this.getView().sendFormAction(this.getView().getView(id));
    }
  }

  private boolean isLoaded(String key) {
    // Cache keys share the "loadtb-" prefix used when the embedded page is shown.
    return null != this.getPageCache().get("loadtb-" + key);
  }

  /**
   * Is it a combined item
   */
  private boolean isCombEntry(DynamicObject itemDynObj) {
    // Compares the item's "itemtypeid_id" value with the combined-goods type.
    return null != itemDynObj && GoodsTypeEnum.COMBINEGOODS.getValue()
        .equals(itemDynObj.getString(String.join("_", "itemtypeid", "id")));
  }

  /**
   * 批准数量校验大包装数量
   * 
   * @param key
   * @param index
   */
  private void checkOrderQuantity(String key, int index) {
    switch (key) {
      case "approveqty":
      case "itemid":
      case "unit":
      case "auxptyid":
        boolean isPromotionEntry = getBooleanValue("ispromotion", index);
        if (isPromotionEntry) {
          return;
        }
        String errorMsg = getOrderQuantityMsg(index);
        if (!StringUtils.isEmpty(errorMsg)) {
          // The message has the form "text&quantity". The suggested quantity follows the first
          // '&'.
          BigDecimal entryqty = new BigDecimal(errorMsg.split("&")[1]);
          errorMsg = errorMsg.split("&")[0];
          if (this.isOrderQuantityStrongControl()) {
            // 强控则带出大包装数量
            if ("approveqty".equals(key))
              triggerChangeEvent = false;
            setValue("approveqty", entryqty, index);
            setValue("reqqty", entryqty, index);
            triggerChangeEvent = true;
          }
          this.getView().showTipNotification(errorMsg);
          this.focusEntrySelectRow(index);
        }
        break;
      default:
        break;
    }
  }

  /**
   * 交易单位校验
   * 
   * @param index
   * @return 提示信息与建议数量，以&分隔；无问题时为空
   */
  private String getOrderQuantityMsg(int index) {
    int rowindex = index + 1;

    String errorHead = MessageFormat.format(
        ResManager.loadKDString(
            "\u7b2c{0}\u884c\u5546\u54c1\u6279\u51c6\u6570\u91cf\u9700",
            "SaleOrderEdit_44", "occ-ocbsoc-formplugin", new Object[0]),
        rowindex);
    DynamicObject item = this.getEntryF7Value("itementry", "itemid", index);

    if (null == item) {
      return "";
    }
    DynamicObject unitDyObj = this.getEntryF7Value("itementry", "unit", index);
    String unitTips = "";
    if (null != unitDyObj) {
      unitTips = "(" + unitDyObj.getString("name") + ")";
    }
    IPageCache pageCache = this.getPageCache();
    DynamicObject auxPtyDynObj = this.getEntryF7Value("itementry", "auxptyid", index);


    DynamicObject materialDynObj = this.getEntryF7Value("itementry", "materialid", index);
    if (null != materialDynObj) {
      boolean hasattr = materialDynObj.getBoolean("isuseauxpty");
      // Items that use auxiliary properties are not checked until a property is chosen.
      if (hasattr && null == auxPtyDynObj) {
        return "";
      }
    }
    long itemId = item.getLong("id");
    // A missing unit or property becomes id 0 in the rule lookup.
    long unitId = getPkValue(unitDyObj);
    long auxPtyId = getPkValue(auxPtyDynObj);
    long saleOrgId = getPkValue(getF7Value("saleorgid"));
    long orderChannelId = getPkValue(getF7Value("orderchannelid"));

    Map<String, BigDecimal> orderQuantity =
        OrderQuantityUtil.getOrderQuantityRlue(saleOrgId, orderChannelId, itemId, unitId, auxPtyId, pageCache);
    if (null == orderQuantity) {
      return "";
    }

    boolean isLessThanMinQty = false;
    boolean isAccordOrderQuantity = true;

    DynamicObject rowInfo = this.getRowInfo("itementry", index);
    BigDecimal entryqty = rowInfo.getBigDecimal("approveqty");
    BigDecimal qty = orderQuantity.get("qty").stripTrailingZeros();
    BigDecimal minqty = orderQuantity.get("minqty").stripTrailingZeros();

    StringBuffer errorMessage = new StringBuffer();
    // The quantity is first raised to the minimum, then rounded up to a multiple of qty. Example:
    // approved 4, minimum 10, multiple 6: 4 becomes 10, 10 / 6 leaves 4, so 12 is suggested.
    if (entryqty.compareTo(minqty) < 0) {
      isLessThanMinQty = true;
      entryqty = minqty;
      errorMessage.append(ResManager.loadKDString("\u5927\u4e8e", "SaleOrderEdit_45", "occ-ocbsoc-formplugin", new Object[0])).append(minqty.toPlainString())
          .append(unitTips).append('。');
    }
    // A multiple of 0 or less disables the multiple check.
    if (qty.compareTo(BigDecimal.ZERO) > 0) {
      BigDecimal[] result = entryqty.divideAndRemainder(qty);
      BigDecimal intpart = result[0];
      BigDecimal remainder = result[1];
      if (remainder.compareTo(BigDecimal.ZERO) > 0) {
        isAccordOrderQuantity = false;
        entryqty = intpart.add(BigDecimal.ONE).multiply(qty).stripTrailingZeros();
        if (isLessThanMinQty) {
          errorMessage.append('且');
        }
        errorMessage.append(MessageFormat.format(
            ResManager.loadKDString(
                "\u4e3a{0}{1}\u7684\u500d\u6570\u3002",
                "SaleOrderEdit_46", "occ-ocbsoc-formplugin", new Object[0]),
            qty.toPlainString(), unitTips));
      }
    }

    if (!StringUtils.isEmpty(errorMessage)) {
      // The suggestion text is added only when the multiple check failed. When only the minimum
      // check failed, the raised minimum is still returned after '&'.
      if (!isAccordOrderQuantity) {
        errorMessage.append(ResManager.loadKDString("\u5f53\u524d\u8d2d\u4e70\u6570\u91cf\u5efa\u8bae\u4e3a",
            "SaleOrderEdit_47", "occ-ocbsoc-formplugin", new Object[0])).append(entryqty.toPlainString());
      }
      StringBuilder resultBuilder = new StringBuilder();
      resultBuilder.append(errorHead).append(errorMessage).append('&').append(entryqty);
      return resultBuilder.toString();
    }

    return "";
  }

  /**
   * 是否为强控
   * 
   * @return
   */
  private boolean isOrderQuantityStrongControl() {
    return SysParamsUtil.isOrderQuantityStrongControl();
  }

  /**
   * 获取主键值
   * 
   * @param dynObj
   * @return
   */
  private long getPkValue(DynamicObject dynObj) {
    // A null object gives 0.
    long pkId = 0;
    if (null != dynObj) {
      pkId = dynObj.getLong("id");
    }
    return pkId;
  }

  /**
   * 赠品时设置非赠品相关信息为空，已经设置相关信息不可修改
   * 
   * @param index
   */
  private void setPriceByPresent(int index) {
    boolean isPresent = (boolean) this.getModel().getValue("ispresent", index);
    // The istax flag decides whether the tax-inclusive or the tax-exclusive price is cleared and
    // locked for gift rows.
    boolean isTax = (boolean) this.getValue("istax");
    if (isTax) {
      if (isPresent) {
        this.setValue("pricediscount", null, index);
        this.setValue("oldpricediscount", null, index);
        this.setValue("taxprice", null, index);
        setUnEnable(index, new String[] {"taxprice", "pricediscount"});
      } else {
        setEnable(index, new String[] {"taxprice", "pricediscount"});
      }
    } else {
      if (isPresent) {
        this.setValue("pricediscount", null, index);
        this.setValue("oldpricediscount", null, index);
        this.setValue("price", null, index);
        setUnEnable(index, new String[] {"price", "pricediscount"});
      } else {
        setEnable(index, new String[] {"price", "pricediscount"});
      }
    }

    // Gift rows get a fixed line type that cannot be edited. Other rows get the default type and
    // stay editable.
    long orderLindeType = getDefaultOrderlinetypeId();
    if (isPresent) {
      orderLindeType = 1275450424601722880L;// 赠品的订单行类型ID
      setUnEnable(index, new String[] {"orderlinetypeid"});
    } else {
      setEnable(index, new String[] {"orderlinetypeid"});
    }

    this.setValue("orderlinetypeid", orderLindeType, index);

  }

  /**
   * 仅聚焦
   * 
   * @param index
   */
  private void focusEntrySelectRow(int index) {
    EntryGrid entry = (EntryGrid) this.getView().getControl("itementry");
    // Selects the row and fires its row click, so row-dependent controls follow the row.
    entry.selectRows(index);
    entry.entryRowClick(index);
  }

  /**
   * 辅助批准数量修改后，主批准数=辅批准数
   * 
   * @param rowIndex
   */
  private void assistApproveQtyChange(int rowIndex) {
    this.getAlgorithm().calQtysByAssistApproveQty(rowIndex);
    this.getAlgorithm().calByChange("approveqty", rowIndex);
    this.setValue("assistreqqty", this.getValue("approveassistqty", rowIndex), rowIndex);
    this.inventoryMatchByFieldKey("approveqty", rowIndex);
    // 子商品批准数量 = 主商品批准数量 * 子商品数量
    long entryId = this.getCombineParentId(rowIndex);
    int index = 1;
    DynamicObjectCollection entryColl = this.getModel().getEntryEntity("itementry");
    StringBuilder strBuilder = new StringBuilder();
    // length is size - rowIndex, so index runs from rowIndex + 1 to size - 1.
    for (int i = 1, length = entryColl.size() - rowIndex; i < length; i++) {
      index = rowIndex + i;
      DynamicObject entryDynObj = this.getRowInfo("itementry", index);
      if ((entryId > 0) && (entryId == entryDynObj.getLong("combineparentid"))) {
        // 再次读取主商品批准数量
        BigDecimal approveQty = BigDecimalUtil.toBigDecimal(this.getValue("approveqty", rowIndex));
        BigDecimal subItemQty = BigDecimalUtil.toBigDecimal(this.getValue("subitemqty", index));
        // Example: parent approved 3 and sub-item quantity 2 give the child 6.
        this.setValue("approveqty", approveQty.multiply(subItemQty), index, false);
        this.getAlgorithm().calQtysByApproveQty(index);
        triggerChangeEvent = true;
        this.getAlgorithm().calByChange("approveqty", index);
        // The messages from all child rows are collected and shown together once.
        strBuilder.append(inventoryMatch(index));
        this.setValue("reqqty", this.getValue("approveqty", index), index);
      }
    }
    if (strBuilder.length() > 0) {
      this.getView().showMessage(strBuilder.toString());
    }
  }

}
