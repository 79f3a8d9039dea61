/*
 * Exercises the app's side features end to end on a Robolectric activity host. These cover
 * feedback from the drawer, crash reports after a pause, and the rate-app dialog driven by values
 * in shared preferences. They also cover saving a PDF link through the file browser, the web
 * view's file chooser and full-screen video, and a debuggable build's server choice and dev tools.
 * Most tests begin with the private helpers at the end, which replay the user's way in: first
 * screen, e-mail login, then a drawer row picked by its EEContentType. Results are read from
 * Robolectric shadows and from files the app writes.
 */
package com.talvelio.easyeat;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.webkit.ValueCallback;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ListView;

import com.talvelio.easyeat.datatypes.EEContentType;
import com.talvelio.easyeat.support.EEExternalData;
import com.talvelio.easyeat.support.EELocalizationManager;
import com.talvelio.lib.guikit.PCFileBrowser;
import com.talvelio.lib.webkit.PCWebView;
import com.talvelio.stubs.start.AppHost;
import com.talvelio.stubs.start.AppRunner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Feedback, crash reports, the update check, the rate-app offer, PDF save, file upload, web video and the dev tools. */
@RunWith(AppRunner.class)
public class ToolsTest {

    /**
     * The feedback URL must contain this id, so it has to match what the fake server hands out.
     */
    private static final String HOCKEYAPP_ID = "00000000000000000000000000000000"; // stubs/server-data.json

    @Test
    public void feedbackFromMenuOpensHockeyAppFeedbackWithTheAppId() {
        AppHost host = loggedIn( false );
        menu( host, EEContentType.FEEDBACK );
        // A one-element array lets the lambda, which can capture only effectively final locals,
        // pass the found intent out.
        Intent[] feedback = new Intent[1];
        assertTrue( host.runUntil( () -> {
            // Each poll drains every started intent, so the feedback activity is found even when
            // other activities were started before it.
            for ( Intent started; ( started = shadowOf( host.activity() ).getNextStartedActivity() ) != null; ) // also the permission requests
                if ( started.getComponent() != null && "net.hockeyapp.android.FeedbackActivity".equals( started.getComponent().getClassName() ) )
                    feedback[0] = started;
            return feedback[0] != null;
        }, 10000 ) );
        assertTrue( feedback[0].getStringExtra( "url" ).endsWith( "api/2/apps/" + HOCKEYAPP_ID + "/feedback/" ) );
    }

    @Test
    public void pauseWritesTrackFileAndCrashReportDescriptionCarriesIt() throws Exception {
        // The JVM's handler is saved so the finally block can put it back for later tests.
        Thread.UncaughtExceptionHandler system = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler( ( thread, error ) -> { } ); // the process would end here
        try {
            AppHost host = firstScreen( false );
            // The app records its lifecycle steps in trackHistory.txt in its files dir. The wait
            // below shows that the pause writes it.
            File track = new File( host.activity().getFilesDir(), "trackHistory.txt" );
            host.controller.pause();
            assertTrue( host.runUntil( () -> track.length() > 0, 10000 ) );
            // Only the first line is kept. It must name onCreate() and must show up again in the
            // crash description.
            String firstLine = new String( PCFileBrowser.readFile( track ), "UTF-8" ).split( "\n" )[0];
            assertTrue( firstLine.contains( "onCreate()" ) );
            host.controller.resume(); // API params known now: HockeyApp's crash handler is registered
            host.idle();
            // Calling the currently installed default handler on the main thread's behalf stands
            // in for an uncaught crash. That handler writes a report that includes a file ending
            // in .description somewhere under the files dir.
            Thread.getDefaultUncaughtExceptionHandler().uncaughtException( Looper.getMainLooper().getThread(), new IllegalStateException( "test crash" ) );
            File description = find( host.activity().getFilesDir(), ".description" );
            assertNotNull( description );
            String text = new String( PCFileBrowser.readFile( description ), "UTF-8" );
            // The search starts at the CRASH REPORT marker, so the track line must appear after
            // it. For example, a marker at 0 and the line at 40 gives 40 > 0; a missing line gives
            // -1 and fails.
            assertTrue( text.indexOf( firstLine, text.indexOf( "CRASH REPORT" ) ) > 0 );
        } finally {
            Thread.setDefaultUncaughtExceptionHandler( system );
        }
    }

