/*
 * Exposes Java methods to page JavaScript through @JavascriptInterface. It reports a name, closes
 * fullscreen video when a page video ends, pops up an enlarged picture with a close button, and
 * opens an image gallery. These calls arrive off the UI thread, so closing video and showing the
 * popup are posted to the main thread. The context is held only weakly, and the popup code casts
 * it to an Activity to find its content view.
 */
package com.talvelio.lib.webkit;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.PopupWindow;

import com.talvelio.lib.PCLog;
import com.talvelio.lib.PCUtils;
import com.talvelio.lib.guikit.PCButton;
import com.talvelio.lib.guikit.PCGUIUtils;

import java.lang.ref.WeakReference;

public class PCWebJSInterface {
    /**
     * Main context who execute the loadings for javascript interface
     */
    private WeakReference<Context> mContextRef;
    /**
     * Reference for WebView pointer object
     */
    private PCWebView mWebView;
    /**
     * App Java name on Java code
     */
    private final String mJavaName;

    /**
     * Default constructor for the {@link android.webkit.JavascriptInterface} implementation on JS
     * @param context context the interface works in, expected to be an {@link android.app.Activity}
     * @param appJavaName name returned by {@link #getJavaName()}
     */
    public PCWebJSInterface(Context context, PCWebView webView, String appJavaName) {
        mJavaName = appJavaName;
        mContextRef = new WeakReference<>(context);
        mWebView = webView;
    }

    @JavascriptInterface
    public String getJavaName() {
        return mJavaName;
    }
    /**
     * Called from JavaScript when an HTML5 video has ended; closes the fullscreen video.
     */
    @JavascriptInterface
    public void notifyVideoEnd() {
        // This code is not executed in the UI thread, so it is posted to the main looper
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // Hide the video player from fullscreen mode
                if (mWebView.getChromeClient() != null) {
                    // A PCWebChromeClient gets closeVideo, which restores the WebView and the
                    // orientation; any other client only gets onHideCustomView.
                    if (mWebView.getChromeClient() instanceof PCWebChromeClient) {
                        ((PCWebChromeClient) mWebView.getChromeClient()).closeVideo();
                    }else mWebView.getChromeClient().onHideCustomView();
                }
            }
        });
    }

    @JavascriptInterface
    public void showBigWebPicture(String urlPicture) {
        FrameLayout frameLayout = new FrameLayout(mContextRef.get());
        Drawable picDrawable = PCGUIUtils.getIconByURL(mContextRef.get(), urlPicture.startsWith("http") ? urlPicture : String.format("%s%s", "http:", urlPicture));
        PCGUIUtils.setViewBackground(frameLayout, picDrawable);

        frameLayout.setLayoutParams(new ViewGroup.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT));
        frameLayout.setVisibility(View.VISIBLE);

        final Button bCancelView = new PCButton(mContextRef.get());
        bCancelView.setText("X");
        bCancelView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20f);
        bCancelView.setTypeface(null, Typeface.BOLD);
        // Get the device display
        DisplayMetrics dm = mContextRef.get().getResources().getDisplayMetrics();
        // 60dp converted to pixels, for example 180px at a density of 3.
        int cancelSize = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 60f, dm);
        ViewGroup.LayoutParams cancelParams = new FrameLayout.LayoutParams(cancelSize, cancelSize);
        bCancelView.setLayoutParams(cancelParams);
        ((FrameLayout.LayoutParams) bCancelView.getLayoutParams()).gravity = Gravity.RIGHT | Gravity.TOP;
        bCancelView.setGravity(Gravity.CENTER);
        bCancelView.setVisibility(View.VISIBLE);
        frameLayout.addView(bCancelView);

        boolean isPortrait = mContextRef.get().getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
        // 90% of widthPixels in portrait and of heightPixels otherwise, for example 972 from 1080.
        float width = isPortrait ? dm.widthPixels * 0.90f : dm.heightPixels * 0.90f;
        // Both branches compute minHeight * width / minWidth, which keeps the picture's aspect
        // ratio: a 400x300 drawable at width 972 gives 729. A null drawable gives a height of 0.
        float height = picDrawable != null ? picDrawable.getMinimumWidth() > picDrawable.getMinimumHeight() ? picDrawable.getMinimumHeight() * width / picDrawable.getMinimumWidth() : picDrawable.getMinimumHeight() * width / picDrawable.getMinimumWidth() : 0;

        // Focusable popup that is dismissed when touched outside
        final PopupWindow puWindow = new PopupWindow(frameLayout, Math.round(width), Math.round(height));
        puWindow.setFocusable(true);
        puWindow.setOutsideTouchable(true);
        bCancelView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                puWindow.dismiss();
            }
        });

        // Only showing the popup is posted to the main thread; the views above are built on the
        // calling thread.
        PCUtils.postInMainThread(mContextRef.get(), new Runnable() {
            @Override
            public void run() {

                puWindow.showAtLocation((View) ((Activity) mContextRef.get()).findViewById(android.R.id.content), Gravity.CENTER, 0, 0);
                puWindow.update();
            }
        });
    }

    @JavascriptInterface
    public void pickImage(String value) {
        // The string is passed to PCUtils.showGallery unchanged.
        PCUtils.showGallery(mContextRef.get(), value);
    }
    /**
     * It has no annotation, so only Java code can call it. Each value goes on its own tab-indented
     * line, and a null value throws NullPointerException at toString.
     */
    public void debugValues(Object ...debugValues){
        String strDebug = "";
        for(Object obj : debugValues){
            strDebug = strDebug.concat("\n\t").concat(obj.toString());
        }
        PCLog.print(Log.DEBUG, this.getJavaName().concat("_DEBUG:"), strDebug);
    }
}
