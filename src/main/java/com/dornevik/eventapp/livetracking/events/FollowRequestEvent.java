/*
 * Bundles a context, a follow flag, a registration and a follow request into one object with
 * public, reassignable fields.
 */
package com.dornevik.eventapp.livetracking.events;

import android.content.Context;

import com.dornevik.eventapp.api.models.Registration;
import com.dornevik.eventapp.livetracking.models.FollowRequest;

/**
 * A mail class used for sharing data.
 */
public class FollowRequestEvent {
    public Context context;
    public boolean follow;
    public Registration registration;
    public FollowRequest followRequest;

    /**
     * Stores each argument exactly as given, with no null checks, so any field may be null.
     */
    public FollowRequestEvent(Context context, boolean follow, Registration registration, FollowRequest followRequest) {
        this.context = context;
        this.follow = follow;
        this.registration = registration;
        this.followRequest = followRequest;
    }
}
