/*
 * Runs scripted sessions of the SaleOrderB2BEdit and ValetOrderB2bEdit plugins through
 * ConsoleRun.runOnSaleOrders and checks the echoed console text. That text holds field values, row
 * dumps, lookup lists, confirmations, messages and operation results. Each test logs in with a
 * user and org, then opens the form, optionally with custom parameters. It then issues set,
 * addrow, click, op, f7 and confirm commands in order. Many assertions cut the output at a command
 * echo such as "> click bar_save", so they only see what followed that command.
 */
package kd.occ.ocbsoc.formplugin.nb2b;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import kd.occ.ocbsoc.formplugin.ConsoleRun;

/**
 * B2B portal order (B1-B8) and valet order (V1-V4) jobs on example/saleorder.json: user 12 is a partner user of CH-K with
 * supply relation AU-41 and a cart of 12 BOX I-201 and 3 I-202; user 13 of sale channel CH-S supplying CH-B and CH-K.
 */
public class SaleOrderB2BAndValetEditTest {

    /**
     * Tests append custom parameters such as shopcarparam or isfromitemdetail on this same line,
     * or a pk such as 600 to open a saved order.
     */
    private static final String B2B = "open ocbsoc_saleorder_dp kd.occ.ocbsoc.formplugin.nb2b.SaleOrderB2BEdit";
    /**
     * Logs in as user 13, the sale channel user, before opening the valet form.
     */
    private static final String VALET = "login 13 1\nopen ocbsoc_valetorder_dp kd.occ.ocbsoc.formplugin.nb2b.ValetOrderB2bEdit\n";
    /**
     * Cart rows 901 and 902 for order channel 5 and sale org 1 become the order lines.
     */
    private static final String CART = "login 12 1\n" + B2B + " shopcarparam={\"orderchannelid\":5,\"saleorgid\":1,\"cartids\":[901,902]}\n";

    private static String run(String script) {
        return ConsoleRun.runOnSaleOrders(script);
    }

    @Test
    public void b1NewOrderIsForTheLoginChannelAndItsSupplyRelation() {
        String out = run("login 12 1\n" + B2B + "\nshow\n");
        assertTrue(out, out.contains("  billno = SALEORDER-000001\n"));
        // On a portal order salechannelid stays empty, while orderchannelid and supplierid come
        // from the login channel.
        assertTrue(out.contains("  orderchannelid = CH-K(5)\n  salechannelid = \n  supplierid = AU-41(41)\n"));
        assertTrue(out.contains("  isvaletorder = 0\n  sourceapply = 2\n"));
        assertTrue(out.contains("  billtypedata = SO-STD(100000)\n"));
    }

    @Test
    public void b2BuyNowFillsTheItemAndItsPartsOrNothingWhenNotSaleable() {
        String out = run("login 12 1\n" + B2B + " isfromitemdetail=\"1\" orderchannelid=5 saleorgid=1 itemid=203 qty=3\nshow itementry\n");
        assertTrue(out, out.contains("[itementry] 3 rows"));
        // Item 203 with qty 3 gives its own line plus part lines. One part line has reqqty 6 and
        // reqbaseqty 60, which is ten base units per unit on that row.
        assertTrue(out.contains("reqqty=3 reqbaseqty=3 approveqty=3") && out.contains("reqqty=6 reqbaseqty=60 assistreqqty=6 approveqty=6"));
        assertTrue(out.contains("taxprice=250") && out.contains("taxprice=75"));
        // Item 205 adds no line at all, so the output must end with the empty row dump.
        String none = run("login 12 1\n" + B2B + " isfromitemdetail=\"1\" orderchannelid=5 saleorgid=1 itemid=205 qty=1\nshow itementry\n");
        assertTrue(none, none.endsWith("[itementry] 0 rows, current -1\n"));
        // With order channel 6 the form only has to open without an exception; no lines are
        // asserted.
        String noSupplier = run("login 12 1\n" + B2B + " isfromitemdetail=\"1\" orderchannelid=6 saleorgid=1 itemid=203 qty=3\n");
        assertFalse(noSupplier, noSupplier.contains("[exception]"));
    }

