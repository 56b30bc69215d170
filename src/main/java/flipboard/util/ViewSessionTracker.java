/*
 * Measures how long a view stays visible, treating setFlipping(true) as shown and
 * setFlipping(false) as hidden. Each completed span is reported in milliseconds through Callbacks.
 */
package flipboard.util;

import android.os.SystemClock;

import flipboard.toolbox.flipping.FLViewIntf;

public class ViewSessionTracker implements FLViewIntf {
    private final Callbacks callbacks;
    private boolean visible = false;
    private long visibleSince = 0;

    public ViewSessionTracker(Callbacks callbacks) {
        this.callbacks = callbacks;
    }

    @Override
    public final void setFlipping(boolean enabled) {
        // Repeated calls with the same state change nothing. elapsedRealtime is monotonic, so
        // wall-clock changes do not skew the duration.
        if (!visible && enabled) {
            visibleSince = SystemClock.elapsedRealtime();
        } else if (visible && !enabled) {
            callbacks.onSessionEnded(SystemClock.elapsedRealtime() - visibleSince);
            visibleSince = 0;
        }
        this.visible = enabled;
    }

    /** The tracked view's flipping state changed (see {@link #setFlipping}). */
    public final void onFlippingChanged(boolean isFlipping) {
        setFlipping(isFlipping);
    }

    public interface Callbacks {
        void onSessionEnded(long duration);
    }
}
