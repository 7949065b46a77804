package kd.occ.ocbsoc.formplugin.botp.saleorder;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class SaleOrderPushSmSalOrderConvertPluginTest {

    private static final String PLUGIN = "SaleOrderPushSmSalOrderConvertPlugin";

    @Test
    public void headerAddressBecomesAddressF7AndLinkman() {
        String out = PushData.push("100", "sm_salorder", PLUGIN);
        assertTrue(out, out.contains("receiveaddress=深南大道1号 deliveraddressf7=#") && out.contains(" reclinkman=#"));
        // Only a contact name: the address is made, no linkman.
        String data = PushData.data().replace("\"taxprice\": 2.26,", "\"taxprice\": 2.26, \"entrycontactname\": \"李四\",");
        String nameOnly = PushData.run(data, PushData.pushLine("200", "sm_salorder", PLUGIN) + "store bd_address\n");
        assertTrue(nameOnly, nameOnly.contains("receiveaddress=李四||| deliveraddressf7=#"));
        assertTrue(nameOnly, nameOnly.contains("linkman=李四, phone=null, admindivision=null, detailaddress=null}"));
        assertFalse(nameOnly, nameOnly.contains("reclinkman"));
    }

    @Test
    public void rowAmountsAndTotalsAreRecalculated() {
        String out = PushData.push("100", "sm_salorder", PLUGIN);
        // Line 1 keeps its amount incl. tax 330 (discount 9): price worked back; line 2 (no amount) from its price 11.3.
        assertTrue(out, out.contains("qty=30 baseqty=30 auxqty=2.5 price=10 priceandtax=11.3 taxrate=13 discountrate=2.65"
            + " discountamount=9 amount=292.04 taxamount=37.96 amountandtax=330 curamount=2073.48 curtaxamount=269.52 curamountandtax=2343"));
        assertTrue(out, out.contains("qty=2 baseqty=2 price=10 priceandtax=11.3 taxrate=13 amount=20 taxamount=2.6 amountandtax=22.6"
            + " curamount=142 curtaxamount=18.46 curamountandtax=160.46"));
        assertTrue(out, out.contains("currency=CNY(1) settlecurrency=USD(2) exratetable=ERT-1(1) exchangerate=7.1 exratedate=2024-06-01"
            + " istax=true totalamount=312.04 totaltaxamount=40.56 totalallamount=352.6 curtotalamount=2215.48 curtotalallamount=2503.46"));
    }

    @Test
    public void smDefaultsFillTheBill() {
        String out = PushData.push("200", "sm_salorder", PLUGIN);
        assertTrue(out, out.contains("[push] sm_salorder id=") && out.contains(" billstatus=A billtype=SM-STD(1) org=CO-2(2)"));
    }
}
