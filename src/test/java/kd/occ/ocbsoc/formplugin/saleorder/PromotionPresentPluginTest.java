/*
 * Exercises the promotion present picker, opened on ocbsoc_promotionpresent with a JSON list of
 * present rows and an amount precision, then ticked, filled in and confirmed through console
 * commands. Rows are grouped by result group and present group, and the ids in PICK_ONE, FORCED,
 * USER_QTY and FIXED_QTY fill each row's betweengrouptype and ingrouptype references. Tests check
 * how rows show and lock, how amounts round, what btnok returns and which limits it enforces.
 */
package kd.occ.ocbsoc.formplugin.saleorder;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import kd.occ.ocbsoc.formplugin.ConsoleRun;

public class PromotionPresentPluginTest {

    private static final String PICK_ONE = "1102931071542367232";
    private static final String FORCED = "1102930993175991296";
    private static final String USER_QTY = "1102930620486668288";
    private static final String FIXED_QTY = "1102930547782602752";

    /**
     * The group number fills both resultseq and promotiongroupno, and the two type arguments
     * become masterid references.
     */
    private static String row(int id, int group, int presentGroup, String between, String in, String qty, String price) {
        return "{\"id\":" + id + ",\"resultseq\":" + group + ",\"promotiongroupno\":" + group
            + ",\"presentgroupno\":{\"masterid\":" + presentGroup + "},\"betweengrouptype\":{\"masterid\":" + between
            + "},\"ingrouptype\":{\"masterid\":" + in + "},\"presentqty\":" + qty + ",\"presentprice\":" + price + "}";
    }

    /**
     * Rows 801 and 802 share result group 1 and present group 61, with a total of 5 at prices
     * 1.235 and 2; row 803 is alone in group 2 at quantity 1 and price 0.
     */
    private static final String TWO_GROUPS = "[" + row(801, 1, 61, PICK_ONE, USER_QTY, "5", "1.235") + ","
        + row(802, 1, 61, PICK_ONE, USER_QTY, "5", "2") + "," + row(803, 2, 62, FORCED, FIXED_QTY, "1", "0") + "]";

    private static String open(String payload, String params) {
        return "open ocbsoc_promotionpresent kd.occ.ocbsoc.formplugin.saleorder.PromotionPresentPlugin " + params
            + " presentDynObjList=" + payload + "\n";
    }

    private static String run(String script) {
        return ConsoleRun.run("{}", open(TWO_GROUPS, "amountprecision=2") + script);
    }

    @Test
    public void presentsAreShownGroupedWithForcedAndFixedRows() {
        String out = run("show entryentity\nstates\n");
        assertTrue(out, out.contains("#0 id=0 rowseq=1 promotiongroupno=1 presentgroupno=#61"));
        assertTrue(out, out.contains("presentprice=2 presentsumqty=5 promotionentryid=802"));
        assertTrue(out, out.contains("#2 id=0 rowseq=3 isselect=true promotiongroupno=2"));
        // Only the first row of a group can be ticked, and quantities stay locked until their
        // group is ticked; the two-row group shows no quantity of its own, just the group total 5.
        assertTrue(out, out.contains("enable by row: isselect[1]=false, presentqty[0]=false, presentqty[1]=false, presentqty[2]=false"));
    }

    @Test
    public void aLonePresentKeepsItsQuantityAndAnEmptyPayloadGivesNoRows() {
        String one = ConsoleRun.run("{}", open("[" + row(801, 1, 61, PICK_ONE, USER_QTY, "5", "1") + "]", "amountprecision=2")
            + "show entryentity\n");
        // A one-row group keeps its quantity of 5 as given.
        assertTrue(one, one.contains("presentqty=5 presentsumqty=5"));
        String none = ConsoleRun.run("{}", open("[]", "amountprecision=2") + "show entryentity\n");
        assertTrue(none, none.contains("[entryentity] 0 rows"));
    }

    @Test
    public void tickingAGroupTicksAllItsRowsAndUntickingClearsTheirQuantities() {
        String out = run("set isselect true 0\nstates\nset presentqty 3 0\nset isselect false 0\nshow entryentity\n");
        // Ticking row 0 unlocks the quantities of both rows of group 61, and unticking clears the
        // 3 again, so row 0 shows neither quantity nor amount.
        assertTrue(out, out.contains("presentqty[0]=true, presentqty[1]=true"));
        assertTrue(out, out.contains("#0 id=0 rowseq=1 promotiongroupno=1 presentgroupno=#61 betweengrouptype=#" + PICK_ONE
            + " ingrouptype=#" + USER_QTY + " presentprice=1.235 presentsumqty=5 promotionentryid=801"));
    }

