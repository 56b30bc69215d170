/*
 * Passes a Twitter login outcome to the helper's login listener as "twitter". On success it sends
 * a string built from the session's token, secret, user id and user name. On failure it sends
 * null.
 */
package flipboard.service.external;

import android.app.Activity;

import com.twitter.sdk.android.core.Callback;
import com.twitter.sdk.android.core.Result;
import com.twitter.sdk.android.core.TwitterAuthToken;
import com.twitter.sdk.android.core.TwitterException;
import com.twitter.sdk.android.core.TwitterSession;

class TwitterLoginCallback extends Callback<TwitterSession> {
    final TwitterApiHelper helper;
    final Activity activity;

    TwitterLoginCallback(TwitterApiHelper helper, Activity activity) {
        this.helper = helper;
        this.activity = activity;
    }

    @Override
    public final void success(Result<TwitterSession> result) {
        TwitterSession session = result.data;
        TwitterAuthToken token = session.getAuthToken();
        // The resource twitter_access_token_v12_json is a format string that takes, in order, the
        // token, secret, user id and user name.
        String content = String.format(activity.getString(flipboard.app.R.string.twitter_access_token_v12_json), token.token, token.secret, session.getUserId(), session.getUserName());
        helper.loginListener.onLoginResult("twitter", content, null);
    }

    @Override
    public final void failure(TwitterException ex) {
        helper.loginListener.onLoginResult("twitter", null);
    }
}
