/*
 * Drives the app's Facebook and Google sign-in flows under Robolectric and checks the screen
 * content, the logged-in flag and which methods the host's server logged. The GraphNetwork shadow
 * answers all of the Facebook SDK's Graph traffic locally. Its static fields hold the "me" answer
 * a test sets and every URL the SDK opened. Facebook tests either tap the button and answer the
 * FacebookActivity with facebookAnswers, or write a stored session with storedFacebookSignIn
 * before a new AppHost launches. Google tests either answer the account picker and sign-in hub
 * with googleSignsIn, or start past the licence check through UserSteps.
 */
package com.talvelio.easyeat;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;
import android.os.Parcelable;

import com.facebook.AccessToken;
import com.facebook.AccessTokenSource;
import com.facebook.FacebookActivity;
import com.facebook.FacebookSdk;
import com.facebook.GraphRequest;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.api.Status;
import com.talvelio.easyeat.datatypes.EEContentType;
import com.talvelio.easyeat.support.EEExternalData;
import com.talvelio.lib.PCDeviceProfile;
import com.talvelio.lib.PCSpecifiedEntry;
import com.talvelio.stubs.start.AppHost;
import com.talvelio.stubs.start.AppRunner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Sign-in with Facebook and with Google: the outside services' answers (FacebookActivity, graph.facebook.com, account picker, Google sign-in, Play licensing) are given as the host would give them. */
@RunWith(AppRunner.class)
@Config(shadows = SocialLoginTest.GraphNetwork.class)
public class SocialLoginTest {
    /**
     * The id matches the user id put into the AccessToken in facebookAnswers, and the email
     * matches the one storedFacebookSignIn saves to the profile.
     */
    private static final String DEMO_ME = "{\"id\":\"1001\",\"name\":\"Demo User\",\"first_name\":\"Demo\",\"last_name\":\"User\",\"email\":\"demo@easyeat.example\"}";

    /**
     * The network between the Facebook SDK and graph.facebook.com: every connection the SDK opens is answered here and
     * nothing goes out. The Graph "me" call gets the user's data the test sets; any other call gets Graph's error answer.
     */
    @Implements(GraphRequest.class)
    public static class GraphNetwork {
        /**
         * Only a non-null value lets a "/me" request succeed; while it is null, every request,
         * "/me" included, gets the error body.
         */
        static String sMe;
        /**
         * A synchronized list, so requests the SDK makes from other threads can be recorded.
         * Streaming over it is not locked by the wrapper, which is why meAsked takes the list's
         * lock itself.
         */
        static final List<String> sAsked = Collections.synchronizedList( new ArrayList<>() );

        /**
         * Replaces GraphRequest.createConnection for every test in the class, through the Config
         * annotation on the class.
         */
        @Implementation
        protected static HttpURLConnection createConnection( URL url ) {
            sAsked.add( url.toString() );
            // Decided once per connection. A path ending in "/me" while sMe is set gives status
            // 200 and sMe as the body. Any other path, or sMe null, gives status 400 and the Graph
            // error body.
            final boolean me = url.getPath().endsWith( "/me" ) && sMe != null;
            // Both streams wrap the same bytes, and each call makes a new stream, so the body can
            // be read again from the start.
            final byte[] body = ( me ? sMe : "{\"error\":{\"message\":\"not served\",\"type\":\"GraphMethodException\",\"code\":100}}" ).getBytes( StandardCharsets.UTF_8 );
            return new HttpURLConnection( url ) {
                // No socket is opened; connect only sets the inherited connected flag.
                @Override public void connect() { connected = true; }
                @Override public void disconnect() {}
                @Override public boolean usingProxy() { return false; }
                // Whatever the SDK writes as a request body is discarded.
                @Override public OutputStream getOutputStream() { return new ByteArrayOutputStream(); }
                @Override public int getResponseCode() { return me ? 200 : 400; }
                @Override public InputStream getInputStream() { return new ByteArrayInputStream( body ); }
                @Override public InputStream getErrorStream() { return new ByteArrayInputStream( body ); }
            };
        }
    }