    @Test
    public void rateOfferAfterSessionsAndDaysRateOpensStore() {
        // Two earlier sessions, the first three days ago, make the offer appear at this login. The
        // next test shows one day is too early.
        AppHost host = loggedInAfterSessions( 2, 3 );
        assertTrue( host.runUntil( () -> AppHost.findText( "Rate EasyEat" ) != null, 10000 ) );
        host.click( "Rate now" );
        Intent store = shadowOf( RuntimeEnvironment.getApplication() ).getNextStartedActivity();
        // The market URI opens the store page of the app's own package.
        assertEquals( Uri.parse( "market://details?id=com.talvelio.easyeat" ), store.getData() );
        assertTrue( EEExternalData.isAppRated() );
        assertNull( AppHost.findText( "Rate EasyEat" ) );
    }

    @Test
    public void rateOfferLaterAsksAgainCancelNeverAndTooEarlyNotAtAll() {
        AppHost host = loggedInAfterSessions( 2, 1 );  // the sessions are reached, the days not yet
        assertNull( AppHost.findText( "Rate EasyEat" ) );
        assertFalse( EEExternalData.isAppRated() );
        // Moving the first session date back three days, as in the test above, lets the next login
        // qualify.
        prefs().edit().putLong( "FirstSessionDate", System.currentTimeMillis() - 3 * 86400000L ).commit();
        // Logging out and in again starts a new session, and that is when the offer is checked.
        logOutAndIn( host );
        assertTrue( host.runUntil( () -> AppHost.findText( "Rate EasyEat" ) != null, 10000 ) );
        // Later leaves the app unrated, so the offer comes back at the next login.
        host.click( "Later" );
        assertFalse( EEExternalData.isAppRated() );
        logOutAndIn( host );
        assertTrue( host.runUntil( () -> AppHost.findText( "Rate EasyEat" ) != null, 10000 ) );
        // No, thanks sets the same rated flag as Rate now, which stops the offer.
        host.click( "No, thanks" );
        assertTrue( EEExternalData.isAppRated() );
        // Every intent started during the test is drained, and none of them may open the store.
        for ( Intent started; ( started = shadowOf( RuntimeEnvironment.getApplication() ).getNextStartedActivity() ) != null; )
            assertFalse( "market".equals( started.getScheme() ) );
    }

    @Test
    public void pdfLinkIsCachedAndSavedWhereChosenAndAnExistingNameAsksAgain() throws Exception {
        AppHost host = loggedIn( false );
        PCWebView web = (PCWebView) AppHost.find( R.id.webView_id );
        // The fake server serves files beside its API. Swapping the base URL's /api/ segment for
        // /files/menu.pdf gives the PDF link.
        String pdfUrl = host.server.getBaseUrl().replace( "/api/", "/files/menu.pdf" );
        shadowOf( web ).getWebViewClient().shouldOverrideUrlLoading( web, pdfUrl ); // the user taps the link
        assertTrue( host.runUntil( () -> AppHost.find( R.id.button_savefile ) != null, 15000 ) );
        EditText name = (EditText) AppHost.find( R.id.editText_fileName );
        // The suggested name is today's date as eight digits in yyyyMMdd form, followed by
        // _food_menu.pdf.
        assertEquals( new SimpleDateFormat( "yyyyMMdd", Locale.US ).format( new Date() ) + "_food_menu.pdf", name.getText().toString() );
        name.setText( "menu.pdf" );
        host.click( R.id.button_savefile );
        File saved = new File( Environment.getExternalStorageDirectory(), "menu.pdf" );
        // ISO-8859-1 maps each byte to one char, so the PDF header can be compared as text
        // whatever binary data follows.
        assertTrue( new String( PCFileBrowser.readFile( saved ), "ISO-8859-1" ).startsWith( "%PDF-1.0" ) );
        // A successful save closes the save popup.
        assertNull( AppHost.find( R.id.button_savefile ) );
        shadowOf( web ).getWebViewClient().shouldOverrideUrlLoading( web, pdfUrl ); // again: now from the cache
        assertTrue( host.runUntil( () -> AppHost.find( R.id.button_savefile ) != null, 5000 ) );
        ( (EditText) AppHost.find( R.id.editText_fileName ) ).setText( "menu.pdf" );
        host.click( R.id.button_savefile );
        // Reusing the same name is refused: the popup stays open and a toast gives the full path
        // of the existing file.
        assertTrue( host.runUntil( () -> AppHost.find( R.id.button_savefile ) != null, 5000 ) ); // asked again
        assertEquals( "File " + saved.getAbsolutePath() + " already exists!", ShadowToast.getTextOfLatestToast() );
    }

