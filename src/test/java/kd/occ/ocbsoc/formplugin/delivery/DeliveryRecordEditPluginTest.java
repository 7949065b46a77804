package kd.occ.ocbsoc.formplugin.delivery;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.BeforeClass;
import org.junit.Test;

import kd.occ.ocbsoc.formplugin.ConsoleRun;

/**
 * Jobs DR-1..DR-12 on example/delivery.json: record 1 has line 1 (no serial: delivered 10, signed 3, refused 2,
 * price 10, tax 13%, assist unit BOX = 10 PCS) and line 2 (serial-managed: delivered 3, signed 1; SN1, SN2, SN3 signed).
 */
public class DeliveryRecordEditPluginTest {

    private static final String OPEN = "login 10\n"
        + "open ocbsoc_delivery_record kd.occ.ocbsoc.formplugin.delivery.DeliveryRecordEditPlugin 1\n";
    /** A line added and deleted again leaves no detail row selected. */
    private static final String NO_SELECTION = "addrow deliverydetail\ndelrow deliverydetail 2\n";
    private static String data;

    @BeforeClass
    public static void readData() throws IOException {
        data = new String(Files.readAllBytes(Paths.get("example/delivery.json")), StandardCharsets.UTF_8);
    }

    private static String run(String script) {
        return ConsoleRun.run(data, OPEN + script);
    }

    @Test
    public void dr1LookupsFollowTheRowsChannelAndWarehouse() {
        String out = run("f7 stockid 0\nf7 stockaddrid 0\nrow deliverydetail 0\nset stockid\nf7 stockaddrid 0\n");
        assertTrue(out, out.contains("[lookup] ocdbd_channel_warehouse: [W-1]"));
        assertTrue(out.contains("[lookup] ocdbd_warehouse_location: [L-1]"));
        assertTrue(out.contains("[tip] 请先选择仓库。\n[f7] stockaddrid canceled"));
    }

    @Test
    public void dr2SignButtonOnlyOnClosedLinesCloseButtonOnUnsignedRows() {
        String out = run("row deliverydetail 1\nopcol subentryentity operationcolumnap signsn,closesn\n"
            + "set entryclosestatus B 1\nopcol subentryentity operationcolumnap signsn,closesn\n");
        assertTrue(out, out.contains("[opcol] subentryentity #0 signsn=hidden closesn=visible"));
        assertTrue(out.contains("[opcol] subentryentity #0 signsn=visible closesn=visible"));
        assertTrue(out.contains("[opcol] subentryentity #2 signsn=hidden closesn=hidden"));
    }

    @Test
    public void dr3OpenQuantityIsTheDefaultOnLoadAndAfterSaveButNotOnDrafts() {
        String out = run("show deliverydetail\nstates\ndirty\nset thissignqty 2 0\nop save\nshow deliverydetail\ndirty\n"
            + "close\nopen ocbsoc_delivery_record kd.occ.ocbsoc.formplugin.delivery.DeliveryRecordEditPlugin 2\n"
            + "show deliverydetail\n");
        assertTrue(out, out.contains("thissignqty=5 thissignbotpqty=5 thissignbaseqty=5 thissignassistqty=0.5"));
        assertTrue(out.contains("enable by row: thissignqty[0]=true, thissignqty[1]=false"));
        assertFalse(out.contains("[dirty] true"));
        String afterSave = out.substring(out.indexOf("[operation] save ok"));
        assertTrue(afterSave.contains("refuseqty=2 thissignqty=5 ") && afterSave.contains("[dirty] false"));
        assertTrue(out.contains("deliverqty=10 joinpurinqty=3 refuseqty=2 thissignqty=1\n"));
    }

    @Test
    public void dr4DeliveredQuantityRecalculatesQuantitiesAndAmounts() {
        String out = run("row deliverydetail 1\nset deliverqty 12 0\nshow deliverydetail\nset deliverqty 0 0\n");
        assertTrue(out, out.contains("deliverqty=12 deliverbaseqty=12 deliverassitqty=1.2 "));
        assertTrue(out.contains("amount=120 taxamount=15.6 amountandtax=135.6"));
        assertTrue(out.contains("[message] 第1行，发货数量必须大于0。"));
    }

    @Test
    public void dr4TaxIncludedPriceWithDiscountRate() {
        String out = run("set hastax true\nset discounttype A 0\nset discount 10 0\nset deliverqty 5 0\nshow deliverydetail\n");
        // 5 x 11.3 = 56.5, discount 10% = 5.65, with tax 50.85 = 45 + 5.85
        assertTrue(out, out.contains("discountamount=5.65 amount=45 taxamount=5.85 amountandtax=50.85"));
    }

    @Test
    public void dr5SignAndRefuseQuantitiesStayWithinTheOpenQuantity() {
        String out = run("set thissignqty 4 0\nset thisrefuseqty 1 0\nset thissignqty 5 0\nset thisrefuseqty 2 0\n"
            + "show deliverydetail\n");
        assertTrue(out, out.contains("> set thissignqty 5 0\n[tip] 第1行的本次签收数量与已签收数量之和不允许大于发货数量。\n"));
        assertTrue(out.contains("> set thisrefuseqty 2 0\n[tip] 第1行的签收、拒收数量之和不允许大于发货数量。\n"));
        assertTrue(out.contains("thissignqty=4 thissignbotpqty=4 thissignbaseqty=4 thissignassistqty=0.4 thisrefuseqty=1 "
            + "thisrefusebaseqty=1 thisrefuseassistqty=0.1 "));
    }

