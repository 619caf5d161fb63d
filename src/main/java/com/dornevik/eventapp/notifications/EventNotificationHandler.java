/*
 * Receives push payloads from the notification hub library, turns each into a NotificationEvent,
 * and drops repeats of the same event seen within ten minutes. onReceive reads and normalizes the
 * bundle, checks the shared receivedEvents list under its lock, and only then calls
 * handleNotification. That method sends analytics and checks the general notifications setting. It
 * then either posts the event on the EventBus as a dialog when an activity is active, or builds a
 * system notification whose tap opens MainActivity with the payload as extras and whose dismissal
 * is reported through NotificationDismissedReceiver.
 */
package com.dornevik.eventapp.notifications;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import android.widget.RemoteViews;

import com.microsoft.windowsazure.notifications.NotificationsHandler;
import com.dornevik.eventapp.activities.BaseActivity;
import com.dornevik.eventapp.activities.MainActivity;
import com.dornevik.eventapp.api.models.EventConfigurationModel;
import com.dornevik.eventapp.config.ConfigManager;
import com.dornevik.eventapp.util.MultiEventSettingsHelper;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import nl.jalnedex.projectx.events.R;
import nl.sybelix.common.AnalyticsWrapper;
import nl.sybelix.common.util.StringUtil;

import org.greenrobot.eventbus.EventBus;

public class EventNotificationHandler extends NotificationsHandler {

    public static final String RECEIVED_NOTIFICATION_EVENTID = "received_notification_eventid";
    public static final String RECEIVED_NOTIFICATION_MESSAGE = "received_notification_message";
    public static final String RECEIVED_NOTIFICATION_TYPE = "received_notification_type";
    public static final String RECEIVED_NOTIFICATION_LINK = "received_notification_url";
    public static final String RECEIVED_NOTIFICATION_IMG = "received_notification_img";
    public static final String RECEIVED_NOTIFICATION_EXTERNALID = "received_notification_externalid";

    private Context mContext;
    /**
     * Recent notifications kept for duplicate suppression; access is synchronized on the list
     * itself, and entries older than ten minutes are purged on each receive.
     */
    private List<ReceivedEvent> receivedEvents = new ArrayList<>();

    @Override
    public void onReceive(Context context, Bundle bundle) {
        mContext = context;

        String nhMessage = bundle.getString("msg");
        String nhExternalId = bundle.getString("registrationExternalId");
        String nhType = bundle.getString("type");
        String nhEventId = bundle.getString("eventId");
        String imgUrl = bundle.getString("imgUrl");
        String linkUrl = bundle.getString("linkUrl");

        Log.d(EventNotificationHandler.class.getSimpleName(), String.format("onReceive() message = %s", nhMessage));

        // Fall back to the "message" key when "msg" is absent
        if (StringUtil.isNullOrEmpty(nhMessage)) {
            nhMessage = bundle.getString("message");
        }

        // A missing eventId becomes 0 so Integer.valueOf below gets a number to parse.
        if (nhEventId == null) {
            nhEventId = "0";
        }

        NotificationEvent event = new NotificationEvent(Integer.valueOf(nhEventId), nhMessage, nhType, nhExternalId, linkUrl, imgUrl);


        // Ignore identical notifications received within the last 10 minutes.
        synchronized (receivedEvents) {
            List<ReceivedEvent> oldEvents = new ArrayList<>();
            boolean alreadyReceived = false;

            // One pass both collects expired entries and looks for a match; expired entries are
            // never treated as matches, so a repeat arriving eleven minutes after the first is
            // shown again.
            for (final ReceivedEvent receivedEvent : receivedEvents) {
                if (receivedEvent.isOld()) {
                    oldEvents.add(receivedEvent);
                }
                else if (receivedEvent.sameAs(event)) {
                    alreadyReceived = true;
                }
            }
            // Removal waits until after the loop because removing from receivedEvents while the
            // for-each iterates it would throw ConcurrentModificationException.
            while (oldEvents.size() > 0) {
                receivedEvents.remove(oldEvents.remove(0));
            }
            if (alreadyReceived) {
                return;
            }

            // Only first occurrences are recorded, so the ten-minute window runs from the first
            // receipt and repeats do not extend it.
            receivedEvents.add(new ReceivedEvent(event));
        }

        // Runs outside the synchronized block, so only the list check and update are serialized.
        handleNotification(context, event);
    }

