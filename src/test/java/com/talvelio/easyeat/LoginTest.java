package com.talvelio.easyeat;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.webkit.CookieManager;
import android.widget.EditText;
import android.widget.ListView;

import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpServer;
import com.talvelio.easyeat.datatypes.EEAPIParameters;
import com.talvelio.easyeat.datatypes.EEContentType;
import com.talvelio.easyeat.support.EEExternalData;
import com.talvelio.lib.PCDeviceProfile;
import com.talvelio.lib.PCUtils;
import com.talvelio.stubs.start.AppHost;
import com.talvelio.stubs.start.AppRunner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Sign-in with e-mail, registration, re-login, log out, session renewal, links, error report, saved state. */
@RunWith(AppRunner.class)
public class LoginTest {
    private static final String DEMO = "demo@easyeat.example", DEMO_PW = "demo1234";


    //======================================== jobs
    @Test
    public void emailLoginOpensStartContentWithMenuAndCookies() {
        AppHost host = UserSteps.toFirstScreen( new AppHost( false ) );
        logIn( host, DEMO, DEMO_PW );
        assertTrue( host.runUntil( () -> isOn( EEContentType.FOOD_MENU ) && EEMainActivity.isLoggedIn(), 15000 ) );
        assertTrue( host.activity().getSupportActionBar().isShowing() );
        DrawerLayout drawer = host.activity().findViewById( R.id.dl_interface );
        assertEquals( DrawerLayout.LOCK_MODE_UNLOCKED, drawer.getDrawerLockMode( host.activity().findViewById( R.id.listView_menu ) ) );
        assertTrue( ( (ListView) host.activity().findViewById( R.id.listView_menu ) ).getCount() > 0 );
        assertTrue( CookieManager.getInstance().getCookie( "https://www.fitapp.example/" ).contains( "ee_auth=" ) );
        assertTrue( host.activity().isUserPaid() );
        assertEquals( DEMO, EEExternalData.getLoginInfo().getKey() );
        assertTrue( host.server.getLog().contains( "apiUser.login" ) );
        assertTrue( host.runUntil( () -> host.server.getLog().contains( "apiDevice.setClientParams" ), 10000 ) );
    }

    @Test
    public void unpaidUserIsLoggedInAndTakenToOffers() {
        AppHost host = UserSteps.toFirstScreen( new AppHost( false ) );
        logIn( host, "trial@easyeat.example", "trial1234" );
        assertTrue( host.runUntil( () -> isOn( EEContentType.OFFERS ) && AppHost.find( R.id.ll_offers ) != null, 15000 ) );
        assertTrue( EEMainActivity.isLoggedIn() );
        assertFalse( host.activity().isUserPaid() );
        assertFalse( host.server.isUserPaid( "trial@easyeat.example" ) );
        assertTrue( ( (android.view.ViewGroup) AppHost.find( R.id.ll_offers ) ).getChildCount() > 0 );
        assertTrue( host.server.getLog().contains( "apiPayment.getOffers" ) );
    }

    @Test
    public void registrationLogsTheNewUserInOnTheNewUserPage() {
        AppHost host = UserSteps.toFirstScreen( new AppHost( false ) );
        openRegistration( host );
        fillRegistration( "new@easyeat.example", "new@easyeat.example", "secret12", "secret12" );
        host.click( R.id.button_register );
        host.click( "OK" );     // the privacy warning for a new internal user
        assertTrue( host.runUntil( () -> isOn( EEContentType.NEW_USER ), 15000 ) );
        assertTrue( EEMainActivity.isLoggedIn() );
        List<String> log = host.server.getLog();
        assertTrue( log.indexOf( "apiUser.register" ) >= 0 && log.indexOf( "apiUser.login" ) > log.indexOf( "apiUser.register" ) );
        JsonObject profile = host.server.getUserProfile( "new@easyeat.example" );
        assertNotNull( profile );
        assertEquals( "new@easyeat.example", EEExternalData.getLoginInfo().getKey() );
    }

    @Test
    public void nextStartWithStoredLoginSignsInByItself() {
        // what the last run's sign-in left in the app's store (EEMainActivity.setLoggedIn)
        android.content.Context context = RuntimeEnvironment.getApplication();
        EEExternalData.init( context, "com.talvelio.easyeat.data" );
        PCDeviceProfile.initDefaultProfile( context );
        PCDeviceProfile.getInstance().setEMail( DEMO );
        PCDeviceProfile.getInstance().setPassword( PCUtils.strToMD( DEMO_PW, "MD5" ) );
        EEExternalData.saveLoginInfo();
        EEExternalData.saveLoginSystem( com.talvelio.lib.Constants.LoginSystems.Default );
        EEExternalData.saveDeviceInfo();
        EEExternalData.setPrivacyAccepted( true );
        EEExternalData.saveAppVersion();
        EEExternalData.saveForceClearDate( "2024-01-01" );     // the server's api_android_app_setting_force_data_clear

        AppHost host = new AppHost( false );
        host.launch();
        assertTrue( host.runUntil( () -> isOn( EEContentType.FOOD_MENU ) && EEMainActivity.isLoggedIn(), 30000 ) );
        assertTrue( host.server.getLog().contains( "apiUser.login" ) );
        assertEquals( null, AppHost.find( R.id.editText_login ) );
        assertEquals( null, AppHost.find( R.id.rl_sign_buttons ) );
    }

