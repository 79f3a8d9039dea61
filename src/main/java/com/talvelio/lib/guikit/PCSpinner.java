/*
 * Spinner whose drop-down list can take a custom background and custom scroll bar drawables. The
 * setters only store values. On a click, performClick reads Spinner's private popup by reflection.
 * If that popup is a ListPopupWindow, it is cached and styled by reaching into the list view's
 * private scroll bar through reflection. Drawables must therefore be set before the first open;
 * later clicks only restore the cached window. The fading flag is the exception: it is also pushed
 * straight to the cached list view when changed.
 */
package com.talvelio.lib.guikit;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ListPopupWindow;
import android.widget.ListView;
import android.widget.Spinner;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class PCSpinner extends Spinner {

	private Drawable mBackgroundStyle = null;

	private Drawable mScrollBarVerticalThumb = null;
	private Drawable mScrollBarVerticalTrack = null;

	private Drawable mScrollBarHorizontalThumb = null;
	private Drawable mScrollBarHorizontalTrack = null;

	/**
	 * Popup taken from Spinner's private mPopup on the first click that finds a ListPopupWindow;
	 * null before that, and it stays null in dialog mode.
	 */
	private ListPopupWindow mListWindow = null;

	private boolean mFadeScrollBars = true;

	public PCSpinner(Context context) {
		super(context);
	}

	public PCSpinner(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public PCSpinner(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public PCSpinner(Context context, AttributeSet attrs, int defStyle, int mode) {
		super(context, attrs, defStyle, mode);
	}

	public void setBackgroundStyle(Drawable backgroundStyle) {
		mBackgroundStyle = backgroundStyle;
	}

	public void setScrollBarVerticalThumb(Drawable verticalThumb) {
		mScrollBarVerticalThumb = verticalThumb;
	}

	public void setScrollBarVerticalTrack(Drawable verticalTrack) {
		mScrollBarVerticalTrack = verticalTrack;
	}

	public void setScrollBarHorizontalThumb(Drawable horizontalThumb) {
		mScrollBarHorizontalThumb = horizontalThumb;
	}

	public void setScrollBarHorizontalTrack(Drawable horizontalTrack) {
		mScrollBarHorizontalTrack = horizontalTrack;
	}

	/**
	 * Stores the flag for the styling pass and, once the popup is cached and has a list view,
	 * applies it right away as well.
	 */
	public void setScrollbarFadable(Boolean fadeScrollbars) {
		mFadeScrollBars = fadeScrollbars;
		if ((mListWindow != null) && (mListWindow.getListView() != null))
			mListWindow.getListView().setScrollbarFadingEnabled(mFadeScrollBars);
	}

	@Override
	public boolean performClick() {
		// The superclass shows the popup first, so the popup and its list view can be read
		// afterwards.
		boolean res = super.performClick();

		try {
			// Spinner keeps its popup in a private field, so it is read and written by name; if
			// the field is absent, the exception is caught below and the click result is still
			// returned.
			Field popupField = Spinner.class.getDeclaredField("mPopup");
			popupField.setAccessible(true);

			// After the first open, the cached window is written back into mPopup, so the styling
			// runs only once. A dialog-mode popup is no list window and is left unstyled.
			if (mListWindow != null) {
				popupField.set(PCSpinner.this, mListWindow);
			} else if (popupField.get(PCSpinner.this) instanceof ListPopupWindow) {
				mListWindow = (ListPopupWindow) popupField.get(PCSpinner.this);

				if (mBackgroundStyle != null)
					mListWindow.setBackgroundDrawable(mBackgroundStyle);

				// Reach the list view's private scroll bar drawable through reflection
				ListView listView = mListWindow.getListView();
				// The scroll bar drawable is reached in two hops: the list view's private
				// mScrollCache, then that cache's scrollBar field.
				Field field = View.class.getDeclaredField("mScrollCache");
				field.setAccessible(true);
				Object scrollCache = field.get(listView);
				field = scrollCache.getClass().getDeclaredField("scrollBar");
				field.setAccessible(true);
				Object scrollBar = field.get(scrollCache);
				// Fading is applied on every styling pass, whether or not any scroll bar drawable
				// was set.
				listView.setScrollbarFadingEnabled(mFadeScrollBars);
				// Each drawable is applied only when set, through a setter looked up by name on
				// the scroll bar's runtime class.
				if (mScrollBarVerticalThumb != null) {
					Method method = scrollBar.getClass().getDeclaredMethod("setVerticalThumbDrawable", Drawable.class);
					method.setAccessible(true);
					method.invoke(scrollBar, mScrollBarVerticalThumb);
				}
				if (mScrollBarVerticalTrack != null) {
					Method method = scrollBar.getClass().getDeclaredMethod("setVerticalTrackDrawable", Drawable.class);
					method.setAccessible(true);
					method.invoke(scrollBar, mScrollBarVerticalTrack);
				}
				if (mScrollBarHorizontalThumb != null) {
					Method method = scrollBar.getClass().getDeclaredMethod("setHorizontalThumbDrawable", Drawable.class);
					method.setAccessible(true);
					method.invoke(scrollBar, mScrollBarHorizontalThumb);
				}
				if (mScrollBarHorizontalTrack != null) {
					Method method = scrollBar.getClass().getDeclaredMethod("setHorizontalTrackDrawable", Drawable.class);
					method.setAccessible(true);
					method.invoke(scrollBar, mScrollBarHorizontalTrack);
				}
			}
		} catch (NoSuchFieldException | IllegalAccessException | IllegalArgumentException | NoSuchMethodException | InvocationTargetException e) {
			// Failures are only logged, so styling can stop part way, for example with the
			// background set but no thumb applied.
			e.printStackTrace();
		}

		// The superclass result is returned unchanged, whatever happened in the styling step.
		return res;
	}
}
