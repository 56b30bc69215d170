/*
 * Shows start-up dialogs for an activity and records sign-in and onboarding usage events.
 * showLaunchDialogs shows at most one notice, an invite sign-in notice from an intent extra or a
 * one-time smart-link notice from a preference flag, and then calls scheduleLaunchDialogs, either
 * directly or after the user taps OK. scheduleLaunchDialogs posts one delayed check, guarded by
 * the static dialogPending flag, that may warn about the device date or compatibility. These
 * warnings are rate-limited by timestamps that shouldShowWarning keeps in shared preferences. The
 * track methods build UsageEvents with nav_from, method and type and submit them, and the log and
 * getSelectedLoginMethod methods forward to them.
 */
package flipboard.util;

import android.content.Intent;
import android.support.v4.app.DialogFragment;
import android.support.v4.content.ContextCompat;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.TextView;

import flipboard.activities.FlipboardActivity;
import flipboard.app.FlipboardApplication;
import flipboard.app.R;
import flipboard.gui.dialog.FLAlertDialogFragment;
import flipboard.gui.dialog.FLDialogAdapter;
import flipboard.service.FlipboardManager;
import flipboard.service.User;
import flipboard.toolbox.Format;
import flipboard.toolbox.usage.UsageEvent;

public class FirstLaunchHelper {
    /**
     * Shared across all activities. It is set when a check is posted and cleared only when that
     * check finds the activity inactive. After a check runs on an active activity, later calls
     * post nothing.
     */
    static boolean dialogPending;

    /**
     * Shows the date warning at once, without the rate limit that shouldShowWarning applies.
     */
    public static void showDateDialog(final FlipboardActivity activity) {
        final FLAlertDialogFragment fragment = new FLAlertDialogFragment();
        fragment.setPositiveText(R.string.ok_button);
        fragment.setMessage(R.string.incorrect_date_warning);
        fragment.show(activity.getSupportFragmentManager(), "date");
    }

    public static void showLaunchDialogs(final FlipboardActivity activity) {
        Intent intent = activity.getIntent();
        if (intent.getBooleanExtra("extra_show_invite_dialog", false)) {
            // Removed before showing, so a later call with the same intent goes on to the other
            // branches instead of repeating this notice.
            intent.removeExtra("extra_show_invite_dialog");
            FLAlertDialogFragment dialogFragment = new FLAlertDialogFragment();
            dialogFragment.setTitle(R.string.signin_required_title);
            dialogFragment.setMessage(R.string.signin_required_message);
            dialogFragment.setPositiveText(R.string.ok_button);
            // An outside tap does not dismiss it, and the follow-up check is scheduled only from
            // onPositive.
            dialogFragment.cancelableOnTouchOutside = false;
            dialogFragment.responseListener = new flipboard.gui.dialog.FLDialogAdapter() {
                @Override
                public final void onPositive(DialogFragment fragment) {
                    scheduleLaunchDialogs(activity, 300);
                }
            };
            dialogFragment.show(activity.getSupportFragmentManager(), "account_required");
        } else if (FlipboardManager.INSTANCE.getSharedPrefs().getBoolean("show_firstlaunch_smartlink_message", false)) {
            // The flag is cleared before the dialog is shown, so the message appears at most once
            // even if the dialog is never confirmed.
            FlipboardManager.INSTANCE.getSharedPrefs().edit().remove("show_firstlaunch_smartlink_message").apply();
            FLAlertDialogFragment fragment = new FLAlertDialogFragment();
            fragment.setTitle(R.string.firstlaunch_smartlink_title);
            fragment.setMessage(R.string.firstlaunch_smartlink_message);
            fragment.setPositiveText(R.string.ok_button);
            fragment.cancelableOnTouchOutside = false;
            fragment.responseListener = new flipboard.gui.dialog.FLDialogAdapter() {
                @Override
                public final void onPositive(DialogFragment fragment) {
                    super.onPositive(fragment);
                    scheduleLaunchDialogs(activity, 300);
                }
            };
            fragment.show(activity.getSupportFragmentManager(), "smartlink_message");
        } else {
            // With no notice shown, the check waits 1500 ms. After a confirmed notice it waits 300
            // ms.
            scheduleLaunchDialogs(activity, 1500);
        }
    }