    /** The user taps the Facebook button; the FacebookActivity the SDK started answers with a token (or, if null, the user's cancel). */
    private static void facebookAnswers( AppHost host, String me, String token ) {
        // Set before the click, so the answer is ready when the SDK asks Graph after receiving the
        // token.
        GraphNetwork.sMe = me;
        host.click( R.id.facebook_authButton );
        // The SDK's login runs through FacebookActivity started for a result. The intent carries
        // the login request under a bundle key, and the result below must be built for that same
        // request object.
        ShadowActivity.IntentForResult started = startedForResult( host, FacebookActivity.class.getName() );
        Parcelable request = started.intent.getBundleExtra( "com.facebook.LoginFragment:Request" ).getParcelable( "request" );
        ClassParameter<?> of = ClassParameter.from( request.getClass(), request );
        // LoginClient.Result is built through its static factories by reflection. A null token
        // gives the cancel result with RESULT_CANCELED. Otherwise an AccessToken is built for user
        // "1001" with public_profile and email, expiring 5,000,000,000 ms (about 58 days) from
        // now.
        Object result = token == null
                ? ReflectionHelpers.callStaticMethod( resultClass(), "createCancelResult", of, ClassParameter.from( String.class, "User canceled log in." ) )
                : ReflectionHelpers.callStaticMethod( resultClass(), "createTokenResult", of, ClassParameter.from( AccessToken.class,
                        new AccessToken( token, FacebookSdk.getApplicationId(), "1001", Arrays.asList( "public_profile", "email" ), null,
                                AccessTokenSource.WEB_VIEW, new Date( System.currentTimeMillis() + 5_000_000_000L ), new Date() ) ) );
        // Delivers the result to the current activity as if FacebookActivity had just finished.
        shadowOf( host.activity() ).receiveResult( started.intent, token == null ? Activity.RESULT_CANCELED : Activity.RESULT_OK,
                new Intent().putExtra( "com.facebook.LoginFragment:Result", (Parcelable) result ) );
    }

    /** The activity the app started for a result, by its class or action (the system's permission dialogs are passed over). */
    private static ShadowActivity.IntentForResult startedForResult( AppHost host, String target ) {
        // Each call takes the next queued started-for-result intent, so intents skipped on the
        // way, such as permission dialogs, are consumed and a later search won't see them.
        ShadowActivity.IntentForResult next;
        while ( ( next = shadowOf( host.activity() ).getNextStartedActivityForResult() ) != null )
            if ( target.equals( next.intent.getAction() ) || ( next.intent.getComponent() != null && target.equals( next.intent.getComponent().getClassName() ) ) )
                return next;
        // Reaching here means the queue was drained without a match on action or component class
        // name.
        throw new AssertionError( "the app started no " + target );
    }

    /**
     * Resolved by name at run time; the checked exception is rethrown unchecked.
     */
    private static Class<?> resultClass() {
        try {
            return Class.forName( "com.facebook.login.LoginClient$Result" );
        } catch ( ClassNotFoundException e ) {
            throw new IllegalStateException( e );
        }
    }

    /**
     * Counts log entries equal to the method name, e.g. two "apiUser.loginBySocialLink" entries
     * give 2.
     */
    private static long count( AppHost host, String method ) {
        return host.server.getLog().stream().filter( method::equals ).count();
    }

    @Test
    public void facebookSignInLogsTheUserIn() {
        AppHost host = UserSteps.toFirstScreen();
        facebookAnswers( host, DEMO_ME, "fb-token-1" );
        assertTrue( host.runUntil( EEMainActivity::isLoggedIn, 20000 ) );
        assertTrue( host.runUntil( () -> EEMainActivity.getScreenContent() == Constants.DEFAULT_START_CONTENT_TYPE, 10000 ) );
        // The message argument prints every URL asked on failure. The check needs a "/me" query
        // carrying the token just issued.
        assertTrue( GraphNetwork.sAsked.toString(), GraphNetwork.sAsked.stream().anyMatch( u -> u.contains( "/me?" ) && u.contains( "access_token=fb-token-1" ) ) );
        assertEquals( 1, count( host, "apiUser.loginBySocialLink" ) );
    }

