/*
 * Coordinates sign-in through several external providers for one activity. Each init method
 * decides from availability and the linking flag whether to create its provider helper, and
 * returns that decision. signIn dispatches to the helper for the chosen method.
 * handleActivityResult offers an activity result to each created helper in turn until one claims
 * it. Every helper gets the same result listener, so login outcomes from any provider reach one
 * place.
 */
package flipboard.service.external;

import android.content.Intent;

import flipboard.activities.FlipboardActivity;
import flipboard.app.R;
import flipboard.util.AccountHelper;
import flipboard.util.FirstLaunchHelper;

public class ExternalServiceLoginHelper {

    private final FlipboardActivity activity;
    /**
     * When true, AccountKit and Facebook are not offered and Samsung becomes possible; Google and
     * Twitter ignore it.
     */
    private final boolean isLinking;
    private final ExternalServiceLoginResultListener resultListener;
    /**
     * Each helper stays null until its init method creates it; null means that provider is not set
     * up.
     */
    private AccountKitApiHelper accountKitHelper;
    private GoogleApiHelper googleApiHelper;
    private FacebookApiHelper facebookApiHelper;
    private TwitterApiHelper twitterApiHelper;
    private SamsungHelper samsungHelper;

    public ExternalServiceLoginHelper(FlipboardActivity activity, boolean isLinking,
                                      ExternalServiceLoginResultListener resultListener) {
        this.activity = activity;
        this.isLinking = isLinking;
        this.resultListener = resultListener;
    }

    /**
     * Init FB AccountKit SDK.
     */
    public final boolean initAccountKit(boolean available, int requestCode) {
        // Offered only if the caller reports it available and this is not linking; e.g.
        // available=true with isLinking=true returns false and creates nothing.
        available = available && !isLinking;
        if (available) {
            accountKitHelper = new AccountKitApiHelper(activity, requestCode, resultListener);
        }
        return available;
    }

    /**
     * Init Google API and user account.
     *
     * @return true if Google Play Services is available.
     */
    public final boolean initGoogleApi(int credentialRequestCode, int hintRequestCode, int saveRequestCode,
                                       int authRequestCode, GoogleApiHelper.CredentialResultListener credentialListener) {
        // The Google helper is created only when Play Services is present on the device.
        boolean available = GoogleApiHelper.isPlayServicesAvailable(activity);
        if (available) {
            googleApiHelper = new GoogleApiHelper(activity, credentialRequestCode, hintRequestCode, saveRequestCode,
                    authRequestCode, resultListener, credentialListener);
        }
        return available;
    }

    /**
     * Init Facebook API.
     */
    public final boolean initFacebook() {
        boolean facebookLoginSdkAvailable = !isLinking;
        if (facebookLoginSdkAvailable) {
            facebookApiHelper = new FacebookApiHelper(resultListener);
        }
        return facebookLoginSdkAvailable;
    }

    /**
     * Twitter is always set up and always reported available.
     */
    public final boolean initTwitter(){
        twitterApiHelper = new TwitterApiHelper(resultListener);
        return true;
    }

    /**
     * Init Samsung account.
     */
    public final boolean initSamsung(int requestCode, int fallbackCode) {
        // The opposite rule to AccountKit: offered only while linking, and only if the Samsung
        // account app is installed.
        boolean available = isLinking && SamsungHelper.isSamsungAccountInstalled(activity);
        if (available) {
            samsungHelper = new SamsungHelper(requestCode, fallbackCode, resultListener);
        }
        return available;
    }

    /**
     * Start sign-in with the given method.
     */
    public final void signIn(AccountHelper.SignInMethod signInMethod, boolean signUp, boolean flipboardSignInAvailable,
                             String metricSource) {
        // track sign-in tap
        FirstLaunchHelper.trackSignInTap(signUp, flipboardSignInAvailable, metricSource, signInMethod);

        // Each case uses the helper made by its init method; choosing a method whose init returned
        // false or was never called hits a null helper and throws NullPointerException.
        switch (signInMethod) {
            case facebookaccountkit:
                accountKitHelper.onLogin(activity);
                // Called right after the AccountKit activity is started so the slide animation
                // applies to that launch.
                activity.overridePendingTransition(R.anim.slide_in_from_left, R.anim.slide_out_to_left);
                break;
            case facebook:
                facebookApiHelper.onLogin(activity);
                break;

            case google:
                googleApiHelper.signInOrSelectAccount(activity);
                break;

            case samsung:
                samsungHelper.onLogin(activity);
                break;
            case twitter:
                twitterApiHelper.onLogin(activity);
        }
    }

    /**
     * Get previously saved user credential.
     */
    public final boolean requestSavedCredentials() {
        // Saved credentials come only through Google; with no Google helper nothing is requested
        // and false is returned.
        boolean googleApiAvailable = googleApiHelper != null;
        if (googleApiAvailable) {
            googleApiHelper.retrieveSavedCredentials(activity);
        }
        return googleApiAvailable;
    }

    /**
     * Save the user credential with the Google API. The listener is notified right away when
     * the Google API isn't initialized or {@code userCredential} is null.
     */
    public final void saveCredential(AccountHelper.UserCredential userCredential,
            GoogleApiHelper.CredentialSaveResultListener credentialSaveListener) {
        if (googleApiHelper == null || userCredential == null) {
            credentialSaveListener.onSaveFinished();
            return;
        }

        googleApiHelper.saveCredential(activity, userCredential, credentialSaveListener);
    }

    /**
     * Responsible for onActivityResult in a FlipboardActivity.
     */
    public final boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        // Helpers are asked in a fixed order: Facebook, Google, AccountKit, Twitter, then Samsung.
        // The first one that claims the result ends the search, so if two helpers shared a request
        // code only the earlier would see it.
        boolean completed;
        if (facebookApiHelper != null) {
            completed = facebookApiHelper.onActivityResultFacebook(requestCode, resultCode, data);
            if (completed) {
                return true;
            }
        }

        if (googleApiHelper != null) {
            completed = googleApiHelper.onActivityResultGoogleApi(activity, requestCode, resultCode, data);
            if (completed) {
                return true;
            }
        }

        if (accountKitHelper != null) {
            completed = accountKitHelper.onActivityResultAccountKit(requestCode, data);
            if (completed) {
                return true;
            }
        }
        if (twitterApiHelper != null) {
            completed = twitterApiHelper.onActivityResultTwitter(requestCode, resultCode ,data);
            if (completed) {
                return true;
            }
        }

        if (samsungHelper != null) {
            completed = samsungHelper.onActivityResultSamsungAccount(activity, requestCode, resultCode, data);
            if (completed) {
                return true;
            }
        }
        // False tells the activity that no login helper handled this result.
        return false;
    }

}
