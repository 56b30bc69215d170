/*
 * A ViewFlipper used as a navigation stack. addViewAndShow appends a child and flips forward to
 * it. removeViewsFromCurrent flips back one child and removes the current child and every child
 * after it. Each method sets its own in/out animations before flipping.
 */
package flipboard.gui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ViewFlipper;

import flipboard.app.R;

public class FLViewFlipper extends ViewFlipper {
    public FLViewFlipper(Context context) {
        super(context);
    }

    public FLViewFlipper(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public final boolean isFirstView() {
        return indexOfChild(getCurrentView()) == 0;
    }

    public final void removeViewsFromCurrent() {
        setInAnimation(getContext(), R.anim.slide_in_from_right);
        setOutAnimation(getContext(), R.anim.slide_out_to_left);
        // For example, with children 0 to 3 and child 2 showing, showPrevious displays child 1 and
        // removeViews(2, 2) drops children 2 and 3. The flip happens before the removal so that a
        // remaining child is on screen.
        int start = indexOfChild(getCurrentView());
        showPrevious();
        removeViews(start, getChildCount() - start);
    }

    public final void addViewAndShow(View view) {
        addView(view);
        setInAnimation(getContext(), R.anim.slide_in_from_left);
        setOutAnimation(getContext(), R.anim.slide_out_to_right);
        showNext();
    }

    @Override
    public void onDetachedFromWindow() {
        // An exception thrown while detaching is swallowed, and stopFlipping halts any automatic
        // flipping.
        try {
            super.onDetachedFromWindow();
        } catch (Exception e) {
            stopFlipping();
        }
    }
}
