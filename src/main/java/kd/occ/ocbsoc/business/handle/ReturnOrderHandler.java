/*
 * Static helpers that a return request form plugin calls from its events. The F7 methods add
 * filters before a picker opens. showSelectReturnItem opens a multi-select list of sales orders,
 * and selectReturnItemClosedCallBack, which must receive its callback, copies the chosen source
 * rows into return rows. It carries their rebate discounts over as discount rows linked to shared
 * offset receipt rows, then recalculates. The two offset methods spread shared deductions over the
 * item rows and set the money-account deduction, writing directly without change events.
 */
package kd.occ.ocbsoc.business.handle;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.List;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.CloseCallBack;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.occ.ocbase.business.helper.ReturnOrderHelper;
import kd.occ.ocbase.business.helper.changemodel.CurrencyHelper;
import kd.occ.ocbase.common.enums.DiscountTypeEnum;
import kd.occ.ocbase.common.enums.item.ItemSaleControlTypeEnum;
import kd.occ.ocbase.common.pojo.ItemSaleControlVO;
import kd.occ.ocbase.common.util.BillTypeParameterHelper;
import kd.occ.ocbase.common.util.DynamicObjectUtils;
import kd.occ.ocbase.common.util.F7Utils;
import kd.occ.ocbase.common.util.SaleOrderUtil;
import kd.occ.ocbase.common.util.SysParamsUtil;
import kd.occ.ocbsoc.business.algorithm.ReturnOrderAlgorithmForForm;
import kd.occ.ocbsoc.business.algorithm.SaleOrderAlgorithmForForm;

/**
 * 退货申请单表单的规则：单据类型的客户归属与业务类型，F7 过滤（退货/退库渠道、商品、单位），必录校验，从已审核的要货订单选择退货
 * 商品（带出来源行的价格、折扣与库存组织，以及来源行的返利折扣作为收款折扣明细），收款对冲的参数与分摊：共享抵扣行的本次抵扣按
 * 价税合计分摊为商品行的单独折扣；资金账户行（收款抵扣类型 "2"）的本次抵扣 = 价税合计 − 其他行的本次抵扣。
 */
public class ReturnOrderHandler {
    private static final String ENTRY = "itementry";

    /** 单据类型参数的客户归属是否为企业（"A"）。 */
    public static boolean isCustomerOwnerEnterprise(long billTypeId) {
        // The comparison ignores case.
        return "A".equalsIgnoreCase(DynamicObjectUtils.getString(
            BillTypeParameterHelper.getBillTypeParameter("ocbsoc_returnorder", billTypeId), "customerowner"));
    }

    /** 单据类型可用的业务类型：其参数的业务类型；参数没有业务类型时不限。 */
    public static QFilter getBizTypeQfilter(long billTypeId) {
        long bizType = ReturnOrderHelper.getDefaultBizTypeId(billTypeId);
        // Without a default business type, the filter id > 0 is used, so the list is not narrowed
        // to one type.
        return bizType > 0L ? new QFilter("id", "=", bizType) : new QFilter("id", ">", 0L);
    }

    /** 退库渠道：已审核可用的渠道。 */
    public static void beforeOutChannelSelect(BeforeF7SelectEvent e, IFormView view) {
        F7Utils.addF7Filter(e, F7Utils.getCommonStatusFilter());
    }

    /** 退货渠道：已审核可用的渠道；有销售组织时只列出它已授权（供货）的渠道。 */
    public static void beforeReturnChannelSelect(BeforeF7SelectEvent e, IFormView view) {
        F7Utils.addF7Filter(e, F7Utils.getCommonStatusFilter());
        // The sale org value may be an object or a bare key, and pk reduces it to the key. Without
        // a sale org, the channel list is filtered by status only.
        Object saleOrgId = pk(view.getModel().getValue("saleorg"));
        if (saleOrgId != null) {
            F7Utils.addF7Filter(e, new QFilter("id", "in", SaleOrderUtil.getOrderChannelIdBySaleOrg(saleOrgId)));
        }
    }

