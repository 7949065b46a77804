/*
 * Drives the sale order edit form through scripted console sessions and checks the printed
 * transcript for the expected field values, row dumps, enable and visible states, tips and
 * messages. Each test builds a script from the shared prefixes, runs it through ConsoleRun on the
 * sale order example data, and searches the returned text. Several tests cut the transcript at the
 * last echo of a command so that only that command's output is checked. Every run starts from a
 * fresh script, so tests share no state.
 */
package kd.occ.ocbsoc.formplugin.saleorder;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import kd.occ.ocbsoc.formplugin.ConsoleRun;

/**
 * Core jobs of the sale order edit form (J1-J13, J24, J26) on example/saleorder.json: sale org S-01 of company C-01
 * (base CNY, USD->CNY 7.1), channel CH-K (USD, supplier AU-41 lead time 3), items I-201 (BOX = 10 PCS, 113 per BOX,
 * rule min 10 multiple 6), I-202 (20), combination I-203 (250) = 2 x I-201 (60%) + 1 x I-202 (40%).
 */
public class SaleOrderEditTest {

    /**
     * Console command that opens the edit form with its plugin; appending " 500" or " 600" opens a
     * saved order instead of a new one.
     */
    private static final String OPEN = "open ocbsoc_saleorder kd.occ.ocbsoc.formplugin.saleorder.SaleOrderEdit";
    /**
     * Logs in and opens a new order; j5 shows that "login 10 0" instead leaves the sale org empty.
     */
    private static final String NEW = "login 10 1\n" + OPEN + "\n";
    /**
     * New order with the order channel CH-K set, the starting point for every job that needs a
     * channel.
     */
    private static final String CHANNEL = NEW + "set orderchannelid CH-K\n";

    /**
     * Returns the whole console transcript, including echoed "> command" lines, which the
     * assertions search by substring.
     */
    private static String run(String script) {
        return ConsoleRun.runOnSaleOrders(script);
    }

    @Test
    public void j1NewOrderTakesOrgSettlementAndBillTypeDefaults() {
        // The first assertion passes the transcript as the failure message so a failing run prints
        // everything it did.
        String out = run(NEW + "show\nshow recentryentity\n");
        assertTrue(out, out.contains("  settleorgid = C-01(2)\n"));
        assertTrue(out.contains("  basecurrencyid = CNY(1)\n  exchangeratetable = ER-01(1)\n"));
        assertTrue(out.contains("  billtypedata = SO-STD(100000)\n  businesstypeid = BT-01(1)\n  pursalemodel = A\n"));
        assertTrue(out.contains("  #0 id=0 seq=1 receiptoffsetid=RO-96(96) accounttypeid=AC-95(95)"));
    }

    @Test
    public void j2SavedChannelSupplyOrderShowsSaleChannelAndLocksBillType() {
        // Opens saved order 500; "dirty" must print false, meaning loading the order and its
        // default states left no unsaved change.
        String out = run("login 10 1\n" + OPEN + " 500\nshow recentryentity\nstates\ndirty\n");
        assertTrue(out, out.contains("salechannelid=true"));
        assertTrue(out.contains("plane_entrypanel=false"));
        assertTrue(out.contains("enable: billtypedata=false, billtypeid=false"));
        assertTrue(out.contains("usedamount=30 joinamount=30"));
        assertTrue(out.contains("[dirty] false"));
    }

    @Test
    public void j3FooterTotalsLeaveTheCombinationParentOut() {
        String out = run(CHANNEL + "set itemid I-203 0\nset approveqty 2 0\nset entrytelephone 139 0\n");
        // Cuts the transcript at the last quantity edit so the footer line checked is the one that
        // edit produced; 500 is the parts alone (2 x 2 x 75 + 2 x 1 x 100), while counting the
        // parent's 2 x 250 too would give 1000.
        String last = out.substring(out.lastIndexOf("> set approveqty 2 0"));
        assertTrue(out, last.contains("[floatBottom] itementry {taxamount=500}"));
        // A field with no amount effect, the line telephone, must not trigger a footer recompute.
        assertFalse(out.substring(out.lastIndexOf("> set entrytelephone")).contains("[floatBottom]"));
    }

