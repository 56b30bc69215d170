/*
 * Drives a phone-number login through the AccountKit SDK. The constructor initializes the SDK, and
 * onLogin launches the AccountKit activity under a stored request code. onActivityResultAccountKit
 * claims only results carrying that code, pulls out the access token and reports it to the
 * listener under the "facebookaccountkit" name. The listener hears nothing unless the caller
 * forwards activity results here after onLogin.
 */
package flipboard.service.external;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.facebook.accountkit.AccessToken;
import com.facebook.accountkit.AccountKit;
import com.facebook.accountkit.AccountKitLoginResult;
import com.facebook.accountkit.ui.AccountKitActivity;
import com.facebook.accountkit.ui.AccountKitConfiguration;
import com.facebook.accountkit.ui.LoginType;

public class AccountKitApiHelper {

    /**
     * Used both to launch the login activity and to recognize its result.
     */
    final int requestCode;
    final ExternalServiceLoginResultListener resultListener;

    public AccountKitApiHelper(Context context, int requestCode,
            ExternalServiceLoginResultListener resultListener) {
        // initialize the API
        AccountKit.initialize(context.getApplicationContext());
        this.requestCode = requestCode;
        this.resultListener = resultListener;
    }

    /**
     * Start the phone number login of AccountKit.
     */
    public void onLogin(Activity activity) {
        // Any existing session is logged out so each login starts without an old token.
        if (AccountKit.getCurrentAccessToken() != null) {
            AccountKit.logOut();
        }
        AccountKitConfiguration.AccountKitConfigurationBuilder builder =
                new AccountKitConfiguration.AccountKitConfigurationBuilder(LoginType.PHONE,
                        AccountKitActivity.ResponseType.TOKEN);
        AccountKitActivity.TitleType titleType = AccountKitActivity.TitleType.APP_NAME;
        if (titleType != null) {
            builder.setTitleType(titleType);
        }
        AccountKitConfiguration configuration = builder.build();
        // The built configuration travels as an extra under the AccountKit configuration key.
        activity.startActivityForResult(new Intent(activity, AccountKitActivity.class)
                        .putExtra("com.facebook.accountkit.sdk.ACCOUNT_KIT_ACTIVITY_CONFIGURATION", configuration),
                requestCode);
    }

    /**
     * @return true if the result belongs to the AccountKit login.
     */
    public boolean onActivityResultAccountKit(int requestCode, Intent data) {
        // Results for other request codes are left for other handlers.
        if (requestCode != this.requestCode) {
            return false;
        }
        // token stays null on missing data, a missing result, an error, a cancellation or a
        // missing access token. Each of these cases reports failure through the two-argument
        // callback, and the code still returns true because the result was this login's.
        String token = null;
        if (data != null) {
            AccountKitLoginResult loginResult = (AccountKitLoginResult) data.getParcelableExtra("account_kit_log_in_result");
            if (loginResult != null && loginResult.getError() == null && !loginResult.wasCancelled()) {
                AccessToken accessToken = loginResult.getAccessToken();
                if (accessToken != null) {
                    token = accessToken.getToken();
                }
            }
        }
        if (token != null) {
            resultListener.onLoginResult("facebookaccountkit", token, null);
        } else {
            resultListener.onLoginResult("facebookaccountkit", null);
        }
        return true;
    }

}
