/*
 * Runs the ReturnOrderEdit plugin through scripted sessions and checks how header fields, lines,
 * serial numbers and rebate rows are filled, priced, locked and saved. The script constants build
 * on each other. LOGIN loads the data and logs in, NEW opens a new order, and CH sets return
 * channel 20. LINES fills two lines with items 201 and 202, while PICK instead takes sale order
 * lines through the return item selector. Tests append commands and often cut the output at a
 * command echo.
 */
package kd.occ.ocbsoc.formplugin.returnorder;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import kd.occ.ocbsoc.formplugin.ConsoleRun;

/**
 * Return order edit form jobs (RE-1 to RE-26) on example/saleorder.json plus example/returnorder.json: return channel CH-RA
 * (20, CNY), CH-RB (21, USD, bill type locked), sale order SO-620 of CH-RA, rebate balance 300 of CH-RA.
 */
public class ReturnOrderEditTest {

    /**
     * Package-visible so ReturnOrderAllEditTest shares it. Loading returnorder.json before the
     * login adds the return data to the sale order data set.
     */
    static final String LOGIN = "data example/returnorder.json\nlogin 10 1\n";
    private static final String NEW = LOGIN + "open ocbsoc_returnorder kd.occ.ocbsoc.formplugin.returnorder.ReturnOrderEdit\n";
    private static final String CH = NEW + "set returnchannel 20\n";
    /**
     * Row 0 already exists when the form opens, so only the second line needs addrow. The
     * quantities are 2 and 3.
     */
    private static final String LINES = CH + "set itemid 201 0\nset qty 2 0\naddrow itementry\nset itemid 202 1\nset qty 3 1\n";
    /**
     * Registers the bos_listf7 form, runs selectreturnitem, selects entries 6201 and 6203 of sale
     * order 620, and returns them into the order.
     */
    private static final String PICK = CH + "form bos_listf7 -\nop selectreturnitem\nselect 620:6201 620:6203\nop returndata\n";

    static String run(String script) {
        return ConsoleRun.runOnSaleOrders(script);
    }

    @Test
    public void newOrderGetsTheDefaultBillTypeAndTheLoginOrgsSettlement() {
        String out = run(NEW + "show\n");
        assertTrue(out, out.contains("billtype1 = RT-STD(1019566135634448384)") && out.contains("settleorgid = C-01(2)")
            && out.contains("basecurrencyid = CNY(1)") && out.contains("exchangerate = 1\n"));
        // Without returnorder.json there is no default bill type, so both billtype and billtype1
        // stay empty.
        String none = ConsoleRun.runOnSaleOrders(NEW.replace("data example/returnorder.json\n", "") + "show\n");
        assertTrue(none, none.contains("  billtype = \n") && none.contains("  billtype1 = \n"));
    }

    @Test
    public void preSubmittedOrderOpensWithItsBillTypeShownAndUnchanged() {
        String out = run(LOGIN + "open ocbsoc_returnorder kd.occ.ocbsoc.formplugin.returnorder.ReturnOrderEdit 640\nshow\ndirty\n");
        // Opening saved order 640 must show its bill type without marking the model dirty.
        assertTrue(out, out.contains("billtype1 = RT-STD(1019566135634448384)") && out.contains("[dirty] false"));
    }

    @Test
    public void savedSupplyChannelOrderLocksStockAndBillType() {
        String out = run(LOGIN + "open ocbsoc_returnorder kd.occ.ocbsoc.formplugin.returnorder.ReturnOrderEdit 641\nstates\n");
        // Saved order 641 must show salechannel and disable billtype1, exchangerate and both rows'
        // stock columns. salechannel becomes required instead of stockorgid.
        assertTrue(out, out.contains("visible: salechannel=true\nenable: billtype1=false, exchangerate=false\n"
            + "enable by row: stockid[0]=false, stockid[1]=false, stockorgid[0]=false, stockorgid[1]=false\nmustinput: salechannel=true, stockorgid=false"));
    }