    @Test
    public void logOutFromMenuShowsFirstScreenAndClearsStoredLogin() {
        AppHost host = loggedIn();
        host.click( R.id.button_menu );
        ListView menu = host.activity().findViewById( R.id.listView_menu );
        DrawerLayout drawer = host.activity().findViewById( R.id.dl_interface );
        // the drawer slides open frame by frame; Robolectric draws no frames, so each turn asks for the next step
        assertTrue( host.runUntil( () -> { drawer.computeScroll(); return drawer.isDrawerOpen( menu ); }, 5000 ) );
        menu.setSelection( menu.getCount() - 1 );      // the user scrolls to the menu's end
        assertTrue( host.runUntil( () -> AppHost.findText( "Log out" ) != null, 5000 ) );
        View row = AppHost.findText( "Log out" );
        while ( row.getParent() != menu )
            row = (View) row.getParent();
        menu.performItemClick( row, menu.getPositionForView( row ), row.getId() );     // a tap on the row
        host.idle();
        assertTrue( host.runUntil( () -> AppHost.find( R.id.rl_sign_buttons ) != null, 15000 ) );
        assertTrue( host.server.getLog().contains( "apiUser.logout" ) );
        assertFalse( EEMainActivity.isLoggedIn() );
        assertEquals( "", EEExternalData.getLoginInfo().getKey() );
        assertFalse( host.activity().getSupportActionBar().isShowing() );
    }

    @Test
    public void expiredSessionTokenIsRenewedBeforeTheWaitingLogin() {
        AppHost host = UserSteps.toFirstScreen( new AppHost( false ) );
        // an hour passes on the first screen: the token's lifetime is over
        ReflectionHelpers.setField( EEMainActivity.getSessionToken(), "mLastUpdateTime", System.nanoTime() - 3600L * 1000000000L );
        String oldToken = EEMainActivity.getSessionToken().getToken();
        int before = host.server.getLog().size();
        logIn( host, DEMO, DEMO_PW );
        assertTrue( host.runUntil( () -> isOn( EEContentType.FOOD_MENU ) && EEMainActivity.isLoggedIn(), 15000 ) );
        List<String> sent = host.server.getLog().subList( before, host.server.getLog().size() );
        assertEquals( "apiDevice.register", sent.get( 0 ) );
        assertEquals( "apiUser.login", sent.get( 1 ) );
        assertFalse( oldToken.equals( EEMainActivity.getSessionToken().getToken() ) );
        assertFalse( EEMainActivity.getSessionToken().isTimedOut() );
    }

    @Test
    public void termsAndForgotLinksOpenTheBrowser() {
        AppHost host = UserSteps.toFirstScreen( new AppHost( false ) );
        host.click( R.id.textView_terms );
        Intent terms = shadowOf( host.activity() ).getNextStartedActivity();
        assertEquals( Intent.ACTION_VIEW, terms.getAction() );
        assertEquals( EEContentType.TERMS.getURL(), terms.getDataString() );
        assertTrue( terms.getDataString().contains( "termsandconditions" ) );
        host.click( R.id.button_login );
        assertTrue( host.runUntil( () -> AppHost.find( R.id.textView_forgot ) != null, 10000 ) );
        host.click( R.id.textView_forgot );
        Intent forgot = shadowOf( host.activity() ).getNextStartedActivity();
        assertEquals( Intent.ACTION_VIEW, forgot.getAction() );
        assertEquals( "https://account.example/password", forgot.getDataString() );
    }

    @Test
    public void invalidServerAnswerIsReportedWithError() throws Exception {
        AppHost host = new AppHost( false );
        // the login answer arrives altered on its way (its hash no longer fits)
        throughProxy( host, 0, () -> {
            UserSteps.toFirstScreen( host );
            logIn( host, DEMO, DEMO_PW );
            assertTrue( host.runUntil( () -> !host.server.getErrors().isEmpty(), 15000 ) );
            JsonObject error = host.server.getErrors().get( 0 );
            assertTrue( error.get( "zestValid" ).getAsBoolean() );
            assertEquals( 0, error.get( "errorCode" ).getAsInt() );
            assertTrue( error.get( "request" ).getAsString().contains( DEMO ) );
            assertTrue( error.get( "response" ).getAsString().contains( "\"zest\":\"0\"" ) );
            assertFalse( EEMainActivity.isLoggedIn() );
        } );
    }

