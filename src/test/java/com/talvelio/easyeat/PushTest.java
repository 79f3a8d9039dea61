package com.talvelio.easyeat;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.webkit.WebBackForwardList;
import android.webkit.WebView;
import android.widget.EditText;

import com.google.android.gms.iid.InstanceID;
import com.google.gson.JsonObject;
import com.parse.ParseInstallation;
import com.talvelio.easyeat.datatypes.EEContentType;
import com.talvelio.lib.PCDeviceProfile;
import com.talvelio.lib.notificationkit.PCNotificationActivity;
import com.talvelio.lib.notificationkit.PCNotificationConfig;
import com.talvelio.stubs.start.AppHost;
import com.talvelio.stubs.start.AppRunner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.shadows.ShadowNotificationManager;

import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Push notifications: token at login, notifications per settings, forms and answers, URL and action pushes, Parse. */
@RunWith(AppRunner.class)
@Config(shadows = PushTest.DeviceWebView.class)
public class PushTest {

    /** As a device's WebView: restoreState(null) restores nothing (Robolectric's throws; the fragment passes null at login). */
    @Implements(WebView.class)
    public static class DeviceWebView extends ShadowWebView {
        @Implementation
        protected WebBackForwardList restoreState( Bundle inState ) {
            return ( inState == null ) ? null : super.restoreState( inState );
        }
    }

    private static final String FORM = "{'title':'Lunch today?','message':'Did you like the soup?','formType':0,"
            + "'buttons':[{'title':'Yes','target':'yes'},{'title':'No','target':'no'}],"
            + "'apiFunction':'apiNotification.answer','aToken':'tok-1','uuid':'uu-1'}";

    private static Context app() { return RuntimeEnvironment.getApplication(); }

    private static ShadowNotificationManager notifications() {
        return shadowOf( (NotificationManager) app().getSystemService( Context.NOTIFICATION_SERVICE ) );
    }

    private static AppHost logIn() {
        AppHost host = new AppHost( false );
        host.launch();
        assertTrue( host.runUntil( () -> AppHost.findText( "Cancel" ) != null, 10000 ) );
        host.click( "OK" );
        assertTrue( host.runUntil( () -> AppHost.find( R.id.rl_sign_buttons ) != null, 30000 ) );
        while ( AppHost.findText( "OK" ) != null )
            host.click( "OK" );
        host.click( R.id.button_login );
        ( (EditText) AppHost.find( R.id.editText_login ) ).setText( "demo@easyeat.example" );
        ( (EditText) AppHost.find( R.id.editText_password ) ).setText( "demo1234" );
        host.click( R.id.button_login );
        assertTrue( host.runUntil( () -> EEMainActivity.isLoggedIn() && EEMainActivity.getScreenContent() == EEContentType.FOOD_MENU, 30000 ) );
        while ( AppHost.findText( "OK" ) != null )
            host.click( "OK" );
        return host;
    }

    /** The device delivers a GCM message: the c2dm RECEIVE broadcast to the app, the lib's payload in its data. */
    private static void push( AppHost host, String json ) {
        app().sendBroadcast( new Intent( "com.google.android.c2dm.intent.RECEIVE" ).setPackage( app().getPackageName() )
                .addCategory( app().getPackageName() ).putExtra( "from", "1234567890" )
                .putExtra( PCNotificationConfig.NOTIFICATION_DATA_KEY, json.replace( '\'', '"' ) ) );
        host.idle();
    }

    private static Notification shown() {
        List<Notification> all = notifications().getAllNotifications();
        return all.isEmpty() ? null : all.get( all.size() - 1 );
    }

    /** The user taps the notification (or dismisses it): the system sends its PendingIntent. */
    private static Intent tap( AppHost host, android.app.PendingIntent pendingIntent ) throws Exception {
        pendingIntent.send();
        host.idle();
        return shadowOf( RuntimeEnvironment.getApplication() ).getNextStartedActivity();
    }

    private static boolean serverGot( AppHost host, String method, String key, String value ) {
        for ( JsonObject n : host.server.getNotifications() )
            if ( method.equals( n.get( "method" ).getAsString() ) && n.has( key ) && value.equals( n.get( key ).getAsString() ) )
                return true;
        return false;
    }

