/*
 * Keeps app settings, login and device data, localization state and session counters in one
 * private SharedPreferences file, reached only through static methods. init must run before any
 * other call: it stores the file name and a weak reference to the context. getExtData opens the
 * file on first use and caches it for the life of the class. Writes of several values go through
 * setStringData or setIntData, which put the entries into one commit, and many remaining methods
 * pass the cached file to same-named overloads inherited from PCSharedPrefs.
 */
package com.talvelio.easyeat.support;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.text.format.DateUtils;

import com.talvelio.easyeat.Constants;
import com.talvelio.easyeat.EEMainActivity;
import com.talvelio.easyeat.datatypes.EEContentType;
import com.talvelio.lib.Constants.LoginSystems;
import com.talvelio.lib.PCDateUtils;
import com.talvelio.lib.PCDeviceProfile;
import com.talvelio.lib.PCSharedPrefs;
import com.talvelio.lib.PCSpecifiedEntry;
import com.talvelio.lib.PCUtils;

import java.lang.ref.WeakReference;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.TimeZone;

public class EEExternalData extends PCSharedPrefs {
	/**
	 * Cached after the first open and never reset by init, so a later init with a different path
	 * still uses the first file.
	 */
	private static SharedPreferences mData;
	/**
	 * Held weakly; it must still be reachable when the file is first opened and whenever
	 * saveAppVersion() runs, since both call get().
	 */
	private static WeakReference<Context> mContextRef;
	private static String mFilePath;

	private static final String LOCALIZATION_LOCALE_VAR = "UsedAppLocale";
	private static String LOCALIZATION_LOCALE_DEF = Constants.LANGUAGE_DEFAULT;
	private static final String LOCALIZATION_KNOWN_LOCALES_VAR = "KnownLocales";
	private static final String LOCALIZATION_DATE_VAR = "LocalizationDate";
	private static final String LOCALIZATION_DATE_DEF = "ThereShouldBeSomething";
	private static final String SCREEN_ID_VAR = "StartScreenId";
	private static final String FORCE_DATA_CLEAR_VAR = "LastClearDate";
	public static final String LOGIN_NAME_DEF = "";
	private static final String FORCE_DATA_CLEAR_DEF = "BAD DATE";
	private static final String APP_VERSION_VAR = "Version";
	private static final String LOGIN_NAME_VAR = "Username";
	private static final String PASSWORD_NAME_VAR = "RandomData";
	private static final String APP_VERSION_DEF = "BAD VERSION";
	private static final String DEVICE_MODEL_VAR = "DeviceModel";
	private static final String DEVICE_UID_VAR = "DeviceUID";
	public static final String FACEBOOK_ACCESS_TOKEN_VAR = "FBKey";
	public static final String FACEBOOK_ACCESS_EXPIRES_VAR = "FBExp";
	public static final String FACEBOOK_USER_ID_VAR = "FBUId";
	private static final String KEEP_SCREEN_VAR = "KeepScreenOn";
	private static final boolean KEEP_SCREEN_ON_DEF = true;
	private static final String PRIVACY_ACCEPTED_VAR = "PrivacyAccepted";
	private static final boolean PRIVACY_ACCEPTED_DEF = false;
	private static final String APP_RATED_VAR = "IsAppRated";
	private static final boolean APP_RATED_DEF = false;
	private static final String FIRST_SESSION_DATE_VAR = "FirstSessionDate";
	private static final long FIRST_SESSION_DATE_DEF = 0;
	private static final String FIRST_SESSION_DATE_GMT = "GMT00";
	private static final String USER_SESSION_INDEX_VAR = "SessionIndex";
	private static final int USER_SESSION_INDEX_DEF = 0;

	/**
	 * Without a prior init, mContextRef is null and the first call here throws.
	 */
	private static SharedPreferences getExtData() {
		if(mData == null)
			mData = mContextRef.get().getSharedPreferences(mFilePath, Context.MODE_PRIVATE);

		return mData;
	}

