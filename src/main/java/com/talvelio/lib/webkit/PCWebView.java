package com.talvelio.lib.webkit;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.http.SslError;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.view.GestureDetectorCompat;
import android.util.AttributeSet;
import android.util.Log;
import android.view.InputEvent;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.webkit.HttpAuthHandler;
import android.webkit.MimeTypeMap;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebBackForwardList;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.talvelio.easyeat.EEMainActivity;
import com.talvelio.lib.PCCallback;
import com.talvelio.lib.PCLog;
import com.talvelio.lib.PCUtils;

import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Web View class providing functionality to be used in these applications
 * 
 */
public class PCWebView extends WebView {

	public static final String BLANK_PAGE = "about:blank";
	
	/** Attribute holding any java script interfaces to be added to web view*/
	private ArrayList<PCWebJSInterface> mJSInterfaces = new ArrayList<PCWebJSInterface>();
	/** Attribute holding the cache managers used by this web view */
	private ArrayList<PCWebCacheManager> mPCCacheManagers = new ArrayList<PCWebCacheManager>();
	/** Attribute holding any java script code set to be used at the last part of the page onload*/
	private ArrayList<String> mJavaScriptSet = new ArrayList<String>();
	/** Attribute to hold whether this web view uses web cache manager */
	private boolean mUsePCWebCacheManagers = false;
	/** Attribute to hold time out value for page load */
	private int mPageLoadTimeOut = 0;
	/** Attribute to hold retry count for time out page load */
	private int mPageLoadRetryCount = 0;
	/** Attribute to hold current page load retry number */
	private volatile int mRetryNum = 0;
	/** Attribute to hold the object used to lock the time out thread */
	private final Object mTimeOutObject = new Object();
	/** Attribute to hold current page load progress */
	private int mPageLoadProgress = 0;
	/** Attribute holding the queued URL to be used for next resource entry */
	private String mTemporaryURL = "";
	
	/** Custom touch event handler */
	private GestureDetectorCompat mCustomGestureDetector;
	/** Holding the time out page load progress thread object */
	private ProgressTimeOutThread mTimeOutThread;
	/** Flag set as true when the current page load has finished */
	private boolean mLoadFinished;
	/** Flag set as true when page is being retried */
	private boolean mIsPageLoadRetry;
	/** Flag to indicate whether cookies are applied or not */
	private static volatile boolean mCookiesApplied = true;
	/** Using web client to handle progress and other web view callbacks */
	private WebChromeClient mChromeClient;
	/** Flag to force using cookies on all coming URLs */
	private boolean mUseForceCookies = false;
	/** Holding forced cookies as HashMap as it is used on header additional parameters */
	private HashMap<String, String> mForceCookies = new HashMap<String, String>();
	/**Flag to check if web view is trying to get rid of any active/old content */
	private boolean mIsCleaning = false;
	/** Flag to indicate that history must be cleared on coming onPageFinished finished callback and after using mIsCleaning flag*/
	private boolean mShouldClearHistory = false;
	
