// Stand-in for com.google.android.gms:play-services-plus (no registry here serves it): the Google+ API and
// the name of the account that a connected client signed in with.
package com.google.android.gms.plus;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;

public final class Plus {
    public static final Api<Void> API = new Api<>("Plus.API");
    public static final Account AccountApi = new Account();

    private Plus() {
    }

    public static class Account {
        public String getAccountName(GoogleApiClient client) {
            if (!client.isConnected()) {
                throw new IllegalStateException("GoogleApiClient must be connected.");
            }
            return client.getAccountName();
        }
    }
}
