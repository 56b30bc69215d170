/*
 * Sign-in and sign-up screen with two pages in a ViewFlipper: child 0 holds the service buttons
 * and child 1 holds the email form. onCreate reads intent extras into mode flags, asks
 * ExternalServiceLoginHelper to set up each external provider and hides any button whose setup
 * reports failure. Provider tokens and saved credentials arrive through the listener callbacks,
 * which show a blocking progress dialog and pass the work to AccountHelper. AccountHelper answers
 * through onSignInResult or onLoginFailed. The signedIn flag links onSignInResult to onDestroy, so
 * an abandoned screen and a completed sign-in are each tracked by their own path.
 */
package flipboard.activities;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Paint;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.util.Patterns;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;
import android.widget.ViewFlipper;

import butterknife.ButterKnife;

import com.rengwuxian.materialedittext.validation.METValidator;
import com.rengwuxian.materialedittext.validation.RegexpValidator;

import flipboard.app.R;
import flipboard.gui.FLEditText;
import flipboard.gui.FLTextWatcherAdapter;
import flipboard.gui.IconButton;
import flipboard.gui.dialog.FLAlertDialog;
import flipboard.model.ConfigFirstLaunch;
import flipboard.service.DialogHandler;
import flipboard.service.FlipboardManager;
import flipboard.service.external.ExternalServiceLoginHelper;
import flipboard.service.external.ExternalServiceLoginResultListener;
import flipboard.service.external.GoogleApiHelper;
import flipboard.toolbox.AndroidUtil;
import flipboard.util.AccountHelper;
import flipboard.util.FirstLaunchHelper;
import flipboard.util.FlipboardUtil;
import flipboard.util.TOCBuilder;

public class AccountSelectionActivity extends FlipboardActivity implements ExternalServiceLoginResultListener, GoogleApiHelper.CredentialResultListener, AccountHelper.LoginResultListener {

    ViewFlipper viewFlipper;
    TextView titleTextView;
    TextView subtitleTextView;
    IconButton emailButton;
    View phoneButton;
    View googleSsoButton;
    View facebookSsoButton;
    View twitterSsoButton;
    View samsungSsoButton;
    FLEditText usernameOrEmailEditText;
    FLEditText fullNameEditText;
    FLEditText passwordEditText;
    TextView helpLinkTextView;
    /**
     * Colors the text watcher applies to nextButton, picked by whether every validated field
     * currently passes.
     */
    int enabledTextColor;
    int disabledTextColor;
    /**
     * Upper bound for the full-name validator, which is added only in sign-up mode.
     */
    int maxFullNameLength;
    IconButton nextButton;

    ExternalServiceLoginHelper externalServiceLoginHelper;

    boolean inFirstLaunch;
    /**
     * Defaults to true when the extra is absent. It chooses between log-in and account creation
     * for the titles, validators, error dialogs and the navigation after sign-in.
     */
    boolean loginOnly;
    boolean initializedFromBriefing;
    String navFrom;
    String invite;
    /**
     * Set only in onSignInResult, so that onDestroy skips the exit tracking for an abandoned
     * screen.
     */
    boolean signedIn;
    /**
     * Token of the credential last used to prefill the form. It is reset to null when the form
     * opens empty.
     */
    String savedCredentialId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        shouldFinishOnLogout = false;
        setContentView(R.layout.account_selection);
        // Binding must run before the view fields below are read, or those fields would still be
        // null.
        ButterKnife.bind(this);

        Intent intent = getIntent();
        loginOnly = intent.getBooleanExtra("extra_login_only", true);
        initializedFromBriefing = intent.getBooleanExtra("extra_initialized_from_briefing", false);
        inFirstLaunch = intent.getBooleanExtra("in_first_launch", false);
        // A launch from the briefing overrides any extra_nav_from value with "briefing".
        navFrom = initializedFromBriefing ? "briefing" : intent.getStringExtra("extra_nav_from");
        invite = intent.getStringExtra("extra_invite");