    @Test
    public void b3CartCheckoutFillsLinesAndEmptiesTheCartAfterSave() {
        String out = run(CART + "show itementry\nstore ocbmall_cart\nclick bar_save\nstore ocbmall_cart\n");
        assertTrue(out, out.contains("[itementry] 2 rows") && out.contains("approveqty=12 approvebaseqty=120"));
        // Splitting at the save echo separates the cart before saving, where row 901 is still
        // printed, from the cart after saving, where no row may appear.
        String afterSave = out.substring(out.indexOf("> click bar_save"));
        assertTrue(out.substring(0, out.indexOf("> click bar_save")).contains("[store] ocbmall_cart {id=901"));
        assertFalse(afterSave, afterSave.contains("[store] ocbmall_cart"));
        // Loading saleorder-cart.json adds cart rows 903 and 904. They must expand to six lines,
        // the last being seq 6 with I-202.
        String twice = run("login 12 1\ndata example/saleorder-cart.json\n"
            + B2B + " shopcarparam={\"orderchannelid\":5,\"saleorgid\":1,\"cartids\":[903,904]}\nshow itementry\n");
        assertTrue(twice, twice.contains("[itementry] 6 rows") && twice.contains("seq=6 itemid=I-202(202)"));
    }

    @Test
    public void b4SupplierSwitchAsksAndClearsTheOrder() {
        // Setting supplierid raises a YesNo confirmation with callback changesupplier. The show
        // before the answer must still print AU-41, so the new supplier is only applied after
        // confirm Yes.
        String out = run("login 12 1\n" + B2B + "\naddrow itementry\nset itemid I-201 0\nset supplierid AU-43\nshow supplierid\nconfirm Yes\n"
            + "show supplyrelation\nshow itementry\n");
        assertTrue(out, out.contains("[confirm] 供货方切换，将清除单据信息，是否确认切换？ (YesNo) callback=changesupplier\n> show supplierid\nsupplierid = AU-41(41)"));
        assertTrue(out.contains("supplyrelation = B"));
        // After the switch the entry keeps one row, but the last row dump shows no itemid on it.
        assertTrue(out.contains("[itementry] 1 rows") && !out.substring(out.lastIndexOf("[itementry]")).contains("itemid="));
    }

    @Test
    public void b5LookupsFollowTheUserAndTheSupplyRelation() {
        // f7 prints the lookup candidates, which shows which channels, bill types and
        // authorizations the plugin's filters admit for user 12.
        String out = run("login 12 1\n" + B2B + "\nf7 orderchannelid\nf7 billtypedata\nf7 supplierid\n");
        assertTrue(out, out.contains("[lookup] ocdbd_channel: [CH-K]"));
        assertTrue(out.contains("[lookup] bos_billtype: [SO-STD]"));
        assertTrue(out.contains("[lookup] ocdbd_channel_authorize: [AU-41, AU-43]"));
    }

    @Test
    public void b6PreSubmitSavesFirstAndShowsItsButtons() {
        // Both cp_save and presubmit must succeed. Afterwards billstatus P shows bar_presubmit and
        // hides bar_submit.
        String out = run(CART + "click bar_save\nop presubmit\nshow billstatus\nstates\n");
        assertTrue(out, out.contains("[operation] cp_save ok") && out.contains("[operation] presubmit ok"));
        assertTrue(out.contains("billstatus = P"));
        assertTrue(out.contains("bar_presubmit=true") && out.contains("bar_submit=false"));
    }