    @Test
    public void unknownFacebookUserIsRegisteredWithTheFacebookNamesAndLoggedInAsNewUser() {
        AppHost host = UserSteps.toFirstScreen();
        // An id and email the server does not know, so the app asks for consent and then
        // registers.
        facebookAnswers( host, "{\"id\":\"1002\",\"name\":\"Kati Kask\",\"first_name\":\"Kati\",\"last_name\":\"Kask\",\"email\":\"kati@easyeat.example\"}", "fb-token-2" );
        assertTrue( host.runUntil( () -> AppHost.findText( "EasyEat will use your name and e-mail address to create your account." ) != null, 20000 ) );
        host.click( "OK" );
        assertTrue( host.runUntil( () -> EEMainActivity.getScreenContent() == EEContentType.NEW_USER, 20000 ) );
        assertTrue( EEMainActivity.isLoggedIn() );
        assertEquals( 1, count( host, "apiUser.register" ) );
        // The Graph first_name and last_name reach the server's stored user.
        assertEquals( "Kati Kask", serverUserName( host, "kati@easyeat.example" ) );
        assertNull( AppHost.findText( "EasyEat will use your name and e-mail address to create your account." ) );   // asked once
    }

    @Test
    public void facebookAnswerWithoutEmailShowsTheErrorPopup() {
        AppHost host = UserSteps.toFirstScreen();
        // The Graph answer has no email field.
        facebookAnswers( host, "{\"id\":\"1003\",\"name\":\"No Mail\",\"first_name\":\"No\",\"last_name\":\"Mail\"}", "fb-token-3" );
        assertTrue( host.runUntil( () -> AppHost.findText( "Cannot connect to Email or Access token(API ERROR)" ) != null, 20000 ) );
        assertNotNull( AppHost.findText( "Error" ) );
        assertFalse( EEMainActivity.isLoggedIn() );
        // The server is never asked to log in when the email is missing.
        assertEquals( 0, count( host, "apiUser.loginBySocialLink" ) );
    }

    @Test
    public void cancelledFacebookLoginReturnsToTheFirstScreen() {
        AppHost host = UserSteps.toFirstScreen();
        // A null token makes facebookAnswers send the cancel result.
        facebookAnswers( host, DEMO_ME, null );
        // The sign-in buttons being back shows the first screen was restored.
        assertTrue( host.runUntil( () -> AppHost.find( R.id.rl_sign_buttons ) != null, 20000 ) );
        assertEquals( EEContentType.FIRST, EEMainActivity.getScreenContent() );
        assertFalse( EEMainActivity.isLoggedIn() );
        assertEquals( 0, count( host, "apiUser.loginBySocialLink" ) );
    }

    @Test
    public void nextStartSignsInWithTheStoredFacebookToken() throws Exception {
        // Storage is written before any host exists, so the launch reads it as a previous session.
        storedFacebookSignIn();
        GraphNetwork.sMe = DEMO_ME;
        AppHost host = new AppHost( false );
        host.launch();
        // A longer limit, as this path runs through the app's whole start-up.
        assertTrue( host.runUntil( () -> EEMainActivity.getScreenContent() == Constants.DEFAULT_START_CONTENT_TYPE, 90000 ) );
        assertTrue( EEMainActivity.isLoggedIn() );
        // The token stored by storedFacebookSignIn must be the one sent to Graph.
        assertTrue( GraphNetwork.sAsked.toString(), GraphNetwork.sAsked.stream().anyMatch( u -> u.contains( "/me?" ) && u.contains( "access_token=fb-token-1" ) ) );
        assertTrue( count( host, "apiUser.loginBySocialLink" ) >= 1 );
    }

    @Test
    public void storedFacebookTokenThatFacebookRefusesIsNotAskedAboutAgainAndAgain() throws Exception {
        storedFacebookSignIn();
        AppHost host = new AppHost( false );   // Graph answers every call with its error
        host.launch();
        // Wait until the stored token has been sent to "/me" at least once.
        assertTrue( host.runUntil( () -> meAsked() > 0, 90000 ) );
        // Two fixed waits whose condition is never true. The "/me" count taken between them must
        // equal the count after the second, so no further requests happen in that window.
        host.runUntil( () -> false, 3000 );
        long asked = meAsked();
        host.runUntil( () -> false, 3000 );
        assertEquals( asked, meAsked() );
        assertEquals( EEContentType.FIRST, EEMainActivity.getScreenContent() );
        assertFalse( EEMainActivity.isLoggedIn() );
        assertEquals( 0, count( host, "apiUser.loginBySocialLink" ) );
        // the user can sign in another way: the login form over the first screen
        while ( AppHost.findText( "OK" ) != null )
            host.click( "OK" );
        // A password sign-in still works after the refused token.
        UserSteps.logIn( host, "demo@easyeat.example", "demo1234" );
        assertTrue( host.runUntil( EEMainActivity::isLoggedIn, 15000 ) );
    }

