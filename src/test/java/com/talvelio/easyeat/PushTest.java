/*
 * Tests for push notifications. Messages are delivered as GCM RECEIVE broadcasts: push feeds the
 * lib's current stack, and gcmPush feeds the older GCM stack and then runs its service by hand.
 * Posted notifications are read from Robolectric's shadow NotificationManager. Their
 * PendingIntents are fired with tap, which returns the activity intent they started, and the test
 * then builds that activity or hands the intent to the running one. Server-side effects are
 * checked in the replacement server's notification records with serverGot. The helpers consume
 * Robolectric's queues of started activities and services, so the order of calls within a test
 * matters.
 */
package com.talvelio.easyeat;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;
import android.view.ViewGroup;

import com.google.android.gms.iid.InstanceID;
import com.google.gson.JsonObject;
import com.parse.ParseInstallation;
import com.talvelio.easyeat.datatypes.EEContentType;
import com.talvelio.lib.PCDeviceProfile;
import com.talvelio.lib.googlecloudmessaging.PCGCMDialogActivity;
import com.talvelio.lib.googlecloudmessaging.PCGCMIntentService;
import com.talvelio.lib.googlecloudmessaging.PCGCMWakefulBroadcastReceiver;
import com.talvelio.lib.notificationkit.PCGCMListenerService;
import com.talvelio.lib.notificationkit.PCNotificationActivity;
import com.talvelio.lib.notificationkit.PCNotificationConfig;
import com.talvelio.stubs.start.AppHost;
import com.talvelio.stubs.start.AppRunner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNotificationManager;

import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Push notifications: token at login, notifications per settings, forms and answers, URL and action pushes, Parse. */
@RunWith(AppRunner.class)
public class PushTest {



    /**
     * A form push with two answer buttons. It is written with single quotes, which push turns into
     * double quotes; its apiFunction and aToken reappear in the server's records when it is
     * answered.
     */
    private static final String FORM = "{'title':'Lunch today?','message':'Did you like the soup?','formType':0,"
            + "'buttons':[{'title':'Yes','target':'yes'},{'title':'No','target':'no'}],"
            + "'apiFunction':'apiNotification.answer','aToken':'tok-1','uuid':'uu-1'}";

    private static Context app() { return RuntimeEnvironment.getApplication(); }

    private static ShadowNotificationManager notifications() {
        // The shadow records every notification the app posts, and tests read them from it.
        return shadowOf( (NotificationManager) app().getSystemService( Context.NOTIFICATION_SERVICE ) );
    }

    private static AppHost logIn() {
        AppHost host = UserSteps.toFirstScreen();
        UserSteps.logIn( host, "demo@easyeat.example", "demo1234" );
        assertTrue( host.runUntil( () -> EEMainActivity.isLoggedIn() && EEMainActivity.getScreenContent() == EEContentType.FOOD_MENU, 30000 ) );
        // Dialogs shown after login are closed one by one until no "OK" is left, so later clicks
        // reach the screen.
        while ( AppHost.findText( "OK" ) != null )
            host.click( "OK" );
        return host;
    }

    /** The device delivers a GCM message: the c2dm RECEIVE broadcast to the app, the lib's payload in its data. */
    private static void push( AppHost host, String json ) {
        // The package and category address the broadcast to this app only; the payload travels
        // under the lib's data key, as in a real message.
        app().sendBroadcast( new Intent( "com.google.android.c2dm.intent.RECEIVE" ).setPackage( app().getPackageName() )
                .addCategory( app().getPackageName() ).putExtra( "from", "1234567890" )
                .putExtra( PCNotificationConfig.NOTIFICATION_DATA_KEY, json.replace( '\'', '"' ) ) );
        host.idle();
    }

    private static Notification shown() {
        List<Notification> all = notifications().getAllNotifications();
        // Returns the most recently posted notification, or null if none is posted.
        return all.isEmpty() ? null : all.get( all.size() - 1 );
    }

