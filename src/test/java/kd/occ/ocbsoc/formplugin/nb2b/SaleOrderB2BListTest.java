/*
 * Runs the SaleOrderB2BList and DeliveryConfirmOrderList plugins over both sale order data sets.
 * The tests check which rows are listed, the channel filter and its default, button visibility,
 * and that clicks on a row open nothing.
 */
package kd.occ.ocbsoc.formplugin.nb2b;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import kd.occ.ocbsoc.formplugin.ConsoleRun;

/**
 * B2B order list (BL1, BL2) and delivery-confirmation list (DC1, DC2) jobs on example/saleorder.json plus
 * example/saleorder-list.json: user 11 has channels CH-K and CH-B, user 12 logs in as CH-K.
 */
public class SaleOrderB2BListTest {

    /**
     * saleorder-list.json is loaded before the login, so its orders are included when user 11
     * lists with the B2B list plugin.
     */
    private static final String B2B = "data example/saleorder-list.json\nlogin 11 1\n"
        + "list ocbsoc_saleorder kd.occ.ocbsoc.formplugin.nb2b.SaleOrderB2BList\n";
    private static final String CONFIRM = "data example/saleorder-list.json\nlogin 12 1\n"
        + "list ocbsoc_saleorder kd.occ.ocbsoc.formplugin.nb2b.DeliveryConfirmOrderList\n";

    @Test
    public void listHasTheUsersChannelsAndStartsAtTheLoginChannel() {
        String out = ConsoleRun.runOnSaleOrders(B2B + "filter\n");
        assertTrue(out, out.contains("[list] ocbsoc_saleorder: 10 rows") && out.contains("id=500 ") && out.contains("id=802 "));
        // The channel filter offers both of the user's channels, and the number filter defaults to
        // 5, the login channel.
        assertTrue(out, out.contains("[filter] orderchannelid: 5=渠道甲, 9=渠道乙\n[filter] orderchannelid.number:  (default 5)"));
    }

    @Test
    public void preSubmitButtonsShowAndRowsDoNotOpen() {
        // Selecting order 801, double-clicking it and clicking billno must neither show a form nor
        // run modify.
        String out = ConsoleRun.runOnSaleOrders(B2B + "states\nselect 801\ndblclick\nlink billno\n");
        assertTrue(out, out.contains("visible: bar_cancelpresubmit=true, bar_presubmit=true, tblsubmit=false, tblunsubmit=false"));
        assertFalse(out, out.contains("[showForm]") || out.contains("[operation] modify"));
    }

    @Test
    public void confirmationListHasSubmittedOrdersDistributedToTheLoginChannel() {
        String out = ConsoleRun.runOnSaleOrders(CONFIRM);
        // Only order 801 qualifies for user 12's confirmation list, and it must be the first
        // printed row.
        assertTrue(out, out.contains("[list] ocbsoc_saleorder: 1 rows\n  id=801 "));
    }

    @Test
    public void confirmationRowsDoNotOpen() {
        String out = ConsoleRun.runOnSaleOrders(CONFIRM + "select 801\nlink billno\ndblclick\n");
        assertFalse(out, out.contains("[showForm]") || out.contains("[operation]"));
    }
}