    @Test
    public void dr6ScanningTicksKnownSerialsAndAddsUnknownOnes() {
        String out = run("row deliverydetail 1\nset signserialnumber SN1\nset signserialnumber SN3\nset signserialnumber SN9\n"
            + "show subentryentity\nshow deliverydetail\n" + NO_SELECTION + "set signserialnumber SN2\n");
        assertTrue(out, out.contains("#0 id=121 seq=1 serialnumber=SN1 isselect=true\n"));
        assertTrue(out.contains("> set signserialnumber SN3\n[tip] 不能录入已签收序列号。\n"));
        assertTrue(out.contains("#3 id=0 seq=4 serialnumber=SN9 isselect=true isreplenish=true"));
        assertTrue(out.contains("thissignqty=2 thissignbotpqty=2 thissignbaseqty=2 "));
        assertTrue(out.contains("> set signserialnumber SN2\n[tip] 请选择一行商品信息行。\n"));
    }

    @Test
    public void dr6And7EachSerialOnABoxedLineIsOneBaseUnit() {
        // DR-003: 2 boxes of 2 phones
        String out = run("close\nopen ocbsoc_delivery_record kd.occ.ocbsoc.formplugin.delivery.DeliveryRecordEditPlugin 3\n"
            + "row deliverydetail 0\nset signserialnumber SN2\nshow deliverydetail\nset isselect true 0\nshow deliverydetail\n");
        assertTrue(out, out.contains("thissignqty=0.5 thissignbotpqty=0.5 thissignbaseqty=1 "));
        assertTrue(out.contains("thissignqty=1 thissignbotpqty=1 thissignbaseqty=2 "));
    }

    @Test
    public void dr7TickingBeyondTheOpenQuantityIsUndone() {
        String out = run("row deliverydetail 1\nset thisrefuseqty 1 1\nset isselect true 0\nset isselect true 1\n"
            + "show subentryentity\nshow deliverydetail\n" + NO_SELECTION + "set isselect false 0\nshow subentryentity\n");
        assertTrue(out, out.contains("> set isselect true 1\n[tip] 第2行的本次签收数量与已签收数量之和不允许大于发货数量。\n"));
        assertTrue(out.contains("#0 id=121 seq=1 serialnumber=SN1 isselect=true\n  #1 id=122 seq=2 serialnumber=SN2\n"));
        assertTrue(out.contains("thissignqty=1 thissignbotpqty=1 thissignbaseqty=1 thisrefuseqty=1 "));
        assertTrue(out.contains("> set isselect false 0\n[tip] 请选择一行商品信息行。\n"));
    }

    @Test
    public void dr8ScanFieldOnlyForSerialLines() {
        String out = run("row deliverydetail 1\nstates\nset signserialnumber SN1\nrow deliverydetail 0\nstates\n"
            + "show signserialnumber\n");
        assertTrue(out, out.contains("enable: signserialnumber=true\n"));
        assertTrue(out.contains("enable: signserialnumber=false\n"));
        assertTrue(out.contains("signserialnumber = \n"));
    }

    @Test
    public void dr9OnlyReplenishedUnsignedSerialRowsAreDeleted() {
        String out = run("itemop sn_deleterow deletesubentry subentryentity\nrow deliverydetail 1\n"
            + "set signserialnumber SN9\nset isselect true 0\nclick sn_deleterow\nshow subentryentity\nshow deliverydetail\n"
            + "click sn_deleterow\n");
        assertTrue(out, out.contains("[operation] deletesubentry ok: deleted rows [3]"));
        assertTrue(out.contains("[subentryentity] 3 rows"));
        assertTrue(out.contains("thissignqty=1 thissignbotpqty=1 thissignbaseqty=1 "));
        assertTrue(out.contains("[message] 只能删除补录未签收的序列号分录行。\n[itemClick] sn_deleterow canceled"));
    }

    @Test
    public void dr10SignsOrClosesOneSerialRow() {
        String out = run("row deliverydetail 1\nrow subentryentity 1\nop signsn\nrow deliverydetail 1\nrow subentryentity 0\n"
            + "op closesn\nconfirm No\nop closesn\nconfirm Yes\nrow deliverydetail 1\nrow subentryentity 2\nop signsn\n"
            + "show subentryentity\nshow deliverydetail\n");
        assertTrue(out, out.contains("> confirm No\n> op closesn\n"));
        assertTrue(out.contains("#0 id=121 seq=1 serialnumber=SN1 isclose=true\n  #1 id=122 seq=2 serialnumber=SN2 issign=true\n"));
        assertTrue(out.contains("deliverqty=3 deliverbaseqty=3 joinpurinqty=2 refuseqty=1 "));
        assertTrue(out.contains("[exception] KDBizException: 序列号SN3已签收。"));
    }

    @Test
    public void dr11ClosesSigningAndCancelsTheClose() {
        String out = run("op closesign\nconfirm No\nop closesign\nconfirm Yes\nshow deliverydetail\n"
            + "op cancelclosesign\nconfirm Yes\nshow deliverydetail\nop cancelclosesign\nconfirm Yes\n");
        assertTrue(out, out.contains("> confirm No\n> op closesign\n"));
        assertTrue(out.contains("entryclosestatus=B item=I-201") && out.contains("entryclosestatus=B item=I-202"));
        assertTrue(out.contains("entryclosestatus=A item=I-201") && out.contains("entryclosestatus=A item=I-202"));
        assertTrue(out.contains("[exception] KDBizException: 发货记录未关闭签收，不能撤销关闭。"));
    }

    @Test
    public void dr12PushSavesTheRecordFirst() {
        String out = run("set thissignqty 3 0\nop pushpurin\nstore ocbsoc_delivery_record\n");
        assertTrue(out, out.contains("[store] ocbsoc_delivery_record {id=1, ") && out.contains("thissignqty=3, thissignbotpqty=3, "));
    }
}