    /** 商品：销售组织（供货渠道时为销售渠道）对退货渠道可售的商品。 */
    public static void beforeItemSelect(BeforeF7SelectEvent e, IFormView view) {
        IDataModel model = view.getModel();
        // Missing references become 0 through toLong. A positive sales channel switches the
        // control from by-sale-org to by-sales-channel.
        long saleChannelId = toLong(pk(model.getValue("salechannel")));
        F7Utils.addItemF7Filter(e, new ItemSaleControlVO(toLong(pk(model.getValue("saleorg"))), saleChannelId,
            toLong(pk(model.getValue("returnchannel"))),
            saleChannelId > 0L ? ItemSaleControlTypeEnum.BYSALECHANNEL : ItemSaleControlTypeEnum.BYSALEORG,
            SysParamsUtil.getItemStatusControl().contains("2")));
    }

    /** 单位：行物料的基本单位及与其有换算关系的单位；行没有商品时提示并取消。 */
    public static void beforeUnitSelect(BeforeF7SelectEvent e, IFormView view) {
        // Without an item there is no material to relate units to, so the picker is cancelled
        // after the tip.
        if (!verifyItem(view, e.getRow())) {
            e.setCancel(true);
            return;
        }
        DynamicObject row = view.getModel().getEntryRowEntity(ENTRY, e.getRow());
        long baseUnit = DynamicObjectUtils.getPkValue(row, "baseunit");
        List<Object> units = new ArrayList<>();
        units.add(baseUnit);
        // The extra units come from conversion records for this material whose base unit is the
        // row's base unit. For example, base unit piece with conversions to box and case offers
        // piece, box and case.
        for (DynamicObject conv : QueryServiceHelper.query("bd_measureunitconv", "unit",
            new QFilter("material", "=", DynamicObjectUtils.getPkValue(row, "materialid")).and("baseunit", "=", baseUnit).toArray())) {
            units.add(conv.getLong("unit"));
        }
        F7Utils.addF7Filter(e, new QFilter("id", "in", units));
    }

    /** 销售组织已录入；否则提示并返回 false。 */
    public static boolean verifySaleOrg(IFormView view) {
        if (view.getModel().getValue("saleorg") == null) {
            view.showTipNotification(ResManager.loadKDString("请先选择销售组织。", "ReturnOrderHandler_0", "occ-ocbsoc-business"));
            return false;
        }
        return true;
    }

    /** 行已录入商品；否则提示并返回 false。 */
    public static boolean verifyItem(IFormView view, int row) {
        if (row < 0 || view.getModel().getValue("itemid", row) == null) {
            view.showTipNotification(ResManager.loadKDString("请先选择商品。", "ReturnOrderHandler_1", "occ-ocbsoc-business"));
            return false;
        }
        return true;
    }

    /** 打开退货渠道（及销售组织）的已审核要货订单的商品行供选择（可多选），关闭回调 "selectreturnitem"。 */
    public static void showSelectReturnItem(IFormPlugin plugin, IFormView view) {
        Object channelId = pk(view.getModel().getValue("returnchannel"));
        if (channelId == null) {
            view.showTipNotification(ResManager.loadKDString("请先选择退货渠道。", "ReturnOrderHandler_2", "occ-ocbsoc-business"));
            return;
        }
        // Only sales orders of the return channel with billstatus C are listed, narrowed to the
        // sale org when one is set.
        QFilter filter = new QFilter("orderchannelid", "=", channelId).and("billstatus", "=", "C");
        Object saleOrgId = pk(view.getModel().getValue("saleorg"));
        if (saleOrgId != null) {
            filter.and("saleorgid", "=", saleOrgId);
        }
        ListShowParameter parameter = new ListShowParameter();
        parameter.setFormId("bos_listf7");
        parameter.setBillFormId("ocbsoc_saleorder");
        parameter.setLookUp(true);
        parameter.setMultiSelect(true);
        ListFilterParameter filterParameter = new ListFilterParameter();
        filterParameter.setFilter(filter);
        parameter.setListFilterParameter(filterParameter);
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        // The plugin's closed-callback handler must dispatch on this key to
        // selectReturnItemClosedCallBack.
        parameter.setCloseCallBack(new CloseCallBack(plugin, "selectreturnitem"));
        view.showForm(parameter);
    }

