// Stand-in for com.google.android.gms:play-services-auth (no registry here serves it).
package com.google.android.gms.auth;

public class GoogleAuthException extends Exception {
    public GoogleAuthException(String message) {
        super(message);
    }
}
