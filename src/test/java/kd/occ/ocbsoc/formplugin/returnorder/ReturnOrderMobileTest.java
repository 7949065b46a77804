/*
 * Drives the mobile return order list, detail and edit pages with console scripts and checks the
 * transcript for tabs, searches, opened forms, totals, prices, rebate use and saving. The script
 * prefixes stack: USER loads data and logs in as user 15, EDIT opens a new edit page, ITEMS also
 * picks items 201 and 202, and LIST opens the list over 2024. Each test appends its own commands
 * to one of them.
 */
package kd.occ.ocbsoc.formplugin.returnorder;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Mobile return order jobs (ML-1 to ML-7, MD-1, ME-1 to ME-11) on the data of ReturnOrderEditTest: user 15 is a channel user
 * of CH-RA with supplier account AU-44; RO-642 (draft, 2 lines), RO-643 (submitted), RO-644 (draft), RO-645 (audited).
 */
public class ReturnOrderMobileTest {

    private static final String MOB = "kd.occ.ocbsoc.formplugin.returnorder.ReturnOrderMob";
    private static final String USER = "data example/returnorder.json\nlogin 15 1\n";
    private static final String EDIT = USER + "open ocbsoc_returnmobedit " + MOB + "Edit\n";
    /**
     * The picked items come in as one line each at quantity 1; the totals checked below put I-201
     * at 113 and I-202 at 20 per unit.
     */
    private static final String ITEMS = EDIT + "btn itemselect_btn\nreturn ids 201 202\n";
    private static final String LIST = USER + "open ocbsoc_returnmoblist " + MOB + "List billFormId=\"ocbsoc_returnorder\" opkey=\"all\" "
        + "parent=ocbsoc_return_index\nset startdate 2024-01-01\nset enddate 2024-12-31\n";

    private static String run(String script) {
        return ReturnOrderEditTest.run(script);
    }

    @Test
    public void listOpensOnItsTabAndShowsTheNoDataPanel() {
        // Opened on the status_a tab from ocsaa_home, this list finds no rows, and with none it
        // shows the no-data panel in place of the bill list and hides the new button.
        String out = run(USER + "open ocbsoc_returnmoblist " + MOB + "List billFormId=\"ocbsoc_returnorder\" opkey=\"status_a\" parent=ocsaa_home\n"
            + "show\nstates\n");
        assertTrue(out, out.contains("[list] ocbsoc_returnorder: 0 rows") && out.contains("isfromocsaa = true"));
        assertTrue(out, out.contains("visible: billlist=false, flexnodatapanel=true, new_btn=false"));
    }

    @Test
    public void listFiltersByTabSearchAndDates() {
        // The chosen tab stays in force: search RO-643 runs on status_c and finds nothing, and
        // switching to all then gives RO-643 alone.
        String out = run(LIST + "tab tabap status_a\ntab tabap status_d\ntab tabap status_c\nsearch RO-643\ntab tabap all\n");
        // status_a holds the drafts RO-642 and RO-644, and status_d holds the audited RO-645.
        assertTrue(out, out.contains("> tab tabap status_a\n[list] ocbsoc_returnorder: 2 rows\n  id=642 ") && out.contains("  id=644 "));
        assertTrue(out, out.contains("> tab tabap status_d\n[list] ocbsoc_returnorder: 1 rows\n  id=645 "));
        assertTrue(out, out.contains("> tab tabap status_c\n[list] ocbsoc_returnorder: 0 rows")); // RO-645 is done
        assertTrue(out, out.contains("> search RO-643\n[list] ocbsoc_returnorder: 0 rows") && out.contains("> tab tabap all\n[list] ocbsoc_returnorder: 1 rows\n  id=643 "));
    }

    @Test
    public void listRowsShowTotalQuantityAndAmount() {
        String out = run(LIST);
        // The remark column carries the line quantity total, 5 for the two lines of RO-642.
        assertTrue(out, out.contains("billno=RO-642 ") && out.contains("remark=5 sumtaxamount=286 "));
    }

