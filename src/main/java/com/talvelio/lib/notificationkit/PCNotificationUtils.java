/*
 * Turns push-notification payloads into Android notifications and sends the user's answer back to
 * a server. parseDataJSON copies a JSON payload into an Intent's extras and gives it the next id
 * from the shared counter PCNotificationConfig.NOTIFICATION_ID. buildNotification then reads those
 * extras to set text, icons, sound, vibration, action buttons or a rating layout, and the content
 * and delete pending intents. Those pending intents carry a chosen subset of the extras to
 * PCNotificationActivity or to a broadcast. handleNotificationAction then either opens the app or
 * posts the JSON from composeResponseData through sendNotificationResponse. Most branches are
 * switched by static flags in PCNotificationConfig.
 */
package com.talvelio.lib.notificationkit;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.TaskStackBuilder;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Icon;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.util.Base64;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.RemoteViews;

import com.talvelio.lib.PCDeviceProfile;
import com.talvelio.lib.PCLog;
import com.talvelio.lib.PCSharedPrefs;
import com.talvelio.lib.PCUtils;
import com.talvelio.lib.guikit.PCFileBrowser;
import com.talvelio.lib.guikit.PCGUIUtils;
import com.talvelio.lib.webkit.PCRequestProperties;
import com.talvelio.lib.webkit.PCWebUtils;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds only static helpers and keeps no instance state; the mutable state it touches is the
 * counters in PCNotificationConfig, which parseDataJSON and showDefaultNotification update.
 */
@SuppressWarnings("unused")
public class PCNotificationUtils {
	/**
	 * Tag for most log calls here; parseDataJSON, showTestEnvironment and sendNotificationResponse
	 * pass their own literal tags instead.
	 */
	private static final String LOG_TAG = "Notification utilities";

	/**
	 * Builds Android Notification object from intent
	 * with extras constructed as described in the sample JSON:
	 * <code><pre>
	 *
	 * 	{
	 * 		"title": "Here is title of the notification",
	 * 		"message": "Here is some text which will show up during the notification",
	 * 		"url": "http://push-test.example/android/",
	 * 		"sound": "default",
	 * 		"vibro": [0,100,200,300],
	 * 		"icon": "thumbup",
	 * 		"formType": 0,
	 * 		"target": "",
	 * 		"value": "",
	 * 		"buttons": [{"title":"Mark", "value":"1", "iconName":"extthumbup"},
	 * 		{"title":"Unmark", "value":"2", "iconName":"extnothumb"},
	 * 		{"title":"Cancel", "value":"-1", "iconName":"extremove"}],
	 * 		"answerToken": "1234567890abcdefghij",
	 * 		"uuid": "108e3c28-1546-5258-990c-7603f550901e"
	 * 	}
	 * </pre></code>
	 *
	 * @param context required context.
	 * @param intent prepared intent with extras.
	 * @return built Android Notification object.
	 */
	@SuppressLint("NewApi")
	public static Notification buildNotification(Context context, Intent intent) {
		// Precondition: the intent carries extras, normally those written by parseDataJSON; every
		// lookup below reads from this bundle.
		Bundle extras = intent.getExtras();

		// The title has no default, so a payload without one gives a notification with a null
		// content title.
		String title = extras.getString(PCNotificationConfig.DATA_KEY_TITLE);
		
		String message = "";
		// The empty default applies only when the key is absent; a key that is present but holds
		// null leaves message null.
		if( extras.containsKey(PCNotificationConfig.DATA_KEY_MESSAGE) ) {
			message = extras.getString(PCNotificationConfig.DATA_KEY_MESSAGE);
		}

		String url = "";
		if( extras.containsKey(PCNotificationConfig.DATA_KEY_URL) )
			url = extras.getString(PCNotificationConfig.DATA_KEY_URL);
		
		if( PCNotificationConfig.NOTIFY_WITH_URL && url != null && ! url.isEmpty() )
			message = String.format("%s: %s", message, url);

		String sound = extras.getString(PCNotificationConfig.DATA_KEY_SOUND);
		
		// find res id from strings name
		String iconName = extras.getString(PCNotificationConfig.DATA_KEY_ICON);
		// Zero means no resource; any id below 1 from getResId is treated as not found and
		// replaced by the configured default drawable.
		int bigIconId = 0;
		int smallIconId = 0;
		if( iconName != null ) {
			bigIconId = PCUtils.getResId(context, iconName, "drawable");
			// The small icon is looked up under the same name plus NOTIFICATION_ICON_POSTFIX, so
			// one payload name selects a pair of drawables.
			smallIconId = PCUtils.getResId(context, iconName.concat(PCNotificationConfig.NOTIFICATION_ICON_POSTFIX), "drawable");
		}
		if( bigIconId < 1 )
			bigIconId = PCUtils.getResId(context, PCNotificationConfig.NOTIFICATION_DEFAULT_BIG_ICON, "drawable");
		if( smallIconId < 1 )
			smallIconId = PCUtils.getResId(context, PCNotificationConfig.NOTIFICATION_DEFAULT_SMALL_ICON, "drawable");

		// Auto-cancel is turned off when the popup flow is configured, so a tap does not remove
		// the notification; setOnlyAlertOnce stops reposts under the same id and tag from sounding
		// again.
		Notification.Builder notificationBuilder = new Notification.Builder(context)
		 		.setContentTitle(title)
		 		.setContentText(message)
		 		.setAutoCancel(! PCNotificationConfig.USE_NOTIFICATION_POPUP)
				.setOnlyAlertOnce(true);

		// The small icon is set the same way in both branches; only from Lollipop on is the big
		// drawable turned into a bitmap for the large icon.
		if( PCUtils.isAndroidVersionSince(Build.VERSION_CODES.LOLLIPOP) ) {
			notificationBuilder.setSmallIcon(smallIconId);
			notificationBuilder.setLargeIcon(PCGUIUtils.getBitmapForDrawable(context, bigIconId));
		} else {
			notificationBuilder.setSmallIcon(smallIconId);
			notificationBuilder.setLargeIcon((Bitmap) null);
		}

		// set sound & vibration pattern for the notification
		if( sound != null && (sound.isEmpty() || sound.equalsIgnoreCase("nosnd") || sound.equalsIgnoreCase("nosnd.wav")) ) {
			notificationBuilder.setVibrate(null);
			notificationBuilder.setSound(null);
		} else {
			// setDefaults replaces the flags rather than adding to them, so this flag remembers
			// that DEFAULT_VIBRATE was set and lets the sound branch OR it back in.
			boolean useDefaultVibro = false;
			if( PCSharedPrefs.isNotificationVibroEnabled(context, PCNotificationConfig.SHARED_PREFS_CONFIG_PATH) ) {
				if (PCNotificationConfig.NOTIFICATION_VIBRO_USE_DEFAULT) {
					notificationBuilder.setDefaults(Notification.DEFAULT_VIBRATE);
					useDefaultVibro = true;
				} else {
					// use vibro pattern from extras or from config
					notificationBuilder.setVibrate(getVibroPattern(extras));
				}
			}
			else {
				notificationBuilder.setVibrate(null);
			}
			if( PCSharedPrefs.isNotificationSoundEnabled(context, PCNotificationConfig.SHARED_PREFS_CONFIG_PATH) ) {
				// Any other name is treated as a raw resource; if it does not resolve to a URI,
				// the system default notification sound is used.
				if( sound != null && ! sound.equalsIgnoreCase("default") ) {
					Uri soundUri = PCUtils.getUriForRaw(context, sound);
					if( soundUri == null )
						soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
					notificationBuilder.setSound(soundUri);
				} else {
					// Reached for a null sound or "default"; for example, with vibration defaults
					// active this sets DEFAULT_SOUND | DEFAULT_VIBRATE.
					notificationBuilder.setDefaults(useDefaultVibro ? Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE : Notification.DEFAULT_SOUND);
				}
			}
			else {
				notificationBuilder.setSound(null);
			}
		}

		// set intent handlers for various notification actions (form types 1-3 always open their form)
		if( ! addActions(context, intent, notificationBuilder) && extras.getInt(PCNotificationConfig.DATA_KEY_FORMTYPE) == 0 ) {
			notificationBuilder.setContentIntent(getLaunchAppPendingIntent(context, intent));
		}
		else {
			notificationBuilder.setContentIntent(getPopupPendingIntent(context, intent));
		}
		// getDeleteIntent returns null when statistics are off, and then no delete intent is set.
		notificationBuilder.setDeleteIntent(getDeleteIntent(context, intent));

		// From Jelly Bean on, the full message is shown as expandable big text; earlier versions
		// build through the deprecated getNotification.
		@SuppressWarnings("deprecation")
		Notification notification = PCUtils.isAndroidVersionSince(Build.VERSION_CODES.JELLY_BEAN) ? notificationBuilder
				.setStyle(new Notification.BigTextStyle().bigText(message))
				.build() : notificationBuilder.getNotification();

		return notification;
	}

