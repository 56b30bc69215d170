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
        this.J = true;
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
        if (activity != null && activity.isActive) {
            a(activity.d(), tag);
        }
    }

    @Override
    public final void a(final FragmentManager manager, final String tag) {
        FlipboardUtil.checkUIThread("FLDialogFragment:show");
        try {
            super.a(manager, tag);
        } catch (RuntimeException e) {
            if (!manager.g()) {
                FlipboardUsageManager.trackEvent(UsageEvent.EventAction.unwanted, "exception_showing_dialog_" + tag);
            }
        }
    }

    @Override
    public final void a() {
        b();
    }

    @Override
    public final void b() {
        FlipboardUtil.checkUIThread("FLDialogFragment:dismissAllowingStateLoss");
        if (((FlipboardActivity) j()) != null) {
            super.b();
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
    public void f() {
        if (this.f != null && this.J) {
            this.f.setOnDismissListener(null);
        }
        super.f();
    }

    @Override
    public final void a(Intent intent) {
        intent.putExtra("launched_by_flipboard_activity", true);
        super.a(intent);
    }

    @Override
    public void startActivityForResult(Intent intent, int requestCode) {
        intent.putExtra("launched_by_flipboard_activity", true);
        super.startActivityForResult(intent, requestCode);
    }

    @Override
    public final void a(Activity act) {
        this.attached = true;
        super.a(act);
    }

    @Override
    public final void c() {
        this.attached = false;
        super.c();
    }

    @Override
    public final void x() {
        super.x();
        FlipboardApplication.watchForLeaks(this);
    }
}
