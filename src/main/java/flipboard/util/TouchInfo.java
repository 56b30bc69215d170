/*
 * Snapshot of one touch gesture. The constructor records the event time, raw position and whether
 * more than one pointer is down, and registers itself with FlipboardManager as the current touch.
 * Callers update the public delta and state fields as the gesture moves.
 */
package flipboard.util;

import android.content.Context;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

import flipboard.app.FlipboardApplication;
import flipboard.service.FlipboardManager;

public class TouchInfo {
    public static int moveThreshold;
    public static int flingThreshold;
    public static float density;
    public boolean dragging;
    public float deltaX;
    public float deltaY;
    public final long eventTime;
    public final boolean interactive;
    public boolean multiTouch;
    public boolean scrolling;
    public int state;
    public final boolean tracking;
    public float rawX;
    public float rawY;
    final Context context;

    public TouchInfo(MotionEvent motionEvent, boolean interactive, boolean tracking) {
        this.interactive = interactive;
        this.tracking = tracking;
        this.eventTime = motionEvent.getEventTime();
        this.context = FlipboardApplication.instance;
        this.rawX = motionEvent.getRawX();
        this.rawY = motionEvent.getRawY();
        FlipboardManager.INSTANCE.setCurrentTouch(this);
        this.multiTouch = motionEvent.getPointerCount() > 1;
        // The shared static thresholds are computed once, by the first instance, since
        // flingThreshold stays 0 until then. For example, a touch slop of 8 gives fling 40 and
        // move 24 pixels.
        if (flingThreshold == 0) {
            int scaledTouchSlop = ViewConfiguration.get(this.context).getScaledTouchSlop();
            flingThreshold = scaledTouchSlop * 5;
            moveThreshold = scaledTouchSlop * 3;
            density = this.context.getResources().getDisplayMetrics().density;
        }
    }

    public final boolean hasMoved() {
        // True once either delta exceeds moveThreshold in either direction.
        return Math.abs(this.deltaX) > ((float) moveThreshold) || Math.abs(this.deltaY) > ((float) moveThreshold);
    }

    public final boolean isMultiTouch() {
        return this.multiTouch;
    }
}
