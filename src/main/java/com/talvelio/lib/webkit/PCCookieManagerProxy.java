/*
 * Connects java.net cookie handling to Android's webkit CookieManager: put copies Set-Cookie
 * headers into webkit's store, and get reads webkit's cookie string back as a Cookie header. A
 * process-wide instance is set by createInstance or made lazily with defaults by getInstance, and
 * construction runs a session-cookie removal. Static helpers apply or remove cookies, persist the
 * change with flush on Lollipop and later or with CookieSyncManager before, then report through an
 * optional callback. The list last applied is kept in a static field so an Activity can save it to
 * a Bundle and reapply it on restore.
 */
package com.talvelio.lib.webkit;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.util.Log;
import android.webkit.CookieSyncManager;
import android.webkit.ValueCallback;

import com.talvelio.lib.PCLog;
import com.talvelio.lib.PCUtils;

import java.io.IOException;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.net.CookieStore;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

// Overrides CookieManager and provides sync between webview and app
public class PCCookieManagerProxy extends CookieManager {
    /**
     * Replaced by createInstance, or created lazily by getInstance.
     */
    private static PCCookieManagerProxy mInstance = null;
    /**
     * Fetched lazily by getWebkitCookieManager; read it through that getter.
     */
    private android.webkit.CookieManager mWebkitCookieManager;
    /**
     * Created only before Lollipop and only when a Context is given; when null, the pre-Lollipop
     * branches skip syncing.
     */
    private CookieSyncManager mCookieSyncManager;
    /**
     * Cookie list most recently applied, shared by all instances; set only after persistence
     * completes, cleared when cookies are removed, and read by onSaveInstanceState.
     */
    private static volatile ArrayList<PCCookie> mCookies = null;

    private static final String LOG_TAG = "Cookie manager proxy";
    private static final String DATA_NAME_COOKIES = "com.talvelio.lib.webkit.StoredCookies";

    /**
     * Creates an internal webkit CookieManager class. CookieManager is a singleton class
     */
    public PCCookieManagerProxy(){
        // With no Context no CookieSyncManager is created, so on pre-Lollipop devices the removal
        // run at construction does nothing.
        this( null, null, CookiePolicy.ACCEPT_ALL);
    }

    /**
     * Creates an internal webkit CookieManager class. CookieManager is a singleton class
     */
    public PCCookieManagerProxy(Context appContext, CookieStore cookieStore, CookiePolicy cookiePolicy) {
        super(cookieStore, cookiePolicy);
        initWebkitCookieManager(appContext);
    }

    public final android.webkit.CookieManager getWebkitCookieManager() {
        if (mWebkitCookieManager == null)
            mWebkitCookieManager = android.webkit.CookieManager.getInstance();
        return mWebkitCookieManager;
    }

    private void initWebkitCookieManager(Context appContext) {
        // Process-wide setting on the webkit CookieManager class.
        android.webkit.CookieManager.setAcceptFileSchemeCookies(true);
        // The sync manager must exist before removeCookies below, which reads it on older Android
        // versions.
        if( appContext != null && !PCUtils.isAndroidVersionSince(Build.VERSION_CODES.LOLLIPOP) ) {
            //noinspection deprecation
            mCookieSyncManager = CookieSyncManager.createInstance(appContext);
        }

        getWebkitCookieManager().setAcceptCookie(true);
        removeCookies(null); // On init - remove session cookies
    }

    public static PCCookieManagerProxy createInstance(Context context, CookieStore store, CookiePolicy cookiePolicy){
        // Replaces any earlier instance, and constructing it runs the session-cookie removal
        // again.
        mInstance = new PCCookieManagerProxy( context, store, cookiePolicy );
        return mInstance;
    }


    /**
     * Lower-case names; put lowercases each header key before the lookup.
     */
    private static ArrayList<String> COOKIE_RELATED_HEADERS = new ArrayList<String>() {
        {
            add("set-cookie");
            add("set-cookie2");
        }
    };

    @Override
    public void put(URI uri, Map<String, List<String>> responseHeaders) throws IOException {
        // Null arguments are ignored silently here, whereas get throws for them.
        if(uri == null || responseHeaders == null){
            return;
        }

        String url = uri.toString();
        for (String headerKey : responseHeaders.keySet()) {
            // A null key, such as the status-line entry of HttpURLConnection's header map, is
            // skipped, as is every header other than the two cookie headers, matched
            // case-insensitively.
            if (headerKey == null || !COOKIE_RELATED_HEADERS.contains(headerKey.toLowerCase())) {
                continue;
            }

            for (String headerValue : responseHeaders.get(headerKey)) {
                // Each header value goes to webkit keyed by the full request URL.
                getWebkitCookieManager().setCookie(url, headerValue);
            }
        }
    }

    @Override
    public Map<String, List<String>> get(URI uri, Map<String, List<String>> requestHeaders) throws IOException {
        if(uri == null || requestHeaders == null){
            throw new IllegalArgumentException("Argument is null");
        }

        String url = uri.toString();
        Map<String, List<String>> cookieMap = new HashMap<>();
        // Webkit returns all cookies for the URL as one string, or null when none match, in which
        // case the returned map stays empty.
        String cookie = getWebkitCookieManager().getCookie(url);
        if(cookie != null){
            cookieMap.put("Cookie", Collections.singletonList(cookie));
        }

        return cookieMap;
    }

