/*
 * Shows a notification as a popup dialog, builds answer controls for it, and reports and sends the
 * user's answer. onCreate reads the launching intent. A popup action goes to
 * prepareNotificationView, which fills in the icon, title and message and then builds one of four
 * control layouts chosen by the form type. Any other action goes straight to
 * handleNotificationResponse. Every answer path ends in handleControlAction, which reports the
 * event, then either opens the app, does nothing more, or sends a JSON response to the callback,
 * and finally calls finish, which dismisses the notification. The button drawable, text color,
 * padding and margin fields are set once in prepareNotificationView and read by the layout
 * builders it calls afterwards.
 */
package com.talvelio.lib.notificationkit;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.talvelio.lib.PCLog;
import com.talvelio.lib.PCUtils;
import com.talvelio.lib.guikit.PCGUIUtils;
import com.talvelio.lib.guikit.PCPUWaitingRunnable;

import java.util.ArrayList;

import org.json.JSONObject;

import static android.util.TypedValue.COMPLEX_UNIT_DIP;
import static android.util.TypedValue.COMPLEX_UNIT_SP;

public class PCNotificationActivity extends Activity {

    private static final String LOG_TAG = "Notification";

    /**
     * Drawable resource id for button backgrounds; a value of zero or less means no background is
     * set on any button.
     */
    private int mBtnBackgroundId;
    /**
     * Text color list shared by every button built here, loaded in prepareNotificationView before
     * any layout is built.
     */
    private ColorStateList mBtnTxtColor;
    /**
     * Starts as a dp count and is overwritten with the pixel value in prepareNotificationView, so
     * it must be read only after that conversion.
     */
    private int mBtnPadding = 6;
    /**
     * Same dp-then-pixels rule as mBtnPadding; it is used as the top margin of single buttons and
     * in the square-size sums.
     */
    private int mBtnMarging = 8;

    /**
     * Class named by the activity-class extra, or null when the extra is missing, empty or cannot
     * be loaded.
     */
    private Class mMainActivityClass;

    /**
     * Sets up the window and background first, then splits on the intent action: the popup action
     * builds the form, and every other action is treated as an answer or deletion.
     */
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must come before setContentView, because window features cannot be requested once
        // content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        // Layout, view and drawable ids are looked up by name through PCUtils.getResId, so the
        // host app supplies these resources under the names in PCNotificationConfig.
        setContentView(PCUtils.getResId(this, PCNotificationConfig.NOTIFICATION_POPUP_LAYOUT, "layout"));

        ViewGroup notificationView = (ViewGroup) findViewById(PCUtils.getResId(this, PCNotificationConfig.NOTIFICATION_VIEW_ROOT, "id"));
        if (notificationView != null) {
            int drwId = PCUtils.getResId(this, PCNotificationConfig.NOTIFICATION_POPUP_DRAWABLE, "drawable");
            // A missing popup drawable (id of zero or less) leaves the root view's own background
            // in place.
            if (drwId > 0) PCGUIUtils.setViewBackground(notificationView, drwId);
        }

