/*
 * Holds an event id and participant external id pair, and turns it into and back from the single
 * string "eventId>_>externalId". Equality and hashing cover both fields, so two instances with the
 * same pair match.
 */
package com.dornevik.eventapp.livetracking.settings;

import com.dornevik.eventapp.api.models.Registration;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StringableRegistration {

    public final String externalId;
    public final int eventId;

    public static final String SEP = ">_>";
    /**
     * Both groups are greedy, so group 1 runs up to the last separator; "12>_>ABC" gives eventId
     * 12 and externalId "ABC".
     */
    public static final Pattern PATTERN = Pattern.compile(String.format("(.+)%s(.+)", SEP));

    public StringableRegistration(String sourceString) throws Exception {
        Matcher matcher = PATTERN.matcher(sourceString);
        if (!matcher.find()) {
            throw new Exception("this is bad");
        }
        // Throws NumberFormatException when the text before the separator is not an integer, and
        // the callers catch this.
        eventId = Integer.parseInt(matcher.group(1));
        externalId = matcher.group(2);
    }

    public StringableRegistration(Registration registration) {
        this.externalId = registration.ExternalId;
        eventId = registration.EventId;
    }

    @Override
    public String toString() {
        return String.format("%s%s%s", eventId, SEP, externalId);
    }

    public boolean equals(StringableRegistration registration) {
        return eventId == registration.eventId && externalId.equals(registration.externalId);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof StringableRegistration && equals((StringableRegistration) o);
    }

    @Override
    public int hashCode() {
        return 31 * eventId + (externalId != null ? externalId.hashCode() : 0);
    }
}
