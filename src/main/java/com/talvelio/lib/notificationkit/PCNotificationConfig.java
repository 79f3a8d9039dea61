/*
 * Holds the static configuration shared by the notification kit. This covers feature switches,
 * text sizes and colours, and the JSON keys used both in push payloads and in intent extras. It
 * also holds the API endpoint names and credentials, the resource and view names that are looked
 * up by string, and a shared request listener. Most fields are non-final statics, so other code
 * can reassign them at runtime. Values copied from Constants and RuntimeFlags are read once, when
 * the class is initialised.
 */
package com.talvelio.lib.notificationkit;

import android.graphics.Color;
import android.util.Log;

import com.talvelio.easyeat.Constants;
import com.talvelio.easyeat.RuntimeFlags;
import com.talvelio.lib.PCLog;
import com.talvelio.lib.webkit.PCRequestListener;

import java.net.URLConnection;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Configuration constants for notification subsystem
 */
public class PCNotificationConfig {

    public static final String BROWSER_PACKAGE = "com.android.browser";

    public static boolean USE_NOTIFICATION_ACTIVITY = true;

    /**
     * Title and message colours are colour ints, whereas BUTTON_TEXT_COLOR below holds a name
     * string.
     */
    public static float TITLE_TEXT_SIZE = 24;
    public static int TITLE_TEXT_COLOR = Color.WHITE;

    public static float MESSAGE_TEXT_SIZE = 20;
    public static int MESSAGE_TEXT_COLOR = Color.WHITE;

    public static float BUTTON_TEXT_SIZE = 18;
    public static String BUTTON_TEXT_COLOR = "colorscheme_white_to_orange";

	/**
	 * Fixed integer codes 0 to 3 for the kinds of notification form.
	 */
	public static class NotificationTypes {
		public static final int REGULAR = 0;
		public static final int RATING = 1;
		public static final int SINGLE_SELECT = 2;
		public static final int MULTI_SELECT = 3;
	}

	/**
	 * Name of the preferences file that the receiver passes to
	 * PCSharedPrefs.isNotificationsEnabled when deciding whether to handle a broadcast at all.
	 */
	public static String SHARED_PREFS_CONFIG_PATH = "com.talvelio.easyeat.data";
	public static String ANDROID_RESOURCE_PREFIX = "android.resource://";
	public static String ANDROID_RESOURCE_RAW_TYPE = "raw";

	// notification JSON toolbox
	public static String DATA_KEY_TITLE = "title";
    public static String NOTIFICATION_DATA_KEY = "ee.example.notificationData";
	public static String DATA_KEY_PACKAGE = "package";

	/**
	 * The receiver reads these two extras as the tag and the id of the posted notification.
	 */
	public static String DATA_KEY_HASH = "push_hash";
	public static String DATA_KEY_ID = "notification_id";

	public static String DATA_KEY_MESSAGE = "message";
	public static String DATA_KEY_URL = "url";
	public static String DATA_KEY_SOUND = "sound";
	public static String DATA_KEY_VIBRO = "vibro";
	public static String DATA_KEY_ACTIVITY_CLASS = "mainActivityClass";

	public static String DATA_KEY_ICON = "icon";
	public static String DATA_KEY_TARGET = "target";
	public static String DATA_KEY_BUTTONS = "buttons";
	public static String DATA_KEY_SELECTIONS = "selections";
	public static String DATA_KEY_VALUE = "value";
	public static String DATA_KEY_API_FUNCTION = "apiFunction";
	public static String DATA_KEY_SIZE = "size";
	public static String DATA_KEY_FORMTYPE = "formType";
	/**
	 * The statistics reporter needs this extra; without it no report is sent and only a warning is
	 * logged.
	 */
	public static String DATA_KEY_ANSWER_TOKEN = "aToken";
	public static String DATA_KEY_GCM_TOKEN_OLD = "old";
	public static String DATA_KEY_GCM_TOKEN_NEW = "new";