        if (loginOnly) {
            titleTextView.setText(R.string.log_in_button);
            subtitleTextView.setVisibility(View.GONE);
            nextButton.setText(R.string.log_in_button);
        } else {
            titleTextView.setText(R.string.login_email_title);
            subtitleTextView.setVisibility(View.VISIBLE);
            nextButton.setText(R.string.email_login_next);
        }

        externalServiceLoginHelper = new ExternalServiceLoginHelper(this, initializedFromBriefing, this);
        // When this setup fails, the phone button is hidden and the email button loses its
        // centered icon layout and its margins, so it stands alone in the row.
        if (!externalServiceLoginHelper.initAccountKit(loginOnly, 131)) {
            emailButton.setCenterIconAndTextTogether(false);
            phoneButton.setVisibility(View.GONE);
            ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) emailButton.getLayoutParams();
            params.setMargins(0, 0, 0, 0);
        }
        if (!externalServiceLoginHelper.initGoogleApi(128, 130, 129, 132, this)) {
            googleSsoButton.setVisibility(View.GONE);
        }
        if (!externalServiceLoginHelper.initFacebook()) {
            facebookSsoButton.setVisibility(View.GONE);
        }
        // The Twitter result is not checked, so the Twitter button is never hidden here.
        externalServiceLoginHelper.initTwitter();
        if (!externalServiceLoginHelper.initSamsung(133, 134)) {
            samsungSsoButton.setVisibility(View.GONE);
        }

        // All fields start empty, so the button stays disabled until the watcher finds every field
        // valid.
        nextButton.setEnabled(false);
        FLTextWatcherAdapter textWatcher = new FLTextWatcherAdapter() {

            @Override
            public void afterTextChanged(Editable editable) {
                // The && chain short-circuits. Validation stops at the first failing field, so
                // fields after it keep their current error state until the earlier ones pass.
                boolean allValid = usernameOrEmailEditText.validate() && passwordEditText.validate() && fullNameEditText.validate();
                nextButton.setEnabled(allValid);
                nextButton.setTextColor(allValid ? enabledTextColor : disabledTextColor);
            }
        };
        usernameOrEmailEditText.addTextChangedListener(textWatcher);
        passwordEditText.addTextChangedListener(textWatcher);
        // Shared not-empty rule. It trims the text first, so a value of only spaces such as "   "
        // counts as empty.
        METValidator notEmpty = new METValidator(getString(R.string.field_required)) {
            @Override
            public final boolean isValid(CharSequence text, boolean bIsEmpty) {
                return text.toString().trim().length() > 0;
            }
        };
        usernameOrEmailEditText.addValidator(notEmpty);
        passwordEditText.addValidator(notEmpty).addValidator(new METValidator(getString(R.string.password_too_short)) {
            @Override
            public final boolean isValid(CharSequence text, boolean bIsEmpty) {
                // This counts raw characters without trimming. Six spaces pass this rule but still
                // fail the not-empty rule.
                return text.length() >= 6;
            }
        });

        if (loginOnly) {
            usernameOrEmailEditText.setHint(R.string.hint_username_or_email);
            fullNameEditText.setVisibility(View.GONE);
            helpLinkTextView.setPaintFlags(helpLinkTextView.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
            helpLinkTextView.setVisibility(View.VISIBLE);
        } else {
            usernameOrEmailEditText.setHint(R.string.hint_email);
            // Only sign-up requires an email-shaped value. Log-in also accepts a username.
            usernameOrEmailEditText.addValidator(new RegexpValidator(getString(R.string.invalid_email), Patterns.EMAIL_ADDRESS.pattern()));
            // Full name drives the watcher only in sign-up mode. In log-in mode the field is
            // hidden and gets no validators.
            fullNameEditText.addTextChangedListener(textWatcher);
            fullNameEditText.addValidator(notEmpty).addValidator(new METValidator(getString(R.string.full_name_too_long)) {
                @Override
                public final boolean isValid(CharSequence text, boolean bIsEmpty) {
                    return text.length() <= maxFullNameLength;
                }
            });
            helpLinkTextView.setVisibility(View.GONE);
        }
        usernameOrEmailEditText.setFloatingLabelText(null);

        FirstLaunchHelper.trackSignInEnter(inFirstLaunch, loginOnly, AccountLoginPage.BUTTONS.getUsageName(), navFrom);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (!signedIn) {
            // Reports the page the user left on: child 0 maps to BUTTONS and any other child maps
            // to EMAIL_INPUT.
            String page = viewFlipper.getDisplayedChild() == 0 ? AccountLoginPage.BUTTONS.getUsageName() : AccountLoginPage.EMAIL_INPUT.getUsageName();
            FirstLaunchHelper.trackSignInExit(inFirstLaunch, loginOnly, page, navFrom, null, false, null, 0);
        }
    }

    @Override
    public void onBackPressed() {
        // On the email form, Back slides back to the buttons page instead of closing the activity.
        if (viewFlipper.getDisplayedChild() != 0) {
            viewFlipper.setInAnimation(this, R.anim.slide_in_from_right);
            viewFlipper.setOutAnimation(this, R.anim.slide_out_to_left);
            viewFlipper.setDisplayedChild(0);
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Fills the form from the credential, or clears it when the credential is null. An empty email
     * falls back to the device default, and stale errors are cleared. It then slides to page 1 and
     * focuses the first field still needing input. For example, with an email present and no name,
     * sign-up focuses full name while log-in focuses password.
     */
    final void showCredentialForm(AccountHelper.UserCredential credential) {
        if (credential != null) {
            savedCredentialId = credential.token;
            usernameOrEmailEditText.setText(credential.email);
            fullNameEditText.setText(credential.name);
            passwordEditText.setText(credential.password);
        } else {
            savedCredentialId = null;
            usernameOrEmailEditText.setText(null);
            fullNameEditText.setText(null);
            passwordEditText.setText(null);
        }
        if (TextUtils.isEmpty(usernameOrEmailEditText.getText())) {
            usernameOrEmailEditText.setText(FlipboardUtil.getDefaultEmail(this));
        }
        usernameOrEmailEditText.setError(null);
        fullNameEditText.setError(null);
        passwordEditText.setError(null);

        viewFlipper.setInAnimation(this, R.anim.slide_in_from_left);
        viewFlipper.setOutAnimation(this, R.anim.slide_out_to_right);
        viewFlipper.setDisplayedChild(1);

        boolean emailEmpty = TextUtils.isEmpty(usernameOrEmailEditText.getText());
        boolean nameEmpty = TextUtils.isEmpty(fullNameEditText.getText());
        final View focusView = emailEmpty ? usernameOrEmailEditText :
                (loginOnly || !nameEmpty) ? passwordEditText : fullNameEditText;
        // Focus and the soft keyboard are posted so they run after the flip to page 1 has been
        // applied.
        focusView.post(new Runnable() {
            @Override
            public void run() {
                focusView.requestFocus();
                AndroidUtil.showSoftKeyboard(AccountSelectionActivity.this, focusView, InputMethodManager.SHOW_IMPLICIT);
            }
        });
    }

    @Override
    public final String getPageName() {
        return "account_selection";
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Every result is forwarded so the helper can finish whichever provider flow it started.
        externalServiceLoginHelper.handleActivityResult(requestCode, resultCode, data);
    }

    @Override
    public final void onLoginResult(String service, String token, String refreshToken) {
        showProgressDialog();
        AccountHelper.signInWithService(service, token, refreshToken, loginOnly, this);
    }

    @Override
    public final void onLoginResult(String service, String message) {
        showLoginError(message);
    }

    @Override
    public final void onCredentialRetrieved(AccountHelper.UserCredential credential) {
        showProgressDialog();
        AccountHelper.signInWithCredential(credential, this);
    }

    @Override
    public final void onCredentialRetrieveFailed(AccountHelper.UserCredential credential) {
        showCredentialForm(credential);
    }

    @Override
    public final void onSignInResult(AccountHelper.SignInMethod signInMethod, final boolean existingAccount, AccountHelper.UserCredential credential) {
        signedIn = true;
        FirstLaunchHelper.trackSignInExit(inFirstLaunch, loginOnly, AccountLoginPage.EMAIL_INPUT.getUsageName(), navFrom, signInMethod, existingAccount, credential, 1);
        if (!loginOnly) {
            TOCBuilder.launching = existingAccount;
        }
        dismissProgressDialog();
        final AccountSelectionActivity activity = this;
        if (!loginOnly) {
            TOCBuilder.targetId = signInMethod.name();
            // Set to default briefing sections if launched from Briefing
            if (initializedFromBriefing) {
                FlipboardManager.INSTANCE.clearFirstLaunch();
                ConfigFirstLaunch firstLaunch = FlipboardManager.INSTANCE.loadFirstLaunchConfig();
                if (firstLaunch != null) {
                    FlipboardManager.INSTANCE.getUser().applyFirstLaunchConfig(
                            firstLaunch, 0, "briefing_default");
                }
            }
        }
        externalServiceLoginHelper.saveCredential(credential, new GoogleApiHelper.CredentialSaveResultListener() {
            @Override
            public final void onSaveFinished() {
                // Three exits are possible. A briefing launch returns a result, log-in mode
                // restarts the app's launch screen, and sign-up returns a result that carries the
                // invite.
                if (initializedFromBriefing) {
                    activity.setResult(RESULT_OK,
                            new Intent().putExtra("logged_into_existing_account", existingAccount));
                    activity.finish();
                } else if (loginOnly) {
                    Intent intent = LaunchActivity.getLaunchIntent(activity);
                    // NEW_TASK together with CLEAR_TASK replaces the whole existing task,
                    // including this activity, with the launch screen.
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    activity.startActivity(intent);
                } else {
                    activity.setResult(RESULT_OK,
                            new Intent().putExtra("extra_invite", invite).putExtra("logged_into_existing_account", existingAccount));
                    activity.finish();
                }
            }
        });
    }

    @Override
    public final void onLoginFailed(String message) {
        showLoginError(message);
    }

    /**
     * Every failure path ends here. A null or empty message becomes the generic retry text.
     */
    final void showLoginError(String message) {
        dismissProgressDialog();
        if (TextUtils.isEmpty(message)) {
            message = getString(R.string.please_try_again);
        }
        if (loginOnly) {
            // Log-in errors use a custom dialog. Sign-up errors use the shared error dialog.
            final FLAlertDialog.Builder builder = new FLAlertDialog.Builder(this).setTitle(getString(R.string.full_name_in_use_title))
                    .setPositiveButton(R.string.ok_button, null);
            final String helpUrl = flipboardManager.getConfigSetting().AccountHelpURLString;
            // The Help button is added only when the config supplies a help URL. The URL is
            // resolved through FlipboardManager before it is opened.
            if (helpUrl != null) {
                builder.setNegativeButton(R.string.help_button, new DialogInterface
                        .OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        FlipboardUtil.openUrlInDetailForResult(AccountSelectionActivity.this,
                                FlipboardManager.INSTANCE.resolveServiceUrl(helpUrl));
                    }
                });
            }
            builder.setMessage(message);
            showDialog(builder);
        } else {
            DialogHandler.showErrorDialog(this, getString(R.string.error_login_title), message, false);
        }
    }

    final void showProgressDialog() {
        FlipboardActivity.ProgressDialogParams bundle = createProgressDialogParams()
                .setMessage(loginOnly ? R.string.signing_in : R.string.create_account_progress);
        // The dialog cannot be cancelled, so the user cannot act while a request is pending. It is
        // closed by dismissProgressDialog in onSignInResult or showLoginError.
        bundle.cancelable = false;
        bundle.show();
    }
}
