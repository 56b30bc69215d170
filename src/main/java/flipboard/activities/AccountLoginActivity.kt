/*
 * Runs the login and signup screen, where a ViewFlipper switches between a page of sign-in
 * buttons, an email/password form and a profile details form, and showPage keeps loginPage matched
 * to the shown child. A button click either hands off to ExternalServiceLoginHelper, whose results
 * come back through onActivityResult and the listener callbacks below, or calls AccountHelper
 * directly for email sign-in. onSignInResult finishes at once for a returning user, while a new
 * user is sent to the details page. A shared-preference flag lets a restarted activity reopen the
 * details page. Finishing slides the content down first and only then runs the real finish,
 * returning whether an existing account was used.
 */
package flipboard.activities

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.support.v4.content.ContextCompat
import android.text.Editable
import android.util.Patterns
import android.view.View
import android.view.animation.DecelerateInterpolator
import android.widget.ImageView
import android.widget.TextView
import android.widget.ViewFlipper

import butterknife.bindView

import flipboard.app.R

import com.rengwuxian.materialedittext.validation.METValidator
import com.rengwuxian.materialedittext.validation.RegexpValidator

import flipboard.gui.AvatarChooserComponent
import flipboard.gui.FLEditText
import flipboard.gui.FLTextWatcherAdapter
import flipboard.gui.IconButton
import flipboard.gui.UsernameEditText
import flipboard.gui.dialog.FLAlertDialog
import flipboard.service.DialogHandler
import flipboard.service.FlapClient
import flipboard.service.FlipboardManager
import flipboard.service.UserInfoApplyAction
import flipboard.service.external.ExternalServiceLoginHelper
import flipboard.service.external.ExternalServiceLoginResultListener
import flipboard.service.external.GoogleApiHelper
import flipboard.toolbox.subscribeOnIo
import flipboard.toolbox.usage.UsageEvent
import flipboard.util.AccountHelper
import flipboard.util.FirstLaunchHelper
import flipboard.util.FLTextUtil
import flipboard.util.FlipboardUtil
import flipboard.util.TOCBuilder
import flipboard.util.bindTo

import rx.Subscriber

/**
 * The Flipboard login and signup screen.
 */
