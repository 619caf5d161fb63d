/*
 * Carries one push notification's fields from EventNotificationHandler to a system notification or
 * to EventBus subscribers; showDialog is set only on the EventBus path.
 */
package com.dornevik.eventapp.notifications;

public class NotificationEvent {
    public static String NOTIFICATION_TYPE_LIVEUPDATE = "livetrackingupdate";

    public int EventId;
    public String Message;
    public String Type;
    public String externalId;
    public String linkUrl;
    public String imgUrl;
    public boolean showDialog = false;

    public NotificationEvent(int eventId, String message, String type, String externalId, String linkUrl, String imgUrl) {
        this.EventId = eventId;
        this.Message = message;
        this.Type = type;
        this.externalId = externalId;
        this.linkUrl = linkUrl;
        this.imgUrl = imgUrl;
    }
}
