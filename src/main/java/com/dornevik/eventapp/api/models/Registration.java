/*
 * Holds one participant's registration data and derives a stable display color from the bib tag or
 * chip code. getStyleNumber computes and caches an index into a ten-entry color table.
 * getStyleColor looks that index up and falls back to the color at key 3 when the index is not a
 * key.
 */
package com.dornevik.eventapp.api.models;

import android.graphics.Color;

import java.util.Date;
import java.util.LinkedHashMap;

public class Registration {

    /**
     * Keys run from 0 to 9. getStyleNumber reduces hashes modulo this map's size, so the size sets
     * the range of indexes.
     */
    private final static LinkedHashMap<Integer, Integer> colorHashMap = new LinkedHashMap<Integer, Integer>();

    static {
        colorHashMap.put(0, Color.rgb(121, 84, 70));
        colorHashMap.put(1, Color.rgb(15, 147, 245));
        colorHashMap.put(2, Color.rgb(0, 150, 135));
        colorHashMap.put(3, Color.rgb(61, 77, 183));
        colorHashMap.put(4, Color.rgb(70, 175, 74));
        colorHashMap.put(5, Color.rgb(156, 26, 177));
        colorHashMap.put(6, Color.rgb(255, 152, 0));
        colorHashMap.put(7, Color.rgb(235, 20, 96));
        colorHashMap.put(8, Color.rgb(0, 187, 213));
        colorHashMap.put(9, Color.rgb(246, 64, 43));
    }

    private int _styleNumber;

    public int EventId;
    public String Initials;
    public String GivenName;
    public String MiddleName;
    public String FamilyName;
    public String CategoryInRace;
    public String Bibtag;
    public String Chipcode;
    public Boolean IsMale;
    public Double ExpectedFinishTimeInS;
    public Double OfficialFinishTimeInS;
    public Double UnofficialFinishTimeInS;
    public Integer UserId;
    public String EmailAddress;
    public String DisplayName;
    public String City;
    public String Country;
    public String CountryCode;
    public Integer Age;
    public String UserGuid;
    public Date StartTime;
    public String ExternalId;
    public Integer ParcoursRegistrationId;
    public String Description;
    public int RaceId;

    public int getStyleNumber() {

        // Zero doubles as the unset marker, so a computed index of 0 is recomputed on each call.
        // It still gives the same value for the same bib tag or chip code.
        if(_styleNumber == 0) {
            // The bib tag is preferred over the chip code. Adding the size and taking the modulo
            // again keeps negative hashes in range: a hash of -13 gives -3, then 7, then 7.
            if(Bibtag != null)
                _styleNumber = ((Bibtag.hashCode() % colorHashMap.size()) + colorHashMap.size()) % colorHashMap.size();
            else if(Chipcode != null)
                _styleNumber = ((Chipcode.hashCode() % colorHashMap.size()) + colorHashMap.size()) % colorHashMap.size();
            else
                _styleNumber = (int)(Math.random()*8901) % colorHashMap.size() +100;
        }

        return _styleNumber;
    }

    public int getStyleColor() {
        // With neither identifier set, the random branch gives 100 to 109. None of these is a key,
        // so those registrations get the color at key 3.
        if(colorHashMap.containsKey(getStyleNumber()))
            return colorHashMap.get(getStyleNumber());
        else
            return colorHashMap.get(3);
    }

    @Override
    public String toString() {
        String displayName = String.format("%s %s", GivenName, FamilyName);
        return String.format("Registration chicode: %s bibtag: %s external id: %s name: %s", Chipcode, Bibtag, ExternalId, displayName);
    }
}
