/*
 * Fetches a Google Cloud Messaging token on a background thread, stores it as the client ID and
 * reports each token change. The class-locked singleton runs onTokenRefresh(context), then
 * registerClient, whose AsyncTask retries InstanceID.getToken and hands the result to setClientID
 * on the main thread. setClientID passes the old and new token to DEFAULT_GCM_INTERFACE. That
 * default posts both tokens and the device UID to the configured notification API and forwards the
 * call and the reply to the interface set through setGCMInterface. Within a process the first
 * token has an empty predecessor, so that first change is neither posted nor forwarded.
 */
package com.talvelio.lib.googlecloudmessaging;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.google.android.gms.iid.InstanceID;
import com.talvelio.lib.PCDeviceProfile;
import com.talvelio.lib.PCLog;
import com.talvelio.lib.PCUtils;
import com.talvelio.lib.notificationkit.PCNotificationConfig;
import com.talvelio.lib.webkit.PCRequestListener;
import com.talvelio.lib.webkit.PCRequestProperties;
import com.talvelio.lib.webkit.PCWebUtils;

import java.io.IOException;
import java.net.URLConnection;

import org.json.JSONObject;

public class PCGCMManager
{
    private static final String LOG_TAG = "GCM Manager";
    private static final PCLog mLog = new PCLog(LOG_TAG);


    /**
     * Name of the string resource that getSenderID looks up to get the sender ID.
     */
    public final static String GCM_ID_KEY = "gcm_defaultSenderId";


    /** Google Cloud messaging interface */
    public interface PCGCMInterface extends PCRequestListener
    {
        /**
         * Receives the previous and new token; the API reply arrives separately through
         * onRequestCompleted, inherited from PCRequestListener.
         */
        public abstract void onTokenRefresh(Context context, String oldToken, String newToken);
    }


    private static final PCGCMInterface DEFAULT_GCM_INTERFACE = new PCGCMInterface() {
            @Override
            public void onTokenRefresh(Context context, String oldToken, String newToken)
            {
                // An empty old token skips everything here, including the forward to the custom
                // interface.
                if (!oldToken.isEmpty()) {
                    JSONObject postObj = null;
                    PCRequestProperties requestProps = null;

                    // check token api and post data
                    if ((PCNotificationConfig.GCM_TOKEN_API != null) && !PCNotificationConfig.GCM_TOKEN_API.isEmpty())
                    {
                        // The device profile must exist because its UID goes into the posted body.
                        if (PCDeviceProfile.getInstance() == null)
                            PCDeviceProfile.initDefaultProfile(context);

                        final String JSON_GCM_TOKEN = "{\"%s\":\"%s\", \"%s\":\"%s\", \"%s\":\"%s\"}";
                        // Builds a three-pair object: device ID, old token and new token, under
                        // keys from PCNotificationConfig, with the values placed straight into the
                        // quoted template.
                        postObj = PCUtils.stringToJSON(String.format(JSON_GCM_TOKEN, PCNotificationConfig.DATA_KEY_DEVICE_ID, PCDeviceProfile.getInstance().getDeviceUID(), PCNotificationConfig.DATA_KEY_GCM_TOKEN_OLD, oldToken, PCNotificationConfig.DATA_KEY_GCM_TOKEN_NEW, newToken));

                        // No separator is added, so the base URL and the endpoint must join into a
                        // valid URL as configured.
                        String apiUrl = PCNotificationConfig.NOTIFICATION_API_URL.concat(PCNotificationConfig.GCM_TOKEN_API);
                        requestProps = new PCRequestProperties(apiUrl, "POST");
                        requestProps.setHeader("Accept", "application/json");
                        requestProps.setHeader("Content-type", "application/json");
                        requestProps.setDoInput(true);
                        requestProps.setDoOutput(true);
                        requestProps.setUseCaches(false);
                        if (PCNotificationConfig.NOTIFICATION_API_USES_AUTHENTIFICATION)
                            requestProps.setBasicAuthentication(PCNotificationConfig.NOTIFICATION_API_ACCOUNT, PCNotificationConfig.NOTIFICATION_API_PASSWORD);
                    }
                    else {
                        mLog.print(Log.ERROR, "GCM token set failed. Please specify API function!");
                    }

                    // The custom interface is told before the request is sent, and also when no
                    // API is configured.
                    if (getInstance().getGCMInterface() != null)
                        getInstance().getGCMInterface().onTokenRefresh(context, oldToken, newToken);

                    // postObj is set only in the configured branch, so requestProps is set too;
                    // passing this routes the reply to onRequestCompleted below.
                    if (postObj != null)
                        PCWebUtils.sendJSON(requestProps, postObj, this);
                }
            }


            @Override
            public void onRequestCompleted(URLConnection urlConnection, int resultCode, String responseData)
            {
                if (getInstance().getGCMInterface() != null)
                    getInstance().getGCMInterface().onRequestCompleted(urlConnection, resultCode, responseData);
            }
        };


