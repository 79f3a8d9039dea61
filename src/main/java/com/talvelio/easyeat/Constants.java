package com.talvelio.easyeat;

import android.content.pm.ActivityInfo;

import com.talvelio.easyeat.datatypes.EEAPIParameter;
import com.talvelio.easyeat.datatypes.EEContentType;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

/**
 * Application constants. The flags of EEAppConfig are read while EEContentType is initialised, so
 * EEAppConfig must not refer to EEContentType; the EEContentType defaults live in this outer class.
 */
public class Constants {

    /**
     * API locations. Each ends with the separator, the method name is appended to it.
     */
    public static final String URL_API_LIVE = "https://www.fitapp.example/api/";
    public static final String URL_API_DEV = "https://dev1.fitapp.example/api/";
    public static final String WEB_PROTOCOL_LIVE = "https";
    public static final String WEB_PROTOCOL_DEV = "http";

    /**
     * Names of the parameters asked for with the GETPARAMS request.
     */
    public static final String[] API_PARAMS = {
            EEAPIParameter.APIParameterNames.GP_PUBLIC_KEY,
            EEAPIParameter.APIParameterNames.GPB_PAYLOAD,
            EEAPIParameter.APIParameterNames.GCM_SENDER_ID,
            EEAPIParameter.APIParameterNames.FACEBOOK_ID,
            EEAPIParameter.APIParameterNames.HOCKEYAPP_ID,
            EEAPIParameter.APIParameterNames.MIN_USER_WEIGHT,
            EEAPIParameter.APIParameterNames.MAX_USER_WEIGHT,
            EEAPIParameter.APIParameterNames.MIN_USER_HEIGHT,
            EEAPIParameter.APIParameterNames.MAX_USER_HEIGHT,
            EEAPIParameter.APIParameterNames.LOCALIZATION_DATE,
            EEAPIParameter.APIParameterNames.CLEAR_DATA_DATE,
            EEAPIParameter.APIParameterNames.KNOWN_LOCALES,
            EEAPIParameter.APIParameterNames.MENU_ITEMS,
            EEAPIParameter.APIParameterNames.GA_ID,
            EEAPIParameter.APIParameterNames.GPB_SKUs,
            EEAPIParameter.APIParameterNames.DOMAINS,
            EEAPIParameter.APIParameterNames.LOCALIZATIONS
    };

    public static final EEContentType DEFAULT_START_CONTENT_TYPE = EEContentType.FOOD_MENU;
    public static final EEContentType DEFAULT_CONTENT_TYPE = EEContentType.FOOD_MENU;

    public static final String LANGUAGE_DEFAULT = "en";

    public static final String MAKSEKESKUS_CURRENCY = "EUR";
    public static final String MAKSEKESKUS_COUNTRY = "ee";

    /**
     * Message digests applied in turn to a password before it is sent; the API applies the same.
     */
    public static final List<String> PASSWORD_ENCRYPTION = Arrays.asList( "MD5" );

    public static final List<String> FACEBOOK_PERMISSIONS = Arrays.asList( "public_profile", "email" );

    /**
     * A HashMap, because PCWebView adds forced cookies to it.
     */
    public static final HashMap<String, String> ADDITIONAL_HTTP_HEADERS = new HashMap<String, String>();

    /**
     * Position of the selected item in the horizontal navigation.
     */
    public static final int NAVIGATION_ITEM_INDEX_FOR_SELECTED = 1;

    // Features
    public static final boolean USE_GCM_NOTIFICATIONS = true;
    public static final boolean USE_PARSE_NOTIFICATIONS = true;
    public static final String PARSE_APPLICATION_ID = "easyeat-parse-app";
    public static final String PARSE_CLIENT_KEY = "easyeat-parse-client";
    public static final boolean GOOGLE_ANALYTICS_ENABLED = true;
    public static final boolean USE_LANGUAGE_SPECIFIC_LINKS = true;
    public static final boolean MULTIPLE_VOUCHER_INFO = false;
    public static final boolean SHOW_HORIZONTAL_NAVIGATION = true;
    public static final boolean UI_FLAG_SHOW_REFRESH_WEB_PAGE_BUTTON = true;
    public static final boolean USE_CUSTOM_HTML5_VIDEO_POSTER = true;
    public static final boolean USE_INAPP_BIG_PICTURE_FEATURE = true;
    public static final boolean OVERRIDE_VIDEO_URL = false;
    public static final boolean WEB_CONTENT_LOADING_TIMING = false;

