/*
 * Reports back to a compose fragment how posting its message went. Each callback moves its work
 * onto the main thread with runOnMainThread, and the fragment's fields are read only when that
 * work runs. On success it stores the account's service, sends one usage event, takes down the
 * "uploading" dialog, shows a toast and closes the activity. On failure it swaps that dialog for
 * an error dialog. When a new sign-in is required, it only takes the dialog down after the
 * superclass has handled the request.
 */
package flipboard.activities;

import android.support.v4.app.DialogFragment;

import flipboard.app.R;
import flipboard.gui.dialog.FLAlertDialogFragment;
import flipboard.io.NetworkManager;
import flipboard.model.FeedItem;
import flipboard.service.FlipboardManager;
import flipboard.service.ServiceReloginObserver;

import java.util.Map;
import flipboard.toolbox.usage.UsageEvent;
import flipboard.usage.UsageHelper;

/* Observes the result of posting a composed message. */
class ComposePostResultObserver extends ServiceReloginObserver {
    final ComposeFragment composeFragment;

    ComposePostResultObserver(ComposeFragment composeFragment) {
        this.composeFragment = composeFragment;
    }

    @Override
    public final void notifySuccess(Map<String, Object> data) {
        ComposeFragment.log.info("Message posted");
        FlipboardManager flipboardManager = this.composeFragment.flipboardManager;
        FlipboardManager.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                FeedItem feedItem = null;
                // Stores the posting account's service under pref_compose_account_id before the
                // usage event, whichever branch follows.
                FlipboardManager.INSTANCE.getSharedPrefs().edit().putString("pref_compose_account_id", composeFragment.account.userService.service).apply();
                // The reference is looked up among the section's items only when there is a
                // section; without one feedItem stays null.
                if (composeFragment.section != null) {
                    feedItem = composeFragment.section.findItemById(composeFragment.reference);
                }
                // Exactly one event is sent. It is an item share when the reference is an item of
                // the section, and a section share with shareUrl when referenceType is "section"
                // and a section exists. Otherwise it is a social compose event; sharing a plain
                // link with no section ends in that last branch.
                if (feedItem != null) {
                    UsageEvent e = UsageHelper.createEventForItem(UsageEvent.EventCategory.item, UsageEvent.EventAction.share, composeFragment.section, feedItem, composeFragment.serviceName);
                    e.set(UsageEvent.CommonEventData.nav_from, composeFragment.navFrom);
                    e.submit();
                } else if ("section".equals(composeFragment.referenceType) && composeFragment.section != null) {
                    UsageEvent e = UsageHelper.createEventForUrl(UsageEvent.EventCategory.section, UsageEvent.EventAction.share, composeFragment.section, composeFragment.shareUrl, composeFragment.serviceName);
                    e.set(UsageEvent.CommonEventData.nav_from, composeFragment.navFrom);
                    e.submit();
                } else {
                    UsageEvent e = UsageHelper.createEventForUrl(UsageEvent.EventCategory.social, UsageEvent.EventAction.compose, composeFragment.section, composeFragment.shareUrl, composeFragment.serviceName);
                    e.set(UsageEvent.CommonEventData.nav_from, composeFragment.navFrom);
                    e.submit();
                }
                FlipboardActivity activity = composeFragment.getFlipboardActivity();
                if (activity != null) {
                    // The "uploading" dialog is only looked up while the activity is resumed, but
                    // the toast and finish happen either way, so a post that succeeds in the
                    // background still closes the screen.
                    if (activity.resumed) {
                        DialogFragment fragment = (DialogFragment) composeFragment.getFragmentManager().findFragmentByTag("uploading");
                        if (fragment != null) {
                            fragment.dismiss();
                        }
                    }
                    activity.getToast().showWithIcon(R.drawable.social_notify_sharing, activity.getString(R.string.share_complete));
                    activity.finish();
                }
            }
        });
    }

    @Override
    public final void notifyFailure(String errorMessage) {
        ComposeFragment.log.warn("Sending message failed: %s", errorMessage);
        FlipboardManager flipboardManager = this.composeFragment.flipboardManager;
        FlipboardManager.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                FlipboardActivity activity = composeFragment.getFlipboardActivity();
                // Nothing is shown when the activity is gone or not resumed; the failure is then
                // only logged.
                if (activity != null && activity.resumed) {
                    DialogFragment uploadingDialog = (DialogFragment) composeFragment.getFragmentManager().findFragmentByTag("uploading");
                    if (uploadingDialog != null) {
                        uploadingDialog.dismiss();
                    }
                    // There are four messages. A non-null reference picks the repost wording,
                    // otherwise the share wording, and a live network connection picks the
                    // check-back-later variant; offline with no reference gives
                    // content_failed_share.
                    String message = composeFragment.reference != null ? activity.getString(NetworkManager.instance.isConnected() ? R.string.content_failed_repost_check_back_later : R.string.content_failed_repost) : activity.getString(NetworkManager.instance.isConnected() ? R.string.content_failed_share_check_back_later : R.string.content_failed_share);
                    FLAlertDialogFragment errorDialog = new FLAlertDialogFragment();
                    // The title follows the same reference test: share_failed for a repost,
                    // compose_post_failed for a new post.
                    errorDialog.setTitle(composeFragment.reference != null ? R.string.share_failed : R.string.compose_post_failed);
                    errorDialog.message = message;
                    errorDialog.setNeutralText(R.string.ok);
                    errorDialog.show(composeFragment.getFragmentManager(), "error");
                }
            }
        });
    }

    @Override
    public final void onReloginRequired(String username, String service) {
        // The superclass handles the sign-in request first. The dialog removal here runs later on
        // the main thread and does not check whether the activity is resumed.
        super.onReloginRequired(username, service);
        FlipboardManager flipboardManager = this.composeFragment.flipboardManager;
        FlipboardManager.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                DialogFragment uploadingDialog = (DialogFragment) composeFragment.getFragmentManager().findFragmentByTag("uploading");
                if (uploadingDialog != null) {
                    uploadingDialog.dismiss();
                }
            }
        });
    }

    @Override
    public final FlipboardActivity getActivity() {
        return this.composeFragment.getFlipboardActivity();
    }
}
