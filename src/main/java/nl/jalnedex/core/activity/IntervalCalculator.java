/*
 * Turns a stream of DataPoints into three bucket lists held in DataPointSafe: fixed-size intervals
 * by time or distance, registered exercises with start and end times, and split times triggered on
 * request. Each list has its own State that records the time, distance, speed and checkpoint of
 * its last boundary, and each speed is derived from the difference to that baseline.
 * updateIntervals passes every point to the exercise and interval tables. A point that crosses a
 * boundary closes the last bucket, updates the min/max speed, triggers the audio coach and appends
 * a new bucket. Without a Handler, list changes go straight to DataPointSafe; with one, they are
 * posted as messages, and waitUntilNewRowIsAppended keeps live updates off the list until a posted
 * row has been appended.
 */
package nl.jalnedex.core.activity;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.util.ArrayList;

import nl.jalnedex.core.BaseApplication;

/**
 * Splits the activity into interval, exercise and split-time buckets.
 */
public class IntervalCalculator {

    /**
     * Message codes that the add, clear and refresh helpers send to the Handler; the add messages
     * carry the bucket in Message.obj.
     */
    public static final int MSG_CLEAR_LIST = 1;
    public static final int MSG_CLEAR_OEFEINGEN_LIST = 2;
    public static final int MSG_ADD_INTERVAL = 3;
    public static final int MSG_ADD_OEFENING = 4;
    public static final int MSG_REFRESH_LIST = 5;
    public static final int MSG_REFRESH_STATE = 6;
    public static final int MSG_SCROLL_BOTTOM = 7;
    public static final int MSG_ADD_TUSSENTIJD = 8;

    /**
     * Selects whether intervalValue is compared with elapsed seconds (TYPE_TIME) or with metres
     * covered (TYPE_DISTANCE).
     */
    public static final int TYPE_TIME = 0;
    public static final int TYPE_DISTANCE = 1;
    private final BaseApplication app;
    private final State state;
    private final State oefeningenState;
    private final State tussenmetingState;
    private int intervalType = TYPE_DISTANCE;
    // in meters
    private float intervalValue = 1000;
    /**
     * Exercise bucket last matched by updateOefeningen; it stays selected after its end time until
     * another exercise contains the current time.
     */
    private IntervalBucket selectedItem;
    private Handler handler;
    /**
     * True from posting a new interval or split row until that row reaches DataPointSafe. While it
     * is set, updatePrevious leaves the list alone, because getLast would still return the
     * previous, already closed bucket and would overwrite it with the new interval's numbers.
     */
    private boolean waitUntilNewRowIsAppended = false;

    /**
     * These start at opposite extremes so that the first compared speed replaces both; the indices
     * stay -1 until then.
     */
    public double minSpeedValue = Double.MAX_VALUE;
    public double maxSpeedValue = -Double.MAX_VALUE;

    public int minSpeedIndex = -1;
    public int maxSpeedIndex = -1;

    /**
     * While true, updateIntervals ignores incoming points.
     */
    public boolean isRebuilding = false;

    public IntervalCalculator(BaseApplication app) {
        this.app = app;
        this.state = new State();
        this.oefeningenState = new State();
        this.tussenmetingState = new State();
    }

    public int getIntervalType() {
        return this.intervalType;
    }

    /**
     * Only the field changes; prevCheckpoint and the lists keep values built under the previous
     * type.
     */
    public void setIntervalType(int type) {
        this.intervalType = type;

        Log.i("TijdMetenIntervalFragmentBase", "Interval Type changed to " + type);
    }

    public float getIntervalValue() {
        return this.intervalValue;
    }

    public void setIntervalValue(float value) {
        this.intervalValue = value;

        Log.i("TijdMetenIntervalFragmentBase", "Interval Value changed to " + value);
    }

    public Handler getHandler() {
        return handler;
    }

    public void setHandler(Handler val) {
        handler = val;
    }

