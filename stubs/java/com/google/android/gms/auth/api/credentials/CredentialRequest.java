// Stand-in for com.google.android.gms:play-services-auth (no registry here serves it): which saved
// credentials (Smart Lock) the app asks for.
package com.google.android.gms.auth.api.credentials;

import java.util.Arrays;
import java.util.List;

public final class CredentialRequest {
    private final boolean passwordLoginSupported;
    private final List<String> accountTypes;

    CredentialRequest(Builder builder) {
        this.passwordLoginSupported = builder.passwordLoginSupported;
        this.accountTypes = Arrays.asList(builder.accountTypes);
    }

    public boolean isPasswordLoginSupported() {
        return passwordLoginSupported;
    }

    /**
     * Returns a List here, while Play services' CredentialRequest.getAccountTypes returns a String
     * array.
     */
    public List<String> getAccountTypes() {
        return accountTypes;
    }

    public static final class Builder {
        private boolean passwordLoginSupported;
        private String[] accountTypes = new String[0];

        public Builder setPasswordLoginSupported(boolean supported) {
            this.passwordLoginSupported = supported;
            return this;
        }

        public Builder setAccountTypes(String... accountTypes) {
            this.accountTypes = accountTypes == null ? new String[0] : accountTypes;
            return this;
        }

        public CredentialRequest build() {
            if (!passwordLoginSupported && accountTypes.length == 0) {
                throw new IllegalStateException("At least one authentication method must be specified");
            }
            return new CredentialRequest(this);
        }
    }
}
