package com.talvelio.lib;

import android.content.Context;
import android.content.SharedPreferences;

import com.facebook.AccessToken;
import com.talvelio.lib.Constants.LoginSystems;
import com.talvelio.lib.facebook.PCFacebookManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Static helpers over named SharedPreferences files. Each Context overload opens the file by name
 * with getPrefs and delegates to the SharedPreferences overload, so both forms read and write the
 * same keys.
 */
public class PCSharedPrefs {

    private static final String DEVICE_MODEL_VAR = "DeviceModel";
    private static final String DEVICE_UID_VAR = "DeviceUID";
    private static final String DEVICE_MODEL_DEF = "bad device";
    private static final String DEVICE_UID_DEF = "bad uid";

    private static final String LOGIN_NAME_VAR = "Username";
    private static final String LOGGED_WITH_VAR = "LoggedWith";
    private static final String LOGGED_WITH_DEF = "";
    public static final String LOGIN_NAME_DEF = "";

    private static final String PASSWORD_NAME_VAR = "RandomData";
    private static final String PASSWORD_NAME_DEF = "";

    public static final String FACEBOOK_USER_ID_VAR = "FBUId";
    private static final String FACEBOOK_USER_ID_DEF = null;
    public static final String FACEBOOK_ACCESS_TOKEN_VAR = "FBKey";
    private static final String FACEBOOK_ACCESS_TOKEN_DEF = null;
    public static final String FACEBOOK_ACCESS_EXPIRES_VAR = "FBExp";
    private static final String FACEBOOK_ACCESS_EXPIRES_DEF = null;

    private static final String NOTIFICATION_SOUND = "notificationSound";
    private static final String NOTIFICATION_VIBRO = "notificationVibro";

    public static final String NOTIFICATION_SWITCH = "pushEnabled";

    /**
     *
     * @param preferencesPath - file name of preferences system.
     */
    private static SharedPreferences getPrefs(Context context, String preferencesPath) {
        // MODE_PRIVATE keeps the file readable only by this app's UID. The same name always
        // returns the same file.
        return context.getSharedPreferences(preferencesPath, Context.MODE_PRIVATE);
    }

    /**
     * Adds/modifies string values in shared preferences.
     *
     * @param prefs   - SharedPreferences object.
     * @param entries - Key-value pairs to write
     */
    public static boolean setStringData(SharedPreferences prefs, ArrayList<Map.Entry<String, String>> entries) {
        // A null or empty list writes nothing and returns false. Otherwise every entry is applied
        // to one editor and committed together, and the commit result is returned. For a duplicate
        // key, the later entry wins.
        if (entries != null && entries.size() >= 1) {
            SharedPreferences.Editor editor = prefs.edit();
            for (Map.Entry<String, String> entry : entries) {
                editor.putString(entry.getKey(), entry.getValue());
            }
            return editor.commit();
        } else return false;
    }

    /**
     * Adds/modifies integer values in shared preferences.
     *
     * @param prefs   - SharedPreferences object.
     * @param entries - Key-value pairs to write
     */
    public static boolean setIntData(SharedPreferences prefs, ArrayList<Map.Entry<String, Integer>> entries) {
        if (entries != null && entries.size() >= 1) {
            SharedPreferences.Editor editor = prefs.edit();
            for (Map.Entry<String, Integer> entry : entries) {
                // A null Integer value throws NullPointerException on unboxing, before anything is
                // committed.
                editor.putInt(entry.getKey(), entry.getValue());
            }
            return editor.commit();
        } else return false;
    }

    /**
     * Read pair with device info (model, device ID) from specified file
     *
     * @param prefs - SharedPreferences object.
     * @return { String (model), String (deviceID)  } tuple
     */
    public static Map.Entry<String, String> getDeviceInfo(SharedPreferences prefs) {
        // Missing keys give "bad device" and "bad uid" rather than null. Nothing in this class
        // writes these keys.
        return new PCSpecifiedEntry<>(
                prefs.getString(DEVICE_MODEL_VAR, DEVICE_MODEL_DEF),
                prefs.getString(DEVICE_UID_VAR, DEVICE_UID_DEF)
        );
    }

    /**
     * Read pair with device info (model, device ID) from specified file
     *
     * @param context         - current context.
     * @param preferencesPath - file name of preferences system.
     * @return { String (model), String (deviceID)  } tuple
     */
    public static Map.Entry<String, String> getDeviceInfo(Context context, String preferencesPath) {
        return getDeviceInfo(getPrefs(context, preferencesPath));
    }