	public static void init(Context context, String aExtFilePath) {
		mContextRef = new WeakReference<Context>(context);
		mFilePath = aExtFilePath;
	}

	/**
	 * Returns false without touching the file for a null or empty list. Otherwise every entry goes
	 * into one editor and a single synchronous commit, and the commit result is returned. A key
	 * repeated in the list keeps its last value.
	 */
	public static boolean setStringData(ArrayList<Entry<String,String>> aValues) {
		boolean result = false;

		if(aValues != null && aValues.size() >= 1) {
			SharedPreferences.Editor editor = getExtData().edit();
			for(Entry<String,String> val:aValues) {
				editor.putString(val.getKey(), val.getValue());
			}
			result = editor.commit();
		}

		return result;
	}

	/**
	 * Follows the same batching and return rules as setStringData, but for ints; a null Integer
	 * value fails when it is unboxed.
	 */
	public static boolean setIntData(ArrayList<Entry<String,Integer>> aValues) {
		boolean result = false;

		if(aValues != null && aValues.size() >= 1) {
			SharedPreferences.Editor editor = getExtData().edit();
			for(Entry<String,Integer> val:aValues) {
				editor.putInt(val.getKey(), val.getValue());
			}
			result = editor.commit();
		}

		return result;
	}

	/**
	 * ScreenId
	 */
	public static void saveStartScreenId() {
		// Stores the id of the screen EEMainActivity shows at the moment of the call.
		setIntData(new ArrayList<Entry<String, Integer>>() {{
			add(new PCSpecifiedEntry<String, Integer>(SCREEN_ID_VAR, EEMainActivity.getScreenContent().getId()));
		}});
	}

	public static EEContentType getStartScreenType () {
		EEContentType ct = null;

		// Integer.MIN_VALUE marks an id that was never saved, so that value cannot itself work as
		// a screen id.
		int screenId = getExtData().getInt(SCREEN_ID_VAR, Integer.MIN_VALUE);

		// A saved id that matches no EEContentType leaves ct null, and the caller receives null.
		if(screenId != Integer.MIN_VALUE) {
			for(EEContentType t:EEContentType.values()) {
				if(t.getId() == screenId){
					ct = t;
					break;
				}
			}
		} else {
			//First app run
			ct = Constants.DEFAULT_CONTENT_TYPE;
		}

		return ct;
	}

	public static void saveLocalizationDate() {
		setStringData(new ArrayList<Entry<String, String>>() {{
			add(new PCSpecifiedEntry<String, String>(LOCALIZATION_DATE_VAR, EEMainActivity.getAPIParams().getLocalizationDate()));
		}});
	}

	public static String getLocalizationDate() {
		// Until something is saved, this returns the fixed LOCALIZATION_DATE_DEF marker rather
		// than a date.
		return getExtData().getString(LOCALIZATION_DATE_VAR, LOCALIZATION_DATE_DEF);//TODO Think about when first run is
	}

	public static void saveLocalization() {
		setStringData(new ArrayList<Entry<String, String>>() {{
			// Only the language code of the current locale is stored; the country and variant are
			// dropped.
			add(new PCSpecifiedEntry<String, String>(LOCALIZATION_LOCALE_VAR, EELocalizationManager.getLocale().getLanguage()));
		}});
	}

	public static String getLocalization() {
		return getExtData().getString(LOCALIZATION_LOCALE_VAR, LOCALIZATION_LOCALE_DEF);
	}

	public static boolean saveKnownLocaleCodes(Set<String> aValues) {
		boolean result = false;

		// Commits synchronously, and unlike setStringData it has no empty-input check, so an empty
		// set is written too.
		SharedPreferences.Editor editor = getExtData().edit();
		result = editor.putStringSet(LOCALIZATION_KNOWN_LOCALES_VAR, aValues).commit();

		return result;
	}

	public static Set<String> getKnownLocaleCodes() {
		// With nothing stored, the result is a one-element set that holds the default language.
		return getExtData().getStringSet(LOCALIZATION_KNOWN_LOCALES_VAR, new HashSet<String>() {{ add(LOCALIZATION_LOCALE_DEF); }});
	}

