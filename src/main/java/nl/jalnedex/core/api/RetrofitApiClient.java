/*
 * Builds the HTTP stack that every API call goes through and exposes the resulting service proxies
 * through static getters. The constructor makes two Retrofit adapters that share one Gson, which
 * writes Dates with ISODateSerializer. The main adapter, on the configured API host, backs the
 * account, general, activity, HardloopSpel and in-app services. The second adapter, on the live
 * host or on the test host when DebugSettings asks for it, backs only EventAppService. Both
 * clients rewrite each request through GeneralRequestInterceptor, and init must run before any
 * getter because every getter dereferences the static instance.
 */
package nl.jalnedex.core.api;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.lang.annotation.Annotation;
import java.lang.reflect.Type;
import java.util.Date;

import nl.jalnedex.core.BaseApplication;
import nl.jalnedex.core.R;
import nl.jalnedex.core.api.service.AccountService;
import nl.jalnedex.core.api.service.ActivityService;
import nl.jalnedex.core.api.service.EventAppService;
import nl.jalnedex.core.api.service.GeneralService;
import nl.jalnedex.core.api.service.HardloopSpelService;
import nl.jalnedex.core.api.service.InAppService;
import nl.jalnedex.core.util.DebugSettings;
import nl.sybelix.common.api.ISODateSerializer;

import okhttp3.OkHttpClient;
import okhttp3.logging.HttpLoggingInterceptor;

import retrofit2.Converter;
import retrofit2.Retrofit;
import retrofit2.adapter.rxjava.RxJavaCallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Singleton wrapper to access the retrofit clients
 */
public class RetrofitApiClient {

    /**
     * Null until the first init and replaced by each later one, so a getter called before init
     * throws NullPointerException.
     */
    private static RetrofitApiClient instance;
    private GeneralService mGeneralService;
    private AccountService mAccountService;
    private ActivityService mActivityService;

    private HardloopSpelService mHardloopSpelService;

    private InAppService mInAppService;

    private EventAppService mEventAppService;

    private RetrofitApiClient(BaseApplication application) {

        final Gson gson = new GsonBuilder()
                .registerTypeAdapter(Date.class, new ISODateSerializer())
                .create();

        // Request URLs carry passwords and identifiers, so nothing is logged
        HttpLoggingInterceptor logging = new HttpLoggingInterceptor();
        // The logging interceptor is added after GeneralRequestInterceptor, so at any higher level
        // it would print the rewritten URL with every appended query parameter.
        logging.setLevel(HttpLoggingInterceptor.Level.NONE);

        OkHttpClient onlineRequestClient = new OkHttpClient.Builder()
                .addInterceptor(new GeneralRequestInterceptor(application))
                .addInterceptor(logging).build();

        Retrofit restAdapter = new Retrofit.Builder()
                .addCallAdapterFactory(RxJavaCallAdapterFactory.create())
                .baseUrl(application.getString(R.string.api_host_scheme) + "://" + application.getString(R.string.api_host))
                .client(onlineRequestClient)
                .addConverterFactory(GsonConverterFactory.create(gson))
                // Dates in a query are written as in the JSON bodies, not by Date.toString
                .addConverterFactory(new Converter.Factory() {
                    // When Retrofit builds a @Query value it asks each factory in order for a
                    // string converter. Returning null for anything but Date leaves every other
                    // type to its toString.
                    @Override
                    public Converter<?, String> stringConverter(Type type, Annotation[] annotations, Retrofit retrofit) {
                        return type != Date.class ? null : new Converter<Date, String>() {
                            @Override
                            public String convert(Date value) {
                                // toJsonTree runs the registered Date serializer and getAsString
                                // takes the text out of the resulting primitive; ZoekMijnTijden's
                                // datumMin and datumMax go through this path.
                                return gson.toJsonTree(value).getAsString();
                            }
                        };
                    }
                })
                .build();

        mAccountService = restAdapter.create(AccountService.class);
        mGeneralService = restAdapter.create(GeneralService.class);
        mActivityService = restAdapter.create(ActivityService.class);

        mHardloopSpelService = restAdapter.create(HardloopSpelService.class);
        mInAppService = restAdapter.create(InAppService.class);

        // Defaults to the configured scheme with the live host; the test branch below replaces the
        // whole URL and always uses plain http.
        String serviceUrl = String.format("%s://%s", application.getString(R.string.api_host_scheme), application.getString(R.string.api_host_live_sporthive));

        if(DebugSettings.useTestApi(application)) {
            // Override service URL
            serviceUrl = "http://" + application.getString(R.string.api_host_test);
        }

        // Live tracking requests
        final OkHttpClient onlineLiveTrackingRequestClient = new OkHttpClient.Builder()
                .addInterceptor(new GeneralRequestInterceptor(application))
                .build();

        // Unlike the main adapter, this one has no logging interceptor and no Date string
        // converter, and only EventAppService is created from it.
        Retrofit mmtEventAppApiAdapter = new Retrofit.Builder()
                .addCallAdapterFactory(RxJavaCallAdapterFactory.create())
                .baseUrl(serviceUrl)
                .client(onlineLiveTrackingRequestClient)
                .addConverterFactory(GsonConverterFactory.create(gson))
                .build();

        mEventAppService = mmtEventAppApiAdapter.create(EventAppService.class);
    }

    /**
     * Each call builds a fresh set of clients and services; references a caller got from earlier
     * getters keep pointing at the old ones.
     */
    public static synchronized void init(BaseApplication application) {
        instance = new RetrofitApiClient(application);
    }

    public static RetrofitApiClient getInstance() {
        return instance;
    }

    public static AccountService getAccountService() {
        return instance.mAccountService;
    }

    public static HardloopSpelService getHardloopSpelService() { return instance.mHardloopSpelService; }

    public static GeneralService getGeneralService() {
        return instance.mGeneralService;
    }

    public static ActivityService getActivityService() { return instance.mActivityService; }

    public static InAppService getInAppService() { return instance.mInAppService; }

    public static EventAppService getEventAppService() { return instance.mEventAppService; }
}
