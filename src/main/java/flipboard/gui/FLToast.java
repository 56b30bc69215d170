/*
 * A Toast with a custom view showing an optional icon and a message, inflated into a FrameLayout.
 * The static helpers do nothing for a null activity. Otherwise they post to the main thread, where
 * they reuse the activity's own toast from getToast, reset its icon (0 hides it) and text, and
 * show it. The instance methods showWithIcon, showSuccess and showError do the same work on the
 * calling thread.
 */
package flipboard.gui;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import flipboard.activities.FlipboardActivity;
import flipboard.app.R;
import flipboard.service.FlipboardManager;
import flipboard.toolbox.AndroidUtil;

public class FLToast extends Toast {
    /**
     * The root view of the toast. show forces it VISIBLE on every call.
     */
    public final ViewGroup container;
    private final ImageView iconView;
    private final TextView messageView;

    private FLToast(Context context, String text) {
        super(context);
        container = new FrameLayout(context);
        View.inflate(context, R.layout.toast, container);
        setView(container);
        // findViewById returns null if the layout lacks these ids, which is why setIcon and
        // setText check for null.
        iconView = (ImageView) container.findViewById(flipboard.app.R.id.image);
        messageView = (TextView) container.findViewById(flipboard.app.R.id.text);
        // Starts with the icon hidden and the text given here, which is null when created through
        // FLToast(Context).
        setIcon(0);
        setText(text);
        setGravity(Gravity.CENTER_VERTICAL, 0, 0);
    }

    /**
     * The byte's value is ignored. This constructor only delegates to the private one.
     */
    public FLToast(Context context, String text, byte dummy) {
        this(context, text);
    }

    public FLToast(Context context) {
        this(context, null, (byte) 0);
    }

    public static void showSuccessToast(final FlipboardActivity activity, final String message) {
        if (activity != null) {
            // The UI work runs through FlipboardManager.runOnMainThread. Because the activity's
            // single toast instance is reused, each call overwrites its icon and text.
            FlipboardManager.runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    activity.getToast().showWithIcon(R.drawable.toast_success, message);
                }
            });
        }
    }

    public static void showErrorToast(final FlipboardActivity activity, final String message) {
        if (activity != null) {
            FlipboardManager.runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    activity.getToast().showWithIcon(R.drawable.toast_error, message);
                }
            });
        }
    }

    /**
     * Same as showErrorToast.
     */
    public static void showError(FlipboardActivity activity, String message) {
        showErrorToast(activity, message);
    }

    public static void showToast(final FlipboardActivity activity, final String message) {
        if (activity != null) {
            FlipboardManager.runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    activity.getToast().showWithIcon(0, message);
                }
            });
        }
    }

    @Override
    public void setText(int resId) {
        if (messageView != null) {
            AndroidUtil.setTextResource(messageView, resId);
        }
    }

    @Override
    public void setText(CharSequence s) {
        if (messageView != null) {
            AndroidUtil.setText(messageView, s);
        }
    }

    public final void setIcon(int resId) {
        if (iconView != null) {
            // Zero means no icon. GONE hides it so it takes no space.
            if (resId != 0) {
                iconView.setVisibility(View.VISIBLE);
                iconView.setImageResource(resId);
            } else {
                iconView.setVisibility(View.GONE);
            }
        }
    }

    public final void showWithIcon(int resId, String text) {
        setIcon(resId);
        setText(text);
        show();
    }

    public final void showSuccess(String text) {
        showWithIcon(R.drawable.toast_success, text);
    }

    public final void showError(String text) {
        showWithIcon(R.drawable.toast_error, text);
    }

    @Override
    public void show() {
        super.show();
        // Runs after super.show, so a container hidden elsewhere reappears.
        container.setVisibility(View.VISIBLE);
    }
}
