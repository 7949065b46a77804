/*
 * Runs sale order edit scripts through ConsoleRun.runOnSaleOrders to check promotion matching and
 * cancelling, gift lines, linked views, supplement lines, rebate account use, the delivery record
 * tab and import. FORMS declares the present picker and two other dialogs and logs in as user 10,
 * SAVED builds and saves a two-line order, and PROMOTED runs promotion on it, ticking the first
 * present at quantity 2.
 */
package kd.occ.ocbsoc.formplugin.saleorder;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import kd.occ.ocbsoc.formplugin.ConsoleRun;

/**
 * Promotion, present, view, supplement and import jobs of the sale order edit form (J21-J23, J36-J39) on
 * example/saleorder.json: PP-701 takes 5 off an I-202 line from 10 pieces, PP-702 gives 2 of I-202 or I-204 for an I-201
 * line from 12 BOX.
 */
public class SaleOrderEditPromotionTest {

    private static final String OPEN = "open ocbsoc_saleorder kd.occ.ocbsoc.formplugin.saleorder.SaleOrderEdit";
    private static final String FORMS = "form ocbsoc_promotionpresent kd.occ.ocbsoc.formplugin.saleorder.PromotionPresentPlugin\n"
        + "form ocbsoc_itemsupplement -\nform occba_rebateaccountuse -\nlogin 10 1\n";
    /** A saved order of I-201 x 12 BOX and I-202 x 10. */
    private static final String SAVED = FORMS + OPEN + "\nset orderchannelid CH-K\nset itemid I-201 0\nset approveqty 12 0\n"
        + "addrow itementry\nset itemid I-202 1\nset approveqty 10 1\nclick bar_save\n";
    private static final String PROMOTED = SAVED + "click bar_promotion\nset isselect true 0\nset presentqty 2 0\nbtn btnok\n";

    private static String run(String script) {
        return ConsoleRun.runOnSaleOrders(script);
    }

    @Test
    public void j21MatchingWritesPromotionRowsAndDiscountsOnlyForSavedOrders() {
        String out = run(PROMOTED + "show itementry\nshow promotion_entry\nshow promotionupatetime\n");
        // The I-202 line of 10 reaches PP-701, so 5 is planned and deducted and shows as its
        // promotion discount.
        assertTrue(out, out.contains("orderentryid=") && out.contains("planedeductamount=5 actualdeductamount=5 processstatus=1"));
        assertTrue(out.contains("promotiondiscount=5"));
        assertFalse(out.contains("promotionupatetime = \n"));
        // Promotion on an unsaved order is refused; after saving, a single I-202 x 3 is below
        // PP-701's 10 pieces and matches nothing.
        String none = run(FORMS + OPEN + "\nset orderchannelid CH-K\nset itemid I-202 0\nset approveqty 3 0\nclick bar_promotion\n"
            + "click bar_save\nclick bar_promotion\n");
        assertTrue(none, none.contains("[tip] 当前单据未保存，无法执行促销，请先保存单据。"));
        assertTrue(none.contains("[tip] 无可匹配的促销政策。"));
        // promotion type A: the deduction of the I-202 line beats its price discount, which goes; the next line keeps its own
        String typeA = ConsoleRun.run(ConsoleRun.SALE_ORDER_DATA.replace("\"inventorymatch\": true}]",
            "\"inventorymatch\": true}, {\"promotiontype\": \"A\"}]"), FORMS + OPEN + "\nset orderchannelid CH-K\nset itemid I-202 0\n"
            + "set approveqty 10 0\naddrow itementry\nset itemid I-201 1\nset approveqty 1 1\nset pricediscount 2 1\nclick bar_save\n"
            + "click bar_promotion\nshow itementry\n");
        assertTrue(typeA, typeA.contains("promotiondiscount=5 ") && typeA.contains(" taxprice=113 pricediscount=2 "));
    }

    @Test
    public void j22PromotedLinesAreGuardedAndCancellingRemovesPromotions() {
        // Changing a promoted line asks to cancel the promotion first: No keeps 10, while Yes
        // applies 12 and drops the gift line and all promotion rows, after which a further cancel
        // is refused.
        String out = run(PROMOTED + "set approveqty 12 1\nconfirm No\nshow approveqty\nset approveqty 12 1\nconfirm Yes\nshow itementry\n"
            + "show promotion_entry\nclick bar_cancelpromotion\n");
        assertTrue(out, out.contains("[confirm] 检测到已执行促销，如需变动订单内容需要先撤销原有促销，确认撤销吗？"));
        assertTrue(out.contains("approveqty = 10\n"));
        assertTrue(out.contains("[itementry] 2 rows") && out.contains("approveqty=12 approvebaseqty=12"));
        assertTrue(out.contains("[promotion_entry] 0 rows"));
        assertTrue(out.contains("[tip] 订单未执行任何促销， 无法撤消促销。"));
    }

    @Test
    public void j23PickedPresentBecomesAGiftLineAndAClosedDialogDropsThePresents() {
        String out = run(PROMOTED + "show itementry\n");
        assertTrue(out, out.contains("#2 id=0 seq=3 itemid=I-202(202) materialid=M-102(102) orderlinetypeid=LT-GIFT(1275450424601722880) "
            + "ispresent=true ispromotion=true unit=PCS(1) baseunit=PCS(1) approveqty=2"));
        // Submitting the saved order opens the present picker and holds the submit; closing the
        // picker lets the submit go on to status B with one promotion row kept.
        String closed = run(SAVED + "click bar_submit\nclose\nshow promotion_entry\nshow billstatus\n");
        assertTrue(closed, closed.contains("[operation] submit canceled") && closed.contains("[operation] submit ok"));
        assertTrue(closed.contains("[promotion_entry] 1 rows") && closed.endsWith("billstatus = B\n"));
    }

