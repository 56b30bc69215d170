/*
 * Runs a Facebook login with no UI of its own: onCreateView returns no view and, when asked to,
 * starts a LoginManager request for the configured read or publish permissions. Results arrive
 * through onActivityResult, which forwards them to the CallbackManager registered in onCreate, and
 * that manager calls onSuccess, onCancel or onError. onSuccess compares the granted permissions
 * with the configured lists and then asks for more, notifies a relogin observer, or passes the
 * access token to signIn. signIn hands the token to the manager, and the observer it creates
 * refreshes Facebook sections, logs in to the service, then opens the resulting section and either
 * finishes the activity or dismisses the progress dialog. loginInProgress stays set while that
 * server exchange runs and makes onSuccess ignore further results.
 */
package flipboard.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;

import flipboard.app.R;
import flipboard.gui.dialog.FLDialogAdapter;
import flipboard.model.UserInfo;
import flipboard.service.DialogHandler;
import flipboard.service.Flap;
import flipboard.service.FlipboardManager;
import flipboard.service.Section;
import flipboard.service.ServiceReloginObserver;
import flipboard.toolbox.JavaUtil;
import flipboard.toolbox.Observer;
import flipboard.util.ActivityUtil;
import flipboard.util.Log;

import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

public class FacebookAuthenticateFragment extends Fragment implements FacebookCallback {
    public static final Log log = Log.getLog("servicelogin");
    public final FlipboardManager manager = FlipboardManager.INSTANCE;
    /**
     * Built from comma-separated config values when the fragment is constructed; a value of "a,b"
     * becomes the list [a, b].
     */
    private final List<String> readPermissions = JavaUtil.toList(this.manager.getConfigSetting().FacebookSingleSignOnReadPermissions.split(","));
    private final List<String> publishPermissions = JavaUtil.toList(this.manager.getConfigSetting().FacebookSingleSignOnPublishPermissions.split(","));
    private CallbackManager callbackManager;
    FragmentAction action;
    /**
     * When true, a login that grants only read permissions is followed by a second request for
     * publish permissions.
     */
    private boolean getAllPermissions;
    /**
     * Recorded from each successful login; once true, startLogin requests publish permissions
     * rather than read permissions.
     */
    private boolean hasReadPermissions;
    /**
     * Set only by the relogin action and cleared once a round lacks publish permissions, so the
     * later round signs in instead of notifying the relogin observer.
     */
    private boolean isRelogin;
    /**
     * Set true by signIn and cleared by either outcome of the server exchange; while it is true,
     * onSuccess does nothing.
     */
    AtomicBoolean loginInProgress = new AtomicBoolean();
    private boolean openNewSessionOnCreate;
    boolean startSectionAfterSuccess;
    Section section;
    private boolean requestingPublishPermissions;
    boolean finishActivityOnComplete;
    public String errorMessage;
    /**
     * Called with errorMessage instead of signing in when a relogin already holds both permission
     * sets.
     */
    public ServiceReloginObserver reloginObserver = null;

    public enum FragmentAction {
        ADD_TO_EXISTING_ACCOUNT,
        RELOGIN_TO_FACEBOOK_SERVICE
    }

    /**
     * Worked case with getAllPermissions true: the first round grants read permissions only, so
     * hasReadPermissions becomes true and startLogin now requests publish permissions. The second
     * round grants both, and since isRelogin was cleared, signIn runs. If read permissions are
     * missing, the token is still used when getAllPermissions is false and is dropped otherwise.
     */
    @Override
    public final void onSuccess(Object loginResult) {
        LoginResult result = (LoginResult) loginResult;
        if (!this.loginInProgress.get() && result != null && result.getAccessToken() != null) {
            this.hasReadPermissions = result.getAccessToken().getPermissions().containsAll(this.readPermissions);
            boolean hasPublishPermissions = result.getAccessToken().getPermissions().containsAll(this.publishPermissions);
            if (this.hasReadPermissions) {
                if (hasPublishPermissions) {
                    // With both sets granted, a normal login signs in, while a relogin only
                    // reports back through the observer, if one is set.
                    if (!this.isRelogin || this.action != FragmentAction.RELOGIN_TO_FACEBOOK_SERVICE) {
                        log.info("FacebookAuthenticateFragment - Both permissions set, attempting to connect with Flipboard services");
                        signIn(result.getAccessToken().getToken());
                    } else if (this.reloginObserver != null) {
                        this.reloginObserver.onRelogin(this.errorMessage);
                    }
                } else {
                    this.isRelogin = false;
                    if (this.getAllPermissions) {
                        log.info("FacebookAuthenticateFragment - Closing Read Permission session and starting Publish Permission session");
                        startLogin();
                    } else {
                        log.info("FacebookAuthenticateFragment - Read permissions are set, this is all we need right now");
                        signIn(result.getAccessToken().getToken());
                    }
                }
            } else if (!this.getAllPermissions) {
                signIn(result.getAccessToken().getToken());
            }
        }
    }