    @Override
    public CookieStore getCookieStore() {
        //android.webkit.CookieManager has no such functionality
        throw new UnsupportedOperationException();
    }


    @SuppressWarnings("deprecation")
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public static void applyCookies( final android.webkit.CookieManager cookieManager, CookieSyncManager cookieSyncManager, ArrayList<PCCookie> cookies, final ValueCallback<Void> listener ){
        if (cookies == null || cookies.isEmpty())
            return;

        for(PCCookie cookie : cookies)
            cookie.setCookieToManager(cookieManager);

        // Shared completion step for both branches, so the stored list changes only after
        // persistence.
        final ValueCallback<ArrayList<PCCookie>> callback = new ValueCallback<ArrayList<PCCookie>>() {
            @Override
            public void onReceiveValue(ArrayList<PCCookie> lCookies) {
                mCookies = lCookies;
                if (listener != null)
                    listener.onReceiveValue(null);
            }
        };

        //call flush() to make cookies persistent, it's an async operation
        if (PCUtils.isAndroidVersionSince(Build.VERSION_CODES.LOLLIPOP)){
            // flush runs on a background thread and onPostExecute calls the callback on the main
            // thread; the argument order in execute must match the casts in doInBackground.
            new AsyncTask<Object, Void, ValueCallback<ArrayList<PCCookie>>>(){
                ArrayList<PCCookie> lCookies;

                @Override
                protected void onPreExecute() {
                    super.onPreExecute();
                }

                @Override
                protected ValueCallback<ArrayList<PCCookie>> doInBackground(Object... params) {
                    android.webkit.CookieManager manager = (android.webkit.CookieManager)params[0];
                    manager.flush();

                    // Passed through a field because doInBackground can return only the callback.
                    lCookies = (ArrayList<PCCookie>)params[1];
                    return (ValueCallback<ArrayList<PCCookie>>)params[2];
                }

                @Override
                protected void onPostExecute(ValueCallback<ArrayList<PCCookie>> operation) {
                    operation.onReceiveValue(lCookies);
                }
            }.execute(cookieManager, cookies, callback);
        }else{
            // Without a sync manager nothing is synced, but the callback still runs.
            if( cookieSyncManager != null ) {
                cookieSyncManager.resetSync();
                cookieSyncManager.sync();
            }
            // On this branch the callback runs before applyCookies returns.
            callback.onReceiveValue(cookies);
        }
    }
    @SuppressWarnings("deprecation")
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public static void removeCookies( final android.webkit.CookieManager cookieManager, CookieSyncManager syncManager, final ValueCallback<Void> listener  ){
        mCookies = null; // First reset cookies to null !
        if (PCUtils.isAndroidVersionSince(Build.VERSION_CODES.LOLLIPOP)){
            cookieManager.removeSessionCookies(new ValueCallback<Boolean>() {
                @Override
                public void onReceiveValue(Boolean value) {
                    cookieManager.flush();
                    if (listener != null)
                        listener.onReceiveValue(null);
                }
            });
        }else if( syncManager != null ){
            cookieManager.removeSessionCookie();
            syncManager.sync();
            if (listener != null)
                listener.onReceiveValue(null);
        }
    }

    /**
     * Instance form that uses this object's webkit manager and sync manager.
     */
    public void applyCookies( ArrayList<PCCookie> cookies, final ValueCallback<Void> listener ){
        applyCookies( getWebkitCookieManager(), getCookieSyncManager(), cookies, listener );
    }

    public void removeCookies( final ValueCallback<Void> listener ){
        removeCookies( getWebkitCookieManager(), getCookieSyncManager(), listener );
    }

    /**
     * Falls back to default arguments without a Context when createInstance was not called first,
     * and logs a warning.
     */
    public static PCCookieManagerProxy getInstance() {
        if(mInstance == null){
            mInstance = new PCCookieManagerProxy();
            PCLog.print( Log.WARN, LOG_TAG, "Instance not initialized before use! Please use createInstance( ) first to set proper arguments!" );
        }
        return mInstance;
    }

    public CookieSyncManager getCookieSyncManager(){
        return mCookieSyncManager;
    }

    public static ArrayList<PCCookie> getStoredCookies(){
        return mCookies;
    }

    /**
     * Stores nothing when outState is null or no list has been applied since the last removal.
     */
    public static void onSaveInstanceState(@Nullable Bundle outState) {
        if( outState != null && getStoredCookies() != null ) {
            outState.putParcelableArrayList(PCCookieManagerProxy.DATA_NAME_COOKIES, PCCookieManagerProxy.getStoredCookies() );
        }
    }

    /**
     * Creates the instance with appContext if none exists, then reapplies the saved list; a Bundle
     * without the list yields null, and applyCookies then returns without doing anything.
     */
    public static void onRestoreInstanceState(Context appContext, @Nullable Bundle savedInstanceState) {
        if (savedInstanceState != null) {

            if( mInstance == null )
                PCCookieManagerProxy.createInstance( appContext, null, CookiePolicy.ACCEPT_ALL );

            ArrayList<PCCookie> cookies = savedInstanceState.getParcelableArrayList(PCCookieManagerProxy.DATA_NAME_COOKIES);
            PCCookieManagerProxy.getInstance().applyCookies( cookies, null );
        }
    }

}