    /**
     * Where PCWebCacheManager keeps the cached resources.
     */
    public enum PRE_CACHE_STORAGE_MODE {
        MEMORY,
        FILE
    }

    /**
     * File extensions of the web resources PCWebCacheManager caches.
     */
    public enum WEB_RESOURCE_EXTENSIONS {
        ALL( "js", "css", "png", "jpg", "jpeg", "gif", "svg", "woff", "ttf", "pdf" );

        private final String[] mExtensions;

        WEB_RESOURCE_EXTENSIONS( String... extensions ) {
            mExtensions = extensions;
        }

        public String[] getExtensions() {
            return mExtensions;
        }
    }

    /**
     * Keys of the fields every API request carries.
     */
    public static class EERequestKeys {
        public static final String EE_REQUEST_KEY_SESSION_TOKEN = "sToken";
        public static final String EE_REQUEST_KEY_DEVICE_ID = "deviceUID";
        public static final String EE_REQUEST_KEY_TIMESTAMP = "reqTime";
    }

    /**
     * Names the web pages use for the picture upload.
     */
    public static class EEWebAPIConfig {
        public static final String WEB_API_DIV_UPLOAD_PICTURE = "pc_upload_picture";
        public static final String WEB_API_BUTTON_UPLOAD_PICTURE = "pc_upload_picture_file";
    }

    public static class EEWebViewConfig {
        public static final boolean ALLOW_STANDART_CACHE = true;
    }

    public static class EEAppConfig {
        // Payment and profile
        public static final boolean USE_EMBEDDED_PAYMENT_SYSTEM = true;
        public static final boolean USE_WEB_BASED_PAYMENT = false;
        public static final boolean FORCE_GPB_PAYMENT_WAY = false;
        public static final boolean USE_WEB_BASED_PROFILE_SCREEN = false;

        // Web content
        public static final boolean USE_DIRECT_URLs = true;
        public static final boolean REMEMBER_WEB_TOPIC_ADRESS = true;
        public static final boolean USE_FORCE_COOKIES = false;
        public static final boolean USE_RESPONSE_CACHE = false;
        public static final boolean PRE_CACHE_WEB_RESOURCES = false;
        public static final boolean PRE_CACHE_AT_FIRST_RUN = false;
        public static final String WEB_CACHE_RESOURCES_URL = "https://www.fitapp.example/user-mobileapp/cache/";
        public static final PRE_CACHE_STORAGE_MODE PRE_CACHE_STORAGE_MODE = Constants.PRE_CACHE_STORAGE_MODE.FILE;
        public static final WEB_RESOURCE_EXTENSIONS WEB_RESOURCE_EXTENSIONS = Constants.WEB_RESOURCE_EXTENSIONS.ALL;

        // Screens
        public static final boolean ALLOW_SCREEN_ROTATION = true;
        public static final int LANDSCAPE_MODE = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
        public static final int PORTRAIT_MODE = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
        public static final boolean SAVE_FRAGMENTS = true;
        public static final boolean USE_SLIDE_NAVIGATION = true;
        public static final boolean USE_ROOT_VIEW_FOR_WEB_PROCESS_POPUP = true;
        public static final long WEB_PROCESSING_SHRINK_DELAY = 2000L;

        // Permissions and privacy
        public static final boolean ASK_PRIVACY_PERMISSION_FOR_INTERNAL_USER = true;
        public static final boolean ASK_READ_PHONE_STATE_PERMISSION_FOR_23 = true;
        public static final boolean RE_ASK_PERMISSSIONS_ON_SCREEN_CHANGE = false;
        public static final boolean USE_ACCOUNT_PICKER_ON_REGISTRATION = false;
        /**
         * Switched off when the location permission is declined.
         */
        public static boolean USE_LOCATION_MANAGER = true;

        // Data
        public static final boolean CLEAR_CACHE_ON_LOGOUT = true;
        public static final boolean CLEAR_DATA_ON_UPDATE = true;

        // Services
        public static final boolean USE_GOOGLE_PLUS_API = false;
        /**
         * Switched off when the HockeyApp feedback manager can't be registered.
         */
        public static boolean USE_FEEDBACK = true;
        public static final boolean IS_DEBUG_STATE = false;

        /**
         * The rate-app offer shows from this login session on, once this many days have passed
         * since the session that reached it.
         */
        public static final int SESSION_TO_SHOW_RATE_APP_OFFER = 3;
        public static final int DAY_TO_SHOW_RATE_APP_OFFER = 2;
    }
}
