/*
 * Turns the extras of a received notification Intent into fixed values read through getters.
 * Title, message, start screen and browser link stay null when absent, while package and activity
 * fall back to this package and PCGCMDialogActivity. The resource package is the given default, or
 * the resolved package when that is null. The main activity name is always EEMainActivity's.
 */
package com.talvelio.lib.googlecloudmessaging;

import android.content.Intent;
import android.os.Bundle;

import com.talvelio.easyeat.EEMainActivity;

public class PCNotificationData
{
    /**
     * The package this class lives in.
     */
    public static final String DEFAULT_PACKAGE  = PCNotificationData.class.getPackage().getName();
    /**
     * A simple class name, not a fully qualified one.
     */
    public static final String DEFAULT_ACTIVITY = PCGCMDialogActivity.class.getSimpleName();

    public static final String BROWSER_PACKAGE = "Browser";

    private String mTitle = null;
    private String mMessage = null;
    private String mPackageName = null;
    private String mActivityName = null;
    private String mResPackageName = null;
    private String mMainActivityName = EEMainActivity.class.getName();
    private String mStartScreen = null;
    private String mLink = null;

        public PCNotificationData(Intent data, String defPackageName)
        {
            // Bundle.getString returns null for a missing key, which is what each check below
            // relies on.
            Bundle bundle = data.getExtras();

            String tmp = bundle.getString("title");
            if (tmp != null) mTitle = tmp;

            tmp = bundle.getString("message");
            if (tmp != null) mMessage = tmp;

            tmp = bundle.getString("package");
            if (tmp == null) tmp = PCNotificationData.DEFAULT_PACKAGE;
            mPackageName = tmp;

            // For example, with extras lacking "package" and a default of the app's package,
            // mPackageName is DEFAULT_PACKAGE while mResPackageName is the app's package.
            if (defPackageName == null)
                defPackageName = mPackageName;
            mResPackageName = defPackageName;

            tmp = bundle.getString("activity");
            if (tmp == null) tmp = PCNotificationData.DEFAULT_ACTIVITY;
            mActivityName = tmp;

            tmp = bundle.getString("startScreen");
            if (tmp != null) mStartScreen = tmp;

            tmp = bundle.getString("browser_link");
            if (tmp != null) mLink = tmp;
        }

        public String getTitle() { return mTitle; }

        public String getMessage() { return mMessage; }

        public String getPackageName() { return mPackageName; }

        public String getActivityName() { return mActivityName; }

        public String getResPackageName() { return mResPackageName; }

        public String getStartScreen() { return mStartScreen; }

        public String getLink() { return mLink; }

        public String getMainActivityName() { return mMainActivityName; }
}
