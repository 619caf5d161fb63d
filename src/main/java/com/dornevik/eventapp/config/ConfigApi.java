/*
 * Fetches the event configuration from the server with Retrofit and RxJava, and hands each model
 * to a ConfigApiListener. forceNewCacheDownload uses its own service, built on first use. It runs
 * on new threads and saves the JSON to the cache file ConfigHelper names before calling the
 * listener. getConfigFromServerToStoreInCache uses the shared EventRetrofitApiClient service and
 * only passes the model to the listener on the main thread. On either path, errors are only
 * logged.
 */
package com.dornevik.eventapp.config;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.dornevik.eventapp.EventApp;
import com.dornevik.eventapp.api.EventRetrofitApiClient;
import com.dornevik.eventapp.api.MmtRequestInterceptor;
import com.dornevik.eventapp.api.models.EventConfigurationModel;

import java.io.File;
import java.util.Date;
import java.util.concurrent.TimeUnit;

import nl.jalnedex.projectx.events.R;
import nl.sybelix.common.api.CacheManager;
import nl.sybelix.common.api.ISODateSerializer;

import okhttp3.OkHttpClient;
import okhttp3.logging.HttpLoggingInterceptor;

import retrofit2.Retrofit;
import retrofit2.adapter.rxjava.RxJavaCallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.http.GET;
import retrofit2.http.Path;

import rx.Observable;
import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

import timber.log.Timber;

public class ConfigApi {

    private final ConfigApiListener listener;
    /**
     * Built on the first forceNewCacheDownload call and reused after that.
     * getConfigFromServerToStoreInCache never uses it.
     */
    private EventInfoService service;

    public ConfigApi(ConfigApiListener listener) {
        this.listener = listener;
    }

    private void createOkHttpClient() {
        Gson mmtGson = new GsonBuilder()
                .registerTypeAdapter(Date.class, new ISODateSerializer())
                .create();

        HttpLoggingInterceptor loggingInterceptor = new HttpLoggingInterceptor();
        loggingInterceptor.setLevel(HttpLoggingInterceptor.Level.BODY);

        // MmtRequestInterceptor is added before the body-logging interceptor, so the logged
        // requests include its changes. The connect and read timeouts are 60 seconds each.
        OkHttpClient httpClient = new OkHttpClient.Builder()
                .addInterceptor(new MmtRequestInterceptor(EventApp.getApp()))
                .connectTimeout(60, TimeUnit.SECONDS)
                .readTimeout(60, TimeUnit.SECONDS)
                .addInterceptor(loggingInterceptor)
                .build();

        // The base URL is the api_host_scheme resource, then "://", then the api_host resource.
        Retrofit restAdapter = new Retrofit.Builder()
                .addCallAdapterFactory(RxJavaCallAdapterFactory.create())
                .baseUrl(EventApp.getApp().getString(R.string.api_host_scheme) + "://" + EventApp.getApp().getString(com.sybelix.trainingplans.R.string.api_host))
                .client(httpClient)
                .addConverterFactory(GsonConverterFactory.create(mmtGson))
                .build();

        service = restAdapter.create(EventInfoService.class);
    }

    public void forceNewCacheDownload(Context context) {
        if (service == null) {
            Timber.d("Creating httpClient for ConfigApi");
            createOkHttpClient();
        }

        // The request runs and delivers on new threads, so the cache write and the listener call
        // happen off the main thread. On error, no file is written and the listener is not called.
        service.getEventConfig(EventApp.getApp().getContext().getResources().getInteger(com.sybelix.trainingplans.R.integer.config_event_id))
                .subscribeOn(Schedulers.newThread())
                .observeOn(Schedulers.newThread())
                .subscribe(
                        eventConfigurationModel -> {
                            Timber.d("Forcing new config to cache write.");

                            // Dates are serialised with the same ISODateSerializer as the network
                            // converter. The file name is the one
                            // ConfigManager.tryLoadModelFromCache reads back.
                            Gson mmtGson = new GsonBuilder()
                                    .registerTypeAdapter(Date.class, new ISODateSerializer())
                                    .create();
                            CacheManager.writeFile(new File(context.getCacheDir(), ConfigHelper.getCacheFileName()), mmtGson.toJson(eventConfigurationModel));
                            listener.tryPostConfigModelToBus(eventConfigurationModel);
                        },
                        throwable -> Timber.e(throwable) // handle network errors, etc.
                );
    }

    public void getConfigFromServerToStoreInCache() {
        Timber.d("Getting new config from server to store in cache.");

        // Writes no cache file itself. A non-null model goes to the listener on the main thread,
        // and a null model is skipped.
        Observable<EventConfigurationModel> observable = EventRetrofitApiClient.getEventInfoService()
                .getEventConfig(
                        EventApp.getApp().getContext().getResources().getInteger(com.sybelix.trainingplans.R.integer.config_event_id)
                );

        observable.subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<EventConfigurationModel>() {
            @Override
            public void onCompleted() {

            }

            @Override
            public void onError(Throwable e) {
                Timber.e(e);
            }

            @Override
            public void onNext(EventConfigurationModel eventConfigurationModel) {
                if (eventConfigurationModel != null) {
                    Timber.i("Got new model back from server, handling..");
                    listener.tryPostConfigModelToBus(eventConfigurationModel);
                }
            }
        });
    }

    public interface EventInfoService {
        /**
         * A relative path, resolved against the base URL of the Retrofit instance that creates the
         * service.
         */
        @GET("event/configuration/{eventId}")
        Observable<EventConfigurationModel> getEventConfig(@Path("eventId") int eventId);
    }

    public interface ConfigApiListener {
        /**
         * Gets each fetched model. ConfigManager implements it and decides whether to keep or post
         * the model.
         */
        void tryPostConfigModelToBus(EventConfigurationModel model);
    }
}
