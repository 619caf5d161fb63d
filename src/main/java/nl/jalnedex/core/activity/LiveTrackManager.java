/*
 * Sends the runner's position to a live-tracking service at a fixed running-time interval and
 * reacts to the service's answers. handleLocationUpdate works out a speed. For variant 102 it then
 * posts a full position record to the event service; otherwise it sends a live update tagged with
 * the stored track id. startLiveTrack, pauseLiveTrack and stopLiveTrack report the run state when
 * the live-tracking setting is on and the variant is not 102. Each answer goes through
 * handleLiveResult, which keeps the track id and plays a cheer sound or message through the audio
 * coach; failed calls are ignored.
 */
package nl.jalnedex.core.activity;

import android.location.Location;

import nl.jalnedex.core.BaseApplication;
import nl.jalnedex.core.R;
import nl.jalnedex.core.api.models.PostPositionRequest;
import nl.jalnedex.core.api.service.ActivityServiceApi;
import nl.jalnedex.core.api.service.EventAppServiceApi;
import nl.jalnedex.core.interfaces.EventAppListener;
import nl.sybelix.common.api.ApiCallback;
import nl.sybelix.common.api.EmptyCallback;
import nl.sybelix.common.api.models.LiveModel;
import nl.sybelix.common.util.MathUtils;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

public class LiveTrackManager {
    private static final String TAG = "LiveTrackManager";

    /**
     * Minimum seconds of running time between two live updates.
     */
    private static int liveIntervalInSecondes = 15;
    private BaseApplication mApp;
    /**
     * Static, so the id is shared by all instances; 0 means none has been assigned yet, and it is
     * then sent as null.
     */
    static int mLiveTrackId = 0;


    public LiveTrackManager(BaseApplication app) {
        mApp = app;
    }

    public void handleLocationUpdate(Location location, DataPoint dataPoint) {
        RunData runData = mApp.getRunData();

        // Afstand / tijdsverschil * constante
        double speed = runData.getSpeed();
        // Once an earlier update exists, speed is computed over the distance and time between that
        // point and this one instead of using the run's current speed.
        if (runData.previousLiveUpdatePoint != null) {
            speed = RunData.calculateSpeed(runData.previousLiveUpdatePoint.afstandInMeters - dataPoint.afstandInMeters, runData.previousLiveUpdatePoint.tijdInSecondes - dataPoint.tijdInSecondes);
        }

        /*
         * Live tracking. Update de live tracking database
         * Doe dit alleen elke X seconden
         */
        if ((mApp.getSettings().enableLiveTracking() || mApp.getApplicationVariant() == 102)
                &&
                runData.getRunningTime() >= runData.previousLiveUpdateInSecondes + liveIntervalInSecondes) {

            // 102: event app variant
            if (mApp.getApplicationVariant() == 102) {
                // With the 15 s interval, after an update at 30 s the next one is sent once
                // running time reaches 45 s.
                handleLocationUpdateEventApp(runData, location, speed);
            } else {
                handleLocationUpdateJalneDex(runData, location, speed);
            }

            // The timer and reference point move on as soon as the request is made, whatever its
            // outcome, so a failed update is not resent before the next interval.
            runData.previousLiveUpdateInSecondes = runData.getRunningTime();
            runData.previousLiveUpdatePoint = dataPoint;
        }
    }

    private void handleLocationUpdateJalneDex(RunData runData, Location location, double speed) {
        // The answer arrives in the callback and is passed to handleLiveResult; failures are
        // dropped.
        ActivityServiceApi.LiveUpdate(
                runData.getRunningTime(), runData.getDistance(), speed,
                location.getLatitude(), location.getLongitude(), location.getAltitude(),
                Math.round(location.getAccuracy()), mLiveTrackId == 0 ? null : mLiveTrackId, new ApiCallback<LiveModel>() {
                    @Override
                    public void onSuccess(LiveModel data) {
                        handleLiveResult(data);
                    }

                    @Override
                    public void onFailure(Throwable caught) {
                    }
                });
    }

