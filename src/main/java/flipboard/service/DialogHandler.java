/*
 * Static helpers that show or dismiss dialog fragments on a FlipboardActivity, each found by a
 * fixed tag such as "error", "loading", "authenticating" or "maintenance". Work is posted to the
 * main thread through FlipboardManager.runOnMainThread, and each posted step checks
 * activity.isActive before touching the fragment manager. The other show methods skip when a
 * fragment with their tag already exists, while showErrorDialog replaces any existing error
 * dialog.
 */
package flipboard.service;

import android.app.Activity;
import android.support.v4.app.DialogFragment;

import flipboard.activities.FlipboardActivity;
import flipboard.app.R;
import flipboard.gui.dialog.FLAlertDialogFragment;
import flipboard.gui.dialog.FLDialogAdapter;
import flipboard.gui.dialog.FLProgressDialogFragment;
import flipboard.util.HelpshiftHelper;

public class DialogHandler {
    /**
     * Shows an alert with only an OK button; with finishOnClose, the hosting activity finishes
     * when the dialog is dismissed. A null activity does nothing.
     */
    public static void showErrorDialog(final FlipboardActivity activity, final String title, final String message, final boolean finishOnClose) {
        if (activity != null) {
            FlipboardManager.INSTANCE.runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    if (activity.isActive) {
                        // dismiss synchronously so any previous error dialog is gone before the new one is shown
                        dismissDialogNow(activity, "error");
                        FLAlertDialogFragment dialog = new FLAlertDialogFragment();
                        dialog.title = title;
                        dialog.message = message;
                        dialog.setPositiveText(R.string.ok);
                        dialog.responseListener = new FLDialogAdapter() {
                            @Override
                            public void onDismiss(DialogFragment fragment) {
                                super.onDismiss(fragment);
                                if (finishOnClose) {
                                    // Taken from the fragment, which gives null once detached, so
                                    // finishing is skipped in that case.
                                    Activity activity = fragment.getActivity();
                                    if (activity != null) {
                                        activity.finish();
                                    }
                                }
                            }
                        };
                        dialog.show(activity.getSupportFragmentManager(), "error");
                    }
                }
            });
        }
    }

    /**
     * Shows a loading dialog unless one with the "loading" tag already exists; cancelling it
     * finishes the activity and dismisses the dialog.
     */
    public static void showProgressDialog(final FlipboardActivity activity) {
        // The duplicate check runs on the calling thread, before the show is posted.
        if (activity != null && !isDialogShowing(activity, "loading")) {
            FlipboardManager.INSTANCE.runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    FLProgressDialogFragment dialog = new FLProgressDialogFragment();
                    if (activity.isActive) {
                        dialog.setMessage(R.string.progress_loading);
                        dialog.responseListener = new FLDialogAdapter() {
                            @Override
                            public void onCancel(DialogFragment fragment) {
                                Activity activity = fragment.getActivity();
                                if (activity != null) {
                                    activity.finish();
                                    fragment.dismiss();
                                }
                            };
                        };
                        dialog.show(activity.getSupportFragmentManager(), "loading");
                    }
                }
            });
        }
    }

    /**
     * Shows a progress dialog with the authenticating message; no response listener is attached.
     */
    public static void showAuthenticatingDialog(final FlipboardActivity activity) {
        if (activity != null && !isDialogShowing(activity, "authenticating")) {
            FlipboardManager.INSTANCE.runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    if (activity.isActive) {
                        FLProgressDialogFragment dialog = new FLProgressDialogFragment();
                        dialog.setMessage(R.string.progress_authenticating);
                        dialog.show(activity.getSupportFragmentManager(), "authenticating");
                    }
                }
            });
        }
    }

    /**
     * Shows the maintenance alert with OK and a neutral questions button that opens the help
     * center for this activity.
     */
    public static void showMaintenanceDialog(final FlipboardActivity activity) {
        if (activity != null && !isDialogShowing(activity, "maintenance")) {
            FlipboardManager.INSTANCE.runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    if (activity.isActive) {
                        FLAlertDialogFragment dialog = new FLAlertDialogFragment();
                        dialog.setTitle(R.string.maintainance_title);
                        dialog.setMessage(R.string.maintainance_message);
                        dialog.setPositiveText(R.string.ok);
                        dialog.setNeutralText(R.string.questions);
                        dialog.responseListener = new FLDialogAdapter() {
                            @Override
                            public void onNeutral() {
                                HelpshiftHelper.showHelpCenter(activity);
                            };
                        };
                        if (activity.isActive) {
                            dialog.show(activity.getSupportFragmentManager(), "maintenance");
                        }
                    }
                }
            });
        }
    }

    /**
     * Posts the dismissal; nothing happens if the activity is inactive by then or no fragment has
     * the tag.
     */
    public static void dismissDialog(final FlipboardActivity activity, final String tag) {
        if (activity != null) {
            FlipboardManager.INSTANCE.runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    if (activity.isActive) {
                        DialogFragment dialog = (DialogFragment)activity.getSupportFragmentManager().findFragmentByTag(tag);
                        if (dialog != null) {
                            dialog.dismiss();
                        }
                    }
                }
            });
        }
    }

    /**
     * Dismisses on the caller's thread without checking isActive, so callers must already be on
     * the main thread with an active activity, as showErrorDialog's posted step is.
     */
    static void dismissDialogNow(final FlipboardActivity activity, final String tag) {
        DialogFragment dialog = (DialogFragment)activity.getSupportFragmentManager().findFragmentByTag(tag);
        if (dialog != null) {
            dialog.dismiss();
        }
    }

    /**
     * False for a null or inactive activity; the show methods then still post a step, which checks
     * isActive again.
     */
    private static boolean isDialogShowing(final FlipboardActivity activity, final String tag) {
        return activity != null && activity.isActive && activity.getSupportFragmentManager().findFragmentByTag(tag) != null;
    }
}
