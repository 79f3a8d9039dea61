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
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The app's start: privacy gate, loading chain, first screen; no network at start. */
@RunWith(AppRunner.class)
public class StartTest {

    @Test
    public void privacyOkLoadsToFirstScreenWithSignInButtons() {
        AppHost host = new AppHost( false );
        host.launch();
        assertTrue( host.runUntil( () -> AppHost.findText( "Cancel" ) != null, 10000 ) );
        host.click( "OK" );
        assertTrue( host.runUntil( () -> AppHost.find( R.id.rl_sign_buttons ) != null, 30000 ) );
        assertEquals( EEContentType.FIRST, EEMainActivity.getScreenContent() );
        assertTrue( EEExternalData.isPrivacyAccepted() );
        assertTrue( host.server.getLog().containsAll( java.util.Arrays.asList( "apiDevice.register", "apiDevice.getParams", "apiLanguage.getAll" ) ) );
    }

    @Test
    public void privacyCancelClosesTheApp() {
        AppHost host = new AppHost( false );
        host.launch();
        assertTrue( host.runUntil( () -> AppHost.findText( "Cancel" ) != null, 10000 ) );
        host.click( "Cancel" );
        assertTrue( host.activity().isFinishing() );
    }

    @Test
    public void noNetworkShowsConnectionErrorAndRetryGoesOnLoading() {
        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService( Context.CONNECTIVITY_SERVICE );
        android.net.NetworkInfo network = connectivity.getActiveNetworkInfo();
        shadowOf( connectivity ).setActiveNetworkInfo( null );
        AppHost host = new AppHost( false );
        host.launch();
        assertTrue( host.runUntil( () -> AppHost.findText( "Retry" ) != null, 10000 ) );
        shadowOf( connectivity ).setActiveNetworkInfo( network );
        host.click( "Retry" );
        assertTrue( host.runUntil( () -> AppHost.findText( "Cancel" ) != null, 10000 ) );
        host.click( "OK" );
        assertTrue( host.runUntil( () -> AppHost.find( R.id.rl_sign_buttons ) != null, 30000 ) );
        assertNotNull( host.server.getLog() );
    }
}