    @Test
    public void j36ViewsOpenWithTheOrdersFilters() {
        // The stock query uses the selected line's material 101 and stock org 1; the account and
        // item balance views open with filters built from the order's channel, account, currency
        // and organization.
        String out = run("login 10 1\n" + OPEN + " 600\nrow itementry 1\nop invetoryquery\nop viewaccountbalance\n"
            + "cell recentryentity operationcolumnap 0\nop viewaccountbalance\nop viewitembalance\n");
        assertTrue(out, out.contains("billFormId=im_inv_realbalance filter=[(material in (101) AND org in (1))]"));
        assertTrue(out.contains("[exception] NumberFormatException"));
        assertTrue(out.contains("billFormId=occba_flowrecord_layout filter=[((((channel = 0 AND accout = 95) AND stmcurrency = 2) AND org = 2)"));
        assertTrue(out.contains("billFormId=occba_supplement filter=[((((rebateaccount.customer = 0 AND rebateaccount.org = 2)"));
    }

    @Test
    public void j37SupplementLinesAndRebateAccountUse() {
        // Adding supplements before the channel is set is refused; afterwards the returned
        // supplement row becomes an LT-SUP line with quantity 2.
        String out = run(FORMS + OPEN + "\nclick additemsupplement\nset orderchannelid CH-K\nclick additemsupplement\naddrow entryentity\n"
            + "set item 202 0\nset material 102 0\nset unitid 1 0\nset availableqty 2 0\nset orderlinetypeid 93 0\nreturn @entryentity\n"
            + "show itementry\n");
        assertTrue(out, out.contains("[tip] 需要先填写结算组织、结算渠道、结算币别信息，请检查。"));
        assertTrue(out.contains("itemid=I-202(202) materialid=M-102(102) orderlinetypeid=LT-SUP(93) unit=PCS(1) baseunit=PCS(1) approveqty=2"));
        // On saved order 500 the rebate account use dialog returns an AC-95 row of 25 from cash
        // pool 88, which is added as a shared offset.
        String use = run(FORMS + OPEN + " 500\nclick rebateaccountuse\naddrow recentryentity\nset accounttypeid AC-95 0\n"
            + "set cashpoolid 88 0\nset usedamount 25 0\nreturn @bill\nshow recentryentity\n");
        assertTrue(use, use.contains("[recentryentity] 1 rows"));
        assertTrue(use.contains("receiptoffsetid=RO-96(96) accounttypeid=AC-95(95) cashpoolid=88 usedamount=25 isshareoffset=true"));
        // A new order with bill type SO-CH is unsaved, so the dialog is refused.
        String unsaved = run(FORMS + OPEN + "\nset billtypedata SO-CH\nclick rebateaccountuse\n");
        assertTrue(unsaved, unsaved.contains("[tip] 当前单据未保存，无法使用资金池抵扣，请先保存单据。"));
    }

    @Test
    public void j38DeliveryRecordTabLoadsOnceUntilTheBillChanges() {
        String out = run("login 10 1\n" + OPEN + " 600\ntab tabap1 deliveryrecordtb\ntab tabap1 deliveryrecordtb\nop next\n"
            + "tab tabap1 deliveryrecordtb\n");
        String filter = "formId=ocbsoc_orderdeli_record showType=InContainer target=deliveryrecordtb params={filterStr=("
            + "deliverydetail.mainbillentity = 'ocbsoc_saleorder' AND deliverydetail.mainbillid = 600)}";
        // The first visit to the tab shows the record list filtered to order 600, the second visit
        // shows nothing new, and after op next the tab loads it again.
        int first = out.indexOf(filter);
        assertTrue(out, first > 0);
        assertFalse(out.substring(out.indexOf("> tab tabap1 deliveryrecordtb", first), out.indexOf("> op next")).contains("[showForm]"));
        assertTrue(out.substring(out.indexOf("> op next")).contains(filter));
    }

    @Test
    public void j39ImportCreatesAuthorizedOrdersAndRefusesOthers() {
        // Import saves bills 1 and 2 and refuses bills 3 and 4 with their row messages; the stored
        // IMP-002 is in status A.
        String out = run("login 10 1\nimport ocbsoc_saleorder kd.occ.ocbsoc.formplugin.saleorder.SaleOrderEdit example/saleorder-import.json\n"
            + "store ocbsoc_saleorder\n");
        assertTrue(out, out.contains("[import] bill 1 saved") && out.contains("[import] bill 2 saved"));
        assertTrue(out.contains("[import] bill 3 refused: [row 0/0: 暂存状态、禁用状态、无供货关系、不在权限范围内的订货渠道不允许引入。]"));
        assertTrue(out.contains("[import] bill 4 refused: [row 0/0: 货补池中的商品不允许引入。]"));
        assertTrue(out.contains("billno=IMP-002, billstatus=A") && out.contains("supplierid=41, customerid=7"));
    }
}
