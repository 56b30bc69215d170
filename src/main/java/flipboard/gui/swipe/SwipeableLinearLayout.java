/*
 * A vertical LinearLayout whose addDismissableView attaches a SwipeDismissTouchListener to a
 * child, when a callback is given, before adding it.
 */
package flipboard.gui.swipe;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

public class SwipeableLinearLayout extends LinearLayout {

    public SwipeableLinearLayout(Context context) {
        super(context);
        setOrientation(VERTICAL);
    }
    public SwipeableLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
    }

    public final void addDismissableView(View view, SwipeDismissTouchListener.DismissCallback callback) {
        // With a null callback the view is added without swipe handling.
        if (callback != null) view.setOnTouchListener(new SwipeDismissTouchListener(view, callback));
        addView(view);
    }

    @Override
    protected LayoutParams generateDefaultLayoutParams() {
        // Width matches the parent, height 0 with weight 1, so children added without their own
        // params share the height equally.
        return new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1f);
    }
}
