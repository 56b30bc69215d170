package flipboard.service.external;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.support.v4.app.FragmentActivity;

import com.google.android.gms.auth.GoogleAuthException;
import com.google.android.gms.auth.GoogleAuthUtil;
import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.credentials.Credential;
import com.google.android.gms.auth.api.credentials.CredentialPickerConfig;
import com.google.android.gms.auth.api.credentials.HintRequest;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.internal.zzac;
import com.google.android.gms.internal.zzaav;
import com.google.android.gms.plus.Plus;

import flipboard.util.AccountHelper;

import java.io.IOException;

public class GoogleApiHelper {
    GoogleApiClient apiClient;
    GoogleSignInAccount account;
    String authToken;
    final int credentialRequestCode;
    final int hintRequestCode;
    final int saveRequestCode;
    final int authRequestCode;
    CredentialSaveResultListener saveListener;
    final ExternalServiceLoginResultListener loginListener;
    final CredentialResultListener credentialListener;

    public static boolean isPlayServicesAvailable(Context context) {
        return GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context) == 0;
    }

    public GoogleApiHelper(FragmentActivity activity, int credentialRequestCode, int hintRequestCode, int saveRequestCode, int authRequestCode, ExternalServiceLoginResultListener loginResultListener, CredentialResultListener credentialResultListener) {
        this.credentialRequestCode = credentialRequestCode;
        this.hintRequestCode = hintRequestCode;
        this.saveRequestCode = saveRequestCode;
        this.authRequestCode = authRequestCode;
        this.loginListener = loginResultListener;
        this.credentialListener = credentialResultListener;
        GoogleSignInOptions.Builder optionsBuilder = new GoogleSignInOptions.Builder(GoogleSignInOptions.d);
        optionsBuilder.a.add(GoogleSignInOptions.b);
        GoogleSignInOptions gso = optionsBuilder.b().c();
        GoogleApiClient.Builder builder = new GoogleApiClient.Builder(activity);
        // the client is managed by the activity's lifecycle
        zzaav lifecycle = new zzaav(activity);
        zzac.b(true, "clientId must be non-negative");
        builder.b = 0;
        builder.c = null;
        builder.a = lifecycle;
        apiClient = builder.addApi(Auth.e).addApi(Auth.f, gso).addApi(Plus.c).build();
    }

    final void signOut(Context context) {
        if (apiClient.i()) {
            Auth.k.signOut(apiClient);
        }
        if (authToken != null) {
            try {
                GoogleAuthUtil.a(context, authToken);
            } catch (GoogleAuthException | IOException e) {
                e.printStackTrace();
            }
            authToken = null;
        }
    }

    final boolean requestCredentialHint(Activity currentActivity, int requestCredentialHintCode) {
        boolean started;
        if (apiClient == null) {
            started = false;
        } else {
            HintRequest.Builder hintBuilder = new HintRequest.Builder();
            CredentialPickerConfig.Builder pickerBuilder = new CredentialPickerConfig.Builder();
            pickerBuilder.b = 1;
            pickerBuilder.a = true;
            hintBuilder.d = zzac.a(pickerBuilder.a());
            hintBuilder.a = true;
            hintBuilder.c = new String[]{"https://accounts.google.com"};
            if (hintBuilder.c == null) {
                hintBuilder.c = new String[0];
            }
            if (!hintBuilder.a && !hintBuilder.b && hintBuilder.c.length == 0) {
                throw new IllegalStateException("At least one authentication method must be specified");
            }
            HintRequest hintRequest = new HintRequest(hintBuilder, (byte) 0);
            PendingIntent intent = Auth.i.getHintPickerIntent(apiClient, hintRequest);
            try {
                currentActivity.startIntentSenderForResult(intent.getIntentSender(), requestCredentialHintCode, null, 0, 0, 0);
                started = true;
            } catch (IntentSender.SendIntentException e) {
                started = false;
            }
        }
        return started;
    }

    static AccountHelper.UserCredential parseCredential(Intent mHintRequestData) {
        String accountType = null;
        if (mHintRequestData == null) {
            return null;
        }
        Credential credential = mHintRequestData.getParcelableExtra("com.google.android.gms.credentials.Credential");
        if (credential == null) {
            return null;
        }
        if (!credential.e.isEmpty()) {
            accountType = credential.e.get(0).c;
        }
        return new AccountHelper.UserCredential(credential.b, credential.c, credential.f, accountType, true);
    }

    public interface CredentialResultListener {
        void onCredentialRetrieved(AccountHelper.UserCredential credential);
        void onCredentialRetrieveFailed(AccountHelper.UserCredential credential);
    }

    public interface CredentialSaveResultListener {
        void onSaveFinished();
    }

    interface CredentialResultCallback {
        void onSuccess(AccountHelper.UserCredential mUserCredential);
        void onFailure();
    }
}