    @Test
    public void pdfIsSavedIntoAFolderChosenInTheBrowserWhoseNameHasBraces() throws Exception {
        // This folder, with braces in its name and already holding one PDF, is opened in the
        // browser before saving.
        File folder = new File( Environment.getExternalStorageDirectory(), "Menus {old}" );
        folder.mkdirs();
        PCFileBrowser.writeFile( new File( folder, "week1.pdf" ), "%PDF-1.0", false );
        AppHost host = loggedIn( false );
        PCWebView web = (PCWebView) AppHost.find( R.id.webView_id );
        shadowOf( web ).getWebViewClient().shouldOverrideUrlLoading( web, host.server.getBaseUrl().replace( "/api/", "/files/menu.pdf" ) );
        assertTrue( host.runUntil( () -> AppHost.find( R.id.button_savefile ) != null, 15000 ) );
        ListView files = fileList();
        int at = -1;
        // at stays -1 when no row's item is the folder.
        for ( int i = 0; i < files.getAdapter().getCount(); i++ )
            if ( folder.equals( files.getAdapter().getItem( i ) ) )
                at = i;
        files.performItemClick( files.getAdapter().getView( at, null, files ), at, at ); // the user opens the folder
        host.idle();
        // The opened folder lists a parent entry, the storage root path and its one file with its
        // size. That size is the 8 bytes of %PDF-1.0.
        assertEquals( "[..][" + Environment.getExternalStorageDirectory().getAbsolutePath() + "][week1.pdf][8 bytes]", AppHost.texts( files ) );
        ( (EditText) AppHost.find( R.id.editText_fileName ) ).setText( "menu.pdf" );
        host.click( R.id.button_savefile );
        // The file lands in the opened folder, not in the storage root.
        assertTrue( new String( PCFileBrowser.readFile( new File( folder, "menu.pdf" ) ), "ISO-8859-1" ).startsWith( "%PDF-1.0" ) );
    }

    @Test
    public void fileInputGetsTheGalleryPick() {
        AppHost host = loggedIn( false );
        PCWebView web = (PCWebView) AppHost.find( R.id.webView_id );
        // Holds what the page's callback receives. After a cancelled pick it must hold null.
        Uri[][] received = new Uri[1][];
        ValueCallback<Uri[]> page = uris -> received[0] = uris;
        shadowOf( web ).getWebChromeClient().onShowFileChooser( web, page, null ); // the page's <input type=file> is tapped
        // The chooser starts a gallery pick for a result, using ACTION_GET_CONTENT.
        Intent gallery = shadowOf( host.activity() ).getNextStartedActivityForResult().intent;
        assertEquals( Intent.ACTION_GET_CONTENT, gallery.getAction() );
        Uri picked = Uri.parse( "content://media/external/images/media/7" );
        // The gallery answers OK with the picked image's content URI as the result data.
        shadowOf( host.activity() ).receiveResult( gallery, Activity.RESULT_OK, new Intent().setData( picked ) );
        host.idle();
        assertArrayEquals( new Uri[]{ picked }, received[0] );
        shadowOf( web ).getWebChromeClient().onShowFileChooser( web, page, null ); // again, and the user backs out of the gallery
        // Even a cancelled pick with no data must answer the page, and it must answer with null.
        shadowOf( host.activity() ).receiveResult( shadowOf( host.activity() ).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null );
        host.idle();
        assertNull( received[0] );
    }

