package flipboard.util;

import flipboard.model.UserInfo;
import flipboard.service.Flap;
import flipboard.service.FlapClient;
import flipboard.service.FlipboardManager;
import flipboard.toolbox.Observer;
import flipboard.toolbox.rx.ObserverAdapter;

import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

/**
 * Signs the user in to (or creates) a Flipboard account: with email and password, with a saved credential, or with
 * the token of another service's sign-in.
 */
public class AccountHelper {
    public static final Log log = Log.getLog("accounts");

    /** The ways a user can sign in, as usage events name them. */
    public enum SignInMethod {
        flipboard, facebook, facebookaccountkit, google, twitter, samsung
    }

    /**
     * A credential the user gave before or that the device keeps (Smart Lock): it fills the sign-in form.
     */
    public static class UserCredential {
        public final String email;
        public final String name;
        public final String password;
        public final String accountType;
        /** Whether it came from Smart Lock (a saved credential or a sign-in hint). */
        public final boolean isSmartLock;
        /** Whether it is a credential that was saved (rather than a hint of the device's accounts). */
        public boolean isSavedCredential;
        /** Set once the credential has been read back from the store. */
        public boolean retrieved;
        /** The token that vouches for the credential when the account is created with it. */
        public String token;

        public UserCredential(String email, String name, String password, String accountType, boolean isSmartLock) {
            this.email = email;
            this.name = name;
            this.password = password;
            this.accountType = accountType;
            this.isSmartLock = isSmartLock;
            this.isSavedCredential = password != null;
        }
    }

    /**
     * Told how a sign-in ended.
     */
    public interface LoginResultListener {
        /**
         * @param isReturningUser        whether the account existed before
         * @param existingUserCredential the credential that was used, if any
         */
        void onSignInResult(SignInMethod signInMethod, boolean isReturningUser, UserCredential existingUserCredential);

        void onLoginFailed(String failureMessage);
    }

    private AccountHelper() {
    }

    /**
     * Signs in to an existing Flipboard account with its username (or email) and password.
     */
    public static void signInWithEmail(String usernameOrEmail, String password, String token, final LoginResultListener listener) {
        final UserCredential credential = new UserCredential(usernameOrEmail, null, password, null, false);
        credential.token = token;
        FlapClient.getClient().login(usernameOrEmail, password)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new EmailSignInObserver(true, credential, listener));
    }

    /**
     * Creates a Flipboard account with email and password (and the name, when the user gave one).
     */
    public static void createAccountWithEmail(String email, String password, String fullName, String token, final LoginResultListener listener) {
        final UserCredential credential = new UserCredential(email, fullName, password, null, false);
        credential.token = token;
        FlipboardManager.createAccount(email, fullName, password, token, new Observer<FlipboardManager, FlipboardManager.CreateAccountMessage, Object>() {
            @Override
            public void onEvent(FlipboardManager sender, FlipboardManager.CreateAccountMessage message, Object arg) {
                if (message == FlipboardManager.CreateAccountMessage.SUCCEEDED) {
                    onLoggedIn((UserInfo) arg, SignInMethod.flipboard, false, credential, listener);
                } else {
                    fail((String) arg, listener);
                }
            }
        });
    }

    /**
     * Takes the answer of an email sign-in: the user the server answers with becomes the app's user.
     */
    static class EmailSignInObserver extends ObserverAdapter<UserInfo> {
        private final boolean isReturningUser;
        private final UserCredential credential;
        private final LoginResultListener listener;

        EmailSignInObserver(boolean isReturningUser, UserCredential credential, LoginResultListener listener) {
            this.isReturningUser = isReturningUser;
            this.credential = credential;
            this.listener = listener;
        }

        @Override
        public void onNext(UserInfo userInfo) {
            if (userInfo != null && userInfo.success) {
                FlipboardManager.INSTANCE.onLoggedIn(userInfo);
                onLoggedIn(userInfo, SignInMethod.flipboard, isReturningUser, credential, listener);
            } else {
                fail(userInfo != null ? userInfo.errormessage : null, listener);
            }
        }

        @Override
        public void onError(Throwable e) {
            fail(e.getMessage(), listener);
        }
    }

    /**
     * Signs in with a saved credential.
     */
    public static void signInWithCredential(UserCredential credential, LoginResultListener listener) {
        signInWithEmail(credential.email, credential.password, credential.token, listener);
    }

    /**
     * Signs in (or, when {@code isSignInMode} is false, signs up) with the token of another service's sign-in.
     */
    public static void signInWithService(final String serviceId, String token, String refreshToken, final boolean isSignInMode,
                                         final LoginResultListener listener) {
        log.debug("sign in with %s (sign in mode: %s, refresh token: %s)", serviceId, isSignInMode, refreshToken != null);
        FlipboardManager.loginWithServiceToken(serviceId, token, new Flap.TypedResultObserver<UserInfo>() {
            @Override
            public void notifySuccess(UserInfo userInfo) {
                if (userInfo.success) {
                    onLoggedIn(userInfo, methodOf(serviceId), isSignInMode, null, listener);
                } else {
                    fail(userInfo.errormessage, listener);
                }
            }

            @Override
            public void notifyFailure(String message) {
                fail(message, listener);
            }
        });
    }

    static SignInMethod methodOf(String serviceId) {
        for (SignInMethod method : SignInMethod.values()) {
            if (method.name().equals(serviceId)) {
                return method;
            }
        }
        return SignInMethod.flipboard;
    }

    static void onLoggedIn(UserInfo userInfo, final SignInMethod method, final boolean isReturningUser,
                           final UserCredential credential, final LoginResultListener listener) {
        FlipboardManager.INSTANCE.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                listener.onSignInResult(method, isReturningUser, credential);
            }
        });
    }

    static void fail(final String message, final LoginResultListener listener) {
        log.info("sign in failed: %s", message);
        FlipboardManager.INSTANCE.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                listener.onLoginFailed(message);
            }
        });
    }
}
