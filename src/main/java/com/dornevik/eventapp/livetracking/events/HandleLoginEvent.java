/*
 * Carries three flags and, optionally, a clicked list position and a registration; the constructor
 * chosen decides whether those last two are filled.
 */
package com.dornevik.eventapp.livetracking.events;

import com.dornevik.eventapp.api.models.Registration;

/**
 * A mail class used for sharing data.
 */
public class HandleLoginEvent {
    public boolean clickedListItem;
    public boolean isSearching;
    public boolean showTrackMe;
    /**
     * With the three-argument constructor this stays -1 and registration stays null, so -1 means
     * no list position was given.
     */
    public int listPositionClicked = -1;
    public Registration registration;

    public HandleLoginEvent(boolean isSearching, boolean clickedListItem, boolean showTrackMe) {
        this.isSearching = isSearching;
        this.clickedListItem = clickedListItem;
        this.showTrackMe = showTrackMe;
    }
    public HandleLoginEvent(boolean isSearching, boolean clickedListItem,boolean showTrackMe,int position,Registration registration) {
        this.isSearching = isSearching;
        this.clickedListItem = clickedListItem;
        this.showTrackMe = showTrackMe;
        this.listPositionClicked = position;
        this.registration = registration;
    }
}
