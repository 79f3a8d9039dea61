/*
 * Serves UI text by key from per-language SharedPreferences files, keeping one language's strings
 * in memory and tracking which locales the app knows. init stores a weak context reference and
 * picks a locale, setLocale loads that language's map into mCurrentData, and get resolves a key
 * through that map, then the default-language file, then Android string resources, and finally
 * DEFAULT_VALUE. setData writes strings received per language into the preference files and
 * reloads the current map, while createTestData seeds English and Russian files with fixed text.
 * All state is static and shared, so init must run before any call that reads or writes
 * preferences, and the known-locale lists are filled lazily from EEExternalData. Encodes maps a
 * language code to an ISO-8859 charset name for getLocaleEncoding.
 */
package com.talvelio.easyeat.support;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.talvelio.easyeat.Constants;
import com.talvelio.easyeat.EEMainActivity;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.Locale;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

public class EELocalizationManager {
	
	/**
	 * Prefix of the SharedPreferences file names; the language code is appended, e.g.
	 * "com.talvelio.easyeat.strings.ru".
	 */
	public static final String EXTERNAL_STRINGS_FILE_MASK = "com.talvelio.easyeat.strings.";
	/**
	 * Sentinel that get returns when a key is found in no source or its stored value is not a
	 * string; setTextForView treats it as a signal to leave the view as it is.
	 */
	public static final String DEFAULT_VALUE = "<ERROR_LOCALE_STRING_NAME>";
	
	/**
	 * Held weakly so the manager does not keep the context alive. Every method that opens
	 * preferences or resources dereferences mContext.get(), so init must have run and the context
	 * must still be reachable.
	 */
	private static WeakReference<Context> mContext;
	/**
	 * Current locale, built lazily from the stored localization code by getLocale and replaced by
	 * setLocale and by initSystemLocale. initSystemLocale changes it without reloading
	 * mCurrentData, so the two can refer to different languages until the next setLocale.
	 */
	private static Locale mLocale;
	/**
	 * Strings of the active language, copied from its preference file. It is null until the first
	 * setLocale; get loads it on demand, and setData reloads it after writing new strings.
	 */
	private static LinkedHashMap<String, String> mCurrentData;
	/**
	 * Parallel to mKnownLanguages: setKnownLocales fills both in one pass, so index i in each list
	 * refers to the same language code. Order follows the iteration order of the source set.
	 */
	private static LinkedList<Locale> mKnownLocales = new LinkedList<Locale>();
	/**
	 * Upper-cased display names of the known locales, each written in its own language; for
	 * example, code "de" gives "DEUTSCH".
	 */
	private static ArrayList<String> mKnownLanguages = new ArrayList<String>();
	/**
	 * Set by init and read only by the no-argument getData, which setData uses for its reload.
	 * When true, that reload follows the device language rather than the current locale.
	 */
	private static boolean mOnFly;
	
	/**
	 * Looks up an ISO-8859 charset name by language code. Each list holds the charset name at
	 * index 0, followed by the language codes it covers.
	 */
	private static class Encodes {
		
		private final static String defISOEncodeName = "ISO-8859-1";

		/**
		 * Double-brace initialization: an anonymous ArrayList subclass whose instance initializer
		 * fills the list, which is why each list declares a serialVersionUID (ArrayList is
		 * Serializable). Entries go in at explicit indexes in order, so index 0 must stay the
		 * charset name that getISOEncodeName returns.
		 */
		public final static ArrayList<String> ISO_8859_1 = new ArrayList<String>() {
			private static final long serialVersionUID = 1L;
				{
					add(0, "ISO-8859-1");
					add(1, "en");
					add(2, "nl");
					add(3, "ga");
					add(4, "is");
					add(5, "es");
					add(6, "it");
					add(7, "de");
					add(8, "no");
					add(9, "pt");
					add(10, "rm");
					add(11, "fo");
					add(12, "sv");
					add(13, "gd");
				}
		};

		public final static ArrayList<String> ISO_8859_2 = new ArrayList<String>() {
			private static final long serialVersionUID = 1L;
				{
					add(0, "ISO-8859-2");
					add(1, "bs");
					add(2, "pl");
					add(3, "sk");
					add(4, "sl");
					add(5, "sr");
					add(6, "cs");
				}
		};

		public final static ArrayList<String> ISO_8859_3 = new ArrayList<String>() {
			private static final long serialVersionUID = 1L;
				{
					add(0, "ISO-8859-3");
					add(1, "mt");
					add(2, "tr");
					add(3, "eo");
				}
		};

		public final static ArrayList<String> ISO_8859_4 = new ArrayList<String>() {
			private static final long serialVersionUID = 1L;
				{
					add(0, "ISO-8859-4");
					add(1, "kl");
					add(2, "et");
					add(3, "lv");
					add(4, "lt");
				}
		};

		public final static ArrayList<String> ISO_8859_5 = new ArrayList<String>() {
			private static final long serialVersionUID = 1L;
				{
					add(0, "ISO-8859-5");
					add(1, "be");
					add(2, "bg");
					add(3, "mk");
					add(4, "ru");
					// Code "sr" is also in ISO_8859_2. Since getISOEncodeName tests ISO_8859_2
					// first, "sr" resolves to ISO-8859-2.
					add(5, "sr");
				}
		};

