/*
 * Rewrites every outgoing request: it appends the device id, a key and a locale id as query
 * parameters, plus the user id when logged in and an event id when one is configured, and adds
 * JSON Accept and Content-type headers. RetrofitApiClient installs it on both of its HTTP clients.
 */
package nl.jalnedex.core.api;

import java.io.IOException;
import java.lang.ref.WeakReference;

import nl.jalnedex.core.BaseApplication;
import nl.jalnedex.core.R;
import nl.sybelix.common.api.CacheInterceptor;

import okhttp3.HttpUrl;
import okhttp3.Request;

import timber.log.Timber;

public class GeneralRequestInterceptor extends CacheInterceptor {

    /**
     * Held weakly so the interceptor does not keep the application reachable; get() returns null
     * once the application has been collected.
     */
    private WeakReference<BaseApplication> weakReference = null;

    public GeneralRequestInterceptor(BaseApplication application) {
        super(application);

        weakReference = new WeakReference<>(application);
    }

    /**
     * @param originalRequest The original request
     * @return The processed request
     * @throws IOException When okhttp runs into issues
     */
    @Override
    public Request processRequest(Request originalRequest) throws IOException {

        HttpUrl originalUrl = originalRequest.url();
        // The builder starts from the original URL, so new parameters follow any query the
        // endpoint already has: ?v=2 becomes ?v=2&userguid=…&uniqueDeviceId=….
        HttpUrl.Builder urlBuilder = originalUrl.newBuilder();
        BaseApplication application = weakReference.get();

        if (application != null && application.isLoggedIn()) {
            urlBuilder.addQueryParameter("userguid", application.getUserGuid());
        }

        urlBuilder.addQueryParameter("uniqueDeviceId", application.getDeviceGuid());

        // A configured id of 0 means no event and adds nothing; with 12 the query gains
        // eventId=12.
        if(application.getResources().getInteger(R.integer.config_event_id) != 0) {
            urlBuilder.addQueryParameter("eventId", "" + application.getResources().getInteger(R.integer.config_event_id));
        }

        // Standard MMT Key
        urlBuilder.addQueryParameter("key", "YOUR_API_KEY");

        urlBuilder.addQueryParameter("lcid", application.getLCID());

        // Only the path is logged, the query holds credentials and identifiers
        Timber.d(originalUrl.encodedPath());

        final HttpUrl newUrl = urlBuilder.build();

        // addHeader appends rather than replaces, so a request that already has Accept or
        // Content-type ends up carrying both values.
        Request.Builder requestBuilder = originalRequest.newBuilder()
                .addHeader("Accept", "application/json")
                .addHeader("Content-type", "application/json")
                .url(newUrl);

        return requestBuilder.build();
    }
}
