/*
 * Adds common query parameters to every outgoing OkHttp request before it is sent. Identity and
 * locale values come from a config provider, held only by weak reference. The user and device
 * guids are added only while the provider reports a logged-in user. A "key" parameter is added to
 * every request. If the provider has been garbage-collected, "key" is the only parameter added.
 */
package com.sybelix.trainingplans.api;

import com.sybelix.trainingplans.interfaces.TrainingPlanConfigProvider;

import java.io.IOException;
import java.lang.ref.WeakReference;

import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

public class TrainingPlanRequestInterceptor implements Interceptor {

    private WeakReference<TrainingPlanConfigProvider> weakReference = null;


    public TrainingPlanRequestInterceptor(TrainingPlanConfigProvider weakReference) {
        // A weak reference, so the interceptor doesn't keep the provider alive.
        this.weakReference = new WeakReference<>(weakReference);
    }

    @Override
    public Response intercept(Interceptor.Chain chain) throws IOException {

        Request originalRequest = chain.request();

        TrainingPlanConfigProvider trainingplanConfigProvider = weakReference.get();
        HttpUrl originalUrl = originalRequest.url();
        HttpUrl.Builder urlBuilder = originalUrl.newBuilder();

        if (trainingplanConfigProvider != null && trainingplanConfigProvider.isLoggedIn()) {
            // addQueryParameter appends and encodes the value, so parameters already on the URL
            // are kept.
            urlBuilder.addQueryParameter("userguid", trainingplanConfigProvider.getUserGuid());
            urlBuilder.addQueryParameter("uniqueDeviceId", trainingplanConfigProvider.getDeviceGuid());
        }
        urlBuilder.addQueryParameter("key", "YOUR_API_KEY");

        if (trainingplanConfigProvider != null) {
            // An event id of 0 sends no eventId; an id of 12 sends eventId=12.
            if (trainingplanConfigProvider.getEventId() != 0) {
                urlBuilder.addQueryParameter("eventId", "" + trainingplanConfigProvider.getEventId());
            }
            String LCID = trainingplanConfigProvider.getLCID();
            // The lcid parameter is sent whenever the provider is still reachable, logged in or
            // not.
            urlBuilder.addQueryParameter("lcid", LCID);
        }

        HttpUrl newUrl = urlBuilder.build();

        Request.Builder requestBuilder = originalRequest.newBuilder().url(newUrl);
        Request request = requestBuilder.build();
        return chain.proceed(request);
    }
}
