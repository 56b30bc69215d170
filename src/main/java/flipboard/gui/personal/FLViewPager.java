package flipboard.gui.personal;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import flipboard.app.flipping.FlippingContainer;

/**
 * A pager that tolerates errors from the base touch interception and treats a flipping container
 * with scrolling turned off as not scrollable.
 */
public class FLViewPager extends ViewPager {
    public FLViewPager(Context context) {
        super(context);
    }

    public FLViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        boolean intercepted = false;
        // If the base pager throws IllegalArgumentException, the touch stream keeps flowing to the
        // children.
        try {
            intercepted = super.onInterceptTouchEvent(event);
        } catch (IllegalArgumentException e) {
            // ignored; the event is then not intercepted
        }
        return intercepted;
    }

    // A flipping container with scrolling disabled counts as not scrollable, so the pager may take the gesture.
    @Override
    protected final boolean canScroll(View v, boolean checkV, int dx, int x, int y) {
        if (v instanceof FlippingContainer) {
            FlippingContainer flippingContainer = (FlippingContainer) v;
            if (!flippingContainer.scrollEnabled) {
                return false;
            }
        }
        return super.canScroll(v, checkV, dx, x, y);
    }
}