    public static void scheduleLaunchDialogs(final FlipboardActivity activity, long delay) {
        if (!dialogPending) {
            dialogPending = true;
            FlipboardManager.postDelayed(delay, new Runnable() {
                @Override
                public final void run() {
                    // Checked when the task runs, because the activity may have gone inactive
                    // during the delay.
                    if (!activity.isActive) {
                        dialogPending = false;
                    } else if (!FlipboardApplication.instance.isDateValid() && FirstLaunchHelper.shouldShowWarning("date")) {
                        final FLAlertDialogFragment fragment = new FLAlertDialogFragment();
                        fragment.setPositiveText(R.string.ok_button);
                        fragment.setMessage(R.string.incorrect_date_warning);
                        fragment.show(activity.getSupportFragmentManager(), "date");
                    } else if (!FlipboardApplication.instance.isCompatible && FirstLaunchHelper.shouldShowWarning("compat")) {
                        final FLAlertDialogFragment fragment = new FLAlertDialogFragment();
                        fragment.setPositiveText(R.string.ok_button);
                        fragment.setMessage(R.string.google_play_services_outdated);
                        fragment.show(activity.getSupportFragmentManager(), "incompatible");
                    }
                }
            });
        }
    }

    /**
     * Returns true at most once per 7 days for each reason, and at most once per day across all
     * reasons. Example: date warned 8 days ago but compat warned 2 hours ago gives false. When
     * both limits have passed, both timestamps are set to now and true is returned. The products
     * are int, but the 7-day value of 604,800,000 ms fits in an int.
     */
    static boolean shouldShowWarning(String reason) {
        boolean shouldShow = false;

        long now = System.currentTimeMillis();
        long then = FlipboardManager.INSTANCE.getSharedPrefs().getLong("warned_" + reason, 0);
        if (then <= 0 || now >= then + 1000 * 60 * 60 * 24 * 7) {
            then = FlipboardManager.INSTANCE.getSharedPrefs().getLong("warned_last", 0);
            if (then <= 0 || now >= then + 1000 * 60 * 60 * 24) {
                FlipboardManager.INSTANCE.getSharedPrefs().edit()
                        .putLong("warned_last", now)
                        .putLong("warned_" + reason, now)
                        .apply();
                shouldShow = true;
            }
        }

        return shouldShow;
    }