    private static void openSettings( AppHost host ) {
        host.click( R.id.button_menu );
        host.click( "Settings" );
        assertTrue( host.runUntil( () -> AppHost.find( R.id.switch_notifications ) != null, 10000 ) );
    }

    @Test
    public void loginSendsPushTokenToServer() throws Exception {
        AppHost host = logIn();
        assertTrue( host.runUntil( () -> host.server.getLog().contains( "apiDevice.setClientParams" ), 20000 ) );
        String token = InstanceID.getInstance( app() ).getToken( app().getString( R.string.gcm_defaultSenderId ), "GCM", null );
        assertEquals( token, host.server.getPushToken( PCDeviceProfile.getInstance().getDeviceUID() ) );
    }

    @Test
    public void pushShowsNotificationAndTapOpensItsStartScreen() throws Exception {
        AppHost host = logIn();
        push( host, "{'title':'New menu','message':'Your week menu is ready','startScreen':'DASHBOARD','vibro':[0,100,200,300]}" );
        Notification n = shown();
        assertNotNull( n );
        assertEquals( "New menu", n.extras.getString( Notification.EXTRA_TITLE ) );
        assertEquals( "Your week menu is ready", n.extras.getString( Notification.EXTRA_TEXT ) );
        assertArrayEquals( new long[]{ 0, 100, 200, 300 }, n.vibrate );
        assertTrue( ( n.defaults & Notification.DEFAULT_SOUND ) != 0 );
        Intent open = tap( host, n.contentIntent );
        assertEquals( EEMainActivity.class.getName(), open.getComponent().getClassName() );
        host.controller.newIntent( open );
        assertTrue( host.runUntil( () -> EEMainActivity.getScreenContent() == EEContentType.DASHBOARD, 10000 ) );
        assertTrue( notifications().getAllNotifications().isEmpty() );
    }

    @Test
    public void formPushOpensFormAndPostsAnswerAndStatistics() throws Exception {
        AppHost host = logIn();
        push( host, FORM );
        Intent form = tap( host, shown().contentIntent );
        assertEquals( PCNotificationActivity.class.getName(), form.getComponent().getClassName() );
        Robolectric.buildActivity( PCNotificationActivity.class, form ).setup();
        assertNotNull( AppHost.findText( "Did you like the soup?" ) );
        host.click( "Yes" );
        assertTrue( host.runUntil( () -> serverGot( host, "apiNotification.answer", "value", "yes" ), 10000 ) );
        assertTrue( serverGot( host, "apiNotification.answer", "aToken", "tok-1" ) );
        assertTrue( serverGot( host, "notification.gcmChangeSate", "event", "10" ) );
        assertTrue( serverGot( host, "notification.gcmChangeSate", "event", "50" ) );
        assertTrue( notifications().getAllNotifications().isEmpty() );
    }

    @Test
    public void urlPushOpensTheUrl() throws Exception {
        ComponentName browser = new ComponentName( "com.android.browser", "com.android.browser.BrowserActivity" );
        shadowOf( app().getPackageManager() ).addActivityIfNotPresent( browser );
        IntentFilter launcher = new IntentFilter( Intent.ACTION_MAIN );
        launcher.addCategory( Intent.CATEGORY_LAUNCHER );
        shadowOf( app().getPackageManager() ).addIntentFilterForActivity( browser, launcher );
        AppHost host = logIn();
        push( host, "{'title':'Recipe','message':'New recipe','url':'https://www.fitapp.example/recipe/12'}" );
        assertEquals( "New recipe: https://www.fitapp.example/recipe/12", shown().extras.getString( Notification.EXTRA_TEXT ) );
        Intent open = tap( host, shown().contentIntent );
        assertEquals( Intent.ACTION_VIEW, open.getAction() );
        assertEquals( "https://www.fitapp.example/recipe/12", open.getDataString() );
        assertNull( open.getComponent() );
    }

    @Test
    public void parseIsSetUpAtStartAndSubscribedWithTheUserAtLogin() {
        AppHost host = logIn();
        assertEquals( "demo@easyeat.example", ParseInstallation.getCurrentInstallation().getString( "user" ) );
        assertEquals( EEContentType.FOOD_MENU, EEMainActivity.getScreenContent() );
        assertNotNull( host.activity() );
    }
}
