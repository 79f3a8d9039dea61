/*
 * Runs the whole app in one activity: each screen is an EEInterfaceFragment placed in
 * R.id.frame_content, chosen by a content type through setInterfaceScreen, which checks the login,
 * session and payment rules and then calls updateInterfaceFragment. Startup runs from onPostCreate
 * through the privacy prompt to letShowBegin, and loading progress is reported through
 * setLoadingState; reaching 100 triggers reLogin with the stored credentials. Login (form,
 * Facebook or Google account), logout, payment (embedded Google Play billing, bank pages or server
 * offers) and order polling all move the UI by calling setInterfaceScreen again. Much of the state
 * is static, so it survives the activity being re-created; static helpers reach the live instance
 * through getStaticRef, which can return null. Saved-state restore is split:
 * onRestoreInstanceState loads the data, onPostCreate keeps the bundle, and onPostResume rebuilds
 * the fragment and services.
 */
package com.talvelio.easyeat;

import android.Manifest;
import android.accounts.Account;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.graphics.Typeface;
import android.location.Address;
import android.location.Criteria;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.http.SslError;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.HttpAuthHandler;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Space;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.AccessToken;
import com.facebook.FacebookException;
import com.facebook.Profile;
import com.facebook.login.LoginResult;
import com.google.android.gms.appindexing.Action;
import com.google.android.gms.appindexing.AppIndex;
import com.google.android.gms.common.AccountPicker;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;
import com.talvelio.easyeat.Constants.EEAppConfig;
import com.talvelio.easyeat.datatypes.EEAPIParameters;
import com.talvelio.easyeat.datatypes.EEContentType;
import com.talvelio.easyeat.datatypes.EEHttpData;
import com.talvelio.easyeat.datatypes.EEOffer;
import com.talvelio.easyeat.datatypes.EEPaymentWay;
import com.talvelio.easyeat.datatypes.EERequestInfo;
import com.talvelio.easyeat.datatypes.EERequestType;
import com.talvelio.easyeat.datatypes.EESessionToken;
import com.talvelio.easyeat.datatypes.EEUserProfile;
import com.talvelio.easyeat.gui.EENavigationListAdapter;
import com.talvelio.easyeat.gui.EEPopUpWindow;
import com.talvelio.easyeat.support.EEErrors;
import com.talvelio.easyeat.support.EEExternalData;
import com.talvelio.easyeat.support.EEGoogleInterface;
import com.talvelio.easyeat.support.EEHttpInterface;
import com.talvelio.easyeat.support.EELocalizationManager;
import com.talvelio.easyeat.support.EEScreenAdapter;
import com.talvelio.lib.Constants.LoginSystems;
import com.talvelio.lib.PCActivityListener;
import com.talvelio.lib.PCAppTracker;
import com.talvelio.lib.PCDeviceProfile;
import com.talvelio.lib.PCExtList;
import com.talvelio.lib.PCLog;
import com.talvelio.lib.PCSpecifiedEntry;
import com.talvelio.lib.PCUtils;
import com.talvelio.lib.facebook.PCFacebookListener;
import com.talvelio.lib.facebook.PCFacebookManager;
import com.talvelio.lib.facebook.PCFacebookUser;
import com.talvelio.lib.googleanalytics.PCGAEvent;
import com.talvelio.lib.googleanalytics.PCGATimingEvent;
import com.talvelio.lib.googleanalytics.PCGATrackerType;
import com.talvelio.lib.googleanalytics.PCGoogleAnalyticsInterface;
import com.talvelio.lib.googlecloudmessaging.PCGCMManager;
import com.talvelio.lib.googleplaybilling.PCGPBPurchaseItem;
import com.talvelio.lib.googleplaybilling.PCGPBSku;
import com.talvelio.lib.googleplaybilling.PCGPBillingManager;
import com.talvelio.lib.guikit.PCFileBrowser;
import com.talvelio.lib.guikit.PCGUIUtils;
import com.talvelio.lib.hockeyapp.PCHockeyAppUpdateActivity;
import com.talvelio.lib.notificationkit.PCNotificationConfig;
import com.talvelio.lib.notificationkit.PCNotificationUtils;
import com.talvelio.lib.notificationkit.PCParseInterface;
import com.talvelio.lib.webkit.PCCachedResource;
import com.talvelio.lib.webkit.PCCookieManagerProxy;
import com.talvelio.lib.webkit.PCMultipartRequest;
import com.talvelio.lib.webkit.PCWebCacheManager;
import com.talvelio.lib.webkit.PCWebView;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.net.CookieHandler;
import java.net.CookiePolicy;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.hockeyapp.android.CrashManager;
import net.hockeyapp.android.CrashManagerListener;
import net.hockeyapp.android.FeedbackManager;
import net.hockeyapp.android.FeedbackManagerListener;
import net.hockeyapp.android.Tracking;
import net.hockeyapp.android.UpdateActivity;
import net.hockeyapp.android.UpdateManager;
import net.hockeyapp.android.UpdateManagerListener;
import net.hockeyapp.android.objects.FeedbackMessage;

/**
 * Also acts as the location listener for requestLocationUpdates and as the permission-result
 * receiver, which routes results by request code.
 */
public class EEMainActivity extends AppCompatActivity implements LocationListener, ActivityCompat.OnRequestPermissionsResultCallback {
    private static final String LOG_TAG = "Main Activity";
    private static final PCLog mLog = new PCLog(LOG_TAG);
    /**
     * Both processing popups start as empty windows, so hide and close calls made before createGUI
     * have an object to lock on and see isShowing() as false. createGUI and the show_* methods
     * replace them with inflated windows.
     */
    private static PopupWindow mRequestProcessingPopup = new PopupWindow();
    private static PopupWindow mWebProcessingPopup = new PopupWindow();
    /**
     * The fragment now shown in the content frame. Only updateInterfaceFragment assigns it, so it
     * is null until the first screen is set; most callers null-check it.
     */
    private EEInterfaceFragment mInterfaceFragment = null;
    /**
     * The tag from the last getFragmentTag call made for a screen change; getFragmentTag(null)
     * returns it.
     */
    private static String mCurrentFragmentTag = null;
    private static String mPaymentWay = null;
    /**
     * Cleared on every fragment update. While null, or when remembering is off, getCurrentURL
     * falls back to the current content's localized URL.
     */
    private static String mCurrentURL;
    /**
     * Static, so a live session outlives activity re-creation. A timed-out token makes
     * sessionWillRestart start a new session before the requested action runs.
     */
    private static EESessionToken mSessionToken = new EESessionToken();
    private static EEUserProfile mUserProfile = null;
    /**
     * Created once per login in setLoggedIn and sent and nulled in setLoggedOut. A null value
     * means no per-user timer is running.
     */
    private static PCGATimingEvent GA_USER_USAGE_EVENT;
    private static final PCGATimingEvent GA_APP_USAGE_EVENT = new PCGATimingEvent( PCGATrackerType.APP_TRACKER, "App usage", "Application usage" );
    /**
     * An empty string means no order. saveMainData writes it only when non-empty, and loadMainData
     * only fills it when it is still empty.
     */
    private static String mPaymentOrder = "";
    private static EEErrors mErrors = new EEErrors( EEApplication.getAppContext() );
    private static EEGoogleInterface mGoogleInterface;
    private static EEScreenAdapter mScreenAdapter = null;
    /**
     * True from a fresh onCreate until setLoadingState reaches 100. While true, setInterfaceScreen
     * skips the unpaid redirect and orientation changes stay locked.
     */
    private static boolean mLoading = false;
    /**
     * True when onCreate got a saved bundle, until onPostResume finishes restoring. While set,
     * setLoggedIn skips the cookie check and updateInterfaceFragment re-attaches the fragment.
     */
    private static boolean mRestoration = false;
    /**
     * Guards against starting a second login while one runs. setLoggedIn, setLoggedOut,
     * setScreenContent, the static showError and a non-OK activity result all clear it.
     */
    private static boolean mOnLoginFlow = false;
    private static boolean mIsTermsAgreed = true;
    private PCWebCacheManager mCacheKeeper;
    /**
     * Set false at the start of each fragment update and true once setInterfaceScreen completes,
     * unless the change came from a rotation.
     */
    public static boolean ON_SCREEN_OPEN;
    /**
     * True only for the span of a toggleMainMenu call that finds the menu inside a drawer.
     */
    public static boolean onMainMenuToggle = false;

