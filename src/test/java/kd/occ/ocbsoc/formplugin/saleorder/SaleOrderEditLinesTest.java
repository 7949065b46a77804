/*
 * Runs sale order edit scripts through ConsoleRun.runOnSaleOrders and checks line pricing,
 * stock-based delivery plans, rebate offset rows, line rules and header field links in the
 * transcript. CHANNEL logs in as user 10, opens a new order and sets channel CH-K, and LINES adds
 * the two lines most tests start from. Some tests pass edited copies of SALE_ORDER_DATA to
 * ConsoleRun.run to switch a parameter.
 */
package kd.occ.ocbsoc.formplugin.saleorder;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import kd.occ.ocbsoc.formplugin.ConsoleRun;

/**
 * Price, stock, plan, receipt and line-rule jobs of the sale order edit form (J14-J20, J25, J27-J35) on
 * example/saleorder.json: I-202 costs 20 (18 from 10 pieces, lowest 15), M-101 has 400 + 50 sellable in W-301/W-302,
 * line type LT-REB offsets rebate account AC-95 (balance 120), offsets RO-96 (rebate) and RO-97 (prepayment).
 */
public class SaleOrderEditLinesTest {

    private static final String OPEN = "open ocbsoc_saleorder kd.occ.ocbsoc.formplugin.saleorder.SaleOrderEdit";
    private static final String CHANNEL = "login 10 1\n" + OPEN + "\nset orderchannelid CH-K\n";
    /** Two lines: I-201 x 12 BOX and I-202 x 6. */
    private static final String LINES = CHANNEL + "set itemid I-201 0\nset approveqty 12 0\naddrow itementry\nset itemid I-202 1\n"
        + "set approveqty 6 1\n";

    private static String run(String script) {
        return ConsoleRun.runOnSaleOrders(script);
    }

    @Test
    public void j14MergedPricingAndOrderDateRefetch() {
        String out = run(LINES.replace("set orderchannelid", "itemop deleterow2 deleteentry itementry\nset orderchannelid") + "addrow itementry\nset itemid I-202 2\nset approveqty 6 2\n"
            + "show itementry\nrow itementry 2\nclick deleterow2\nshow itementry\nset orderdate 2023-12-01\nshow itementry\n");
        String merged = out.substring(out.indexOf("[itementry] 3 rows"));
        // With a second I-202 x 6 added, the two lines are priced together: 12 pieces reach the 18
        // tier, and 18 / 1.13 = 15.93.
        assertTrue(merged, merged.contains("approveqty=6 approvebaseqty=6 standardprice=18 price=15.93 taxprice=18"));
        String alone = out.substring(out.indexOf("> click deleterow2"));
        // Deleting the third line leaves 6 pieces at 20, with a price of 17.7.
        assertTrue(alone, alone.contains("approveqty=6 approvebaseqty=6 standardprice=20 price=17.7 taxprice=20"));
        String before = out.substring(out.lastIndexOf("[itementry]"));
        // Refetching for the earlier order date 2023-12-01 finds no price, so the lines end up
        // with no taxprice.
        assertFalse(before, before.contains("taxprice="));
    }

    @Test
    public void j15StockMatchFillsPlanRowsAndWarnsOfShortage() {
        String out = run(CHANNEL + "set itemid I-201 0\nset approveqty 50 0\nshow subentryentity\nset approveqty 0 0\nshow subentryentity\n");
        // 50 BOX is 500 pieces against 400 + 50 sellable, so the line warns and plans 40 BOX from
        // W-301 and 5 BOX from W-302, due in three days.
        assertTrue(out, out.contains("[message] 第1行商品可销量不足。"));
        assertTrue(out.contains("sub_qty=40 sub_baseqty=400") && out.contains("sub_warehouseid=W-301(301)"));
        assertTrue(out.contains("sub_qty=5 sub_baseqty=50 sub_assistqty=5 sub_requestdate=" + java.time.LocalDate.now().plusDays(3) + " sub_stockorgid=S-01(1) sub_warehouseid=W-302(302)"));
        // Setting the quantity to 0 removes the plan rows.
        assertTrue(out.endsWith("[subentryentity] 0 rows, current -1\n"));
        String pcs = run(CHANNEL + "set itemid I-201 0\nset approveqty 50 0\nset unit PCS 0\nshow subentryentity\n");
        assertTrue(pcs, pcs.contains("sub_unitid=PCS(1) sub_baseunitid=PCS(1) sub_assistunitid=BOX(2) sub_qty=5 sub_baseqty=5 "));
    }

