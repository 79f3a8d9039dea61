/*
 * TextView that loads its typeface from an app asset path and remembers the last background color
 * set through setBackgroundColor. During inflation, the first attribute of the app's "PCView"
 * styleable is read. That styleable is found by reflection on the app's R$styleable class, and its
 * value is kept only if it contains "fonts/". The path is then turned into a Typeface.
 */
package com.talvelio.lib.guikit;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

import java.lang.reflect.Field;

public class PCTextView extends TextView {
	/**
	 * Last color passed to setBackgroundColor; 0 until that is called, and not updated by other
	 * background setters.
	 */
	private int mColor = 0;
	private String mAssetFont = null;

	public PCTextView(Context context) {
		super(context);
	}

	public PCTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		applyStyleAttrs(context, attrs);
	}

	public PCTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		applyStyleAttrs(context, attrs);
	}

	/**
	 * Only stores the path and requests a redraw and relayout; the typeface is not reloaded here.
	 */
	public void setAssetFont(String ttfAssetPath) {
		mAssetFont = ttfAssetPath;
		invalidate();
		requestLayout();
	}

	public String getAssetFont() {
		return mAssetFont;
	}

	private void getStyleAttrs(Context context, AttributeSet attrs) {
		//Get attributes from attrs.xml declaration
		int[] styleable = PCTextView.getStyleable(context, "PCView");
		if (styleable == null)
			return;
		TypedArray fontAttrs = context.obtainStyledAttributes(attrs, styleable);
		// Index 0 is the first attribute declared in the styleable.
		String assetFont = fontAttrs.getString(0); //get attribute by index
		fontAttrs.recycle();

		// Null, empty or non-"fonts/" values are ignored, leaving mAssetFont unchanged.
		if (assetFont != null && !assetFont.isEmpty() && assetFont.contains("fonts/"))
			mAssetFont = assetFont;
	}

	private boolean applyStyleAttrs(Context context, AttributeSet attrs) {
		getStyleAttrs(context, attrs);
		if (mAssetFont == null)
			return false;

		// The path is resolved against the app's assets.
		Typeface typeFace = Typeface.createFromAsset(getContext().getAssets(), mAssetFont);
		setTypeface(typeFace);

		return true;
	}

	public static int[] getStyleable(Context context, String name) {
		// Use reflection to get styleable by its name
		try {
			// Scans the fields of the app's generated R$styleable for an exact name match; any
			// failure, including a missing class, ends in null.
			Field[] r_styleables = Class.forName(context.getPackageName() + ".R$styleable").getFields();
			for (Field field : r_styleables) {
				if (field.getName().equals(name)) {
					return (int[]) field.get(null);
				}
			}
		} catch (Throwable ignored) {
		}
		return null;
	}

	@Override
	public void setBackgroundColor(int color) {
		mColor = color;
		super.setBackgroundColor(color);
	}

	public int getBackgroundColor() {
		return mColor;
	}
}