    @Test
    public void fullScreenVideoHidesMenuAndActionBarAndBackRestores() {
        AppHost host = loggedIn( false );
        PCWebView web = (PCWebView) AppHost.find( R.id.webView_id );
        // Recorded so the check after Back compares against the drawer's real state rather than a
        // fixed visibility.
        int menuShown = host.activity().findViewById( R.id.listView_menu ).getVisibility(); // a closed drawer's
        FrameLayout video = new FrameLayout( host.activity() );
        shadowOf( web ).getWebChromeClient().onShowCustomView( video, () -> { } ); // the page's video goes full screen
        host.idle();
        // While the video is full screen it is shown, and the content, the menu and the action bar
        // are hidden.
        assertTrue( video.isShown() );
        assertEquals( View.GONE, host.activity().findViewById( R.id.frame_content ).getVisibility() );
        assertEquals( View.GONE, host.activity().findViewById( R.id.listView_menu ).getVisibility() );
        assertFalse( host.activity().getSupportActionBar().isShowing() );
        // Back leaves full screen instead of leaving the page, so the food menu stays the screen
        // content.
        host.activity().onBackPressed();
        host.idle();
        assertFalse( video.isShown() );
        assertEquals( View.VISIBLE, host.activity().findViewById( R.id.frame_content ).getVisibility() );
        assertEquals( menuShown, host.activity().findViewById( R.id.listView_menu ).getVisibility() );
        assertTrue( host.activity().getSupportActionBar().isShowing() );
        assertEquals( EEContentType.FOOD_MENU, EEMainActivity.getScreenContent() );
    }

    @Test
    public void debuggableBuildAsksDevOrLiveAndDevStillUsesTheSetServer() {
        // With FLAG_DEBUGGABLE set before launch, the start first asks which server to use.
        debuggable();
        AppHost host = new AppHost( false );
        host.launch();
        assertTrue( host.runUntil( () -> AppHost.findText( "Which server you want to use?" ) != null, 10000 ) );
        // Choosing dev1 must switch on the dev flags with that web subdomain.
        host.click( "dev1" );
        assertTrue( host.runUntil( () -> AppHost.findText( "Cancel" ) != null, 10000 ) );
        host.click( "OK" );
        assertTrue( host.runUntil( () -> AppHost.find( R.id.rl_sign_buttons ) != null, 30000 ) );
        assertTrue( RuntimeFlags.IS_DEV_VERSION );
        assertEquals( "dev1", RuntimeFlags.WEB_SUBDOMAIN );
        // The API URL must still be the fake server's base URL, or the requests checked below
        // could not have reached its log.
        assertEquals( host.server.getBaseUrl(), RuntimeFlags.URL_API );
        assertTrue( host.server.getLog().containsAll( java.util.Arrays.asList( "apiDevice.register", "apiDevice.getParams" ) ) );
    }