	/**
	 * @param context
	 * @param attrs
	 * @param defStyle
	 */
	public PCWebView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(null);
	}

	/**
	 * @param context
	 * @param attrs
	 */
	public PCWebView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(null);
	}

	/**
	 * @param context
	 */
	public PCWebView(Context context) {
		super(context);
		init(null);
	}
	
	/**
	 * this(context) has already run init(null), so this second call reapplies the layer type and
	 * sets the detector.
	 */
	public PCWebView(Context context, GestureDetectorCompat touchHandler){
		this(context);
		init(touchHandler);
	}
	
	/**
	 * Simulates a scroll change so that the page gets rendered again
	 */
	private void applyVisibilityFix(){
		onScrollChanged(getScrollX() + 1,  getScrollY(),  getScrollX(),  getScrollY());
	}

	private void setWebLayerType(){
		// Software layer on API 11 to 18, hardware layer otherwise.
		if(PCUtils.isAndroidVersionSince(Build.VERSION_CODES.HONEYCOMB) && !PCUtils.isAndroidVersionSince(Build.VERSION_CODES.KITKAT)){
			setLayerType(LAYER_TYPE_SOFTWARE, null);
		}
		else{
			setLayerType(LAYER_TYPE_HARDWARE, null);
		}
	}
	
	@TargetApi(Build.VERSION_CODES.KITKAT)
	private void init(GestureDetectorCompat touchHandler){
		setWebLayerType();
		if(touchHandler != null) mCustomGestureDetector = touchHandler;
		// Contents debugging is enabled only for debuggable builds on API 19 and later.
		if(PCUtils.isAndroidVersionSince(Build.VERSION_CODES.KITKAT) && PCUtils.isDebuggableBuild(getContext())){
			WebView.setWebContentsDebuggingEnabled(true);
		}
	}
	
	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt) {
		super.onScrollChanged(l, t, oldl, oldt);
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		// The custom detector sees the event first. If it consumes the event, the WebView does not
		// get it.
		return mCustomGestureDetector != null ? mCustomGestureDetector.onTouchEvent(ev) || super.onTouchEvent(ev) : super.onTouchEvent(ev);
	}
	
	public void setCustomGestureDetector(GestureDetectorCompat detector){
		mCustomGestureDetector = detector;
	}
	
	public GestureDetectorCompat getCustomGestureDetector(){
		return mCustomGestureDetector;
	}

	@SuppressLint("SetJavaScriptEnabled")
	@Override
	public void setWebChromeClient(WebChromeClient client) {
		// JavaScript is enabled whenever a chrome client is set.
		getSettings().setJavaScriptEnabled(true);
		super.setWebChromeClient(client);
		mChromeClient = client;
	}
	
	/**
	 * Polls every 50 ms off the main thread while a cookie application is pending, and stops
	 * waiting once cleaning starts. The callback then runs through postInMainThread. args[0] must
	 * be the URL and the optional args[1] a header map. The callback receives (url) or (url,
	 * headers).
	 */
	private void waitForCookieAndProcess(final PCCallback<Void, Object> callback, final Object...args){
		new AsyncTask<Object, Void, PCCallback<Void, Object>>(){
			private String lUrl;
			private Map<String, String> lAdditionalHeaders;
			@Override
			protected PCCallback<Void, Object> doInBackground(Object... params) {
				// params[1] is the varargs array handed to execute(callback, args).
				Object[] loadArgs = (Object[])params[1];
				lUrl = (String)loadArgs[0];
				if(loadArgs.length > 1) lAdditionalHeaders = (Map<String, String>)loadArgs[1];
				//Wait until cookies are applied
				while(!mCookiesApplied && !mIsCleaning){
					try{
						Thread.sleep(50);
					} catch (InterruptedException e) {}
				}
				return (PCCallback<Void, Object>)params[0];
			}
			
			@Override
			protected void onPostExecute(final PCCallback<Void, Object> result) {
				PCUtils.postInMainThread(getContext(), new Runnable() {
					
					@Override
					public void run() {
						if(lAdditionalHeaders != null) result.onCallback(lUrl, lAdditionalHeaders);
						else result.onCallback(lUrl);
					}
				});
			}
		}.execute(callback, args);
	}

	@Override
	public void loadData(String data, String mimeType, String encoding) {
		super.loadData(data, mimeType, encoding);
	}

	@Override
	public void loadDataWithBaseURL(String baseUrl, String data,
			String mimeType, String encoding, String historyUrl) {
		super.loadDataWithBaseURL(baseUrl, data, mimeType, encoding, historyUrl);
	}
	
	private void closeFullscreenVideo(){
		if(mChromeClient != null && mChromeClient instanceof PCWebChromeClient) ((PCWebChromeClient)mChromeClient).closeVideo();
	}
	
	/**
	 * Order matters here. Caching for the previous page is stopped before the temporary URL
	 * changes. While cleaning, the temporary URL is empty so blank-page resources are not tied to
	 * a real URL.
	 */
	private void prepareUrlLoading(String baseUrl){
		
		//Close any full screen video
		closeFullscreenVideo();
		//Stop any caching from previous content
		stopCaching(true);
		//set temporary url
		setTemporaryURL(mIsCleaning ? "" : baseUrl);
		// If used caching managers start caching 
		if(isUsesWebCacheManagers()) startCaching();
	}
	
	@Override
	public void loadUrl(final String url) {
		prepareUrlLoading(url);
		
		//Wait until cookies are applied before loading
		if(mIsCleaning || url.equalsIgnoreCase(BLANK_PAGE)) super.loadUrl(url);
		else waitForCookieAndProcess(new PCCallback<Void, Object>() {

			@Override
			public Void onCallback(Object... args) {
				if(isUsesForceCookies()){
					PCLog.print(Log.ASSERT, "COOKIES", "Loading URL with forced cookies");
					PCWebView.super.loadUrl((String)args[0], getForceCookies());
				}
				else{
					PCWebView.super.loadUrl((String)args[0]);
				}
				
				return null;
			}
			
		}, url);
	}
	
	@Override
	public void loadUrl(final String url, Map<String, String> additionalHttpHeaders) {
		prepareUrlLoading(url);
		//Wait until cookies are applied before loading
		if(mIsCleaning || url.equalsIgnoreCase(BLANK_PAGE)) super.loadUrl(url, additionalHttpHeaders);
		else waitForCookieAndProcess(new PCCallback<Void, Object>() {

			@Override
			public Void onCallback(Object... args) {
				if(isUsesForceCookies()){
					// When forced cookies are used, the caller's header map must be a HashMap.
					// putAll changes that map and overwrites any "Cookie" entry it holds.
					HashMap<String, String> fullProperties = (HashMap<String, String>)args[1];
					fullProperties.putAll(getForceCookies());
					PCWebView.super.loadUrl((String)args[0], fullProperties);
				}
				else{
					PCWebView.super.loadUrl((String)args[0], (Map<String, String>)args[1]);
				}
				
				return null;
			}
		}, url, additionalHttpHeaders);
	}

	@SuppressLint("AddJavascriptInterface")
	public void addJavascriptInterface(PCWebJSInterface jsInterface) {
		// Interfaces equal to one already registered are ignored. Registered interfaces are added
		// again on every page start.
		if(!mJSInterfaces.contains(jsInterface)){
			mJSInterfaces.add(jsInterface);
			super.addJavascriptInterface(jsInterface, jsInterface.getJavaName());
		}
	}

	@SuppressLint("AddJavascriptInterface")
	public void applyJavaScriptInterfaces() {
		for(PCWebJSInterface jsInterface : mJSInterfaces)
			super.addJavascriptInterface(jsInterface, jsInterface.getJavaName());
	}

	public ArrayList<PCWebJSInterface> getJavaScriptInterfaces() {
		return mJSInterfaces;
	}

	public void setJavaScriptSet(ArrayList<String> javaScriptSet) {
		// A null list is ignored. The list is kept by reference, so later changes by the caller
		// show up here.
		if(javaScriptSet != null) mJavaScriptSet = javaScriptSet;
	}

	public boolean addJavaScript(String script) {
		// Null, empty and duplicate scripts are rejected with false.
		return script != null && !script.isEmpty() && !mJavaScriptSet.contains(script) ? mJavaScriptSet.add(script) : false;
	}

	public boolean removeJavaScript(String script) {
		return mJavaScriptSet.remove(script);
	}

	public void applyJavaScriptSet() {
		// Each entry is loaded as a URL.
		for(String code : mJavaScriptSet)
			super.loadUrl(code);
	}
	
	@Override
	public void setWebViewClient(final WebViewClient client) {
		// Wraps the given client, which must not be null. Calls are routed to it, except that
		// during cleaning most callbacks fall back to the default WebViewClient behaviour.
		final WebViewClient webClient = new WebViewClient() {

			@Override
			public void onLoadResource(WebView view, String url) {
				mPageLoadProgress = getProgress();
				client.onLoadResource(view, url);
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				// While cleaning, the wrapped client gets no onPageFinished, and neither the
				// JavaScript set nor the visibility fix is applied.
				if(mIsCleaning){
					if(mShouldClearHistory){
						clearHistory();
						mShouldClearHistory = false;
					}
					mIsCleaning = false;
					super.onPageFinished(view, url);
				}
				else{
					// apply any JavaScript before onPageFinished implementation
					applyJavaScriptSet();
					// Applying visibility fix to render the page correctly
					applyVisibilityFix();
					client.onPageFinished(view, url);
				}
				
				// Setting this ends the current timeout round at its next check.
				mLoadFinished = true;
			}

			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				// do not continue when cleaning content
				if(!mIsCleaning){
					// apply any JavaScript interfaces before onPageStart implementation
					applyJavaScriptInterfaces();
					// A page started by the timeout reload counts as another retry. Any other
					// start resets the count.
					if(mIsPageLoadRetry) mRetryNum++;
					else mRetryNum = 0;
					// The timeout watch runs only for a positive timeout. With 0, no watcher is
					// started or notified.
					if(mPageLoadTimeOut > 0){
						synchronized(mTimeOutObject){
							mLoadFinished = false;
							// A new watcher is created only when none is alive. A live one is
							// parked in wait() and is woken by notify() below.
							if(mTimeOutThread == null || !mTimeOutThread.isAlive() || mTimeOutThread.isInterrupted()) mTimeOutThread = new ProgressTimeOutThread();
							if(mTimeOutThread.getState() == Thread.State.NEW) mTimeOutThread.start();
							else mTimeOutObject.notify();
						}
					}
					client.onPageStarted(view, url, favicon);
				}else
					super.onPageStarted(view, url, favicon);
			}

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				return mIsCleaning ? super.shouldOverrideUrlLoading(view, url) : client.shouldOverrideUrlLoading(view, url);
			}

			@Override
			public boolean shouldOverrideKeyEvent(WebView view, KeyEvent event) {
				return client.shouldOverrideKeyEvent(view, event);
			}

			@Override
			public void doUpdateVisitedHistory(WebView view, String url,
					boolean isReload) {
				if(!mIsCleaning) client.doUpdateVisitedHistory(view, url, isReload);
			}

			@Override
			public void onFormResubmission(WebView view, Message dontResend, Message resend) {
				if(mIsCleaning) super.onFormResubmission(view, dontResend, resend);
					else 	client.onFormResubmission(view, dontResend, resend);	
			}

			@SuppressWarnings("deprecation")
			@Override
			public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
				if(mIsCleaning) super.onReceivedError(view, errorCode, description, failingUrl);
					else client.onReceivedError(view, errorCode, description, failingUrl);
			}

			@TargetApi(Build.VERSION_CODES.M)
			@Override
			public void onReceivedError(WebView view, WebResourceRequest request,
					WebResourceError error) {
				if(mIsCleaning) super.onReceivedError(view, request, error);
					else client.onReceivedError(view, request, error);
			}

			@Override
			public void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler, String host, String realm) {
				if(mIsCleaning) super.onReceivedHttpAuthRequest(view, handler, host, realm);
					else client.onReceivedHttpAuthRequest(view, handler, host, realm);
			}

			@SuppressWarnings("deprecation")
			@Override
			public void onReceivedLoginRequest(WebView view, String realm, String account, String args) {
				if(mIsCleaning) super.onReceivedLoginRequest(view, realm, account, args);
					else client.onReceivedLoginRequest(view, realm, account, args);
			}

			@Override
			public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
				if(mIsCleaning) super.onReceivedSslError(view, handler, error);
					else client.onReceivedSslError(view, handler, error);
			}

			@Override
			public void onScaleChanged(WebView view, float oldScale, float newScale) {
				client.onScaleChanged(view, oldScale, newScale);
			}
			
			@TargetApi(Build.VERSION_CODES.LOLLIPOP)
			@Override
			public void onUnhandledInputEvent(WebView view, InputEvent event) {
				client.onUnhandledInputEvent(view, event);
			}

			@TargetApi(Build.VERSION_CODES.LOLLIPOP)
			@Override
			public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
				// Returning null lets the web view load the request itself.
				if(mIsCleaning) return null;
				
				String url;
				PCCachedResource cr = null;
				WebResourceResponse response = client.shouldInterceptRequest(view, request);
				url = request.getUrl().toString();

				//Get the cached resource
				if(isUsesWebCacheManagers()){
					for(PCWebCacheManager manager: getCacheManagers()){
						if(cr == null){
							cr = manager.getCachedResource(url);
							if(cr == null && manager.addToCache(url)){
								cr = manager.getCachedResource(url);
							}
						}
						else{
							manager.addToCache(url);
						}
					}
				}
				
				// A response from the client always wins. The cache is used only when the client
				// returns null. A missing cache file leaves the response null, so the request
				// loads normally.
				if(response == null){
					if(cr != null){
						try {
							response = new WebResourceResponse(cr.getMimeType(), "UTF-8", cr.getData());
						} catch (FileNotFoundException e) {}
					}
				}else{
					//Make sure to provide correct mime type before returning web resource response and mime type is determined by file extension
					String fileExtension = MimeTypeMap.getFileExtensionFromUrl(request.getUrl().toString());
					String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(fileExtension);
					//Make sure to handle java script url
					if(request.getUrl().toString().startsWith("javascript:")){
						mimeType = "text/javascript";
					}
					else if(mimeType == null || mimeType.isEmpty()) mimeType = "text/html";
					response.setMimeType(mimeType);
					response.setEncoding("UTF-8");
				}
				
				return response;
			}
			
			// Same logic as the request-based variant, keyed on the plain URL string.
			@Override
			public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
				if(mIsCleaning) return null;
				
				WebResourceResponse response = client.shouldInterceptRequest(view, url);
				PCCachedResource cr = null;
				
				//Get the cached resource
				if(isUsesWebCacheManagers()){
					for(PCWebCacheManager manager: getCacheManagers()){
						if(cr == null){
							cr = manager.getCachedResource(url);
							if(cr == null && manager.addToCache(url)){
								cr = manager.getCachedResource(url);
							}
						}
						else{
							manager.addToCache(url);
						}
					}
				}
				
				if(response == null){
					if(cr != null){
						try {
							response = new WebResourceResponse(cr.getMimeType(), "UTF-8", cr.getData());
						} catch (FileNotFoundException e) {}
					}
				}else{
					//Make sure to provide correct mime type before returning web resource response and mime type is determined by file extension
					String fileExtension = MimeTypeMap.getFileExtensionFromUrl(url);
					String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(fileExtension);
					//Make sure to handle java script url
					if(url.startsWith("javascript:")){
						mimeType = "text/javascript";
					}
					else if(mimeType == null || mimeType.isEmpty()) mimeType = "text/html";
					response.setMimeType(mimeType);
					response.setEncoding("UTF-8");
				}
				
				return response;
			}
		};
		super.setWebViewClient(webClient);
	}
	
	public WebChromeClient getChromeClient(){
		return mChromeClient;
	}

	/**
	 * Set whether this web view uses the web cache managers. 
	 * @param useCacheManagers
	 */
	public void setUseWebCacheManagers(boolean useCacheManagers){
		mUsePCWebCacheManagers = useCacheManagers;
	}

	/**
	 * Get whether this web view uses any web cache manager.
	 * @return 
	 */
	public boolean isUsesWebCacheManagers(){
		return mUsePCWebCacheManagers;
	}
	
	public void addWebCacheManager(PCWebCacheManager manager){
		if(!getCacheManagers().contains(manager)) getCacheManagers().add(manager);
	}
	
	/**
	 * Method used to change the time out value for the page load, after this
	 * time limit (IN SECONDS) out the page load will stop.
	 * @param timeOut
	 */
	public void setPageLoadProgressTimeOut(int timeOut){
		mPageLoadTimeOut = timeOut;
	}
	
	/**
	 * Method used to set retry for the page load 
	 * @param retryCount
	 */
	public void setPageLoadRetryCount(int retryCount){
		mPageLoadRetryCount = retryCount;
	}
	
	/**
	 * Return the last page load progress reported
	 * @return
	 */
	public int getPageLoadProgress(){
		return mPageLoadProgress; 
	}
	/**
	 * Method used to stop current any previous caching event
	 * @param fromStopLoading whether caching should stop immediately.
	 */
	private void stopCaching(boolean fromStopLoading){
		for(PCWebCacheManager manager: getCacheManagers())
			if(manager != null) manager.stopCaching(fromStopLoading);
	}
	
	/**
	 * Start caching on all cache managers
	 */
	private void startCaching(){
		for(PCWebCacheManager manager: getCacheManagers())
			if(manager != null) manager.startCaching();
	}
	
	@Override
	public void stopLoading() {
		//Stop caching after page was stopped and before restarting the page
		stopCaching(true);
		super.stopLoading();
	}
	
	@Override
	public void reload() {
		// Marking the load finished ends the current timeout round. Reload runs directly only for
		// a non-finishing Activity context. Otherwise reload() is tried again after 500 ms,
		// repeating this check.
		mLoadFinished = true;
		//Stop caching for older page before resetting for a new page
		stopCaching(false);
		
		if(getContext() != null && getContext() instanceof Activity && !((Activity)getContext()).isFinishing())
			super.reload();
		else{
			final WebView webView = this;
			PCUtils.postInMainThread(getContext(), new Runnable() {
				
				@Override
				public void run() {
					if(webView != null && webView.getContext() != null){
						webView.reload();
					}
				}
			}, 500L);
		}
	}
	
	@Override
	public void destroy() {
		stopCaching(true);
		if(mTimeOutThread != null) mTimeOutThread.interrupt();
		super.destroy();
	}
	
	/**
     * 
     * @return Currently queued URL which is used for creating new resource
     */
    public String getTemporaryURL(){
    	return mTemporaryURL;
    }
    
    /**
     * Set the temporary used URL to be used for any coming new resource
     * @param url
     */
    public void setTemporaryURL(String url){
    	// Null is stored as "".
    	if(url != null) mTemporaryURL = url;
    	else mTemporaryURL = "";
    }
	
	/**
	 * Method which can be used to force caching
	 * @param url
	 * @return
	 */
	public boolean cache(String url){
		if(isUsesWebCacheManagers()){
			//Get the cached resource
			PCCachedResource cr = null;
			for(PCWebCacheManager manager: getCacheManagers()){
				if(cr == null){
					cr = manager.getCachedResource(url);
					if(cr == null && manager.addToCache(url)){
						cr = manager.getCachedResource(url);
					}
				}
				else{
					manager.addToCache(url);
				}
			}
			return cr != null;
		}
		else return false;
	}
	
	/**
	 * Remove all cookies without closing the web instance from memory 
	 */
	public static void removeCookies(final ValueCallback<Void> callback) {
		PCCookieManagerProxy.getInstance().removeCookies(new ValueCallback<Void>(){

			@Override
			public void onReceiveValue(Void result) {
				if(callback != null) callback.onReceiveValue(null);
			}
		});
	}
	
	/**
	 * Clear all content and history and cache, in an asynchronous way.
	 */
	public void clearContent(boolean clearHistory, boolean clearCache, boolean clearCookies){
		// First load a temporary base page so that we no longer rely on existing page
		loadUrl(BLANK_PAGE);
		// Mark the view as cleaning until the blank page finishes loading
		mIsCleaning = true;
		// History is not cleared here. onPageFinished of the blank page clears it and then resets
		// both flags.
		if(clearHistory) mShouldClearHistory = true;
		if(clearCache) clearCache(true);
		if(clearCookies) removeCookies(null);
	}
	
	@Override
	public void onPause() {
		super.onPause();
	}
	
	@Override
	public void onResume() {
		super.onResume();
	}
	
	/**
	 * Apply list of provided cookies through the cookie manager proxy
	 * @param cookies
	 * @return true if at least one cookie applies, false otherwise. 
	 */
	@SuppressLint("NewApi")
	public static boolean applyCookies(ArrayList<PCCookie> cookies){
		boolean appliedCookies = false;
		// Cookie application is static, so the flag is shared by every PCWebView. Until the proxy
		// callback fires, non-blank loads wait. A null or empty list leaves the flag as it is and
		// returns false.
		if(cookies != null && cookies.size() > 0){
			mCookiesApplied = false;
			PCCookieManagerProxy.getInstance().applyCookies(cookies, new ValueCallback<Void>() {
				
				@Override
				public void onReceiveValue(Void arg0) {
					mCookiesApplied = true;
				}
			});
			appliedCookies = true;
		}
		return appliedCookies;
	}
	
	@Override
	public WebBackForwardList saveState(Bundle outState) {
		// A null bundle is replaced by a new one. The state saved into it does not reach the
		// caller.
		if(outState == null) outState = new Bundle();
		return super.saveState(outState);
	}
	
	@Override
	public WebBackForwardList restoreState(Bundle inState) {
		// Stored cookies are reapplied before the state is restored, so loads started afterwards
		// wait for them.
		if(inState != null) PCWebView.applyCookies(PCCookieManagerProxy.getStoredCookies());
		return super.restoreState(inState);
	}
	
	/**
	 * @return the mPCCacheManagers
	 */
	public ArrayList<PCWebCacheManager> getCacheManagers() {
		return mPCCacheManagers;
	}
	
	/**
	 * Initialize flag to use the merged forced cookies on all coming URLs
	 * @param useForceCookies
	 */
	public void setUseForceCookies(boolean useForceCookies){
		// Takes a snapshot of the stored cookies at the moment forcing is enabled.
		if(useForceCookies) setForceCookies(PCCookieManagerProxy.getStoredCookies());
		mUseForceCookies = useForceCookies;
	}
	
	/**
	 * Set the cookies to be used on all coming URLs
	 * @param cookies
	 */
	public void setForceCookies(ArrayList<PCCookie> cookies){
		mForceCookies.clear();
		if(cookies != null){
			String value = "";
			for(PCCookie cookie: cookies){
				// Cookie strings are joined with "; ". For example, "a=1" and "b=2" become "a=1;
				// b=2". An empty list still stores an empty "Cookie" entry.
				value = String.format(Locale.US, "%s%s", value.isEmpty() ? "" : value.concat("; "), cookie.getCookieString());
			}
			mForceCookies.put("Cookie", value);
		}
	}
	
	/**
	 * @return the mForceCookies
	 */
	public Map<String, String> getForceCookies() {
		return mForceCookies;
	}

	/**
	 * @return the mUseForceCookies
	 */
	public boolean isUsesForceCookies() {
		// True only when forcing is enabled and a "Cookie" entry exists. setForceCookies(null)
		// makes this false.
		return mUseForceCookies && !mForceCookies.isEmpty();
	}

	/**
	 * Watches the page load progress and retries or stops the load when it times out
	 */
	private class ProgressTimeOutThread extends Thread{

		private long lTimeStamp;
		private int lCurrentProgress;
		
		private Runnable lReLoadPageRunnable = new Runnable() {
			
			@Override
			public void run() {
				stopCaching(false);
				// This flags the next onPageStarted as a retry, so mRetryNum is incremented there.
				mIsPageLoadRetry = true;
				reload();
			}
		};
		
		private Runnable lStopLoadPageRunnable = new Runnable() {
			
			@Override
			public void run() {
				stopCaching(true);
				mIsPageLoadRetry = false;
				EEMainActivity.hide_web_processing_popup();
			}
		};
		
		@Override
		public void run() {
			
			// The thread holds mTimeOutObject for its whole life. Every wait() releases it, which
			// lets onPageStarted enter the same monitor and notify() to start a new watch round.
			synchronized (mTimeOutObject) {
				while(true){
					if(mPageLoadTimeOut > 0){
						// The cast to long comes before the multiply, so large second values
						// cannot overflow int. For example, 30 s becomes 30000 ms.
						long timeOutMilli = (long)mPageLoadTimeOut * 1000;
						lTimeStamp = System.currentTimeMillis();
						lCurrentProgress = mPageLoadProgress;
						// A round ends when the load finishes, when the progress value changes, or
						// when the timeout passes. wait(999) re-checks about once a second.
						while(!mLoadFinished && mPageLoadProgress == lCurrentProgress){
							if(System.currentTimeMillis() - lTimeStamp >= timeOutMilli){
								// With a retry count of 2, timeouts at mRetryNum 0 and 1 post a
								// reload. The timeout at mRetryNum 2 posts the stop runnable
								// instead.
								if(mRetryNum < mPageLoadRetryCount){
									// Both runnables are posted to EEMainActivity.mHandler instead
									// of being run on the watcher thread, because they act on the
									// web view.
									EEMainActivity.mHandler.post(lReLoadPageRunnable);
								}else{
									EEMainActivity.mHandler.post(lStopLoadPageRunnable);
								}
								break;
							}else{
								try {
									// wait about a second before rechecking
									mTimeOutObject.wait(999);
								} catch (InterruptedException e) { return; }
							}
						}
					}
					// This resets the retry flag after each round. A load that the reload runnable
					// did not start then sets mRetryNum back to 0 in onPageStarted.
					mIsPageLoadRetry = false;
					
					try {
						// The thread parks here until the next onPageStarted notify. An interrupt,
						// as destroy sends, ends the thread.
						mTimeOutObject.wait();
					} catch (InterruptedException e) {
						e.printStackTrace();
						return;
					}
				}
			}
		}
	}
}
