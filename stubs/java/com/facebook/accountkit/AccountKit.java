// Stand-in for com.facebook.android:account-kit-sdk (no registry here serves it): holds the token of the
// last phone login (saved by AccountKitActivity) until logOut().
package com.facebook.accountkit;

import android.content.Context;
import android.content.SharedPreferences;

public final class AccountKit {
    private static final String PREFS = "com.facebook.accountkit";
    private static Context appContext;

    public static void initialize(Context context) {
        appContext = context.getApplicationContext();
    }

    private static SharedPreferences prefs() {
        if (appContext == null) {
            throw new IllegalStateException("AccountKit.initialize() was not called");
        }
        return appContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public static AccessToken getCurrentAccessToken() {
        String token = prefs().getString("token", null);
        return token == null ? null : new AccessToken(token, prefs().getString("account_id", null));
    }

    /** Called by the login screen when a login succeeds. */
    public static void setCurrentAccessToken(Context context, AccessToken token) {
        initialize(context);
        prefs().edit().putString("token", token.getToken()).putString("account_id", token.getAccountId()).apply();
    }

    public static void logOut() {
        prefs().edit().clear().apply();
    }
}
