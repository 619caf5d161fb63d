package nl.sybelix.common;

import java.net.MalformedURLException;
import java.net.URL;

/**
 * Class that contains convenient helper functions with respect to strings.
 */
public class StringChecks {
    public static boolean isNullOrEmpty(String string) {
        // Whitespace-only strings count as non-empty.
        return string == null || string.length() == 0;
    }

    public static boolean isNotNullOrEmpty(String string) {
        return !isNullOrEmpty(string);
    }

    /**
     * Only checks that java.net.URL accepts the string and its scheme; the host is not checked.
     */
    public static boolean isUrl(String url){
        if (url != null) {
            try {
                new URL(url);
            } catch (MalformedURLException e) {
                return false; // there was no valid 'scheme' so it should be a malformed URL.
            }
            return true;
        }
        return false;
    }
}
