/*
 * HockeyApp update screen that forwards its lifecycle callbacks to one static listener shared by
 * all instances. Create, start, resume and post-resume call the superclass first and then the
 * listener. Pause, stop and destroy call the listener first and then the superclass.
 */
package com.talvelio.lib.hockeyapp;

import android.os.Bundle;

import com.talvelio.lib.PCActivityListener;

import net.hockeyapp.android.UpdateActivity;

public class PCHockeyAppUpdateActivity extends UpdateActivity {

	/**
	 * Starts as a listener whose methods do nothing, so every callback has a target before one is
	 * set.
	 */
	private static PCActivityListener mUpdateListener = new PCActivityListener() {
		@Override
		public void onCreate() {}

		@Override
		public void onStart() {}

		@Override
		public void onResume() {}

		@Override
		public void onPostResume() {}

		@Override
		public void onPause() {}

		@Override
		public void onStop() {}

		@Override
		public void onDestroy() {}
	};

	public PCHockeyAppUpdateActivity() {
		super();
	}

	/**
	 * Assigns the static field, which replaces the listener for every instance, not only this one.
	 */
	public PCHockeyAppUpdateActivity(PCActivityListener updateListener) {
		super();
		mUpdateListener = updateListener;
	}

	/**
	 * Affects callbacks of every instance from the next lifecycle event on.
	 */
	public static void setUpdateListener(PCActivityListener updateListener) {
		mUpdateListener = updateListener;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mUpdateListener.onCreate();
	}

	@Override
	protected void onStart() {
		super.onStart();
		mUpdateListener.onStart();
	}

	@Override
	protected void onResume() {
		super.onResume();
		mUpdateListener.onResume();
	}

	@Override
	protected void onPostResume() {
		super.onPostResume();
		mUpdateListener.onPostResume();
	}

	@Override
	protected void onPause() {
		// Listener first, then the superclass, the reverse of the start-side callbacks.
		mUpdateListener.onPause();
		super.onPause();
	}

	@Override
	protected void onStop() {
		mUpdateListener.onStop();
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		mUpdateListener.onDestroy();
		super.onDestroy();
	}
}
