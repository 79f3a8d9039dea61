/*
 * Logs an unpaid user in against the host's server and follows the purchase flows. These cover
 * choosing an offer and a bank, the bank page and its order, vouchers, Play Billing purchases and
 * linking a Google account. The tests check the screens, the messages and the server's call log
 * and paid state. serverData can write changed seed data to a temporary JSON file and point the
 * "easyeat.server.data" property at it before a test starts the app. The @After method clears that
 * property again. Most waits go through host.runUntil, because orders, answers and image loads
 * finish off the main thread.
 */
package com.talvelio.easyeat;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.talvelio.easyeat.datatypes.EEContentType;
import com.talvelio.lib.googleplaybilling.PCGPBillingManager;
import com.talvelio.lib.guikit.PCCheckBox;
import com.talvelio.stubs.billing.BillingServiceStandIn;
import com.talvelio.stubs.start.AppHost;
import com.talvelio.stubs.start.AppRunner;
import com.talvelio.stubs.start.DeviceShadows;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Consumer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Offers, bank payment, vouchers and Play Billing of an unpaid user (trial@easyeat.example). */
@RunWith(AppRunner.class)
public class PaymentTest {
    private static final String TRIAL = "trial@easyeat.example";
    /**
     * Name of the order-status server call, which must not appear in the log once the bank page
     * has been closed.
     */
    private static final String CHECK_ORDER = "apiPayment.checkOrder";

    @After
    public void defaultData() {
        // Later tests in the same JVM then start from the default seed data.
        System.clearProperty( "easyeat.server.data" );
    }

    @Test
    public void bankPagePaidShowsPaymentAcceptedAndPaidProfile() throws Exception {
        AppHost host = offers();
        ViewGroup offers = (ViewGroup) AppHost.find( R.id.ll_offers );
        // The server offers three subscriptions.
        assertEquals( 3, offers.getChildCount() );
        assertNotNull( AppHost.findText( "12 months" ) );
        // Checking the first offer's box makes the app fetch and list the banks.
        offers.getChildAt( 0 ).findViewById( R.id.checkBox_setOffer ).performClick();
        assertTrue( host.runUntil( () -> AppHost.findText( "SWEDBANK" ) != null, 10000 ) );
        assertEquals( 7, offers.getChildCount() );          // 3 offers hidden + 4 banks
        // Waits until the bank icons have been loaded as bitmaps.
        assertTrue( host.runUntil( () -> AppHost.find( R.id.imageView_icon ).getBackground() instanceof BitmapDrawable, 10000 ) );
        tap( host, "SWEDBANK" );
        host.click( R.id.button_pay );
        WebView bank = bankPage( host );
        String url = shadowOf( bank ).getLastLoadedUrl();
        // The bank page's address ends in /bank/ followed by the order id, made of "EE" and
        // digits.
        assertTrue( url.matches( ".*/bank/EE\\d+" ) );
        // Opening the page's /pay link completes the payment at the server, as the user's browser
        // would.
        assertEquals( 200, browse( url + "/pay" ) );
        assertTrue( host.server.isUserPaid( TRIAL ) );
        // The app then sees the paid order, shows the acceptance message and moves on to the
        // profile.
        assertTrue( host.runUntil( () -> AppHost.findText( "Payment accepted" ) != null, 15000 ) );
        assertTrue( host.runUntil( () -> AppHost.find( R.id.scrollView_profile ) != null, 10000 ) );
        assertEquals( EEContentType.PROFILE, EEMainActivity.getScreenContent() );
        assertTrue( host.server.getLog().contains( "apiUserManager.getUserProfile" ) );
    }

    @Test
    public void expiredOrderShowsItsErrorAndTheOffers() throws Exception {
        // An order lifetime of 0 makes every new order expire at once.
        serverData( data -> data.addProperty( "orderLifetime", 0 ) );
        AppHost host = offers();
        choosePayment( host );
        assertTrue( host.runUntil( () -> AppHost.findText( "Payment expired" ) != null, 15000 ) );
        assertNotNull( AppHost.findText( "The payment was not completed in time. Please try again." ) );
        assertEquals( EEContentType.OFFERS, EEMainActivity.getScreenContent() );
        assertFalse( host.server.isUserPaid( TRIAL ) );
    }

    @Test
    public void closeButtonOfBankPageStopsPollingAndGoesBackToOffers() throws Exception {
        AppHost host = offers();
        choosePayment( host );
        host.click( R.id.button_closeWindow );
        assertTrue( host.runUntil( () -> AppHost.findText( "1 month" ) != null, 30000 ) );
        assertEquals( EEContentType.OFFERS, EEMainActivity.getScreenContent() );
        // Moves the main looper's clock on by 12 s, so any check the app had scheduled would run.
        shadowOf( Looper.getMainLooper() ).idleFor( Duration.ofSeconds( 12 ) );
        // The condition is never true, so this only lets a full second pass.
        host.runUntil( () -> false, 1000 );
        assertFalse( host.server.getLog().contains( CHECK_ORDER ) );
    }

