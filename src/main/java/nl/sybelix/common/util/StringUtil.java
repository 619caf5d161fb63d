/*
 * String helpers: null-or-empty checks, a URL syntax check, and reading a whole InputStream as
 * UTF-8 text.
 */
package nl.sybelix.common.util;

import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;

public class StringUtil {

    public static boolean isNullOrEmpty(String string) {

        return string == null || string.length() == 0;
    }

    public static boolean isNotNullOrEmpty(String string) {

        return !isNullOrEmpty(string);
    }

    public static boolean isUrl(String url) {

        boolean valid = false;

        if (url != null) {

            try {
                new URL(url);
                valid = true;

            } catch (MalformedURLException exUrl) {
                // not a valid URL, result stays false
            }
        }

        return valid;
    }

    public static String inputStreamToString(InputStream is) {
        BufferedReader bufferedReader;

        try {
            // Returns null only if the UTF8 charset is unsupported.
            bufferedReader = new BufferedReader( new InputStreamReader(is, "UTF8"));

        } catch (UnsupportedEncodingException ex) {
            Log.e("StringUtil", "Could not convert inputStream to String", ex);
            return null;
        }

        StringBuilder total = new StringBuilder();
        String line;

        try {
            while ((line = bufferedReader.readLine()) != null) {
                // Every line, the last included, gets a trailing newline, so "a\r\nb" becomes
                // "a\nb\n".
                total.append(line).append('\n');
            }

        } catch (IOException ex) {
            // On a read error, the text read so far is returned rather than null.
            Log.e("StringUtil", "Could not convert inputStream to String", ex);
        }

        return total.toString();
    }
}
