/*
 * Wraps one Google API client, built with the credentials, sign-in and Plus APIs, to retrieve,
 * hint, save and sign in with Google accounts from an activity. Each action starts a system
 * activity or a pending result under one of four request codes given at construction. The host
 * activity must forward its results to onActivityResultGoogleApi, which routes them by request
 * code to the credential, save or login listener. A failed saved-credential lookup falls through
 * to the hint picker before failure is reported. A sign-in result moves to a background thread to
 * fetch the token, and signOut clears that token.
 */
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
import com.google.android.gms.auth.api.credentials.CredentialRequest;
import com.google.android.gms.auth.api.credentials.HintRequest;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.plus.Plus;

import flipboard.util.AccountHelper;

import java.io.IOException;

public class GoogleApiHelper {
    /**
     * Built once in the constructor and shared by every call; only requestCredentialHint checks it
     * for null.
     */
    GoogleApiClient apiClient;
    GoogleSignInAccount account;
    /**
     * signOut clears this token from GoogleAuthUtil's cache and resets it to null, so a second
     * signOut does not clear it again.
     */
    String authToken;
    /**
     * These four codes tell onActivityResultGoogleApi which flow a result belongs to. They are
     * tested in the order credential, hint, save, auth, so if two are equal the earlier flow takes
     * the result.
     */
    final int credentialRequestCode;
    final int hintRequestCode;
    final int saveRequestCode;
    final int authRequestCode;
    /**
     * Used once: the save result calls it and then nulls it, so a later result under the save code
     * notifies nobody.
     */
    CredentialSaveResultListener saveListener;
    final ExternalServiceLoginResultListener loginListener;
    final CredentialResultListener credentialListener;

