package flipboard.service.external;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import flipboard.service.FlipboardManager;
import flipboard.toolbox.AndroidUtil;

public class SamsungHelper {
    private static final String ACTION_REQUEST_ACCESS_TOKEN = "com.msc.action.samsungaccount.REQUEST_ACCESSTOKEN";
    private static final String ACTION_ADD_ACCOUNT = "com.osp.app.signin.action.ADD_SAMSUNG_ACCOUNT";
    /** The result code of the Samsung account app when no account is signed in. */
    private static final int RESULT_NO_ACCOUNT = 1;

    final int requestCode;
    final int fallbackCode;
    final ExternalServiceLoginResultListener loginListener;

    public SamsungHelper(int requestCode, int fallbackCode, ExternalServiceLoginResultListener loginResultListener) {
        this.requestCode = requestCode;
        this.fallbackCode = fallbackCode;
        this.loginListener = loginResultListener;
    }

    /** Asks the Samsung account app for an access token; the result comes to {@link #onActivityResultSamsungAccount}. */
    public void onLogin(Activity activity) {
        Intent intent = new Intent(ACTION_REQUEST_ACCESS_TOKEN);
        intent.putExtra("client_id", FlipboardManager.getSharedPrefs().getString("samsung_client_id", ""));
        intent.putExtra("client_secret", FlipboardManager.getSharedPrefs().getString("samsung_client_secret", ""));
        // Asks the Samsung app to return api_server_url as well, which getServerUrl reads.
        intent.putExtra("additional", new String[]{"api_server_url"});
        intent.putExtra("progress_theme", "light");
        activity.startActivityForResult(intent, requestCode);
    }

    /**
     * Handles the Samsung account results: the token (with the account's API server as the second value), or, when
     * no Samsung account is signed in on the device, adding one and asking again.
     */
    public boolean onActivityResultSamsungAccount(Activity activity, int requestCode, int resultCode, Intent data) {
        if (requestCode == this.requestCode) {
            // Success needs RESULT_OK and a non-null access token; anything else other than a
            // missing account is a failure.
            if (resultCode == Activity.RESULT_OK && data != null && data.getStringExtra("access_token") != null) {
                loginListener.onLoginResult("samsung", data.getStringExtra("access_token"), getServerUrl(data));
            } else if (resultCode == RESULT_NO_ACCOUNT) {
                // Once an account is added, the fallback result starts onLogin again.
                activity.startActivityForResult(new Intent(ACTION_ADD_ACCOUNT), fallbackCode);
            } else {
                // Passes the app's error message when there is one, else null.
                loginListener.onLoginResult("samsung", data != null ? data.getStringExtra("error_message") : null);
            }
            return true;
        } else if (requestCode == fallbackCode) {
            if (resultCode == Activity.RESULT_OK) {
                onLogin(activity);
            } else {
                // A cancelled account setup ends the login with a null token.
                loginListener.onLoginResult("samsung", null);
            }
            return true;
        }
        return false;
    }

    public static boolean isSamsungAccountInstalled(Context context) {
        return AndroidUtil.isPackageInstalled(context, "com.osp.app.signin");
    }

    static String getServerUrl(Intent mSignInIntent) {
        if (mSignInIntent == null) {
            return null;
        } else {
            String host = mSignInIntent.getStringExtra("api_server_url");
            if (host != null && !host.startsWith("http")) {
                return "https://" + host;
            }
            return host;
        }
    }

}
