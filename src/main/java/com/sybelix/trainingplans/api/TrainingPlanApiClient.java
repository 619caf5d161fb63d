/*
 * Builds one Retrofit client for the training-plan API and keeps it in a static singleton. init
 * must run before getInstance or getService, and each init call builds a new client that replaces
 * the last one. Requests are serialized with Gson, with Dates handled by ISODateSerializer. Each
 * request goes through TrainingPlanRequestInterceptor, which adds query parameters. The base URL
 * joins the scheme from a string resource with the endpoint from the config provider.
 */
package com.sybelix.trainingplans.api;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.sybelix.trainingplans.R;
import com.sybelix.trainingplans.interfaces.TrainingPlanConfigProvider;

import java.util.Date;

import nl.sybelix.common.api.ISODateSerializer;

import okhttp3.OkHttpClient;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class TrainingPlanApiClient {

    private static TrainingPlanApiClient instance;
    private TrainingService mTrainingService;

    private TrainingPlanApiClient(final Context context, TrainingPlanConfigProvider app) {
        final Gson gson = new GsonBuilder()
                .registerTypeAdapter(Date.class, new ISODateSerializer())
                .create();

        OkHttpClient client = new OkHttpClient.Builder().addInterceptor(
                new TrainingPlanRequestInterceptor((TrainingPlanConfigProvider) context.getApplicationContext())
        ).build();

        Retrofit restAdapterModern = new Retrofit.Builder()
                .baseUrl(context.getString(R.string.api_host_scheme) + "://" + app.getApiEndpoint())
                .client(client)
                .addConverterFactory(GsonConverterFactory.create(gson))
                .build();

        mTrainingService = restAdapterModern.create(TrainingService.class);
    }

    public static synchronized void init(final Context context, TrainingPlanConfigProvider app) {
        instance = new TrainingPlanApiClient(context, app);
    }

    public static TrainingPlanApiClient getInstance() {
        return instance;
    }


    public static TrainingService getService() {
        // Throws NullPointerException if init has not been called yet.
        return instance.mTrainingService;
    }
}
