// Stand-in for com.facebook:facebook-android-sdk (no registry here serves it): the result callback of a login.
package com.facebook;

public interface FacebookCallback<RESULT> {
    void onSuccess(RESULT result);

    void onCancel();

    void onError(FacebookException error);
}
