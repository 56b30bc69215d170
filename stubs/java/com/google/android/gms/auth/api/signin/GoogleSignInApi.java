// Stand-in for com.google.android.gms:play-services-auth (no registry here serves it). Signing in is picking
// a Google account on the system's account picker; the result carries the account that was picked.
package com.google.android.gms.auth.api.signin;

import android.accounts.AccountManager;
import android.content.Intent;
import android.text.TextUtils;

import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

public class GoogleSignInApi {
    public static final int SIGN_IN_CANCELLED = 12501;

    public Intent getSignInIntent(GoogleApiClient client) {
        return GoogleApiClient.chooseAccountIntent();
    }

    public GoogleSignInResult getSignInResultFromIntent(Intent data) {
        String name = data == null ? null : data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
        if (TextUtils.isEmpty(name)) {
            return new GoogleSignInResult(null, new Status(SIGN_IN_CANCELLED));
        }
        String displayName = name.contains("@") ? name.substring(0, name.indexOf('@')) : name;
        // The id is the lowercased name's hash read as an unsigned number, so a hash of -1 gives
        // 4294967295. The real API returns the account's own Google id.
        String id = Long.toString(name.toLowerCase().hashCode() & 0xffffffffL);
        return new GoogleSignInResult(new GoogleSignInAccount(id, name, displayName), new Status(CommonStatusCodes.SUCCESS));
    }

    public PendingResult<Status> signOut(GoogleApiClient client) {
        client.disconnect();
        return new PendingResult<>(new Status(CommonStatusCodes.SUCCESS));
    }
}