    @Test
    public void j16GenerateDeliveryPlanNeedsASelectedLineAndAsksToRegenerate() {
        // The click with no line selected gets a tip; after the first line is selected, which
        // already has a plan, the form asks before regenerating it at 12 BOX, 120 pieces.
        String out = run(LINES + "addrow itementry\ndelrow itementry 2\nclick gendeliverplan\nrow itementry 0\nclick gendeliverplan\n"
            + "confirm Yes\nshow subentryentity\n");
        assertTrue(out, out.contains("[tip] 请先选择商品明细分录行。"));
        assertTrue(out.contains("[confirm] 分录行商品已经存在交付计划，是否重新生成？ | 商品明细分录第[1]行已存在交付计划"));
        assertTrue(out.contains("sub_qty=12 sub_baseqty=120 sub_assistqty=12"));
    }

    @Test
    public void j17PlanRowAddedByHandTakesTheOpenQuantityAndMirrorsEdits() {
        String out = run(LINES.replace("set orderchannelid", "itemop plan_addrow newentry subentryentity\nset orderchannelid") + "row itementry 1\nclick plan_addrow\nset sub_qty1 2 2\n"
            + "show subentryentity\nrow plane_entry 2\nset sub_stockorgid1\nf7 sub_warehouseid1 2\n");
        assertTrue(out, out.contains("#1 id=0 seq=2 sub_itemid=I-202(202) sub_unitid=PCS(1) sub_baseunitid=PCS(1) sub_qty=2 sub_baseqty=2"));
        // With the stock organization cleared, the warehouse lookup on the plan row is refused
        // with a tip.
        assertTrue(out.contains("[tip] 请先选择发货库存组织。"));
    }

    @Test
    public void j18RebateRowBillsTheOffsetLinesAgainstTheBalance() {
        String out = run(LINES + "set orderlinetypeid LT-REB 1\nshow recentryentity\n");
        // The LT-REB line I-202 x 6 bills 120 against a balance of 120, which is enough.
        assertTrue(out, out.contains("billamount=120 availablebalance=120 usedamount=120 actualusedamount=120 isenough=true tipmsg=余额充足"));
        String short_ = run(LINES + "set orderlinetypeid LT-REB 0\nshow recentryentity\n");
        assertTrue(short_, short_.contains("billamount=1356 availablebalance=120 tipmsg=订单超额"));
        assertTrue(short_.contains("[cellStyle] recentryentity [tipmsg[0] fore=#ff5257]"));
    }

    @Test
    public void j19UsedAmountIsBoundedAndSummedAndPrepaymentRowsStay() {
        String out = run(LINES + "set usedamount 150 0\nset usedamount -5 0\nset usedamount 80 0\nshow recentryentity\nshow sumunrecamount\n"
            + "delrow recentryentity 1\n");
        // 150 is over the 120 balance and -5 is negative; both are refused and 80 is kept.
        assertTrue(out, out.contains("[tip] 本次使用金额不能大于当前账户余额。"));
        assertTrue(out.contains("[tip] 非手工调整的收款抵扣类型不允许输入负数。"));
        assertTrue(out.contains("usedamount=80 actualusedamount=80"));
        // The order totals 1356 + 120 = 1476, and less the 80 used that leaves 1396 unreceived.
        assertTrue(out.contains("sumunrecamount = 1396"));
        assertTrue(out.contains("[message] 不能删除收款抵扣类型为预付款的分录行。"));
    }

