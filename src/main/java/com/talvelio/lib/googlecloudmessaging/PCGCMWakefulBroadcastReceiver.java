package com.talvelio.lib.googlecloudmessaging;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;

/**
 *
 * This {@code WakefulBroadcastReceiver} takes care of creating and managing a partial wake
 * lock for your app. It passes off the work of processing the GCM message
 * to an {@code IntentService}, while ensuring that the device does not go
 * back to sleep in the transition.
 */
public class PCGCMWakefulBroadcastReceiver extends WakefulBroadcastReceiver
{
    /**
     * Shared statically. Each message received replaces the previous data.
     */
    public static PCNotificationData mNotificationData;

    @Override
    public void onReceive(Context context, Intent intent)
    {
        // Explicitly specify that PCGCMIntentService will handle the intent.
        ComponentName comp = new ComponentName(context.getPackageName(), PCGCMIntentService.class.getName());

        // Start the service, keeping the device awake while it is launching.
        intent.setComponent(comp);
        // Parsed before the service starts, so the data is in place when the service handles the
        // intent.
        mNotificationData = new PCNotificationData(intent, context.getPackageName());
        startWakefulService(context, intent);

        setResultCode(Activity.RESULT_OK);
    }
}
