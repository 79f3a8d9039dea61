package com.talvelio.easyeat;

import android.app.Application;
import android.content.Context;

import com.talvelio.lib.notificationkit.PCParseInterface;

/**
 * The application class named in the manifest. It keeps the application context for the static
 * initialisers of RuntimeFlags and EEMainActivity, which run before any activity exists.
 */
public class EEApplication extends Application {

    private static Context mAppContext = null;
    private static boolean mParseSetUp = false;

    @Override
    protected void attachBaseContext( Context base ) {
        super.attachBaseContext( base );
        mAppContext = this;
    }

    public static Context getAppContext() { return mAppContext; }

    @Override
    public void onCreate() {
        super.onCreate();
        // Parse is set up once a process, before EEMainActivity tracks the app's opening with it.
        if ( Constants.USE_PARSE_NOTIFICATIONS && !mParseSetUp ) {
            mParseSetUp = true;
            PCParseInterface.setUpPushes( this, Constants.PARSE_APPLICATION_ID, Constants.PARSE_CLIENT_KEY );
        }
    }

    /**
     * Puts the flags changed at runtime back to their defaults before the application reloads.
     * The DEV/LIVE choice and the API URL are kept.
     */
    public static void resetFlags() {
        RuntimeFlags.USE_GOOGLE_PLAY_BILLING = true;
        Constants.EEAppConfig.USE_FEEDBACK = true;
    }
}
