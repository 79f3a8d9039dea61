/*
 * Sends the app's JSON POST requests to its backend one after another and turns each response into
 * screen, login and payment changes on the main activity. A caller uses postRequest, which posts
 * to the main-thread handler; that creates an EEPostRequest task on a one-thread executor and arms
 * a watchdog thread. On the worker thread, prepareJSONEntity builds the body and a digest called
 * zest, and POST sends it. On the main thread, onPostExecute retries empty replies, checks the
 * reply's digest and state code in isValidResponse, and then runs either handleInvalidation or a
 * success branch per request type, which often posts the next request. Nearly all state is static,
 * so every instance shares it: the activity reference, the handler, the in-flight flag, offers,
 * payment info and the last request and response text.
 */
package com.talvelio.easyeat.support;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.provider.Settings;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.plus.model.people.Person;
import com.talvelio.easyeat.Constants;
import com.talvelio.easyeat.EEMainActivity;
import com.talvelio.easyeat.R;
import com.talvelio.easyeat.RuntimeFlags;
import com.talvelio.easyeat.datatypes.EEContentType;
import com.talvelio.easyeat.datatypes.EEHttpData;
import com.talvelio.easyeat.datatypes.EEOffer;
import com.talvelio.easyeat.datatypes.EEPaymentInfo;
import com.talvelio.easyeat.datatypes.EERequestInfo;
import com.talvelio.easyeat.datatypes.EERequestType;
import com.talvelio.easyeat.datatypes.EESessionToken;
import com.talvelio.easyeat.datatypes.EEUserProfile;
import com.talvelio.easyeat.gui.EEPopUpWindow;
import com.talvelio.easyeat.support.EEErrors.EEErrorType;
import com.talvelio.lib.Constants.LoginSystems;
import com.talvelio.lib.PCAppTracker;
import com.talvelio.lib.PCDateUtils;
import com.talvelio.lib.PCDeviceProfile;
import com.talvelio.lib.PCLog;
import com.talvelio.lib.PCUtils;
import com.talvelio.lib.facebook.PCFacebookManager;
import com.talvelio.lib.facebook.PCFacebookUser;
import com.talvelio.lib.googleanalytics.PCGoogleAnalyticsInterface;
import com.talvelio.lib.googlecloudmessaging.PCGCMManager;
import com.talvelio.lib.googleplaybilling.PCGPBPurchaseItem;
import com.talvelio.lib.googleplaybilling.PCGPBSku;
import com.talvelio.lib.googleplaybilling.PCGPBillingManager;
import com.talvelio.lib.guikit.PCButton;
import com.talvelio.lib.webkit.PCCookieManagerProxy;
import com.talvelio.lib.webkit.PCRequestProperties;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EEHttpInterface {
	private static final PCLog mLog = new PCLog("com.talvelio.easyeat.support.EEHTTPRequest");
 	/**
 	 * One worker thread, so tasks run in the order they are submitted and this class never has two
 	 * request bodies on the wire at the same time.
 	 */
 	private static ExecutorService mRequestExecutor = Executors.newFixedThreadPool(1);
	/**
	 * Counts retries after consecutive null replies. onPostExecute reposts while it is below 3 and
	 * sets it back to 0 on any non-null reply or when it gives up.
	 */
	public static int mRepeatCounter = 0;
	/**
	 * Secret suffix mixed into every outgoing digest by encryptFor and every expected incoming
	 * digest by encryptFrom. If it is changed here alone, the digests computed here no longer
	 * match the ones the server sends, and isValidResponse rejects each reply.
	 */
	private static final String mAPIZest = "U2FsdGVkX1+K1RkUG9U9BmlCrHiLTs+Mau2N7zfCtbHMK7Wjocl0cEf4u0Lv5A4q";

	/**
	 * Watchdog that cancels and reposts a request that stays in flight too long. postRequest
	 * replaces it when it is dead or when the delay asked for differs.
	 */
	private static EEUnStuckRequestThread mUnStuckThread;
	/**
	 * Lock and condition for the watchdog. The watchdog waits on it, and postRequest's runnable
	 * notifies it after marking a request as in flight.
	 */
	private static final Object mUnStuckStopper = new Object();
	/**
	 * The task most recently created by postRequest. The watchdog only ever cancels this one.
	 */
	private static EEPostRequest mRequest;
	/**
	 * Main-thread handler taken from the constructor. Task creation, delayed retries and popups
	 * are posted through it.
	 */
	private static Handler mHandler;
	/**
	 * True while a request is in flight. postRequest's runnable and doInBackground set it, and
	 * onPostExecute and onRequestCanceled clear it. It is volatile because the watchdog thread
	 * polls it.
	 */
	private static volatile boolean mStuck;
	private static final Object mUnStuckWaiter = mUnStuckStopper; // the same lock: waiting for the cancel frees it for the main thread
	/**
	 * Body of the last request handed to the network. ERROR reports send it back under the request
	 * key.
	 */
	private static String mLastPOST;
	/**
	 * Text of the last non-null reply. ERROR reports send it back under the response key.
	 */
	private static String mLastResponse;
	/**
	 * Offer list from the last successful OFFERS reply.
	 */
	private static List<EEOffer> mOffers;
	/**
	 * The last non-null reply, stored before validation. handleAPIParams reads the server
	 * parameters from here.
	 */
	private static EEHttpData mResponseData;
	/**
	 * Set by postRegisterProcessing just before the login that follows registration. A successful
	 * login then opens the NEW_USER screen and clears it.
	 */
	private static boolean mIsNewUser = false;
	/**
	 * Weak reference to the main activity. It is replaced by the constructor and by
	 * updateInterfaceContext, and most code calls get() on it without checking for null.
	 */
	private static WeakReference<EEMainActivity> mEEActivityRef;
	/**
	 * Changed profile fields captured by saveProfileData. prepareJSONEntity sends them as the
	 * SETPROFILE body.
	 */
	private static JSONObject mProfileJSON = null; 
	/**
	 * Per instance, unlike most fields here. It stays true from saveProfileData until the
	 * SETPROFILE reply succeeds or fails validation.
	 */
	private boolean mSavingUserProfile = false;

	/**
	 * Returns the shared reply field, so every instance sees the same last reply.
	 */
	public EEHttpData getResponseData() {
		return mResponseData;
	}
	
	public boolean isUserProfileSaving() {
		return mSavingUserProfile;
	}

	/**
	 * Offer and voucher the user is paying with. The PAYMENT, VOUCHER and GETMAKSEKESKUSOPTIONS
	 * bodies read it. It is cleared when an order completes, a payment is handled or such a
	 * request fails validation.
	 */
	private static EEPaymentInfo mPaymentInfo = null;
	public static void setPaymentInfo(EEPaymentInfo paymentInfo) {
		mPaymentInfo = paymentInfo;
	}
	
	public static EEPaymentInfo getPaymentInfo() {
		return mPaymentInfo;
	}
	
	public static List<EEOffer> getOffers() {
		return mOffers;
	}

	//====================================================================================================
	private void handleInvalidation(final EERequestType requestType, final EEHttpData responseData) {
		final EEMainActivity activity = mEEActivityRef.get();
		PCAppTracker.track(activity, String.format("Request( %s ):handleInvalidation", requestType.toString()),
						   null);
		switch (requestType) {
			case TOKEN:
				// A session token that fails validation is reported first. The dialog then logs
				// out a signed-in user or ends the process when nobody is logged in.
				sendErrorReport(EEErrorType.RESPONSE_VALIDATION_ERROR_TYPE, EEErrors.ERROR_TOKEN_RESPONSE_VALIDATION, null);
				activity.showError("app_alert_ina_title", "app_alert_ist_msg", new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (EEMainActivity.isLoggedIn())
							activity.setLoggedOut(true);
						else android.os.Process.killProcess(android.os.Process.myPid());
					}
				}, true);
				break;
				
			case CREATEORDER:
				setPaymentInfo(null);
				break;
				
			case OFFERS:
				// A null reply maps to -1 and so falls to the default branch, which shows the
				// invalid-session error.
				switch (responseData != null ? responseData.mStateCode : -1) {
					// 204 clears the pending payment and returns to offers without an error
					// message.
					case 204:
						setPaymentInfo(null);
						activity.setInterfaceScreen(EEContentType.OFFERS, false);
						break;
						
					case 512: // Payment not supported
						activity.showError(activity.findViewById(android.R.id.content), "notification_title_error", "notification_payment_not_supported", null, true);
						setPaymentInfo(null);
						activity.setInterfaceScreen(EEContentType.OFFERS, false);
						break;
						
					default:
						activity.showError(activity.findViewById(android.R.id.content), "notification_title_error", "app_invalid_session", null, true);
						setPaymentInfo(null);
						activity.setInterfaceScreen(EEContentType.OFFERS, false);
						break;
				}
				break;

			// Lets isUserProfileSaving report false again, so the profile screen is not left
			// waiting.
			case SETPROFILE:
				mSavingUserProfile = false;
				break;
				
			case VOUCHER:
				mPaymentInfo = null;
				break;

			case PAYMENT:
				setPaymentInfo(null);
				activity.setInterfaceScreen(EEContentType.OFFERS, false);
				break;
				
			// These types need no rollback; isValidResponse has already reacted to their state
			// code.
			case CHECKORDER:
			case GETPROFILE:
			case GETRECEIPTS:
			case REGISTER:
				break;

			case FACEBOOKLOGIN:
			case GOOGLELOGIN:	
			case LINK_ACCOUNT:
			case LOGIN:
				// Analytics gets the reply's user ID for each login type except account linking,
				// or the literal text NULL when there is no reply.
				if (requestType != EERequestType.LINK_ACCOUNT) {
					PCGoogleAnalyticsInterface.setUserID((responseData != null) ? responseData.getUserID():"NULL");
				}
				if (requestType == EERequestType.LINK_ACCOUNT) {
					// A negative Google id shows a duplicate-login error that logs out. Any other
					// value offers a retry that reposts LINK_ACCOUNT with the waiting window, or a
					// cancel that logs out.
					final int googleId = responseData.getGoogleId();
					if (googleId < 0) {
						activity.showError(activity.findViewById(android.R.id.content), "notification_title_error", "notification_duplicate_login",
						new View.OnClickListener() { 
							@Override 
							public void onClick(View v) {
								activity.setLoggedOut(true);
							}
						}, true);
					}
					else {
						showMessageDialog(activity.findViewById(android.R.id.content),
										  "notification_title_error", "app_alert_ist_msg",
										  EELocalizationManager.get("button_retry"), activity.getString(android.R.string.cancel),
										  new View.OnClickListener() { 
											  @Override 
											  public void onClick(View v) {
												  postRequest(new EERequestInfo(EERequestType.LINK_ACCOUNT, true));
											  }
										  },
										  new View.OnClickListener() { 
											  @Override 
											  public void onClick(View v) {
												  activity.setLoggedOut(true);
											  }
										  }, true);
					}
				}
				else {
					// Looks the login button up by id because the current layout may not contain
					// it.
					View loginButtonView = activity.findViewById(R.id.button_login);
					if (loginButtonView != null) {
						loginButtonView.setEnabled(true);
					}
					// A user who has already paid is logged out. Otherwise a user who has just
					// registered is sent to the NEW_USER screen. The new-user flag is cleared in
					// both cases.
					if (activity.isUserPaid()) {
						activity.setLoggedOut(true);
					}
					else if (mIsNewUser) {
						activity.setInterfaceScreen(EEContentType.NEW_USER, false);
					}
					mIsNewUser = false;
				}
				break;

			// Any other request type that fails validation just shows the invalid-session error.
			default:
				activity.showError(activity.findViewById(android.R.id.content), "notification_title_error", "app_invalid_session", null, true);
				break;
		}
	}
	
	/**
	 * Removes private values from the body's JSON text before it goes to the tracker. It works on
	 * the text, not on the JSON tree: for each marker it removes everything from the marker to the
	 * value's closing quote. For example, in {"appName":"A","passw":"p1","login":"u"} the text
	 * ,"passw":"p1" is removed. The appName marker has no leading comma because that key is
	 * written first.
	 */
	private String getPublicParams(String rawParams) {
		String publicParams = rawParams;
		// Keys whose values are stripped before tracking
		List<String> privateParams = new ArrayList<String>(){
			{
				add(",\"passw\":\"");
				add(",\"zest\":\"");
				add(",\"deviceUID\":\"");
				add(",\"reqTime\":\"");
				add(",\"FaceBookID\":\"");
				add(",\"gcmID\":\"");
				add("\"appName\":\"");  //First element
			}
		};

		for (String paramString : privateParams) {
			int startPos = publicParams.indexOf(paramString);
			if (startPos >= 0) {
				// Searches for the closing quote only after the marker, so the quote that opens
				// the value is skipped.
				int endPos = publicParams.indexOf("\"", startPos + paramString.length());
				// replace removes every copy of that exact key and value text, not just the one
				// found by indexOf.
				publicParams = publicParams.replace(publicParams.substring(startPos, endPos + 1), "");
			}
		}
		return publicParams;
	}
	
	/**
	 * Builds the request body for one request type. It puts appName first, then the fields for the
	 * type, then the session token (except for TOKEN), the device ID and a nanoTime timestamp.
	 * Every value is also appended to a running zest string in a fixed order, and encryptFor turns
	 * that string into the digest sent as zest. It returns null when required data is missing,
	 * when the type is not handled, or when any exception is thrown, and POST then files an error
	 * report instead of sending.
	 */
	private JSONObject prepareJSONEntity(EERequestType requestType) {
		try {
			JSONObject jsonObject = new JSONObject();
			// The digest input starts with the app name. The values that follow are appended in
			// this method's order, which does not always match the order of the JSON keys.
			String zest = PCDeviceProfile.getInstance().getAppName();
			jsonObject.accumulate("appName", zest);
			
			final EEMainActivity activity = mEEActivityRef.get();
			switch (requestType) {
				case CHECKORDER: {
					String t_orderNumber = EEMainActivity.getPaymentOrder();
					// Without a stored order number no request is built. The payment error is
					// recorded on the error interface, and POST reports an empty entity.
					if ((t_orderNumber != null) && ! t_orderNumber.isEmpty()) {
						jsonObject.accumulate("oNumber", t_orderNumber);
						zest += t_orderNumber;
					}
					else {
						EEMainActivity.getErrorInterface().setError(EEErrorType.PAYMENT_ERROR_TYPE, EEErrors.ERROR_PAYMENT_INFO, null);
						return null;
					}
				}
				break;
				
				case SETCLIENTPARAMS: {
					String t_gcmId = PCGCMManager.getInstance().getClientId();
 					// The client ID may still be empty here. doInBackground waits for GCM
 					// registration before calling POST for this type, which reduces that chance.
 					jsonObject.accumulate("gcmID", t_gcmId);
					zest += t_gcmId;
				}
				break;
				
				case TOKEN: {
					// Loading-progress percentages (1, 25 and 50 while building, later more while
					// handling replies) mark the startup steps on the loading screen.
					activity.setLoadingState(1, "Getting of session token...");
					String t_appID = String.valueOf(PCDeviceProfile.getInstance().getAppId());
					jsonObject.accumulate("appId", t_appID);
					String t_device = PCDeviceProfile.getInstance().getDevice();
					jsonObject.accumulate("device", t_device);
					String t_deviceOS = PCDeviceProfile.getInstance().getDeviceOS();
					jsonObject.accumulate("deviceOS", t_deviceOS);
					zest += t_appID + t_device + t_deviceOS;
				}
				break;
				
				case REGISTER: {
					String r_firstName = PCDeviceProfile.getInstance().getFirstName();
					// A missing first or last name is sent as an empty string, and the same empty
					// string goes into the digest at the end of this case.
					jsonObject.accumulate("first_name",
										  (r_firstName != null) ? r_firstName:"");
					String r_lastName = PCDeviceProfile.getInstance().getLastName();
					jsonObject.accumulate("last_name",
										  (r_lastName != null) ? r_lastName:"");
					String r_login = PCDeviceProfile.getInstance().getEMail();
					jsonObject.accumulate("login", r_login);
					String r_passw = PCDeviceProfile.getInstance().getPassword();
					jsonObject.accumulate("passw", r_passw);
					
					// The terms and social-login flags are sent as the strings 0 and 1.
					String r_agreed = "0";
					if (EEMainActivity.isTermsAgreed()) {
						r_agreed = "1";
					}
					jsonObject.accumulate("termsandcondition", r_agreed);
					String r_social = "0";
					if (isSocialLogin()){ 
						r_social = "1";
					}
					jsonObject.accumulate("social", r_social);
					
					// Gender and birthday are only filled in from a signed-in Google profile.
					// Gender is used only when getGender() is below 2.
					Person gp_person = EEGoogleInterface.getGPProfile();
					String r_Gender = "";
					String r_BirthDate = "";
					if (gp_person != null) {
						EEUserProfile profile = (new EEUserProfile()).init();
						int g = gp_person.getGender();
						if (g < 2) {
							profile.setGender(g);
							r_Gender = profile.getGender();
						}
						String bd = gp_person.getBirthday();
						if (bd != null) {
							// A birthday with an unknown year, such as 0000-05-17, becomes
							// 1900-05-17 before it is parsed. Calendar months start at 0, so the
							// +1 below passes 5 for May.
							if (bd.startsWith("0000")) {
								bd = bd.replace("0000", String.valueOf(1900));
							}
							Date dt = PCDateUtils.stringToDate(bd, "yyyy-MM-dd");
							if (dt != null) {
								Calendar c = Calendar.getInstance();
								c.setTime(dt);
								profile.setBirthDate(c.get(Calendar.YEAR), c.get(Calendar.MONTH) + 1, c.get(Calendar.DAY_OF_MONTH));
								r_BirthDate = profile.getBirthDate();
							}
						}
					}
					// These keys are left out when they are empty, but the digest always appends
					// both strings, and an empty string adds nothing to it.
					if (! r_Gender.isEmpty()) {
						jsonObject.accumulate("gender", r_Gender);
					}
					if (! r_BirthDate.isEmpty()) {
						jsonObject.accumulate("birthday", r_BirthDate);
					}

					// Digest order for registration is login, password, first name, last name,
					// birthday, gender, terms flag, social flag.
					zest += r_login + r_passw + ((r_firstName != null) ? r_firstName:"") + ((r_lastName != null) ? r_lastName:"") + r_BirthDate + r_Gender + r_agreed + r_social;
				}
				break;
				
				case LOGIN: {
					String l_login = PCDeviceProfile.getInstance().getEMail();
					jsonObject.accumulate("login", l_login);
					String l_passw = PCDeviceProfile.getInstance().getPassword();
					jsonObject.accumulate("passw", l_passw);
					zest += l_login + l_passw;
				}
				break;

				case LINK_ACCOUNT: {
					// The profile e-mail is the value sent under the googleId key.
					String la_GoogleId = PCDeviceProfile.getInstance().getEMail();
					jsonObject.accumulate("googleId", la_GoogleId);
					zest += la_GoogleId;
				}
				break;
				
				case GOOGLELOGIN: {
					String gl_login = PCDeviceProfile.getInstance().getEMail();
					jsonObject.accumulate("login", gl_login);
					String gl_GooglePlusID = activity.getGooglePlusId();
					jsonObject.accumulate("GooglePlusID", gl_GooglePlusID);
					zest += gl_login + gl_GooglePlusID;
				}
				break;
				
				case FACEBOOKLOGIN: {
					PCFacebookUser facebookData = PCFacebookManager.getUserProfile();
					
					String fl_login = facebookData.getEmail();
					jsonObject.accumulate("login", fl_login);
					String fl_FaceBookID = facebookData.getId();
					jsonObject.accumulate("FaceBookID", fl_FaceBookID);
					zest += fl_login + fl_FaceBookID;
				}
				break;
				
				case CREATEORDER: {
					String co_iVoucher = "";

					// Only the Play Billing path can create an order. Any other setup is reported
					// as a payment error and no request is built.
					if (RuntimeFlags.USE_GOOGLE_PLAY_BILLING) {
						PCGPBPurchaseItem co_purchaseItem = PCGPBillingManager.getFirstActiveSubscription();
						// With no active subscription nothing is sent, and POST reports the empty
						// entity.
						if (co_purchaseItem == null) {
							return null;
						}
						
						PCGPBSku sku = PCGPBillingManager.getSkuById("subs", co_purchaseItem.getId());
						String co_pType = "gpbsubscription"; 
					
						int co_iTerm = co_purchaseItem.getTerm();
						String co_productId = co_purchaseItem.getId();
						// If the SKU is not found, the price falls back to 0 and the currency to
						// an empty string.
						float co_iPrice = (sku != null) ? sku.getPrice():0f;
						String co_curCode = (sku != null) ? sku.getCurrency():""; 
						String co_purchaseTime = co_purchaseItem.getPurchaseTime();
						String co_purchaseToken = co_purchaseItem.getToken();
					
						jsonObject.accumulate("pType", co_pType);
						jsonObject.accumulate("oTerm", co_iTerm);
						// A zero price is sent as the string 0.0. Any other price is sent as a
						// float. The digest uses the float's own text, for example 4.99 or 0.0, so
						// both sides see the same digits.
						jsonObject.accumulate("oAmount", (co_iPrice == 0) ? "0.0":co_iPrice);
						
						jsonObject.accumulate("cur_code", co_curCode);
						jsonObject.accumulate("uVoucher", co_iVoucher);
						jsonObject.accumulate("productID", co_productId);
						jsonObject.accumulate("purchaseTime", co_purchaseTime);
						jsonObject.accumulate("purchaseToken", co_purchaseToken);
				
						zest += co_pType + co_iTerm + co_iPrice + co_curCode + co_iVoucher + co_productId + co_purchaseTime + co_purchaseToken;
					}
					else {
						sendErrorReport(EEErrorType.PAYMENT_ERROR_TYPE, EEErrors.ERROR_PAYMENT_INFO,
										"Try to create payment order with invalid payment type");
						return null;
					}
				}
				break;
				
				case PAYMENT: {
					// PAYMENT, VOUCHER and GETMAKSEKESKUSOPTIONS all need setPaymentInfo to have
					// been called. Otherwise the exception is caught below and null is returned.
					EEOffer offer = mPaymentInfo.getOffer();
					String p_Type = "maksekeskus";
					jsonObject.accumulate("pType", p_Type);
					String p_PurchaseID = offer.getPurchaseID();
					jsonObject.accumulate("purchase_uuid", p_PurchaseID);
					String p_Term = String.valueOf(offer.getTerm());
					jsonObject.accumulate("oTerm", p_Term);
					String p_Amount = offer.getPriceString();
					jsonObject.accumulate("oAmount", p_Amount);
					
					final String voucher = (mPaymentInfo.getVoucher() != null) ? mPaymentInfo.getVoucher():"";
					jsonObject.accumulate("uVoucher", voucher);
					
					String p_PaymentWay = "";
					// The chosen payment way is sent as an empty string when none has been picked.
					if (EEMainActivity.getPaymentWay() != null) {
						p_PaymentWay = EEMainActivity.getPaymentWay();
					}
					jsonObject.accumulate("pMaksekeskusPaymentType", p_PaymentWay);
					
					zest += p_Type + p_PurchaseID + p_Term + p_Amount + voucher + p_PaymentWay;
				}
				break;
				
				case VOUCHER: {
					String v_voucher = mPaymentInfo.getVoucher();
					jsonObject.accumulate("sVoucherNumber", v_voucher);
					zest += v_voucher;
				}
				break;
				
				case GETPARAMS: {
					activity.setLoadingState(25, "Getting of configuration...");
					// Null entries in the parameter list are skipped. The digest takes the array's
					// JSON text, for example ["a","b"].
					JSONArray jsonParams = new JSONArray();
					for (String paramConst : Constants.API_PARAMS)
						if (paramConst != null) jsonParams.put(paramConst);
					jsonObject.accumulate("parametersList", jsonParams);
					zest += jsonParams.toString();
				}
				break;
				
				case GETPROFILE:
				case GETRECEIPTS:
				case GETGPBITEMS:
				case OFFERS:
				case LOGOUT:
					break;
				
				case ERROR: {
					// The error body also carries the last request and reply, or the literal text
					// null when there are none. Only the error code and message go into the
					// digest.
					String e_errorType = EEMainActivity.getErrorInterface().getErrorType();
					jsonObject.accumulate("errorType", e_errorType);
					int e_errorCode = EEMainActivity.getErrorInterface().getErrorCode();
					jsonObject.accumulate("errorCode", e_errorCode);
					String e_errorMsg = EEMainActivity.getErrorInterface().getMessage(true);
					jsonObject.accumulate("errorMsg", e_errorMsg);
					String e_request = "null";
					if (mLastPOST != null) {
						e_request = mLastPOST;
					}
					jsonObject.accumulate("request", e_request);
					String e_response = "null";
					if (mLastResponse != null) {
						e_response = mLastResponse;
					}
					jsonObject.accumulate("response", e_response);
					
					zest += e_errorCode + e_errorMsg;
				}
				break;
				
				case SETPROFILE: {
					// saveProfileData must have set mProfileJSON before this request is posted.
					jsonObject.accumulate("profile", mProfileJSON);
					zest += mProfileJSON.toString();
				}
				break;
				
				case LOCALE: {
					// Only advances the loading progress. The body carries just the common fields.
					activity.setLoadingState(50, "Loading of localization...");
				}
				break;
				
				case GETMAKSEKESKUSOPTIONS: {
					EEOffer gso_Offer = mPaymentInfo.getOffer();
					String gso_Amount = gso_Offer.getPriceString();
					jsonObject.accumulate("sAmount", gso_Amount);
					jsonObject.accumulate("sCurrency", Constants.MAKSEKESKUS_CURRENCY);
					jsonObject.accumulate("sCountry", Constants.MAKSEKESKUS_COUNTRY);
					
					zest += gso_Amount + Constants.MAKSEKESKUS_CURRENCY + Constants.MAKSEKESKUS_COUNTRY;
				}
				break;
					
				// An unhandled type is logged and returns null, so POST sends nothing and files an
				// error report.
				default:
					mLog.print(Log.INFO, String.format("Unhandled call of '%s' with request type '%s')!",
																	   requestType.getRequestURL(), requestType.toString()));
					return null;
			}

			// Session token
			EESessionToken sessionToken = EEMainActivity.getSessionToken();
			// Every request except TOKEN carries the current session token, or an empty string
			// before one has been received. The token is appended to the digest right after the
			// fields for the type.
			if (requestType != EERequestType.TOKEN) {
				String sToken = "";
				if (sessionToken.getToken() != null) {
					sToken = sessionToken.getToken();
				}
				jsonObject.accumulate(Constants.EERequestKeys.EE_REQUEST_KEY_SESSION_TOKEN, sToken);
				zest += sToken;
			}
			// Device ID
			String deviceUID = PCDeviceProfile.getInstance().getDeviceUID();
			jsonObject.accumulate(Constants.EERequestKeys.EE_REQUEST_KEY_DEVICE_ID, deviceUID);
			// Timestamp
            String reqTime = String.valueOf(System.nanoTime());
			jsonObject.accumulate(Constants.EERequestKeys.EE_REQUEST_KEY_TIMESTAMP, reqTime);
			// Zest
			zest += deviceUID + reqTime;
			// Device ID and timestamp are appended last, so the digest covers every value in the
			// body except appName's key names and RAW.
			String ecryptedZest = encryptFor(zest);

			// The tracker gets the body with private values stripped. This happens before RAW and
			// zest are added, so neither reaches the tracker.
			PCAppTracker.track(activity,
							   String.format("Request( %s ):raw", requestType.toString()),
							   getPublicParams(jsonObject.toString()));
			// Debuggable builds also send the plain digest input as RAW.
			if (PCUtils.isDebuggableBuild(getContext())) {
				// RAW
				jsonObject.accumulate("RAW", zest);
			}
			// Encrypted Zest
			jsonObject.accumulate("zest", ecryptedZest);
			return jsonObject;
		}
		catch (JSONException e) {
			mLog.print(Log.ERROR, e);
		}
		catch(UnsupportedEncodingException e) {
			mLog.print(Log.ERROR, e);
		}
		catch(Exception e) {
			mLog.print(Log.ERROR, e);
		}
		// Reached only after one of the catches, so the caller sees the same null as for missing
		// data.
		return null;
	}
	//====================================================================================================
	private Context getContext() {
		return (mEEActivityRef != null) ? mEEActivityRef.get():null;
	}

	//====================================================================================================
	private SSLContext getRightSSLContext() {
		SSLContext sslContext = null;
		try {
			sslContext = SSLContext.getInstance("TLS", "AndroidOpenSSL");
			sslContext.init(null, null, null);
		} 
		catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}
		catch (NoSuchProviderException e) {
			e.printStackTrace();
		}
		catch (KeyManagementException e) {
			e.printStackTrace();
		}
	
		return sslContext;
	}

	//====================================================================================================
	protected String POST(EERequestInfo postInfo) {
		
		PCRequestProperties reqProps = new PCRequestProperties(postInfo.getRequestURL(), "POST");
		reqProps.setHeader("Accept", "application/json");
		reqProps.setHeader("Content-type", "application/json");
	    reqProps.setDoInput(true);
	    reqProps.setDoOutput(true);
		reqProps.setUseCaches(false);
		// Development builds also send HTTP basic authentication.
		if (RuntimeFlags.IS_DEV_VERSION) {
			reqProps.setBasicAuthentication("<user>", "<password>");
		}
	    
		JSONObject jsonObj = prepareJSONEntity(postInfo.getRequestType());
		// A non-null body always holds at least appName, so this mainly guards against the null
		// that prepareJSONEntity returns on failure.
		if ((jsonObj != null) && (jsonObj.length() >= 1)) {
			// Recorded before sending so that an ERROR report for a failed send can still include
			// the request.
			mLastPOST = jsonObj.toString();
			try {
				HttpURLConnection connection;
				URL url = new URL(reqProps.getUrl());
				if (reqProps.getProtocol().equals("https")) {
					connection = (HttpsURLConnection) url.openConnection();
					SSLContext sslContext = getRightSSLContext();
					if (sslContext != null) {
						((HttpsURLConnection)connection).setSSLSocketFactory(getRightSSLContext().getSocketFactory());
					}
			    } else {
			    	connection = (HttpURLConnection) url.openConnection();
			    }
				// Headers and flags must be applied after the connection is opened but before
				// connect().
				reqProps.applyToConnection(connection);
			    
			    connection.connect();

			    DataOutputStream output = new DataOutputStream(connection.getOutputStream());
			    output.writeBytes(jsonObj.toString());
			    output.flush();
			    output.close();

			    // The body is read one character at a time until end of stream.
			    BufferedReader rd = new BufferedReader(new InputStreamReader(connection.getInputStream()));
	    	    int i = 0;
	    	    StringBuilder entity = new StringBuilder();
	    	    while ((i = rd.read()) != -1) {
	    	        entity.append((char)i);
	    	    }
	    	    rd.close();
	    	    return entity.toString();
			}
			catch (MalformedURLException e) {
				mLog.print(Log.ERROR, e);
			}
			catch (IOException   e) {
				mLog.print(Log.ERROR, e);
			}	
		}
		else sendErrorReport(EEErrorType.REQUEST_DATA_ERROR_TYPE, EEErrors.ERROR_REQUEST_DATA, "Entity is EMPTY!");
		return null;
	}

	
	//====================================================================================================
	private static EERequestInfo mQueuedPostInfo;
	private void requestAfterToken(EERequestInfo postInfo) {
		mQueuedPostInfo = postInfo;
	}
	
	/**
	 * Task for one request. Its info is set before execute, and doInBackground falls back to the
	 * execute arguments when it is not. Each task is created and executed inside postRequest's
	 * handler runnable.
	 */
	private class EEPostRequest extends AsyncTask<EERequestInfo, Integer, EEHttpData> {
		private EERequestInfo mPostInfo = null;

		public void setRequestInfo(EERequestInfo requestInfo) {
			mPostInfo = requestInfo;
		}
				
		@Override
		protected void onCancelled() {
			PCAppTracker.track(mEEActivityRef.get(),
							   String.format("Request( %s )", (mPostInfo != null) ? mPostInfo.getRequestType().toString():"null?"), "CANCELLED");
			mRequestListener.onRequestCanceled(this, mPostInfo);
			super.onCancelled();
		}

		protected void onPreExecute() {
			super.onPreExecute();
		}
		
		/**
		 * Runs on the single executor thread. It returns the parsed reply, or null for a missing
		 * info, an ERROR request or a failed, empty or unparsable reply, and onPostExecute treats
		 * null as a failure to retry.
		 */
		protected EEHttpData doInBackground(EERequestInfo... postInfos) {
			EEHttpData responseData = null;
			if (!isCancelled()) {
				// Set again here because the task may start after postRequest's runnable has
				// already flagged it.
				mStuck = true;
				if (((postInfos == null) || (postInfos.length < 1) || (postInfos[0] == null)) && (mPostInfo == null)) {
					mLog.print(Log.WARN, "Has no EERequestInfo instance for request!");
				}
				else {
					if (mPostInfo == null) {
						mPostInfo = postInfos[0];
					}
					
					// The listener is called here on the worker thread. It shows the waiting popup
					// when the request asks for it.
					mRequestListener.onRequestStarted(this, mPostInfo);
	
					switch (mPostInfo.getRequestType()) {
						// Client params must carry the GCM client ID. Registration is started if
						// no ID exists yet, and the loop below waits for it before POST builds the
						// body.
						case SETCLIENTPARAMS:
							if (Constants.USE_GCM_NOTIFICATIONS || Constants.USE_PARSE_NOTIFICATIONS) {
								if (getContext() != null) {
									 if (PCGCMManager.getInstance().getClientId().isEmpty()) {
										 PCGCMManager.getInstance().registerClient(getContext().getApplicationContext());
									 }
									 //XXX: delay to get GCM clientId !!!
									 int tryCounter = 0;
									 mLog.print(Log.DEBUG, "Sending GCM token using embedded way!");
									 // Polls every 200 ms, up to 21 sleeps (about 4.2 s). If the
									 // ID never arrives, the counter ends at 22 and the error
									 // below is shown, but the request is still sent.
									 while (PCGCMManager.getInstance().getClientId().isEmpty() && (tryCounter++ <= 20)) {
										 try {
											 Thread.sleep(200);
										 }
										 catch (InterruptedException e) {
											 mLog.print(Log.WARN, e);
										 }
									 }
									 
									 if (tryCounter > 20) {
										 EEMainActivity.showError(getContext(), "notification_title_error", "app_google_play_billing_require_message", "GCM notifications are not available!", null, true);
									 }
								}
							}
						break;

						// Error reports are sent but their reply is ignored: returning null here,
						// together with onPostExecute skipping ERROR, keeps a failed report from
						// being retried or reported again.
						case ERROR: {
							POST(mPostInfo);
						}
						return responseData;
					}
					
					try {
						final String responseEntity = POST(mPostInfo);
						// A parse that gives no entity or state code -1 counts the same as no
						// reply.
						responseData = (new EEHttpData()).init(responseEntity);

						if ((responseData == null) || (responseData.getEntityString() == null) || (responseData.mStateCode == -1)) {
							mLog.print(Log.ERROR, "Response entity is NULL!");
							responseData = null;
						}
					}
					catch (IllegalStateException e) {
						mLog.print(Log.ERROR, e);
					}
				}
			}
			return  responseData;
		}

		@Override
		protected void onPostExecute(final EEHttpData responseData) {
			mStuck = false;
			mRequestListener.onRequestFinished(this, mPostInfo);
			final EEMainActivity activity = mEEActivityRef.get();			
			// Replies to error reports are ignored entirely.
			if (mPostInfo.getRequestType() != EERequestType.ERROR) {
				if (responseData == null) {
					// A null reply is retried up to 3 times, 3 s apart, and the counter goes up
					// after each repost, for 4 attempts in all. At the fourth failure the counter
					// is reset, an error report is filed and the retry dialog below is shown.
					if (mRepeatCounter < 3) {
						mHandler.postDelayed(new Runnable(){
							@Override
							public void run() {
								postRequest(mPostInfo);
								mRepeatCounter++;
							}
						}, 3000);
					}
					else {
						mRepeatCounter = 0;
						sendErrorReport(EEErrorType.RESPONSE_DATA_ERROR_TYPE, EEErrors.ERROR_RESPONSE_DATA, "Response entity is NULL!");
						
						View.OnClickListener repeatAgain = new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								postRequest(mPostInfo);
							}
						};

						View.OnClickListener closeApp = new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								android.os.Process.killProcess(android.os.Process.myPid());
							}
						};
						
						// Retry reposts the same request and OK ends the process. Debuggable
						// builds add an option that switches the web protocol to http before
						// reposting.
						EEMainActivity.showError(activity, activity.getContentView(),
												 "notification_title_error", "app_alert_ist_msg", null, true,
						new HashMap<String, View.OnClickListener>() {{
							put(EELocalizationManager.get("button_retry"), repeatAgain);
							put(activity.getString(android.R.string.ok), closeApp);
							if (PCUtils.isDebuggableBuild(activity)) {
								put("Use HTTP", new View.OnClickListener() {
									@Override
									public void onClick(View v) {
										RuntimeFlags.WEB_PROTOCOL = "http";
										postRequest(mPostInfo);
									}
								});
							}
						}});
						activity.setAllowOrientationChanges(true);
					}
				}
				else {
					// mResponseData must be set before the switch because handleAPIParams reads
					// the GETPARAMS data from it, not from the argument.
					mRepeatCounter = 0;
					mLastResponse = responseData.getEntityString();
					final EERequestType requestType = mPostInfo.getRequestType();
					mResponseData = responseData;
					// isValidResponse also acts on the state code, so calling it can already show
					// an error, log out or restart the session before handleInvalidation runs.
					// LOGOUT replies skip validation.
					if ((requestType != EERequestType.ERROR) && (requestType != EERequestType.LOGOUT) && !isValidResponse(requestType, responseData)) {
						EEHttpInterface.this.handleInvalidation(requestType, responseData);
					}
					else {
						PCAppTracker.track(activity,
										   String.format("Request( %s ):handleResponse", requestType.toString()),
										   "being...");
						switch (requestType) {
							// During startup the token is followed by GETPARAMS. Outside startup,
							// a pending session restart is finished instead, which replays the
							// queued request.
							case TOKEN:
								activity.setLoadingState(15, "Session token adaptation...");
								EEMainActivity.getSessionToken().setData(responseData);
								mLog.print(Log.INFO, "Session token obtained");
								if (EEMainActivity.isLoading()) {
									mOnSessionRestart = false;
									activity.setLoadingState(17, "Session token obtained");
									EEHttpInterface.this.postRequest(new EERequestInfo(EERequestType.GETPARAMS, false));
								}
								else if (isSessionRestarts()) {
									sessionRestartFinished(activity, EEHttpInterface.this);
								}
								break;
							case FACEBOOKLOGIN:
							case GOOGLELOGIN:
							case LOGIN:
								if (PCUtils.isDebuggableBuild(activity)) {
									PCLog.print(Log.ASSERT, "COOKIES", String.format("Login response: %s", responseData.getEntityString()));
								}
								View loginButtonView = activity.findViewById(R.id.button_login);
								if (loginButtonView != null) {
									loginButtonView.setEnabled(true);
								}
								// Play Billing permission is set up before setLoggedIn, as for
								// state code 401 in isValidResponse.
								activity.initGooglePlayBillingPermission();
								
								activity.setUserPaymentState(true);
								activity.setLoggedIn(true);
								
								// The saved next screen is used only when its id is above 9 and it
								// is not a payment screen; otherwise the start screen is used. For
								// example, a restart aimed at screen 12 that is not a payment
								// screen returns there after login.
								EEContentType lastCID = ((getNextContentType() != null) && (getNextContentType().getId() > 9) &&
														 ! getNextContentType().isPaymentType())
																						?getNextContentType():activity.getStartContentType();
								if (PCUtils.isDebuggableBuild(activity)) {
              	                    PCLog.print(Log.ASSERT, "COOKIES",
                                                String.format("Applied cookies WWW: %s\n\tGO: %s",
                                                               PCCookieManagerProxy.getInstance().getWebkitCookieManager().getCookie("www.foodsite.example"),
                                                               PCCookieManagerProxy.getInstance().getWebkitCookieManager().getCookie("go.foodsite.example")));
								}
								
								if (mIsNewUser) {
									activity.setInterfaceScreen(EEContentType.NEW_USER, true);
								}
								else {
									// Rate prompt: with a session threshold of 3 and a stored
									// index of 1, 1+1 is below 3, so the index becomes 2. On the
									// next login 2+1 reaches 3. If a day threshold is set, the
									// first such login only stores the timestamp, and the popup
									// appears once enough days have passed. The index stops
									// growing after the threshold is reached.
									if ((Constants.EEAppConfig.SESSION_TO_SHOW_RATE_APP_OFFER > 0) && ! EEExternalData.isAppRated()) {
										if ((EEExternalData.getUserSessionIndex() + 1) >= Constants.EEAppConfig.SESSION_TO_SHOW_RATE_APP_OFFER) {
											if (Constants.EEAppConfig.DAY_TO_SHOW_RATE_APP_OFFER > 0) {
												if (EEExternalData.getFirstSessionTimestamp() <= 0) {
													EEExternalData.saveFirstSessionTimestamp();
												} 
												else if (EEExternalData.getDaysSinceFirstSession() >= Constants.EEAppConfig.DAY_TO_SHOW_RATE_APP_OFFER) {
													showRateAppPopup();
												}
											}
											else {
												showRateAppPopup();
											}
										}
										else {
											// cumulate session number 
											EEExternalData.incUserSessionIndex();
										}
									}
									activity.setInterfaceScreen(lastCID, true);
								}
								
                                mLog.print(Log.INFO, "User logged in successful");
								mIsNewUser = false;
								
								// Each successful login then sends the client parameters, with the
								// waiting window.
								EEHttpInterface.this.postRequest(new EERequestInfo(EERequestType.SETCLIENTPARAMS, true));
								break;
							case LINK_ACCOUNT:
								// A linked account logs out and opens the system account settings.
								activity.setLoggedOut(true);
								EEHttpInterface.this.showAccountSettings(activity);
								break;
							case LOGOUT:
								EEHttpInterface.mLog.print(Log.INFO, "User logged out");
								activity.setLoggedOut(true);
								break;
							case REGISTER:
								// Registration is followed by an automatic login of the matching
								// kind.
								EEHttpInterface.this.postRegisterProcessing();
                                mLog.print(Log.INFO, "User registered successful");
								break;
								
							case SETPROFILE:
								EEHttpInterface.this.mSavingUserProfile = false;
								mLog.print(Log.DEBUG, "User profile saved");
								break;
								
							case GETGPBITEMS:
								EEMainActivity.getAPIParams().setGPBItems(responseData.getGPBItems());
								break;

							// A created order clears the payment, marks the user as paid and logs
							// in again. Then either the web profile screen opens or GETPROFILE is
							// posted, which the single executor runs after that login.
							case CREATEORDER:
								setPaymentInfo(null);
								activity.setUserPaymentState(true);
								EEHttpInterface.this.postRequest(new EERequestInfo(EERequestType.LOGIN, true));
								if (RuntimeFlags.USE_GOOGLE_PLAY_BILLING && activity.isDeviceOwner() &&
									(PCGPBillingManager.getFirstActiveSubscription() != null)) {
									activity.showNotification(activity.findViewById(android.R.id.content),
															  "notification_subscribe_success", "notification_subscribe_updated", null, true);
								}
								if (Constants.EEAppConfig.USE_WEB_BASED_PROFILE_SCREEN) {
									activity.setInterfaceScreen(EEContentType.PROFILE_PAID, false);
								}
								else {
									EEHttpInterface.this.postRequest(new EERequestInfo(EERequestType.GETPROFILE, false));
								}
								break;

							case CHECKORDER:
								activity.checkPaymentOrderState(responseData);
								break;
								
							case GETPROFILE:
                                mLog.print(Log.INFO, "User profile received");
								EEHttpInterface.this.setUserProfile(responseData);
								activity.setInterfaceScreen(EEContentType.PROFILE, false);
								break;
								
							case OFFERS:
								mOffers = responseData.mOffers;
								activity.setInterfaceScreen(EEContentType.OFFERS, false);
                                mLog.print(Log.INFO, "Offers taked successful");
								break;

							case GETRECEIPTS:
								mLog.print(Log.DEBUG, "Receipts received");
								activity.setInterfaceScreen(EEContentType.FOOD_MENU, false);
								break;

							case PAYMENT:
								// Cleared before handling, so a 502 bank redirect no longer holds
								// the offer.
								mPaymentInfo = null;
								EEHttpInterface.this.handlePaymentData(responseData);
                                mLog.print(Log.INFO, "Payment complete successful");
								break;
								
							case VOUCHER:
								activity.showVoucherInfo(responseData);
                                mLog.print(Log.INFO, "Voucher handled successful");
								break;
								
							case ERROR:
								mLog.print(Log.WARN, "Unhandled response error!");
								return;
								
							case SETCLIENTPARAMS:
                                mLog.print(Log.INFO, "Client params sent");
								break;
								
							// Applies the server configuration from mResponseData and starts the
							// update check.
							case GETPARAMS:
								activity.setLoadingState(45, "Configuring application...");
								EEHttpInterface.this.handleAPIParams();
								activity.checkHockeyAppForUpdates();
								break;
								
							case LOCALE:
								activity.setLoadingState(67, "Application localized data...");
								
								EELocalizationManager.setData(responseData.getLocalizedStrings());
								
								activity.setLoadingState(74, "Localized data is loaded");
                                mLog.print(Log.INFO, "Locale strings handled successful");
								if (EEMainActivity.isLoading()) {
									activity.setLoadingState(99, "Checking user credentials...");
								}
								break;

							case GETMAKSEKESKUSOPTIONS:
								activity.showPaymentWays(responseData.getPaymentWays());
								break;
								
							// Unknown types return before the orientation unlock, token refresh
							// and tracking below.
							default:
								mLog.print(Log.WARN, "Unknown request type!");
								return;
						}
							
						// Orientation stays locked while the loading screen is up. After each
						// handled reply the session token's update() runs.
						activity.setAllowOrientationChanges(!EEMainActivity.isLoading());
						EEMainActivity.getSessionToken().update();
						PCAppTracker.track(activity,
										   String.format("Request( %s ):handleResponse", requestType.toString()),
										   "finished");
					}
				}
			}
		}
	}

	/**
	 * Watchdog loop. While a request is flagged in flight, it wakes every 999 ms. Once the request
	 * has been in flight longer than the delay, it cancels the task, waits until the cancel has
	 * cleared the flag and reposts the same request. With no request in flight, it waits until
	 * postRequest notifies it.
	 */
	private final class EEUnStuckRequestThread extends Thread
	{
		private long mStuckAtTime;
		private final long mMaxStuckTime;

		public EEUnStuckRequestThread(int maxStuckSecs) {
			// The delay is given in seconds and stored in milliseconds, so 15 becomes 15000.
			mMaxStuckTime = maxStuckSecs * 1000L;
		}

		/**
		 * Converts back to seconds so postRequest can compare it with the delay asked for.
		 */
		public int getUnStuckDelay() {
			return (int)(mMaxStuckTime / 1000L);
		}

		@Override
		public void run()
		{
			//noinspection InfiniteLoopStatement
			while (true) {
				synchronized (mUnStuckStopper) {
					// Restarted at each idle wake-up. postRequest also resets it when it re-arms a
					// running thread.
					mStuckAtTime = System.currentTimeMillis();
					while (mStuck) {
						try {
							mUnStuckStopper.wait(999);
						}
						catch (InterruptedException ignored) {
						}
						// With the default 15 s, the timed waits pass the limit after about 16
						// slices of 999 ms, unless a notify shortens some of them.
						if (mStuck && ((System.currentTimeMillis() - mStuckAtTime) > mMaxStuckTime)) {
							// The info is taken before cancel so the same request can be reposted
							// afterwards.
							EERequestInfo requestInfo = mRequest.mPostInfo;
							// cancel(true) interrupts the worker thread. AsyncTask then runs
							// onCancelled on the main thread, which reaches onRequestCanceled.
							mRequest.cancel(true);
							synchronized (mUnStuckWaiter) {
								while (mStuck) {
									try {
										// Waiting releases the shared lock, which
										// onRequestCanceled needs in order to clear the flag and
										// notify this thread.
										mUnStuckWaiter.wait();
									}
									catch (InterruptedException ignored) {
									}
								}
							}
							// The repost arms the watchdog again through postRequest's runnable.
							EEHttpInterface.this.postRequest(requestInfo);
						}
					}
					try {
						// Idle until the next request is posted.
						mUnStuckStopper.wait();
					}
					catch (InterruptedException ignored) {
					}
				}
			}
		}
	}

	/**
	 * During a session restart, a given queued request is stored for replay after the token
	 * arrives, and postInfo, normally the TOKEN request, is still sent. Otherwise nothing is sent
	 * when postInfo is null, or when a request other than TOKEN or ERROR makes the activity decide
	 * a session restart is needed, and any older queued request is dropped. The actual task
	 * creation happens later, on the main thread.
	 */
	public synchronized void postRequest(final EERequestInfo postInfo, final int unStuckDelay, EERequestInfo queuedReqInfo) {
		if (isSessionRestarts() && (queuedReqInfo != null)){
			requestAfterToken(queuedReqInfo);
		}
		else {
			if ((postInfo == null) || ((postInfo.getRequestType() != EERequestType.TOKEN) && (postInfo.getRequestType() != EERequestType.ERROR) &&
				mEEActivityRef.get().sessionWillRestart(EEMainActivity.getScreenContent(), postInfo))) {
				return;
			}

			requestAfterToken(null);
		}

		// AsyncTask has to be created and executed from the main thread, so this part runs inside
		// the handler's runnable even when postRequest is called from the watchdog or the worker
		// thread.
		mHandler.post(new Runnable() {

			@Override
			public void run() {
				// Rotation is locked for the request; the reply handling or the failure dialog
				// unlocks it.
				mEEActivityRef.get().setAllowOrientationChanges(false);

				mRequest = new EEPostRequest();
				mRequest.setRequestInfo(postInfo);

				mRequest.executeOnExecutor(mRequestExecutor);
				synchronized (mUnStuckStopper) {
					// Set under the lock before notifying, so the woken watchdog sees a request in
					// flight.
					mStuck = true;
					// A watchdog is created if there is none, it has died or it was interrupted.
					// It is replaced when the delay asked for differs from the running one.
					if ((mUnStuckThread == null) || !mUnStuckThread.isAlive() || mUnStuckThread.isInterrupted()) {
						mUnStuckThread = new EEUnStuckRequestThread(unStuckDelay);
					}
					else if (unStuckDelay != mUnStuckThread.getUnStuckDelay()) {
							mUnStuckThread.interrupt();
							mUnStuckThread = new EEUnStuckRequestThread(unStuckDelay);
					}
					// A new thread is started. A running one gets a fresh start time and is woken
					// from its idle wait.
					if (mUnStuckThread.getState() == Thread.State.NEW) {
						mUnStuckThread.start();
					}
					else {
						mUnStuckThread.mStuckAtTime = System.currentTimeMillis();
						mUnStuckStopper.notify();
					}
				}
			}});
	}

	/**
	 * Uses a watchdog delay of 15 s.
	 */
	public synchronized void postRequest(final EERequestInfo postInfo, EERequestInfo queuedReqInfo) {
		postRequest(postInfo, 15, queuedReqInfo);
	}
	
	public synchronized void postRequest(final EERequestInfo postInfo) {
		postRequest(postInfo, null);
	}
	
	/**
	 * Records the error on the activity's error interface, where prepareJSONEntity reads it for
	 * the ERROR body, then sends that body without a waiting window. ERROR requests skip the
	 * session-restart check in postRequest.
	 */
	public void sendErrorReport(int errorType, int errorCode, String message) {
		EEMainActivity.getErrorInterface().setError(errorType, errorCode, message);
		postRequest(new EERequestInfo(EERequestType.ERROR, false));
	}

	//****************************************************************************************************
	private static boolean mOnSessionRestart = false;
	/**
	 * Screen to open after a session restart or login. restartSession sets it to null when no user
	 * is logged in.
	 */
	private static EEContentType mNextContentType = Constants.DEFAULT_START_CONTENT_TYPE;

	//====================================================================================================
	public static void sessionRestartFinished(EEMainActivity activity, EEHttpInterface httpInterface) {
		final EEContentType nextContent = getNextContentType(); 
		if ((nextContent != null) && nextContent.isEmbeddedWeb()) {
			mEEActivityRef.get().setInterfaceScreen(nextContent, true);
		}
		
		mOnSessionRestart = false;
		if (!EEMainActivity.onMainMenuToggle) {
			activity.hideMainMenu();
		}

		if (mQueuedPostInfo != null) {
			httpInterface.postRequest(mQueuedPostInfo);
		}
	}
	
	public static boolean isSessionRestarts() {
		return mOnSessionRestart;
	}

	//====================================================================================================
	public static EEContentType getNextContentType() {
		return mNextContentType;
	}
	
	//====================================================================================================
	public static void setNextContentType(EEContentType contentType) {
		mNextContentType = contentType;
	}
	
	//====================================================================================================
	public void restartSession(EEContentType targetContent, EERequestInfo queuedReqInfo) {
		mOnSessionRestart = true;

		if (EEMainActivity.isLoggedIn()) {
			setNextContentType(targetContent);
		}
		else setNextContentType(null);
		
		requestSessionToken(queuedReqInfo);

		EEMainActivity.toastDebugMsg("Restarting session...", Toast.LENGTH_SHORT);
	}

	//====================================================================================================
	private boolean isValidResponse(final EERequestType postType, final EEHttpData responseData) {
		final EEMainActivity activity = mEEActivityRef.get();	
		if (responseData == null) {
			mLog.print(Log.ERROR, "Response data is NULL!");
			activity.setAllowOrientationChanges(true);
			return false;
		}
		final String sessionToken = EEMainActivity.getSessionToken().getToken();
		String zest; 
		switch (postType) {
			case TOKEN:
				// The token reply is checked over the new token and its lifetime, not over the
				// stored token.
				zest = encryptFrom(responseData, responseData.mToken + String.valueOf(responseData.mLifeTime));
				break;
				
			case VOUCHER:
				switch (responseData.getVoucherType()) {
					case DISCOUNT:
						final String t_vAmount = ((responseData.mVoucherAmount != null) ? responseData.mVoucherAmount:"");
						final String t_vPercent = ((responseData.mVoucherPercent != null) ? responseData.mVoucherPercent:"");
						zest = encryptFrom(responseData, sessionToken + t_vAmount + t_vPercent);
						break;
					case FREE_ACCESS:
						zest = encryptFrom(responseData, sessionToken + responseData.mVoucherTerm);
						break;
					case MESSAGE:
						zest = encryptFrom(responseData, sessionToken + responseData.mVoucherMessage);
						break;
					case UNKNOWN:
						EEMainActivity.toastDebugMsg(responseData.mStateMsg, Toast.LENGTH_SHORT);
						activity.setLoggedOut(true);
						activity.setAllowOrientationChanges(true);
						return false;
					default:
						mLog.print(Log.ERROR, "Can't get voucher type at validation state!");
						activity.setLoggedOut(true);
						activity.setAllowOrientationChanges(true);
						return false;
				}
				break;
			// A payment reply with an order number adds the order and URL to the digest input.
			// Without one it falls through to the default, which uses only the session token.
			case PAYMENT:
				if (responseData.mPaymentOrder != null) {
					zest = encryptFrom(responseData, sessionToken + responseData.mPaymentOrder + responseData.mUrl);
					break;
				}
			default:
				zest = encryptFrom(responseData, sessionToken);
				break;
		}
		
		if (zest.compareTo(responseData.mZest) != 0) {
			sendErrorReport(EEErrorType.SECURITY_ERROR_TYPE, EEErrors.ERROR_SECURITY, null);
			activity.setAllowOrientationChanges(true);
			return false;
		}

		switch (responseData.mStateCode) {
			case 100:
		    case 400:
			case 410:
			case 420:
			case 421:
			case 422:
			case 501:
			case 502:
			case 505:
			case 507:
			case 508:
				EEMainActivity.toastDebugMsg(responseData.mStateMsg, Toast.LENGTH_SHORT);
				return true;
			// 401 means a known user who has not paid. The user is marked unpaid but logged in,
			// then sent to payment: either the billing order update, a forced-billing error that
			// opens account settings, or letsPay.
			case 401:
				activity.setUserPaymentState(false);
				activity.initGooglePlayBillingPermission(); // setLoggedIn starts Play Billing only for the user it is meant for
				activity.setLoggedIn(true);
				if (Constants.EEAppConfig.USE_EMBEDDED_PAYMENT_SYSTEM) {
					activity.initGooglePlayBillingPermission();
					if (!mIsNewUser) {
						if (RuntimeFlags.USE_GOOGLE_PLAY_BILLING) {
							activity.updatePaymentOrder();
						}
						else
						if (Constants.EEAppConfig.FORCE_GPB_PAYMENT_WAY && (responseData.getGoogleId() != 0)) {
							activity.setLoggedOut(true);
							activity.showError(activity.findViewById(android.R.id.content),
											   EELocalizationManager.get("app_google_play_billing_require_title"),
											   EELocalizationManager.get("app_google_play_billing_require_message"),
											   new View.OnClickListener() { 
											   	   @Override 
											   	   public void onClick(View v) {
											   		   showAccountSettings(activity);
											   	   }
											   }, false);
						} else {
							activity.letsPay();
						}
					}
				}
				else {
					activity.letsPay();
				}
				break;
				
			// 402 means the user is unknown to the server. For Google and Facebook logins the user
			// is registered at once by calling the listener directly, with terms marked as agreed.
			// Any other login clears the social flags and shows the invalid-user error.
			case 402:
				if (postType == EERequestType.GOOGLELOGIN) {
					EEMainActivity.setTermsAgreement(true);
					PCDeviceProfile.getInstance().setPassword("");

					OnClickListener registerOnClick = new OnClickListener() {
						@Override
					    public void onClick(View view) {
							// These flags make the REGISTER body send social as 1 and make
							// postRegisterProcessing pick the matching login afterwards.
							mIsGooglePlusLogin = true;
							mEEActivityRef.get().register_user(LoginSystems.GooglePlus);
						}
					};
					
					registerOnClick.onClick(null);
					break;
				}
				if (postType == EERequestType.FACEBOOKLOGIN) {
					PCFacebookUser facebookProfile = PCFacebookManager.getUserProfile();
					PCDeviceProfile.getInstance().setFirstName((facebookProfile.getFirstName() != null) ? facebookProfile.getFirstName():"");
					PCDeviceProfile.getInstance().setLastName((facebookProfile.getLastName() != null) ? facebookProfile.getLastName():"");
					PCDeviceProfile.getInstance().setEMail(facebookProfile.getEmail());

					SecureRandom random = new SecureRandom();
					// A random 128-bit value written in decimal (up to 39 digits) becomes the
					// password for a Facebook-created account.
					final String password = new BigInteger(128, random).toString();
					PCDeviceProfile.getInstance().setPassword(password);
					EEMainActivity.setTermsAgreement(true);

					OnClickListener registerOnClick = new OnClickListener() {
						@Override
					    public void onClick(View v) {
							mIsFacebookLogin = true;
							mEEActivityRef.get().register_user(LoginSystems.Facebook);
						}
					};
					
					registerOnClick.onClick(null);
					break;
				}
				mIsFacebookLogin = false;
				mIsGooglePlusLogin = false;
				// Logs out only when the current layout lacks the forgot-password view.
				if (activity.findViewById(R.id.textView_forgot) == null) {
					activity.setLoggedOut(true);
				}
				activity.showError(activity.findViewById(android.R.id.content), "notification_title_error", "app_invalid_user", null, true);
				break;
				
			case 412:
				activity.showError(activity.findViewById(android.R.id.content), "notification_title_error", "notification_wrong_password", null, true);
				break;
				
			case 411:
				activity.showNotification(activity.findViewById(android.R.id.content),
										  "notification_title_error", "notification_duplicate_login", null, true);
				break;
				
			case 413:
				activity.showError(activity.findViewById(android.R.id.content), "notification_title_error", "notification_bad_email", null, true);
				break;
			
			case 509: {// Duplicate subscription
				View.OnClickListener onClick = new View.OnClickListener() {
					@Override 
					public void onClick(View v) {
						activity.setLoggedOut(true);
					}
				};
			  activity.showError(activity.findViewById(android.R.id.content),
								 "notification_title_error",
								 "notification_subscribe_duplicate",
								 onClick, true);
				break;
			}
			case 512:
				if (! activity.isUserPaid()) {
					activity.setLoggedOut(true);
				}
				activity.showError(activity.findViewById(android.R.id.content), "notification_title_error", "notification_payment_not_supported", null, true);
				break;
				
			// 203 means the session is invalid. A new token is requested and this same request is
			// queued with the waiting window, so an OFFERS reply with 203 leads to TOKEN and then
			// OFFERS again.
			case 203: // Invalid session
				EEMainActivity.toastDebugMsg(responseData.mStateMsg, Toast.LENGTH_SHORT);
				restartSession(EEMainActivity.getScreenContent(), new EERequestInfo(postType, true));
				break;
			
			// Any other code is logged, shown as a debug toast and filed as an error report.
			default:
				mLog.print(Log.ERROR, "Error at response! StateCode: " + String.valueOf(responseData.mStateCode));
				String msg = (responseData.mStateMsg != null) ? responseData.mStateMsg:EELocalizationManager.get("app_invalid_session");
				EEMainActivity.toastDebugMsg(msg, Toast.LENGTH_LONG);
				sendErrorReport(EEErrorType.RESPONSE_VALIDATION_ERROR_TYPE, EEErrors.ERROR_RESPONSE_VALIDATION, msg);
				break;
		}
		activity.setAllowOrientationChanges(true);
		return false;
	}
	
	//====================================================================================================
	protected static String encryptFor(final String zest) {
		return PCUtils.strToMD(PCUtils.strToMD(zest + mAPIZest, "MD5"), "SHA-1");
	}
	
	//====================================================================================================
	protected static String encryptFrom(EEHttpData responseData, final String zest) {
		return PCUtils.strToMD(PCUtils.strToMD(zest + responseData.mStateCode + responseData.mStateMsg + mAPIZest, "SHA-1"), "MD5");
	}

	//====================================================================================================
	public int requestSessionToken(final EERequestInfo queuedReqInfo) {
		postRequest(new EERequestInfo(EERequestType.TOKEN, !EEMainActivity.isLoading()), queuedReqInfo);
		return 0;
	}
	
	//====================================================================================================
	private synchronized boolean handleAPIParams() {
		if ((mResponseData != null) && (mResponseData.getAPIParams() != null)) {
			final EEMainActivity activity = mEEActivityRef.get();

			EEMainActivity.setAPIParams(mResponseData.getAPIParams());
			String forceClearDate = EEMainActivity.getAPIParams().getClearDataDate();
			// When the server's clear date differs from the stored one, all external data is
			// wiped, then the new date and app version are saved so the wipe happens once per
			// date.
			if (! forceClearDate.equalsIgnoreCase(EEExternalData.getForceClearDate())) {
				EEExternalData.clear();
				EEExternalData.saveForceClearDate(forceClearDate);
				EEExternalData.saveAppVersion();
			}
			
			EEMainActivity.setLoginSystem(EEExternalData.getLoginSystem());
			mEEActivityRef.get().initFacebookInterface();
		
			HashMap<String, HashMap<String, String>> localizedStrings = EEMainActivity.getAPIParams().getLocalizedStrings();
			if ((localizedStrings != null) && !localizedStrings.isEmpty()) {
				EELocalizationManager.setData(EEMainActivity.getAPIParams().getLocalizedStrings());
			}
			
			activity.initGooglePlayServices();
			
			if ((EEMainActivity.getAPIParams().getKnownLocales() != null) && !EEMainActivity.getAPIParams().getKnownLocales().isEmpty()) {
				// Spaces are removed before splitting, so a list like en, et becomes en and et.
				EELocalizationManager.setKnownLocales(EEMainActivity.getAPIParams().getKnownLocales().replace(" ", "").split(","));
			}
			activity.toggleLanguageSpinner();
			
            if ((EEMainActivity.getAPIParams().getMenuItems() != null) && (EEMainActivity.getAPIParams().getMenuItems().length > 0)) {
            	EEContentType.setMenuData(EEMainActivity.getAPIParams().getMenuItems());
            }
				
        	// Analytics is set up only once per process, on the first GETPARAMS that finds no
        	// instance.
        	if (Constants.GOOGLE_ANALYTICS_ENABLED && (PCGoogleAnalyticsInterface.getCurrentInstance() == null)) {
		    	PCGoogleAnalyticsInterface.setInstance(activity, EEMainActivity.getAPIParams().getGoogleAnalyticsId(), true);
		    	if (EEMainActivity.getAPIParams().getGoogleAnalyticsScreenAliases() != null) {
		    		RuntimeFlags.GA_TRACKER_SCREEN_NAMES = EEMainActivity.getAPIParams().getGoogleAnalyticsScreenAliases();
		    	}
		    	PCGoogleAnalyticsInterface.setTrackerTypeScreenAliases(RuntimeFlags.GA_TRACKER_SCREEN_NAMES);
		    }

			if ((EEMainActivity.getAPIParams().getAllowedDomains() != null) && (EEMainActivity.getAPIParams().getAllowedDomains().size() > 0)) {
				RuntimeFlags.ALLOWED_DOMAINS.clear();
				RuntimeFlags.REDIRECTION_DOMAINS.clear();

				for (String entry : EEMainActivity.getAPIParams().getAllowedDomains()) {
					// An entry that starts with go and has its first dot before index 4 is a
					// redirection domain. For example, go.a.example has its dot at 2, so it is a
					// redirection domain, while good.example has its dot at 4, so it is an allowed
					// domain.
					if (entry.startsWith("go") && (entry.indexOf(".") < 4)) {
						RuntimeFlags.REDIRECTION_DOMAINS.add(entry);
					} else {
						RuntimeFlags.ALLOWED_DOMAINS.add(entry);
					}
				}
			}
			return true;
		}
		return false;
	}
	
	private boolean mIsGooglePlusLogin = false;
	private boolean mIsFacebookLogin = false;
	/**
	 * True while a Google or Facebook registration is in progress. registration sends it as the
	 * social flag.
	 */
	public boolean isSocialLogin() {
		return mIsGooglePlusLogin || mIsFacebookLogin;
	}
	
	//====================================================================================================
	private void postRegisterProcessing() {
		EERequestType requestType;
		if (mIsGooglePlusLogin)
			requestType = EERequestType.GOOGLELOGIN;
		else
			if (mIsFacebookLogin)
				requestType = EERequestType.FACEBOOKLOGIN;
			else
				requestType = EERequestType.LOGIN;

		PCDeviceProfile.getInstance().setPassword(mEEActivityRef.get().encryptPassword(PCDeviceProfile.getInstance().getPassword()));	
		switch (requestType) {
			default:
				mIsNewUser = true;
				postRequest(new EERequestInfo(requestType, true));
				if (mIsGooglePlusLogin || mIsFacebookLogin) {
					mIsFacebookLogin = false;
					mIsGooglePlusLogin = false;
				}
				return;
		}
	}
	
	private void setUserProfile(EEHttpData responseData) {
		EEMainActivity.setUserProfile(responseData.getInitUserProfile());
	}
	
	//====================================================================================================
	public void saveProfileData() {
		EEUserProfile profile = EEMainActivity.getUserProfile();
		mProfileJSON = profile.getChangedJSON();
		if ((mProfileJSON != null) && (mProfileJSON.length() > 0)) {
			mSavingUserProfile = true;
			postRequest(new EERequestInfo(EERequestType.SETPROFILE, false));
			profile.updateData();
		}
	}
	
	//====================================================================================================
	private void handlePaymentData(EEHttpData responseData) {
		if (responseData.mStateCode == 501) {
			mEEActivityRef.get().setUserPaymentState(true);
			if (Constants.EEAppConfig.USE_WEB_BASED_PROFILE_SCREEN) {
				mEEActivityRef.get().setInterfaceScreen(EEContentType.PROFILE_PAID, false);
			}
			else {
				postRequest(new EERequestInfo(EERequestType.GETPROFILE, true));
			}
		}
		else if (responseData.mStateCode == 502) {
			mEEActivityRef.get().goToBank(responseData);
		}
	}
	
	//====================================================================================================
	public EEHttpInterface(EEMainActivity eeActivity, Handler mainContextHandler) {
		mEEActivityRef = new WeakReference<EEMainActivity>(eeActivity);
		mHandler = mainContextHandler;
	}
	
	/**
	 * Swaps the activity used by every instance and by the static listener without changing the
	 * handler.
	 */
	public static void updateInterfaceContext(EEMainActivity activity) {
		mEEActivityRef = new WeakReference<EEMainActivity>(activity);
	}
	//====================================================================================================
	public void showMessageDialog(View parent, String msg_title, String msg_text, String label_button_1, String label_button_2, final OnClickListener onClickListener1, final OnClickListener onClickListener2, boolean localize) {
		LayoutInflater msgLayoutInflater = (LayoutInflater)mEEActivityRef.get().getSystemService(EEMainActivity.LAYOUT_INFLATER_SERVICE);
		View msgWindowView = msgLayoutInflater.inflate(R.layout.alert_dialog, (ViewGroup)parent, false);// Don't attach to root parent
		
		if ((msg_title != null) && ! msg_title.isEmpty()) {
			TextView msgTitleText = (TextView)msgWindowView.findViewById(R.id.text_title);
			if (localize) {
				msgTitleText.setText(EELocalizationManager.get(msg_title));
			}
			else {
				msgTitleText.setText(msg_title);
			}
		}
		
		if (msg_text == null) {
			msg_text = "ERROR: TEXT IS NULL!";
			sendErrorReport(EEErrorType.NULLPOINTER_ERROR_TYPE, EEErrors.ERROR_OBJECT_IS_NULL, "Error popup notification message");
		}
		TextView msgText = (TextView)msgWindowView.findViewById(R.id.text_message);
		if (localize) {
			msgText.setText(EELocalizationManager.get(msg_text));
		}
		else {
			msgText.setText(msg_text);
		}

		Point displaySize = new Point();
		EEMainActivity.mDisplay.getSize(displaySize);
		final PopupWindow puWindow = (new EEPopUpWindow(mEEActivityRef.get(), mHandler, parent, msgWindowView,
														Gravity.CENTER, displaySize.x / 2, displaySize.y / 2,
														100, 100, true)).show();
		
		Button button_1 = (Button)msgWindowView.findViewById(R.id.button_ok);
		button_1.setOnClickListener(new View.OnClickListener() { 
			@Override 
			public void onClick(View v) {
				puWindow.dismiss();
				if (onClickListener1 != null)
					onClickListener1.onClick(v);
			}
		});
		if (label_button_1 != null) { 
			button_1.setText(label_button_1);
		}
		
		Button button_2 = (Button)msgWindowView.findViewById(R.id.button_cancel);
		button_2.setOnClickListener(new View.OnClickListener() { 
			@Override 
			public void onClick(View v) {
				puWindow.dismiss();
				if (onClickListener2 != null)
					onClickListener2.onClick(v);
			}
		});
		if (label_button_2 != null)
			button_2.setText(label_button_2);
		
		EEMainActivity.getScreenAdapter().adapt(msgWindowView, EEContentType.ALERT_DIALOG);
	}
	
	//====================================================================================================
	private void showAccountSettings(Activity activity) {
		Intent intent = new Intent(Settings.ACTION_SYNC_SETTINGS);
		intent.setComponent(ComponentName.unflattenFromString(
				"com.google.android.gsf.login"));
		activity.startActivityForResult(intent, -1);
	}
	
	//====================================================================================================
	private void showRateAppPopup() {
		final Context context = getContext();
		if (context != null) {
			final Dialog dialog = new Dialog(getContext());
			dialog.setCancelable(false);
			dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			dialog.setContentView(R.layout.rate_app_dialog);
			
			TextView titleView = (TextView) dialog.findViewById(R.id.text_title);
			titleView.setText(EELocalizationManager.get("app_rate_dialog_title"));

			TextView msgView = (TextView) dialog.findViewById(R.id.text_message);
			msgView.setText(EELocalizationManager.get("app_rate_dialog_message"));

			PCButton rateBtn = (PCButton) dialog.findViewById(R.id.button_rate);
			rateBtn.setText(EELocalizationManager.get("app_rate_dialog_button_rate"));
			rateBtn.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					String uriStr = String.format(Locale.US, "market://details?id=%s", context.getPackageName());
					context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(uriStr)));
					EEExternalData.setAppRated();
					dialog.dismiss();
				}
			});

			PCButton laterBtn = (PCButton) dialog.findViewById(R.id.button_later);
			laterBtn.setText(EELocalizationManager.get("app_rate_dialog_button_later"));
			laterBtn.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					dialog.dismiss();
				}
			});

			PCButton cancelBtn = (PCButton) dialog.findViewById(R.id.button_cancel);
			cancelBtn.setText(EELocalizationManager.get("app_rate_dialog_button_cancel"));
			cancelBtn.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					EEExternalData.setAppRated();
					dialog.dismiss();
				}
			});

			dialog.show();
		}
	}

	/**
	 * Hooks a request task calls as it starts, is cancelled and finishes.
	 */
	private interface RequestThreadListener {
		public void onRequestStarted(final EEPostRequest requestTask, final EERequestInfo requestInfo);
		public void onRequestCanceled(final EEPostRequest requestTask, final EERequestInfo requestInfo);
		public void onRequestFinished(final EEPostRequest requestTask, final EERequestInfo requestInfo);
	};
	
	/**
	 * Shared by every task. Start shows the waiting popup if the request asks for it, finish hides
	 * it, and cancel also clears the in-flight flag for the watchdog.
	 */
	private static RequestThreadListener mRequestListener = new RequestThreadListener() {
		@Override
		public void onRequestStarted(EEPostRequest requestTask, EERequestInfo requestInfo) {
			if (requestInfo.showWaitingWindow()) {
				mEEActivityRef.get().show_request_processing_popup(mEEActivityRef.get().getContentView(), null);
			}
		}

		@Override
		public void onRequestCanceled(EEPostRequest requestTask, EERequestInfo requestInfo) {
			// The flag is cleared and the watchdog notified while holding the shared lock, which
			// the watchdog releases while it waits after cancelling, so its repost happens only
			// after this runs.
			synchronized (mUnStuckWaiter) {
				mStuck = false;
				EEMainActivity.hide_request_processing_popup();
				mUnStuckWaiter.notify();
			}
		}

		@Override
		public void onRequestFinished(EEPostRequest requestTask, EERequestInfo requestInfo) {
			EEMainActivity.hide_request_processing_popup();
		}
	};
}
