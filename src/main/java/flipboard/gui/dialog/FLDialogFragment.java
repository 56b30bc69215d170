/*
 * Base for the app's dialog fragments: holds the message, the touch-outside flag and the response
 * listener, and forwards cancel and dismiss events to that listener. The instance is retained
 * across activity recreation, so showing and dismissing go through guarded paths that check the UI
 * thread, swallow failures from showing and skip dismissal when no activity is attached. Intents
 * started from it carry an extra flag.
 */
package flipboard.gui.dialog;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;

import flipboard.activities.FlipboardActivity;
import flipboard.app.FlipboardApplication;
import flipboard.toolbox.usage.UsageEvent;
import flipboard.usage.FlipboardUsageManager;
import flipboard.util.FlipboardUtil;

public abstract class FLDialogFragment extends DialogFragment {
    public boolean cancelableOnTouchOutside = true;
    public String message;
    public FLDialogResponse responseListener;
    protected boolean attached;

    public FLDialogFragment() {
        // Keeps the instance and its settings across configuration changes; subclasses may turn
        // this off in onCreate.
        setRetainInstance(true);
    }

    public final void setMessage(int messageId) {
        this.message = FlipboardApplication.instance.getString(messageId);
    }

    public final void setMessage(String message) {
        this.message = message;
    }

    public final void setDialogResponse(FLDialogResponse responseListener) {
        this.responseListener = responseListener;
    }

    public final void showIfVisible(FlipboardActivity activity, String tag) {
        // Shows nothing when the activity is null or not active, and gives the caller no signal.
        if (activity != null && activity.isActive) {
            show(activity.getSupportFragmentManager(), tag);
        }
    }

    @Override
    public final void show(final FragmentManager manager, final String tag) {
        FlipboardUtil.checkUIThread("FLDialogFragment:show");
        try {
            // Showing after the host saved its state throws; the failure is swallowed and, unless
            // the manager is destroyed, recorded as e.g. exception_showing_dialog_share for the
            // tag share.
            super.show(manager, tag);
        } catch (RuntimeException e) {
            if (!manager.isDestroyed()) {
                FlipboardUsageManager.trackEvent(UsageEvent.EventAction.unwanted, "exception_showing_dialog_" + tag);
            }
        }
    }

    @Override
    public final void dismiss() {
        // Every dismissal takes the state-loss path, so closing after the host saved its state
        // does not throw.
        dismissAllowingStateLoss();
    }

    @Override
    public final void dismissAllowingStateLoss() {
        FlipboardUtil.checkUIThread("FLDialogFragment:dismissAllowingStateLoss");
        // The cast requires the host to be a FlipboardActivity; with no activity attached nothing
        // happens.
        if (((FlipboardActivity) getActivity()) != null) {
            super.dismissAllowingStateLoss();
        }
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        if (this.responseListener != null) {
            this.responseListener.onCancel(this);
        }
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        if (this.responseListener != null) {
            this.responseListener.onDismiss(this);
        }
    }

    @Override
    public void onDestroyView() {
        if (getDialog() != null && getRetainInstance()) {
            // Without this, the retained dialog closing during view teardown would run onDismiss,
            // telling the listener and removing the fragment on a mere configuration change.
            getDialog().setOnDismissListener(null);
        }
        super.onDestroyView();
    }

    @Override
    public final void startActivity(Intent intent) {
        intent.putExtra("launched_by_flipboard_activity", true);
        super.startActivity(intent);
    }

    @Override
    public void startActivityForResult(Intent intent, int requestCode) {
        intent.putExtra("launched_by_flipboard_activity", true);
        super.startActivityForResult(intent, requestCode);
    }

    @Override
    public final void onAttach(Activity act) {
        this.attached = true;
        super.onAttach(act);
    }

    @Override
    public final void onDetach() {
        this.attached = false;
        super.onDetach();
    }

    @Override
    public final void onDestroy() {
        super.onDestroy();
        // Registers the destroyed fragment with the application's leak watcher.
        FlipboardApplication.watchForLeaks(this);
    }
}