    /**
     * Baseline of the last boundary a list passed; speeds and bucket sizes are measured from it,
     * and clear() sets every field back to zero.
     */
    public class State {
        public long prevCheckpoint = 0;
        public long prevTime = 0;
        public int prevDistance = 0;
        public double prevSpeed = 0;

        public void clear() {
            prevCheckpoint = 0;
            prevTime = 0;
            prevDistance = 0;
            prevSpeed = 0;
        }
    }

    /**
     * Returns the live instance, so changes made by the caller alter later calculations.
     */
    public State getState() {
        return state;
    }

    public State getOefeningenState() {
        return oefeningenState;
    }

    public void clear() {
        clear(false);
    }

    /**
     * The interval list and all three baselines are always reset, but the exercise list only when
     * all is true; the min/max values and indices go back to their starting sentinels.
     */
    public void clear(boolean all) {
        clearIntervalList();

        if (all) {
            clearOefeningenList();
        }

        this.state.clear();
        this.oefeningenState.clear();
        this.tussenmetingState.clear();

        this.minSpeedIndex = -1;
        this.minSpeedValue = Double.MAX_VALUE;
        this.maxSpeedIndex = -1;
        this.maxSpeedValue = -Double.MAX_VALUE;
    }

    /**
     * The exercise table is updated only when the registration has exercises; the interval table
     * is updated for every point.
     */
    public void updateIntervals(final DataPoint point) {
        if (!isRebuilding) {
            // Interval or bucket update
            if (app.getRunData().hasInschrijving() && app.getRunData().getInschrijving().hasOefeningen()) {
                updateOefeningTable(point);
            }
            updateTable(point, false);
        }
    }

    /**
     * Fills the open last bucket with the latest sample and the totals since the last boundary,
     * clamping negative distance and speed to zero. Nothing happens when the list is empty or a
     * new row is still pending.
     */
    private void updatePrevious(long time, double speed, long dist, DataPoint newPoint, long intervalTime) {
        if (DataPointSafe.getIntervalSize() != 0 && !this.waitUntilNewRowIsAppended) {
            IntervalBucket current = DataPointSafe.getIntervals().getLast();
            current.addHartslagSample(newPoint.hartslag);
            current.addHoogteSample((int) newPoint.altitude);
            current.latitude = newPoint.latitude;
            current.longitude = newPoint.longitude;
            current.timeInBucket = (int) time;
            current.distanceInBucket = Math.max(0L, dist);
            current.speed = Math.max(0d, speed);
            current.intervalDisplayValue = intervalTime;

            if (handler != null) handler.sendEmptyMessage(MSG_REFRESH_LIST);
        }
    }

