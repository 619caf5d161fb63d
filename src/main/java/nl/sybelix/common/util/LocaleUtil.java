package nl.sybelix.common.util;

import java.util.Locale;

public class LocaleUtil {

    /**
     * Parse basicLocale into a Locale object,
     * containing optional locale variation.
     *
     * @param basicLocale for example nl_BE
     * @return a Locale object
     */
    public static Locale parseLocale(String basicLocale) {

        // "nl_BE" gives language nl and country BE. "nl", or a value with more than two parts such
        // as "a_b_c", is passed whole as the language. Null input throws.
        if (basicLocale.contains("_")) {
            String[] array = basicLocale.split("_");

            if (array.length == 2) {
                return new Locale(array[0], array[1]);
            }
        }

        return new Locale(basicLocale);
    }
}
