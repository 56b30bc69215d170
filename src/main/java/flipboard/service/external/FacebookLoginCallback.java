/*
 * Turns Facebook login outcomes into listener calls under the "facebook" name. A success with a
 * token reports that token, and a success without one or an error reports failure. A cancellation
 * reports nothing.
 */
package flipboard.service.external;

import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.login.LoginResult;

class FacebookLoginCallback implements FacebookCallback<LoginResult> {
    final FacebookApiHelper facebookApiHelper;

    FacebookLoginCallback(FacebookApiHelper facebookApiHelper) {
        this.facebookApiHelper = facebookApiHelper;
    }


    // Reports the access token of the login result, if there is one.
    @Override
    public final void onSuccess(LoginResult loginResult) {
        String accessToken = null;
        if (loginResult != null && loginResult.getAccessToken() != null) {
            accessToken = loginResult.getAccessToken().getToken();
        }
        if (accessToken != null) {
            facebookApiHelper.resultListener.onLoginResult("facebook", accessToken, null);
        }
        else {
            facebookApiHelper.resultListener.onLoginResult("facebook", null);
        }
    }

    /**
     * Cancellation sends no callback, so the listener is not told about it.
     */
    @Override
    public final void onCancel() {

    }

    // Reports that no access token was obtained.
    @Override
    public final void onError(FacebookException error) {
        // The token-less success case passes null, but here the error message, when there is one,
        // goes to the two-argument callback.
        facebookApiHelper.resultListener.onLoginResult("facebook", error != null ? error.getMessage() : null);
    }
}