    /**
     * Speed is the distance gained since the last boundary divided by the seconds since it, times
     * 3.6 to turn m/s into km/h, so 50 m in 10 s gives 18 km/h. It is zero without a point, at
     * time zero or when no time has passed.
     */
    public void updateTable(final DataPoint newPoint, boolean silent) {
        boolean updatedPrevious = false;
        RunData data = app.getRunData();
        double speed = newPoint != null && newPoint.tijdInSecondes != 0 && newPoint.tijdInSecondes != state.prevTime
                ? ((double) (newPoint.afstandInMeters - state.prevDistance) / (newPoint.tijdInSecondes - state.prevTime)) * 3.6f
                : 0.0f; // zet speed om van ms naar km/h

        // Zonder DataPoint valt de tijd terug op de runningtime
        int tijd = newPoint == null
                ? (int) data.getRunningTime()
                : (int) newPoint.tijdInSecondes;

        // Without a point the distance is taken as 0, while the time falls back on the running
        // time.
        int afstand = newPoint == null ? 0 : newPoint.afstandInMeters;
        IntervalBucket row;
        // The very first call opens a row with display value 0, so there is always a bucket to
        // fill.
        if (DataPointSafe.getIntervalSize() == 0) {
            // recalc first row
            row = addRow(tijd, speed, afstand, 0);
        } else {
            row = DataPointSafe.getIntervals().getLast();
        }

        // Interval
        if (getIntervalType() == TYPE_TIME && tijd - getIntervalValue() > this.state.prevCheckpoint) {
            // afstand binnen het tijdsinterval omgezet naar km/h
            speed = 3.6 * (((double) afstand - this.state.prevDistance) / getIntervalValue());

            // A boundary is crossed once tijd exceeds the last checkpoint plus intervalValue, and
            // the checkpoint moves by exactly one interval per call. With intervalValue 60 and
            // checkpoint 0, tijd 61 gives 1 > 0, so the checkpoint becomes 60; 200 m covered since
            // the last boundary then gives 3.6 × 200 / 60 = 12 km/h.
            this.state.prevCheckpoint += getIntervalValue();
            // Closes the current bucket with the totals since the previous boundary before the
            // baseline moves on to this point.
            this.updatePrevious(tijd - this.state.prevTime, speed, afstand - this.state.prevDistance, newPoint, this.state.prevCheckpoint);
            this.state.prevSpeed = speed;
            this.state.prevTime = tijd;
            this.state.prevDistance = afstand;
            updatedPrevious = true;
            row.voltooid = true;

            ActivityNotificationHub.getInstance().notifyIntervalBucketCreated(row);

            // True only when this call closed the most recent interval; if one point skipped
            // several intervals, the catch-up calls stay silent. With intervalValue 60, tijd 61
            // gives 60 > 1 (true) and tijd 130 gives 60 > 70 (false).
            boolean newrecord = this.state.prevCheckpoint > tijd - getIntervalValue();

            if (!silent && newrecord) {
                // The checkpoint is passed as whole minutes through integer division, so 150 s
                // becomes 2.
                app.getAudioCoach().minuutDoorkomst(
                        (int) this.state.prevCheckpoint / 60,
                        (float) speed,
                        row);
            }

            // The list size minus one is the index of the bucket just closed, because the next row
            // is appended only afterwards.
            if (minSpeedValue > speed) {
                minSpeedValue = speed;
                minSpeedIndex = DataPointSafe.getIntervalSize() - 1;
            }

            if (maxSpeedValue < speed) {
                maxSpeedValue = speed;
                maxSpeedIndex = DataPointSafe.getIntervalSize() - 1;
            }

            // Opens the next bucket at this point, using the time as its display value.
            addRow(tijd, speed, afstand, tijd);
        }

        // Kilometer
        if (getIntervalType() == TYPE_DISTANCE && afstand - getIntervalValue() > this.state.prevCheckpoint) {
            // x seconden (as float) per 1000 meters
            speed = RunData.calculateSpeed(getIntervalValue(), (float) tijd - this.state.prevTime);

            // The same rule applies by distance: with intervalValue 1000 and checkpoint 0, afstand
            // 1005 gives 5 > 0, so the checkpoint becomes 1000 and the announcement below receives
            // 1000 / 1000 = 1.0.
            this.state.prevCheckpoint += getIntervalValue();
            this.updatePrevious(tijd - (int) this.state.prevTime, speed, afstand - this.state.prevDistance, newPoint, this.state.prevCheckpoint);
            this.state.prevSpeed = speed;
            this.state.prevDistance = afstand;
            this.state.prevTime = tijd;
            updatedPrevious = true;
            row.voltooid = true;

            ActivityNotificationHub.getInstance().notifyIntervalBucketCreated(row);

            // The same catch-up rule as in the time branch, measured in metres.
            boolean newrecord = this.state.prevCheckpoint > afstand - getIntervalValue();

            if (!silent && newrecord) {
                app.getAudioCoach().kilometerDoorkomst(
                        this.state.prevCheckpoint / 1000f,
                        (float) speed,
                        row);
            }

            if (minSpeedValue > speed) {
                minSpeedValue = speed;
                minSpeedIndex = DataPointSafe.getIntervalSize() - 1;
            }

            if (maxSpeedValue < speed) {
                maxSpeedValue = speed;
                maxSpeedIndex = DataPointSafe.getIntervalSize() - 1;
            }

            // The new bucket shows the distance at which it started.
            addRow(tijd, speed, afstand, afstand);
        }

        // When no boundary was crossed, the open bucket is refreshed with running totals and shows
        // the current time or distance.
        if (!updatedPrevious) {
            if (getIntervalType() == TYPE_TIME) {
                this.updatePrevious(tijd - (int) this.state.prevTime, speed, afstand - this.state.prevDistance, newPoint, tijd);
            }

            if (getIntervalType() == TYPE_DISTANCE) {
                this.updatePrevious(tijd - (int) this.state.prevTime, speed, afstand - this.state.prevDistance, newPoint, afstand);
            }
        }
    }

