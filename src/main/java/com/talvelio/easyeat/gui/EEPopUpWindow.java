/*
 * Shows a PopupWindow for a content view over a parent view and then resizes it to fit the screen.
 * show() and showAsync() both create the window at wrap-content size and post EEPUWRunnable to the
 * supplied Handler. The runnable shows the window at the stored gravity and offsets, and only then
 * runs calculatePosAndSize() and applies mX, mY, mWidth and mHeight through update(). The size
 * comes either from screen percentages or from the first child's layout params, scaled down when
 * too big.
 */
package com.talvelio.easyeat.gui;

import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

import com.talvelio.lib.PCLog;

public class EEPopUpWindow {
	private final Context mContext;
	private final View mParentView;
	private final View mContentView;
	
	private int mGravity = Gravity.TOP | Gravity.LEFT;
	private int mOffsetX = 0;
	private int mOffsetY = 0;
	private int mX;
	private int mY;
	private int mWidth;
	private int mHeight;
	private float mWidthPercent;
	private float mHeightPercent;
	private boolean mFocusable = true;
	private Handler mHandler = null;
	
	/**
	 * Public and mutable; 0.10 leaves a 10% margin, so oversized content is shrunk to 90% of the
	 * screen dimension.
	 */
	public static float NOT_FIT_MARGING_KOEFF = 0.10f;
	
	public EEPopUpWindow(Context activityContext, Handler handler, View parentView, View contentView, int alignment, int offsetX, int offsetY, 
						float width, float height, boolean focusable) {
		mContext = activityContext;
		mHandler = handler;
		mParentView = parentView;
		mContentView = contentView;
		
		// Only a positive alignment replaces the TOP|LEFT default.
		if (alignment > 0)
			mGravity = alignment;
		
		mOffsetX = offsetX;
		mOffsetY = offsetY;
		
		// Percentages of the screen size; a width of 0 selects sizing from the content's own
		// layout.
		mWidthPercent = width;
		mHeightPercent = height;
		mFocusable = focusable;
	}

	private void recalculateChildrenWidth(ViewGroup vg, float oldParentWidth, float newParentWidth) {
		for (int i = 0; i < vg.getChildCount(); i++) {
			View childView = vg.getChildAt(i);			
			
			if (childView instanceof ViewGroup)
				recalculateChildrenWidth((ViewGroup)childView, oldParentWidth, newParentWidth);
			else if (childView instanceof Button) {
				LayoutParams lp = childView.getLayoutParams();
				lp.width = LayoutParams.WRAP_CONTENT;
			} else {
				LayoutParams lp = childView.getLayoutParams();
				// Scales proportionally: a 300 px child inside an old width of 1200, with a new
				// width of 900, gets k = 0.25 and becomes 225 px.
				float k = lp.width / oldParentWidth;
				lp.width = Math.round(newParentWidth * k);
			}
		}			
	}

	private void recalculateChildrenHeight(ViewGroup vg, float oldParentHeight, float newParentHeight) {
		for (int i = 0; i < vg.getChildCount(); i++) {
			View childView = vg.getChildAt(i);			
			if (childView instanceof ViewGroup)
				recalculateChildrenHeight((ViewGroup)childView, oldParentHeight, newParentHeight);
			else {
				LayoutParams lp = childView.getLayoutParams();
				float k = lp.height / oldParentHeight;
				lp.height = Math.round(newParentHeight * k);
			}
		}			
	}
	
