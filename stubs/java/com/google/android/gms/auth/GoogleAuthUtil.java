// Stand-in for com.google.android.gms:play-services-auth (no registry here serves it). Issues OAuth tokens
// for a Google account that is on the device (AccountManager, type "com.google"): the token is made from the
// account's name and the scope, so the app's server stand-in can tell who signed in. An account that is not
// on the device is a recoverable failure whose intent lets the person pick or add one.
package com.google.android.gms.auth;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.util.Base64;

import com.google.android.gms.common.api.GoogleApiClient;

import java.io.IOException;
import java.nio.charset.Charset;
import java.util.HashSet;
import java.util.Set;

public final class GoogleAuthUtil {
    private static final Set<String> issuedTokens = new HashSet<>();

    private GoogleAuthUtil() {
    }

    public static String getToken(Context context, String accountName, String scope)
            throws IOException, UserRecoverableAuthException, GoogleAuthException {
        if (accountName == null || scope == null) {
            throw new IllegalArgumentException("Account name and scope must be given");
        }
        boolean onDevice = false;
        for (Account account : AccountManager.get(context).getAccountsByType(GoogleApiClient.GOOGLE_ACCOUNT_TYPE)) {
            if (account.name.equalsIgnoreCase(accountName)) {
                onDevice = true;
                break;
            }
        }
        if (!onDevice) {
            throw new UserRecoverableAuthException("NeedPermission", GoogleApiClient.chooseAccountIntent());
        }
        String token = "g." + Base64.encodeToString((accountName.toLowerCase() + " " + scope).getBytes(Charset.forName("UTF-8")),
                Base64.NO_WRAP | Base64.URL_SAFE);
        synchronized (issuedTokens) {
            issuedTokens.add(token);
        }
        return token;
    }

    public static void clearToken(Context context, String token) throws GoogleAuthException, IOException {
        synchronized (issuedTokens) {
            issuedTokens.remove(token);
        }
    }
}