    @Test
    public void returnChannelFillsTheHeaderAndClearingItEmptiesIt() {
        String out = run(CH + "show\nset returnchannel\nshow\n");
        assertTrue(out, out.contains("outchannel = CH-RA(20)") && out.contains("supplierid = AU-44(44)") && out.contains("pricechannelid = CH-RA(20)")
            && out.contains("customerid = CU-07(7)") && out.contains("settlecurrencyid = CNY(1)") && out.contains("vehicleid = V-02(72)"));
        // Clearing the channel empties the header fields it filled but keeps the single line.
        String cleared = out.substring(out.indexOf("> set returnchannel\n"));
        assertTrue(cleared, cleared.contains("  outchannel = \n") && cleared.contains("  customerid = \n")
            && cleared.contains("  settlecurrencyid = \n") && cleared.contains("itementry = 1 rows"));
    }

    @Test
    public void applicationTypeSetsTradeAndBusinessType() {
        // With billtype1 cleared the biztype lookup is empty. Setting RT-STD fills tradetype A and
        // biztype BT-RT, which the lookup then offers.
        String out = run(NEW + "set billtype1\nf7 biztype\nset billtype1 1019566135634448384\nshow\nf7 biztype\n");
        assertTrue(out, out.contains("[lookup] bd_biztype: []") && out.contains("tradetype = A") && out.contains("biztype = BT-RT(2)")
            && out.contains("[lookup] bd_biztype: [BT-RT]"));
    }

    @Test
    public void saleOrgSetsTheSettleOrgAndIsNeededForIt() {
        // settleorgid is empty without a sale org, and its lookup only gives a tip. Sale org 1
        // then sets C-01.
        String out = run(NEW + "set saleorg\nshow\nf7 settleorgid\nset saleorg 1\nshow\n");
        assertTrue(out, out.contains("  settleorgid = \n") && out.contains("[tip] 请先选择销售组织。"));
        assertTrue(out, out.substring(out.indexOf("> set saleorg 1")).contains("settleorgid = C-01(2)"));
    }

    @Test
    public void currencyChangeTakesTheRateOrWarnsWithoutOne() {
        // Currency 2 against base CNY takes rate 7.1. Currency 3 has no rate, so a message is
        // shown and exchangerate=true appears in the states dump.
        String out = run(CH + "set settlecurrencyid 2\nshow\nset settlecurrencyid 3\nstates\n");
        assertTrue(out, out.contains("exchangerate = 7.1"));
        assertTrue(out, out.contains("[message] 系统没有匹配到本位币和结算币的汇率，请在当前汇率表中配置汇率。") && out.contains("exchangerate=true"));
    }

    @Test
    public void salesmanSetsDepartmentAndRegion() {
        // The saler, department and region lookups each give a tip while their prerequisite is
        // empty. Saler 31 then fills department D-01 and region R-01.
        String out = run(NEW + "f7 saler\nf7 department\nf7 regionid\nset returnchannel 20\nset saler\nset saler 31\nshow\n");
        assertTrue(out, out.contains("[tip] 请先选择退货渠道。") && out.contains("[tip] 请先选择业务员。") && out.contains("[tip] 请先选择销售部门。"));
        assertTrue(out, out.contains("department = D-01(61)") && out.contains("regionid = R-01(60)"));
    }

    @Test
    public void supplyChannelClearsStockAndSwitchesTheRebateAccountType() {
        // Relation B set after giving row 1 a stock org clears stockorgid on all lines, disables
        // the stock columns and sets rebateaccounttype B. Clearing the relation empties
        // rebateaccounttype again.
        String out = run(LINES + "set stockorgid 1 1\nset supplyrelation B\nshow itementry\nstates\nshow\nset supplyrelation\nshow\n");
        assertTrue(out, out.contains("stockid[0]=false, stockid[1]=false, stockorgid[0]=false, stockorgid[1]=false")
            && out.contains("mustinput: salechannel=true, stockorgid=false") && out.contains("rebateaccounttype = B"));
        // The slice between show itementry and states must hold no stockorgid value, so row 1's
        // stock org was really cleared.
        assertFalse(out, out.substring(out.indexOf("> show itementry")).split("> states")[0].contains("stockorgid="));
        assertTrue(out, out.substring(out.indexOf("> set supplyrelation\n")).contains("  rebateaccounttype = \n"));
    }

