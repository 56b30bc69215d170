// Stand-in for com.google.android.gms:play-services-auth (no registry here serves it). Smart Lock is a store
// of the credentials the app saved (in the app's own preferences): request() returns the one saved for the
// requested account types (or a password one), else SIGN_IN_REQUIRED, resolved by the hint picker; the hint
// picker is the system's account picker for the requested account types (Google accounts when none are named).
package com.google.android.gms.auth.api.credentials;

import android.accounts.AccountManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

public class CredentialsApi {
    public PendingIntent getHintPickerIntent(GoogleApiClient client, HintRequest request) {
        String[] types = request.getAccountTypes().length > 0 ? request.getAccountTypes() : new String[]{GoogleApiClient.GOOGLE_ACCOUNT_TYPE};
        Intent picker = AccountManager.newChooseAccountIntent(null, null, types, null, null, null, null);
        return PendingIntent.getActivity(client.getContext(), 0, picker, PendingIntent.FLAG_IMMUTABLE);
    }

    private static SharedPreferences store(GoogleApiClient client) {
        return client.getContext().getSharedPreferences("com.google.android.gms.auth.api.credentials.store", Context.MODE_PRIVATE);
    }

    public PendingResult<Status> save(GoogleApiClient client, Credential credential) {
        store(client).edit()
                .putString("id", credential.getId())
                .putString("name", credential.getName())
                .putString("password", credential.getPassword())
                .putString("account_type", credential.getAccountType())
                .apply();
        return new PendingResult<>(new Status(CommonStatusCodes.SUCCESS));
    }

    public PendingResult<CredentialRequestResult> request(GoogleApiClient client, CredentialRequest request) {
        SharedPreferences store = store(client);
        String id = store.getString("id", null);
        String password = store.getString("password", null);
        String accountType = store.getString("account_type", null);
        Credential found = null;
        if (id != null && ((password != null && request.isPasswordLoginSupported())
                || (accountType != null && request.getAccountTypes().contains(accountType)))) {
            found = new Credential(id, store.getString("name", null), password, accountType, null);
        }
        final Credential credential = found;
        // with none saved, the status is resolved by picking one of the device's accounts (the hint picker)
        final Status status = credential != null ? new Status(CommonStatusCodes.SUCCESS)
                : new Status(CommonStatusCodes.SIGN_IN_REQUIRED, getHintPickerIntent(client, new HintRequest.Builder().setEmailAddressIdentifierSupported(true).build()));
        return new PendingResult<CredentialRequestResult>(new CredentialRequestResult() {
            @Override
            public Credential getCredential() {
                return credential;
            }

            @Override
            public Status getStatus() {
                return status;
            }
        });
    }
}
