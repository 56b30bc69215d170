/*
 * Shows the first-launch cover screen, with a video from the app's raw resources, a continue
 * button and a sign-in link, and records usage events for entering and leaving it. On creation it
 * clears the pending first-run flag and registers an app-state observer that counts how often this
 * activity is foregrounded. If the launching intent asks for it, the screen waits for a lengthened
 * referral URL and opens that instead. The returnedFromLogin and loginStarted flags link onPause
 * to the next onResume, so a round trip through login (request code 1338) does not log an extra
 * enter/exit pair. If the screen is destroyed while first launch is still unfinished, a reminder
 * is scheduled.
 */
package flipboard.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import butterknife.ButterKnife;

import flipboard.app.R;
import flipboard.gui.FLFlippableVideoView;
import flipboard.gui.IconButton;
import flipboard.model.LengthenURLResponse;
import flipboard.receivers.FirstLaunchReminderReceiver;
import flipboard.service.FlipboardManager;
import flipboard.service.ReferredHandler;
import flipboard.toolbox.AppStateHelper;
import flipboard.toolbox.Observer;
import flipboard.toolbox.rx.BindTransformer;
import flipboard.toolbox.rx.SubscriberAdapter;
import flipboard.toolbox.usage.UsageEvent;
import flipboard.util.FirstLaunchHelper;
import flipboard.util.FlipItUtil;
import flipboard.util.FlipboardUtil;
import flipboard.util.Log;
import flipboard.util.OnboardingTracker;
import flipboard.util.TOCBuilder;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class FirstLaunchCoverActivity extends FlipboardActivity {
    FLFlippableVideoView coverVideoView;
    IconButton continueButton;
    TextView signInTextView;
    /**
     * Reported as the success value of the exit event and reset to false on every resume.
     */
    boolean continueClicked;
    int continueButtonBottomMargin;
    /**
     * Reset on every resume; onPause copies it into returnedFromLogin.
     */
    boolean loginStarted;
    private long elapsedStart = 0L;
    private int pendingCount = 0;
    /**
     * Kept in a field so onDestroy can remove this same instance from the AppStateHelper
     * singleton.
     */
    private Observer<AppStateHelper, AppStateHelper.Message, Activity> appStateObserver;

    /**
     * While true, onResume and onPause skip their usage events; each pause overwrites it with
     * loginStarted.
     */
    private boolean returnedFromLogin;
    private String navFrom;
    private String partnerId;

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        checkFirstLaunch = false;

        FlipboardManager.INSTANCE.clearFirstRunPending();

        setContentView(R.layout.first_launch_cover_activity);
        ButterKnife.bind(this);

        coverVideoView.setShouldTransform(false);
        // Builds an android.resource URI from the package name and the raw resource id so the
        // video plays from inside the APK.
        coverVideoView.setVideoUrl("android.resource://" + getPackageName() + "/" + R.raw.first_launch_video);
        signInTextView.setText(FlipboardUtil.replaceUrlSpansWithUnderline(Html.fromHtml(getString(R.string.already_have_account_log_in))));

        appStateObserver = new Observer<AppStateHelper, AppStateHelper.Message, Activity>() {
            @Override
            public void onEvent(AppStateHelper sender, AppStateHelper.Message message, Activity arg) {
                // Counts only foregrounding of this activity: a stored 3 becomes 4. The count is
                // later sent as view_count in the enter event.
                if (message == AppStateHelper.Message.FOREGROUNDED && arg == FirstLaunchCoverActivity.this) {
                    int appViewCount = FlipboardManager.INSTANCE.getSharedPrefs().getInt("app_view_count", 0) + 1;
                    FlipboardManager.INSTANCE.getSharedPrefs().edit().putInt("app_view_count", appViewCount).apply();
                }
            }
        };
        AppStateHelper.INSTANCE.addObserver(appStateObserver);

        Intent intent = getIntent();

        if (intent.getBooleanExtra("extra_from_reminder_notification", false)) {
            FirstLaunchReminderReceiver.trackNotificationClick();
            // Removing the extra means later reads of this intent object will not track the
            // notification click again.
            intent.removeExtra("extra_from_reminder_notification");
        }

        navFrom = intent.getStringExtra("flipboard_nav_from");
        partnerId = intent.getStringExtra("usage_partner_id");

        if (intent.getBooleanExtra("subscribe_to_play_store_referral", false)) {
            // Taken before subscribing, so the time measured in onNext includes the whole wait for
            // the lengthened URL.
            long startTime = SystemClock.elapsedRealtime();

            // Bound to the activity's lifetime, subscribed on the io scheduler and delivered on
            // the main thread, because onNext starts an activity and calls finish.
            Observable<LengthenURLResponse> lengthenedUrl = ReferredHandler.lengthenedUrlSubject
                    .compose(BindTransformer.<LengthenURLResponse>bindUntilActivityDestroy(this))
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread());

            lengthenedUrl.subscribe(new SubscriberAdapter<LengthenURLResponse>() {
                @Override
                public void onNext(LengthenURLResponse response) {
                    long duration = SystemClock.elapsedRealtime() - startTime;
                    // A late response is ignored and the cover stays open. For example, if
                    // timeoutMillis were 3000, a response arriving after 3500 ms would be dropped.
                    if (duration > ReferredHandler.timeoutMillis) {
                        Log.main.info("FirstLaunchCoverActivity handle timeout");
                        return;
                    }

                    FlipItUtil.openLengthenedUrl(FirstLaunchCoverActivity.this, response.result, "firstlaunch", null);

                    // Closes the cover once the referral content has been opened.
                    finish();
                }

                @Override
                public void onError(Throwable e) {}
            });
        }
    }

    @Override protected void onResume() {
        super.onResume();

        FirstLaunchHelper.showLaunchDialogs(this);
        FirstLaunchReminderReceiver.cancelReminder(this);

        // When account details are pending, the continue button gets new text and a bottom margin
        // taken from continueButtonBottomMargin, and the sign-in link is hidden.
        if (FlipboardManager.INSTANCE.getSharedPrefs().getBoolean("pref_pending_account_details", false)) {
            continueButton.setText(R.string.log_in_continue_to_check_your_phone_number);
            ((ViewGroup.MarginLayoutParams) continueButton.getLayoutParams()).bottomMargin = continueButtonBottomMargin;
            signInTextView.setVisibility(View.GONE);
        }

        if (coverVideoView != null) {
            coverVideoView.setAutoPlay(true);
            coverVideoView.play();
        }

        // Both flags start false for each visible period, so events only count actions taken after
        // this resume.
        continueClicked = false;
        loginStarted = false;

        // Skips the enter event when coming back from login, because onPause already skipped the
        // matching exit.
        if (!returnedFromLogin) {

            UsageEvent.create(UsageEvent.EventAction.enter, UsageEvent.EventCategory.firstlaunch)
                    .set(UsageEvent.CommonEventData.type, "cover")
                    .set(UsageEvent.CommonEventData.method, UsageEvent.MethodEventData.unknown)
                    .set(UsageEvent.CommonEventData.nav_from, navFrom)
                    .set(UsageEvent.CommonEventData.partner_id, partnerId)
                    .set(UsageEvent.CommonEventData.view_count, FlipboardManager.INSTANCE.getSharedPrefs().getInt("app_view_count", 0))
                    .submit();
        }
    }

    @Override protected void onPause() {
        super.onPause();

        if (coverVideoView != null) {
            coverVideoView.setAutoPlay(false);
            coverVideoView.pause();
        }

        if (!returnedFromLogin) {

            UsageEvent.create(UsageEvent.EventAction.exit, UsageEvent.EventCategory.firstlaunch)
                    .set(UsageEvent.CommonEventData.type, "cover")
                    .set(UsageEvent.CommonEventData.success, continueClicked ? 1 : 0)
                    .set(UsageEvent.CommonEventData.method, UsageEvent.MethodEventData.unknown)
                    .set(UsageEvent.CommonEventData.nav_from, navFrom)
                    .set(UsageEvent.CommonEventData.partner_id, partnerId)
                    .submit();

        }

        // This must run after the check above, which still needs the value from the previous
        // cycle.
        returnedFromLogin = loginStarted;
    }

    @Override protected void onDestroy() {
        super.onDestroy();

        // Schedules the reminder only while first launch is unfinished and the API level is Jelly
        // Bean (16) or higher.
        if (FlipboardManager.INSTANCE.isFirstLaunch() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            FirstLaunchReminderReceiver.scheduleReminder(this);
        }
        AppStateHelper.INSTANCE.removeObserver(appStateObserver);
    }

    public static void onCoverClick() {
        // Does nothing; only consumes clicks on the cover
    }

    @Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 1338) {
            // A successful login needs both RESULT_OK and a non-anonymous user. In every other
            // case returnedFromLogin is cleared, so the next resume and pause log their events
            // again.
            if (resultCode == RESULT_OK && !FlipboardManager.INSTANCE.getUser().isAnonymous()) {
                boolean existingAccountLogin = data != null && data.getBooleanExtra("logged_into_existing_account", false);
                // For an existing account, first launch is cleared and LaunchActivity starts in a
                // new, cleared task, which also removes this cover. For a new account, onboarding
                // state 2 is recorded and the TOC is built.
                if (existingAccountLogin) {
                    // user logged into an existing account
                    FlipboardManager.INSTANCE.clearFirstLaunch();
                    Intent i = LaunchActivity.getLaunchIntent(this);
                    i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    startActivity(i);
                } else {
                    OnboardingTracker.setState(2);
                    TOCBuilder.buildTOC(this);
                }
            } else {
                returnedFromLogin = false;
            }
        }
        // Called for every request code, not only 1338.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public final String getPageName() {
        return "firstlaunch_cover";
    }
}