		/**
		 * Tests the lists from ISO_8859_1 to ISO_8859_5 in order and returns index 0 of the first
		 * list that contains the locale's language code, so the first match wins. Example: "ru" is
		 * absent from lists 1 to 4 and found in list 5, giving "ISO-8859-5". A code in no list,
		 * such as "ja", gets defISOEncodeName.
		 */
		public static String getISOEncodeName(Locale locale) {
			return  ISO_8859_1.contains(locale.getLanguage()) ?
					ISO_8859_1.get(0) : ISO_8859_2.contains(locale.getLanguage()) ?
					ISO_8859_2.get(0) : ISO_8859_3.contains(locale.getLanguage()) ?
					ISO_8859_3.get(0) : ISO_8859_4.contains(locale.getLanguage()) ?
					ISO_8859_4.get(0) : ISO_8859_5.contains(locale.getLanguage()) ?
					ISO_8859_5.get(0) : defISOEncodeName;
		}
	}
	
	/**
	 * Returns the live shared list, not a copy. When the list is empty it loads the stored codes,
	 * with save false because the codes have just been read from storage. If storage holds no
	 * codes, the list stays empty and the load repeats on every call.
	 */
	public static LinkedList<Locale> getKnownLocales() {
		if (mKnownLocales.isEmpty()) {
			setKnownLocales(EEExternalData.getKnownLocaleCodes(), false);
		}
		return mKnownLocales;
	}
	
	/**
	 * Performs the same lazy load as getKnownLocales. One setKnownLocales call fills both lists,
	 * so calling either getter also populates the other.
	 */
	public static ArrayList<String> getKnownLanguages() {
		if (mKnownLanguages.isEmpty()) {
			setKnownLocales(EEExternalData.getKnownLocaleCodes(), false);
		}
		return mKnownLanguages;
	}
	
	/**
	 * Rebuilds both lists from scratch. Clearing first keeps them parallel and drops locales no
	 * longer in the set. With save true, the set is also persisted through EEExternalData.
	 */
	private static void setKnownLocales(Set<String> value, boolean save) {
		Locale loc;
		mKnownLocales.clear();
		mKnownLanguages.clear();
		for(String lang : value) {
			// new Locale(lang) takes the code as given, and getDisplayLanguage(loc) renders the
			// name in that same language before it is upper-cased.
			loc = new Locale(lang);
			mKnownLocales.add(loc);
			mKnownLanguages.add(loc.getDisplayLanguage(loc).toUpperCase());
		}
		if (save) {
			EEExternalData.saveKnownLocaleCodes(value);
		}
	}
	
	/**
	 * Public entry point for a code array. Null or empty input returns false and leaves the lists
	 * and storage untouched. Duplicates collapse in the HashSet, so {"en", "ru", "en"} yields two
	 * locales, in hash order rather than array order, and that set is saved.
	 */
	public static boolean setKnownLocales(String[] value) {
		if (null == value || value.length < 1)
			return false;
		Set<String> keyset = new HashSet<String>(Arrays.asList(value));
		setKnownLocales(keyset, true);
		return true;
	}
	
	/**
	 * Creates the locale from the stored localization code the first time it is needed; later
	 * calls return the same object. That matters for the reference comparison in setLocale(Locale,
	 * boolean).
	 */
	public static Locale getLocale() {
		if (null == mLocale) {
			mLocale = new Locale(EEExternalData.getLocalization());
		}
		return mLocale;
	}
	
	/**
	 * Must run before other calls that touch preferences. A non-null code takes precedence, and
	 * null falls back to the stored localization. An empty code makes setLocale return false
	 * without loading; if nothing was loaded before, get then loads the stored localization on
	 * first use because mCurrentData is still null.
	 */
	public static void init(Context context, String systemLanguageCode, boolean onFly) {
		mContext = new WeakReference<Context>(context);
		if (null != systemLanguageCode) {
			setLocale(systemLanguageCode);
		}
		else {
			setLocale(EEExternalData.getLocalization());
		}
		// Stored after the locale is loaded. setLocale does not read mOnFly, so this order does
		// not affect the initial load.
		mOnFly = onFly;
	}
	
	/**
	 * Replaces mLocale with the device configuration's locale and returns its language code.
	 * mCurrentData keeps the previous language's strings.
	 */
	public static String initSystemLocale() {
		mLocale = mContext.get().getResources().getConfiguration().locale;
		return getLocale().getLanguage();
	}
	
	/**
	 * An instance method, unlike the rest of the class, so it needs an EELocalizationManager
	 * object. Returns the charset that Encodes.getISOEncodeName picks for the current locale's
	 * language.
	 */
	public String getLocaleEncoding() {
		return Encodes.getISOEncodeName(getLocale());
	}

	/**
	 * Reads the device language through initSystemLocale, so calling this also switches mLocale to
	 * the device locale. A null or empty code falls back to getLocale().getLanguage().
	 */
	private static String getSystemLanguageCode() {
		String scl = initSystemLocale();
		if (null == scl || scl.isEmpty()) {
			scl = getLocale().getLanguage();
		}
		return scl;
	}
	
	/**
	 * Reads the whole preference file of Constants.LANGUAGE_DEFAULT into a fresh LinkedHashMap on
	 * each call, and get calls it for every key missing from the current map. The cast is
	 * unchecked, so a non-string value surfaces only when get assigns it to a String.
	 */
	private static LinkedHashMap<String, String> getDefaultData() {
		SharedPreferences pref = mContext.get().getSharedPreferences(EXTERNAL_STRINGS_FILE_MASK + Constants.LANGUAGE_DEFAULT, Context.MODE_PRIVATE);
		return new LinkedHashMap<String, String>((Map<String, String>)pref.getAll());
	}
	
