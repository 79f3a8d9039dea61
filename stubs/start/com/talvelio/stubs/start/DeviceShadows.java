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
import android.view.MotionEvent;
import android.webkit.WebBackForwardList;
import android.webkit.WebView;

import java.util.Map;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowWebView;

public class DeviceShadows {

    /** A device's WebView, where Robolectric's engine answers otherwise. */
    @Implements(WebView.class)
    public static class DeviceWebView extends ShadowWebView {
        @RealObject public WebView mReal;

        /**
         * A device's engine loads each page: it enters the history, and the client hears it start, then finish
         * (posted on the main looper). A javascript: URL runs in the page and makes no new page.
         */
        @Implementation
        protected void loadUrl( String url, Map<String, String> headers ) {
            if ( url.startsWith( "javascript:" ) )
                return;
            performSuccessfulPageLoadClientCallbacks();
            super.loadUrl( url, headers );
            pushEntryToHistory( url );
        }

        /** The data of the last postUrl. */
        public byte[] mPostData;

        /** A device's engine posts the data to the URL and loads the page it answers with. */
        @Implementation
        protected void postUrl( String url, byte[] postData ) {
            mPostData = postData;
            loadUrl( url, null );
        }

        /** The user follows a link on the page: true when the app's client took the link over, else the engine loads it. */
        public boolean followLink( String url ) {
            if ( getWebViewClient().shouldOverrideUrlLoading( mReal, url ) )
                return true;
            loadUrl( url, null );
            return false;
        }

        /** A device's engine takes the frame that the parent lays the view out in; Robolectric's takes none and leaves the page 0x0. */
        @Implementation
        protected boolean setFrame( int left, int top, int right, int bottom ) {
            return mReal.new PrivateAccess().super_setFrame( left, top, right, bottom );
        }

        /** A device's engine takes each touch on the page (to scroll, zoom or click it); Robolectric's takes none, so a gesture ends at its first event. */
        @Implementation(methodName = "onTouchEvent")
        protected boolean takeTouchEvent( MotionEvent event ) {
            return true;
        }

        /** A device's WebView takes restoreState(null) (a fresh web screen) as nothing to restore; Robolectric's throws. */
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
