/*
 * Handles the result of a saved-credential request from Google Play services. A successful result
 * becomes a UserCredential passed to the callback. A result needing resolution starts the system
 * UI with the caller's request code, and a sign-in-required result starts it with the helper's
 * hint request code. Any other outcome, or a failure to start either UI, calls onFailure.
 */
package flipboard.service.external;

import android.app.Activity;
import android.content.IntentSender;

import com.google.android.gms.auth.api.credentials.Credential;
import com.google.android.gms.auth.api.credentials.CredentialRequestResult;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;

import flipboard.util.AccountHelper;

class CredentialRequestResultCallback implements ResultCallback {
    final GoogleApiHelper helper;
    final GoogleApiHelper.CredentialResultCallback callback;
    final Activity activity;
    final int requestCode;

    CredentialRequestResultCallback(GoogleApiHelper helper, GoogleApiHelper.CredentialResultCallback callback, Activity activity, int requestCode) {
        this.helper = helper;
        this.callback = callback;
        this.activity = activity;
        this.requestCode = requestCode;
    }

    @Override
    public final void onResult(Result result) {
        // Any Result other than a CredentialRequestResult throws ClassCastException here.
        CredentialRequestResult mCredentialRequestResult = (CredentialRequestResult) result;
        if (mCredentialRequestResult.getStatus().isSuccess()) {
            Credential mCredential = mCredentialRequestResult.getCredential();
            // The first ID token's account type becomes the provider; with no ID tokens it is
            // null.
            String idProvider = mCredential.getIdTokens().isEmpty() ? null : mCredential.getIdTokens().get(0).getAccountType();
            callback.onSuccess(new AccountHelper.UserCredential(mCredential.getId(), mCredential.getName(), mCredential.getPassword(), idProvider, true));
            return;
        }

        Status status = mCredentialRequestResult.getStatus();
        if (status.getStatusCode() == CommonStatusCodes.RESOLUTION_REQUIRED) {
            try {
                // The answer returns through the activity's onActivityResult with requestCode, so
                // neither callback method is called on this path when the launch succeeds.
                status.startResolutionForResult(activity, requestCode);
            } catch (IntentSender.SendIntentException e) {
                // If the resolution intent can't be sent, the request counts as failed.
                callback.onFailure();
            }
            return;
        }
        if (status.getStatusCode() == CommonStatusCodes.SIGN_IN_REQUIRED) {
            try {
                // The helper's hintRequestCode lets the activity tell this result apart from the
                // resolution above.
                status.startResolutionForResult(activity, helper.hintRequestCode);
                return;
            } catch (IntentSender.SendIntentException e) {
                // falls through to the failure callback
            }
        }
        // Reached for every other status, and when starting the sign-in resolution throws.
        callback.onFailure();
    }
}