    /**
     * Read pair with login info (login, password) from specified file
     *
     * @param prefs - SharedPreferences object.
     * @return { String (login), String (password) } tuple
     */
    public static Map.Entry<String, String> getLoginInfo(SharedPreferences prefs) {
        // Missing values come back as empty strings. LOGIN_NAME_DEF is public so callers can test
        // for "no saved login".
        return new PCSpecifiedEntry<>(
                prefs.getString(LOGIN_NAME_VAR, LOGIN_NAME_DEF),
                prefs.getString(PASSWORD_NAME_VAR, PASSWORD_NAME_DEF)
        );
    }

    /**
     * Read pair with login info (login, password) from specified file
     *
     * @param context         - current context.
     * @param preferencesPath - file name of preferences system.
     * @return { String (login), String (password) } tuple
     */
    public static Map.Entry<String, String> getLoginInfo(Context context, String preferencesPath) {
        return getLoginInfo(getPrefs(context, preferencesPath));
    }

    /**
     * Writes info about which system (Facebook, etc) user used for login
     *
     * @param prefs       - SharedPreferences object.
     * @param loginSystem - System which user used for authorization
     */
    public static void saveLoginSystem(SharedPreferences prefs, final LoginSystems loginSystem) {
        // The boolean from setStringData is discarded, so callers cannot tell if the commit
        // failed. A null loginSystem throws on toString().
        setStringData(prefs, new ArrayList<Map.Entry<String, String>>() {{
            add(new PCSpecifiedEntry<>(LOGGED_WITH_VAR, loginSystem.toString()));
        }});
    }

    /**
     * Writes info about which system (Facebook, etc) user used for login
     *
     * @param context         - current context.
     * @param preferencesPath - file name of preferences system.
     * @param loginSystem     - System which user used for authorization
     */
    public static void saveLoginSystem(Context context, String preferencesPath, final LoginSystems loginSystem) {
        saveLoginSystem(getPrefs(context, preferencesPath), loginSystem);
    }

    /**
     * Returns system which user used (or didn't) for authorization.
     *
     * @param prefs - SharedPreferences object.
     * @return - System which user used for authorization ({@link LoginSystems})
     */
    public static LoginSystems getLoginSystem(SharedPreferences prefs) {
        // The value is the LoginSystems constant's toString() written by saveLoginSystem. If a
        // constant is renamed or its toString() changes, saved values stop matching and reads fall
        // back to Default.
        String strSystem = prefs.getString(LOGGED_WITH_VAR, LOGGED_WITH_DEF);
        // An empty (never saved) or unrecognised value yields LoginSystems.Default.
        if (!strSystem.isEmpty()) {
            for (LoginSystems loginSystem : LoginSystems.values()) {
                if (loginSystem.toString().equals(strSystem)) return loginSystem;
            }
        }
        return LoginSystems.Default;
    }

    /**
     * Returns system which user used (or didn't) for authorization.
     *
     * @param context         - current context.
     * @param preferencesPath - file name of preferences system.
     * @return - System which user used for authorization ({@link LoginSystems})
     */
    public static LoginSystems getLoginSystem(Context context, String preferencesPath) {
        return getLoginSystem(getPrefs(context, preferencesPath));
    }

    /**
     * Saves current Facebook login credentials into SP
     *
     * @param prefs - SharedPreferences object.
     * @return if saving processed successfully
     */
    public static boolean saveFacebookCredentials(SharedPreferences prefs) {
        final AccessToken accessToken = PCFacebookManager.getAccessToken();
        // Returns false and writes nothing when there is no current token. Otherwise all three
        // values go in one commit.
        return accessToken != null && setStringData(prefs, new ArrayList<Map.Entry<String, String>>() {{
            add(new PCSpecifiedEntry<>(FACEBOOK_USER_ID_VAR, accessToken.getUserId()));
            add(new PCSpecifiedEntry<>(FACEBOOK_ACCESS_TOKEN_VAR, accessToken.getToken()));
            // Stored as Date.toString() output. PCFacebookManager.logIn(activity, id, token,
            // expires) parses this string, so changing the format here means changing the pattern
            // there.
            add(new PCSpecifiedEntry<>(FACEBOOK_ACCESS_EXPIRES_VAR, accessToken.getExpires().toString()));
        }});
    }

    /**
     * Saves current Facebook login credentials into SP
     *
     * @param context         - current context.
     * @param preferencesPath - file name of preferences system.
     * @return if saving processed successfully
     */
    public static boolean saveFacebookCredentials(Context context, String preferencesPath) {
        return saveFacebookCredentials(getPrefs(context, preferencesPath));
    }