	@SuppressWarnings("unchecked")
	private static LinkedHashMap<String, String> getData(String language) {
		SharedPreferences pref = mContext.get().getSharedPreferences(EXTERNAL_STRINGS_FILE_MASK + language, Context.MODE_PRIVATE);
		return (pref != null ? new LinkedHashMap<String, String>((Map<String, String>)pref.getAll()) : getDefaultData());
	}
	
	/**
	 * Chooses which language to load: the device language when mOnFly is true, which also switches
	 * mLocale through getSystemLanguageCode; otherwise the current locale.
	 */
	private static LinkedHashMap<String, String> getData() {
		return mOnFly ? getData(getSystemLanguageCode()) : getData(getLocale().getLanguage());
	}
	
	/**
	 * Resolves a key in four steps: the current language map, the default-language file, an
	 * Android string resource of the same name, and finally DEFAULT_VALUE, so the result is never
	 * null. A key stored with an empty string returns "" and does not fall through, because only
	 * null triggers the next step.
	 */
	public static String get(String key) {
		
		if (null == mCurrentData) {
			/* Load the strings of the stored localization on first use */
			setLocale(EEExternalData.getLocalization());
		}
		
		String result;
		
		try {
			// The unchecked map can hold non-string values. Reading one into result throws
			// ClassCastException here or at the default lookup, and the catch turns it into
			// DEFAULT_VALUE.
			result = mCurrentData.get(key);
			if (null == result) {
				result = getDefaultData().get(key);
			}
			if (null == result) {
				// getIdentifier returns 0 when no string resource has this name, hence the strID >
				// 0 test. Example: a key absent from both preference files but defined as a string
				// resource in the app is still resolved here.
				int strID = mContext.get().getResources().getIdentifier(key, "string", mContext.get().getPackageName());
				if (strID > 0) {
					result = mContext.get().getString(strID);
				}
				else {
					result = DEFAULT_VALUE;
				}
			}
		}
		catch (ClassCastException e) {
			// The trace is printed and the lookup ends with the sentinel instead of propagating
			// the exception to the caller.
			e.printStackTrace();
			result = DEFAULT_VALUE;
		}
		
		return result;
	}
	
	/**
	 * Takes a map of language code to (key to text) and writes each language into its own
	 * preference file. Keys not in the input are kept, because the editor only adds or overwrites.
	 * Returns false only for null input; an empty map still records the localization date and
	 * reloads the current strings.
	 */
	public static boolean setData(HashMap<String, HashMap<String, String>> data) {
		if (null == data)
			return false;
		SharedPreferences pref; 
		HashMap<String, String> strings;
		Iterator<Entry<String, HashMap<String, String>>> datai = data.entrySet().iterator();
		Entry<String, HashMap<String, String>> lang;
		Iterator<Entry<String, String>> stringsi;
		Entry<String, String> string;
		SharedPreferences.Editor editor;
		while (datai.hasNext()) {
			lang = datai.next();
			// Uses the same file naming as getData, so the written keys are what later loads of
			// that language read.
			pref =  mContext.get().getSharedPreferences(EXTERNAL_STRINGS_FILE_MASK + lang.getKey(), Context.MODE_PRIVATE);
			editor = pref.edit();
			strings = lang.getValue();
			stringsi = strings.entrySet().iterator();
			while (stringsi.hasNext()) {
				string = stringsi.next();
				// Turns the two-character escapes backslash-n and backslash-t in received text
				// into a real newline and tab. For example, text arriving as the four characters
				// a, backslash, n, b is stored as three: a, newline, b.
				editor.putString(string.getKey(), string.getValue().replace("\\n", "\n").replace("\\t", "\t"));
			}
			// commit writes synchronously, so each language's file is complete before the reload
			// below reads it.
			editor.commit();
		}
		// isLocalizationUpdated compares this stored date with the date the server reports.
		EEExternalData.saveLocalizationDate();
		// Reloads only after all files are written, so the in-memory strings include the new
		// texts. With mOnFly set, the reload follows the device language.
		mCurrentData = getData();
		return true;
	}
	
	/**
	 * Returns false for null, or when strings are already loaded and locale is the very object
	 * getLocale returns. The == test compares references, so an equal but distinct Locale, such as
	 * a second new Locale("ru"), still reloads. Otherwise it loads that language's map and, when
	 * save is true, asks EEExternalData to persist the localization.
	 */
	public static boolean setLocale(Locale locale, boolean save) {
		if (null == locale || (null != mLocale && null != mCurrentData && locale == getLocale()))
			return false;
		mLocale = locale;
		mCurrentData = getData(locale.getLanguage());
		if (save) {
			EEExternalData.saveLocalization();
		}
		return true;
	}
	
	/**
	 * Builds a new Locale on each call, so the reference check in the overload never matches and
	 * the strings are reloaded every time; this choice is never saved. An empty code returns
	 * false. The code must not be null, since isEmpty is called on it.
	 */
	public static boolean setLocale(String systemLanguageCode) {
		if (!systemLanguageCode.isEmpty()) {
			return setLocale(new Locale(systemLanguageCode), false);
		}
		else 
			return false;
	}
	
