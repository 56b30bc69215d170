// Stand-in for com.twitter.sdk.android:twitter-core (no registry here serves it).
package com.twitter.sdk.android.core;

public class TwitterException extends RuntimeException {
    public TwitterException(String message) {
        super(message);
    }
}
