/*
 * Rewrites every request on the shared client to add the app's identifying query parameters and
 * JSON headers, returning the rebuilt request from processRequest, the hook it overrides in
 * CacheInterceptor. It reads the user, device, event and locale from the EventApp singleton at
 * request time. Changes such as logging in therefore affect the next request without rebuilding
 * the client.
 */
package com.dornevik.eventapp.api;

import android.content.Context;
import android.util.Log;

import com.dornevik.eventapp.EventApp;

import java.io.IOException;

import nl.sybelix.common.api.CacheInterceptor;

import okhttp3.HttpUrl;
import okhttp3.Request;

public class MmtRequestInterceptor extends CacheInterceptor {
    public MmtRequestInterceptor(Context context) {
        super(context);
    }

    @Override
    public Request processRequest(Request httpRequest) throws IOException {
        // Add parameters to the url
        HttpUrl originalUrl = httpRequest.url();
        HttpUrl.Builder urlBuilder = originalUrl.newBuilder();

        EventApp app = EventApp.getApp();
        // userguid is added only while a user is logged in.
        if (app != null && app.isLoggedIn())
            urlBuilder.addQueryParameter("userguid", app.getUserGuid()); //user

        urlBuilder.addQueryParameter("uniqueDeviceId", app.getDeviceGuid()); //device

        int eventId = app.getEventId();
        // An event id of 0 is left off the URL, and any other value goes in as a decimal string.
        if (eventId != 0)
            urlBuilder.addQueryParameter("eventId", "" + eventId);

        urlBuilder.addQueryParameter("key", "YOUR_API_KEY"); //Application

        urlBuilder.addQueryParameter("lcid", app.getLCID());

        HttpUrl url = urlBuilder.build();
        Log.d(MmtRequestInterceptor.class.getSimpleName(), "intercept " + url);

        // Build new request
        Request.Builder requestBuilder = httpRequest.newBuilder();
        // The headers are added on top of any the request already carries.
        requestBuilder.addHeader("Accept", "application/json");
        requestBuilder.addHeader("Content-type", "application/json");
        requestBuilder.url(url);

        httpRequest = requestBuilder.build();
        return httpRequest;
    }
}