    @Test
    public void bankTakingTheOrderDataPostedOpensItsPageWithThem() throws Exception {
        // The second bank in the seed data takes the order data by form post.
        serverData( data -> data.getAsJsonArray( "banks" ).get( 1 ).getAsJsonObject().addProperty( "form", true ) );   // SEB
        AppHost host = offers();
        choosePayment( host );
        DeviceShadows.DeviceWebView bank = Shadow.extract( AppHost.find( R.id.webView_id ) );
        // The posted body is URL-encoded JSON; it is decoded and parsed to read the order fields.
        JsonObject posted = JsonParser.parseString( URLDecoder.decode( new String( bank.mPostData, StandardCharsets.UTF_8 ), "UTF-8" ) ).getAsJsonObject();
        // The bank page's address ends in the same order id that was posted.
        assertTrue( bank.getLastLoadedUrl().endsWith( "/bank/" + posted.get( "order" ).getAsString() ) );
        assertEquals( "EUR", posted.get( "currency" ).getAsString() );
    }

    @Test
    public void payWithNothingChosenAsksToChoose() {
        AppHost host = offers();
        host.click( R.id.button_pay );
        assertNotNull( AppHost.findText( "Please choose a subscription." ) );
        // No order is created while no offer is chosen.
        assertFalse( host.server.getLog().contains( "apiPayment.createOrder" ) );
    }

    @Test
    public void voucherShowsItsDiscount() {
        AppHost host = offers();
        voucher( host, "SPRING" );
        assertEquals( "2.00 EUR and 10% discount!", voucherText( host ) );
        assertTrue( host.server.getLog().contains( "apiPayment.checkVoucher" ) );
    }

    @Test
    public void voucherFreeMonthsMessageAndUnknownCode() {
        // Adds a voucher code FREE1 with a term of 1 month to the seed data.
        serverData( data -> data.getAsJsonArray( "vouchers" ).add( JsonParser.parseString( "{\"code\":\"FREE1\",\"term\":1}" ) ) );
        AppHost host = offers();
        voucher( host, "FREE1" );
        assertEquals( "You get free access for 1 month!", voucherText( host ) );
        // A free-months voucher makes the user paid at once.
        assertTrue( host.server.isUserPaid( TRIAL ) );
        voucher( host, "FREE3" );
        assertEquals( "You get free access for 3 months!", voucherText( host ) );
        voucher( host, "HELLO" );
        assertEquals( "Welcome to EasyEat! This code gives no discount, but your first menu is waiting.", voucherText( host ) );
        voucher( host, "NOPE" );
        // An unknown code gets the invalid-code message that names it.
        assertEquals( "The voucher code NOPE is not valid", voucherText( host ) );
    }

    //======================================== Play Billing: a device owner signed in with Google (behind the licence check)
    @Test
    public void playBillingListsSkusAndAnUncompletedSubscriptionLeavesTheUserUnpaid() {
        AppHost host = playBillingOffers( false );
        assertEquals( SKUS, offerSkus() );
        // The user has no subscription before buying.
        assertFalse( PCGPBillingManager.isUserSubscribed() );
        ( (ViewGroup) AppHost.find( R.id.ll_offers ) ).getChildAt( 1 ).findViewById( R.id.checkBox_setOffer ).performClick();
        // Pays for the second offer, whose box was checked above.
        host.click( R.id.button_pay );
        assertTrue( host.runUntil( () -> shadowOf( host.activity() ).getLastIntentSenderRequest() != null, 10000 ) );
        // the store's purchase page is left without buying: it answers "user canceled"
        shadowOf( host.activity() ).callOnActivityResult( shadowOf( host.activity() ).getLastIntentSenderRequest().requestCode,
                Activity.RESULT_CANCELED, new Intent().putExtra( "RESPONSE_CODE", 1 ) );
        // The cancelled purchase shows the failure message, and no order is created at the server.
        assertTrue( host.runUntil( () -> AppHost.findText( "The subscription could not be started." ) != null, 10000 ) );
        assertFalse( host.server.isUserPaid( TRIAL ) );
        assertFalse( host.server.getLog().contains( "apiPayment.createOrder" ) );
    }

    @Test
    public void paidPlayBillingSubscriptionMakesTheUserPaidAtTheServer() {
        AppHost host = playBillingOffers( true );
        // The store's paid answer creates one order at the server and then refreshes the profile.
        assertTrue( host.runUntil( () -> AppHost.findText( "Your subscription has been updated." ) != null, 20000 ) );
        assertTrue( host.server.isUserPaid( TRIAL ) );
        assertEquals( 1, count( host, "apiPayment.createOrder" ) );
        assertTrue( host.runUntil( () -> host.server.getLog().contains( "apiUserManager.getUserProfile" ), 10000 ) );
    }

