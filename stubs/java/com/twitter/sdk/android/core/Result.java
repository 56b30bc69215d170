// Stand-in for com.twitter.sdk.android:twitter-core (no registry here serves it): a successful call's data.
package com.twitter.sdk.android.core;

public class Result<T> {
    public final T data;

    public Result(T data) {
        this.data = data;
    }
}
