package flipboard.service.external;

import android.app.Activity;
import android.content.IntentSender;

import com.google.android.gms.auth.api.credentials.Credential;
import com.google.android.gms.auth.api.credentials.CredentialRequestResult;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;

import flipboard.util.AccountHelper;

class GoogleApiHelperClosure2 implements ResultCallback {
    final GoogleApiHelper helper;
    final GoogleApiHelper.CredentialResultCallback callback;
    final Activity activity;
    final int requestCode;

    GoogleApiHelperClosure2(GoogleApiHelper helper, GoogleApiHelper.CredentialResultCallback callback, Activity activity, int requestCode) {
        this.helper = helper;
        this.callback = callback;
        this.activity = activity;
        this.requestCode = requestCode;
    }

    @Override
    public final void onResult(Result result) {
        CredentialRequestResult mCredentialRequestResult = (CredentialRequestResult) result;
        if (mCredentialRequestResult.getStatus().c()) {
            Credential mCredential = mCredentialRequestResult.getCredential();
            String idProvider = mCredential.e.isEmpty() ? null : mCredential.e.get(0).c;
            callback.onSuccess(new AccountHelper.UserCredential(mCredential.b, mCredential.c, mCredential.f, idProvider, true));
            return;
        }

        Status status = mCredentialRequestResult.getStatus();
        if (status.i == 6) {
            try {
                status.startResolutionForResult(activity, requestCode);
            } catch (IntentSender.SendIntentException e) {
                callback.onFailure();
            }
            return;
        }
        if (status.i == 4) {
            try {
                status.startResolutionForResult(activity, helper.hintRequestCode);
                return;
            } catch (IntentSender.SendIntentException e) {
                // falls through to the failure callback
            }
        }
        callback.onFailure();
    }
}
