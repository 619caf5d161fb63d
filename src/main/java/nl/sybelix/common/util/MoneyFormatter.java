/*
 * Formats a distance and euro amounts as strings with two decimals, adding the EURO prefix and an
 * optional caller-supplied suffix.
 */
package nl.sybelix.common.util;

public class MoneyFormatter {

    public static final String EURO = Character.toString((char) 8364);

    public static String getFormattedDistance(int distance) {

        // Divides by 1000 before formatting, so 1234 gives "1.23". The decimal separator follows
        // the default locale.
        return String.format("%.2f", (float) distance / 1000);
    }

    public static String getFormattedEuro(double cost) {

        return EURO + String.format("%.2f", cost);
    }

    public static String getFormattedEuroPerKm(double cost, String perKm) {

        return getFormattedEuro(cost) + " " + perKm;
    }

    public static String getFormattedEuroMax(double cost, String max) {

        return getFormattedEuro(cost) + " " + max;
    }
}