	/**
	 * Adds form-specific content and reports whether it did. It returns false below KITKAT_WATCH
	 * and for form types other than 0, 1 and 2. For types 0 and 2 it returns true only when it
	 * added actions from a list with fewer than four entries. Type 1 always returns true, even
	 * when the custom rating layout is disabled.
	 */
	@SuppressLint("NewApi")
	@TargetApi(Build.VERSION_CODES.KITKAT_WATCH)
	private static boolean addActions(Context context, Intent intent, Notification.Builder notificationBuilder) {
		Bundle extras = intent.getExtras();

		if (PCUtils.isAndroidVersionSince(Build.VERSION_CODES.KITKAT_WATCH)) {
			switch (extras.getInt(PCNotificationConfig.DATA_KEY_FORMTYPE)) {
				case 0: // action list
				case 2: // selection list
					ArrayList<PCButtonDesc> actionsDesc = null;
					// Buttons take precedence; selections are used only when the buttons key is
					// missing or holds null.
					if( extras.containsKey(PCNotificationConfig.DATA_KEY_BUTTONS) && extras.get(PCNotificationConfig.DATA_KEY_BUTTONS) != null )
						actionsDesc = extras.getParcelableArrayList(PCNotificationConfig.DATA_KEY_BUTTONS);
					else if( extras.containsKey(PCNotificationConfig.DATA_KEY_SELECTIONS) && extras.get(PCNotificationConfig.DATA_KEY_SELECTIONS) != null )
						actionsDesc = extras.getParcelableArrayList(PCNotificationConfig.DATA_KEY_SELECTIONS);

					// A list with four or more entries adds nothing and falls through to return
					// false.
					if (actionsDesc != null && actionsDesc.size() < 4) {
						int actIconId;
						for (PCButtonDesc desc : actionsDesc) {
							actIconId = 0;
							String actIconName = desc.getIconName();
							if (actIconName != null)
								actIconId = PCUtils.getResId(context, actIconName, "drawable");
							if (actIconId < 1)
								actIconId = PCUtils.getResId(context, PCNotificationConfig.NOTIFICATION_DEFAULT_ACTION_ICON, "drawable");
							// Every action shares request code ID + 1; getActionIntent gives each
							// one a distinct action string so the pending intents stay separate.
							PendingIntent actionIntent = getActionPendingIntent(context, extras, desc);
							// From Marshmallow on, the Icon-based action builder is used; older
							// versions take the deprecated int-resource constructor.
							if( PCUtils.isAndroidVersionSince(Build.VERSION_CODES.M) )
								notificationBuilder.addAction(new Notification.Action.Builder(Icon.createWithResource(context, actIconId), desc.getTitle(), actionIntent).build());
							else
								notificationBuilder.addAction(new Notification.Action.Builder(actIconId, desc.getTitle(), actionIntent).build());
						}

						return true;
					}
					break;
				case 1: // rating
					if (PCNotificationConfig.USE_CUSTOM_RATING_LAYOUT) {
						int layoutId = PCUtils.getResId(context, PCNotificationConfig.NOTIFICATION_LAYOUT_RATING, "layout");
						// The rating layout is expected to contain views named image_icon,
						// text_title, text_message and image_rate_1 to image_rate_5, all found by
						// name through getResId.
						RemoteViews rvs = new RemoteViews(context.getApplicationContext().getPackageName(), layoutId);
						// set bitmap to imageview
						int iconId = PCUtils.getResId(context, "image_icon", "id");
						// The icon name here is the stored extra, which parseDataJSON has already
						// replaced with the default big icon when the postfixed drawable is
						// missing.
						int iconDrawableId = PCUtils.getResId(context, extras.getString(PCNotificationConfig.DATA_KEY_ICON), "drawable");
						rvs.setImageViewResource(iconId, iconDrawableId);
						int textColor = PCGUIUtils.getColor(context, android.R.color.black);
						// set its title
						int titleId = PCUtils.getResId(context, "text_title", "id");
						rvs.setTextViewText(titleId, extras.getString(PCNotificationConfig.DATA_KEY_TITLE));
						rvs.setTextColor(titleId, textColor);
						// set message notification
						int messageId = PCUtils.getResId(context, "text_message", "id");
						rvs.setTextViewText(messageId, extras.getString(PCNotificationConfig.DATA_KEY_MESSAGE));
						rvs.setTextColor(messageId, textColor);
						// add handlers for rating images
						int ratingControlId;
						// rid runs from 1 to 5, so the five rating images send the values "1" to
						// "5" through a button description that carries only a value.
						for(int rid = 1; rid < 6; rid++) {
							ratingControlId = PCUtils.getResId(context, String.format(Locale.US, "image_rate_%d", rid), "id");
							rvs.setOnClickFillInIntent(ratingControlId, getActionIntent(context, extras, new PCButtonDesc(null, String.valueOf(rid), 0, 0, null)));
						}

						notificationBuilder.setContent(rvs);
					}

					return true;
			}
		}

		return false;
	}

