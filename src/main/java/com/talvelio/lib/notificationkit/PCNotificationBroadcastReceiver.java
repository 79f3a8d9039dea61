/*
 * Receives GCM pushes and the kit's own broadcasts, and handles them only when the static switch
 * and the per-device preference both allow notifications. It dispatches on the intent action:
 * open, dismiss (reports statistics, then a hook), answer forwarding, and receive for any other
 * action. On receive, a payload that PCNotificationUtils recognises as API data is posted as a
 * notification keyed by hash and id, and reported as received. Any other payload re-broadcasts its
 * "action" and shows a plain notification. That notification's tap and dismiss PendingIntents
 * target OPEN and DELETE, so they come back through onReceive. An intent with no push data is
 * handed to GcmReceiver.
 */
package com.talvelio.lib.notificationkit;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;

import com.google.android.gms.gcm.GcmReceiver;
import com.talvelio.lib.PCSharedPrefs;
import com.talvelio.lib.PCUtils;
import com.talvelio.lib.guikit.PCGUIUtils;

import java.util.Locale;
import java.util.Random;

import org.json.JSONObject;

/**
 * Customized GCM broadcast receiver / notification handler
 */
@SuppressWarnings("unused,unchecked")
public class PCNotificationBroadcastReceiver extends GcmReceiver {

	/**
	 * getNotification sets OPEN and DELETE as the actions of the content and delete intents, which
	 * brings taps and dismissals back into onReceive.
	 */
	public static final String ACTION_PUSH_RECEIVE = "com.talvelio.lib.notification.RECEIVE";
	public static final String ACTION_PUSH_DELETE = "com.talvelio.lib.notification.DELETE";
	public static final String ACTION_PUSH_OPEN = "com.talvelio.lib.notification.OPEN";
	public static final String ACTION_PUSH_POPUP = "com.talvelio.lib.notification.POPUP";
	public static final String ACTION_PUSH_RESPONSE = "com.talvelio.lib.notification.RESPONSE";
	/**
	 * Manifest meta-data key that getSmallIconId reads to pick the status-bar icon.
	 */
	public static final String PROPERTY_PUSH_ICON = "com.parse.push.notification_icon";

	private static final String LOG_TAG = "GCM notification broadcast receiver";
	/**
	 * getNotification switches to big-text style above this length, so a 39-character message gets
	 * it and a 38-character one does not.
	 */
	protected static final int SMALL_NOTIFICATION_MAX_CHARACTER_LIMIT = 38;

    public PCNotificationBroadcastReceiver() {
		super();
	}

    @SuppressWarnings("all")
	@Override
    public void onReceive(Context context, Intent intent) {

		// When either check fails, every broadcast is dropped, GCM deliveries included, and
		// super.onReceive is never called.
		if ( PCNotificationConfig.USE_NOTIFICATIONS &&
				PCSharedPrefs.isNotificationsEnabled(context, PCNotificationConfig.SHARED_PREFS_CONFIG_PATH)) {

			String action = intent.getAction();
			switch (action) {
				case ACTION_PUSH_OPEN:
					onPushOpen(context, intent);
					break;
				case ACTION_PUSH_DELETE:
					// The deletion is reported before the onPushDismiss hook runs.
					PCNotificationStatistics.getInstance().onMessageDeleted(context, intent);
					onPushDismiss(context, intent);
					break;
				case ACTION_PUSH_RESPONSE:
					sendResponse(context, intent);
					break;
				// Any unrecognised action, including GCM's own delivery action, takes the receive
				// path.
				case ACTION_PUSH_RECEIVE:
				default:
					onPushReceive(context, intent);
					break;
			}
		}
	}

	/**
	 * Reads the four answer fields from the extras and forwards them unchanged; an absent key
	 * arrives as null.
	 */
	protected void sendResponse(Context context, Intent intent) {
		String answerToken = intent.getExtras().getString(PCNotificationConfig.DATA_KEY_ANSWER_TOKEN);
		String target = intent.getExtras().getString(PCNotificationConfig.DATA_KEY_TARGET);
		String value = intent.getExtras().getString(PCNotificationConfig.DATA_KEY_VALUE);
		String functionName = intent.getExtras().getString(PCNotificationConfig.DATA_KEY_API_FUNCTION);
		PCNotificationUtils.handleNotificationAction(context, intent, answerToken, target, value, functionName);
	}

	/**
	 * Re-broadcasts a copy of the extras under the payload's "action" string, limited to this
	 * app's package by setPackage; does nothing when there is no payload or no action.
	 */
	protected void processAction(Context context, Intent intent) {
		JSONObject pushData = PCNotificationUtils.getPushData(intent);
		if (pushData != null) {
			String action = pushData.optString("action", null);
			if (action != null) {
				Bundle extras = intent.getExtras();
				Intent actionIntent = new Intent();
				actionIntent.putExtras(extras);
				actionIntent.setAction(action);
				actionIntent.setPackage(context.getPackageName());
				context.sendBroadcast(actionIntent);
			}
		}
	}

