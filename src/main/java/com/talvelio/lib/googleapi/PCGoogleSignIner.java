/*
 * Drives Google sign-in through a caller-supplied GoogleApiClient. signIn launches the sign-in
 * screen for a result, and the caller passes the returned data to onActivityResult. That method
 * stores the account and reports success or failure to a listener. On request, it also loads the
 * account's Google+ profile on a background thread and hands each person found to the listener.
 */
package com.talvelio.lib.googleapi;

import android.app.Activity;
import android.content.Intent;
import android.support.annotation.NonNull;

import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.plus.People;
import com.google.android.gms.plus.Plus;
import com.google.android.gms.plus.model.people.Person;
import com.google.android.gms.plus.model.people.PersonBuffer;

public class PCGoogleSignIner {
	private GoogleApiClient mApiClient;
	private GoogleSignInAccount mAccount;
	
	public PCGoogleSignIner(GoogleApiClient apiClient) {
		mApiClient = apiClient;
	}
	
	/**
	 * Does nothing for a null activity. The request code comes back to that activity's
	 * onActivityResult, whose data should be passed to this class's onActivityResult.
	 */
	public void signIn(Activity activity, int requestCode) {
		if (activity == null) {
			return;
		}
		
		Intent intent = Auth.GoogleSignInApi.getSignInIntent(mApiClient);
	    activity.startActivityForResult(intent, requestCode);
	  }
	
	/**
	 * A failed result clears the stored account. On success, the profile load is only started
	 * before onSignedIn is called, and its results arrive later through onGotPerson.
	 */
	public void onActivityResult(Intent data, final PCGoogleSignInListener listener, boolean getPlusUserInfo) {
		GoogleSignInResult result = Auth.GoogleSignInApi.getSignInResultFromIntent(data);
		GoogleSignInAccount account = result.getSignInAccount();
		Status status = result.getStatus();
		if (result.isSuccess()) {
			mAccount = account;
			if (getPlusUserInfo) {
				updatePersonInfo(getSignedInAccount(), listener);
			}
			if (listener != null) {
				listener.onSignedIn(getSignedInAccount(), status);
			}
		} else {
			mAccount = null;
			if (listener != null) {
				listener.onSignInFailed(account, status);
			}
		}
	}
	
	private void updatePersonInfo(final GoogleSignInAccount account, final PCGoogleSignInListener listener) {
		final ResultCallback<People.LoadPeopleResult> peopleCallback
			= new ResultCallback<People.LoadPeopleResult>() {
				@Override
				public void onResult(@NonNull People.LoadPeopleResult peopleData) {
					if (peopleData.getStatus().getStatusCode()
							== CommonStatusCodes.SUCCESS) {
						PersonBuffer personBuffer = peopleData.getPersonBuffer();
						// The listener gets one callback per loaded person, and the buffer is
						// released after the loop. Nothing is reported when the load status is not
						// SUCCESS.
						for (Person person : personBuffer) {
							if (listener != null) {
								listener.onGotPerson(account, person);
							}
						}
						personBuffer.release();
					}
				}
			};
			
			// The load is issued from a new thread and is skipped when no client was supplied.
			new Thread(new Runnable() {
				@Override
				public void run() {
					if (mApiClient != null) {
						Plus.PeopleApi.load(mApiClient, account.getId()).setResultCallback(peopleCallback);			
					}
				}
			}).start();
	}
	
	public GoogleSignInAccount getSignedInAccount() {
		return mAccount;
	}

	/**
	 * Receives the callbacks from onActivityResult and from the profile load; onGotPerson may run
	 * once per person or not at all.
	 */
	public interface PCGoogleSignInListener {
		public void onSignedIn(final GoogleSignInAccount account, Status status);
		public void onSignInFailed(final GoogleSignInAccount account, Status status);
		public void onGotPerson(final GoogleSignInAccount account, final Person person);
	}
}
