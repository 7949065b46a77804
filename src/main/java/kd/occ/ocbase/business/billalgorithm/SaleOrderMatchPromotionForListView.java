/*
 * Runs promotion matching for orders handled from a list, where there is no form model, so it
 * edits the loaded bill directly and saves it itself. matchPromotion delegates to the
 * operation-time matcher and then saves. processSelectPeresent applies the presents chosen in the
 * selection dialog: it prunes and updates promotion rows and rebuilds the promotion item rows. It
 * then reruns the same static allocateDeduct and completes the order data before saving. The bill
 * given to the constructor is the only state, and each public call ends by saving it.
 */
package kd.occ.ocbase.business.billalgorithm;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import java.math.BigDecimal;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.occ.ocbase.business.helper.saleorder.SaleOrderBusinessHelper;
import kd.occ.ocbase.business.helper.changemodel.CurrencyHelper;
import kd.occ.ocbase.common.util.DynamicObjectUtils;

/**
 * 列表提交前的促销匹配：在载入的订单上按提交时的规则匹配促销（SaleOrderMatchPromotionForOperation）后保存。赠品选择界面返回
 * 所选赠品（promotionentryid、presentqty、presentsumamount）后，写回促销分录，删除未选的待选赠品（一组促销结果不再有赠品时
 * 整组删除），按选中的赠品与自动赠品重建赠品商品行（赠品行类型，价格为赠品价），重新分摊抵扣额，补全行并计算金额后保存。
 */
public class SaleOrderMatchPromotionForListView {
    /**
     * Order line type id written on every present item row this class creates.
     */
    private static final long PRESENT_LINE_TYPE = 1275450424601722880L;
    private final DynamicObject bill;

    public SaleOrderMatchPromotionForListView(DynamicObject bill) {
        this.bill = bill;
    }

    /** 结算币别的金额精度。 */
    public int getAmountPrecision() {
        return CurrencyHelper.getCurrencyAmountPrecision(bill.getDynamicObject("settlecurrencyid"));
    }

    /**
     * The save happens even when the sale org has promotions off and the matcher changed nothing.
     */
    public void matchPromotion() {
        new SaleOrderMatchPromotionForOperation(bill).matchPromotion();
        SaveServiceHelper.save(new DynamicObject[] {bill});
    }

    public void processSelectPeresent(JSONArray jsonArray) {
        Map<Long, JSONObject> selected = new HashMap<>();
        // A null array is treated as empty, which drops every selectable present. The map is keyed
        // by promotion entry id, so a repeated id keeps its last choice.
        for (Object o : jsonArray == null ? new JSONArray() : jsonArray) {
            selected.put(((JSONObject) o).getLongValue("promotionentryid"), (JSONObject) o);
        }
        DynamicObjectCollection promotions = bill.getDynamicObjectCollection("promotion_entry");
        Set<String> emptied = new HashSet<>();
        // Only selectable present rows are affected. Unchosen ones are deleted and their result
        // group is remembered; chosen ones take the dialog's quantity and amount.
        promotions.removeIf(p -> {
            if (!p.getBoolean("promotionispresent") || !p.getBoolean("selectpresent")) {
                return false;
            }
            JSONObject choice = selected.get(p.getLong("id"));
            if (choice == null) {
                emptied.add(groupKey(p));
                return true;
            }
            p.set("presentqty", choice.getBigDecimal("presentqty"));
            p.set("presentsumamount", choice.getBigDecimal("presentsumamount"));
            return false;
        });
        Set<String> withPresent = new HashSet<>();
        // A group is removed whole, including its deduction rows, only when its selectable
        // presents were dropped and no present row of that group remains. Automatic presents keep
        // their group.
        promotions.stream().filter(p -> p.getBoolean("promotionispresent")).forEach(p -> withPresent.add(groupKey(p)));
        promotions.removeIf(p -> emptied.contains(groupKey(p)) && !withPresent.contains(groupKey(p)));
        DynamicObjectCollection items = bill.getDynamicObjectCollection("itementry");
        // Every promotion item row is removed here and rebuilt below from the remaining present
        // rows.
        items.removeIf(r -> r.getBoolean("ispromotion"));
        for (DynamicObject p : promotions) {
            // seq is renumbered 1..n after the removals.
            p.set("seq", promotions.indexOf(p) + 1);
            if (p.getBoolean("promotionispresent")) {
                // Each remaining present row is marked processed ("1"). Only those with a positive
                // quantity produce an item row.
                p.set("processstatus", "1");
                if (p.getBigDecimal("presentqty").signum() > 0) {
                    addPresentRow(items, p);
                }
            }
        }
        // Discounts are reset on every row because allocateDeduct writes only rows that receive a
        // deduction. Promotion rows are marked as joined.
        for (DynamicObject row : items) {
            row.set("promotiondiscount", BigDecimal.ZERO);
            row.set("isjoinpromotion", row.getBoolean("ispromotion"));
        }
        SaleOrderMatchPromotionForOperation.allocateDeduct(bill);
        // The new present rows carry only item, unit, auxiliary property, quantity and price, so
        // they must be completed before the save.
        SaleOrderBusinessHelper.autoLoadSaleOrderData(bill, false, true);
        SaveServiceHelper.save(new DynamicObject[] {bill});
    }

    /**
     * Appends one item row for a present promotion row. seq is set to the new size, which places
     * the row last.
     */
    private void addPresentRow(DynamicObjectCollection items, DynamicObject present) {
        DynamicObject row = items.addNew();
        row.set("itemid", present.get("itemid_p"));
        row.set("unit", present.get("unitid_p"));
        row.set("auxptyid", present.get("auxptyid_p"));
        row.set("approveqty", present.getBigDecimal("presentqty"));
        row.set(bill.getBoolean("istax") ? "taxprice" : "price", present.getBigDecimal("presentprice"));
        row.set("ispromotion", true);
        // A zero-priced present becomes a free (ispresent) row. A priced present stays an ordinary
        // promotion row at that price.
        row.set("ispresent", present.getBigDecimal("presentprice").signum() == 0);
        row.set("orderlinetypeid", PRESENT_LINE_TYPE);
        row.set("seq", items.size());
    }

    /**
     * Identifies a promotion result by policy id, group number and result sequence, for example
     * "1001_3_3".
     */
    private static String groupKey(DynamicObject p) {
        return DynamicObjectUtils.getPkValue(p, "promotionpolicyid") + "_" + p.getInt("promotiongroupno") + "_" + p.getInt("resultseq");
    }
}
