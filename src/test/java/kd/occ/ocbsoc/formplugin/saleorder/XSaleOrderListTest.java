/*
 * Checks the change bill list's bill number link and change log operation on inline data of two
 * change bills, where only bill 9 has a log row pointing at source order 5.
 */
package kd.occ.ocbsoc.formplugin.saleorder;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import kd.occ.ocbsoc.formplugin.ConsoleRun;

public class XSaleOrderListTest {

    /**
     * Bill 9 has a log row and bill 10 has none, which lets one data set cover both the open and
     * the refused case.
     */
    private static final String DATA = "{"
        + "\"ocbsoc_xsaleorder\": [{\"id\": 9, \"billno\": \"XSO-009\", \"sourcebillid\": 5},"
        + "  {\"id\": 10, \"billno\": \"XSO-010\", \"sourcebillid\": 6}],"
        + "\"ocdbd_xbilllog\": [{\"id\": 1, \"xbillid\": 9, \"srcbillid\": 5, \"srcbillno\": \"SO-005\"}]}";

    private static final String LIST = "list ocbsoc_xsaleorder kd.occ.ocbsoc.formplugin.saleorder.XSaleOrderList\n";

    @Test
    public void billNumberOpensTheSourceSaleOrderInView() {
        // With 10 and 9 selected, the link opens the source order 6 of the bill in focus,
        // read-only.
        String out = ConsoleRun.run(DATA, LIST + "select 10 9\nlink billno\n");
        assertTrue(out, out.contains("[showForm] formId=ocbsoc_saleorder pk=6 billStatus=VIEW status=VIEW"));
    }

    @Test
    public void changeLogOfOneBillOpens() {
        String out = ConsoleRun.run(DATA, LIST + "select 9\nop bizchangeresume\n");
        assertTrue(out, out.contains("[showForm] formId=ocdbd_changeresume status=VIEW showType=MainNewTabPage"
            + " params={srcbillid=5, srcbillno=SO-005, xbillid=9}"));
    }

    @Test
    public void changeLogTakesOneBillWithALog() {
        // Two selected bills and a bill without a log are each refused with a tip and open no
        // form.
        String two = ConsoleRun.run(DATA, LIST + "select 9 10\nop bizchangeresume\n");
        assertTrue(two, two.contains("[tip] 仅支持单张单据查看变更日志，请选择1张单据。"));
        String noLog = ConsoleRun.run(DATA, LIST + "select 10\nop bizchangeresume\n");
        assertTrue(noLog, noLog.contains("[tip] 没有实际录入变更数据，暂未记录变更日志信息。"));
        assertFalse(two.contains("[showForm]") || noLog.contains("[showForm]"));
    }
}