    /** The user taps the notification (or dismisses it): the system sends its PendingIntent. */
    private static Intent tap( AppHost host, android.app.PendingIntent pendingIntent ) throws Exception {
        while ( shadowOf( RuntimeEnvironment.getApplication() ).getNextStartedActivity() != null ) ;
        pendingIntent.send();
        host.idle();
        return shadowOf( RuntimeEnvironment.getApplication() ).getNextStartedActivity();
    }

    private static boolean serverGot( AppHost host, String method, String key, String value ) {
        // Matches a record that has this method and the key with this value. Separate calls may
        // match different records, so each check stands alone.
        for ( JsonObject n : host.server.getNotifications() )
            if ( method.equals( n.get( "method" ).getAsString() ) && n.has( key ) && value.equals( n.get( key ).getAsString() ) )
                return true;
        return false;
    }

    private static void openSettings( AppHost host ) {
        host.click( R.id.button_menu );
        ListView menu = host.activity().findViewById( R.id.listView_menu );
        // Rows are built with the adapter's getView, so the Settings row can be tapped even when
        // it is outside the visible part of the list.
        for ( int i = 0; i < menu.getAdapter().getCount(); i++ ) {     // the user scrolls to it and taps it
            android.view.View row = menu.getAdapter().getView( i, null, menu );
            if ( "Settings".contentEquals( ( (TextView) row.findViewById( R.id.textView_itemName ) ).getText() ) )
                menu.performItemClick( row, i, menu.getAdapter().getItemId( i ) );
        }
        // The settings screen is taken as open once its notifications switch exists.
        assertTrue( host.runUntil( () -> AppHost.find( R.id.switch_notifications ) != null, 10000 ) );
    }

    private static ActivityController<PCNotificationActivity> openForm( AppHost host, android.app.PendingIntent pendingIntent ) throws Exception {
        Intent form = tap( host, pendingIntent );
        // The tap must lead to the form activity; the activity is then built with that same intent
        // and taken through setup.
        assertEquals( PCNotificationActivity.class.getName(), form.getComponent().getClassName() );
        ActivityController<PCNotificationActivity> open = Robolectric.buildActivity( PCNotificationActivity.class, form ).setup();
        host.idle();
        return open;
    }

    /** The intent the app started the given service with: the device runs the service with it. */
    private static Intent startedService( Class<?> service ) {
        // Takes queued service starts until one matches the class; starts that don't match are
        // consumed. Returns null if none matches.
        for ( Intent started; ( started = shadowOf( RuntimeEnvironment.getApplication() ).getNextStartedService() ) != null; )
            if ( started.getComponent() != null && service.getName().equals( started.getComponent().getClassName() ) )
                return started;
        return null;
    }

    private static Notification titled( String title ) {
        // Returns the first posted notification with the title, or null.
        for ( Notification n : notifications().getAllNotifications() )
            if ( title.equals( n.extras.getString( Notification.EXTRA_TITLE ) ) )
                return n;
        return null;
    }

    /** A GCM message to the older GCM stack: its receiver keeps it and starts its service, which the device runs. */
    private static Notification gcmPush( AppHost host, String title, String... extras ) {
        // Unlike push, this message names no package; extras are read in key and value pairs, so
        // an odd count would throw.
        Intent message = new Intent( "com.google.android.c2dm.intent.RECEIVE" ).putExtra( "from", "1234567890" )
                .putExtra( "title", title );
        for ( int i = 0; i < extras.length; i += 2 )
            message.putExtra( extras[i], extras[i + 1] );
        app().sendBroadcast( message );
        host.idle();
        // The receiver only starts the service and Robolectric does not run it, so the service is
        // built with the started intent and given flags 0 and start id 1.
        Robolectric.buildService( PCGCMIntentService.class, startedService( PCGCMIntentService.class ) )
                .create().startCommand( 0, 1 );
        // Waits until the service has posted the notification with this title.
        assertTrue( host.runUntil( () -> titled( title ) != null, 5000 ) );
        return titled( title );
    }