    /**
     * Rebuilds the exercise list only while the run is stopped; each bucket spans from its start
     * time to start plus duration and carries the raw title. The refresh is sent after all adds
     * have been made or queued.
     */
    public void initOefeningenAlsIntervallen(ArrayList<InschrijvingOefening> data) {
        if (app.getRunData().isStopped()) {
            clearOefeningenList();

            for (int i = 0; i < data.size(); i++) {
                String oefeningTitel = data.get(i).Titel;
                long startTime = data.get(i).StartTijdInSecondes;
                long endTime = data.get(i).StartTijdInSecondes + data.get(i).DuurInSecondes;

                IntervalBucket oefening = new IntervalBucket(oefeningTitel, startTime, endTime);
                addOefening(oefening);
            }

            if (handler != null) handler.sendEmptyMessage(MSG_REFRESH_LIST);
        }
    }

    /**
     * Works like the other overload, but force also allows it during a run, and titles come from
     * oefeningForDisplay in lower case.
     */
    public void initOefeningenAlsIntervallen(ArrayList<InschrijvingOefening> data, boolean force) {
        if (app.getRunData().isStopped() || force) {
            clearOefeningenList();

            for (int i = 0; i < data.size(); i++) {
                String oefeningTitel = data.get(i).oefeningForDisplay(this.app).toLowerCase();
                long startTime = data.get(i).StartTijdInSecondes;
                long endTime = data.get(i).StartTijdInSecondes + data.get(i).DuurInSecondes;

                IntervalBucket oefening = new IntervalBucket(oefeningTitel, startTime, endTime);
                addOefening(oefening);
            }

            if (handler != null) handler.sendEmptyMessage(MSG_REFRESH_LIST);
        }
    }

    /**
     * Speed here is measured from the exercise baseline, not the interval one, and is zero when no
     * time has passed since it.
     */
    public void updateOefeningTable(final DataPoint newPoint) {
        RunData data = app.getRunData();

        int tijd = newPoint == null
                ? (int) data.getRunningTime()
                : (int) newPoint.tijdInSecondes;

        int afstand = newPoint == null
                ? 0
                : newPoint.afstandInMeters;

        double speed = (tijd - oefeningenState.prevTime) == 0
                ? 0.0f
                : (double) (afstand - oefeningenState.prevDistance) / (tijd - oefeningenState.prevTime) * 3.6f;

        // Exercises are only tracked while the corrected time, oefeningCorrectieOffsetTime plus
        // tijd, has not passed the end of the last exercise.
        if (!DataPointSafe.getOefeningen().isEmpty() && data.oefeningCorrectieOffsetTime + tijd <= DataPointSafe.getOefeningen().getLast().endTime) {
            updateOefeningen(tijd, speed, afstand);
        }
    }

    /**
     * Only the flag is cleared; selectedItem is kept, and the next updateOefeningen call with a
     * selection sets it active again.
     */
    public void deselectCurrentOefening() {
        if (selectedItem != null) {
            selectedItem.active = false;
        }
    }

