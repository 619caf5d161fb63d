/*
 * Plain holder of sharing choices and tokens for Facebook, Twitter and push notifications; the
 * boxed Boolean flags can stay null, unlike ShareFacebookPost.
 */
package com.dornevik.eventapp.livetracking.models;

public class FollowRequest {
    public boolean ShareFacebookPost;
    public String FacebookAccessToken;
    public String FacebookWelcomeText;
    public String PreferredLcid;
    public Boolean ShareTwitterUpdate;
    public String TwitterOAuthToken;
    public String TwitterOAuthSecret;
    public Boolean SharePushNotification;
}
