/*
 * Wraps the in-app billing service of the Play Store app in one static, process-wide facade that
 * binds the service, looks up product details, starts subscription purchases and caches the user's
 * active subscriptions. init stores the context, listener, item type, payload and product ids,
 * then posts a bind to the main thread. When the shared connection comes up, it checks which item
 * type is supported, notifies queued one-shot connection listeners and fetches details for the
 * stored ids. Remote calls run in AsyncTask background steps, and results reach a PCGPBListener in
 * onPostExecute on the main thread. A call that finds the service unbound queues a one-shot
 * listener that repeats it once binding succeeds.
 */
package com.talvelio.lib.googleplaybilling;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.content.pm.ResolveInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;
import com.talvelio.easyeat.datatypes.EEOffer;
import com.talvelio.lib.PCLog;
import com.talvelio.lib.PCUtils;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds no instance state; the two instance getters read the same static fields as the static
 * ones.
 */
public class PCGPBillingManager
{
    // Keys for the responses from InAppBillingService
    public static final String RESPONSE_CODE_NAME                = "RESPONSE_CODE";
    /**
     * Keys of the service's reply bundles: handleSkuDetails and parseSkuData read the details list
     * of JSON strings, and handlePurchases reads the purchase data list.
     */
    public static final String SKU_DETAILS_LIST_NAME             = "DETAILS_LIST";
    public static final String PURCHASE_DATA_LIST_NAME           = "INAPP_PURCHASE_DATA_LIST";
    public static final String PURCHASE_LIST_NAME                = "INAPP_PURCHASE_ITEM_LIST";
    public static final String PURCHASE_DATA_NAME                = "INAPP_PURCHASE_DATA";
    public static final String PURCHASE_SIGNATURE_NAME           = "INAPP_DATA_SIGNATURE";
    // Attribute for items continuation in the purchase list
    public static final String CONTINUATION_TOKEN_NAME           = "INAPP_CONTINUATION_TOKEN";
    // Response code constants
    public static final int RESPONSE_CODE_OK                     = 0;
    /**
     * Codes returned by the service itself; getResponseDesc also has a text for code 2, which has
     * no constant here.
     */
    public static final int RESPONSE_CODE_USER_CANCELED          = 1;
    public static final int RESPONSE_CODE_BILLING_UNAVAILABLE    = 3;
    public static final int RESPONSE_CODE_ITEM_UNAVAILABLE       = 4;
    public static final int RESPONSE_CODE_DEVELOPER_ERROR        = 5;
    public static final int RESPONSE_CODE_ERROR                  = 6;
    public static final int RESPONSE_CODE_ITEM_ALREADY_OWNED     = 7;
    public static final int RESPONSE_CODE_ITEM_NOT_OWNED         = 8;
    public static final int RESPONSE_UNKNOWN_ERROR               = -1;
    // Vendor names for response codes
    public static final int PCGPBI_ERROR_BASE                    = -1000;
    public static final int PCGPBI_REMOTE_EXCEPTION              = -1001;
    public static final int PCGPBI_BAD_RESPONSE                  = -1002;
    public static final int PCGPBI_VERIFICATION_FAILED           = -1003;
    public static final int PCGPBI_SEND_INTENT_FAILED            = -1004;
    public static final int PCGPBI_USER_CANCELLED                = -1005;
    public static final int PCGPBI_UNKNOWN_PURCHASE_RESPONSE     = -1006;
    public static final int PCGPBI_MISSING_TOKEN                 = -1007;
    public static final int PCGPBI_UNKNOWN_ERROR                 = -1008;
    public static final int PCGPBI_SUBSCRIPTIONS_NOT_AVAILABLE   = -1009;
    public static final int PCGPBI_INVALID_CONSUMPTION           = -1010;
    // Billing identifiers
    private static final int BILLING_VERSION                     = 3;
    /**
     * Developer payload sent with each buy intent; it stays null until init sets it.
     */
    private static String BILLING_PAYLOAD                        = null;
    /**
     * Re-read from the current context in init, updateInterface and every rebind.
     */
    public static String PACKAGE_NAME;
    // Service, listeners and references
    private static IInAppBillingService mService;
    /**
     * Weak, so the stored context can be collected; after that, get() returns null and initService
     * passes null, which makes reBindGPBService skip binding.
     */
    private static WeakReference<Context> mActivityRef;
    /**
     * Weak as well; getHandler builds a new main-looper handler whenever this one is gone.
     */
    private static WeakReference<Handler> mHandlerRef;
    /**
     * One-shot listeners told about a successful connect by the shared connection; each helper
     * class removes itself inside its own callback.
     */
    private static List<ServiceConnection> mThirdListeners = new ArrayList<>();
    /**
     * Receives item and sku detail callbacks; the no-argument updateActiveSubscriptions also
     * reports here.
     */
    private static PCGPBListener mListener;
    private static final PCLog mLog = new PCLog("com.talvelio.lib.GooglePlayBilling.PCGPBillingInterface");
    // Consumable Items, Subscriptions and Active Subscriptions
    private static List<PCGPBSku> mSubscriptions;
    private static List<PCGPBSku> mInApps;
    /**
     * Cleared by logOut and at the start of every refresh, then refilled in onPostExecute of
     * updateActiveSubscriptions.
     */
    private static List<PCGPBPurchaseItem> mActiveSubscriptions = new ArrayList<>();
    /**
     * Changed only through setBillingItemsType, so it always holds one of the PCBillingItemsType
     * constants.
     */
    private static String mBillingItemsType = PCBillingItemsType.INAPP;
    // static constants
    private static final ArrayList<String> mSkuNames = new ArrayList<>();
    private static final String ITEM_ID_LIST_NAME   = "ITEM_ID_LIST";
    private static final String STATE_NOT_BOUND     = "Can't bind InAppBillingService, billing not allowed!";
    private static final String STATE_NOT_SUBSCRIBED= "Subscribes not found or not obtained!";
    /**
     * Separator before the term number at the end of a sku id, read by skuToOffer.
     */
    private static final String SKU_NAME_SPACECHAR  = "_";

