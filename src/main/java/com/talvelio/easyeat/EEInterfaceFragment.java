/*
 * A Fragment that shows one app screen, chosen by a content type id stored in its arguments.
 * onCreateView inflates a layout for that type and onViewCreated wires the screen's controls. For
 * web-backed types, getWebView lazily builds a PCWebView with a JS interface, a chrome client, a
 * cache manager and swipe navigation. createInstance must be used so that onCreate can read the
 * type back and bind to the hosting EEMainActivity, because later callbacks rely on mEEActivity
 * and mContentType. Sign-in, billing, account-pick and image-pick results come back through
 * onActivityResult by request code. Many fields are static and so are shared by every instance.
 */
package com.talvelio.easyeat;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.os.Vibrator;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.view.GestureDetectorCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.webkit.HttpAuthHandler;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.login.widget.LoginButton;
import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.SignInButton;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.plus.model.people.Person;
import com.talvelio.easyeat.datatypes.EEContentType;
import com.talvelio.easyeat.datatypes.EEHttpData;
import com.talvelio.easyeat.datatypes.EEOffer;
import com.talvelio.easyeat.datatypes.EEPaymentInfo;
import com.talvelio.easyeat.datatypes.EERequestInfo;
import com.talvelio.easyeat.datatypes.EERequestType;
import com.talvelio.easyeat.datatypes.EEUserProfile;
import com.talvelio.easyeat.support.EEErrors;
import com.talvelio.easyeat.support.EEExternalData;
import com.talvelio.easyeat.support.EEGoogleInterface;
import com.talvelio.easyeat.support.EEHttpInterface;
import com.talvelio.easyeat.support.EELocalizationManager;
import com.talvelio.easyeat.support.EEScreenAdapter;
import com.talvelio.lib.PCAppTracker;
import com.talvelio.lib.PCDeviceProfile;
import com.talvelio.lib.PCLog;
import com.talvelio.lib.PCPauseHandler;
import com.talvelio.lib.PCUtils;
import com.talvelio.lib.facebook.PCFacebookManager;
import com.talvelio.lib.googleanalytics.PCGAEvent;
import com.talvelio.lib.googleanalytics.PCGATimingEvent;
import com.talvelio.lib.googleanalytics.PCGATrackerType;
import com.talvelio.lib.googleanalytics.PCGoogleAnalyticsInterface;
import com.talvelio.lib.googleapi.PCGoogleSignIner;
import com.talvelio.lib.googleplaybilling.PCGPBillingManager;
import com.talvelio.lib.googleplaylicensing.PCGPLicenseInterface;
import com.talvelio.lib.guikit.PCCheckBox;
import com.talvelio.lib.guikit.PCFileBrowser;
import com.talvelio.lib.guikit.PCGUIUtils;
import com.talvelio.lib.webkit.PCCachedResource;
import com.talvelio.lib.webkit.PCCookie;
import com.talvelio.lib.webkit.PCCookieManagerProxy;
import com.talvelio.lib.webkit.PCWebCacheManager;
import com.talvelio.lib.webkit.PCWebChromeClient;
import com.talvelio.lib.webkit.PCWebJSInterface;
import com.talvelio.lib.webkit.PCWebSlideGestureListener;
import com.talvelio.lib.webkit.PCWebView;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Field;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint ( "CutPasteId" )

