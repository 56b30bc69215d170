/*
 * Turns a Google sign-in result intent into an OAuth token and reports it to the helper's login
 * listener as "googleplus". GoogleAuthUtil.getToken blocks, so results are posted back with
 * runOnUiThread. After a token or a hard error, the helper signs out. A user-recoverable error
 * launches the recovery activity for authRequestCode instead.
 */
package flipboard.service.external;

import android.app.Activity;
import android.content.Intent;

import com.google.android.gms.auth.GoogleAuthException;
import com.google.android.gms.auth.GoogleAuthUtil;
import com.google.android.gms.auth.UserRecoverableAuthException;
import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;

import java.io.IOException;

class GoogleAuthTokenFetchRunnable implements Runnable {
    final GoogleApiHelper helper;
    final Intent intent;
    final Activity activity;

    GoogleAuthTokenFetchRunnable(GoogleApiHelper helper, Intent intent, Activity activity) {
        this.helper = helper;
        this.intent = intent;
        this.activity = activity;
    }

    public void run() {
        GoogleSignInResult result = Auth.GoogleSignInApi.getSignInResultFromIntent(intent);
        if (result != null && result.getStatus().isSuccess()) {
            helper.account = result.getSignInAccount();
        }

        // The account may come from this intent or be left over from an earlier run. Without it or
        // its email, nothing is reported at all.
        if (helper.account == null || helper.account.getEmail() == null) {
            return;
        }

        try {
            helper.authToken = GoogleAuthUtil.getToken(activity, helper.account.getEmail(), "oauth2:email profile");
            // Copied into a final local so the UI runnable sees the token fetched here.
            final String password = helper.authToken;
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (password != null) {
                        helper.loginListener.onLoginResult("googleplus", password, null);
                    } else {
                        helper.loginListener.onLoginResult("googleplus", null);
                    }
                }
            });
            helper.signOut(activity);
        } catch (UserRecoverableAuthException e) {
            activity.startActivityForResult(e.getIntent(), helper.authRequestCode);
        } catch (IOException | GoogleAuthException e) {
            e.printStackTrace();
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    helper.loginListener.onLoginResult("googleplus", null);
                }
            });
            helper.signOut(activity);
        }
    }
}
