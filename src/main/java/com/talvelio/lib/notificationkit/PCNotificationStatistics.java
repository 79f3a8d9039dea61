/*
 * Turns notification lifecycle events (received, deleted, processed, opened) into JSON reports
 * sent by POST to the statistics endpoint. Each public on* method logs and then calls reportEvent
 * with its event code, using a lazily created shared instance. reportEvent needs intent extras
 * that carry an answer token, and creates the device profile if needed so the device UID can be
 * included. It builds the JSON as a formatted string, adds target and value only for processed
 * events, and sends it with the shared config listener. When the token or the endpoint is missing,
 * it logs instead of sending.
 */
package com.talvelio.lib.notificationkit;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.talvelio.lib.PCDeviceProfile;
import com.talvelio.lib.PCLog;
import com.talvelio.lib.PCUtils;
import com.talvelio.lib.webkit.PCRequestProperties;
import com.talvelio.lib.webkit.PCWebUtils;

import java.util.Locale;

import org.json.JSONObject;

public class PCNotificationStatistics {

	private static final String LOG_TAG = "Notification Statistics";
	/**
	 * Created on the first getInstance call and reused after that.
	 */
	private static PCNotificationStatistics mInstance;

	/**
	 * Codes sent as a quoted string in the "event" field; for example, a deletion sends
	 * "event":"40".
	 */
	private static final int EVENT_NOTIFICATION_RECIEVED = 10;
	private static final int EVENT_NOTIFICATION_DELETED = 40;
	private static final int EVENT_NOTIFICATION_PROCESSED = 30;
	private static final int EVENT_NOTIFICATION_OPENED = 50;

	private PCNotificationStatistics() {

	}

	/**
	 * Returns a new instance on every call, separate from the one that getInstance holds.
	 */
	public static PCNotificationStatistics init() {
		return new PCNotificationStatistics();
	}

	public static PCNotificationStatistics getInstance() {
		if (mInstance == null) {
			mInstance = PCNotificationStatistics.init();
		}
		return mInstance;
	}

