/*
 * Shows a yes or cancel dialog as soon as it is created and reports the choice as the activity
 * result, canceled unless the positive button is chosen. The positive path runs the sign-out steps
 * in a fixed order, and the activity finishes whenever the dialog goes away.
 */
package flipboard.activities;

import flipboard.app.R;
import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import flipboard.gui.dialog.FLAlertDialogFragment;
import flipboard.gui.dialog.FLDialogAdapter;
import flipboard.service.FlipboardManager;
import flipboard.toolbox.Format;
import flipboard.util.FlipboardUtil;

/**
 * Asks the user to confirm signing out.
 */
public class LogOutActivity extends FlipboardActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set before the dialog appears, so any way of leaving other than the positive button
        // reports RESULT_CANCELED.
        setResult(Activity.RESULT_CANCELED);
        final FLAlertDialogFragment fragment = new FLAlertDialogFragment();
        // The title string is filled in with the service name through Format.format.
        fragment.title = Format.format(getString(R.string.sign_out_to_continue), "Flipboard");
        fragment.setPositiveText(R.string.yes_);
        fragment.setNegativeText(R.string.alert_dialog_cancel);
        fragment.setMessage(R.string.sign_out_finish_current_edit);
        fragment.responseListener = new FLDialogAdapter() {
            @Override // flipboard.gui.dialog.FLDialogListener
            public final void onPositive(DialogFragment dialogFragment) {
                // RESULT_OK is set before finish, so the caller receives it.
                LogOutActivity.this.setResult(Activity.RESULT_OK);
                dialogFragment.dismiss();
                // Steps run in order: prepareSignOut, then signOutOfService with the current
                // user's uid, then finishing this activity, then completeSignOut and onSignedOut.
                // The uid is read before the last two steps run.
                FlipboardManager manager = FlipboardManager.INSTANCE;
                FlipboardManager.prepareSignOut();
                FlipboardUtil.signOutOfService(manager.userHolder.getUser().uid, FlipboardManager.appContext, "flipboard", true);
                LogOutActivity.this.finish();
                FlipboardManager.completeSignOut();
                manager.onSignedOut();
            }

            @Override // flipboard.gui.dialog.FLDialogAdapter, flipboard.gui.dialog.FLDialogListener
            public final void onDismiss(DialogFragment dialogFragment) {
                // Every dismissal ends the activity, so it never stays open without its dialog.
                super.onDismiss(dialogFragment);
                LogOutActivity.this.finish();
            }
        };
        fragment.show(getSupportFragmentManager(), "sign_out");
    }

    @Override // flipboard.activities.FlipboardActivity
    public final String getPageName() {
        return "logout";
    }
}