    /**
     * 选中的要货订单行（选中整单时为其所有商品行，组合父件与已选过的来源行除外）加为退货商品行，空白行先删去：带出商品、单位、数量、
     * 税率、价格与单位价格折扣、来源单据（启用序列号的商品以基本单位为序列号单位），有发货计划时带出第一行的库存组织与仓库；来源行的返利折扣记为收款折扣明细（对应账户的
     * 共享抵扣行没有时新增），再算数量、金额、单独折扣与本次抵扣。
     */
    public static void selectReturnItemClosedCallBack(ClosedCallBackEvent e, IFormView view) {
        // Cancelling the picker returns no row collection, and an empty selection adds nothing.
        if (!(e.getReturnData() instanceof ListSelectedRowCollection) || ((ListSelectedRowCollection) e.getReturnData()).isEmpty()) {
            return;
        }
        DynamicObject order = view.getModel().getDataEntity(true);
        DynamicObjectCollection items = order.getDynamicObjectCollection(ENTRY);
        // Rows without an item are removed first, so new rows follow the filled ones and their seq
        // numbers stay compact.
        items.removeIf(r -> r.getDynamicObject("itemid") == null);
        // The out-channel's warehouse is looked up once and shared by every added row.
        long outWarehouse = ReturnOrderHelper.getOutWarehouseByOutChannel(DynamicObjectUtils.getPkValue(order, "outchannel"));
        for (ListSelectedRow selected : (ListSelectedRowCollection) e.getReturnData()) {
            DynamicObject saleOrder = BusinessDataServiceHelper.loadSingle(selected.getPrimaryKeyValue(), "ocbsoc_saleorder");
            if (saleOrder == null) {
                continue;
            }
            for (DynamicObject src : saleOrder.getDynamicObjectCollection(ENTRY)) {
                Object entryPk = selected.getEntryPrimaryKeyValue();
                // A selected entry key limits the order to that one row, while a whole-order
                // selection has no entry key and takes all rows. Rows already present by
                // srcbillentryid are skipped, including rows added earlier in this loop. Selecting
                // an order and one of its rows therefore adds that row only once.
                if (entryPk != null && !String.valueOf(src.getPkValue()).equals(String.valueOf(entryPk))
                    || src.getDynamicObject("itemid") == null || SaleOrderAlgorithmForForm.isCombineParent(src)
                    || items.stream().anyMatch(r -> r.getLong("srcbillentryid") == src.getLong("id"))) {
                    continue;
                }
                DynamicObject row = addReturnRow(items, saleOrder, src, outWarehouse);
                addRecDiscounts(order, saleOrder, src, row);
            }
        }
        // The discount rows must exist before these helpers run. The amounts are then recomputed
        // on the form's model, and both entries are refreshed because every write here bypassed
        // change events.
        ReturnOrderHelper.calRecDiscountByRecDiscountEntry(order);
        ReturnOrderHelper.calRecEntryUsedAmountByRecDiscountEntry(order);
        new ReturnOrderAlgorithmForForm(view).calByPriceAndTax();
        view.updateView(ENTRY);
        view.updateView("recentryentity");
    }

    public static boolean isUseRebateAmount() {
        return SysParamsUtil.isUseRebateAmount();
    }

    public static boolean isEnableBalModel() {
        return SysParamsUtil.isEnableBalModel();
    }

    public static boolean isEnableBalModelOrUseRebateAmount() {
        return isUseRebateAmount() || isEnableBalModel();
    }

    /** 收款抵扣类型不是手工调整（"3"）的行：本次抵扣不能为负。 */
    public static boolean isAdjustType2ReceiptOffset(DynamicObject recRow) {
        return !"3".equals(DynamicObjectUtils.getString(recRow.getDynamicObject("receiptoffsetid"), "type"));
    }

    public static boolean isShareOffset(DynamicObject recRow) {
        return recRow.getBoolean("isshareoffset");
    }