    private static long meAsked() {
        // Locks the list while streaming, because other threads may add to it.
        synchronized ( GraphNetwork.sAsked ) {
            return GraphNetwork.sAsked.stream().filter( u -> u.contains( "/me?" ) ).count();
        }
    }

    private static void storedFacebookSignIn() throws Exception {
        // The device's storage as an earlier Facebook sign-in left it, written by the app's own save methods as
        // onCreate (MA:1204), handleAPIParams, facebookLogin (MA:1889-1892) and setLoggedIn (MA:1979) write it; this run is a new process.
        android.content.Context app = RuntimeEnvironment.getApplication();
        // Storage is initialised under this name before any save call.
        EEExternalData.init( app, "com.talvelio.easyeat.data" );
        // The profile must exist before its email is set.
        PCDeviceProfile.initDefaultProfile( app );
        PCDeviceProfile.getInstance().setEMail( "demo@easyeat.example" );
        EEExternalData.setPrivacyAccepted( true );
        EEExternalData.saveAppVersion( app.getPackageManager().getPackageInfo( app.getPackageName(), 0 ).versionName );
        EEExternalData.saveForceClearDate( "2024-01-01" );   // the server's force_data_clear date (EEHttpInterface:1386-1388)
        EEExternalData.saveLoginSystem( com.talvelio.lib.Constants.LoginSystems.Facebook );
        EEExternalData.saveLoginInfo();
        EEExternalData.saveDeviceInfo();
        // The Facebook user id, token and expiry (Date.toString about 58 days ahead) are stored as
        // string entries. The token matches the one the "/me" checks look for.
        EEExternalData.setStringData( new ArrayList<>( Arrays.asList( new PCSpecifiedEntry<>( "FBUId", "1001" ), new PCSpecifiedEntry<>( "FBKey", "fb-token-1" ),
                new PCSpecifiedEntry<>( "FBExp", new Date( System.currentTimeMillis() + 5_000_000_000L ).toString() ) ) ) );
    }

    /** Google: the device has the account, the user picks it, Google sign-in answers with it; then the licence check. */
    private static AppHost googleSignsIn( String email ) throws Exception {
        // An account of type "com.google" for the picker to offer.
        shadowOf( AccountManager.get( RuntimeEnvironment.getApplication() ) ).addAccount( new Account( email, "com.google" ) );
        // a normal permission the manifest declares: Android grants it at install
        shadowOf( RuntimeEnvironment.getApplication() ).grantPermissions( "com.android.vending.CHECK_LICENSE" );
        AppHost host = UserSteps.toFirstScreen();
        ( (android.view.ViewGroup) AppHost.find( R.id.button_google_plus_sign_in ) ).getChildAt( 0 ).performClick();   // the tap lands on the SignInButton's inner button
        // Runs queued main-looper work so the click's account picker is actually started.
        host.idle();
        ShadowActivity.IntentForResult picker = startedForResult( host, "com.google.android.gms.common.account.CHOOSE_ACCOUNT" );
        // The picker answers with the account name and type under the AccountManager keys.
        shadowOf( host.activity() ).receiveResult( picker.intent, Activity.RESULT_OK,
                new Intent().putExtra( AccountManager.KEY_ACCOUNT_NAME, email ).putExtra( AccountManager.KEY_ACCOUNT_TYPE, "com.google" ) );
        // Lets the app act on the picked account and start the Google sign-in hub before it is
        // looked up.
        host.idle();
        answerGoogleSignIn( host, email );
        return host;
    }

    private static void answerGoogleSignIn( AppHost host, String email ) throws Exception {
        ShadowActivity.IntentForResult signIn = startedForResult( host, "com.google.android.gms.auth.api.signin.internal.SignInHubActivity" );
        // The account is built from a JSON string holding the email, names, granted scopes and an
        // expiry one hour ahead in seconds (current ms / 1000 + 3600).
        GoogleSignInAccount account = GoogleSignInAccount.zaa( "{\"id\":\"2001\",\"email\":\"" + email + "\",\"displayName\":\"Mari Maasikas\",\"givenName\":\"Mari\","
                + "\"familyName\":\"Maasikas\",\"expirationTime\":\"" + ( System.currentTimeMillis() / 1000 + 3600 ) + "\",\"obfuscatedIdentifier\":\"2001\",\"grantedScopes\":[\"email\",\"profile\"]}" );
        // The account and a success status go back under the extras "googleSignInAccount" and
        // "googleSignInStatus".
        shadowOf( host.activity() ).receiveResult( signIn.intent, Activity.RESULT_OK,
                new Intent().putExtra( "googleSignInAccount", account ).putExtra( "googleSignInStatus", Status.RESULT_SUCCESS ) );
        host.idle();
    }

