package com.talvelio.lib.notificationkit;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.gcm.GcmListenerService;
import com.talvelio.lib.PCLog;

/**
 * Relays each received GCM message as a broadcast that carries the data bundle unchanged.
 */
public class PCGCMListenerService extends GcmListenerService {

	private static final String LOG_TAG = "GCM listener service";

	/**
	 * Called when message is received.
	 *
	 * @param from SenderID of the sender.
	 * @param data Data bundle containing message data as key/value pairs.
	 */
	@Override
	public void onMessageReceived(String from, Bundle data) {
		super.onMessageReceived(from, data);

		printLog(String.format("onMessageReceived( '%s', '%s' )", from, data.toString()));

		// Send a broadcast that a notification arrived
		Intent intent = new Intent("com.talvelio.lib.notification.RECEIVE");

		// Add all info
		intent.putExtras(data);

		// Only this app's receivers for this action get the message extras.
		intent.setPackage(getPackageName());
		sendBroadcast(intent);
	}

	/**
	 * Called when message is deleted.
	 */
	@Override
	public void onDeletedMessages() {
		super.onDeletedMessages();
		printLog("onDeletedMessages()");
	}

	/**
	 * Called when message was sent
	 *
	 * @param msgId The ID of the message that was sent.
	 */
	@Override
	public void onMessageSent(String msgId) {
		super.onMessageSent(msgId);
		printLog(String.format("onMessageSent( '%s' )", msgId));
	}

	/**
	 * Called when there was an error sending a message.
	 *
	 * @param msgId The ID of the message that encountered the error.
	 * @param error A message describing the error.
	 */
	@Override
	public void onSendError(String msgId, String error) {
		super.onSendError(msgId, error);
		printLog(String.format("onSendError( '%s', '%s' )", msgId, error));
	}

	private void printLog(String message) {
		// Logs at debug level on every build, whereas the ID listener service logs only on
		// debuggable builds.
		PCLog.print(Log.DEBUG, LOG_TAG, message);
	}
}