public class AccountLoginActivity : FlipboardActivity(), ExternalServiceLoginResultListener,
        GoogleApiHelper.CredentialResultListener, AccountHelper.LoginResultListener {

    /**
     * Read from the intent extra and passed to the ExternalServiceLoginHelper constructor in
     * onCreate.
     */
    private var fromExternalLogin = false
    /**
     * Set to true when sign-in succeeds or the details are saved. While it stays false, onDestroy
     * logs the page exit as not completed.
     */
    private var loginCompleted = false

    /**
     * Helper class that manages sign-in with external services such as Google and Facebook.
     */
    private lateinit var loginHelper: ExternalServiceLoginHelper

    /**
     * Manages all the avatar chooser logic.
     */
    private lateinit var avatarChooserComponent: AvatarChooserComponent
    /**
     * True for login and false for signup. It starts from the intent extra, but
     * updateForSignInMode overwrites it and forces it to false when a pending details page is
     * resumed. It picks the header texts, the hint, the validators, the loading label and which
     * AccountHelper call the email form makes.
     */
    private var isSignInMode = false
    /**
     * Read from the intent extra and passed to every FirstLaunchHelper log call and sign-in call.
     */
    private var isFirstLaunch = false

    /**
     * Null when the starting intent carries no source extra. It is passed through unchanged to the
     * logging and sign-in calls.
     */
    private var usageSource: String? = null

    /**
     * The user token to associate with this account.
     */
    private var userToken: String? = null

    /**
     * The view that slides up on entry and down again in finish.
     */
    private val contentLayout by bindView<View>(R.id.signup_login_content_layout)
    /**
     * Its children are shown by AccountLoginPage.index through showPage.
     */
    private val viewFlipper by bindView<ViewFlipper>(R.id.signup_login_content_view_flipper)
    private val buttonsHeaderTextView by bindView<TextView>(R.id.signup_login_buttons_header_text_view)
    private val emailButton by bindView<IconButton>(R.id.signup_login_email_button)
    private val phoneButton by bindView<IconButton>(R.id.signup_login_phone_button)
    private val googleSsoButton by bindView<View>(R.id.signup_login_google_sso_button)
    private val facebookSsoButton by bindView<View>(R.id.signup_login_facebook_sso_button)
    private val twitterSsoButton by bindView<View>(R.id.signup_login_twitter_sso_button)
    private val samsungSsoButton by bindView<View>(R.id.signup_login_samsung_sso_button)
    private val tosAndPrivacyTextView by bindView<TextView>(R.id.signup_login_tos_and_privace_label)
    private val emailTitleTextView by bindView<TextView>(R.id.signup_login_email_title_text_view)
    private val usernameOrEmailEditText by bindView<FLEditText>(R.id.signup_login_email_username_or_email_edit_text)
    private val avatarImageView by bindView<ImageView>(R.id.signup_login_avatar_image_view)
    private val fullNameEditText by bindView<FLEditText>(R.id.signup_login_full_name_edit_text)
    private val usernameEditText by bindView<UsernameEditText>(R.id.signup_login_username_edit_text)
    private val passwordEditText by bindView<FLEditText>(R.id.signup_login_email_password_edit_text)
    private val helpLinkTextView by bindView<TextView>(R.id.signup_login_help_link_text_view)
    private val emailNextButton by bindView<IconButton>(R.id.signup_login_email_next_button)
    private val detailsNextButton by bindView<IconButton>(R.id.signup_login_details_next_button)

    /**
     * Lazy, so the resource is read on first use after the activity has a context, not while
     * fields are initialised at construction.
     */
    private val userFullNameMaxLength by lazy { resources.getInteger(R.integer.user_full_name_max_length) }
    /**
     * Text color of the email next button while it is enabled; colorWhite30 is used while it is
     * disabled.
     */
    private val colorWhite by lazy { ContextCompat.getColor(this, R.color.white) }
    private val colorWhite30 by lazy { ContextCompat.getColor(this, R.color.white30) }
    private val validateErrorRequired by lazy { getString(R.string.validate_error_required) }
    private val validateErrorInvalidEmail by lazy { getString(R.string.validate_error_invalid_email) }
    private val validateErrorPasswordLength by lazy { getString(R.string.validate_error_password_length) }
    private val validateErrorTooLong by lazy { getString(R.string.validate_error_too_long) }
    /**
     * Shown on the email next button while a sign-in or account creation request is running,
     * picked by isSignInMode.
     */
    private val loadingTextSigningIn by lazy { getString(R.string.signing_in) }
    private val loadingTextCreatingAccount by lazy { getString(R.string.creating_account) }

    /**
     * Starts on the buttons page. showPage is the only place in this class that changes it, and
     * onBackPressed and the page usage logs read it.
     */
    private var loginPage = AccountLoginPage.BUTTONS

    /**
     * Checks the text length itself and ignores the isEmpty flag. One lazy instance is shared by
     * every field it is added to.
     */
    private val nonEmptyValidator by lazy {
        object : METValidator(validateErrorRequired) {
            override fun isValid(text: CharSequence, isEmpty: Boolean): Boolean {
                return text.isNotEmpty()
            }
        }
    }

    /**
     * Uses the platform email-address regex. After updateForSignInMode runs, it stays on the
     * username-or-email field only in signup mode.
     */
    private val emailValidator by lazy {
        RegexpValidator(validateErrorInvalidEmail, Patterns.EMAIL_ADDRESS.pattern())
    }

    /**
     * Sets the field and the flipper together so they cannot drift apart. Callers set the
     * flipper's in and out animations before calling this.
     */
    private fun showPage(page: AccountLoginPage) {
        loginPage = page
        viewFlipper.displayedChild = page.index
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        shouldFinishOnLogout = false
        setContentView(R.layout.account_login)

        FLTextUtil.enableLinkMovement(tosAndPrivacyTextView)

        // Missing boolean extras default to false, and a missing usage source gives null.
        isSignInMode = intent.getBooleanExtra(KEY_IS_SIGN_IN, false)
        isFirstLaunch = intent.getBooleanExtra(KEY_FROM_FIRST_LAUNCH, false)
        fromExternalLogin = intent.getBooleanExtra(KEY_FROM_EXTERNAL_LOGIN, false)
        usageSource = intent.getStringExtra(KEY_USAGE_SOURCE)
        // Must be built before the init calls below and before any button listener can reach it.
        loginHelper = ExternalServiceLoginHelper(this, fromExternalLogin, this)

        // Each init call that returns false hides the matching button. When the phone button is
        // hidden, the email button also stops centering its icon and text together.
        if (!loginHelper.initAccountKit(isSignInMode, REQUEST_CODE_ACCOUNT_KIT)) {
            phoneButton.visibility = View.GONE
            emailButton.setCenterIconAndTextTogether(false)
        }
        if (!loginHelper.initGoogleApi(REQUEST_CODE_GOOGLE_SIGN_IN, REQUEST_CODE_GOOGLE_RESOLVE,
                        REQUEST_CODE_GOOGLE_CREDENTIAL_SAVE, REQUEST_CODE_GOOGLE_CREDENTIAL_READ, this)) {
            googleSsoButton.visibility = View.GONE
        }
        if (!loginHelper.initFacebook()) {
            facebookSsoButton.visibility = View.GONE
        }
        // Its result is not checked, so the Twitter button is never hidden here.
        loginHelper.initTwitter()
        if (!loginHelper.initSamsung(REQUEST_CODE_SAMSUNG_LOGIN, REQUEST_CODE_SAMSUNG_ACCOUNT)) {
            samsungSsoButton.visibility = View.GONE
        }

        // Setup the email/password validation.
        emailNextButton.isEnabled = false
        // One watcher serves both fields and recomputes from both validities on any edit. For
        // example, a valid email with a 5-character password leaves the button disabled with the
        // 30% white text.
        val textWatcher = object : FLTextWatcherAdapter() {
            override fun afterTextChanged(s: Editable) {
                val enableButton = usernameOrEmailEditText.isValid && passwordEditText.isValid
                emailNextButton.isEnabled = enableButton
                emailNextButton.setTextColor(if (enableButton) colorWhite else colorWhite30)
            }
        }
        usernameOrEmailEditText.addTextChangedListener(textWatcher)
        passwordEditText.addTextChangedListener(textWatcher)

        // Only enable the details next button once the entered details are valid.
        detailsNextButton.isEnabled = false
        // Shared by the full-name text watcher and the username state listener, so either field
        // changing re-checks both.
        val updateDetailsNextButton = {
            detailsNextButton.isEnabled = fullNameEditText.isValid && usernameEditText.isValid
        }
        fullNameEditText.addTextChangedListener(object : FLTextWatcherAdapter() {
            override fun afterTextChanged(s: Editable) {
                updateDetailsNextButton()
            }
        })

        // Username validity is re-read whenever the field reports a state change, not through a
        // text watcher.
        usernameEditText.setOnStateChangedListener(object : UsernameEditText.OnStateChangedListener {
            override fun onStateChanged() {
                updateDetailsNextButton()
            }
        })

        // These two validators are cleared and replaced by updateForSignInMode, which runs further
        // down in onCreate.
        usernameOrEmailEditText.addValidator(nonEmptyValidator)
        usernameOrEmailEditText.addValidator(emailValidator)
        // The password must be non-empty and at least 6 characters long: "12345" fails and
        // "123456" passes.
        passwordEditText.addValidator(nonEmptyValidator).addValidator(object : METValidator(validateErrorPasswordLength) {
            override fun isValid(text: CharSequence, isEmpty: Boolean): Boolean {
                return text.length >= 6
            }
        })
        // The full name must be non-empty and no longer than userFullNameMaxLength characters.
        fullNameEditText.addValidator(nonEmptyValidator).addValidator(object : METValidator(validateErrorTooLong) {
            override fun isValid(text: CharSequence, isEmpty: Boolean): Boolean {
                return text.length <= userFullNameMaxLength
            }
        })

        usernameEditText.setAllowEmptyInput(true)
        usernameOrEmailEditText.setFloatingLabelText(null)

        // Add all listeners at the end.
        avatarChooserComponent = AvatarChooserComponent(this, avatarImageView, { focusEmptyInput() })
        // Only a non-anonymous user with the pending-details flag set skips straight to the
        // details page, always in signup mode. Both other paths use the mode from the intent.
        if (!FlipboardManager.instance.getUser().isAnonymous()) {
            // If the activity was killed before and we have a Flipboard account waiting for details,
            // skip the login page and jump straight to details.
            if (FlipboardManager.getSharedPrefs().getBoolean(pendingAccountDetailsKey, false)) {
                updateForSignInMode(false)
                showDetailsInput()
            } else {
                updateForSignInMode(isSignInMode)
            }
        } else {
            updateForSignInMode(isSignInMode)
        }

        // Logged after the mode and starting page are settled, so a resumed details page is logged
        // under its own usage name.
        FirstLaunchHelper.logPageEnter(isFirstLaunch, isSignInMode, loginPage.usageName, usageSource)

        // If no saved-credential request is started, the form opens empty. Otherwise it is filled
        // or skipped later through onCredentialRetrieved or onCredentialRetrieveFailed.
        emailButton.setOnClickListener { view ->
            FirstLaunchHelper.logSignInMethodClicked(isFirstLaunch, isSignInMode, usageSource, AccountHelper.SignInMethod.flipboard)
            if (!loginHelper.requestSavedCredentials()) {
                fillCredentials(null)
            }
        }
        // Each single-sign-on button only starts the helper's flow. The token comes back through
        // onActivityResult and then the onLoginResult callbacks.
        phoneButton.setOnClickListener { view ->
            loginHelper.signIn(AccountHelper.SignInMethod.facebookaccountkit, isFirstLaunch, isSignInMode, usageSource)
        }
        googleSsoButton.setOnClickListener { view ->
            loginHelper.signIn(AccountHelper.SignInMethod.google, isFirstLaunch, isSignInMode, usageSource)
        }
        facebookSsoButton.setOnClickListener { view ->
            loginHelper.signIn(AccountHelper.SignInMethod.facebook, isFirstLaunch, isSignInMode, usageSource)
        }
        twitterSsoButton.setOnClickListener { view ->
            loginHelper.signIn(AccountHelper.SignInMethod.twitter, isFirstLaunch, isSignInMode, usageSource)
        }
        samsungSsoButton.setOnClickListener { view ->
            loginHelper.signIn(AccountHelper.SignInMethod.samsung, isFirstLaunch, isSignInMode, usageSource)
        }
        // Does nothing when the config has no help URL.
        helpLinkTextView.setOnClickListener { view ->
            val accountHelpUrl = FlipboardManager.instance.getConfigSetting().AccountHelpURLString
            if (accountHelpUrl != null) {
                FlipboardUtil.openUrl(this, FlipboardManager.instance.resolveUrl(accountHelpUrl))
            }
        }
        // The label switches to the loading text for the request. The username or email is
        // trimmed, but the password is sent exactly as typed.
        emailNextButton.setOnClickListener { view ->
            emailNextButton.setText(if (isSignInMode) loadingTextSigningIn else loadingTextCreatingAccount)
            val usernameOrEmail = usernameOrEmailEditText.text.toString().trim()
            val password = passwordEditText.text.toString()

            /**
             * Represents a listener that listens for the asynchronous result of sign in.
             */
            val emailLoginResultListener = object : AccountHelper.LoginResultListener {
                // On success this forwards to the activity's own onSignInResult, so email and
                // external sign-ins finish the same way.
                override fun onSignInResult(signInMethod: AccountHelper.SignInMethod, isReturningUser: Boolean, existingUserCredential: AccountHelper.UserCredential?) {
                    this@AccountLoginActivity.onSignInResult(signInMethod, isReturningUser, existingUserCredential)
                }

                // Passes isSignInMode on, so a failed signup shows the generic signup error dialog
                // and a failed login shows the login dialog with its help button.
                override fun onLoginFailed(failureMessage: String?) {
                    showErrorDialog(isSignInMode, failureMessage)
                }
            }
            // userToken is whatever the last fillCredentials call left, which is a saved
            // credential's token or null.
            if (isSignInMode) {
                AccountHelper.signInWithEmail(usernameOrEmail, password, userToken, emailLoginResultListener)
            } else {
                AccountHelper.createAccountWithEmail(usernameOrEmail, password, null, userToken, emailLoginResultListener)
            }
        }
        // The full name is trimmed, the username is sent as typed, and the avatar URL comes from
        // the chooser component.
        detailsNextButton.setOnClickListener { view ->
            val fullName = fullNameEditText.text.toString().trim()
            val avatarUrl = avatarChooserComponent.avatarUrl
            val username = usernameEditText.text.toString()
            // The returned user info is applied through UserInfoApplyAction, the request runs on
            // the IO scheduler, and the subscription is bound to this activity.
            FlapClient.client.updateUserProfile(fullName, avatarUrl, null, username, false)
                    .doOnNext(UserInfoApplyAction)
                    .subscribeOnIo()
                    .bindTo(this)
                    .subscribe(object : Subscriber<Any?>() {
                        override fun onCompleted() {}

                        override fun onError(e: Throwable) {
                            // The false argument makes profile-save errors use the generic signup
                            // dialog.
                            showErrorDialog(false, e.message)
                        }

                        override fun onNext(result: Any?) {
                            // Clearing the flag stops a later launch from jumping back to the
                            // details page. The false result tells the caller a new account was
                            // made.
                            FlipboardManager.getSharedPrefs().edit().remove(pendingAccountDetailsKey).apply()
                            loginCompleted = true
                            finishWithResult(false)
                        }
                    })
        }

        // Posted so the layout has a measured height. The content starts pushed down by its full
        // height and slides to 0 over 300 ms.
        contentLayout.post {
            contentLayout.translationY = contentLayout.height.toFloat()
            contentLayout.animate().translationY(0f).setInterpolator(DecelerateInterpolator()).setDuration(300)
        }
    }

    /**
     * Every finish, including the one from finishWithResult and from the default back handling,
     * first slides the content down by its height. The real finish runs only when that animation
     * ends.
     */
    override fun finish() {
        contentLayout
                .animate()
                .translationY(contentLayout.height.toFloat())
                .setInterpolator(DecelerateInterpolator())
                .setDuration(300)
                .setListener(object : AnimatorListenerAdapter() {
                    override fun onAnimationEnd(animation: Animator) {
                        superFinish()
                    }
                })
    }

    override fun onDestroy() {
        super.onDestroy()
        // Records leaving without a completed login: no method, not returning, no credential, and
        // 0 as the last argument where onSignInResult passes 1.
        if (!loginCompleted) {
            FirstLaunchHelper.logPageExit(isFirstLaunch,
                    isSignInMode,
                    loginPage.usageName,
                    usageSource,
                    null, false,
                    null,
                    0)
        }
    }

    /**
     * From the email form, back fades to the buttons page. From the buttons or details page, back
     * falls through to the default handling, which finishes the activity.
     */
    override fun onBackPressed() {
        if (loginPage == AccountLoginPage.EMAIL_INPUT) {
            viewFlipper.setInAnimation(this, R.anim.fade_in)
            viewFlipper.setOutAnimation(this, R.anim.fade_out)
            showPage(AccountLoginPage.BUTTONS)
        } else {
            super.onBackPressed()
        }
    }

    /**
     * Login accepts a username or an email, so only the non-empty check applies. Signup also
     * requires an email format. Validators are cleared first so repeated calls do not stack
     * duplicates.
     */
    private fun updateForSignInMode(isSignInMode: Boolean) {
        this.isSignInMode = isSignInMode
        if (isSignInMode) {
            buttonsHeaderTextView.setText(R.string.signup_login_buttons_header_login)
            emailTitleTextView.setText(R.string.signup_login_title)
            usernameOrEmailEditText.setHint(R.string.signup_login_edit_hint_username)
            usernameOrEmailEditText.clearValidators()
            usernameOrEmailEditText.addValidator(nonEmptyValidator)
            helpLinkTextView.visibility = View.VISIBLE
        } else {
            buttonsHeaderTextView.setText(R.string.signup_login_buttons_header_signup)
            emailTitleTextView.setText(R.string.signup_signup_title)
            usernameOrEmailEditText.setHint(R.string.signup_signup_edit_hint_email)
            usernameOrEmailEditText.clearValidators()
            usernameOrEmailEditText.addValidator(nonEmptyValidator)
            usernameOrEmailEditText.addValidator(emailValidator)
            helpLinkTextView.visibility = View.GONE
        }
        usernameOrEmailEditText.setFloatingLabelText(null)
    }

    /**
     * A null credential clears all three fields and userToken, so a token from an earlier
     * credential is not reused. Focus goes to the username-or-email field if it is still blank,
     * otherwise to the password field.
     */
    private fun fillCredentials(existingUserCredential: AccountHelper.UserCredential?) {
        if (existingUserCredential != null) {
            userToken = existingUserCredential.token
            usernameOrEmailEditText.setText(existingUserCredential.email)
            passwordEditText.setText(existingUserCredential.password)
            fullNameEditText.setText(existingUserCredential.name)
        } else {
            userToken = null
            usernameOrEmailEditText.setText(null)
            passwordEditText.setText(null)
            fullNameEditText.setText(null)
        }

        // If we don't have an email yet, try to prefill one from the device.
        if (usernameOrEmailEditText.text.isNullOrBlank()) {
            // Runs whenever the field is still blank after filling, including when a credential
            // has no email.
            usernameOrEmailEditText.setText(FlipboardUtil.getDeviceEmail(this))
        }

        // Clear any previous validation errors.
        usernameOrEmailEditText.error = null
        // All three errors are cleared after the text is set, so the form opens without stale
        // messages.
        passwordEditText.error = null
        fullNameEditText.error = null

        // The same slide animations are used by showDetailsInput.
        viewFlipper.setInAnimation(this, R.anim.slide_in_bottom)
        viewFlipper.setOutAnimation(this, R.anim.slide_out_top)
        showPage(AccountLoginPage.EMAIL_INPUT)

        // During first launch the method is logged as unknown; otherwise the method
        // FirstLaunchHelper recorded is used.
        UsageEvent.create(UsageEvent.EventAction.enter, UsageEvent.EventCategory.firstlaunch)
                .set(UsageEvent.CommonEventData.type, AccountLoginPage.EMAIL_INPUT.usageName)
                .set(UsageEvent.CommonEventData.method, if (isFirstLaunch) UsageEvent.MethodEventData.unknown else FirstLaunchHelper.getSelectedLoginMethod())
                .submit()

        (if (usernameOrEmailEditText.text.isNullOrBlank()) usernameOrEmailEditText else passwordEditText).requestFocus()
    }

    /**
     * Reached from onSignInResult for new users and from onCreate when the pending-details flag is
     * set.
     */
    private fun showDetailsInput() {
        viewFlipper.setInAnimation(this, R.anim.slide_in_bottom)
        viewFlipper.setOutAnimation(this, R.anim.slide_out_top)
        showPage(AccountLoginPage.DETAILS_INPUT)

        UsageEvent.create(UsageEvent.EventAction.enter, UsageEvent.EventCategory.firstlaunch)
                .set(UsageEvent.CommonEventData.type, AccountLoginPage.DETAILS_INPUT.usageName)
                .submit()

        focusEmptyInput()
    }

    /**
     * Focuses the full-name field while it is blank, otherwise the username field. Clearing focus
     * first makes the request a real focus change even if the field already had focus. The avatar
     * chooser also calls this.
     */
    private fun focusEmptyInput() {
        val editText = if (fullNameEditText.text.isNullOrBlank()) fullNameEditText else usernameEditText
        editText.clearFocus()
        editText.requestFocus()
    }

    /**
     * Every request code goes to the helper, which sorts out which service it belongs to.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        loginHelper.handleActivityResult(requestCode, resultCode, data)
    }

    /**
     * Called once an external login service has passed back a token; signs into Flipboard with it.
     *
     * @param serviceId                  The external service that was used.
     * @param token                      The user token to be used for login.
     * @param refreshToken               The refresh token passed along with the token.
     */
    override fun onLoginResult(serviceId: String, token: String, refreshToken: String?) {
        // The loading dialog stays up until onSignInResult or onLoginFailed dismisses it.
        // isSignInMode is passed along with the token.
        showLoadingDialog()
        AccountHelper.signInWithService(serviceId, token, refreshToken, isSignInMode, this)
    }

    /**
     * A service-side failure goes through the same path as a failed sign-in: the progress dialog
     * is dismissed and the login error dialog is shown.
     */
    override fun onLoginResult(serviceId: String, failureMessage: String?) {
        onLoginFailed(failureMessage)
    }

    /**
     * A saved credential signs in directly and skips the email form.
     */
    override fun onCredentialRetrieved(userCredential: AccountHelper.UserCredential) {
        showLoadingDialog()
        AccountHelper.signInWithCredential(userCredential, this)
    }

    /**
     * Opens the form with whatever partial credential came back, which may be null and then gives
     * an empty form.
     */
    override fun onCredentialRetrieveFailed(existingUserCredential: AccountHelper.UserCredential?) {
        fillCredentials(existingUserCredential)
    }

    /**
     * Marks the login complete and logs a successful exit, with 1 as the last argument, before
     * doing anything else.
     */
    override fun onSignInResult(signInMethod: AccountHelper.SignInMethod, isReturningUser: Boolean, existingUserCredential: AccountHelper.UserCredential?) {
        loginCompleted = true
        FirstLaunchHelper.logPageExit(isFirstLaunch,
                isSignInMode,
                loginPage.usageName,
                usageSource,
                signInMethod, isReturningUser,
                existingUserCredential,
                1)
        // Shared state on TOCBuilder that is read outside this screen.
        TOCBuilder.isReturningUser = isReturningUser
        TOCBuilder.signInMethod = signInMethod.name

        // Dismissed before either branch, since external and saved-credential sign-ins showed a
        // progress dialog.
        dismissProgressDialog()
        if (isReturningUser) {
            finishWithResult(true)
        } else {
            // Prefill the full name from the new Flipboard account.
            fullNameEditText.setText(FlipboardManager.instance.getUser().getAccount("flipboard")?.name)

            // Save a flag in the preferences. That way if the app is killed, we can jump straight to
            // filling in details.
            FlipboardManager.getSharedPrefs().edit().putBoolean(pendingAccountDetailsKey, true).apply()
            // The flag is saved before the page switch, so a kill while the details page is
            // showing still resumes there.
            showDetailsInput()
        }
    }

    /**
     * Always uses the login dialog style, whatever the current mode.
     */
    override fun onLoginFailed(failureMessage: String?) {
        dismissProgressDialog()
        showErrorDialog(true, failureMessage)
    }

    /**
     * Show progress dialog while waiting.
     */
    private fun showLoadingDialog() {
        // Always shows the signing-in text, also in signup mode.
        createProgressDialogParams().setMessage(R.string.signing_in).show()
    }

    /**
     * A null or blank message becomes the generic error text. The login style adds an about button
     * only when the config has a help URL; the signup style goes through DialogHandler.
     */
    private fun showErrorDialog(signingIn: Boolean, message: String?) {
        var message = message
        if (message.isNullOrBlank()) {
            message = getString(R.string.signup_login_error_message_generic)
        }

        if (signingIn) {
            val builder = FLAlertDialog.Builder(this)
            builder.setTitle(getString(R.string.signup_login_error_title))
            builder.setPositiveButton(R.string.button_ok, null)
            val accountHelpUrl = flipboardManager.getConfigSetting().AccountHelpURLString
            if (accountHelpUrl != null) {
                builder.setNegativeButton(R.string.button_about, DialogInterface.OnClickListener { dialog, which ->
                    FlipboardUtil.openUrl(this@AccountLoginActivity, flipboardManager.resolveUrl(accountHelpUrl))
                })
            }
            builder.setMessage(message)
            showDialog(builder)
        } else {
            DialogHandler.showErrorDialog(this, getString(R.string.signup_title), message, false)
        }
    }

    /**
     * True means an existing account was signed into, false means a new account finished its
     * details. RESULT_OK is set before the animated finish starts.
     */
    private fun finishWithResult(isLoggedInWithExistingAccount: Boolean) {
        val data = Intent().putExtra(loggedIntoExistingAccountKey, isLoggedInWithExistingAccount)
        setResult(Activity.RESULT_OK, data)
        finish()
    }

    /**
     * Identifies this screen to the base activity.
     */
    override fun getPageName(): String {
        return "account_login"
    }

    /**
     * Lets the animation listener in finish run Activity's own finish, bypassing the animated
     * override.
     */
    private fun superFinish() {
        super.finish()
    }

    companion object {
        /**
         * Intent extra keys, written in startLoginActivity and read back in onCreate.
         */
        const val KEY_IS_SIGN_IN = "extra_is_sign_in"
        const val KEY_FROM_FIRST_LAUNCH = "extra_from_first_launch"
        const val KEY_FROM_EXTERNAL_LOGIN = "extra_from_external_login"
        const val KEY_USAGE_SOURCE = "extra_usage_source"

        /** Request codes of the external sign-ins that come back through [onActivityResult]. */
        const val REQUEST_CODE_GOOGLE_SIGN_IN = 128
        /**
         * Each code must stay distinct, because handleActivityResult uses them to route results to
         * the right service.
         */
        const val REQUEST_CODE_GOOGLE_CREDENTIAL_SAVE = 129
        const val REQUEST_CODE_GOOGLE_RESOLVE = 130
        const val REQUEST_CODE_ACCOUNT_KIT = 131
        const val REQUEST_CODE_GOOGLE_CREDENTIAL_READ = 132
        const val REQUEST_CODE_SAMSUNG_LOGIN = 133
        const val REQUEST_CODE_SAMSUNG_ACCOUNT = 134

        /**
         * Exposed as a plain static field for Java callers. It is the shared-preference key set in
         * onSignInResult and removed after the details are saved.
         */
        @JvmField
        var pendingAccountDetailsKey = "pref_pending_account_details"
        /**
         * Key of the boolean result extra written by finishWithResult.
         */
        @JvmField
        var loggedIntoExistingAccountKey = "logged_into_existing_account"

        /**
         * Start the login activity for a result.
         *
         * @param activity             the activity that is starting the new activity.
         * @param isSignInMode         set to true if clicked somewhere explicit to login; false for signup
         * @param fromFirstLaunch      whether this is from first launch
         * @param usageSource          the UsageEvent used on this page
         * @param onResultRequestCode  the request code to return in onActivityResult.
         * @param fromExternalLogin    whether this activity originated from an external login action
         */
        @JvmOverloads
        fun startLoginActivity(activity: Activity, isSignInMode: Boolean, fromFirstLaunch: Boolean, usageSource: String?, onResultRequestCode: Int, fromExternalLogin: Boolean = false) {
            // Packs the four extras that onCreate reads back.
            val intent = Intent(activity, AccountLoginActivity::class.java)
            intent.putExtra(KEY_IS_SIGN_IN, isSignInMode)
            intent.putExtra(KEY_FROM_FIRST_LAUNCH, fromFirstLaunch)
            intent.putExtra(KEY_FROM_EXTERNAL_LOGIN, fromExternalLogin)
            intent.putExtra(KEY_USAGE_SOURCE, usageSource)
            activity.startActivityForResult(intent, onResultRequestCode)
            // Passing 0 for both animations turns off the window transition, so the content slide
            // in onCreate is the only entry animation.
            activity.overridePendingTransition(0, 0)
        }

        /**
         * Start the login activity as part of first launch.
         *
         * @param activity             the activity that is starting the new activity.
         * @param isSignInMode         set to true if clicked somewhere explicit to login; false for signup
         * @param usageSource          the UsageEvent used on this page
         */
        @JvmStatic
        fun startLoginForResult(activity: Activity, isSignInMode: Boolean, usageSource: String?) {
            // Always marks the start as first launch and never as an external login.
            startLoginActivity(activity, isSignInMode, true, usageSource, 1338)
        }

        /**
         * Start the login activity outside of first launch.
         *
         * @param activity             the activity that is starting the new activity.
         * @param isSignInMode         set to true if clicked somewhere explicit to login; false for signup
         * @param usageSource          the UsageEvent used on this page
         * @param fromExternal         whether this activity originated from an external login action
         */
        @JvmStatic
        fun startSignUpForResult(activity: Activity, isSignInMode: Boolean, usageSource: String?, fromExternal: Boolean) {
            // Always marks the start as not first launch and passes the external flag through.
            startLoginActivity(activity, isSignInMode, false, usageSource, 9946, fromExternal)
        }
    }
}