    @Test
    public void j20BalanceComesFromTheAccountsOrThePoolService() {
        String out = run(CHANNEL + "show recentryentity\nop refreshbalance\ncell recentryentity operationcolumnap 0\nop refreshbalance\n");
        assertTrue(out, out.contains("#0 id=0 seq=1 receiptoffsetid=RO-96(96) accounttypeid=AC-95(95) availablebalance=120"));
        assertTrue(out.contains("[exception] NumberFormatException"));
        // Renaming the userebateamount key to enablebalmodel in the data makes the row carry a
        // cash pool id with the same balance of 120.
        String pool = ConsoleRun.run(ConsoleRun.SALE_ORDER_DATA.replace("\"userebateamount\"", "\"enablebalmodel\""), CHANNEL + "show recentryentity\n");
        assertTrue(pool, pool.contains("accounttypeid=AC-95(95) cashpoolid=") && pool.contains(" availablebalance=120"));
    }

    @Test
    public void j25ClosingACombinationLineAsksFirst() {
        // Closing the first line of order 600, a combination item, asks first and cancels the
        // click until Yes runs entryclose and refreshes the order; the fifth line closes without
        // asking.
        String out = run("login 10 1\n" + OPEN + " 600\nrow itementry 0\nclick bar_entryclose\nconfirm Yes\nrow itementry 4\nclick bar_entryclose\n");
        assertTrue(out, out.contains("[confirm] 关闭组合商品将同时关闭所有的子件行，请确认！ (YesNo) callback=entryclose\n[itemClick] bar_entryclose canceled"));
        assertTrue(out.contains("[operation] entryclose ok pk=600\n[operation] refresh ok pk=600"));
        assertFalse(out.substring(out.indexOf("> row itementry 4")).contains("[confirm]"));
    }

    @Test
    public void j27GiftLineClearsAndLocksItsPrice() {
        String out = run(LINES + "set ispresent true 1\nshow itementry\nstates\n");
        assertTrue(out, out.contains("orderlinetypeid=LT-GIFT(1275450424601722880) ispresent=true"));
        // The gift line loses its taxprice and locks both taxprice and the price discount.
        assertFalse(out.substring(out.lastIndexOf("#1 id=0")).contains(" taxprice="));
        assertTrue(out.contains("pricediscount[1]=false") && out.contains("taxprice[1]=false"));
    }

    @Test
    public void j28DiscountAndLowestPriceLimits() {
        // A discount of 30 is above the 20 price; a price of 10 is below the lowest price of 15,
        // and answering No keeps 20.
        String out = run(LINES + "set pricediscount 30 1\nset taxprice 10 1\nconfirm No\nshow taxprice\n");
        assertTrue(out, out.contains("[tip] 单位价格折扣不能大于含税单价。"));
        assertTrue(out.contains("[confirm] 含税单价不能低于最低限价，确认修改吗？ (YesNo) callback=taxprice"));
        assertTrue(out.endsWith("taxprice = 20\n"));
        // With lowpricecheck at 2 the low price is refused outright, with no question asked.
        String refused = ConsoleRun.run(ConsoleRun.SALE_ORDER_DATA.replace("\"lowpricecheck\", \"value\": \"1\"", "\"lowpricecheck\", \"value\": \"2\""),
            LINES + "set taxprice 10 1\nshow taxprice\n");
        assertTrue(refused, refused.contains("[tip] 含税单价不能低于最低限价。") && refused.endsWith("taxprice = 20\n"));
    }

    @Test
    public void j29CombinationParentPassesPriceAndFieldsToItsParts() {
        String out = run(CHANNEL + "set itemid I-203 0\nset approveqty 1 0\nset taxprice 200 0\nset entryreceiveaddressid 52 0\nshow itementry\n");
        String rows = out.substring(out.lastIndexOf("[itementry]"));
        // Net prices follow the tax prices at 1.13, 60 to 53.1 and 80 to 70.8, and no contact name
        // from address 52 appears among the rows.
        assertTrue(rows, rows.contains("pricepercent=60") && rows.contains("price=53.1 taxprice=60"));
        assertTrue(rows.contains("price=70.8 taxprice=80"));
        assertFalse(rows.contains("entrycontactname=李四"));
    }

