/*
 * Hands the outcome of a credential lookup to the helper's credential listener: a found credential
 * is marked as retrieved and passed on, while a failure first tries a credential hint request.
 */
package flipboard.service.external;

import android.app.Activity;

import flipboard.util.AccountHelper;

class CredentialRetrieveCallback implements GoogleApiHelper.CredentialResultCallback {
    final GoogleApiHelper helper;
    final Activity activity;

     CredentialRetrieveCallback(GoogleApiHelper helper, Activity activity) {
        this.helper = helper;
        this.activity = activity;
    }

    public final void onSuccess(AccountHelper.UserCredential credential) {
        credential.retrieved = true;
        helper.credentialListener.onCredentialRetrieved(credential);
    }

    public final void onFailure() {
        // The failure reaches the listener, with null, only when requestCredentialHint returns
        // false.
        if (!helper.requestCredentialHint(activity, helper.hintRequestCode)) {
            helper.credentialListener.onCredentialRetrieveFailed(null);
        }
    }
}
