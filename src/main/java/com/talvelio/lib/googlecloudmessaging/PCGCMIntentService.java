package com.talvelio.lib.googlecloudmessaging;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.talvelio.lib.notificationkit.PCNotificationConfig;

/**
 * This {@code IntentService} does the actual handling of the GCM message.
 * When the service is finished, it calls
 * {@code PCGCMWakefulBroadcastReceiver.completeWakefulIntent()} to release the wake lock.
 */
public class PCGCMIntentService extends IntentService {

    /**
     * Drawable name looked up in this app's package for the small icon.
     */
    public static final String NOTIFICATION_ICON_NAME = "gcm_notification_icon";
    private static final String LOG_TAG = "PCGCMIntentService";

    private NotificationManager mNotificationManager;

    public PCGCMIntentService() {
        super("PCGCMIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Bundle extras = intent.getExtras();
        // Notification content comes from the receiver's static field, not from this intent.
        PCNotificationData notificationData = PCGCMWakefulBroadcastReceiver.mNotificationData;
        GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
        // The getMessageType() intent parameter must be the intent you received in your BroadcastReceiver.
        String messageType = gcm.getMessageType(intent);

        if (!extras.isEmpty()) {  // has effect of unparcelling Bundle
            /*
             * Filter messages based on message type; unrecognized message types are ignored.
             */
            switch (messageType) {
                case GoogleCloudMessaging.MESSAGE_TYPE_SEND_ERROR:
                    sendNotification(intent, notificationData, "ERROR!", "Send error: " + extras.toString());
                    break;
                case GoogleCloudMessaging.MESSAGE_TYPE_DELETED:
                    sendNotification(intent, notificationData, "DELETED!", "Deleted messages on server: " + extras.toString());
                    break;
                case GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE:
                    // Normal messages use the stored title and message, while the error and
                    // deleted cases replace both.
                    sendNotification(intent, notificationData);
                    Log.i(LOG_TAG, "Received: " + extras.toString());
                    break;
            }
        }
        // Release the wake lock provided by the WakefulBroadcastReceiver.
        PCGCMWakefulBroadcastReceiver.completeWakefulIntent(intent);
    }

    private void sendNotification(Intent intent, PCNotificationData notificationData) {
        sendNotification(intent, notificationData, null, null);
    }

    /**
     * A null newTitle or newMessage falls back to the stored value.
     */
    private void sendNotification(Intent intent, PCNotificationData notificationData
            , String newTitle, String newMessage) {
        mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        String packageName;
        String activityName;
        String title;
        String message;
        PendingIntent contentIntent;
        NotificationCompat.Builder builder;
        int smallIconId;

        packageName = notificationData.getPackageName();
        activityName = notificationData.getActivityName();
        title = (newTitle != null ? newTitle : notificationData.getTitle());
        message = (newMessage != null ? newMessage : notificationData.getMessage());
        // "Browser" names no class, so tapping the notification opens the default activity
        // instead.
        if (packageName.equalsIgnoreCase("Browser")) {
            packageName = PCNotificationData.DEFAULT_PACKAGE;
            activityName = PCNotificationData.DEFAULT_ACTIVITY;
        }

        // The received intent itself becomes the tap target, so its GCM extras travel with it.
        // NOTIFICATION_ID goes up by one for every notification and is the request code of its
        // tap target, so each notification keeps its own extras.
        intent.setClass(PCGCMIntentService.this, getActivityClass(packageName, activityName))
                .putExtra("startScreen", notificationData.getStartScreen())
                .putExtra(PCNotificationConfig.DATA_KEY_ID, ++PCNotificationConfig.NOTIFICATION_ID)
                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        contentIntent = PendingIntent.getActivity(this, PCNotificationConfig.NOTIFICATION_ID, intent, 0);
        // getIdentifier returns 0 when the drawable is missing.
        smallIconId = getResId("drawable", NOTIFICATION_ICON_NAME);

        builder = new NotificationCompat.Builder(this)
                .setSmallIcon(smallIconId)
                .setContentTitle(title)
                .setStyle(new NotificationCompat.BigTextStyle()
                        .bigText(message))
                .setContentText(message);

        builder.setContentIntent(contentIntent);
        Notification notification = builder.build();
        notification.flags |= Notification.FLAG_AUTO_CANCEL;
        // The tag is title plus message and the id is fixed, so a notification with the same text
        // replaces the earlier one, while different text posts another.
        mNotificationManager.notify(title + message, (int) Long.parseLong("123456789012"), notification);
    }

    /**
     * Returns the default dialog activity when the class cannot be loaded; the exception is only
     * printed.
     */
    private Class getActivityClass(String packageName, String activityName) {
        Class result = PCGCMDialogActivity.class;
        try {
            result = Class.forName(packageName + "." + activityName);
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }
        return result;
    }

    private int getResId(String resType, String resName) {
        return getResources().getIdentifier(resName, resType, getPackageName());
    }
}
