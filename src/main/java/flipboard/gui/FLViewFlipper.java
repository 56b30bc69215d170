package flipboard.gui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ViewFlipper;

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
        setInAnimation(getContext(), 2130968617);
        setOutAnimation(getContext(), 2130968618);
        int start = indexOfChild(getCurrentView());
        showPrevious();
        removeViews(start, getChildCount() - start);
    }

    public final void addViewAndShow(View view) {
        addView(view);
        setInAnimation(getContext(), 2130968616);
        setOutAnimation(getContext(), 2130968619);
        showNext();
    }

    @Override
    public void onDetachedFromWindow() {
        try {
            super.onDetachedFromWindow();
        } catch (Exception e) {
            stopFlipping();
        }
    }
}