	private void reportEvent(Context context, Intent intent, int eventType) {
		// Returns without logging when the intent or its extras are null.
		if (intent != null && intent.getExtras() != null) {
			Bundle extras = intent.getExtras();
			String answerToken = extras.getString(PCNotificationConfig.DATA_KEY_ANSWER_TOKEN);
			if (answerToken != null) {
				// The device UID goes into every report, so the profile is created here when none
				// exists yet.
				if (PCDeviceProfile.getInstance() == null) {
					PCDeviceProfile.initDefaultProfile(context);
				}
				// Defaults to an empty string so that the uuid field is always present.
				String notificationUUID = extras.getString(PCNotificationConfig.DATA_KEY_UUID, "");
				// Locale.US keeps %d in ASCII digits. The result has the form {"<device
				// key>":"<uid>", "aToken":"<token>", "uuid":"<uuid>", "event":"10"}; the token
				// and uuid are quoted and escaped so they cannot break the JSON.
				String reportDataToServer = String.format(Locale.US,
						"{\"%s\":\"%s\", \"%s\":%s, \"%s\":%s, \"%s\":\"%d\"}",
						PCNotificationConfig.DATA_KEY_DEVICE_ID,
						PCDeviceProfile.getInstance().getDeviceUID(),
						PCNotificationConfig.DATA_KEY_ANSWER_TOKEN,
						JSONObject.quote(answerToken),
						PCNotificationConfig.DATA_KEY_UUID,
						JSONObject.quote(notificationUUID),
						PCNotificationConfig.DATA_KEY_EVENT,
						eventType);
				JSONObject statisticsData = null;
				// Only PROCESSED adds fields; the other three valid codes parse the base string
				// unchanged.
				switch (eventType) {
					case EVENT_NOTIFICATION_RECIEVED:
						statisticsData = PCUtils.stringToJSON(reportDataToServer);
						break;
					case EVENT_NOTIFICATION_PROCESSED:
						String target = extras.getString(PCNotificationConfig.DATA_KEY_TARGET);
						String value = extras.getString(PCNotificationConfig.DATA_KEY_VALUE);
						// Removes the closing brace, appends any non-null target and value, and
						// closes the object again; for example, {…"event":"30"} with target x
						// becomes {…"event":"30", "target":"x"}.
						reportDataToServer = reportDataToServer.replace("}", "");
						// values are quoted and escaped so they cannot break the JSON
						if (target != null) {
							reportDataToServer += String.format(", \"%s\":%s", PCNotificationConfig.DATA_KEY_TARGET, JSONObject.quote(target));
						}
						if (value != null) {
							reportDataToServer += String.format(", \"%s\":%s", PCNotificationConfig.DATA_KEY_VALUE, JSONObject.quote(value));
						}
						reportDataToServer += "}";
						statisticsData = PCUtils.stringToJSON(reportDataToServer);
						break;
					case EVENT_NOTIFICATION_DELETED:
						statisticsData = PCUtils.stringToJSON(reportDataToServer);
						break;
					case EVENT_NOTIFICATION_OPENED:
						statisticsData = PCUtils.stringToJSON(reportDataToServer);
						break;
					// An unknown code is logged and returns before any request is built.
					default:
						PCLog.print(Log.ERROR, LOG_TAG, String.format(Locale.US, "Invalid notification event type %d", eventType));
						return;
				}
				// This text appears only in log messages, when no statistics endpoint is
				// configured.
				String url = "<INVALID_URL>";
				if (PCNotificationConfig.GCM_STATISTICS_API != null) {
					url = PCNotificationConfig.NOTIFICATION_API_URL.concat(PCNotificationConfig.GCM_STATISTICS_API);
				}
				// Sends only when both the endpoint and the parsed JSON are present; otherwise it
				// logs the event, the URL and the data or its placeholder.
				if (PCNotificationConfig.GCM_STATISTICS_API != null && statisticsData != null) {
					PCRequestProperties requestProps = new PCRequestProperties(url, "POST");
					requestProps.setHeader("Accept", "application/json");
					requestProps.setHeader("Content-type", "application/json");
					requestProps.setDoInput(true);
					requestProps.setDoOutput(true);
					requestProps.setUseCaches(false);
					if (PCNotificationConfig.NOTIFICATION_API_USES_AUTHENTIFICATION) {
						requestProps.setBasicAuthentication(PCNotificationConfig.NOTIFICATION_API_ACCOUNT, PCNotificationConfig.NOTIFICATION_API_PASSWORD);
					}
					// Whatever the server returns goes to the config's shared listener.
					PCWebUtils.sendJSON(requestProps, statisticsData, PCNotificationConfig.REQUEST_LISTENER);
				} else {
					PCLog.print(Log.ERROR, LOG_TAG, String.format(Locale.US,
							"Report about notification event %d not sent to %s for notification with extras: %s",
							eventType,
							url,
							statisticsData == null ? "<INVALID_DATA>" : statisticsData.toString()));
				}
			} else {
				// Without an answer token nothing is sent, and the full extras bundle is logged as
				// a warning.
				String url = "<INVALID_URL>";
				if (PCNotificationConfig.GCM_STATISTICS_API != null) {
					url = PCNotificationConfig.NOTIFICATION_API_URL.concat(PCNotificationConfig.GCM_STATISTICS_API);
				}
				PCLog.print(Log.WARN, LOG_TAG, String.format(Locale.US,
						"Answer token missed! Report about notification event %d not sent to %s for notification with extras: %s.",
						eventType,
						url,
						extras.toString()));
			}
		}
	}

	public void onMessageReceived(Context context, Intent intent) {
		PCLog.print(Log.DEBUG, LOG_TAG, "onMessageReceived( )");
		// The receiver calls this after posting an API notification.
		reportEvent(context, intent, EVENT_NOTIFICATION_RECIEVED);
	}

	public void onMessageDeleted(Context context, Intent intent) {
		PCLog.print(Log.DEBUG, LOG_TAG, "onMessageDeleted( )");
		// The receiver calls this for DELETE broadcasts, before its onPushDismiss hook.
		reportEvent(context, intent, EVENT_NOTIFICATION_DELETED);
	}

	public void onMessageProcessed(Context context, Intent intent) {
		PCLog.print(Log.DEBUG, LOG_TAG, "onMessageProcessed( )");
		reportEvent(context, intent, EVENT_NOTIFICATION_PROCESSED);
	}

	public void onMessageOpened(Context context, Intent intent) {
		PCLog.print(Log.DEBUG, LOG_TAG, "onMessageOpened( )");
		reportEvent(context, intent, EVENT_NOTIFICATION_OPENED);
	}
}