	/**
	 * Opens the target built by prepareTargetIntent under the notification id. It falls back to
	 * the popup pending intent when no target can be built or the activity class does not load.
	 */
	public static PendingIntent getLaunchAppPendingIntent(Context context, Intent intent) {
		Intent startIntent = prepareTargetIntent(context, intent);
		if( startIntent != null ) {
			try {
				// The class name comes from the activity-class extra; a name that does not load
				// goes to the catch and on to the popup fallback.
				Class<?> activityClass = Class.forName(intent.getExtras().getString(PCNotificationConfig.DATA_KEY_ACTIVITY_CLASS));
				// URL intents keep their data and get no class, so the system picks the viewer;
				// only data-less intents are pointed at the app's activity.
				if (startIntent.getData() == null) startIntent.setClass(context, activityClass);

				// The notification ID is the request code, so each notification keeps its own extras.
				return PendingIntent.getActivities(context.getApplicationContext(), intent.getExtras().getInt(PCNotificationConfig.DATA_KEY_ID), new Intent[]{startIntent}, PendingIntent.FLAG_UPDATE_CURRENT);
			} catch (ClassNotFoundException e) {
				PCLog.print(Log.ERROR, LOG_TAG, e.getMessage());
			}
		}

		return getPopupPendingIntent(context, intent);
	}