	/**
	 * Requires mContext to be an Activity. The layout branch also needs a ViewGroup content whose
	 * first child carries LinearLayout params; failed casts throw and are caught in the runnable.
	 */
	private void calculatePosAndSize() {
		DisplayMetrics metrics = new DisplayMetrics();
		((Activity)mContext).getWindowManager().getDefaultDisplay().getMetrics(metrics);
		
		// Percent mode centers the window: at 80% width on a 1000 px screen, mX = 1000 * 20 / 200
		// = 100 and mWidth = 800.
		if (mWidthPercent != 0 && (mHeightPercent != 0 || !(mContentView instanceof ViewGroup))) {
			mX = (int)(metrics.widthPixels * ((100.0f - mWidthPercent) / 200.0f));
			mY = (int)(metrics.heightPixels * ((100.0f - mHeightPercent) / 200.0f));
	
			mWidth = (int)(metrics.widthPixels * mWidthPercent / 100);
			mHeight = (int)(metrics.heightPixels * mHeightPercent / 100);
		} else {
			// size taken from the first child's layout, shrunk proportionally if it doesn't fit the screen
			LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) ((ViewGroup)mContentView).getChildAt(0).getLayoutParams();
			mX = 0;
			mY = 0;
			mWidth = lp.width;
			mHeight = lp.height;
			
			if (mWidth > metrics.widthPixels) {
				// For example, 1200x600 content on a 1000 px wide screen gives newWidth 900 and
				// lp.height round(600 * 900 / 1200) = 450, so the window becomes 900x450.
				float newWidth = metrics.widthPixels * (1.0f - NOT_FIT_MARGING_KOEFF); 
				recalculateChildrenWidth((ViewGroup)mContentView, mWidth, newWidth);
				lp.height = Math.round(lp.height * newWidth / lp.width);
				recalculateChildrenHeight((ViewGroup)mContentView, mHeight, lp.height);
				mWidth = Math.round(newWidth);
				mHeight = lp.height;
			}
			
			if (mHeight > metrics.heightPixels) {
				// Same shrink along the other axis, to 90% of the screen height, with the width
				// scaled by the same ratio.
				float newHeight = metrics.heightPixels * (1.0f - NOT_FIT_MARGING_KOEFF); 
				recalculateChildrenHeight((ViewGroup)mContentView, mHeight, newHeight);
				lp.width = Math.round(lp.width * newHeight / lp.height);
				recalculateChildrenWidth((ViewGroup)mContentView, mWidth, lp.width);
				mHeight = Math.round(newHeight);
				mWidth = lp.width;
			}
		}
	}
	
	private PopupWindow createPopUp(){
		// Wrap-content is only the starting size; the real size is applied later by update() in
		// the runnable.
		PopupWindow puWindow = new PopupWindow(mContentView, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		puWindow.setFocusable(mFocusable);
		
		return puWindow;
	}
	
	public PopupWindow show() {
		final PopupWindow pw = createPopUp();

		// The window is returned before the posted runnable shows it, so the caller holds it and
		// can dismiss it.
		mHandler.post(new EEPUWRunnable(pw));
		
		return pw;
	}
	
	public PopupWindow showAsync() {
		final PopupWindow pw = createPopUp();
		// The background task only posts the same runnable to mHandler, so showing still happens
		// on the handler's thread.
		new EEAsyncPUW(pw).execute();
		
		return pw;
	}
	
	public View getContentView() {
		return mContentView;
	}
	
	private class EEPUWRunnable implements Runnable {
		private final PopupWindow lPUWindow;
		
		public EEPUWRunnable(PopupWindow pw) {
			lPUWindow = pw;
		}
		
		@Override
		public void run() {
			try {
				// PopupWindow.update() affects only a window that is already showing, so
				// showAtLocation must come first.
				lPUWindow.showAtLocation(mParentView, mGravity, mOffsetX, mOffsetY);
				
				calculatePosAndSize();
				lPUWindow.update(mX, mY, mWidth, mHeight);
			} catch (WindowManager.BadTokenException e) {
				PCLog.print(Log.ERROR, "EEPopUpWindow", String.format("EEPUWRunnable.run():%s", e.getMessage()));
			} catch (RuntimeException e) {
				PCLog.print(Log.ERROR, "EEPopUpWindow", String.format("EEPUWRunnable.run():%s", e.getMessage()));
			}
		}
	}
	
	private class EEAsyncPUW extends AsyncTask<String, Void, Integer> {
		private final PopupWindow lPUWindow;
		
		public EEAsyncPUW(PopupWindow pw) {
			lPUWindow = pw;
		}

		@Override
		protected Integer doInBackground(String... params) {
			mHandler.post(new EEPUWRunnable(lPUWindow));
			
			return null;
		}
		
		protected void onPostExecute(Integer result) {
		}
	}
	
	public static boolean touchedOutside(PopupWindow pw, MotionEvent event) {
		Rect r = new Rect();
		View v = pw.getContentView();
		// The drawing rect is in the content view's own coordinates, and getX/getY are relative to
		// the view that received the event; a point outside that rect returns true.
		v.getDrawingRect(r);
		
		return !(r.contains(Math.round(event.getX()), Math.round(event.getY())));
	}
}
