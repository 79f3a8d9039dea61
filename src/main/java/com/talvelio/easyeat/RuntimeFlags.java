package com.talvelio.easyeat;

import com.talvelio.easyeat.datatypes.EEContentType;
import com.talvelio.lib.PCExtList;
import com.talvelio.lib.PCSpecifiedEntry;
import com.talvelio.lib.PCUtils;
import com.talvelio.lib.googleanalytics.PCGATrackerType;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Static class containing components that could be used in runtime. Some of them depend on whether
 * the current application is the DEV or LIVE version, while others are exactly the same in both versions.
 */
public class RuntimeFlags {

    // Google Play Billing
    public static boolean USE_GOOGLE_PLAY_BILLING = true;

    /**
     * Main application flags
     */
    public static boolean IS_DEV_VERSION = false;
    /**
     * This and the URL_API, WEB_PROTOCOL and WEB_SUBDOMAIN values below are copied once, when the
     * class is initialised. Changing IS_DEV_VERSION later does not update them.
     */
    public static boolean SHOW_DEBUG_TOASTS = IS_DEV_VERSION;

    // Web settings
    // The system property "easyeat.api.url", when set, replaces the API URL.
    public static String URL_API = System.getProperty("easyeat.api.url", IS_DEV_VERSION ? Constants.URL_API_DEV : Constants.URL_API_LIVE);
    public static String WEB_DOMAIN = "fitapp.example";
    public static String WEB_PROTOCOL = IS_DEV_VERSION ? Constants.WEB_PROTOCOL_DEV : Constants.WEB_PROTOCOL_LIVE;
    /**
     * Direct URLs use dev1 or www, which appear in ALLOWED_DOMAINS. Otherwise go2 or go is used,
     * which appear in REDIRECTION_DOMAINS. Keep these lists in step when changing the subdomains.
     */
    public static String WEB_SUBDOMAIN = Constants.EEAppConfig.USE_DIRECT_URLs ? (IS_DEV_VERSION ? "dev1" : "www") : (IS_DEV_VERSION ? "go2" : "go"); //dev : live
    /**
     * Flag indicating whether or not application is displayed in PORTRAIT orientation.
     */
    public static boolean PORTRAIT_ORIENTED = true;
    /**
     * Screen diagonal of the main application display.
     */
    public static double SCREEN_DIAGONAL = 0;
    /**
     * Whether the fullscreen video should be displayed in landscape mode.
     */
    public static boolean FORCE_LANDSCAPE_FULLSCREEN_VIDEO = false;

    /**
     * User's personal data limits
     */
    public static int MIN_USER_WEIGHT = 30;
    public static int MAX_USER_WEIGHT = 250;
    public static int MIN_USER_HEIGHT = 90;
    public static int MAX_USER_HEIGHT = 220;

    /**
     * Menu items definition. The list represents all possible menu items displayed in the menu,
     * in their display order. The positions of elements separated with an <code>add(null)</code>
     * statement DO provide a separator in the menu.
     */
    public static final ArrayList<EEContentType> MENU_ITEMS = new ArrayList<EEContentType>() {

        // Needed because this anonymous ArrayList subclass is Serializable.
        private static final long serialVersionUID = 4996020471075367591L;

        {
            add(EEContentType.FOOD_MENU);
            add(EEContentType.SHOPPING);
            add(EEContentType.DASHBOARD);
            add(EEContentType.TRAINING);
            add(EEContentType.PROFILE);
            add(EEContentType.ACCOUNT);
            // A null entry is a separator, so anything reading this list must accept nulls.
            add(null);
            add(EEContentType.BLOG);
            add(EEContentType.TEAM);
            add(EEContentType.STORIES);
            add(EEContentType.FAQ);
            // With the embedded payment system but without Play Billing, a null takes the offers
            // slot, so a separator shows instead of an offers item.
            if (Constants.EEAppConfig.USE_EMBEDDED_PAYMENT_SYSTEM) {
                if(USE_GOOGLE_PLAY_BILLING) {
                    add(EEContentType.OFFERS);
                } else {
                    add(null);
                }
            } else {
                add(EEContentType.OFFERS_PAGE);
            }
            add(EEContentType.SETTINGS);
            add(EEContentType.LOG_OUT);
            add(EEContentType.FEEDBACK);
            // Evaluated only once, when RuntimeFlags is first loaded. The application context is
            // read at that point and DEV_TOOLS is always appended last.
            if (PCUtils.isDebuggableBuild(EEApplication.getAppContext()))
                add(EEContentType.DEV_TOOLS);
        }
    };

    /**
     * List of the items which should be triggered by navigation buttons.
     */
    public static ArrayList<EEContentType> NAVIGATION_ITEMS = new ArrayList<EEContentType>() {
        {
            add(EEContentType.DASHBOARD);
            add(EEContentType.FOOD_MENU);
            add(EEContentType.SHOPPING);
            add(EEContentType.TRAINING);
        }
    };

    /**
     * List of the web content items which should be loaded without cache.
     */
    public static ArrayList<EEContentType> WEB_CONTENT_WITHOUT_CACHE = new ArrayList<EEContentType>() {
        {
            add(EEContentType.NEW_USER);
            add(EEContentType.FOOD_MENU);
            add(EEContentType.SHOPPING);
            add(EEContentType.DASHBOARD);
            add(EEContentType.TRAINING);
            add(EEContentType.PROFILE);
            add(EEContentType.ACCOUNT);
            add(EEContentType.BANK_PAGE);
            // Both payment variants are listed so that whichever one is active bypasses the cache.
            add(EEContentType.OFFERS);
            add(EEContentType.OFFERS_PAGE);
        }
    };

    /**
     * Tracker screen names used in order to specify the defaults for
     * each tracker.
     */
    public static HashMap<PCGATrackerType,String> GA_TRACKER_SCREEN_NAMES = new HashMap<PCGATrackerType,String>(){
        {
            put(PCGATrackerType.APP_TRACKER, "EasyEat Android App");
        }
    };

    /**
     * The list of the domains which allowed to be used to load web content
     */
    public static PCExtList ALLOWED_DOMAINS = new PCExtList() {
        {
            add("fitapp.example");
            add("www.fitapp.example");
            add("dev1.fitapp.example");
        }
    };

    /**
     * The list of the redirection domains
     */
    public static PCExtList REDIRECTION_DOMAINS = new PCExtList() {
        {
            add("go.fitapp.example");
            add("go2.fitapp.example");
        }
    };

    /**
     * Keyed by content type. Each entry pairs a flag with a list of language codes. Only TRAINING
     * is configured here.
     */
    public static HashMap<EEContentType, ArrayList<PCSpecifiedEntry<Boolean, PCExtList>>> MENU_LOCALIZATION_CONFIG =
            new HashMap<EEContentType, ArrayList<PCSpecifiedEntry<Boolean, PCExtList>>>() {
                {
                    put(EEContentType.TRAINING, new ArrayList<PCSpecifiedEntry<Boolean, PCExtList>>() {
                        {
                            add(new PCSpecifiedEntry<Boolean, PCExtList>(true, new PCExtList() {
                                {
                                    add("et");
                                }
                            }));
                        }
                    });
                }
            };

    public static ArrayList<EEContentType> CONTENT_KEEP_SCREEN_ON = new ArrayList<EEContentType>() {
        {
            add(EEContentType.FOOD_MENU);
            add(EEContentType.SHOPPING);
            add(EEContentType.DASHBOARD);
        }
    };
}