    @Test
    public void tapOpensTheDetailPage() {
        String out = run(LIST + "select 643\n");
        assertTrue(out, out.contains("[showForm] formId=ocbsoc_returnmobdetail status=VIEW showType=Floating callback=modify params={returnorderid=643}"));
    }

    @Test
    public void newOpensTheEditPageWithTheSupplier() {
        String out = run(LIST.replace("opkey=\"all\"", "supplierid=\"44\"") + "op new\n");
        assertTrue(out, out.contains("[showForm] formId=ocbsoc_returnmobedit status=ADDNEW showType=Floating callback=new params={supplierid=44}"));
        // Closing the edit page refreshes the list, which then shows all four seeded orders.
        String closed = run("form ocbsoc_returnmobedit " + MOB + "Edit\n" + LIST + "op new\nclose\n");
        assertTrue(closed, closed.contains("[close] ocbsoc_returnmobedit\n[list] ocbsoc_returnorder: 4 rows"));
    }

    @Test
    public void modifyOpensOnlyADraft() {
        // The submitted RO-643 is refused with a tip, while the draft RO-642 opens in edit mode.
        String out = run("form ocbsoc_returnmobedit " + MOB + "Edit\n" + LIST + "select 643\nop modify\nselect 642\nop modify\nclose\n");
        assertTrue(out, out.contains("[tip] 只能修改暂存的退货申请。") && out.contains("[open] formId=ocbsoc_returnmobedit status=EDIT"));
        assertTrue(out, out.contains("[close] ocbsoc_returnmobedit\n[list] ocbsoc_returnorder: 4 rows"));
    }

    @Test
    public void listOperationsFollowPreSubmitAndReportRefusals() {
        // Delete is refused for the submitted RO-643 while audit moves it to C; with the
        // pre-submit data loaded, submitting the draft RO-642 leaves it in P.
        String out = run(LIST + "select 643\nop delete\nop audit\ndata example/returnorder-presubmit.json\nselect 642\nop submit\n");
        assertTrue(out, out.contains("[error] delete is not allowed in bill status B") && out.contains("billno=RO-643 billstatus=C "));
        assertTrue(out, out.contains("billno=RO-642 billstatus=P "));
    }

    @Test
    public void detailShowsStatusLinesAndTotals() {
        String out = run("form ocbsoc_returnmobdetail " + MOB + "Detail\n" + LIST + "select 642\nshow\nshow itementry\n");
        assertTrue(out, out.contains("[label] billstatus = 暂存") && out.contains("entrycount = 2") && out.contains("totalqty = 5"));
        assertTrue(out, out.contains("itemid=I-202(202) unit=PCS(1) qty=3 price=17.7 actualtaxprice=20"));
        // Cutting the second line from 3 to 2.5 drops the total from 5 to 4.5 before submitting,
        // and the detail page then shows the new quantity.
        String part = run(USER + "open ocbsoc_returnmobedit " + MOB + "Edit returnorderid=642\nset qty 2.5 1\nshow totalqty\nop submit\n"
            + "form ocbsoc_returnmobdetail " + MOB + "Detail\n" + LIST.replace(USER, "") + "select 642\nshow totalqty\nshow itementry\n");
        assertTrue(part, part.contains("totalqty = 4.5\n> op submit") && part.endsWith("qty=2.5 price=17.7 actualtaxprice=20\n"));
    }

    @Test
    public void newOrderIsFilledFromTheSupplierAccount() {
        String out = run(EDIT + "show\nstates\n");
        assertTrue(out, out.contains("billno = RETURNORDER-") && out.contains("returnchannel = CH-RA(20)") && out.contains("supplierid = AU-44(44)")
            && out.contains("paytype = B") && out.contains("tradetype = A") && out.contains("settleorgid = C-01(2)"));
        assertTrue(out, out.contains("visible: btnpresubmit=false, btnsubmit=true"));
        // User 10 has no channel, so returnchannel stays empty while the supply relation and the
        // default bill type are still filled.
        String none = run(EDIT.replace("login 15 1", "login 10 1") + "show\n");
        assertTrue(none, none.contains("  returnchannel = \n") && none.contains("supplyrelation = A") && none.contains("billtype = RT-STD("));
    }