    //======================================== Linking a Google account (the account picker's result, as the host gives it)
    @Test
    public void linkingThePickedGoogleAccountLogsOutAndOpensTheAccountSettings() {
        AppHost host = offers();
        pickGoogleAccount( host, "trial.cook@gmail.example" );
        // After the link, the app opens the system's sync settings.
        assertTrue( host.runUntil( () -> shadowOf( host.activity() ).peekNextStartedActivity() != null, 10000 ) );
        assertEquals( android.provider.Settings.ACTION_SYNC_SETTINGS, shadowOf( host.activity() ).getNextStartedActivity().getAction() );
        assertEquals( TRIAL, host.server.getGoogleAccount( TRIAL ) );      // the app sends the logged-in e-mail (HI LINK_ACCOUNT)
        // The app logs out and returns to the screen with the sign buttons.
        assertTrue( host.runUntil( () -> AppHost.find( R.id.rl_sign_buttons ) != null, 10000 ) );
        assertFalse( EEMainActivity.isLoggedIn() );
    }

    @Test
    public void googleAccountLinkedToAnotherUserShowsItsMessage() {
        // The first seeded user already holds the trial e-mail as its Google account, so the link
        // is refused.
        serverData( data -> data.getAsJsonArray( "users" ).get( 0 ).getAsJsonObject().addProperty( "googleAccount", TRIAL ) );
        AppHost host = offers();
        pickGoogleAccount( host, "trial.cook@gmail.example" );
        assertTrue( host.runUntil( () -> AppHost.findText( "An account with this e-mail already exists." ) != null, 10000 ) );
        // No Google account is recorded for the trial user.
        assertEquals( null, host.server.getGoogleAccount( TRIAL ) );
        host.click( "Close" );
        assertTrue( host.runUntil( () -> AppHost.find( R.id.rl_sign_buttons ) != null, 10000 ) );
        // Closing the message starts no further activity.
        assertEquals( null, shadowOf( host.activity() ).peekNextStartedActivity() );
    }

    //======================================== helpers
    /** The account picker's answer (request 1292, EEMainActivity letsPay), then Yes on the app's confirmation. */
    private static void pickGoogleAccount( AppHost host, String account ) {
        while ( shadowOf( host.activity() ).getNextStartedActivity() != null )
            ;       // what the login started before (the permission request)
        // Delivers the picker's chosen account name as a successful result.
        shadowOf( host.activity() ).callOnActivityResult( 1292, Activity.RESULT_OK, new Intent().putExtra( AccountManager.KEY_ACCOUNT_NAME, account ) );
        host.idle();
        assertNotNull( AppHost.findText( "Link the Google account " + account + " to your profile?" ) );
        // Confirms with the button labelled with the platform's "yes" string.
        host.click( host.activity().getString( android.R.string.yes ) );
    }

    /**
     * Product ids in the order the offers are listed, compared with each offer box's UID.
     */
    private static final List<String> SKUS = Arrays.asList( "easyeat.subscription_1", "easyeat.subscription_3", "easyeat.subscription_12" );

    /**
     * The user trial@ owns the device (its Google account); the host's Play Store answers for a user who has not paid,
     * or, when told so here, for one who has. The run begins behind the licence check, which always refuses:
     * the state Google sign-in leaves, then GOOGLELOGIN as onValidLicense posts it; the unpaid answer leads to the offers.
     */
    private static AppHost playBillingOffers( boolean paid ) {
        // Registers the trial e-mail as a Google-type account on the device.
        shadowOf( AccountManager.get( RuntimeEnvironment.getApplication() ) ).addAccount( new Account( TRIAL, "com.google" ) );
        // Set before the app starts, so the billing service answers from the start as paid or
        // unpaid.
        BillingServiceStandIn.paid = paid;
        AppHost host = UserSteps.toFirstScreen();
        UserSteps.behindTheLicenceCheck( host, TRIAL, "2002" );
        // Only the unpaid case waits for the offer list; a paid caller waits for its own message.
        if ( !paid )
            assertTrue( host.runUntil( () -> EEMainActivity.getScreenContent() == EEContentType.OFFERS && AppHost.find( R.id.ll_offers ) != null
                    && ( (ViewGroup) AppHost.find( R.id.ll_offers ) ).getChildCount() > 0, 20000 ) );
        return host;
    }

    private static List<String> offerSkus() {
        ViewGroup offers = (ViewGroup) AppHost.find( R.id.ll_offers );
        List<String> skus = new ArrayList<>();
        for ( int i = 0; i < offers.getChildCount(); i++ )
            skus.add( ( (PCCheckBox) offers.getChildAt( i ).findViewById( R.id.checkBox_setOffer ) ).getUID() );
        return skus;
    }

