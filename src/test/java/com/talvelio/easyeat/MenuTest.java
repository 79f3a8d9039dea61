/*
 * Drives the logged-in app the way a user's finger and the Back key would, and checks the results.
 * The tests tap drawer rows and navigation items, fling across the web view, pick languages and
 * toggle settings. They then check the screen content, the addresses handed to the web view,
 * browser intents and the server's call log. Each test starts from firstScreen or logIn, which
 * wait until the web view has loaded a page and the "Please wait..." popup is gone. Touches are
 * MotionEvents dispatched to the decor view, and frames draws the decor into a bitmap on each
 * looper turn so the drawer's slide can advance.
 */
package com.talvelio.easyeat;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.support.v4.widget.DrawerLayout;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.net.Uri;
import android.webkit.CookieManager;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebViewClient;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.talvelio.easyeat.datatypes.EEContentType;
import com.talvelio.easyeat.support.EEExternalData;
import com.talvelio.lib.PCSharedPrefs;
import com.talvelio.lib.notificationkit.PCNotificationConfig;
import com.talvelio.lib.webkit.PCWebJSInterface;
import com.talvelio.stubs.start.AppHost;
import com.talvelio.stubs.start.AppRunner;
import com.talvelio.stubs.start.DeviceShadows;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Drawer menu, navigation bar, Back, language, settings, and the web page's own controls (issue 8). */
@RunWith(AppRunner.class)
public class MenuTest {
    /**
     * Base of every expected page address; the language segment ("en" or "et") follows it, then
     * the page's path.
     */
    private static final String WEB = "https://www.fitapp.example/";

    // ---- jobs ----

    @Test
    public void drawerMenuListsItemsAndOpensEmbeddedPageWithLoginCookies() {
        AppHost host = logIn();
        ListView menu = openMenu( host );
        // The empty title is the separator row. Only rows laid out at the moment are listed, so
        // FAQ, Settings and the rows after them appear only once scrollTo has dragged them in.
        assertEquals( "[Menu, Shopping list, Dashboard, Profile, Account, , Blog]", rowTexts( menu ) );
        // History size before the tap, so the FAQ tap can be checked to add exactly one page load.
        int loads = loads();
        tap( host, scrollTo( host, menu, "FAQ" ) );
        assertTrue( screen( host, EEContentType.FAQ ) );
        assertLoaded( host, WEB + "en/user-mobileapp/faq/" );
        assertEquals( loads + 1, loads() );
        // The login cookie must already be set for the site the embedded page comes from.
        assertTrue( CookieManager.getInstance().getCookie( WEB ).contains( "ee_auth=" ) );
        // The drawer closes by animation, so it reports closed only after frames has drawn enough
        // frames.
        assertTrue( frames( host, () -> !drawer().isDrawerOpen( menu ) ) );
        assertTrue( host.server.getLog().contains( "apiUser.login" ) );
    }

    @Test
    public void horizontalNavigationMarksTheSelectedItemAndMovesItToItsPlace() {
        AppHost host = logIn();
        // Menu, selected after login, sits second. The strip is a cyclic order: Dashboard, Menu,
        // Shopping list, Training, then Dashboard again.
        assertEquals( "[Dashboard, Menu, Shopping list, Training]", navTexts() );
        // The title's parent is the item view that takes the touch.
        tap( host, (View) AppHost.findText( "Training" ).getParent() );
        assertTrue( screen( host, EEContentType.TRAINING ) );
        // Choosing Training rotates the cycle by two places so that Training sits second, with its
        // neighbours on either side.
        assertEquals( "[Shopping list, Training, Dashboard, Menu]", navTexts() );
        assertMarked( "Training" );
        assertLoaded( host, WEB + "en/user-mobileapp/training/" );
    }