    @Test
    public void savedOrderIsLoadedAndLockedForOthers() {
        String out = run(USER + "open ocbsoc_returnmobedit " + MOB + "Edit returnorderid=642\nshow\nshow itementry\nset unit 1 0\nshow itementry\n");
        assertTrue(out, out.contains("id = 642") && out.contains("payamount = 286") && out.contains("totalqty = 5") && out.contains("entryid=6422"));
        assertTrue(out, out.contains("unit=PCS(1) itemunitprice=11.5 ")); // the page's date, not the stored 2024 date (price 11)
        // User 10 opens RO-640 first; user 15 is told it is being edited and the page closes, and
        // once user 10 closes, user 15's next try loads it.
        String locked = run(USER + "login 10 1\nopen ocbsoc_returnmobedit " + MOB + "Edit returnorderid=640\nlogin 15 1\n"
            + "open ocbsoc_returnmobedit " + MOB + "Edit returnorderid=640\nlogin 10 1\nclose\nlogin 15 1\n"
            + "open ocbsoc_returnmobedit " + MOB + "Edit returnorderid=640\nshow billno\n");
        assertTrue(locked, locked.contains("[tip] 单据RO-640正在被其他用户编辑。\n[operation] close ok"));
        assertTrue(locked, locked.endsWith("billno = RO-640\n")); // released when user 10 closed his page
    }

    @Test
    public void pickedItemsComeInAtQuantityOne() {
        // The first picker opens with nothing selected and the second marks 201 and 202; returning
        // no ids keeps both lines.
        String out = run(ITEMS + "show itementry\nbtn itemselect_btn\nreturn ids\nshow\n");
        assertTrue(out, out.contains("params={ids=[201, 202, 204], selected=[]}") && out.contains("itemid=I-201(201) materialid=M-101(101) unit=BOX(2) itemunit=BOX(2)"));
        assertTrue(out, out.contains("selected=[201, 202]") && out.contains("entrycount = 2"));
    }

    @Test
    public void quantityButtonsRepriceAndRetotal() {
        String out = run(ITEMS + "row itementry 1\nbtn add\nbtn add\nbtn reduce\nshow\n");
        assertTrue(out, out.contains("sumtaxamount = 153") && out.contains("totalqty = 3"));
        // Opened from the sale order list, one add leaves the total at 2, not the 3 that the same
        // add reaches on the plain page.
        String fromOrders = run(ITEMS.replace(MOB + "Edit\n", MOB + "Edit parent=ocdma_saleorder_list\n") + "row itementry 1\nbtn add\nshow\n");
        assertTrue(fromOrders, fromOrders.contains("totalqty = 2"));
    }

    @Test
    public void rowPriceIsFetchedForTheUnit() {
        String out = run(ITEMS + "f7 unit 0\nset unit 1 0\nshow itementry\n");
        assertTrue(out, out.contains("[lookup] bd_measureunits: [PCS]"));
        assertTrue(out, out.contains("unit=PCS(1) itemunit=BOX(2) itemunitprice=11.5") && out.contains("taxprice=11.5") && out.contains("discounttype=B discount=0.5"));
        // example/returnorder-unit.json: a BOX of I-202 is 6 PCS and has no price, so the PCS price 20 is converted
        String boxed = run(ITEMS + "data example/returnorder-unit.json\nset unit 2 1\nshow itementry\n");
        assertTrue(boxed, boxed.contains("unit=BOX(2) itemunit=PCS(1) itemunitprice=20 ") && boxed.contains("taxprice=120 ")
            && boxed.contains("taxamount=120 "));
    }