    @Test
    public void b6PreSubmitIsCancelledWhenItsSaveFails() {
        // Clearing customerid makes the save inside presubmit fail, so presubmit is cancelled and
        // billstatus stays A.
        String out = run(CART + "click bar_save\nset customerid \"\"\nop presubmit\nshow billstatus\n");
        assertTrue(out, out.contains("[operation] presubmit canceled\n> show billstatus\nbillstatus = A"));
    }

    @Test
    public void b7RequestQuantityDrivesTheLockedApprovedQuantity() {
        // reqqty 4 on I-202 is copied to reqbaseqty and approveqty, 1:1 for this item, and the
        // states dump shows approveqty disabled on row 0.
        String out = run("login 12 1\n" + B2B + "\naddrow itementry\nset itemid I-202 0\nset reqqty 4 0\nshow itementry\nstates\n");
        assertTrue(out, out.contains("reqqty=4 reqbaseqty=4 approveqty=4"));
        assertTrue(out.contains("approveqty[0]=false"));
    }

    @Test
    public void b8AvailableQuantityHiddenForTheSupplierAndInvoiceNeeded() {
        // The first form checks the hidden quantity columns. After close, opening saved order 600
        // must end with needinvoice true.
        String out = run("login 12 1\n" + B2B + "\nstates\nclose\n" + B2B + " 600\nshow needinvoice\n");
        assertTrue(out, out.contains("availableqty=false") && out.contains("queryavailableqty=false"));
        assertTrue(out.endsWith("needinvoice = true\n"));
    }

    @Test
    public void v1ValetOrderOfTheLoginSaleChannelOrAMessage() {
        String out = run(VALET + "show\n");
        assertTrue(out, out.contains("  billtypedata = SO-CH(100004)\n"));
        // The valet order has CH-K as order channel, the login's CH-S as sale channel and AU-43 as
        // supplier, unlike the portal order's AU-41.
        assertTrue(out.contains("  supplyrelation = B\n  orderchannelid = CH-K(5)\n  salechannelid = CH-S(8)\n  supplierid = AU-43(43)\n"));
        assertTrue(out.contains("  isvaletorder = 1\n  sourceapply = 2\n"));
        // User 10 must get the message below instead of a usable valet order.
        String none = run("login 10 1\nopen ocbsoc_valetorder_dp kd.occ.ocbsoc.formplugin.nb2b.ValetOrderB2bEdit\n");
        assertTrue(none, none.contains("[message] 当前渠道未绑定供货关系，不能创建代客下单。"));
    }

    @Test
    public void v2ZeroPriceBlocksTheSave() {
        // confirm Yes answers any confirmation the edits raised before the save is tried. The save
        // is then cancelled with a message for row 1, the one-based seq of row index 0.
        String out = run(VALET + "addrow itementry\nset itemid I-202 0\nset taxprice 0 0\nconfirm Yes\nclick bar_save\n");
        assertTrue(out, out.contains("[message] 第1行商品价格不能为0\n[operation] save canceled"));
    }

    @Test
    public void v3LookupsLimitedToTheSaleChannelsAuthorizations() {
        String out = run(VALET + "f7 orderchannelid\nf7 saleorgid\nf7 billtypedata\n");
        assertTrue(out, out.contains("[lookup] ocdbd_channel: [CH-K, CH-B]"));
        assertTrue(out.contains("[lookup] bos_org: [S-01]"));
        assertTrue(out.contains("[lookup] bos_billtype: [SO-CH]"));
    }

    @Test
    public void v4BillTypeAndRequestQuantityAreMirrored() {
        // billtypedata is mirrored into billtypeid, and reqqty into reqbaseqty and approveqty, as
        // on the portal form.
        String out = run(VALET + "set billtypedata SO-STD\nshow billtypeid\naddrow itementry\nset itemid I-202 0\nset reqqty 3 0\nshow itementry\n");
        assertTrue(out, out.contains("billtypeid = SO-STD(100000)"));
        assertTrue(out.contains("reqqty=3 reqbaseqty=3 approveqty=3"));
    }
}
