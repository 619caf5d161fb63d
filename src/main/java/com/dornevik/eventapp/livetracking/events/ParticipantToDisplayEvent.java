/*
 * Holds identifiers for one participant plus a clicked position; the two constructors differ only
 * in whether a bib tag is supplied.
 */
package com.dornevik.eventapp.livetracking.events;

/**
 * A mail class used for sharing data.
 */
public class ParticipantToDisplayEvent {
    /**
     * Boxed Integer, so callers may pass null.
     */
    public Integer PositionClicked;
    public String chipCode;
    /**
     * Left null by the three-argument constructor.
     */
    public String bibTag;
    public String externalId;

    public ParticipantToDisplayEvent(String chipCode,String externalId, Integer positionClicked){
        this.chipCode = chipCode;
        this.externalId = externalId;
        this.PositionClicked = positionClicked;
    }

    public ParticipantToDisplayEvent(String chipCode,String externalId,String bibTag, Integer positionClicked){
        this.externalId = externalId;
        this.chipCode = chipCode;
        this.bibTag = bibTag;
        this.PositionClicked = positionClicked;
    }
}
