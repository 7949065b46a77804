/*
 * Runs the ReturnOrderAllEdit plugin on the return order data, reusing ReturnOrderEditTest.LOGIN
 * and run. The tests check how the return channel, supplier and application type billtype1 fill
 * each other, and what gets saved. Tests open the form either plain or with ownerid4cache=20 and
 * compare the two results.
 */
package kd.occ.ocbsoc.formplugin.returnorder;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * All-channel return order jobs (AE-1 to AE-6) on the data of ReturnOrderEditTest: user 10 is authorized for CH-K and
 * CH-RA; CH-RB has channel type RT-CH, locked, and supplier AU-45 (supply channel, sale channel CH-S).
 */
public class ReturnOrderAllEditTest {

    private static final String OPEN = ReturnOrderEditTest.LOGIN + "open ocbsoc_returnorder kd.occ.ocbsoc.formplugin.returnorder.ReturnOrderAllEdit";
    /**
     * ownerid4cache=20 makes the form start on channel CH-RA, as when it is opened from the list.
     */
    private static final String ALL = OPEN + " ownerid4cache=20\n";

    @Test
    public void newOrderOpensOnTheListsChannelWithAMandatoryApplicationType() {
        String out = ReturnOrderEditTest.run(ALL + "show\nstates\n" + OPEN + "\nshow\n");
        assertTrue(out, out.contains("returnchannel = CH-RA(20)") && out.contains("outchannel = CH-RA(20)") && out.contains("supplierid = AU-44(44)"));
        // On this form billtype1 is mandatory and billtype is not.
        assertTrue(out, out.contains("mustinput: billtype=false, billtype1=true"));
        // The text after the last show belongs to the plain open, which must have no channel.
        String plain = out.substring(out.lastIndexOf("> show"));
        assertTrue(plain, plain.contains("  returnchannel = \n") && plain.contains("  outchannel = \n"));
    }

    @Test
    public void returnChannelLookupHasTheUsersChannels() {
        String out = ReturnOrderEditTest.run(ALL + "f7 returnchannel\n");
        assertTrue(out, out.contains("[lookup] ocdbd_channel: [CH-K, CH-RA]"));
    }

    @Test
    public void returnChannelDerivesSupplyRelationSupplierAndApplicationType() {
        String out = ReturnOrderEditTest.run(ALL + "set returnchannel 21\nshow\n");
        assertTrue(out, out.contains("billtype1 = RT-CH(1429711717654417408)") && out.contains("supplierid = AU-45(45)")
            && out.contains("supplyrelation = B") && out.contains("salechannel = CH-S(8)") && out.contains("settlecurrencyid = USD(2)"));
        // Return channel 6 must leave supplierid empty.
        String none = ReturnOrderEditTest.run(ALL + "set returnchannel 6\nshow\n");
        assertTrue(none, none.contains("  supplierid = \n"));
    }

    @Test
    public void supplierFillsSaleOrgRelationAndSaleChannelAndNeedsAChannel() {
        // The supplier lookup gives a tip while no channel is set. After channel 21 it is filtered
        // by relation B and orderchannel 21. Setting supplierid without a value clears it before
        // 45 is chosen.
        String out = ReturnOrderEditTest.run(OPEN + "\nf7 supplierid\nset returnchannel 21\nf7 supplierid\nset supplierid\nset supplierid 45\nshow\n");
        assertTrue(out, out.contains("[tip] 请先录入退货渠道。") && out.contains("filter=[supplyrelation = 'B', orderchannel = 21]"));
        String picked = out.substring(out.indexOf("> set supplierid 45"));
        assertTrue(picked, picked.contains("saleorg = S-01(1)") && picked.contains("supplyrelation = B") && picked.contains("salechannel = CH-S(8)")
            && picked.contains("itementry = 1 rows"));
    }

    @Test
    public void applicationTypeLookupFollowsTheRelationAndSetsIt() {
        // The first lookup offers RT-STD. Picking the RT-CH id sets tradetype D and relation B and
        // empties biztype, and the second lookup then offers RT-CH.
        String out = ReturnOrderEditTest.run(ALL + "f7 billtype1\nset billtype1 1429711717654417408\nshow\nf7 billtype1\n");
        assertTrue(out, out.contains("[lookup] bos_billtype: [RT-STD]") && out.contains("[lookup] bos_billtype: [RT-CH]"));
        assertTrue(out, out.contains("tradetype = D") && out.contains("supplyrelation = B") && out.contains("  biztype = \n"));
    }

    @Test
    public void savedBillTypeIsTheApplicationType() {
        // list ocbsoc_returnorder - prints the saved rows. There billtype must equal billtype1,
        // and both channels must be CH-RB.
        String out = ReturnOrderEditTest.run(ALL + "set returnchannel 21\nop save\nlist ocbsoc_returnorder -\n");
        assertTrue(out, out.contains("[operation] save ok") && out.contains("billtype=RT-CH(1429711717654417408) billtype1=RT-CH(1429711717654417408) tradetype=D"
            + " returnchannel=CH-RB(21) outchannel=CH-RB(21)"));
    }
}
