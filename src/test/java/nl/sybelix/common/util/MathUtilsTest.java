/*
 * Checks rounding in which halves go toward positive infinity for float and double, and decimal
 * rounding by the written form, passing NaN and infinity through.
 */
package nl.sybelix.common.util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class MathUtilsTest {

    @Test
    public void roundsHalfUpToWholeNumbers() {
        assertEquals(3, MathUtils.round(2.5f));
        // -2.5 goes up to -2, not away from zero to -3.
        assertEquals(-2, MathUtils.round(-2.5f));
        assertEquals(2, MathUtils.round(2.49f));
        assertEquals(3, MathUtils.round(2.5d));
        assertEquals(-2, MathUtils.round(-2.5d));
    }

    @Test
    public void roundsHalfUpToDecimalsAsTheNumberIsWritten() {
        assertEquals(52.12346, MathUtils.roundWithDecimals(52.123456, 5), 0);
        // as a double 1.005 is a little below it; written it is a half
        assertEquals(1.01, MathUtils.roundWithDecimals(1.005, 2), 0);
        assertEquals(Double.NaN, MathUtils.roundWithDecimals(Double.NaN, 2), 0);
        assertEquals(Double.NEGATIVE_INFINITY, MathUtils.roundWithDecimals(Double.NEGATIVE_INFINITY, 2), 0);
    }
}
