/*
 * Drives push handling through Robolectric: each test starts MainActivity, waits for the hub to
 * store a registration, then sends the GCM RECEIVE broadcast and drains the main looper so the
 * handler has run before anything is asserted. Foreground tests read the latest dialog's view tree
 * with texts(). Background tests first stop the screen and empty BaseActivity's static map of
 * active screens, then count what the NotificationManager shadow recorded. push, payload and texts
 * are package-visible statics that EventNotificationWrapperTest reuses. The activity map, the
 * default preferences and the device clock that these tests touch are all process-wide.
 */
package com.dornevik.eventapp.notifications;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dornevik.eventapp.AppTestBase;
import com.dornevik.eventapp.EventApp;
import com.dornevik.eventapp.activities.BaseActivity;
import com.dornevik.eventapp.activities.MainActivity;
import com.dornevik.eventapp.livetracking.fragments.ParticipantDetailFragment;
import com.microsoft.windowsazure.messaging.NotificationHub;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSystemClock;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import nl.jalnedex.projectx.events.R;

/**
 * Receiving pushes: GCM hands each one to the manifest's hub receiver, which passes it to
 * EventNotificationHandler. In the foreground it becomes BaseActivity's dialog, in the background a
 * system notification whose tap opens MainActivity at the same dialog.
 */
public class EventNotificationHandlerTest extends AppTestBase {

    /** Starts the app at its home screen and waits for the start's push registration. */
    static ActivityController<MainActivity> startApp() throws Exception {
        // setup() takes the activity through create, start and resume and makes it visible; the
        // wait then holds until the hub has stored a registration for the app.
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        waitFor(() -> NotificationHub.getStoredRegistration(EventApp.getApp()) != null);
        return main;
    }

    /** A push as GCM delivers it on this device: the RECEIVE broadcast for this package. */
    static void push(Bundle payload) {
        EventApp app = EventApp.getApp();
        // The package name as category matches the filter a GCM receiver uses, and every Bundle
        // key becomes an intent extra for the handler to read.
        app.sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory(app.getPackageName()).putExtras(payload));
        // Running the looper delivers the queued broadcast and anything the handler posts to the
        // main thread, so callers can assert right after push returns.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The smallest payload the handler shows: the text under "msg" plus eventId 1001; tests add
     * linkUrl, imgUrl, type or registrationExternalId to it.
     */
    static Bundle payload(String message) {
        Bundle b = new Bundle();
        b.putString("msg", message);
        b.putString("eventId", "1001");
        return b;
    }

    /** Moves the app to the background: its screens stopped. */
    private static void toBackground(ActivityController<?> screen) throws Exception {
        // A resumed screen must be paused before it is stopped.
        screen.pause().stop();
        // Screens that earlier tests in this JVM left started stay in BaseActivity's static map.
        Field f = BaseActivity.class.getDeclaredField("activeActivities");
        // The field is read by reflection because it is not reachable from here; clearing the
        // whole map is what makes appHasActiveActivity() false, and the assert confirms that
        // before any push is sent.
        f.setAccessible(true);
        ((Map<?, ?>) f.get(null)).clear();
        assertFalse(BaseActivity.appHasActiveActivity());
    }

    private static List<Notification> notifications() {
        NotificationManager nm = (NotificationManager) EventApp.getApp().getSystemService(Context.NOTIFICATION_SERVICE);
        // The shadow records every notify call, so the list size is the number of pushes that
        // became notifications.
        return shadowOf(nm).getAllNotifications();
    }

