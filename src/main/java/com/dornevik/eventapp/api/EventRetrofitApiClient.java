/*
 * Holds the process-wide Retrofit service instances, built once by init from the EventApp's
 * resources and cache directory. The constructor makes one OkHttp client, with the request
 * interceptor, basic logging and a disk cache, and one Gson that handles Date through
 * ISODateSerializer. It shares both between two Retrofit builders: one on the main API host for
 * the info, media and track-me services, and one on the live host for the live service. The static
 * getters read the current instance, so init must run before any of them.
 */
package com.dornevik.eventapp.api;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.dornevik.eventapp.EventApp;

import java.io.File;
import java.util.Date;

import nl.jalnedex.core.util.DebugSettings;
import nl.jalnedex.projectx.events.R;
import nl.sybelix.common.api.ISODateSerializer;

import okhttp3.Cache;
import okhttp3.OkHttpClient;
import okhttp3.logging.HttpLoggingInterceptor;

import retrofit2.Retrofit;
import retrofit2.adapter.rxjava.RxJavaCallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;

public class EventRetrofitApiClient {
    /**
     * Each init call replaces this, and until the first one it is null. Services fetched earlier
     * keep the client they were built with.
     */
    private static EventRetrofitApiClient instance;

    private EventInfoService mEventInfoService;
    private EventLiveService mEventLiveService;
    private EventMediaService mEventMediaService;
    private TrackMeService mTrackMeService;

    private EventRetrofitApiClient(EventApp app) {
        Gson mmtGson = new GsonBuilder()
                .registerTypeAdapter(Date.class, new ISODateSerializer())
                .create();

        File httpCacheDirectory = new File(app.getCacheDir(), "httpcache");
        // 10 * 1024 * 1024 = 10,485,760 bytes is the size OkHttp keeps the httpcache directory
        // under.
        Cache cache = new Cache(httpCacheDirectory, 10 * 1024 * 1024); // 10 MB

        // Interceptors run in the order they are added, so the logger sees the URL after
        // MmtRequestInterceptor has added its query parameters.
        OkHttpClient client = new OkHttpClient.Builder()
                .addInterceptor(new MmtRequestInterceptor(app))
                .addInterceptor(new HttpLoggingInterceptor().setLevel(HttpLoggingInterceptor.Level.BASIC))
                .cache(cache)
                .build();

        Retrofit restAdapter = new Retrofit.Builder()
                .addCallAdapterFactory(RxJavaCallAdapterFactory.create())
                .baseUrl(app.getString(R.string.api_host_scheme) + "://" + app.getString(com.sybelix.trainingplans.R.string.api_host))
                .client(client)
                .addConverterFactory(GsonConverterFactory.create(mmtGson))
                .build();

        mEventInfoService = restAdapter.create(EventInfoService.class);
        mEventMediaService = restAdapter.create(EventMediaService.class);
        mTrackMeService = restAdapter.create(TrackMeService.class);

        String baseUrl;
        // The live host comes from a separate string resource but uses the same scheme.
        // DebugSettings can replace it with a fixed test URL below.
        baseUrl = String.format("%s://%s", app.getString(R.string.api_host_scheme), app.getString(com.sybelix.trainingplans.R.string.api_host_live_sporthive));


        Retrofit restLiveAdapter = new Retrofit.Builder()
                .addCallAdapterFactory(RxJavaCallAdapterFactory.create())
                .baseUrl(DebugSettings.useTestApi(app) ? "http://liveapi-test.example/" : baseUrl)
                .client(client)
                .addConverterFactory(GsonConverterFactory.create(mmtGson))
                .build();

        // Only the live service uses this second adapter. It still shares the client and its cache
        // with the first one.
        mEventLiveService = restLiveAdapter.create(EventLiveService.class);
    }

    public synchronized static void init(EventApp app) {
        instance = new EventRetrofitApiClient(app);
    }

    public static EventRetrofitApiClient getInstance() {
        return instance;
    }

    public static EventLiveService getLiveService() {
        return getInstance().mEventLiveService;
    }

    public static EventInfoService getEventInfoService() {
        return getInstance().mEventInfoService;
    }

    public static EventMediaService getEventMediaService() {
        return getInstance().mEventMediaService;
    }

    public static TrackMeService getTrackMeService() {
        return getInstance().mTrackMeService;
    }
}