	/**
	 * Looks the text up through get and writes it only if it resolved to a non-empty string, so an
	 * unknown key leaves the view's existing text in place. Views that are not text views are
	 * ignored.
	 */
	public static void setTextForView(String key, View view) {
		String t = get(key);
		if (t.equals(DEFAULT_VALUE) || t.isEmpty())
			return;
		if (view instanceof TextView) {
			((TextView)view).setText(t);
		}
		else if ((view instanceof EditText)) {
			((EditText)view).setText(t);
		}
		else if ((view instanceof Button)) {
			((Button)view).setText(t);
		}
	}
	
	/**
	 * True only when the stored localization date matches the date in the API parameters and the
	 * stored localization code matches the current locale's language, both compared ignoring case.
	 * Example: stored "ru", current "ru" and equal dates give true; after initSystemLocale
	 * switches mLocale to "en", it gives false.
	 */
	public static boolean isLocalizationUpdated() {
		return EEExternalData.getLocalizationDate().equalsIgnoreCase(EEMainActivity.getAPIParams().getLocalizationDate()) &&
				EEExternalData.getLocalization().equalsIgnoreCase(EELocalizationManager.getLocale().getLanguage());
	}
	
	/**
	 * Seeds two preference files with fixed strings, English under "en" and Russian under "ru",
	 * each committed once after all its puts. putString overwrites keys of the same name and
	 * leaves others. These Java literals already contain real newlines and tabs, so setData's
	 * escape conversion plays no part. It is an instance method, so it needs an object of this
	 * class, and init must have run.
	 */
	public void createTestData() {
		// Locale.ENGLISH.getLanguage() is "en", so this opens "com.talvelio.easyeat.strings.en".
		SharedPreferences sp = mContext.get().getSharedPreferences(EXTERNAL_STRINGS_FILE_MASK + Locale.ENGLISH.getLanguage(), Context.MODE_PRIVATE);
		SharedPreferences.Editor ee;
		ee = sp.edit();
		// --------------------------------------------------
		// [1...]
		// App [App...]
		ee.putString("app_name", "Mealplanner.example");
		ee.putString("action_settings", "Settings");
		// -- Errors --
		ee.putString("app_post_fail", "Invalid request!");
		ee.putString("app_empty_input_fields", "Please fill all of mandatory fields!");
		ee.putString("app_email_not_compare", "Make sure that E-mail and Re-typed e-mail are equal!");
		ee.putString("app_passs_not_compare", "Make sure that password and re-typed password are equal!");
		ee.putString("app_wait_response", "Please wait while connecting to the server!");
		ee.putString("app_invalid_session", "The session timed out or invalid!");
		ee.putString("app_invalid_user", "The specified pair of login-password is not valid!");
		// Alerts
		ee.putString("app_alert_ina_title", "Error!");
		ee.putString("app_alert_ina_msg", "Please sure that Internet accessible and restart the application!");
		ee.putString("app_alert_ist_msg", "Session error or device had lost connection with the server!");
		// Notifications
		ee.putString("app_notification_title", "Attention!");
		ee.putString("app_notification_success", "Success!");
		ee.putString("app_notification_confirmation", "Your credentials accepted. Please, check your e-mail for confirmation code!");
		// [...1]


		// --------------------------------------------------
		// [2...]
		ee.putString("login_label_new_user", "I am new user");
		// [...2]


		// --------------------------------------------------
		// [3...]
		// First page [First...]
		ee.putString("first_label_title", "EASY EAT");
		ee.putString("first_label_register", "NEW USER");
		ee.putString("first_label_login", "LOG IN");
		// [...3]


		// --------------------------------------------------
		// [4...]
		// Login page [Login...]
		ee.putString("login_label_title", "EASY EAT");
		ee.putString("login_label_login", "Login:");
		ee.putString("login_label_pass", "Password:");
		ee.putString("login_hint_login", "USERNAME");
		ee.putString("login_hint_pass", "PASSWORD");
		ee.putString("login_button_login", "LOG IN");
		ee.putString("login_button_facebook", "LOGIN WITH FACEBOOK");
		ee.putString("login_button_forgot", "Forgot your password?");
		// [...4]


		// --------------------------------------------------
		// [5...]
		// Registration page [Registration...]
		ee.putString("registration_label_title", "REGISTER");
		ee.putString("registration_label_firstName", "First name:");
		ee.putString("registration_label_lastName", "Last name:");
		ee.putString("registration_label_email", "Email adress:");
		ee.putString("registration_label_reemail", "Repeat email adress:");
		ee.putString("registration_label_password", "Password:");
		ee.putString("registration_label_repassword", "Re-enter Password:");
		ee.putString("registration_button_register", "CREATE ACCOUNT");
		// [...5]


		// --------------------------------------------------
		// [6...]
		// NewUser page [newUser...]
		ee.putString("newUser_label_title", "Please, introduce yourself:");
		ee.putString("newUser_label_FirstName", "First name:");
		ee.putString("newUser_label_LastName", "Last name:");
		ee.putString("newUser_label_eMail", "E-Mail:");
		ee.putString("newUser_label_password", "Password:");
		ee.putString("newUser_label_repassword", "Repeat the password:");
		ee.putString("newUser_hint_FirstName", "your First name");
		ee.putString("newUser_hint_LastName", "your Last name");
		ee.putString("newUser_hint_eMail", "your e-mail");
		ee.putString("newUser_hint_password", "your password");
		ee.putString("newUser_hint_repassword", "password again");
		ee.putString("newUser_label_Agree_0", " I agree to the ");
		ee.putString("newUser_label_Agree_1", "Terms and Conditions");
		ee.putString("newUser_button_register", "Register");
		ee.putString("newUser_msg_disagree", "You must agree to the terms and conditions to continue!");
		// [...6]


		// --------------------------------------------------
		// [7...]
		// Waiting page [waiting...]
		ee.putString("waiting_label_wait", "Please wait...");
		// [...7]


		// --------------------------------------------------
		// [8...]
		// Notification page [notification...]
		ee.putString("notification_title_error", "Error!");
		ee.putString("notification_duplicate_login", "This username already exists!");
		ee.putString("notification_wrong_password", "Password less than 6 characters not allowed!");
		ee.putString("notification_bad_email", "Wrong e-mail!");
		ee.putString("notification_title_felicitation", "Congratulations!");
		ee.putString("notification_subscribe_success", "You subscribed for EasyEat services!");
		ee.putString("notification_subscribe_fail", "Subscribe failed!");
		ee.putString("notification_subscribe_error", "Error during subscription! Please, restart application and try to subscribe again.");
		ee.putString("notification_subscribe_updated", "Your payment data updated with your GooglePlay subscription!");
		ee.putString("notification_subscribe_duplicate", "Please use your own device to subscribe or remove subscribed GooglePlay account from the device!");
		ee.putString("notification_subscribe_not_chosed", "Please choose any available subscription first!");
		ee.putString("notification_session_updated_title", "Session updated!");
		ee.putString("notification_session_updated_message", "Session successfully updated due timed out, please re-login.");
		ee.putString("notification_account_google_only", "You must use your GooglePlay account to access this feature!");
		ee.putString("notification_account_facebook_create", "We will create EasyEat account for you using your data. The password auto-generated, please change it!");
		ee.putString("notification_subscription_not_allowed", "Please use your own device or device\'s main Google Play account if you wish to subscribe using Google Play Billing system!");
		ee.putString("notification_cant_access_to", "Can not access to ");
		ee.putString("notification_payment_not_supported", "Sorry, your country not supported yet ;(");
		// [...8]


		// --------------------------------------------------
		// [9...]
		// Dialogs [dialog...]
		ee.putString("dialog_title_choose_destination", "Choose destination");
		// [...9]


		// --------------------------------------------------
		// [10...]
		// Payment offers page [offers...]
		ee.putString("offers_label_title", "PAYMENT");
		ee.putString("offers_label_offers", "PLEASE CHOOSE A PACKAGE");
		ee.putString("offers_label_voucher", "COUPON CODE");
		ee.putString("offers_label_special", "If you are not happy with results we offer full refund up to 30 days from purchase");
		ee.putString("offers_button_pay", "LET\u2019S DO IT");
		// The leading space keeps the word apart from any text it is appended to; the Russian file
		// uses a tab for the same keys.
		ee.putString("offer_description_month", " month");
		ee.putString("offer_description_months", " months");
		ee.putString("offer_button_pay", "PAY");		
		// [...10]


		// --------------------------------------------------
		// [11...]
		// Voucher dialog [voucher...]
		ee.putString("voucher_title_message", "You got a message!");
		ee.putString("voucher_title_other", "Your voucher gives you:");
		ee.putString("voucher_description_and", " and ");
		ee.putString("voucher_description_discount", " discount for payment offers!");
		ee.putString("voucher_description_access", "Free access to EasyEat services for ");
		// [...11]


		// --------------------------------------------------
		// [12...]
		// Payment results dialogs [payment...]
		ee.putString("payment_expired_title", "It\'s a pity ;(");
		ee.putString("payment_expired_message", "You payment order has expired!");
		ee.putString("payment_canceled_title", "It\'s a pity ;(");
		ee.putString("payment_canceled_message", "You payment order refused!");
		ee.putString("payment_accepted_title", "Congratulations!");
		ee.putString("payment_accepted_message", "Your payment order accepted!");
		// [...12]
		
		
		// --------------------------------------------------
		// [14...]
		// Profile creation page [profile...]
		ee.putString("profile_create_title", "CREATE A PROFILE");
		ee.putString("profile_body_birthday", "Your Birthday");
		ee.putString("profile_body_gender", "Gender");
		ee.putString("profile_body_male", "MALE");
		ee.putString("profile_body_female", "FEMALE");
		ee.putString("profile_body_weight", "Current weight");
		ee.putString("profile_body_height", "Current height");
		ee.putString("profile_body_body", "Choose your bodytype");
		ee.putString("profile_body_ecto_perc", "10-15%");
		ee.putString("profile_body_meso_perc", "15-20%");
		ee.putString("profile_body_endo_perc", "20-...%");
		ee.putString("profile_body_ectomorph", "THE ECTOMORPH BODY TYPE");
		ee.putString("profile_body_mesomorph", "THE MESOMORPH BODY TYPE");
		ee.putString("profile_body_endomorph", "THE ENDOMORPH BODY TYPE");
		ee.putString("profile_body_ecto_desc", "The ectomorph body description...");
		ee.putString("profile_body_meso_desc", "The mesomorph body description...");
		ee.putString("profile_body_endo_desc", "The endomorph body description...");
		ee.putString("profile_life_lifestyle", "Lifestyle");
		ee.putString("profile_life_lifeActive_0", "I do not train at all");
		ee.putString("profile_life_lifeActive_0_desc", "Description...;");
		ee.putString("profile_life_lifeActive_1", "Light training 1-2 times a week");
		// The \t escapes become real tab characters in the stored text.
		ee.putString("profile_life_lifeActive_1_desc", "One training is at least 45 minutes of active moving.\tIf you train a lot longer, count more than one training time.\tWalking is not training.");
		ee.putString("profile_life_lifeActive_2", "Medium active. Training 3-5 times a week");
		ee.putString("profile_life_lifeActive_2_desc", "Description...");
		ee.putString("profile_life_lifeActive_3", "Very active. Medium training 5-7 times a week");
		ee.putString("profile_life_lifeActive_3_desc", "Description...");
		ee.putString("profile_life_lifeActive_4", "Physically active work or very heavy training every day");
		ee.putString("profile_life_lifeActive_4_desc", "Description...");
		ee.putString("profile_life_purpose", "Would you like to");
		ee.putString("profile_life_loose", "Loose weight");
		ee.putString("profile_life_gain", "Gain weight");
		ee.putString("profile_life_keep", "Keep my weight and eat healthy");
		ee.putString("profile_life_allergies", "My allergies");
		ee.putString("profile_life_allergies_0", "Nuts");
		ee.putString("profile_life_allergies_1", "Soja");
		ee.putString("profile_life_allergies_2", "Wheat");
		ee.putString("profile_life_allergies_3", "Egs");
		ee.putString("profile_life_allergies_4", "Lactose");
		ee.putString("profile_life_allergies_comment", "If you don\'t have any of mentioned allergies, leave empty");
		ee.putString("profile_error_birthdate", "You forgot to specify the date of birth!\n");
		ee.putString("profile_error_weight", "You forgot to specify your weight!\n");
		ee.putString("profile_error_height", "You forgot to specify your height!\n");
		ee.putString("profile_error_body_or_purpose", "You forgot to specify the body type or your purpose!");
		ee.putString("profile_end_resume", "That's it we're done.\nAll your details were saved automatically");
		ee.putString("profile_end_finish", "GREAT, LET\'S GO AND CHANGE MY LIFE");
		

		// by code errors [error...]
		ee.putString("error_unknown", "Unknown error! Read request and response data for more info.");
		ee.putString("error_security", "Security key not valid! Read request or response data for more info.");
		ee.putString("error_request_data", "Request data malformed! Read request data for more info.");
		ee.putString("error_response_data", "Response data malformed! Read response data for more info.");
		ee.putString("error_response_validation", "Error or stack on response validation step! Read response data for more info.");
		ee.putString("error_payment_info_create", "EEPaymentInfo instance creation failed!");
		ee.putString("error_encoding_external_string", "External string encoding failed!");
		ee.putString("error_nullpointer", "Nullpointer object found!");
		ee.putString("gpl_dialog_retry_title", "GooglPlay licensing error!");
		ee.putString("gpl_dialog_retry_message", "GooglePlay licensing failed! Would you like to retry the process?");
		ee.putString("gpl_dialog_gotomarket_message", "You may not own the application, would you go to the GooglePlay market to resolve this problem?");
		// The Russian block below stores the same test text under this key.
		ee.putString("terms_and_conditions", "This string is test text of the Terms and Conditions for test it's functionality that must be used for real terms and conditions and bla-bla-bla also that affects not only your solution but everything in this world that must to agree with my point about the terms and conditions or will be crush with another that can't agree with my point and bla-bla-bla...");
		// --------------------------------------------------
		
		
		
		ee.commit();

		//Local translation for view strings

		sp = mContext.get().getSharedPreferences(EXTERNAL_STRINGS_FILE_MASK + "ru", Context.MODE_PRIVATE);
		// The Russian keys overlap the English set only partly. app_name, first_label_title and
		// the gpl_dialog keys, among others, are absent here, so with "ru" active get falls back
		// for them to the default-language file and then to resources. title_section1 to 3 and
		// action_example exist only in this file.
		ee = sp.edit();
		
		// --------------------------------------------------
		// [1...]
		// App [App...]
		ee.putString("title_section1", "Секция 1");
		ee.putString("title_section2", "Секция 2");
		ee.putString("title_section3", "Секция 3");
		ee.putString("action_example", "Пример действия");
		ee.putString("action_settings", "Настройки");
		// -- Errors --
		ee.putString("app_post_fail", "Неверный запрос!");
		ee.putString("app_empty_input_fields", "Пожалуйста, заполните все обязательные поля!");
		ee.putString("app_email_not_compare", "Убедитесь, что адрес эл.почты и его повтор совпадают!");
		ee.putString("app_passs_not_compare", "Убедитесь, что пароль и повторные пароль совпадают!");
		ee.putString("app_wait_response", "Пожалуйста, подождите подключения к серверу!");
		ee.putString("app_invalid_session", "Сессия истекла или недопустима!");
		ee.putString("app_invalid_user", "Указанная пара логин-пароль недопустима!");
		// Alerts
		ee.putString("app_alert_ina_title", "Ошибка!");
		ee.putString("app_alert_ina_msg", "Пожалуйста, убедитесь что Интернет доступен и перезапустите приложение!");
		ee.putString("app_alert_ist_msg", "Ошибка сессии или устройство потеряло связь с сервером!");
		// Notifications
		ee.putString("app_notification_title", "Внимание!");
		ee.putString("app_notification_success", "Получилось!");
		ee.putString("app_notification_confirmation", "Ваши данные приняты. Пожалуйста проверьте свой e-mail для получения кода подтверждения!");
		// [...1]


		// --------------------------------------------------
		// [2...]
		ee.putString("login_label_new_user", "Я новый пользователь");
		ee.putString("first_label_register", "РЕГИСТРАЦИЯ");
		ee.putString("first_label_login", "ВОЙТИ");
		ee.putString("registration_label_title", "РЕГИСТРАЦИЯ");
		ee.putString("registration_label_firstName", "Имя:");
		ee.putString("registration_label_lastName", "Фамилия:");
		ee.putString("registration_label_email", "Адрес эл.почты:");
		ee.putString("registration_label_reemail", "Повторите e-mail:");
		ee.putString("registration_label_password", "Пароль:");
		ee.putString("registration_label_repassword", "Повторите пароль:");
		ee.putString("registration_button_register", "СОЗДАТЬ УЧЕТНУЮ ЗАПИСЬ");
		// [...2]


		// --------------------------------------------------
		// [4...]
		// Login page [Login...]
		ee.putString("login_label_login", "Логин:");
		ee.putString("login_label_pass", "Пароль:");
		ee.putString("login_hint_login", "ЛОГИН");
		ee.putString("login_hint_pass", "ПАРОЛЬ");
		ee.putString("login_button_login", "ВОЙТИ");
		// This key holds English text in the Russian file, and get returns it as stored because
		// the current map is checked first.
		ee.putString("login_button_facebook", "LOGIN WITH FACEBOOK");
		ee.putString("login_button_forgot", "Забыли свой пароль?");
		// [...4]


		// --------------------------------------------------
		// [6...]
		// NewUser page [newUser...]
		ee.putString("newUser_label_title", "Пожалуйста, представьтесь:");
		ee.putString("newUser_label_FirstName", "Имя:");
		ee.putString("newUser_label_LastName", "Фамилия:");
		ee.putString("newUser_label_eMail", "E-Mail:");
		ee.putString("newUser_label_password", "Пароль:");
		ee.putString("newUser_label_repassword", "Повторите пароль:");
		ee.putString("newUser_hint_FirstName", "ваше имя");
		ee.putString("newUser_hint_LastName", "ваша фамилия");
		ee.putString("newUser_hint_eMail", "ваш e-mail");
		ee.putString("newUser_hint_password", "укажите пароль");
		ee.putString("newUser_hint_repassword", "повторите пароль");
		ee.putString("newUser_label_Agree_0", " Я согласен с ");
		ee.putString("newUser_label_Agree_1", "Условиями пользования");
		ee.putString("newUser_button_register", "Зарегистрироваться");
		ee.putString("newUser_msg_disagree", "Чтобы продолжить, Вы должны принять Условия пользования!");
		// [...6]


		// --------------------------------------------------
		// [7...]
		// Waiting page [waiting...]
		ee.putString("waiting_label_wait", "Пожалуйста подождите...");
		// [...7]


		// --------------------------------------------------
		// [8...]
		// Notification page [notification...]
		ee.putString("notification_title_error", "Ошибка!");
		ee.putString("notification_duplicate_login", "Такое имя пользователя уже существует!");
		ee.putString("notification_wrong_password", "Пароль не может быть меньше шести символов!");
		ee.putString("notification_bad_email", "Неправильный адрес электронной почты!");
		ee.putString("notification_title_felicitation", "Поздравляем!");
		ee.putString("notification_subscribe_success", "Вы подписались на сервисы EasyEat!");
		ee.putString("notification_subscribe_fail", "Не удалось подписаться!");
		ee.putString("notification_subscribe_error", "Ошибка в процессе подписки! Пожалуйста, перезапустите приложение и попробуйте снова.");
		ee.putString("notification_subscribe_updated", "Ваша платёжная информация обновлена с учётом вашей подписки в GooglePlay.");
		ee.putString("notification_subscribe_duplicate", "Чтобы подписаться, используйте пожалуйта своё личное мобильное устройство или удалите с этого устройства подписанную учётную запись GooglePlay!");
		ee.putString("notification_subscribe_not_chosed", "Сначала, пожалуйста, выберите одну из доступных подписок!");
		ee.putString("notification_session_updated_title", "Сессия обновлена!");
		ee.putString("notification_session_updated_message", "Сессия успешно возобновлена после тайм-аута, повторите авторизацию!");
		ee.putString("notification_account_google_only", "Вы должны использовать свой \u200b\u200bаккаунт GooglePlay для доступа к этой функции!");
		ee.putString("notification_account_facebook_create", "Мы создим для вас учетную запись EasyEat, используя ваши данные. Пароль генерируется автоматически, пожалуйста, измените его!");
		// [...8]


		// --------------------------------------------------
		// [10...]
		// Payment offers page [offers...]
		ee.putString("offers_label_title", "ОПЛАТА");
		ee.putString("offers_label_offers", "ВЫБЕРИТЕ ПАКЕТ ПОДПИСКИ");
		ee.putString("offers_label_voucher", "КОД КУПОНА");
		ee.putString("offers_label_special", "Если вы недовольны результатми, мы гарантируем возврат средств в течение 30-ти дней с момента оплаты!");
		ee.putString("offers_button_pay", "СДЕЛАЕМ ЭТО!");
		// These values begin with a tab where the English file has a space.
		ee.putString("offer_description_month", "\tмесяц");
		ee.putString("offer_description_months", "\tмесяцев");
		ee.putString("offer_button_pay", "ОПЛАТИТЬ");		
		// [...10]


		// --------------------------------------------------
		// [11...]
		// Voucher dialog [voucher...]
		ee.putString("voucher_title_message", "Вам пришло сообщение!");
		ee.putString("voucher_title_other", "Ваш ваучер даёт:");
		ee.putString("voucher_description_and", " и ");
		ee.putString("voucher_description_discount", " скидку на платёжные поручения!");
		ee.putString("voucher_description_access", "Доступ к сервисам EasyEat сроком в ");
		// [...11]


		// --------------------------------------------------
		// [12...]
		// Payment results dialogs [payment...]
		ee.putString("payment_expired_title", "Очень жаль ;(");
		ee.putString("payment_expired_message", "Срок годности платёжного поручения истёк!");
		ee.putString("payment_canceled_title", "Очень жаль ;(");
		ee.putString("payment_canceled_message", "Ваше платёжное поручение отклонено!");
		ee.putString("payment_accepted_title", "Поздравляем!");
		ee.putString("payment_accepted_message", "Ваше платёжное поручение принято!");
		// [...12]
		
		
		// --------------------------------------------------
		// [14...]
		// Profile creation page [profile...]
		ee.putString("profile_create_title", "СОЗДАНИЕ ПРОФИЛЯ");
		ee.putString("profile_body_birthday", "Дата рождения");
		ee.putString("profile_body_gender", "Пол");
		ee.putString("profile_body_male", "МУЖИК");
		ee.putString("profile_body_female", "НЕМУЖИК");
		ee.putString("profile_body_weight", "Жирность");
		ee.putString("profile_body_height", "Длина");
		ee.putString("profile_body_body", "Выберите плотность");
		ee.putString("profile_body_ecto_perc", "10-15%");
		ee.putString("profile_body_meso_perc", "15-20%");
		ee.putString("profile_body_endo_perc", "20-...%");
		ee.putString("profile_body_ectomorph", "THE ECTOMORPH BODY TYPE");
		ee.putString("profile_body_mesomorph", "THE MESOMORPH BODY TYPE");
		ee.putString("profile_body_endomorph", "THE ENDOMORPH BODY TYPE");
		ee.putString("profile_body_ecto_desc", "The ectomorph body description...");
		ee.putString("profile_body_meso_desc", "The mesomorph body description...");
		ee.putString("profile_body_endo_desc", "The endomorph body description...");
		ee.putString("profile_life_lifestyle", "Кто по-жизни");
		ee.putString("profile_life_lifeActive_0", "Вообще полный лаботряс");
		ee.putString("profile_life_lifeActive_0_desc", "Описалово...");
		ee.putString("profile_life_lifeActive_1", "Помогаю маме помешивать супчик");
		// This key and the allergy names below keep English values inside the Russian file.
		// Because they are present, they are served from here, not from the default file.
		ee.putString("profile_life_lifeActive_1_desc", "One training is at least 45 minutes of active moving.\tIf you train a lot longer, count more than one training time.\tWalking is not training.");
		ee.putString("profile_life_lifeActive_2", "Средняя активность (чтобы оно ни значило)");
		ee.putString("profile_life_lifeActive_2_desc", "Описалово...");
		ee.putString("profile_life_lifeActive_3", "Хозяин жигули. Таскаю чугунные зап.части и 'пузыри' 5-7 раз в неделю");
		ee.putString("profile_life_lifeActive_3_desc", "Описалово...");
		ee.putString("profile_life_lifeActive_4", "Качёк! Ежедневно испытываю судьбу на районе");
		ee.putString("profile_life_lifeActive_4_desc", "Описалово...");
		ee.putString("profile_life_purpose", "Чем желаете себя побаловать");
		ee.putString("profile_life_loose", "Стать мешком с костями");
		ee.putString("profile_life_gain", "Меня должно быть много");
		ee.putString("profile_life_keep", "Прикинуться жвачным животным");
		ee.putString("profile_life_allergies", "Мои аллергии");
		ee.putString("profile_life_allergies_0", "Nuts");
		ee.putString("profile_life_allergies_1", "Soja");
		ee.putString("profile_life_allergies_2", "Wheat");
		ee.putString("profile_life_allergies_3", "Egs");
		ee.putString("profile_life_allergies_4", "Lactose");
		ee.putString("profile_life_allergies_comment", "Если у вас нет аллергий, значит вас плохо проверили ;)");
		ee.putString("profile_end_resume", "Всё в-порядке!\nВсе жалкие попытки правильно заполнить профиль сохранены автоматически");
		ee.putString("profile_end_finish", "Отлично, шустрее начинай менять мою жиСть!");
		
		
		
		// by code errors [error...]
		// Not translated yet!
		ee.putString("error_unknown", "Unknown error! Read request and response data for more info.");
		ee.putString("error_security", "Security key not valid! Read request or response data for more info.");
		ee.putString("error_request_data", "Request data malformed! Read request data for more info.");
		ee.putString("error_response_data", "Response data malformed! Read response data for more info.");
		ee.putString("error_response_validation", "Error or stack on response validation step! Read response data for more info.");
		ee.putString("error_payment_info_create", "EEPaymentInfo instance creation failed!");
		ee.putString("error_encoding_external_string", "External string encoding failed!");
		ee.putString("error_nullpointer", "Nullpointer object found!");
		ee.putString("terms_and_conditions", "This string is test text of the Terms and Conditions for test it's functionality that must be used for real terms and conditions and bla-bla-bla also that affects not only your solution but everything in this world that must to agree with my point about the terms and conditions or will be crush with another that can't agree with my point and bla-bla-bla...");
		// --------------------------------------------------
		
		
		
		ee.commit();
	}
}
