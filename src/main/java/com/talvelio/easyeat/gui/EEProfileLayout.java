/*
 * ScrollView that asks the hosting EEMainActivity to save profile data whenever computeScroll()
 * runs, unless a save is already reported as in progress.
 */
package com.talvelio.easyeat.gui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

import com.talvelio.easyeat.EEMainActivity;

public class EEProfileLayout extends ScrollView {

	private Context mContext = null;

	public EEProfileLayout(Context context) {
		super(context);
		mContext = context;
	}

	public EEProfileLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;
	}

	public EEProfileLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		mContext = context;
	}

	@Override
	public void computeScroll() {
		// computeScroll() runs on every draw pass, not only while scrolling, so this save request
		// can fire often.
		super.computeScroll();
		
		// With any other context this behaves as a plain ScrollView.
		if (mContext instanceof EEMainActivity) {
			EEMainActivity ma = (EEMainActivity)mContext;
			
			if (!ma.isUserProfileSaving())
				ma.saveProfileData();
		}
	}
}