    @Test
    public void loginAnswerHeldPastTheRequestTimeLimitIsAskedForAgain() throws Exception {
        AppHost host = new AppHost( false );
        // the first login answer is held on its way longer than the app waits for one (15 s)
        throughProxy( host, 20000, () -> {
            UserSteps.toFirstScreen( host );
            logIn( host, DEMO, DEMO_PW );
            assertTrue( host.runUntil( EEMainActivity::isLoggedIn, 60000 ) );
            assertEquals( 2, host.server.getLog().stream().filter( "apiUser.login"::equals ).count() );
        } );
    }

    @Test
    public void savedStateIsReadBackAfterRecreate() {
        AppHost host = loggedIn();
        EEAPIParameters params = EEMainActivity.getAPIParams();
        Bundle saved = new Bundle();
        host.controller.saveInstanceState( saved ).pause().stop().destroy();
        // a new process: the app's statics start empty and come back from the saved state
        EEMainActivity.setAPIParams( null );
        host.controller = Robolectric.buildActivity( EEMainActivity.class ).setup( saved );
        assertTrue( host.runUntil( () -> isOn( EEContentType.FOOD_MENU ), 15000 ) );
        assertNotNull( EEMainActivity.getAPIParams() );
        assertEquals( params.getGoogleAnalyticsId(), EEMainActivity.getAPIParams().getGoogleAnalyticsId() );
        assertEquals( params.getHockeyAppId(), EEMainActivity.getAPIParams().getHockeyAppId() );
        assertTrue( EEMainActivity.isLoggedIn() );
        assertTrue( host.activity().isUserPaid() );
    }

    //======================================== rules and error paths
    @Test
    public void loginWithEmptyFieldShowsEmptyInputErrorAndSendsNothing() {
        AppHost host = UserSteps.toFirstScreen( new AppHost( false ) );
        int before = host.server.getLog().size();
        logIn( host, DEMO, "" );
        assertNotNull( AppHost.findText( "Please fill in all required fields." ) );
        assertEquals( before, host.server.getLog().size() );
        assertFalse( EEMainActivity.isLoggedIn() );
    }

    @Test
    public void loginWithWrongPasswordShowsTheServersAnswer() {
        AppHost host = UserSteps.toFirstScreen( new AppHost( false ) );
        logIn( host, DEMO, "wrong-password" );
        assertTrue( host.runUntil( () -> AppHost.findText( "The e-mail or password is not correct." ) != null, 15000 ) );
        assertTrue( host.server.getLog().contains( "apiUser.login" ) );
        assertFalse( EEMainActivity.isLoggedIn() );
        assertTrue( isOn( EEContentType.LOGIN ) );
    }

    @Test
    public void registrationChecksItsFieldsBeforeSending() {
        AppHost host = UserSteps.toFirstScreen( new AppHost( false ) );
        openRegistration( host );
        fillRegistration( "a@easyeat.example", "", "secret12", "secret12" );
        host.click( R.id.button_register );
        assertNotNull( AppHost.findText( "Please fill in all required fields." ) );
        closePopups( host );
        fillRegistration( "a@easyeat.example", "b@easyeat.example", "secret12", "secret12" );
        host.click( R.id.button_register );
        assertNotNull( AppHost.findText( "The e-mail addresses do not match." ) );
        closePopups( host );
        fillRegistration( "a@easyeat.example", "A@easyeat.example", "secret12", "secret13" );
        host.click( R.id.button_register );
        assertNotNull( AppHost.findText( "The passwords do not match." ) );
        assertFalse( host.server.getLog().contains( "apiUser.register" ) );
    }

    @Test
    public void registeringAnEmailAlreadyRegisteredShowsItsMessage() {
        AppHost host = UserSteps.toFirstScreen( new AppHost( false ) );
        openRegistration( host );
        fillRegistration( DEMO, DEMO, "secret12", "secret12" );
        host.click( R.id.button_register );
        host.click( "OK" );
        assertTrue( host.runUntil( () -> AppHost.findText( "An account with this e-mail already exists." ) != null, 15000 ) );
        assertTrue( host.server.getLog().contains( "apiUser.register" ) );
        assertFalse( host.server.getLog().contains( "apiUser.login" ) );
        assertFalse( EEMainActivity.isLoggedIn() );
    }

