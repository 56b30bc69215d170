package flipboard.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.PowerManager;
import android.os.SystemClock;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import flipboard.app.FlipboardApplication;
import flipboard.app.R;
import flipboard.gui.FLToast;
import flipboard.gui.FLWebViewNoScale;
import flipboard.gui.actionbar.FLToolbar;
import flipboard.gui.dialog.FLDialogAdapter;
import flipboard.io.NetworkManager;
import flipboard.json.JsonSerializationWrapper;
import flipboard.model.ConfigService;
import flipboard.model.UserInfo;
import flipboard.service.DialogHandler;
import flipboard.service.Flap;
import flipboard.service.FlipboardManager;
import flipboard.service.Section;
import flipboard.service.User;
import flipboard.toolbox.AndroidUtil;
import flipboard.toolbox.Format;
import flipboard.toolbox.HttpUtil;
import flipboard.toolbox.Observer;
import flipboard.toolbox.rx.ObserverAdapter;
import flipboard.toolbox.usage.UsageEvent;
import flipboard.util.ActivityUtil;
import flipboard.util.FlipboardUtil;
import flipboard.util.GooglePlusSignInClient;
import flipboard.util.HelpshiftHelper;
import flipboard.util.Log;

import okhttp3.HttpUrl;

import rx.Observable;
import rx.functions.Action1;

/**
 * Service login experience.
 * Support FLAP compatible login, native login(xauth), Facebook login and Google plus login.
 */
