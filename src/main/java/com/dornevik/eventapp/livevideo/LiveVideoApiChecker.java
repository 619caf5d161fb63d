/*
 * Polls the live service once a minute for the current event's status, then passes each response
 * to a single registered listener. It is one lazily created instance shared by the whole app.
 * start subscribes to the timer and stop unsubscribes from it, and the listener can be set or
 * changed at any time because it is read on each emission.
 */
package com.dornevik.eventapp.livevideo;

import android.os.Build;

import com.dornevik.eventapp.EventApp;
import com.dornevik.eventapp.api.EventRetrofitApiClient;
import com.dornevik.eventapp.config.ConfigManager;
import com.dornevik.eventapp.livetracking.models.GetPositionResponse;

import java.util.concurrent.TimeUnit;

import rx.Observable;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

import timber.log.Timber;

public class LiveVideoApiChecker {

    /**
     * The holder class is loaded on first getInstance call, so the instance is created lazily and
     * safely across threads by JVM class initialization.
     */
    private static class LazyHolder {
        private static final LiveVideoApiChecker INSTANCE = new LiveVideoApiChecker();
    }

    public static LiveVideoApiChecker getInstance() {
        return LazyHolder.INSTANCE;
    }

    private Subscription subscription;
    private LiveVideoApiCheckerInterface listener;

    private LiveVideoApiChecker() {

    }

    public interface LiveVideoApiCheckerInterface {
        void haveVideo(GetPositionResponse response);
    }

    public void start() {
        Timber.d("start");

        // The first tick arrives 60 seconds after start, not immediately. A tick is skipped unless
        // the SDK is at least 15 and the event configuration enables live video.
        subscription = Observable.interval(60, TimeUnit.SECONDS)
                .filter(t -> Build.VERSION.SDK_INT >= 15 && ConfigManager.getInstance().getEventConfigurationModel().Configuration.FeatureLiveVideoEnabled)
                .flatMap(aLong -> EventRetrofitApiClient.getLiveService().getEventStatus(EventApp.getApp().getEventId())
                        .subscribeOn(Schedulers.newThread())
                        .observeOn(AndroidSchedulers.mainThread())
                        .onErrorResumeNext(t -> {
                            Timber.e(t, "Could not get event status for live video.");
                            return Observable.empty();
                        }))
                .subscribe(eventStatusResponse -> {
                    Timber.d("onNext");
                    if (listener != null) {
                        listener.haveVideo(eventStatusResponse);
                    }
                }, throwable -> Timber.e(throwable));
    }

    public void setListener(LiveVideoApiCheckerInterface listener) {
        this.listener = listener;
    }

    /**
     * Safe to call before start. It unsubscribes but keeps the reference, so start must be called
     * again to resume polling.
     */
    public void stop() {
        Timber.d("stop");
        if (subscription != null) {
            subscription.unsubscribe();
        }
    }
}