    /**
     * The link text is expected to end the formatted message, because its span is placed at the
     * end. Example: a 40-character message with a 14-character link colours and links characters
     * 26 to 40.
     */
    public static void setClickableLink(TextView view, View.OnClickListener listener) {
        String pattern = FlipboardApplication.instance.getString(R.string.jump_in);
        String link = FlipboardApplication.instance.getString(R.string.existing_account);
        String message = Format.format(pattern, link);
        SpannableString span = new SpannableString(message);

        final ClickableSpan clickableSpan = new ClickableSpan() {
            public final void onClick(View widget) {
                // A null listener makes taps do nothing instead of failing.
                if (listener != null) {
                    listener.onClick(widget);
                }
            }

            @Override
            public final void updateDrawState(TextPaint ds) {
                ds.setUnderlineText(false);
            }
        };
        int spanStart = message.length() - link.length();
        int spanEnd = spanStart + link.length();
        span.setSpan(new ForegroundColorSpan(ContextCompat.getColor(view.getContext(), R.color.account_sign_in_message)), spanStart, spanEnd, 0);
        span.setSpan(clickableSpan, spanStart, spanEnd, 0);

        view.setMovementMethod(LinkMovementMethod.getInstance());
        view.setText(span, TextView.BufferType.SPANNABLE);
        // Taps anywhere on the view are forwarded to the same span handler, not only taps on the
        // link text.
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
                clickableSpan.onClick(v);
            }
        });
    }

    /**
     * In account flow, nav_from is signin or signup and method is unknown. Otherwise the caller's
     * source view and the current user's sign-in method are used.
     */
    public static void trackSignInTap(boolean isAccountFlow, boolean isSignIn, String sourceView, AccountHelper.SignInMethod signInMethod) {
        UsageEvent event = UsageEvent.create(UsageEvent.EventAction.tap_action, UsageEvent.EventCategory.firstlaunch);
        if (isAccountFlow) {
            event.set(UsageEvent.CommonEventData.nav_from, isSignIn ? "signin" : "signup");
            event.set(UsageEvent.CommonEventData.method, UsageEvent.MethodEventData.unknown);
        } else {
            event.set(UsageEvent.CommonEventData.nav_from, sourceView);
            event.set(UsageEvent.CommonEventData.method, getSignInMethod());
        }
        event.set(UsageEvent.CommonEventData.target_id, signInMethod);
        event.set(UsageEvent.CommonEventData.type, UsageEvent.EventDataType.connect);
        event.submit();
    }

    /**
     * Follows the same nav_from and method rules as trackSignInTap, but puts targetId in url and
     * sets no target_id.
     */
    public static void trackSignInEnter(boolean isAccountFlow, boolean isSignIn, String targetId, String sourceView) {
        UsageEvent event = UsageEvent.create(UsageEvent.EventAction.enter, UsageEvent.EventCategory.firstlaunch);
        if (isAccountFlow) {
            event.set(UsageEvent.CommonEventData.nav_from, isSignIn ? "signin" : "signup");
            event.set(UsageEvent.CommonEventData.method, UsageEvent.MethodEventData.unknown);
        } else {
            event.set(UsageEvent.CommonEventData.nav_from, sourceView);
            event.set(UsageEvent.CommonEventData.method, getSignInMethod());
        }
        event.set(UsageEvent.CommonEventData.type, UsageEvent.EventDataType.connect);
        event.set(UsageEvent.CommonEventData.url, targetId);
        event.submit();
    }

    /**
     * action is also stored as success. When it is 0, method follows the tap rules. For any other
     * value, method is existing_user or new_user from isExistingUser.
     */
    public static void trackSignInExit(boolean isAccountFlow, boolean isSignIn, String targetId, String sourceView,
                                       AccountHelper.SignInMethod signInMethod, boolean isExistingUser, AccountHelper.UserCredential credential, int action) {
        UsageEvent event = UsageEvent.create(UsageEvent.EventAction.exit, UsageEvent.EventCategory.firstlaunch);
        if (isAccountFlow) {
            event.set(UsageEvent.CommonEventData.nav_from, isSignIn ? "signin" : "signup");
        } else {
            event.set(UsageEvent.CommonEventData.nav_from, sourceView);
        }

        UsageEvent.MethodEventData methodEventData;
        if (action == 0) {
            methodEventData = isAccountFlow ? UsageEvent.MethodEventData.unknown : getSignInMethod();
        } else {
            methodEventData = isExistingUser ? UsageEvent.MethodEventData.existing_user : UsageEvent.MethodEventData.new_user;
        }
        event.set(UsageEvent.CommonEventData.method, methodEventData);
        event.set(UsageEvent.CommonEventData.target_id, signInMethod);
        event.set(UsageEvent.CommonEventData.type, UsageEvent.EventDataType.connect);
        event.set(UsageEvent.CommonEventData.success, action);
        // The smartlock partner and the credential source are added only for action 1 with a
        // smartlock credential.
        if (action == 1 && credential != null && credential.isSmartLock) { // Smart Lock
            event.set(UsageEvent.CommonEventData.partner_id, "smartlock");
            event.set(UsageEvent.CommonEventData.item_type, credential.isSavedCredential ? "saved_credential" : "sign_in_hint");
        }
        event.set(UsageEvent.CommonEventData.url, targetId);
        event.submit();
    }

    /** Logs the opening of a sign-in page (same as {@link #trackSignInEnter}). */
    public static void logPageEnter(boolean isAccountFlow, boolean isSignIn, String targetId, String sourceView) {
        trackSignInEnter(isAccountFlow, isSignIn, targetId, sourceView);
    }

    /** Logs a tap on a sign-in method (same as {@link #trackSignInTap}). */
    public static void logSignInMethodClicked(boolean isAccountFlow, boolean isSignIn, String sourceView, AccountHelper.SignInMethod signInMethod) {
        trackSignInTap(isAccountFlow, isSignIn, sourceView, signInMethod);
    }

    /** Logs the leaving of a sign-in page (same as {@link #trackSignInExit}). */
    public static void logPageExit(boolean isAccountFlow, boolean isSignIn, String targetId, String sourceView,
                                   AccountHelper.SignInMethod signInMethod, boolean isExistingUser, AccountHelper.UserCredential credential, int action) {
        trackSignInExit(isAccountFlow, isSignIn, targetId, sourceView, signInMethod, isExistingUser, credential, action);
    }

    /** How the current user signed in (same as {@link #getSignInMethod}). */
    public static UsageEvent.MethodEventData getSelectedLoginMethod() {
        return getSignInMethod();
    }

    /**
     * method is new_user only in onboarding state 2, and otherwise the current user's sign-in
     * method. nav_from is home_carousel only in state 3, and otherwise firstlaunch.
     */
    public static UsageEvent createOnboardingEvent(UsageEvent.EventAction action) {
        int onboardingState = OnboardingTracker.getState();
        return UsageEvent.create(action, UsageEvent.EventCategory.firstlaunch)
                .set(UsageEvent.CommonEventData.type, UsageEvent.EventDataType.category_selector)
                .set(UsageEvent.CommonEventData.method, onboardingState == 2 ? UsageEvent.MethodEventData.new_user : getSignInMethod())
                .set(UsageEvent.CommonEventData.nav_from, onboardingState != 3 ? "firstlaunch" : "home_carousel");
    }

    /**
     * A valid uid with no account gives anonymous_user, a valid uid with an account gives
     * existing_user, and an invalid uid gives unknown. A current user must exist.
     */
    public static UsageEvent.MethodEventData getSignInMethod() {
        User user = FlipboardManager.INSTANCE.getUser();
        return user.hasValidUid() ? (user.hasNoFlipboardAccount() ? UsageEvent.MethodEventData.anonymous_user : UsageEvent.MethodEventData.existing_user)
                : UsageEvent.MethodEventData.unknown;
    }
}