    @Test
    public void j30RequestDatesNoEarlierThanOrderDatePlusLeadTime() {
        String out = run(CHANNEL + "set orderdate 2024-06-01\nset requestdate 2024-06-02\nshow requestdate\nset itemid I-202 0\n"
            + "set entryrequestdate 2024-06-01 0\n");
        // A request date before 2024-06-04, the order date plus three days, is refused and moved
        // to 2024-06-04; the line date gets the same check.
        assertTrue(out, out.contains("[tip] 期望到货日期不能早于2024-06-04。\n> show requestdate\nrequestdate = 2024-06-04"));
        assertTrue(out.contains("[tip] 分录序号为“1”中的期望到货日期不能早于2024-06-04。"));
    }

    @Test
    public void j31ReceiveAddressFillsContactsAndNeedsAReceiveChannel() {
        String out = run(LINES + "set entryreceiveaddressid 52 0\nshow itementry\nset entryreceivechannelid\nf7 entryreceiveaddressid 0\n");
        // Address 52 fills the line's contact, phone and address fields; with the receive channel
        // cleared, its lookup is refused.
        assertTrue(out, out.contains("entryreceiveaddressid=#52 entrycontactname=王六 entrytelephone=13900000000 entryaddressid=440100 entrydetailaddress=天河路2号"));
        assertTrue(out.contains("[tip] 请先选择收货渠道。"));
    }

    @Test
    public void j32SalerFillsDepartmentAndRegion() {
        // Clearing the saler empties the department, choosing OP-01 sets region R-01, and the
        // region lookup needs a department.
        String out = run(CHANNEL + "set salerid\nshow departmentid\nset salerid OP-01\nshow regionid\nset departmentid\nf7 regionid\n");
        assertTrue(out, out.contains("departmentid = \n"));
        assertTrue(out.contains("regionid = R-01(60)"));
        assertTrue(out.contains("[tip] 请先选择销售部门。"));
    }

    @Test
    public void j33InvoiceTypeMakesTakerMandatoryAndBalanceChannelResetsIt() {
        // Invoice type 1 makes the taker and invoice contact fields mandatory; setting balance
        // channel CH-R clears the taker and sets the lines' invoice channel.
        String out = run(LINES + "set invoicetype 1\nstates\nset invoeicetakerid lisi\nset balancechannelid CH-R\nshow invoeicetakerid\nshow itementry\n");
        assertTrue(out, out.contains("invoeicetakerid=true, invoiceaddress=true, invoicephone=true"));
        assertTrue(out.contains("invoeicetakerid = \n"));
        assertTrue(out.contains("invoicechannelid=CH-R(6)"));
    }

    @Test
    public void j34LoadingPointSetsTheDeliveryWay() {
        String out = run(CHANNEL + "set vehicleid\nshow deliveryway\nset vehicleid V-01\nshow deliveryway\n");
        // No vehicle gives delivery way A, and V-01 gives B.
        assertTrue(out, out.contains("deliveryway = A\n> set vehicleid V-01") && out.endsWith("deliveryway = B\n"));
    }

    @Test
    public void j35AvailableStockPerLineAndTheMallFormRules() {
        String out = run(LINES + "op queryavailableqty\nshow itementry\n");
        // The I-201 line shows 45, the 450 sellable pieces counted in 10-piece boxes.
        assertTrue(out, out.contains("[success] 显示可用库存完成。") && out.contains("availableqty=45"));
        // On the ocbsoc_saleorder_dp form, order 500 shows a word in place of a number, and order
        // 600 refuses the query with a message about its supplier.
        String mall = run("login 10 1\nopen ocbsoc_saleorder_dp kd.occ.ocbsoc.formplugin.saleorder.SaleOrderEdit 500\nop queryavailableqty\n"
            + "show itementry\nclose\nopen ocbsoc_saleorder_dp kd.occ.ocbsoc.formplugin.saleorder.SaleOrderEdit 600\nop queryavailableqty\n");
        assertTrue(mall, mall.contains("availableqty=紧张"));
        assertTrue(mall.endsWith("[message] 供货方不允许查看库存。\n"));
    }
}