    /**
     * Taken from the app's request constants so the device id is sent under the same key the app
     * uses elsewhere.
     */
    public static String DATA_KEY_DEVICE_ID = Constants.EERequestKeys.EE_REQUEST_KEY_DEVICE_ID;
    public static String DATA_KEY_EVENT = "event";
    public static String DATA_KEY_SCREEN = "startScreen";
    public static String DATA_KEY_UUID = "uuid";

    /**
     * Appended to NOTIFICATION_API_URL to form full endpoints; setting GCM_STATISTICS_API to null
     * stops statistics requests and leaves only log messages.
     */
    public static String GCM_TOKEN_API = "notification.gcmUpdateToken";
    public static String GCM_STATISTICS_API = "notification.gcmChangeSate";

    public static int NOTIFICATION_ID = 7776;
    public static long[] NOTIFICATION_VIBRO_PATTERN = {0, 500, 400, 500, 400, 300, 200, 300, 200, 400, 1000};

    public static boolean NOTIFICATION_VIBRO_USE_DEFAULT = false;

	public static boolean USE_NOTIFICATION_POPUP = true;
	public static boolean NOTIFY_WITH_URL = true;
	public static boolean USE_CUSTOM_RATING_LAYOUT = false;

    /**
     * Master switch, checked before the preference in onReceive.
     */
    public static boolean USE_NOTIFICATIONS = true;
    public static boolean USE_NOTIFICATION_STATISTICS = true;
    public static boolean REPORT_NOTIFICATION_EVENT_PROCESSED = false;

    public static String NOTIFICATION_POPUP_DRAWABLE = "dgreen_stroked_green_cr5dp_style";
    public static String NOTIFICATION_BUTTON_DRAWABLE = "orange_gray_stroked_to_white_wcr5dp_style";

    /**
     * Copied once at class initialisation, so later changes to RuntimeFlags are not seen here.
     */
    public static String NOTIFICATION_API_URL = RuntimeFlags.URL_API;
    /**
     * Boxed Boolean that the statistics reporter unboxes to decide whether to add basic
     * authentication.
     */
    public static Boolean NOTIFICATION_API_USES_AUTHENTIFICATION = RuntimeFlags.IS_DEV_VERSION;
    public static String NOTIFICATION_API_ACCOUNT = "dev";
    /**
     * Sent as basic-auth credentials only when NOTIFICATION_API_USES_AUTHENTIFICATION is true.
     */
    public static String NOTIFICATION_API_PASSWORD = "<API_PASSWORD>";

	/**
	 * Drawable, layout and raw resource names are resolved by string at runtime, so renaming a
	 * resource means updating the matching string here.
	 */
	public static String NOTIFICATION_ICON_POSTFIX = "_notification";
	public static String NOTIFICATION_DEFAULT_SMALL_ICON = "icon_notification";
	public static String NOTIFICATION_DEFAULT_BIG_ICON = "icon_app";
	public static String NOTIFICATION_POPUP_LAYOUT = "notification_popup";
	public static String NOTIFICATION_LAYOUT_RATING = "gcm_rating";
	public static String NOTIFICATION_DEFAULT_ACTION_ICON = "icon_gcm_action_default";

    /**
     * View id names inside the popup layout, also resolved by string.
     */
    public static String NOTIFICATION_VIEW_ROOT = "rl_notification_root";
    public static String NOTIFICATION_VIEW_ICON = "image_icon";
    public static String NOTIFICATION_VIEW_TITLE = "text_title";
    public static String NOTIFICATION_VIEW_MESSAGE = "text_message";
    public static String NOTIFICATION_VIEW_CONTROLS = "ll_controls";

    /**
     * Shared by every statistics request; it only logs the raw response text at debug level and
     * does not parse it.
     */
    public static PCRequestListener REQUEST_LISTENER = new PCRequestListener() {
        @Override
        public void onRequestCompleted( URLConnection conn, int requestID, String response)
        {
            PCLog.print(Log.DEBUG, "NOTIFICATION RESPONSE", String.format("%s", response));
        }
    };

	public static int NOTIFICATION_CODE_ACTIVITY_START = 1363;
	protected static final AtomicInteger _NOTIFICATION_COUNT = new AtomicInteger(0);

} /* class PCNotificationConfig */
