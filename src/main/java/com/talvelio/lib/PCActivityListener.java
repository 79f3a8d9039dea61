/*
 * Callbacks named after the Android activity lifecycle stages, each taking no arguments and
 * returning nothing.
 */
package com.talvelio.lib;

public interface PCActivityListener {
	public void onCreate();
	public void onPostResume();
	public void onStart();
	public void onResume();
	public void onPause();
	public void onStop();
	public void onDestroy();
}
