// Stand-in for com.google.android.gms:play-services-auth (no registry here serves it): what a Google
// sign-in asks for.
package com.google.android.gms.auth.api.signin;

public class GoogleSignInOptions {
    public static final GoogleSignInOptions DEFAULT_SIGN_IN = new GoogleSignInOptions(false, true);

    private final boolean requestEmail;
    private final boolean requestProfile;

    GoogleSignInOptions(boolean requestEmail, boolean requestProfile) {
        this.requestEmail = requestEmail;
        this.requestProfile = requestProfile;
    }

    public boolean isEmailRequested() {
        return requestEmail;
    }

    public static final class Builder {
        private boolean requestEmail;
        private boolean requestProfile;

        public Builder(GoogleSignInOptions options) {
            this.requestEmail = options.requestEmail;
            this.requestProfile = options.requestProfile;
        }

        public Builder requestEmail() {
            requestEmail = true;
            return this;
        }

        public Builder requestProfile() {
            requestProfile = true;
            return this;
        }

        public GoogleSignInOptions build() {
            return new GoogleSignInOptions(requestEmail, requestProfile);
        }
    }
}
