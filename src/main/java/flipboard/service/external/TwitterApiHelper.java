package flipboard.service.external;

import com.twitter.sdk.android.core.identity.TwitterAuthClient;

public class TwitterApiHelper {
    final TwitterAuthClient authClient;
    final ExternalServiceLoginResultListener loginListener;

    public TwitterApiHelper(ExternalServiceLoginResultListener loginResultListener) {
        this.loginListener = loginResultListener;
        authClient = new TwitterAuthClient();
    }
}
