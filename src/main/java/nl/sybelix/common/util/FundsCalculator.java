package nl.sybelix.common.util;

public class FundsCalculator {

    /**
     * What a fundrunner activity raises: the price per kilometre times the distance, capped at
     * maxPrice. A maxPrice of 0 or less means no cap. E.g. 0.50 per km over 12500 m with a cap of 5
     * gives 5.0, without a cap 6.25.
     */
    public static double getFundrunnerYield(double pricePerKm, int distanceInMeters, double maxPrice) {
        double yield = pricePerKm * distanceInMeters / 1000d;
        if (maxPrice > 0 && yield > maxPrice) {
            return maxPrice;
        }
        return yield;
    }
}