    @Test
    public void supplierSetsThePayType() {
        // Channel 21 brings supplier AU-45 with paytype B. Switching to supplier 44 changes
        // paytype to A.
        String out = run(NEW + "set returnchannel 21\nshow\nset supplierid 44\nshow\n");
        assertTrue(out, out.contains("supplierid = AU-45(45)") && out.contains("paytype = B"));
        assertTrue(out, out.substring(out.indexOf("> set supplierid 44")).contains("paytype = A"));
    }

    @Test
    public void consigneeAddressFillsAndClearsTheContact() {
        // The consignee address filled with channel 20 sets name, phone, area and detail address.
        // Clearing the address empties them.
        String out = run(CH + "show\nset consigneeaddress\nshow\n");
        assertTrue(out, out.contains("consigneename = 钱七") && out.contains("consigneefixedtel = 0755-1234") && out.contains("area = 440300")
            && out.contains("detailaddress = 科技园3号"));
        String cleared = out.substring(out.indexOf("> set consigneeaddress"));
        assertTrue(cleared, cleared.contains("  consigneename = \n") && cleared.contains("  area = \n"));
    }

    @Test
    public void distributionRuleGivesTheLinesStockOrgAndWarehouse() {
        // Distribution gives row 0 stock org S-01 and warehouse W-301, but row 1 gets none, so its
        // stock lookup only shows a tip. The failed save further down relies on the same empty
        // stockorgid[1].
        String out = run(LINES + "show itementry\nf7 stockid 1\n");
        assertTrue(out, out.contains("stockorgid=S-01(1) stockid=W-301(301)") && out.contains("[tip] 请先选择库存组织。"));
    }

    @Test
    public void outChannelSetsTheOutWarehouseOfEveryLine() {
        // The outwarehouse lookup gives a tip without an out channel. Channel 20 then fills CW-82
        // on every row, including unsaved rows with id 0.
        String out = run(NEW + "f7 outwarehouse\naddrow itementry\naddrow itementry\nset outchannel 20\nshow itementry\n");
        assertTrue(out, out.contains("[tip] 请录入退库渠道。"));
        assertTrue(out, out.contains("#0 id=0 seq=1 outwarehouse=CW-82(82)") && out.contains("#1 id=0 seq=2 outwarehouse=CW-82(82)"));
    }

    @Test
    public void pickedSaleOrderLinesKeepTheirPricesAndSource() {
        String out = run(PICK + "show itementry\n");
        assertTrue(out, out.contains("qty=2 baseqty=20") && out.contains("taxprice=113") && out.contains("srcbillid=620 srcbillentryid=6201 srcbillno=SO-620"));
        assertTrue(out, out.contains("itemid=I-206(206)") && out.contains("serialunit=PCS(1)"));
        // Two rebate rows are built first, the first with isshareoffset true. PICK is then
        // replayed without its NEW prefix, so the lines arrive in the same form.
        String hand = run(NEW + "addrow recentryentity\nset receiptoffsetid 96 0\nset accounttypeid 95 0\nset isshareoffset true 0\naddrow recentryentity\n"
            + "set receiptoffsetid 97 1\nset accounttypeid 98 1\n" + PICK.substring(NEW.length()) + "show recentryentity\n");
        assertTrue(hand, hand.contains("usedamount=30 isshareoffset=true\n") && hand.endsWith("accounttypeid=AC-98(98)\n")); // carried to the hand-added rebate row only
    }

    @Test
    public void itemFillsMaterialUnitsAndTaxRate() {
        String out = run(CH + "set itemid 201 0\nshow itementry\n");
        // Item 201 brings material M-101, unit BOX with base unit PCS, and tax rate 13 from VAT13.
        assertTrue(out, out.contains("itemid=I-201(201) materialid=M-101(101) unit=BOX(2) baseunit=PCS(1) assistunitid=BOX(2)")
            && out.contains("taxrateid=VAT13(13) taxrate=13"));
    }

    @Test
    public void unitChangeOfASaleOrderLineConvertsItsPriceAndCannotBeCleared() {
        // Switching row 0 from BOX to PCS makes 2 PCS with baseqty 2 and assistqty 0.2, and
        // divides the price by ten, 113 to 11.3. The clearing set that follows is ignored, and
        // unit stays PCS.
        String out = run(PICK + "set unit 1 0\nset unit \"\" 0\nshow itementry\n");
        assertTrue(out, out.contains("unit=PCS(1) baseunit=PCS(1) assistunitid=BOX(2) qty=2 baseqty=2 assistqty=0.2") && out.contains("price=10 taxprice=11.3"));
    }