    @Test
    public void registrationRefusedByTheServerShowsItsReason() {
        AppHost host = UserSteps.toFirstScreen( new AppHost( false ) );
        openRegistration( host );
        fillRegistration( "no-address", "no-address", "secret12", "secret12" );
        host.click( R.id.button_register );
        host.click( "OK" );
        assertTrue( host.runUntil( () -> AppHost.findText( "Please enter a valid e-mail address." ) != null, 15000 ) );
        closePopups( host );
        fillRegistration( "short@easyeat.example", "short@easyeat.example", "abc", "abc" );
        host.click( R.id.button_register );
        host.click( "OK" );
        assertTrue( host.runUntil( () -> AppHost.findText( "The password must have at least 6 characters." ) != null, 15000 ) );
        assertEquals( null, host.server.getUserProfile( "short@easyeat.example" ) );
        assertFalse( EEMainActivity.isLoggedIn() );
    }

    //======================================== helpers
    private static AppHost loggedIn() {
        AppHost host = UserSteps.toFirstScreen( new AppHost( false ) );
        logIn( host, DEMO, DEMO_PW );
        assertTrue( host.runUntil( () -> isOn( EEContentType.FOOD_MENU ) && EEMainActivity.isLoggedIn(), 15000 ) );
        closePopups( host );
        return host;
    }

    /** Closes the notices shown over the screen (the device has no Google Play services, errors). */
    private static void closePopups( AppHost host ) {
        while ( AppHost.findText( "OK" ) != null || AppHost.findText( "Close" ) != null )
            host.click( AppHost.findText( "OK" ) != null ? "OK" : "Close" );
    }

    private static boolean isOn( EEContentType screen ) {
        return EEMainActivity.getScreenContent() == screen;
    }

    private static void type( int id, String text ) {
        ( (EditText) AppHost.find( id ) ).setText( text );
    }

    private static void logIn( AppHost host, String login, String password ) {
        host.click( R.id.button_login );
        assertTrue( host.runUntil( () -> AppHost.find( R.id.editText_login ) != null, 10000 ) );
        type( R.id.editText_login, login );
        type( R.id.editText_password, password );
        host.click( R.id.button_login );
    }

    private static void openRegistration( AppHost host ) {
        host.click( R.id.button_sign_up_internal );
        assertTrue( host.runUntil( () -> AppHost.find( R.id.editText_remail ) != null, 10000 ) );
    }

    private static void fillRegistration( String email, String remail, String password, String repassword ) {
        type( R.id.editText_firstName, "New" );
        type( R.id.editText_lastName, "User" );
        type( R.id.editText_email, email );
        type( R.id.editText_remail, remail );
        type( R.id.editText_password, password );
        type( R.id.editText_repassword, repassword );
    }

    /** Runs the steps with the app's requests going through an altering proxy for the login (see alteringProxy). */
    private static void throughProxy( AppHost host, long holdFirstMs, Runnable steps ) throws Exception {
        HttpServer proxy = alteringProxy( host.server.getBaseUrl(), "apiUser.login", holdFirstMs );
        System.setProperty( "easyeat.api.url", "http://127.0.0.1:" + proxy.getAddress().getPort() + "/api/" );
        try {
            steps.run();
        } finally {
            System.setProperty( "easyeat.api.url", host.server.getBaseUrl() );
            proxy.stop( 0 );
        }
    }

    /**
     * Passes the app's requests to the server; the answer to the given method comes back with a broken hash, or, given
     * holdFirstMs, its first answer comes that much later.
     */
    private static HttpServer alteringProxy( String serverUrl, String alteredMethod, long holdFirstMs ) throws Exception {
        AtomicBoolean held = new AtomicBoolean();
        HttpServer proxy = HttpServer.create( new InetSocketAddress( InetAddress.getLoopbackAddress(), 0 ), 0 );
        proxy.createContext( "/", ex -> {
            String path = ex.getRequestURI().getPath();
            HttpURLConnection out = (HttpURLConnection) new URL( serverUrl + path.substring( path.lastIndexOf( '/' ) + 1 ) ).openConnection();
            out.setRequestMethod( ex.getRequestMethod() );
            out.setDoOutput( true );
            try ( InputStream in = ex.getRequestBody(); OutputStream body = out.getOutputStream() ) {
                in.transferTo( body );
            }
            String answer = new String( out.getInputStream().readAllBytes(), StandardCharsets.UTF_8 );
            if ( path.endsWith( alteredMethod ) && holdFirstMs > 0 && !held.getAndSet( true ) )
                try { Thread.sleep( holdFirstMs ); } catch ( InterruptedException e ) { Thread.currentThread().interrupt(); }
            else if ( path.endsWith( alteredMethod ) && holdFirstMs == 0 )
                answer = answer.replaceAll( "\"zest\":\"[0-9a-f]+\"", "\"zest\":\"0\"" );
            byte[] bytes = answer.getBytes( StandardCharsets.UTF_8 );
            ex.getResponseHeaders().set( "Content-Type", "application/json; charset=utf-8" );
            ex.sendResponseHeaders( 200, bytes.length );
            ex.getResponseBody().write( bytes );
            ex.close();
        } );
        proxy.start();
        return proxy;
    }
}