    @Test
    public void billTypeLookupFollowsTheRelation() {
        String out = run(EDIT + "f7 billtype\nset billtype 1429711717654417408\nshow\nset billtype\nf7 biztype\n");
        assertTrue(out, out.contains("[lookup] bos_billtype: [RT-STD]") && out.contains("tradetype = D") && out.contains("[lookup] bd_biztype: []"));
    }

    @Test
    public void consigneeAddressNeedsTheReturnChannel() {
        // User 15's lookup is limited to status C addresses of channel 20; user 10 has no channel
        // and gets a tip instead.
        String out = run(EDIT + "f7 consigneeaddress\n" + EDIT.replace("login 15 1", "login 10 1") + "f7 consigneeaddress\n");
        assertTrue(out, out.contains("filter=[(orderchannel = 20 AND status = 'C')]") && out.contains("[tip] 请先设置渠道地址。"));
    }

    @Test
    public void rebateBalanceIsShownAndUsed() {
        // A used amount of 20 is accepted; -5 is refused with a tip and the 20 stays.
        String out = run(ITEMS + "show recentryentity\nset usedamount 20 0\nset usedamount -5 0\nshow recentryentity\n");
        assertTrue(out, out.contains("accounttypeid=AC-95(95) availablebalance=300\n") && out.contains("[tip] 非手工调整的收款抵扣类型不允许输入负数。"));
        assertTrue(out, out.contains("availablebalance=300 usedamount=20\n  #1 id=0 seq=2 receiptoffsetid=RO-97(97) accounttypeid=AC-98(98) usedamount=113"));
        String pools = run(USER + "data example/returnorder-balmodel.json\nopen ocbsoc_returnmobedit " + MOB + "Edit supplierid=\"45\"\nshow recentryentity\n");
        assertTrue(pools, pools.contains("accounttypeid=AC-95(95) availablebalance=80\n")); // balance model, supply channel
    }

    @Test
    public void deletingALineRetotals() {
        String out = run(ITEMS + "itemop deleteentry deleteentry itementry\nrow itementry 1\nop deleteentry\nshow\n");
        assertTrue(out, out.contains("sumtaxamount = 113") && out.contains("entrycount = 1") && out.contains("totalqty = 1"));
    }

    @Test
    public void submitStoresTheOrderAndLeavesThePage() {
        // Submitting closes the page and stores the order in status B with 113 + 20 = 133.
        String out = run(ITEMS + "op submit\nlist ocbsoc_returnorder -\n");
        assertTrue(out, out.contains("[close] ocbsoc_returnmobedit") && out.contains("billstatus=B billdate=") && out.contains("accountusemodel=A")
            && out.contains("sumtaxamount=133 "));
        // RO-641 is still open for editing when it is deleted from the list, so the later submit
        // from that page raises the deleted-bill exception.
        String gone = run(USER + "open ocbsoc_returnmobedit " + MOB + "Edit returnorderid=641\nlist ocbsoc_returnorder -\nselect 641\nop delete\nclose\nop submit\n");
        assertTrue(gone, gone.contains("[exception] KDBizException: 当前单据已被删除。"));
    }

    @Test
    public void preSubmitSavesAndPreSubmits() {
        // Loading the pre-submit data first shows the pre-submit button instead of submit, and
        // pre-submit saves the new order in status P.
        String out = run(ITEMS.replace("login 15 1\n", "login 15 1\ndata example/returnorder-presubmit.json\n") + "states\nop presubmit\nlist ocbsoc_returnorder -\n");
        assertTrue(out, out.contains("visible: btnpresubmit=true, btnsubmit=false") && out.contains("billno=RETURNORDER-"));
        assertFalse(out, out.contains("exception"));
        assertTrue(out, out.matches("(?s).*billno=RETURNORDER-\\d+ billstatus=P .*"));
    }
}