    @Test
    public void slideOnThePageOpensTheNeighbouringNavigationItem() {
        AppHost host = logIn();
        // With part -0.6 and a width of 1000 px, dx is -600, so the finger runs from 300 px right
        // of centre to 300 px left of it.
        fling( host, AppHost.find( R.id.webView_id ), -0.6f );      // the finger moves leftward: the next item
        assertTrue( screen( host, EEContentType.SHOPPING ) );
        // Shopping list follows Menu in the cycle and is now second in the strip.
        assertEquals( "[Menu, Shopping list, Training, Dashboard]", navTexts() );
        assertLoaded( host, WEB + "en/user-mobileapp/shoppinglist/" );
        // A positive part reverses the path, so the finger moves rightward and the screen returns
        // to Menu.
        fling( host, AppHost.find( R.id.webView_id ), 0.6f );       // rightward: the previous one
        assertTrue( screen( host, EEContentType.FOOD_MENU ) );
        assertMarked( "Menu" );
    }

    @Test
    public void backGoesBackInThePageHistoryThenToThePreviousScreen() {
        AppHost host = logIn();
        tap( host, (View) AppHost.findText( "Shopping list" ).getParent() );
        assertTrue( screen( host, EEContentType.SHOPPING ) );
        String shopping = WEB + "en/user-mobileapp/shoppinglist/";
        assertLoaded( host, shopping );
        // False means the app does not take the link over, so the web view loads it and it joins
        // the page history.
        assertFalse( web().followLink( shopping + "week/2/" ) );
        host.idle();
        // The first Back steps back in the web history and leaves the screen content unchanged.
        back( host );
        assertEquals( EEContentType.SHOPPING, EEMainActivity.getScreenContent() );
        assertEquals( shopping, web().mReal.getOriginalUrl() );
        // At the start of the page history, Back leaves the web page and returns to the previous
        // screen.
        back( host );
        assertTrue( screen( host, EEContentType.FOOD_MENU ) );
        assertLoaded( host, WEB + "en/user-mobileapp/menu/" );
    }

    @Test
    public void languageSpinnerOnFirstScreenRelocalizesItsTexts() {
        AppHost host = firstScreen();
        assertEquals( "Log in", ( (TextView) AppHost.find( R.id.button_login ) ).getText().toString() );
        pickLanguage( host, "EESTI" );
        // The stored localization becomes the language code the page addresses use.
        assertEquals( "et", EEExternalData.getLocalization() );
        assertEquals( "Logi sisse", ( (TextView) AppHost.find( R.id.button_login ) ).getText().toString() );
        assertEquals( "Registreeru", ( (TextView) AppHost.find( R.id.button_sign_up_internal ) ).getText().toString() );
    }

    @Test
    public void languageInSettingsRelocalizesMenuAndWebPage() {
        AppHost host = logIn();
        tap( host, scrollTo( host, openMenu( host ), "Settings" ) );
        assertEquals( EEContentType.SETTINGS, EEMainActivity.getScreenContent() );
        pickLanguage( host, "EESTI" );
        // The open settings screen is relocalized at once, without leaving it.
        assertEquals( "Hoia ekraan sees", ( (TextView) AppHost.find( R.id.switch_keep_screen_on ) ).getText().toString() );
        ListView menu = openMenu( host );
        // In Estonian the menu lists Treening, which the English menu omits, as the Training test
        // below also shows.
        assertEquals( "[Menüü, Ostunimekiri, Ülevaade, Treening, Profiil, Konto, ]", rowTexts( menu ) );
        tap( host, scrollTo( host, menu, "Menüü" ) );
        assertTrue( screen( host, EEContentType.FOOD_MENU ) );
        // The page address takes the "et" segment after the language change.
        assertLoaded( host, WEB + "et/user-mobileapp/menu/" );
    }

