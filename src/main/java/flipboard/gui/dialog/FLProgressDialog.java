/*
 * Shows a spinning indicator with a message and a close button that other code may reveal. show()
 * hands its work to FlipboardManager.runOnMainThread and, after showing, adjusts the window
 * position from the gravity and offset fields, where -1 means leave the default. Failures to show
 * are logged, not thrown.
 */
package flipboard.gui.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.os.Build;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import flipboard.app.R;

import flipboard.service.FlipboardManager;
import flipboard.toolbox.ColorFilterUtil;
import flipboard.util.Log;

public class FLProgressDialog extends Dialog {
    /**
     * Left as the layout sets it here; FLProgressDialogFragment makes it visible and wires it to
     * cancel.
     */
    final ImageButton closeButton;
    protected int gravity;
    private final TextView messageView;
    protected int xOffset;
    protected int yOffset;

    public FLProgressDialog(Activity activity) {
        // Uses the updating string resource as the default message.
        this(activity, activity.getResources().getString(R.string.updating));
    }

    public FLProgressDialog(Activity activity, String message) {
        super(activity, R.style.ProgressDialog);
        this.yOffset = -1;
        this.xOffset = -1;
        this.gravity = -1;
        setContentView(R.layout.progress_dialog);
        this.messageView = (TextView) findViewById(R.id.text);
        setMessage(message);
        this.closeButton = (ImageButton) findViewById(R.id.closeButton);
        // Tints the indeterminate spinner only on API 21 and up; older versions keep the theme's
        // colour.
        if (Build.VERSION.SDK_INT >= 21) {
            ((ProgressBar) findViewById(R.id.progressBar)).getIndeterminateDrawable().setColorFilter(ColorFilterUtil.getColorFilter(-1));
        }
        setCancelable(true);
    }

    public final void setMessage(String message) {
        this.messageView.setText(message);
    }

    @Override
    public void show() {
        FlipboardManager flipboardManager = FlipboardManager.INSTANCE;
        FlipboardManager.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                try {
                    FLProgressDialog.super.show();
                    WindowManager.LayoutParams params = FLProgressDialog.this.getWindow().getAttributes();
                    if (FLProgressDialog.this.yOffset == -1) {
                        // With no y offset set, y becomes minus a quarter of the display height,
                        // e.g. a 1920 px display gives y = -480.
                        params.y = (-((WindowManager) FLProgressDialog.this.getContext().getSystemService("window")).getDefaultDisplay().getHeight()) / 4;
                    }
                    if (FLProgressDialog.this.xOffset != -1) {
                        params.x = FLProgressDialog.this.xOffset;
                    }
                    if (FLProgressDialog.this.gravity != -1) {
                        params.gravity = FLProgressDialog.this.gravity;
                    }
                    FLProgressDialog.this.getWindow().setAttributes(params);
                } catch (IllegalStateException | WindowManager.BadTokenException e) {
                    Log.main.debugException(e);
                }
            }
        });
    }
}