    /** Begins behind the licence check (UserSteps), with the names Google sign-in gives (IF setProfileName). */
    private static AppHost behindTheLicenceCheck( String email ) {
        AppHost host = UserSteps.toFirstScreen();
        // The profile gets the names Google sign-in would set before UserSteps continues past the
        // licence check.
        PCDeviceProfile.getInstance().setFirstName( "Mari" );
        PCDeviceProfile.getInstance().setLastName( "Maasikas" );
        UserSteps.behindTheLicenceCheck( host, email, "2001" );
        return host;
    }

    @Test
    public void googleSignInStopsAtTheRefusedLicenceAndStaysLoggedOut() throws Exception {
        AppHost host = googleSignsIn( "demo@easyeat.example" );
        // The flow ends at the not-licensed dialog instead of signing in.
        assertTrue( host.runUntil( () -> AppHost.findText( "This copy is not licensed. Open the store page?" ) != null, 20000 ) );
        assertFalse( EEMainActivity.isLoggedIn() );
        assertEquals( 0, count( host, "apiUser.loginBySocialLink" ) );
    }

    @Test
    public void googleSignInBehindTheLicenceLogsTheUserIn() throws Exception {
        AppHost host = behindTheLicenceCheck( "demo@easyeat.example" );
        assertTrue( host.runUntil( () -> EEMainActivity.getScreenContent() == Constants.DEFAULT_START_CONTENT_TYPE, 20000 ) );
        assertTrue( EEMainActivity.isLoggedIn() );
        // Exactly one social login call reaches the server.
        assertEquals( 1, count( host, "apiUser.loginBySocialLink" ) );
    }

    @Test
    public void unknownGoogleUserIsRegisteredOnceAndLoggedInAsNewUser() throws Exception {
        AppHost host = behindTheLicenceCheck( "mari@easyeat.example" );
        assertTrue( host.runUntil( () -> AppHost.findText( "EasyEat will use your name and e-mail address to create your account." ) != null, 20000 ) );
        host.click( "OK" );
        assertTrue( host.runUntil( () -> EEMainActivity.getScreenContent() == EEContentType.NEW_USER, 20000 ) );
        assertEquals( 1, count( host, "apiUser.register" ) );
        // The first and last name set on the profile reach the server's stored user.
        assertEquals( "Mari Maasikas", serverUserName( host, "mari@easyeat.example" ) );
    }

    @Test
    public void unknownGoogleUserWithoutAFamilyNameIsRegistered() {
        AppHost host = UserSteps.toFirstScreen();
        PCDeviceProfile.getInstance().setFirstName( "Mari" );       // a one-word Google name leaves the last name unset (IF setProfileName)
        UserSteps.behindTheLicenceCheck( host, "mari@easyeat.example", "2001" );
        assertTrue( host.runUntil( () -> AppHost.findText( "EasyEat will use your name and e-mail address to create your account." ) != null, 20000 ) );
        host.click( "OK" );
        assertTrue( host.runUntil( () -> EEMainActivity.getScreenContent() == EEContentType.NEW_USER, 20000 ) );
        // serverUserName joins firstName, a space and lastName. The expected first name and
        // trailing space mean lastName was stored as an empty string.
        assertEquals( "Mari ", serverUserName( host, "mari@easyeat.example" ) );
    }

    /** The name the replacement server stored for the user. */
    private static String serverUserName( AppHost host, String login ) {
        // Reads the server's private mUsers map by login, then the user object's firstName and
        // lastName fields by reflection.
        Object user = ( (java.util.Map<?, ?>) ReflectionHelpers.getField( host.server, "mUsers" ) ).get( login );
        return ReflectionHelpers.getField( user, "firstName" ) + " " + ReflectionHelpers.getField( user, "lastName" );
    }
}
