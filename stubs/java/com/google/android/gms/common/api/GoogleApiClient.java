// Stand-in for com.google.android.gms:play-services-base (no registry here serves it). Connecting signs in
// with the Google account the person has on the device (AccountManager, type "com.google"); with none, the
// connection fails with a resolution that lets them pick or add one, after which connecting again succeeds.
package com.google.android.gms.common.api;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;

import com.google.android.gms.common.ConnectionResult;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class GoogleApiClient {
    /** The account type of Google accounts. */
    public static final String GOOGLE_ACCOUNT_TYPE = "com.google";

    public interface ConnectionCallbacks {
        void onConnected(Bundle connectionHint);

        void onConnectionSuspended(int cause);
    }

    public interface OnConnectionFailedListener {
        void onConnectionFailed(ConnectionResult result);
    }

    private final Context context;
    private final Set<Api<?>> apis;
    private final List<ConnectionCallbacks> connectionCallbacks;
    private final List<OnConnectionFailedListener> failedListeners;
    private String accountName;
    private boolean connecting;

    GoogleApiClient(Context context, Set<Api<?>> apis, List<ConnectionCallbacks> callbacks, List<OnConnectionFailedListener> failedListeners) {
        this.context = context;
        this.apis = apis;
        this.connectionCallbacks = callbacks;
        this.failedListeners = failedListeners;
    }

    public Context getContext() {
        return context;
    }

    /** The name of the signed-in account, or null when not connected. */
    public String getAccountName() {
        return accountName;
    }

    public boolean isConnected() {
        return accountName != null;
    }

    public boolean isConnecting() {
        return connecting;
    }

    public void connect() {
        if (isConnected() || connecting) {
            return;
        }
        connecting = true;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                connecting = false;
                Account[] accounts = AccountManager.get(context).getAccountsByType(GOOGLE_ACCOUNT_TYPE);
                if (accounts.length > 0) {
                    // When several Google accounts are on the device, this stub takes the first
                    // one without asking. The real client signs in through Google Play services.
                    accountName = accounts[0].name;
                    for (ConnectionCallbacks callbacks : new ArrayList<>(connectionCallbacks)) {
                        callbacks.onConnected(null);
                    }
                } else {
                    ConnectionResult result = new ConnectionResult(ConnectionResult.SIGN_IN_REQUIRED,
                            PendingIntent.getActivity(context, 0, chooseAccountIntent(), PendingIntent.FLAG_IMMUTABLE));
                    for (OnConnectionFailedListener listener : new ArrayList<>(failedListeners)) {
                        listener.onConnectionFailed(result);
                    }
                }
            }
        });
    }

    public void disconnect() {
        accountName = null;
        connecting = false;
    }

    /** The system's screen for picking (or adding) a Google account. */
    public static Intent chooseAccountIntent() {
        return AccountManager.newChooseAccountIntent(null, null, new String[]{GOOGLE_ACCOUNT_TYPE}, null, null, null, null);
    }

    public static final class Builder {
        private final Context context;
        private final Set<Api<?>> apis = new LinkedHashSet<>();
        private final List<ConnectionCallbacks> callbacks = new ArrayList<>();
        private final List<OnConnectionFailedListener> failedListeners = new ArrayList<>();
        private boolean autoManage;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder addApi(Api<?> api) {
            apis.add(api);
            return this;
        }

        public <O> Builder addApi(Api<O> api, O options) {
            // The options are dropped in this stub, while the real builder passes them to the API.
            apis.add(api);
            return this;
        }

        public Builder addConnectionCallbacks(ConnectionCallbacks listener) {
            callbacks.add(listener);
            return this;
        }

        public Builder addOnConnectionFailedListener(OnConnectionFailedListener listener) {
            failedListeners.add(listener);
            return this;
        }

        /** The client connects at once and stays connected while the activity lives. */
        public Builder enableAutoManage(FragmentActivity activity, OnConnectionFailedListener listener) {
            // The activity is ignored here. The real client connects and disconnects along with
            // the activity's lifecycle, but this one connects once in build() and never
            // disconnects by itself.
            autoManage = true;
            if (listener != null) {
                failedListeners.add(listener);
            }
            return this;
        }

        public GoogleApiClient build() {
            GoogleApiClient client = new GoogleApiClient(context, apis, callbacks, failedListeners);
            if (autoManage) {
                client.connect();
            }
            return client;
        }
    }
}
