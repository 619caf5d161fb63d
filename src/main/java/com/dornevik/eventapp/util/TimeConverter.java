package com.dornevik.eventapp.util;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Writes dates as UTC text for the live API's "t" query, in ISO-8601 form (2017-10-15T09:30:00Z).
 */
public class TimeConverter {

    public static String TimeInUtcText(Date date) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(date);
    }
}
