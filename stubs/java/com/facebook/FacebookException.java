// Stand-in for com.facebook:facebook-android-sdk (no registry here serves it): the SDK's error type.
package com.facebook;

public class FacebookException extends RuntimeException {
    public FacebookException(String message) {
        super(message);
    }

    public FacebookException(String message, Throwable cause) {
        super(message, cause);
    }
}