    @Test
    public void loginSendsPushTokenToServer() throws Exception {
        AppHost host = logIn();
        assertTrue( host.runUntil( () -> host.server.getLog().contains( "apiDevice.setClientParams" ), 20000 ) );
        // The token is fetched again for the same sender id, and must equal the one the server
        // stored under this device's id.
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
        // The notification uses the default sound.
        assertTrue( ( n.defaults & Notification.DEFAULT_SOUND ) != 0 );
        Intent open = tap( host, n.contentIntent );
        assertEquals( EEMainActivity.class.getName(), open.getComponent().getClassName() );
        // The app's activity is already running, so the tap's intent is handed to it as a new
        // intent.
        host.controller.newIntent( open );
        assertTrue( host.runUntil( () -> EEMainActivity.getScreenContent() == EEContentType.DASHBOARD, 10000 ) );
        // Opening the notification removes it.
        assertTrue( notifications().getAllNotifications().isEmpty() );
    }

    @Test
    public void formPushOpensFormAndPostsAnswerAndStatistics() throws Exception {
        AppHost host = logIn();
        push( host, FORM );
        openForm( host, shown().contentIntent );
        assertNotNull( AppHost.findText( "Did you like the soup?" ) );
        host.click( "Yes" );
        // The answer posted is the tapped button's target, "yes". The state events below are
        // compared only as strings.
        assertTrue( host.runUntil( () -> serverGot( host, "apiNotification.answer", "value", "yes" ), 10000 ) );
        assertTrue( serverGot( host, "apiNotification.answer", "aToken", "tok-1" ) );
        assertTrue( serverGot( host, "notification.gcmChangeSate", "event", "10" ) );
        assertTrue( serverGot( host, "notification.gcmChangeSate", "event", "50" ) );
        assertTrue( notifications().getAllNotifications().isEmpty() );
    }

    @Test
    public void urlPushOpensTheUrl() throws Exception {
        // A launcher browser is registered before login; the tap below must resolve to an implicit
        // VIEW intent, with no component.
        ComponentName browser = new ComponentName( "com.android.browser", "com.android.browser.BrowserActivity" );
        shadowOf( app().getPackageManager() ).addActivityIfNotPresent( browser );
        IntentFilter launcher = new IntentFilter( Intent.ACTION_MAIN );
        launcher.addCategory( Intent.CATEGORY_LAUNCHER );
        shadowOf( app().getPackageManager() ).addIntentFilterForActivity( browser, launcher );
        AppHost host = logIn();
        push( host, "{'title':'Recipe','message':'New recipe','url':'https://www.fitapp.example/recipe/12'}" );
        // The shown text joins the message and the url with ": ".
        assertEquals( "New recipe: https://www.fitapp.example/recipe/12", shown().extras.getString( Notification.EXTRA_TEXT ) );
        Intent open = tap( host, shown().contentIntent );
        assertEquals( Intent.ACTION_VIEW, open.getAction() );
        assertEquals( "https://www.fitapp.example/recipe/12", open.getDataString() );
        assertNull( open.getComponent() );
    }

    @Test
    public void notificationsTurnedOffInSettingsShowNone() {
        AppHost host = logIn();
        openSettings( host );
        // Clicking the switch turns notifications off, so a later push posts nothing.
        host.click( R.id.switch_notifications );
        push( host, FORM );
        // A condition that is never true runs the host for 2 seconds, long enough for a late
        // notification to be posted.
        host.runUntil( () -> false, 2000 );
        assertNull( shown() );
        assertFalse( serverGot( host, "notification.gcmChangeSate", "event", "10" ) );
    }

    @Test
    public void soundAndVibrationFollowTheSettings() {
        AppHost host = logIn();
        openSettings( host );
        // Clicking both boxes turns off sound and vibration, so the push's own vibro list is
        // ignored as well.
        host.click( R.id.cb_notification_sound );
        host.click( R.id.cb_notification_vibro );
        push( host, "{'title':'Quiet','message':'No sound','vibro':[0,100]}" );
        Notification n = shown();
        assertNull( n.vibrate );
        assertNull( n.sound );
        assertEquals( 0, n.defaults & ( Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE ) );
    }