    @Test
    public void devToolsNotificationTestShowsTheNotificationFromAFile() throws Exception {
        AppHost host = devTools();
        // The notification test reads a JSON payload with a title and a message from a file picked
        // in the file browser.
        File payload = new File( Environment.getExternalStorageDirectory(), "push.json" );
        PCFileBrowser.writeFile( payload, "{\"title\":\"Lunch is ready\",\"message\":\"Your menu for today\"}", false );
        host.click( "Notification test" );
        host.click( "Use data from file..." );
        ListView files = fileList();
        int at = -1;
        for ( int i = 0; i < files.getAdapter().getCount(); i++ )
            if ( payload.equals( files.getAdapter().getItem( i ) ) )
                at = i;
        files.performItemClick( files.getAdapter().getView( at, null, files ), at, at );
        host.idle();
        NotificationManager notifications = (NotificationManager) host.activity().getSystemService( Context.NOTIFICATION_SERVICE );
        // Exactly one notification is posted, and its title comes from the file's title field.
        assertEquals( 1, shadowOf( notifications ).getAllNotifications().size() );
        assertEquals( "Lunch is ready", shadowOf( shadowOf( notifications ).getAllNotifications().get( 0 ) ).getContentTitle().toString() );
    }

    @Test
    public void devToolsExportWritesTheStringsAndImportReadsThemBack() throws Exception {
        AppHost host = devTools();
        host.click( "Import localization" ); // nothing exported yet: nothing changes
        // With no export file present, import leaves the built-in string unchanged.
        assertEquals( "Feedback", EELocalizationManager.get( "main_menu_point_feedback" ) );
        host.click( "Export localization" );
        // The export is named from the package, "strings" and the current language code, for
        // example com.talvelio.easyeat.strings.en.json for English.
        File file = new File( Environment.getExternalStorageDirectory(), "com.talvelio.easyeat.strings." + EELocalizationManager.getLocale().getLanguage() + ".json" );
        String exported = PCFileBrowser.readFileAsString( file );
        // Keys map straight to their strings, with no spaces around the colon, which is what the
        // replace below relies on.
        assertTrue( exported.contains( "\"main_menu_point_feedback\":\"Feedback\"" ) );
        PCFileBrowser.writeFile( file, exported.replace( "\"Feedback\"", "\"Send feedback\"" ), false ); // the translator's edit
        host.click( "Import localization" );
        assertEquals( "Send feedback", EELocalizationManager.get( "main_menu_point_feedback" ) );
        // A key left unedited in the file keeps its value after import.
        assertEquals( "Log in", EELocalizationManager.get( "app_main_login" ) );
    }

    //======================================== the user's way there

    private static AppHost firstScreen( boolean verbose ) {
        // A fresh host taken through the privacy dialog to the sign-in buttons, with any OK
        // notices closed.
        return UserSteps.toFirstScreen( new AppHost( verbose ) );
    }

    private static AppHost loggedIn( boolean verbose ) {
        AppHost host = firstScreen( verbose );
        logIn( host );
        return host;
    }

    private static void logIn( AppHost host ) {
        UserSteps.logIn( host, "demo@easyeat.example", "demo1234" );
        // Login counts as done only when the food menu is the screen content and its web view
        // exists, because callers then use that view.
        assertTrue( host.runUntil( () -> EEMainActivity.getScreenContent() == EEContentType.FOOD_MENU && AppHost.find( R.id.webView_id ) != null, 30000 ) );
    }

    private static void logOutAndIn( AppHost host ) {
        // Logging out from the drawer must return to the sign-in buttons before the next login.
        menu( host, EEContentType.LOG_OUT );
        assertTrue( host.runUntil( () -> AppHost.find( R.id.rl_sign_buttons ) != null, 30000 ) );
        logIn( host );
    }

    /** Logged in after the given number of earlier sessions, the first of them the given number of days ago. */
    private static AppHost loggedInAfterSessions( int sessions, int days ) {
        AppHost host = firstScreen( false );
        // Both values are written before the login that should count them. A day is 86400000 ms,
        // so 3 days puts the first session 259200000 ms back.
        prefs().edit().putInt( "SessionIndex", sessions ).putLong( "FirstSessionDate", System.currentTimeMillis() - days * 86400000L ).commit();
        logIn( host );
        return host;
    }

