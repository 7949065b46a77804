/*
 * Runs the ReturnOrderAllList plugin on ReturnOrderListTest's data extended with three bd_biztype
 * rows. The tests check which orders are listed, the business type choices, what new opens, and
 * that a bill already open is not opened again.
 */
package kd.occ.ocbsoc.formplugin.returnorder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import kd.occ.ocbsoc.formplugin.ConsoleRun;

public class ReturnOrderAllListTest {

    /**
     * The format argument "0" fills the placeholder in ReturnOrderListTest.DATA. replace inserts
     * bd_biztype ahead of the ocbsoc_sysparam key. BT2 is disabled and BT3 has a different id.
     */
    private static final String DATA = String.format(ReturnOrderListTest.DATA, "0").replace("\"ocbsoc_sysparam\"",
        "\"bd_biztype\": [{\"id\": 688855385217756160, \"number\": \"BT1\", \"status\": \"C\", \"enable\": \"1\"},"
        + "  {\"id\": 688858434904479744, \"number\": \"BT2\", \"status\": \"C\", \"enable\": \"0\"},"
        + "  {\"id\": 700, \"number\": \"BT3\", \"status\": \"C\", \"enable\": \"1\"}], \"ocbsoc_sysparam\"");

    private static final String LIST = "login 10\nlist ocbsoc_returnorder kd.occ.ocbsoc.formplugin.returnorder.ReturnOrderAllList\n";

    @Test
    public void listsNonCreditOrdersOfTheAuthorizedChannels() {
        String out = ConsoleRun.run(DATA, LIST);
        assertTrue(out, out.contains("ocbsoc_returnorder: 2 rows") && out.contains("billno=RO-031") && out.contains("billno=RO-034"));
    }

    @Test
    public void businessTypesAreTheTwoEnabledReturnTypes() {
        String out = ConsoleRun.run(DATA, LIST + "filter\nfilterf7 biztype\n");
        // Only BT1 may appear, both in the filter and in the lookup, even though BT3 is enabled as
        // well.
        assertTrue(out, out.contains("[filter] biztype: 688855385217756160=BT1\n"));
        assertTrue(out, out.contains("[lookup] bd_biztype: [BT1]"));
    }

    @Test
    public void newOpensTheEditFormWithTheListsChannel() {
        // op new opens the edit form with ownerid4cache 5, the list's channel, and the new
        // operation itself is then cancelled.
        String out = ConsoleRun.run(DATA, LIST + "op new\n");
        assertTrue(out, out.contains("[showForm] formId=ocbsoc_returnorder status=EDIT showType=MainNewTabPage"
            + " params={ownerid4cache=5, billtypedata=ocbsoc_returnorder}"));
        assertTrue(out, out.contains("[operation] new canceled"));
    }

    @Test
    public void anOpenBillIsNotOpenedTwice() {
        // The first link opens bill 31. The double-click only gives the message, and after close
        // the second link opens it again, so exactly two opens are expected.
        String out = ConsoleRun.run(DATA, LIST + "form ocbsoc_returnorder -\nselect 31\nlink billno\ndblclick\nclose\nlink billno\n");
        // split with limit -1 keeps trailing empty pieces, so the piece count minus one is the
        // number of occurrences.
        assertEquals(out, 2, out.split("\\[open\\] formId=ocbsoc_returnorder pk=31 status=EDIT", -1).length - 1);
        assertTrue(out, out.contains("[message] 该全渠道退货申请单已打开。"));
    }
}
