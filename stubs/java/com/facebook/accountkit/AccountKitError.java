// Stand-in for com.facebook.android:account-kit-sdk (no registry here serves it): why a login failed.
package com.facebook.accountkit;

public class AccountKitError {
    private final String userFacingMessage;

    public AccountKitError(String userFacingMessage) {
        this.userFacingMessage = userFacingMessage;
    }

    public String getUserFacingMessage() {
        return userFacingMessage;
    }
}
