package flipboard.util;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import com.google.android.gms.auth.GoogleAuthException;
import com.google.android.gms.auth.GoogleAuthUtil;
import com.google.android.gms.auth.UserRecoverableAuthException;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.plus.Plus;

import java.io.IOException;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Func0;
import rx.schedulers.Schedulers;

/**
 * Signs in to a Google service (Google+ or YouTube) through Google Play services and fetches an OAuth token
 * for it, which goes to the listener. A connection failure that Play services can resolve is kept in
 * {@link #connectionResult} for the activity to resolve (request code {@link #REQUEST_CODE_RESOLVE_ERR});
 * a token request that needs the user's consent starts the consent screen (request code
 * {@link #REQUEST_CODE_RECOVER_AUTH}), after which the activity calls {@link #fetchToken()} again.
 */
public class GooglePlusSignInClient implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {

    /**
     * Request codes the activity matches in onActivityResult; they must differ from its other
     * request codes.
     */
    public static final int REQUEST_CODE_RESOLVE_ERR = 9000;
    public static final int REQUEST_CODE_RECOVER_AUTH = 7737;

    /** Scope types, as the server names them. */
    public static final int SCOPE_GOOGLE_PLUS = 2;
    public static final int SCOPE_YOUTUBE = 3;

    private static final Log log = Log.getLog("GooglePlusSignInClient");

    public interface GooglePlusSignInListener {
        void onTokenReceived(int scope, String accessToken);

        void onError(String message);
    }

    public final Context context;
    public final int scope;
    public GoogleApiClient apiClient;
    public ConnectionResult connectionResult;
    private final GooglePlusSignInListener listener;

    private GooglePlusSignInClient(Activity activity, int scope, GooglePlusSignInListener listener) {
        this.context = activity;
        this.scope = scope;
        this.listener = listener;
    }

    /** Builds the client (off the main thread, as Play services want) and hands it over on the main thread. */
    public static Observable<GooglePlusSignInClient> connect(final Activity activity, final int scope, final GooglePlusSignInListener listener) {
        // defer builds a new client on each subscription; nothing connects here, so the caller
        // must call connect.
        return Observable.defer(new Func0<Observable<GooglePlusSignInClient>>() {
            @Override
            public Observable<GooglePlusSignInClient> call() {
                GooglePlusSignInClient client = new GooglePlusSignInClient(activity, scope, listener);
                client.apiClient = new GoogleApiClient.Builder(activity)
                        .addApi(Plus.API)
                        .addConnectionCallbacks(client)
                        .addOnConnectionFailedListener(client)
                        .build();
                return Observable.just(client);
            }
        }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread());
    }

    /** The OAuth scope string for a scope type. */
    static String oauthScope(int scope) {
        // Any scope other than YouTube gets the Google+ OAuth scope.
        if (scope == SCOPE_YOUTUBE) {
            return "oauth2:https://www.googleapis.com/auth/youtube https://www.googleapis.com/auth/userinfo.email";
        }
        return "oauth2:https://www.googleapis.com/auth/plus.login https://www.googleapis.com/auth/userinfo.email";
    }

    @Override
    public void onConnected(Bundle connectionHint) {
        // Drops any resolution kept from an earlier failure, then fetches the token off the main
        // thread since the fetch blocks.
        connectionResult = null;
        Schedulers.io().createWorker().schedule(new rx.functions.Action0() {
            @Override
            public void call() {
                fetchToken();
            }
        });
    }

    @Override
    public void onConnectionSuspended(int cause) {
        // Reconnects at once after a suspension; onConnected then fetches the token again.
        if (apiClient != null) {
            apiClient.connect();
        }
    }

    @Override
    public void onConnectionFailed(ConnectionResult result) {
        connectionResult = result;
        // Only a resolvable failure starts the Play services resolution, whose result returns to
        // the activity under REQUEST_CODE_RESOLVE_ERR.
        if (result.hasResolution() && context instanceof Activity) {
            try {
                result.startResolutionForResult((Activity) context, REQUEST_CODE_RESOLVE_ERR);
            } catch (android.content.IntentSender.SendIntentException e) {
                // If the resolution cannot start, the kept failure is dropped and a fresh connect
                // is tried.
                connectionResult = null;
                apiClient.connect();
            }
        } else {
            reportError("Google sign-in failed (" + result.getErrorCode() + ")");
        }
    }

    /** Fetches the token for the signed-in account; runs on a background thread (it blocks). */
    public void fetchToken() {
        try {
            String accountName = Plus.AccountApi.getAccountName(apiClient);
            final String token = GoogleAuthUtil.getToken(context, accountName, oauthScope(scope));
            // Results and errors are posted to the main thread so the listener always runs there.
            AndroidSchedulers.mainThread().createWorker().schedule(new rx.functions.Action0() {
                @Override
                public void call() {
                    listener.onTokenReceived(scope, token);
                }
            });
        } catch (UserRecoverableAuthException e) {
            // No error is reported here; the consent screen's result decides, and the activity
            // calls fetchToken again.
            if (context instanceof Activity) {
                ((Activity) context).startActivityForResult(e.getIntent(), REQUEST_CODE_RECOVER_AUTH);
            }
        } catch (IOException | GoogleAuthException | IllegalStateException e) {
            // IllegalStateException is caught too and reported like the auth errors.
            log.error("Google token request failed: %s", e.getMessage());
            reportError(e.getMessage());
        }
    }

    /** Forgets a token once the server has taken it, so the next sign-in gets a fresh one. */
    public void clearToken(final String accessToken) {
        // Runs on an io thread since clearToken blocks; a failure is only logged.
        Schedulers.io().createWorker().schedule(new rx.functions.Action0() {
            @Override
            public void call() {
                try {
                    GoogleAuthUtil.clearToken(context, accessToken);
                } catch (GoogleAuthException | IOException e) {
                    log.warn("could not clear Google token: %s", e.getMessage());
                }
            }
        });
    }

    /**
     * The message may be null when the exception carried none.
     */
    private void reportError(final String message) {
        AndroidSchedulers.mainThread().createWorker().schedule(new rx.functions.Action0() {
            @Override
            public void call() {
                listener.onError(message);
            }
        });
    }
}
