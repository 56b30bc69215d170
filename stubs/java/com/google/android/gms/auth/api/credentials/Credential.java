// Stand-in for com.google.android.gms:play-services-auth (no registry here serves it): a saved or hinted
// sign-in credential (id, name, password, account type, id tokens).
package com.google.android.gms.auth.api.credentials;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

public class Credential implements Parcelable {
    public static final String EXTRA_KEY = "com.google.android.gms.credentials.Credential";

    private final String id;
    private final String name;
    private final String password;
    private final String accountType;
    private final List<IdToken> idTokens;

    public Credential(String id, String name, String password, String accountType, List<IdToken> idTokens) {
        this.id = id;
        this.name = name;
        this.password = password;
        this.accountType = accountType;
        this.idTokens = idTokens == null ? new ArrayList<IdToken>() : idTokens;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getPassword() {
        return password;
    }

    public String getAccountType() {
        return accountType;
    }

    public List<IdToken> getIdTokens() {
        return idTokens;
    }

    public static class Builder {
        private final String id;
        private String name;
        private String password;
        private String accountType;

        public Builder(String id) {
            this.id = id;
        }

        public Builder setName(String name) {
            this.name = name;
            return this;
        }

        public Builder setPassword(String password) {
            this.password = password;
            return this;
        }

        public Builder setAccountType(String accountType) {
            this.accountType = accountType;
            return this;
        }

        public Credential build() {
            if (password != null && accountType != null) {
                throw new IllegalStateException("Only one of password or accountType may be set");
            }
            return new Credential(id, name, password, accountType, null);
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeString(name);
        dest.writeString(password);
        dest.writeString(accountType);
        dest.writeInt(idTokens.size());
        for (IdToken token : idTokens) {
            dest.writeString(token.getAccountType());
            dest.writeString(token.getIdToken());
        }
    }

    public static final Creator<Credential> CREATOR = new Creator<Credential>() {
        @Override
        public Credential createFromParcel(Parcel in) {
            String id = in.readString();
            String name = in.readString();
            String password = in.readString();
            String accountType = in.readString();
            int count = in.readInt();
            List<IdToken> tokens = new ArrayList<>();
            for (int i = 0; i < count; i++) {
                tokens.add(new IdToken(in.readString(), in.readString()));
            }
            return new Credential(id, name, password, accountType, tokens);
        }

        @Override
        public Credential[] newArray(int size) {
            return new Credential[size];
        }
    };
}