public class EEInterfaceFragment
	extends Fragment
{
	// Argument key holding the content type id; createInstance writes it, onCreate reads it and
	// setContentType rewrites it when the type changes.
	private static final String ARG_CONTENT_TYPE = "EEIFContentType";

	private static final PCLog mLog = new PCLog( EEInterfaceFragment.class.getName() );

	// Set in onStop and cleared in onStart; because it is static it reflects whichever instance
	// stopped or started last, and onAfterVideoClose reads it to skip restoring the layout while
	// stopping.
	private static boolean mIsStopping = false;

	// Timing event for the screen currently on display; onPageFinished sends the previous one and
	// starts a new one each time a screen open is flagged by the activity.
	protected static PCGATimingEvent mGAScreenTimingEvent;

	// Shared by all instances and created lazily in onResume; onPause calls it without a null
	// check, so onResume must have run first.
	private static EEPauseHandler mPauseHandler;

	// Host activity captured in onCreate only when arguments exist; isDeprecatedInstance reports
	// an instance where it stayed null.
	private EEMainActivity mEEActivity;

	// Root of the inflated screen, set at the end of onCreateView; it stays null when no view was
	// built.
	private ViewGroup mContentView;

	private EEContentType mContentType;

	// Injected script: for every image with the search image class it takes the src, strips each
	// "thumb_" from it and sets an onclick calling showBigWebPicture on the JS interface. For
	// example "img/thumb_a.jpg" becomes "img/a.jpg". The interface name must equal the one
	// registered in initJSInterface.
	private static final String JS_BIG_PICTURES =
		"javascript:" + "var taImages = jQuery( '.pc_receipts_search_image' );" +
			"jQuery.each( taImages, function( tsIndex, toValue ){" +
			"var tsThumbLink = jQuery( toValue ).attr( 'src' );" +
			"var tsLink = tsThumbLink.replace( /thumb_/g, '');" +
			String.format( "jQuery( toValue ).attr( 'onclick', \"%s.showBigWebPicture( '\"+tsLink+\"' )\" ); } );",
			"_com_talvelio_easyeat_jsMainInterface" );

	private static final String JS_PICK_PICTURE = "javascript:" +
		String.format( "jQuery( '.%s' ).attr( 'onclick', \"%s.pickImage( window.location.href )\" );",
			Constants.EEWebAPIConfig.WEB_API_DIV_UPLOAD_PICTURE, "_com_talvelio_easyeat_jsMainInterface" );

	// Script that defines and runs a function removing every element with the upload picture
	// class; initJSInterface adds it only below Lollipop, where WebChromeClient.onShowFileChooser,
	// used here for uploads, does not exist.
	private static final String JS_HIDE_PICTURE_UPLOAD_BUTTON =
		"javascript:" + "\n\tvar _hideUNIBtnFunc = function() { jQuery( '." +
			Constants.EEWebAPIConfig.WEB_API_DIV_UPLOAD_PICTURE + "' ).remove(); };" + "\n\t_hideUNIBtnFunc();";

	// Created in onCreate; showOffers uses it to adapt every offer row, so it is only usable after
	// onCreate received arguments.
	private EEScreenAdapter mScreenAdapter = null;

	private static ActionBarDrawerToggle mDrawerToggle;

	// Index into the activity's offer list of the chosen offer, or -1 when none. It is static, so
	// it survives a rebuilt offers screen, and logOut resets it.
	private static int mSelectedOffer = -1;

	// Pending file-chooser callback shared across instances; the chrome client stores it on
	// Lollipop and later, onActivityResult builds one when it is absent, and each is used once and
	// then cleared.
	private static ValueCallback<Uri[]> mFileUploadMessage = null;

	private static DrawerLayout mNavInterface = null;
	private static ListView mNavMenu = null;
	// Built lazily by getWebView; onDetach and the full-screen video close path null it so the
	// next getWebView call builds a fresh one.
	private PCWebView mWebView = null;
	// Created in formWebView before the chrome client, because initWebChromeClient reads this
	// interface's Java name.
	private PCWebJSInterface mPCJSInterface;
	private PCWebChromeClient mWebVideoClient;

	// Navigation strip found in the action bar's custom view, cached on the first successful
	// getNavigationView call.
	private static ViewGroup NAVIGATION_VIEW;

	// Turns horizontal swipes on web pages into screen changes: left passes 0 and right passes 1
	// to slideWebPage, while vertical swipes return null and change nothing.
	private final PCWebSlideGestureListener.PCSlideCallback <Integer> mWebSlideCallback = new PCWebSlideGestureListener.PCSlideCallback <Integer>()
	{
		@Override
		public Integer onSlideLeft()
		{
			return slideWebPage( 0 );
		}

		@Override
		public Integer onSlideRight()
		{
			return slideWebPage( 1 );
		}

		@Override
		public Integer onSlideUp()
		{
			return null;
		}

		@Override
		public Integer onSlideDown()
		{
			return null;
		}
	};

	// Built once per instance in setGestureDetector and reused for later web views of the same
	// fragment.
	private GestureDetectorCompat mSlideGestureDetector = null;

    // Static listener shared by every web view; both freshly cached and already cached resources
    // go to handlePDF, so a PDF link offers the save dialog either way.
    private static final PCWebCacheManager.PCWebCacheListener mCacheListener = new PCWebCacheManager.PCWebCacheListener()
    {
        private void handleRes( PCCachedResource toRes )
        {
            handlePDF( toRes );
        }

        @Override
        public void onResourceCached( PCCachedResource toRes )
        {
            handleRes( toRes );
        }

        @Override
        public void onResourceAlreadyCached( PCCachedResource toRes )
        {
            handleRes( toRes );
        }
    };

    // Shared by all instances and set up on the first addWebCacheManager call, which also attaches
    // mCacheListener.
    private static PCWebCacheManager mPCWebCacheManager;

	// Decoded once in onCreate when the custom video poster flag is on, then passed to every
	// chrome client.
	private static Bitmap DEFAULT_VIDEO_POSTER;

	// Keeps the sign-in helper between gpSignIn starting the flow and the request-code 1303 branch
	// of onActivityResult finishing it.
	private PCGoogleSignIner mGPSignIner;

	// Public so the activity can drive loading progress; set by initLoading from the first screen
	// layout.
	public ProgressBar mLoadingPB = null;
	public TextView mLoadingTV = null;

	// Client for every embedded web type except the bank page, which is given mBankWebClient in
	// onCreateView.
	private volatile WebViewClient mDefaultWebClient = new EEDefaultWebClient();

	// Builds a fragment whose only argument is the content type id. The type is resolved back in
	// onCreate, so a fragment made without this factory has no arguments and stays unbound.
	public static EEInterfaceFragment createInstance( EEContentType toContentType )
	{
		EEInterfaceFragment myEEIFInstance = new EEInterfaceFragment();

		// Supply content type as an argument.
		Bundle myArgs = new Bundle( 1 );
		myArgs.putInt( ARG_CONTENT_TYPE, toContentType.getId() );
		myEEIFInstance.setArguments( myArgs );
		return myEEIFInstance;
	}

	// Inflates the layout for the type set in onCreate. It returns null when the type or activity
	// is missing, and for BANK_PAGE when the web view cannot be found. Unlisted types use
	// web_screen, and PROFILE uses web_screen only when the web-based profile flag is set. Every
	// built root hides the keyboard on background clicks and is stored for getContentView.
	@Override
	public View onCreateView( LayoutInflater                             toInflater,
	                          ViewGroup                                  toContainer,
	                          @Nullable Bundle                           toSavedInstance )
	{
		PCAppTracker.track( mEEActivity,
		                    "onCreateView() being...",
		                    mContentType != null ? mContentType.getContentTag() : "null" );

		ViewGroup myRetView = null;

		if( mContentType != null && mEEActivity != null )
		{
			// Hide action bar for content types with negative ids..
			if( mContentType.getId() < 0 )
				mEEActivity.hideActionBar();

			switch ( mContentType )
			{
				case FIRST:
				{
					myRetView = (ViewGroup) toInflater.inflate( R.layout.first_screen, toContainer, false );
				}
				break;

				case REGISTER_USER:
				{
					myRetView = (ViewGroup) toInflater.inflate( R.layout.registration_screen, toContainer, false );
				}
				break;

				case LOGIN:
				{
					myRetView = (ViewGroup) toInflater.inflate( R.layout.login_screen, toContainer, false );
				}
				break;

				case OFFERS:
				{
					myRetView = (ViewGroup) toInflater.inflate( R.layout.offers_screen, toContainer, false );
				}
				break;

				case BANK_PAGE:
				{
					myRetView = (ViewGroup) toInflater.inflate( R.layout.web_screen, toContainer, false );
					// The bank page gets mBankWebClient instead of the default client; the
					// activity must have prepared its bank order data before this screen is shown.
					WebView myWebView = formWebView( myRetView, mBankWebClient );
					if( myWebView != null )
					{
						// Order checking is switched on here; the bank client's onPageFinished
						// then schedules the activity's check runnable after every page load.
						mEEActivity.setOnCheckOrder( true );

						EEHttpData myHttpData = mEEActivity.getBankOrderData();

						EEMainActivity.setPaymentOrder( myHttpData.mPaymentOrder );

						// With bank data present the page is opened by POST, sending the
						// URL-encoded data as UTF-8 bytes; without it a plain GET of the same URL
						// is used.
						if( myHttpData.mBankData != null )
							try
							{
								myWebView.postUrl( myHttpData.mUrl,
								                   URLEncoder.encode( myHttpData.mBankData, "UTF-8" )
								                             .getBytes( "UTF-8" ) );
							}
							catch( UnsupportedEncodingException e )
							{
								e.printStackTrace();
							}
						else
							myWebView.loadUrl( myHttpData.mUrl );
					}
					else
					{
						EEMainActivity.getHttpInterface()
						              .sendErrorReport( EEErrors.EEErrorType.NULLPOINTER_ERROR_TYPE,
						                                EEErrors.ERROR_OBJECT_IS_NULL,
						                                "WebView that using for bank page is NULL!" );
						// An error report is sent and the fragment gets no view at all.
						return null;
					}
				}
				break;

				case SETTINGS:
				{
					myRetView = (ViewGroup) toInflater.inflate( R.layout.settings_screen, toContainer, false );
				}
				break;

				case PROFILE:
				{
					if( Constants.EEAppConfig.USE_WEB_BASED_PROFILE_SCREEN )
						myRetView = (ViewGroup) toInflater.inflate( R.layout.web_screen, toContainer, false );
					else
						myRetView = (ViewGroup) toInflater.inflate( R.layout.profile_screen, toContainer, false );
				}
				break;

				default:
				{
					myRetView = (ViewGroup) toInflater.inflate( R.layout.web_screen, toContainer, false );
				}
				break;
			}

			// Clicks on the empty background only hide the keyboard, so click sounds are turned
			// off for the root.
			myRetView.setSoundEffectsEnabled( false );

			myRetView.setOnClickListener( new View.OnClickListener()
			{
				@Override
				public void onClick( View toView )
				{
					hideSoftwareKeyboard();
				}
			} );

			// The keyboard is also hidden whenever a new screen view is built, so it does not
			// carry over from the previous screen.
			hideSoftwareKeyboard();

			mContentView = myRetView;

			PCAppTracker.track( mEEActivity,
			                    "onCreateView() finish",
			                    mContentType != null ? mContentType.getContentTag() : "null" );
		}

		return myRetView;
	}

	// Wires controls only while the app is loading or the fragment is visible; otherwise the view
	// is left unwired. Texts are localized to the current language before any screen-specific
	// setup. Most branches end with break, but the PROFILE branch breaks only inside its native
	// case, so a web-based profile falls through to the default web loading.
	@Override
	public void onViewCreated( View                  toView,
	                           @Nullable Bundle      toSavedInstanceState )
	{
		super.onViewCreated( toView, toSavedInstanceState );
		
		if( toView != null && mEEActivity != null )
		{
			if( ( EEMainActivity.isLoading() || isVisible() ) )
			{
				mEEActivity.updateScreenLocalization( toView, getContentType(), EELocalizationManager.getLocale().getLanguage() );

				switch( mContentType )
				{
					case FIRST:
					{
						// While loading, the first screen shows the progress bar and text instead
						// of the sign-in buttons.
						if( EEMainActivity.isLoading() )
							initLoading( getContentView() );
						else
						{
							showFirstScreenButtons( getContentView() );

							// GET_ACCOUNTS is requested once, or on every visit when the re-ask
							// flag is set; mGPPermissionCallback then shows or hides the Google
							// button.
							if( Constants.EEAppConfig.RE_ASK_PERMISSSIONS_ON_SCREEN_CHANGE ||
								!EEMainActivity.isPermissionAsked( "android.permission.GET_ACCOUNTS" ) )
                                PCUtils.requestPermissions( getContext(),
                                                            new String[]{ "android.permission.GET_ACCOUNTS" },
                                                            mGPPermissionCallback );
						}

						mEEActivity.toggleLanguageSpinner( getContentView() );
					}

					break;

					case REGISTER_USER:
					{
						Button myBtnRegister = (Button) getContentView().findViewById( R.id.button_register );
						if( myBtnRegister != null )
							myBtnRegister.setOnClickListener( new View.OnClickListener()
							{
								@Override
								public void onClick( View toView )
								{
									// The registration request is sent only when checkRegisterData
									// returns 0, meaning every check passed.
									if( checkRegisterData( getContentView() ) == 0 )
										mEEActivity.register_user( com.talvelio.lib.Constants.LoginSystems.Default );
								}
							} );
					}

					break;

					case LOGIN:
					{
						View myForgotView = getContentView().findViewById( R.id.textView_forgot );
						myForgotView.setOnClickListener( new View.OnClickListener()
						{
							@Override
							public void onClick( View toView )
							{
								mEEActivity.browseUri( Uri.parse( "https://account.example/password" ) );
							}
						} );
					}

					break;

					case OFFERS:
					{
						showOffers( getContentView(), getLayoutInflater( null ) );
					}

					break;

					case BANK_PAGE:
					{
						// The close button is shown only on the bank page; tapping it stops order
						// checking, marks the user logged out and switches to the offers screen.
						Button myButtonClose = (Button) getContentView().findViewById( R.id.button_closeWindow );
						if( myButtonClose != null )
							myButtonClose.setVisibility( View.VISIBLE );
						if( myButtonClose != null )
							myButtonClose.setOnClickListener( new View.OnClickListener()
							{
								@Override
								public void onClick( View v )
								{
									mEEActivity.setOnCheckOrder( false );
									mEEActivity.setLoggedIn( false );
									mEEActivity.setInterfaceScreen( EEContentType.OFFERS, false );
								}
							} );
					}

					break;

					case SETTINGS:
					{
						showSettings( getContentView() );
					}

					break;

					case PROFILE:
					{
						// Native profile screen; this break is inside the if, so when the
						// web-based flag is set control falls through to the default branch below.
						if( !Constants.EEAppConfig.USE_WEB_BASED_PROFILE_SCREEN )
						{
							showUserProfile( getContentView(), getLayoutInflater( null ) );

							// Posted to the main thread so it runs after the layout settles; for a
							// new user the action bar title becomes the upper-cased localized
							// create title, unless localization returned DEFAULT_VALUE for a
							// missing key.
							PCUtils.postInMainThread( getActivity(), new Runnable()
							{
								@Override
								public void run()
								{
									TextView myTitleView =
										EEScreenAdapter.adaptActionBar( (AppCompatActivity) getActivity(),
										                                EEContentType.PROFILE );
									if( EEMainActivity.getUserProfile().isNewUser() )
									{
										String myNewText = EELocalizationManager.get( "profile_create_title" );
										if( !myNewText.equals( EELocalizationManager.DEFAULT_VALUE ) )
											myTitleView.setText( EEScreenAdapter.fixEncode( myNewText ).toUpperCase(),
											                     TextView.BufferType.SPANNABLE );
									}
								}
							} );

							break;
						}
					}

					default:
					{
						// getWebView builds the web view on first use for embedded types and
						// returns null for others, so nothing loads then. Saved state is restored
						// first (the Bundle is null on a first creation), timers are resumed, and
						// then the type's localized URL is loaded.
						if( getWebView() != null )
						{
							getWebView().restoreState( toSavedInstanceState );

							getWebView().resumeTimers();
							
							getWebView().loadUrl( getContentType().getLocalizedURL() );
						}
					}

					break;
				}
			}
		}
	}
	
	@Override
    public void onViewStateRestored( @Nullable Bundle toSavedInstanceState )
    {
		super.onViewStateRestored( toSavedInstanceState );
    }
	
	@Override
	public void onActivityCreated( Bundle toSavedInstance )
	{
		super.onActivityCreated( toSavedInstance );
	}

	@Override
	public void onConfigurationChanged( Configuration newConfig )
	{
		super.onConfigurationChanged( newConfig );
	}

	// Returns the target navigation item id: 0 when the web view has no custom detector or no
	// navigation view exists. Otherwise it returns the Integer tag of the neighbouring child and
	// wraps at both ends. With 4 children and selected index 3, a right swipe checks 3 > 2 and
	// goes to child 0; with selected index 0, a left swipe goes to child 3. Each child's tag must
	// be a content type id.
	private int slideWebPage( int tiDirection )
	{
		int ret = 0;
		if( mWebView.getCustomGestureDetector() != null )
		{
			ViewGroup myNavView;
			if( ( myNavView = getNavigationView( mEEActivity ) ) != null )
			{
				ret = -1;

				View myView;
				switch( tiDirection )
				{
					case 0:
					{
						if( Constants.NAVIGATION_ITEM_INDEX_FOR_SELECTED > 0 )
							myView = myNavView.getChildAt( Constants.NAVIGATION_ITEM_INDEX_FOR_SELECTED - 1 );
						else
							myView = myNavView.getChildAt( myNavView.getChildCount() - 1 );

						ret = (Integer) myView.getTag();
					}
					break;

					case 1:
					{
						if( Constants.NAVIGATION_ITEM_INDEX_FOR_SELECTED > myNavView.getChildCount() - 2 )
							myView = myNavView.getChildAt( 0 );
						else
							myView = myNavView.getChildAt( Constants.NAVIGATION_ITEM_INDEX_FOR_SELECTED + 1 );

						ret = (Integer) myView.getTag();
					}
					break;

					default:
						break;
				}

				// Switches the activity to the screen whose id is the neighbour's tag.
				mEEActivity.setInterfaceScreen( EEContentType.getContentTypeById( ret, true ), false );
			}
		}

		return ret;
	}

	// The view must be a SignInButton; on devices without Google Play services it is hidden
	// instead of being given a click handler.
	private void initGPButton( View toView )
	{
		SignInButton myButton = (SignInButton) toView;
		myButton.setSize( SignInButton.SIZE_WIDE );

		if( mEEActivity.isGPDevice() )
			toView.setOnClickListener( new View.OnClickListener()
			{
				@Override
				public void onClick( View toView )
				{
					mEEActivity.logInGooglePlus();
				}
			} );
		else
			toView.setVisibility( View.GONE );
	}

	// Builds the native profile into ll_content through the EEProfileScreen constructor. It passes
	// the visible frame's height when the device's natural orientation matches the current screen
	// mode, and its width otherwise. In landscape the scroll view gets a fixed layout weight.
	private void showUserProfile( View toView, final LayoutInflater toInflater )
	{
		ViewGroup myRoot = (ViewGroup) toView.findViewById( R.id.ll_content );

		final EEUserProfile myUserProfile = EEMainActivity.getUserProfile();

		Rect myVisibleScreenFrame = new Rect();
		toView.getWindowVisibleDisplayFrame( myVisibleScreenFrame );

		int myBaseParam;
		if( PCGUIUtils.isPortraitOrientedDevice( mEEActivity ) == PCGUIUtils.isPortraitScreenMode( mEEActivity ) )
			myBaseParam = myVisibleScreenFrame.height();
		else
			myBaseParam = myVisibleScreenFrame.width();

		new EEProfileScreen( mEEActivity, myUserProfile, myRoot, toInflater, myBaseParam );

		View myScrollView = toView.findViewById( R.id.scrollView_profile );
		LinearLayout.LayoutParams myScrollViewLP = (LinearLayout.LayoutParams) myScrollView.getLayoutParams();
		if( !PCGUIUtils.isPortraitScreenMode( mEEActivity ) )
			myScrollViewLP.weight = 0.7894737f;
	}

	// With Play billing the title is prefixed by the price to two decimals and the currency, using
	// a US locale: price 4.5, currency "EUR" and title "Month" give "4.50EUR - Month". Otherwise
	// only the title is used.
	private String getOfferTitle( EEOffer toOffer )
	{
		String myRetVal;
		if( RuntimeFlags.USE_GOOGLE_PLAY_BILLING )
			myRetVal = String.format( Locale.US,
			                          "%.2f%s - %s",
			                          toOffer.getPrice(),
			                          toOffer.getCurrency(),
			                          toOffer.getTitle() );
		else
			myRetVal = toOffer.getTitle();

		return myRetVal;
	}

	// Adds one row per offer to ll_offers, turns their checkboxes into a radio group and wires the
	// pay button. For a null or empty list nothing is built. The error is shown unless the forced
	// Play billing flag is on while billing is off.
	private void showOffers( final View                     toView,
	                         LayoutInflater                 toInflater )
	{
		EEGoogleInterface.closeProgressDialog();

		LinearLayout.LayoutParams offerViewParams = new LinearLayout.LayoutParams( ViewGroup.LayoutParams.MATCH_PARENT,
			                                                                       ViewGroup.LayoutParams.WRAP_CONTENT,
			                                                                       0 );
		LinearLayout llOffers = (LinearLayout) toView.findViewById( R.id.ll_offers );
		final List <EEOffer> myOffers = mEEActivity.getOffers();

		if ( myOffers == null || myOffers.size() < 1 )
		{
			if ( !Constants.EEAppConfig.FORCE_GPB_PAYMENT_WAY || RuntimeFlags.USE_GOOGLE_PLAY_BILLING )
			{
				mLog.print( Log.ERROR, new Exception( "Offers is NULL!" ) );

				mEEActivity.showError( mEEActivity.findViewById( android.R.id.content ),
				                       "We are sorry!",
				                       "Service seems not available at this moment, please try again later.",
				                       null, false );
			}

			return;
		}

		// Each row's checkbox UID is the product id under Play billing, or the list index as text
		// otherwise; getPaymentInfo parses that index back to find the offer.
		for( int i = 0; i < myOffers.size(); i++ )
		{
			// Fill offers list with separated offers..
			final EEOffer myOffer = myOffers.get( i );
			View myViewOffer = toInflater.inflate( R.layout.offer_item, (ViewGroup) toView, false );

			TextView label_title = (TextView) myViewOffer.findViewById( R.id.textView_title );
			if( label_title != null )
				label_title.setText( myOffer.getTitle() != null ? getOfferTitle( myOffer )
				                                                : "ERROR: title is NULL!" );

			TextView label_description = (TextView) myViewOffer.findViewById( R.id.textView_description );
			if( label_description != null )
				label_description.setText( myOffer.getDescription() != null ? myOffer.getDescription()
				                                                           : String.format( "ERROR: description is NULL! ID='%s', Currency='%s'",
				                                                                            myOffer.getId(),
				                                                                            myOffer.getCurrency() ) );

			PCCheckBox myCBOffer = (PCCheckBox) myViewOffer.findViewById( R.id.checkBox_setOffer );
			myCBOffer.setUID( RuntimeFlags.USE_GOOGLE_PLAY_BILLING ? myOffer.getId() : String.valueOf( i ) );

			myViewOffer.setLayoutParams( offerViewParams );

			mScreenAdapter.adapt( myViewOffer, EEContentType.OFFER );

			llOffers.addView( myViewOffer );
		}

		// The group's checkboxes follow row order, so a selection kept in the static index is
		// re-checked when the screen is rebuilt.
		final List <PCCheckBox> rgOffers = PCCheckBox.createRadioGroup(llOffers, false);

		if (mSelectedOffer >= 0)
		{
			rgOffers.get(mSelectedOffer).setChecked(true);
		}

		// Without billing, tapping an offer disables every offer, runs the radio listener, records
		// the choice and posts an options request at once. getRadioPos counts from 1, so the
		// second row gives mSelectedOffer 1.
		if( !RuntimeFlags.USE_GOOGLE_PLAY_BILLING )
			for( int i = 0; i < myOffers.size(); i++ )
				rgOffers.get( i ).setOnClickListener( new View.OnClickListener()
				{
					@Override
					public void onClick( View toView )
					{
						int iSize = rgOffers.size();
						for (int i = 0; i < iSize; i++)
							rgOffers.get(i).setClickable(false);
						((PCCheckBox) toView).mRadioCheckListener.onClick(toView);
						mSelectedOffer = ((PCCheckBox) toView).getRadioPos() - 1;
						EEHttpInterface.setPaymentInfo( new EEPaymentInfo( myOffers.get( mSelectedOffer ) ) );
						EEMainActivity.getHttpInterface()
							.postRequest( new EERequestInfo( EERequestType.GETMAKSEKESKUSOPTIONS, true ) );
					}
				} );

		// The voucher input is only offered without Play billing.
		View voucherLayout = toView.findViewById( R.id.ll_voucher_h );
		if ( voucherLayout != null )
			voucherLayout.setVisibility( RuntimeFlags.USE_GOOGLE_PLAY_BILLING ? View.GONE : View.VISIBLE );

		Button button_pay = (Button) toView.findViewById( R.id.button_pay );
		if( button_pay != null )
			button_pay.setOnClickListener( new View.OnClickListener()
			{
				@Override
				public void onClick( View v )
				{
                    // When the user is not the device owner and no payment way has been chosen,
                    // the button re-requests options for the selected offer, or shows an error
                    // when nothing is selected. Otherwise it goes to pay.
                    if( !mEEActivity.isDeviceOwner() && EEMainActivity.getPaymentWay() == null )
                    {
                        if (mSelectedOffer >= 0)
                        {
                            EEHttpInterface.setPaymentInfo(new EEPaymentInfo(myOffers.get(mSelectedOffer)));
                            EEMainActivity.getHttpInterface()
                                    .postRequest(new EERequestInfo(EERequestType.GETMAKSEKESKUSOPTIONS, true));
                        }
                        else
                            mEEActivity.showError( mEEActivity.findViewById( android.R.id.content ),
                                    "notification_title_error",
                                    "notification_subscribe_not_chosed", null, true );
                    }
                    else
                        pay( toView, rgOffers );
				}
			} );
	}

	/** To make payment method unified.. */
	private void pay( View                     toView,
	                  List <PCCheckBox>        offersRadioGroup )
	{
		if( RuntimeFlags.USE_GOOGLE_PLAY_BILLING )
		{
			if( !mEEActivity.isDeviceOwner() )
				mEEActivity.showNotification( mEEActivity.findViewById( android.R.id.content ),
				                              "notification_title_error",
				                              "notification_account_google_only", null, true );
			else
			{
				for( PCCheckBox cbOffer : offersRadioGroup )
					if( cbOffer.isChecked() )
					{
						PCGPBillingManager.subscribe( cbOffer.getUID() );
						return;
					}

				mEEActivity.showNotification( mEEActivity.findViewById( android.R.id.content ),
				                              "notification_title_error",
				                              "notification_subscribe_not_chosed", null, true );
			}
		}
		else
		{
			EEPaymentInfo myModel = getPaymentInfo( toView );

			if( myModel != null )
			{
				EEHttpInterface.setPaymentInfo( myModel );

				EERequestInfo myReqInfo;
				if( myModel.isVoucherData() )
					myReqInfo = new EERequestInfo( EERequestType.VOUCHER, true );
				else
					myReqInfo = new EERequestInfo( EERequestType.PAYMENT, true );

				EEMainActivity.getHttpInterface().postRequest( myReqInfo );
			}
		}
	}

	// A voucher typed in the field wins when it is non-empty and differs, ignoring case, from the
	// stored voucher, or when none is stored; a voucher-only info is then returned. Otherwise the
	// first checked offer row is used and carries the stored voucher over. For example, a stored
	// "ABC" with "abc" typed takes the offer path with "ABC" attached. It returns null when no row
	// is checked.
	private EEPaymentInfo getPaymentInfo( View toView )
	{
		EEPaymentInfo myRetModel = null;
		EEPaymentInfo myPaymentInfo = EEHttpInterface.getPaymentInfo();

		EditText voucher_field = (EditText) toView.findViewById( R.id.editText_voucher );
		if( voucher_field != null )
		{
			String voucherId = voucher_field.getText().toString();
			if( !voucherId.isEmpty() &&
				( myPaymentInfo == null ||
				  ( myPaymentInfo != null && myPaymentInfo.getVoucher() == null ) ||
				  ( myPaymentInfo != null && myPaymentInfo.getVoucher() != null &&
				    !voucherId.equalsIgnoreCase( myPaymentInfo.getVoucher() ) ) ) )
				return new EEPaymentInfo( voucherId );
		}

		LinearLayout llOffers = (LinearLayout) toView.findViewById( R.id.ll_offers );
		if( llOffers != null )
		{
			int mySize = llOffers.getChildCount();
			List <EEOffer> myOffers = mEEActivity.getOffers();
			for( int i = 0; i < mySize; i++ )
			{
				PCCheckBox cbOffer = (PCCheckBox) llOffers.getChildAt( i ).findViewById( R.id.checkBox_setOffer );

				if( cbOffer != null && cbOffer.isChecked() )
					return myPaymentInfo != null && myPaymentInfo.getVoucher() != null ? new EEPaymentInfo( myOffers.get( Integer.parseInt( cbOffer.getUID() ) ),
					                                                                                        myPaymentInfo.getVoucher() )
					                                                                  : new EEPaymentInfo( myOffers.get( Integer.parseInt( cbOffer.getUID() ) ) );
			}
		}

		return myRetModel;
	}

	// Configures JavaScript, wide viewport, auto images, popups and content URL access. File URL
	// access is switched off from Jelly Bean, and plugins are turned on only before Jelly Bean
	// MR2. The app cache goes in the activity cache dir, which is created first so the path
	// exists. A database path is set only from KitKat. From Lollipop it allows mixed content in
	// compatibility mode and third-party cookies. It finishes with the cache mode and the
	// forced-cookie flag.
	@SuppressLint ( { "SetJavaScriptEnabled", "NewApi" } )
	private void applyWebViewSettings( PCWebView                                             toView )
	{
		WebSettings myWebSettings = toView.getSettings();

		myWebSettings.setJavaScriptEnabled( true );

		myWebSettings.setUseWideViewPort( true );
		
		myWebSettings.setLoadsImagesAutomatically( true );
		myWebSettings.setJavaScriptCanOpenWindowsAutomatically( true );

		myWebSettings.setAllowContentAccess( true ); // Enable to
												// access
												// content urls.

		// Append app name and version to the user agent..
		String mySpecialUserAgentString =
			String.format( PCUtils.isAndroidVersionSince( Build.VERSION_CODES.KITKAT ) ? "%s [%s/%s(%d)] (Chromium)"
			                                                                          : "%s [%s/%s(%s)]",
			               myWebSettings.getUserAgentString(),
			               "Example Android App",
			               PCUtils.getAppVersionName( toView.getContext() ),
			               PCUtils.getAppVersionCode( toView.getContext() ) );

		myWebSettings.setUserAgentString( mySpecialUserAgentString );

		if( PCUtils.isAndroidVersionSince( Build.VERSION_CODES.JELLY_BEAN ) )
		{
			myWebSettings.setAllowUniversalAccessFromFileURLs( false );
			myWebSettings.setAllowFileAccessFromFileURLs( false );
		}

		if( !PCUtils.isAndroidVersionSince( Build.VERSION_CODES.JELLY_BEAN_MR2 ) )
			myWebSettings.setPluginState( WebSettings.PluginState.ON );

		File myCacheDir = mEEActivity.getCacheDir();
		myCacheDir.mkdirs();
		
		myWebSettings.setAppCachePath( myCacheDir.getAbsolutePath() );
		myWebSettings.setAppCacheEnabled( true );

		myWebSettings.setDomStorageEnabled( true );

		if ( PCUtils.isAndroidVersionSince( Build.VERSION_CODES.KITKAT ) )
			myWebSettings.setDatabasePath( mEEActivity.getApplicationContext()
			                                          .getDir( "webdatabase", Context.MODE_PRIVATE ).getPath() );
		myWebSettings.setDatabaseEnabled( true );
		
		if (PCUtils.isAndroidVersionSince(Build.VERSION_CODES.LOLLIPOP))
		{
			myWebSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
			
			PCCookieManagerProxy.getInstance().getWebkitCookieManager().setAcceptThirdPartyCookies(toView, true);
		}

		setCacheMode( toView );

		toView.setUseForceCookies( Constants.EEAppConfig.USE_FORCE_COOKIES );
	}

	// Finds webView_id in the given content view and configures it, returning null when the
	// activity or the view is missing. The order matters: client first, then the JS interface,
	// then the chrome client, which reads the interface's name. The cache manager is added only
	// from Lollipop. Page-load timeout and retry count are set to 0. Settings are applied last.
	@TargetApi ( Build.VERSION_CODES.JELLY_BEAN )
	public PCWebView formWebView( ViewGroup                                                  toContentView,
	                              WebViewClient                                              toWebClient )
	{
		PCWebView myRetWebView;

		if( mEEActivity == null )
		{
			EEMainActivity.sendReport( "ERROR", "Fragment.formWebView()", "activity NULL!" );
			myRetWebView = null;
		}
		else
		{
			myRetWebView = (PCWebView) toContentView.findViewById( R.id.webView_id );

			if( myRetWebView != null )
			{
				myRetWebView.setWebViewClient( toWebClient );

                mPCJSInterface = initJSInterface( myRetWebView );

				mWebVideoClient = initWebChromeClient( myRetWebView );

                if( PCUtils.isAndroidVersionSince( Build.VERSION_CODES.LOLLIPOP ) )
                    addWebCacheManager( myRetWebView );

				// The initial scale is given in percent, so pages start at 75 percent.
				myRetWebView.setInitialScale( 75 );
				myRetWebView.setScrollBarStyle( View.SCROLLBARS_INSIDE_OVERLAY );

				myRetWebView.setPageLoadProgressTimeOut( 0 );
				myRetWebView.setPageLoadRetryCount( 0 );

				applyWebViewSettings( myRetWebView );

				// Restore cookies for web content fragments..
				if( EEMainActivity.isRestoration() )
				{
					// Cookies come from the proxy's stored set. When none are stored, another
					// fragment of the same screen is searched: its tag must start with this tag
					// minus the "_port" or "_land" suffix. For example "news_land" matches
					// "news_port", and the first non-null list found is applied.
					if (PCCookieManagerProxy.getStoredCookies() == null)
					{
						List<Fragment> myFragments = getFragmentManager().getFragments();
						for (Fragment myFragment : myFragments)
							if (myFragment != this && myFragment.getTag()
									.startsWith(getTag().replace("_port", "").replace("_land", "")))
							{
								ArrayList<PCCookie> myCookies = ((EEInterfaceFragment) myFragment).getCookies();
								if (myCookies != null)
								{
									PCWebView.applyCookies(myCookies);
									break;
								}
							}
					}
					else
						PCWebView.applyCookies(PCCookieManagerProxy.getStoredCookies());
				}

				// The refresh button lives in the activity layout, not in this fragment's view, so
				// it is looked up on the activity.
				Button refreshPageButton = (Button) mEEActivity.findViewById( R.id.button_refresh_page );
				if( refreshPageButton != null )
				{
					refreshPageButton.setOnClickListener( new View.OnClickListener()
					{
						@Override
						public void onClick( View toView )
						{
							refreshWebPage( toView );
						}
					} );

					refreshPageButton.setVisibility( Constants.UI_FLAG_SHOW_REFRESH_WEB_PAGE_BUTTON ? View.VISIBLE
					                                                                                : View.GONE );
				}

				// Slide page navigation support..
				if( Constants.EEAppConfig.USE_SLIDE_NAVIGATION )
					setGestureDetector( myRetWebView, getContentType() );
			}
		}

		return myRetWebView;
	}

	// With standard caching allowed, types in the no-cache set bypass the cache and all others
	// load from cache first, falling back to the network; without it every page skips the cache.
	private void setCacheMode( WebView toWebView )
	{
		if( Constants.EEWebViewConfig.ALLOW_STANDART_CACHE )
		{
			if( RuntimeFlags.WEB_CONTENT_WITHOUT_CACHE.contains( mContentType ) )
				toWebView.getSettings().setCacheMode( WebSettings.LOAD_NO_CACHE );
			else
				toWebView.getSettings().setCacheMode( WebSettings.LOAD_CACHE_ELSE_NETWORK );
		}
		else
			toWebView.getSettings().setCacheMode( WebSettings.LOAD_NO_CACHE );
	}

	// These static setters store the activity's navigation views for every instance and return the
	// argument, so the call can be used inline.
	public static DrawerLayout setNavigationInterface( DrawerLayout toDrawer )
	{
		mNavInterface = toDrawer;
		return mNavInterface;
	}
	
	public static DrawerLayout getNavigationInterface()
	{
		return mNavInterface;
	}

	public static ListView setNavigationMenu( ListView toListView )
	{
		mNavMenu = toListView;
		return mNavMenu;
	}
	
	public static ListView getNavigationMenu()
	{
		return mNavMenu;
	}

	public static ActionBarDrawerToggle setDrawerToggle( ActionBarDrawerToggle toDrawerToggle )
	{
		mDrawerToggle = toDrawerToggle;
		return mDrawerToggle;
	}

	public ActionBarDrawerToggle getDrawerToggle()
	{
		return mDrawerToggle;
	}

	// Needs the first-screen layout, because it looks up progressBar_loading and textView_loading
	// without null checks. From Lollipop MR1 the drawable is loaded through the theme-aware
	// overload. The progress maximum is 100, and the loading start time is stored in the activity
	// before the first state is set.
	@SuppressLint ( "NewApi" )
	public void initLoading( View toView )
	{
		mEEActivity.hideActionBar();

		mLoadingPB = (ProgressBar) toView.findViewById(R.id.progressBar_loading);

		mLoadingPB.setProgressDrawable(
			!PCUtils.isAndroidVersionSince( Build.VERSION_CODES.LOLLIPOP_MR1 ) ?
			                                                           getResources()
				.getDrawable( R.drawable.progress_loading_style ) :
                getResources().getDrawable( R.drawable.progress_loading_style, null ) );

		mLoadingPB.setMax( 100 );

		mLoadingTV = (TextView) toView.findViewById( R.id.textView_loading );

		mLoadingTV.bringToFront();

		EEMainActivity.mLoadingTimer = System.currentTimeMillis();

		mEEActivity.setLoadingState( 0, "Loading..." );
	}

	// True only when the field exists and holds text other than whitespace.
	public boolean baseEditTextInputValidation( View toView, int tiId )
	{
		boolean myRet = true;

		EditText myET = (EditText) toView.findViewById( tiId );
		if( myET == null || myET.getText().toString().trim().isEmpty() )
			myRet = false;

		return myRet;
	}

	/**
	
	@param toView
	@return 0 - success; 1 - failed */
	public int checkRegisterData( View toView )
	{
		int myRet = 0;

		EditText newuser_text_email = (EditText) toView.findViewById( R.id.editText_email );
		EditText newuser_text_remail = (EditText) toView.findViewById( R.id.editText_remail );
		EditText newuser_text_password = (EditText) toView.findViewById( R.id.editText_password );
		EditText newuser_text_repassword = (EditText) toView.findViewById( R.id.editText_repassword );

		if( baseEditTextInputValidation( toView, R.id.editText_firstName ) &&
			baseEditTextInputValidation( toView,  R.id.editText_lastName ) && newuser_text_email != null &&
			!newuser_text_email.getText().toString().trim().isEmpty() && newuser_text_remail != null &&
			!newuser_text_remail.getText().toString().trim().isEmpty() && newuser_text_password != null &&
			!newuser_text_password.getText().toString().trim().isEmpty() && newuser_text_repassword != null &&
			!newuser_text_repassword.getText().toString().trim().isEmpty() )
		{
			String myEmail = newuser_text_email.getText().toString().trim();
			String myREmail = newuser_text_remail.getText().toString().trim();

			if( !myEmail.equalsIgnoreCase( myREmail ) )
			{
				myRet = 1;

				mEEActivity.showNotification( toView,
				                              "notification_title_error",
				                              "app_email_not_compare", null, true );
			}
			else
			{
				String mypass = newuser_text_password.getText().toString().trim();
				String myrepass = newuser_text_repassword.getText().toString().trim();

				if( mypass.compareTo( myrepass ) != 0 )
				{
					myRet = 1;

					mEEActivity.showNotification( toView,
					                              "notification_title_error",
					                              "app_passs_not_compare", null, true );
				}
				else
				{
					PCDeviceProfile.getInstance().setFirstName( ( (EditText) toView.findViewById( R.id.editText_firstName ) ).getText()
					                                                                                                     .toString() );
					PCDeviceProfile.getInstance().setLastName( ( (EditText) toView.findViewById( R.id.editText_lastName ) ).getText()
					                                                                                                   .toString() );
					PCDeviceProfile.getInstance().setEMail( ( (EditText) toView.findViewById( R.id.editText_email ) ).getText().toString() );
					PCDeviceProfile.getInstance().setPassword( myrepass );
				}
			}
		}
		else
		{
			myRet = 1;

			mEEActivity.showError( toView, "notification_title_error",
			                                "app_empty_input_fields", null, true );
		}

		return myRet;
	}

	// Runs only after loading has ended and only for the FIRST screen. It hides the progress area,
	// shows the sign-in buttons, and shows the language block only when known languages exist. It
	// binds the Facebook button to the parent fragment when nested so the login result reaches it.
	// Last, it unlocks orientation changes.
	public void showFirstScreenButtons( ViewGroup myContentView )
	{
		if ( !EEMainActivity.isLoading() )
			if ( myContentView != null && getContentType() != null && getContentType() == EEContentType.FIRST )
			{
				if ( getContext() != null )
					( (EEMainActivity) getContext() ).updateScreenLocalization( myContentView, getContentType(), EELocalizationManager.getLocale().getLanguage() );

				final View llProgress = myContentView.findViewById( R.id.ll_progress );
				llProgress.setVisibility( View.GONE );

				View llSIB = myContentView.findViewById( R.id.rl_sign_buttons );
				llSIB.setVisibility( View.VISIBLE );

				myContentView.findViewById( R.id.ll_language ).setVisibility( !EELocalizationManager.getKnownLanguages().isEmpty()
				                                                              ? View.VISIBLE
				                                                              : View.GONE );

				// Initialize Facebook sign-in button..
				LoginButton myLoginButtonFB = PCFacebookManager.initLoginButton( (LoginButton) myContentView.findViewById( R.id.facebook_authButton ) );
				myLoginButtonFB.setFragment( getParentFragment() != null ? getParentFragment() : this );

				mEEActivity.setAllowOrientationChanges( true );
			}
	}

	// Uses the window token of the activity's content root, so the keyboard is hidden whatever
	// view has focus; it needs mEEActivity to be set.
	public void hideSoftwareKeyboard()
	{
		InputMethodManager imm = (InputMethodManager) mEEActivity.getSystemService( Context.INPUT_METHOD_SERVICE );
		imm.hideSoftInputFromWindow( mEEActivity.findViewById( android.R.id.content ).getWindowToken(), 0 );
	}

	// Does nothing without a Google interface. Otherwise it stores the account name as the profile
	// email, marks Google as the login system and starts sign-in with request code 1303, which
	// onActivityResult completes.
	public void gpSignIn( String tsGAccName )
	{
		EEGoogleInterface myGoogleInterface = EEMainActivity.getGoogleInterface();
		if( myGoogleInterface != null )
		{
			myGoogleInterface.setAccount( tsGAccName );

			PCDeviceProfile.getInstance().setEMail( tsGAccName );

			EEMainActivity.setLoginSystem( com.talvelio.lib.Constants.LoginSystems.GooglePlus );

			mGPSignIner = new PCGoogleSignIner( myGoogleInterface.getGoogleAPIClient() );
			mGPSignIner.signIn( getActivity(), 1303 );
		}
	}

	// Facebook gets every result first; results carrying Facebook login extras stop there, and all
	// others are dispatched by request code.
	@Override
	public void onActivityResult( final int         toRequestCode,
	                              int               resultCode,
	                              Intent            toData )
	{
		super.onActivityResult( toRequestCode, resultCode, toData );

		// post-process activity result for FacebookLoginButton
		PCFacebookManager.onActivityResult( toRequestCode, resultCode, toData );

		if( toData != null && ( toData.hasExtra( "com.facebook.LoginFragment:Result" ) || toData.hasExtra( "logging_in" ) ) )
		{}
		else
			switch( toRequestCode )
			{
				// Google sign-in result, handled only on RESULT_OK. When mGPSignIner is null a new
				// one is built from the Google interface; without an interface, the failure
				// listener is called with the account and status read from the intent.
				case 1303:
				{
					if( resultCode == Activity.RESULT_OK )
						if( mGPSignIner != null )
							mGPSignIner.onActivityResult( toData,
							                              gpSignInListener,
							                              Constants.EEAppConfig.USE_GOOGLE_PLUS_API );
						else
						{
							EEGoogleInterface gi = EEMainActivity.getGoogleInterface();

							if( gi == null )
							{
								GoogleSignInResult result = Auth.GoogleSignInApi.getSignInResultFromIntent( toData );

								gpSignInListener.onSignInFailed( result.getSignInAccount(), result.getStatus() );
							}
							else
							{
								mGPSignIner = new PCGoogleSignIner( gi.getGoogleAPIClient() );
								mGPSignIner.onActivityResult( toData, gpSignInListener, Constants.EEAppConfig.USE_GOOGLE_PLUS_API );
							}
						}
				}
				break;

				case 1302:
				{
					if( EEMainActivity.getGoogleInterface() != null )
						EEMainActivity.getGoogleInterface().onActivityResult( toRequestCode, resultCode, toData );
				}
				break;

				// Purchase result. Null data or a non-OK result shows a failure. A missing
				// RESPONSE_CODE defaults to 6, which is not 0, so the error shows " (response
				// code: 6)". For code 0 the purchase JSON is parsed, and a developerPayload
				// unequal to the API payload sends a report. That break then leaves the switch
				// before the order and the success notice.
				case 1300:
				{
					if( toData == null )
					{
						mEEActivity.showError( mEEActivity.findViewById( android.R.id.content ),
						                       "notification_title_error",
						                       "notification_subscribe_fail", null, true );
						break;
					}

					if( resultCode == Activity.RESULT_OK )
					{
						int m_iResponseCode = toData.getIntExtra( "RESPONSE_CODE", 6 );
						if( m_iResponseCode == 0 )
						{
							String m_sPurchaseInfo = toData.getStringExtra( "INAPP_PURCHASE_DATA" );
							JSONObject m_oPurchase = null;

							try
							{
								m_oPurchase = new JSONObject( m_sPurchaseInfo );
								String m_sItemId = m_oPurchase.getString( "productId" );
								String m_sDevPayload = m_oPurchase.getString( "developerPayload" );

								if( !m_sDevPayload.equals( EEMainActivity.getAPIParams().getGPBPayload() ) )
								{
									EEMainActivity.getHttpInterface().sendErrorReport( 4, 0, "Payload validation failed!" );
									break;
								}

								mEEActivity.createPaymentOrder( m_sItemId );
							}
							catch( JSONException e )
							{
								EEMainActivity.getHttpInterface().sendErrorReport( m_iResponseCode, 4, "Purchase data malformed!" );
								mLog.print( Log.ERROR, e );
							}

							mEEActivity.showNotification( mEEActivity.findViewById( android.R.id.content ),
							                              "notification_title_felicitation",
							                              "notification_subscribe_success", null, true );
						}
						else
							mEEActivity.showError( mEEActivity.findViewById( android.R.id.content ),
							                       "notification_title_error",
							                       "notification_subscribe_fail",
							                       String.format( Locale.US,
							                                      " (response code: %d)",
							                                      m_iResponseCode ), null, true );
					}
					else
						mEEActivity.showError( mEEActivity.findViewById( android.R.id.content ),
						                       "notification_title_error",
						                       "notification_subscribe_fail", null, true );
				}
				break;

				// Account picker result: the chosen account name starts gpSignIn.
				case 1296:
				{
					if( resultCode == Activity.RESULT_OK && EEMainActivity.getGoogleInterface() != null && toData != null )
					{
						String accountName = toData.getStringExtra( "authAccount" );
						gpSignIn( accountName );
					}
				}
				break;

				// Asks the user to confirm linking the picked account; Cancel has no listener, and
				// Yes posts a LINK_ACCOUNT request.
				case 1292:
				{
					if( resultCode == Activity.RESULT_OK && toData != null )
					{
						String myAccountName = toData.getStringExtra( "authAccount" );

						mEEActivity.showNotification( mEEActivity.getContentView(),
						                              "",
						                              getString( R.string.app_google_account_link, myAccountName ),
						                              null, false, false,
						new HashMap <String, View.OnClickListener>()
						{
							{
								put( getString( android.R.string.cancel ), null );
								put( getString( android.R.string.yes ), new View.OnClickListener()
								{
									@Override
									public void onClick( View view )
									{
										EEMainActivity.getHttpInterface()
										              .postRequest( new EERequestInfo( EERequestType.LINK_ACCOUNT, true ) );
									}
								} );
							}
						} );
					}
				}
				break;

				// Picked image. With no pending chooser callback, one is built that puts the file
				// path into the upload input through injected jQuery and fires change. The path
				// comes from the content URI, or from a copy to "_pictureUpload.png" in the
				// external cache. JSONObject.quote turns the path into a JS string literal. The
				// callback is used once and cleared. A cancel passes null to a pending callback
				// and clears it.
				case com.talvelio.lib.Constants.REQ_CODE_PICK_IMAGE:
				{
					if( resultCode == Activity.RESULT_OK && toData != null )
                    {
                        if( mFileUploadMessage == null )
                        {
                            mFileUploadMessage = new ValueCallback< Uri[] >()
                            {
                                @SuppressWarnings( "deprecation" )
                                @Override
                                public void onReceiveValue( Uri[] toPickedFileUris )
                                {
                                    String           mySetter = null;

                                    String myPath = PCUtils.getPathByContentUri( getActivity(), toPickedFileUris[ 0 ] );

                                    if( myPath != null )
                                    {
                                        mySetter =
                                                String.format(  "\tjQuery( 'input[name=\"%1$s\"]' ).val( %2$s );\n",
                                                        Constants.EEWebAPIConfig.WEB_API_BUTTON_UPLOAD_PICTURE,
                                                        JSONObject.quote( myPath ) ).concat(
                                                        String.format( "\tjQuery( 'input[name=\"%1$s\"]').change();\n",
                                                                Constants.EEWebAPIConfig.WEB_API_BUTTON_UPLOAD_PICTURE ) );
                                    }
                                    else
                                    {
                                        File myTmpFile = new File( getActivity().getExternalCacheDir(),
                                                "_pictureUpload.png" );
                                        try
                                        {
                                            if( PCUtils.pickImageToFile( getActivity(), toPickedFileUris[ 0 ], myTmpFile,
                                                    true ) )
                                            {
                                                mySetter = String.format( "\tjQuery('input[name=\"%1$s\"]' ).val( %2$s );\n",
                                                        Constants.EEWebAPIConfig.WEB_API_BUTTON_UPLOAD_PICTURE,
                                                        JSONObject.quote( myTmpFile.getAbsolutePath() ) )
                                                        .concat(
                                                                String.format( "\tjQuery( 'input[name=\"%1$s\"]' ).change();\n",
                                                                        Constants.EEWebAPIConfig.WEB_API_BUTTON_UPLOAD_PICTURE ) );
                                            }
                                        }
                                        catch( IOException e )
                                        {
                                            mLog.print( Log.ERROR, "Can't create tmp-picture-file to upload it!" );
                                        }
                                    }

                                    if( mySetter != null )
                                    {
                                        mySetter = mySetter.concat( "\nconsole.log( '_tmpFunc launched!' );" );
                                        mLog.print( Log.DEBUG,
                                                "javascript:\nvar _tmpFunc = function(){ ".concat( mySetter )
                                                        .concat( " }; _tmpFunc();" ) );
                                        mWebView.loadUrl( "javascript:\nvar _tmpFunc = function(){ "
                                                .concat( mySetter ).concat( " }; _tmpFunc();" ) );
                                    }
                                }
                            };
                        }

                        mFileUploadMessage.onReceiveValue( new Uri[]{ toData.getData() } );

                        mFileUploadMessage = null;
                    }
                    else if( mFileUploadMessage != null )
                    {
                        mFileUploadMessage.onReceiveValue( null );
                        mFileUploadMessage = null;
                    }
                }
                break;

                default:
                    break;
            }
    }

    // Looks the view up once and caches it statically; with no action bar or custom view it
    // returns null and caches nothing, so the next call tries again.
    public static ViewGroup getNavigationView( AppCompatActivity toActivity )
    {
        if( NAVIGATION_VIEW == null )
        {
            if( toActivity.getSupportActionBar() == null || toActivity.getSupportActionBar().getCustomView() == null )
                return null;

            NAVIGATION_VIEW = (ViewGroup) toActivity.getSupportActionBar().getCustomView()
                    .findViewById( R.id.ll_navigation );
        }

        return NAVIGATION_VIEW;
    }

    // Only navigation item types get the swipe detector, which is built with the first web view
    // passed and reused afterwards; any other type has its detector removed.
    private void setGestureDetector( PCWebView toWebView, EEContentType toContentType )
    {
        if( RuntimeFlags.NAVIGATION_ITEMS.contains( toContentType ) )
        {
            if( toWebView.getCustomGestureDetector() == null )
            {
                if( mSlideGestureDetector == null )
                    mSlideGestureDetector = new GestureDetectorCompat( mEEActivity,
                            new PCWebSlideGestureListener( mEEActivity, toWebView, mWebSlideCallback ) );

                toWebView.setCustomGestureDetector( mSlideGestureDetector );
            }
        }
        else
            toWebView.setCustomGestureDetector( null );
    }

	// Its processMessage does nothing, so messages delivered to it have no effect in this
	// fragment.
	public static class EEPauseHandler
		extends PCPauseHandler
	{
		public EEPauseHandler()
		{
		}

		@Override
		protected void processMessage( Activity                                     toActivity,
		                               Message                                      toMessage )
		{}
	}

	public String overrideVideoURL( String tsURL )
	{
		return tsURL.replace( "watch?v=", "embed/" ).concat( "&target='_top'" );
	}

	// Retains the instance so its fields survive configuration changes. With arguments, it
	// resolves the content type, takes the host, which must be an EEMainActivity, and builds the
	// screen adapter. The static poster bitmap is decoded only once.
	@Override
	public void onCreate( Bundle toSavedInstanceState )
	{
		super.onCreate( toSavedInstanceState );

		setRetainInstance( true );

		if( getArguments() != null )
		{
			mContentType = EEContentType.getContentTypeById( getArguments().getInt( ARG_CONTENT_TYPE ), true );

			mEEActivity = (EEMainActivity) getActivity();

			mScreenAdapter = new EEScreenAdapter( mEEActivity );

			if( Constants.USE_CUSTOM_HTML5_VIDEO_POSTER && DEFAULT_VIDEO_POSTER == null )
				DEFAULT_VIDEO_POSTER = BitmapFactory.decodeResource( mEEActivity.getResources(),
				                                                     R.drawable.web_video_poster );
		}
	}

	public static EEPauseHandler getPauseHandler()
	{
		return mPauseHandler;
	}

	// Creates the shared pause handler on first resume and resumes it with the activity; the web
	// view is resumed except while the activity restores.
	@Override
	public void onResume()
	{
		super.onResume();

		if( getPauseHandler() == null )
			mPauseHandler = new EEPauseHandler();

		getPauseHandler().resume( getActivity() );

		if( !EEMainActivity.isRestoration() && mWebView != null )
			mWebView.onResume();
	}

	@Override
	public void onPause()
	{
		if( mWebView != null )
			mWebView.onPause();

		mPauseHandler.pause();

		super.onPause();
	}

	// Closes any open video before stopping; mIsStopping stops onAfterVideoClose from restoring
	// the layout during this stop.
	@Override
	public void onStop()
	{
		mIsStopping = true;

		if( mWebVideoClient != null && mWebVideoClient.isVideoShowing() )
			mWebVideoClient.closeVideo();

		super.onStop();
	}

	@Override
	public void onStart()
	{
		super.onStart();

		mIsStopping = false;
	}

	// Drops the web view so a reattach builds a new one, and locks orientation through the
	// activity. If the reflective field is missing or inaccessible, the error is only logged.
	@Override
	public void onDetach()
	{
		super.onDetach();

		mWebView = null;

		( (EEMainActivity) getActivity() ).setAllowOrientationChanges( false );

		// Drop the child fragment manager of the detached fragment..
		try
		{
			Field myChildFragmentManager = Fragment.class.getDeclaredField( "mChildFragmentManager" );
			myChildFragmentManager.setAccessible( true );
			myChildFragmentManager.set( this, null );
		}
		catch( NoSuchFieldException e )
		{
			mLog.print( Log.ERROR, e );
		}
		catch( IllegalAccessException e )
		{
			mLog.print( Log.ERROR, e );
		}
	}

	// Video plays inside fl_webVideo with the waiting layout and optional poster, and the JS
	// interface must already exist. onShowFileChooser always returns true and so takes over every
	// chooser: from Lollipop it stores the callback, then opens the gallery. The pick returns
	// through the REQ_CODE_PICK_IMAGE branch of onActivityResult.
	private PCWebChromeClient initWebChromeClient( PCWebView                      toWebView )
	{
        PCWebChromeClient ret = new PCWebChromeClient( mEEActivity,
                (ViewGroup) mEEActivity.findViewById( R.id.fl_webVideo ),
                toWebView, false, R.layout.waiting_window,
                Constants.USE_CUSTOM_HTML5_VIDEO_POSTER ? DEFAULT_VIDEO_POSTER : null,
                mPCJSInterface.getJavaName() )
        {
            @Override
            public boolean onShowFileChooser( WebView toWebView, ValueCallback< Uri[] > toFilePathCallback,
                                              WebChromeClient.FileChooserParams toFileChooserParams )
            {
                pickUpPicture( toFilePathCallback );

                return true;
            }

            private void pickUpPicture( Object toUploadCallback )
            {
                if( PCUtils.isAndroidVersionSince( Build.VERSION_CODES.LOLLIPOP ) )
                    mFileUploadMessage = ( ValueCallback< Uri[] > ) toUploadCallback;

                PCUtils.showGallery( getActivity(), null );
            }
        };
		
		ret.setChromeClientListener( mToggleFullScreenCallback );
		
		toWebView.setWebChromeClient( ret );
		return ret;
	}

	// Registers the interface under the name that the injected scripts call, adds the big-picture
	// script when that feature is on, and adds the upload-hiding script below Lollipop.
	private PCWebJSInterface initJSInterface( PCWebView toWebView )
	{
		PCWebJSInterface ret = new PCWebJSInterface( mEEActivity, toWebView, "_com_talvelio_easyeat_jsMainInterface" );

		toWebView.addJavascriptInterface( ret );

		if( Constants.USE_INAPP_BIG_PICTURE_FEATURE )
			toWebView.addJavaScript( JS_BIG_PICTURES );

		if( !PCUtils.isAndroidVersionSince( Build.VERSION_CODES.LOLLIPOP ) )
			toWebView.addJavaScript( JS_HIDE_PICTURE_UPLOAD_BUTTON );

		return ret;
	}

	// Bank page client: it shows the processing popup when a page starts and hides it when the
	// page finishes. Then it waits 500 ms and schedules the activity's order check 5000 ms later,
	// so each check runs about 5.5 s after a page finishes.
	private WebViewClient mBankWebClient = new WebViewClient()
	{
		@Override
		public void onLoadResource( WebView toWV, String tsURL )
		{
			mLog.print( Log.DEBUG, String.format( "Loading web resource: %s", tsURL ) );
            super.onLoadResource( toWV, tsURL );
		}

		@Override
		public void onPageStarted( WebView toWebView, String tsURL, Bitmap stIcon )
		{
			EEMainActivity.show_web_processing_popup( Constants.EEAppConfig.USE_ROOT_VIEW_FOR_WEB_PROCESS_POPUP ?
				                                                                               getContentView() : getWebView(),
			                           null );

            super.onPageStarted( toWebView, tsURL, stIcon );
		}

		@Override
		public void onPageFinished( WebView toWebView, String tsURL )
		{
			super.onPageFinished( toWebView, tsURL );
			EEMainActivity.hide_web_processing_popup();
			EEMainActivity.mHandler.postDelayed( new Runnable()
			{
				@Override
				public void run()
				{
					EEMainActivity.mHandler.postDelayed( mEEActivity.mCheckOrderRunnable, 5000 );
				}
			}, 500 );
		}
	};

	// True when onCreate did not bind an activity, meaning the instance was created without
	// arguments.
	public boolean isDeprecatedInstance()
	{
		return mEEActivity == null;
	}

	// One manager is shared by all web views. With pre-caching it reuses the activity's cache
	// keeper, which needs the view's context to be EEMainActivity. Otherwise a new manager is
	// capped at 20 * 1024 * 1024 = 20971520 bytes, drops old resources at the limit and accepts
	// only the allowed domains.
	private void addWebCacheManager( PCWebView toWebView )
	{
		if ( mPCWebCacheManager == null )
		{
			if ( Constants.EEAppConfig.PRE_CACHE_WEB_RESOURCES )
				mPCWebCacheManager = ( (EEMainActivity) toWebView.getContext() ).getCacheKeeper();
			else
			{
				mPCWebCacheManager = new PCWebCacheManager( Constants.EEAppConfig.PRE_CACHE_STORAGE_MODE, Constants.EEAppConfig.WEB_RESOURCE_EXTENSIONS );

				mPCWebCacheManager.setMaxCacheSize( 20 * 1024 * 1024 );
				mPCWebCacheManager.setRemoveOldResAtMemoryLimit( true );
				mPCWebCacheManager.setValidDomains( RuntimeFlags.ALLOWED_DOMAINS );
			}
			mPCWebCacheManager.setCacheListener( mCacheListener );
		}

		toWebView.addWebCacheManager( mPCWebCacheManager );

		toWebView.setUseWebCacheManagers( true );
	}

	// Acts only on sources whose extension is "pdf", ignoring case. It hides the popup and shows
	// the save dialog when the cache manager's context is the main activity; otherwise it logs an
	// error.
	private static void handlePDF( PCCachedResource toCachedRes )
	{
		if ( toCachedRes.getSourceUrl() != null &&
			 "pdf".equalsIgnoreCase( PCFileBrowser.getFileExtension( toCachedRes.getSourceUrl() ) ) )
		{
			EEMainActivity.hide_web_processing_popup();

			Context myContext = PCWebCacheManager.getContext();
			if ( myContext != null && myContext instanceof EEMainActivity )
				( (EEMainActivity) myContext ).showFileSaveDialog( toCachedRes );
			else
				PCLog.print( Log.ERROR, "PCWebCacheListener", "Context not valid!" );
		}
	}

	// For types that are not embedded web, it asks the activity to redisplay the current screen
	// and hides the button. For embedded web with a built view, it shows this fragment and loads
	// the localized temporary URL, or the type's own URL when that is empty.
	// commitAllowingStateLoss is used so the call does not throw after the state is saved.
	public void refreshWebPage( View                      toButton )
	{
		PCLog.print( Log.WARN,
			"FRAGMENT",
			String.format( "%s Visible - %s, Added - %s, Hidden - %s",
					getContentType().getContentTag(),
					isVisible() ? "true" : "false",
					isAdded() ? "true" : "false",
					isHidden() ? "true" : "false" ) );

		if( !getContentType().isEmbeddedWeb() )
		{
			mEEActivity.setInterfaceScreen( EEMainActivity.getScreenContent(), true );

			if( toButton != null )
				toButton.setVisibility( View.GONE );
		}
		else if( getContentView() != null )
		{
			getActivity().getSupportFragmentManager()
			             .beginTransaction()
			             .show( this )
			             .commitAllowingStateLoss();

			String myUrl = EEContentType.localizeUrl( getWebView().getTemporaryURL() );

			if( myUrl.isEmpty() )
				myUrl = getContentType().getLocalizedURL();

			getWebView().loadUrl( myUrl );
		}
	}

	public void logOut()
	{
		// Clearing the static selection means the next offers screen starts with nothing checked.
		mSelectedOffer = -1;

		if( mWebView != null ) mWebView.clearContent( true, true, false ); // Reset log in session..
	}

	// Applies only to embedded web screens whose web view already exists; other screens are left
	// untouched.
	public void scrollToTop()
	{
		if( mContentType.isEmbeddedWeb() && mWebView != null )
		{
			mWebView.computeScroll();
			mWebView.scrollTo( 0, 0 );
		}
	}

	// Each control shows its stored value and writes it back on click. The sound and vibration
	// boxes are enabled only while the notifications switch is on, both at setup and after each
	// toggle. Turning vibration on gives a 300 ms test vibration.
	private void showSettings( ViewGroup toContentSettings )
	{
		PCLog.print( Log.DEBUG, "Main Activity", "LANGUAGE showSettings" );

		// Move language spinner..
		mEEActivity.toggleLanguageSpinner( toContentSettings );

		Switch swKeepScreenOn = (Switch) toContentSettings.findViewById( R.id.switch_keep_screen_on );
		swKeepScreenOn.setText( EELocalizationManager.get( "settings_keep_screen_on" ) );
		swKeepScreenOn.setChecked( EEExternalData.isKeepScreenOnEnabled() );
		swKeepScreenOn.setOnClickListener( new View.OnClickListener()
		{
			@Override
			public void onClick( View toView )
			{
				Switch swView = (Switch) toView;
				EEExternalData.setKeepScreenOnEnabled( swView.isChecked() );
			}
		} );

		Switch swNotifications = (Switch) toContentSettings.findViewById( R.id.switch_notifications );
		final CheckBox cbNotificationSound = (CheckBox) toContentSettings.findViewById( R.id.cb_notification_sound );
		final CheckBox cbNotificationVibro = (CheckBox) toContentSettings.findViewById( R.id.cb_notification_vibro );

		swNotifications.setText( EELocalizationManager.get( "settings_notifications" ) );
		swNotifications.setChecked( EEExternalData.isNotificationsEnabled() );
		swNotifications.setOnClickListener( new View.OnClickListener()
		{
			@Override
			public void onClick( View toView )
			{
				Switch swView = (Switch) toView;

				EEExternalData.setNotificationsEnabled( swView.isChecked() );

				cbNotificationSound.setEnabled( swView.isChecked() );
				cbNotificationVibro.setEnabled( swView.isChecked() );
			}
		} );

		cbNotificationSound.setText( EELocalizationManager.get( "settings_notification_sound" ) );
		cbNotificationSound.setEnabled( swNotifications.isChecked() );
		cbNotificationSound.setChecked( EEExternalData.isNotificationSoundEnabled() );
		cbNotificationSound.setOnClickListener( new View.OnClickListener()
		{
			@Override
			public void onClick( View toView )
			{
				CheckBox cbView = (CheckBox) toView;

				EEExternalData.setNotificationSoundEnabled( cbView.isChecked() );
			}
		} );

		cbNotificationVibro.setText( EELocalizationManager.get( "settings_notification_vibro" ) );
		cbNotificationVibro.setEnabled( swNotifications.isChecked() );
		cbNotificationVibro.setChecked( EEExternalData.isNotificationVibroEnabled() );
		cbNotificationVibro.setOnClickListener( new View.OnClickListener()
		{
			@Override
			public void onClick( View toView )
			{
				CheckBox cbView = (CheckBox) toView;

				if( cbView.isChecked() )
				{
					Vibrator vibrator = (Vibrator) getActivity().getSystemService( Context.VIBRATOR_SERVICE );
					vibrator.vibrate( 300 );
				}

				EEExternalData.setNotificationVibroEnabled( cbView.isChecked() );
			}
		} );
	}

	public EEContentType getContentType()
	{
		return mContentType;
	}

	// The temporary URL is cleared before refreshWebPage, so the reload uses the new type's URL.
	// The argument is rewritten only when the type really changes, so a recreated fragment
	// restores the new type.
	public void setContentType( EEContentType toContentType )
	{
		EEContentType oldContentType = getContentType();

		mContentType = toContentType;

		PCWebView myWebView = getWebView();
		if( myWebView != null )
		{
			myWebView.setTemporaryURL( null );

			refreshWebPage( null );
		}

		if( oldContentType != toContentType &&
            getArguments() != null )
			getArguments().putInt( ARG_CONTENT_TYPE, toContentType.getId() );
	}

	// Stores the type id under the activity's data key and the web view state before calling
	// super; nothing is saved when no type is set.
	@Override
	public void onSaveInstanceState( Bundle toSavedInstanceState )
	{
		if ( getContentType() != null )
		{
			toSavedInstanceState.putInt( EEMainActivity.getDataName( getContext(), "EE_StartScreenId" ), getContentType().getId() );

			if( getWebView() != null )
				getWebView().saveState( toSavedInstanceState );
		}

		super.onSaveInstanceState( toSavedInstanceState );
	}

	// Returns null for a missing or non-embedded type. Otherwise it returns the existing view, or
	// builds one from the content view with the default client. For example, after onDetach clears
	// mWebView the next call builds a new view.
	public PCWebView getWebView()
	{
		return getContentType() != null && getContentType().isEmbeddedWeb() ? mWebView != null ? mWebView
		                                                                                  : ( mWebView = formWebView( getContentView(),
		                                                                                                              mDefaultWebClient ) )
		                                                                    : null;
	}

	public PCWebChromeClient getWebVideoClient()
	{
		return mWebVideoClient;
	}

	public ViewGroup getContentView()
	{
		return mContentView;
	}

	// Tracks full-screen video. On show it hides the action bar, content and menu, expands the
	// video holder and records the current orientation, counting anything not landscape as
	// portrait. Then it forces landscape or allows rotation, depending on the flag. On close it
	// restores the layout only after a full-screen show and not while stopping.
	private PCWebChromeClient.PCWebChromeClientListener mToggleFullScreenCallback = new PCWebChromeClient.PCWebChromeClientListener()
	{
		private boolean lIsFullScreen = false;
		private int lOrientationOnToggle;

		@Override
		public void onVideoShow( View toVideoContent, boolean toIsFullScreen )
		{
			if( toIsFullScreen )
			{
				lIsFullScreen = true;

				mEEActivity.hideActionBar();

				View myVideoHolder = mEEActivity.findViewById( R.id.fl_webVideo );

				DrawerLayout.LayoutParams lp = (DrawerLayout.LayoutParams) myVideoHolder.getLayoutParams();
				lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
				lp.height = ViewGroup.LayoutParams.MATCH_PARENT;

				lOrientationOnToggle = mEEActivity.getResources().getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE
				                       ? Configuration.ORIENTATION_PORTRAIT
				                       : Configuration.ORIENTATION_LANDSCAPE;

				mEEActivity.findViewById( R.id.frame_content ).setVisibility( View.GONE );

				mEEActivity.findViewById( R.id.listView_menu ).setVisibility( View.GONE );

				if( RuntimeFlags.FORCE_LANDSCAPE_FULLSCREEN_VIDEO )
					// Force landscape video orientation..
					mEEActivity.setRequestedOrientation( ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE );
				else
					// Allow any video orientation..
					mEEActivity.setAllowOrientationChanges( true );
			}
		}

		@Override
		public void onBeforeVideoClose()
		{}

		@Override
		public void onAfterVideoClose()
		{
			if( !mIsStopping && lIsFullScreen )
			{
				mEEActivity.showActionBar();

				mEEActivity.findViewById( R.id.frame_content ).setVisibility( View.VISIBLE );

				mEEActivity.findViewById( R.id.listView_menu ).setVisibility( View.VISIBLE );

				lIsFullScreen = false;

				// When the activity reports an orientation update, an unchanged orientation
				// rebuilds the web view and reloads the current URL. Any other orientation
				// recreates the activity. With no update nothing more is done.
				if( mEEActivity.updateScreenOrientation() )
					if( mEEActivity.getResources().getConfiguration().orientation == lOrientationOnToggle )
					{
						String curURL = mWebView.getUrl();

						mWebView = null;

						getWebView().loadUrl( curURL );
					}
					else
						mEEActivity.recreate(); // If orientation changes - recreate the activity..
			}
		}
	};

	// Default client for embedded screens. When timing is on, the map keys resource file names in
	// load order; each value is first the start time and is later replaced by the elapsed time.
	private class EEDefaultWebClient
		extends WebViewClient
	{
		private long lPageLoadingTimer = 0;
		private final LinkedHashMap <String, Long> lLoadingTimings;

		public EEDefaultWebClient()
		{
			lLoadingTimings = Constants.WEB_CONTENT_LOADING_TIMING ? new LinkedHashMap <String, Long>() : null;
		}

		/**
		 * Outside dev builds, links whose domain is in neither the allowed nor the redirection set
		 * open outside the app. PDF links are cached through PCWebView instead of loaded, and the
		 * current page is kept as the temporary URL. Everything else gets the default handling.
		 */
		@Override
		public synchronized boolean shouldOverrideUrlLoading( WebView             toView,
		                                                      String              tsURL )
		{
			mLog.print( Log.DEBUG,
				String.format( "WebViewClient_DEBUG: shouldOverrideUrlLoading(): WebView = '%s', url = '%s'",
					toView.toString(),
					tsURL ) );
			boolean ret;

			String myDomain = PCUtils.domainOf( tsURL );

			if( !RuntimeFlags.IS_DEV_VERSION && !RuntimeFlags.ALLOWED_DOMAINS.contains( myDomain ) &&
				!RuntimeFlags.REDIRECTION_DOMAINS.contains( myDomain ) )
			{
				mEEActivity.browseUri( Uri.parse( tsURL ) );
				ret = true;
			}
			else if( PCFileBrowser.getFileExtension( tsURL ).equalsIgnoreCase( "pdf" ) &&
					 ( toView instanceof PCWebView ) )
			{
				( (PCWebView) toView ).cache( tsURL );
				( (PCWebView) toView ).setTemporaryURL( toView.getOriginalUrl() );
				ret = true;
			}
			else
				ret = super.shouldOverrideUrlLoading( toView, tsURL );

			return ret;
		}
		
		/**
		 * Closes the timing of the previous resource, then records a start time for this one. The
		 * key is the URL's path and query, or "UNHANDLED FILENAME n" where n is the current map
		 * size. For example, an unnamed resource added when two entries exist gets n = 2.
		 */
		@Override
        public void onLoadResource(WebView toWebView, String tsURL)
        {
			if ( Constants.WEB_CONTENT_LOADING_TIMING )
			{
				saveResLoadingTime();

				String myName = null;
				try
				{
					myName = new URL( tsURL ).getFile();
				}
				catch( MalformedURLException e )
				{
					mLog.print( Log.WARN, e );
				}
				finally
				{
					if( myName == null || myName.length() < 1 )
						myName = String.format( Locale.US, "UNHANDLED FILENAME %d", lLoadingTimings.size() );

					lLoadingTimings.put( myName, System.currentTimeMillis() );
				}
			}

            super.onLoadResource(toWebView, tsURL);
        }

		/**
		 * Logs cookies in debuggable builds and adapts the action bar for this type. The video
		 * override changes only the URL passed to super and logged, not what loads. Orientation
		 * stays locked until onPageFinished. The session token is refreshed when the HTTP
		 * interface exists. In debug state the page timer restarts and old timings are cleared.
		 */
		@Override
		public synchronized void onPageStarted( WebView toWebView, String tsURL, Bitmap toFavicon )
		{
			if ( PCUtils.isDebuggableBuild( toWebView.getContext() ) )
				PCLog.print( Log.ASSERT, "COOKIES", String.format( "Cookies for URL '%s': %s", tsURL, PCCookieManagerProxy.getInstance().getWebkitCookieManager().getCookie( tsURL ) ) );

			EEScreenAdapter.adaptActionBar( mEEActivity, getContentType() );

			String myOverridenURL;
			if( Constants.OVERRIDE_VIDEO_URL )
				myOverridenURL = overrideVideoURL( tsURL );
			else
				myOverridenURL = tsURL;

			EEMainActivity.show_web_processing_popup( Constants.EEAppConfig.USE_ROOT_VIEW_FOR_WEB_PROCESS_POPUP ? mEEActivity.getContentView()
			                                                                                     : toWebView,
			                           null );

			super.onPageStarted( toWebView, myOverridenURL, toFavicon );

			mLog.print( Log.DEBUG,
				String.format( "WebViewClient_DEBUG: onPageStarted(): url = '%s'", myOverridenURL ) );

			mEEActivity.setAllowOrientationChanges( false );

			toWebView.setVisibility( View.VISIBLE );

			if( EEMainActivity.getHttpInterface() != null )
				EEMainActivity.getSessionToken().update( true, EEMainActivity.getHttpInterface() );

			if( Constants.EEAppConfig.IS_DEBUG_STATE )
			{
				lPageLoadingTimer = System.currentTimeMillis();

				if( Constants.WEB_CONTENT_LOADING_TIMING )
					lLoadingTimings.clear();

				EEMainActivity.toastDebugMsg( String.format( "Opening URL '%s'", myOverridenURL ), Toast.LENGTH_SHORT );
			}
		}

		/**
		 * Stores the web view's temporary URL, not tsURL, as the activity's current URL. When the
		 * activity flagged a screen open, it sends one navigation event, sends the previous
		 * screen's timing event and starts a new one. In debug state it reports per-resource
		 * timings or the total seconds. Pre-KitKat views are redrawn 2000 ms later, and
		 * orientation is unlocked at the end.
		 */
		@Override
		public synchronized void onPageFinished( final WebView                               toView,
		                                         String                                      tsURL )
		{
            super.onPageFinished( toView, tsURL );

			mLog.print( Log.DEBUG,
				String.format( "WebViewClient_DEBUG: onPageFinished(): WebView = '%s', url = '%s'",
					toView.toString(),
					tsURL ) );

			EEMainActivity.setCurrentURL( ( (PCWebView) toView ).getTemporaryURL() );

			toView.setVisibility( View.VISIBLE );

			if( Constants.GOOGLE_ANALYTICS_ENABLED )
			{
				if( EEMainActivity.ON_SCREEN_OPEN )
				{
					EEMainActivity.ON_SCREEN_OPEN = false;
					PCGoogleAnalyticsInterface.sendEvent( new PCGAEvent( PCGATrackerType.APP_TRACKER,
																	"App usage",
																	"User navigation",
																	getContentType()
																					.toString() ) );

					if( mGAScreenTimingEvent != null )
					{
						PCGoogleAnalyticsInterface.sendTimingEventSeconds( mGAScreenTimingEvent );
						mGAScreenTimingEvent = null;
					}

					mGAScreenTimingEvent = new PCGATimingEvent( PCGATrackerType.APP_TRACKER, "App usage",
							String.format( "Screen %s usage", getContentType().toString() ) );
					mGAScreenTimingEvent.startTimer();
				}
			}

			if ( Constants.EEAppConfig.IS_DEBUG_STATE )
			{
				if( Constants.WEB_CONTENT_LOADING_TIMING )
				{
					saveResLoadingTime();

					String myMessage = String.format( Locale.US, "Page '%s' loading takes %d ms:", tsURL, System.currentTimeMillis() - lPageLoadingTimer );
					for( Map.Entry< String, Long > timingEntry : lLoadingTimings.entrySet() )
						myMessage = myMessage.concat( String.format( Locale.US, "\n\t- %s in %d ms", timingEntry.getKey(), timingEntry.getValue() ) );

					mEEActivity.showNotification( mEEActivity.findViewById( android.R.id.content ),
								"app_notification_title",
								myMessage,
								null, true, null, false );
				}
				else
					mLog.print( Log.DEBUG,
						String.format( Locale.US,
								"Page loading finished in %d seconds!",
								( System.currentTimeMillis() - lPageLoadingTimer ) / 1000 ) );

				EEMainActivity.toastDebugMsg( String.format( "Finished URL '%s'", tsURL ), Toast.LENGTH_SHORT );
			}

            EEMainActivity.hide_web_processing_popup();

			mLog.print( Log.DEBUG, String.format( "Page '%s' loaded!", tsURL ) );

			// Redraw the page a bit later on old Android versions..
			if( !PCUtils.isAndroidVersionSince( Build.VERSION_CODES.KITKAT ) )
				toView.postDelayed( new Runnable()
				{
					@Override
					public void run()
					{
						toView.invalidate();
					}
				}, 2000 );

			mEEActivity.setAllowOrientationChanges( true );
		}

		/**
		 * Dev builds proceed past certificate errors; every other build cancels the load.
		 */
		@Override
		public void onReceivedSslError( WebView                                      toView,
						                @NonNull SslErrorHandler                     toHandler,
						                SslError                                     toError )
		{
			if( RuntimeFlags.IS_DEV_VERSION )
				toHandler.proceed();
			else
				toHandler.cancel();
		}

		/**
		 * Dev builds answer the request with built-in credentials; other builds use the default
		 * handling.
		 */
		@Override
		public void onReceivedHttpAuthRequest( WebView                               toView,
		                                       @NonNull HttpAuthHandler              toHandler,
		                                       String                                tsHost,
		                                       String                                tsRealm )
		{
			if( RuntimeFlags.IS_DEV_VERSION )
				toHandler.proceed( "<DEV_USER>", "<DEV_PASSWORD>" );
			else
				super.onReceivedHttpAuthRequest( toView, toHandler, tsHost, tsRealm );
		}
		
		/**
		 * Connection, timeout, host lookup and too-many-requests errors reload the page. File and
		 * IO errors are only logged, and any other code is ignored.
		 */
		@Override
        public void onReceivedError( WebView toView, int tiErrorCode, String tsDescription, String tsFailingUrl )
        {
            switch( tiErrorCode )
            {
                case WebViewClient.ERROR_TOO_MANY_REQUESTS:
                case WebViewClient.ERROR_TIMEOUT:
                case WebViewClient.ERROR_CONNECT:
                case WebViewClient.ERROR_HOST_LOOKUP:
                {
                    mLog.print( Log.DEBUG, String.format( Locale.US, "WebViewClient_ERROR: code %d - %s on '%s'! Reloading the page...",
                                                                    tiErrorCode, tsDescription, tsFailingUrl ) );
                    toView.reload();
                }
                break;

                case WebViewClient.ERROR_FILE_NOT_FOUND:
                case WebViewClient.ERROR_FILE:
                case WebViewClient.ERROR_IO:
                {
                    mLog.print( Log.DEBUG, String.format( Locale.US, "WebViewClient_ERROR: code %d - %s on '%s'! Ignoring...",
                                                                    tiErrorCode, tsDescription, tsFailingUrl ) );
                }
                break;

                default:
                    break;
            }
        }

        /**
         * Only main-frame errors go to the older handler above, so a failed subresource does not
         * reload the whole page; all others get the default handling.
         */
        @TargetApi ( Build.VERSION_CODES.M )
        @Override
        public void onReceivedError( WebView toView, WebResourceRequest toRequest, WebResourceError toError )
        {
            if( toError != null && toRequest != null && toRequest.isForMainFrame() )
            {
                onReceivedError( toView, toError.getErrorCode(), toError.getDescription().toString(), toRequest.getUrl().toString() );
            }
            else
            {
                super.onReceivedError( toView, toRequest, toError );
            }
        }

        /**
         * Takes the most recently inserted key and turns its start time into an elapsed time; a
         * start of 1000 read at 1250 stores 250. It must run once per resource, before the next
         * start is put.
         */
        private void saveResLoadingTime()
        {
            if ( lLoadingTimings.size() >= 1 )
            {
                String myPrevKey = (String) lLoadingTimings.keySet().toArray()[ lLoadingTimings.size() - 1 ];

                long myPrevResLoadingTime = System.currentTimeMillis() - lLoadingTimings.get( myPrevKey );

                lLoadingTimings.put( myPrevKey, myPrevResLoadingTime );
            }
        }
	}

	// Only embedded web types return cookies, and these are the proxy's stored set, shared by all
	// fragments rather than kept per fragment.
	public ArrayList <PCCookie> getCookies()
	{
		return getContentType() != null && getContentType().isEmbeddedWeb() ? PCCookieManagerProxy.getStoredCookies() : null;
	}

	@Override
	public void onAttach( Context toContext )
	{
		PCLog.print( Log.WARN,
		             "FRAGMENT",
		             String.format( "onAttach( %s ) %s with host %s", toContext.toString(), toString(), getHost().toString() ) );

		super.onAttach( toContext );
	}

    // Counts the granted results; when every requested permission is granted it shows the Google
    // button and wires it. Otherwise it hides the button and shows a notice when a rationale
    // should be shown. It falls back to the activity's content view, and shows an error when no
    // button is found. Play services are initialized at the end in every case.
    public ActivityCompat.OnRequestPermissionsResultCallback mGPPermissionCallback =
        new ActivityCompat.OnRequestPermissionsResultCallback()
    {
        @Override
        public void onRequestPermissionsResult( int                      toRequestCode,
                                                @NonNull String[]        toPermissions,
                                                @NonNull int[]           toGrantedResults )
        {
            // Reset button state..
            int countPermissions = 0;
            for( int result : toGrantedResults )
                if( result == PackageManager.PERMISSION_GRANTED ) countPermissions += 1;

            ViewGroup myContentView;
            if( getContentView() != null )
                myContentView = getContentView();
            else
                myContentView = ( (EEMainActivity) getContext() ).getContentView();

            if( myContentView != null )
            {
                View gpSignInButtonView = myContentView.findViewById( R.id.button_google_plus_sign_in );

                if( gpSignInButtonView != null )
                {
                    if( countPermissions == toPermissions.length )
                    {
                        gpSignInButtonView.setVisibility( View.VISIBLE );
                        initGPButton( gpSignInButtonView );
                    }
                    else
                    {
                        gpSignInButtonView.setVisibility( View.GONE );

                        if( shouldShowRequestPermissionRationale( "android.permission.GET_ACCOUNTS" ) )
                            mEEActivity.showNotification( mEEActivity.getContentView(),
                                                          "app_notification_title",
                                                          "app_google_login_unavailable",
                                                          null, true );
                    }
                }
                else
                    mEEActivity.showError( "app_notification_title", "app_google_play_permisssion_required", null, true );
            }

            mEEActivity.initGooglePlayServices();
        }
    };

    // onSignedIn stores a non-empty email and uses the account id as the password. Without the
    // Google+ API it sets the name from the display name and signs in at once; with that API it
    // waits for onGotPerson. onSignInFailed does nothing.
    private PCGoogleSignIner.PCGoogleSignInListener gpSignInListener = new PCGoogleSignIner.PCGoogleSignInListener()
    {
        @Override
        public void onSignedIn( GoogleSignInAccount toSignInAccount,
                                Status               toStatus )
        {
            if ( toSignInAccount.getEmail() != null && !toSignInAccount.getEmail().isEmpty() )
                PCDeviceProfile.getInstance().setEMail( toSignInAccount.getEmail() );
            PCDeviceProfile.getInstance().setPassword( toSignInAccount.getId() );

            mLog.print( Log.DEBUG, String.format( "Signed-in as %s using Google account '%s'", toSignInAccount.getDisplayName(), toSignInAccount.getEmail() ) );

            if( !Constants.EEAppConfig.USE_GOOGLE_PLUS_API )
            {
                setProfileName( toSignInAccount, null );

                signIn();
            }
        }

        @Override
        public void onSignInFailed( GoogleSignInAccount toSignInAccount,
                                    Status               toStatus )
        {}

        @Override
        public void onGotPerson( GoogleSignInAccount toSignInAccount,
                                 Person toPerson )
        {
            setProfileName( toSignInAccount, toPerson );

            // The person's current location, when present, becomes the profile country.
            if( toPerson.hasCurrentLocation() )
                PCDeviceProfile.getInstance().setUserCountry( toPerson.getCurrentLocation() );

            signIn();
        }

        // Requests CHECK_LICENSE and proceeds when the first result is 0, the value of
        // PERMISSION_GRANTED. A valid license posts GOOGLELOGIN; an invalid one logs out on the
        // main thread. Each outcome releases the license interface, and any exception while
        // setting up is only logged.
        private void signIn()
        {
            /**
             * Google Play Licensing check if user with given account have a right to enter our service..
             */
            try
            {
                final PCGPLicenseInterface licenseInterface =
                        new PCGPLicenseInterface( getActivity(), getActivity().getPackageName(),
                                                                 PCDeviceProfile.getInstance().getDeviceUID(),
                                                                 EEMainActivity.getAPIParams().getPublicKey() );

                PCUtils.requestPermissions( getActivity(), new String[]{ "com.android.vending.CHECK_LICENSE" }, new ActivityCompat.OnRequestPermissionsResultCallback()
                {
                    @Override
                    public void onRequestPermissionsResult( int toRequestCode, @NonNull String[] toPermissions, @NonNull int[] tiGrantResults )
                    {
                        if( tiGrantResults[ 0 ] == 0 )
                        {
                            licenseInterface.checkLicense( getActivity(), new PCGPLicenseInterface.PCGPLicenseCallback()
                            {
                                @Override
                                public void onValidLicense()
                                {
                                    EEMainActivity.getHttpInterface().postRequest( new EERequestInfo( EERequestType.GOOGLELOGIN, true ) );
                                    licenseInterface.onDestroy();
                                }

                                @Override
                                public void onInvalidLicense()
                                {
                                    PCUtils.postInMainThread( getActivity(), new Runnable()
                                    {
                                        @Override
                                        public void run()
                                        {
                                            mEEActivity.setLoggedOut( true );
                                        }
                                    } );
                                    licenseInterface.onDestroy();
                                }
                            } );
                        }
                        else
                            PCUtils.postInMainThread( getActivity(), new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    ( (EEMainActivity) getActivity() ).showError( "Error!",
                                                                                  "GooglePlay licensing failed! Plese, check you GooglePlay credentials and app version!",
                                                                                  null, false );
                                }
                            } );
                    }
                } );
            }
            catch( Exception e )
            {
                mLog.print( Log.ERROR, e );
            }
        }

        // With a Person, the first name is the given name, or else the first word of the display
        // name. The last name is the family name, else the middle name, else the second word.
        // Without a Person, only the display name words are used, and the last name only when
        // there are at least two. For example, "Ann Lee" gives "Ann" and "Lee".
        private void setProfileName( GoogleSignInAccount toSignInAccount, @Nullable Person toPerson )
        {
            String[] parsedAccName = parseAccountName( toSignInAccount );

            if( toPerson != null )
            {
                Person.Name myPersonName = toPerson.getName();

                String firstName = myPersonName.getGivenName();
                if( ( firstName == null || firstName.isEmpty() ) && parsedAccName != null && parsedAccName.length > 0 )
                        firstName = parsedAccName[ 0 ];
                PCDeviceProfile.getInstance().setFirstName( firstName );

                String lastName = myPersonName.getFamilyName() != null && !myPersonName.getFamilyName().isEmpty() ? myPersonName.getFamilyName()
                    : myPersonName.getMiddleName();
                if( ( lastName == null || lastName.isEmpty() ) && parsedAccName != null && parsedAccName.length > 1 )
                        lastName = parsedAccName[ 1 ];
                PCDeviceProfile.getInstance().setLastName( lastName );
            }
            else if( parsedAccName != null && parsedAccName.length > 0 )
            {
                PCDeviceProfile.getInstance().setFirstName( parsedAccName[ 0 ] );
                if( parsedAccName.length > 1 )
                    PCDeviceProfile.getInstance().setLastName( parsedAccName[ 1 ] );
            }
        }

        // Splits the display name on single spaces, so "Ann  Lee" yields "Ann", "" and "Lee"; it
        // returns null when there is no display name.
        private String[] parseAccountName( GoogleSignInAccount toSignInAccount )
        {
            return toSignInAccount.getDisplayName() != null ? toSignInAccount.getDisplayName().split( " " ) : null;
        }
    } ;
}
