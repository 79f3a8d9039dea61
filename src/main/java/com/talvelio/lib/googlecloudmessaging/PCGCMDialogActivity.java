/*
 * Shows a received push notification as a transparent, title-less dialog, built from notification
 * data that the wakeful receiver left in a static field. All layout, view and drawable ids are
 * resolved by name in the resource package named by that data. The run button first shows a
 * waiting popup, then opens either a browser on the notification link or the main activity at a
 * requested start screen. The OK button only closes the dialog.
 */
package com.talvelio.lib.googlecloudmessaging;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.talvelio.easyeat.EEMainActivity;
import com.talvelio.easyeat.support.EELocalizationManager;
import com.talvelio.lib.guikit.PCPUWaitingRunnable;
import com.talvelio.lib.notificationkit.PCNotificationConfig;

public class PCGCMDialogActivity extends Activity {

    private PCNotificationData mNotificationData;
    private String mResPackageName = null;
    /**
     * Created in the constructor, so runnables posted to it run on the thread that constructed the
     * activity.
     */
    private Handler mHandler;

    public static final String BROWSER_PACKAGE = "com.android.browser";
    public static final String BROWSER_ACTIVITY = BROWSER_PACKAGE + ".BrowserActivity";

    public PCGCMDialogActivity() {
        mHandler = new Handler();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Reads the shared static notification data. When none is available, the activity closes
        // before any view is set up.
        mNotificationData = PCGCMWakefulBroadcastReceiver.mNotificationData;
        if (mNotificationData == null) {
            finish();
            return;
        }

        // Must be set before any getResId call, because every lookup is made in this package.
        mResPackageName = mNotificationData.getResPackageName();
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(getResId("layout", "gcm_notification"));
        getWindow().setBackgroundDrawableResource(android.R.color.transparent);

        ImageView image_Icon = (ImageView) findViewById(getResId("id", "image_title_icon"));
        image_Icon.setBackgroundResource(getResId("drawable", "gcm_notification_icon"));

        TextView text_Title = (TextView) findViewById(getResId("id", "text_title"));
        text_Title.setText(mNotificationData.getTitle());

        TextView text_Message = (TextView) findViewById(getResId("id", "text_message"));
        text_Message.setText(mNotificationData.getMessage());

        // CLEAR_TOP and NEW_TASK let the target start in its own task and clear activities above
        // an existing instance of it.
        final Intent startIntent = prepareTargetIntent();
        startIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        Button button_Run = (Button) findViewById(getResId("id", "button_run"));
        // The waiting popup is only posted, so it runs after this handler returns. The dialog
        // finishes right after starting the target.
        button_Run.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showWaitingWindow();
                startIntent(startIntent);
                finish();
            }
        });

        Button button_Ok = (Button) findViewById(getResId("id", "button_ok"));
        button_Ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    private Intent prepareTargetIntent() {
        Intent intent;
        String packageName = mNotificationData.getPackageName();
        // The comparison ignores case, so "browser" or "BROWSER" also selects the link path.
        if (packageName.equalsIgnoreCase("Browser")) {
            String strUri = mNotificationData.getLink();
            // A missing link is parsed as an empty string.
            if (strUri == null) {
                strUri = "";
            }
            intent = new Intent(Intent.ACTION_VIEW, Uri.parse(strUri))
                    .setClassName(BROWSER_PACKAGE, BROWSER_ACTIVITY);
            // Without the stock browser any app that views the link opens it.
            if (getPackageManager().resolveActivity(intent, 0) == null) intent.setComponent(null);
        } else {
            // Any other package value opens the main activity and passes the requested start
            // screen in the "startScreen" extra.
            intent = new Intent(this, EEMainActivity.class)
                    .putExtra("startScreen", mNotificationData.getStartScreen());
        }
        return intent;
    }

    private void startIntent(Intent intent) {
        startActivityForResult(intent, PCNotificationConfig.NOTIFICATION_CODE_ACTIVITY_START);
    }

    /**
     * Builds the waiting popup runnable but does not show it. It inflates the waiting layout and
     * wraps it in a content-sized popup. The popup is anchored at the content root, centered with
     * no offset, and its label comes from the localization manager.
     */
    private Runnable createWaitingRunnable() {
        LayoutInflater layoutInflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        View puView = layoutInflater.inflate(getResId("layout", "waiting_window"),null);
        PopupWindow puWindow = new PopupWindow(puView
                , ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // The localization manager is initialized here, before get is used for the label.
        EELocalizationManager.init(getApplication(), null, false);
        return new PCPUWaitingRunnable(puWindow, findViewById(android.R.id.content)
                , Gravity.CENTER, 0, 0, false
                , getPackageName(), EELocalizationManager.get("waiting_label_wait")
                , 12.0f);
    }

    private void showWaitingWindow() {
        mHandler.post(createWaitingRunnable());
    }

    /**
     * getIdentifier returns 0 when the name is not found in mResPackageName.
     */
    private int getResId(String resType, String resName) {
        return getResources().getIdentifier(resName, resType, mResPackageName);
    }
}
