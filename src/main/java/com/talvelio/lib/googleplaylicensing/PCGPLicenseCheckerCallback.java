/*
 * Reacts to Google Play licensing results for one activity. allow only forwards to the optional
 * callback, dontAllow forwards and then shows either a retry dialog or a go-to-store dialog, and
 * applicationError shows the retry dialog. Both dialogs are built in init from string and drawable
 * resources looked up by name, and are stored in static fields, so whichever instance was
 * constructed last supplies the dialogs that every instance shows. The retry button starts a new
 * check on the owning interface, and every other button releases the checker through onDestroy and
 * then kills the process.
 */
package com.talvelio.lib.googleplaylicensing;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Process;

import com.google.android.vending.licensing.LicenseCheckerCallback;
import com.google.android.vending.licensing.Policy;
import com.talvelio.lib.PCUtils;

public class PCGPLicenseCheckerCallback implements LicenseCheckerCallback {
	private static final boolean CLOSE_ON_FAIL = true;

	/**
	 * Shared across instances and reassigned by every constructor; if the activity passed in is
	 * null, both become null and any later show call throws.
	 */
	private static Dialog DIALOG_RETRY;
	private static Dialog DIALOG_GOTOMARKET = null;

	private static final String ICON_NAME = "icon_gpl_error";

	private Activity mActivity;
	private PCGPLicenseInterface mGPLInterface;
    
    /**
     * Resolves a string resource by its name at runtime; if no resource has that name,
     * getIdentifier yields 0 and Activity.getString throws Resources.NotFoundException.
     */
    private String getString(String stringIdName)
    {
		return mActivity.getString(mActivity.getResources().getIdentifier(stringIdName, "string", mActivity.getPackageName())); 
    }
    
	private PCGPLicenseInterface.PCGPLicenseCallback mLicenseCallback = null;

	public PCGPLicenseCheckerCallback(Activity activity, PCGPLicenseInterface gplInterface) {
		init(activity, gplInterface, null);
	}
	
	public PCGPLicenseCheckerCallback(Activity activity, PCGPLicenseInterface gplInterface, PCGPLicenseInterface.PCGPLicenseCallback licenseCallback) {
		init(activity, gplInterface, licenseCallback);
	}
	
	private void init(Activity activity, PCGPLicenseInterface gplInterface, PCGPLicenseInterface.PCGPLicenseCallback licenseCallback) {
		mActivity = activity;
		mGPLInterface = gplInterface;
		mLicenseCallback = licenseCallback;
		
		// Runs on every construction, including the per-call callbacks that
		// PCGPLicenseInterface.checkLicense(Activity, ...) creates, so those also replace the
		// shared dialogs.
		DIALOG_RETRY = initRetryDialog(mActivity);
		DIALOG_GOTOMARKET = initGoToMarketDialog(mActivity);
	}
	
	private Dialog initRetryDialog(final Context context) {
		// Not cancelable, so back or outside taps cannot close it; the user must choose retry or
		// quit.
		return context == null ? null : new AlertDialog.Builder(context).setCancelable(false).setPositiveButton(context.getString(android.R.string.yes),
	        	new DialogInterface.OnClickListener() {
					public void onClick(final DialogInterface dialog, int which) {
						// Starts a new asynchronous check that reports to the interface's stored
						// default callback, not necessarily to this instance; dismissal is posted
						// to the main thread.
						mGPLInterface.checkLicense();
						PCUtils.postInMainThread(mActivity, new Runnable() {
							@Override
							public void run() {
								if (dialog != null)
									dialog.dismiss();								
							}
						});
	    			}
	    }).setNegativeButton(context.getString(android.R.string.cancel),
        		new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						//Quit the application, don't retry the license check
						mGPLInterface.onDestroy();
						// The checker is released before the process is killed, because nothing
						// runs after killProcess.
						Process.killProcess(Process.myPid());
	    			}
	    })
	    .setTitle(getString("gpl_dialog_retry_title"))
	    .setMessage(getString("gpl_dialog_retry_message"))
	    .setIcon(context.getResources().getIdentifier(ICON_NAME, "drawable", context.getPackageName()))
	    .create();
	}
	
	private Dialog initGoToMarketDialog(final Context context) {
		return context == null ? null : new AlertDialog.Builder(context).setCancelable(false).setPositiveButton(context.getString(android.R.string.yes),
	        	new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						final String appPackageName = context.getPackageName();
						try {
						    // Tries the Play Store app's market scheme first; if no activity can
						    // handle it, the catch falls back to the web URL for the same package
						    // id.
						    context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(String.format("market://details?id=%s", appPackageName))));
						} catch (ActivityNotFoundException anfe) {
						    context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(String.format("http://play.google.com/store/apps/details?id=%s",appPackageName))));
						}
						mGPLInterface.onDestroy();
						Process.killProcess(Process.myPid());
	    			}
	    }).setNegativeButton(context.getString(android.R.string.cancel),
        		new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						//Quit the application, don't goto google play
						mGPLInterface.onDestroy();
						Process.killProcess(Process.myPid());
	    			}
	    })
	    .setTitle(getString("gpl_dialog_retry_title"))
	    .setMessage(getString("gpl_dialog_gotomarket_message"))
	    .setIcon(context.getResources().getIdentifier(ICON_NAME, "drawable", context.getPackageName()))
	    .create();
	}
	
	@Override
	public void allow(int reason) {
		// Results that arrive after the activity has started finishing are dropped, so no callback
		// fires and no dialog is attached to a dying window.
		if (!mActivity.isFinishing()) {
			if (mLicenseCallback != null) 
				mLicenseCallback.onValidLicense();
		}
	}

	@Override
	public void dontAllow(int reason) {
		if (!mActivity.isFinishing()) {
			if (mLicenseCallback != null) 
				mLicenseCallback.onInvalidLicense();
			// Only the library's RETRY reason offers another attempt; every other denial reason
			// leads to the store dialog.
			if (reason == Policy.RETRY)
				DIALOG_RETRY.show();
			else 
				DIALOG_GOTOMARKET.show();
		}
	}

	@Override
	public void applicationError(int errorCode) {
		// This is a polite way of saying the developer made a mistake
		// while setting up or calling the license checker library.
		// Please examine the error code and fix the error.
		
		new Exception("LicenseChecker ERROR: possible incorrect application version!").printStackTrace();
		
		// Unlike dontAllow, this neither checks isFinishing nor calls the license callback; it
		// only shows the retry dialog.
		DIALOG_RETRY.show();
	}
}