    @Test
    public void linesArePricedFromTheBaseUnitPrice() {
        // On row 0, taxprice 115 minus discount 5 gives actualtaxprice 110, and 110 / 1.13 rounds
        // to 97.35. discountamount 10 is 5 times qty 2.
        String out = run(LINES + "addrow itementry\nset itemid 204 2\nshow itementry\n");
        assertTrue(out, out.contains("taxprice=115 actualprice=97.35 actualtaxprice=110 discounttype=B discount=5 discountamount=10"));
        // Row 2 with item 204 gets units and tax but no price fields; its dump ends at
        // discounttype C.
        assertTrue(out, out.contains("itemid=I-204(204) materialid=M-104(104) unit=PCS(1) baseunit=PCS(1) taxrateid=VAT13(13) taxrate=13 discounttype=C\n"));
    }

    @Test
    public void giftLineHasNoPriceUntilItIsNoGiftAgain() {
        // Marking row 1 as a gift disables taxprice and drops its prices. Unmarking it reprices to
        // taxprice 20 and price 17.7, which is 20 / 1.13 rounded.
        String out = run(LINES + "set ispresent true 1\nstates\nshow itementry\nset ispresent false 1\nshow itementry\n");
        assertTrue(out, out.contains("taxprice[1]=false") && out.contains("qty=3 baseqty=3 taxrateid=VAT13(13) taxrate=13 discounttype=C ispresent=true\n"));
        assertTrue(out, out.substring(out.indexOf("> set ispresent false")).contains("price=17.7 taxprice=20"));
    }

    @Test
    public void discountIsCheckedAndRounded() {
        // A rate of 120 exceeds 100% and gives a tip. 12.345678 is kept to four decimals as
        // 12.3457. On row 0 an amount of 200 exceeds the tax price, so the earlier discount 5
        // stays.
        String out = run(LINES + "set discounttype A 1\nset discount 120 1\nset discount 12.345678 1\nset discounttype B 0\nset discount 200 0\nshow itementry\n");
        assertTrue(out, out.contains("[tip] 折扣方式为折扣率时，单位折扣（率）不能大于100%。") && out.contains("discounttype=A discount=12.3457"));
        assertTrue(out, out.contains("[tip] 折扣方式为单位折扣额时，单位折扣（率）不能大于含税单价。") && out.contains("discounttype=B discount=5 "));
    }

    @Test
    public void serialNumbersComeFromTheDeliveryRecordOfTheSourceLine() {
        // On picked row 1, entry 6203 with qty 3, newsnentry opens the selection form with the
        // source order data. Returning serials 6311 and 6313 gives serialqty 2. Row 0 has no
        // serials, so a message appears.
        String out = run(PICK + "row itementry 1\nop newsnentry\nreturn [6311, 6313]\nshow itementry\nshow subentryentity\nrow itementry 0\nop newsnentry\n");
        assertTrue(out, out.contains("[showForm] formId=ocbsoc_selectsn showType=Modal callback=ocbsoc_selectsn params={saleorderid=620, "
            + "saleordersubentryid=6203, itemid=206, unitid=1, lotnumber=null, qty=3}"));
        assertTrue(out, out.contains("serialqty=2") && out.contains("serialnumber=SN-003 scmserialid=9003 ocicserialid=9103"));
        assertTrue(out, out.contains("[message] 商品无可用的序列号"));
        // Lines entered by hand have no source sale order, so serial numbers are refused with a
        // message.
        String manual = run(LINES + "op newsnentry\n");
        assertTrue(manual, manual.contains("[message] 非要货订单下推退货申请单不支持序列号操作"));
    }

