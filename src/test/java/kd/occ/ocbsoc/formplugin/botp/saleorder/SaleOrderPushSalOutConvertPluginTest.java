package kd.occ.ocbsoc.formplugin.botp.saleorder;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class SaleOrderPushSalOutConvertPluginTest {

    private static final String PLUGIN = "SaleOrderPushSalOutConvertPlugin";

    private static String push(String orders) {
        return PushData.push(orders, "im_saloutbill", PLUGIN);
    }

    @Test
    public void reservedLineIsSplitByItsReserveRecords() {
        String out = push("100");
        assertTrue(out, out.contains("billentry=4 rows"));
        assertTrue(out, out.contains(" baseqty=12 ") && out.contains("warehouse=W1(1) lotnumber=L1 producedate=2024-05-01"));
        assertTrue(out, out.contains(" baseqty=10 ") && out.contains("warehouse=W2(2) lotnumber=L2"));
        assertTrue(out, out.contains("billentry #2 id=0 seq=3 material=M-1(2001) baseunit=pcs(1) unit2nd=box(2) baseqty=8 "));
        assertTrue(out, out.contains("billentry #3 id=") && out.contains("baseqty=2 reccustomer"));
    }

    @Test
    public void rowsWithoutReserveTakeTheSchemesDefaultOutStatusAndFirstOutType() {
        String out = push("100");
        // The remainder row and the unreserved line: flagged status ST-OK (not the first, ST-HOLD), first type.
        assertTrue(out, out.contains("baseqty=2 reccustomer=C-007(7) entrysettleorg=CO-2(2) srcbillentity=ocbsoc_saleorder srcbillid=100"
            + " mainbillentryid=12 outownertype=bos_org outowner=CO-2(2) outkeepertype=bos_org outkeeper=SO-1(1)"
            + " outinvstatus=ST-OK(1) outinvtype=TP-NORMAL(1)"));
        assertFalse(out, out.contains("ST-HOLD"));
    }

    @Test
    public void receiveAddressBecomesCustomerAddressAndLinkman() {
        String out = PushData.run(PushData.data(), PushData.pushLine("100", "im_saloutbill", PLUGIN)
            + "store bd_address\nstore bd_customerlinkman\n");
        assertTrue(out, out.contains("receiveaddress=深南大道1号 reccustomer=C-007(7) reclinkman=#"));
        assertTrue(out, out.contains("[store] bd_address {id=") && out.contains("customer=7, linkman=张三, phone=13800000000,"
            + " admindivision=440300, detailaddress=深南大道1号}"));
        assertTrue(out, out.contains("[store] bd_customerlinkman {id=") && out.contains("customer=7, name=张三, phone=13800000000, address="));
        String empty = push("200");
        assertFalse(empty, empty.contains("receiveaddress") || empty.contains("reclinkman"));
    }

    @Test
    public void emptyOwnersAndKeepersFollowTheirTypes() {
        String out = push("100");
        // Remainder row (no reserve record): out owner = row's settle org, out keeper = bill org; reserved rows keep the record's.
        assertTrue(out, out.contains("mainbillentryid=11 outownertype=bos_org outowner=CO-2(2) outkeepertype=bos_org outkeeper=SO-1(1)"));
        assertTrue(out, out.contains("mainbillentryid=11 outownertype=bos_org outowner=SO-1(1) outkeepertype=bos_org outkeeper=SO-1(1)"));
    }

    @Test
    public void currencyRateTableRateAndAuxiliaryQuantityAreFilled() {
        String out = push("100");
        assertTrue(out, out.contains("currency=CNY(1) settlecurrency=USD(2) exratetable=ERT-1(1) exchangerate=7.1 "));
        assertTrue(out, out.contains("baseqty=12 qtyunit2nd=1 ") && out.contains("baseqty=10 qtyunit2nd=0.8333333333 ")
            && out.contains("baseqty=8 qtyunit2nd=0.6666666667 "));
    }

    @Test
    public void inventoryServiceFillsEveryBillInOrder() {
        String out = push("100,200");
        int first = out.indexOf("[push] im_saloutbill id=");
        int second = out.indexOf("[push] im_saloutbill id=", first + 1);
        assertTrue(out, first >= 0 && second > first && out.indexOf("srcbillid=200") > second);
        assertTrue(out, out.substring(first, second).matches("(?s).*billno=IM_SALOUTBILL-\\d+ billstatus=A .*"));
        assertTrue(out, out.contains("billentry #3 id=") && out.contains(" seq=4 material=M-2(2002)"));
    }
}
