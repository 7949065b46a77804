/*
 * Runs the sale order list, the change bill list and the POS list plugins through console scripts
 * and checks row filtering, button states, opened forms, batch edit, promotion gifts, rebate
 * sharing and logistics tracking. Each script loads the extra list data, logs in as user 10,
 * registers any dialog form a job needs, and opens the list. Rows are selected by id and an
 * operation or click is fired, and the transcript is then searched for the list size, opened form
 * lines and messages.
 */
package kd.occ.ocbsoc.formplugin.saleorder;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import kd.occ.ocbsoc.formplugin.ConsoleRun;

/**
 * Sale order list (L1-L7) and POS list (PL1-PL4) jobs on example/saleorder.json plus example/saleorder-list.json (user 10
 * has channel CH-K only; by-channel-user is on).
 */
public class SaleOrderListTest {

    /**
     * The promotion present form is registered before the list opens so that a submit that matches
     * a promotion can open the gift dialog.
     */
    private static final String LIST = "data example/saleorder-list.json\nlogin 10 1\n"
        + "form ocbsoc_promotionpresent kd.occ.ocbsoc.formplugin.saleorder.PromotionPresentPlugin\n"
        + "list ocbsoc_saleorder kd.occ.ocbsoc.formplugin.saleorder.SaleOrderList\n";
    private static final String POS = "data example/saleorder-list.json\nlogin 10 1\n"
        + "list ocbsoc_saleorder_pos kd.occ.ocbsoc.formplugin.saleorder.SaleOrderPosList\n";

    @Test
    public void listShowsAuthorizedChannelsWithoutCreditOrdersAndHiddenBillTypes() {
        // Of the example orders, 7 are listed: ids 801 and 807 are in, while 500, 802 and 803 are
        // filtered out by channel authority, credit order or hidden bill type.
        String out = ConsoleRun.runOnSaleOrders(LIST);
        assertTrue(out, out.contains("[list] ocbsoc_saleorder: 7 rows"));
        assertTrue(out, out.contains("id=801 ") && out.contains("id=807 "));
        assertFalse(out, out.contains("id=500 ") || out.contains("id=802 ") || out.contains("id=803 "));
    }

    @Test
    public void cancelSubmitButtonIsHiddenOnlyWithoutPreSubmit() {
        // Compares the two list forms: the sale order list hides nothing, and the change bill list
        // hides btn_cancelsubmit.
        String out = ConsoleRun.runOnSaleOrders(LIST + "states\nlist ocbsoc_xsaleorder kd.occ.ocbsoc.formplugin.saleorder.SaleOrderList\nstates\n");
        assertTrue(out, out.contains("visible: \n") && out.contains("visible: btn_cancelsubmit=false"));
    }

    @Test
    public void rowOpensForModifyOrViewByStatus() {
        // Order 801 opens for edit on double click, and 807 opens view-only from the bill number
        // link, driven by each order's status.
        String out = ConsoleRun.runOnSaleOrders(LIST + "select 801\ndblclick\nselect 807\nlink billno\n");
        assertTrue(out, out.contains("[showForm] formId=ocbsoc_saleorder pk=801 status=EDIT"));
        assertTrue(out, out.contains("[showForm] formId=ocbsoc_saleorder pk=807 status=VIEW"));
    }

    @Test
    public void batchEditRunsInTheBackgroundWithProgress() {
        // Selects 801 and 804, opens the batch edit dialog, fills one entry row per order, and
        // returns; the edits are applied in the background under a progress form before the list
        // refreshes.
        String out = ConsoleRun.runOnSaleOrders(LIST + "form ocbsoc_batcheditorder -\nselect 801 804\nop batchedit\n"
            + "addrow entryentity\nset billid 801 0\nset requestdate 2024-08-01 0\naddrow entryentity\nset billid 804 1\n"
            + "set deliveryway B 1\nreturn @bill\nstore ocdbd_progressbar\nreturn\n");
        assertTrue(out, out.contains("params={billids=[801, 804]}"));
        assertTrue(out, out.contains("operatekey=batchedit, totalcount=2, donecount=2}"));
        assertTrue(out, out.contains("[operation] refresh ok"));
        // (?s) lets "." cross line breaks, so each pattern finds the changed field anywhere after
        // that order's id.
        assertTrue(out, out.matches("(?s).*id=801 .*requestdate=2024-08-01 .*modifier=zhangsan.*"));
        assertTrue(out, out.matches("(?s).*id=804 .*deliveryway=B .*"));
    }

    @Test
    public void batchEditRefusesPushedChangingClosedAndPickedOrders() {
        // Each selection holds one blocked order; with 805 and 801 together, the pushed 805 alone
        // stops the whole batch.
        String out = ConsoleRun.runOnSaleOrders(LIST + "select 805 801\nop batchedit\nselect 807\nop batchedit\n"
            + "select 806\nop batchedit\nselect 600\nop batchedit\n");
        assertTrue(out, out.contains("[message] 订单：SO-805已生成下游单据不可批量修改，请检查。"));
        assertTrue(out, out.contains("[message] 订单：SO-807是变更中的状态不可批量修改，请检查。"));
        assertTrue(out, out.contains("[message] 订单：SO-806是关闭状态不可批量修改，请检查。"));
        assertTrue(out, out.contains("[message] 订单：SO-600是已拣货状态不可批量修改，请检查。"));
        // No blocked selection may reach the dialog or finish the operation.
        assertFalse(out, out.contains("formId=ocbsoc_batcheditorder"));
        assertFalse(out, out.contains("[operation] batchedit ok"));
    }

