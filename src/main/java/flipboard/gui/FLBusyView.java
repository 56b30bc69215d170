package flipboard.gui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ProgressBar;

/**
 * The app's loading spinner: a {@link ProgressBar} that can also show how far a download has come.
 */
public class FLBusyView extends ProgressBar {

    public FLBusyView(Context context) {
        super(context);
    }

    public FLBusyView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FLBusyView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Shows the spinner with the given progress.
     *
     * @param percent the fraction done, from 0 to 1
     */
    public void setProgressPercent(float percent) {
        float clamped = Math.max(0f, Math.min(1f, percent));
        setProgress(Math.round(clamped * getMax()));
        setVisibility(VISIBLE);
    }
}