    @Test
    public void theForcedFreeGroupCannotBeUnticked() {
        String out = run("set isselect false 2\nshow entryentity\n");
        assertTrue(out, out.contains("#2 id=0 rowseq=3 isselect=true"));
    }

    @Test
    public void quantityTimesPriceIsRoundedHalfUpToTheAmountPrecision() {
        String out = run("set isselect true 0\nset presentqty 3 0\nshow entryentity\n");
        // 3 × 1.235 = 3.705, rounded half up at precision 2 to 3.71.
        assertTrue(out, out.contains("presentqty=3 presentsumqty=5 presentsumamount=3.71 promotionentryid=801"));
    }

    @Test
    public void withoutAnAmountPrecisionTheQuantityCannotBePriced() {
        String out = ConsoleRun.run("{}", open(TWO_GROUPS, "") + "set isselect true 0\nset presentqty 3 0\n");
        assertTrue(out, out.contains("[exception] NullPointerException"));
    }

    @Test
    public void confirmingReturnsTheSelectedPresents() {
        String out = run("set isselect true 0\nset presentqty 3 0\nset presentqty 2 1\nbtn btnok\n");
        // Group 1 returns 3 × 1.235 = 3.71 and 2 × 2 = 4, together its total of 5, and the forced
        // row 803 comes back at 1 × 0 = 0.
        assertTrue(out, out.contains("[returnData] [{presentsumamount=3.71, promotionentryid=801, presentqty=3},"
            + " {presentsumamount=4, promotionentryid=802, presentqty=2}, {presentsumamount=0, promotionentryid=803, presentqty=1}]"));
        assertTrue(out, out.contains("[close] ocbsoc_promotionpresent"));
    }

    @Test
    public void confirmingChecksTheGroupLimits() {
        // 3 + 4 = 7 exceeds the group total of 5, and a ticked group left at zero is refused as
        // well; neither returns data.
        String over = run("set isselect true 0\nset presentqty 3 0\nset presentqty 4 1\nbtn btnok\n");
        assertTrue(over, over.contains("[tip] 分录序号为“1,2”中,同结果组下同一个赠品组中的指定明细数量之和不能大于指定合计总数量。"));
        String zero = run("set isselect true 0\nbtn btnok\n");
        assertTrue(zero, zero.contains("[tip] 分录序号为“1,2”中,同结果组下的同一个赠品组的指定明细数量加起来必须大于0。"));
        // Two ticked present groups, 61 and 63, in one result group are refused under the PICK_ONE
        // between-group type.
        String twoGroups = ConsoleRun.run("{}", open("[" + row(801, 1, 61, PICK_ONE, FIXED_QTY, "1", "1") + ","
            + row(802, 1, 63, PICK_ONE, FIXED_QTY, "1", "1") + "]", "amountprecision=2")
            + "set isselect true 0\nset isselect true 1\nbtn btnok\n");
        assertTrue(twoGroups, twoGroups.contains("[tip] 分录序号为“1,2”中勾选的赠品组数量不能超过同结果组下“赠品组间执行方式”中的任选数量。"));
        assertFalse(over.contains("[returnData]") || zero.contains("[returnData]") || twoGroups.contains("[returnData]"));
    }

    @Test
    public void nothingSelectedNeedsAPricedPresentInEveryGroup() {
        // With nothing ticked, a zero-priced present is refused with a tip, while a priced one
        // passes and returns a single entry id of 0.
        String free = ConsoleRun.run("{}", open("[" + row(801, 1, 61, PICK_ONE, FIXED_QTY, "1", "0") + "]", "amountprecision=2")
            + "btn btnok\n");
        assertTrue(free, free.contains("[tip] 请至少勾选1个赠品组。"));
        String priced = ConsoleRun.run("{}", open("[" + row(801, 1, 61, PICK_ONE, FIXED_QTY, "1", "1") + "]", "amountprecision=2")
            + "btn btnok\n");
        assertTrue(priced, priced.contains("[returnData] [{promotionentryid=0}]"));
    }
}
