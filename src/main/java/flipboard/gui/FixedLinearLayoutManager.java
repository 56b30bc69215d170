/*
 * Measures a LinearLayoutManager's children itself so that a RecyclerView with a non-exact spec on
 * either axis can wrap its items. onMeasure goes through the items in order and measures each one
 * through measureChild, which fetches a view from the Recycler, measures it and recycles it again.
 * It adds up the sizes along the scroll axis and takes the cross-axis size from the first item.
 * cachedChildSize carries the last measured item size from one item to the next and from one
 * measure pass to the next, and setOrientation resets it. When a RecyclerView was given, the pass
 * also picks its overscroll mode from whether the content fits.
 */
package flipboard.gui;

import android.content.Context;
import android.graphics.Rect;
import android.support.v4.view.ViewCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import java.lang.reflect.Field;

/**
 * LinearLayoutManager that measures its children itself, so that a RecyclerView
 * with a non-exact measure spec wraps its content.
 */
public class FixedLinearLayoutManager extends LinearLayoutManager {
    /**
     * Set only by the RecyclerView constructors; while it is null, onMeasure leaves overscroll
     * alone.
     */
    private final RecyclerView recyclerView;

    public FixedLinearLayoutManager(Context context) {
        super(context);
        recyclerView = null;
    }

    public FixedLinearLayoutManager(Context context, int _cOrientation, boolean _bReverseLayout) {
        super(context, _cOrientation, _bReverseLayout);
        recyclerView = null;
    }

    public FixedLinearLayoutManager(RecyclerView recyclerView) {
        super(recyclerView.getContext());
        this.recyclerView = recyclerView;

        // Field initializers run before this constructor body, so this replaces the
        // OVER_SCROLL_ALWAYS default with the view's own mode. That mode is kept even after
        // onMeasure later switches the view to NEVER or ALWAYS.
        overScrollMode = ViewCompat.getOverScrollMode((View) recyclerView);
    }

    public FixedLinearLayoutManager(RecyclerView recyclerView, int _cOrientation, boolean _bReverseLayout) {
        super(recyclerView.getContext(), _cOrientation, _bReverseLayout);
        this.recyclerView = recyclerView;

        overScrollMode = ViewCompat.getOverScrollMode((View) recyclerView);
    }

    /**
     * Holds width at [0] and height at [1], margins and decorations included. An item that is not
     * measured reuses the previous item's size.
     */
    private final int[] cachedChildSize = new int[2];
    /**
     * Placeholder length along the scroll axis, used until a real item has been measured.
     */
    private int defaultSize = 100;
    private int overScrollMode = View.OVER_SCROLL_ALWAYS;
    private boolean childMeasureDisabled;
    private final Rect decorInsets = new Rect();

    @Override
    public final void onMeasure(RecyclerView.Recycler recycler, RecyclerView.State state, int widthSpec, int heightSpec) {
        final int widthMode = View.MeasureSpec.getMode(widthSpec);
        final int heightMode = View.MeasureSpec.getMode(heightSpec);
        final int widthSize = View.MeasureSpec.getSize(widthSpec);
        final int heightSize = View.MeasureSpec.getSize(heightSpec);

        boolean widthSpecified = widthMode != View.MeasureSpec.UNSPECIFIED;
        boolean heightSpecified = heightMode != View.MeasureSpec.UNSPECIFIED;

        boolean exactWidth = widthMode == View.MeasureSpec.EXACTLY;
        boolean exactHeight = heightMode == View.MeasureSpec.EXACTLY;

        final int childWidthSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        final int childHeightSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);

        if (exactWidth && exactHeight) {
            // Don't bother. We're taking up all the space.
            super.onMeasure(recycler, state, widthSpec, heightSpec);
            return;
        }

        boolean isVertical = getOrientation() == VERTICAL;

        // Both zero means the cache is fresh, either on first use or after an orientation change.
        // It then gets the full cross-axis size and defaultSize along the scroll axis.
        if (cachedChildSize[0] == 0 && cachedChildSize[1] == 0) {
            // Use default child size
            if (isVertical) {
                cachedChildSize[0] = widthSize;
                cachedChildSize[1] = defaultSize;
            } else {
                cachedChildSize[0] = defaultSize;
                cachedChildSize[1] = heightSize;
            }
        }

        int largestMeasuredWidth = 0, largestMeasuredHeight = 0;

        recycler.clear();
        int cCount = state.getItemCount();
        // Loops over the manager's item count, but measures only positions below the state's
        // count. Other positions reuse the cached size.
        int cGone = getItemCount();

        for (int i = 0; i < cGone; i++) {
            if (isVertical) {
                if (!childMeasureDisabled && i < cCount) {
                    measureChild(recycler, i, widthSize, childHeightSpec, cachedChildSize);
                }

                largestMeasuredHeight += cachedChildSize[1];
                if (i == 0) {
                    largestMeasuredWidth = cachedChildSize[0];
                }

                // Stops as soon as the sum reaches the limit. For example, with an AT_MOST height
                // of 500 and items 150 tall, the sum goes 150, 300, 450, 600 and the loop breaks
                // at 600. Later items are never measured.
                if (heightSpecified && (largestMeasuredHeight >= heightSize)) {
                    break;
                }
            } else {
                if (!childMeasureDisabled && i < cCount) {
                    measureChild(recycler, i, childWidthSpec, heightSize, cachedChildSize);
                }

                largestMeasuredWidth += cachedChildSize[0];
                if (i == 0) {
                    largestMeasuredHeight = cachedChildSize[1];
                }

                if (widthSpecified && (largestMeasuredWidth >= widthSize)) {
                    break;
                }
            }
        }

