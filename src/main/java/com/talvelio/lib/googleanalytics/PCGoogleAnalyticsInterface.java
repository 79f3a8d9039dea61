/*
 * Static facade over the Google Analytics SDK that owns one GoogleAnalytics instance and a cache
 * of one Tracker per PCGATrackerType. setInstance must run first, because getTracker builds
 * trackers lazily from the stored tracking id and every send method goes through getTracker. When
 * automatic dispatch is on, each send then flushes queued hits through dispatchEvents. The session
 * timeout is shared: it configures new trackers and is pushed to cached ones when it changes.
 * Activity start and stop reports flush pending hits before they are forwarded to the SDK.
 */
package com.talvelio.lib.googleanalytics;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.talvelio.lib.PCLog;

import java.util.HashMap;

public class PCGoogleAnalyticsInterface {
	
	private static final PCLog		mLog			= new PCLog(PCGoogleAnalyticsInterface.class.getName());
	
	private static GoogleAnalytics 	mAnalyticsInstance;
	/**
	 * Filled lazily by getTracker and holds at most one tracker per type, so repeated calls reuse
	 * the same configured tracker.
	 */
	private static HashMap<PCGATrackerType, Tracker> mTrackers;
	/**
	 * Seconds; 300 until setSessionTimeOut changes it.
	 */
	private static long				mSessionTimeOut;
	private static HashMap<PCGATrackerType, String> mTrackerTypeScreenAliases;
	private static String			mUserID;
	private static String			mTrackingId;
	/**
	 * Seconds; this value reaches the GoogleAnalytics instance only through
	 * setLocalDispatchPeriod.
	 */
	private static int				mLocalDispatchPeriod;
	/**
	 * When true, every hit sent by sendEvent or sendTimingEvent is followed at once by
	 * dispatchLocalHits.
	 */
	private static boolean			mAutoDispatch;
	
	static {
		mTrackers = new HashMap<PCGATrackerType, Tracker>();
		mSessionTimeOut = 300;
		mLocalDispatchPeriod = 120;
	}
	
	public static void setUserID(String id) {
		mUserID = id;
	}
	
	private static String getUserID() {
		return mUserID;
	}
	
	/**
	 * Stores the id used by every later newTracker call. Trackers already cached keep the id they
	 * were built with.
	 */
	public static void setInstance(Context context, String id, boolean automaticDispatch) {
		mAnalyticsInstance = GoogleAnalytics.getInstance(context);
		mTrackingId = id;
		mAutoDispatch = automaticDispatch;
	}
	
	public static void setTrackerTypeScreenAliases(HashMap<PCGATrackerType, String> trackerTypeScreenAliases) {
		mTrackerTypeScreenAliases = trackerTypeScreenAliases;
	}
	
	/**
	 * Returns the cached tracker for the type, or else creates, configures and caches one. It
	 * returns null, with a warning, only when setInstance has not run and no tracker is cached for
	 * that type.
	 */
	public static synchronized Tracker getTracker(PCGATrackerType trackerType) {
		if (trackerType == null) {
			throw new IllegalArgumentException("trackerType cannot be null");
		}
		Tracker t = mTrackers.get(trackerType);
		if (t == null) {
			if (mAnalyticsInstance == null) {
				mLog.print(Log.WARN, "getTracker( ) failed due to NULL AnalyticsInstance!");
				return null;
			}
			t = mAnalyticsInstance.newTracker(mTrackingId);
			// The screen name defaults to the enum name, for example "GLOBAL_TRACKER". A non-empty
			// alias mapped to the type replaces it.
			t.setScreenName(trackerType.toString());
			if (mTrackerTypeScreenAliases != null) {
				String screenAlias = mTrackerTypeScreenAliases.get(trackerType);
				if (mTrackerTypeScreenAliases != null
						&& screenAlias != null && !screenAlias.isEmpty()) {
					t.setScreenName(screenAlias);
				}
			}
			// Only APP_TRACKER records activity screens automatically; the other types send only
			// explicit hits.
			switch (trackerType) {
				case APP_TRACKER:
					t.enableAutoActivityTracking(true);
					break;
				default:
					break;
			}
			t.setSessionTimeout(mSessionTimeOut);
			t.setSampleRate(100.0);
			t.enableExceptionReporting(true);
			mTrackers.put(trackerType, t);
			t = mTrackers.get(trackerType);
		}
		return t;
	}
	
	/**
	 * Applies to trackers already cached and, through the stored value, to any created later.
	 */
	public static void setSessionTimeOut(long timeOutSecs) {
		mSessionTimeOut = timeOutSecs;
		for (Tracker t : mTrackers.values()) {
			t.setSessionTimeout(mSessionTimeOut);
		}
	}
	
