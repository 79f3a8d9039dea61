/*
 * Turns fling gestures on a view into four directional callbacks. onFling takes a single-pointer
 * fling and compares its start and end points with distance thresholds. These thresholds are
 * percentages of the view's size, or of the display's when no view is given. The fling must also
 * exceed 800 pixels per second on that axis. The thresholds are computed lazily on the first
 * fling, and the matched direction is also kept in the public slideDirection field. Horizontal
 * tests run before vertical ones, so a diagonal fling that passes both counts as horizontal.
 */
package com.talvelio.lib.webkit;

import android.content.Context;
import android.graphics.Point;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import com.talvelio.lib.PCLog;

public class PCWebSlideGestureListener<ResultType> extends GestureDetector.SimpleOnGestureListener {
    private static final PCLog mLog = new PCLog("com.talvelio.lib.gui.PCWebSlideGestureListener");
    private Context mContext = null;
    private View mWebView = null;
    /**
     * Percent of the width or height a fling must cover; 50 unless a constructor overrides it.
     */
    private int mHorizontalToSlide = 50;
    private int mVerticalToSlide = 50;
    /**
     * Pixel thresholds derived from the percentages; 0 until the first fling computes them.
     */
    private int mHorizontalSlideLength = 0;
    private int mVerticalSlideLength = 0;
    /**
     * Last matched direction, coded as noted in onFling; it stays -1 until a match, and a later
     * fling that matches nothing leaves it unchanged.
     */
    public int slideDirection = -1;


    public PCWebSlideGestureListener(Context context, View webView, PCSlideCallback<ResultType> callback) {
        init(context, webView, callback, mHorizontalToSlide, mVerticalToSlide);
    }
    public PCWebSlideGestureListener(Context context, View webView, PCSlideCallback<ResultType> callback, int horizontalPercentageToSlide) {
        init(context, webView, callback, horizontalPercentageToSlide, mVerticalToSlide);
    }
    public PCWebSlideGestureListener(Context context, View webView, PCSlideCallback<ResultType> callback, int horizontalPercentageToSlide, int verticalPercentageToSlide) {
        init(context, webView, callback, horizontalPercentageToSlide, verticalPercentageToSlide);
    }


    private void init(Context context, View webView, PCSlideCallback<ResultType> callback, int horizontalPercentageToSlide, int verticalPercentageToSlide){
        mContext = context;
        mWebView = webView;
        mSlideCallback= callback;
        mHorizontalToSlide = horizontalPercentageToSlide;
        mVerticalToSlide = verticalPercentageToSlide;
    }

    /**
     * Field initializers run before any constructor body, so this null does not overwrite the
     * callback set by init.
     */
    private PCSlideCallback<ResultType> mSlideCallback = null;

    public interface PCSlideCallback<ResultType> {
        ResultType onSlideLeft();
        ResultType onSlideRight();
        ResultType onSlideUp();
        ResultType onSlideDown();
    }

    private void computeSlideInitLength(){
        if(mWebView != null){
            // Integer math: a width of 1080 at 50% gives 540, and a height of 1920 at 50% gives
            // 960. A view not yet laid out gives 0, so onFling tries again on the next fling.
            mHorizontalSlideLength = mWebView.getWidth() * mHorizontalToSlide / 100;
            mVerticalSlideLength = mWebView.getHeight() * mVerticalToSlide / 100;
        } else {
            Point size = new Point();
            WindowManager wm = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
            wm.getDefaultDisplay().getSize(size);
            mHorizontalSlideLength = size.x * mHorizontalToSlide / 100;
            mVerticalSlideLength = size.y * mVerticalToSlide / 100;
        }
    }
    @Override
    public boolean onFling(MotionEvent downEvent, MotionEvent finishEvent, float velocityX, float velocityY) {
        boolean returnValue = true;
        if(downEvent != null && finishEvent != null
            && downEvent.getPointerCount() <= 1 && finishEvent.getPointerCount() <= 1) {
                // Only the horizontal length is tested, and both lengths are recomputed together.
                if(mHorizontalSlideLength < 1){
                    computeSlideInitLength();
                }
                try {
                    // slideDirection: 0 = left, 1 = right, 2 = up, 3 = down
                    if(downEvent.getX() - finishEvent.getX() > mHorizontalSlideLength
                            && Math.abs(velocityX) > 800) {

                        // A finger moving left (start X beyond end X by more than the threshold)
                        // gives direction 1 and onSlideRight; the callbacks' return values are
                        // ignored.
                        slideDirection = 1;
                        mSlideCallback.onSlideRight();
                    } else if (finishEvent.getX() - downEvent.getX() > mHorizontalSlideLength && Math.abs(velocityX) > 800) {
                        slideDirection = 0;
                        mSlideCallback.onSlideLeft();
                    } else if (downEvent.getY() - finishEvent.getY() > mVerticalSlideLength && Math.abs(velocityY) > 800) {
                        // Screen Y grows downward, so this branch is a finger moving up, which
                        // gives direction 3 and onSlideDown.
                        slideDirection = 3;
                        mSlideCallback.onSlideDown();
                    } else if (finishEvent.getY() - downEvent.getY() > mVerticalSlideLength && Math.abs(velocityY) > 800) {
                        slideDirection = 2;
                        mSlideCallback.onSlideUp();
                    } else returnValue = false;
                } catch (Exception e) {
                    // A null callback or any exception from a callback ends up here; it is logged
                    // and the fling is reported as unhandled.
                    mLog.print(Log.ERROR, e);
                    returnValue = false;
                }
        } else {
            returnValue = false;
        }
        return returnValue;
    }
}