        // Finally, measure the dimensions of the layout.
        int measuredHeightWithPadding = exactHeight ? heightSize : getPaddingTop() + getPaddingBottom() + largestMeasuredHeight;
        // The sum still has padding added, and the clamp below then caps it. In the example above,
        // 600 plus padding becomes 500.
        int measuredWidthWithPadding = exactWidth ? widthSize : getPaddingLeft() + getPaddingRight() + largestMeasuredWidth;

        if (widthSpecified) {
            measuredWidthWithPadding = Math.min(measuredWidthWithPadding, widthSize);
        }

        if (heightSpecified) {
            measuredHeightWithPadding = Math.min(measuredHeightWithPadding, heightSize);
        }

        setMeasuredDimension(measuredWidthWithPadding, measuredHeightWithPadding);

        if (recyclerView != null) {
            if (overScrollMode == View.OVER_SCROLL_IF_CONTENT_SCROLLS) {
                // No overscroll when all content fits into the available space.
                boolean contentFits = (isVertical && (!heightSpecified || measuredHeightWithPadding < heightSize)) || (!isVertical && (!widthSpecified || measuredWidthWithPadding < widthSize));
                ViewCompat.setOverScrollMode(recyclerView, contentFits ? View.OVER_SCROLL_NEVER : View.OVER_SCROLL_ALWAYS);
            }
        }
    }

    @Override
    public final void setOrientation(int orientation) {
        // The null check covers a call made from the superclass constructor, which runs before
        // this class's field initializers have created the array. A real change clears the cache,
        // because width and height swap roles.
        if (cachedChildSize != null && getOrientation() != orientation) {
            cachedChildSize[0] = 0;
            cachedChildSize[1] = 0;
        }
        super.setOrientation(orientation);
    }

    private void measureChild(RecyclerView.Recycler recycler, int position, int widthSpec, int heightSpec, int[] dimensions) {
        final View child;

        try {
            // If the position cannot be resolved, the method returns early, so dimensions keeps
            // the previous item's size.
            child = recycler.getViewForPosition(position);
        } catch (IndexOutOfBoundsException e) {
            // The position is not available; keep the previous size.
            return;
        }

        final RecyclerView.LayoutParams lp = (RecyclerView.LayoutParams) child.getLayoutParams();

        final int widthPadding = getPaddingLeft() + getPaddingRight();
        final int heightPadding = getPaddingTop() + getPaddingBottom();

        final int widthInsets = lp.leftMargin + lp.rightMargin;
        final int heightInsets = lp.topMargin + lp.bottomMargin;

        // Flags the insets as stale so that the next call computes fresh decoration insets for
        // this reused view.
        markInsetsDirty(lp);

        calculateItemDecorationsForChild(child, decorInsets);

        final int decorWidth = getLeftDecorationWidth(child) + getRightDecorationWidth(child);
        final int decorHeight = getTopDecorationHeight(child) + getBottomDecorationHeight(child);

        // Passing canScroll lets the child take its own size along the scroll axis, so it is not
        // squeezed into the available space.
        final int childWidthSpec = getChildMeasureSpec(widthSpec, widthPadding + widthInsets + decorWidth, lp.width, canScrollHorizontally());
        final int childHeightSpec = getChildMeasureSpec(heightSpec, heightPadding + heightInsets + decorHeight, lp.height, canScrollVertically());

        child.measure(childWidthSpec, childHeightSpec);

        // Written into the shared cache array, so the caller's running sums read this item's size
        // straight away.
        dimensions[0] = getDecoratedMeasuredWidth(child) + lp.leftMargin + lp.rightMargin;
        dimensions[1] = getDecoratedMeasuredHeight(child) + lp.bottomMargin + lp.topMargin;

        // Marks the insets stale again, so the real layout pass recomputes them instead of reusing
        // values from this measurement.
        markInsetsDirty(lp);

        recycler.recycleView(child);
    }

    /**
     * Static, so one failed lookup disables the flag marking for every instance for the rest of
     * the process.
     */
    private static boolean reflectionAllowed = true;
    private static Field insetsDirtyField = null;

    // Sets the layout params' package-private mInsetsDirty flag through reflection; gives up for good once that fails.
    private static void markInsetsDirty(RecyclerView.LayoutParams lp) {
        if (!reflectionAllowed) {
            return;
        }

        try {
            if (insetsDirtyField == null) {
                insetsDirtyField = RecyclerView.LayoutParams.class.getDeclaredField("mInsetsDirty");
                insetsDirtyField.setAccessible(true);
            }

            insetsDirtyField.set(lp, true);
        } catch (NoSuchFieldException e) {
            reflectionAllowed = false;
        } catch (IllegalAccessException e) {
            reflectionAllowed = false;
        }
    }
}