    /** 共享抵扣行的本次抵扣之和按价税合计分摊为商品行的单独折扣 recdiscount（尾差计入最后一行）。 */
    public static void calRecDiscountByRecEntryEntity(DynamicObject returnOrder) {
        BigDecimal shared = BigDecimal.ZERO;
        for (DynamicObject rec : returnOrder.getDynamicObjectCollection("recentryentity")) {
            // Only rows flagged as shared offset count. For example, shared rows of 60 and 40 give
            // 100 to spread.
            shared = isShareOffset(rec) ? shared.add(rec.getBigDecimal("usedamount")) : shared;
        }
        DynamicObjectCollection items = returnOrder.getDynamicObjectCollection(ENTRY);
        BigDecimal total = items.stream().map(r -> r.getBigDecimal("taxamount")).reduce(BigDecimal.ZERO, BigDecimal::add);
        int precision = CurrencyHelper.getCurrencyAmountPrecision(returnOrder.getDynamicObject("settlecurrencyid"));
        BigDecimal left = shared;
        for (int i = 0; i < items.size(); i++) {
            DynamicObject item = items.get(i);
            // Each row gets shared × its taxamount ÷ total, rounded half up to settlement amount
            // precision. The last row gets what is left, so the parts add up exactly: 10 over
            // three rows of 1.00 gives 3.33, 3.33 and 3.34. A zero total sets every row to 0.
            BigDecimal part = total.signum() == 0 ? BigDecimal.ZERO : i == items.size() - 1 ? left
                : shared.multiply(item.getBigDecimal("taxamount")).divide(total, precision, RoundingMode.HALF_UP);
            item.set("recdiscount", part);
            left = left.subtract(part);
        }
    }

    /** 资金账户行（收款抵扣类型 "2"）：第一行的本次抵扣 = 商品行价税合计 − 其他收款对冲行的本次抵扣（不小于 0），其余为 0。 */
    public static void calMoneyAccountRecEntryUsedAmount(DynamicObject returnOrder) {
        BigDecimal refund = BigDecimal.ZERO;
        for (DynamicObject item : returnOrder.getDynamicObjectCollection(ENTRY)) {
            refund = refund.add(item.getBigDecimal("taxamount"));
        }
        for (DynamicObject rec : returnOrder.getDynamicObjectCollection("recentryentity")) {
            // The deduction of every row other than money-account rows is taken off first. For
            // example, an item total of 500 less a shared offset of 120 leaves 380.
            if (!"2".equals(DynamicObjectUtils.getString(rec.getDynamicObject("receiptoffsetid"), "type"))) {
                refund = refund.subtract(rec.getBigDecimal("usedamount"));
            }
        }
        boolean first = true;
        for (DynamicObject rec : returnOrder.getDynamicObjectCollection("recentryentity")) {
            if ("2".equals(DynamicObjectUtils.getString(rec.getDynamicObject("receiptoffsetid"), "type"))) {
                // The first money-account row takes the remainder, floored at 0. Any later ones
                // are zeroed so the remainder is not counted twice.
                rec.set("usedamount", first ? refund.max(BigDecimal.ZERO) : BigDecimal.ZERO);
                first = false;
            }
        }
    }

