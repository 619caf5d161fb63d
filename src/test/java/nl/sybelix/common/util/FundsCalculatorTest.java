/*
 * Checks that the yield is the price per kilometre times metres over 1000, limited by the cap,
 * where a cap of 0 gives no limit.
 */
package nl.sybelix.common.util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class FundsCalculatorTest {

    @Test
    public void yieldIsPricePerKilometreTimesDistanceUpToTheCap() {
        // 0.50 per km over 12.5 km = 6.25
        assertEquals(6.25, FundsCalculator.getFundrunnerYield(0.50, 12500, 0), 1e-9);
        assertEquals(6.25, FundsCalculator.getFundrunnerYield(0.50, 12500, 10), 1e-9);
        assertEquals(5.0, FundsCalculator.getFundrunnerYield(0.50, 12500, 5), 1e-9);
    }
}
