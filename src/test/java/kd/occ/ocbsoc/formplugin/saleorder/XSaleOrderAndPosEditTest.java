/*
 * Exercises the change bill edit form and the POS order edit form through console scripts on the
 * sale order example data. Change bill tests open XSO-700 or XSO-701 by id and check quantity
 * floors, plan row deletion, plan quantity sync and the change log. POS tests open the form with
 * bill type and cached channel parameters and check which header fields the channel, supplier and
 * bill type fill in.
 */
package kd.occ.ocbsoc.formplugin.saleorder;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import kd.occ.ocbsoc.formplugin.ConsoleRun;

/**
 * Change bill (X1-X4) and POS order (P1-P5) jobs on example/saleorder.json: change bill XSO-700 (I-201 x 20 PCS, 8 shipped,
 * 10 linked, one source plan row) with a change log, XSO-701 without; channel CH-K authorized by AU-41 (A) and AU-43 (B).
 */
public class XSaleOrderAndPosEditTest {

    /**
     * Ends with a space so that a test can append the bill id and any extra parameters.
     */
    private static final String CHANGE = "login 10 1\nopen ocbsoc_xsaleorder kd.occ.ocbsoc.formplugin.saleorder.XSaleOrderEdit ";
    private static final String POS = "login 10 1\nopen ocbsoc_saleorder_pos kd.occ.ocbsoc.formplugin.saleorder.SaleOrderPosEdit ";
    /**
     * Opens a POS order as the POS list does, with the POS bill type and cached channel owner 5.
     */
    private static final String POS_K = POS + "billtypedata=\"ocbsoc_saleorder_pos\" ownerid4cache=5\n";

    private static String run(String script) {
        return ConsoleRun.runOnSaleOrders(script);
    }

    @Test
    public void x1QuantityMayNotDropBelowShippedOrLinked() {
        // The floor is max(8 shipped, 10 linked) = 10, so 9 is refused and 20 is kept; 12 passes,
        // and a plan quantity of 7 is refused against the same floor.
        String out = run(CHANGE + "700\nset approveqty 9 0\nshow approveqty\nset sub_qty1 7 0\nset approveqty 12 0\nshow approveqty\n");
        assertTrue(out, out.contains("[tip] 批准基本数量不能小于[累计出库基本数量，已关联基本数量]的最大值。\n> show approveqty\napproveqty = 20"));
        assertTrue(out.contains("[tip] 基本单位数量不能小于[累计出库基本数量，已关联基本数量]的最大值。"));
        assertTrue(out.endsWith("approveqty = 12\n"));
    }

    @Test
    public void x2SourcePlanRowsCannotBeDeleted() {
        // Plan row 0 comes from the source and its delete button is disabled; a row added on the
        // change bill can be deleted.
        String out = run(CHANGE + "700\nrow plane_entry 0\nstates\nrow itementry 0\naddrow subentryentity\nrow plane_entry 1\nstates\n");
        int second = out.lastIndexOf("> states");
        assertTrue(out, out.substring(0, second).contains("plan_deleterow_e=false"));
        assertTrue(out.substring(second).contains("plan_deleterow_e=true"));
    }

    @Test
    public void x3ChangedQuantityGoesIntoTheSinglePlanRow() {
        // With a single plan row, the new approved quantity of 12 goes straight into it.
        String out = run(CHANGE + "700\nset approveqty 12 0\nshow subentryentity\n");
        assertTrue(out, out.contains("#0 id=7101 seq=1 sub_itemid=I-201(201) sub_unitid=PCS(1) sub_baseunitid=PCS(1) sub_qty=12"));
    }

    @Test
    public void x4SourceTypeChangeLogAndItsAbsence() {
        // XSO-700 has a change log, which opens the change resume form with the source bill ids;
        // XSO-701 has none, so only a tip is shown.
        String out = run(CHANGE + "700\nshow srcbilltypeid\nop bizchangeresume\nclose\n" + "open ocbsoc_xsaleorder "
            + "kd.occ.ocbsoc.formplugin.saleorder.XSaleOrderEdit 701 logId=1\nop bizchangeresume\nstates\n");
        assertTrue(out, out.contains("srcbilltypeid = SO-STD(100000)"));
        assertTrue(out.contains("[showForm] formId=ocdbd_changeresume status=VIEW showType=MainNewTabPage params={srcbillid=600, srcbillno=SO-600, xbillid=700}"));
        assertTrue(out.contains("[tip] 没有实际录入变更数据，暂未记录变更日志信息。"));
        assertTrue(out.contains("titlepanel=false"));
    }