    /**
     * Callbacks from the billing manager drive payment: letsPay refreshes item info, then the
     * offers screen shows; buying starts with createPaymentOrder(String), whose sku details come
     * back to onSkuDetailsObtained.
     */
    private com.talvelio.lib.googleplaybilling.PCGPBillingManager.PCGPBListener mGPBListener = new PCGPBillingManager.PCGPBListener() {
        @Override
        public void onItemsInfoUpdated(boolean response, int infoType, List<PCGPBSku> skuList) {
            // Item info has been refreshed (for example after letsPay), so the offers screen is
            // opened without forcing.
            setInterfaceScreen( EEContentType.OFFERS, false );
        }

        @Override
        public void onActiveSubscriptionsUpdated(boolean response, int infoType, List<PCGPBPurchaseItem> purchaseList) {
            // Only an unpaid user is acted on. An existing active subscription is turned into a
            // server order instead of asking the user to pay again; with no subscription, letsPay
            // runs.
            if ( !isUserPaid() ) {
                if ( Constants.EEAppConfig.USE_EMBEDDED_PAYMENT_SYSTEM && RuntimeFlags.USE_GOOGLE_PLAY_BILLING ) {
                    PCGPBPurchaseItem activeSub = PCGPBillingManager.getFirstActiveSubscription();
                    if (activeSub != null) {
                        createPaymentOrder(activeSub.getId());
                        return;
                    }
                }
                letsPay();
            }
        }

        @Override
        public void onSkuDetailsObtained(boolean response, int infoType, PCGPBSku sku) {
            // Second half of createPaymentOrder(String): the sku details have arrived, so the
            // server order is posted.
            createPaymentOrder( sku );
        }
    };
    /**
     * While false for a logged-in user, setInterfaceScreen sends any non-payment screen (other
     * than NEW_USER) to letsPay.
     */
    private boolean mUserPaymentState = false;
    /**
     * Screen used after login when no valid next screen is known. handleGCMData replaces it while
     * the current screen id is still negative.
     */
    private EEContentType mStartContentType = Constants.DEFAULT_START_CONTENT_TYPE;
    /**
     * Filled at login only when the profile screen is native; index 0 to 4 maps to an activity
     * level label.
     */
    private List<String> mLifeStyles = new ArrayList<>();
    private List<PCSpecifiedEntry<String, Uri>> mNavigationPoints = new ArrayList<>();
    /**
     * Set by goToBank before the bank page opens, and kept in the saved state.
     */
    private EEHttpData mBankOrderData = null;
    private EEHttpData mHttpData = null;
    private boolean mIsOnCheckOrder = false;
    /**
     * Posted 5 s later by checkPaymentOrderState for an unknown order state. It only posts
     * CHECKORDER while the on-check flag is set, and setInterfaceScreen clears that flag when
     * leaving BANK_PAGE, so polling stops once the user leaves the bank page.
     */
    public Runnable mCheckOrderRunnable = new Runnable() {
        @Override
        public void run() {
            if ( isOnCheckOrder() )
                getHttpInterface().postRequest( new EERequestInfo( EERequestType.CHECKORDER, false ) );
        }
    };
    /**
     * The last screen with a non-negative id that was replaced; the default back action returns to
     * it.
     */
    private EEContentType mPrevContentType = Constants.DEFAULT_START_CONTENT_TYPE;
    /**
     * The dev tools popup opens whether or not storage access was granted.
     */
    private ActivityCompat.OnRequestPermissionsResultCallback mDevReqPermissionsCallback = new ActivityCompat.OnRequestPermissionsResultCallback() {
        @Override
        public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
            showDevEnvironment();
        }
    };
    /**
     * Facebook SDK events. Only user data leads on to login; cancel and error both log out and
     * clear the stored credentials.
     */
    private PCFacebookListener mFacebookListener = new PCFacebookListener() {
        @Override
        public void onUserDataObtained(PCFacebookUser userData) {
            // facebookLogin returns false when the email is missing or the credentials could not
            // be saved; that case is treated like a failed login.
            if ( !facebookLogin( userData ) )
                setLoggedOut( true );
        }

        @Override
        public void onSuccess(LoginResult loginResult) {
            mLog.print( Log.DEBUG, "Facebook connected." );
        }

        @Override
        public void onCancel() {
            mLog.print( Log.DEBUG, "Facebook connection canceled." );
            setLoggedOut( true );
        }

        @Override
        public void onError(FacebookException error) {
            mLog.print( Log.DEBUG, "Facebook ERROR:\n" + error.getMessage() );
            setLoggedOut( true );
        }

        @Override
        public void onCurrentAccessTokenChanged(AccessToken oldAccessToken, AccessToken currentAccessToken) {
            mLog.print( Log.DEBUG, "Facebook access token changed." );
        }

        @Override
        public void onCurrentProfileChanged(Profile oldProfile, Profile currentProfile) {
            mLog.print( Log.DEBUG, "Facebook profile changed." );
        }
    };
    private View.OnClickListener mToggleMenuOnClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            toggleMainMenu();
        }
    };
    /**
     * Handles a tap on a drawer menu row; the row's tag holds its content type.
     */
    private final AdapterView.OnItemClickListener mMenuClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // Any web loading popup is closed first, so it does not cover the screen being opened.
            hide_web_processing_popup();
            EEContentType menuItem = (EEContentType)view.getTag();
            // A row without a tag is reported and then treated as a logout request.
            if ( menuItem == null ) {
                sendReport("ERROR", "Menu click listener", "content type NULL!");
                menuItem = EEContentType.LOG_OUT;
            }
            // Acts only for a logged-in user, and on embedded web screens only when the fragment
            // holds cookies; otherwise the user is logged out with credentials cleared.
            if ( isLoggedIn() && ( !getScreenContent().isEmbeddedWeb() || mInterfaceFragment.getCookies() != null ) ) {
                switch ( menuItem ) {
                    case LOG_OUT:
                        // Web cookies are removed first, and the LOGOUT request is posted only in
                        // the removal callback. The return leaves the drawer as it is.
                        PCWebView.removeCookies(new ValueCallback<Void>() {
                            @Override
                            public void onReceiveValue(Void value) {
                                getHttpInterface().postRequest( new EERequestInfo( EERequestType.LOGOUT, true ) );
                            }
                        });
                        return;
                    case FEEDBACK:
                        showHockeyAppFeedback();
                        break;
                    // With Google Play billing the tap is ignored and the drawer stays open, since
                    // offers come through billing callbacks.
                    case OFFERS:
                        if ( !RuntimeFlags.USE_GOOGLE_PLAY_BILLING )
                            letsPay();
                        else
                            return;
                        break;
                    case PROFILE:
                        if ( Constants.EEAppConfig.USE_WEB_BASED_PROFILE_SCREEN )
                            setInterfaceScreen( EEContentType.PROFILE, false );
                        else
                            getHttpInterface().postRequest( new EERequestInfo( EERequestType.GETPROFILE, true ) );
                        break;
                    case SETTINGS:
                        setInterfaceScreen( EEContentType.SETTINGS, false );
                        break;
                    case DEV_TOOLS:
                        PCUtils.requestPermissions( EEMainActivity.this, new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE }, mDevReqPermissionsCallback );
                    default:
                        // Items without a URL do nothing. External items open the localized URL in
                        // a browser, and the rest become the current screen.
                        if ( menuItem.getURL().isEmpty() )
                            return;
                        else if ( menuItem.isExternal() )
                            browseUri( Uri.parse( menuItem.getLocalizedURL() ) );
                        else
                            setInterfaceScreen( menuItem, false );
                }
                // Reached only by handled items that did not return early.
                hideMainMenu();
            }
            else {
                sendReport("ERROR", "Menu click listener", "User not logged in or Cookies are NULL! Logging out...");
                setLoggedOut( true );
            }
        }
    };
    /**
     * Handles app update checks. Loading continues in afterUpdate once no update is found or the
     * update screen is closed.
     */
    private UpdateManagerListener mHockeyAppUpdateListener = new UpdateManagerListener() {
        // Handed to the update activity; only its destruction matters, because the user has left
        // the update screen then.
        private PCActivityListener lUpdateActivityListener = new PCActivityListener() {
            @Override
            public void onCreate() {

            }

            @Override
            public void onStart() {

            }

            @Override
            public void onResume() {

            }

            @Override
            public void onPostResume() {

            }

            @Override
            public void onPause() {

            }

            @Override
            public void onStop() {

            }

            @Override
            public void onDestroy() {
                afterUpdate();
            }
        };

        @Override
        public Class<? extends UpdateActivity> getUpdateActivityClass() {
            // The listener is set before the class is returned, so the update activity reports its
            // destruction back here.
            PCHockeyAppUpdateActivity.setUpdateListener( lUpdateActivityListener );
            return PCHockeyAppUpdateActivity.class;
        }

        @Override
        public void onNoUpdateAvailable() {
            super.onNoUpdateAvailable();
            afterUpdate();
        }

        @Override
        public void onUpdateAvailable() {
            super.onUpdateAvailable();
        }

        // Unregisters update checks and, during loading, advances progress to 49. With
        // localization already current it jumps to 99, which setLoadingState then bumps to 100;
        // otherwise a LOCALE request is posted, and the loading chain continues from its response.
        private void afterUpdate() {
            UpdateManager.unregister();
            if ( isLoading() ) {
                setLoadingState( 49, "The application is configured" );
                mLog.print( Log.DEBUG, "Application params are handled successful" );
                if ( EELocalizationManager.isLocalizationUpdated() )
                    setLoadingState( 99, "Client params aplied" );
                else
                    getHttpInterface().postRequest( new EERequestInfo( EERequestType.LOCALE, false ) );
            }
        }
    };
    /**
     * Volatile because reLogin's background task reads it while the cache web view's callbacks
     * write it. It starts true, so reLogin does not wait when no pre-cache page was loaded.
     */
    private volatile boolean mIsPreCachingComplete = true; // false while the pre-caching page is being loaded
    /**
     * False when onCreate found no network. onPostCreate, onResume and onPostResume then skip
     * their work until the retry dialog succeeds.
     */
    private boolean mInternetAccessible = true;
    /**
     * Set by updateScreenOrientation when the saved orientation differs from the current one, and
     * cleared at the end of the restore in onPostResume.
     */
    private static boolean mRotated = false;
    private GoogleApiClient client;
    /**
     * The bundle onPostCreate kept for the restore in onPostResume; null after a fresh start.
     */
    private Bundle mSavedInstanceState;
    /**
     * Returns false for answered feedback, so no further handling is asked for.
     */
    private static FeedbackManagerListener mHockeyAppFeedbackListener = new FeedbackManagerListener() {
        @Override
        public boolean feedbackAnswered(FeedbackMessage latestMessage) {
            return false;
        }
    };
    /**
     * Crash reports upload without asking and carry device data, the last login name and the
     * profile email.
     */
    private static CrashManagerListener mHockeyAppCrashListener = new CrashManagerListener() {

        @Override
        public boolean shouldAutoUploadCrashes() {
            return true;
        }

        @Override
        public boolean includeDeviceData() {
            return true;
        }

        @Override
        public String getUserID() {
            return LAST_USER_NAME;
        }

        @Override
        public String getContact() {
            return PCDeviceProfile.getInstance().getEMail();
        }

        // If a history file saved by onPause or onStop exists, a header stamped with the file's
        // modification time is added to the tracker and the file's history is loaded. Otherwise
        // the header notes that no earlier tracking exists. The whole tracked history becomes the
        // report description.
        @Override
        public String getDescription() {
            File trackFile = new File( TRACK_FILE_PATH );
            if ( trackFile.exists() ) {
                String dateStr = new Date( trackFile.lastModified() ).toString();
                PCAppTracker.track( "================", "CRASH REPORT", dateStr );
                PCAppTracker.loadHistoryFile( TRACK_FILE_PATH, true );
            }
            else
                PCAppTracker.track( "================", "CRASH REPORT", "w/o pre-crash tracking" );
            return PCAppTracker.getHistoryAsString();
        }

        @Override
        public void onNewCrashesFound() {
            super.onNewCrashesFound();
        }

    };
    private static boolean mIsLoggedIn = false;
    private boolean mAllowOrientationChanges = true;
    private static EEHttpInterface mHttpInterface;
    /**
     * Read from stored login info in onCreate and reported as the crash user id.
     */
    private static String LAST_USER_NAME;
    /**
     * Lives in the app's internal files directory; written by onPause and onStop and read when
     * building crash descriptions.
     */
    private static final String TRACK_FILE_PATH = String.format("%s/%s", EEApplication.getAppContext().getFilesDir(), "trackHistory.txt" );
    /**
     * Built without a Looper argument, so it binds to the looper of the thread that initializes
     * this class; the class posts UI work through it.
     */
    public static final Handler mHandler = new Handler();
    public static Display mDisplay;
    /**
     * Start time in milliseconds; setLoadingState subtracts it to log how many whole seconds
     * loading took.
     */
    public static long mLoadingTimer = 0;
    private static EEAPIParameters mAPIParams;
    /**
     * Weak, so a destroyed activity can be collected; onCreate points it at the newest instance.
     */
    private static WeakReference<EEMainActivity> mStaticActivityRef;
    /**
     * Every permission that came back ungranted is appended, so entries may repeat. It is kept in
     * the saved state and read by isPermissionAsked.
     */
    private static ArrayList<String> mDeclinedPermissions = new ArrayList<>();
    private static LoginSystems mLoginSystem = LoginSystems.Default;
    private static LocationManager mLocationManager = null;
    private static String mLocationProvider = null;
    /**
     * Lazily defaulted by getScreenContent.
     */
    private static EEContentType mCurrentContent;

    public static EEAPIParameters getAPIParams() { return mAPIParams; }
    /**
     * Example: with remembering on and a stored address, that address is returned; after
     * updateInterfaceFragment clears it, the current screen's localized URL is returned.
     */
    public static String getCurrentURL() { return Constants.EEAppConfig.REMEMBER_WEB_TOPIC_ADRESS && mCurrentURL != null ? mCurrentURL : EEMainActivity.getScreenContent().getLocalizedURL(); }
    public static void setCurrentURL( String adress ) { mCurrentURL = adress; }
    public static void setAPIParams( EEAPIParameters params ) { mAPIParams = params; }
    public static void setPaymentWay(String payWay ) { mPaymentWay = payWay; }
    public static String getPaymentWay( ) { return mPaymentWay; }
    public void setUserPaymentState( boolean isPaid ) { mUserPaymentState = isPaid; }
    public boolean isUserPaid() { return mUserPaymentState; }
    public EEContentType getStartContentType() { return mStartContentType; }
    /**
     * A null argument stores Default, and the stored value is returned, so callers can chain.
     */
    public static LoginSystems setLoginSystem(LoginSystems lSystem) { return mLoginSystem = ( lSystem == null ? LoginSystems.Default : lSystem ); }
    /**
     * Repairs a null system to Default instead of returning null.
     */
    public static LoginSystems getLoginSystem() { return mLoginSystem != null ? mLoginSystem : EEMainActivity.setLoginSystem( LoginSystems.Default ); }
    public List<String> getLocalizedLifeStyles() { return mLifeStyles; }
    public static EESessionToken getSessionToken() { return mSessionToken; }
    public static void setUserProfile(EEUserProfile profile) { mUserProfile = profile; }
    public static EEUserProfile getUserProfile() { return mUserProfile; }
    public static String getPaymentOrder() { return mPaymentOrder; }
    public static void setPaymentOrder(String orderNum) { mPaymentOrder = orderNum; }
    public static EEErrors getErrorInterface() { return mErrors; }
    public static EEScreenAdapter getScreenAdapter() { return mScreenAdapter; }
    public static boolean isLoading() { return mLoading; }
    public static boolean isRestoration() { return mRestoration; }
    public List<PCSpecifiedEntry<String, Uri>> getNavigationPoints() { return mNavigationPoints; }

    /**
     * Rebuilds the drawer menu for a logged-in user, filtering items by localization and language
     * rules; does nothing while logged out.
     */
    private void initMainMenuNavigation() {
        if ( isLoggedIn() ) {
            // A drawer is built only when a fragment exists and its screen id is not negative (or
            // its type is unset); negative-id screens lock the drawer instead.
            if ( mInterfaceFragment != null && ( mInterfaceFragment.getContentType() == null || mInterfaceFragment.getContentType().getId() >= 0 ) ) {
                DrawerLayout navInterface = EEInterfaceFragment.setNavigationInterface((DrawerLayout) findViewById( R.id.dl_interface ) );
                if ( navInterface != null ) {
                    ListView navMenu = EEInterfaceFragment.setNavigationMenu((ListView) findViewById(R.id.listView_menu));
                    EENavigationListAdapter<EEContentType> menuAdapter;
                    ArrayList<EEContentType> menuList = new ArrayList<>();
                    EEContentType ceItem;

                    // Language filtering applies only when some menu item has a localization
                    // config.
                    boolean useSpecificCountries = !RuntimeFlags.MENU_LOCALIZATION_CONFIG.isEmpty();
                    String langCode = EELocalizationManager.getLocale().getLanguage();
                    for (Iterator<EEContentType> tagItr = RuntimeFlags.MENU_ITEMS.iterator(); tagItr.hasNext(); ) {
                        ceItem = tagItr.next();
                        // Null items and items whose tag has no localized text stay as null
                        // placeholders in the list passed to the adapter.
                        if ( ceItem == null || EELocalizationManager.get(ceItem.getContentTag()).equals( EELocalizationManager.DEFAULT_VALUE ) )
                            menuList.add( null );
                        else {
                            boolean isOut = false;
                            if ( useSpecificCountries ) {
                                // Each config entry pairs a flag with language codes. A true flag
                                // hides the item unless the current language is listed; a false
                                // flag hides it when the language is listed. Example: (true, [de,
                                // fr]) with language en hides it, and (false, [en]) with en also
                                // hides it.
                                for ( Map.Entry<EEContentType, ArrayList<PCSpecifiedEntry<Boolean, PCExtList>>> menuItem : RuntimeFlags.MENU_LOCALIZATION_CONFIG.entrySet() ) {
                                    if ( menuItem.getKey() == ceItem )
                                        for ( PCSpecifiedEntry<Boolean, PCExtList> localeCountries : menuItem.getValue() )
                                            if (localeCountries.getKey() && !localeCountries.getValue().contains(langCode)
                                            || !localeCountries.getKey() && localeCountries.getValue().contains(langCode) ) {
                                                isOut = true;
                                                // If the item being hidden is the screen on show,
                                                // the app switches to the default content type. The
                                                // break only leaves the loop over this item's
                                                // entries.
                                                if (EEMainActivity.getScreenContent() == ceItem)
                                                    EEMainActivity.this.setInterfaceScreen(Constants.DEFAULT_CONTENT_TYPE, false);
                                                break;
                                            }
                                }
                            }
                            if ( !isOut )
                                menuList.add( ceItem );
                        }
                    }
                    menuAdapter = new EENavigationListAdapter<EEContentType>( this, R.layout.menu_item, R.id.textView_itemName, menuList, mScreenAdapter );

                    navMenu.setAdapter( menuAdapter );
                    navMenu.setOnItemClickListener( mMenuClickListener );
                    // The drawer toggle is kept in the fragment's static state and registered as
                    // the drawer listener below, so drawer state and toggle stay in sync.
                    EEInterfaceFragment.setDrawerToggle( new ActionBarDrawerToggle( this,
                            navInterface,
                            R.string.navigation_drawer_open,
                            R.string.navigation_drawer_close ) {
                        public void onDrawerClosed(View view) {
                            super.onDrawerClosed( view );
                        }

                        public void onDrawerOpened(View drawerView) {
                            super.onDrawerOpened( drawerView );
                        }
                    } );
                    navInterface.setDrawerListener( mInterfaceFragment.getDrawerToggle() );
                }
            }
            else {
                // Negative-id screen or no fragment: the drawer is locked closed and the static
                // menu references are dropped, so toggleMainMenu rebuilds them later.
                DrawerLayout navDrawer = (DrawerLayout) findViewById( R.id.dl_interface );
                if ( navDrawer != null )
                    navDrawer.setDrawerLockMode( DrawerLayout.LOCK_MODE_LOCKED_CLOSED );
                EEInterfaceFragment.setNavigationInterface( null );
                EEInterfaceFragment.setNavigationMenu( null );
            }
        }
    }

    /**
     * Returns true only when no restart is already running, a fragment and HTTP interface exist,
     * and the token has timed out. The restart then carries the next screen and the queued
     * request, so callers that get true must not run the action themselves.
     */
    public boolean sessionWillRestart(EEContentType nextContentType, EERequestInfo queuedReqInfo ) {
        boolean willRestart = false;
        if ( !EEHttpInterface.isSessionRestarts() && mInterfaceFragment != null )
            if ( getHttpInterface() != null && mSessionToken.isTimedOut() ) {
                getHttpInterface().restartSession( nextContentType, queuedReqInfo );
                willRestart = true;
            }
        return willRestart;
    }

    public static boolean isLoggedIn() { return mIsLoggedIn; }
    public static void setTermsAgreement( boolean agree ) { mIsTermsAgreed = agree; }
    public static boolean isTermsAgreed() { return mIsTermsAgreed; }

    /**
     * A device with no active network gives null here, which counts as offline.
     */
    public boolean isInternetAccessible() {
        ConnectivityManager connM = (ConnectivityManager)getSystemService( Context.CONNECTIVITY_SERVICE );
        NetworkInfo netInfo = connM.getActiveNetworkInfo();
        return netInfo != null && netInfo.isConnected();
    }

    public void hideActionBar(){
        ActionBar actionBar = getSupportActionBar();
        if ( actionBar != null ) {
            actionBar.hide();
        }
    }

    /**
     * Opens the URI in whatever app handles ACTION_VIEW; startActivity throws
     * ActivityNotFoundException when nothing can.
     */
    public void browseUri( Uri link ){
        Intent browserIntent = new Intent( Intent.ACTION_VIEW, link );
        startActivity( browserIntent );
    }

    /**
     * Starts payment, logging the user in first (and saving their data) if needed. Embedded
     * payment with Google Play billing refreshes item info, and the billing listener then shows
     * offers. When Google Play is the required way but billing is off, a dialog offers a Google
     * account picker, and the offers screen opens with its content hidden. Otherwise either the
     * web offers screen or an OFFERS request is used. Without embedded payment the offers page
     * opens.
     */
    public void letsPay(){
        if ( !mIsLoggedIn )
            setLoggedIn( true );
        if ( Constants.EEAppConfig.USE_EMBEDDED_PAYMENT_SYSTEM ) {
            if ( com.talvelio.easyeat.RuntimeFlags.USE_GOOGLE_PLAY_BILLING ) {
                com.talvelio.lib.googleplaybilling.PCGPBillingManager.updateItemsInfo( mAPIParams.getGPBItems() );
            }
            else if ( Constants.EEAppConfig.FORCE_GPB_PAYMENT_WAY ) {
                showError( this, getContentView(), "payment_expired_message", "notification_account_google_only",
                            null,
                            true,
                            new HashMap<String, View.OnClickListener>() {{
                                put( EEMainActivity.this.getString( android.R.string.cancel ), null );
                                put( EEMainActivity.this.getString( android.R.string.ok ), new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        Intent intent = AccountPicker.newChooseAccountIntent( null, null,
                                                new String[]{"com.google"}, true, null,
                                                null, null, null);
                                        // The picker result comes back through onActivityResult
                                        // with this request code and is handed to the current
                                        // fragment.
                                        startActivityForResult(intent, 1292);
                                    }
                                } );
                            }});

                // Forced, because OFFERS may already be the current screen, and its content is
                // hidden while only the account dialog applies.
                setInterfaceScreen( EEContentType.OFFERS, true );
                if ( findViewById( R.id.rl_offers_root ) != null )
                    findViewById( R.id.rl_offers_root ).setVisibility( View.GONE );
            }
            else {
                if ( Constants.EEAppConfig.USE_WEB_BASED_PAYMENT )
                    setInterfaceScreen( EEContentType.OFFERS, true );
                else
                    getHttpInterface().postRequest( new EERequestInfo( EERequestType.OFFERS, true ) );
            }
        }
        else
            setInterfaceScreen( EEContentType.OFFERS_PAGE, false );
    }

    @Override
    public void onContentChanged(){
        super.onContentChanged();
    }

    /**
     * Sets up the custom action bar for a screen and returns its view, or null when the activity
     * has no action bar. The layout is inflated only on the first call; later calls reuse it, so
     * layoutRes is ignored then.
     */
    public View showActionBar( int layoutRes, EEContentType contentType ) {
        ActionBar actionBar = getSupportActionBar();
        View actionBarView = null;
        if ( actionBar != null ) {
            if ( actionBar.getCustomView() == null )
                actionBar.setCustomView( layoutRes );

            actionBar.setDisplayOptions( ActionBar.DISPLAY_SHOW_CUSTOM );
            actionBarView = actionBar.getCustomView();
            mScreenAdapter.adapt( actionBarView, contentType );
            View button = actionBarView.findViewById(R.id.button_menu );
            button.setOnClickListener(mToggleMenuOnClick);
            // The menu button shows only in portrait, where the drawer is toggled by hand.
            if ( PCGUIUtils.isPortraitScreenMode( this ) ) {
                actionBarView.findViewById(R.id.button_menu).setVisibility(View.VISIBLE);
            }
            else {
                actionBarView.findViewById(R.id.button_menu).setVisibility(View.GONE);
            }
            View textTitle = actionBarView.findViewById(R.id.textView_actionBar_title );
            if ( textTitle != null )
                textTitle.setOnClickListener( new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if ( mInterfaceFragment != null )
                            mInterfaceFragment.scrollToTop();
                    }
                } );
            // The horizontal navigation strip and the gray divider line are mutually exclusive.
            actionBarView.findViewById( R.id.scrollView_navigation ).setVisibility( Constants.SHOW_HORIZONTAL_NAVIGATION ? View.VISIBLE : View.GONE );
            actionBarView.findViewById( R.id.view_gray_line ).setVisibility( !Constants.SHOW_HORIZONTAL_NAVIGATION ? View.VISIBLE : View.GONE );
            Spinner spinner_language = (Spinner) actionBarView.findViewById( R.id.spinner_language );
            // With no refresh button, the language spinner is pinned to the right edge on every
            // screen except FIRST.
            if ( !Constants.UI_FLAG_SHOW_REFRESH_WEB_PAGE_BUTTON && contentType != EEContentType.FIRST
                && spinner_language != null )
                if ( spinner_language.getParent() instanceof RelativeLayout )
                    ((RelativeLayout.LayoutParams)spinner_language.getLayoutParams()).addRule( RelativeLayout.ALIGN_PARENT_RIGHT );
            actionBar.show();
            // Navigation items and the drawer are rebuilt every time, because their content
            // depends on login and locale.
            initNavigationItems();
            initMainMenuNavigation();
        }
        // Applied even without an action bar, leaving the screen adapter to deal with a missing
        // one.
        EEScreenAdapter.adaptActionBar( this, contentType );

        return actionBarView;
    }

    /**
     * Only for logged-in users: inflates the bar if it has no custom view yet, otherwise just
     * shows it again.
     */
    protected void showActionBar() {
        if ( isLoggedIn() )
            if ( getSupportActionBar() == null || getSupportActionBar().getCustomView() == null )
                showActionBar( R.layout.main_action_bar, EEMainActivity.getScreenContent() );
            else
                getSupportActionBar().show();
    }

    /**
     * Starts login with the stored system: Facebook, a Google account with the profile email, or a
     * LOGIN request with the stored email and password.
     */
    private void signInCurrentUser() {
        switch ( EEMainActivity.getLoginSystem() ) {
            case Facebook:
                logInFacebook();
                break;
            case GooglePlus:
                logInGooglePlus( PCDeviceProfile.getInstance().getEMail() );
                break;
            default:
                getHttpInterface().postRequest( new EERequestInfo( EERequestType.LOGIN, true ) );
        }
    }

    /**
     * Tries to log back in with stored credentials and returns true when a sign-in was started. A
     * logged-in user is first sent to the next recorded screen, or the start screen when that id
     * is negative. Stored credentials apply only when isUserCanRelogin confirms they belong to
     * this device; the password is restored only for the default login system.
     */
    public synchronized boolean reLogin () {
        boolean isRefreshStarted = false;

        if ( isLoggedIn() )
            setInterfaceScreen( EEHttpInterface.getNextContentType().getId() < 0 ? getStartContentType() : EEHttpInterface.getNextContentType(), false );

        if ( isUserCanRelogin() ) {
            Map.Entry<String, String> loginInfo = EEExternalData.getLoginInfo();
            PCDeviceProfile.getInstance().setEMail( loginInfo.getKey() );
            String passw = loginInfo.getValue();
            if ( EEMainActivity.getLoginSystem() == LoginSystems.Default )
                PCDeviceProfile.getInstance().setPassword( passw );

            if ( Constants.EEAppConfig.PRE_CACHE_WEB_RESOURCES ) {
                EEMainActivity.show_web_processing_popup( getContentView(), null );
                // Waits on a background thread for the pre-cache page before signing in, checking
                // every 200 ms for up to 60 s. Example: if caching finishes after 1000 ms, it
                // returns true. If it never finishes, the counter reaches 60000, sleeps once more
                // to 60200, exits and returns false. An interrupt skips the sleep but still counts
                // 200 ms.
                new AsyncTask<Void, Boolean, Boolean>() {
                    private final long DELAY_STEP = 200l;
                    private final long lMaxWaitMillis = 60000;

                    protected Boolean doInBackground(Void... args) {
                        long waitedMillis = 0;
                        while ( !mIsPreCachingComplete && waitedMillis <= lMaxWaitMillis ) {
                            mLog.print( Log.DEBUG, "Waiting for pre-caching complete..." );
                            waitedMillis += DELAY_STEP;
                            try{
                                Thread.sleep( DELAY_STEP );
                            }
                            catch ( InterruptedException | RuntimeException e ) {
                                continue;
                            }
                        }
                        return waitedMillis <= lMaxWaitMillis;
                    }

                    @Override
                    protected void onPostExecute(Boolean isComplete) {
                        super.onPostExecute( isComplete );
                        if ( isComplete )
                            mLog.print( Log.DEBUG, "Pre-caching complete. Signing-in..." );
                        else
                            mLog.print( Log.WARN, "Pre-caching not finished, continuing by timeout!" );
                        // Sign-in goes ahead even after a timeout; only the log level differs.
                        signInCurrentUser();
                    }
                }.execute();
            }
            else
                signInCurrentUser();

            isRefreshStarted = true;
        }
        return isRefreshStarted;
    }

    /**
     * Posts a loading step to the UI thread, so any thread may call it. Nothing happens unless
     * loading is on and the fragment has a progress bar. Negative steps leave the bar as it is; a
     * message shows as "text (N%)". Any value from 99 up to 100 posts a second call with 100,
     * which ends loading.
     */
    public void setLoadingState(final int progressSteps, final String stateMsg) {
        mHandler.post( new Runnable() {
            @Override
            public void run() {
                if( mLoading
                        && mInterfaceFragment != null && mInterfaceFragment.mLoadingPB != null ) {
                    if ( progressSteps >= 0 )
                        mInterfaceFragment.mLoadingPB.setProgress( progressSteps );
                    if ( stateMsg != null )
                        mInterfaceFragment.mLoadingTV.setText( String.format( Locale.US, "%s (%d%%)", stateMsg, progressSteps ) );
                    if( progressSteps > 98 ) {
                        // At 100 the loading flag drops, the duration and a launch event are
                        // recorded, and relogin is tried. When no relogin starts, the first
                        // screen's buttons appear and GET_ACCOUNTS is requested unless it was
                        // declined before.
                        if ( progressSteps == 100 ) {
                            mLoading = false;
                            mLog.print( Log.DEBUG, "Loading takes " + String.valueOf( (System.currentTimeMillis() - mLoadingTimer ) / 1000 ) + " seconds!" );
                            if ( Constants.GOOGLE_ANALYTICS_ENABLED )
                                PCGoogleAnalyticsInterface.sendEvent( new PCGAEvent( PCGATrackerType.APP_TRACKER,
                                        "App usage",
                                        "Launch",
                                        "application" ) );
                            if ( !reLogin() ) {
                                mInterfaceFragment.showFirstScreenButtons( mInterfaceFragment.getContentView() );
                                if ( !isPermissionAsked( Manifest.permission.GET_ACCOUNTS ) )
                                    PCUtils.requestPermissions( EEMainActivity.this, new String[]{Manifest.permission.GET_ACCOUNTS}, mInterfaceFragment.mGPPermissionCallback );
                            }
                        }
                        else
                            setLoadingState( 100, "Loading complete!" );
                    }
                }
            }
        } );
    }

    /**
     * Index order matters: position 0 to 4 holds the label for that level.
     */
    private List<String> initLifeStyles(){
        ArrayList<String> ret = new ArrayList<>();
        ret.add( 0, EELocalizationManager.get( "profile_life_lifeActive_0" ) );
        ret.add( 1, EELocalizationManager.get("profile_life_lifeActive_1") );
        ret.add( 2, EELocalizationManager.get("profile_life_lifeActive_2") );
        ret.add( 3, EELocalizationManager.get("profile_life_lifeActive_3") );
        ret.add( 4, EELocalizationManager.get("profile_life_lifeActive_4") );
        return ret;
    }

    /**
     * Billing is enabled only when this device's owner account matches the profile email and the
     * login system is Google; a logged-in user's system is reloaded from storage first. The drawer
     * is rebuilt because the OFFERS item behaves differently with billing.
     */
    public boolean initGooglePlayBillingPermission() {
        if ( isLoggedIn() )
            EEMainActivity.setLoginSystem( EEExternalData.getLoginSystem() );

        RuntimeFlags.USE_GOOGLE_PLAY_BILLING = isDeviceOwner() && EEMainActivity.getLoginSystem() == com.talvelio.lib.Constants.LoginSystems.GooglePlus;
        initMainMenuNavigation();
        return RuntimeFlags.USE_GOOGLE_PLAY_BILLING;
    }

    /**
     * Does nothing unless the device has a Google account and a Google interface. The messaging
     * client is registered once, while its id is empty. Billing is set up for subscriptions only
     * for the device owner. Returns true whenever the device qualified, even if billing was not
     * set up.
     */
    public synchronized boolean initGooglePlayServices( ArrayList<String> inAppSkus ) {
        boolean isInitialized = false;
        if ( isGPDevice() ) {
            if ( Constants.USE_GCM_NOTIFICATIONS && PCGCMManager.getInstance().getClientId().isEmpty() )
                PCGCMManager.getInstance().registerClient( getApplicationContext() );
            initGooglePlayBillingPermission();
            if ( isDeviceOwner() )
                PCGPBillingManager.init( this, inAppSkus, "subs", getAPIParams().getGPBPayload(), mGPBListener );
            isInitialized = true;
        }
        return isInitialized;
    }

    /**
     * No-op until API params are known, since the sku list comes from them.
     */
    public synchronized void initGooglePlayServices() {
        if ( getAPIParams() != null )
            initGooglePlayServices( getAPIParams().getGPBItems() );
    }

    /**
     * Registers feedback only when enabled and a non-empty HockeyApp id is known.
     */
    private void registerHockeyAppFeedbackManager() {
        if ( EEAppConfig.USE_FEEDBACK && getAPIParams() !=null && !getAPIParams().getHockeyAppId().isEmpty() )
            FeedbackManager.register( this, getAPIParams().getHockeyAppId(), mHockeyAppFeedbackListener );
    }

    /**
     * With no listener registered, registers once and calls itself again. The second call happens
     * only when a listener now exists, so the recursion stops; otherwise feedback is switched off
     * so later calls do nothing.
     */
    private void showHockeyAppFeedback() {
        if ( EEAppConfig.USE_FEEDBACK )
            if ( FeedbackManager.getLastListener() != null )
                FeedbackManager.showFeedbackActivity( this );
            else {
                registerHockeyAppFeedbackManager();
                if ( FeedbackManager.getLastListener() != null )
                    showHockeyAppFeedback();
                else
                    EEAppConfig.USE_FEEDBACK = false;
            }
    }

    /**
     * Needs API params; onResume calls it only when they are set.
     */
    private void checkHockeyAppForCrashes() {
        CrashManager.register( this, getAPIParams().getHockeyAppId(), mHockeyAppCrashListener );
    }

    public synchronized void checkHockeyAppForUpdates( String updId ) {
        UpdateManager.register( this, updId, mHockeyAppUpdateListener );
    }

    public void checkHockeyAppForUpdates() {
        checkHockeyAppForUpdates( EEMainActivity.getAPIParams().getHockeyAppId() );
    }

    /**
     * Returns null until API params exist. Creates the interface on first use for the live
     * activity, and rebinds it when the activity instance has changed, for example after
     * re-creation. With no live activity and no interface yet it returns null.
     */
    public static EEGoogleInterface getGoogleInterface() {
        if ( getAPIParams() == null )
            return null;

        if ( mGoogleInterface == null && getStaticRef() != null )
            mGoogleInterface = new EEGoogleInterface( getStaticRef(), mEEGIListener, Constants.EEAppConfig.USE_GOOGLE_PLUS_API );
        else if ( mGoogleInterface != null && mGoogleInterface.getActivity() != getStaticRef() )
            mGoogleInterface.update( getStaticRef(), mEEGIListener );

        return mGoogleInterface;
    }

    /**
     * Shared by every instance. Each callback checks getGoogleInterface first, so events that
     * arrive before API params exist are ignored.
     */
    private static EEGoogleInterface.EEGoogleInterfaceListener mEEGIListener = new EEGoogleInterface.EEGoogleInterfaceListener() {
        @Override
        public void onConnected() {
            if ( getGoogleInterface() == null )
                return;

            mLog.print( Log.DEBUG, "Google API connected" );
        }

        @Override
        public void onLicenseChecked(boolean allowed) {
            if ( getGoogleInterface() == null )
                return;

            // An allowed license posts GOOGLELOGIN; a refusal goes the same way as a failed
            // connection.
            if ( allowed )
                getHttpInterface().postRequest( new EERequestInfo( EERequestType.GOOGLELOGIN, true ) );
            else
                onConnectionFailed( new ConnectionResult( ConnectionResult.LICENSE_CHECK_FAILED ) );
        }

        @Override
        public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {
            // Logout touches views, so it is posted to the main thread, and skipped if no activity
            // is alive by then.
            PCUtils.postInMainThread( EEMainActivity.getStaticRef(), new Runnable() {

                @Override
                public void run() {

                    if ( EEMainActivity.getStaticRef() != null ) {
                        EEMainActivity.getStaticRef().setLoggedOut( true );
                    }
                }
            });
        }
    };

    /**
     * Makes bundle keys unique to the package. Example: "EE_LoggedIn" becomes "<package
     * name>.EE_LoggedIn".
     */
    public static String getDataName(Context context, String dataName) {
        return String.format( Locale.US, "%s.%s",
                context.getPackageName(), dataName);
    }

    /**
     * Values that may be absent are written only when present, so loadMainData's defaults keep the
     * current values. The screen id is saved only for a logged-in user on a positive-id screen,
     * and the token only while it is still valid. Orientation is always saved so a later start can
     * detect rotation.
     */
    private void saveMainData(Bundle outState) {
        outState.putStringArrayList( getDataName( this, "EE_AskedPermissions" ), mDeclinedPermissions );
        outState.putBoolean(getDataName( this, "EE_PaymentState"), isUserPaid() );
        outState.putBoolean(getDataName( this, "EE_LoadingState"), isLoading() );
        outState.putBoolean(getDataName( this, "EE_LoggedIn"), isLoggedIn() );
        outState.putBoolean(getDataName( this, "EE_CheckingBankOrder"), isOnCheckOrder() );

        if ( mAPIParams != null )
            outState.putParcelable(getDataName( this, "EE_APIParams"), mAPIParams );

        if ( !mPaymentOrder.isEmpty() )
            outState.putString(getDataName( this, "EE_PaymentOrder"), mPaymentOrder );

        if ( mInterfaceFragment != null && mInterfaceFragment.getWebView() != null
                && mInterfaceFragment.getWebView().getUrl() != null
                && !mInterfaceFragment.getWebView().getUrl().isEmpty() )
            outState.putString(getDataName( this, "EECurrentUrl"), getCurrentURL() );

        if ( EEMainActivity.isLoggedIn() && EEMainActivity.getScreenContent().getId() > 0 )
            outState.putInt(getDataName( this, "EE_StartScreenId"), EEMainActivity.getScreenContent().getId() );

        if ( !mSessionToken.isTimedOut() )
            outState.putParcelable(getDataName( this, "EE_SessionToken"), mSessionToken );

        if ( mUserProfile != null )
            outState.putParcelable( EEMainActivity.getDataName( this, "EE_UserProfile" ), mUserProfile );

        if ( mHttpData != null )
            outState.putParcelable( EEMainActivity.getDataName( this, "EE_HttpData" ), mHttpData );

        if ( mBankOrderData != null )
            outState.putParcelable( EEMainActivity.getDataName( this, "EE_BankOrder" ), mBankOrderData );

        if ( EEMainActivity.getPaymentWay() != null && !EEMainActivity.getPaymentWay().isEmpty() )
            outState.putString( EEMainActivity.getDataName( this, "EE_PaymentWay" ), EEMainActivity.getPaymentWay() );
        outState.putBoolean( EEMainActivity.getDataName( this, "EE_PortraitOrientation" ), PCGUIUtils.isPortraitScreenMode( this ) );
    }

    /**
     * Static fields survive re-creation within the same process, so the payment order, token,
     * profile, loading and login flags are taken from the bundle only when still unset; this
     * restores them after the process itself was restarted.
     */
    private void loadMainData( Bundle savedInstanceState ) {
        ArrayList<String> declinedPermissions = savedInstanceState.getStringArrayList( EEMainActivity.getDataName( this, "EE_AskedPermissions" ) );
        if ( declinedPermissions != null )
            mDeclinedPermissions = declinedPermissions;
        EEAPIParameters savedAPIParameters = savedInstanceState.getParcelable( EEMainActivity.getDataName( this, "EE_APIParams" ) );
        if ( savedAPIParameters != null )
            EEMainActivity.setAPIParams( savedAPIParameters );
        EEMainActivity.setPaymentWay( savedInstanceState.getString( EEMainActivity.getDataName( this, "EE_PaymentWay" ), EEMainActivity.getPaymentWay() ) );
        if ( EEMainActivity.getPaymentOrder().isEmpty() )
            EEMainActivity.setPaymentOrder( savedInstanceState.getString( EEMainActivity.getDataName( this, "EE_PaymentOrder" ), "" ) );
        // A missing screen id keeps the current screen; the fragment tag is recomputed to match.
        EEMainActivity.setScreenContent( EEContentType.getContentTypeById( savedInstanceState.getInt( EEMainActivity.getDataName( this, "EE_StartScreenId" ), EEMainActivity.getScreenContent().getId() ), true ) );
        mCurrentFragmentTag = getFragmentTag( EEMainActivity.getScreenContent() );
        EEMainActivity.setCurrentURL( savedInstanceState.getString( EEMainActivity.getDataName( this, "EECurrentUrl" ), EEMainActivity.getCurrentURL() ) );

        // A null or timed-out token is replaced by the saved one, or by a fresh token when none
        // was saved.
        if ( EEMainActivity.getSessionToken() == null || EEMainActivity.getSessionToken().isTimedOut() ) {
            EESessionToken token = savedInstanceState.getParcelable( EEMainActivity.getDataName( this, "EE_SessionToken" ) );
            if ( token == null )
                token = new EESessionToken();
            EEMainActivity.mSessionToken = token;
        }
        if ( EEMainActivity.getUserProfile() == null )
            EEMainActivity.setUserProfile( (EEUserProfile)savedInstanceState.getParcelable( EEMainActivity.getDataName( this, "EE_UserProfile" ) ) );
        mHttpData = savedInstanceState.getParcelable( EEMainActivity.getDataName( this, "EE_HttpData" ) );
        mBankOrderData = savedInstanceState.getParcelable( EEMainActivity.getDataName( this, "EE_BankOrder" ) );
        setUserPaymentState( savedInstanceState.getBoolean( EEMainActivity.getDataName( this, "EE_PaymentState" ), false ) );
        // Can only turn false into the saved value; a true flag in this process is never turned
        // off here.
        if ( !EEMainActivity.isLoading() )
            EEMainActivity.mLoading = savedInstanceState.getBoolean( EEMainActivity.getDataName( this, "EE_LoadingState" ), false );
        if ( !EEMainActivity.isLoggedIn() )
            mIsLoggedIn = savedInstanceState.getBoolean( EEMainActivity.getDataName( this, "EE_LoggedIn" ), false );
        setOnCheckOrder( savedInstanceState.getBoolean( EEMainActivity.getDataName( this, "EE_CheckingBankOrder" ), false ) );
    }

    public static boolean isDeviceRotated() {
        return mRotated;
    }

    /**
     * An existing fragment is reused only when saving is on, the device was not rotated and the
     * screen is embedded web. Web screens share one tag per orientation, so the web view survives
     * screen changes. A lookup failure, a missing fragment or a deprecated instance gives a new
     * instance.
     */
    private EEInterfaceFragment getInitiatedInterfaceFragment(String fragTag, EEContentType cType) {
        EEInterfaceFragment cFragment = null;
        if ( Constants.EEAppConfig.SAVE_FRAGMENTS && !EEMainActivity.isDeviceRotated() && cType.isEmbeddedWeb() )
            try {
                cFragment = (EEInterfaceFragment)getSupportFragmentManager().findFragmentByTag( fragTag );
            }
            catch ( IllegalStateException ex ) {
            }
        if ( cFragment == null || cFragment.isDeprecatedInstance() )
            cFragment = EEInterfaceFragment.createInstance( cType );

        return cFragment;
    }

    /**
     * With a bundle, the saved screen id wins, falling back to the type of the fragment already in
     * the frame; without one, the current screen is used.
     */
    private void restoreFragmentState(Bundle savedInstanceState) {
        if ( savedInstanceState != null ) {
            String scKey = EEMainActivity.getDataName(this, "EE_StartScreenId");
            if ( savedInstanceState.containsKey( scKey ) )
                updateInterfaceFragment( EEContentType.getContentTypeById( savedInstanceState.getInt( scKey ), true ) );
            else
                updateInterfaceFragment( getLastFragmentContentType() );
        }
        else
            updateInterfaceFragment( EEMainActivity.getScreenContent() );
    }

    private EEContentType getLastFragmentContentType() {
        // The fragment the system re-added to the frame after re-creation, if any; an empty frame
        // yields the default start screen.
        EEInterfaceFragment lastFragment = (EEInterfaceFragment) getSupportFragmentManager().findFragmentById( R.id.frame_content );
        EEContentType lastContentType;
        if ( lastFragment != null ) {
            PCLog.print( Log.DEBUG, "FRAGMENTS FLOW: ", lastFragment.getContentType().getContentTag() );
            lastContentType = lastFragment.getContentType();
        }
        else {
            PCLog.print(Log.DEBUG, "FRAGMENTS FLOW: ", "Fragment not found");
            lastContentType = Constants.DEFAULT_START_CONTENT_TYPE;
        }
        return lastContentType;
    }

    @SuppressLint("SetJavaScriptEnabled")
    @TargetApi( Build.VERSION_CODES.JELLY_BEAN )
    private void initCacheKeeperSettings(WebView webView) {
        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setLoadsImagesAutomatically(true);
        webSettings.setAllowContentAccess( true );
        // The user agent gets the app label, version name and version code appended; the KitKat
        // branch adds a Chromium marker and formats the code as a number.
        if ( PCUtils.isAndroidVersionSince( Build.VERSION_CODES.KITKAT ) )
            webSettings.setUserAgentString( String.format( "%s [%s/%s(%d)] (Chromium)", webSettings.getUserAgentString(), "Demo Android App", PCUtils.getAppVersionName( webView.getContext() ), PCUtils.getAppVersionCode( webView.getContext() ) ) );
        else
            webSettings.setUserAgentString( String.format( "%s [%s/%s(%s)]", webSettings.getUserAgentString(), "Demo Android App", PCUtils.getAppVersionName( webView.getContext() ), PCUtils.getAppVersionCode( webView.getContext() ) ) );

        if ( PCUtils.isAndroidVersionSince( Build.VERSION_CODES.JELLY_BEAN ) ) {
            // Pages loaded from file URLs may not read other files or other origins.
            webSettings.setAllowUniversalAccessFromFileURLs( false );
            webSettings.setAllowFileAccessFromFileURLs( false );
        }
        File dbPath = getCacheDir();
        // The cache directory is created before the app cache path is pointed at it.
        dbPath.mkdirs();
        webSettings.setAppCachePath(dbPath.getAbsolutePath());
        webSettings.setAppCacheEnabled(true);
        webSettings.setDomStorageEnabled(true);
        if ( PCUtils.isAndroidVersionSince( Build.VERSION_CODES.KITKAT ) ){
            String databasePath = this.getApplicationContext()
                    .getDir("webdatabase", Context.MODE_PRIVATE).getPath();
            webSettings.setDatabasePath(databasePath);
        }
        webSettings.setDatabaseEnabled(true);
        // The web view's own HTTP cache is bypassed, so resources are fetched from the network
        // each time.
        webSettings.setCacheMode( WebSettings.LOAD_NO_CACHE );
    }

    /**
     * 20 * 1024 * 1024 = 20,971,520 bytes. Old resources are dropped at the limit, and only
     * allowed domains are cached.
     */
    private PCWebCacheManager initCacheKeeper() {
        PCWebCacheManager cacheKeeper =
                new PCWebCacheManager( Constants.EEAppConfig.PRE_CACHE_STORAGE_MODE, Constants.EEAppConfig.WEB_RESOURCE_EXTENSIONS );
        cacheKeeper.setMaxCacheSize(20 * 1024 * 1024); // 20MB
        cacheKeeper.setRemoveOldResAtMemoryLimit( true );
        cacheKeeper.setValidDomains(RuntimeFlags.ALLOWED_DOMAINS );
        return cacheKeeper;
    }

    /**
     * Loads the resource page into the hidden web view with the cache manager attached. The flag
     * drops to false when the page starts and turns true on a resource request that follows the
     * finished page; on the newer path the first cache manager must also be idle. If no request
     * follows, reLogin stops waiting after its 60 s limit.
     */
    private void preCache() {
        final PCWebView cacheKeeper = (PCWebView) getContentView().findViewById(R.id.webView_cacheKeeper);
        initCacheKeeperSettings(cacheKeeper);
        cacheKeeper.setWebViewClient( new WebViewClient() {
            private boolean lPageFinished = false;

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted( view, url, favicon );
                mIsPreCachingComplete = false;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished( view, url );
                lPageFinished = true;
            }

            @TargetApi(Build.VERSION_CODES.LOLLIPOP)
            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
                WebResourceResponse cachedResponse = super.shouldInterceptRequest(view, request);
                if ( lPageFinished && !((PCWebView)view).getCacheManagers().get(0).isCaching() )
                    mIsPreCachingComplete = true;
                return cachedResponse;
            }

            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
                WebResourceResponse cachedResponse = super.shouldInterceptRequest( view, url );
                if ( lPageFinished )
                    mIsPreCachingComplete = true;
                return cachedResponse;
            }

            synchronized public boolean shouldOverrideUrlLoading(WebView view, String url) {
                return super.shouldOverrideUrlLoading(view, url);
            }

            // Dev builds continue past certificate errors; live builds cancel the load.
            public void onReceivedSslError(WebView view, @NonNull SslErrorHandler handler, SslError error) {
                if ( RuntimeFlags.IS_DEV_VERSION )
                    handler.proceed();
                else
                    handler.cancel();
            }

            // Dev builds answer HTTP auth challenges with fixed dev credentials; live builds use
            // the default handling, which cancels the request.
            public void onReceivedHttpAuthRequest(WebView view, @NonNull HttpAuthHandler handler, String host, String realm) {
                if ( RuntimeFlags.IS_DEV_VERSION )
                    handler.proceed("dev", "<DEV_AUTH_PASSWORD>");
                else
                    super.onReceivedHttpAuthRequest( view, handler, host, realm );
            }
        } );
        cacheKeeper.addWebCacheManager( getCacheKeeper() );
        cacheKeeper.setUseWebCacheManagers( true );
        cacheKeeper.loadUrl( Constants.EEAppConfig.WEB_CACHE_RESOURCES_URL );
    }

    public PCWebCacheManager getCacheKeeper() {
        if ( mCacheKeeper == null )
            mCacheKeeper = initCacheKeeper();
        return mCacheKeeper;
    }

    /**
     * Stored device name and UID must equal this device's, the stored login must be non-empty, and
     * a password is required only for the default login system.
     */
    private boolean isUserCanRelogin() {
        Map.Entry<String, String> devInfo = EEExternalData.getDeviceInfo();
        return PCDeviceProfile.getInstance() != null
                && PCDeviceProfile.getInstance().getDevice().equals( devInfo.getKey() )
                && PCDeviceProfile.getInstance().getDeviceUID().equals( devInfo.getValue() ) &&
                !EEExternalData.getLoginInfo().getKey().isEmpty() && !EEExternalData.getLoginInfo().getKey().equals("") &&
                ( !EEExternalData.getLoginInfo().getValue().isEmpty() || EEExternalData.getLoginSystem() != LoginSystems.Default );
    }

    /**
     * Display and screen diagonal are read before the screen adapter is built. The popups need the
     * content view, so they are created after setContentView. The drawer stays locked until
     * setLoggedIn unlocks it.
     */
    private void createGUI() {
        mDisplay = getWindowManager().getDefaultDisplay();
        RuntimeFlags.SCREEN_DIAGONAL = PCGUIUtils.getScreenDiagonal( this );
        mScreenAdapter = new EEScreenAdapter( this );
        setContentView( R.layout.navigation_interface );
        mRequestProcessingPopup = create_processing_popup( getContentView(), mRequestProcessingPopup );
        mWebProcessingPopup = create_processing_popup( getContentView(), mWebProcessingPopup );

        DrawerLayout navDrawer = (DrawerLayout) findViewById( R.id.dl_interface );
        if ( navDrawer != null )
            navDrawer.setDrawerLockMode( DrawerLayout.LOCK_MODE_LOCKED_CLOSED );
    }

    /**
     * Returns whatever is stored in the profile's password slot.
     */
    public String getGooglePlusId(){ return PCDeviceProfile.getInstance().getPassword(); }

    public ViewGroup getContentView() {
        return (ViewGroup) findViewById( android.R.id.content );
    }

    /**
     * Retry re-runs onPostCreate with the original bundle once a network is available, and shows
     * the dialog again if not; cancel closes the activity.
     */
    private void showConnectionError( final Bundle savedInstanceState ) {
        PCUtils.postInMainThread( this, new Runnable() {
            @Override
            public void run() {
                showError(EEMainActivity.this, EEMainActivity.this.getContentView(), "app_alert_ina_title", "app_alert_ina_msg", null, true, new HashMap<String, View.OnClickListener>() {{
                    put(EELocalizationManager.get("button_retry"), new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (EEMainActivity.this.isInternetAccessible()) {
                                EEMainActivity.this.mInternetAccessible = true;
                                EEMainActivity.this.onPostCreate(savedInstanceState);
                            } else {
                                EEMainActivity.this.showConnectionError(savedInstanceState);
                            }
                        }
                    });
                    put(EEMainActivity.this.getString(android.R.string.cancel), new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            EEMainActivity.this.finish();
                        }
                    });
                }} );
            }
        } );
    }

    @Override
    protected void onCreate( Bundle savedInstanceState ) {
        super.onCreate( savedInstanceState );

        mLog.print(Log.DEBUG, "onCreate() {");
        handleGCMData( getIntent() );
        getWindow().setSoftInputMode( WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN );

        // Set first, because the static helpers used below go through getStaticRef.
        mStaticActivityRef = new WeakReference<>( this );
        EEExternalData.init( this, "com.talvelio.easyeat.data" );

        // Localization must be ready before any strings are read.
        EELocalizationManager.init( this.getApplication(), EEExternalData.getLocalization(), false );

        // A fresh start begins loading and installs a cookie proxy that accepts all cookies as the
        // process default. A restore sets the restoration flag and rebuilds the device profile
        // instead.
        if ( savedInstanceState == null ) {
            mLoading = true;
            PCCookieManagerProxy proxy = PCCookieManagerProxy.createInstance( getApplicationContext(), null, CookiePolicy.ACCEPT_ALL );
            CookieHandler.setDefault( proxy );
        }
        else {
            mRestoration = true;
            PCDeviceProfile.initDefaultProfile( this );
        }
        if ( Constants.USE_PARSE_NOTIFICATIONS )
            PCParseInterface.initParsePush( this );
        PCMultipartRequest.setUserAgent( "Demo Android App" );
        PCGPBillingManager.updateInterface( this, "subs", mGPBListener );

        LAST_USER_NAME = EEExternalData.getLoginInfo().getKey();
        if ( getAPIParams() != null )
            initFacebookInterface();
        // The HTTP interface is static and outlives re-creation; an existing one is only pointed
        // at this activity.
        if ( getHttpInterface() == null )
            setHttpInterface( new EEHttpInterface( this, EEMainActivity.mHandler ) );
        else
            EEHttpInterface.updateInterfaceContext( this );
        PCWebCacheManager.updateContext( this );
        PCLog.setInAppTrackingEnabled( true );
        PCAppTracker.track( this, "onCreate()", savedInstanceState != null && !savedInstanceState.isEmpty() ?
                savedInstanceState.keySet().toString() :
                "null" );
        if ( getAPIParams() != null )
            CrashManager.register( this, getAPIParams().getHockeyAppId(), mHockeyAppCrashListener );

        // Locks orientation while starting; onAttachFragment unlocks it once a screen fragment is
        // attached.
        setAllowOrientationChanges( false );
        if ( EEAppConfig.USE_RESPONSE_CACHE )
            enableHttpResponseCache();

        client = new GoogleApiClient.Builder( this ).addApi( AppIndex.API ).build();

        try {
            // When the installed version name differs from the stored one, all external data is
            // cleared before the new version is saved.
            if ( EEAppConfig.CLEAR_DATA_ON_UPDATE ) {
                String lThisVersionName = getPackageManager().getPackageInfo( this.getPackageName(), 0 ).versionName;
                if ( !EEExternalData.getAppVersion().equalsIgnoreCase( lThisVersionName ) )
                    EEExternalData.clear();
                EEExternalData.saveAppVersion( lThisVersionName );
            }
        }
        catch ( PackageManager.NameNotFoundException e ) {
            e.printStackTrace();
        }
        // Offline: the flag stops the later lifecycle steps, and the retry dialog takes over. With
        // a saved bundle, rotation is checked against the saved orientation.
        if ( !isInternetAccessible() ) {
            mInternetAccessible = false;
            showConnectionError( savedInstanceState );
        }
        else if ( savedInstanceState != null && !savedInstanceState.isEmpty() )
            updateScreenOrientation( savedInstanceState.getBoolean( EEMainActivity.getDataName( this, "EE_PortraitOrientation" ), true ) );
        mLog.print(Log.DEBUG, "onCreate() }");
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult( requestCode, resultCode, data );
        mLog.print( Log.DEBUG, String.format( Locale.US, "onActivityResult( %d, %d, %s ) {", requestCode, resultCode, data != null ? data.toString() : "null" ) );

        EEInterfaceFragment currentFragment;

        // Results go to the current fragment, then to the fragment found by the current screen's
        // tag, and as a last resort to a new fragment for the stored start screen.
        currentFragment = mInterfaceFragment != null ? mInterfaceFragment : (EEInterfaceFragment) getSupportFragmentManager().findFragmentByTag( getFragmentTag( getScreenContent() ) );
        if ( currentFragment == null )
            currentFragment = EEInterfaceFragment.createInstance( EEExternalData.getStartScreenType() );

        // A cancelled or failed result ends the login attempt, so the user can start another.
        if ( resultCode != RESULT_OK )
            mOnLoginFlow = false;
        currentFragment.onActivityResult( requestCode, resultCode, data );
        mLog.print(Log.DEBUG, String.format(Locale.US, "onActivityResult( %d, %d, %s ) {", requestCode, resultCode, data != null ? data.toString() : "null"));
    }

    /**
     * Small screens (diagonal below 3.8) are forced to portrait. Rotation is flagged when the
     * saved orientation differs from the current one; example: saved portrait true while now in
     * landscape sets it. This method never clears the flag.
     */
    protected boolean updateScreenOrientation(boolean wasPortrait) {
        if ( RuntimeFlags.SCREEN_DIAGONAL < 3.8f )
            setRequestedOrientation( ActivityInfo.SCREEN_ORIENTATION_PORTRAIT );

        if ( wasPortrait != PCGUIUtils.isPortraitScreenMode( this ))
            mRotated = true;

        return EEMainActivity.isDeviceRotated();
    }

    protected boolean updateScreenOrientation() {
        // Uses the bundle's saved orientation, or the one captured at the first fresh start.
        return updateScreenOrientation(mSavedInstanceState != null ? mSavedInstanceState.getBoolean( EEMainActivity.getDataName( this, "EE_PortraitOrientation" ), true ) : RuntimeFlags.PORTRAIT_ORIENTED );
    }

    @Override
    protected void onPostCreate(final Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        mLog.print(Log.DEBUG, "onPostCreate() {");
        if ( mInternetAccessible ) {
            PCAppTracker.track( this, "onPostCreate()",
                    savedInstanceState != null ?
                            savedInstanceState.keySet().toString() :
                            "null" );
            // Fresh start: records the orientation and shows FIRST. Debug builds first ask which
            // server to use; the chosen button then runs the privacy check that release builds run
            // directly. A restore only keeps the bundle for onPostResume.
            if ( savedInstanceState == null ) {
                RuntimeFlags.PORTRAIT_ORIENTED = PCGUIUtils.isPortraitScreenMode(this);
                mSavedInstanceState = null;
                setInterfaceScreen( EEContentType.FIRST, false );
                if ( PCUtils.isDebuggableBuild( this ) ) {
                    PCWebCacheManager.setDetailLogEnabled( true );
                    showDevSwitcher();
                }
                else
                    checkDevicePrivacyPermission();
            }
            else
                mSavedInstanceState = savedInstanceState;
            mLog.print(Log.DEBUG, "onPostCreate() }");
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        mLog.print( Log.DEBUG, String.format( "onConfigurationChanged( %s ) {", mInterfaceFragment != null ? mInterfaceFragment.getTag() : "null" ) );
        super.onConfigurationChanged( newConfig );
        // A rotation re-creates the activity, unless a web video is showing so it is not
        // interrupted; otherwise the drawer toggle is told of the new configuration.
        if ( updateScreenOrientation() && ( mInterfaceFragment == null || mInterfaceFragment.getWebVideoClient() == null || !mInterfaceFragment.getWebVideoClient().isVideoShowing() ))
            recreate();
        else {
            if (mInterfaceFragment != null && mInterfaceFragment.getDrawerToggle() != null)
                mInterfaceFragment.getDrawerToggle().onConfigurationChanged(newConfig);
            mLog.print(Log.DEBUG, "onConfigurationChanged() }");
        }
    }

    @Override
    protected void onStart() {
        mLog.print( Log.DEBUG, "onStart() {" );

        // Builds the UI only when the content frame is missing, that is on this instance's first
        // start.
        if ( findViewById( R.id.frame_content ) == null)
            createGUI();
        super.onStart();
        client.connect();
        Action viewAction = Action.newAction(
                Action.TYPE_VIEW,
                "EEMain Page",
                Uri.parse( "http://host/path" ),
                Uri.parse( "android-app://com.talvelio.easyeat/http/host/path" )
        );
        // Paired with the end call in onStop.
        AppIndex.AppIndexApi.start( client, viewAction );

        mLog.print( Log.DEBUG, "onStart() }" );
    }

    @Override
    protected void onRestoreInstanceState( @NonNull Bundle savedInstanceState) {
        // Runs after onStart and before onPostCreate, so the restored data is in place before
        // onPostCreate keeps the bundle.
        super.onRestoreInstanceState(savedInstanceState);
        PCCookieManagerProxy.onRestoreInstanceState( getApplicationContext(), savedInstanceState );
        loadMainData( savedInstanceState );
    }

    @Override
    @SuppressLint("NewApi")
    public void onResume() {
        super.onResume();
        mLog.print( Log.DEBUG, "onResume() {" );

        if ( mInternetAccessible ) {
            if ( getAPIParams() != null ) {
                checkHockeyAppForCrashes();
                registerHockeyAppFeedbackManager();
            }
            Tracking.startUsage(this);
            if ( Constants.EEAppConfig.USE_LOCATION_MANAGER )
                checkLocationManagerForAction( this, 201 );
            mLog.print(Log.DEBUG, "onResume() }");
        }
    }

    @Override
    public void onPostResume() {
        super.onPostResume();
        mLog.print( Log.DEBUG, "onPostResume() {" );
        if ( mInternetAccessible ) {
            // Restore path. Services are reconnected first, and API params are taken from the
            // bundle when needed, so analytics, Facebook and Google Play services can start.
            if (mSavedInstanceState != null) {
                if ( getGoogleInterface() != null )
                    getGoogleInterface().onActivityStart();
                if ( Constants.GOOGLE_ANALYTICS_ENABLED ) {
                    if (getAPIParams() == null)
                        setAPIParams((EEAPIParameters) mSavedInstanceState.getParcelable(getDataName( this, "EE_APIParams" )));
                    if (getAPIParams() != null && PCGoogleAnalyticsInterface.getCurrentInstance() == null)
                        PCGoogleAnalyticsInterface.setInstance(this, getAPIParams().getGoogleAnalyticsId(), true);
                }
                initFacebookInterface();
                initGooglePlayServices();
                // Same orientation with a fragment: the fragment is restored and the session
                // checked. Otherwise the fragment is rebuilt; a logged-in user's login UI is set
                // up again without re-saving data, and restoration is still set, so the cookie
                // check is skipped.
                if ( !isDeviceRotated() && mInterfaceFragment != null ) {
                    if ( getAPIParams() != null )
                        restoreFragmentState( mSavedInstanceState );
                    sessionWillRestart( EEMainActivity.getScreenContent(), null );
                }
                else {
                    restoreFragmentState( mSavedInstanceState );
                    if ( isLoggedIn() )
                        setLoggedIn( false );
                    if ( mInterfaceFragment.getDrawerToggle() != null )
                        mInterfaceFragment.getDrawerToggle().syncState();
                    mRotated = false;
                }
                // Cleared last, so every step above still sees the restore state.
                mRestoration = false;
            } else {
                // Fresh path: analytics starts with a built-in tracker id, and the session is
                // checked unless loading already handles it.
                PCGoogleAnalyticsInterface.setInstance(this, "UA-00000000-0", true);
                if ( !isLoading() )
                    sessionWillRestart( EEMainActivity.getScreenContent(), null );
            }
            mLog.print(Log.DEBUG, "onPostResume() }");
        }
    }

    @Override
    public void onPause() {
        mLog.print(Log.DEBUG, "onPause() {");

        // The history is written on a background thread, locked on the history object so it is not
        // changed while being saved.
        Thread saveHistoryThread = new Thread() {
            public void run() {
                synchronized ( PCAppTracker.getHistory() ) {
                    try {
                        PCAppTracker.saveHistoryFile(TRACK_FILE_PATH, false);
                    }
                    catch (IOException e) {
                        mLog.print( Log.WARN, e );
                    }
                }
            }
        };
        saveHistoryThread.start();
        // Stops location updates while paused; onResume asks again.
        if ( getLocationManager() != null )
            getLocationManager().removeUpdates( this );
        Tracking.stopUsage(this);
        mLog.print(Log.DEBUG, "onPause() }");
        super.onPause();
    }

    /**
     * The start screen is saved only for a logged-in user.
     */
    private void saveConstantData() {
        if ( mIsLoggedIn ) {
            EEExternalData.saveStartScreenId();
        }
    }

    @Override
    protected void onStop() {
        // Popups are dismissed before the activity's window goes away. Here the history is saved
        // synchronously.
        mWebProcessingPopup.dismiss();
        mRequestProcessingPopup.dismiss();
        try {
            PCAppTracker.saveHistoryFile(TRACK_FILE_PATH, false);
        }
        catch (IOException e) {
            e.printStackTrace();
        }
        PCAppTracker.track( this, "onStop()", "" );

        if ( getGoogleInterface() != null )
           getGoogleInterface().onActivityStop();

        super.onStop();
        Action viewAction = Action.newAction(
                Action.TYPE_VIEW,
                "EEMain Page",
                Uri.parse( "http://host/path" ),
                Uri.parse( "android-app://com.talvelio.easyeat/http/host/path" )
        );
        AppIndex.AppIndexApi.end(client, viewAction);

        client.disconnect();
    }

    @Override
    public void onDestroy() {
        PCAppTracker.track( this, "onDestroy()", "" );
        saveConstantData();

        // Billing and Facebook are torn down only when not rotating, because a re-created activity
        // goes on using their static state.
        if ( !isDeviceRotated() ) {
            PCGPBillingManager.onDestroy( this );
            PCFacebookManager.onDestroy();
        }
        if ( EEMainActivity.getGoogleInterface() != null )
            EEMainActivity.getGoogleInterface().onDestroy();

        // Sends the app and user usage timings and ends the analytics session.
        if ( Constants.GOOGLE_ANALYTICS_ENABLED && PCGoogleAnalyticsInterface.isInitialized() ) {
            PCGoogleAnalyticsInterface.sendTimingEventSeconds( GA_APP_USAGE_EVENT );
            if ( GA_USER_USAGE_EVENT != null )
                PCGoogleAnalyticsInterface.sendTimingEventSeconds( GA_USER_USAGE_EVENT );
            PCGoogleAnalyticsInterface.stopSession();
        }
        super.onDestroy();
    }

    @Override
    public void onSaveInstanceState( Bundle outState ) {
        PCCookieManagerProxy.onSaveInstanceState( outState );
        saveMainData( outState );
        // The fragment reference is stored under the current screen's tag, but only while the
        // fragment manager still holds it.
        if ( mInterfaceFragment != null ) {
            FragmentManager fm = getSupportFragmentManager();
            if ( fm.getFragments().contains( mInterfaceFragment ) )
                fm.putFragment( outState, getFragmentTag( getScreenContent() ), mInterfaceFragment );
        }
        super.onSaveInstanceState( outState );
    }

    /**
     * True only when the device owner account exists, the device has a Google account, and the
     * owner name equals the profile email, ignoring case.
     */
    public boolean isDeviceOwner() {
        return EEGoogleInterface.getDeviceOwner( this ) != null &&
                isGPDevice() &&
                PCDeviceProfile.getInstance().getEMail() != null &&
                EEGoogleInterface.getDeviceOwner( this ).equalsIgnoreCase( PCDeviceProfile.getInstance().getEMail() );
    }

    /**
     * Starts buying: the billing manager fetches the sku details and returns them through
     * onSkuDetailsObtained.
     */
    public void createPaymentOrder(String sku) {
        PCGPBillingManager.getSkuDetails( sku, this );
    }

    /**
     * Previous payment info is cleared before the CREATEORDER request is posted.
     */
    public void createPaymentOrder( PCGPBSku skuInfo ) {
        mLog.print( Log.DEBUG, String.format( "Creating order for Sku:%s", skuInfo.getId() ) );
        EEHttpInterface.setPaymentInfo( null );
        getHttpInterface().postRequest( new EERequestInfo( EERequestType.CREATEORDER, true ) );
    }

    /**
     * Skipped when the session is about to restart; otherwise the subscription refresh ends in
     * onActiveSubscriptionsUpdated.
     */
    public void updatePaymentOrder() {
        if ( sessionWillRestart( EEMainActivity.getScreenContent(), null ) )
            return;
        PCGPBillingManager.updateActiveSubscriptions();
    }

    /**
     * A notification may name a screen to open. Before login (negative current id) it becomes the
     * start screen; after login it opens at once. The notification is dismissed whenever the
     * intent has extras.
     */
    public void handleGCMData(Intent gcmIntent) {
        if ( gcmIntent != null && gcmIntent.getExtras() != null ) {
            String screenName = gcmIntent.getExtras().getString( PCNotificationConfig.DATA_KEY_SCREEN, null );
            if ( screenName != null ) {
                EEContentType screenContent = EEContentType.getContentTypeByName( screenName, true );
                if ( screenContent != null ) {
                    mLog.print( Log.DEBUG, String.format( "handleGCMData( %s == %s )", screenName, screenContent.getName() ) );
                    if ( getScreenContent().getId() < 0 )
                        mStartContentType = screenContent;
                    else
                        setInterfaceScreen( screenContent, false );
                }
                else
                    mLog.print( Log.ERROR, String.format( "handleGCMData( Content type '%s' not found! )", screenName ) );
            }
            PCNotificationUtils.dismissNotification( getApplicationContext(), gcmIntent );
        }
    }

    @Override
    public void onBackPressed() {
        // Back behaviour depends on the current screen.
        switch ( EEMainActivity.getScreenContent()) {
            case FIRST:
                super.onBackPressed();
                // The process is ended after default back, so static state does not carry over to
                // the next launch.
                android.os.Process.killProcess( android.os.Process.myPid() );
                break;
            case OFFERS:
                if ( Constants.EEAppConfig.USE_WEB_BASED_PAYMENT ) {
                    if (mInterfaceFragment != null && mInterfaceFragment.getWebView() != null)
                        mInterfaceFragment.getWebView().reload();
                }
                else {
                    // With no offers loaded yet, back re-requests them instead of leaving.
                    if ( getOffers() == null ) {
                        if ( getHttpInterface() != null )
                            getHttpInterface().postRequest( new EERequestInfo( EERequestType.OFFERS, true ) );
                        return;
                    }
                    ViewGroup lOffersContainer = (ViewGroup)findViewById( R.id.ll_offers );
                    if ( lOffersContainer == null ) {
                        mLog.print( Log.ERROR, "OnBackPressed( ) error: contentType != OFFERS" );
                        return;
                    }
                    int lActualOffersCount = 0;
                    List<EEOffer> rcdOffers = getOffers();
                    if ( rcdOffers != null )
                        lActualOffersCount = getOffers().size();
                    // More children than offers means payment ways are showing, since
                    // showPaymentWays adds them after the offers. Back then shows the offers again
                    // and hides the payment ways. Example: 3 offers and 2 payment ways give 5
                    // children; 0 to 2 become visible and 3 to 4 gone.
                    if ( lOffersContainer.getChildCount() > lActualOffersCount )
                        for ( int offersIdx = 0; offersIdx < lOffersContainer.getChildCount(); ++offersIdx ) {
                            ViewGroup cOfferView = (ViewGroup) lOffersContainer.getChildAt(offersIdx);
                            if ( offersIdx < lActualOffersCount ) {
                                ((ViewGroup) ((ViewGroup) cOfferView.getChildAt(0)).getChildAt(0)).getChildAt(0).setClickable(true);
                                cOfferView.setVisibility( View.VISIBLE );
                            } else
                                cOfferView.setVisibility(View.GONE);
                        }
                    else
                        setInterfaceScreen( EEContentType.FOOD_MENU, false );
                }
                break;
            case BANK_PAGE:
                setInterfaceScreen( EEContentType.OFFERS, false );
                break;
            case LOGIN:
            case REGISTER_USER:
                setInterfaceScreen( EEContentType.FIRST, false );
                break;
            default:
                // A showing video is closed and uses up the press. In the web view, if the current
                // URL is the page's original URL its history is cleared; if the previous history
                // entry is the current URL, the view goes back instead. Otherwise the previous
                // screen opens.
                if ( !shouldCloseWebVideo( true ) && mInterfaceFragment != null ) {
                    if ( mInterfaceFragment.getWebView() != null && mInterfaceFragment.getWebView().canGoBack() )
                        if ( EEMainActivity.getCurrentURL().equals( mInterfaceFragment.getWebView().getOriginalUrl() ) )
                            mInterfaceFragment.getWebView().clearHistory();
                        else if ( EEMainActivity.getCurrentURL().equals( mInterfaceFragment.getWebView().copyBackForwardList().getItemAtIndex( mInterfaceFragment.getWebView().copyBackForwardList().getCurrentIndex() - 1 ).getOriginalUrl() ) ) {
                            mInterfaceFragment.getWebView().goBack();
                            return;
                        }
                    setInterfaceScreen( getPreviousContentType(), false );
                }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) { return super.onCreateOptionsMenu( menu ); }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The drawer toggle gets the item first and, if it handles it, consumes it.
        if (mInterfaceFragment.getDrawerToggle().onOptionsItemSelected( item ))
            return true;
        return super.onOptionsItemSelected( item );

    }

    /**
     * Form login. The guard blocks a second attempt while one is running. The inputs are trimmed,
     * the password is passed through encryptPassword before it is stored, and the request either
     * goes out now or is queued behind a session restart.
     */
    public void logIn(View clickedButton) {
        if ( !mOnLoginFlow ) {
            mOnLoginFlow = true;

            setLoginSystem(LoginSystems.Default);

            ViewGroup parentView = (ViewGroup) clickedButton.getParent();
            EditText text_login = (EditText) parentView.findViewById(R.id.editText_login);
            EditText text_passw = (EditText) parentView.findViewById(R.id.editText_password);

            if (text_login != null && text_passw != null) {
                String login = text_login.getText().toString().trim();
                String passw = text_passw.getText().toString().trim();
                if (!login.isEmpty() && !passw.isEmpty()) {
                    PCDeviceProfile.getInstance().setEMail(login);
                    PCDeviceProfile.getInstance().setPassword( encryptPassword( passw ) );
                    EERequestInfo loginReqInfo = new EERequestInfo( EERequestType.LOGIN, true );
                    if ( !sessionWillRestart( getScreenContent(), loginReqInfo ) )
                        EEMainActivity.getHttpInterface().postRequest( loginReqInfo );
                } else {
                    // Calls the static showError, which also clears the login guard, so the user
                    // can try again.
                    showError( findViewById(android.R.id.content), "notification_title_error", "app_empty_input_fields", null, true );
                    mLog.print( Log.ERROR, "HttpRequest|LogIn: Login or Password is empty!" );
                }
            } else
                mLog.print( Log.ERROR, "HttpRequest|LogIn: Login or Password field is NULL!" );
        }
    }

    /**
     * Only with debug toasts switched on, and posted to the shared handler.
     */
    public static void toastDebugMsg(final String message, final int dur){
        if ( RuntimeFlags.SHOW_DEBUG_TOASTS )
            EEMainActivity.mHandler.post( new Runnable() {
                @Override
                public void run(){
                    showToastMsg( message, dur );
                }
            });
    }

    public static void showToastMsg(final String message, final int dur){
        if ( EEMainActivity.getStaticRef() != null )
            Toast.makeText( EEMainActivity.getStaticRef().getBaseContext(), message, dur ).show();
    }

    /**
     * Posts the close, so any thread can call this; close_popup posts again before dismissing.
     */
    public static void hide_request_processing_popup(){
        synchronized ( mRequestProcessingPopup ) {
            EEMainActivity.mHandler.post( new Runnable() {
                public void run() {
                    if (mRequestProcessingPopup.isShowing())
                        close_popup( mRequestProcessingPopup, null );
                }
            });
        }
    }

    /**
     * Also closes the Google progress dialog and asks for a GC after the web view work.
     */
    public static void hide_web_processing_popup() {
        synchronized ( mWebProcessingPopup ) {
            EEMainActivity.mHandler.post( new Runnable() {
                public void run() {
                    if (mWebProcessingPopup.isShowing()) {
                        EEGoogleInterface.closeProgressDialog();
                        close_popup(mWebProcessingPopup, null);
                        System.gc();
                    }
                }
            });
        }
    }

    /**
     * Dismisses on the handler's thread, then waits for the given thread if any. A dismiss that
     * throws IllegalArgumentException is logged; an interrupted wait is ignored.
     */
    public static void close_popup(final PopupWindow popup, final Thread thread) {
        synchronized ( popup ) {
            EEMainActivity.mHandler.post( new Runnable() {
                public void run() {
                    if ( popup.isShowing() ){
                        try{
                            popup.dismiss();
                            if ( thread != null )
                                thread.join();
                        }
                        catch ( IllegalArgumentException e ) {
                            mLog.print( Log.WARN,e );
                        }
                        catch (InterruptedException e ) { ; }
                    }
                }
            });
        }
    }

    /**
     * With no content view an empty window is returned. Otherwise the waiting layout is used,
     * sized to its content, with its view hidden until a show_* method makes it visible.
     */
    private static PopupWindow create_processing_popup(ViewGroup contentView, Object sync_obj) {
        PopupWindow puWindow;
        if ( contentView == null )
            puWindow = new PopupWindow();
        else
            synchronized ( sync_obj ) {
                LayoutInflater layoutInflater = LayoutInflater.from(contentView.getContext());
                View puView = layoutInflater.inflate( R.layout.waiting_window, contentView, false );
                puWindow = new PopupWindow( puView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT );
                puWindow.setOutsideTouchable( true );
                puWindow.setSplitTouchEnabled( true );
                puView.setVisibility( View.GONE );
            }
        return puWindow;
    }

    public static EEMainActivity getStaticRef() { return mStaticActivityRef != null ? mStaticActivityRef.get() : null; }

    /**
     * The popup is rebuilt when not showing or when its view or context is gone. It is shown
     * centered only once the content view is attached to a window, since a window token is needed.
     */
    public void show_request_processing_popup(final ViewGroup contentView, final String message ) {
        synchronized ( mRequestProcessingPopup ) {
            EEMainActivity.mHandler.post( new Runnable() {
                public void run() {
                    if (!mRequestProcessingPopup.isShowing() || mRequestProcessingPopup.getContentView() == null || mRequestProcessingPopup.getContentView().getContext() == null)
                        mRequestProcessingPopup = create_processing_popup( contentView, mRequestProcessingPopup );
                    if ( mRequestProcessingPopup.getContentView() != null ) {
                        TextView label = (TextView) mRequestProcessingPopup.getContentView().findViewById(R.id.textView_waiting );
                        if ( label != null )
                            label.setText( message != null ? message : EELocalizationManager.get("waiting_label_wait") );
                        if ( !mRequestProcessingPopup.isShowing() && EEMainActivity.this.getContentView() != null && EEMainActivity.this.getContentView().getWindowToken() != null )
                            mRequestProcessingPopup.showAtLocation( EEMainActivity.this.getContentView(), Gravity.CENTER, 0, 0 );
                        if ( message != null )
                            ((TextView) mRequestProcessingPopup.getContentView().findViewById( R.id.textView_waiting )).setText( message );
                        mRequestProcessingPopup.getContentView().setVisibility( View.VISIBLE );
                    }
                }
            });
        }
    }

    /**
     * Only a popup already on screen is changed: it is reopened with the small loading layout at
     * the top end, 25 dp down.
     */
    public static void shrink_web_processing_popup(ViewGroup contentView) {
        synchronized ( mWebProcessingPopup ) {
            if ( contentView != null ) {
                LayoutInflater layoutInflater = LayoutInflater.from(contentView.getContext());
                View puView = layoutInflater.inflate( R.layout.web_loading_window, contentView, false );
                if ( mWebProcessingPopup.isShowing() ) {
                    mWebProcessingPopup.dismiss();
                    mWebProcessingPopup.setContentView( puView );
                    mWebProcessingPopup.setWidth( ViewGroup.LayoutParams.WRAP_CONTENT );
                    mWebProcessingPopup.setHeight( ViewGroup.LayoutParams.WRAP_CONTENT );
                    mWebProcessingPopup.showAtLocation( contentView, Gravity.TOP | Gravity.END, 0, PCUtils.dipToPix( EEMainActivity.getStaticRef(), 25 ) );
                }
            }
        }
    }

    /**
     * Posted through the content view. A newly shown popup is shrunk into the corner indicator
     * after the configured delay, using either this view or the activity's root view.
     */
    public static void show_web_processing_popup(final ViewGroup contentView, final String message) {
        synchronized ( mWebProcessingPopup ) {
            if ( contentView == null )
                return;
            contentView.post( new Runnable() {
                public void run() {
                    if (!mWebProcessingPopup.isShowing() || mWebProcessingPopup.getContentView() == null || mWebProcessingPopup.getContentView().getContext() == null)
                        mWebProcessingPopup = create_processing_popup( contentView, mWebProcessingPopup );
                    if ( mWebProcessingPopup.getContentView() != null ) {
                        TextView label = (TextView) mWebProcessingPopup.getContentView().findViewById(R.id.textView_waiting );
                        if ( label != null )
                            label.setText( message != null ? message : EELocalizationManager.get("waiting_label_wait") );
                        if ( !mWebProcessingPopup.isShowing() && contentView.getWindowToken() != null ) {
                            mWebProcessingPopup.showAtLocation( contentView, Gravity.CENTER, 0, 0 );
                            PCUtils.postInMainThread( contentView.getContext(), new Runnable() {
                                                                      @Override
                                                                      public void run() {
                                                                          EEMainActivity.shrink_web_processing_popup( Constants.EEAppConfig.USE_ROOT_VIEW_FOR_WEB_PROCESS_POPUP ?
                                                                                  contentView :
                                                                                  EEMainActivity.getStaticRef() != null ?
                                                                                          (ViewGroup) EEMainActivity.getStaticRef().findViewById( android.R.id.content ) :
                                                                                          null );
                                                                      }
                                                                  }

                                     ,Constants.EEAppConfig.WEB_PROCESSING_SHRINK_DELAY );
                        }
                        mWebProcessingPopup.getContentView().setVisibility( View.VISIBLE );
                    }
                }
            } );
        }
    }

    /**
     * Rebuilds the horizontal navigation strip from the configured items. Each item's tag is its
     * content id as an int, which selectNavigationItem matches on.
     */
    private void initNavigationItems(){
        ViewGroup navigationView = null;

        if ( getSupportActionBar() != null )
            navigationView = (ViewGroup)getSupportActionBar().getCustomView().findViewById( R.id.ll_navigation );

        if ( navigationView != null ) {
            navigationView.removeAllViews();
            LayoutInflater actionBarInflater = (LayoutInflater) getSystemService( Context.LAYOUT_INFLATER_SERVICE );
            ViewGroup.LayoutParams navigationItemParams = new ViewGroup.LayoutParams( ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT );
            for ( final EEContentType contentType : RuntimeFlags.NAVIGATION_ITEMS ) {
                View navigationItem = actionBarInflater.inflate( R.layout.navigation_item, getContentView(), false );
                navigationItem.setTag( contentType.getId() );
                navigationItem.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        setInterfaceScreen( contentType, false );
                        hideMainMenu();
                    }
                });

                TextView titleTextView = (TextView) navigationItem.findViewById( R.id.textView_itemName );
                titleTextView.setText(EELocalizationManager.get(contentType.getContentTag()));

                navigationItem.setLayoutParams( navigationItemParams );
                mScreenAdapter.adapt( navigationItem, EEContentType.NAVIGATION_ITEM );
                navigationView.addView( navigationItem );
            }
            selectNavigationItem( EEMainActivity.getScreenContent().getId() );
        }
    }

    public void showTermsAndConditions( View sender ) {
        // Opens the terms in an external browser with the plain, unlocalized URL.
        browseUri(Uri.parse( EEContentType.TERMS.getURL() ));
    }

    public void show_user_register( View clickedButton ) {
        setInterfaceScreen( EEContentType.REGISTER_USER, false );
    }

    /**
     * A default-system user is registered at once unless the privacy prompt is required; all other
     * cases show the privacy warning first.
     */
    public void register_user( LoginSystems logSystem ) {
        if ( logSystem == LoginSystems.Default && !Constants.EEAppConfig.ASK_PRIVACY_PERMISSION_FOR_INTERNAL_USER )
            EEMainActivity.getHttpInterface().postRequest( new EERequestInfo(EERequestType.REGISTER, true) );
        else
            showUserPrivacyWarning(logSystem);
    }

    public EEHttpData getBankOrderData() { return mBankOrderData; }

    /**
     * The data must be stored before the bank page opens, because that screen reads it through
     * getBankOrderData.
     */
    public void goToBank( EEHttpData bankData ){
        mBankOrderData = bankData;
        setInterfaceScreen( EEContentType.BANK_PAGE, false );
    }

    /**
     * Chains PCUtils.strToMD once per configured name, each applied to the previous result.
     * Example: names [A, B] give B(A(pass)); an empty list returns the input unchanged.
     */
    public String encryptPassword( String decryptedPass ) {
        String result = decryptedPass;
        if ( Constants.PASSWORD_ENCRYPTION.size() > 0 )
            for ( String cryptography : Constants.PASSWORD_ENCRYPTION )
               result = PCUtils.strToMD( result, cryptography );
        return result;
    }

    public void setOnCheckOrder( boolean onCheck ) { mIsOnCheckOrder = onCheck; }
    public boolean isOnCheckOrder() { return mIsOnCheckOrder; }

    /**
     * Acts on the server's order state code; the response is kept in mHttpData.
     */
    public void checkPaymentOrderState( EEHttpData httpData ) {
        mHttpData = httpData;

        switch (httpData.mStateCode) {
            case 501: // accepted
                setUserPaymentState( true );
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        showNotification(getContentView(), "payment_accepted_title", "payment_accepted_message", null, true);
                    }
                });
                // An accepted payment opens the paid profile screen, or requests the profile when
                // the profile screen is native.
                if ( Constants.EEAppConfig.USE_WEB_BASED_PROFILE_SCREEN )
                    setInterfaceScreen( EEContentType.PROFILE_PAID, false );
                else
                    getHttpInterface().postRequest( new EERequestInfo( EERequestType.GETPROFILE, true ) );
                break;
            case 504: // canceled
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        showError( "payment_canceled_title", "payment_canceled_message", null, true );
                    }
                });
                break;
            case 508: // expired
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        showError( "payment_expired_title", "payment_expired_message", null, true );
                    }
                });
                setInterfaceScreen(EEContentType.OFFERS, false);
                break;
            case 512: // not supported
                // Closing the not-supported error opens the paid profile with web payment, or the
                // plain profile otherwise.
                View.OnClickListener showOffersClick = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        setInterfaceScreen(Constants.EEAppConfig.USE_WEB_BASED_PAYMENT ? EEContentType.PROFILE_PAID : EEContentType.PROFILE, false);
                    }
                };
                showError( getContentView(), "notification_title_error", "notification_payment_not_supported", showOffersClick, true );
                break;
            default:
                // Any other state is still pending: the check repeats in 5 s while the on-check
                // flag holds.
                mHandler.postDelayed( mCheckOrderRunnable, 5000 );
                break;
        }
    }

    public void showLogIn( View clickedButton ) {
        setInterfaceScreen( EEContentType.LOGIN, false );
    }

    /**
     * Needs a Google account with a non-empty name and a Google interface, which exists only once
     * API params are set.
     */
    public boolean isGPDevice() {
        Account account = PCUtils.getUserAccount( this, "com.google" );

        return getGoogleInterface() != null && account != null && !account.name.isEmpty();
    }

    public void logInGooglePlus(String emailAccount) {
        mInterfaceFragment.gpSignIn( emailAccount );
    }

    public void logInGooglePlus() {
        if ( !mOnLoginFlow ) {
            mOnLoginFlow = true;
            Intent intent = AccountPicker.newChooseAccountIntent(null, null, new String[]{"com.google"}, true, null, null, null, null);
            // The picked account returns to onActivityResult with this code and goes to the
            // current fragment.
            startActivityForResult(intent, 1296);
        }
    }

    /**
     * Logs in with Facebook data only when the email is present and the credentials could be
     * saved. The login system and login info are saved before the FACEBOOKLOGIN request. Otherwise
     * an error shows and false is returned.
     */
    public static boolean facebookLogin( PCFacebookUser user ) {
        boolean ret = true;
        if ( user.getEmail() != null && !user.getEmail().isEmpty() && EEExternalData.saveFacebookCredentials() ) {
            EEMainActivity.setLoginSystem( LoginSystems.Facebook );
            EEExternalData.saveLoginSystem( EEMainActivity.getLoginSystem() );
            PCDeviceProfile.getInstance().setEMail( user.getEmail() );
            EEExternalData.saveLoginInfo();
            getHttpInterface().postRequest( new EERequestInfo( EERequestType.FACEBOOKLOGIN, true ) );
        }
        else {
            showError( getStaticRef(), "notification_title_error", "notification_cant_access_to", "Email or Access token(API ERROR)", null, true);
            ret = false;
        }
        return ret;
    }

    /**
     * Reverse-geocodes the last known fix and returns the first address. Returns null with no
     * manager, no fix, no match or a geocoder I/O error.
     */
    private static Address getCurrentLocation( Context context ) {
        if ( getLocationManager() != null ) {
            Location loc = getLocationManager().getLastKnownLocation( mLocationProvider );
            if ( loc != null ) {
                Geocoder geoCode = new Geocoder( context );
                try {
                    List<Address> addresses = geoCode.getFromLocation( loc.getLatitude(), loc.getLongitude(), 1 );
                    if ( addresses != null && !addresses.isEmpty() )
                        return addresses.get( 0 );
                } catch (IOException e) {
                    mLog.print( Log.ERROR, e );
                }
            }
        }
        return null;
    }

    @Override
    public void onLocationChanged( Location location ) {
    }

    @Override
    public void onStatusChanged( String provider, int status, Bundle extras ) {
    }

    @Override
    public void onProviderEnabled( String provider ) {
    }

    @Override
    public void onProviderDisabled( String provider ) {
    }

    /**
     * Scales the weight of every child and grandchild by the modifier. Example: weight 2 with 0.8
     * becomes 1.6. The new params keep only width, height and weight.
     */
    private void reWeightChildren( final LinearLayout v, final float modifier ) {
        if ( v != null ) {
            int childCount = v.getChildCount();
            for (int i = 0; i < childCount; ++i) {
                View c = v.getChildAt(i);
                LinearLayout.LayoutParams child_params = (LinearLayout.LayoutParams) c.getLayoutParams();
                c.setLayoutParams(new LinearLayout.LayoutParams( child_params.width, child_params.height, child_params.weight * modifier ) );
                if ( c instanceof LinearLayout )
                    reWeightChildren( (LinearLayout)c, modifier );
                c.invalidate();
            }
        }
    }

    /**
     * Restarts the loading sequence. It logs out without clearing credentials, forces the
     * logged-out and loading state and shows FIRST. Pending transactions run at once, so
     * mInterfaceFragment is already the new fragment. A new session token is then requested;
     * loading ends in setLoadingState(100), which tries relogin again.
     */
    private void reload() {
        mLog.print( Log.DEBUG, "Reloading application..." );
        EEApplication.resetFlags();
        setLoggedOut( false );
        mIsLoggedIn= false;
        mLoading = true;

        setInterfaceScreen( EEContentType.FIRST, false );
        getSupportFragmentManager().executePendingTransactions();
        ViewGroup contentView = (ViewGroup) findViewById(android.R.id.content);
        show_web_processing_popup( Constants.EEAppConfig.USE_ROOT_VIEW_FOR_WEB_PROCESS_POPUP ?
                                   contentView :
                                   mInterfaceFragment.getWebView(), null );
        mInterfaceFragment.initLoading( contentView );
        getHttpInterface().requestSessionToken(null);
    }

    /**
     * Finishes login. Outside a restore, the cookies from the last response, or else the
     * fragment's, must apply to the web view; if neither does, the whole app reloads. The
     * logged-in flag is set before the drawer is built, because initMainMenuNavigation checks it.
     */
    public void setLoggedIn( boolean saveLoginData ) {
        mOnLoginFlow = false;

        if ( !EEMainActivity.isRestoration() ) {
            boolean resApplied = PCWebView.applyCookies( getHttpInterface().getResponseData().getCookies() ) || PCWebView.applyCookies( mInterfaceFragment.getCookies() );
            if ( !resApplied ) {
                reload();
                return;
            }
        }

        // Stores credentials, login system and device info, so isUserCanRelogin works on the next
        // start.
        if ( saveLoginData ) {
            EEExternalData.saveLoginInfo();
            EEExternalData.saveLoginSystem( EEMainActivity.getLoginSystem() );
            EEExternalData.saveDeviceInfo();
            if ( Constants.USE_PARSE_NOTIFICATIONS )
                PCParseInterface.subscribeWithUser( PCDeviceProfile.getInstance().getEMail() );
        }
        showActionBar( R.layout.main_action_bar, Constants.DEFAULT_CONTENT_TYPE );
        View menuList = findViewById( R.id.listView_menu );
        if ( menuList != null )
            menuList.setVisibility( View.VISIBLE );

        if ( !Constants.EEAppConfig.USE_WEB_BASED_PROFILE_SCREEN )
            mLifeStyles = initLifeStyles();

        // Timers start only once per login, since logout nulls the user event again.
        if ( Constants.GOOGLE_ANALYTICS_ENABLED && GA_USER_USAGE_EVENT == null ) {
            PCGoogleAnalyticsInterface.sendEvent( new PCGAEvent( PCGATrackerType.APP_TRACKER,
                                                                "Account usage",
                                                                "Logged-in",
                                                                PCDeviceProfile.getInstance().getEMail() ) );
            GA_APP_USAGE_EVENT.startTimer();
            GA_USER_USAGE_EVENT =
                    new PCGATimingEvent( PCGATrackerType.APP_TRACKER,
                                        "Account usage",
                                        PCDeviceProfile.getInstance().getEMail() );
            GA_USER_USAGE_EVENT.startTimer();
        }
        if ( com.talvelio.easyeat.Constants.EEAppConfig.USE_EMBEDDED_PAYMENT_SYSTEM ) {
            if ( com.talvelio.easyeat.RuntimeFlags.USE_GOOGLE_PLAY_BILLING )
                PCGPBillingManager.logIn( null );
        }
        mIsLoggedIn = true;
        initMainMenuNavigation();
        ((DrawerLayout) findViewById( R.id.dl_interface ) ).setDrawerLockMode( DrawerLayout.LOCK_MODE_UNLOCKED );
        findViewById( R.id.listView_menu ).setVisibility( View.VISIBLE );
    }

    /**
     * Ends the session view. The login flag survives only when not clearing credentials, not
     * loading, an HTTP interface exists, the user was logged in and a session restart is running.
     * Example: a restart-driven call with false keeps the user logged in, while any call with true
     * logs them out. With clearLoginInfo the app fully tears down: stored login, web cache,
     * Google, Facebook and billing state, menu, action bar and the current fragment.
     */
    public void setLoggedOut( boolean clearLoginInfo ){
        hide_web_processing_popup();
        mOnLoginFlow = false;

        mIsLoggedIn = !clearLoginInfo && !isLoading() && getHttpInterface() != null && EEMainActivity.mIsLoggedIn && EEHttpInterface.isSessionRestarts();
        if ( !mIsLoggedIn ) {
            ((DrawerLayout) findViewById( R.id.dl_interface ) ).setDrawerLockMode( DrawerLayout.LOCK_MODE_LOCKED_CLOSED );
            findViewById( R.id.listView_menu ).setVisibility( View.GONE );
        }

        if ( clearLoginInfo ) {
            if ( mInterfaceFragment.getWebView() != null )
                mInterfaceFragment.getWebView().stopLoading();
            if ( Constants.EEAppConfig.CLEAR_CACHE_ON_LOGOUT )
                PCWebCacheManager.clearCache();
            clearLoginInfo();
            mInterfaceFragment.logOut();
            PCGoogleAnalyticsInterface.setUserID( null );
            if ( EEMainActivity.getGoogleInterface() != null )
                EEMainActivity.getGoogleInterface().logOutGooglePlus();

            if ( EEExternalData.getLoginSystem() == LoginSystems.Facebook )
                PCFacebookManager.logOut();

            PCGPBillingManager.logOut();
            if ( EEInterfaceFragment.getNavigationInterface() != null ) {
                hideMainMenu();
                EEInterfaceFragment.getNavigationInterface().setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
                EEInterfaceFragment.setNavigationInterface( null );
                EEInterfaceFragment.setNavigationMenu( null );
            }
            findViewById( R.id.listView_menu ).setVisibility( View.GONE );
            if ( Constants.GOOGLE_ANALYTICS_ENABLED && GA_USER_USAGE_EVENT != null ) {
                PCGoogleAnalyticsInterface.sendTimingEventSeconds( GA_USER_USAGE_EVENT );
                GA_USER_USAGE_EVENT = null;
            }
            hideActionBar();
            if ( getSupportFragmentManager().getFragments().contains( mInterfaceFragment ) )
                getSupportFragmentManager().beginTransaction().remove( mInterfaceFragment ).commitAllowingStateLoss();
            // FIRST opens only after the cookies are gone, and not if the activity is finishing or
            // destroyed by then.
            PCWebView.removeCookies(new ValueCallback<Void>() {
                @Override
                @TargetApi( Build.VERSION_CODES.JELLY_BEAN_MR1 )
                public void onReceiveValue(Void value) {
                    if ( isFinishing() || ( PCUtils.isAndroidVersionSince( Build.VERSION_CODES.JELLY_BEAN_MR1 ) && isDestroyed() ) )
                        return;
                    setInterfaceScreen( EEContentType.FIRST, false );
                }
            } );
        }
    }

    /**
     * Blank email and password are persisted, so isUserCanRelogin fails on the next start.
     */
    private void clearLoginInfo(){
        PCDeviceProfile.getInstance().setEMail("");
        PCDeviceProfile.getInstance().setPassword("");
        EEExternalData.saveLoginInfo();
        EEMainActivity.setLoginSystem( LoginSystems.Default );
    }

    /**
     * Swaps the screen fragment. Negative-id screens give the frame weight 10 and hide the menu
     * list; the others use 7.6 and show it.
     */
    private void updateInterfaceFragment( EEContentType screenContent ) {
        EEInterfaceFragment cFragment;

        mLog.print(Log.DEBUG, String.format("updateInterfaceFragment( %s ) {", screenContent.getContentTag()));
        EEMainActivity.setCurrentURL( null );
        ON_SCREEN_OPEN = false;
        LinearLayout interfaceView = (LinearLayout) findViewById( R.id.ll_interface );
        if ( interfaceView != null )
            if ( screenContent.getId() < 0 ) {
                ((LinearLayout.LayoutParams) findViewById( R.id.frame_content ).getLayoutParams()).weight = 10;
                findViewById(R.id.listView_menu).setVisibility(View.GONE);
            }
            else {
                ((LinearLayout.LayoutParams) findViewById( R.id.frame_content ).getLayoutParams()).weight = 7.6f;
                findViewById(R.id.listView_menu).setVisibility(View.VISIBLE);
            }

        mCurrentFragmentTag = getFragmentTag( screenContent );
        FragmentManager fm = getSupportFragmentManager();

        if ( fm != null && !fm.isDestroyed() ) {
            // Pending transactions run first, so the checks below see the real fragment state.
            fm.executePendingTransactions();
            if ( mInterfaceFragment != null && screenContent.getId() != EEMainActivity.getScreenContent().getId() ) {
                if ( mInterfaceFragment.getWebView() != null )
                    mInterfaceFragment.getWebView().stopLoading();
                // The old fragment is removed unless both screens are embedded web and the device
                // did not rotate; in that case the web fragment is kept and reused under the
                // shared tag.
                if ( !screenContent.isEmbeddedWeb() || screenContent.isEmbeddedWeb() != EEMainActivity.getScreenContent().isEmbeddedWeb() || isDeviceRotated() )
                    fm.beginTransaction().remove( mInterfaceFragment ).commitAllowingStateLoss();
            }
            cFragment = EEMainActivity.this.getInitiatedInterfaceFragment( mCurrentFragmentTag, screenContent );
            if ( !cFragment.isAdded() )
                fm.beginTransaction().add( R.id.frame_content, cFragment, mCurrentFragmentTag ).commitAllowingStateLoss();
            else {
                if ( cFragment.isDetached() || EEMainActivity.isRestoration() )
                    fm.beginTransaction().attach( cFragment ).commitAllowingStateLoss();
                fm.beginTransaction().show( cFragment ).commitAllowingStateLoss();
                if (!sessionWillRestart(screenContent, null))
                    cFragment.setContentType(screenContent);
            }
            mInterfaceFragment = cFragment;

            // Only non-negative screens get an action bar; it is inflated on first use and
            // otherwise only adapted.
            if ( screenContent.getId() >= 0 ) {
                if ( getSupportActionBar() == null || getSupportActionBar().getCustomView() == null )
                    showActionBar(R.layout.main_action_bar, screenContent);
                else
                    EEScreenAdapter.adaptActionBar(this, screenContent);
            }
            setScreenContent( screenContent );
            mLog.print(Log.DEBUG, String.format("updateInterfaceFragment( %s ) }", screenContent.getContentTag()));
        }
        else
            recreate();
    }

    /**
     * Web screens share one tag per orientation, for example WEB_VIEW_CONTENT with "_port", while
     * other screens get the class name, "#", the content tag and "_port" or "_land". Null returns
     * the last tag used.
     */
    public static String getFragmentTag(EEContentType contentType){
        return contentType == null ? mCurrentFragmentTag :
                contentType.isEmbeddedWeb() ?
                        String.format( "%s_%s", "com.talvelio.easyeat.WEB_VIEW_CONTENT", PCGUIUtils.isPortraitScreenMode( getStaticRef() ) ? "port" : "land" ) :
                        String.format( "%s#%s_%s", EEMainActivity.class.getName(), contentType.getContentTag(), PCGUIUtils.isPortraitScreenMode( getStaticRef() ) ? "port" : "land" );
    }

    private void setPreviousContentType( EEContentType prevContentType ){ mPrevContentType = prevContentType; }
    private EEContentType getPreviousContentType(){ return mPrevContentType; }

    /**
     * Gatekeeper for every screen change; returns true when the screen was replaced.
     */
    public boolean setInterfaceScreen( EEContentType screenContent, boolean force ) {
        boolean isChanged = false;

        hideMainMenu();
        // Without billing, the web payment setting turns OFFERS into WEB_OFFERS.
        if ( !RuntimeFlags.USE_GOOGLE_PLAY_BILLING && screenContent == EEContentType.OFFERS && Constants.EEAppConfig.USE_WEB_BASED_PAYMENT )
            screenContent = EEContentType.WEB_OFFERS;
        int screenContentId = screenContent.getId();
        // The change goes ahead only if all three hold. The user is logged in or the screen id is
        // negative. The id is at most 0, or no session restart takes over, or the screen is
        // SETTINGS. And force is set, or the screen differs from the current one, or its id is at
        // most 0, or it is a payment type. Example: a logged-in user asking for the screen already
        // shown, without force, gets false unless it is a payment screen.
        if ( ( EEMainActivity.isLoggedIn() || ( screenContentId < 0 ) )
                && ( ( !(screenContentId > 0) || !sessionWillRestart( screenContent, null ) ) || screenContent == EEContentType.SETTINGS )
                && ( ( force ) || ( screenContent != EEMainActivity.getScreenContent() || (screenContentId <= 0 || screenContent.isPaymentType()) ) ) ) {

            // Only configured screens may keep the display on, and only when the user enabled it.
            if ( RuntimeFlags.CONTENT_KEEP_SCREEN_ON.contains( screenContent ) )
                findViewById( R.id.dl_interface ).setKeepScreenOn( EEExternalData.isKeepScreenOnEnabled() );
            else
                findViewById( R.id.dl_interface ).setKeepScreenOn( false );

            // An unpaid logged-in user outside loading is sent to payment instead of any
            // non-payment screen other than NEW_USER.
            if ( !isLoading() && isLoggedIn() && !isUserPaid() && !screenContent.isPaymentType() && screenContent != EEContentType.NEW_USER )
                letsPay();
            else {
                PCAppTracker.track( this, String.format("setInterfaceScreen( %s )", screenContent.getContentTag()), "being..." );
                // Ids from -9 to -1 use the stored start screen's id for the navigation highlight
                // below.
                if ( screenContentId > -10 && screenContentId < 0 )
                    screenContentId = EEExternalData.getStartScreenType() != null ? EEExternalData.getStartScreenType().getId() : screenContentId;
                // Leaving the bank page stops order polling.
                if ( screenContent != EEContentType.BANK_PAGE )
                    setOnCheckOrder( false );

                shouldCloseWebVideo( true );
                if ( Constants.GOOGLE_ANALYTICS_ENABLED && EEInterfaceFragment.mGAScreenTimingEvent != null ) {
                    PCGoogleAnalyticsInterface.sendTimingEventSeconds(EEInterfaceFragment.mGAScreenTimingEvent);
                    EEInterfaceFragment.mGAScreenTimingEvent = null;
                }
                // Only screens with non-negative ids become the previous screen that back returns
                // to.
                if ( EEMainActivity.getScreenContent().getId() >= 0 )
                    setPreviousContentType( EEMainActivity.getScreenContent() );
                updateInterfaceFragment( screenContent );
                isChanged = true;
                ON_SCREEN_OPEN = !isDeviceRotated();

                if ( RuntimeFlags.NAVIGATION_ITEMS.contains( screenContent ) )
                    selectNavigationItem( screenContentId );

                // The new screen is recorded as the next screen for relogin when the previous id
                // is 0, or above 9 and not a payment type.
                if ( getPreviousContentType().getId() == 0 || ( getPreviousContentType().getId() > 9 && !getPreviousContentType().isPaymentType() ) )
                    EEHttpInterface.setNextContentType( EEMainActivity.getScreenContent() );
                PCAppTracker.track( this, String.format("setInterfaceScreen( %s )", screenContent.getContentTag()), "done" );
            }
        }
        return isChanged;
    }

    /**
     * Rotates the children so the active item lands at the fixed selected index. Example: index 2,
     * five items, active at 0: the last child moves to the front twice. Active at 4: the first
     * child moves to the end twice, leaving the active item at 2.
     */
    private void swopNavigationItems( ViewGroup navigationView, int activeItemPos ) {
        int itemsCount = navigationView.getChildCount();

        if ( activeItemPos < Constants.NAVIGATION_ITEM_INDEX_FOR_SELECTED ) {
            for ( int itemIdx = itemsCount - 1; itemIdx > itemsCount - 1 - ( Constants.NAVIGATION_ITEM_INDEX_FOR_SELECTED - activeItemPos ); --itemIdx ) {
                View viewOnMove = navigationView.getChildAt( itemsCount - 1 );
                navigationView.removeViewAt( itemsCount - 1 );
                navigationView.addView( viewOnMove, 0 );
            }
        }
        else if ( activeItemPos > Constants.NAVIGATION_ITEM_INDEX_FOR_SELECTED ) {
            for ( int itemIdx = 0; itemIdx < activeItemPos - Constants.NAVIGATION_ITEM_INDEX_FOR_SELECTED; ++itemIdx ) {
                View viewOnMove = navigationView.getChildAt( 0 );
                navigationView.removeViewAt( 0 );
                navigationView.addView( viewOnMove, itemsCount - 1 );
            }
        }
    }

    private void markNavigationItem( View item )  {
        item.setBackgroundResource( R.drawable.navigation_item_selected_style );
        ((TextView)item.findViewById( R.id.textView_itemName )).setTextColor( PCGUIUtils.getColor( this, R.color.ee_gray ) );
    }

    private void unMarkNavigationItem(View item) {
        item.setBackgroundResource( R.drawable.navigation_item_style );
        ((TextView)item.findViewById( R.id.textView_itemName )).setTextColor( PCGUIUtils.getColor( this, R.color.ee_white ) );
    }

    /**
     * Only with slide navigation. When the item at the selected slot does not match the current
     * screen, the item tagged with the given id is found, the highlight moves to it, and it is
     * rotated into the slot. Returns true only when that happened.
     */
    private boolean selectNavigationItem(int tag ) {
        boolean ret = false;
        if ( Constants.EEAppConfig.USE_SLIDE_NAVIGATION ) {
            ViewGroup navigationView = EEInterfaceFragment.getNavigationView(  this );

            if ( navigationView != null ) {
                int itemsCount = navigationView.getChildCount();
                if ( itemsCount < 1 )
                    return ret;
                View item = navigationView.getChildAt( Constants.NAVIGATION_ITEM_INDEX_FOR_SELECTED );
                if ( EEMainActivity.getScreenContent().getId() != (int)item.getTag() ) {
                    View targetItem = null;
                    int targetIdx = -1;
                    for ( int itemIdx = 0; itemIdx < itemsCount; ++itemIdx ) {
                        View viewItem = navigationView.getChildAt( itemIdx );
                        if ( (int) viewItem.getTag() == tag ) {
                            targetItem = viewItem;
                            targetIdx = itemIdx;
                            break;
                        }
                    }
                    unMarkNavigationItem( item );
                    if ( targetIdx < 0 )
                        return ret;
                    markNavigationItem( targetItem );
                    swopNavigationItems( navigationView, targetIdx );
                    ret = true;
                }
            }
        }
        return ret;
    }

    /**
     * When unset, defaults to the start screen for a logged-in user or FIRST otherwise.
     */
    public static EEContentType getScreenContent() {
        if ( mCurrentContent == null )
            setScreenContent( EEMainActivity.isLoggedIn() ? Constants.DEFAULT_START_CONTENT_TYPE : EEContentType.FIRST );
        return mCurrentContent;
    }

    /**
     * Also ends any login attempt. The action bar is adapted later on the main thread for
     * non-negative ids, and reads the field at run time, so it reflects the latest value.
     */
    public static void setScreenContent( EEContentType content ) {
        mOnLoginFlow = false;

        mCurrentContent = content;
        if ( EEMainActivity.getScreenAdapter() != null && content.getId() >= 0 )
            PCUtils.postInMainThread( getStaticRef(), new Runnable() {
                @Override
                public void run() {
                    EEScreenAdapter.adaptActionBar( EEMainActivity.getStaticRef(), mCurrentContent );
                }
            });
    }

    /**
     * Closes the drawer only in portrait and only once the menu references exist; a layout
     * mismatch is logged.
     */
    public void hideMainMenu() {
        if ( EEInterfaceFragment.getNavigationInterface() != null && EEInterfaceFragment.getNavigationMenu() != null
                && PCGUIUtils.isPortraitScreenMode( this ) ) {
            try {
                EEInterfaceFragment.getNavigationInterface().closeDrawer( EEInterfaceFragment.getNavigationMenu() );
            }
            catch ( ClassCastException e ) {
                mLog.print( Log.WARN, e );
            }
        }
    }

    @Override
    protected void onNewIntent( Intent data ) {
        super.onNewIntent( data );
        // The new intent replaces the stored one, so getIntent returns it later.
        setIntent( data );
        handleGCMData( data );
    }

    public void updateWebPageForLocale( PCWebView wView, String languageCode ) {
        String oldTopic = wView.getTemporaryURL(), newTopic;
        String host = Uri.parse( oldTopic ).getHost();

        for ( Locale element : EELocalizationManager.getKnownLocales() ){
            String locLink = String.format( "%s/%s/", host, element.getLanguage() );
            if ( oldTopic.contains( locLink ) ) {
                String newLink = String.format("%s/%s/", host, languageCode );
                newTopic = oldTopic.replace( locLink, newLink );
                wView.loadUrl( newTopic, Constants.ADDITIONAL_HTTP_HEADERS );
                break;
            }
        }
    }

    /**
     * Rebuilds the drawer, restyles the view and action bar, and reloads the web page in the new
     * language when language links are on.
     */
    public void updateScreenLocalization(View contentView, EEContentType screenContent, String languageCode ) {
        if ( contentView != null ) {
            initMainMenuNavigation();
            mScreenAdapter.adapt( contentView, screenContent );
            EEScreenAdapter.adaptActionBar( this, screenContent );
            if ( Constants.USE_LANGUAGE_SPECIFIC_LINKS &&
                    mInterfaceFragment != null && mInterfaceFragment.getWebView() != null &&
                    !mInterfaceFragment.getWebView().getTemporaryURL().isEmpty() )
                updateWebPageForLocale( mInterfaceFragment.getWebView(), languageCode );
        }
    }

    /**
     * Hides the language panel when no locales are known; otherwise fills the spinner with
     * language names and selects the current one.
     */
    public void toggleLanguageSpinner( final ViewGroup contentView ) {
        if ( contentView == null )
            return;

        if ( EELocalizationManager.getKnownLocales().isEmpty() ) {
            View lang_panel = contentView.findViewById( R.id.ll_language );
            if ( lang_panel != null ) {
                mLog.print( Log.DEBUG, "LANGUAGE toggleLanguageSpinner(ViewGroup ) - hide" );
                lang_panel.setVisibility( View.GONE );
            }
        }
        else {
            Spinner spinner_language = (Spinner) contentView.findViewById(R.id.spinner_language);

            if ( spinner_language != null )
            {
                ArrayAdapter<String> arrayAdapter = new ArrayAdapter<>(this, R.layout.spinner_locale, EELocalizationManager.getKnownLanguages());
                arrayAdapter.setDropDownViewResource( R.layout.spinner_locale_item );
                spinner_language.setAdapter( arrayAdapter );
                EEScreenAdapter.adaptSpinnerItems( spinner_language );

                spinner_language.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    private boolean lIsInitialSelect = true;

                    @Override
                    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                        // The first selection event comes from setting up the spinner, not from
                        // the user, so it is ignored.
                        if (lIsInitialSelect) {
                            lIsInitialSelect = false;
                            return;
                        }
                        Locale selectedLocale = null;
                        for (Locale locale : EELocalizationManager.getKnownLocales()) {
                            // The row's text is matched against each locale's name in its own
                            // language.
                            if (locale.getDisplayLanguage( locale ).equalsIgnoreCase(
                                    ((TextView) parent.getSelectedView().findViewById(android.R.id.text1)).getText().toString() ) ) {
                                selectedLocale = locale;
                                break;
                            }
                        }
                        if ( selectedLocale != null ) {
                            mLog.print( Log.DEBUG, String.format( Locale.US, "Setting locale to %d (%s)...", position, selectedLocale.getLanguage() ) );
                            EELocalizationManager.setLocale( selectedLocale, true );
                            // Only a view still attached is redrawn: FIRST rebuilds its buttons,
                            // and other screens relocalize.
                            if ( contentView.getParent() != null && contentView.getWindowToken() != null ) {
                                if (mInterfaceFragment != null && getScreenContent() == EEContentType.FIRST)
                                        mInterfaceFragment.showFirstScreenButtons(contentView);
                                else
                                    updateScreenLocalization( contentView, EEMainActivity.getScreenContent(), selectedLocale.getLanguage() );
                            }
                        }
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> parent) {

                    }
                });

                // Selects the current language. If it is not listed, it falls back to an indexOf
                // of the same name, then to US English, then to the first entry.
                int actualCount = EELocalizationManager.getKnownLocales().size();
                boolean selected = false;
                String curLocale = EELocalizationManager.getLocale().getDisplayLanguage( EELocalizationManager.getLocale() );
                for ( int locI = 0; locI < actualCount; ++locI )
                    if ( EELocalizationManager.getKnownLanguages().get( locI ).equalsIgnoreCase( curLocale ) ) {
                        spinner_language.setSelection(locI, false);
                        selected = true;
                        break;
                    }
                if ( !selected ) {
                    mLog.print( Log.WARN, "Locale not listed!" );
                    int selIdx = EELocalizationManager.getKnownLanguages().indexOf( EELocalizationManager.getLocale().getDisplayLanguage( EELocalizationManager.getLocale() ) );
                    if ( selIdx < 0 )
                        selIdx = EELocalizationManager.getKnownLanguages().indexOf( Locale.US.getDisplayLanguage( Locale.US ) );
                    if (selIdx < 0) {
                        spinner_language.setSelection(0);
                        mLog.print( Log.WARN, "Locale not properly selected!" );
                    }
                    else
                        spinner_language.setSelection( selIdx );
                }
                ((View)spinner_language.getParent()).setVisibility( View.VISIBLE );
            }
        }
    }

    public void toggleLanguageSpinner() {
        PCLog.print( Log.DEBUG, "LANGUAGE", "toggleLanguageSpinner" );
        toggleLanguageSpinner( mInterfaceFragment != null && mInterfaceFragment.getContentView() != null ? mInterfaceFragment.getContentView() : getContentView() );
    }

    public static void requestLocationUpdates(LocationListener listener) {
        try {
            // Asks for updates every 5 * 60 * 1000 = 300,000 ms or every 10 m of movement. Any
            // failure, such as a missing permission or manager, is logged.
            getLocationManager().requestLocationUpdates( mLocationProvider, 5 * 60 * 1000, 10, listener );
        }
        catch ( Exception e ) {
            mLog.print( Log.ERROR, e );
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        int granted = 0;
        // A permission counts as granted only with a matching GRANTED entry; missing results count
        // as declined and are added to the declined list.
        for ( int permIdx = 0; permIdx < permissions.length; ++permIdx )
            if ( permIdx < grantResults.length && grantResults[ permIdx ] == PackageManager.PERMISSION_GRANTED )
                ++granted;
            else
                mDeclinedPermissions.add( permissions[ permIdx ] );

        switch ( requestCode ) {
            // Location granted: the current address is looked up, then GET_ACCOUNTS is requested
            // under code 203 either way.
            case 200 :
                if ( granted == permissions.length && getLocationManager() != null )
                    getCurrentLocation( this );
                PCUtils.requestPermissions( this, new String[]{ Manifest.permission.GET_ACCOUNTS }, 203 );
                break;
            case 201 :
                // A refusal turns the location manager off for this process.
                if ( granted == permissions.length )
                    requestLocationUpdates( this );
                else
                    Constants.EEAppConfig.USE_LOCATION_MANAGER = false;
                break;
            case 202 :
                if ( granted == permissions.length )
                    PCDeviceProfile.initDefaultProfile( this );
                break;
            case 203 :
                // Accounts granted: Google services start, and login runs through the account
                // picker or with the device owner account.
                if ( granted == permissions.length ) {
                    initGooglePlayServices();
                    if ( Constants.EEAppConfig.USE_ACCOUNT_PICKER_ON_REGISTRATION )
                        logInGooglePlus();
                    else
                        logInGooglePlus( EEGoogleInterface.getDeviceOwner( this ) );
                }
                break;
            case 255 :
                // Code 255 is dispatched by the first permission's name to the matching callback;
                // an empty list matches none.
                switch ( permissions.length > 0 ? permissions[0] : "" ) {
                    case Manifest.permission.GET_ACCOUNTS:
                        mInterfaceFragment.mGPPermissionCallback.onRequestPermissionsResult( requestCode, permissions, grantResults );
                        break;
                    case Manifest.permission.READ_PHONE_STATE:
                        mReadPhoneStatePermissionCallback.onRequestPermissionsResult( requestCode, permissions, grantResults );
                        break;
                    case Manifest.permission.WRITE_EXTERNAL_STORAGE:
                        mDevReqPermissionsCallback.onRequestPermissionsResult( requestCode, permissions, grantResults );
                        break;
                }
                break;
        }
    }

    /**
     * Registration runs only after OK; cancel just closes the dialog. OK posts REGISTER for the
     * three listed systems and does nothing for any other.
     */
    public void showUserPrivacyWarning( final LoginSystems logSystem) {
        showNotification( getContentView(), "app_notification_title", "google_plus_privacy_warning", null, true, false,
            new HashMap<String, View.OnClickListener>(){{
                put( EEMainActivity.this.getString( android.R.string.cancel ), null );
                put( EEMainActivity.this.getString( android.R.string.ok ), new View.OnClickListener() {
                            @Override
                            public void onClick( View v ) {
                                switch ( logSystem ) {
                                    case Facebook:
                                    case Default:
                                    case GooglePlus:
                                        EEMainActivity.getHttpInterface().postRequest(new EERequestInfo(EERequestType.REGISTER, true) );
                                        break;
                                    default:
                                        break;
                                }
                            }
                        } );
                }
            });
    }

    /**
     * Startup goes on whether or not the phone state permission was granted.
     */
    private ActivityCompat.OnRequestPermissionsResultCallback mReadPhoneStatePermissionCallback = new ActivityCompat.OnRequestPermissionsResultCallback() {
        @Override
        public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
            letShowBegin();
        }
    };

    /**
     * Startup after the privacy step. Web resources are pre-cached when enabled, no user is logged
     * in, and either first-run caching is on or a relogin is possible.
     */
    private void letShowBegin() {
        PCDeviceProfile.initDefaultProfile( this );
        if ( Constants.EEAppConfig.PRE_CACHE_WEB_RESOURCES && !isLoggedIn() && ( Constants.EEAppConfig.PRE_CACHE_AT_FIRST_RUN || isUserCanRelogin() ) )
            preCache();
        mSessionToken.clear();   // the show begins with a new session, also in a process Android kept
        sessionWillRestart( EEMainActivity.getScreenContent(), null );
    }

    /**
     * Shows the privacy dialog unless accepted before. Cancel stores the refusal and closes the
     * app. OK stores acceptance and asks for phone state on Android M and later when configured;
     * otherwise it calls the same callback directly with a built grant.
     */
    public void checkDevicePrivacyPermission() {
        if ( EEExternalData.isPrivacyAccepted() )
            letShowBegin();
        else
            showNotification( getContentView(), "app_notification_title", "google_plus_privacy_warning", null, true, false,
            new HashMap<String, View.OnClickListener>(){{
                put( EEMainActivity.this.getString( android.R.string.cancel ), new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        EEExternalData.setPrivacyAccepted( false );
                        EEMainActivity.this.finish();
                    }
                } );
                put( EEMainActivity.this.getString( android.R.string.ok ), new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        EEExternalData.setPrivacyAccepted( true );
                        if ( PCUtils.isAndroidVersionSince( Build.VERSION_CODES.M )
                               && Constants.EEAppConfig.ASK_READ_PHONE_STATE_PERMISSION_FOR_23 )
                            PCUtils.requestPermissions( EEMainActivity.this, new String[]{ Manifest.permission.READ_PHONE_STATE }, mReadPhoneStatePermissionCallback );
                        else
                            mReadPhoneStatePermissionCallback.onRequestPermissionsResult( 255, new String[]{ Manifest.permission.READ_PHONE_STATE }, new int[]{ PackageManager.PERMISSION_GRANTED } );
                    }
                } );
            }
        });
    }

    /**
     * The API URL can be overridden by the "easyeat.api.url" system property. Subdomains are
     * "dev1" or "www" with direct URLs, and "go2" or "go" otherwise.
     */
    private void setUseDevEnvironment( boolean useDev ) {
        RuntimeFlags.IS_DEV_VERSION = useDev;
        RuntimeFlags.SHOW_DEBUG_TOASTS = useDev;
        RuntimeFlags.URL_API = System.getProperty( "easyeat.api.url", useDev ? Constants.URL_API_DEV : Constants.URL_API_LIVE );
        RuntimeFlags.WEB_PROTOCOL = useDev ? Constants.WEB_PROTOCOL_DEV : Constants.WEB_PROTOCOL_LIVE;
        RuntimeFlags.WEB_SUBDOMAIN = Constants.EEAppConfig.USE_DIRECT_URLs ? useDev ? "dev1" : "www" : useDev ? "go2" : "go";
    }

    /**
     * The buttons come from a HashMap, so their order on screen is not fixed; both go on to the
     * privacy check.
     */
    public void showDevSwitcher() {
        showNotification( getContentView(), "DEVELOPMENT OPTION", "Which server you want to use?", null, false, false,
                            new HashMap<String, View.OnClickListener>(){{
                                put( "dev1", new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        setUseDevEnvironment( true );
                                        checkDevicePrivacyPermission();
                                    }
                                } );
                                put( "Live", new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        setUseDevEnvironment(false);
                                        checkDevicePrivacyPermission();
                                    }
                                } );
        }} );
    }

    /**
     * Created lazily from the application context. The best provider for an empty Criteria is
     * chosen, including disabled ones; when none is returned, the first provider in the full list
     * is used.
     */
    public static LocationManager getLocationManager() {
        if ( mLocationManager == null ) {
            mLocationManager = (LocationManager) EEApplication.getAppContext().getSystemService( Context.LOCATION_SERVICE );
            if ( mLocationManager != null ) {
                mLocationProvider = mLocationManager.getBestProvider( new Criteria(), false );
                if ( mLocationProvider == null )
                    mLocationProvider = mLocationManager.getAllProviders().get( 0 );
            }
        }
        return mLocationManager;
    }

    public static void checkLocationManagerForAction(final EEMainActivity mainActivity, final int reqCode) {
        // Both location permissions are requested together; the result arrives under reqCode.
        PCUtils.requestPermissions( mainActivity, new String[] { Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION }, reqCode );
    }

    /**
     * Initializes Facebook once, and only when API params give the app id.
     */
    public void initFacebookInterface() {
        if ( !PCFacebookManager.isInitialized() ) {
            if (EEMainActivity.getAPIParams() != null)
                PCFacebookManager.init( getApplicationContext(), EEMainActivity.getAPIParams().getFacebookId(), Constants.FACEBOOK_PERMISSIONS, null, mFacebookListener, Constants.EEAppConfig.IS_DEBUG_STATE );
            else
                mLog.print( Log.WARN, "App tries to init Facebook manager using NULL API params!" );
        }
    }

    public static EEHttpInterface setHttpInterface( EEHttpInterface cInterface ) { mHttpInterface = cInterface; return cInterface; }
    public static EEHttpInterface getHttpInterface(){ return mHttpInterface; }

    public void logInFacebook(){
        if ( !mOnLoginFlow ) {
            mOnLoginFlow = true;

            // Missing stored values reach the Facebook manager as null.
            Map<String, String> creds = EEExternalData.getFacebookCredentials();
            String uId = creds.get( "FBUId" );
            String token = creds.get( "FBKey" );
            String eTime = creds.get( "FBExp" );

            PCFacebookManager.logIn( EEMainActivity.this, uId, token, eTime );
        }
    }

    @Override
    public void onAttachFragment(Fragment fragment) {
        super.onAttachFragment(fragment);
        // Undoes the orientation lock set in onCreate once a screen fragment is attached.
        EEMainActivity.this.setAllowOrientationChanges( true );
    }

    /**
     * True only for declined permissions, since granted ones are never recorded.
     */
    public static boolean isPermissionAsked(String permission) {
        return mDeclinedPermissions.contains( permission );
    }

    public void showDevEnvironment() {
        hideMainMenu();
        LayoutInflater layoutInflater = LayoutInflater.from( this );
        ViewGroup contentView = getContentView();
        View puView = layoutInflater.inflate( R.layout.dev_environment, contentView, false );
        PopupWindow puWindow;
        puWindow = new PopupWindow( puView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT );
        puWindow.setOutsideTouchable( true );
        puWindow.setSplitTouchEnabled( true );
        puWindow.showAtLocation( contentView, Gravity.CENTER, 0, 0 );
    }

    /**
     * Writes the current language's stored strings as JSON to the file on external storage and
     * shows its path.
     */
    public void exportLocalization( View sender ) {
        try {
            PCFileBrowser.writeFile( getLocalizationFile(), new Gson().toJson( getSharedPreferences( EELocalizationManager.EXTERNAL_STRINGS_FILE_MASK + EELocalizationManager.getLocale().getLanguage(), MODE_PRIVATE ).getAll() ), false );
            showToastMsg( getLocalizationFile().getAbsolutePath(), Toast.LENGTH_LONG );
        }
        catch ( IOException e ) {
            mLog.print( Log.ERROR, e );
        }
    }

    public void importLocalization( View sender ) {
        try {
            // A file whose JSON parses to null is ignored; I/O and parse errors are logged.
            HashMap<String, String> strings = new Gson().fromJson( PCFileBrowser.readFileAsString( getLocalizationFile() ), new TypeToken<HashMap<String, String>>(){}.getType() );
            if ( strings != null )
                EELocalizationManager.setData( new HashMap<String, HashMap<String, String>>() {{ put( EELocalizationManager.getLocale().getLanguage(), strings ); }} );
        }
        catch ( IOException | JsonParseException e ) {
            mLog.print( Log.ERROR, e );
        }
    }

    private File getLocalizationFile() {
        return new File( Environment.getExternalStorageDirectory(), EELocalizationManager.EXTERNAL_STRINGS_FILE_MASK + EELocalizationManager.getLocale().getLanguage() + ".json" );
    }

    public void showNotificationTestEnvironment( View sender ) { PCNotificationUtils.showTestEnvironment( this ); }

    /**
     * Portrait only. Stale or missing drawer references are rebuilt first, and nothing happens if
     * no drawer results. An open drawer closes. A closed one opens only for a logged-in user with
     * no web video showing; the video check does not close it.
     */
    public void toggleMainMenu() {
        if ( PCGUIUtils.isPortraitScreenMode( this ) ) {
            DrawerLayout drawerLayout = EEInterfaceFragment.getNavigationInterface();
            ListView lvMenu = EEInterfaceFragment.getNavigationMenu();

            if ( drawerLayout == null || lvMenu == null || !( lvMenu.getParent() instanceof DrawerLayout ) ) {
                initMainMenuNavigation();
                if (EEInterfaceFragment.getNavigationInterface() == null)
                    return;
                else
                    drawerLayout = EEInterfaceFragment.getNavigationInterface();
                lvMenu = EEInterfaceFragment.getNavigationMenu();
            }
            if ( lvMenu != null && lvMenu.getParent() instanceof DrawerLayout ) {
                EEMainActivity.onMainMenuToggle = true;
                if ( drawerLayout.isDrawerVisible( lvMenu ) ) {
                    hideMainMenu();
                    EEMainActivity.onMainMenuToggle = false;
                }
                else if ( isLoggedIn() && !shouldCloseWebVideo( false ) ) {
                    drawerLayout.openDrawer( Gravity.START );
                    EEMainActivity.onMainMenuToggle = false;
                }
            }
        }
    }

    public void showNotification( View parentView, String titleKey, String bodyKey, View.OnClickListener listener, boolean withLocalize) { showNotification( parentView, titleKey, bodyKey, null, false, listener, withLocalize ); }

    /**
     * Builds an info dialog. Title and body are localized keys or literal text. A null body is
     * replaced and reported. The content can be wrapped in a scroll view. The popup is created on
     * the main looper. Buttons come from the map, whose iteration order is not fixed; a 20 dp
     * spacer separates them. Each button closes the popup before calling its listener, and a null
     * listener just closes it.
     */
    @SuppressLint("NewApi")
    public void showNotification( final View parentView, String titleKey, String bodyKey, String addedMsgText, final boolean withLocalize, final boolean withScrollView, final HashMap<String, View.OnClickListener> buttons_to_showTxt_onClick) {
        LayoutInflater puInflater = (LayoutInflater)getSystemService( LAYOUT_INFLATER_SERVICE);
        final ViewGroup notifyView = (ViewGroup)puInflater.inflate( R.layout.dialog_window, (ViewGroup)parentView, false );

        if ( titleKey != null && !titleKey.isEmpty() ) {
            if (withLocalize)
                ((TextView)notifyView.findViewById( R.id.text_title )).setText( EELocalizationManager.get( titleKey ) );
            else
                ((TextView)notifyView.findViewById( R.id.text_title )).setText( titleKey );
        }

        if ( bodyKey == null ) {
            bodyKey = "ERROR: TEXT IS NULL!";
            if ( EEMainActivity.getHttpInterface() != null )
                EEMainActivity.getHttpInterface().sendErrorReport(EEErrors.EEErrorType.NULLPOINTER_ERROR_TYPE, EEErrors.ERROR_OBJECT_IS_NULL, "Pop-up notification message");
        }
        TextView message = (TextView) notifyView.findViewById(R.id.text_message);

        if ( withLocalize )
            message.setText( addedMsgText == null ? EELocalizationManager.get( bodyKey ) : EELocalizationManager.get( bodyKey ) + addedMsgText );
        else
            message.setText( bodyKey );

        if ( withScrollView ) {
            ViewGroup notifyContentView = (ViewGroup)notifyView.findViewById( R.id.ll_notification );
            ScrollView scrollView = new ScrollView( this );
            scrollView.setLayoutParams( notifyContentView.getLayoutParams() );

            notifyView.removeView( notifyContentView );
            scrollView.addView( notifyContentView );
            notifyView.addView( scrollView );
        }

        final Handler curHandler = new Handler( Looper.getMainLooper() );
        curHandler.post( new Runnable() {
            public void run() {
                // The touch interceptor lets EEPopUpWindow decide whether a touch fell outside the
                // popup.
                final PopupWindow puWindow = new EEPopUpWindow( EEMainActivity.this, EEMainActivity.mHandler, parentView, notifyView, Gravity.CENTER, 0, 0, 0, 0, true ).show();
                puWindow.setTouchInterceptor(new View.OnTouchListener() {

                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        return EEPopUpWindow.touchedOutside( puWindow, event );
                    }
                } );

                if ( buttons_to_showTxt_onClick != null )
                {
                    final ViewGroup buttonsView = (ViewGroup) notifyView.findViewById( R.id.ll_buttons );
                    for ( Map.Entry<String, View.OnClickListener> btDesc : buttons_to_showTxt_onClick.entrySet() ) {
                        Button cButton = new Button( EEMainActivity.this );

                        PCGUIUtils.setViewBackground( cButton, R.drawable.button_gray_to_white_style );
                        ColorStateList colorList;
                        if ( PCUtils.isAndroidVersionSince( Build.VERSION_CODES.M ) )
                            colorList = getResources().getColorStateList(R.color.colorscheme_white_to_gray, null);
                        else
                            colorList = getResources().getColorStateList(R.color.colorscheme_white_to_gray);
                        cButton.setTextColor(colorList);
                        cButton.setTextSize( TypedValue.COMPLEX_UNIT_SP, 16 );
                        cButton.setSingleLine( true );
                        cButton.setText(btDesc.getKey() );

                        PCGUIUtils.applyAssetFont( EEMainActivity.this, cButton, "fonts/roboto_condensed_regular.ttf", Typeface.NORMAL );

                        final View.OnClickListener extClickListener = btDesc.getValue();
                        cButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                puWindow.dismiss();
                                if (extClickListener != null)
                                    extClickListener.onClick( v );
                            }
                        } );

                        if (buttonsView.getChildCount() > 0)
                            buttonsView.addView(new Space(EEMainActivity.this), new ViewGroup.LayoutParams(PCUtils.dipToPix(EEMainActivity.this, 20), ViewGroup.LayoutParams.MATCH_PARENT));
                        buttonsView.addView(cButton, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, PCUtils.dipToPix(EEMainActivity.this, 40)));
                    }
                }
                EEMainActivity.mScreenAdapter.adapt( notifyView, EEContentType.NOTIFICATION );
            }});
    }

    /**
     * Single-button form; the button is labelled with the localized close text.
     */
    public void showNotification( View parentView, String titleKey, String bodyKey, String addedMsgText, boolean withScrollView, final View.OnClickListener listener, boolean withLocalize ) {
        showNotification( parentView, titleKey, bodyKey, addedMsgText, withLocalize, withScrollView, new HashMap<String, View.OnClickListener>() {
            {
                put( EELocalizationManager.get( "notification_button_close" ), listener );
            }
        } );
    }

    /**
     * Shows any layout as a popup; the screen adapter styles it as a notification only when a
     * content type is given.
     */
    public void showTestWindow( int layoutRes, EEContentType contentType ) {
        ViewGroup contentView = (ViewGroup) findViewById(android.R.id.content);
        LayoutInflater puInflater = (LayoutInflater)getSystemService( LAYOUT_INFLATER_SERVICE);
        View notifyView = puInflater.inflate( layoutRes, contentView, false );
        new EEPopUpWindow( this, EEMainActivity.mHandler, contentView, notifyView, Gravity.CENTER, 0, 0, 0, 0, true ).show();
        if ( contentType != null )
            EEMainActivity.mScreenAdapter.adapt( notifyView, EEContentType.NOTIFICATION );
    }

    public void showError(View parentView, String errorKey, String errMsg, View.OnClickListener listener, boolean withLocalize ) { showError( parentView, errorKey, errMsg, null, listener, withLocalize ); }
    public void showError( String errorKey, String errMsg, View.OnClickListener listener, boolean withLocalize) { showError( getContentView(), errorKey, errMsg, null, listener, withLocalize ); }

    /**
     * Static error dialog with error styling: red title, gray text and the error background.
     * Otherwise it builds the text and buttons like showNotification, with 16 dp spacers. It also
     * clears the login guard, so a failed login can be retried.
     */
    @SuppressLint("NewApi")
    public static void showError(final Context context, View parentView, String errorKey, String errMsg, String addedMsgText, final boolean withLocalize, final HashMap<String, View.OnClickListener> buttons_to_showTxt_onClick) {
        mOnLoginFlow = false;

        LayoutInflater puInflater = (LayoutInflater)context.getSystemService( LAYOUT_INFLATER_SERVICE);
        final View notifyView = puInflater.inflate(R.layout.dialog_window, (ViewGroup)parentView, false);

        notifyView.findViewById( R.id.ll_notification ).setBackgroundResource( R.drawable.error_window_style );

        TextView title = ((TextView) notifyView.findViewById( R.id.text_title ));
        title.setTextColor( PCGUIUtils.getColor( context, R.color.ee_red_gp ) );
        if ( errorKey != null && !errorKey.isEmpty() ) {
            if (withLocalize)
                title.setText(EELocalizationManager.get( errorKey ) );
            else
                title.setText( errorKey );
        }

        if ( errMsg == null ) {
            errMsg = "ERROR: TEXT IS NULL!";
            if ( EEMainActivity.getHttpInterface() != null )
                EEMainActivity.getHttpInterface().sendErrorReport(EEErrors.EEErrorType.NULLPOINTER_ERROR_TYPE, EEErrors.ERROR_OBJECT_IS_NULL, "Pop-up error message" );
        }

        TextView message = (TextView) notifyView.findViewById(R.id.text_message);
        message.setTextColor( PCGUIUtils.getColor( context, R.color.ee_gray ) );
        if ( withLocalize )
            message.setText( addedMsgText == null ? EELocalizationManager.get( errMsg ) : EELocalizationManager.get( errMsg ).concat( addedMsgText ) );
        else
            message.setText( errMsg );

        final PopupWindow puWindow = new EEPopUpWindow( context, new Handler( Looper.getMainLooper() ), parentView, notifyView, Gravity.CENTER, 0, 0, 0, 0, true ).show();

        if ( buttons_to_showTxt_onClick != null ) {
            final ViewGroup buttonsView = (ViewGroup) notifyView.findViewById( R.id.ll_buttons );
            for ( Map.Entry<String, View.OnClickListener> btDesc : buttons_to_showTxt_onClick.entrySet() ) {
                Button cButton = new Button( context );

                PCGUIUtils.setViewBackground(cButton, R.drawable.button_gray_to_white_style );
                ColorStateList colorList;
                if ( PCUtils.isAndroidVersionSince( Build.VERSION_CODES.M ) )
                    colorList = context.getResources().getColorStateList(R.color.colorscheme_white_to_gray, null);
                else
                    colorList = context.getResources().getColorStateList( R.color.colorscheme_white_to_gray );
                cButton.setTextColor(colorList );
                cButton.setTextSize( TypedValue.COMPLEX_UNIT_SP, 16);
                cButton.setSingleLine(true );
                cButton.setText(btDesc.getKey());

                PCGUIUtils.applyAssetFont( context, cButton, "fonts/roboto_condensed_regular.ttf", Typeface.NORMAL );

                final View.OnClickListener extClickListener = btDesc.getValue();
                cButton.setOnClickListener( new View.OnClickListener() {
                    @Override
                    public void onClick( View v ) {
                        puWindow.dismiss();
                        if ( extClickListener != null )
                            extClickListener.onClick( v );
                    }
                });

                if ( buttonsView.getChildCount() > 0 )
                    buttonsView.addView( new Space( context ), new ViewGroup.LayoutParams( PCUtils.dipToPix( context, 16 ), ViewGroup.LayoutParams.MATCH_PARENT ) );
                buttonsView.addView( cButton, new ViewGroup.LayoutParams( ViewGroup.LayoutParams.WRAP_CONTENT, PCUtils.dipToPix( context, 40 ) ) );
            }
        }
        EEMainActivity.mScreenAdapter.adapt( notifyView, EEContentType.NOTIFICATION );
    }

    public static void showError(final Context context, View parentView, String errorKey, String errMsg, String addedMsgText, final View.OnClickListener listener, final boolean withLocalize ) {
        showError( context, parentView, errorKey, errMsg, addedMsgText, withLocalize, new HashMap<String, View.OnClickListener>() {
            {
                put( EELocalizationManager.get( "notification_button_close" ), listener );
            }
        } );
    }

    public void showError( View parentView, String errorKey, String errMsg, String addedMsgText, View.OnClickListener listener, boolean withLocalize ) { showError( this, parentView, errorKey, errMsg, addedMsgText, listener, withLocalize ); }

    /**
     * Uses the live activity's root view as parent, or null when no activity is alive.
     */
    public static void showError(final Context context, String errorKey, final String errMsg, final String addedMsgText, final View.OnClickListener listener, final boolean withLocalize  ) { showError( context, getStaticRef() != null ? getStaticRef().getContentView() : null, errorKey, errMsg, addedMsgText, listener, withLocalize ); }

    /**
     * Records the event, then runs the crash manager with the same listener, so the report
     * includes the tracked history.
     */
    public static void sendReport(String screen, String action, String label ) {
        PCAppTracker.track( screen, action, label );
        CrashManager.execute( EEApplication.getAppContext(), mHockeyAppCrashListener );
    }

    /**
     * Offers come from billing when it is on, and from the server response otherwise.
     */
    public List<EEOffer> getOffers() { return RuntimeFlags.USE_GOOGLE_PLAY_BILLING ? PCGPBillingManager.getOffersOfSubscribsions() : EEHttpInterface.getOffers(); }

    /**
     * Hides the offers and shows payment ways in the same container. On a first call each way is
     * inflated and appended after the offers; later calls only show the rows added before.
     * Example: 2 offers and 3 ways give 5 children, so the next call reshows rows 2 to 4. A tap
     * resets all way rows and highlights the chosen one, storing its type. An empty or null list
     * shows an error.
     */
    public void showPaymentWays(List<EEPaymentWay> payways) {
        View mainView = findViewById( android.R.id.content );

        if (payways != null && payways.size() >= 1) {
            final int payOptionsCount = payways.size();
            final TextView offerInfoTV = (TextView)mainView.findViewById( R.id.textView_offers );
            offerInfoTV.setText( EELocalizationManager.get( "offers_title_payment_options" ) );
            LayoutInflater layoutInflater = getLayoutInflater();
            final ViewGroup containerView = (ViewGroup) findViewById( R.id.ll_offers );
            final int actualOffersCount = getOffers().size();
            final int rcdItemsCount = containerView.getChildCount();
            int bankOfferI;

            for ( bankOfferI = 0; bankOfferI < actualOffersCount; ++bankOfferI ) {
                containerView.getChildAt( bankOfferI ).setVisibility( View.GONE );
            }
            if ( rcdItemsCount > actualOffersCount )
                for ( bankOfferI = actualOffersCount; bankOfferI < rcdItemsCount; ++bankOfferI ) {
                    containerView.getChildAt( bankOfferI ).setVisibility( View.VISIBLE );
                }
            else {
                for ( bankOfferI = 0; bankOfferI < payOptionsCount; ++bankOfferI ) {
                    final EEPaymentWay payway = payways.get( bankOfferI );

                    View paywayView = layoutInflater.inflate( R.layout.payment_way_item, containerView, false );
                    View imageView = paywayView.findViewById( R.id.imageView_icon );
                    setRemoteBackground( imageView, payway.getIconUrl() );
                    TextView titleText = (TextView)paywayView.findViewById( R.id.textView_description );
                    titleText.setText( payway.getType().toUpperCase() );
                    paywayView.setTag( payway.getType() );
                    paywayView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            for ( int backOfferI = actualOffersCount; backOfferI < containerView.getChildCount(); ++backOfferI ) {
                                containerView.getChildAt( backOfferI ).setBackgroundResource( R.drawable.input_field_style );
                            }
                            EEMainActivity.setPaymentWay( v.getTag().toString() );
                            v.setBackgroundResource( R.drawable.black_edging_style );
                        }
                    });

                    containerView.addView( paywayView );
                }
            }
        }
        else
            showError( mainView, "notification_title_error", "notification_cant_access_to", "partner banks!", null, true );
    }

    public boolean isUserProfileSaving() { return getHttpInterface().isUserProfileSaving(); }

    public void saveProfileData() { getHttpInterface().saveProfileData(); }

    /**
     * Shows voucher details. The panel is inserted once, or on every call when multiple panels are
     * allowed, and takes 20% of the offers weight. Example: offers weight 5 gives the voucher 1;
     * offers drop to 4 with their children scaled by 0.8, and the voucher row grows by 1. The
     * panel goes in at index 1 of the vertical voucher layout.
     */
    public void showVoucherInfo( EEHttpData data ) {
        mHttpData = data;
        View contentView = mInterfaceFragment.getContentView();

        final float koeff = 0.2f;
        View voucherInfo_view = contentView.findViewById( R.id.ll_voucher_info );
        if ( voucherInfo_view == null || Constants.MULTIPLE_VOUCHER_INFO ) {
            LinearLayout llOffers_h = (LinearLayout) contentView.findViewById(R.id.ll_offers_h);
            LinearLayout llOffers_v = (LinearLayout) contentView.findViewById(R.id.ll_offers_v);
            LinearLayout llVoucher_h = (LinearLayout) contentView.findViewById(R.id.ll_voucher_h);
            LinearLayout llVoucher_v = (LinearLayout) contentView.findViewById(R.id.ll_voucher_v);

            if (llOffers_h == null || llOffers_v == null || llVoucher_h == null || llVoucher_v == null)
                return;

            LinearLayout.LayoutParams llOffersH_params = (LinearLayout.LayoutParams) llOffers_h.getLayoutParams();
            float voucherInfo_weight = llOffersH_params.weight * koeff;

            llOffers_v.setWeightSum(llOffersH_params.weight - voucherInfo_weight);
            reWeightChildren(llOffers_v, 1 - koeff);
            llOffers_h.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, llOffersH_params.weight - voucherInfo_weight));

            LinearLayout.LayoutParams llVoucherH_params = (LinearLayout.LayoutParams) llVoucher_h.getLayoutParams();
            llVoucher_v.setWeightSum(llVoucherH_params.weight + voucherInfo_weight);
            llVoucher_h.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, llVoucherH_params.weight + voucherInfo_weight));

            LinearLayout.LayoutParams voucherInfo_params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, voucherInfo_weight);
            LayoutInflater layoutInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            voucherInfo_view = layoutInflater.inflate(R.layout.voucher_info, (ViewGroup) contentView, false);
            voucherInfo_view.setLayoutParams(voucherInfo_params);
            mScreenAdapter.adapt( voucherInfo_view, EEContentType.VOUCHER );

            llVoucher_v.addView(voucherInfo_view, 1);
        }

        TextView label_description = (TextView) voucherInfo_view.findViewById(R.id.textView_description);
        if (label_description != null) {
            TextView label_title = (TextView) voucherInfo_view.findViewById(R.id.textView_title);
            switch ( data.getVoucherType() ) {
                case FREE_ACCESS:
                    if (label_title != null)
                        label_title.setText(EELocalizationManager.get("voucher_title_other" ) );

                    // A term below 2 takes the singular month text. parseInt throws
                    // NumberFormatException for a non-numeric term.
                    String msg = String.format("%s%s%s%s", EELocalizationManager.get("voucher_description_access" ), data.mVoucherTerm,
                            Integer.parseInt(data.mVoucherTerm) < 2 ? EELocalizationManager.get("offer_description_month" ) : EELocalizationManager.get("offer_description_months" ),
                            "!");
                    label_description.setText( msg );
                    break;
                case DISCOUNT:
                    if ( label_title != null )
                        label_title.setText(EELocalizationManager.get("voucher_title_other" ) );

                    // The amount gets the first offer's currency. The joining word appears only
                    // when both amount and percent exist. Example: "5", "10" and EUR give the
                    // amount "5 EUR", the joining word and "10%", then the discount text.
                    msg = String.format("%s%s%s%s",
                            data.mVoucherAmount != null && !data.mVoucherAmount.isEmpty() ?
                                            data.mVoucherAmount + " " + getOffers().get(0).getCurrency() :
                                            "",
                            data.mVoucherAmount != null && !data.mVoucherAmount.isEmpty() &&
                                    data.mVoucherPercent != null && !data.mVoucherPercent.isEmpty() ?
                                            EELocalizationManager.get("voucher_description_and") :
                                            "",
                            data.mVoucherPercent != null && !data.mVoucherPercent.isEmpty() ?
                                            data.mVoucherPercent + "%" :
                                            "",
                            EELocalizationManager.get( "voucher_description_discount" ) );

                    label_description.setText( msg );
                    break;
                case MESSAGE:
                    if ( label_title != null )
                        label_title.setText(EELocalizationManager.get("voucher_title_message" ) );
                    label_description.setText( data.mVoucherMessage );
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Returns whether a web video was showing, and closes it only when asked to.
     */
    public boolean shouldCloseWebVideo( boolean close ) {
        boolean mustClose = false;
        if ( mInterfaceFragment != null && mInterfaceFragment.getWebVideoClient() != null && mInterfaceFragment.getWebVideoClient().isVideoShowing() ) {
            if ( close )
                mInterfaceFragment.getWebVideoClient().closeVideo();
            mustClose = true;
        }
        return mustClose;
    }

    public boolean isOrientationChangesAllowed() { return Constants.EEAppConfig.ALLOW_SCREEN_ROTATION && mAllowOrientationChanges; }

    /**
     * Returns at once when the request already matches the current state. Rotation is allowed only
     * when system auto-rotate is on (a missing setting counts as on), loading is over, and either
     * the screen is small or the fragment's video client is not in fullscreen. Allowed means
     * sensor orientation; otherwise the current orientation is locked.
     */
    @SuppressLint("InlinedApi")
    public void setAllowOrientationChanges( boolean allow ) {
        if ( allow == isOrientationChangesAllowed() )
            return;

        boolean isScreenLocked = false;
        try{
            isScreenLocked = Settings.System.getInt(getContentResolver(), Settings.System.ACCELEROMETER_ROTATION ) != 1;
        }
        catch ( Settings.SettingNotFoundException e )
        {
            ;
        }
        mAllowOrientationChanges = !isScreenLocked && !isLoading() && ( RuntimeFlags.SCREEN_DIAGONAL < 3.8f || ( mInterfaceFragment != null && mInterfaceFragment.getWebVideoClient() != null && !mInterfaceFragment.getWebVideoClient().isFullScreenVideo() ) ) && allow;

        if ( isOrientationChangesAllowed() ) {
            if ( getRequestedOrientation() != ActivityInfo.SCREEN_ORIENTATION_SENSOR )
                setRequestedOrientation( ActivityInfo.SCREEN_ORIENTATION_SENSOR );
            return;
        }
        int requestedOrientation;
        final int cOrientation = getResources().getConfiguration().orientation;
        final int rotation = getWindowManager().getDefaultDisplay().getRotation();
        // With forced landscape, a fullscreen video locks to landscape, letting the user choose
        // the side on newer versions.
        if ( RuntimeFlags.FORCE_LANDSCAPE_FULLSCREEN_VIDEO
                && mInterfaceFragment != null && mInterfaceFragment.getWebVideoClient() != null && mInterfaceFragment.getWebVideoClient().isFullScreenVideo() )
       {
           if ( PCUtils.isAndroidVersionSince( Build.VERSION_CODES.JELLY_BEAN_MR2 ) )
                requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_USER_LANDSCAPE;
            else
                requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
        }
        else
            switch (cOrientation) {
                // Example: portrait at rotation 180 gives reverse portrait, and landscape at 0 or
                // 90 uses the configured landscape mode.
                case Configuration.ORIENTATION_LANDSCAPE:
                    switch ( rotation ) {
                        case Surface.ROTATION_0:
                        case Surface.ROTATION_90:
                            requestedOrientation = Constants.EEAppConfig.LANDSCAPE_MODE;
                            break;
                        default:
                                requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
                    }
                    break;
                default: // portrait
                    switch (rotation) {
                        case Surface.ROTATION_0:
                        case Surface.ROTATION_270:
                            requestedOrientation = Constants.EEAppConfig.PORTRAIT_MODE;
                            break;
                        default:
                                requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
                    }
             }

        if ( getRequestedOrientation() != requestedOrientation )
            setRequestedOrientation( requestedOrientation );
    }

    public void showFileSaveDialog( final PCCachedResource fileRes ) { showFileSaveDialog( null, fileRes ); }

    /**
     * The dialog is built on the handler's thread. The default name is the year, the two-digit
     * month (Calendar months start at 0, hence +1), the two-digit day and "_food_menu.pdf".
     * Browsing starts in the previous file's folder when one is given. If the file exists, a new
     * dialog opens in the same folder with a toast, and this one is cancelled either way.
     * Orientation stays locked while the dialog is open.
     */
    public void showFileSaveDialog( final File curFile, final PCCachedResource fileRes ) {
        mHandler.post( new Runnable() {
            @Override
            public void run() {
                final Dialog fileDlg = new Dialog( EEMainActivity.this, R.style.Animation_PopupTheme );
                fileDlg.setContentView( R.layout.dialog_save_file );
                EELocalizationManager.setTextForView( "dialog_title_choose_destination", fileDlg.findViewById( R.id.textView_title ) );
                ListView filesList = (ListView)fileDlg.findViewById( R.id.listView_files );
                final PCFileBrowser fileDlgCtrl = new PCFileBrowser( EEMainActivity.this, filesList, (curFile != null ? curFile.getParentFile().getAbsolutePath() : "" ) );
                fileDlgCtrl.setContentTitleColor( PCGUIUtils.getColor( EEMainActivity.this, R.color.ee_white ), false );
                fileDlgCtrl.setContentDescriptionColor( PCGUIUtils.getColor( EEMainActivity.this, R.color.ee_orange ), true );
                GregorianCalendar calendar = new GregorianCalendar();
                String timeMark = String.format( Locale.US, "%d%02d%02d", calendar.get( Calendar.YEAR ), calendar.get( Calendar.MONTH ) + 1, calendar.get( Calendar.DAY_OF_MONTH ) );
                final EditText fileNameView = (EditText)fileDlg.findViewById( R.id.editText_fileName );
                fileNameView.setText( String.format( "%s_food_menu.pdf", timeMark ) );
                fileNameView.setFocusableInTouchMode( true );
                fileNameView.setSelectAllOnFocus( true );
                fileDlg.findViewById( R.id.button_close ).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        fileDlg.cancel();
                    }
                });
                Button saveButton = (Button) fileDlg.findViewById( R.id.button_savefile );
                EELocalizationManager.setTextForView( "dialog_button_save", saveButton );
                saveButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        final String filePrefix = fileDlgCtrl.getCurrentDir().getAbsoluteFile() + "/";
                        File cFile = new File( filePrefix + fileNameView.getText().toString() );
                        try {
                            fileDlgCtrl.saveFile( cFile, fileRes.getData() );
                        } catch (PCFileBrowser.PCFileAlreadyExistsException e) {
                            EEMainActivity.this.showFileSaveDialog( cFile, fileRes );
                            Toast.makeText( fileDlg.getContext(), String.format( "File %s already exists!", cFile.getAbsolutePath() ), Toast.LENGTH_LONG ).show();
                        } catch (IOException e) {
                            mLog.print( Log.ERROR, e );
                        }
                        fileDlg.cancel();
                    }
                });
                fileDlg.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        EEMainActivity.this.setAllowOrientationChanges( true );
                    }
                });
                EEMainActivity.this.setAllowOrientationChanges( false );
                fileDlg.show();
            }
        });
    }

    /**
     * The icon is fetched on a background thread and applied in onPostExecute on the UI thread.
     */
    public void setRemoteBackground( final View view, final String backgroundUrl ) {
        AsyncTask<Void, Void, Drawable> backgroundLoader = new AsyncTask<Void, Void, Drawable>() {
            @Override
            protected Drawable doInBackground(Void... params) {
                return getIconByURL( backgroundUrl );
            }

            @Override
            protected void onPostExecute(Drawable result) {
                PCGUIUtils.setViewBackground( view, result );
            }
        };
        backgroundLoader.execute();
    }

    private Drawable getIconByURL( String iconURL ){
        return PCGUIUtils.getIconByURL( this, iconURL );
    }

    /**
     * Installs the platform HTTP response cache through reflection, 10 * 1024 * 1024 = 10,485,760
     * bytes under cache/http; a missing class or method is only logged.
     */
    private void enableHttpResponseCache() {
        long HTTP_CACHE_SIZE = 10 * 1024 * 1024; // 10 MiB
        try {
            File httpCacheDir = new File( getCacheDir(), "http" );
            Class.forName("android.net.http.HttpResponseCache").getMethod("install", File.class, long.class).invoke(null, httpCacheDir, HTTP_CACHE_SIZE);
        }
        catch (Exception httpResponseCacheNotAvailable) {
            // HttpResponseCache not available
            mLog.print( Log.DEBUG, httpResponseCacheNotAvailable );
        }
    }
}