    /**
     * Shared connection passed to both bindService and unbindService; unbinding needs this same
     * object.
     */
    private static ServiceConnection mServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Listeners are told first, then the service is cleared so isServiceAllowed turns
            // false and the next call rebinds.
            for(ServiceConnection listener : mThirdListeners){
                if(listener != null) listener.onServiceDisconnected(name);
            }
            setService(null);
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // Becomes true once any item type passes isBillingSupported.
            boolean state = false;
            setService(IInAppBillingService.Stub.asInterface(service));
            try {
                // Falls back to the first other declared type that is supported
                if(getService().isBillingSupported(BILLING_VERSION, PACKAGE_NAME, mBillingItemsType) == RESPONSE_CODE_OK){
                    state = true;
                }else{
                    // Reflection walks the String constants of PCBillingItemsType and skips the
                    // current one; with INAPP active and unsupported, it tries "subs", and the
                    // first supported type becomes mBillingItemsType.
                    Field[] fields = PCBillingItemsType.class.getDeclaredFields();
                    for(int i = 0; i < fields.length; i++){
                        Field field = fields[i];
                        if(field.getType() == String.class){
                            try {
                                String typeString = (String)field.get(null);
                                if(!mBillingItemsType.equals(typeString)){
                                    if(getService().isBillingSupported(BILLING_VERSION, PACKAGE_NAME, typeString) == RESPONSE_CODE_OK){
                                        mLog.print(Log.ERROR, String.format("Billing type '%s' not supported, so it will be changed to %s", mBillingItemsType, typeString));
                                        setBillingItemsType(typeString);
                                        state = true;
                                        break;
                                    }
                                }
                            } catch (IllegalAccessException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
                if(state) {
                    // Iterates a copy because the one-shot listeners remove themselves from
                    // mThirdListeners inside onServiceConnected; removing from the live list
                    // during the loop would throw ConcurrentModificationException.
                    for(ServiceConnection listener : new ArrayList<>(mThirdListeners)){
                        listener.onServiceConnected(name, service);
                    }
                    // internalCall is true, so only mSubscriptions is refreshed and mListener gets
                    // no callback.
                    updateItemsInfo(true, mSkuNames);
                }else{
                    mLog.print(Log.ERROR, "Billing is not supported for all declared types!");
                }
            } catch (RemoteException e) {
                mLog.print(Log.ERROR, e);
                // A remote failure unbinds and clears the queued listeners, the ids and the
                // context reference through onDestroy.
                onDestroy(mActivityRef.get());
            }
        }
    };

    /**
     * Synchronized because the field is written in main-thread connection callbacks and read from
     * AsyncTask worker threads.
     */
    public static synchronized IInAppBillingService getService(){
        return mService;
    }

    public static synchronized void setService(IInAppBillingService service){
        mService = service;
    }

    public static ServiceConnection getConnection(){
        return mServiceConnection;
    }

    public static List<PCGPBSku> getSubscriptions() {
        return mSubscriptions;
    }

    /**
     * Returns the static list itself, which is null until it has been assigned.
     */
    public List<PCGPBSku> getInApps() {
        return mInApps;
    }

    public List<PCGPBPurchaseItem> getActiveSubscriptions() {
        return mActiveSubscriptions;
    }

    /**
     * Matches case-insensitively against the declared String constants and stores the constant's
     * own spelling, so "SUBS" becomes "subs"; an unknown name returns false and leaves the type
     * unchanged, and itemsType must not be null because equalsIgnoreCase is called on it.
     */
    public static boolean setBillingItemsType(String itemsType) {
        boolean state = false;
        Field[] fields = PCBillingItemsType.class.getDeclaredFields();
        for(Field field : fields){
            if(field.getType() == String.class){
                try {
                    String type = (String)field.get(null);
                    if(itemsType.equalsIgnoreCase(type)){
                        mBillingItemsType = type;
                        state = true;
                        break;
                    }
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                }
            }
        }
        return state;
    }

    /**
     * Starts with onDestroy, which releases any previous binding and clears the stored ids, so a
     * null skuNames leaves the id list empty and nothing is fetched on connect. The bind itself is
     * posted to the main thread and completes later.
     */
    public static synchronized void init(Context context, ArrayList<String> skuNames, String billingItemsType, String payload, PCGPBillingManager.PCGPBListener gpbListener){
        onDestroy(context);
        PACKAGE_NAME = context.getPackageName();
        mActivityRef = new WeakReference<>(context);
        mListener = gpbListener;
        setBillingItemsType(billingItemsType);
        BILLING_PAYLOAD = payload;
        if(skuNames != null) {
            mSkuNames.clear();
            mSkuNames.addAll(skuNames);
        }
        initService(true, null);
    }

    /**
     * Replaces context, listener and item type without rebinding; the existing binding, ids and
     * caches are kept.
     */
    public static synchronized void updateInterface(Context context, String billingItemsType, PCGPBListener listener) {
        mActivityRef  = new WeakReference<>(context);
        PACKAGE_NAME = context.getPackageName();
        mListener = listener;
        setBillingItemsType(billingItemsType);
    }

    /**
     * Builds a connection tied to one context; its connect callback acts only when the current
     * type is not supported, then it switches to INAPP, optionally refreshes items and tells
     * thirdListener.
     */
    private static ServiceConnection initServiceConnection(final Context context, final boolean updateItemsInfo, final ServiceConnection thirdListener){
        return new ServiceConnection() {
            @Override
            public void onServiceDisconnected(ComponentName name) {
                if(thirdListener != null) thirdListener.onServiceDisconnected(name);
                setService(null);
            }

            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                setService(IInAppBillingService.Stub.asInterface(service));
                try {
                    PACKAGE_NAME = context.getPackageName();
                    if (getService().isBillingSupported(BILLING_VERSION, PACKAGE_NAME, mBillingItemsType) != RESPONSE_CODE_OK)
                    {
                        mLog.print(Log.ERROR, String.format("Billing type '%s' not supported, so it's changed to %s", mBillingItemsType, PCBillingItemsType.INAPP));
                        setBillingItemsType(PCBillingItemsType.INAPP);
                        if (updateItemsInfo) {
                            updateItemsInfo(true, mSkuNames);
                        }
                        if(thirdListener != null) thirdListener.onServiceConnected(name, service);
                    }
                } catch (RemoteException e) {
                    mLog.print(Log.ERROR, e);
                    onDestroy(context);
                }
            }
        };
    }

    /**
     * Binds only with a context and no held service, so repeated calls while bound do nothing. The
     * application context is used so the binding is not tied to one activity, matching the unbind
     * in onDestroy.
     */
    private static synchronized void reBindGPBService(Context context, ServiceConnection serviceConnection) {
        if(context != null && !isServiceAllowed()) {
            PACKAGE_NAME = context.getPackageName();
            // Setting the package makes the intent explicit, which bindService requires on current
            // Android releases.
            Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
            serviceIntent.setPackage("com.android.vending");
            if (PCUtils.isIntentServiceAvailable(context, serviceIntent)) {
                context.getApplicationContext().bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
            } else {
                // When no service answers the intent, the matching services and the connection are
                // logged for diagnosis; nothing is bound.
                List<ResolveInfo> services = context.getPackageManager().queryIntentServices(serviceIntent, 0);
                mLog.print(Log.ERROR, String.format("%s: IntentServices='%s' ServiceConnection='%s'!", PCGPBillingManager.STATE_NOT_BOUND,
                        services != null                  ? services.toString()              : "NULL",
                        getConnection() != null   ? serviceConnection.toString() : "NULL"));
            }
        }
    }

    /**
     * Empties only the cached subscriptions; binding, ids and listener stay.
     */
    public static void logOut(){
        mActiveSubscriptions.clear();
    }

    /**
     * Refreshes subscriptions and reports them to the given listener instead of mListener.
     */
    public static void logIn(PCGPBListener listener){
        updateActiveSubscriptions(listener);
    }


    /**
     * Unbinds only while a service is held, since unbinding a connection that is not registered
     * throws IllegalArgumentException. mListener is not cleared here.
     */
    public static void onDestroy(Context context){
        if(isServiceAllowed()) {
            if (context != null) {
                context.getApplicationContext().unbindService(getConnection());
            }
            setService(null);
        }
        mThirdListeners.clear();
        mSkuNames.clear();
        if(mActivityRef != null) {
            mActivityRef.clear();
        }
    }

    //
    //  General Listener Interface
    //
    public interface PCGPBListener {
        /**
         * Callbacks arrive on the main thread from onPostExecute; the calls in this class pass
         * only true and RESPONSE_CODE_OK, and failures are only logged.
         */
        void onItemsInfoUpdated(boolean serviceAllowed, int responseCode, List<PCGPBSku> subscriptions);
        void onActiveSubscriptionsUpdated(boolean serviceAllowed, int responseCode, List<PCGPBPurchaseItem> purchaseItems);
        void onSkuDetailsObtained(boolean serviceAllowed, int responseCode, PCGPBSku sku);
    }

    //
    //  Utility Methods
    //
    // Workaround to bug where sometimes response codes come as Long instead of Integer
    private static int getResponseCodeFromBundle(Bundle bundle) {
        // Read as a plain Object so both number types can be checked; a missing code counts as OK,
        // a Long is narrowed by cast, and any other type throws RuntimeException.
        Object responseCode = bundle.get(RESPONSE_CODE_NAME);
        if (responseCode == null) {
            mLog.print(Log.DEBUG, "Bundle with null response code, assuming OK (known issue)");
            return RESPONSE_CODE_OK;
        } else if (responseCode instanceof Integer) {
            return ((Integer) responseCode).intValue();
        } else if (responseCode instanceof Long) {
            return (int) ((Long) responseCode).longValue();
        } else {
            mLog.print(Log.ERROR, "Unexpected type for bundle response code with object " + responseCode.getClass().getName());
            throw new RuntimeException("Unexpected type for bundle response code: " + responseCode.getClass().getName());
        }
    }

    public static String getResponseDesc(int code) {
        // Each entry is "code:text", split on "/"; array position equals the service code, so 7
        // gives "7:Item Already Owned".
        String[] iab_msgs = ("0:OK/1:User Canceled/2:Unknown/" + "3:Billing Unavailable/4:Item unavailable/" + "5:Developer Error/6:Error/7:Item Already Owned/" + "8:Item not owned").split("/");
        String[] iabhelper_msgs = ("0:OK/-1001:Remote exception during initialization/" + "-1002:Bad response received/" + "-1003:Purchase signature verification failed/" + "-1004:Send intent failed/" + "-1005:User cancelled/" + "-1006:Unknown purchase response/" + "-1007:Missing token/" + "-1008:Unknown error/" + "-1009:Subscriptions not available/" + "-1010:Invalid consumption attempt").split("/");

        // For local codes the index is the distance from the base: -1003 gives 0 - (-3), index 3,
        // "-1003:Purchase signature verification failed"; -1011 gives index 11, past the array, so
        // the unknown helper text.
        if (code <= PCGPBI_ERROR_BASE) {
            int index = PCGPBI_ERROR_BASE - code;
            if (index >= 0 && index < iabhelper_msgs.length) {
                return iabhelper_msgs[index];
            } else {
                return String.valueOf(code) + ":Unknown IAB Helper Error";
            }
        } else if (code < 0 || code >= iab_msgs.length) {
            return String.valueOf(code) + ":Unknown";
        } else {
            return iab_msgs[code];
        }
    }

    //
    //  Query Items Information Method
    //
    private static synchronized void updateItemsInfo(final boolean internalCall, ArrayList<String> skuNames){
        // An empty list returns with only a warning; this is the case when init received no ids.
        if(skuNames.isEmpty()) {
            mLog.print(Log.WARN, "Call updateItemsInfo() without sku names!");
            return;
        }

        final Bundle querySkus = new Bundle();
        querySkus.putStringArrayList(ITEM_ID_LIST_NAME, skuNames);

        // doInBackground runs on a worker thread and onPostExecute on the main thread, where the
        // listener is called.
        new AsyncTask<Bundle, Integer, Bundle>(){
            @Override
            protected Bundle doInBackground(Bundle... skuNames) {
                Bundle skuDetails = new Bundle();
                try {
                    // When unbound, a bind is queued without an extra listener and null is
                    // returned so onPostExecute does nothing; the shared connection fetches the
                    // stored ids after connecting.
                    if(!isServiceAllowed()) {
                        initService(internalCall, null);
                        skuDetails = null;
                    }else{
                        skuDetails.putAll(getService().getSkuDetails(BILLING_VERSION, PACKAGE_NAME, mBillingItemsType, skuNames[0]));
                    }
                }catch(RemoteException e){
                    mLog.print(Log.ERROR, e);
                }
                return skuDetails;
            }

            @Override
            protected void onPostExecute(Bundle skuDetails){
                if(skuDetails != null){
                    if(skuDetails.isEmpty()) {
                        mLog.print(Log.ERROR, "GooglePlay Skus not obtained!");
                    }else{
                        // The result replaces mSubscriptions even when handleSkuDetails returns
                        // null; mListener is only called for external requests.
                        mSubscriptions = handleSkuDetails(skuDetails);
                        if (!internalCall && mListener != null) {
                            mListener.onItemsInfoUpdated(true, RESPONSE_CODE_OK, mSubscriptions);
                        }
                    }
                }
            }
        }.execute(querySkus);
    }

    /**
     * Public entry point; passes internalCall false so mListener receives the result.
     */
    public synchronized static void updateItemsInfo(ArrayList<String> skuNames){
        updateItemsInfo(false, skuNames);
    }

    /**
     * Returns null when the bundle has no detail list, whether it carries an error code or
     * nothing, or when the list itself is null. Otherwise each JSON string becomes a PCGPBSku;
     * malformed entries are skipped, so the list can be shorter than the input or empty.
     */
    private static List<PCGPBSku> handleSkuDetails(Bundle skuData)
    {
        List<PCGPBSku> skus = null;
        if (skuData.containsKey(SKU_DETAILS_LIST_NAME) == false) {
            int response = getResponseCodeFromBundle(skuData);
            if (response != RESPONSE_CODE_OK) {
                mLog.print(Log.ERROR, "handleSkuDetails() failed: " + getResponseDesc(response));
            } else {
                mLog.print(Log.ERROR, "handleSkuDetails() returned a bundle with neither an error nor a detail list.");
            }
        } else {
            // Parse JSON data for sku detail list
            skus = new ArrayList<>();
            List<String> details = skuData.getStringArrayList(SKU_DETAILS_LIST_NAME);
            if(details != null) {
                for (String thisResponse : details) {
                    try {
                        JSONObject object = new JSONObject(thisResponse);
                        skus.add(new PCGPBSku(object));
                    } catch (JSONException e) {
                        mLog.print(Log.ERROR, e);
                    }
                }
            }else{
                skus = null;
            }
        }
        return skus;
    }

    /**
     * Merges the purchase strings of every page into one list. If any page lacks the data list,
     * the whole result becomes null and later pages are not read; with findNonActive, items whose
     * state is 1 are dropped.
     */
    private static List<PCGPBPurchaseItem> handlePurchases(List<Bundle> skuDataList, boolean findNonActive)
    {
        List<PCGPBPurchaseItem> skus = new ArrayList<>();
        List<String> skuDetails;
        for(Bundle skuData : skuDataList){
            skuDetails = skuData.getStringArrayList(PURCHASE_DATA_LIST_NAME);
            if(skuDetails != null) {
                for(String data : skuDetails) {
                    PCGPBPurchaseItem purchaseItem = new PCGPBPurchaseItem(data);
                    if(findNonActive){
                        // Purchases in state 1 are skipped
                        if(purchaseItem.getState() != 1){
                            skus.add(new PCGPBPurchaseItem(data));
                        }
                    }else{
                        skus.add(new PCGPBPurchaseItem(data));
                    }
                }
            }else{
                skus = null;
                break;
            }
        }
        return skus;
    }

    //
    //  Subscription Methods
    //
    public synchronized static void subscribe(final String productId)
    {
        // Requests a buy intent for productId as a subscription, whatever mBillingItemsType is,
        // and launches it from the stored context, which must be an Activity because it is cast.
        new AsyncTask<String, Integer, Bundle>(){
            Bundle result = new Bundle();
            @Override
            protected Bundle doInBackground(String... productIds) {
                try {
                    // When unbound, a SubscribeServiceConnection repeats subscribe after
                    // connecting, and the null result makes onPostExecute do nothing.
                    if(!isServiceAllowed()){
                        initService(true, new SubscribeServiceConnection(productId));
                        result = null;
                    }else{
                        result = getService().getBuyIntent(BILLING_VERSION, PACKAGE_NAME, productIds[0], PCBillingItemsType.SUBSCRIPTION, BILLING_PAYLOAD);
                    }
                }catch(RemoteException e){
                    mLog.print(Log.ERROR, e);
                }
                return result;
            }

            @Override
            protected void onPostExecute(Bundle result){
                if(result != null){
                    // An empty bundle, left by a RemoteException, or a non-OK code ends the flow
                    // with a log only.
                    if(result.isEmpty() || getResponseCodeFromBundle(result) != RESPONSE_CODE_OK){
                        mLog.print(Log.ERROR, "GooglePlay Skus not obtained!");
                    }else{
                        PendingIntent pendingIntent = result.getParcelable("BUY_INTENT");
                        if(pendingIntent == null) {
                            mLog.print(Log.ERROR, "Pending intent is NULL!");
                        }else {
                            // The purchase outcome goes to the activity's onActivityResult under
                            // the given request code; this class has no handler for it.
                            try {
                                ((Activity) mActivityRef.get()).startIntentSenderForResult(pendingIntent.getIntentSender(),
                                        1300, new Intent(), 0, 0, 0);
                            } catch (IntentSender.SendIntentException e) {
                                mLog.print(Log.ERROR, e);
                            }
                        }
                    }
                }
            }
        }.execute(productId);
    }

    public synchronized static void updateActiveSubscriptions(final PCGPBListener listener)
    {
        // Cleared before the fetch, so isUserSubscribed reports false until onPostExecute refills
        // the list, and stays false if the fetch fails.
        mActiveSubscriptions.clear();
        new AsyncTask<String, Integer, List<Bundle>>(){
            @Override
            protected List<Bundle> doInBackground(String... productIds) {
                List<Bundle> finalList = null;
                boolean mMoreItems = true;

                // When unbound, an UpdateSubscribtionsServiceConnection is queued and null is
                // returned, so nothing is reported now.
                if(isServiceAllowed()) {
                    finalList = new ArrayList<>();
                    String continuationToken = null;
                    // Each page's token is sent back for the next page; the loop ends when the
                    // token is null or equals the previous one. With replies carrying "a" and then
                    // null, two calls are made; a non-OK reply or RemoteException stops the loop
                    // but keeps earlier pages.
                    while(mMoreItems) {
                        Bundle activePurchasesBundle;
                        try {
                            activePurchasesBundle = getService().getPurchases(BILLING_VERSION, PACKAGE_NAME, PCBillingItemsType.SUBSCRIPTION, continuationToken);
                            if (activePurchasesBundle != null && getResponseCodeFromBundle(activePurchasesBundle) == RESPONSE_CODE_OK) {
                                finalList.add(activePurchasesBundle);
                                String tmpToken = activePurchasesBundle.getString(CONTINUATION_TOKEN_NAME);
                                mMoreItems = tmpToken != null && !tmpToken.equals(continuationToken);
                                continuationToken = tmpToken;
                            } else {
                                break;
                            }
                        } catch (RemoteException e) {
                            mLog.print(Log.ERROR, e);
                            break;
                        }
                    }
                }else{
                    initService(true, new UpdateSubscribtionsServiceConnection());
                }
                return finalList;
            }

            @Override
            protected void onPostExecute(List<Bundle> skuDataList){
                if(skuDataList != null){
                    // An empty list means the first call already failed; this is logged and the
                    // listener is not called.
                    if(skuDataList.size() < 1) {
                        mLog.print(Log.DEBUG, STATE_NOT_SUBSCRIBED);
                    }else{
                        mActiveSubscriptions = handlePurchases(skuDataList, true);
                        if ( listener != null) {
                            listener.onActiveSubscriptionsUpdated(true, RESPONSE_CODE_OK, mActiveSubscriptions);
                        }
                    }
                }
            }
        }.execute();
    }

    /**
     * Same refresh, reporting to mListener.
     */
    public synchronized static void updateActiveSubscriptions(){
        updateActiveSubscriptions(mListener);
    }

    /**
     * Example: id "plan_12" has its last separator at index 4, so "12" is parsed and the term is
     * 12. Without a separator, lastIndexOf gives -1 and the whole id is parsed; any non-numeric
     * tail, as in "plan_x", leaves the term at 0.
     */
    public static EEOffer skuToOffer(PCGPBSku sku) {
        // The term is the number after the last separator of the sku id
        int term = 0;
        try {
            term = Integer.parseInt(sku.getId().substring(sku.getId().lastIndexOf(SKU_NAME_SPACECHAR) + 1));
        } catch (NumberFormatException e) {
            mLog.print(Log.DEBUG, "Sku without term in the name detected!");
        }

        return new EEOffer(sku.getId(), term, sku.getPrice(), sku.getCurrency(),
                sku.getTitle(), sku.getDescription());
    }

    /**
     * Null in gives null out; otherwise one offer per sku, in the same order.
     */
    public static List<EEOffer> skusToOffers(List<PCGPBSku> skus) {
        List<EEOffer> offers = null;
        if (skus != null) {
            offers = new ArrayList<>();
            for (PCGPBSku sku : skus) {
                offers.add(skuToOffer(sku));
            }
        }
        return offers;
    }

    public static List<EEOffer> getOffersOfSubscribsions() {
        return skusToOffers(mSubscriptions);
    }

    /**
     * "subs" in any case selects mSubscriptions, any other type mInApps; returns the first exact
     * id match, or null.
     */
    public static PCGPBSku getSkuById(String typeProduct, String productId) {
        PCGPBSku sku = null;
        List<PCGPBSku> skus = mInApps;
        if(typeProduct.equalsIgnoreCase(PCBillingItemsType.SUBSCRIPTION)){
            skus = mSubscriptions;
        }
        for (PCGPBSku tmpSku : skus) {
            if (tmpSku.getId().equals(productId)) {
                sku = tmpSku;
                break;
            }
        }
        return sku;
    }
    
    /**
     * Reads only the cached list filled by updateActiveSubscriptions; no remote call is made.
     */
    public static boolean isUserSubscribed(){
        return mActiveSubscriptions.size() > 0;
    }

    public static PCGPBPurchaseItem getFirstActiveSubscription(){
        return !isUserSubscribed() ? null : mActiveSubscriptions.get(0);
    }

    /**
     * Queries a single id and sends the parsed sku to mListener.onSkuDetailsObtained, which is
     * called without a null check, so init or updateInterface must have set a listener.
     */
    public static void getSkuDetails(final String itemId, final Object methodParent)
    {
        final ArrayList<String> itemList = new ArrayList<>();
        itemList.add(itemId);
        final Bundle querySkus = new Bundle();
        querySkus.putStringArrayList(ITEM_ID_LIST_NAME, itemList);

        new AsyncTask<Bundle, Integer, Bundle>(){
            @Override
            protected Bundle doInBackground(Bundle... skuNames) {
                Bundle skuDetails = new Bundle();
                try {
                    // When unbound, a SkuDetailsServiceConnection repeats this query after
                    // connecting, and null makes onPostExecute do nothing.
                    if(!isServiceAllowed()){
                        initService(true, new SkuDetailsServiceConnection(itemId, methodParent));
                        skuDetails = null;
                    }else{
                        skuDetails.putAll(getService().getSkuDetails(BILLING_VERSION, PACKAGE_NAME, mBillingItemsType, skuNames[0]));
                    }
                }catch(RemoteException e){
                    mLog.print(Log.ERROR, e);
                }
                return skuDetails;
            }

            @Override
            protected void onPostExecute(Bundle skuDetails){
                if(skuDetails != null){
                    if(skuDetails.isEmpty()) {
                        mLog.print(Log.ERROR, "GooglePlay Skus not obtained!");
                    }else{
                        PCGPBSku sku = parseSkuData(skuDetails);
                        mListener.onSkuDetailsObtained(true, RESPONSE_CODE_OK, sku);
                    }
                }
            }
        }.execute(querySkus);

    }

    /**
     * Same checks as handleSkuDetails but keeps only the first entry; null when the list is
     * missing or empty or its first entry is malformed JSON.
     */
    private static PCGPBSku parseSkuData(Bundle skuData)
    {
        PCGPBSku sku = null;
        if (skuData.containsKey(SKU_DETAILS_LIST_NAME) == false) {
            int response = getResponseCodeFromBundle(skuData);
            if (response != RESPONSE_CODE_OK) {
                mLog.print(Log.ERROR, "getSkuDetails() failed: " + getResponseDesc(response));
            } else {
                mLog.print(Log.ERROR, "getSkuDetails() returned a bundle with neither an error nor a detail list.");
            }
        } else {
            List<String> details = skuData.getStringArrayList(SKU_DETAILS_LIST_NAME);
            if(details != null && details.size() >= 1) {
                    try {
                        JSONObject object = new JSONObject(details.get(0));
                        sku = new PCGPBSku(object);
                    } catch (JSONException e) {
                        mLog.print(Log.ERROR, e);
                    }
            }
        }
        return sku;
    }

    /**
     * One-shot retry: it leaves mThirdListeners before repeating the query, so a later connect
     * does not run it again.
     */
    private static class SkuDetailsServiceConnection implements ServiceConnection {
        private final String lItemId;
        private final Object lMethodParent;
        public SkuDetailsServiceConnection(String itemId, Object methodParent){
            lItemId = itemId;
            lMethodParent = methodParent;
        }
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            mThirdListeners.remove(this);
            getSkuDetails(lItemId, lMethodParent);
        }
        @Override
        public void onServiceDisconnected(ComponentName name) {}
    }