    private static DynamicObject addReturnRow(DynamicObjectCollection items, DynamicObject saleOrder, DynamicObject src, long outWarehouse) {
        DynamicObject row = items.addNew();
        // The id is generated now, not at save, because addRecDiscounts links discount rows to
        // this row by id before the bill is saved.
        row.set("id", DB.genLongId(items.getDynamicObjectType().getAlias()));
        String[][] copied = {{"itemid", "itemid"}, {"materialid", "materialid"}, {"auxptyid", "auxptyid"}, {"unit", "unit"},
            {"baseunit", "baseunit"}, {"assistunitid", "assistunitid"}, {"qty", "approveqty"}, {"taxrateid", "taxrateid"},
            {"taxrate", "taxrate"}, {"price", "price"}, {"taxprice", "taxprice"}, {"ispresent", "ispresent"}, {"stocktype", "stocktype"},
            {"operationmodeid", "operationmodeid"}, {"saleattrid", "saleattrid"}};
        for (String[] f : copied) {
            row.set(f[0], src.get(f[1]));
        }
        // A zero per-unit price discount gives discount type NULL and an empty discount, so the
        // row is priced without a discount.
        boolean discounted = src.getBigDecimal("pricediscount").signum() != 0;
        row.set("discounttype", discounted ? DiscountTypeEnum.UNITDIS.getValue() : DiscountTypeEnum.NULL.getValue());
        row.set("discount", discounted ? src.getBigDecimal("pricediscount") : null);
        row.set("srcbillentity", "ocbsoc_saleorder");
        row.set("srcbillid", saleOrder.getPkValue());
        row.set("srcbillentryid", src.getPkValue());
        row.set("srcbillno", saleOrder.getString("billno"));
        // Items with serial numbers enabled keep their serials in the base unit.
        row.set("serialunit", src.getDynamicObject("itemid").getBoolean("enableserial") ? src.get("baseunit") : null);
        DynamicObjectCollection plans = src.getDynamicObjectCollection("subentryentity");
        // Stock org and warehouse come from the first delivery plan row only. Without plan rows
        // they stay unset.
        if (!plans.isEmpty()) {
            row.set("stockorgid", plans.get(0).get("sub_stockorgid"));
            row.set("stockid", plans.get(0).get("sub_warehouseid"));
        }
        row.set("outwarehouse", outWarehouse > 0L ? outWarehouse : null);
        // seq is the 1-based position, since the row is already in the collection.
        row.set("seq", items.size());
        // Base and auxiliary quantities are derived from the copied qty. Amounts are left for the
        // caller's later recalculation.
        ReturnOrderAlgorithmForForm.calQtys(row);
        return row;
    }

    // The rebate discounts of the source row become discount rows of the return row, each on the shared offset row of its account.
    private static void addRecDiscounts(DynamicObject order, DynamicObject saleOrder, DynamicObject src, DynamicObject row) {
        DynamicObjectCollection recs = order.getDynamicObjectCollection("recentryentity");
        DynamicObjectCollection discounts = order.getDynamicObjectCollection("recdiscountentry");
        for (DynamicObject d : saleOrder.getDynamicObjectCollection("recdiscountentry")) {
            // Only rebate rows of this source item row are carried over.
            if (d.getLong("d_itementryid") != src.getLong("id")) {
                continue;
            }
            long account = DynamicObjectUtils.getPkValue(d, "d_accounttypeid");
            // Discounts of the same account type share one offset row, so the first shared offset
            // row with that account is reused.
            DynamicObject rec = recs.stream().filter(r -> isShareOffset(r) && DynamicObjectUtils.getPkValue(r, "accounttypeid") == account)
                .findFirst().orElse(null);
            if (rec == null) {
                rec = recs.addNew();
                // The new row takes the offset type of the source receipt row this rebate was
                // recorded against. With no match, that field stays empty.
                for (DynamicObject srcRec : saleOrder.getDynamicObjectCollection("recentryentity")) {
                    if (srcRec.getLong("id") == d.getLong("d_recentryid")) {
                        rec.set("receiptoffsetid", srcRec.get("receiptoffsetid"));
                    }
                }
                rec.set("accounttypeid", d.get("d_accounttypeid"));
                rec.set("isshareoffset", true);
                rec.set("isreturn", true);
                rec.set("seq", recs.size());
            }
            if (rec.getLong("id") == 0L) { // a new row, or an unsaved one added by hand: linked by its id
                rec.set("id", DB.genLongId(recs.getDynamicObjectType().getAlias()));
            }
            DynamicObject discount = discounts.addNew();
            discount.set("d_recentryid", rec.getLong("id"));
            discount.set("d_itementryid", row.getLong("id"));
            discount.set("d_accounttypeid", d.get("d_accounttypeid"));
            discount.set("d_amount", d.getBigDecimal("d_amount"));
            discount.set("d_srcqty", src.getBigDecimal("approvebaseqty"));
            discount.set("seq", discounts.size());
        }
    }

    private static Object pk(Object value) {
        // A reference field yields its primary key. Any other value, including null, is returned
        // as it is.
        return value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value;
    }

    private static long toLong(Object value) {
        // Non-numeric values, including null, become 0.
        return value instanceof Number ? ((Number) value).longValue() : 0L;
    }
}