    @Test
    public void j4CopyDropsPromotionGiftAndUnsaleableLinesAndRelinksParts() {
        // Copies order 600; the confirm about an unsaleable item shows the copy screens the lines,
        // and promotionupatetime must come out empty.
        String out = run("login 10 1\n" + OPEN + " 600\nop copy\nshow promotionupatetime\nshow itementry\n");
        assertTrue(out, out.contains("[confirm] 可销商品范围校验 | 商品“停售水壶”不在可销售范围内。"));
        String rows = out.substring(out.lastIndexOf("[itementry]"));
        assertTrue(rows, rows.startsWith("[itementry] 3 rows"));
        // Reads the new parent row id out of the dump text between "#0 id=" and " seq=1"; it must
        // differ from the source row id 6001, and the parts must point at it.
        String parentId = rows.substring(rows.indexOf("#0 id=") + 6, rows.indexOf(" seq=1"));
        assertFalse(parentId.equals("6001"));
        assertTrue(rows.contains("combineparentid=" + parentId + " subitemqty=2"));
        assertTrue(rows.contains("taxprice=75"));
        assertTrue(out.contains("promotionupatetime = \n"));
    }

    @Test
    public void j5OrderChannelFillsHeaderAndNeedsASaleOrg() {
        String out = run(CHANNEL + "show\n");
        assertTrue(out, out.contains("  supplierid = AU-41(41)\n  customerid = CU-07(7)\n"));
        assertTrue(out.contains("  salerid = OP-01(31)\n  departmentid = D-01(61)\n  regionid = R-01(60)\n  vehicleid = V-01(71)\n  deliveryway = B\n  paytype = A\n"));
        assertTrue(out.contains("  settlecurrencyid = USD(2)\n"));
        assertTrue(out.contains("  exchangerate = 7.1\n"));
        // Without a sale org the channel lookup shows a tip and is canceled instead of opening.
        String noOrg = run("login 10 0\n" + OPEN + "\nf7 orderchannelid\n");
        assertTrue(noOrg, noOrg.contains("[tip] 请先选择销售组织。\n[f7] orderchannelid canceled"));
    }

    @Test
    public void j6ExchangeRateFollowsTheDateAndIsClearedWithoutARate() {
        // No USD->CNY rate is set up for 2023-06-01, so the rate is cleared to 0 with a message;
        // for 2024-06-01 the 7.1 rate is found again.
        String out = run(CHANNEL + "set exratedate 2023-06-01\nshow exchangerate\nstates\nset exratedate 2024-06-01\nshow exchangerate\n");
        assertTrue(out, out.contains("[message] 系统没有匹配到本位币和结算币的汇率，请在当前汇率表中配置汇率。\n> show exchangerate\nexchangerate = 0"));
        assertTrue(out.contains("exchangerate=true"));
        assertTrue(out.endsWith("exchangerate = 7.1\n"));
    }

    @Test
    public void j7BillTypeOfChannelOwnerGivesSupplyBAndSubSupplyLines() {
        // The bill type lookup offers only SO-STD, yet SO-CH can still be set directly and
        // switches both account use model and supply relation to B and the line type to the
        // sub-supply type.
        String out = run(CHANNEL + "set itemid I-202 0\nf7 billtypedata\nset billtypedata SO-CH\nshow\nshow itementry\nstates\n");
        assertTrue(out, out.contains("[lookup] bos_billtype: [SO-STD]"));
        assertTrue(out.contains("  accountusemodel = B\n  supplyrelation = B\n"));
        assertTrue(out.contains("orderlinetypeid=LT-SUB(1275450144497713152)"));
        assertTrue(out.contains("orderlinetypeid=false") && out.contains("rebateaccountuse=true"));
        // SO-ERP carries no trade type parameter, so pursalemodel is left empty and
        // accountusemodel falls back to A.
        String noParam = run(CHANNEL + "set billtypedata SO-ERP\nshow pursalemodel\nshow accountusemodel\n");
        assertTrue(noParam, noParam.endsWith("pursalemodel = \n> show accountusemodel\naccountusemodel = A\n"));
    }

    @Test
    public void j8SupplyRelationSwitchesMandatoryFieldsAndAccountType() {
        // On a new order, setting supply relation B switches the rebate account type to B and
        // moves the required flag from customerid to salechannelid.
        String out = run(NEW + "set supplyrelation B\nshow rebateaccounttype\nstates\n");
        assertTrue(out, out.contains("rebateaccounttype = B"));
        assertTrue(out.contains("customerid=false") && out.contains("salechannelid=true"));
    }

