/*
 * Wraps Facebook login. It builds the read-permission list from a comma-separated config setting,
 * registers a FacebookLoginCallback before each login, and lets the activity forward results into
 * the shared CallbackManager.
 */
package flipboard.service.external;

import android.content.Intent;

import com.facebook.CallbackManager;
import com.facebook.login.LoginManager;

import flipboard.activities.FlipboardActivity;
import flipboard.service.FlipboardManager;
import flipboard.toolbox.JavaUtil;

import java.util.List;

public class FacebookApiHelper {

    final List<String> permissions;
    CallbackManager callbackManager;
    final ExternalServiceLoginResultListener resultListener;

    public FacebookApiHelper(ExternalServiceLoginResultListener resultListener) {
        // A setting of "a,b" yields two permissions, "a" and "b"; parts are split on commas only,
        // not trimmed.
        permissions = JavaUtil.listOf(
                FlipboardManager.INSTANCE.getConfigSetting().FacebookSingleSignOnReadPermissions.split(","));
        callbackManager = CallbackManager.Factory.create();
        this.resultListener = resultListener;
    }

    public void onLogin(FlipboardActivity activity) {
        FacebookLoginCallback callback = new FacebookLoginCallback(this);
        // A callback tied to this helper is registered on each login so the outcome reaches its
        // listener.
        LoginManager.getInstance().registerCallback(callbackManager, callback);
        LoginManager.getInstance().logInWithReadPermissions(activity, permissions);
    }

    public boolean onActivityResultFacebook(int requestCode, int resultCode, Intent data) {
        // True when the callback manager consumed the result, which is what lets the caller stop
        // asking other helpers.
        return callbackManager.onActivityResult(requestCode, resultCode, data);
    }
}
