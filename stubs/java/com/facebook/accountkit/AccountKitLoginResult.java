// Stand-in for com.facebook.android:account-kit-sdk (no registry here serves it): the result that
// AccountKitActivity returns under RESULT_KEY.
package com.facebook.accountkit;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * This is a class here, unlike the SDK, where it is an interface that also offers an authorization
 * code for the CODE response type.
 */
public class AccountKitLoginResult implements Parcelable {
    public static final String RESULT_KEY = "account_kit_log_in_result";

    private final AccessToken accessToken;
    private final String errorMessage;
    private final boolean cancelled;

    public AccountKitLoginResult(AccessToken accessToken, String errorMessage, boolean cancelled) {
        this.accessToken = accessToken;
        this.errorMessage = errorMessage;
        this.cancelled = cancelled;
    }

    public AccessToken getAccessToken() {
        return accessToken;
    }

    public AccountKitError getError() {
        return errorMessage == null ? null : new AccountKitError(errorMessage);
    }

    public boolean wasCancelled() {
        return cancelled;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(accessToken, flags);
        dest.writeString(errorMessage);
        dest.writeInt(cancelled ? 1 : 0);
    }

    public static final Creator<AccountKitLoginResult> CREATOR = new Creator<AccountKitLoginResult>() {
        @Override
        public AccountKitLoginResult createFromParcel(Parcel in) {
            AccessToken token = in.readParcelable(AccessToken.class.getClassLoader());
            return new AccountKitLoginResult(token, in.readString(), in.readInt() == 1);
        }

        @Override
        public AccountKitLoginResult[] newArray(int size) {
            return new AccountKitLoginResult[size];
        }
    };
}
