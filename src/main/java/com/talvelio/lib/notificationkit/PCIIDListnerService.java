package com.talvelio.lib.notificationkit;

import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import com.google.android.gms.iid.InstanceIDListenerService;
import com.talvelio.lib.PCLog;
import com.talvelio.lib.PCUtils;
import com.talvelio.lib.googlecloudmessaging.PCGCMManager;

/**
 * Logs its lifecycle calls and forwards token refreshes to PCGCMManager.
 */
public class PCIIDListnerService extends InstanceIDListenerService {

	private static final String LOG_TAG = "GCM ID listener service";

	@Override
	public void onCreate() {
		printLog("onCreate()");
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		printLog("onDestroy()");
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		printLog(String.format("onBind( '%s' )", intent.toString()));
		return super.onBind(intent);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		printLog(String.format("onStartCommand( '%s', '%d', '%s' )",
		                       intent.toString(),
		                       flags,
		                       startId));

		// Every start command triggers a token refresh, not only refreshes started by the system.
		onTokenRefresh();

		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Called if InstanceID token is updated. This may occur if the security
	 * of the previous token had been compromised. Note that this is called
	 * when the InstanceID token is initially generated so this is where
	 * you would retrieve the token.
	 */
	@Override
	public void onTokenRefresh() {
		printLog("onTokenRefresh()");
		// The manager is notified before super handles the refresh.
		PCGCMManager.onTokenRefresh(this);
		super.onTokenRefresh();
	}

	private void printLog(String message) {
		// Logs only when the app build is debuggable.
		if (PCUtils.isDebuggableBuild(getApplicationContext()))
			PCLog.print(Log.DEBUG, LOG_TAG, message);
	}
}