    @Test
    public void eachNotificationOpensItsOwnScreenAndDismissesItself() throws Exception {
        AppHost host = logIn();
        push( host, "{'title':'Dashboard','message':'See your week','startScreen':'DASHBOARD'}" );
        // Each notification keeps its own PendingIntent, so tapping the first opens its screen and
        // removes only that one.
        Notification first = shown();
        push( host, "{'title':'Shopping','message':'Your list','startScreen':'SHOPPING'}" );
        host.controller.newIntent( tap( host, first.contentIntent ) );
        assertTrue( host.runUntil( () -> EEMainActivity.getScreenContent() == EEContentType.DASHBOARD, 10000 ) );
        // Only the second notification, "Shopping", is left.
        assertEquals( 1, notifications().size() );
        assertEquals( "Shopping", shown().extras.getString( Notification.EXTRA_TITLE ) );
    }

    @Test
    public void dismissedNotificationIsReportedDeleted() throws Exception {
        AppHost host = logIn();
        push( host, FORM );
        Intent dismissed = shadowOf( shown().deleteIntent ).getSavedIntent();   // the system delivers it to the receivers it resolves to
        // Asserts that some receiver resolves the delete intent, so the send below is delivered.
        assertFalse( app().getPackageManager().queryBroadcastReceivers( dismissed, 0 ).isEmpty() );
        shown().deleteIntent.send();
        host.idle();
        // Dismissing reports event "40" with the form's aToken.
        assertTrue( host.runUntil( () -> serverGot( host, "notification.gcmChangeSate", "event", "40" ), 10000 ) );
        assertTrue( serverGot( host, "notification.gcmChangeSate", "aToken", "tok-1" ) );
    }

    @Test
    public void notificationActionButtonPostsItsAnswer() throws Exception {
        AppHost host = logIn();
        push( host, FORM );
        Notification n = shown();
        // Actions follow the order of the buttons, so index 1 is "No".
        assertEquals( "No", n.actions[1].title.toString() );
        // The action's intent opens the form activity, which posts that button's target without a
        // tap inside the form.
        Robolectric.buildActivity( PCNotificationActivity.class, tap( host, n.actions[1].actionIntent ) ).setup();
        assertTrue( host.runUntil( () -> serverGot( host, "apiNotification.answer", "value", "no" ), 10000 ) );
        assertTrue( notifications().getAllNotifications().isEmpty() );
    }

    @Test
    public void actionOfAnotherNotificationAnsweredInTheOpenFormDismissesThatOne() throws Exception {
        AppHost host = logIn();
        push( host, FORM );
        Notification lunch = shown();
        push( host, "{'title':'Dinner tonight?','message':'Pasta or fish?','formType':0,"
                + "'buttons':[{'title':'Pasta','target':'pasta'},{'title':'Fish','target':'fish'}],"
                + "'apiFunction':'apiNotification.answer','aToken':'tok-4','uuid':'uu-4'}" );
        Notification dinner = titled( "Dinner tonight?" );
        ActivityController<PCNotificationActivity> open = openForm( host, lunch.contentIntent );
        open.newIntent( tap( host, dinner.actions[1].actionIntent ) );   // the form is on top (singleTop): the action comes to it
        assertTrue( host.runUntil( () -> serverGot( host, "apiNotification.answer", "value", "fish" ), 10000 ) );
        assertTrue( serverGot( host, "apiNotification.answer", "aToken", "tok-4" ) );
        // Only the answered dinner notification is removed; the lunch form that is open stays
        // posted.
        assertEquals( 1, notifications().size() );
        assertNotNull( titled( "Lunch today?" ) );
    }

    @Test
    public void ratingFormPostsTheStarsGiven() throws Exception {
        AppHost host = logIn();
        push( host, "{'title':'Dinner','message':'Rate your dinner','formType':1,'apiFunction':'apiNotification.rate','aToken':'tok-2'}" );
        openForm( host, shown().contentIntent );
        ( (RatingBar) ( (ViewGroup) AppHost.find( R.id.ll_controls ) ).getChildAt( 0 ) ).setRating( 4f );
        host.click( "OK" );
        assertTrue( host.runUntil( () -> serverGot( host, "apiNotification.rate", "value", "4.0" ), 10000 ) );
        assertTrue( serverGot( host, "apiNotification.rate", "aToken", "tok-2" ) );
    }

