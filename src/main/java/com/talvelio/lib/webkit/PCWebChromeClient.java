/*
 * Runs fullscreen HTML5 video for a WebView: onShowCustomView hides the WebView, adds the page's
 * custom view to a container and can force landscape after saving the user's orientation;
 * closeVideo reverses all of that. A video's end is caught by MediaPlayer listeners when the
 * custom view's focused child is a VideoView, or by injected JavaScript that calls notifyVideoEnd
 * on the named JS interface when it is a SurfaceView; the Back key also closes. mIsFullScreen, set
 * only through the internal listener, refuses a second custom view and gates closeVideo. The
 * internal listener forwards each event to an optional external one.
 */
package com.talvelio.lib.webkit;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.net.Uri;
import android.support.v4.widget.DrawerLayout;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Surface;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.VideoView;

import com.talvelio.lib.PCLog;

public class PCWebChromeClient extends WebChromeClient  implements
        MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener,
        MediaPlayer.OnErrorListener, View.OnKeyListener {
    private static final PCLog mLog = new PCLog("com.talvelio.lib.gui.PCWebChromeClient");

    private Activity mActivity;
    private ViewGroup mVideoContainer;
    private WebView mWebView;
    /**
     * Layout resource for the loading view; a negative id means no layout is inflated.
     */
    private int mVideoLoadingViewId;
    private View mVideoProgressView;

    private boolean mForceLandscapeMode = false;
    private ViewGroup mVideoView;
    private CustomViewCallback mVideoViewCallback;

    /**
     * Changed only by mInternalClientListener, so it follows show and close events rather than
     * whether mVideoView is set.
     */
    private boolean mIsFullScreen = false;

    private Bitmap mDefaultVideoPoster;
    private final String mJSInterface;
    private PCWebChromeClientListener mExternalClientListener;
    /**
     * Every show and close event passes through here, so mIsFullScreen is updated before the
     * external listener hears about it.
     */
    private PCWebChromeClientListener mInternalClientListener = new PCWebChromeClientListener() {
        @Override
        public void onVideoShow(View videoView, boolean isVideoShow) {
            mIsFullScreen = isVideoShow;
            if(mExternalClientListener != null) mExternalClientListener.onVideoShow(videoView, mIsFullScreen);
        }
        @Override
        public void onBeforeVideoClose() {
            if(mExternalClientListener != null) mExternalClientListener.onBeforeVideoClose();
        }
        @Override
        public void onAfterVideoClose() {
            mIsFullScreen = false;
            if(mExternalClientListener != null) mExternalClientListener.onAfterVideoClose();
        }
    };

    public PCWebChromeClient(
            Activity activity, ViewGroup videoContainer, WebView webView,
            boolean forceLandscapeMode,
            int videoLoadingViewId,
            Bitmap defaultVideoPoster,
            String videoJSInterface) {
        mActivity = activity;
        mVideoContainer = videoContainer;
        mWebView = webView;
        mVideoLoadingViewId = videoLoadingViewId;
        mForceLandscapeMode = forceLandscapeMode;
        mDefaultVideoPoster = defaultVideoPoster;
        mJSInterface = videoJSInterface;
    }

    /**
     * Listener for the show and close events of a custom video view
     */
    public interface PCWebChromeClientListener {
        /**
         * Event for a video view that has been shown
         * @param videoView the shown video view
         * @param inFullScreen whether the video is shown in full screen
         */
        void onVideoShow(View videoView, boolean inFullScreen);
        /**
         * Event for before to close a video
         */
        void onBeforeVideoClose();
        /**
         * Event for after a video to be closed
         */
        void onAfterVideoClose();
    }

    public void setChromeClientListener(PCWebChromeClientListener callback) {
        mExternalClientListener = callback;
    }

    @Override
    public void onShowCustomView(View view, int requestedOrientation, WebChromeClient.CustomViewCallback callback) {
        // The requested orientation is ignored; both overloads share one path.
        onShowCustomView(view, callback);
    }

    @Override
    public void onShowCustomView(View view, WebChromeClient.CustomViewCallback callback) {

        // if a view already exists then immediately terminate the new one
        if (isFullScreenVideo()) {
            try {
                // The new view is refused: its callback is told the view is hidden unless
                // safeVideoCallbackCall rejects it, and nothing is added to the container.
                safeVideoCallbackCall(callback);
            } catch (RuntimeException ignore) {}
        }else {
            super.onShowCustomView(view, callback);
            if(view instanceof FrameLayout) {
                // Set "onPrepared" listener for any corresponding video on WebView
                View focusedChild = ((FrameLayout) view).getFocusedChild();
                if (focusedChild instanceof VideoView) {
                    VideoView video = (VideoView) focusedChild;
                    video.setOnPreparedListener(this);
                    video.setOnCompletionListener(this);
                    video.setOnErrorListener(this);
                }else if (mWebView != null && mWebView.getSettings().getJavaScriptEnabled()) {
                    if (focusedChild instanceof SurfaceView) {
                        // Inject JavaScript that calls notifyVideoEnd() on the registered
                        // JavaScript interface when the HTML5 video ends
                        if(mJSInterface != null) {
                            // A var redeclaration keeps its value, so re-injecting into the same
                            // page leaves _html5_video_last set, and the 'ended' listener is
                            // attached once for each distinct first video element.
                            String js = "javascript:"
                                    .concat("var _html5_video_last;").concat("var _html5_video_current = document.getElementsByTagName('video')[0];")
                                    .concat("if (_html5_video_current != undefined && _html5_video_current != _html5_video_last) { ").concat("_html5_video_last = _html5_video_current;")
                                    .concat(String.format("function _html5_videos_ended() { %s.notifyVideoEnd(); } ", mJSInterface)).concat("_html5_video_current.addEventListener('ended', _html5_videos_ended); }");
                            mWebView.loadUrl(js);
                        }
                    }
                }
            }

            if (mWebView != null) {
                // hide main browser view
                mWebView.setVisibility(View.GONE);
            }

            // Add video view to activity and show the new view for a fullscreen media
            mVideoContainer.setVisibility(View.VISIBLE);
            mVideoView = (ViewGroup) view;
            // Reported before the view is added, so listeners already see mIsFullScreen as true.
            mInternalClientListener.onVideoShow(mVideoView, true);
            mVideoContainer.addView(mVideoView);
            mVideoViewCallback = callback;
            // Orientation is saved and forced only when the WebView is taller than wide;
            // closeVideo restores it from the saved values, which stay at Integer.MIN_VALUE until
            // this runs.
            if (mForceLandscapeMode && mWebView != null) {
                if (mWebView.getWidth() < mWebView.getHeight()){
                    mUsersScreenOrientation = mActivity.getResources().getConfiguration().orientation;
                    mUsersSurfaceRotation = mActivity.getWindowManager().getDefaultDisplay().getRotation();
                    // The later setRequestedOrientation call, landscape, stays in effect.
                    mActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_NOSENSOR);
                    mActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                }
            }
            // Stretches the container to fill its parent.
            mVideoContainer.setLayoutParams(new DrawerLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }
    }

    @Override
    public View getVideoLoadingProgressView() {
        // With a negative id, a blank View is returned on each call and never stored, so
        // onPrepared has nothing to hide; with a layout id, the view is inflated once and shown
        // again on each request.
        if (mVideoProgressView == null) {
            if (mVideoLoadingViewId <0) {
                // Create a progress view object.
                return new View(mActivity);
            } else {
                // Inflate the progress view.
                LayoutInflater inflater = LayoutInflater.from(mActivity);
                // With a null parent, the root layout params from the layout are not applied.
                mVideoProgressView = inflater.inflate(mVideoLoadingViewId, null);
            }
        }
        mVideoProgressView.setVisibility(View.VISIBLE);

        return mVideoProgressView;
    }

    @Override
    public Bitmap getDefaultVideoPoster() {
        return mDefaultVideoPoster;
    }

    @Override
    public void onHideCustomView() {
        super.onHideCustomView();

        // Closes only while a custom view is still attached; closeVideo also requires
        // mIsFullScreen.
        if (isVideoShowing())
            closeVideo();

    }
    /**
     * Integer.MIN_VALUE means no orientation has been saved yet.
     */
    private int mUsersScreenOrientation = Integer.MIN_VALUE;
    private int mUsersSurfaceRotation = Integer.MIN_VALUE;
    public boolean isVideoShowing() {
        return mVideoView != null;
    }

    public void closeVideo() {
        // Hide fullscreen video and show WebView
        if (isFullScreenVideo()) {
            // onBeforeVideoClose fires while the video view is still attached.
            mInternalClientListener.onBeforeVideoClose();

            mWebView.setVisibility(View.VISIBLE);
            mVideoView.setVisibility(View.GONE);
            mVideoContainer.setVisibility(View.GONE);

            mVideoContainer.removeView(mVideoView);
            try {
                // The callback is notified after the view is removed; a null or Chromium callback
                // is skipped through the caught exception.
                safeVideoCallbackCall(mVideoViewCallback);
            } catch (RuntimeException ignore) {}

            mVideoViewCallback = null;
            // Clearing mVideoView makes isVideoShowing false, so a later onHideCustomView does
            // nothing.
            mVideoView = null;

            // Restore the orientation the user had before the video was forced to landscape
            if (mForceLandscapeMode) {
                if (mUsersScreenOrientation > Integer.MIN_VALUE) {
                    // The saved rotation picks normal or reverse: portrait held upside down
                    // (ROTATION_180) requests REVERSE_PORTRAIT, and landscape at ROTATION_90
                    // requests LANDSCAPE; other orientation values request nothing.
                    switch (mUsersSurfaceRotation) {
                        case Surface.ROTATION_0:
                        case Surface.ROTATION_90:
                            if (mUsersScreenOrientation == Configuration.ORIENTATION_PORTRAIT) {
                                mActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                            } else if (mUsersScreenOrientation == Configuration.ORIENTATION_LANDSCAPE) {
                                mActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                            }
                        break;
                        
                        case Surface.ROTATION_180:
                        case Surface.ROTATION_270:
                            if (mUsersScreenOrientation == Configuration.ORIENTATION_PORTRAIT) {
                                mActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
                            } else if (mUsersScreenOrientation == Configuration.ORIENTATION_LANDSCAPE) {
                                mActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
                            }
                        break;
                    }
                }
            }

            // mIsFullScreen goes back to false here, as the last step, which lets a new custom
            // view be shown.
            mInternalClientListener.onAfterVideoClose();
        }
    }

    public boolean isFullScreenVideo() {
        return mIsFullScreen;
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        // Returning false leaves the error unhandled, so MediaPlayer then calls onCompletion,
        // which closes the video.
        return false;
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        closeVideo();
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // Hides the inflated loading view once playback is prepared.
        if (mVideoProgressView != null) {
            mVideoProgressView.setVisibility(View.GONE);
        }
    }

    /**
     * Calls {@link CustomViewCallback#onCustomViewHidden()} unless the callback is null or a Chromium based one.
     *
     * @param callback the callback to notify
     * @throws RuntimeException when the call is skipped
     */
    private void safeVideoCallbackCall(CustomViewCallback callback) throws RuntimeException {
        // Chromium callbacks are recognised only by the class name containing ".chromium.".
        if (callback == null || callback.getClass().getName().contains(".chromium.")) {
            throw new RuntimeException("Android API level 19+ detected on call onCustomViewHidden() for WebChromeClient.Callback that cause the crash, so this call ignored!");
        }
        callback.onCustomViewHidden();
    }

    @Override
    public boolean onKey(View view, int keyCode, KeyEvent keyEvent) {
        boolean handled = false;
        // Both key down and key up for Back reach closeVideo; the second call returns early
        // because mIsFullScreen is already false. Back is consumed even when no video is showing.
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                closeVideo();
                handled = true;
                break;
        }
        return handled;
    }
    // Alert
    @Override
    public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
        return super.onJsAlert(view, url, message, result);
    }

    // Confirm
    @Override
    public boolean onJsConfirm(WebView view, String url, String message, JsResult result) {
        return super.onJsConfirm(view, url, message, result);
    }

    // Prompt
    @Override
    public boolean onJsPrompt(WebView view, String url, String message, String defaultValue, JsPromptResult result) {
        return super.onJsPrompt(view, url, message, defaultValue, result);
    }

    // Confirm when leave the site
    @Override
    public boolean onJsBeforeUnload(WebView view, String url, String message, JsResult result) {
        return false;
    }

    // File picker
    @Override
    public boolean onShowFileChooser( WebView webView,  ValueCallback<Uri[]> filePathCallback,  WebChromeClient.FileChooserParams fileChooserParams) {

        return super.onShowFileChooser( webView,  filePathCallback,  fileChooserParams);
    }
    /**
     * Wraps uploadFileCallback in a callback that converts the chosen URIs to strings.
     * @param uploadFileCallback receives the chosen file URIs as strings
     * @param fileChooserParams file chooser parameters
     */
    public void showFileChooser(final ValueCallback<String[]> uploadFileCallback,  WebChromeClient.FileChooserParams fileChooserParams) {
        // Converts each chosen Uri with toString and passes null through when no list arrives; a
        // second delivery throws IllegalStateException.
        ValueCallback<Uri[]> uriCallback = new ValueCallback<Uri[]>() {
            private boolean mCompleted;
            @Override
            public void onReceiveValue(Uri[] uriList) {
                if (mCompleted) {
                    throw new IllegalStateException("showFileChooser result was already called");
                }
                mCompleted = true;
                String[] paths = null;
                if (uriList != null) {
                    paths = new String[uriList.length];
                    for (int i = 0; i < uriList.length; i++) {
                        paths[i] = uriList[i].toString();
                    }
                }
                uploadFileCallback.onReceiveValue(paths);
            }
        };
    }
}
