/*
 * Stand-in helper (not an outside class itself): makes REAL com.google.android.gms.common.api.Api
 * objects for the Google Play services parts no registry serves and that are not rebuilt
 * (play-services-plus Plus.API, play-services-appindexing AppIndex.API), so the real
 * GoogleApiClient.Builder.addApi(...) of play-services-base 16.0.1 takes them. Its client talks to
 * no service and needs no Google Play services on the device: as a BaseGmsClient does, connect()
 * reports a successful binding and getRemoteService() reports the client connected, both on the
 * GoogleApiClient's looper.
 */
package com.talvelio.stubs.gms;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.Feature;
import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.common.internal.BaseGmsClient;
import com.google.android.gms.common.internal.ClientSettings;
import com.google.android.gms.common.internal.IAccountAccessor;

import java.io.FileDescriptor;
import java.io.PrintWriter;
import java.util.Set;

/**
 * Builds Api objects for GoogleApiClient.Builder.addApi whose client keeps only a connected flag:
 * connect() sets it in a post to the handler and reports a successful binding, getRemoteService()
 * posts onConnected(null) only while the flag is set, and disconnect() clears it. isConnecting()
 * stays false even before the posted report runs, unlike a BaseGmsClient, which reports connecting
 * while it binds.
 */
public final class StandInApi {

    private StandInApi() {}

    public static Api<Api.ApiOptions.NoOptions> create(String name) {
        return new Api<>(name, new ClientBuilder(), new Api.ClientKey<StandInClient>());
    }

    private static final class ClientBuilder extends Api.AbstractClientBuilder<StandInClient, Api.ApiOptions.NoOptions> {
        @Override
        public StandInClient buildClient(Context context, Looper looper, ClientSettings settings, Api.ApiOptions.NoOptions options,
                                         GoogleApiClient.ConnectionCallbacks callbacks, GoogleApiClient.OnConnectionFailedListener failedListener) {
            return new StandInClient(looper, callbacks);
        }
    }

    private static final class StandInClient implements Api.Client {
        private final Handler mHandler;
        private final GoogleApiClient.ConnectionCallbacks mCallbacks;
        private volatile boolean mConnected = false;

        StandInClient(Looper looper, GoogleApiClient.ConnectionCallbacks callbacks) {
            mHandler = new Handler(looper != null ? looper : Looper.getMainLooper());
            mCallbacks = callbacks;
        }

        @Override
        public void connect(final BaseGmsClient.ConnectionProgressReportCallbacks callbacks) {
            // GoogleApiClient accepts the report only on its own handler thread.
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    mConnected = true;
                    callbacks.onReportServiceBinding(ConnectionResult.RESULT_SUCCESS);
                }
            });
        }

        @Override
        public void disconnect() { mConnected = false; }

        @Override
        public boolean isConnected() { return mConnected; }

        @Override
        public boolean isConnecting() { return false; }

        @Override
        public void getRemoteService(IAccountAccessor accountAccessor, Set<Scope> scopes) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (mConnected && mCallbacks != null) {
                        mCallbacks.onConnected(null);
                    }
                }
            });
        }

        @Override
        public boolean requiresSignIn() { return false; }

        @Override
        public void onUserSignOut(BaseGmsClient.SignOutCallbacks callbacks) { callbacks.onSignOutComplete(); }

        @Override
        public boolean requiresAccount() { return false; }

        @Override
        public boolean requiresGooglePlayServices() { return false; }

        @Override
        public boolean providesSignIn() { return false; }

        @Override
        public Intent getSignInIntent() { return null; }

        @Override
        public void dump(String prefix, FileDescriptor fd, PrintWriter writer, String[] args) {}

        @Override
        public IBinder getServiceBrokerBinder() { return null; }

        @Override
        public Feature[] getRequiredFeatures() { return new Feature[0]; }

        @Override
        public String getEndpointPackageName() { return "com.google.android.gms"; }

        @Override
        public int getMinApkVersion() { return 0; }

        @Override
        public Feature[] getAvailableFeatures() { return new Feature[0]; }
    }
}