	/**
	 * AppVersion
	 */
	public static boolean saveAppVersion() {
		boolean result = false;

		try {
			// Both calls need the context: if the weak reference was cleared, get() returns null
			// and this throws instead of returning false.
			PackageInfo pi = mContextRef.get().getPackageManager().getPackageInfo(mContextRef.get().getPackageName(), 0);
			String ver = pi.versionName;
			saveAppVersion(ver);
			// True only means the version name was read; the commit result inside
			// saveAppVersion(String) is not checked.
			result = true;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}

		return result;
	}

	public static void saveAppVersion(final String aValue) {
		setStringData(new ArrayList<Entry<String, String>>() {{
			add(new PCSpecifiedEntry<String, String>(APP_VERSION_VAR, aValue));
		}});
	}

	public static String getAppVersion () {
		return getExtData().getString(APP_VERSION_VAR, APP_VERSION_DEF);
	}

	/**
	 * Clean
	 */
	public static void clear() {
		// Reads the privacy flag before the wipe so acceptance survives a reset; restoring it is a
		// second commit after the clear.
		boolean priv = isPrivacyAccepted();
		getExtData().edit().clear().commit();
		setPrivacyAccepted(priv);
	}

	public static void saveForceClearDate(final String aValue) {
		setStringData(new ArrayList<Entry<String, String>>() {{
			add(new PCSpecifiedEntry<String, String>(FORCE_DATA_CLEAR_VAR, aValue));
		}});
	}

	public static String getForceClearDate () {
		return getExtData().getString(FORCE_DATA_CLEAR_VAR, FORCE_DATA_CLEAR_DEF);
	}

	/**
	 * Login
	 */
	public static LoginSystems getLoginSystem() {
		return getLoginSystem(getExtData());
	}

	public static void saveLoginSystem(LoginSystems aLoginSystem) {
		saveLoginSystem(getExtData(), aLoginSystem);
	}

	public static Map.Entry<String,String> getDeviceInfo() {
		return getDeviceInfo(getExtData());
	}

	public static void saveDeviceInfo() {
		ArrayList<Entry<String,String>> listDevice = new ArrayList<Entry<String,String>>() {{
			add(new PCSpecifiedEntry<String, String>(DEVICE_MODEL_VAR, PCDeviceProfile.getInstance().getDevice()));
			add(new PCSpecifiedEntry<String, String>(DEVICE_UID_VAR, PCDeviceProfile.getInstance().getDeviceUID()));
		}};
		// Model and UID are written through the PCSharedPrefs overload that takes the file
		// explicitly.
		setStringData(getExtData(), listDevice);
	}

	public  static Map.Entry<String,String> getLoginInfo() {
		return getLoginInfo(getExtData());
	}

	public static void saveLoginInfo() {
		ArrayList<Entry<String,String>> listLoginEntry = new ArrayList<Entry<String,String>>() {{
			// The e-mail goes under "Username", and the profile's password goes under the
			// "RandomData" key.
			add(new PCSpecifiedEntry<String, String>(LOGIN_NAME_VAR, PCDeviceProfile.getInstance().getEMail()));
			add(new PCSpecifiedEntry<String, String>(PASSWORD_NAME_VAR, PCDeviceProfile.getInstance().getPassword()));
			// The "Password" key gets a value built only from a new SecureRandom long plus a fixed
			// suffix, passed through strToMD with "SHA-1" and then "MD5". It therefore changes on
			// every call and holds nothing from the profile.
			add(new PCSpecifiedEntry<String, String>("Password",
					PCUtils.strToMD(PCUtils.strToMD(
									(new SecureRandom().nextLong() + "<PASSWORD_SALT>"),
									"SHA-1"),
							"MD5")));
		}};
		setStringData(getExtData(), listLoginEntry);
	}

	/**
	 * Facebook
	 */
	public static Map<String, String> getFacebookCredentials() {
		return getFacebookCredentials(getExtData());
	}

