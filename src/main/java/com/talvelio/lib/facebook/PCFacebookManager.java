/*
 * Wraps the Facebook SDK login in static state that init must set up first: the listener,
 * permissions, login behavior and two trackers. A login from the button or LoginManager reaches
 * mFacebookCallback through mCallbackManager, but only when the host activity forwards its results
 * to onActivityResult. A successful result sets the current token, starts profile tracking,
 * records denied permissions and notifies the listener. Token changes and replaced profiles
 * trigger updateUserData, whose Graph request callbacks parse the reply into mUser and hand it to
 * the listener. logIn can replay a stored token through the same path without showing any login
 * UI.
 */
package com.talvelio.lib.facebook;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.View;

import com.facebook.AccessToken;
import com.facebook.AccessTokenSource;
import com.facebook.AccessTokenTracker;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.HttpMethod;
import com.facebook.Profile;
import com.facebook.ProfileTracker;
import com.facebook.login.DefaultAudience;
import com.facebook.login.LoginBehavior;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.facebook.login.widget.LoginButton;
import com.talvelio.lib.PCDateUtils;
import com.talvelio.lib.PCLog;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.json.JSONObject;

public class PCFacebookManager {
    /**
     * Only setAppId changes this, and logIn(activity, id, token, expires) builds its token with
     * it.
     */
    private static String mAppId = null;
    private static AccessTokenTracker mAccessTokenTracker;
    private static ProfileTracker mProfileTracker;
    /**
     * Read permissions given to the login button and placed in the tokens and results that logIn
     * builds. init replaces the whole list, so a button set up before init gets this empty list.
     */
    private static List<String> mPermissions = new ArrayList<>();
    /**
     * Holds the part of mPermissions that the last successful login reported as recently denied.
     */
    private static List<String> mDeniedPermissions = new ArrayList<>();
    /**
     * The first enum constant is the default, and getLoginBehavior restores it whenever the field
     * is null.
     */
    private static LoginBehavior mLoginBehavior = LoginBehavior.values()[0];
    private static DefaultAudience mDefaultAudience = DefaultAudience.NONE;
    private static boolean mIsInitialized = false;
    /**
     * Last parsed profile. It stays empty until a Graph request succeeds, and logOut resets it.
     */
    private static PCFacebookUser mUser = new PCFacebookUser();
    /**
     * This listener does nothing, so callbacks that fire before init replaces it reach no app
     * code.
     */
    private static PCFacebookListener mFacebookListener = new PCFacebookListener() {
        @Override
        public void onUserDataObtained(PCFacebookUser userData) {
        }

        @Override
        public void onSuccess(LoginResult loginResult) {
        }

        @Override
        public void onCancel() {
        }

        @Override
        public void onError(FacebookException error) {
        }

        @Override
        public void onCurrentAccessTokenChanged(AccessToken oldAccessToken, AccessToken currentAccessToken) {
        }

        @Override
        public void onCurrentProfileChanged(Profile oldProfile, Profile currentProfile) {
        }
    };