    /**
     * Besides appending the row, asks the Handler to refresh the list and state and to scroll to
     * the bottom.
     */
    private IntervalBucket addRow(int time, double speed, long startDistance, long intervalDisplayValue) {
        Log.i("TijdMetenIntervalFragmentBase", "addRow called. Time: " + time + ", startDistance: " + startDistance + ", speed: " + speed);

        IntervalBucket row = new IntervalBucket(time, (int) startDistance, speed, intervalDisplayValue);
        addInterval(row);

        if (handler != null) {
            handler.sendEmptyMessage(MSG_REFRESH_LIST);
            handler.sendEmptyMessage(MSG_REFRESH_STATE);
            handler.sendEmptyMessage(MSG_SCROLL_BOTTOM);
        }

        return row;
    }

    /**
     * Records a split at the current running time and distance, measured from the previous split.
     * The baseline moves even when no data point exists, but the row is added and announced only
     * when one does.
     */
    public void updateTussentijdState() {
        int afstand = app.getRunData().getDistance();
        float afstand_diff = afstand - tussenmetingState.prevDistance;
        long tijd = app.getRunData().getRunningTime();
        float tijd_diff = tijd - tussenmetingState.prevTime;

        float speed = RunData.calculateSpeed(afstand_diff, tijd_diff);

        Log.i("IntervalCalculator", "afstand: " + afstand + "-" + tussenmetingState.prevDistance + ", tijd_diff: " + tijd_diff);

        tussenmetingState.prevCheckpoint = afstand;
        tussenmetingState.prevDistance = afstand;
        tussenmetingState.prevSpeed = speed;
        tussenmetingState.prevTime = tijd;

        // The display value follows the interval type: metres for TYPE_DISTANCE, seconds
        // otherwise.
        IntervalBucket row = new IntervalBucket((int) tijd, afstand, speed, getIntervalType() == TYPE_DISTANCE ? afstand : tijd);
        row.isTussentijd = true;

        DataPoint dataPoint = DataPointSafe.getLatestDataPoint();

        if (dataPoint != null) {
            row.latitude = dataPoint.latitude;
            row.longitude = dataPoint.longitude;
            row.altitude = dataPoint.altitude;

            Log.i("IntervalCalculator", "New tussentijd pin at lat: " + dataPoint.latitude + ", lon: " + dataPoint.longitude);
            ActivityNotificationHub.getInstance().notifyIntervalBucketCreated(row);

            waitUntilNewRowIsAppended = true;
            addTussentijd(row);

            // Distance is announced in kilometres, so 2500 m is passed as 2.5.
            app.getAudioCoach().tussentijdDoorkomst(afstand / 1000f, speed, row);
        }
    }