	/**
	 * Builds one of two start intents. A URL beginning with "http" in any letter case gives a VIEW
	 * intent, but only when getIntentForPackage finds "com.android.browser"; otherwise the result
	 * is null. Any other case opens an activity with the screen, hash and id extras.
	 */
	public static Intent prepareTargetIntent(Context context, Intent intent) {
		Intent startIntent = null;
		final String url = intent.getExtras().getString(PCNotificationConfig.DATA_KEY_URL);
		if (url != null && url.toLowerCase(Locale.US).startsWith("http")) {
			Intent browseIntent = PCUtils.getIntentForPackage(context, "com.android.browser");
			if (browseIntent != null)
				startIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url))
					.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		}
		else {
			String startScreen = intent.getExtras().getString(PCNotificationConfig.DATA_KEY_SCREEN, url);
			if (intent.getExtras().containsKey(PCNotificationConfig.DATA_KEY_ACTIVITY_CLASS) && intent.getExtras().getString(PCNotificationConfig.DATA_KEY_ACTIVITY_CLASS, null) != null) {
				try {
					// A class that fails to load is logged, and startIntent stays null.
					Class<?> activityClass = Class.forName(intent.getExtras().getString(PCNotificationConfig.DATA_KEY_ACTIVITY_CLASS, PCNotificationActivity.class.getName()));
					// Only this branch passes the UUID on; the fallback branch below does not.
					startIntent = new Intent(context, activityClass)
							.putExtra(PCNotificationConfig.DATA_KEY_SCREEN, startScreen)
							.putExtra(PCNotificationConfig.DATA_KEY_UUID, intent.getExtras().getString(PCNotificationConfig.DATA_KEY_UUID,""))
							.putExtra(PCNotificationConfig.DATA_KEY_HASH, intent.getExtras().getString(PCNotificationConfig.DATA_KEY_HASH,""))
							.putExtra(PCNotificationConfig.DATA_KEY_ID, intent.getExtras().getInt(PCNotificationConfig.DATA_KEY_ID,PCNotificationConfig.NOTIFICATION_ID))
							.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
				} catch (ClassNotFoundException e) {
					PCLog.print(Log.ERROR, LOG_TAG, e.getMessage());
				}
			} else {
				startIntent = new Intent(context, PCNotificationActivity.class)
						.putExtra(PCNotificationConfig.DATA_KEY_SCREEN, startScreen)
						.putExtra(PCNotificationConfig.DATA_KEY_HASH, intent.getExtras().getString(PCNotificationConfig.DATA_KEY_HASH,""))
						.putExtra(PCNotificationConfig.DATA_KEY_ID, intent.getExtras().getInt(PCNotificationConfig.DATA_KEY_ID,PCNotificationConfig.NOTIFICATION_ID))
						.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
			}
		}

		return startIntent;
	}

	/**
	 * The clone keeps every extra of the original intent; the explicit class and the fixed POPUP
	 * action send it to PCNotificationActivity.
	 */
	public static Intent getPopupIntent(Context context, Intent intent) {
		return ((Intent) intent.clone())
					.setClass(context, PCNotificationActivity.class)
					.setAction("com.talvelio.lib.notification.POPUP")
					.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
	}

	public static PendingIntent getPopupPendingIntent(Context context, Intent intent) {
		// Uses request code ID + 1 with FLAG_UPDATE_CURRENT, so a later popup pending intent that
		// matches this one replaces its extras.
		return PendingIntent.getActivity(context.getApplicationContext(), intent.getExtras().getInt(PCNotificationConfig.DATA_KEY_ID)+1, getPopupIntent(context, intent), PendingIntent.FLAG_UPDATE_CURRENT);
	}

	/**
	 * Returns a broadcast pending intent only when statistics are enabled, and null otherwise. Its
	 * intent is limited to this app's package and carries just the answer token.
	 */
	public static PendingIntent getDeleteIntent(Context context, Intent intent) {
		PendingIntent delPI = null;
		if (PCNotificationConfig.USE_NOTIFICATION_STATISTICS) {
			Bundle extras = new Bundle();
			extras.putString(PCNotificationConfig.DATA_KEY_ANSWER_TOKEN, intent.getExtras().getString(PCNotificationConfig.DATA_KEY_ANSWER_TOKEN)); // pass answer token of the notification

			Intent delIntent = new Intent("com.talvelio.lib.notification.DELETE")
				.putExtras(extras)
				.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
			delIntent.setPackage(context.getPackageName());
			delPI = PendingIntent.getBroadcast(context.getApplicationContext(), intent.getExtras().getInt(PCNotificationConfig.DATA_KEY_ID)+1, delIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		}
		
		return delPI;
	}

	public static PendingIntent getActionPendingIntent(Context context, Bundle extras, PCButtonDesc controlDesc) {
		Intent actIntent = getActionIntent(context, extras, controlDesc);
		// In activity mode the intent is started as an activity from the application context;
		// otherwise it is sent as a broadcast. Both use request code ID + 1.
		return PCNotificationConfig.USE_NOTIFICATION_ACTIVITY ? PendingIntent.getActivity(context.getApplicationContext(), extras.getInt(PCNotificationConfig.DATA_KEY_ID)+1, actIntent, PendingIntent.FLAG_UPDATE_CURRENT)
				: PendingIntent.getBroadcast(context, extras.getInt(PCNotificationConfig.DATA_KEY_ID)+1, actIntent, PendingIntent.FLAG_UPDATE_CURRENT);
	}

	/**
	 * Copies a fixed subset of the notification's extras. The value comes from the pressed control
	 * rather than from the notification's own value extra, which lets each button answer
	 * differently.
	 */
	public static Intent getActionIntent(Context context, Bundle extras, PCButtonDesc actionDesc) {
		Bundle actionExtras = new Bundle();
		actionExtras.putInt(PCNotificationConfig.DATA_KEY_FORMTYPE, extras.getInt(PCNotificationConfig.DATA_KEY_FORMTYPE));
		actionExtras.putString(PCNotificationConfig.DATA_KEY_ANSWER_TOKEN, extras.getString(PCNotificationConfig.DATA_KEY_ANSWER_TOKEN));
		actionExtras.putString(PCNotificationConfig.DATA_KEY_TARGET, extras.getString(PCNotificationConfig.DATA_KEY_TARGET));
		actionExtras.putString(PCNotificationConfig.DATA_KEY_VALUE, actionDesc.getValue());
		actionExtras.putString(PCNotificationConfig.DATA_KEY_API_FUNCTION, extras.getString(PCNotificationConfig.DATA_KEY_API_FUNCTION));
		actionExtras.putString(PCNotificationConfig.DATA_KEY_HASH, extras.getString(PCNotificationConfig.DATA_KEY_HASH));
		actionExtras.putString(PCNotificationConfig.DATA_KEY_ACTIVITY_CLASS, extras.getString(PCNotificationConfig.DATA_KEY_ACTIVITY_CLASS));
		actionExtras.putString(PCNotificationConfig.DATA_KEY_SCREEN, extras.getString(PCNotificationConfig.DATA_KEY_SCREEN));
		actionExtras.putInt(PCNotificationConfig.DATA_KEY_ID, extras.getInt(PCNotificationConfig.DATA_KEY_ID));
		// The value is appended to the action, e.g. value "2" gives
		// "com.talvelio.lib.notification.RESPONSE.2". Pending intents are matched by action and
		// component, not by extras, so each button keeps its own intent although all share the
		// request code ID + 1.
		Intent intent = new Intent(String.format("%s.%s", "com.talvelio.lib.notification.RESPONSE", actionDesc.getValue()))
				.putExtras(actionExtras)
				.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		// In activity mode the intent is made explicit for PCNotificationActivity; in broadcast
		// mode it stays an implicit intent with the RESPONSE.<value> action.
		if( PCNotificationConfig.USE_NOTIFICATION_ACTIVITY )
			intent.setClass(context.getApplicationContext(), PCNotificationActivity.class);

		return intent;
	}
	
	/**
	 * A pattern stored in the extras wins; parseDataJSON stores null for a missing or empty array,
	 * and then the config pattern is used.
	 */
	private static long[] getVibroPattern(Bundle data) {
		long[] res = data.getLongArray(PCNotificationConfig.DATA_KEY_VIBRO);
		if (res == null)
			res = PCNotificationConfig.NOTIFICATION_VIBRO_PATTERN; // just use version from config
		
		return res;
	}

	@SuppressWarnings("unchecked")
	public static Class<? extends Activity> getActivity(Context context) {
		Intent launchIntent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		if (launchIntent == null)
			return null;

		String className = launchIntent.getComponent().getClassName();
		try {
			return (Class<? extends Activity>) Class.forName(className);
		} catch (ClassNotFoundException e) {}
		
		return null;
	}

    /**
     * Copies a JSON payload into the intent's extras and returns true. It returns false after
     * logging any JSON, digest or encoding error, in which case the extras chain below is never
     * reached.
     */
    public static boolean parseDataJSON(Context context, JSONObject jsonObj, Intent intent) {
        try {
            ArrayList<PCButtonDesc> buttons = null;
            if( jsonObj.has(PCNotificationConfig.DATA_KEY_BUTTONS) ) {
                buttons = new ArrayList<PCButtonDesc>();
				JSONArray buttonsJSON = jsonObj.getJSONArray(PCNotificationConfig.DATA_KEY_BUTTONS);
                for(int i = 0; i < buttonsJSON.length(); i ++) {
                    String buttonTitle = PCUtils.getStringFromJSON(buttonsJSON.getJSONObject(i), PCNotificationConfig.DATA_KEY_TITLE);
                    // Buttons without a non-empty title are skipped. A button entry that is not a
                    // JSON object makes getJSONObject throw, and the whole parse returns false.
                    if( buttonTitle != null && ! buttonTitle.isEmpty() ) {
                        PCButtonDesc button = new PCButtonDesc(buttonsJSON.getJSONObject(i));
						buttons.add(button);
					}
                }
            }
            ArrayList<PCButtonDesc> selections = null;
            if( jsonObj.has(PCNotificationConfig.DATA_KEY_SELECTIONS) ) {
                selections = new ArrayList<PCButtonDesc>();
				JSONArray selectionsJSON = jsonObj.getJSONArray(PCNotificationConfig.DATA_KEY_SELECTIONS);
                for(int i = 0; i < selectionsJSON.length(); i ++) {
                	// Plain string entries in the selections array are skipped instead of failing
                	// the parse.
                	if( selectionsJSON.get(i) instanceof String )
                		continue;

                    String selectionTitle = PCUtils.getStringFromJSON(selectionsJSON.getJSONObject(i), PCNotificationConfig.DATA_KEY_TITLE);
                    if( selectionTitle != null && ! selectionTitle.isEmpty() ) {
                        PCButtonDesc select = new PCButtonDesc(selectionsJSON.getJSONObject(i));
                        selections.add(select);
					}
                }
            }

			Class<?> activityClass = PCNotificationUtils.getActivity(context);
            long[] vibroPattern = null;
            if (jsonObj.has(PCNotificationConfig.DATA_KEY_VIBRO)) {
				JSONArray jsonVibro = jsonObj.getJSONArray(PCNotificationConfig.DATA_KEY_VIBRO);
				// An empty vibration array leaves the pattern null, so getVibroPattern later falls
				// back to the configured pattern.
				if (jsonVibro.length() > 0) {
					vibroPattern = new long[jsonVibro.length()];
					for (int vi = 0; vi < jsonVibro.length(); vi++)
						vibroPattern[vi] = jsonVibro.getLong(vi);
				}
            }

            String hash = PCUtils.getStringFromJSON(jsonObj, PCNotificationConfig.DATA_KEY_HASH);
            // When the payload has no hash, the SHA digest of the JSON text is encoded as Base64.
            // The result serves as the notification tag, and with Base64.DEFAULT the text ends
            // with a line break.
            if (hash == null || hash.isEmpty()) {
                // calculate hash for received JSON data
				MessageDigest hashMessageDigest = MessageDigest.getInstance("SHA");
				hashMessageDigest.update(jsonObj.toString().getBytes("UTF-8"));
				byte[] digest = hashMessageDigest.digest();
				hash = Base64.encodeToString(digest, Base64.DEFAULT);
            }

            String iconName = PCUtils.getStringFromJSON(jsonObj, PCNotificationConfig.DATA_KEY_ICON);
            int iconId = 0;
			// Only the postfixed small-icon name is checked. For example, "thumbup" with no
			// "thumbup"+postfix drawable is replaced by the default big icon name, even if a
			// "thumbup" drawable exists.
			if (iconName != null) {
				iconId = PCUtils.getResId(context, iconName.concat(PCNotificationConfig.NOTIFICATION_ICON_POSTFIX), "drawable");
			}
			if( iconId < 1 )
				iconName = PCNotificationConfig.NOTIFICATION_DEFAULT_BIG_ICON;

			// make intent-based notification
			intent.putExtra(PCNotificationConfig.DATA_KEY_HASH, hash)
					.putExtra(PCNotificationConfig.DATA_KEY_PACKAGE, context.getPackageName())
					.putExtra(PCNotificationConfig.DATA_KEY_ACTIVITY_CLASS, activityClass != null ? activityClass.getName() : "")
					.putExtra(PCNotificationConfig.DATA_KEY_SCREEN, PCUtils.getStringFromJSON(jsonObj, PCNotificationConfig.DATA_KEY_SCREEN))
					.putExtra(PCNotificationConfig.DATA_KEY_MESSAGE, PCUtils.getStringFromJSON(jsonObj, PCNotificationConfig.DATA_KEY_MESSAGE))
					.putExtra(PCNotificationConfig.DATA_KEY_TITLE, PCUtils.getStringFromJSON(jsonObj, PCNotificationConfig.DATA_KEY_TITLE))
					.putExtra(PCNotificationConfig.DATA_KEY_URL, PCUtils.getStringFromJSON(jsonObj, PCNotificationConfig.DATA_KEY_URL))
					.putExtra(PCNotificationConfig.DATA_KEY_SOUND, PCUtils.getStringFromJSON(jsonObj, PCNotificationConfig.DATA_KEY_SOUND))
					.putExtra(PCNotificationConfig.DATA_KEY_VIBRO, vibroPattern)
					.putExtra(PCNotificationConfig.DATA_KEY_ICON, iconName)
					.putExtra(PCNotificationConfig.DATA_KEY_FORMTYPE, PCUtils.getIntFromJSON(jsonObj, PCNotificationConfig.DATA_KEY_FORMTYPE))
					.putExtra(PCNotificationConfig.DATA_KEY_TARGET, PCUtils.getStringFromJSON(jsonObj, PCNotificationConfig.DATA_KEY_TARGET))
					.putExtra(PCNotificationConfig.DATA_KEY_VALUE, PCUtils.getStringFromJSON(jsonObj, PCNotificationConfig.DATA_KEY_VALUE))
					.putExtra(PCNotificationConfig.DATA_KEY_API_FUNCTION, PCUtils.getStringFromJSON(jsonObj, PCNotificationConfig.DATA_KEY_API_FUNCTION))
					.putParcelableArrayListExtra(PCNotificationConfig.DATA_KEY_BUTTONS, (buttons != null && buttons.size() > 0) ? buttons : null )
					.putParcelableArrayListExtra(PCNotificationConfig.DATA_KEY_SELECTIONS, (selections != null && selections.size() > 0) ? selections : null )
					.putExtra(PCNotificationConfig.DATA_KEY_ANSWER_TOKEN, PCUtils.getStringFromJSON(jsonObj, PCNotificationConfig.DATA_KEY_ANSWER_TOKEN))
					.putExtra(PCNotificationConfig.DATA_KEY_UUID, PCUtils.getStringFromJSON(jsonObj, PCNotificationConfig.DATA_KEY_UUID))
					.putExtra(PCNotificationConfig.DATA_KEY_ID, ++ PCNotificationConfig.NOTIFICATION_ID);

            // Reached after the extras chain, which ends by pre-incrementing the shared
            // NOTIFICATION_ID; the first payload gets the starting value plus one, and each later
            // payload gets one more.
            return true;
        } catch (JSONException e) {
            PCLog.print(Log.ERROR, "NOTIFICATION UTILS", "Error occured while parsing JSON for notification Intent!");
        } catch (NoSuchAlgorithmException e) {
			PCLog.print(Log.ERROR, "NOTIFICATION UTILS", String.format("Error occured while parsing JSON for notification Intent: %s!", e.getMessage()));
		} catch (UnsupportedEncodingException e) {
			PCLog.print(Log.ERROR, "NOTIFICATION UTILS", String.format("Error occured while parsing JSON for notification Intent: %s!", e.getMessage()));
		}

		return false;
	}

	@SuppressLint("SetTextI18n")
	public static void showTestEnvironment(Context context) {
		// Opens a test dialog with a single button. Pressing it shows a file list limited to .json
		// files. Picking a file parses it, builds a notification and posts it. The dialog is
		// cancelled whatever the outcome.
		final Dialog fileDlg = new Dialog(context);
		fileDlg.setTitle("Select file with notification data");

		RelativeLayout rl_root = new RelativeLayout(context);
		rl_root.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		rl_root.setGravity(Gravity.CENTER);

		final ListView list_files = new ListView(context);
		list_files.setBackgroundColor(Color.LTGRAY);
		int paddingDips = PCUtils.dipToPix(context, 20);
		list_files.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		list_files.setPadding(paddingDips, paddingDips, paddingDips, paddingDips);
		list_files.setVisibility(View.GONE);

		Button btn_use = new Button(context);
		btn_use.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		btn_use.setText("Use data from file...");
		btn_use.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				final PCFileBrowser fileDlgCtrl = new PCFileBrowser(context, list_files, null);
				fileDlgCtrl.setContentTitleColor(Color.BLUE, true);
				fileDlgCtrl.setContentDescriptionColor(Color.DKGRAY, true);
				// The extension list is an anonymous ArrayList subclass filled in its initializer,
				// and it holds the single entry "json".
				fileDlgCtrl.setFileExtensions(new ArrayList<String>() {{
					add("json");
				}});
				fileDlgCtrl.setOnFileClickListener(new PCFileBrowser.PCOnFileClickListener() {
					@Override
					public void onClick(PCFileBrowser fileBrowser, File file) {
						try {
							String fileContent = PCFileBrowser.readFileAsString(file.getAbsoluteFile());
							try {
								JSONObject jsonObj = new JSONObject(fileContent);
								Intent intent = new Intent();
								// When parsing fails, nothing is posted, but the dialog is still
								// closed in the finally block.
								if( PCNotificationUtils.parseDataJSON(context, jsonObj, intent) ) {
									PCNotificationUtils.buildNotification(context, intent);
									// add notification to user notifications list
									NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
									// Posts with the hash as tag and the parsed id, which is the
									// same pair that dismissNotification cancels.
									nm.notify(
											intent.getExtras().getString(PCNotificationConfig.DATA_KEY_HASH),
											intent.getExtras().getInt(PCNotificationConfig.DATA_KEY_ID),
											// build notification with extras from intent
											PCNotificationUtils.buildNotification(context, intent)
									);
								}
							} catch (JSONException e) {
								PCLog.print(Log.ERROR, "Notification utils", "Invalid test notification payload!");
							}
						} catch (IOException e) {
							PCLog.print(Log.ERROR, "Notification utils", e.getMessage());
						} finally {
							// Closing here also covers the IO and JSON error paths, so the dialog
							// never stays open after a file is picked.
							fileDlg.cancel();
						}
					}
				});
				list_files.setVisibility(View.VISIBLE);
			}
		});
		rl_root.addView(btn_use);
		rl_root.addView(list_files);
		rl_root.requestLayout();

		fileDlg.setContentView(rl_root);

		fileDlg.show();
	}

	/**
	 * Posts a ready-made notification and counts it; a null context or notification is ignored
	 * without counting.
	 */
	public static void showDefaultNotification(Context context, Notification notification) {
		if( context == null || notification == null )
			return;

		// use default means of notifications
		PCNotificationConfig._NOTIFICATION_COUNT.incrementAndGet(); // count all the notifications received by app
		NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		// The id is the current millisecond time cut to int, so it can be negative. Two calls in
		// the same millisecond share an id, and the later one replaces the earlier.
		int notificationId = (int) System.currentTimeMillis(); // use current timestamp to assign pseudo-unique ID for notification
		try {
			nm.notify(notificationId, notification);
		} catch (SecurityException e) {
			// ignore other settings and just notify using lights with sound
			notification.defaults = Notification.DEFAULT_LIGHTS | Notification.DEFAULT_SOUND;
			// The retry overwrites the defaults with lights and sound only, dropping any vibration
			// default; a second SecurityException is not caught.
			nm.notify(notificationId, notification);
		}
	}

	/**
	 * From Jelly Bean on, starts the intent on top of the parent stack declared for the chosen
	 * class. Earlier versions start it directly with NEW_TASK and CLEAR_TOP. The class comes from
	 * PCUtils.getActivityClass for the component's package, or is PCNotificationActivity when the
	 * intent has no component.
	 */
	@SuppressLint("NewApi")
	public static void startActivities(Context context, Intent activityIntent) {
		Class<? extends Activity> cls;
		String activityPackage;
		if( activityIntent.getComponent() != null ) {
			activityPackage = activityIntent.getComponent().getPackageName();
			cls = PCUtils.getActivityClass(context, activityPackage);
		} else
			// try generic class for this purpose
			cls = PCNotificationActivity.class;
		try {
			if( PCUtils.isAndroidVersionSince(Build.VERSION_CODES.JELLY_BEAN) ) {
				TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
				stackBuilder.addParentStack(cls);
				stackBuilder.addNextIntent(activityIntent);
				stackBuilder.startActivities();
			} else {
				activityIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				activityIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				context.startActivity(activityIntent);
			}
		} catch(ActivityNotFoundException e) {
			// A missing activity is only logged; the message includes the context and the class,
			// or a NULL marker.
			PCLog.print(Log.ERROR, LOG_TAG, String.format("startActivities(%s, %s)", context.toString(), cls != null ? cls.toString() : "Activity class = NULL"));
		}
	}

	/**
	 * Returns the push payload stored under NOTIFICATION_DATA_KEY, or null when the extra is
	 * absent or is not valid JSON.
	 */
	public static JSONObject getPushData(Intent intent) {
		if( intent.hasExtra(PCNotificationConfig.NOTIFICATION_DATA_KEY) ) {
			try {
				return new JSONObject(intent.getStringExtra(PCNotificationConfig.NOTIFICATION_DATA_KEY));
			} catch (JSONException e) {
				PCLog.print(Log.ERROR, LOG_TAG, String.format("Unexpected JSONException when receiving push data: %s", e.getMessage()));
			}
		}

		return null;
	}

	/**
	 * "close_app" (any letter case) does nothing, and "open_app" starts the target screen. Any
	 * other value is posted to apiFunction as a response; this includes a null value or a null
	 * context. For example, value "3" with token "t1" posts {token:"t1", value:"3"}.
	 */
	public static void handleNotificationAction(Context context, Intent intent, String answerToken, String target, String value, String apiFunction) {
		if( context != null && value != null ) {
			if( value.equalsIgnoreCase("close_app") ) {
				return;
			}
			else if( value.equalsIgnoreCase("open_app") ) {
				Intent startIntent = prepareTargetIntent(context, intent);
				if( startIntent != null ) {
					try {
						Class<?> activityClass = Class.forName(intent.getExtras().getString(PCNotificationConfig.DATA_KEY_ACTIVITY_CLASS));
						// Unlike getLaunchAppPendingIntent, the class is set here whether or not
						// the start intent carries a URL.
						startIntent.setClass(context, activityClass);
						// An Activity context starts the target for a result with
						// NOTIFICATION_CODE_ACTIVITY_START; other contexts rely on the NEW_TASK
						// flag added by prepareTargetIntent.
						if( context instanceof Activity )
							((Activity) context).startActivityForResult(startIntent, PCNotificationConfig.NOTIFICATION_CODE_ACTIVITY_START);
						else
							context.startActivity(startIntent);
					} catch (ClassNotFoundException e) {
						e.printStackTrace();
					}
				} else
					PCLog.print(Log.ERROR, LOG_TAG, "Start intent cannot be created!");
				return;
			}
		}

		// send the data with selected API function
		sendNotificationResponse(context, apiFunction, composeResponseData(answerToken, target, value));
	}

	/**
	 * The answer to a notification: the answer token, and the target and value pairs only when they
	 * are non-null. For example, token "t1", no target and value "4.0" give {"<token key>":"t1",
	 * "<value key>":"4.0"}.
	 */
	public static JSONObject composeResponseData(String answerToken, String target, String value) {
		JSONObject jsonData = new JSONObject();
		try {
			// String.valueOf turns a null answer token into the text "null".
			jsonData.put(PCNotificationConfig.DATA_KEY_ANSWER_TOKEN, String.valueOf(answerToken));
			if( target != null )
				jsonData.put(PCNotificationConfig.DATA_KEY_TARGET, target);
			if( value != null )
				jsonData.put(PCNotificationConfig.DATA_KEY_VALUE, value);
		} catch (JSONException e) {
			jsonData = null;
		}
		return jsonData;
	}

	/**
	 * POSTs the JSON to NOTIFICATION_API_URL followed by apiFunction; for example, a base ending
	 * in "/api/" with "rate" gives ".../api/rate". Basic authentication is added when configured.
	 * If either argument is null, the call only logs an error.
	 */
	public static void sendNotificationResponse(Context context, String apiFunction, JSONObject jsonData) {
		if( apiFunction != null && jsonData != null ) {
			String url = PCNotificationConfig.NOTIFICATION_API_URL.concat(apiFunction);
			PCRequestProperties reqProps = new PCRequestProperties(url, "POST");
			reqProps.setHeader("Accept", "application/json");
			reqProps.setHeader("Content-type", "application/json");
			reqProps.setDoInput(true);
			reqProps.setDoOutput(true);
			reqProps.setUseCaches(false);

			if( PCNotificationConfig.NOTIFICATION_API_USES_AUTHENTIFICATION) {
				reqProps.setBasicAuthentication(PCNotificationConfig.NOTIFICATION_API_ACCOUNT, PCNotificationConfig.NOTIFICATION_API_PASSWORD);
			}

			PCDeviceProfile deviceProfile = PCDeviceProfile.getInstance();
			// The device profile is created on demand, so the lookup below can read a UID.
			if( deviceProfile == null ) {
				// just init device profile default settings using current context
				PCDeviceProfile.initDefaultProfile(context);
			}

			// add device identifier
			try {
				// accumulate mutates the caller's JSON object; if a device id key already exists,
				// its value becomes an array holding both values.
				jsonData.accumulate(PCNotificationConfig.DATA_KEY_DEVICE_ID, PCDeviceProfile.getInstance().getDeviceUID());
			} catch (JSONException e) {
				// do not add device ID
			}

			PCWebUtils.sendJSON(reqProps, jsonData, PCNotificationConfig.REQUEST_LISTENER);
		} else {
			PCLog.print(Log.ERROR, "NOTIFICATION ERROR", "Control target are invalid!");
		}
	}

	/**
	 * Cancels by the same tag and id used for posting: the hash extra (default "") and the id
	 * extra (default the current counter value).
	 */
	public static void dismissNotification(Context appContext, Intent intent) {
		if( appContext != null && intent != null ) {
			Bundle extras = intent.getExtras();
			String notificationHash = extras.getString(PCNotificationConfig.DATA_KEY_HASH, "");
			int notificationID = extras.getInt(PCNotificationConfig.DATA_KEY_ID, PCNotificationConfig.NOTIFICATION_ID);
			PCLog.print(Log.DEBUG, LOG_TAG, String.format(Locale.US, "Cancelling notification with tag='%s' and id=%d", notificationHash, notificationID));
			NotificationManager notificationManager = (NotificationManager) appContext.getSystemService(Context.NOTIFICATION_SERVICE);
			notificationManager.cancel(notificationHash, notificationID);
		}
		else
			PCLog.print(Log.ERROR, LOG_TAG, "Couldn't cancel notification without context or intent instances!");
	}



	/**
	 * Compat style that only stores the big text; the builder is attached from Jelly Bean on and
	 * left unset on older versions.
	 */
	public static class BigTextStyle extends NotificationCompat.Style {
		/**
		 * Set by bigText.
		 */
		CharSequence mBigText;

		public BigTextStyle() {
		}

		public BigTextStyle(NotificationCompat.Builder builder) {
			if (PCUtils.isAndroidVersionSince(Build.VERSION_CODES.JELLY_BEAN))
				setBuilder(builder);
		}

		/**
		 * Returns this so calls can be chained.
		 */
		public BigTextStyle bigText(CharSequence cs) {
			mBigText = cs;
			return this;
		}
	}
}
