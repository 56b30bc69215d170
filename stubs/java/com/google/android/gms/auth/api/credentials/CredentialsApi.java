// Stand-in for com.google.android.gms:play-services-auth (no registry here serves it). The hint picker is
// the system's account picker for the requested account types (Google accounts when none are named).
package com.google.android.gms.auth.api.credentials;

import android.accounts.AccountManager;
import android.app.PendingIntent;
import android.content.Intent;

import com.google.android.gms.common.api.GoogleApiClient;

public class CredentialsApi {
    public PendingIntent getHintPickerIntent(GoogleApiClient client, HintRequest request) {
        String[] types = request.getAccountTypes().length > 0 ? request.getAccountTypes() : new String[]{GoogleApiClient.GOOGLE_ACCOUNT_TYPE};
        Intent picker = AccountManager.newChooseAccountIntent(null, null, types, null, null, null, null);
        return PendingIntent.getActivity(client.getContext(), 0, picker, PendingIntent.FLAG_IMMUTABLE);
    }
}
