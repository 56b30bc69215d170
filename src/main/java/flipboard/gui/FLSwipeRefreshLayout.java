/*
 * A SwipeRefreshLayout that stops intercepting while a child has asked it to, and that passes no
 * touches at all while disabled. requestDisallowInterceptTouchEvent sets disallowIntercept,
 * onInterceptTouchEvent checks it, and dispatchTouchEvent clears it when a gesture ends.
 */
package flipboard.gui;

import android.content.Context;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewParent;

public class FLSwipeRefreshLayout extends SwipeRefreshLayout {

    /**
     * Mirrors setEnabled. When false, dispatchTouchEvent returns false without handing the event
     * to super or to children.
     */
    private boolean enabled = true;
    private boolean disallowIntercept = false;

    public FLSwipeRefreshLayout(Context context) {
        super(context);
    }

    public FLSwipeRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        this.enabled = enabled;
    }

    /*
     * While a child has disallowed interception, touch events are not intercepted
     * and super.onInterceptTouchEvent is not called.
    */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return !disallowIntercept && super.onInterceptTouchEvent(ev);
    }

    /*
     * Remembers the child's request for onInterceptTouchEvent and passes it on to the parent.
     */
    @Override
    public void requestDisallowInterceptTouchEvent(boolean b) {
        disallowIntercept = b;
        final ViewParent parent = getParent();
        if (parent != null) {
            parent.requestDisallowInterceptTouchEvent(b);
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        boolean handled = false;
        if (enabled) {
            handled = super.dispatchTouchEvent(ev);
            // Clearing the flag on UP or CANCEL lets the next gesture be intercepted again, even
            // if the child never revokes its request.
            if (ev.getAction() == MotionEvent.ACTION_CANCEL || ev.getAction() == MotionEvent.ACTION_UP) {
                disallowIntercept = false;
            }
        }
        return handled;
    }
}