    @Test
    public void j9ItemFillsUnitTaxAndPriceAndNeedsAChannel() {
        // The item fills material, line type and sale unit BOX with base unit PCS; 100 net plus
        // 13% VAT gives the 113 tax price.
        String out = run(CHANNEL + "set itemid I-201 0\nshow itementry\n");
        assertTrue(out, out.contains("itemid=I-201(201) materialid=M-101(101) orderlinetypeid=LT-STD(91) unit=BOX(2) baseunit=PCS(1)"));
        assertTrue(out.contains("standardprice=113 price=100 taxprice=113 taxrateid=VAT13(13) taxrate=13"));
        // Without a channel the item lookup is refused in the same way the channel lookup is
        // refused without a sale org.
        String noChannel = run(NEW + "addrow itementry\nf7 itemid 0\n");
        assertTrue(noChannel, noChannel.contains("[tip] 请先选择订货渠道。\n[f7] itemid canceled"));
    }

    @Test
    public void j10TwoItemsPickedInTheLookupFillTwoLines() {
        // The list lookup form is registered before login so that f7 can open it and
        // select/returndata hand back two items, which fill row 0 and add row 1.
        String out = run("form bos_listf7 -\n" + CHANNEL + "f7 itemid 0\nselect 201 202\nop returndata\nshow itementry\n");
        assertTrue(out, out.contains("[itementry] 2 rows"));
        assertTrue(out.contains("#0 id=0 seq=1 itemid=I-201(201)"));
        assertTrue(out.contains("#1 id=0 seq=2 itemid=I-202(202)") && out.contains("taxprice=20"));
    }

    @Test
    public void j11CombinationItemExpandsIntoItsPartsOnlyForItsOwnRow() {
        // Picking combination I-203 adds a row per part; the part prices split the 250 by percent:
        // I-201 gets 60% = 150 over 2 units = 75, and I-202 gets 40% = 100 for 1 unit.
        String out = run(CHANNEL + "set itemid I-203 0\nshow itementry\n");
        String rows = out.substring(out.lastIndexOf("[itementry]"));
        String parentId = rows.substring(rows.indexOf("#0 id=") + 6, rows.indexOf(" seq=1"));
        assertTrue(rows, rows.startsWith("[itementry] 3 rows"));
        assertTrue(rows.contains("#1 id=0 seq=2 itemid=I-201(201) materialid=M-101(101) combinationid=IC-81(81) combineparentid="
            + parentId + " subitemqty=2 pricepercent=60"));
        assertTrue(rows.contains("taxprice=75") && rows.contains("taxprice=100"));
        // Setting a plain item on row 1 and then changing row 0 must neither add nor drop rows, so
        // the dump stays at 2 rows.
        String plain = run(CHANNEL + "set itemid I-201 0\naddrow itementry\nset itemid I-202 1\nset itemid I-202 0\nshow itementry\n");
        assertTrue(plain, plain.contains("[itementry] 2 rows"));
    }

    @Test
    public void j12OrderQuantityRuleTipsAndStrongControlSuggests() {
        String out = run(CHANNEL + "set itemid I-201 0\nset approveqty 4 0\naddrow itementry\nset itemid I-204 1\nset approveqty 4 1\n");
        // With min 10 and multiple 6, quantity 4 fails both rules; the smallest multiple of 6
        // above 10 is 12, which the tip suggests; I-204 has no rule and gets no tip.
        assertTrue(out, out.contains("> set approveqty 4 0\n[tip] 第1行商品批准数量需大于10(箱)。且为6(箱)的倍数。当前购买数量建议为12"));
        assertFalse(out.substring(out.indexOf("> set approveqty 4 1")).contains("[tip]"));
        // Builds a data set with the strong control parameter set to 1 by inserting its entry
        // before the lowpricecheck entry; if that text is not found, replace leaves the data as it
        // was and the assertion fails.
        String strong = ConsoleRun.run(ConsoleRun.SALE_ORDER_DATA.replace("{\"number\": \"lowpricecheck\"", "{\"number\": \"orderquantitystrongcontrol\", \"value\": \"1\"}, {\"number\": \"lowpricecheck\""),
            CHANNEL + "set itemid I-201 0\nset approveqty 4 0\nshow itementry\n");
        // Under strong control, the suggested 12 BOX is written in, and at 10 PCS per BOX the base
        // quantity is 120.
        assertTrue(strong, strong.contains("approveqty=12 approvebaseqty=120"));
    }