	/**
	 * Only flushes queued hits, and only when an instance exists; no session state is reset here.
	 */
	public static synchronized void stopSession() {
		if (isInitialized()) {
			dispatchEvents();
		}
	}
	
	/**
	 * If the instance is missing but a tracking id was stored, the instance is rebuilt from this
	 * activity with the stored dispatch setting. Pending hits are then flushed before the start is
	 * reported.
	 */
	public static void reportActivityStart(Activity activity) {
		if (!isInitialized() && mTrackingId != null) {
			setInstance(activity, mTrackingId, mAutoDispatch);
		}
		stopSession();
        mAnalyticsInstance.reportActivityStart(activity);
    }

	/**
	 * Same recovery and flush as reportActivityStart, then reports the stop.
	 */
	public static void reportActivityStop(Activity activity) {
		if (!isInitialized() && mTrackingId != null) {
			setInstance(activity, mTrackingId, mAutoDispatch);
		}
		stopSession();
        mAnalyticsInstance.reportActivityStop(activity);
    }
	
	/**
	 * Uses the instance directly, so setInstance must have run first.
	 */
	public static void setLocalDispatchPeriod(int dispatchPeriodInSeconds) {
        mLocalDispatchPeriod = dispatchPeriodInSeconds;
        mAnalyticsInstance.setLocalDispatchPeriod(mLocalDispatchPeriod);
	}
	
	/**
	 * A null type throws. When no tracker is available, the event is only logged as a warning and
	 * dropped.
	 */
	public static synchronized void sendEvent(PCGATrackerType trackerType
			, String category, String action, String label) {
		if (trackerType == null) {
			throw new IllegalArgumentException("trackerType cannot be null");
		}
		Tracker tracker = getTracker(trackerType);
		if (tracker == null) {
			mLog.print(Log.WARN, String.format("Send event failed due to NULL tracker with type %s."
					, trackerType.name()));
			return;
		}
		tracker.send(new HitBuilders.EventBuilder(category, action).setLabel(label).build());
		if (mAutoDispatch) {
			dispatchEvents();
		}
	}
	
	public static void sendEvent(PCGAEvent event) {
		sendEvent(event.getTrackerType(), event.getCategory(), event.getAction(), event.getLabel());
	}
	
	/**
	 * Unlike sendEvent, this throws NullPointerException when setInstance has not run, rather than
	 * logging and returning.
	 */
	public static synchronized void sendTimingEvent(PCGATrackerType trackerType
			, String category, String variable, long value) {
		if (!isInitialized()) {
			throw new NullPointerException("GoogleAnalytics instance not initialized!");
		}
		Tracker tracker = getTracker(trackerType);
		if (tracker == null) {
			mLog.print(Log.WARN, "sendTimingEvent( ) failed due to NULL tracker!");
			return;
		}
		tracker.send(new HitBuilders.TimingBuilder(category, variable, value).build());
		if (mAutoDispatch) {
			dispatchEvents();
		}
	}
	
	/**
	 * Stops the timer first, so the value sent is the elapsed time truncated to whole seconds. The
	 * minute, hour and day variants below differ only in the unit.
	 */
	public static void sendTimingEventSeconds(PCGATimingEvent event) {
		event.stopTimer();
		sendTimingEvent(event.getTrackerType(), event.getCategory(), event.getVariable(), event.getSecondsCount());
	}
	
	public static void sendTimingEventMinutes(PCGATimingEvent event) {
		event.stopTimer();
		sendTimingEvent(event.getTrackerType(), event.getCategory(), event.getVariable(), event.getMinutesCount());
	}
	
	public static void sendTimingEventHours(PCGATimingEvent event) {
		event.stopTimer();
		sendTimingEvent(event.getTrackerType(), event.getCategory(), event.getVariable(), event.getHoursCount());
	}
	
	public static void sendTimingEventDays(PCGATimingEvent event) {
		event.stopTimer();
		sendTimingEvent(event.getTrackerType(), event.getCategory(), event.getVariable(), event.getDaysCount());
	}
	
	/**
	 * Sends a screen view under the tracker's configured screen name. Unlike the other senders, it
	 * never dispatches immediately, even with automatic dispatch on.
	 */
	public static void sendView(PCGATrackerType trackerType) {
		Tracker tracker = getTracker(trackerType);
		if (tracker == null) {
			mLog.print(Log.WARN, "sendView( ) failed due to NULL tracker!");
			return;
		}
		tracker.send(new HitBuilders.ScreenViewBuilder().build());
	}

	/**
	 * Requires setInstance to have run, because the instance is used without a null check.
	 */
	public static synchronized void dispatchEvents() {
    	mAnalyticsInstance.dispatchLocalHits();
    }
	
	public static GoogleAnalytics getCurrentInstance() {
		return mAnalyticsInstance;
    }
	
	public static boolean isInitialized() {
		return (getCurrentInstance() != null);
	}
}
