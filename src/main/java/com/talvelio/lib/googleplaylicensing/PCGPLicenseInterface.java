package com.talvelio.lib.googleplaylicensing;

import android.app.Activity;

import com.google.android.vending.licensing.LicenseChecker;
import com.google.android.vending.licensing.LicenseCheckerCallback;
import com.google.android.vending.licensing.ServerManagedPolicy;
import com.talvelio.lib.PCAESObfuscator;

public class PCGPLicenseInterface {

	public static interface PCGPLicenseCallback 
	{
	    public void onValidLicense();
	    public void onInvalidLicense();
	}
	
	private Activity mActivity = null;
	private PCGPLicenseCheckerCallback mLicenseCheckerCallback = null;
	private LicenseChecker mLicenseChecker = null;

	public PCGPLicenseInterface(Activity activity, String sourceString, String sourceKey, String publicKey) {
		init(activity, sourceString, sourceKey, publicKey, null);
	}
	
	public PCGPLicenseInterface(Activity activity, String sourceString, String sourceKey, String publicKey, PCGPLicenseCallback licenseCallback) {
		init(activity, sourceString, sourceKey, publicKey, licenseCallback);
	}
	
	private void init(Activity activity, String sourceString, String sourceKey, String publicKey, PCGPLicenseCallback licenseCallback) {
		mActivity = activity;
		// Creating the callback also rebuilds the static retry and store dialogs against this
		// activity.
		mLicenseCheckerCallback = new PCGPLicenseCheckerCallback(mActivity, this, licenseCallback);
		mLicenseChecker = new LicenseChecker(mActivity,
                new ServerManagedPolicy(mActivity, new PCAESObfuscator(sourceString, sourceKey)), publicKey);
	}
	
	public void checkLicense(LicenseCheckerCallback callback) {
		mLicenseChecker.checkAccess(callback);
	}
	
	/**
	 * Builds a one-off callback bound to the given activity; it also replaces the shared dialogs,
	 * and the retry button still re-checks with the default callback.
	 */
	public void checkLicense(Activity activity, PCGPLicenseCallback callback) {
		LicenseCheckerCallback licenseCheckerCallback = new PCGPLicenseCheckerCallback(activity, this, callback);
		checkLicense(licenseCheckerCallback);
	}
	
	public void checkLicense() {
		checkLicense(mLicenseCheckerCallback);
	}
	
	public void onDestroy() {
		mLicenseChecker.onDestroy();
	}

	/**
	 * The LicenseChecker keeps the activity it was built with; only the default callback and its
	 * dialogs move to the new activity.
	 */
	public void update(Activity activity, PCGPLicenseCallback licenseCallback) {
		mActivity = activity;
		mLicenseCheckerCallback = new PCGPLicenseCheckerCallback(mActivity, this, licenseCallback);
	}
	
}