	public static boolean saveFacebookCredentials() {
		return saveFacebookCredentials(getExtData());
	}

	/**
	 * Misc
	 */

	/* Notifications enable/disable */
	public static boolean isNotificationsEnabled() {
		return isNotificationsEnabled(getExtData());
	}
	public static void setNotificationsEnabled(boolean aEnabled) {
		setNotificationsEnabled(getExtData(), aEnabled);
	}

	/* Notifications sound enabled/disabled */
	public static boolean isNotificationSoundEnabled() {
		return isNotificationSoundEnabled(getExtData());
	}
	public static void setNotificationSoundEnabled(boolean aEnabled) {
		setNotificationSoundEnabled(getExtData(), aEnabled);
	}

	/* Notifications vibro enabled/disabled */
	public static boolean isNotificationVibroEnabled() {
		return isNotificationVibroEnabled(getExtData());
	}
	public static void setNotificationVibroEnabled(boolean aEnabled) {
		setNotificationVibroEnabled(getExtData(), aEnabled);
	}

	/* Keep screen on */
	public static boolean isKeepScreenOnEnabled() {
		// Keep-screen-on defaults to true until the user changes it, while privacy acceptance
		// below defaults to false.
		return getExtData().getBoolean(KEEP_SCREEN_VAR, KEEP_SCREEN_ON_DEF);
	}
	public static void setKeepScreenOnEnabled(boolean aEnabled) {
		getExtData().edit().putBoolean(KEEP_SCREEN_VAR, aEnabled).commit();
	}

	/* Privacy Accepted */
	public static boolean isPrivacyAccepted() {
		return getExtData().getBoolean(PRIVACY_ACCEPTED_VAR, PRIVACY_ACCEPTED_DEF);
	}
	public static void setPrivacyAccepted(boolean aEnabled) {
		getExtData().edit().putBoolean(PRIVACY_ACCEPTED_VAR, aEnabled).commit();
	}

	public static int getUserSessionIndex() {
		return getExtData().getInt(USER_SESSION_INDEX_VAR, USER_SESSION_INDEX_DEF);
	}

	public static void incUserSessionIndex() {
		// Reading and writing are two separate steps, not one atomic update; from an empty file
		// the first call stores 1.
		getExtData().edit().putInt(USER_SESSION_INDEX_VAR, getUserSessionIndex() + 1).commit();
	}

	public static boolean isAppRated() {
		return getExtData().getBoolean(APP_RATED_VAR, APP_RATED_DEF);
	}
	public static void setAppRated() {
		getExtData().edit().putBoolean(APP_RATED_VAR, true).commit();
	}

	private static Date currentTimeWithGMT(String aID) {
		// The time zone only affects calendar fields; getTime() gives epoch milliseconds, which
		// are the same for every zone.
		return Calendar.getInstance(TimeZone.getTimeZone(aID)).getTime();
	}

	public static void saveFirstSessionTimestamp() {
		// Stored as epoch milliseconds, and each call overwrites the earlier value, so the caller
		// decides when it really is the first session.
		getExtData().edit().putLong(FIRST_SESSION_DATE_VAR,
				currentTimeWithGMT(FIRST_SESSION_DATE_GMT).getTime()).commit();
	}

	public static long getFirstSessionTimestamp() {
		// A result of 0 means the timestamp was never saved.
		return getExtData().getLong(FIRST_SESSION_DATE_VAR, FIRST_SESSION_DATE_DEF);
	}

	public static int getDaysSinceFirstSession() {
		Date fsDate = new Date(getFirstSessionTimestamp());
		// The elapsed milliseconds from PCDateUtils are divided by DateUtils.DAY_IN_MILLIS
		// (86,400,000), so 172,800,000 ms gives 2. With no saved timestamp the start date is the
		// epoch, which gives a very large count.
		return (int)Math.round(PCDateUtils.millisSinceDate(fsDate, TimeZone.getTimeZone(FIRST_SESSION_DATE_GMT)) / DateUtils.DAY_IN_MILLIS);
	}
}
