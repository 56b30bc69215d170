/*
 * Handles the status of a credential save. The listener gets onSaveFinished on success, on a
 * failure without resolution, or when the resolution cannot be launched. A resolvable failure
 * instead starts the resolution for the helper's saveRequestCode.
 */
package flipboard.service.external;

import android.app.Activity;
import android.content.IntentSender;

import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;

class CredentialSaveResultCallback implements ResultCallback {
    final GoogleApiHelper helper;
    final GoogleApiHelper.CredentialSaveResultListener listener;
    final Activity activity;

    CredentialSaveResultCallback(GoogleApiHelper helper, GoogleApiHelper.CredentialSaveResultListener listener, Activity activity) {
        this.helper = helper;
        this.listener = listener;
        this.activity = activity;
    }

    @Override
    public final void onResult(Result result) {
        Status status = (Status) result;
        if (status.isSuccess()) {
            listener.onSaveFinished();
        } else if (status.hasResolution()) {
            try {
                // The listener is stored on the helper before the resolution starts. On this path
                // this callback does not call onSaveFinished itself.
                helper.saveListener = listener;
                status.startResolutionForResult(activity, helper.saveRequestCode);
            } catch (IntentSender.SendIntentException e) {
                listener.onSaveFinished();
            }
        } else {
            listener.onSaveFinished();
        }
    }
}
