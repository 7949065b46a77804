/*
 * Checks which return orders the ReturnOrderList plugin lets a user see, by running console
 * scripts through ConsoleRun over a small JSON data set. Each test fills the channel-user
 * parameter into DATA, logs in as user 10, lists ocbsoc_returnorder and checks the printed row
 * count, bill numbers or filter panel.
 */
package kd.occ.ocbsoc.formplugin.returnorder;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

import kd.occ.ocbsoc.formplugin.ConsoleRun;

public class ReturnOrderListTest {

    /**
     * The %s slot takes the bychanneluser parameter value; user 10 is an enabled partner user of
     * channel 5 only, because the row for channel 6 has enable 0.
     */
    static final String DATA = "{"
        + "\"ocdbd_channel\": [{\"id\": 5, \"number\": \"CH-5\", \"name\": \"C5\"}, {\"id\": 6, \"number\": \"CH-6\", \"name\": \"C6\"}],"
        + "\"ocdbd_bizpartneruser\": [{\"id\": 1, \"user\": 10, \"orderchannelid\": 5, \"enable\": \"1\"},"
        + "  {\"id\": 2, \"user\": 10, \"orderchannelid\": 6, \"enable\": \"0\"}],"
        + "\"ocbsoc_sysparam\": [{\"id\": 1, \"number\": \"bychanneluser\", \"value\": \"%s\"}],"
        + "\"ocbsoc_returnorder\": ["
        + "  {\"id\": 31, \"billno\": \"RO-031\", \"returnchannel\": 5, \"supplyrelation\": \"A\"},"
        + "  {\"id\": 32, \"billno\": \"RO-032\", \"returnchannel\": 6, \"supplyrelation\": \"A\"},"
        + "  {\"id\": 33, \"billno\": \"RO-033\", \"returnchannel\": 5, \"supplyrelation\": \"A\", \"iscreditorder\": true},"
        + "  {\"id\": 34, \"billno\": \"RO-034\", \"returnchannel\": 5, \"supplyrelation\": \"B\"}]}";

    private static final String LIST = "login 10\nlist ocbsoc_returnorder kd.occ.ocbsoc.formplugin.returnorder.ReturnOrderList";

    @Test
    public void listsNonCreditSupplyOrgOrdersOfTheUsersChannels() {
        // At 1 only channel 5 counts, and of its orders RO-033 is a credit order and RO-034 has
        // supply relation B, which leaves RO-031.
        String out = ConsoleRun.run(String.format(DATA, "1"), LIST + "\n");
        assertTrue(out, out.contains("ocbsoc_returnorder: 1 rows") && out.contains("billno=RO-031"));
    }

    @Test
    public void withoutChannelUserModeEveryChannelIsListed() {
        String out = ConsoleRun.run(String.format(DATA, "0"), LIST + "\n");
        // At 0 the channel limit goes, leaving the two non-credit orders with supply relation A,
        // RO-031 and RO-032.
        assertTrue(out, out.contains("ocbsoc_returnorder: 2 rows") && out.contains("billno=RO-032"));
    }

    @Test
    public void openedFromTheLookupTrackerNoCustomFilterApplies() {
        String out = ConsoleRun.run(String.format(DATA, "1"), LIST + " parent=botp_lookuptracker\n");
        assertTrue(out, out.contains("ocbsoc_returnorder: 4 rows"));
    }

    @Test
    public void filterPanelOffersOnlyAuthorizedReturnChannels() {
        String out = ConsoleRun.run(String.format(DATA, "1"), LIST + "\nfilter\nfilterf7 returnchannel\n");
        assertTrue(out, out.contains("[filter] returnchannel: 5=C5\n"));
        assertTrue(out, out.contains("[lookup] ocdbd_channel: [CH-5]"));
    }
}