        Intent intent = getIntent();
        if (intent == null) finish();
        else {

            Bundle notificationData = intent.getExtras();

            String activityClassName = notificationData.getString(PCNotificationConfig.DATA_KEY_ACTIVITY_CLASS);
            if (activityClassName != null && !activityClassName.isEmpty()) {
                try {
                    // A failed class lookup is only printed; the activity still goes on with a
                    // null class.
                    mMainActivityClass = Class.forName(notificationData.getString(PCNotificationConfig.DATA_KEY_ACTIVITY_CLASS));
                } catch (ClassNotFoundException e) {
                    e.printStackTrace();
                    mMainActivityClass = null;
                }
            } else mMainActivityClass = null;

            // Only the exact popup action string builds a form; every other action, including the
            // delete action, goes to handleNotificationResponse.
            switch (intent.getAction()) {
                case "com.talvelio.lib.notification.POPUP":
                    prepareNotificationView(notificationData);
                    break;

                default:
                    //Can be either form opened or message response
                    handleNotificationResponse(intent);
            }
        }
    }

    /**
     * NewApi is suppressed for the two-argument getColorStateList, which is only reached on
     * Android M and later because of the version check below.
     */
    @SuppressLint("NewApi")
    private void prepareNotificationView(Bundle notificationData) {

        //Notify that message has been opened
        Intent msgIntent = getIntent();

        // The opened event is reported as soon as the form is built, before the user answers.
        PCNotificationStatistics.getInstance().onMessageOpened(this, msgIntent);

        mBtnBackgroundId = PCUtils.getResId(this, PCNotificationConfig.NOTIFICATION_BUTTON_DRAWABLE, "drawable");

        if (PCUtils.isAndroidVersionSince(Build.VERSION_CODES.M))
            mBtnTxtColor = getResources().getColorStateList(PCUtils.getResId(this, PCNotificationConfig.BUTTON_TEXT_COLOR, "color"), null);
        else
            //noinspection deprecation
            mBtnTxtColor = getResources().getColorStateList(PCUtils.getResId(this, PCNotificationConfig.BUTTON_TEXT_COLOR, "color"));

        // Converts the dp defaults to pixels in place; the layout builders called at the end of
        // this method depend on these pixel values.
        mBtnPadding = PCUtils.dipToPix(this, mBtnPadding);
        mBtnMarging = PCUtils.dipToPix(this, mBtnMarging);

        TextView txtView;

        //Icon
        View iconView = findViewById(PCUtils.getResId(this, PCNotificationConfig.NOTIFICATION_VIEW_ICON, "id"));

        // The icon comes from a string extra that PCGUIUtils turns into the background of the icon
        // view.
        PCGUIUtils.setViewBackground(iconView, notificationData.getString(PCNotificationConfig.DATA_KEY_ICON));

        //Title
        txtView = (TextView) findViewById(PCUtils.getResId(this, PCNotificationConfig.NOTIFICATION_VIEW_TITLE, "id"));
        if (txtView != null) {
            txtView.setText(notificationData.getString(PCNotificationConfig.DATA_KEY_TITLE));
            // Text sizes are in scaled pixels, so they follow the user's font-size setting.
            txtView.setTextSize(COMPLEX_UNIT_SP, PCNotificationConfig.TITLE_TEXT_SIZE);
            txtView.setTextColor(PCNotificationConfig.TITLE_TEXT_COLOR);
        } else
            PCLog.print(Log.WARN, "NOTIFICATION WARNING", String.format("%s view missed!", PCNotificationConfig.NOTIFICATION_VIEW_TITLE));

        //Message
        final TextView msgTxtView = (TextView) findViewById(PCUtils.getResId(this, PCNotificationConfig.NOTIFICATION_VIEW_MESSAGE, "id"));
        if (msgTxtView != null) {
            msgTxtView.setText(notificationData.getString(PCNotificationConfig.DATA_KEY_MESSAGE));
            msgTxtView.setTextSize(COMPLEX_UNIT_SP, PCNotificationConfig.MESSAGE_TEXT_SIZE);
            msgTxtView.setTextColor(PCNotificationConfig.MESSAGE_TEXT_COLOR);
        } else
            PCLog.print(Log.ERROR, "NOTIFICATION ERROR", String.format("%s view missed!", PCNotificationConfig.NOTIFICATION_VIEW_MESSAGE));

        //Controls

        int formType = notificationData.getInt(PCNotificationConfig.DATA_KEY_FORMTYPE);

        // Bundle.getInt gives 0 when the form-type key is missing, so such messages fall to the
        // default regular layout.
        switch (formType) {
            case 1:
                //rating
                prepareRatingLayout(notificationData);
                break;

            case 2:
                //single choise
                prepareSelectionLayout(notificationData, false);
                break;

            case 3:
                //multi choise
                prepareSelectionLayout(notificationData, true);
                break;

            default:
                //regular
                prepareRegularLayout(notificationData);

        }
    }

    /**
     * Builds a five-star bar and an OK button; the answer is sent only after the user has picked
     * at least one star.
     */
    private void prepareRatingLayout(Bundle notificationData) {

        final ViewGroup pnlControls = (ViewGroup) findViewById(PCUtils.getResId(this, PCNotificationConfig.NOTIFICATION_VIEW_CONTROLS, "id"));

        final String callbackValue = notificationData.getString(PCNotificationConfig.DATA_KEY_API_FUNCTION);
        final String answerToken = notificationData.getString(PCNotificationConfig.DATA_KEY_ANSWER_TOKEN);
        final String targetValue = notificationData.getString(PCNotificationConfig.DATA_KEY_TARGET);

        // A rating form needs both the controls panel and a callback function name; without either
        // the popup just closes.
        if (pnlControls == null || callbackValue == null || callbackValue.isEmpty()) {
            PCLog.print(Log.ERROR, "NOTIFICATION ERROR:", String.format("%s view missed or '%s' field not specified!", PCNotificationConfig.NOTIFICATION_VIEW_CONTROLS, PCNotificationConfig.DATA_KEY_API_FUNCTION));

            finish();

        } else {

            final RatingBar rb = new RatingBar(this);
            rb.setNumStars(5);
            // A step of 1.0 keeps ratings to whole stars, so the value sent is one of 1.0 to 5.0.
            rb.setStepSize(1.0f);
            rb.setMinimumHeight(1);
            rb.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {
                @Override
                public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser) {
                    // Only logs the change; nothing is sent until the OK button is pressed.
                    PCLog.print(Log.DEBUG, "NOTIFICATION RATE", String.format("%f", rating));
                }
            });

            pnlControls.addView(rb, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

            //Button
            final Button btnRS = new Button(this);
            btnRS.setText(android.R.string.ok);
            btnRS.setTextSize(COMPLEX_UNIT_SP, PCNotificationConfig.BUTTON_TEXT_SIZE);
            btnRS.setTextColor(mBtnTxtColor);
            btnRS.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    float rating = rb.getRating();

                    // A rating of 0 means no star was chosen, so the press is ignored. A pick of
                    // four stars is sent as the value "4.0".
                    if (rating> 0f)
                        PCNotificationActivity.this.handleControlAction(answerToken, targetValue, String.valueOf(rating), callbackValue);
                }
            });
            if (mBtnBackgroundId > 0) PCGUIUtils.setViewBackground(btnRS, mBtnBackgroundId);

            pnlControls.addView(btnRS, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

            // The panel's own layout params type decides how the views are centered; LinearLayout
            // panels also get a top margin above the button.
            if (pnlControls instanceof LinearLayout) {
                ((LinearLayout.LayoutParams) rb.getLayoutParams()).gravity = Gravity.CENTER_HORIZONTAL;
                ((LinearLayout.LayoutParams) btnRS.getLayoutParams()).gravity = Gravity.CENTER_HORIZONTAL;

                ((LinearLayout.LayoutParams) btnRS.getLayoutParams()).setMargins(0, mBtnMarging, 0, 0);
            } else if (pnlControls instanceof RelativeLayout) {
                ((RelativeLayout.LayoutParams) rb.getLayoutParams()).addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
                ((RelativeLayout.LayoutParams) btnRS.getLayoutParams()).addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
            }

            // Asks for a new layout pass so the gravity and rule changes made to the existing
            // params take effect.
            pnlControls.requestLayout();

            btnRS.setPadding(mBtnPadding, mBtnPadding, mBtnPadding, mBtnPadding);

            // Measures the button's text after the padding is set, so the square size below is
            // based on the final text.
            int btnTxtSize = PCGUIUtils.getMinTextBounds(btnRS).width();

            // Side length is the text width plus three paddings; for example, a 40 px text with a
            // 12 px padding gives 40 + 36 = 76 px.
            PCGUIUtils.squareView(btnRS, btnTxtSize + Math.round(mBtnPadding * 3f));

            pnlControls.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Builds a scrolling list of checkboxes and an OK button; multiSelection decides whether
     * checking one box clears the others.
     */
    private void prepareSelectionLayout(Bundle notificationData, boolean multiSelection) {

        final ViewGroup pnlControls = (ViewGroup) findViewById(PCUtils.getResId(this, PCNotificationConfig.NOTIFICATION_VIEW_CONTROLS, "id"));

        final String callbackValue = notificationData.getString(PCNotificationConfig.DATA_KEY_API_FUNCTION);
        final String answerToken = notificationData.getString(PCNotificationConfig.DATA_KEY_ANSWER_TOKEN);
        final String targetValue = notificationData.getString(PCNotificationConfig.DATA_KEY_TARGET);

        // The same precondition as the rating form: the controls panel and a callback function
        // name must both be present, or the popup closes.
        if (pnlControls == null || callbackValue == null || callbackValue.isEmpty()) {
            PCLog.print(Log.ERROR, "NOTIFICATION ERROR:", String.format("%s view missed or '%s' field not specified!", PCNotificationConfig.NOTIFICATION_VIEW_CONTROLS, PCNotificationConfig.DATA_KEY_VALUE));

            finish();

        } else {

            ArrayList<PCButtonDesc> selections = notificationData.getParcelableArrayList(PCNotificationConfig.DATA_KEY_SELECTIONS);

            ScrollView sv = new ScrollView(this);
            sv.setFillViewport(true);
            sv.setScrollbarFadingEnabled(false);
            // The scroll view is added before any checkboxes exist; when the selections list is
            // empty it stays empty and no OK button is created.
            pnlControls.addView(sv, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

            // Caps the list at 200 dp tall so long choice lists scroll instead of pushing the
            // button off the popup.
            PCGUIUtils.setMaxSize(sv, ViewGroup.LayoutParams.MATCH_PARENT, PCUtils.dipToPix(this, 200)); //TODO:make dynamic

            LinearLayout llSelections = new LinearLayout(this);
            llSelections.setOrientation(LinearLayout.VERTICAL);
            llSelections.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);

            if (selections != null && selections.size() > 0) {

                // Values of the boxes now checked, in the order they were checked; all checkbox
                // listeners and the OK button share this one list.
                final ArrayList<String> checkedValues = new ArrayList<>();

                for (PCButtonDesc selection : selections) {

                    CheckBox cbView = new CheckBox(this);
                    cbView.setText(selection.getTitle());
                    // The tag holds the value that will be sent, while the title is only shown to
                    // the user.
                    cbView.setTag(selection.getValue());

                    final LinearLayout llContainer = llSelections;

                    cbView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {

                            // In single-selection mode every other box is unchecked and its value
                            // removed, so at most one value stays in the list.
                            if (!multiSelection) {
                                for (int cbi = 0; cbi < llContainer.getChildCount(); cbi++) {
                                    CheckBox cbCurr = (CheckBox) llContainer.getChildAt(cbi);

                                    // The clicked box is skipped here; its new checked state is
                                    // handled just below.
                                    if (cbCurr != v) {
                                        cbCurr.setChecked(false);
                                        checkedValues.remove((String) cbCurr.getTag());
                                    }
                                }
                            }

                            final CheckBox cbView = (CheckBox) v;

                            if (cbView.isChecked())
                                checkedValues.add((String) cbView.getTag());
                            else
                                checkedValues.remove((String) cbView.getTag());
                        }
                    });

                    // Width is the text width plus twice the left compound padding, so the box and
                    // its text fit without stretching across the panel.
                    int cbWidth = (cbView.getCompoundPaddingLeft() * 2) + PCGUIUtils.getMinTextBounds(cbView).width();
                    llSelections.addView(cbView, new ViewGroup.LayoutParams(cbWidth, ViewGroup.LayoutParams.WRAP_CONTENT));
                    ((LinearLayout.LayoutParams) cbView.getLayoutParams()).gravity = Gravity.LEFT | Gravity.CENTER_VERTICAL;

                }

                sv.addView(llSelections, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

                final Button btn = new Button(this);
                btn.setText(android.R.string.ok);
                btn.setTextSize(COMPLEX_UNIT_SP, PCNotificationConfig.BUTTON_TEXT_SIZE);
                btn.setTextColor(mBtnTxtColor);

                btn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        if (checkedValues.size() > 0) {

                            // Joins the values as a bracketed list without quotes: checking "a"
                            // then "b" builds "[a,b," and then "[a,b]"; a single "x" gives "[x]".
                            String strVal = "[";

                            for (String sv : checkedValues) strVal = strVal.concat(String.valueOf(sv)).concat(",");
                            strVal = strVal.concat("]").replace(",]", "]");

                            // For choice forms the joined list goes in the target slot and the
                            // simple value is null, so handleControlAction always sends a response
                            // for them.
                            PCNotificationActivity.this.handleControlAction(answerToken, strVal, null, callbackValue);
                        }
                    }
                });
                if (mBtnBackgroundId > 0) PCGUIUtils.setViewBackground(btn, mBtnBackgroundId);

                pnlControls.addView(btn, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

                // This cast relies on pnlControls being a LinearLayout, unlike the rating form,
                // which checks the panel type first.
                LinearLayout.LayoutParams btnLParams = ((LinearLayout.LayoutParams) btn.getLayoutParams());
                btnLParams.gravity = Gravity.CENTER_HORIZONTAL;
                btnLParams.setMargins(0, mBtnMarging, 0, 0);

                llSelections.setGravity(Gravity.CENTER);
                pnlControls.requestLayout();

                btn.setPadding(mBtnPadding, mBtnPadding, mBtnPadding, mBtnPadding);

                int btnTxtSize = PCGUIUtils.getMinTextBounds(btn).width();

                // Here the square side is the text width plus two margins, not the three paddings
                // used by the rating button.
                PCGUIUtils.squareView(btn, btnTxtSize + mBtnMarging * 2);

                pnlControls.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Builds a row of buttons from the buttons extra, each sending its own value, or a single OK
     * button that sends "close_app" when there are no buttons.
     */
    private void prepareRegularLayout(Bundle notificationData) {

        final ViewGroup pnlControls = (ViewGroup) findViewById(PCUtils.getResId(this, PCNotificationConfig.NOTIFICATION_VIEW_CONTROLS, "id"));

        final String callbackValue = notificationData.getString(PCNotificationConfig.DATA_KEY_API_FUNCTION);
        final String answerToken = notificationData.getString(PCNotificationConfig.DATA_KEY_ANSWER_TOKEN);
        final String targetValue = notificationData.getString(PCNotificationConfig.DATA_KEY_TARGET);

        // Only the panel is required here; a missing callback name is allowed because "close_app"
        // and "open_app" never send a response.
        if (pnlControls == null) {
            PCLog.print(Log.ERROR, "NOTIFICATION ERROR", String.format("%s view missed!", PCNotificationConfig.NOTIFICATION_VIEW_CONTROLS));

            finish();

        } else {

            ArrayList<PCButtonDesc> buttons = notificationData.getParcelableArrayList(PCNotificationConfig.DATA_KEY_BUTTONS);

            final int btnMarging = PCUtils.dipToPix(this, 12); //TODO: make dynamic

            if (buttons != null && buttons.size() > 0) {
                LinearLayout bView = new LinearLayout(this);
                bView.setOrientation(LinearLayout.HORIZONTAL);

                for (PCButtonDesc btnRes : buttons) {
                    final Button btn = new Button(this);
                    btn.setText(btnRes.getTitle());
                    btn.setTextSize(COMPLEX_UNIT_SP, PCNotificationConfig.BUTTON_TEXT_SIZE);
                    btn.setTextColor(mBtnTxtColor);
                    btn.setTag(btnRes.getValue());

                    btn.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            String val = (String) v.getTag();

                            PCNotificationActivity.this.handleControlAction(answerToken, targetValue, val, callbackValue);
                        }
                    });
                    if (mBtnBackgroundId > 0) PCGUIUtils.setViewBackground(btn, mBtnBackgroundId);

                    // Each button's width and height come from its description in dp, rounded and
                    // then turned into pixels.
                    bView.addView(btn, new ViewGroup.LayoutParams(PCUtils.dipToPix(this, Math.round(btnRes.getWidth())),
                            PCUtils.dipToPix(this, Math.round(btnRes.getHeight()))));
                    ((LinearLayout.LayoutParams) btn.getLayoutParams()).setMargins((bView.getChildCount() > 1) ? 0 : btnMarging,
                            0, btnMarging, 0);
                }

                pnlControls.addView(bView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

                // Centering the row after it is added keeps the group of buttons in the middle of
                // the full-width row.
                bView.setGravity(Gravity.CENTER);
                pnlControls.requestLayout();

                pnlControls.setVisibility(View.VISIBLE);

            } else {
                //Default Ok button
                Button btnOk = new Button(this);
                btnOk.setText(android.R.string.ok);
                btnOk.setTextSize(COMPLEX_UNIT_SP, PCNotificationConfig.BUTTON_TEXT_SIZE);
                btnOk.setTextColor(mBtnTxtColor);
                btnOk.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // "close_app" makes handleControlAction report the event and close the
                        // popup without sending a response.
                        PCNotificationActivity.this.handleControlAction(answerToken, targetValue, "close_app", callbackValue);
                    }
                });
                if (mBtnBackgroundId > 0) PCGUIUtils.setViewBackground(btnOk, mBtnBackgroundId);

                pnlControls.addView(btnOk, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

                // The cast assumes the panel is a LinearLayout, as in the selection form.
                LinearLayout.LayoutParams btnLParams = ((LinearLayout.LayoutParams) btnOk.getLayoutParams());
                btnLParams.gravity = Gravity.CENTER_HORIZONTAL;
                btnLParams.setMargins(0, mBtnMarging, 0, 0);

                btnOk.setPadding(mBtnPadding, mBtnPadding, mBtnPadding, mBtnPadding);

                int btnTxtSize = PCGUIUtils.getMinTextBounds(btnOk).width();

                PCGUIUtils.squareView(btnOk, btnTxtSize + mBtnMarging * 2);
            }
        }
    }

    /**
     * Inflates the "waiting_window" layout into a wrap-content PopupWindow and hands it to
     * PCPUWaitingRunnable, centered over the content view with a 12 dp text size changed to
     * pixels.
     */
    private Runnable createWaitingRunnable() {

        final LayoutInflater layoutInflater = (LayoutInflater) getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
        final View puView = layoutInflater.inflate(PCUtils.getResId(this, "waiting_window", "layout"), null);

        final PopupWindow puWindow = new PopupWindow(puView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        final DisplayMetrics dispMetr = getResources().getDisplayMetrics();
        int textSize = (int) TypedValue.applyDimension(COMPLEX_UNIT_DIP, 12, dispMetr);

        return new PCPUWaitingRunnable(puWindow, findViewById(android.R.id.content), Gravity.CENTER, 0, 0, false, getPackageName(), "Opening app...", textSize);
    }

    private void showWaitingWindow() {
        // The runnable is posted to the main thread rather than run at once, because popup windows
        // must be shown from the UI thread.
        PCUtils.postInMainThread(this, createWaitingRunnable());
    }

    /**
     * Ends every answer: reports it if reporting is enabled, then handles "close_app" and
     * "open_app" locally or sends a JSON response to callbackValue, and always finishes.
     */
    private void handleControlAction(String answerToken, String targetValue, String simpleValue, String callbackValue) {

        if(PCNotificationConfig.REPORT_NOTIFICATION_EVENT_PROCESSED) {

            Bundle addData = new Bundle();
            addData.putString(PCNotificationConfig.DATA_KEY_ANSWER_TOKEN, answerToken);
            addData.putString(PCNotificationConfig.DATA_KEY_TARGET, targetValue);
            addData.putString(PCNotificationConfig.DATA_KEY_VALUE, simpleValue);

            // putExtras adds the answer fields to the activity's own intent, so later reads of
            // getIntent, including the dismissal in finish, see them too.
            PCNotificationStatistics.getInstance().onMessageProcessed(this, getIntent().putExtras(addData));

        } else
            PCLog.print(Log.DEBUG, LOG_TAG, "onMessageProcessed( ) occured but reporting are disabled.");

        boolean isExecuted = false;

        if (simpleValue != null) {

            // The value is compared without regard to case, so "CLOSE_APP" also counts as the
            // default close.
            if (simpleValue.equalsIgnoreCase("close_app")) { //default action

                isExecuted = true;

            } else if (simpleValue.equalsIgnoreCase("open_app")) {

                // The target intent is built from the current intent, and its class is then
                // replaced with the activity named in the extras.
                Intent startIntent = PCNotificationUtils.prepareTargetIntent(this, getIntent());

                if (startIntent != null) {

                    // The waiting popup is posted before the start call so the user sees progress
                    // while the app opens.
                    showWaitingWindow();

                    try {
                        Class activityClass = Class.forName(getIntent().getExtras().getString(PCNotificationConfig.DATA_KEY_ACTIVITY_CLASS));
                        startIntent.setClass(this, activityClass);
                        // A class that cannot be loaded is only printed; the popup still closes
                        // below.
                        startActivityForResult(startIntent, PCNotificationConfig.NOTIFICATION_CODE_ACTIVITY_START); //Intent wait for closing
                    } catch (ClassNotFoundException e) {
                        e.printStackTrace();
                    }

                } else PCLog.print(Log.ERROR, "NOTIFICATION ERROR", "Start intent cannot be created!");

                // Marked as handled even when no start intent could be made, so "open_app" never
                // reaches the response sender.
                isExecuted = true;

            }

        }

        // Reached for null values and for any value other than the two local actions, such as the
        // rating string or the choice list.
        if (!isExecuted) {

            JSONObject jsParams = PCNotificationUtils.composeResponseData(answerToken, targetValue, simpleValue);

            PCLog.print(Log.DEBUG, "NOTIFICATION RESPONSE", String.valueOf(jsParams));

            PCNotificationUtils.sendNotificationResponse(this, callbackValue, jsParams);
        }

        // Runs on every path, including after startActivityForResult, so the popup closes once the
        // answer is handled.
        finish();
    }

    /**
     * Every close path goes through here, so the notification behind the popup is dismissed using
     * the current intent.
     */
    @Override
    public void finish() {
        //Called when activity closes

        PCNotificationUtils.dismissNotification(getApplicationContext(), getIntent());

        super.finish();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // A running instance receives later notification intents here. They are handled as
        // responses and never rebuild the form, and become the activity's intent, so the
        // answer, the app opening and the dismissal use them.
        super.onNewIntent(intent);
        // Without setIntent, later getIntent calls would still return the first intent.
        setIntent(intent);

        //Handle response here
        handleNotificationResponse(intent);
    }

    /**
     * Handles actions other than the popup action: deletes are only reported, and any other action
     * is read as an answer straight from the notification's extras.
     */
    private void handleNotificationResponse(Intent intent) {

        switch (intent.getAction()) {
            case "com.talvelio.lib.notification.DELETE":
                //Notify that message has been deleted
                PCNotificationStatistics.getInstance().onMessageDeleted(this, intent);
                break;

            default:

                // The answer fields come from the intent's extras, so a response action can be
                // handled without any form being shown.
                Bundle notificationData = intent.getExtras();

                int formType = notificationData.getInt(PCNotificationConfig.DATA_KEY_FORMTYPE);
                String answerToken = notificationData.getString(PCNotificationConfig.DATA_KEY_ANSWER_TOKEN);
                String targetValue = notificationData.getString(PCNotificationConfig.DATA_KEY_TARGET);
                String simpleValue = notificationData.getString(PCNotificationConfig.DATA_KEY_VALUE);
                String callbackValue = notificationData.getString(PCNotificationConfig.DATA_KEY_API_FUNCTION);

                switch (formType) {

                    case 2:
                        //single choise
                    case 3:
                        //multiple choise
                        handleControlAction(answerToken, simpleValue, null, callbackValue);
                        return;

                    default:
                        // Other forms pass the simple value through, so "close_app" and "open_app"
                        // here act just as they do from the popup buttons.
                        handleControlAction(answerToken, targetValue, simpleValue, callbackValue);
                        return;

                }
        }
    }
}
