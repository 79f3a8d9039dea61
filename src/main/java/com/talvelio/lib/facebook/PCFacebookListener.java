/*
 * Callbacks through which the Facebook manager reports login success, cancellation, errors,
 * fetched user data, and changes to the current access token and profile to the app.
 */
package com.talvelio.lib.facebook;

import com.facebook.AccessToken;
import com.facebook.FacebookException;
import com.facebook.Profile;
import com.facebook.login.LoginResult;

public interface PCFacebookListener {
    void onUserDataObtained(PCFacebookUser userData);

    void onSuccess(LoginResult loginResult);

    void onCancel();

    void onError(FacebookException error);

    void onCurrentAccessTokenChanged(AccessToken oldAccessToken, AccessToken currentAccessToken);

    void onCurrentProfileChanged(Profile oldProfile, Profile currentProfile);
}