    /**
     * Depth-first walk that collects the text of each non-empty TextView in tree order; buttons
     * extend TextView, so their labels are collected as well as the title and message.
     */
    static List<String> texts(View view) {
        List<String> out = new ArrayList<>();
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) out.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) out.addAll(texts(((ViewGroup) view).getChildAt(i)));
        }
        return out;
    }

    @Test
    public void pushInTheForegroundShowsTheDialogWithItsLink() throws Exception {
        MainActivity main = startApp().get();
        Bundle b = payload("Bag drop closes at 8:30");
        b.putString("linkUrl", "https://example.org/bagdrop");
        push(b);

        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        List<String> shown = texts(dialog.getWindow().getDecorView());
        assertTrue(shown.toString(), shown.contains("Dornevik City Marathon"));
        assertTrue(shown.toString(), shown.contains("Bag drop closes at 8:30"));

        // The neutral button carries the link; after idling, the app's next started activity must
        // be an ACTION_VIEW intent whose data is the payload's linkUrl.
        dialog.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent link = shadowOf(EventApp.getApp()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, link.getAction());
        assertEquals("https://example.org/bagdrop", link.getDataString());
    }

    @Test
    public void pushInTheBackgroundIsANotificationWhoseTapOpensTheDialog() throws Exception {
        toBackground(startApp());
        Bundle b = payload("Start moved to 9:15");
        // An image on the app's own API host is what makes the handler build the custom big view
        // checked below.
        b.putString("imgUrl", "http://" + EventApp.getApp().getString(R.string.api_host) + "/img/start.png");
        push(b);

        assertEquals(1, notifications().size());
        Notification n = notifications().get(0);
        assertEquals("Dornevik City Marathon", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Start moved to 9:15", n.extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString());
        assertNotNull("the image push uses notification_custom", n.bigContentView);
        assertEquals(R.layout.notification_custom, n.bigContentView.getLayoutId());

        // The saved intent inside the PendingIntent is what a tap would fire; building
        // MainActivity with it replays the tap, and the dialog must then show the pushed text.
        Intent tap = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());
        Robolectric.buildActivity(MainActivity.class, tap).setup();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertTrue(texts(dialog.getWindow().getDecorView()).contains("Start moved to 9:15"));
    }

    /** The handler's clock is the device clock here, so the test can move it on ten minutes. */
    @Test
    @Config(instrumentedPackages = "com.dornevik.eventapp.notifications")
    public void theSamePushWithinTenMinutesShowsOnce() throws Exception {
        // Timeline: at minute 0 message 3 is shown and its copy dropped (1); message 4 is shown
        // and its copy with a link is dropped (2). At minute 9 message 3 is still dropped, and at
        // minute 11 it shows again (3), although that is only 2 minutes after the dropped copy, so
        // a dropped copy does not restart the window.
        toBackground(startApp());
        push(payload("Water station 3 moved"));
        push(payload("Water station 3 moved"));
        assertEquals(1, notifications().size());

        // Another message is no repeat; the link does not make a payload distinct.
        push(payload("Water station 4 moved"));
        Bundle withLink = payload("Water station 4 moved");
        withLink.putString("linkUrl", "https://example.org/water");
        push(withLink);
        assertEquals(2, notifications().size());

        // The window counts from the first copy: after ten minutes the same push shows again.
        ShadowSystemClock.advanceBy(Duration.ofMinutes(9));
        push(payload("Water station 3 moved"));
        assertEquals(2, notifications().size());
        ShadowSystemClock.advanceBy(Duration.ofMinutes(2));
        push(payload("Water station 3 moved"));
        assertEquals(3, notifications().size());
    }

    @Test
    public void liveUpdatePushFollowsTheParticipantAfterOk() throws Exception {
        MainActivity main = startApp().get();
        Bundle b = payload("Sanne Koster passed 30 km");
        // The live-update type plus registrationExternalId make the positive button open the
        // participant's detail screen instead of only closing.
        b.putString("type", NotificationEvent.NOTIFICATION_TYPE_LIVEUPDATE);
        b.putString("registrationExternalId", "P10002");
        push(b);

        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(texts(dialog.getWindow().getDecorView()).contains("Sanne Koster passed 30 km"));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The fragment swap and the detail data load finish later, so both the container's
        // fragment and the surname in its view are waited for.
        waitFor(() -> main.getSupportFragmentManager().findFragmentById(R.id.main_activity_container) instanceof ParticipantDetailFragment);
        Fragment detail = main.getSupportFragmentManager().findFragmentById(R.id.main_activity_container);
        waitFor(() -> detail.getView() != null && texts(detail.getView()).toString().contains("Koster"));
    }

    @Test
    public void pushWithoutMessageOrWithNotificationsOffShowsNothing() throws Exception {
        toBackground(startApp());
        Bundle empty = new Bundle();
        empty.putString("eventId", "1001");
        // A payload with no message text produces no notification at all.
        push(empty);
        assertEquals(0, notifications().size());

        // The "message" key stands in for "msg".
        Bundle message = new Bundle();
        message.putString("message", "Results are online");
        message.putString("eventId", "1001");
        push(message);
        assertEquals(1, notifications().size());

        // commit() writes synchronously, so the switch is already off when the next push arrives;
        // the count stays at 1.
        android.preference.PreferenceManager.getDefaultSharedPreferences(EventApp.getApp()).edit()
                .putBoolean(EventApp.getApp().getString(R.string.settings_general_notifications_key), false).commit();
        push(payload("Medals at the finish"));
        assertEquals(1, notifications().size());
    }

    @Test
    public void dismissingANotificationReachesTheDismissReceiver() throws Exception {
        toBackground(startApp());
        push(payload("Finish area opens at 11"));
        // Clearing the log first means only entries written after the dismissal are searched.
        ShadowLog.clear();
        // Sending the delete intent is what the system does when the user swipes the notification
        // away; idling delivers it to its receiver.
        notifications().get(0).deleteIntent.send();
        shadowOf(Looper.getMainLooper()).idle();
        boolean counted = false;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Analytics")) {
            counted |= item.msg.contains("notification_dismissed");
        }
        assertTrue("the dismissal reaches analytics", counted);
    }
}
