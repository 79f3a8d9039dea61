package com.talvelio.lib;

import android.util.Log;

/**
 * Logcat wrapper. Prints on every build type, from any thread. When in-app tracking is on, every
 * printed line is also added to the {@link PCAppTracker} history (sent with crash reports).
 */
public class PCLog {
    private static volatile boolean mInAppTrackingEnabled = false;

    private final String mTag;

    public PCLog(String tag) {
        mTag = tag;
    }

    public void print(int level, String msg) {
        print(level, mTag, msg);
    }

    public void print(int level, Throwable e) {
        String msg;
        if (e == null)
            msg = "null";
        else {
            msg = Log.getStackTraceString(e);
            // getStackTraceString gives "" for UnknownHostException
            if (msg == null || msg.isEmpty())
                msg = e.toString();
        }
        print(level, mTag, msg);
    }

    public static void print(int level, String tag, String msg) {
        // Log.println throws on a null message and rejects priorities outside VERBOSE..ASSERT
        int priority = Math.max(Log.VERBOSE, Math.min(Log.ASSERT, level));
        String safeTag = (tag != null) ? tag : "PCLog";
        String safeMsg = (msg != null) ? msg : "null";
        Log.println(priority, safeTag, safeMsg);
        if (mInAppTrackingEnabled)
            PCAppTracker.trackLog(priority, safeTag, safeMsg);
    }

    public static void setInAppTrackingEnabled(boolean enabled) {
        mInAppTrackingEnabled = enabled;
    }
}
