/*
 * Immutable record tying a bibTag to an event, race and externalId; the constructor turns the
 * birth date into an eight-digit yyyyMMdd string.
 */
package com.dornevik.eventapp.livetracking.models;

import java.io.Serializable;

import org.joda.time.LocalDate;

public class BibClaim implements Serializable {

    public static final String BIRTH_DATE_FORMAT = "yyyyMMdd";

    public final String bibTag;
    public final int eventId;
    public final String birthDate;
    public final String externalId;
    public final int raceId;

    public BibClaim(int eventId,  LocalDate birthDate, String externalId, int raceId, String bibTag) {
        this.bibTag = bibTag;
        this.eventId = eventId;
        // A null birthDate throws NullPointerException here, so callers must supply one.
        this.birthDate = birthDate.toString(BIRTH_DATE_FORMAT);
        this.externalId = externalId;
        this.raceId = raceId;
    }

}