    /**
     * Matches the corrected time against each exercise's half-open range [startTime, endTime).
     */
    private void updateOefeningen(final int time, final double speed, final int distance) {
        RunData data = app.getRunData();

        for (IntervalBucket i : DataPointSafe.getOefeningen()) {
            // Huidige interval is, mits nog niet gevonden, de oefening
            if (i.startTime <= data.oefeningCorrectieOffsetTime + time && i.endTime > data.oefeningCorrectieOffsetTime + time) {
                // On the first match of an exercise the baseline moves to this point, so the
                // exercise's distance counts from its own start.
                if (!i.active) {
                    oefeningenState.prevDistance = distance;
                    oefeningenState.prevTime = time;
                }

                i.voltooid = true;
                i.active = true;
                selectedItem = i;
            } else {
                // Als de oefening eerder voor is, tja dan is die geweest. Markeer als voltooid
                if (i.startTime < data.oefeningCorrectieOffsetTime + time) {
                    // Exercises that started earlier but do not contain the time have ended;
                    // exercises that start later are left untouched.
                    i.voltooid = true;
                    i.active = false;
                }
            }
        }

        // Refreshes the selection with totals; timeInBucket is the corrected time minus the start,
        // so offset 10, time 50 and start 40 give 20.
        if (selectedItem != null) {
            selectedItem.timeInBucket = (int) (time - selectedItem.startTime + data.oefeningCorrectieOffsetTime);
            selectedItem.distanceInBucket = distance - oefeningenState.prevDistance;
            selectedItem.speed = speed < 0 ? 0 : speed;
            selectedItem.active = true;

            final double bucketSpeed = speed;

            // This only fires when no exercise contains the current time, since a containing
            // exercise ends later. For a last exercise [60, 120) at corrected time 120, the loop
            // deactivates it, it stays selected, and this branch records its speed and moves the
            // baseline.
            if (data.oefeningCorrectieOffsetTime + time >= selectedItem.endTime) {
                Log.i("IntervalCalculator", "Next row");

                if (minSpeedValue > bucketSpeed) {
                    minSpeedValue = bucketSpeed;
                }

                if (maxSpeedValue < bucketSpeed) {
                    maxSpeedValue = bucketSpeed;
                }

                // Once the training is done, the last exercise is left inactive; otherwise it
                // stays active from the assignment above.
                if (app.getRunData().isTrainingVoltooid) {
                    Log.i("IntervalCalculator", "Done!");
                    selectedItem.active = false;
                }

                oefeningenState.prevDistance = distance;
                oefeningenState.prevTime = time;
                oefeningenState.prevSpeed = bucketSpeed;
            }

            if (handler != null) handler.sendEmptyMessage(MSG_REFRESH_STATE);
        }
    }

    /**
     * Without a Handler the list is cleared at once; with one, only a message is posted.
     */
    private void clearIntervalList() {
        if (handler == null)
            doClearIntervalList();
        else
            handler.sendEmptyMessage(MSG_CLEAR_LIST);
    }

    private void clearOefeningenList() {
        if (handler == null)
            doClearOefeningenList();
        else
            handler.sendEmptyMessage(MSG_CLEAR_OEFEINGEN_LIST);
    }

    /**
     * The flag is set before posting so that updatePrevious leaves the old last row untouched
     * until the new row is in the list.
     */
    private void addInterval(IntervalBucket row) {
        waitUntilNewRowIsAppended = true;

        if (handler == null)
            doAddInterval(row);
        else {
            Message message = new Message();
            message.what = MSG_ADD_INTERVAL;
            message.obj = row;
            handler.sendMessage(message);
        }
    }

    private void addTussentijd(IntervalBucket row) {
        waitUntilNewRowIsAppended = true;

        if (handler == null)
            doAddTussentijd(row);
        else {
            Message message = new Message();
            message.what = MSG_ADD_TUSSENTIJD;
            message.obj = row;
            handler.sendMessage(message);
        }
    }

    /**
     * Exercises do not touch the flag, because updatePrevious works only on the interval list.
     */
    private void addOefening(IntervalBucket bucket) {
        if (handler == null)
            doAddOefening(bucket);
        else {
            Message message = new Message();
            message.what = MSG_ADD_OEFENING;
            message.obj = bucket;
            handler.sendMessage(message);
        }
    }

    public void doClearIntervalList() {
        DataPointSafe.clearIntervallen();
    }

    public void doClearOefeningenList() {
        DataPointSafe.clearOefeningen();
    }

    /**
     * Appending the row ends the wait, so live updates go to it from now on.
     */
    public void doAddInterval(IntervalBucket row) {
        DataPointSafe.addInterval(row);
        waitUntilNewRowIsAppended = false;
    }

    public void doAddTussentijd(IntervalBucket row) {
        DataPointSafe.addTussentijd(row);
        waitUntilNewRowIsAppended = false;
    }

    public void doAddOefening(IntervalBucket i) {
        DataPointSafe.addOefening(i);
    }
}