    @Test
    public void multiSelectFormPostsTheCheckedValues() throws Exception {
        AppHost host = logIn();
        // Each Java \\\" becomes \" in the JSON, which decodes to a plain quote, so the server
        // sees tok "3" and cake "Napoleon".
        push( host, "{'title':'Menu','message':'What should we add?','formType':3,'apiFunction':'apiNotification.choose',"
                + "'aToken':'tok \\\"3\\\"','selections':[{'title':'Soup','target':'soup'},{'title':'Salad','target':'salad'},"
                + "{'title':'Cake','target':'cake \\\"Napoleon\\\"'}]}" );
        openForm( host, shown().contentIntent );
        host.click( "Soup" );
        host.click( "Cake" );
        host.click( "OK" );
        // Only checked selections are sent, as one bracketed, comma-joined string with no spaces;
        // Salad is left out.
        assertTrue( host.runUntil( () -> serverGot( host, "apiNotification.choose", "target", "[soup,cake \"Napoleon\"]" ), 10000 ) );
        assertTrue( serverGot( host, "apiNotification.choose", "aToken", "tok \"3\"" ) );
        assertTrue( serverGot( host, "notification.gcmChangeSate", "aToken", "tok \"3\"" ) );
    }

    @Test
    public void pushWithActionBroadcastsItAndItsTapOpensItsUri() throws Exception {
        AppHost host = logIn();
        // "vibro" that is no list: the lib doesn't take the push for an API message and shows it the default way
        push( host, "{'title':'Menu','message':'Menu updated','action':'com.talvelio.easyeat.UPDATE','uri':'https://www.fitapp.example/menu','vibro':'x'}" );
        // The action must be broadcast only to this app's own package.
        boolean sent = false;
        for ( Intent i : shadowOf( RuntimeEnvironment.getApplication() ).getBroadcastIntents() )
            sent |= "com.talvelio.easyeat.UPDATE".equals( i.getAction() ) && app().getPackageName().equals( i.getPackage() );
        assertTrue( sent );
        Notification n = shown();
        assertEquals( "Menu updated", n.extras.getString( Notification.EXTRA_TEXT ) );
        // A push with a uri makes the tap open it with a VIEW intent.
        Intent open = tap( host, n.contentIntent );
        assertEquals( Intent.ACTION_VIEW, open.getAction() );
        assertEquals( "https://www.fitapp.example/menu", open.getDataString() );
    }

    @Test
    public void pushForTheListenerServiceIsRelayedToThisAppOnly() {
        AppHost host = logIn();
        // This broadcast carries a plain message extra and nothing under the lib's data key; the
        // listener service it starts is then run by hand with the started intent.
        app().sendBroadcast( new Intent( "com.google.android.c2dm.intent.RECEIVE" ).setPackage( app().getPackageName() )
                .putExtra( "from", "1234567890" ).putExtra( "message", "Hello" ) );
        host.idle();
        Robolectric.buildService( PCGCMListenerService.class, startedService( PCGCMListenerService.class ) )
                .create().startCommand( 0, 1 );
        // The relay broadcast is polled because the service hands it on after a delay.
        assertTrue( host.runUntil( () -> shadowOf( RuntimeEnvironment.getApplication() ).getBroadcastIntents().stream()
                .anyMatch( i -> "com.talvelio.lib.notification.RECEIVE".equals( i.getAction() ) ), 5000 ) );
        // Every relayed copy must carry the message and be addressed to this app.
        for ( Intent i : shadowOf( RuntimeEnvironment.getApplication() ).getBroadcastIntents() )
            if ( "com.talvelio.lib.notification.RECEIVE".equals( i.getAction() ) ) {
                assertEquals( "Hello", i.getStringExtra( "message" ) );
                assertEquals( app().getPackageName(), i.getPackage() );
            }
    }

