/*
 * Drives the app's start in a Robolectric-hosted activity. Each test launches a fresh AppHost and
 * waits for the privacy dialog, which it finds by its Cancel button. The test then answers the
 * dialog and checks where loading ends: the first screen's sign-in buttons, a finishing activity,
 * or a Retry prompt. The fake server's request log shows which API calls were made and in what
 * order. A connectivity shadow lets the app start without an active network.
 */
package com.talvelio.easyeat;

import android.net.ConnectivityManager;
import android.content.Context;

import com.talvelio.easyeat.datatypes.EEContentType;
import com.talvelio.easyeat.support.EEExternalData;
import com.talvelio.stubs.start.AppHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import com.talvelio.stubs.start.AppRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The app's start: privacy gate, loading chain, first screen; no network at start. */
@RunWith(AppRunner.class)
public class StartTest {

    @Test
    public void privacyOkLoadsToFirstScreenWithSignInButtons() {
        AppHost host = new AppHost( false );
        host.launch();
        // The privacy dialog is recognised by its Cancel button, and the OK that follows accepts
        // it, as the isPrivacyAccepted check below confirms.
        assertTrue( host.runUntil( () -> AppHost.findText( "Cancel" ) != null, 10000 ) );
        host.click( "OK" );
        assertTrue( host.runUntil( () -> AppHost.find( R.id.rl_sign_buttons ) != null, 30000 ) );
        assertEquals( EEContentType.FIRST, EEMainActivity.getScreenContent() );
        assertTrue( EEExternalData.isPrivacyAccepted() );
        java.util.List<String> log = host.server.getLog();
        assertTrue( log.containsAll( java.util.Arrays.asList( "apiDevice.register", "apiDevice.getParams", "apiLanguage.getAll" ) ) );
        assertTrue( log.indexOf( "apiDevice.getParams" ) < log.indexOf( "apiLanguage.getAll" ) ); // the update check after the params drives the loading on
        assertFalse( EEMainActivity.isLoading() );
        assertEquals( "Log in", ( (android.widget.TextView) AppHost.find( R.id.button_login ) ).getText().toString() );
    }

    @Test
    public void firstScreenStaysWhenTheSystemCancelsItsPermissionRequest() {
        AppHost host = new AppHost( false );
        host.launch();
        assertTrue( host.runUntil( () -> AppHost.findText( "Cancel" ) != null, 10000 ) );
        host.click( "OK" );
        host.cancelPermissions = true;          // the accounts permission asked on the first screen
        assertTrue( host.runUntil( () -> AppHost.find( R.id.rl_sign_buttons ) != null, 30000 ) );
        // The condition is never true, so this call just runs the app for the full second. Any
        // late reaction to the cancelled permission request has then happened before the screen
        // and the activity are checked.
        host.runUntil( () -> false, 1000 );
        assertEquals( EEContentType.FIRST, EEMainActivity.getScreenContent() );
        assertFalse( host.activity().isFinishing() );
        UserSteps.logIn( host, "demo@easyeat.example", "demo1234" );
        assertTrue( host.runUntil( EEMainActivity::isLoggedIn, 30000 ) );
    }

    @Test
    public void privacyCancelClosesTheApp() {
        AppHost host = new AppHost( false );
        host.launch();
        assertTrue( host.runUntil( () -> AppHost.findText( "Cancel" ) != null, 10000 ) );
        host.click( "Cancel" );
        // Refusing the privacy terms finishes the activity, which is how the app closes.
        assertTrue( host.activity().isFinishing() );
    }

    @Test
    public void noNetworkShowsConnectionErrorAndRetryGoesOnLoading() {
        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService( Context.CONNECTIVITY_SERVICE );
        // The active network is kept here so it can be restored before Retry, letting the second
        // attempt load normally.
        android.net.NetworkInfo network = connectivity.getActiveNetworkInfo();
        shadowOf( connectivity ).setActiveNetworkInfo( null );
        AppHost host = new AppHost( false );
        host.launch();
        assertTrue( host.runUntil( () -> AppHost.findText( "Retry" ) != null, 10000 ) );
        // With no network the start stops before any API request is sent.
        assertTrue( host.server.getLog().isEmpty() );
        shadowOf( connectivity ).setActiveNetworkInfo( network );
        host.click( "Retry" );
        assertTrue( host.runUntil( () -> AppHost.findText( "Cancel" ) != null, 10000 ) );
        host.click( "OK" );
        assertTrue( host.runUntil( () -> AppHost.find( R.id.rl_sign_buttons ) != null, 30000 ) );
        // The params and languages are fetched only after Retry, in the same chain as a normal
        // start.
        assertTrue( host.server.getLog().containsAll( java.util.Arrays.asList( "apiDevice.getParams", "apiLanguage.getAll" ) ) );
    }
}
