/*
 * Applies localized text and sp font sizes to the views of one Android screen, choosing the views
 * by content type. adapt() switches on EEContentType and calls adaptTextView with a resource id
 * name, a localization key and a size for each view. Some cases also fill fields from
 * PCDeviceProfile, color a substring through applyAttributedText, or size the Facebook and Google
 * sign-in buttons. adaptActionBar sets the custom action bar title from the content tag. The
 * context sits in a static weak reference set by the constructor and shared by every instance, and
 * only adaptFBAuthButton reads it.
 */
package com.talvelio.easyeat.support;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import com.facebook.login.widget.LoginButton;
import com.google.android.gms.common.SignInButton;
import com.talvelio.easyeat.EEMainActivity;
import com.talvelio.easyeat.datatypes.EEContentType;
import com.talvelio.lib.PCDeviceProfile;
import com.talvelio.lib.PCLog;
import com.talvelio.lib.PCUtils;
import com.talvelio.lib.guikit.PCGUIUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

@SuppressWarnings("unused")
public class EEScreenAdapter {

    /**
     * Shared logger for the warnings and errors printed when a view cannot be found or a content
     * type has no case.
     */
    private static final PCLog mLog = new PCLog("Screen adapter");

    private static final String LOG_TAG = "Screen adapter";
    /**
     * Multiplier used by calculateFontSize for every size set here; at 1.0 a size of 18 stays 18
     * sp.
     */
    private static final float FONT_SCALE_FACTOR = 1.0f;
    public static final float DEFAULT_DIAGONAL = 3.6055512f;

    /**
     * Static, so a newly constructed adapter replaces the context for all instances; weak, so
     * get() can return null once the context has been collected.
     */
    private static WeakReference<Context> mContextRef;

    public EEScreenAdapter(final Context context) {
        mContextRef = new WeakReference<>(context);
    }

    /**
     *
     * @param string String to fix encode
     * @return Fixed encode String
     */
    public static String fixEncode(final String string) {
        // Formats the string through "%s" with the locale from EELocalizationManager, so the
        // result has the same characters; a null argument becomes the text "null".
        return String.format(EELocalizationManager.getLocale(), "%s", string);
    }

    /**
     * Calculate screen font size by applying the font scale factor
     * @param inputFontSize Input font size
     * @return Calculated font size
     */
    private static float calculateFontSize(float inputFontSize) {
        // Multiplies by FONT_SCALE_FACTOR; callers pass sp values and apply the result with
        // COMPLEX_UNIT_SP.
        return FONT_SCALE_FACTOR * inputFontSize;
    }

    /**
     *  Adapt TextView by Id name in parent layout: set localized text and font size.
     * @param parentView Parent view layout
     * @param viewIdName TextView's Id name string
     * @param textKey TextView's text key
     * @param size Text size
     * @return Adapted TextView
     */
    private TextView adaptTextView(final View parentView, final String viewIdName, final String textKey, final float size) {
        // Resolves the id from its resource name with type "id" through PCUtils.getResId, so
        // layouts are matched by name strings such as "button_login".
        final int viewId = PCUtils.getResId(parentView.getContext(), viewIdName, "id");
        String newText;

        TextView view = (TextView) parentView.findViewById(viewId);
        // A missing view is only logged; null is returned, and callers that use the result must
        // check it.
        if (view == null) {
            mLog.print(Log.WARN, String.format("Can't find view with Id '%s' in '%s'!", viewIdName, parentView.toString()));
        } else {
            // A null or empty key leaves the current text alone, and only the font size below is
            // applied.
            if (textKey != null && !textKey.isEmpty()) {
                final String text = EELocalizationManager.get(textKey);
                // DEFAULT_VALUE marks a key with no translation, so the text already in the layout
                // is kept instead of showing that marker.
                if (!text.equals(EELocalizationManager.DEFAULT_VALUE) ) {
                    newText = fixEncode(text);
                } else {
                    newText = fixEncode(view.getText().toString());
                }

                // Password fields are cleared and get the localized string as a hint, so the label
                // is not entered as masked content.
                if (PCGUIUtils.isPasswordField(view)) {
                    view.setText("");
                    view.setHint(newText);
                } else {
                    // In landscape mode keep only line breaks that follow a sentence end
                    if (!PCGUIUtils.isPortraitScreenMode(parentView.getContext())) {
                        // Example: "Hello.\nWorld\nagain" becomes "Hello{lb}World\nagain", then
                        // "Hello{lb}World again", then "Hello.\nWorld again". The {lb} marker
                        // protects breaks after a period while the other breaks become spaces.
                        newText = newText
                                .replace(".\n", "{lb}")
                                .replace("\n", " ")
                                .replace("{lb}", ".\n");
                    }

                    // Text is stored with a Spannable buffer, so spans such as the part colors set
                    // by applyAttributedText can be attached to it afterwards.
                    view.setText(newText, TextView.BufferType.SPANNABLE);
                }
            }

            // Size is applied whether or not a text key was given, so a null key still resizes the
            // view.
            view.setTextSize(TypedValue.COMPLEX_UNIT_SP, calculateFontSize(size));
        }

        return view;
    }

