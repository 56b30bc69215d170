// Stand-in for com.twitter.sdk.android:twitter-core (no registry here serves it). authorize() starts the
// authorization screen (OAuthActivity); onActivityResult() hands the callback a session made from what
// the person typed there, or a failure when they backed out.
package com.twitter.sdk.android.core.identity;

import android.app.Activity;
import android.content.Intent;

import com.twitter.sdk.android.core.Callback;
import com.twitter.sdk.android.core.Result;
import com.twitter.sdk.android.core.TwitterAuthToken;
import com.twitter.sdk.android.core.TwitterException;
import com.twitter.sdk.android.core.TwitterSession;

public class TwitterAuthClient {
    private static final int REQUEST_CODE = 140;

    private Callback<TwitterSession> pendingCallback;

    public TwitterAuthClient() {
    }

    public int getRequestCode() {
        return REQUEST_CODE;
    }

    public void authorize(Activity activity, Callback<TwitterSession> callback) {
        if (activity == null) {
            throw new IllegalArgumentException("Activity must not be null.");
        }
        if (callback == null) {
            throw new IllegalArgumentException("Callback must not be null.");
        }
        if (pendingCallback != null) {
            callback.failure(new TwitterException("Authorize already in progress"));
            return;
        }
        pendingCallback = callback;
        // Only this built-in sign-in screen is started, whereas Twitter Kit first tries single
        // sign-on through the installed Twitter app.
        activity.startActivityForResult(new Intent(activity, OAuthActivity.class), REQUEST_CODE);
    }


    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != REQUEST_CODE || pendingCallback == null) {
            return;
        }
        Callback<TwitterSession> callback = pendingCallback;
        pendingCallback = null;
        if (resultCode == Activity.RESULT_OK && data != null && data.getStringExtra(OAuthActivity.EXTRA_TOKEN) != null) {
            TwitterAuthToken token = new TwitterAuthToken(data.getStringExtra(OAuthActivity.EXTRA_TOKEN), data.getStringExtra(OAuthActivity.EXTRA_TOKEN_SECRET));
            TwitterSession session = new TwitterSession(token, data.getLongExtra(OAuthActivity.EXTRA_USER_ID, 0), data.getStringExtra(OAuthActivity.EXTRA_SCREEN_NAME));
            callback.success(new Result<>(session));
        } else {
            callback.failure(new TwitterException("Authorize failed."));
        }
    }
}
