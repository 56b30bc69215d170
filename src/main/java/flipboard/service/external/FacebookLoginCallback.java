package flipboard.service.external;

import com.facebook.FacebookCallback;
import com.facebook.login.LoginResult;

class FacebookLoginCallback implements FacebookCallback<LoginResult> {
    final FacebookApiHelper facebookApiHelper;

    FacebookLoginCallback(FacebookApiHelper facebookApiHelper) {
        this.facebookApiHelper = facebookApiHelper;
    }


    // Reports the access token of the login result, if there is one.
    @Override
    public final void a(LoginResult loginResult) {
        String accessToken = null;
        if (loginResult != null && loginResult.a != null) {
            accessToken = loginResult.a.d;
        }
        if (accessToken != null) {
            facebookApiHelper.resultListener.onLoginResult("facebook", accessToken, null);
        }
        else {
            facebookApiHelper.resultListener.onLoginResult("facebook", null);
        }
    }

    @Override
    public final void a() {

    }

    // Reports that no access token was obtained.
    @Override
    public final void b() {
        facebookApiHelper.resultListener.onLoginResult("facebook",null);
    }
}
