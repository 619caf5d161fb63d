package com.dornevik.eventapp.livetracking.models;

import com.dornevik.eventapp.api.models.Registration;

import java.util.List;

public class FindParticipantsResponse {
    public List<Registration> Registrations;
    /**
     * False while the event has no registrations to search yet.
     */
    public boolean RegistrationsAvailable;
}
