/*
 * Drives the DeliveryServiceList plugin through ConsoleRun with the inline DATA set and a console
 * script, then checks the printed text for row counts, which billnos appear and which forms open.
 * Each test logs in a user and lists ocbsoc_delivery_record with the plugin, and some then select
 * a row and click a link.
 */
package kd.occ.ocbsoc.formplugin.nb2b;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import kd.occ.ocbsoc.formplugin.ConsoleRun;

public class DeliveryServiceListTest {

    /**
     * Users 10 and 11 are enabled partner users of channels 5 and 6. User 12 belongs to channel 6
     * but has enable "0". Records 1 and 3 belong to channel 5 and record 2 to channel 6. Record 3
     * has no deliverydetail, which the tests below rely on.
     */
    private static final String DATA = "{"
        + "\"bos_user\": [{\"id\": 10}, {\"id\": 11}, {\"id\": 12}],"
        + "\"ocdbd_channel\": [{\"id\": 5, \"number\": \"CH-5\"}, {\"id\": 6, \"number\": \"CH-6\"}],"
        + "\"ocdbd_bizpartneruser\": [{\"id\": 1, \"user\": 10, \"orderchannelid\": 5, \"enable\": \"1\"},"
        + "  {\"id\": 2, \"user\": 11, \"orderchannelid\": 6, \"enable\": \"1\"},"
        + "  {\"id\": 3, \"user\": 12, \"orderchannelid\": 6, \"enable\": \"0\"}],"
        + "\"ocbsoc_delivery_record\": ["
        + "  {\"id\": 1, \"billno\": \"DR-001\", \"distributionchannelid\": 5,"
        + "   \"deliverydetail\": [{\"id\": 11, \"mainbillid\": 100}]},"
        + "  {\"id\": 2, \"billno\": \"DR-002\", \"distributionchannelid\": 6,"
        + "   \"deliverydetail\": [{\"id\": 21, \"mainbillid\": 200}]},"
        + "  {\"id\": 3, \"billno\": \"DR-003\", \"distributionchannelid\": 5}]}";

    private static final String LIST = "list ocbsoc_delivery_record kd.occ.ocbsoc.formplugin.nb2b.DeliveryServiceList\n";

    @Test
    public void listsOnlyTheLoginChannelsRecords() {
        // User 10 maps to channel 5, so DR-001 and DR-003 are the two expected rows and DR-002 of
        // channel 6 must stay out.
        String out = ConsoleRun.run(DATA, "login 10\n" + LIST);
        assertTrue(out, out.contains("ocbsoc_delivery_record: 2 rows"));
        assertTrue(out.contains("billno=DR-001") && out.contains("billno=DR-003"));
        assertFalse(out.contains("billno=DR-002"));
    }

    @Test
    public void aDisabledOrUnknownPartnerUserSeesNoRecords() {
        // User 12's only partner row is disabled and user 99 has none, so both must get an empty
        // list rather than every record.
        assertTrue(ConsoleRun.run(DATA, "login 12\n" + LIST).contains("ocbsoc_delivery_record: 0 rows"));
        assertTrue(ConsoleRun.run(DATA, "login 99\n" + LIST).contains("ocbsoc_delivery_record: 0 rows"));
    }

    @Test
    public void deliveryLineOpensItsSaleOrder() {
        // select 1:11 picks detail 11 of record 1. Its mainbillid 100 becomes the pk of the sale
        // order form, which opens in view mode.
        String out = ConsoleRun.run(DATA, "login 10\n" + LIST + "select 1:11\nlink mainbillnumber\n");
        assertTrue(out, out.contains("[showForm] formId=ocbsoc_saleorder_dp pk=100 status=VIEW showType=MainNewTabPage"));
    }

    @Test
    public void recordWithoutDeliveryLineOpensNothing() {
        // Record 3 has no detail rows, so the link must open no form at all.
        String out = ConsoleRun.run(DATA, "login 10\n" + LIST + "select 3\nlink mainbillnumber\n");
        assertFalse(out, out.contains("[showForm]"));
    }

    @Test
    public void billNumberOpensTheDeliveryRecord() {
        // The billno link opens the delivery service form on the record's own id, not on a
        // detail's mainbillid.
        String out = ConsoleRun.run(DATA, "login 10\n" + LIST + "select 1\nlink billno\n");
        assertTrue(out, out.contains("[showForm] formId=ocbsoc_deliveryservice pk=1 status=VIEW showType=MainNewTabPage"));
    }
}
