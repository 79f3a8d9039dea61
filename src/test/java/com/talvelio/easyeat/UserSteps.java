package com.talvelio.easyeat;

import android.view.View;
import android.widget.EditText;

import com.talvelio.easyeat.datatypes.EERequestInfo;
import com.talvelio.easyeat.datatypes.EERequestType;
import com.talvelio.lib.PCDeviceProfile;
import com.talvelio.stubs.start.AppHost;

import static org.junit.Assert.assertTrue;

/** The user's steps that many tests begin with: the app's start to its first screen, and the e-mail login. */
final class UserSteps {

    /** Starts the app, accepts the privacy warning and closes the device's Google Play services notices. */
    static AppHost toFirstScreen() {
        return toFirstScreen( new AppHost( false ) );
    }

    static AppHost toFirstScreen( AppHost host ) {
        host.launch();
        assertTrue( host.runUntil( () -> AppHost.findText( "Cancel" ) != null, 10000 ) );
        host.click( "OK" );
        assertTrue( host.runUntil( () -> AppHost.find( R.id.rl_sign_buttons ) != null, 30000 ) );
        while ( AppHost.findText( "OK" ) != null )
            host.click( "OK" );
        return host;
    }

    /** From the first screen: the login form, filled in and sent with the form's own button. */
    static void logIn( AppHost host, String login, String password ) {
        host.click( R.id.button_login );
        ( (EditText) AppHost.find( R.id.editText_login ) ).setText( login );
        ( (EditText) AppHost.find( R.id.editText_password ) ).setText( password );
        ( (View) AppHost.find( R.id.editText_login ).getParent() ).findViewById( R.id.button_login ).performClick();
        host.idle();
    }

    /**
     * Begins behind the licence check, which always refuses here: the state Google sign-in leaves (login
     * system, e-mail, Google id as password: IF gpSignIn, onSignedIn), then what a valid licence does (IF
     * signIn, onValidLicense): GOOGLELOGIN.
     */
    static void behindTheLicenceCheck( AppHost host, String email, String googleId ) {
        EEMainActivity.setLoginSystem( com.talvelio.lib.Constants.LoginSystems.GooglePlus );
        PCDeviceProfile.getInstance().setEMail( email );
        PCDeviceProfile.getInstance().setPassword( googleId );
        EEMainActivity.getHttpInterface().postRequest( new EERequestInfo( EERequestType.GOOGLELOGIN, true ) );
        host.idle();
    }
}
