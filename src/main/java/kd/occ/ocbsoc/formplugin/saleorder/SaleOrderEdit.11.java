package kd.occ.ocbsoc.formplugin.saleorder;

import java.math.BigDecimal;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.CellClickListener;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.occ.ocbase.business.helper.RebateServiceHelper;
import kd.occ.ocbase.business.helper.saleorder.SaleOrderBusinessHelper;
import kd.occ.ocbase.common.status.SaleOrderStatus;
import kd.occ.ocbase.common.util.BigDecimalUtil;
import kd.occ.ocbase.common.util.CommonUtils;
import kd.occ.ocbase.common.util.CustomerParamsUtil;
import kd.occ.ocbase.common.util.DynamicObjectUtils;
import kd.occ.ocbase.common.util.F7Utils;
import kd.occ.ocbase.formplugin.base.OcbaseBillPlugin;

/**
 * Sale order edit plugin. It keeps item rows, rebate-use rows ("recentryentity") and their enabled
 * and required states in step, and it opens the balance and rebate forms.
 */
public class SaleOrderEdit extends OcbaseBillPlugin implements BeforeF7SelectListener, RowClickEventListener,
        CellClickListener, TabSelectListener, ISaleOrderPrivatePlugin {

    /**
     * 取消促销相关折扣，恢复原价格折扣
     *
     * @param itemEntryColl 商品分录
     */
    private void cancelPricediscountByPromotion(DynamicObjectCollection itemEntryColl) {
        if (!CommonUtils.isNull(itemEntryColl)) {
            // Setting this flag marks the following price edits as automatic.
            // calculateRecBillAmount reads it and skips the present-flag update during such edits.
            setValue("autoedititementry", true);
            for (DynamicObject itemEntryObj : itemEntryColl) {
                // "seq" is 1-based and row indexes are 0-based, so seq 3 maps to row 2.
                int rowIndex = itemEntryObj.getInt("seq") - 1;
                setValue("pricediscount", getValue("oldpricediscount", rowIndex),
                        rowIndex);
            }

            // Reset the flag so later user edits are treated as manual again.
            setValue("autoedititementry", false);
        }
    }

    /**
     * 复制组合上下级
     *
     * @param itemEntrys 分录
     * @param index      行号
     */
    private void copyCombineEntry(DynamicObjectCollection itemEntrys, int index) {
        // When the row at index is a combination head, it gets a new id. The rows below it that
        // belong to the same combination are re-pointed to that id.
        DynamicObject itemDynObj = getEntryF7Value("itementry", "itemid",
                index);
        if (isCombEntry(itemDynObj)) {
            // This throwaway entry is created only to get the item entry type alias for id
            // generation.
            DynamicObject newEntry = BusinessDataServiceHelper.newDynamicObject(getModelName())
                .getDynamicObjectCollection("itementry")
                .addNew();
            long genLongId = DB.genLongId(newEntry.getDataEntityType().getAlias());
            DynamicObject combineEntryRow = getModel().getEntryRowEntity("itementry", index);
            combineEntryRow.set("id", genLongId);
            // The loop starts at 1 so only rows after the head are visited. With size 10 and index
            // 4, count is 6 and rows 5 to 9 are checked.
            int count = itemEntrys.size() - index;
            for (int row = 1; row < count; row++) {
                int subIndex = index + row;
                DynamicObject entryDynObj = getRowInfo("itementry", subIndex);
                long subCombinationId = DynamicObjectUtils.getPkValue(entryDynObj, "combinationid");
                long parentCombinationId = DynamicObjectUtils.getPkValue(itemEntrys.get(index),
                        "combinationid");
                long subItemId = DynamicObjectUtils.getPkValue(entryDynObj, "itemid");
                long parentItemId = DynamicObjectUtils.getPkValue(itemEntrys.get(index), "itemid");
                // A row with the same combination but a different item is a child. Its prices are
                // cleared.
                if (subCombinationId == parentCombinationId && subItemId != parentItemId) {
                    setValue("combineparentid", genLongId, subIndex);
                    setValue("taxprice", null, subIndex);
                    setValue("pricediscount", null, subIndex);
                }
                // The same combination and the same item again marks the next head, so the scan
                // stops there.
                if (subCombinationId == parentCombinationId && subItemId == parentItemId) {
                    break;
                }
            }
        }
    }

    /**
     * Tax rates offered in the F7 must be valid on the order date, so the order date is required
     * first.
     */
    private void setTaxRateIdEntryF7Select(BeforeF7SelectEvent e) {
        Object orderTime = this.getValue("orderdate");
        if (orderTime == null) {
            this.getView()
                .showTipNotification(ResManager.loadKDString("请先选择订单日期。", "SaleOrderEdit_51", "occ-ocbsoc-formplugin"));
            e.setCancel(true);
            return;
        }
        QFilter f = new QFilter("activedate", "<=", orderTime);
        // An empty expiry date counts as open-ended.
        QFilter fExpdate = new QFilter("expdate", ">=", orderTime).or(new QFilter("expdate", "is null", null));
        F7Utils.addF7Filter(e, f.and(fExpdate));
    }

    /**
     * 重置指定冲抵方式分录行的使用金额
     */
    private void clearPaymentRecEntry() {
        DynamicObjectCollection itemEntryColl = getModel().getEntryEntity("itementry");
        // These are the money accounts linked to item line types whose "offsettype" is "1".
        Set<Long> accountIdSet = itemEntryColl
            .stream()
            .filter(dynObj -> "1"
                .equals(DynamicObjectUtils.getString(dynObj.getDynamicObject("orderlinetypeid"),
                        "offsettype")))
            .map(dynObj -> DynamicObjectUtils
                .getPkValue(dynObj.getDynamicObject("orderlinetypeid"), "moneyaccountid"))
            .collect(Collectors.toSet());
        DynamicObjectCollection recEntryColl = getModel().getEntryEntity("recentryentity");
        for (DynamicObject recEntryDynObj : recEntryColl) {
            // Only rebate rows with this one offset id are reset.
            if (DynamicObjectUtils.getPkValue(recEntryDynObj,
                    "receiptoffsetid") == 1026781817216422912L) {
                int rowIndex = recEntryDynObj.getInt("seq") - 1;
                // used amount is the full bill amount when the row's account is linked by an item
                // line type, and empty otherwise.
                setValue("usedamount",
                        accountIdSet
                            .contains(DynamicObjectUtils.getPkValue(recEntryDynObj,
                                    "accounttypeid"))
                                        ? recEntryDynObj.getBigDecimal("billamount")
                                        : null,
                        rowIndex, false);
                BigDecimal usedAmount = recEntryDynObj.getBigDecimal("usedamount");
                BigDecimal closeUsedAmount = recEntryDynObj.getBigDecimal("closeusedamount");
                // actual used = used - closed used, for example 500 - 120 = 380.
                setValue("actualusedamount", usedAmount.subtract(closeUsedAmount), rowIndex, false);
            }
        }
        triggerChangeEvent = true;
    }

    /**
     * 根据商品分录金额计算返利账户合计
     */
    private void calculateRecBillAmount(String key, int index) {
        // Only the listed keys recalculate the rebate totals. Any other key returns at once.
        switch (key) {
            case "orderlinetypeid":
            case "price":
            case "taxprice":
            case "pricediscount":
            case "promotiondiscount":

                // 行类型默认值
                if (index < 0) {
                    // A negative index is a default-value event. It skips the present flag but
                    // still recalculates, because this is break and not return.
                    break;
                }
                boolean autoEdit = getBooleanValue("autoedititementry");
                if ("orderlinetypeid".equals(key) && !autoEdit) {
                    // 赠送产品
                    long orderLineTypeId = DynamicObjectUtils
                        .getPkValue(this.getF7Value("orderlinetypeid", index));
                    // The present flag is true only for this one line type id.
                    boolean isPresent = 1275450424601722880L == orderLineTypeId;
                    this.setValue("ispresent", isPresent, index);
                }
                break;
            case "settlecurrencyid":
            case "settleorgid":
            case "balancechannelid":
            case "salechannelid":
            case "accounttypeid":
                break;
            default:
                return;
        }
        DynamicObjectCollection recEntryColl = getModel().getEntryEntity("recentryentity");
        // The rows are copied into a list so the loop and the filtering below work on a fixed
        // snapshot.
        List<DynamicObject> recEntryList = new ArrayList<>(recEntryColl);
        DynamicObjectCollection itemEntryColl = getModel().getEntryEntity("itementry");
        // 清空分录
        for (DynamicObject recEntryDynObj : recEntryList) {
            // Every row with a positive amount is cleared first. Accounts no longer referenced by
            // any item line are left empty this way.
            BigDecimal billAmount = recEntryDynObj.getBigDecimal("billamount");
            if (billAmount.compareTo(ZERO) > 0) {
                int rowIndex = recEntryDynObj.getInt("seq") - 1;
                setValue("billamount", null, rowIndex);
                setValue("usedamount", null, rowIndex);
                setValue("tipmsg", null, rowIndex);
                setValue("isenough", Boolean.FALSE, rowIndex);
            }
        }
        // Item lines whose "offsettype" is "1" are grouped by the money account of their line
        // type.
        Map<Long, List<DynamicObject>> orderLindeTypeMap = itemEntryColl.stream()
            .filter(dynObj -> "1"
                .equals(DynamicObjectUtils.getString(dynObj.getDynamicObject("orderlinetypeid"),
                        "offsettype")))
            .collect(
                    Collectors.groupingBy(
                            dynObj -> DynamicObjectUtils
                                .getPkValue(dynObj.getDynamicObject("orderlinetypeid"),
                                        "moneyaccountid")));
        for (Map.Entry<Long, List<DynamicObject>> entry : orderLindeTypeMap.entrySet()) {
            long accountId = entry.getKey();
            // Account id 0 means the line type has no account, so there is nothing to total.
            if (accountId == 0) {
                continue;
            }
            List<DynamicObject> itemEntryDynObjList = entry.getValue();
            // Rows whose item passes isCombEntry are left out. For example, lines of 100 and 50
            // give 150.
            BigDecimal sumTaxAmount = itemEntryDynObjList.stream()
                .filter(dynObj -> !isCombEntry(dynObj.getDynamicObject("itemid")))
                .map(dynObj -> dynObj.getBigDecimal("taxamount"))
                .reduce(BigDecimal.ZERO, BigDecimal::add);
            List<DynamicObject> recEntryDynObjList = recEntryList.stream()
                .filter(dynObj -> DynamicObjectUtils.getPkValue(dynObj,
                        "accounttypeid") == accountId)
                .collect(Collectors.toList());
            // An account with no matching rebate row is skipped without an error.
            if (CommonUtils.isNull(recEntryDynObjList)) {
                // 遍历分录，无需报错
                continue;
            }
            // Only the first rebate row for the account receives the total.
            DynamicObject recEntryDynObj = recEntryDynObjList.get(0);
            int rowIndex = recEntryDynObj.getInt("seq") - 1;
            setValue("billamount", null, rowIndex);
            setValue("usedamount", null, rowIndex);
            setValue("tipmsg", null, rowIndex);
            setValue("isenough", Boolean.FALSE, rowIndex);

            setValue("billamount", sumTaxAmount, rowIndex);
            // For imported data, the billamount change handling is called explicitly with the new
            // total.
            if (isFromImport()) {
                propertyChangedByData(null, "billamount", rowIndex, null, sumTaxAmount);
            }
        }
        // Editability depends on the new amounts and line types, so it is refreshed last.
        setRecentryentityEnable(recEntryColl);
    }

    /**
     * 根据金额，设置提示
     *
     * @param rowIndex 行号
     */
    private void setTipMsgByBillAmount(int rowIndex) {
        BigDecimal billAmount = BigDecimalUtil.toBigDecimal(getValue("billamount", rowIndex));
        String tipMsg = "";
        // A zero amount returns early and leaves the tip and used amount as they are.
        if (billAmount.compareTo(BigDecimal.ZERO) == 0) {
            return;
        }
        BigDecimal availableBalanceAmount = BigDecimalUtil
            .toBigDecimal(getValue("availablebalance", rowIndex));
        boolean isEnough = getBooleanValue("isenough", rowIndex);
        String accounType = DynamicObjectUtils
            .getString(getF7Value("accounttypeid", rowIndex), "accounttype");
        // Account type "C" is handled as a payment account.
        boolean isPayment = "C".equals(accounType);
        // Nothing changes when a non-payment row is already enough, when a payment row is enough
        // and its balance still covers it, or when the bill is not a draft.
        if (!isPayment && isEnough // 未超额
                || isPayment && isEnough && availableBalanceAmount.compareTo(billAmount) >= 0 // 打款类型，未超额
                || !SaleOrderStatus.DRAFT.getValue().equals(getModel().getDataEntity().getString("billstatus"))) {
            return;
        }
        // Payment accounts are only checked when payment rebate accounts are enabled for this
        // bill.
        if (isPayment && !RebateServiceHelper.isEnablePaymentRebateAccount(getModel().getDataEntity())) {
            return;
        }
        // If the balance covers the bill, the full amount is used and the row is marked enough.
        if (availableBalanceAmount.compareTo(billAmount) >= 0) {
            tipMsg = ResManager.loadKDString("余额充足", "SaleOrderEdit_52", "occ-ocbsoc-formplugin");
            setValue("usedamount", billAmount, rowIndex);
            setValue("isenough", Boolean.TRUE, rowIndex);
        } else {
            if (isPayment) {
                // The shortfall is bill minus balance at amount precision. For example, 1000 - 800
                // shows 200.
                tipMsg = MessageFormat
                    .format(ResManager.loadKDString("订单超额，至少还需打款{0}元",
                            "SaleOrderEdit_53", "occ-ocbsoc-formplugin"),
                            billAmount.subtract(availableBalanceAmount).setScale(getAmtPrecision()));
            } else {
                tipMsg = ResManager.loadKDString("订单超额", "SaleOrderEdit_54", "occ-ocbsoc-formplugin");
            }
            // 通用超额，使用账户额度
            BigDecimal actualRebateAmount = BigDecimalUtil
                .toBigDecimal(getValue("autouserebateamount", rowIndex));
            setValue("usedamount", actualRebateAmount, rowIndex, false);
            setValue("actualusedamount", actualRebateAmount, rowIndex, false);
            setValue("isenough", Boolean.FALSE, rowIndex, true);
            setRecentryTipMsgColor(rowIndex);
        }
        setValue("tipmsg", tipMsg, rowIndex, true);
    }

    /**
     * 设置“使用返利”分录行的控制：是否可以手动输入
     */
    private void setRecentryentityEnable(DynamicObjectCollection recEntryColl) {
        for (DynamicObject recEntryDynObj : recEntryColl) {
            setRecentryentityEnable(recEntryDynObj.getInt("seq") - 1);
        }
    }

    /**
     * 设置“使用返利”分录行的控制：是否可以手动输入
     */
    private void setRecentryentityEnable(int rowIndex) {
        // 行号为负时取首行
        rowIndex = rowIndex < 0 ? 0 : rowIndex;
        // These accounts are already consumed by item line types, so their rebate rows must not be
        // edited by hand.
        DynamicObjectCollection itemEntryColl = getModel().getEntryEntity("itementry");
        List<Long> itemEntryList = itemEntryColl.stream()
            .filter(dynObj -> "1"
                .equals(DynamicObjectUtils.getString(dynObj.getDynamicObject("orderlinetypeid"),
                        "offsettype")))
            .map(dynObj -> DynamicObjectUtils
                .getPkValue(dynObj.getDynamicObject("orderlinetypeid"), "moneyaccountid"))
            .collect(Collectors.toList());
        // 不可用额度账户
        String type = DynamicObjectUtils
            .getString(getF7Value("receiptoffsetid", rowIndex), "type");
        DynamicObject accountDynObj = getF7Value("accounttypeid", rowIndex);
        long accountId = DynamicObjectUtils.getPkValue(accountDynObj);
        // 启用账户冻结 是否可以手工调整已使用金额
        Boolean isEnable = Boolean.TRUE;
        // 冲抵方式不是返利账户时，不可改，明细行不可改
        if ("2".equals(type) // 不可用返利
                || itemEntryList.contains(accountId) // 不可用额度账户
                || DynamicObjectUtils.getBoolean(accountDynObj, "issupportitem")) {// 是否支持商品
            // The offset method stays editable only if none of the three conditions holds.
            isEnable = Boolean.FALSE;
        }
        getView().setEnable(isEnable, rowIndex, "receiptoffsetid");
        // 是否手工调整已使用额度：返利使用方式
        String recUseTypeStr = CustomerParamsUtil.getRecUseType(this.getF7PKValue("saleorgid"));
        boolean flag = "1".equals(recUseTypeStr);
        // 账户冻结是否可以手工调整：账户使用中
        boolean isManuleUse = !DynamicObjectUtils.getBoolean(
                getF7Value("receiptoffsetid", rowIndex),
                "isautouse");
        // 使用规则：定额
        Boolean isDefined = "A".equals(this.getValue("accountusemodel"));
        // Used amount is editable only when all hold: rebate use type "1" for the sale org, offset
        // editable, offset not auto-used, and use model "A".
        this.getView().setEnable(flag && isEnable && isManuleUse && isDefined, rowIndex,
                "usedamount");
        // 修改字段/行背景
        this.setRecentryTipMsgColor(rowIndex);
    }

    /**
     * 查看账户余额
     */
    private void showViewAccountBalance() {
        ListShowParameter parameter = new ListShowParameter();
        parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        parameter.setFormId("bos_list");
        parameter.setHasRight(true);
        parameter.setBillFormId("occba_flowrecord_layout");
        DynamicObject channelDynObj = this.getF7Value("balancechannelid");
        long channelId = DynamicObjectUtils.getPkValue(channelDynObj);
        long customerId = DynamicObjectUtils.getPkValue(channelDynObj, "customer");
        long orgId = DynamicObjectUtils.getPkValue(this.getF7Value("settleorgid"));
        // The clicked rebate row index is read from the page cache. It must hold an integer
        // string, or parseInt throws.
        String stringValue = this.getPageCache().get("operationcolumnap");

        int rowIndex = Integer.parseInt(stringValue);
        long accountTypeId = DynamicObjectUtils
            .getPkValue(this.getF7Value("accounttypeid", rowIndex));
        long setCurrencyId = DynamicObjectUtils.getPkValue(this.getF7Value("settlecurrencyid"));
        ListFilterParameter listFilterParameter = new ListFilterParameter();
        QFilter filter = new QFilter("channel", "=", channelId);

        // 增加账户类型和结算币别过滤
        filter = filter.and(new QFilter("accout", "=", accountTypeId));
        filter = filter.and(new QFilter("stmcurrency", "=", setCurrencyId));

        // 供货关系为B时按收款渠道过滤
        String supplyRelation = String.valueOf(this.getModel().getValue("supplyrelation"));
        // A null supply relation becomes "null" here, so it takes the else branch.
        if ("B".equalsIgnoreCase(supplyRelation)) {
            // For relation B, balances are those with no org and no customer, matched on the
            // receive channel instead.
            filter = filter.and(new QFilter("org", "=", 0));
            filter = filter.and(new QFilter("customer", "=", 0));
            filter = filter.and(
                    new QFilter("receivechannel", "=",
                            DynamicObjectUtils.getPkValue(this.getF7Value("salechannelid"))));
        } else {
            filter = filter.and(new QFilter("org", "=", orgId));
            filter = filter.and(new QFilter("customer", "=", customerId));
        }

        listFilterParameter.setFilter(filter);
        parameter.setListFilterParameter(listFilterParameter);
        this.getView().showForm(parameter);
    }

    /**
     * 查看商品余额
     */
    private void showViewItemBalance() {
        ListShowParameter parameter = new ListShowParameter();
        parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        parameter.setFormId("bos_list");
        parameter.setHasRight(true);
        parameter.setBillFormId("occba_supplement");
        DynamicObject channelDynObj = this.getF7Value("balancechannelid");
        long channelId = DynamicObjectUtils.getPkValue(channelDynObj);
        long customerId = DynamicObjectUtils.getPkValue(channelDynObj, "customer");
        long orgId = DynamicObjectUtils.getPkValue(this.getF7Value("settleorgid"));
        String stringValue = this.getPageCache().get("operationcolumnap");

        int rowIndex = Integer.parseInt(stringValue);
        long accountTypeId = DynamicObjectUtils
            .getPkValue(this.getF7Value("accounttypeid", rowIndex));
        long setCurrencyId = DynamicObjectUtils.getPkValue(this.getF7Value("settlecurrencyid"));
        ListFilterParameter listFilterParameter = new ListFilterParameter();
        // All filters go through the linked rebate account's fields.
        QFilter filter = new QFilter(String.join(".", "rebateaccount", "customer"), "=", customerId);

        // 增加组织、渠道、账户类型和结算币别过滤
        filter = filter.and(new QFilter(String.join(".", "rebateaccount", "org"), "=", orgId));
        filter = filter.and(new QFilter(String.join(".", "rebateaccount", "channel"), "=", channelId));
        filter = filter.and(new QFilter(String.join(".", "rebateaccount", "accounttype"), "=", accountTypeId));
        filter = filter.and(new QFilter(String.join(".", "rebateaccount", "setcurrency"), "=", setCurrencyId));

        listFilterParameter.setFilter(filter);
        parameter.setListFilterParameter(listFilterParameter);
        this.getView().showForm(parameter);
    }

    private List<DynamicObject> getChannelSaleOrgInfoList() {
        return SaleOrderBusinessHelper.getChannelSaleOrgInfoList(this.getF7Value("orderchannelid"),
                DynamicObjectUtils.getPkValue(this.getF7Value("saleorgid")));
    }

    /**
     * 根据标准价和数量，计算标准金额
     *
     * @param rowIndex 行号
     */
    private void setStandardAmount(int rowIndex) {
        BigDecimal standardprice = BigDecimalUtil.toBigDecimal(getValue("standardprice", rowIndex));
        BigDecimal qty = BigDecimalUtil.toBigDecimal(getValue("approveqty", rowIndex));
        // Rounding mode 4 is half-up. For example, 3 × 1.235 = 3.705 becomes 3.71 at precision 2.
        BigDecimal standardAmount = qty.multiply(standardprice).setScale(getAmtPrecision(), 4);
        setValue("standardamount", standardAmount, rowIndex);
    }

    /**
     * 获取默认订单行类型
     */
    private long getDefaultOrderlinetypeId() {
        return SaleOrderBusinessHelper.getDefaultOrderlinetypeId(getModel().getDataEntity(true));
    }

    /**
     * 打开商品补充余额
     */
    private void showItemSupplementForm() {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("ocbsoc_itemsupplement");
        parameter.setStatus(OperationStatus.EDIT);
        parameter.getOpenStyle().setShowType(ShowType.Modal);

        DynamicObject channelDynObj = this.getF7Value("balancechannelid");
        long channelId = DynamicObjectUtils.getPkValue(channelDynObj);
        long customerId = DynamicObjectUtils.getPkValue(channelDynObj, "customer");
        long orgId = DynamicObjectUtils.getPkValue(this.getF7Value("settleorgid"));
        long setCurrencyId = DynamicObjectUtils.getPkValue(this.getF7Value("settlecurrencyid"));
        // Channel, org and currency are required. The customer may be 0.
        if (channelId == 0L || orgId == 0L || setCurrencyId == 0L) {
            this.getView()
                .showTipNotification(
                        ResManager.loadKDString("需要先填写结算组织、结算渠道、结算币别信息，请检查。",
                                "SaleOrderEdit_55",
                                "occ-ocbsoc-formplugin"));
            return;
        }
        Map<String, Object> paramMap = new HashMap<>(4);
        paramMap.put("channelid", channelId);
        paramMap.put("customerid", customerId);
        paramMap.put("orgid", orgId);
        paramMap.put("currencyid", setCurrencyId);
        parameter.setCustomParams(paramMap);

        // The close callback key "itemsupplement_select" identifies this form when it returns.
        parameter.setCloseCallBack(new CloseCallBack(this, "itemsupplement_select"));
        this.getView().showForm(parameter);
    }

    /**
     * 打开返利账户使用详情
     */
    private void showRebateAccountUseForm() {
        // A changed bill that already has an id is saved first so the usage form reads stored
        // data. If the save fails, nothing opens.
        if (getModel().getDataChanged() && getModel().getDataEntity().getLong("id") > 0) {
            OperationResult result = autoSave(false);
            if (!result.isSuccess()) {
                return;
            }
        }
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("occba_rebateaccountuse");
        parameter.setStatus(OperationStatus.EDIT);
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setCustomParam("billid", getModel().getDataEntity().getLong("id"));
        parameter.setCustomParam("billformid", getModel().getDataEntity().getDataEntityType().getName());
        DynamicObjectCollection recEntryColl = getModel().getEntryEntity("recentryentity");
        // This maps cash pool id to used amount for rows whose offset type is "1". For duplicate
        // pools the first row wins.
        Map<Long, BigDecimal> cashPoolIdMap = recEntryColl
            .stream()
            .filter(obj -> "1".equals(DynamicObjectUtils
                .getString(obj.getDynamicObject("receiptoffsetid"), "type")))
            .collect(Collectors.toMap(o -> DynamicObjectUtils.getPkValue(o,
                    "cashpoolid"),
                    o -> o.getBigDecimal("usedamount"), (r1, r2) -> r1));
        parameter.setCustomParam("cashpoolids", cashPoolIdMap);
        parameter.setCloseCallBack(new CloseCallBack(this, "rebateaccountuse"));
        this.getView().showForm(parameter);
    }

    private void setFiledEnableAndVisible() {
        // 字段显示/隐藏
        setOrderLineTypeEnable();

        setItemEntityFiledVisible();

        setFeildMustInputByInvoiceType();

    }

    /**
     * 根据供货关系，设置结算渠道显示
     */
    private void setSaleChannelVisible() {
        // 供货关系为B时结算渠道必录
        this.setMustInput("salechannelid", "B".equals(this.getValue("supplyrelation")));
        // 供货关系为B时显示结算渠道
        this.getView().setVisible("B".equals(this.getValue("supplyrelation")),
                "salechannelid");
    }
}
