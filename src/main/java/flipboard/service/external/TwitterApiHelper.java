package flipboard.service.external;

import android.app.Activity;
import android.content.Intent;

import com.twitter.sdk.android.core.identity.TwitterAuthClient;

public class TwitterApiHelper {
    final TwitterAuthClient authClient;
    final ExternalServiceLoginResultListener loginListener;

    public TwitterApiHelper(ExternalServiceLoginResultListener loginResultListener) {
        this.loginListener = loginResultListener;
        authClient = new TwitterAuthClient();
    }

    /** Starts the Twitter authorization; the result comes to {@link #onActivityResultTwitter}. */
    public void onLogin(Activity activity) {
        // The Twitter client hands the result to this callback after onActivityResultTwitter
        // forwards it.
        authClient.authorize(activity, new TwitterLoginCallback(this, activity));
    }

    /** Passes the authorization result on to the Twitter client; answers whether it was one. */
    public boolean onActivityResultTwitter(int requestCode, int resultCode, Intent data) {
        // The request code belongs to the Twitter client, so it is compared against the client's
        // own value.
        if (requestCode != authClient.getRequestCode()) {
            return false;
        }
        authClient.onActivityResult(requestCode, resultCode, data);
        return true;
    }
}