    private void handleNotification(final Context context, final NotificationEvent event) {
        // An event with no message stops here, after it was already recorded for duplicate
        // suppression.
        if (StringUtil.isNullOrEmpty(event.Message))
            return;

        // Live-tracking updates and all other typed notifications are counted under separate
        // analytics names; an untyped event sends nothing.
        if(StringUtil.isNotNullOrEmpty(event.Type)) {
            AnalyticsWrapper.sendNotificationEvent(event.Type.equals(NotificationEvent.NOTIFICATION_TYPE_LIVEUPDATE) ? "notification_received_live_tracking" : "notification_received_global");
        }

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
        // The general setting defaults to true, so notifications show until the user turns them
        // off.
        boolean notificationsEnabled = prefs.getBoolean(mContext.getString(R.string.settings_general_notifications_key), true);

        if (notificationsEnabled) {
            //App in focus show dialog but only if notifications are enabled
            if (BaseActivity.appHasActiveActivity()) {
                AnalyticsWrapper.sendNotificationEvent("notification_shown_as_dialog");
                event.showDialog = true;
                EventBus.getDefault().post(event);
            } else {
                AnalyticsWrapper.sendNotificationEvent("notification_shown_as_notification");
                // Records the event id as the current multi-event selection when the notification
                // arrives, before the user taps it.
                MultiEventSettingsHelper.setCurrentMultiEventId(context, event.EventId);

                // Build notification
                NotificationManager notificationManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);

                // The extras carry the whole payload under the keys declared above, so
                // MainActivity receives every field of the event.
                Intent retrunIntent = new Intent(mContext, MainActivity.class);
                retrunIntent.putExtra(RECEIVED_NOTIFICATION_EVENTID, event.EventId);
                retrunIntent.putExtra(RECEIVED_NOTIFICATION_MESSAGE, event.Message);
                retrunIntent.putExtra(RECEIVED_NOTIFICATION_TYPE, event.Type);
                retrunIntent.putExtra(RECEIVED_NOTIFICATION_EXTERNALID, event.externalId);
                retrunIntent.putExtra(RECEIVED_NOTIFICATION_LINK, event.linkUrl);
                retrunIntent.putExtra(RECEIVED_NOTIFICATION_IMG, event.imgUrl);

                // A random request code gives each notification its own content intent, so
                // FLAG_CANCEL_CURRENT does not cancel the content intent of an earlier notification.
                PendingIntent contentIntent = PendingIntent.getActivity(mContext, new Random().nextInt(Integer.MAX_VALUE), retrunIntent, PendingIntent.FLAG_CANCEL_CURRENT);

                // The title starts as the current event's name, is replaced by a sub-event's name
                // whose id matches, and finally by the parent's name if its id matches; e.g.
                // EventId 7 matching sub-event "Stage A" gives "Stage A" unless the parent id is
                // also 7.
                String title = ConfigManager.getInstance().getEventConfigurationModel().Configuration.Name;

                for (EventConfigurationModel eventConfig : ConfigManager.getInstance().getParentModel().SubEvents) {
                    if (eventConfig.Configuration.Id == event.EventId)
                        title = eventConfig.Configuration.Name;
                }

                //If multi event and our main event is the event:
                if (ConfigManager.getInstance().getParentModel() != null && ConfigManager.getInstance().getParentModel().Configuration.Id == event.EventId) {
                    title = ConfigManager.getInstance().getParentModel().Configuration.Name;
                }

                // The same random id is used for notify, for the Picasso update and as the dismiss
                // intent's request code, so all three refer to one notification.
                int mNotificationId = new Random().nextInt(Integer.MAX_VALUE);
                final NotificationCompat.Builder builder =
                        new NotificationCompat.Builder(mContext)
                                .setSmallIcon(R.drawable.lightbulb)
                                .setLargeIcon(BitmapFactory.decodeResource(mContext.getResources(), R.drawable.ic_launcher))
                                .setContentTitle(title)
                                .setOngoing(false)
                                .setAutoCancel(true)
                                .setContentIntent(contentIntent)
                                .setStyle(new NotificationCompat.BigTextStyle()
                                        .bigText(event.Message));
                Notification notification;
                // With an image URL the notification_custom layout is used for both collapsed and
                // expanded views; without one, plain text with the big-text style is used.
                if (event.imgUrl != null){
                    final RemoteViews view = new RemoteViews(context.getPackageName(), R.layout.notification_custom);
                    view.setTextViewText(R.id.text_view_title, title);
                    view.setTextViewText(R.id.text_view_msg, event.Message);

                    builder.setCustomBigContentView(view);
                    builder.setCustomContentView(view);

                    notification = builder.build();
                    // Picasso loads the image asynchronously into image_view and then re-posts the
                    // notification under mNotificationId, so the notify call below may show it
                    // before the image arrives.
                    Picasso.with(context).load(event.imgUrl).into(view, R.id.image_view, mNotificationId, notification);
                }else{
                    builder.setContentText(event.Message);
                    notification = builder.build();
                }

                notification.deleteIntent = createOnDismissedIntent(context, mNotificationId);
                notificationManager.notify(mNotificationId, notification);
            }
        }
    }


    /**
     * Uses the notification id as request code, so each notification gets its own broadcast
     * PendingIntent even though the intents are otherwise identical.
     */
    private PendingIntent createOnDismissedIntent(Context context, int notificationId) {
        Intent intent = new Intent(context, NotificationDismissedReceiver.class);

        PendingIntent pendingIntent = PendingIntent.getBroadcast(
                context.getApplicationContext(),
                notificationId, intent, 0);

        return pendingIntent;
    }

    /**
     * A copy of a received event plus its arrival time in milliseconds, used only for duplicate
     * detection.
     */
    private static class ReceivedEvent extends NotificationEvent {
        public final long time;

        public ReceivedEvent(NotificationEvent event) {
            super(event.EventId, event.Message, event.Type, event.externalId, event.linkUrl, event.imgUrl);
            this.time = System.currentTimeMillis();
        }

        /**
         * Events match when EventId, Message, Type and externalId are equal, with null matching
         * only null; linkUrl and imgUrl are not compared.
         */
        public boolean sameAs(NotificationEvent event) {
            return (
                this.EventId == event.EventId &&
                (this.Message == null ? event.Message == null : this.Message.equals(event.Message)) &&
                (this.Type == null ? event.Type == null : this.Type.equals(event.Type)) &&
                (this.externalId == null ? event.externalId == null : this.externalId.equals(event.externalId))
            );
        }

        /**
         * True once more than 600000 ms (ten minutes) have passed since recording; exactly ten
         * minutes still counts as recent.
         */
        public boolean isOld() {
            return (
                (System.currentTimeMillis() - this.time) > 600000L
            );
        }

    }

}