    @Test
    public void j13QuantityAndUnitChangesRecomputeAndAClearedUnitIsRestored() {
        // Switching to PCS and then clearing the unit must restore PCS, so the row is priced per
        // PCS: 113 / 10 = 11.3 tax price.
        String out = run(CHANNEL + "set itemid I-201 0\nset approveqty 12 0\nset unit PCS 0\nset unit\nshow itementry\nshow sumreceivableamount\n"
            + "show subentryentity\n");
        // 12 PCS equals 12 base PCS and 12 / 10 = 1.2 BOX in the assist unit.
        assertTrue(out, out.contains("unit=PCS(1) baseunit=PCS(1) assistunitid=BOX(2) approveqty=12 approvebaseqty=12 approveassistqty=1.2"));
        // 12 x 10 = 120 net, 13% tax adds 15.6, and the total is 135.6.
        assertTrue(out.contains("price=10 taxprice=11.3") && out.contains("amount=120 tax=15.6 taxamount=135.6"));
        // The local amount is 135.6 x 7.1 = 962.76 CNY.
        assertTrue(out.contains("localtaxamount=962.76"));
        assertTrue(out.contains("sumreceivableamount = 135.6\n"));
        // The plan sub-entry copies the line's units and quantities.
        assertTrue(out.contains("sub_unitid=PCS(1) sub_baseunitid=PCS(1) sub_assistunitid=BOX(2) sub_qty=12 sub_baseqty=12 "));
        // A parent quantity of 3 gives each I-201 part 3 x 2 = 6 BOX, which is 60 PCS.
        String parts = run(CHANNEL + "set itemid I-203 0\nset approveqty 3 0\nshow itementry\n");
        assertTrue(parts, parts.contains("subitemqty=2 pricepercent=60") && parts.contains("approveqty=6 approvebaseqty=60"));
    }

    @Test
    public void j24SaveSubmitAuditUnauditAndCloseChangeTheStatus() {
        // bar_submit saves before submitting; the status goes B after submit, C after audit, back
        // to B after unaudit, and bizclose sets closestatus B.
        String out = run(CHANNEL + "set itemid I-202 0\nset approveqty 2 0\nclick bar_submit\nshow billstatus\nop audit\nshow billstatus\n"
            + "op unaudit\nshow billstatus\nop bizclose\nshow closestatus\n");
        assertTrue(out, out.contains("[operation] save ok") && out.contains("[operation] submit ok"));
        assertTrue(out.contains("billstatus = B\n> op audit") && out.contains("billstatus = C\n> op unaudit"));
        assertTrue(out.contains("billstatus = B\n> op bizclose") && out.endsWith("closestatus = B\n"));
        // With customerid cleared, the save inside submit fails on required fields, the toolbar
        // click is canceled, and the order stays at status A.
        String blocked = run(CHANNEL + "set itemid I-202 0\nset customerid\nclick bar_submit\nshow billstatus\n");
        assertTrue(blocked, blocked.contains("[operation] save failed: required fields are empty: customerid"));
        assertTrue(blocked.contains("[itemClick] bar_submit canceled"));
        assertTrue(blocked.endsWith("billstatus = A\n"));
    }

    @Test
    public void j26NewRowTakesChannelsAndAPartCannotBeDeletedAlone() {
        // A new row takes its receive, invoice and pay channels from the header; deleting the part
        // row 1 is refused with a message, while deleting parent row 0 removes the parent and both
        // parts.
        String out = run(CHANNEL + "show itementry\nset itemid I-203 0\ndelrow itementry 1\ndelrow itementry 0\nshow itementry\n");
        assertTrue(out, out.contains("#0 id=0 seq=1 orderlinetypeid=LT-STD(91) entryreceivechannelid=CH-R(6) invoicechannelid=CH-K(5) paychannelid=CH-K(5)"));
        assertTrue(out.contains("> delrow itementry 1\n[message] 请选择组合商品中的父件商品行进行删行操作。"));
        // An empty entry reports current row -1.
        assertTrue(out.endsWith("[itementry] 0 rows, current -1\n"));
    }
}