    @Test
    public void settingsAreSavedAndApplied() {
        AppHost host = logIn();
        tap( host, scrollTo( host, openMenu( host ), "Settings" ) );
        android.content.Context app = RuntimeEnvironment.getApplication();
        String prefs = PCNotificationConfig.SHARED_PREFS_CONFIG_PATH;
        // Each setting is read before its click so the test holds whatever the default is.
        boolean keepOn = EEExternalData.isKeepScreenOnEnabled();
        host.click( R.id.switch_keep_screen_on );
        assertEquals( !keepOn, EEExternalData.isKeepScreenOnEnabled() );
        assertTrue( PCSharedPrefs.isNotificationsEnabled( app, prefs ) );
        boolean vibro = PCSharedPrefs.isNotificationVibroEnabled( app, prefs );
        host.click( R.id.cb_notification_vibro );
        assertEquals( !vibro, PCSharedPrefs.isNotificationVibroEnabled( app, prefs ) );
        host.click( R.id.cb_notification_vibro );                       // one of the two clicks turns it on: the phone vibrates
        assertEquals( vibro, PCSharedPrefs.isNotificationVibroEnabled( app, prefs ) );
        // The vibrator's shadow records the length of the last vibration, which here is 300 ms.
        assertEquals( 300, shadowOf( (android.os.Vibrator) app.getSystemService( android.content.Context.VIBRATOR_SERVICE ) ).getMilliseconds() );
        boolean sound = PCSharedPrefs.isNotificationSoundEnabled( app, prefs );
        host.click( R.id.cb_notification_sound );
        assertEquals( !sound, PCSharedPrefs.isNotificationSoundEnabled( app, prefs ) );
        // Turning notifications off also disables the sound and vibration check boxes below.
        host.click( R.id.switch_notifications );
        assertFalse( PCSharedPrefs.isNotificationsEnabled( app, prefs ) );
        assertFalse( AppHost.find( R.id.cb_notification_sound ).isEnabled() );
        assertFalse( AppHost.find( R.id.cb_notification_vibro ).isEnabled() );
        back( host );
        assertTrue( screen( host, EEContentType.FOOD_MENU ) );
        // The keep-screen-on choice is applied to the drawer layout once Back has left the
        // settings screen.
        assertEquals( !keepOn, drawer().getKeepScreenOn() );
    }

    @Test
    public void refreshTitleTapOutsideLinkAndProcessingPopup() {
        AppHost host = logIn();
        DeviceShadows.DeviceWebView web = web();
        int loads = loads();
        host.click( R.id.button_refresh_page );
        // The reload reaches the web engine off the main thread, so the test waits up to 5 s for
        // the history to grow by one.
        assertTrue( host.runUntil( () -> loads() == loads + 1, 5000 ) );
        assertEquals( WEB + "en/user-mobileapp/menu/", web.getLastLoadedUrl() );

        // The page is scrolled away from the top so the title tap has something to undo.
        web.mReal.scrollTo( 0, 400 );
        host.click( R.id.textView_actionBar_title );
        assertEquals( 0, web.mReal.getScrollY() );

        // A link to another site returns true: the app hands it to the browser and keeps the
        // current screen.
        assertTrue( web.followLink( "https://elsewhere.example/recipes" ) );
        Intent browser = browser();
        assertEquals( Intent.ACTION_VIEW, browser.getAction() );
        assertEquals( "https://elsewhere.example/recipes", browser.getDataString() );
        assertEquals( EEContentType.FOOD_MENU, EEMainActivity.getScreenContent() );

        // The client's callbacks are called directly to show, and then hide, the processing popup
        // around a page load.
        WebViewClient client = web.getWebViewClient();
        client.onPageStarted( web.mReal, WEB + "en/user-mobileapp/menu/", null );
        host.idle();
        assertNotNull( AppHost.findText( "Please wait..." ) );
        client.onPageFinished( web.mReal, WEB + "en/user-mobileapp/menu/" );
        host.idle();
        assertNull( AppHost.findText( "Please wait..." ) );
    }