    @Override
    public final void onCancel() {
        // Only the add-to-account flow closes its activity on cancel; a cancelled relogin leaves
        // the host running.
        if (this.action == FragmentAction.ADD_TO_EXISTING_ACCOUNT) {
            finishActivity();
        }
    }

    @Override
    public final void onError(FacebookException error) {
        // The host is closed on error only when it is a ServiceLoginActivity.
        if (getActivity() instanceof ServiceLoginActivity) {
            finishActivity();
        }
    }

    /**
     * Reads the flow's options from the arguments. startSectionAfterSuccess and
     * finishActivityOnComplete default to true, the other flags to false, and a missing
     * errorMessage becomes an empty string; with no arguments, every field keeps its Java default.
     * A relogin then overrides these so that it requests all permissions, starts at once, and
     * neither opens a section nor finishes the activity.
     */
    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (getArguments() != null) {
            this.action = (FragmentAction) getArguments().getSerializable("fragmentAction");
            this.startSectionAfterSuccess = getArguments().getBoolean("startSectionAfterSuccess", true);
            this.finishActivityOnComplete = getArguments().getBoolean("finishActivityOnComplete", true);
            this.openNewSessionOnCreate = getArguments().getBoolean("openNewSessionOnCreate", false);
            this.getAllPermissions = getArguments().getBoolean("getAllPermissions", false);
            this.requestingPublishPermissions = getArguments().getBoolean("requestingPublishPermissions", false);
            this.errorMessage = getArguments().getString("errorMessage");
            if (this.errorMessage == null) {
                this.errorMessage = "";
            }
        }
        if (this.action == FragmentAction.RELOGIN_TO_FACEBOOK_SERVICE) {
            this.getAllPermissions = true;
            this.openNewSessionOnCreate = true;
            this.finishActivityOnComplete = false;
            this.startSectionAfterSuccess = false;
            this.isRelogin = true;
        }
        // The login request is started here only when this flag was set, either by an argument or
        // by the relogin action.
        if (this.openNewSessionOnCreate) {
            startLogin();
        }
        return null;
    }

    /**
     * Asks for publish permissions when they were explicitly requested or once read permissions
     * are known to be granted, and for the read list otherwise. The fragment itself is passed, so
     * the result comes back through its onActivityResult.
     */
    private void startLogin() {
        if (this.requestingPublishPermissions || this.hasReadPermissions) {
            LoginManager loginManager = LoginManager.getInstance();
            List<String> list = this.publishPermissions;
            loginManager.logInWithPublishPermissions(this, list);
            return;
        }
        LoginManager loginManager = LoginManager.getInstance();
        List<String> list = this.readPermissions;
        loginManager.logInWithReadPermissions(this, list);
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Logs out any existing LoginManager session, then registers this fragment as the callback
        // of a new CallbackManager; onActivityResult depends on that manager being created here.
        LoginManager.getInstance().logOut();
        this.callbackManager = CallbackManager.Factory.create();
        LoginManager.getInstance().registerCallback(this.callbackManager, this);
    }

    private void finishActivity() {
        Activity activity = getActivity();
        if (activity != null) {
            activity.finish();
        }
    }

    private void signIn(String accessToken) {
        // Set before the request so that a repeated onSuccess during the exchange is ignored.
        // action must be non-null here, because a switch on a null enum throws
        // NullPointerException.
        this.loginInProgress.set(true);
        DialogHandler.showProgressDialog((FlipboardActivity) getActivity());
        switch (this.action) {
            case ADD_TO_EXISTING_ACCOUNT:
                this.manager.loginWithServiceToken("facebook", accessToken, createLoginObserver());
                return;
            case RELOGIN_TO_FACEBOOK_SERVICE:
                this.manager.loginWithServiceToken("facebook", accessToken, createLoginObserver());
                return;
            default:
                return;
        }
    }

    private Flap.TypedResultObserver<UserInfo> createLoginObserver() {
        return new Flap.TypedResultObserver() {
            @Override
            public final void notifyFailure(String resultCode) {
                // On failure the flag is cleared and the loading dialog that signIn showed is
                // dismissed before any error is reported.
                FacebookAuthenticateFragment.this.loginInProgress.set(false);
                DialogHandler.dismissDialog((FlipboardActivity) FacebookAuthenticateFragment.this.getActivity(), "loading");
                // A result code of 418 shows the maintenance dialog instead of the login error;
                // the generic error dialog appears only while the activity is active.
                if (resultCode.equals("418")) {
                    DialogHandler.showMaintenanceDialog((FlipboardActivity) FacebookAuthenticateFragment.this.getActivity());
                    return;
                }
                FlipboardActivity activity = (FlipboardActivity) FacebookAuthenticateFragment.this.getActivity();
                if (activity != null && activity.isActive) {
                    String errorMessage = activity.getString(R.string.message_login_error);
                    DialogHandler.showErrorDialog(activity, activity.getString(R.string.title_login_error), errorMessage, true);
                }
            }

            @Override
            public final void notifySuccess(Object result) {
                UserInfo userInfo = (UserInfo) result;
                FacebookAuthenticateFragment.this.loginInProgress.set(false);
                if (userInfo.success) {
                    Activity activity = FacebookAuthenticateFragment.this.getActivity();
                    if (activity != null) {
                        // Marks the host's result as OK and refreshes each section whose content
                        // service is facebook before completing the service login.
                        activity.setResult(Activity.RESULT_OK);
                        for (Section section : FacebookAuthenticateFragment.this.manager.getSections()) {
                            if (section.getContentServiceName().equals("facebook")) {
                                Section.refreshSection(section, true);
                            }
                        }
                        FacebookAuthenticateFragment.this.manager.loginToService("facebook", userInfo, "social_login", new Observer() {
                            @Override
                            public final void onEvent(Object sender, Object serviceSection, Object args) {
                                final FlipboardManager flipboardManager = (FlipboardManager) sender;
                                final Section section = (Section) serviceSection;
                                // UI work is posted to the main thread and is skipped if the
                                // activity is gone or no longer active.
                                FlipboardManager.runOnMainThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        final FlipboardActivity activity = (FlipboardActivity) FacebookAuthenticateFragment.this.getActivity();
                                        if (activity != null && activity.isActive) {
                                            if (section != null) {
                                                FacebookAuthenticateFragment.this.section = section;
                                                // When the limited-access alert is shown, finishing
                                                // waits until the alert is dismissed; when it is not
                                                // shown, the flow finishes at once.
                                                if (!flipboardManager.tryShowLimitedAccessAlert(activity, "facebook", false, new FLDialogAdapter() {
                                                    @Override
                                                    public final void onDismiss(DialogFragment dialog) {
                                                        finishLoginFlow(activity);
                                                    }
                                                })) {
                                                    finishLoginFlow(activity);
                                                }
                                            } else if (FacebookAuthenticateFragment.this.finishActivityOnComplete) {
                                                activity.finish();
                                            } else {
                                                DialogHandler.dismissDialog(activity, "loading");
                                            }
                                        }
                                    }

                                    // Opens the stored section when startSectionAfterSuccess is
                                    // set, then either finishes the activity or only dismisses the
                                    // loading dialog.
                                    final void finishLoginFlow(FlipboardActivity activity) {
                                        if (FacebookAuthenticateFragment.this.startSectionAfterSuccess) {
                                            ActivityUtil.openSection(activity, FacebookAuthenticateFragment.this.section, "serviceSignIn");
                                        }
                                        if (FacebookAuthenticateFragment.this.finishActivityOnComplete) {
                                            activity.finish();
                                        } else {
                                            DialogHandler.dismissDialog(activity, "loading");
                                        }
                                    }
                                });
                            }
                        });
                        return;
                    }
                    return;
                }
                FlipboardActivity activity = (FlipboardActivity) FacebookAuthenticateFragment.this.getActivity();
                if (activity != null && activity.isActive) {
                    DialogHandler.dismissDialog(activity, "loading");
                    // The server reported a failure: its own error message is shown when present,
                    // and the generic login error otherwise.
                    String errorMessage = userInfo.errormessage == null ? activity.getString(R.string.message_login_error) : userInfo.errormessage;
                    DialogHandler.showErrorDialog(activity, null, errorMessage, false);
                }
            }
        };
    }

    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Forwards every activity result to the CallbackManager, which is how the Facebook login
        // outcome reaches onSuccess, onCancel or onError.
        this.callbackManager.onActivityResult(requestCode, resultCode, data);
    }
}