    /**
     * Adapt Google Plus 'SignIn' button
     * @param parentView Content view
     * @param buttonId Google authorization button Id
     */
    private void adaptGPAuthButton(final View parentView, final String buttonId) {
        // Looks the id up with Resources.getIdentifier in the application package, not with
        // PCUtils.getResId as adaptTextView does.
        final int buttonGPId = parentView.getResources().getIdentifier(buttonId, "id", parentView.getContext().getPackageName());
        final SignInButton gpSignInButton = (SignInButton) parentView.findViewById(buttonGPId);
        if (gpSignInButton == null) {
            mLog.print(Log.WARN, String.format("Can't find view with Id '%s' in '%s'!", buttonId, parentView.toString()));
        } else {
            gpSignInButton.setSize(SignInButton.SIZE_WIDE);
            // Assumes the button's first child is its label TextView; that label gets 18 sp.
            final TextView gpTextView = (TextView) gpSignInButton.getChildAt(0);
            gpTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, calculateFontSize(18f));

            final EEGoogleInterface googleInterface = EEMainActivity.getGoogleInterface();
            // Scopes are set only when the main activity exposes a Google interface with non-null
            // scopes; otherwise the button keeps its defaults.
            if (googleInterface != null && googleInterface.getAPIScopes() != null) {
                gpSignInButton.setScopes(googleInterface.getAPIScopes());
            }
        }
    }

    /**
     * Null when no adapter was constructed or the weakly held context has been collected.
     */
    private Context getContext() { return mContextRef != null ? mContextRef.get() : null; }

    /**
     * Adapt Facebook 'SignIn' button
     * @param parentView Content view
     * @param buttonId Facebook authorization button Id
     */
    private void adaptFBAuthButton(final View parentView, final String buttonId) {
        final int buttonFBId  = parentView.getResources().getIdentifier(buttonId, "id", parentView.getContext().getPackageName());
        final LoginButton loginButton = (LoginButton) parentView.findViewById(buttonFBId);

        if (loginButton != null) {
            // The one-argument setTextSize uses sp units; the 84 dip height is converted to pixels
            // only while a context is still held.
            loginButton.setTextSize(19f);
            if (getContext() != null) loginButton
                    .setHeight(PCUtils.dipToPix(getContext(), 84));
        } else {
            mLog.print(Log.WARN, String.format("Can't find view with Id '%s' in '%s'!", buttonId, parentView.toString()));
        }
    }

    /**
     * Adapt screen elements for proper screen and font scale
     * @param parentView View of current screen element
     * @param contentType Type of content view
     */
    @SuppressLint("CutPasteId")
    public void adapt(final View parentView, final EEContentType contentType) {
        // A null parent view is ignored, so no warning is printed.
        if (parentView == null) {
            return;
        }

        // Each case lists its views as id name, localization key (null keeps the layout text) and
        // sp size.
        switch (contentType) {
            case WAITING: {
                adaptTextView(parentView, "textView_waiting", "waiting_label_wait", 12);
                break;
            }
            case NAVIGATION_ITEM: {
                adaptTextView(parentView, "textView_itemName", null, 17);
                break;
            }
            case NOTIFICATION: {
                adaptTextView(parentView, "text_title", null, 24);
                adaptTextView(parentView, "text_message", null, 18);
                break;
            } // end NOTIFICATION
            case ALERT_DIALOG: {
                adaptTextView(parentView, "text_title", null, 24);
                adaptTextView(parentView, "text_message", null, 18);
                adaptTextView(parentView, "button_ok", null, 24);
                adaptTextView(parentView, "button_cancel", null, 24);
                break;
            }   // end ALERT_DIALOG
            case FIRST: {
                adaptTextView(parentView, "textView_title", "app_main_title", 20);
                // The coloring must follow adaptTextView for the same view, because it searches
                // the text that adaptTextView has just set.
                applyAttributedText(parentView, "textView_title", "app_main_title_part_colored", android.R.color.holo_red_light);
                adaptTextView(parentView, "button_sign_up_internal", "app_main_sign_up", 18);
                adaptTextView(parentView, "textView_registered", "app_main_registered", 18);
                adaptTextView(parentView, "button_login", "app_main_login", 18);
                adaptTextView(parentView, "textView_terms", "app_privacy_permission_terms", 12);
                applyAttributedText(parentView, "textView_terms", "app_privacy_permission_terms_part_colored", android.R.color.holo_red_light);
                // Facebook SignIn button
                adaptFBAuthButton(parentView, "facebook_authButton");
                // Google Plus SignIn button
                adaptGPAuthButton(parentView, "button_google_plus_sign_in");
                break;
            }   // end FIRST
            case LOGIN: {
                adaptTextView(parentView, "textView_login", "app_registration_email", 16);
                final TextView login_text_login = adaptTextView(parentView, "editText_login", "login_hint_login", 20);
                String userLogin = PCDeviceProfile.getInstance().getUser();
                if (userLogin != null && !userLogin.contains("@")) {
                    userLogin = PCDeviceProfile.getInstance().getEMail();
                }
                // When the field is missing, adaptTextView has already logged a warning, and this
                // logs a second one for the same id.
                if (login_text_login != null) {
                    login_text_login.setText(userLogin);
                } else {
                    mLog.print(Log.WARN, String.format("Can't find view with Id '%s' in '%s'!", "editText_login", parentView.toString()));
                }
                adaptTextView(parentView, "textView_password", "app_registration_password", 16);
                adaptTextView(parentView, "editText_password", "login_hint_pass", 20);
                adaptTextView(parentView, "button_login", "app_main_login", 18);
                adaptTextView(parentView, "textView_forgot", "login_button_forgot", 14);
                break;
            } // end LOGIN
            case REGISTER_USER: {
                adaptTextView(parentView, "textView_firstName", "app_registration_firstname", 16);
                // Each registration field is prefilled from PCDeviceProfile only when that value
                // is non-null.
                final TextView newuser_text_FirstName = adaptTextView(parentView, "editText_firstName", null, 16);
                if (newuser_text_FirstName != null &&
                    PCDeviceProfile.getInstance().getFirstName() != null){
                    newuser_text_FirstName.setText(PCDeviceProfile.getInstance().getFirstName());
                }
                adaptTextView(parentView, "textView_lastName", "app_registration_lastname", 16);
                final TextView newuser_text_LastName = adaptTextView(parentView, "editText_lastName", null, 16);
                if (newuser_text_LastName != null &&
                    PCDeviceProfile.getInstance().getLastName() != null){
                    newuser_text_LastName.setText(PCDeviceProfile.getInstance().getLastName());
                }
                adaptTextView(parentView, "textView_email", "app_registration_email", 16);
                final TextView newuser_text_eMail = adaptTextView(parentView, "editText_email", null, 16);
                // E-mail is preferred; without one the user name is used, even when that is null.
                if (newuser_text_eMail != null){
                    if (PCDeviceProfile.getInstance().getEMail() != null){
                        newuser_text_eMail.setText(PCDeviceProfile.getInstance().getEMail());
                    } else {
                        newuser_text_eMail.setText(PCDeviceProfile.getInstance().getUser());
                    }
                }
                adaptTextView(parentView, "textView_remail", "app_registration_reemail", 16);
                adaptTextView(parentView, "editText_remail", null, 16);
                adaptTextView(parentView, "textView_password", "app_registration_password", 16);
                // With a null key the text branch of adaptTextView is skipped, so the stored
                // password set here is not replaced by a hint.
                final TextView newuser_text_password = adaptTextView(parentView, "editText_password", null, 16);
                if (newuser_text_password != null &&
                    PCDeviceProfile.getInstance().getPassword() != null){
                    newuser_text_password.setText(PCDeviceProfile.getInstance().getPassword());
                }
                adaptTextView(parentView, "textView_repassword", "app_registration_repassword", 16);
                adaptTextView(parentView, "editText_repassword", null, 16);
                adaptTextView(parentView, "textView_terms", "app_privacy_permission_terms", 16);
                applyAttributedText(parentView, "textView_terms", "app_privacy_permission_terms_part_colored", android.R.color.holo_red_light);
                adaptTextView(parentView, "button_register", "app_registration_sign_up", 22);
                break;
            }
            case TERMS: {
                adaptTextView(parentView, "textView_terms", "terms_and_conditions", 14);
                break;
            }
            case OFFERS: {
                adaptTextView(parentView, "textView_offers", "offers_label_offers", 20);
                adaptTextView(parentView, "textView_voucher", "offers_label_voucher", 20);
                adaptTextView(parentView, "editText_voucher", null, 28);
                adaptTextView(parentView, "textView_special", "offers_label_special", 14);
                adaptTextView(parentView, "button_pay", "offers_button_pay", 18);
                break;
            }
            case OFFER: {
                adaptTextView(parentView, "textView_title", null, 16);
                adaptTextView(parentView, "textView_description", null, 16);
                break;
            }
            case VOUCHER: {
                adaptTextView(parentView, "textView_title", null, 14);
                adaptTextView(parentView, "textView_description", null, 15);
                break;
            }

            // PROFILE gets no adaptation, and having a case keeps it out of the default warning.
            case PROFILE: {
                break;
            }
            case PROFILE_BODY: {
                adaptTextView(parentView, "textView_birthday", "profile_body_birthday", 18);
                adaptTextView(parentView, "textView_gender", "profile_body_gender", 18);
                adaptTextView(parentView, "button_male", "profile_body_male", 18);
                adaptTextView(parentView, "button_female", "profile_body_female", 18);
                adaptTextView(parentView, "textView_weight", "profile_body_weight", 18);
                adaptTextView(parentView, "textView_height", "profile_body_height", 18);
                adaptTextView(parentView, "textView_body", "profile_body_body", 18);
                adaptTextView(parentView, "textView_bodytype", null, 14);
                adaptTextView(parentView, "textView_bodydesc", null, 15);
                break;
            }
            case PROFILE_LIFE: {
                adaptTextView(parentView, "textView_lifeStyle", "profile_life_lifestyle", 18);
                adaptTextView(parentView, "textView_lifeDesc", "profile_life_lifeActive_0_desc", 15);
                adaptTextView(parentView, "textView_purpose", "profile_life_purpose", 18);
                adaptTextView(parentView, "textView_loose", "profile_life_loose", 16);
                adaptTextView(parentView, "textView_keep", "profile_life_keep", 16);
                adaptTextView(parentView, "textView_gain", "profile_life_gain", 16);
                adaptTextView(parentView, "textView_allergies", "profile_life_allergies", 18);
                adaptTextView(parentView, "textView_comment", "profile_life_allergies_comment", 15);
                break;
            }
            case PROFILE_ALLERGY: {
                adaptTextView(parentView, "textView_allergyName", null, 14);
                break;
            }
            case MENU_ITEM: {
                adaptTextView(parentView, "textView_itemName", null, 20);
                break;
            }
            case PROFILE_END: {
                adaptTextView(parentView, "textView_farewell", "profile_end_resume", 16);
                adaptTextView(parentView, "button_farewell", "profile_end_finish", 18);
                break;
            }
            case SETTINGS: {
                adaptTextView(parentView, "text_locale", "settings_app_locale", 20);
                adaptTextView(parentView, "text_locale", "settings_app_locale", 20);
                adaptTextView(parentView, "switch_keep_screen_on", "settings_keep_screen_on", 20);
                adaptTextView(parentView, "switch_notifications", "settings_notifications", 20);
                adaptTextView(parentView, "cb_notification_sound", "settings_notification_sound", 18);
                adaptTextView(parentView, "cb_notification_vibro", "settings_notification_vibro", 18);
                break;
            }
            default: {
                // Content types without a case are logged with their content tag, and the views
                // are left unchanged.
                mLog.print(Log.WARN, String.format("Unhandled call of screenAdaptation( '%s', '%s')!", parentView.toString(), contentType.getContentTag()));
                break;
            }
        }
    }

    /**
     * Adapt action bar title of main activity
     * @param activity Parent activity
     * @param titleViewName Title text view name
     * @param contentType content type
     * @return Adapted action bar title textView
     */
    public static TextView adaptActionBar(final AppCompatActivity activity, final String titleViewName, final EEContentType contentType) {

        TextView view = null;

        // The title is set only when the support action bar has a custom view; otherwise the else
        // branch may install one.
        if (activity.getSupportActionBar() != null && activity.getSupportActionBar().getCustomView() != null) {
            final View abView = activity.getSupportActionBar().getCustomView();
            final int viewId = abView.getResources().getIdentifier(titleViewName, "id", abView.getContext().getPackageName());
            view = (TextView) abView.findViewById(viewId);
            if (view == null) {
                mLog.print(Log.ERROR, String.format("ActionBar updation failed! Can't find view with Id '%s' in '%s'!", titleViewName, abView.toString()));
            } else {
                // Title comes from the translation of the content tag, or from the tag itself when
                // no translation exists; a tag "offers" with no translation shows "OFFERS".
                String title = !EELocalizationManager.get(contentType.getContentTag()).equals(EELocalizationManager.DEFAULT_VALUE) ?
                    EELocalizationManager.get(contentType.getContentTag()) :
                    contentType.getContentTag();

                // toUpperCase() without arguments uses the default locale, not the one from
                // EELocalizationManager.
                title = title.toUpperCase();
                view.setText(fixEncode(title));
                view.setTextSize(TypedValue.COMPLEX_UNIT_SP, calculateFontSize(26));
            }
        } else {
            // With no custom view, a logged-in main activity is asked to show the
            // "main_action_bar" layout, and null is returned on this path.
            if (activity instanceof EEMainActivity && EEMainActivity.isLoggedIn()) {
                ((EEMainActivity) activity).showActionBar(PCUtils.getResId(activity, "main_action_bar", "layout"), contentType);
            }
        }
        return view;
    }

    public static TextView adaptActionBar(final AppCompatActivity activity, final EEContentType contentType) {
        // A null content type falls back to the main activity's current screen content.
        final EEContentType content = contentType != null ? contentType : EEMainActivity.getScreenContent();
        return adaptActionBar(activity, "textView_actionBar_title", content);
    }

    /**
     * Adapt <t>Spinner</t> items
     * @param spinner <t>Spinner</t>
     */
    public static void adaptSpinnerItems(final Spinner spinner) {
        final SpinnerAdapter adapter = spinner.getAdapter();
        for (int i = 0, childCount = adapter.getCount(); i < childCount; i++) {
            // Each item's view is requested with no convertView and no parent and cast to
            // TextView, then given 18 sp.
            final TextView view = (TextView) adapter.getView(i, null, null);
            view.setTextSize(TypedValue.COMPLEX_UNIT_SP, calculateFontSize(18));
        }
    }

    /**
     * Adapt current activity accordingly to UI screen type
     * @param activity Content activity to adapt
     * @param contentType Type of content
     */
    public void screenAdaptation(final Activity activity, final EEContentType contentType) {
        // Adapts from the root view of the activity's content, so ids are searched across the
        // whole window hierarchy.
        final View content = activity.findViewById(android.R.id.content).getRootView();

        adapt(content, contentType);
    }

    /**
     * Apply different attributes for concrete TextView words subset
     * @param parentView View which contains text view
     * @param textViewName Text view name
     * @param colorId Color applied to words
     * @param startWordNum Start word num
     * @param wordsCount Words count
     */
    public static void applyAttributedText(final View parentView, final String textViewName, final int colorId, final int startWordNum, final int wordsCount) {

        final TextView textView = ((TextView) parentView.findViewById(PCUtils.getResId(parentView.getContext(), textViewName, "id")));
        final String[] str = textView.getText().toString().split("\\s+");

        int colorStartPos = 0;
        // Offsets count one separator per word, so they are exact only when words are split by
        // single characters. For "Read the terms now", start 2 and count 1 give 5+4=9 as the
        // start, and 9+6-1=14 as the end, which covers "terms".
        for (int widx = 0; widx < startWordNum; widx++) { colorStartPos += str[widx].length() + 1; }
        int colorEndPos = colorStartPos;
        for (int widx = startWordNum; widx < startWordNum + wordsCount; widx++) { colorEndPos += str[widx].length() + 1; }
        // Removes the separator counted after the last colored word, so the end lands just past
        // that word.
        colorEndPos--;

        PCGUIUtils.setTextPartColor(textView, colorId, new int[]{colorStartPos, colorEndPos});
    }


    /**
     * Apply different attributes for concrete TextView words subset
     * @param parentView View which contains text view
     * @param textViewName Text view name
     * @param coloredPartName Name of colored part
     * @param colorId Color applied to words subset
     */
    public static void applyAttributedText(final View parentView, final String textViewName, final String coloredPartName, final int colorId) {
        // Colors every occurrence of the localized string named by coloredPartName inside the
        // view's current text.
        final TextView textView = ((TextView) parentView.findViewById(PCUtils.getResId(parentView.getContext(), textViewName, "id")));

        // A missing view or a null localized string raises NullPointerException, which is caught
        // and logged as an error instead of failing the screen.
        try {
            final String text = textView.getText().toString();
            final String coloredText = EELocalizationManager.get(coloredPartName);

            // Collect start/end position pairs of every occurrence of the colored part
            final List<Integer> poss = new ArrayList<>();
            // Starting at -1 makes the first search begin at 0, and advancing one past each hit
            // also finds overlapping matches. For "a terms b terms" with "terms" the list becomes
            // [2, 7, 10, 15].
            int pos = -1;
            while (true) {
                pos = text.indexOf(coloredText, pos + 1);
                if (pos >= 0) {
                    poss.add(pos);
                    poss.add(pos + coloredText.length());
                } else {
                    break;
                }
            }
            // The flat list holds start and end pairs with exclusive ends; no match passes an
            // empty array.
            PCGUIUtils.setTextPartColor(textView, colorId, PCUtils.listToArray(poss));

        } catch (NullPointerException e) { mLog.print(Log.ERROR, e); }
    }

    /**
     * Apply different attributes for concrete TextView words subset
     * @param parentView View which contains text view
     * @param textViewName Text view name
     * @param colorName Color name applied to words subset
     * @param startWordNum Start word num
     * @param wordsCount Words count
     */
    public static void applyAttributedText(final View parentView, final String textViewName, final String colorName, final int startWordNum, final int wordsCount) {
        // Resolves the color by resource name with type "color", then delegates to the word-index
        // overload with that id.
        final int colorId = PCUtils.getResId(parentView.getContext(), colorName, "color");

        applyAttributedText(parentView, textViewName, colorId, startWordNum, wordsCount);
    }
}