    @Test
    public void pictureTappedOnThePageShowsBigInItsOwnShape() {
        AppHost host = logIn();
        PCWebJSInterface page = (PCWebJSInterface) web().getJavascriptInterface( "_com_talvelio_easyeat_jsMainInterface" );
        // the page's picture link as its script hands it over (no scheme), to a tall picture
        page.showBigWebPicture( host.server.getBaseUrl().replace( "http:", "" ).replace( "/api/", "/pictures/300x600.png" ) );
        host.idle();
        // The root view holding the "X" close text carries the popup window's size.
        ViewGroup.LayoutParams popup = AppHost.findText( "X" ).getRootView().getLayoutParams();
        // The picture is 300 by 600, so the popup's height must be twice its width, with 2 px
        // allowed for rounding.
        assertEquals( 2.0 * popup.width, popup.height, 2 );
    }

    // ---- rules and error paths ----

    @Test
    public void aPictureThatFailsToLoadLeavesThePageAndAFailedPageIsLoadedAgain() {
        AppHost host = logIn();
        DeviceShadows.DeviceWebView web = web();
        int reloads = web.getReloadInvocations();
        // A failed part of the page (isForMainFrame false) must not reload the page.
        web.getWebViewClient().onReceivedError( web.mReal, request( WEB + "images/thumb_salad.jpg", false ), hostLookupError() );
        host.idle();
        assertEquals( reloads, web.getReloadInvocations() );
        // A failed main frame makes the page reload exactly once.
        web.getWebViewClient().onReceivedError( web.mReal, request( WEB + "en/user-mobileapp/menu/", true ), hostLookupError() );
        host.idle();
        assertEquals( reloads + 1, web.getReloadInvocations() );
    }

    @Test
    public void externalItemsOpenTheBrowserAndTrainingIsListedOnlyInEstonian() {
        AppHost host = logIn();
        ListView menu = openMenu( host );
        // In English the drawer has no Training row.
        assertFalse( rowTexts( menu ).contains( "Training" ) );
        tap( host, scrollTo( host, menu, "Blog" ) );
        Intent browser = browser();
        assertEquals( WEB + "en/user-mobileapp/blog/", browser.getDataString() );
        assertEquals( EEContentType.FOOD_MENU, EEMainActivity.getScreenContent() );
        // A link to another host under the same domain is kept in the web view, so no browser
        // intent follows.
        assertFalse( web().followLink( "https://go.fitapp.example/en/recipes/" ) );
        assertNull( browser() );
    }

    @Test
    public void recycledMenuRowsOpenTheirOwnItems() {
        AppHost host = logIn();
        ListView menu = openMenu( host );
        // Scrolling to Settings first moves the rows so that later rows are redrawn into recycled
        // views.
        scrollTo( host, menu, "Settings" );
        tap( host, scrollTo( host, menu, "Feedback" ) ); // drawn into the row that showed the separator
        assertTrue( frames( host, () -> !drawer().isDrawerOpen( menu ) ) );
        tap( host, scrollTo( host, openMenu( host ), "Settings" ) );
        assertTrue( screen( host, EEContentType.SETTINGS ) );
        tap( host, scrollTo( host, openMenu( host ), "Log out" ) );
        // Logging out calls the server and then returns to the first screen; each step gets up to
        // 10 s.
        assertTrue( host.runUntil( () -> host.server.getLog().contains( "apiUser.logout" ), 10000 ) );
        assertTrue( host.runUntil( () -> EEMainActivity.getScreenContent() == EEContentType.FIRST, 10000 ) );
        assertFalse( EEMainActivity.isLoggedIn() );
    }