    /**
     * Shared by the button and LoginManager. Results reach mFacebookCallback only through
     * onActivityResult.
     */
    private static CallbackManager mCallbackManager = CallbackManager.Factory.create();
    private static FacebookCallback<LoginResult> mFacebookCallback = new FacebookCallback<LoginResult>() {
        @Override
        public void onSuccess(LoginResult loginResult) {
            // When the result has no token, the method only notifies the listener.
            if (loginResult.getAccessToken() != null) {
                // The list is cleared first, so the denied list reflects only this login.
                mDeniedPermissions.clear();
                setAccessToken(loginResult.getAccessToken());
                // Profile tracking and the profile fetch are posted to the main looper, so they
                // run on the main thread even when logIn calls this directly.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        startProfileTracking();
                        Profile.fetchProfileForCurrentAccessToken();
                    }
                });
                // Only permissions this manager requested are recorded. For example, if it
                // requested [email, public_profile] and {email, user_friends} came back denied,
                // mDeniedPermissions becomes [email].
                Set<String> deniedPermissions = loginResult.getRecentlyDeniedPermissions();
                if (deniedPermissions != null && deniedPermissions.size() > 0) {
                    for (String permission : mPermissions) {
                        if (deniedPermissions.contains(permission))
                            mDeniedPermissions.add(permission);
                    }
                    PCLog.print(Log.WARN, "PCFacebookManager", String.format("Permissions '%s' has denied!", mDeniedPermissions.toString()));
                }
            }

            mFacebookListener.onSuccess(loginResult);
        }

        @Override
        public void onCancel() {
            mFacebookListener.onCancel();
        }

        @Override
        public void onError(FacebookException error) {
            mFacebookListener.onError(error);
        }
    };

    /**
     * A click starts token tracking, so the token change that follows a login triggers
     * updateUserData.
     */
    private static View.OnClickListener mClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            startAccessTokenTracking();
        }
    };

    /**
     * Copies the current behavior, audience and permissions onto the button. Values changed later
     * are not pushed to it, and any click listener the button already had is replaced.
     */
    public static LoginButton initLoginButton(LoginButton button) {
        button.registerCallback(mCallbackManager, mFacebookCallback);
        button.setLoginBehavior(mLoginBehavior);
        button.setDefaultAudience(mDefaultAudience);
        button.setReadPermissions(mPermissions);

        button.setOnClickListener(mClickListener);
        return button;
    }

    /**
     * Returns the shared instance, which is empty until user data has been fetched.
     */
    public static PCFacebookUser getUserProfile() {
        return mUser;
    }

    /**
     * Inits Facebook Manager.
     *
     * @param context       - context;
     * @param facebookAppId - API Id;
     * @param permissions   - permissions wich will be requested;
     */
    public static void init(Context context, String facebookAppId, List<String> permissions, final @Nullable LoginBehavior behavior, PCFacebookListener listener, boolean isDebugMode) {
        // A null id keeps the previously set one.
        if (facebookAppId != null) setAppId(facebookAppId);

        // The SDK is initialized only once, and later init calls skip this step.
        if (!FacebookSdk.isInitialized()) FacebookSdk.sdkInitialize(context);

        FacebookSdk.setIsDebugEnabled(isDebugMode);

        // On each token change the listener is notified, then user data is requested for the new
        // token. A null token falls back to the current token inside updateUserData.
        mAccessTokenTracker = new AccessTokenTracker() {
            @Override
            protected void onCurrentAccessTokenChanged(AccessToken oldAccessToken, AccessToken currentAccessToken) {
                mFacebookListener.onCurrentAccessTokenChanged(oldAccessToken, currentAccessToken);
                updateUserData(currentAccessToken);
            }
        };

        // A null behavior becomes the first enum constant through getLoginBehavior.
        setLoginBehavior(behavior);
        if (LoginManager.getInstance().getDefaultAudience() != mDefaultAudience)
            LoginManager.getInstance().setDefaultAudience(mDefaultAudience);

        // User data is refreshed only when one non-null profile replaces another, not when a
        // profile is first set or cleared. The listener is told in every case.
        mProfileTracker = new ProfileTracker() {
            @Override
            protected void onCurrentProfileChanged(Profile oldProfile, Profile currentProfile) {
                if (currentProfile != null && oldProfile != null) {
                    updateCurrentUserData();
                }
                mFacebookListener.onCurrentProfileChanged(oldProfile, currentProfile);
            }
        };

        // The trackers read mFacebookListener when they fire, so they use the listener assigned
        // here.
        mPermissions = permissions;
        mFacebookListener = listener;
        LoginManager.getInstance().registerCallback(mCallbackManager, mFacebookCallback);
        // Every init ends logged out, and callers restore a session through logIn.
        LoginManager.getInstance().logOut();
        // Together with the SDK's own state, this flag gates isInitialized, logOut and
        // getAppContext.
        mIsInitialized = true;
    }

    /**
     * The guard keeps repeated calls from restarting a tracker that is already running.
     */
    public static void startAccessTokenTracking() {
        if (mAccessTokenTracker != null && !mAccessTokenTracker.isTracking()) {
            mAccessTokenTracker.startTracking();
        }
    }

    private static void startProfileTracking() {
        if (mProfileTracker != null && !mProfileTracker.isTracking()) {
            mProfileTracker.startTracking();
        }
    }

    public static void stopTracking() {
        if (mAccessTokenTracker != null) mAccessTokenTracker.stopTracking();
        if (mProfileTracker != null) mProfileTracker.stopTracking();
    }

    /**
     * The value is pushed to LoginManager only when it differs. A stored null is resolved by the
     * getter.
     */
    public static void setLoginBehavior(final @Nullable LoginBehavior behavior) {
        mLoginBehavior = behavior;
        if (LoginManager.getInstance().getLoginBehavior() != getLoginBehavior())
            LoginManager.getInstance().setLoginBehavior(getLoginBehavior());
    }

    public static LoginBehavior getLoginBehavior() {
        if (mLoginBehavior == null) mLoginBehavior = LoginBehavior.values()[0];
        return mLoginBehavior;
    }

    public static void setAppId(String id) {
        mAppId = id;
        FacebookSdk.setApplicationId(id);
    }

    /**
     * Missing text fields become empty strings, except email, which becomes null. A locale such as
     * "en_US" becomes the tag "en-US". The age range is kept as the raw JSON value.
     */
    private static PCFacebookUser parseUserData(JSONObject jsonObject) {
        PCFacebookUser user = new PCFacebookUser();

        user.setId(jsonObject.optString("id", ""));
        user.setName(jsonObject.optString("name", ""));
        user.setFirstName(jsonObject.optString("first_name", ""));
        user.setLastName(jsonObject.optString("last_name", ""));
        user.setLink(jsonObject.optString("link", ""));
        user.setGender(jsonObject.optString("gender", ""));
        user.setAgeRange(jsonObject.opt("age_range"));
        String strEmail = jsonObject.optString("email");
        user.setEmail((strEmail.isEmpty()) ? null : strEmail);

        String locale = jsonObject.optString("locale", "");
        user.setLocale((!locale.isEmpty()) ? Locale.forLanguageTag(locale.replace('_', '-')) : null);

        return user;
    }

    /**
     * With an explicit token, the request uses mGraphRequestCallback. With null, it uses the
     * current token with mGraphUserCallback. If there is no token at all, it only logs, and the
     * listener hears nothing.
     */
    public static void updateUserData(AccessToken accessToken) {
        GraphRequest request;
        Bundle parameters = new Bundle();
        // Both request paths use this field list.
        parameters.putString("fields", "email, name, first_name, last_name, locale, gender, age_range, link");

        if (accessToken != null) {
            request = new GraphRequest(accessToken, "me", parameters, HttpMethod.GET, mGraphRequestCallback);
        } else if (AccessToken.getCurrentAccessToken() != null) {
            request = GraphRequest.newMeRequest(AccessToken.getCurrentAccessToken(), mGraphUserCallback);
            request.setParameters(parameters);
        } else {
            PCLog.print(Log.ERROR, "FacebookManager", "AccessToken = NULL!");
            return;
        }

        // Profile tracking starts before the asynchronous request is sent.
        startProfileTracking();

        request.executeAsync();
    }

    public static void updateCurrentUserData() {
        updateUserData(null);
    }

    /**
     * A null object counts as a failure: the error code and message are logged and the error's
     * exception goes to the listener.
     */
    private static final GraphRequest.GraphJSONObjectCallback mGraphUserCallback = new GraphRequest.GraphJSONObjectCallback() {
        @Override
        public void onCompleted(JSONObject object, GraphResponse response) {
            // A failure is reported to the listener's onError.
            if (object == null) {
                PCLog.print(Log.ERROR, "PCFacebookManager", String.format("ERROR(%d): %s", response.getError().getErrorCode(), response.getError().getErrorMessage()));
                mFacebookListener.onError(response.getError().getException());
            } else {
                mUser = parseUserData(object);
                mFacebookListener.onUserDataObtained(mUser);
            }
        }
    };
    /**
     * A response without a JSON body reaches the listener as a FacebookException built from the
     * response text.
     */
    private static final GraphRequest.Callback mGraphRequestCallback = new GraphRequest.Callback() {
        @Override
        public void onCompleted(GraphResponse response) {
            if (response.getJSONObject() == null) {
                PCLog.print(Log.ERROR, "PCFacebookManager", String.format("RESPONSE: %s", response.toString()));
                mFacebookListener.onError(new FacebookException(response.toString()));
            } else {
                mUser = parseUserData(response.getJSONObject());
                mFacebookListener.onUserDataObtained(mUser);
            }
        }
    };

    /**
     * The order matters: logOut checks isInitialized, so clearing the flag first would turn logOut
     * into a no-op.
     */
    public static void onDestroy() {
        PCFacebookManager.logOut();
        mIsInitialized = false;
    }

    /**
     * This stays false after a login until the profile fetch has completed, because both token and
     * profile are required.
     */
    public static boolean isLoggedIn() {
        return AccessToken.getCurrentAccessToken() != null && Profile.getCurrentProfile() != null;
    }

    public static void setAccessToken(AccessToken accessToken) {
        AccessToken.setCurrentAccessToken(accessToken);
    }

    public static AccessToken getAccessToken() {
        return AccessToken.getCurrentAccessToken();
    }

    /**
     * No login UI is shown. A LoginResult with no denied permissions is fed through
     * mFacebookCallback, which makes the token current, empties mDeniedPermissions and notifies
     * the listener. User data is then requested. The activity is only checked for null.
     */
    public static void logIn(Activity activity, AccessToken accessToken) {
        if (activity == null) {
            PCLog.print(Log.WARN, "PCFacebookManager", "Facebook manager tries to logIn with NULL activity reference!");
        } else {
            if (accessToken != null) {
                mFacebookCallback.onSuccess(new LoginResult(accessToken, new HashSet<>(mPermissions), null));
                updateUserData(accessToken);
            } else {
                // With no token given, the current one is used. If that is null too, only the
                // listener's onSuccess runs and updateUserData logs an error.
                mFacebookCallback.onSuccess(new LoginResult(getAccessToken(), new HashSet<>(mPermissions), null));
                updateUserData(getAccessToken());
            }
        }
    }

    public static void logIn(Activity activity, String id, String token, String expires) {
        // The expiry string is parsed with a day, month, time, zone, year pattern, the field order
        // of the Date.toString value that saveFacebookCredentials stores.
        Date dateExpire = PCDateUtils.stringToDate(expires, "ccc MMM dd HH:mm:ss ZZZZ yyyy");
        FacebookSdk.setLegacyTokenUpgradeSupported(true);
        // The token uses the current mAppId, grants mPermissions, declines nothing, and is marked
        // as coming from the native application.
        AccessToken storedToken =
                new AccessToken(token,
                        mAppId,
                        id,
                        mPermissions,
                        null,
                        AccessTokenSource.FACEBOOK_APPLICATION_NATIVE,
                        dateExpire,
                        null);
        logIn(activity, storedToken);
    }

    public static boolean isInitialized() {
        return mIsInitialized && FacebookSdk.isInitialized();
    }

    /**
     * Does nothing before init. Otherwise it also clears mUser and stops both trackers.
     */
    public static void logOut() {
        if (PCFacebookManager.isInitialized()) {
            LoginManager.getInstance().logOut();
            mUser = new PCFacebookUser();
            stopTracking();
        }
    }

    /**
     * The host activity must call this from its own onActivityResult. The return value says
     * whether the callback manager handled the result.
     */
    public static boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        return mCallbackManager.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Returns null until init has run and the SDK is initialized.
     */
    public static Context getAppContext() {
        return isInitialized() ? FacebookSdk.getApplicationContext() : null;
    }
}