    @Test
    public void submitMatchesPromotionAndAddsThePickedGift() {
        // The first submit of 804 is canceled to show the gift dialog; picking gift row 0 with
        // quantity 2 and pressing OK submits again, and reopening the order shows the gift line.
        String out = ConsoleRun.runOnSaleOrders(LIST + "select 804\nop submit\nset isselect true 0\nset presentqty 2 0\nbtn btnok\n"
            + "open ocbsoc_saleorder - 804\nshow itementry\nshow promotion_entry\n");
        assertTrue(out, out.contains("[operation] submit canceled") && out.contains("[operation] submit ok pk=804"));
        // The gift is added as a second item line with the gift line type, both present and
        // promotion flags set, and quantity 2.
        assertTrue(out, out.matches("(?s).*#1 id=\\d+ seq=2 itemid=I-202\\(202\\) .*orderlinetypeid=LT-GIFT.*ispresent=true ispromotion=true"
            + " .*approveqty=2 .*"));
        // Both matched promotion rows are marked processed.
        assertTrue(out, out.matches("(?s).*\\[promotion_entry\\] 2 rows.*processstatus=1.*processstatus=1.*"));
    }

    @Test
    public void rebateDiscountRowsAreSharedAndClosedAmountsSet() {
        // Shares the rebate discount over the selected orders, then opens 801 to see its discount
        // rows and closed order 806 to see its closing amounts.
        String out = ConsoleRun.runOnSaleOrders(LIST + "select 801 806\nclick tblrecdiscountentry\nopen ocbsoc_saleorder - 801\n"
            + "show recdiscountentry\nopen ocbsoc_saleorder - 806\nshow itementry\nshow recentryentity\n");
        assertTrue(out, out.contains("[tip] 执行成功。"));
        // Order 801's discount is split across its two item lines, 34.66 + 15.34 = 50.
        assertTrue(out, out.contains("d_itementryid=8011 d_accounttypeid=AC-95(95) d_amount=34.66")
            && out.contains("d_itementryid=8012 d_accounttypeid=AC-95(95) d_amount=15.34"));
        assertTrue(out, out.contains("closerecdiscount=12 closetaxamount=68") && out.contains("usedamount=30 closeusedamount=12"));
    }

    @Test
    public void logisticsTrackingShowsTheKeptRows() {
        // 801 has tracking records that are printed one line per record, 805 has none and gets a
        // tip, and rec_check on 805 ends with a list refresh.
        String out = ConsoleRun.runOnSaleOrders(LIST + "select 801 805\nop logistictracking\nselect 805\nop logistictracking\nop rec_check\n");
        assertTrue(out, out.contains("[message] SO-801 顺丰速运 SF1001 2024-07-02 09:30 已揽收\nSO-801 顺丰速运 SF1001 2024-07-03 15:10 已签收"));
        assertTrue(out, out.contains("[tip] 所选订单没有物流跟踪记录。"));
        assertTrue(out, out.contains("[operation] rec_check ok pk=805\n[list] ocbsoc_saleorder: 7 rows"));
    }

    @Test
    public void posListShowsAuthorizedNonCreditOrders() {
        // The POS list shows 8 rows without 802 or 500; its channel filter lookup offers only CH-K
        // to user 10 and nothing to user 14.
        String out = ConsoleRun.runOnSaleOrders(POS + "filterf7 orderchannelid.name\nlogin 14 1\n"
            + "list ocbsoc_saleorder_pos kd.occ.ocbsoc.formplugin.saleorder.SaleOrderPosList\nfilterf7 orderchannelid.id\n");
        assertTrue(out, out.contains("[list] ocbsoc_saleorder_pos: 8 rows") && !out.contains("id=802 ") && !out.contains("id=500 "));
        assertTrue(out, out.contains("[lookup] ocdbd_channel: [CH-K]") && out.contains("[lookup] ocdbd_channel: []"));
    }

    @Test
    public void posOrderOpensOnceInItsOwnTab() {
        // The first double click opens 801 in a new tab, passing the cached owner and bill type;
        // the second finds it already open and only shows a message.
        String out = ConsoleRun.runOnSaleOrders(POS + "form ocbsoc_saleorder_pos -\nselect 801\ndblclick\ndblclick\n");
        assertTrue(out, out.contains("[open] formId=ocbsoc_saleorder_pos pk=801 status=EDIT showType=MainNewTabPage"
            + " params={ownerid4cache=5, billtypedata=ocbsoc_saleorder_pos}"));
        assertTrue(out, out.contains("[message] 该订单已打开。"));
    }

    @Test
    public void posSubmitWithTheGiftDialogClosedEmptySubmitsWithoutGift() {
        // Closing the gift dialog with no choice still submits 808 without a gift, and 804 is
        // matched to a promotion again on its own submit.
        String out = ConsoleRun.runOnSaleOrders("form ocbsoc_promotionpresent kd.occ.ocbsoc.formplugin.saleorder.PromotionPresentPlugin\n"
            + POS + "select 808\nop submit\nreturn\nopen ocbsoc_saleorder - 808\nshow promotion_entry\nclose\nselect 804\nop submit\n");
        assertTrue(out, out.contains("callback=present_select") && out.contains("[operation] submit ok pk=808"));
        assertTrue(out, out.contains("[promotion_entry] 0 rows"));
        assertTrue(out, out.substring(out.indexOf("> select 804")).contains("callback=present_select")); // matched again
    }

    @Test
    public void posListRefreshesAfterAPush() {
        // Push with nothing selected still reports ok; with 804 selected, the list reloads right
        // after the push.
        String out = ConsoleRun.runOnSaleOrders(POS + "op pushsaleorder\nselect 804\nop pushsaleorder\n");
        assertTrue(out, out.contains("[operation] pushsaleorder ok\n>") && out.contains("[operation] pushsaleorder ok pk=804\n[list]"));
    }
}
