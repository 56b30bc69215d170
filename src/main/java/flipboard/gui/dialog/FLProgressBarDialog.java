/*
 * Shows a text label with a progress bar that callers advance through setProgress; the bar's
 * colour filter comes from ColorFilterUtil.
 */
package flipboard.gui.dialog;

import android.app.Dialog;
import android.content.Context;
import android.widget.ProgressBar;
import android.widget.TextView;

import flipboard.app.R;

import flipboard.toolbox.ColorFilterUtil;

public class FLProgressBarDialog extends Dialog {
    private final ProgressBar progressBar;

    public FLProgressBarDialog(Context context, String text) {
        super(context, R.style.ProgressDialog);
        setContentView(R.layout.progress_bar_dialog);
        ((TextView) findViewById(R.id.text)).setText(text);
        this.progressBar = (ProgressBar) findViewById(R.id.progressBar);
        // A max of 100 makes setProgress a percentage; ProgressBar clamps values outside 0 to 100,
        // e.g. 150 shows full.
        this.progressBar.setMax(100);
        this.progressBar.setIndeterminate(false);
        this.progressBar.getProgressDrawable().setColorFilter(ColorFilterUtil.getColorFilter(-1));
        setCancelable(true);
    }

    public final void setProgress(int progress) {
        this.progressBar.setProgress(progress);
    }
}
