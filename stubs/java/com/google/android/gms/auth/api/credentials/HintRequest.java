// Stand-in for com.google.android.gms:play-services-auth (no registry here serves it): what the hint
// picker offers.
package com.google.android.gms.auth.api.credentials;

public final class HintRequest {
    private final CredentialPickerConfig hintPickerConfig;
    private final boolean emailAddressIdentifierSupported;
    private final boolean phoneNumberIdentifierSupported;
    private final String[] accountTypes;

    HintRequest(Builder builder) {
        this.hintPickerConfig = builder.hintPickerConfig;
        this.emailAddressIdentifierSupported = builder.emailAddressIdentifierSupported;
        this.phoneNumberIdentifierSupported = builder.phoneNumberIdentifierSupported;
        this.accountTypes = builder.accountTypes;
    }

    public CredentialPickerConfig getHintPickerConfig() {
        return hintPickerConfig;
    }

    public boolean isEmailAddressIdentifierSupported() {
        return emailAddressIdentifierSupported;
    }

    public String[] getAccountTypes() {
        return accountTypes;
    }

    public static final class Builder {
        private CredentialPickerConfig hintPickerConfig = new CredentialPickerConfig.Builder().build();
        private boolean emailAddressIdentifierSupported;
        private boolean phoneNumberIdentifierSupported;
        private String[] accountTypes = new String[0];

        public Builder setHintPickerConfig(CredentialPickerConfig config) {
            this.hintPickerConfig = config;
            return this;
        }

        public Builder setEmailAddressIdentifierSupported(boolean supported) {
            this.emailAddressIdentifierSupported = supported;
            return this;
        }

        public Builder setPhoneNumberIdentifierSupported(boolean supported) {
            this.phoneNumberIdentifierSupported = supported;
            return this;
        }

        public Builder setAccountTypes(String... accountTypes) {
            this.accountTypes = accountTypes == null ? new String[0] : accountTypes;
            return this;
        }

        public HintRequest build() {
            if (!emailAddressIdentifierSupported && !phoneNumberIdentifierSupported && accountTypes.length == 0) {
                throw new IllegalStateException("At least one authentication method must be specified");
            }
            return new HintRequest(this);
        }
    }
}