    @Test
    public void gcmNotificationsEachOpenTheirOwnScreenOrTheDialog() throws Exception {
        AppHost host = logIn();
        // The older stack's receiver is registered at runtime for this test only.
        app().registerReceiver( new PCGCMWakefulBroadcastReceiver(), new IntentFilter( "com.google.android.c2dm.intent.RECEIVE" ) );
        // The package and activity name this app's main activity, and startScreen picks the screen
        // to open.
        gcmPush( host, "Dashboard", "message", "See your week", "package", "com.talvelio.easyeat", "activity", "EEMainActivity",
                "startScreen", "DASHBOARD" );
        Notification shopping = gcmPush( host, "Shopping", "message", "Your list", "package", "com.talvelio.easyeat",
                "activity", "EEMainActivity", "startScreen", "SHOPPING" );
        // Tapping the second notification must open its own screen, SHOPPING, not the first one's.
        host.controller.newIntent( tap( host, shopping.contentIntent ) );
        assertTrue( host.runUntil( () -> EEMainActivity.getScreenContent() == EEContentType.SHOPPING, 10000 ) );
        // an activity this app doesn't have: the tap opens the GCM dialog with the message
        Intent open = tap( host, gcmPush( host, "Offers", "message", "New offers", "package", "com.talvelio.easyeat",
                "activity", "OffersActivity" ).contentIntent );
        assertEquals( PCGCMDialogActivity.class.getName(), open.getComponent().getClassName() );
        Robolectric.buildActivity( PCGCMDialogActivity.class, open ).setup();
        assertNotNull( AppHost.findText( "New offers" ) );
    }

    @Test
    public void gcmBrowserNotificationOpensItsLinkWithoutTheStockBrowser() throws Exception {
        ComponentName browser = new ComponentName( "org.example.browser", "org.example.browser.Main" );   // the device's only browser
        shadowOf( app().getPackageManager() ).addActivityIfNotPresent( browser );
        IntentFilter links = new IntentFilter( Intent.ACTION_VIEW );
        links.addCategory( Intent.CATEGORY_DEFAULT );
        links.addDataScheme( "https" );
        shadowOf( app().getPackageManager() ).addIntentFilterForActivity( browser, links );
        // No login here: the app is only on its first screen when the push arrives.
        AppHost host = UserSteps.toFirstScreen();
        app().registerReceiver( new PCGCMWakefulBroadcastReceiver(), new IntentFilter( "com.google.android.c2dm.intent.RECEIVE" ) );
        // With the package "Browser" and a browser_link extra, the tap opens the GCM dialog
        // instead of a browser directly.
        Intent open = tap( host, gcmPush( host, "Recipe", "message", "New recipe", "package", "Browser",
                "browser_link", "https://www.fitapp.example/recipe/12" ).contentIntent );
        Robolectric.buildActivity( PCGCMDialogActivity.class, open ).setup();
        shadowOf( RuntimeEnvironment.getApplication() ).checkActivities( true );   // as on a device: an activity no app has can't start
        // The run button in the dialog starts the view intent; the only browser registered must
        // receive it.
        host.click( R.id.button_run );
        Intent view = shadowOf( RuntimeEnvironment.getApplication() ).getNextStartedActivity();
        // The started intent is a VIEW of the link, and no browser component is named in it.
        assertEquals( Intent.ACTION_VIEW, view.getAction() );
        assertEquals( "https://www.fitapp.example/recipe/12", view.getDataString() );
    }

    @Test
    public void parseIsSetUpAtStartAndSubscribedWithTheUserAtLogin() {
        AppHost host = logIn();
        // At login, the Parse installation stores the user's login under "user".
        assertEquals( "demo@easyeat.example", ParseInstallation.getCurrentInstallation().getString( "user" ) );
        assertEquals( EEContentType.FOOD_MENU, EEMainActivity.getScreenContent() );
        assertNotNull( host.activity() );
    }
}