    /**
     * One-shot retry for subscribe, removed from mThirdListeners before the repeat.
     */
    private static class SubscribeServiceConnection implements ServiceConnection {
        private static String lProduclId;
        public SubscribeServiceConnection(String productId){
            lProduclId = productId;
        }
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            mThirdListeners.remove(this);
            subscribe(lProduclId);
        }
        @Override
        public void onServiceDisconnected(ComponentName name) {}
    }

    /**
     * One-shot retry for the subscription refresh, reporting to mListener.
     */
    private static class UpdateSubscribtionsServiceConnection implements ServiceConnection {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            mThirdListeners.remove(this);
            updateActiveSubscriptions();
        }
        @Override
        public void onServiceDisconnected(ComponentName name) {}
    }

    /**
     * Its String constants are scanned by reflection in setBillingItemsType and in the shared
     * connection, so any String field added here becomes a candidate item type.
     */
    public static class PCBillingItemsType{
        public static final String INAPP        = "inapp";
        public static final String SUBSCRIPTION = "subs";
    }

    /**
     * A held service is the only sign of a live binding used by the calls above.
     */
    private static synchronized boolean isServiceAllowed(){
        return getService() != null;
    }

    /**
     * Posted to the main-looper handler, so it can be called from worker threads. A null or
     * already queued listener is not added twice, and the rebind does nothing while a service is
     * held.
     */
    private synchronized static void initService(final Context context, boolean updateItemsInfo, final ServiceConnection thirdListener){
        // Registering and binding happen on the main thread
        getHandler().post(new Runnable() {
            @Override
            public void run() {
                if(!mThirdListeners.contains(thirdListener) && thirdListener != null){
                    mThirdListeners.add(thirdListener);
                }
                reBindGPBService(context, getConnection());
            }
        });
    }

    /**
     * Uses the stored context; if it has been collected the context is null and no bind happens.
     */
    private synchronized static void initService(boolean updateItemsInfo, ServiceConnection thirdListener){
        initService(mActivityRef.get(), updateItemsInfo, thirdListener);
    }

    /**
     * Recreates the main-looper handler whenever the weak reference has been cleared, so a valid
     * handler is returned.
     */
    private static Handler getHandler(){
        if(mHandlerRef == null || mHandlerRef.get() == null){
            Handler handler = new Handler(Looper.getMainLooper());
            mHandlerRef = new WeakReference<>(handler);
        }
        return mHandlerRef.get();
    }
}
