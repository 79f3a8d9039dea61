/*
 * Shows a prepared PopupWindow over a parent view when run, usually after being posted to a
 * handler. It first checks that the parent is attached to a window, then applies focusability,
 * shows the popup at the stored gravity and offsets, and optionally puts a message into a label
 * found by resource name.
 */
package com.talvelio.lib.guikit;

import android.app.Activity;
import android.os.IBinder;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Display;
import android.view.View;
import android.widget.PopupWindow;
import android.widget.TextView;

@SuppressWarnings("unused")
public class PCPUWaitingRunnable implements Runnable
{
    private final PopupWindow mWindow;
    private final View mParentView;
    private int mGravity = 0;
    private int mOffsetX = 0;
    private int mOffsetY = 0;
    private Boolean mIsFocusable = true;
    private String mPackageName = null;
    private String mMessage = null;
    private float mMsgTextSize = 0;

    public PCPUWaitingRunnable(PopupWindow window, View parentView, int gravity, int x, int y, Boolean focusable, String packageName, String message, float msgTextSize)
    {
        mWindow = window;
        mParentView = parentView;
        mGravity = gravity;
        mOffsetX = x;
        mOffsetY = y;
        mIsFocusable = focusable;
        mPackageName = packageName;
        mMessage = message;
        mMsgTextSize = msgTextSize;
    }

    @Override
    public void run()
    {
        if (mWindow != null && mParentView != null)
        {
            IBinder token = mParentView.getWindowToken();
            // Without a window token the parent isn't attached, and showing the popup would fail,
            // so nothing happens and the run is not retried.
            if (token != null)
            {
                mWindow.setFocusable(mIsFocusable);
                mWindow.showAtLocation(mParentView, mGravity, mOffsetX, mOffsetY);
                if (mMessage != null)
                {
                    // The label is found by the name "textView_waiting" in mPackageName, so the
                    // popup layout must define that id in that package.
                    TextView waitingLabel = mWindow.getContentView().findViewById(getResourceId("textView_waiting", "id"));
                    if (waitingLabel != null)
                    {
                        waitingLabel.setText(mMessage);
                        // The size is in sp.
                        waitingLabel.setTextSize(TypedValue.COMPLEX_UNIT_SP, mMsgTextSize);
                    }
                }
            }
        }
    }

    private int getResourceId(String resName, String resType)
    {
        // getIdentifier returns 0 when no such resource exists.
        return mParentView.getContext().getResources().getIdentifier(resName, resType, mPackageName);
    }

    public float getScreenSize()
    {
        DisplayMetrics displayMetrics = new DisplayMetrics();
        // The parent view's context must be an Activity, or the cast throws ClassCastException.
        Display display = ((Activity)mParentView.getContext()).getWindowManager().getDefaultDisplay();
        display.getMetrics(displayMetrics);
        int width = displayMetrics.widthPixels / displayMetrics.densityDpi;
        int height = displayMetrics.heightPixels / displayMetrics.densityDpi;
        return (float) Math.sqrt(width * width + height * height);
    }
}
