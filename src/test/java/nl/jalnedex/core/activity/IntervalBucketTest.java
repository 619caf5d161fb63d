/*
 * Checks that the bucket's average heart rate leaves out the -1 and 0 samples, rounds the mean of
 * the rest, and reports 0 while no sample has been added.
 */
package nl.jalnedex.core.activity;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class IntervalBucketTest {

    @Test
    public void averageHeartRateSkipsPointsWithoutOne() {
        IntervalBucket bucket = new IntervalBucket(0, 0, 0, 0);
        assertEquals(0, bucket.getGemiddeldeHartslag());

        bucket.addHartslagSample(150);
        bucket.addHartslagSample(-1);
        bucket.addHartslagSample(0);
        bucket.addHartslagSample(155);
        bucket.addHartslagSample(156);
        // (150 + 155 + 156) / 3 = 153.67
        assertEquals(154, bucket.getGemiddeldeHartslag());
    }
}