    @Test
    public void j21ChangeBillMatchesItsOwnLines() {
        // The promotion button on the change bill opens the gift dialog for its own lines.
        String out = run(CHANGE + "700\nclick bar_promotion\n");
        assertTrue(out, out.contains("formId=ocbsoc_promotionpresent"));
    }

    @Test
    public void p1PosOrderFromTheListTakesTheCachedChannel() {
        String out = run(POS_K + "show\n");
        assertTrue(out, out.contains("  orderchannelid = CH-K(5)\n"));
        assertTrue(out.contains("  isvaletorder = 0\n  sourceapply = 3\n"));
        // Opened under the all-orders bill type without a cached owner, the form falls back to
        // SO-STD with source 1 and no channel.
        String none = run(POS + "billtypedata=\"ocbsoc_saleorder_all\"\nshow billtypedata\nshow sourceapply\nshow orderchannelid\n");
        assertTrue(none, none.contains("billtypedata = SO-STD(100000)\n> show sourceapply\nsourceapply = 1\n> show orderchannelid\norderchannelid = \n"));
    }

    @Test
    public void p2ChannelAuthorizationGivesSupplierAndSaleOrg() {
        // The sale org is cleared first, so S-01 can only come from the CH-K authorization,
        // together with supplier AU-41.
        String out = run(POS + "billtypedata=\"ocbsoc_saleorder_all\"\nset saleorgid\nset orderchannelid CH-K\nshow\n");
        assertTrue(out, out.contains("  saleorgid = S-01(1)\n"));
        assertTrue(out.contains("  supplierid = AU-41(41)\n"));
    }

    @Test
    public void p3SupplierSwitchesRelationBillTypeAndClearsLines() {
        // Switching to supplier AU-43, whose authorization is type B, moves the order to SO-CH
        // with supply relation B and sale channel CH-S, and resets the lines to one empty row.
        String out = run(POS_K + "set itemid I-202 0\naddrow itementry\nset supplierid AU-43\nshow\nshow itementry\n");
        assertTrue(out, out.contains("  billtypedata = SO-CH(100004)\n"));
        assertTrue(out.contains("  supplyrelation = B\n  orderchannelid = CH-K(5)\n  salechannelid = CH-S(8)\n  supplierid = AU-43(43)\n"));
        assertTrue(out.contains("[itementry] 1 rows") && !out.substring(out.lastIndexOf("[itementry]")).contains("itemid="));
        // Supplier lookup without an order channel is refused with a tip.
        String noChannel = run(POS + "billtypedata=\"ocbsoc_saleorder_all\"\nf7 supplierid\n");
        assertTrue(noChannel, noChannel.contains("[tip] 订货渠道不能为空。\n[f7] supplierid canceled"));
    }

    @Test
    public void p4BillTypeGivesRelationAndTradeTypeAndItsLookupFollowsTheSupplier() {
        // The lookup offers SO-STD for supplier AU-41, while setting SO-CH gives supply relation B
        // and trade type B.
        String out = run(POS_K + "f7 billtypedata\nset billtypedata SO-CH\nshow supplyrelation\nshow pursalemodel\n");
        assertTrue(out, out.contains("[lookup] bos_billtype: [SO-STD]"));
        assertTrue(out.endsWith("supplyrelation = B\n> show pursalemodel\npursalemodel = B\n"));
    }

    @Test
    public void p5RequestQuantityBecomesTheApprovedQuantity() {
        // On a POS order, request quantity 5 is copied into the approved quantity, and 5 x 20 =
        // 100 tax amount.
        String out = run(POS_K + "set itemid I-202 0\nset reqqty 5 0\nshow itementry\n");
        assertTrue(out, out.contains("reqqty=5 reqbaseqty=5 approveqty=5 approvebaseqty=5"));
        assertTrue(out.contains("taxamount=100"));
        assertFalse(out.contains("[exception]"));
    }
}