public class ServiceLoginActivity extends FlipboardActivity implements TextWatcher,
        GooglePlusSignInClient.GooglePlusSignInListener {
    /**
     * Logger tagged "servicelogin"; the web view client uses it to trace each URL it sees.
     */
    public static Log log = Log.getLog("servicelogin");
    /**
     * Service id from the "service" intent extra; when it is null, onCreate finishes before any
     * login path starts.
     */
    String service;
    /**
     * When true, the web login URL gets an extra "subscribe" parameter set to true.
     */
    boolean subscribe;
    /**
     * Defaults to true; finishLogin opens the logged-in section only when this is set, and the
     * Facebook fragment gets the same flag.
     */
    boolean viewSectionAfterSuccess;
    /**
     * Set by the loginToService observer just before finishLogin, which passes it to openSection.
     */
    Section section;
    /**
     * Null until the connect observable emits, then kept and reused by later calls to
     * signInWithGooglePlus and by onActivityResult.
     */
    GooglePlusSignInClient googlePlusClient;
    /**
     * Stays null on the fragment, Google and native paths, which is why onBackPressed checks it.
     */
    private FLWebViewNoScale webView;
    /**
     * Set only on the native path; afterTextChanged reads both fields and the submit button, so it
     * must only be called by these fields' listeners.
     */
    private EditText usernameField;
    private EditText passwordField;
    private Button submitButton;
    /**
     * Uptime in milliseconds of the last back press that was allowed to move the web view back;
     * used for a 400 ms debounce.
     */
    private long lastBackPressTime;
    private ConfigService serviceConfig;
    /**
     * Optional token from the intent; when present it is added to the login URL as a query
     * parameter.
     */
    private String token;
    /**
     * Sent as nav_from in the login usage event.
     */
    private String loginOpenedFrom;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The base onCreate may already have finished the activity; the rest of setup is then
        // skipped.
        if (isFinishing()) {
            return;
        }

        Intent intent = getIntent();
        service = intent.getStringExtra("service");
        subscribe = intent.getBooleanExtra("subscribe", false);
        viewSectionAfterSuccess = intent.getBooleanExtra("viewSectionAfterSuccess", true);
        loginOpenedFrom = intent.getStringExtra("extra_usage_login_opened_from");
        token = intent.getStringExtra("extra_query_parameter_token");
        if (service == null) {
            Log.main.error("missing service for LoginActivity");
            finish();
            return;
        }

        // Per-service config. Without it no path can be chosen, so the activity closes.
        serviceConfig = FlipboardManager.getConfigService(service);
        if (serviceConfig == null) {
            Log.main.error("No service config in LoginActivity for service=%s", service);
            finish();
            return;
        }

        Fragment frag = null;
        if ("facebook".equals(service)) {
            // The fragment is only created when the Facebook app package is installed; without the
            // app, Facebook falls through to the native or web paths below.
            if (service.equals("facebook") && AndroidUtil.isPackageInstalled(this, "com.facebook.katana")) {
                // Authenticate through the installed Facebook app.
                frag = new FacebookAuthenticateFragment();
                Bundle args = new Bundle();
                // The fragment adds Facebook to the current account, opens a session as soon as it
                // is created, and follows this activity's choice about showing the section
                // afterwards.
                args.putSerializable("fragmentAction", FacebookAuthenticateFragment.FragmentAction.ADD_TO_EXISTING_ACCOUNT);
                args.putBoolean("openNewSessionOnCreate", true);
                args.putBoolean("startSectionAfterSuccess", viewSectionAfterSuccess);
                frag.setArguments(args);
            }
        }
        if (frag != null) {
            // The fragment fills the content root and takes over the login; returning here leaves
            // webView and the native fields null.
            getSupportFragmentManager().beginTransaction().add(android.R.id.content, frag).commit();
            return;
        }

        // Google Plus and YouTube sign in through Google Play services when it is available.
        if (("googleplus".equals(service) || "youtube".equals(service))
                && GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(getApplicationContext()) == ConnectionResult.SUCCESS) {
            // Scope 2 is what onTokenReceived maps back to "googleplus", and scope 3 maps to
            // "youtube". When Play services are missing, both services fall through to the native
            // or web login.
            if ("googleplus".equals(service)) {
                signInWithGooglePlus(2);
                return;
            }

            if ("youtube".equals(service)) {
                signInWithGooglePlus(3);
                return;
            }
        }

        // A null authenticationMode counts as not native, so the web login is used.
        boolean isNativeLogin = serviceConfig.authenticationMode != null && serviceConfig.authenticationMode.equals("native");
        if (isNativeLogin) {
            ConfigService configService = this.serviceConfig;
            setContentView(R.layout.native_login_flipboard);

            FLToolbar toolbar = (FLToolbar) findViewById(R.id.action_bar_main);
            toolbar.setTitle(configService.getName());
            setToolbar(toolbar);
            usernameField = (EditText) findViewById(flipboard.app.R.id.username);
            usernameField.addTextChangedListener(this);
            passwordField = (EditText) findViewById(R.id.password);
            passwordField.addTextChangedListener(this);
            // Keeps the keyboard open so the user can type into the form right away.
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);

            submitButton = (Button) findViewById(R.id.submit_btn);
            // The config rides on the button's tag; onNativeSubmitClicked reads it back from the
            // clicked view, so that handler expects this button as its view.
            submitButton.setTag(configService);
            return;
        }

        //
        // Setup web view to display login form
        //
        if (!FlipboardApplication.instance.isTablet2()) {
            // Phones show the login page full screen.
            setContentView(R.layout.service_login);
            getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        } else {
            // Tablets wrap the window around the content and size it from the per-service tablet
            // dimensions.
            setContentView(R.layout.service_login_tablet);
            getWindow().setLayout(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            applyTabletLayoutSize();
        }

        // Swipe to close is turned off for the web login screen.
        swipeToCloseEnabled = false;
        final User user = flipboardManager.getUser();
        String url;
        if (subscribe) {
            url = flipboardManager.buildUrl("/v1/users/services", user,
                    "loginService", service,
                    "subscribe", true);
        } else {
            url = flipboardManager.buildUrl("/v1/users/services",
                    user, "loginService", service);
        }
        // The token goes after an existing query with "&", or starts one with "?". For example,
        // ".../v1/users/services?loginService=x" becomes
        // ".../v1/users/services?loginService=x&token=t".
        if (token != null) {
            url = Format.format(url.contains("?") ? "%s&token=%s" : "%s?token=%s", url, token);
        }
        log.info("login: %s -> %s", service, url);
        webView = (FLWebViewNoScale) findViewById(R.id.web_view);

        // Don't cache pages or save passwords and form data.
        final WebSettings settings = webView.getSettings();
        settings.setSavePassword(false);
        settings.setSaveFormData(false);
        settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        settings.setAppCacheEnabled(false);
        // The regex changes each "Safari" that is not already preceded by "Mobile " into "Mobile
        // Safari", so "... Safari/537.36" becomes "... Mobile Safari/537.36" and an agent that is
        // already mobile stays the same.
        if (FlipboardManager.INSTANCE.getConfigSetting().ModifyUserAgentForTabletServiceLogin) {
            String webViewUserAgent = settings.getUserAgentString();
            if (webViewUserAgent != null) {
                String newUserAgent = webViewUserAgent.replaceAll("(?<!Mobile )Safari", "Mobile Safari");
                settings.setUserAgentString(newUserAgent);
            }
        }

        // Start every login without old cookies.
        CookieSyncManager.createInstance(this);
        CookieManager manager = CookieManager.getInstance();
        // Clearing all cookies means a session from an earlier login can't be reused in the web
        // view.
        manager.removeAllCookie();
        manager.setAcceptCookie(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // While the activity is inactive, every navigation is swallowed by returning true
                // at the end.
                if (isActive) {
                    log.info("loading: %s", url);
                    // A progress dialog is shown for each intercepted navigation; onPageFinished,
                    // or the branches that launch other apps, dismiss it again.
                    DialogHandler.showProgressDialog(ServiceLoginActivity.this);
                    if (url.startsWith("flipboard://yoyo?json=")) {
                        // The part after the fixed prefix is URL-decoded and parsed as a UserInfo
                        // JSON result from the server.
                        String json = HttpUtil.urlDecode(url.substring("flipboard://yoyo?json=".length()));
                        final UserInfo info = JsonSerializationWrapper.fromJson(json, UserInfo.class);
                        // On success, the inner user info from get() is passed on to the shared
                        // success path.
                        if (info.success) {
                            onLoginSuccess(info.get());
                        } else if (info.errorcode == 1103) {
                            // 1103: "Login was canceled" Server error code.
                            log.info("%s: login was canceled: %s", service, info);
                            finish();
                        } else {
                            // Falls back to a generic message when the server sent no display
                            // message.
                            String errorMessage = info.displaymessage != null ? info.displaymessage : getResources().getString(R.string.loading_services_error_title);
                            String errorTitle = getString(R.string.couldnt_log_in_error_title);
                            DialogHandler.showErrorDialog(ServiceLoginActivity.this, errorTitle, errorMessage, true);
                        }
                        return true;
                    } else if (url.startsWith("flipboard://openUrl?url=")) {
                        // The target comes from the "url" query parameter and is opened by
                        // whichever app handles ACTION_VIEW for it.
                        final String redirectUrl = Uri.parse(url).getQueryParameter("url");
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(redirectUrl));
                        startActivity(intent);
                        DialogHandler.dismissDialog(ServiceLoginActivity.this, "loading");
                        return true;
                    } else if ("nytimes".equals(service)) {
                        // For nytimes the market and mailto checks below are never reached; URLs
                        // that handleNytimesCallback does not handle are loaded normally by the
                        // web view.
                        if (handleNytimesCallback(url, user)) return true;
                    } else if (url.startsWith("market:")) {
                        // Store links are handed to an external app, and the page's loading dialog
                        // is closed.
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                        startActivity(intent);
                        DialogHandler.dismissDialog(ServiceLoginActivity.this, "loading");
                        return true;
                    } else if (url.startsWith("mailto:")) {
                        // ACTION_SENDTO with the mailto URI opens a mail app. The login closes
                        // before the mail app starts, and when no app can handle the intent, the
                        // web view loads the URL itself.
                        Intent intent = new Intent(Intent.ACTION_SENDTO);
                        intent.setType("text/html");
                        intent.setData(Uri.parse(url));
                        if (AndroidUtil.canHandleIntent(ServiceLoginActivity.this, intent)) {
                            finish();
                            startActivity(intent);
                            return true;
                        }
                        return false;
                    }
                    // Any other URL is loaded inside the web view.
                    return false;
                }
                return true;
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                log.info("page start: %s", url);
                if (isActive) {
                    // Page loads are reported to the network manager only while the activity is
                    // active.
                    NetworkManager.instance.trackUrl(url);
                }
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                log.info("page end: %s", url);
                if (isActive) {
                    // Closes the progress dialog shown for the first load or by
                    // shouldOverrideUrlLoading.
                    DialogHandler.dismissDialog(ServiceLoginActivity.this, "loading");
                }
            }
        });

        // This dialog stays up until onPageFinished closes the "loading" dialog.
        DialogHandler.showProgressDialog(this);
        log.info("load url %s", url);
        webView.loadUrl(url);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // When onPause happens because the screen went off, the login ends instead of staying open
        // behind the lock screen.
        if (!((PowerManager) getSystemService(Context.POWER_SERVICE)).isScreenOn()) {
            // Close the login when the screen goes off.
            finish();
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    @Override
    public void afterTextChanged(Editable s) {
        Editable username = usernameField.getText();
        Editable password = passwordField.getText();
        // The submit button is enabled only when both fields hold text. For example, username "a"
        // with an empty password leaves it disabled.
        boolean isButtonEnabled = !(username == null || username.length() <= 0 || password == null || password.length() <= 0);
        submitButton.setEnabled(isButtonEnabled);
    }

    /**
     * Called when the user submits the native login form
     */
    public void onNativeSubmitClicked(View v) {
        InputMethodManager manager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        // Hides the keyboard before the authenticating dialog covers the form.
        manager.hideSoftInputFromWindow(v.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        String username = usernameField.getText().toString();
        String password = passwordField.getText().toString();
        // The "authenticating" dialog shown here is closed in both the success and failure
        // callbacks.
        DialogHandler.showAuthenticatingDialog(this);
        ConfigService configService = (ConfigService) v.getTag();
        Flap.AccountRequestObserver observer = new Flap.AccountRequestObserver() {
            @Override
            public final void onSuccess(final UserInfo userInfo) {
                // The result may arrive on another thread, so dialog, toast and login handling are
                // moved to the main thread.
                FlipboardManager.runOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        DialogHandler.dismissDialog(ServiceLoginActivity.this, "authenticating");
                        getToast().showWithIcon(R.drawable.show_success, getString(R.string.auth_success));
                        onLoginSuccess(userInfo.get());
                        log.info("native login, service: %s", service);
                    }
                });
            }

            @Override
            public final void onFailure(int i, String s) {
                FlipboardManager.runOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        DialogHandler.dismissDialog(ServiceLoginActivity.this, "authenticating");
                        getToast().showWithIcon(R.drawable.show_error, getString(R.string.auth_error));
                    }
                });
            }
        };
        // Sends the typed credentials through the xauth request for this service's config and the
        // current user; the observer above receives the outcome.
        flipboardManager.getFlapClient().new ServiceLoginXauthRequest(flipboardManager.getUser(), configService).login(username, password, observer);
    }

    public void onHelpClicked(View v) {
        // Opens the help center from the login screen.
        HelpshiftHelper.showHelpCenter(this);
    }

    /**
     * Resizes the tablet login content only when the config gives a positive portrait width or
     * height; otherwise the layout keeps its own size. A dimension of 0 becomes WRAP_CONTENT, and
     * any other value is treated as dp and converted to pixels. For example, 540 at density 2.0
     * gives 1080 px.
     */
    private void applyTabletLayoutSize() {
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        if (serviceConfig.loginPageTabletPortraitWidth > 0 || serviceConfig.loginPageTabletPortraitHeight > 0) {
            int width;
            int height;
            boolean isPortrait = getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
            // The landscape values are used only when a portrait size was configured, because of
            // the check above.
            if (isPortrait) {
                width = serviceConfig.loginPageTabletPortraitWidth;
                height = serviceConfig.loginPageTabletPortraitHeight;
            } else {
                width = serviceConfig.loginPageTabletLandscapeWidth;
                height = serviceConfig.loginPageTabletLandscapeHeight;
            }
            // The first child of the content view is the view whose layout params are changed.
            ViewGroup viewGroup = (ViewGroup) getContentView();
            if (viewGroup != null) {
                View content = viewGroup.getChildAt(0);
                if (content != null) {
                    ViewGroup.LayoutParams params = content.getLayoutParams();
                    if (width == 0) {
                        params.width = ViewGroup.LayoutParams.WRAP_CONTENT;
                    } else {
                        params.width = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, width, metrics);
                    }
                    if (height == 0) {
                        params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                    } else {
                        params.height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, height, metrics);
                    }
                }
            }
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Rotation changes the orientation, so the size is chosen again from the portrait or
        // landscape values.
        applyTabletLayoutSize();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Request code 7737 returning OK lets the Google client fetch its token; this is posted
        // through postOnIoRunnable rather than run inline.
        if (requestCode == 7737 && resultCode == RESULT_OK) {
            if (googlePlusClient != null) {
                FlipboardManager.postOnIoRunnable(new Runnable() {
                    @Override
                    public void run() {
                        googlePlusClient.fetchToken();
                    }
                });
            }
        } else

        if (requestCode == 9000 && resultCode == RESULT_OK) {
            // Code 9000 is the request code signInWithGooglePlus uses when it starts resolving a
            // connection failure.
            DialogHandler.dismissDialog(this, "authenticating");
            if (googlePlusClient != null) {
                // Drop the resolved connection failure and connect again.
                googlePlusClient.connectionResult = null;
                if (!googlePlusClient.apiClient.isConnected()) {
                    googlePlusClient.apiClient.connect();
                }
            }
        } else

        if (requestCode == 9000 && resultCode == RESULT_CANCELED) {
            // Cancelling the resolution, or the 7737 request below, closes the login with a
            // slide-out animation.
            overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
            finish();
        } else

        if (requestCode == 7737 && resultCode == RESULT_CANCELED) {
            overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
            finish();
        }
    }

    /**
     * Special handling of the login callback for the 'nytimes' service
     *
     * @return true if the callback for the url was handled, false otherwise
     */
    protected final boolean handleNytimesCallback(String url, User user) {
        // Handles only URLs whose path ends in "success.html" and whose query contains "NYT-S".
        // The whole URL is sent to the server's nytimesCallback endpoint as the "url" parameter
        // and loaded in webView. A URL that is null or doesn't parse returns false, and the web
        // view then loads the URL itself.
        if (url != null) {
            HttpUrl httpUrl = HttpUrl.parse(url);
            if (httpUrl != null && httpUrl.encodedPath().endsWith("success.html") && httpUrl.query() != null && httpUrl.query().contains("NYT-S")) {
                url = flipboardManager.buildUrl("/v1/users/nytimesCallback",
                        user, "url", httpUrl.toString());
                webView.loadUrl(url);
                return true;
            }
        }
        return false;
    }

    /**
     * Shared success path for all login methods. It records a login usage event and sets RESULT_OK
     * before the asynchronous service login finishes, so the caller sees OK even if no section
     * comes back later.
     */
    protected final void onLoginSuccess(UserInfo userInfo) {
        UsageEvent.create(UsageEvent.EventAction.login, UsageEvent.EventCategory.social)
                .set(UsageEvent.CommonEventData.target_id, service)
                .set(UsageEvent.CommonEventData.nav_from, loginOpenedFrom)
                .submit();
        setResult(RESULT_OK);
        // Tells other parts of the app that the user's services changed, for the current uid and
        // tuuid.
        FlipboardUtil.broadcastUserSync(flipboardManager.getUser().uid, FlipboardManager.getTuuid(), service, false);
        // Refreshes each existing section whose content service is this one, so it picks up the
        // new login.
        for (Section section : flipboardManager.getSections()) {
            if (section.getContentServiceName().equals(service)) {
                Section.refreshSection(section, true);
            }
        }
        // The manager calls back with the resulting section, possibly off the main thread, so the
        // UI work is posted to the main thread.
        final Observer<FlipboardManager, Section, Object> observer = new Observer<FlipboardManager, Section, Object>() {
            @Override
            public final void onEvent(final FlipboardManager manager, final Section section, final Object object) {
                FlipboardManager.runOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        // If the activity is no longer active by then, the result is ignored.
                        if (isActive) {
                            if (section != null) {
                                ServiceLoginActivity.this.section = section;
                                // If the manager shows a limited-access alert, finishLogin waits
                                // until that dialog is dismissed; if no alert is shown, it runs
                                // right away.
                                if (!manager.tryShowLimitedAccessAlert(ServiceLoginActivity.this, service, false, new FLDialogAdapter() {
                                    @Override
                                    public void onDismiss(DialogFragment dialog) {
                                        finishLogin();
                                    }
                                })) {
                                    finishLogin();
                                }
                            } else {
                                // No section came back, so the activity closes without opening
                                // anything.
                                finish();
                            }
                        }
                    }
                });
            }
        };
        // Logs in to the service with the received user info; "social_login" is the string passed
        // along with it.
        flipboardManager.loginToService(service, userInfo, "social_login", observer);
    }

    private void finishLogin() {
        // Opens the section stored by the login observer when viewSectionAfterSuccess is set, then
        // always closes this activity.
        if (viewSectionAfterSuccess) {
            ActivityUtil.openSection(ServiceLoginActivity.this, section, "serviceSignIn");
        }
        finish();
    }

    @Override
    public void onBackPressed() {
        if (webView != null) {
            long currentTime = SystemClock.uptimeMillis();
            // Web history is stepped back only when no touch scroll is in progress and at least
            // 400 ms have passed since the last allowed press. For example, with a press at 1000
            // ms and another at 1300 ms, the second press goes to super and closes the activity.
            if (!FlipboardManager.isTouchScrolling() && currentTime - lastBackPressTime >= 400L) {
                lastBackPressTime = currentTime;
                if (webView.canGoBack()) {
                    webView.goBack();
                    return;
                }
            }
        }
        // Reached when there is no web view, no web history, or the debounce blocked the press.
        super.onBackPressed();
    }

    @Override
    public final String getPageName() {
        // Page name used to identify this screen.
        return "service_login";
    }

    /**
     * Reuses an existing client, or connects a new one with the given scope; doOnNext stores the
     * new client in the field before onNext runs, and onNext reads that field.
     */
    private void signInWithGooglePlus(int frpcScope) {
        Observable<GooglePlusSignInClient> googleObservable;
        if (googlePlusClient == null) {
            googleObservable = GooglePlusSignInClient.connect(this, frpcScope, this).doOnNext(new Action1<GooglePlusSignInClient>() {
                @Override
                public void call(GooglePlusSignInClient googlePlusSignInClient) {
                    googlePlusClient = googlePlusSignInClient;
                }
            });
        } else {
            googleObservable = Observable.just(googlePlusClient);
        }

        googleObservable.subscribe(new ObserverAdapter<GooglePlusSignInClient>() {
            @Override
            public void onNext(GooglePlusSignInClient googlePlusSignInClient) {
                GooglePlusSignInClient client = googlePlusClient;
                // With a connection result still pending, its resolution is started with request
                // code 9000, and onActivityResult reconnects when it returns OK. If the resolution
                // intent can't be sent, the result is dropped and a plain connect is tried.
                if (client.apiClient != null) {
                    // Connect, or first resolve a pending connection failure.
                    if (client.connectionResult == null) {
                        client.apiClient.connect();
                    } else {
                        try {
                            client.connectionResult.startResolutionForResult((Activity) client.context, 9000);
                        } catch (IntentSender.SendIntentException e) {
                            client.connectionResult = null;
                            client.apiClient.connect();
                        }
                    }
                }
            }

            @Override
            public void onError(Throwable e) {
                // Shown when connecting the Google client fails.
                FLToast.showErrorToast(ServiceLoginActivity.this, getResources().getString(R.string.google_login_failed));
            }
        });
    }

    @Override
    public final void onTokenReceived(int scope, final String accessToken) {
        final String service;
        // Turns the scope back into the service name that signInWithGooglePlus was called for: 2
        // is googleplus, 3 is youtube, and any other scope throws.
        if (scope == 2) {
            service = "googleplus";
        } else if (scope == 3) {
            service = "youtube";
        } else {
            throw new RuntimeException("Google plus sign in succeeds with a service that we don't know. authScopeType is " + scope);
        }

        DialogHandler.showAuthenticatingDialog(this);

        // Trades the Google access token for a user login on the server; the token is cleared from
        // the Google client in both callbacks.
        flipboardManager.loginWithGoogleToken(service, accessToken, new Flap.TypedResultObserver<UserInfo>() {
            @Override
            public final void notifySuccess(UserInfo userInfo) {
                googlePlusClient.clearToken(accessToken);

                // A reply can arrive with success false; its error message is shown, or a generic
                // message when it is null.
                if (userInfo.success) {
                    onLoginSuccess(userInfo);
                } else {
                    log.error("Login to flipboard with Google token error " + userInfo.errormessage);
                    DialogHandler.dismissDialog(ServiceLoginActivity.this, "authenticating");
                    if (isActive) {
                        String errorMessage = userInfo.errormessage;
                        if (errorMessage == null) {
                            errorMessage = getString(R.string.loading_services_error_title);
                        }
                        String errorTitle = getString(R.string.couldnt_log_in_error_title);
                        DialogHandler.showErrorDialog(ServiceLoginActivity.this, errorTitle, errorMessage, true);
                    }
                }
            }

            @Override
            public final void notifyFailure(String s) {
                googlePlusClient.clearToken(accessToken);

                DialogHandler.dismissDialog(ServiceLoginActivity.this, "authenticating");
                // The failure string "418" means maintenance; that dialog is shown even when the
                // activity is not active, unlike the generic error.
                boolean maintenance = s.equals("418");
                if (maintenance) {
                    DialogHandler.showMaintenanceDialog(ServiceLoginActivity.this);
                } else if (isActive) {
                    String errorMessage = getString(R.string.loading_services_error_title);
                    String errorTitle = getString(R.string.couldnt_log_in_error_title);
                    DialogHandler.showErrorDialog(ServiceLoginActivity.this, errorTitle, errorMessage, true);
                }
            }
        });
    }

    @Override
    public void onError(String message) {
        // Called by the Google sign-in client with a message; it closes the authenticating dialog
        // and shows the message only while the activity is active.
        DialogHandler.dismissDialog(this, "authenticating");
        String errorTitle = getString(R.string.couldnt_log_in_error_title);
        if (isActive) {
            DialogHandler.showErrorDialog(ServiceLoginActivity.this, errorTitle, message, true);
        }
    }

}