    @Test
    public void rebateRowShowsTheAvailableBalance() {
        // Account 95's balance of 300 for channel 20 shows once the channel is set after the row
        // is added.
        String out = run(NEW + "addrow recentryentity\nset accounttypeid 95 0\nset returnchannel 20\nshow recentryentity\n");
        assertTrue(out, out.contains("accounttypeid=AC-95(95) availablebalance=300"));
        // With returnorder-balmodel.json loaded, the all-channel form starts on channel 20 with
        // 300. Switching to channel 21 must reload the row to 80.
        String pools = run(LOGIN + "data example/returnorder-balmodel.json\nopen ocbsoc_returnorder kd.occ.ocbsoc.formplugin.returnorder.ReturnOrderAllEdit "
            + "ownerid4cache=20\naddrow recentryentity\nset accounttypeid 95 0\nshow recentryentity\nset returnchannel 21\nshow recentryentity\n");
        assertTrue(pools, pools.contains("availablebalance=300\n> set returnchannel 21") && pools.endsWith("availablebalance=80\n")); // balance model
    }

    @Test
    public void sharedOffsetIsSpreadAndTheRestRefundedToTheMoneyAccount() {
        // Two rebate rows precede the lines: row 0 is a shared offset on account 95, and row 1 is
        // account 98.
        String out = run(NEW + "addrow recentryentity\nset receiptoffsetid 96 0\nset accounttypeid 95 0\nset isshareoffset true 0\n"
            + "addrow recentryentity\nset receiptoffsetid 97 1\nset accounttypeid 98 1\n"
            + LINES.substring(NEW.length()) + "set usedamount 40 0\nshow itementry\nshow recentryentity\nset usedamount -10 0\nshow recentryentity\n");
        // A used amount of 40 is spread over the line amounts 220 and 60 as 40×220/280 = 31.43 and
        // 40×60/280 = 8.57. The rest, 280 − 40 = 240, goes to account 98. A negative value is
        // refused.
        assertTrue(out, out.contains("recdiscount=31.43") && out.contains("recdiscount=8.57") && out.contains("accounttypeid=AC-98(98) usedamount=240"));
        assertTrue(out, out.contains("[tip] 非手工调整的收款抵扣类型不允许输入负数。") && !out.contains("usedamount=-10"));
    }

    @Test
    public void accountBalanceFlowOpensFilteredForTheClickedRow() {
        // cell marks the clicked rebate row 0, so the flow record filter uses that row's channel
        // 20, account 95, currency 1, org 2 and customer 7.
        String out = run(NEW + "addrow recentryentity\nset accounttypeid 95 0\nset returnchannel 20\ncell recentryentity operationcolumnap 0\nop viewaccountbalance\n");
        assertTrue(out, out.contains("billFormId=occba_flowrecord_layout filter=[((((channel = 20 AND accout = 95) AND stmcurrency = 1) AND org = 2)"
            + " AND customer = 7)] showType=MainNewTabPage params={org=2}"));
    }

    @Test
    public void deletingALineRecomputesTheTotals() {
        // Deleting row 1 leaves only row 0, and its 2 × 110 gives sumtaxamount 220.
        String out = run(LINES + "itemop deleteentry deleteentry itementry\nop deleteentry\nshow\n");
        assertTrue(out, out.contains("deleted rows [1]") && out.contains("sumtaxamount = 220"));
    }

    @Test
    public void failedSaveKeepsADraftAndTheOrderIsSubmittedAndAudited() {
        // The first save fails on row 1's empty stock org. Once it is set, save, submit and audit
        // all pass, leaving billstatus C.
        String out = run(LINES + "op save\nset stockorgid 1 1\nop save\nop submit\nop audit\nshow\n");
        assertTrue(out, out.contains("save failed: required fields are empty: stockorgid[1]") && out.contains("[operation] audit ok")
            && out.contains("billstatus = C") && out.contains("billtype1 = RT-STD(1019566135634448384)"));
    }

    @Test
    public void importedSupplyChannelOrderLosesItsStockOrgAndIsPriced() {
        // Importing returnorder-import.json must save one bill with USD settlement and rate 7.1
        // from table ER-01, priced to sumtaxamount 88.
        String out = run(LOGIN + "import ocbsoc_returnorder kd.occ.ocbsoc.formplugin.returnorder.ReturnOrderEdit example/returnorder-import.json\n"
            + "list ocbsoc_returnorder -\n");
        assertTrue(out, out.contains("[import] bill 1 saved") && out.contains("settlecurrencyid=USD(2) basecurrencyid=CNY(1) exchangeratetable=ER-01(1)"
            + " exchangerate=7.1") && out.contains("sumtaxamount=88 "));
    }
}