    @Test
    public void appOpenedAgainInItsKeptProcessLoadsPagesAtTheirFullAddress() {
        AppHost host = logIn();
        host.controller.pause().stop().destroy();                   // the user leaves the app; Android keeps its process
        // Launching again in the same JVM keeps EEMainActivity's static state, as a kept process
        // would.
        host.launch();
        assertTrue( host.runUntil( () -> EEMainActivity.isLoggedIn() && AppHost.find( R.id.webView_id ) != null
                && web().getLastLoadedUrl() != null, 30000 ) );
        // The page must still be loaded at its full address, base and language segment included.
        assertLoaded( host, WEB + "en/user-mobileapp/menu/" );
    }

    @Test
    public void backOnLoginGoesToFirstScreenAndOnFirstScreenClosesTheApp() {
        AppHost host = firstScreen();
        host.click( R.id.button_login );
        assertEquals( EEContentType.LOGIN, EEMainActivity.getScreenContent() );
        // Back on the login screen goes to the first screen; Back on the first screen finishes the
        // activity.
        back( host );
        assertEquals( EEContentType.FIRST, EEMainActivity.getScreenContent() );
        back( host );
        assertTrue( host.activity().isFinishing() );
    }

    // ---- the user's and the host's part ----

    private static AppHost firstScreen() {
        AppHost host = UserSteps.toFirstScreen();
        return host;
    }

    private static AppHost logIn() {
        AppHost host = firstScreen();
        UserSteps.logIn( host, "demo@easyeat.example", "demo1234" );
        // Waits up to 30 s until the user is logged in, the web view exists, it has loaded a page
        // and no processing popup is shown.
        assertTrue( host.runUntil( () -> EEMainActivity.isLoggedIn() && AppHost.find( R.id.webView_id ) != null
                && web().getLastLoadedUrl() != null && AppHost.findText( "Please wait..." ) == null, 30000 ) );
        return host;
    }

    private static boolean screen( AppHost host, EEContentType content ) {
        // Returns false on a timeout instead of failing, so callers wrap it in assertTrue.
        return host.runUntil( () -> EEMainActivity.getScreenContent() == content && AppHost.findText( "Please wait..." ) == null, 10000 );
    }

    /** The next browser the app started (the system's permission screens are passed over). */
    private static Intent browser() {
        Intent next;
        // Drains the started activities and skips any that are not ACTION_VIEW. Consumed intents
        // are gone, so a later call returns null unless the app starts another browser.
        while ( ( next = shadowOf( RuntimeEnvironment.getApplication() ).getNextStartedActivity() ) != null )
            if ( Intent.ACTION_VIEW.equals( next.getAction() ) )
                return next;
        return null;
    }

    private static DeviceShadows.DeviceWebView web() {
        // The web view's shadow records loaded addresses, reloads, posted data and how links are
        // handled.
        return Shadow.extract( AppHost.find( R.id.webView_id ) );
    }

    /** The pages the web engine has loaded (its history). */
    private static int loads() {
        return web().mReal.copyBackForwardList().getSize();
    }

    /** The page last given to the web engine, once PCWebView has handed it on after its wait for the cookies (off the main thread). */
    private static void assertLoaded( AppHost host, String url ) {
        // The result of runUntil is ignored; the assertEquals after it reports the address that
        // was actually loaded.
        host.runUntil( () -> url.equals( web().getLastLoadedUrl() ), 5000 );
        assertEquals( url, web().getLastLoadedUrl() );
    }

