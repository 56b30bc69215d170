// Stand-in for com.twitter.sdk.android:twitter-core (no registry here serves it): an OAuth 1.0a token.
package com.twitter.sdk.android.core;

public class TwitterAuthToken {
    public final String token;
    public final String secret;

    public TwitterAuthToken(String token, String secret) {
        this.token = token;
        this.secret = secret;
    }
}
