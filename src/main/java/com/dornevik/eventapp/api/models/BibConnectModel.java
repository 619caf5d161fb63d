/*
 * Turns a bib-connection result code into a localized message for the user. The public fields
 * carry the race, external id, outcome flag and server message. The private Status code is read
 * only by getStatusString, which resolves it against Android string resources through the given
 * Context.
 */
package com.dornevik.eventapp.api.models;

import android.content.Context;

import nl.jalnedex.projectx.events.R;

public class BibConnectModel {

    /**
     * Nullable code with no setter in this class. When it is null, getStatusString returns an
     * empty string.
     */
    private Integer Status;

    public int RaceId;
    public String ExternalId;
    public boolean IsOk;
    public String Message;

    public String getStatusString(Context context, boolean AreBibsAvailable) {
        String returnString = "";

        if (Status == null)
            return returnString;

        switch(Status)
        {
            case 1:
                returnString = context.getString(R.string.onboarding_bibconnect_status_invalid_user);
                break;
            case 2:
                returnString = context.getString(R.string.onboarding_bibconnect_status_invalid_event);
                break;
            case 3:
                // Codes 3 and 5 choose their wording by AreBibsAvailable. For example, Status 5
                // with bibs available yields the no-match-with-bib text rather than the plain
                // no-match text.
                returnString = AreBibsAvailable ? context.getString(R.string.onboarding_bibconnect_status_missing_bib_or_name) : context.getString(R.string.onboarding_bibconnect_status_missing_name);
                break;
            case 4:
                returnString = context.getString(R.string.onboarding_bibconnect_status_missing_birthdate);
                break;
            case 5:
                returnString = AreBibsAvailable ? context.getString(R.string.onboarding_bibconnect_status_no_match_with_bib) : context.getString(R.string.onboarding_bibconnect_status_no_match);
                break;
            case 6:
                returnString = context.getString(R.string.onboarding_bibconnect_status_multiple_matches);
                break;
            case 7:
                returnString = context.getString(R.string.onboarding_bibconnect_status_bib_already_claim);
                break;
        }
        // Any code outside 1 to 7, such as 0 or 8, matches no case and returns the initial empty
        // string.
        return returnString;
    }
}