    /** A GET of the web engine, for the page itself (main frame) or for a part of it. */
    private static WebResourceRequest request( String url, boolean mainFrame ) {
        // Only the address and the main-frame flag vary; every request is a GET without redirect,
        // gesture or headers.
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse( url ); }
            public boolean isForMainFrame() { return mainFrame; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return new HashMap<>(); }
        };
    }

    /** The web engine's error when the host's name is not found (the device is offline, say). */
    private static WebResourceError hostLookupError() {
        return new WebResourceError() {
            public int getErrorCode() { return WebViewClient.ERROR_HOST_LOOKUP; }
            public CharSequence getDescription() { return "net::ERR_NAME_NOT_RESOLVED"; }
        };
    }

    private static DrawerLayout drawer() {
        return EEMainActivity.getStaticRef().findViewById( R.id.dl_interface );
    }

    /** Turns the looper and lets the display draw each frame (Robolectric draws none), which runs the drawer's slide. */
    private static boolean frames( AppHost host, BooleanSupplier condition ) {
        View decor = host.activity().getWindow().getDecorView();
        // Math.max keeps the bitmap at least 1 by 1 pixel, because createBitmap rejects a zero
        // size before the decor has been laid out.
        Canvas canvas = new Canvas( Bitmap.createBitmap( Math.max( 1, decor.getWidth() ), Math.max( 1, decor.getHeight() ), Bitmap.Config.ARGB_8888 ) );
        // Each turn draws the decor before testing the condition, so animations step forward while
        // the test waits.
        return host.runUntil( () -> { decor.draw( canvas ); return condition.getAsBoolean(); }, 5000 );
    }

    private static ListView openMenu( AppHost host ) {
        ListView menu = host.activity().findViewById( R.id.listView_menu );
        host.click( R.id.button_menu );
        // The drawer counts as open only after its slide has been drawn to the end.
        assertTrue( frames( host, () -> drawer().isDrawerOpen( menu ) ) );
        return menu;
    }

    private static String rowTexts( ListView menu ) {
        List<String> texts = new ArrayList<>();
        // Reads only the child views laid out now, not every item of the adapter.
        for ( int i = 0; i < menu.getChildCount(); i++ )
            texts.add( ( (TextView) menu.getChildAt( i ).findViewById( R.id.textView_itemName ) ).getText().toString() );
        return texts.toString();
    }

    /** Drags the list (as the user's finger does) until the row with the text is fully shown. */
    private static View scrollTo( AppHost host, ListView menu, String text ) {
        for ( int tries = 0; tries < 10; tries++ ) {
            for ( int i = 0; i < menu.getChildCount(); i++ ) {
                View row = menu.getChildAt( i );
                // The row must lie wholly inside the list, so a tap at its centre cannot land on a
                // neighbour or outside.
                if ( text.contentEquals( ( (TextView) row.findViewById( R.id.textView_itemName ) ).getText() )
                        && row.getTop() >= 0 && row.getBottom() <= menu.getHeight() )
                    return row;
            }
            // The first five tries drag with a negative dy, which moves the finger up and shows
            // later rows; the next five move it down and show earlier rows.
            drag( host, menu, tries < 5 ? -menu.getHeight() / 3 : menu.getHeight() / 3 );
        }
        // The failure message lists the visible rows and the scroll position, to show where the
        // search stopped.
        throw new AssertionError( "no menu row " + text + " in " + rowTexts( menu ) + " from " + menu.getFirstVisiblePosition() + " of " + menu.getCount() );
    }

    private static void touch( AppHost host, int action, long down, long at, float x, float y ) {
        // Meta state 0; the event is recycled once dispatched, because obtain hands out pooled
        // objects.
        MotionEvent event = MotionEvent.obtain( down, at, action, x, y, 0 );
        host.activity().getWindow().getDecorView().dispatchTouchEvent( event );
        event.recycle();
    }

    private static float[] center( View view ) {
        int[] at = new int[2];
        view.getLocationInWindow( at );
        // Window coordinates, the same space the decor view dispatches touches in.
        return new float[]{ at[0] + view.getWidth() / 2f, at[1] + view.getHeight() / 2f };
    }

    /** A finger's tap on the view. */
    private static void tap( AppHost host, View view ) {
        float[] c = center( view );
        long down = SystemClock.uptimeMillis();
        touch( host, MotionEvent.ACTION_DOWN, down, down, c[0], c[1] );
        // The finger lifts 50 ms after the down, which keeps the touch a tap.
        touch( host, MotionEvent.ACTION_UP, down, down + 50, c[0], c[1] );
        // Draws frames until 800 ms past the down, so the click and any drawer slide it starts can
        // finish.
        frames( host, () -> SystemClock.uptimeMillis() > down + 800 );
    }

    /** A slow drag of the finger over the view by dy pixels, held still before it lifts (no fling). */
    private static void drag( AppHost host, View view, int dy ) {
        float[] c = center( view );
        long down = SystemClock.uptimeMillis();
        touch( host, MotionEvent.ACTION_DOWN, down, down, c[0], c[1] - dy / 2f );
        for ( int step = 1; step <= 10; step++ )
            touch( host, MotionEvent.ACTION_MOVE, down, down + step * 30, c[0], c[1] - dy / 2f + dy * step / 10f );
        // The finger rests at the end point until 600 ms, so its speed at lift is near zero and
        // the list does not fling.
        touch( host, MotionEvent.ACTION_MOVE, down, down + 600, c[0], c[1] + dy / 2f );
        touch( host, MotionEvent.ACTION_UP, down, down + 650, c[0], c[1] + dy / 2f );
        host.idle();
    }

    /** A quick swipe of the finger across the view, by the part of its width (a fling). */
    private static void fling( AppHost host, View view, float part ) {
        float[] c = center( view );
        // The swipe spans part of the view's width; its sign gives the direction.
        float dx = view.getWidth() * part;
        long down = SystemClock.uptimeMillis();
        touch( host, MotionEvent.ACTION_DOWN, down, down, c[0] - dx / 2, c[1] );
        for ( int step = 1; step <= 5; step++ )
            touch( host, MotionEvent.ACTION_MOVE, down, down + step * 10, c[0] - dx / 2 + dx * step / 5, c[1] );
        touch( host, MotionEvent.ACTION_UP, down, down + 60, c[0] + dx / 2, c[1] );
        host.idle();
    }

    /** The device's Back button. */
    private static void back( AppHost host ) {
        // Back needs both the down and the up key event.
        host.activity().dispatchKeyEvent( new KeyEvent( KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK ) );
        host.activity().dispatchKeyEvent( new KeyEvent( KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK ) );
        // Waits up to 3 s for any processing popup the step opened to go away.
        host.runUntil( () -> AppHost.findText( "Please wait..." ) == null, 3000 );
    }

    private static String navTexts() {
        ViewGroup nav = (ViewGroup) AppHost.find( R.id.ll_navigation );
        List<String> texts = new ArrayList<>();
        for ( int i = 0; i < nav.getChildCount(); i++ )
            texts.add( ( (TextView) nav.getChildAt( i ).findViewById( R.id.textView_itemName ) ).getText().toString() );
        return texts.toString();
    }

    /** Only the item with the text shows the selected (gray) title. */
    private static void assertMarked( String text ) {
        ViewGroup nav = (ViewGroup) AppHost.find( R.id.ll_navigation );
        for ( int i = 0; i < nav.getChildCount(); i++ ) {
            TextView title = nav.getChildAt( i ).findViewById( R.id.textView_itemName );
            // The failure message is the item's title. The chosen item must have 0xFF555555 and
            // every other item 0xFFFFFFFF.
            assertEquals( title.getText().toString(), text.contentEquals( title.getText() ) ? 0xFF555555 : 0xFFFFFFFF, title.getCurrentTextColor() );
        }
    }

    /** The user picks the language in the spinner's list. */
    private static void pickLanguage( AppHost host, String language ) {
        // Settles pending layout first, so the spinner holds its language list.
        host.idle();
        Spinner spinner = (Spinner) AppHost.find( R.id.spinner_language );
        for ( int i = 0; i < spinner.getCount(); i++ )
            if ( language.equals( spinner.getItemAtPosition( i ) ) )
                spinner.setSelection( i );
        // Waits up to 3 s for any processing popup the change opened to go away.
        host.runUntil( () -> AppHost.findText( "Please wait..." ) == null, 3000 );
    }
}