    /** Starts the app, logs the unpaid user in, and waits for the offers the server answers with. */
    private static AppHost offers() {
        AppHost host = UserSteps.toFirstScreen();
        UserSteps.logIn( host, TRIAL, "trial1234" );
        // The "1 month" offer text shows that the offers have arrived.
        assertTrue( host.runUntil( () -> AppHost.findText( "1 month" ) != null, 20000 ) );
        return host;
    }

    /** Chooses the first offer and a bank, pays, and waits for the bank page. */
    private static void choosePayment( AppHost host ) {
        ( (ViewGroup) AppHost.find( R.id.ll_offers ) ).getChildAt( 0 ).findViewById( R.id.checkBox_setOffer ).performClick();
        assertTrue( host.runUntil( () -> AppHost.findText( "SEB" ) != null, 10000 ) );
        tap( host, "SEB" );
        host.click( R.id.button_pay );
        bankPage( host );
    }

    /** A touch on the text: it goes to the first clickable view under the finger. */
    private static void tap( AppHost host, String text ) {
        View view = AppHost.findText( text );
        // Climbs from the text to the nearest clickable ancestor, the view a real touch would
        // trigger.
        while ( !view.isClickable() )
            view = (View) view.getParent();
        view.performClick();
        host.idle();
    }

    private static WebView bankPage( AppHost host ) {
        assertTrue( host.runUntil( () -> EEMainActivity.getScreenContent() == EEContentType.BANK_PAGE && AppHost.find( R.id.webView_id ) != null
                && String.valueOf( shadowOf( (WebView) AppHost.find( R.id.webView_id ) ).getLastLoadedUrl() ).contains( "/bank/" ), 15000 ) );
        // Reaching the bank page means the app has created an order at the server.
        assertTrue( host.server.getLog().contains( "apiPayment.createOrder" ) );
        return (WebView) AppHost.find( R.id.webView_id );
    }

    /** The user's browser following a link of the bank page. */
    private static int browse( String url ) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL( url ).openConnection();
        try {
            // getResponseCode sends the request from the JVM, outside the app, and returns the
            // HTTP status.
            return connection.getResponseCode();
        } finally {
            connection.disconnect();
        }
    }

    /** Chooses the first offer and a bank, types the voucher code and pays. */
    private static void voucher( AppHost host, String code ) {
        // Only the first call chooses an offer and a bank; later calls find SEB already listed and
        // keep that choice.
        if ( AppHost.findText( "SEB" ) == null ) {
            ( (ViewGroup) AppHost.find( R.id.ll_offers ) ).getChildAt( 0 ).findViewById( R.id.checkBox_setOffer ).performClick();
            assertTrue( host.runUntil( () -> AppHost.findText( "SEB" ) != null, 10000 ) );
            tap( host, "SEB" );
        }
        // The count before paying makes the wait below look for a new voucher check, not an
        // earlier one.
        int checks = count( host, "apiPayment.checkVoucher" );
        ( (EditText) AppHost.find( R.id.editText_voucher ) ).setText( code );
        host.click( R.id.button_pay );
        assertTrue( host.runUntil( () -> count( host, "apiPayment.checkVoucher" ) > checks && AppHost.find( R.id.ll_voucher_info ) != null, 10000 ) );
        host.idle();
    }

    private static String voucherText( AppHost host ) {
        // The condition is never true, so this lets 300 ms pass for the description to update.
        host.runUntil( () -> false, 300 );
        return ( (TextView) AppHost.find( R.id.ll_voucher_info ).findViewById( R.id.textView_description ) ).getText().toString();
    }

    private static int count( AppHost host, String method ) {
        int n = 0;
        for ( String m : host.server.getLog() )
            n += m.equals( method ) ? 1 : 0;
        return n;
    }

    /** Has the replacement server start with its seed data changed as given. */
    private static void serverData( Consumer<JsonObject> change ) {
        try {
            // Reads the default seed data from a path relative to the working directory.
            JsonObject data = JsonParser.parseString( new String( Files.readAllBytes( new File( "stubs/server-data.json" ).toPath() ), StandardCharsets.UTF_8 ) ).getAsJsonObject();
            change.accept( data );
            File file = File.createTempFile( "server-data", ".json" );
            // The temporary file is removed when the JVM exits.
            file.deleteOnExit();
            Files.write( file.toPath(), data.toString().getBytes( StandardCharsets.UTF_8 ) );
            System.setProperty( "easyeat.server.data", file.getPath() );
        } catch ( java.io.IOException e ) {
            // Rethrows unchecked so callers need no throws clause.
            throw new IllegalStateException( e );
        }
    }
}
