// Stand-in for com.google.android.gms:play-services-auth (no registry here serves it).
package com.google.android.gms.auth.api.credentials;

public final class IdToken {
    private final String accountType;
    private final String idToken;

    public IdToken(String accountType, String idToken) {
        this.accountType = accountType;
        this.idToken = idToken;
    }

    public String getAccountType() {
        return accountType;
    }

    public String getIdToken() {
        return idToken;
    }
}
