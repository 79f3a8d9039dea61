/*
 * The app's start, as its user would start it, under Robolectric (its host here): the README's start
 * command runs this. It starts the replacement API server, launches EEMainActivity, accepts the privacy
 * warning as the user would, lets the loading chain run to the first screen with its sign-in buttons,
 * prints each screen on the way and saves a screenshot of the last one (target/start-screen.png).
 */
package com.talvelio.stubs.start;

import com.talvelio.easyeat.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

@RunWith(AppRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {
    @Test
    public void start() throws Exception {
        AppHost host = new AppHost( true );
        host.launch();
        host.runUntil( () -> AppHost.findText( "OK" ) != null, 10000 );
        host.click( "OK" );
        host.runUntil( () -> AppHost.find( R.id.rl_sign_buttons ) != null, 30000 );
        // the device has no Google Play services: the user closes the app's notice of it
        while ( AppHost.findText( "OK" ) != null )
            host.click( "OK" );
        host.screenshot( new File( "target/start-screen.png" ) );
        System.out.println( "server log: " + host.server.getLog() );
    }
}