    private static SharedPreferences prefs() {
        // This is the preferences file these tests write the session count and first session date
        // into.
        return RuntimeEnvironment.getApplication().getSharedPreferences( "com.talvelio.easyeat.data", Context.MODE_PRIVATE );
    }

    /** Taps the drawer menu's row of the item. */
    private static void menu( AppHost host, EEContentType item ) {
        ListView menu = host.activity().findViewById( R.id.listView_menu );
        for ( int i = 0; i < menu.getAdapter().getCount(); i++ )
            if ( menu.getAdapter().getItem( i ) == item ) {
                menu.performItemClick( menu.getAdapter().getView( i, null, menu ), i, i );
                // Idling runs the work the click posted before the caller checks the result.
                host.idle();
                return;
            }
        // An item not in the drawer fails the test at once instead of waiting for a screen that
        // never comes.
        throw new IllegalStateException( "no menu item " + item );
    }

    private static void debuggable() {
        // The flag is set on the application's own ApplicationInfo before the host launches, so
        // the app sees it from the start.
        RuntimeEnvironment.getApplication().getApplicationInfo().flags |= ApplicationInfo.FLAG_DEBUGGABLE;
    }

    /** A debuggable build, logged in, its dev tools popup opened from the menu (storage permission granted). */
    private static AppHost devTools() {
        debuggable();
        AppHost host = new AppHost( false );
        host.launch();
        // Live is the other server choice. The dev tools depend on the debuggable build, not on
        // the dev server.
        assertTrue( host.runUntil( () -> AppHost.findText( "Live" ) != null, 10000 ) );
        host.click( "Live" );
        assertTrue( host.runUntil( () -> AppHost.findText( "Cancel" ) != null, 10000 ) );
        host.click( "OK" );
        assertTrue( host.runUntil( () -> AppHost.find( R.id.rl_sign_buttons ) != null, 30000 ) );
        // Any further OK notices shown on the first screen are closed one by one until none is
        // left.
        while ( AppHost.findText( "OK" ) != null )
            host.click( "OK" );
        logIn( host );
        // Export and the file browser work in the external storage root, so it must exist.
        Environment.getExternalStorageDirectory().mkdirs();
        menu( host, EEContentType.DEV_TOOLS );
        assertTrue( host.runUntil( () -> AppHost.findText( "Export localization" ) != null, 10000 ) );
        return host;
    }

    private static ListView fileList() {
        // The search goes from the last root view back to the first, so a shown popup added after
        // the activity is tried first. The first shown root holding a list with an adapter wins.
        java.util.List<View> roots = AppHost.rootViews();
        for ( int i = roots.size() - 1; i >= 0; i-- )
            if ( roots.get( i ).isShown() ) {
                ListView found = findList( roots.get( i ) );
                if ( found != null && found.getAdapter() != null )
                    return found;
            }
        return null;
    }

    private static ListView findList( View view ) {
        // The drawer's menu list is skipped, so only another list, such as the file browser's, can
        // match.
        if ( view instanceof ListView && view.getId() != R.id.listView_menu )
            return (ListView) view;
        if ( view instanceof android.view.ViewGroup )
            for ( int i = 0; i < ( (android.view.ViewGroup) view ).getChildCount(); i++ ) {
                // Depth-first: the first matching list in child order is returned.
                ListView found = findList( ( (android.view.ViewGroup) view ).getChildAt( i ) );
                if ( found != null )
                    return found;
            }
        return null;
    }

    /**
     * Depth-first search of dir and its subfolders for the first file whose name ends with suffix.
     * It returns null if there is none or a folder cannot be listed.
     */
    private static File find( File dir, String suffix ) {
        File[] files = dir.listFiles();
        if ( files != null )
            for ( File file : files ) {
                File found = file.isDirectory() ? find( file, suffix ) : file.getName().endsWith( suffix ) ? file : null;
                if ( found != null )
                    return found;
            }
        return null;
    }
}
