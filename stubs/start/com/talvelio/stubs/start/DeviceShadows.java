/*
 * The host's part: where Robolectric's stand-ins for the device differ from a device, these answer as
 * a device does. src/test/resources/robolectric.properties applies them to every run.
 */
package com.talvelio.stubs.start;

import android.app.Activity;
import android.app.Instrumentation;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.webkit.WebBackForwardList;
import android.webkit.WebView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowWebView;

public class DeviceShadows {

    /** A device's WebView takes restoreState(null) (a fresh web screen) as nothing to restore; Robolectric's throws. */
    @Implements(WebView.class)
    public static class DeviceWebView extends ShadowWebView {
        @Implementation
        protected WebBackForwardList restoreState( Bundle inState ) {
            return inState == null ? null : super.restoreState( inState );
        }
    }

    /** A device starts the activities of a task stack started from a receiver (TaskStackBuilder); Robolectric drops them. */
    @Implements(Instrumentation.class)
    public static class DeviceInstrumentation extends ShadowInstrumentation {
        @Implementation
        protected int execStartActivitiesAsUser( Context who, IBinder thread, IBinder token, Activity target, Intent[] intents, Bundle options, int userId ) {
            execStartActivities( who, thread, token, target, intents, options );
            return 0;
        }
    }
}