    /**
     * Returns facebook login credentials, if they were saved
     *
     * @param prefs - SharedPreferences object.
     * @return Map{ key => value } where key - specified keys as in param, value - obtained from preferences
     */
    public static Map<String, String> getFacebookCredentials(final SharedPreferences prefs) {
        // All three keys are always present. A value is null when it was never saved, so callers
        // must null-check each one rather than the map.
        return new HashMap<String, String>() {{
            put(FACEBOOK_USER_ID_VAR, prefs.getString(FACEBOOK_USER_ID_VAR, FACEBOOK_USER_ID_DEF));
            put(FACEBOOK_ACCESS_TOKEN_VAR, prefs.getString(FACEBOOK_ACCESS_TOKEN_VAR, FACEBOOK_ACCESS_TOKEN_DEF));
            put(FACEBOOK_ACCESS_EXPIRES_VAR, prefs.getString(FACEBOOK_ACCESS_EXPIRES_VAR, FACEBOOK_ACCESS_EXPIRES_DEF));
        }};
    }

    /**
     * Returns facebook login credentials, if they were saved
     *
     * @param context         - current context.
     * @param preferencesPath - file name of preferences system.
     * @return Map{ key => value } where key - specified keys as in param, value - obtained from preferences
     */
    public static Map<String, String> getFacebookCredentials(Context context, String preferencesPath) {
        return getFacebookCredentials(getPrefs(context, preferencesPath));
    }

    /**
     * Clear Shared preferences file.
     *
     * @param prefs - SharedPreferences object.
     */
    public static void clear(SharedPreferences prefs) {
        // Removes every key in the file, including login, Facebook and notification settings. The
        // notification flags then read as true again.
        SharedPreferences.Editor editor = prefs.edit();
        editor.clear();
        editor.commit();
    }

    /**
     * Return is sound of notifications enabled.
     *
     * @param prefs - SharedPreferences object.
     * @return True if sound enabled or False otherwise.
     */
    public static boolean isNotificationSoundEnabled(SharedPreferences prefs) {
        // Unset means enabled. This also applies after clear().
        return prefs.getBoolean(NOTIFICATION_SOUND, true);
    }

    /**
     * Return is sound of notifications enabled.
     *
     * @param context      - current context.
     * @param sharedPrefId - file name of preferences system.
     * @return True if sound enabled or False otherwise.
     */
    public static boolean isNotificationSoundEnabled(Context context, String sharedPrefId) {
        return isNotificationSoundEnabled(getPrefs(context, sharedPrefId));
    }

    /**
     * Set if notification sound is enabled or not.
     *
     * @param prefs   - SharedPreferences object.
     * @param enabled - True or False value that define enable or disable notification.
     */
    public static void setNotificationSoundEnabled(SharedPreferences prefs, boolean enabled) {
        // commit() writes synchronously on the calling thread. Its result is ignored.
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(NOTIFICATION_SOUND, enabled);
        editor.commit();
    }

    /**
     * Return if vibro of notifications enabled.
     *
     * @param prefs - SharedPreferences object.
     * @return True if vibro enabled or False otherwise.
     */
    public static boolean isNotificationVibroEnabled(SharedPreferences prefs) {
        // Unset means enabled, as for sound.
        return prefs.getBoolean(NOTIFICATION_VIBRO, true);
    }

    /**
     * Return if vibro of notifications enabled.
     *
     * @param context      - current context.
     * @param sharedPrefId - file name of preferences system.
     * @return True if vibro enabled or False otherwise.
     */
    public static boolean isNotificationVibroEnabled(Context context, String sharedPrefId) {
        return isNotificationVibroEnabled(getPrefs(context, sharedPrefId));
    }

    /**
     * Set if notification vibro is enabled or not.
     *
     * @param prefs   - SharedPreferences object.
     * @param enabled - True or False value that define enable or disable notification.
     */
    public static void setNotificationVibroEnabled(SharedPreferences prefs, boolean enabled) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(NOTIFICATION_VIBRO, enabled);
        editor.commit();
    }


    /**
     * Return is notification enabled or not.
     *
     * @param prefs - SharedPreferences object.
     * @return True if notification enabled or False otherwise.
     */
    public static boolean isNotificationsEnabled(SharedPreferences prefs) {
        // Unset means enabled. The key is public so other code can read or listen for it directly.
        return prefs.getBoolean(NOTIFICATION_SWITCH, true);
    }

    /**
     * Return is notification enabled or not.
     *
     * @param context      - current context.
     * @param sharedPrefId - file name of preferences system.
     * @return True if notification enabled or False otherwise.
     */
    public static boolean isNotificationsEnabled(Context context, String sharedPrefId) {
        return isNotificationsEnabled(getPrefs(context, sharedPrefId));
    }

    /**
     * Set notifications enabled or not.
     *
     * @param prefs   - SharedPreferences object.
     * @param enabled - True or False value that define enable or disable notification.
     */
    public static void setNotificationsEnabled(SharedPreferences prefs, boolean enabled) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(NOTIFICATION_SWITCH, enabled);
        editor.commit();
    }
}