    private void handleLocationUpdateEventApp(RunData runData, Location location, double speed) {
        PostPositionRequest model = new PostPositionRequest();
        model.Acc = Math.round(location.getAccuracy());
        model.Alt = MathUtils.round(location.getAltitude());
        model.Cad = runData.previousCadence;
        // The timestamp comes from the location fix and is read as UTC.
        model.Date = new DateTime(location.getTime(), DateTimeZone.UTC).toDate();
        model.Device = mApp.getDeviceGuid();
        model.Dist = runData.getDistance();
        model.Hr = runData.getHeartBpm();
        model.Lat = location.getLatitude();
        model.Lon = location.getLongitude();
        model.Spd = speed;
        model.Time = runData.getRunningTime();
        model.User = mApp.getUserGuid();

        // The registration id is sent only when the application implements EventAppListener;
        // otherwise it is null.
        String regId = null;
        if (mApp instanceof EventAppListener) {
            EventAppListener l = (EventAppListener) mApp;
            regId = l.getRegistrationId();
        }
        model.RegId = regId;

        // The event id comes from a configuration resource, and the response is ignored.
        int eventId = mApp.getResources().getInteger(R.integer.config_event_id);
        EventAppServiceApi.postLiveTrackingPositionUpdate(eventId, model, new EmptyCallback<>());
    }

    public void startLiveTrack() {
        if (mApp.getApplicationVariant() != 102) {
            RunData runData = mApp.getRunData();

            /*
             * Informeer de webservice dat we de zojuist starten..
             */
            if (mApp.getSettings().enableLiveTracking()) {
                // Parcours id 0 is sent when there is no registration or the registration has no
                // parcours.
                int parcoursId = 0;
                if (runData.hasInschrijving() && runData.getInschrijving().ParcoursId != null)
                    parcoursId = runData.getInschrijving().ParcoursId;

                ActivityServiceApi.LiveStart(parcoursId, new ApiCallback<LiveModel>() {
                    @Override
                    public void onSuccess(LiveModel data) {
                        handleLiveResult(data);
                    }

                    @Override
                    public void onFailure(Throwable caught) {

                    }
                });
            }
        }
    }

    public void pauseLiveTrack() {
        if (mApp.getApplicationVariant() != 102 && mApp.getSettings().enableLiveTracking()) {
            ActivityServiceApi.LivePause(new ApiCallback<LiveModel>() {
                @Override
                public void onSuccess(LiveModel data) {
                    handleLiveResult(data);
                }

                @Override
                public void onFailure(Throwable caught) {

                }
            });
        }
    }

    public void stopLiveTrack() {
        if (mApp.getApplicationVariant() != 102 && mApp.getSettings().enableLiveTracking()) {
            ActivityServiceApi.LiveStop(new ApiCallback<LiveModel>() {
                @Override
                public void onSuccess(LiveModel data) {
                    handleLiveResult(data);
                }

                @Override
                public void onFailure(Throwable caught) {

                }
            });
        }
    }

    /**
     * Null results are ignored, and a track id of 0 keeps the stored one.
     */
    private void handleLiveResult(LiveModel result) {
        if (result == null) {
            return;
        }

        /*
         * Save tracking id zodat hij gebruikt gaat worden
         */
        if (result.LiveTrackId != 0) {
            mLiveTrackId = result.LiveTrackId;
        }

        /*
         * Speel een geluidje af? Stuur een notificatie naar de activity
         */
        if (result.PlayCheerSoundId > 0) {
            // A specific sound id takes precedence over the HasCheer branch.
            mApp.getAudioCoach().liveAanmoedigingOntvangen(result.PlayCheerSoundId);

            //"Nieuwe aanmoediging"
            ActivityNotificationHub.getInstance().notifyLiveStatusUpdate();

        } else if (result.HasCheer) {

            // "Nieuw facebook like"
            if (result.IsFacebookLike()) {
                // Likes, cheers with a text status and plain cheers each get their own
                // announcement; both cheer paths end in a status notification.
                mApp.getAudioCoach().liveAanmoedigingLikeOntvangen();
            } else {
                if (result.status != null && result.status.length() > 0) {
                    mApp.getAudioCoach().liveAanmoedigingBerichtOntvangen(); //"Nieuwe aanmoediging"
                } else {
                    mApp.getAudioCoach().liveAanmoedigingOntvangen(); //"Nieuwe aanmoediging"
                }
            }

            ActivityNotificationHub.getInstance().notifyLiveStatusUpdate();
        }
    }
}
