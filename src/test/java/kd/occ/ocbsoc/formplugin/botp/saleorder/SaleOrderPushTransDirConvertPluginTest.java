package kd.occ.ocbsoc.formplugin.botp.saleorder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class SaleOrderPushTransDirConvertPluginTest {

    private static final String PLUGIN = "SaleOrderPushTransDirConvertPlugin";

    private static String push(String order) {
        return PushData.push(order, "im_transdirbill", PLUGIN);
    }

    @Test
    public void reservedLineIsSplitByItsReserveRecords() {
        String out = push("100");
        assertTrue(out, out.contains("billentry=4 rows"));
        assertTrue(out, out.matches("(?s).*billentry #0 id=[1-9]\\d* seq=1 material=M-1\\(2001\\) baseqty=12 .*outwarehouse=W1\\(1\\) lotnumber=L1 .*"));
        assertTrue(out, out.matches("(?s).*billentry #1 id=0 seq=1 material=M-1\\(2001\\) baseqty=10 .*outwarehouse=W2\\(2\\) lotnumber=L2 .*"));
        assertTrue(out, out.contains("billentry #2 id=0 seq=1 material=M-1(2001) baseqty=8 ") && !out.split("billentry #2")[1].split("\n")[0].contains("outwarehouse"));
        assertTrue(out, out.contains("billentry #3 id=") && out.contains("baseqty=2 srcbillentity=ocbsoc_saleorder srcbillid=100 srcbillentryid=12"));
    }

    @Test
    public void everyRowTakesTheSchemesDefaultTypes() {
        String out = push("100");
        // invtypeentry: TP-NORMAL (no flag) then TP-CONSIGN (flagged) -> TP-CONSIGN on each of the 4 rows.
        assertEquals(out, 4, out.split("invtype=TP-CONSIGN\\(2\\)", -1).length - 1);
        assertEquals(out, 4, out.split("outinvtype=TP-NORMAL\\(1\\)", -1).length - 1);
    }

    @Test
    public void ownersKeepersAndTransferTypeFollowTheOrgs() {
        String out = push("100");
        assertTrue(out, out.contains("org=CO-2(2) outorg=SO-1(1) customer=C-007(7) invscheme=TRANSDIR(2) transtype=B"));
        assertTrue(out, out.contains("baseqty=8 srcbillentity=ocbsoc_saleorder srcbillid=100 srcbillentryid=11 ownertype=bos_org"
            + " owner=CO-2(2) keepertype=bos_org keeper=CO-2(2) invstatus=ST-OK(1) invtype=TP-CONSIGN(2) outownertype=bos_org"
            + " outowner=SO-1(1) outkeepertype=bos_org outkeeper=SO-1(1)"));
        String same = push("200");
        assertTrue(same, same.contains("org=CO-2(2) outorg=CO-2(2) customer=C-007(7) invscheme=TRANSDIR(2) transtype=A"));
    }
}
