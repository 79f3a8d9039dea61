/*
 * Wraps a Google Play services API client for Google sign-in, optionally with the Plus API, on
 * behalf of one activity and one listener. The constructor builds the client; after that,
 * checkGPServices connects it, checks that Play services is usable and starts a license check.
 * Connection failures that have a resolution launch the resolution activity with request code
 * 1302, and the activity must pass the result back to onActivityResult. Failures without a
 * resolution show an error dialog. The flag for a pending resolution, the cached device owner, the
 * auto-manage flag and the progress dialog are static, so all instances share them. Successful
 * connections and license results go back through the listener.
 */
package com.talvelio.easyeat.support;

import android.accounts.Account;
import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.FragmentActivity;
import android.util.Log;

import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.plus.Plus;
import com.google.android.gms.plus.model.people.Person;
import com.talvelio.easyeat.Constants;
import com.talvelio.easyeat.EEMainActivity;
import com.talvelio.lib.PCDeviceProfile;
import com.talvelio.lib.PCLog;
import com.talvelio.lib.PCUtils;
import com.talvelio.lib.googleplaylicensing.PCGPLicenseInterface;

import java.lang.ref.WeakReference;

@SuppressWarnings({"unused", "UnusedReturnValue", "UnusedAssignment", "SameParameterValue"})
public class EEGoogleInterface implements GoogleApiClient.ConnectionCallbacks,
        								  GoogleApiClient.OnConnectionFailedListener
{
	private static final String LOG_TAG = EEGoogleInterface.class.getName();
	// Static and weak: closeProgressDialog can reach the dialog without an instance, and the
	// reference does not keep a dismissed dialog or its activity alive.
	private static WeakReference<ProgressDialog> mConnectionProgressDialogRef;
	private static final PCLog mLog = new PCLog(LOG_TAG);
	// getActivity returns null once the activity is collected; update replaces the reference with
	// a new activity.
	private WeakReference<Activity> mActivityReference;
	private ConnectionResult mConnectionResult;
	private GoogleApiClient mGoogleAPIClient;
	private static Person currentPerson = null;
    private EEGoogleInterfaceListener mEEGIListener;
	private PCGPLicenseInterface mGPLicenseInterface;
	// Reads mEEGIListener when the result arrives, so after update the result reaches the listener
	// set most recently.
	private PCGPLicenseInterface.PCGPLicenseCallback mLicenseCallback
			= new PCGPLicenseInterface.PCGPLicenseCallback()
	{
		@Override
		public void onValidLicense()
		{
			mEEGIListener.onLicenseChecked(true);
		}

		@Override
		public void onInvalidLicense()
		{
			mEEGIListener.onLicenseChecked(false);
		}

	};
    // True when the last client built was registered with enableAutoManage. In that case
    // onActivityStart and onActivityStop leave connecting and disconnecting to the library.
    private static boolean mAutoManagedConnection = false;
	public GoogleSignInOptions mGSO = null;
	// Blocks overlapping error handling. It is set when a resolution starts or an error dialog is
	// shown, and cleared by onActivityResult, by the dialog's dismissal, or when the resolution
	// intent cannot be sent.
	private static boolean mResolvingError = false;
	private boolean mIsGooglePlusUser = false;
    private static final String DIALOG_ERROR = "dialog_error";
	// Cached name of the device's first "com.google" account. A null lookup is not cached, so the
	// next call tries again.
	private static String mDeviceOwner = null;

	// Public Methods

	public static Person getGPProfile()
	{
		return currentPerson;
	}


	public void setConnectionResult(ConnectionResult result)
	{
		mConnectionResult = result;
	}

	public ConnectionResult getConnectionResult()
	{
		return mConnectionResult;
	}

	public static void setErrorResolving(boolean resolving)
	{
	   mResolvingError = resolving;
	}

	public static boolean isResolvingError()
	{
		return mResolvingError;
	}

	public <SActivityT extends FragmentActivity> EEGoogleInterface(SActivityT activity,
						   EEGoogleInterfaceListener interfaceListener, boolean usePlusAPI)
	{
		init(activity, null, interfaceListener, usePlusAPI);
	}

	public <SActivityT extends FragmentActivity> EEGoogleInterface(SActivityT activity,
						   String account,EEGoogleInterfaceListener interfaceListener,
						   boolean usePlusAPI)
	{
		init(activity, account, interfaceListener, usePlusAPI);
	}

	public GoogleApiClient getGoogleAPIClient()
	{
		return mGoogleAPIClient;
	}

	private void setGoogleApiClient(GoogleApiClient apiClient)
	{
		mGoogleAPIClient = apiClient;
	}

	public static String getDeviceOwner(Context context)
	{
		if(mDeviceOwner == null)
		{
			Account acct = PCUtils.getUserAccount(context, "com.google");
			mDeviceOwner = acct != null ? acct.name : null;
		}

		return mDeviceOwner;
	}

	public Scope[] getAPIScopes()
	{
		return mGSO != null ? mGSO.getScopeArray() : null;
	}

	public boolean isGooglePlusUser()
	{
		return mIsGooglePlusUser;
	}

	// Runs once from either constructor. It fills the shared device owner the first time an
	// account is found and copies it into the device profile email, which later rebuilds use as
	// the account.
	private <SActivityT extends FragmentActivity> void init(SActivityT activity, String account,
						   EEGoogleInterfaceListener interfaceListener, boolean usePlusAPI)
	{
		mActivityReference = new WeakReference<>(activity);
		mEEGIListener = interfaceListener;

		if(mDeviceOwner == null)
		{
			Account acct = PCUtils.getUserAccount(getActivity(), "com.google");
			if(acct != null)
			{
				mDeviceOwner = acct.name;
				PCDeviceProfile.getInstance().setEMail(mDeviceOwner);
			}
		}

		reBuildAPIClient(account, usePlusAPI);
	}

	public void setAccount(String account)
	{
		// The rebuild uses the app-wide Plus setting from usesPlusAPI, not the flag passed to the
		// constructor.
		reBuildAPIClient(account, usesPlusAPI());
	}


	// Event Handlers

	@Override
	public void onConnectionSuspended(int suspendedState)
	{
		// If there is no client, one is built from the profile email first. Only the network-lost
		// and service-disconnected causes trigger a retry; any other cause does nothing.
		if(getGoogleAPIClient() != null ||
		   reBuildAPIClient(PCDeviceProfile.getInstance().getEMail(), usesPlusAPI()))
		{
			if(suspendedState ==  GoogleApiClient.ConnectionCallbacks.CAUSE_NETWORK_LOST)
			{
				mLog.print(Log.ERROR, "Connection lost. Cause: Network Lost. Trying to reconnect...");
				getGoogleAPIClient().reconnect();
			}
			else if(suspendedState ==  GoogleApiClient.ConnectionCallbacks.CAUSE_SERVICE_DISCONNECTED)
			{
				mLog.print(Log.ERROR, "Connection lost. Reason: Service Disconnected");
				getGoogleAPIClient().connect();
			}
		}
	}

	@Override
	public void onConnected(Bundle paramBundle)
	{
        mEEGIListener.onConnected();
	}

    @Override
    public void onConnectionFailed(@NonNull ConnectionResult result)
	{
		// While a resolution or error dialog is pending, later failures are dropped without being
		// stored in mConnectionResult.
		if(!mResolvingError)
		{
			if (result.hasResolution())
			{
				try
				{
					mResolvingError = true;
					// The flag is set before the launch, so failures that arrive while the
					// resolution activity is open are ignored.
					result.startResolutionForResult(getActivity(),1302);
				}
				catch (IntentSender.SendIntentException e)
				{
					mLog.print(Log.WARN, e);
					mResolvingError = false;

					// The intent could not be sent, so no result will come back. The flag is
					// cleared and a plain reconnect is tried, unless no client can be built.
					if (getGoogleAPIClient() == null &&
							!reBuildAPIClient(PCDeviceProfile.getInstance().getEMail(), usesPlusAPI()))
					{
						return;
					}

					if (!getGoogleAPIClient().isConnecting() && !getGoogleAPIClient().isConnected())
					{
						getGoogleAPIClient().connect();
					}
				}
			}
			else
			{
				showErrorDialog(result.getErrorCode());
			}

			mConnectionResult = result;
		}
	}

	private void showErrorDialog(int errorCode)
	{
		if(getActivity() == null)
		{
			mLog.print(Log.ERROR, String.format("%s.showErrorDialog(): Activity is NULL!",
					getClass().getSimpleName()));
		}
		else if(!getActivity().isFinishing())
		{
			// Set only when a dialog is shown; it stays set until the dialog is dismissed.
			mResolvingError = true;
			// The fragment is shown from the main thread. The flag is already set, so failures
			// reported before the dialog appears are skipped.
			PCUtils.postInMainThread(getActivity(), new Runnable()
			{
				@Override
				public void run()
				{
					ErrorDialogFragment dialogFragment = new ErrorDialogFragment();

					Bundle args = new Bundle();
					args.putInt(DIALOG_ERROR, errorCode);
					dialogFragment.setArguments(args);
					dialogFragment.show(getActivity().getFragmentManager(), "errordialog");
				}
			});
		}
	}

    /* Called from ErrorDialogFragment when the dialog is dismissed. */
    public static void onErrorDialogDismissed() {

        mResolvingError = false;
    }

	/* A fragment to display an error dialog */
	public static class ErrorDialogFragment extends DialogFragment {
        @Override
		public Dialog onCreateDialog(Bundle savedInstanceState)
		{
			// The error code is read from the arguments, so it survives when the system recreates
			// the fragment.
			int errorCode = getArguments().getInt(DIALOG_ERROR);
			return GooglePlayServicesUtil.getErrorDialog(
					errorCode, getActivity(), 1302);
		}

		@Override
		public void onDismiss(DialogInterface dialog)
		{
			EEGoogleInterface.onErrorDialogDismissed();
		}
	}


	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Any result clears the pending flag, and requestCode is not checked. Only RESULT_OK drops
		// the stored failure and reconnects an idle client.
		mResolvingError = false;

		if (resultCode ==  Activity.RESULT_OK)
		{
			setConnectionResult(null);
			if(getGoogleAPIClient() != null ||
			   reBuildAPIClient(PCDeviceProfile.getInstance().getEMail(), usesPlusAPI()))
			{
				if (!getGoogleAPIClient().isConnecting() && !getGoogleAPIClient().isConnected()) {
					getGoogleAPIClient().connect();
				}
			}
		}
	}

	public void getBasicInfo()
	{
		ProgressDialog progressDlg = new ProgressDialog(getActivity());
		progressDlg.setMessage("Signing in...");
		mConnectionProgressDialogRef = new WeakReference<>(progressDlg);

		// This connects only when no client existed before and the rebuild succeeds. An existing
		// client is left as it is.
		if(getGoogleAPIClient() == null &&
		   reBuildAPIClient(PCDeviceProfile.getInstance().getEMail(), usesPlusAPI()))
		  getGoogleAPIClient().connect();
	}

	// Returns false without touching state if the activity is gone. Otherwise it replaces mGSO and
	// the client: email is always requested, the account name is used when it is non-null, and the
	// Plus scope and API are added when usePlusAPI is true.
	private boolean reBuildAPIClient(String account, boolean usePlusAPI)
	{
		boolean ok;

		if(getActivity() == null)
		{
			mLog.print(Log.ERROR, String.format("%s.reBuildAPIClient(%s): Activity is NULL!",
					getClass().getSimpleName(), account == null ? "null" : account));
			ok = false;
		}
		else
		{
			GoogleSignInOptions.Builder gsoBuilder =
					new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN).requestEmail();
			if (account != null) {
				gsoBuilder.setAccountName(account);
			}
			if (usePlusAPI)
			{
				gsoBuilder.requestScopes(Plus.SCOPE_PLUS_LOGIN);
			}
			mGSO = gsoBuilder.build();


			GoogleApiClient.Builder apiClientBuilder =
					new GoogleApiClient.Builder(getActivity())
							.addConnectionCallbacks(this)
							.addOnConnectionFailedListener(this)
							.addApi(Auth.GOOGLE_SIGN_IN_API, mGSO);
			// The previous client is detached from the activity before the new one is registered.
			// The cast matches the instanceof check that set mAutoManagedConnection.
			if(mAutoManagedConnection && getGoogleAPIClient() != null)
			{
				getGoogleAPIClient().stopAutoManage((FragmentActivity) getActivity());
			}
			if (usePlusAPI)
			{
				apiClientBuilder.addApi(Plus.API);
			}
			if (getActivity() instanceof FragmentActivity)
			{
				// The library connects and disconnects the client with the activity's lifecycle,
				// and sends failures it cannot resolve to the listener.
				apiClientBuilder.enableAutoManage((FragmentActivity) getActivity(), mEEGIListener);
				mAutoManagedConnection = true;
			}
			else
			{
				mAutoManagedConnection = false;
			}

			setGoogleApiClient(apiClientBuilder.build());
			ok = true;
		}

		return ok;
	}

	public boolean usesPlusAPI()
	{
		return Constants.EEAppConfig.USE_GOOGLE_PLUS_API;

	}

	public void logOutGooglePlus()
	{
		if( getGoogleAPIClient() != null)
		{
			if(getGoogleAPIClient().isConnecting() || getGoogleAPIClient().isConnected())
			{
				getGoogleAPIClient().disconnect();
			}
		}
	}

	public boolean checkGPServices()
	{
  		boolean ok = true;

		// Connects first, unless an error is pending or there is no client, and then checks Play
		// services independently of that.
		if(!mResolvingError && getGoogleAPIClient() != null)
		{
			if(!getGoogleAPIClient().isConnecting() && !getGoogleAPIClient().isConnected())
			{
					getGoogleAPIClient().connect();
			}
		}

		// Google Play Services Check to be sure the device has an update version installed
		// first check if it's even available
		Dialog dialog = GooglePlayServicesUtil.getErrorDialog(GooglePlayServicesUtil.isGooglePlayServicesAvailable(getActivity()), getActivity(), 0);
		if (dialog != null)
		{
			// if google play services is not up to date, we need to update it
			// on the device first
			// we create an error dialog to display on the app's UI
			dialog.show();
			ok = false;
		}
		else
		{
			// The license check starts only when Play services is usable. Its result arrives
			// through mLicenseCallback.
			mGPLicenseInterface = new PCGPLicenseInterface(getActivity(), getActivity().getPackageName(), PCDeviceProfile.getInstance().getDeviceUID(),
					EEMainActivity.getAPIParams().getPublicKey(), mLicenseCallback);
		}

		return ok;
	}

	// Rebinds to a recreated activity and listener. The license interface is updated if one exists
	// and created only if none does; the API client itself is not rebuilt.
	public void update(Activity activity,
                                    EEGoogleInterfaceListener giListener)
	{
		mActivityReference = new WeakReference<>(activity);
		mEEGIListener = giListener;

		if(mGPLicenseInterface == null)
		{
			mGPLicenseInterface = new PCGPLicenseInterface(mActivityReference.get(),  mActivityReference.get().getPackageName(),
					PCDeviceProfile.getInstance().getDeviceUID(), EEMainActivity.getAPIParams().getPublicKey(), mLicenseCallback);
		}
		else
		{
			mGPLicenseInterface.update(mActivityReference.get(), mLicenseCallback);
		}
	}

	public Activity getActivity()
	{
		return mActivityReference == null ? null : mActivityReference.get();
	}


	public static void closeProgressDialog()
	{
		if(mConnectionProgressDialogRef != null &&
		   mConnectionProgressDialogRef.get() != null)
		{
			        mConnectionProgressDialogRef.get().dismiss();
		}
	}

	public void onActivityStart()
	{
		// Auto-managed clients are connected by the library, so this handles only clients that are
		// not auto-managed.
		if(!mAutoManagedConnection)
		{
			if(!getGoogleAPIClient().isConnecting() && !getGoogleAPIClient().isConnected())
			   getGoogleAPIClient().connect();
		}
	}

	public void onActivityStop()
	{
		if(!mAutoManagedConnection &&
				(getGoogleAPIClient() != null))
		{
			if((getGoogleAPIClient().isConnected() || getGoogleAPIClient().isConnecting()))
			   getGoogleAPIClient().disconnect();
		}
	}

	// Releases the license interface, then disconnects a client that is not auto-managed, the same
	// way onActivityStop does.
	public void onDestroy()
	{
		if(mGPLicenseInterface != null)
		{
			mGPLicenseInterface.onDestroy();
		}

		onActivityStop();
	}

	// Extends OnConnectionFailedListener so it can be passed to enableAutoManage, which reports
	// unresolved failures to it.
	public interface EEGoogleInterfaceListener
        extends GoogleApiClient.OnConnectionFailedListener
    {
        void onConnected();
        void onConnectionFailed(@NonNull ConnectionResult result);
		void onLicenseChecked(boolean valid);
    }


}
