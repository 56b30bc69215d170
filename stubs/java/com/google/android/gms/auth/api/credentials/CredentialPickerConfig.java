// Stand-in for com.google.android.gms:play-services-auth (no registry here serves it): how the credential
// picker looks.
package com.google.android.gms.auth.api.credentials;

public final class CredentialPickerConfig {
    private final boolean showAddAccountButton;
    private final boolean showCancelButton;
    private final int prompt;

    CredentialPickerConfig(Builder builder) {
        this.showAddAccountButton = builder.showAddAccountButton;
        this.showCancelButton = builder.showCancelButton;
        this.prompt = builder.prompt;
    }

    public boolean shouldShowAddAccountButton() {
        return showAddAccountButton;
    }

    public boolean shouldShowCancelButton() {
        return showCancelButton;
    }

    public static class Builder {
        private boolean showAddAccountButton;
        private boolean showCancelButton = true;
        private int prompt = 1;

        public Builder setShowAddAccountButton(boolean show) {
            this.showAddAccountButton = show;
            return this;
        }

        public Builder setShowCancelButton(boolean show) {
            this.showCancelButton = show;
            return this;
        }

        public Builder setPrompt(int prompt) {
            this.prompt = prompt;
            return this;
        }

        public CredentialPickerConfig build() {
            return new CredentialPickerConfig(this);
        }
    }
}
