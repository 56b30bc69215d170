// Stand-in for com.facebook.android:account-kit-sdk (no registry here serves it): how the login screen runs.
package com.facebook.accountkit.ui;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Keeps only the login, response and title types, while the SDK's configuration builder also sets
 * country codes, initial phone numbers and other options.
 */
public final class AccountKitConfiguration implements Parcelable {
    private final LoginType loginType;
    private final AccountKitActivity.ResponseType responseType;
    private final AccountKitActivity.TitleType titleType;

    AccountKitConfiguration(LoginType loginType, AccountKitActivity.ResponseType responseType, AccountKitActivity.TitleType titleType) {
        this.loginType = loginType;
        this.responseType = responseType;
        this.titleType = titleType;
    }

    public LoginType getLoginType() {
        return loginType;
    }

    public AccountKitActivity.ResponseType getResponseType() {
        return responseType;
    }

    public AccountKitActivity.TitleType getTitleType() {
        return titleType;
    }

    public static class AccountKitConfigurationBuilder {
        private final LoginType loginType;
        private final AccountKitActivity.ResponseType responseType;
        private AccountKitActivity.TitleType titleType = AccountKitActivity.TitleType.LOGIN;

        public AccountKitConfigurationBuilder(LoginType loginType, AccountKitActivity.ResponseType responseType) {
            this.loginType = loginType;
            this.responseType = responseType;
        }

        public AccountKitConfigurationBuilder setTitleType(AccountKitActivity.TitleType titleType) {
            this.titleType = titleType;
            return this;
        }

        public AccountKitConfiguration build() {
            return new AccountKitConfiguration(loginType, responseType, titleType);
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(loginType.name());
        dest.writeString(responseType.name());
        dest.writeString(titleType.name());
    }

    public static final Creator<AccountKitConfiguration> CREATOR = new Creator<AccountKitConfiguration>() {
        @Override
        public AccountKitConfiguration createFromParcel(Parcel in) {
            return new AccountKitConfiguration(LoginType.valueOf(in.readString()),
                    AccountKitActivity.ResponseType.valueOf(in.readString()),
                    AccountKitActivity.TitleType.valueOf(in.readString()));
        }

        @Override
        public AccountKitConfiguration[] newArray(int size) {
            return new AccountKitConfiguration[size];
        }
    };
}