	protected void onPushReceive(Context context, Intent intent) {
		JSONObject pushData = PCNotificationUtils.getPushData(intent);
		if (pushData != null) {

			// fill relevant fields if present
			boolean hasData = PCNotificationUtils.parseDataJSON(context, pushData, intent);
			if (hasData) {
				// notification from API
				NotificationManager manager = (NotificationManager)
						context.getSystemService(Context.NOTIFICATION_SERVICE);

				// The tag and id together identify the posted notification, so a later push with
				// the same hash and id replaces it rather than adding another; a missing id reads
				// as 0.
				String pushHash = intent.getExtras().getString(PCNotificationConfig.DATA_KEY_HASH);
				int pushId = intent.getExtras().getInt(PCNotificationConfig.DATA_KEY_ID);
				manager.notify(pushHash, pushId, PCNotificationUtils.buildNotification(context, intent));
				PCNotificationStatistics.getInstance().onMessageReceived(context, intent);
			} else {
				// The action broadcast is sent first, and a notification follows only when
				// getNotification finds a title or message.
				processAction(context, intent);
				Notification notification = getNotification(context, intent);
				if (notification != null) {
					PCNotificationUtils.showDefaultNotification(context, notification);

				}
			}
		} else {
			super.onReceive(context, intent);
		}

	}

	/**
	 * A payload "uri" opens through ACTION_VIEW; otherwise the popup intent is used. In both cases
	 * the extras are copied so the started activity sees the payload.
	 */
	protected void onPushOpen(Context context, Intent intent) {
		JSONObject pushData = PCNotificationUtils.getPushData(intent);
		if (pushData != null) {
			PCUtils.getActivityClass(context);
			String webUrl = pushData.optString("uri", null);
			Intent launchActivity;
			if (webUrl != null) {
				launchActivity = new Intent(Intent.ACTION_VIEW, Uri.parse(webUrl));
			} else {
				launchActivity = PCNotificationUtils.getPopupIntent(context, intent);
			}

			launchActivity.putExtras(intent.getExtras());
			PCNotificationUtils.startActivities(context, launchActivity);
		}
	}

	/**
	 * Empty hook for subclasses, called after the deletion has been reported.
	 */
	protected void onPushDismiss(Context context, Intent intent) {
	}

	/**
	 * Uses the manifest meta-data icon when present and non-zero, and otherwise falls back to the
	 * application icon.
	 */
	protected int getSmallIconId(Context context) {
		int iconId = 0;
		try {
			ApplicationInfo ai = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
			if (ai.metaData != null) {
				iconId = ai.metaData.getInt(PROPERTY_PUSH_ICON);
			}
		} catch (PackageManager.NameNotFoundException e) {
			// this shouldn't happen. A package should always be able to resolve
			// its own package name.
		}

		if (iconId == 0) {
			iconId = context.getApplicationInfo().icon;
		}
		return iconId;
	}

	/**
	 * Converts the same resource id that getSmallIconId returns into a Bitmap; getLargeIcon is the
	 * override point.
	 */
	protected Bitmap makeLargeIcon(Context context) {
		return PCGUIUtils.getBitmapForDrawable(context, getSmallIconId(context));
	}

	protected Bitmap getLargeIcon(Context context) {
		return makeLargeIcon(context);
	}

	/**
	 * Returns null unless the payload contains a message or a title key.
	 */
	protected Notification getNotification(Context context, Intent intent) {
		Notification notification = null;

		JSONObject pushData = PCNotificationUtils.getPushData(intent);
		if (pushData != null && (pushData.has(PCNotificationConfig.DATA_KEY_MESSAGE)
				|| pushData.has(PCNotificationConfig.DATA_KEY_TITLE))) {
			PackageManager pm = context.getPackageManager();
			ApplicationInfo info = context.getApplicationInfo();
			String appName = pm.getApplicationLabel(info).toString();
			String title, message, tickerText;

			// A missing title falls back to the app label. For example, {"message":"Hi"} in an app
			// labelled "Foo" gives the ticker "Foo: Hi".
			title = pushData.optString(PCNotificationConfig.DATA_KEY_TITLE, appName);
			message = pushData.optString(PCNotificationConfig.DATA_KEY_MESSAGE, "Notification received.");
			tickerText = String.format(Locale.getDefault(), "%s: %s", title, message);

			Bundle extras = intent.getExtras();
			// PendingIntents that differ only in extras match each other, so with a shared request
			// code FLAG_UPDATE_CURRENT would overwrite the extras of earlier notifications; random
			// codes make such clashes unlikely.
			Random random = new Random();
			int contentIntentRequestCode = random.nextInt();
			int deleteIntentRequestCode = random.nextInt();

			String packageName = context.getPackageName();
			Intent contentIntent = new Intent(ACTION_PUSH_OPEN);
			contentIntent.putExtras(extras);
			contentIntent.setPackage(packageName);

			Intent deleteIntent = new Intent(ACTION_PUSH_DELETE);
			deleteIntent.putExtras(extras);
			deleteIntent.setPackage(packageName);

			PendingIntent pContentIntent = PendingIntent.getBroadcast(context, contentIntentRequestCode,
					contentIntent, PendingIntent.FLAG_UPDATE_CURRENT);
			PendingIntent pDeleteIntent = PendingIntent.getBroadcast(context, deleteIntentRequestCode,
					deleteIntent, PendingIntent.FLAG_UPDATE_CURRENT);

			NotificationCompat.Builder parseBuilder = new NotificationCompat.Builder(context);

			parseBuilder
					.setContentTitle(title)
					.setContentText(message)
					.setTicker(tickerText)
					.setSmallIcon(getSmallIconId(context))
					.setLargeIcon(getLargeIcon(context))
					.setContentIntent(pContentIntent)
					.setDeleteIntent(pDeleteIntent)
					.setAutoCancel(true)
					.setDefaults(Notification.DEFAULT_ALL);

			if (message != null) {
				// The check uses the fallback text's length when the payload has no message.
				if (message.length() > SMALL_NOTIFICATION_MAX_CHARACTER_LIMIT) {
					parseBuilder.setStyle(new PCNotificationUtils.BigTextStyle().bigText(message));
				}
			}

			notification = parseBuilder.build();
		}

		return notification;
	}
}