    public static boolean isPlayServicesAvailable(Context context) {
        // ConnectionResult.SUCCESS is 0, so any other status, such as missing or outdated
        // services, gives false.
        return GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context) == 0;
    }

    public GoogleApiHelper(FragmentActivity activity, int credentialRequestCode, int hintRequestCode, int saveRequestCode, int authRequestCode, ExternalServiceLoginResultListener loginResultListener, CredentialResultListener credentialResultListener) {
        this.credentialRequestCode = credentialRequestCode;
        this.hintRequestCode = hintRequestCode;
        this.saveRequestCode = saveRequestCode;
        this.authRequestCode = authRequestCode;
        this.loginListener = loginResultListener;
        this.credentialListener = credentialResultListener;
        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestEmail()
                .build();
        GoogleApiClient.Builder builder = new GoogleApiClient.Builder(activity);
        // the client is managed by the activity's lifecycle
        builder.enableAutoManage(activity, null);
        // One client carries all three APIs, so credential requests, the sign-in intent and
        // sign-out all go through the same connection.
        apiClient = builder.addApi(Auth.CREDENTIALS_API).addApi(Auth.GOOGLE_SIGN_IN_API, gso).addApi(Plus.API).build();
    }

    final void signOut(Context context) {
        // Client sign-out is skipped when the client is not connected, but the cached token below
        // is still cleared.
        if (apiClient.isConnected()) {
            Auth.GoogleSignInApi.signOut(apiClient);
        }
        if (authToken != null) {
            try {
                GoogleAuthUtil.clearToken(context, authToken);
            } catch (GoogleAuthException | IOException e) {
                e.printStackTrace();
            }
            authToken = null;
        }
    }

    /**
     * Shows the Google account hint picker, with an add-account button, under the given code and
     * answers whether it started. It answers false when there is no client or the intent sender
     * fails, and the credential branch below turns that false into a failure report.
     */
    final boolean requestCredentialHint(Activity currentActivity, int requestCredentialHintCode) {
        boolean started;
        if (apiClient == null) {
            started = false;
        } else {
            CredentialPickerConfig pickerConfig = new CredentialPickerConfig.Builder()
                    .setShowAddAccountButton(true)
                    .build();
            HintRequest hintRequest = new HintRequest.Builder()
                    .setHintPickerConfig(pickerConfig)
                    .setEmailAddressIdentifierSupported(true)
                    .setAccountTypes("https://accounts.google.com")
                    .build();
            PendingIntent intent = Auth.CredentialsApi.getHintPickerIntent(apiClient, hintRequest);
            try {
                currentActivity.startIntentSenderForResult(intent.getIntentSender(), requestCredentialHintCode, null, 0, 0, 0);
                started = true;
            } catch (IntentSender.SendIntentException e) {
                started = false;
            }
        }
        return started;
    }

    /** Starts the Google sign-in (the account picker); the result comes to {@link #onActivityResultGoogleApi}. */
    public final void signInOrSelectAccount(Activity activity) {
        Intent signInIntent = Auth.GoogleSignInApi.getSignInIntent(apiClient);
        activity.startActivityForResult(signInIntent, authRequestCode);
    }

    /** Asks Smart Lock for a saved credential; without one, a hint of the device's accounts is asked for. */
    public final void retrieveSavedCredentials(Activity activity) {
        CredentialRequest request = new CredentialRequest.Builder()
                .setPasswordLoginSupported(true)
                .setAccountTypes("https://accounts.google.com")
                .build();
        Auth.CredentialsApi.request(apiClient, request).setResultCallback(
                new CredentialRequestResultCallback(this, new CredentialRetrieveCallback(this, activity), activity, credentialRequestCode));
    }

    /** Saves the credential with Smart Lock; the listener hears when that is done (or given up). */
    public final void saveCredential(Activity activity, AccountHelper.UserCredential userCredential, CredentialSaveResultListener listener) {
        Credential.Builder builder = new Credential.Builder(userCredential.email).setName(userCredential.name);
        // A password takes precedence, and the account type is set only when there is no password.
        // With neither, the credential carries just the email and name.
        if (userCredential.password != null) {
            builder.setPassword(userCredential.password);
        } else if (userCredential.accountType != null) {
            builder.setAccountType(userCredential.accountType);
        }
        Auth.CredentialsApi.save(apiClient, builder.build()).setResultCallback(new CredentialSaveResultCallback(this, listener, activity));
    }

    /** Handles the results of the activities this helper started; answers whether the result was one of them. */
    public final boolean onActivityResultGoogleApi(Activity activity, int requestCode, int resultCode, Intent data) {
        if (requestCode == credentialRequestCode) {
            // Any result other than RESULT_OK skips parsing and counts as no credential.
            AccountHelper.UserCredential credential = resultCode == Activity.RESULT_OK ? parseCredential(data) : null;
            // A saved credential is flagged as saved and retrieved. Without one the hint picker is
            // tried instead, and failure is reported only if that picker cannot start, so a
            // cancelled lookup leads to a second prompt.
            if (credential != null) {
                credential.isSavedCredential = true;
                credential.retrieved = true;
                credentialListener.onCredentialRetrieved(credential);
            } else if (!requestCredentialHint(activity, hintRequestCode)) {
                credentialListener.onCredentialRetrieveFailed(null);
            }
            return true;
        } else if (requestCode == hintRequestCode) {
            AccountHelper.UserCredential credential = resultCode == Activity.RESULT_OK ? parseCredential(data) : null;
            if (credential != null) {
                // Unlike the saved-credential branch, this leaves isSavedCredential and retrieved
                // unset.
                credentialListener.onCredentialRetrieved(credential);
            } else {
                credentialListener.onCredentialRetrieveFailed(null);
            }
            return true;
        } else if (requestCode == saveRequestCode) {
            if (saveListener != null) {
                saveListener.onSaveFinished();
                saveListener = null;
            }
            return true;
        } else if (requestCode == authRequestCode) {
            // A cancelled sign-in or a missing intent reports a googleplus login result with a
            // null token.
            if (resultCode == Activity.RESULT_OK && data != null) {
                // fetching the token blocks: not on the main thread
                new Thread(new GoogleAuthTokenFetchRunnable(this, data, activity), "google-sign-in").start();
            } else {
                loginListener.onLoginResult("googleplus", null);
            }
            return true;
        }
        // Any other code is not one of this helper's, so the caller can try its other handlers.
        return false;
    }

    /**
     * Returns null when the intent or its Credential extra is missing. The account type comes from
     * the first ID token and stays null when there are none.
     */
    static AccountHelper.UserCredential parseCredential(Intent mHintRequestData) {
        String accountType = null;
        if (mHintRequestData == null) {
            return null;
        }
        Credential credential = mHintRequestData.getParcelableExtra("com.google.android.gms.credentials.Credential");
        if (credential == null) {
            return null;
        }
        if (!credential.getIdTokens().isEmpty()) {
            accountType = credential.getIdTokens().get(0).getAccountType();
        }
        return new AccountHelper.UserCredential(credential.getId(), credential.getName(), credential.getPassword(), accountType, true);
    }

    /**
     * In onActivityResultGoogleApi, saved-credential and hint results both arrive here, and each
     * failure is reported with a null credential.
     */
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
