/*
 * Scroll listener that calls saveProfileData() on every scroll change, without checking whether a
 * save is already in progress.
 */
package com.talvelio.easyeat.gui;

import android.view.ViewTreeObserver;

import com.talvelio.easyeat.EEMainActivity;

public class EEProfileScrollListener implements ViewTreeObserver.OnScrollChangedListener {

	private final EEMainActivity mActivity;
	
	public EEProfileScrollListener(EEMainActivity activity) { 
		mActivity = activity;
	}

	@Override
	public void onScrollChanged() {
		mActivity.saveProfileData();
	}
}
