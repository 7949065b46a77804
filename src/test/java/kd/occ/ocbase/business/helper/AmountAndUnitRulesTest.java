/*
 * Checks conversion between the measurement units of one material, and the amount maps built from
 * a price or from a fixed total. Every check uses exact BigDecimal comparison against stub data.
 */
package kd.occ.ocbase.business.helper;

import static org.junit.Assert.assertEquals;

import java.math.BigDecimal;
import java.util.Map;

import org.junit.Test;

import kd.bos.console.Console;
import kd.bos.stub.Store;
import kd.occ.ocbase.business.helper.changemodel.AmountHelper;

public class AmountAndUnitRulesTest {

    /**
     * Values are built from text so the scale is kept, because assertEquals uses
     * BigDecimal.equals, which treats 2.6 and 2.60 as different.
     */
    private static BigDecimal d(String v) {
        return new BigDecimal(v);
    }

    /**
     * keyValues alternates key and expected value, and the key doubles as the failure message.
     */
    private static void assertAmounts(Map<String, Object> m, String... keyValues) {
        for (int i = 0; i < keyValues.length; i += 2) {
            assertEquals(keyValues[i], d(keyValues[i + 1]), m.get(keyValues[i]));
        }
    }

    @Test
    public void unitRatesGoThroughTheBaseUnitAndDivideOnce() {
        Store.clear();
        // pcs 1 = base; box 2 = 12 pcs; pack 3 = 6 pcs; bag 4 = 25/2 pcs; material 9 has no conversion.
        Console.loadData("{\"bd_measureunitconv\": ["
            + "{\"id\": 1, \"material\": 1001, \"unit\": 2, \"baseunit\": 1, \"numerator\": 12, \"denominator\": 1},"
            + "{\"id\": 2, \"material\": 1001, \"unit\": 3, \"baseunit\": 1, \"numerator\": 6, \"denominator\": 1},"
            + "{\"id\": 3, \"material\": 1001, \"unit\": 4, \"baseunit\": 1, \"numerator\": 25, \"denominator\": 2}]}");
        // 30 pieces to boxes of 12 gives 2.5.
        assertEquals(d("2.5"), UnitConvertHelper.calculateDestQty(d("30"), 1001L, 1L, 2L));
        assertEquals(d("24"), UnitConvertHelper.calculateDestQty(d("2"), 1001L, 2L, 1L));
        // Box to pack goes through pieces: 3 × 12 = 36, then 36 ÷ 6 = 6.
        assertEquals(d("6"), UnitConvertHelper.calculateDestQty(d("3"), 1001L, 2L, 3L));
        // 7 ÷ 6 is expected at ten places.
        assertEquals(d("1.1666666667"), UnitConvertHelper.calculateDestQty(d("7"), 1001L, 1L, 3L));
        // 3 packs are 18 pieces, and 18 ÷ 12.5 = 1.44 in a single division.
        assertEquals(d("1.44"), UnitConvertHelper.calculateDestQty(d("3"), 1001L, 3L, 4L));
        // One pack is 6 of the 12 pieces in a box.
        assertEquals(d("0.5"), UnitConvertHelper.getUnitRateConv(1001L, 3L, 2L));
        // When the source and destination units are the same, the quantity comes back as given.
        assertEquals(d("5"), UnitConvertHelper.calculateDestQty(d("5"), 0L, 7L, 7L));
        // A missing conversion or a zero unit id both give zero, not an error.
        assertEquals(BigDecimal.ZERO, UnitConvertHelper.calculateDestQty(d("5"), 9L, 1L, 2L));
        assertEquals(BigDecimal.ZERO, UnitConvertHelper.calculateDestQty(d("5"), 1001L, 1L, 0L));
    }

    @Test
    public void amountsFromPriceWithTaxDiscountAndRate() {
        assertAmounts(AmountHelper.calAmountByPrice(d("2"), true, null, d("11.3"), d("13"), null, d("10"), d("1"), 2, 2, 2),
            "price", "10.00", "priceandtax", "11.3", "discountrate", "0", "discountamount", "0",
            "amount", "20.00", "taxamount", "2.60", "amountandtax", "22.60");
        // 10% of 3 × 9.99 = 29.97 rounds to 3.00. The cur values are the results × 7.1, for
        // example 30.48 × 7.1 = 216.41, and curamount is 216.41 − 24.92.
        assertAmounts(AmountHelper.calAmountByPrice(d("3"), false, d("9.99"), null, d("13"), "A", d("10"), d("7.1"), 2, 2, 2),
            "priceandtax", "11.29", "discountamount", "3.00", "amount", "26.97", "taxamount", "3.51", "amountandtax", "30.48",
            "curamountandtax", "216.41", "curtaxamount", "24.92", "curamount", "191.49");
        // A discount of 0.5 per unit on 4 units gives 2.00, and 20 − 2 = 18.00 then splits into
        // 15.93 and 2.07 at 13%.
        assertAmounts(AmountHelper.calAmountByPrice(d("4"), true, null, d("5"), d("13"), "B", d("0.5"), d("1"), 2, 2, 2),
            "discountamount", "2.00", "amountandtax", "18.00", "taxamount", "2.07", "amount", "15.93");
    }

    @Test
    public void kneadedAmountKeepsTheTotalAndDiscount() {
        // The total 330 and the discount 9 are kept: price with tax is (330 + 9) ÷ 30 = 11.3 at
        // four places, and the rate is 9 ÷ 339 = 2.65%.
        assertAmounts(AmountHelper.calByKneadTaxAmount(d("30"), true, d("99"), d("13"), d("9"), d("7.1"), d("330"), 2, 2, 4),
            "priceandtax", "11.3000", "price", "10.0000", "discountamount", "9.00", "discountrate", "2.65",
            "amount", "292.04", "taxamount", "37.96", "amountandtax", "330.00", "curamountandtax", "2343.00", "curamount", "2073.48");
        // With quantity 0 the 12.5 given comes back as priceandtax, while 10 still splits into
        // 8.85 and 1.15.
        assertAmounts(AmountHelper.calByKneadTaxAmount(d("0"), false, d("12.5"), d("13"), null, d("1"), d("10"), 2, 2, 2),
            "priceandtax", "12.50", "amount", "8.85", "taxamount", "1.15", "amountandtax", "10.00");
    }
}