    /**
     * Starts empty, which makes the first refresh count as having no old token.
     */
    private volatile String mClientId = "";
    public synchronized String getClientId()
    {
        return mClientId;
    }


    private String mSenderID;
    /**
     * Resolved lazily; if the resource is missing the value stays null and the lookup repeats on
     * the next call.
     */
    private synchronized String getSenderID(Context context)
    {
        if (mSenderID == null) {
            int gcmID = PCUtils.getResId(context, GCM_ID_KEY, "string");
            if (gcmID > 0)
                mSenderID = context.getString(gcmID);
        }

        return mSenderID;
    }


    private static PCGCMManager mInstance;
    public static synchronized PCGCMManager getInstance()
    {
        if (mInstance == null) mInstance = initInstance();
        return mInstance;
    }

    // Private GCM manager interface
    private PCGCMInterface mGCMInterface;
    /**
     * May be left null; each call site checks before use.
     */
    public void setGCMInterface(PCGCMInterface gcmInterface)
    {
        mGCMInterface = gcmInterface;
    }

    private static PCGCMManager initInstance()
    {
        return new PCGCMManager();
    }

    /**
     * Captures the previous token before overwriting it; a null token is stored as an empty
     * string, and the callback runs while this object's lock is held.
     */
    private synchronized void setClientID(Context context, String clientID)
    {
        String oldToken = String.format("%s", mClientId);
        mClientId = (clientID == null) ? "" : clientID;
        PCGCMManager.getDefaultGCMInterface().onTokenRefresh(context, oldToken, mClientId);
    }

    private synchronized void setSenderID(String senderID)
    {
        mSenderID = senderID;
    }

    public void registerClient(final Context context)
    {
        // do registration
        new AsyncTask<Context, Void, String> (){
            private String msg;

            @Override
            protected String doInBackground(Context... params)
            {
                String clientId = null;
                // Repeats until getToken returns non-null, pausing 500 ms after each IOException;
                // there is no attempt limit.
                while (clientId == null) {
                    try {
                        InstanceID instanceID = InstanceID.getInstance(params[0]);
                        clientId = instanceID.getToken(getSenderID(params[0]), "GCM", null);

                        msg = String.format("Device registered in GCM, client ID: %s", clientId);

                    } catch (IOException e) {
                        mLog.print(Log.WARN, String.format("Error register device in GCM service: %s.", e.getMessage()));

                        // wait a moment and retry until a token is received
                        try {
                            Thread.sleep(500);
                        } catch (InterruptedException e1) {
                            // An interrupt is only printed and the loop continues.
                            e1.printStackTrace();
                        }
                    }
                }

                return clientId;
            }

            @Override
            protected void onPostExecute(String result)
            {
                mLog.print(Log.INFO, msg);

                // An empty token leaves the stored client ID and callbacks untouched.
                if (!result.isEmpty())
                    setClientID(context, result);
            }

        }.execute(context, null, null);
    }

    public PCGCMInterface getGCMInterface()
    {
        return mGCMInterface;
    }

    public static PCGCMInterface getDefaultGCMInterface()
    {
        return DEFAULT_GCM_INTERFACE;
    }

    /**
     * Uses the application context, so the background task holds no reference to the caller's own
     * context.
     */
    public static void onTokenRefresh(Context context)
    {
        mLog.print(Log.DEBUG, "onTokenRefresh( )");
        getInstance().registerClient(context.getApplicationContext());
    }
}
