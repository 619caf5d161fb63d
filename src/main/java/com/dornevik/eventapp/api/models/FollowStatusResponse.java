package com.dornevik.eventapp.api.models;

/**
 * Whether progress updates of a registration are shared on Facebook and Twitter.
 */
public class FollowStatusResponse {
    public boolean FacebookEnabled;
    public boolean TwitterEnabled;
}
