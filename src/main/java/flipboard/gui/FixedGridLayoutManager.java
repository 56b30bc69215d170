/*
 * Sizes a RecyclerView from its items in a GridLayoutManager's measure pass. Each item view is
 * taken from the recycler, measured and recycled. In vertical orientation, the heights of items at
 * positions 0, spanCount, 2*spanCount and so on are added up, and the width comes from item 0;
 * horizontal swaps the two roles. An EXACTLY spec overrides the computed size on its axis.
 */
package flipboard.gui;

import android.content.Context;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

public class FixedGridLayoutManager extends GridLayoutManager {
    /**
     * A scratch pair of width and height, margins included, reused for every item.
     */
    private int[] measuredSizes = new int[2];

    public FixedGridLayoutManager(Context context, int spanCount) {
        super(context, spanCount);
    }

    @Override
    public final void onMeasure(RecyclerView.Recycler recycler, RecyclerView.State state, int widthSpec, int heightSpec) {
        int widthMode = View.MeasureSpec.getMode(widthSpec);
        int heightMode = View.MeasureSpec.getMode(heightSpec);
        int widthSize = View.MeasureSpec.getSize(widthSpec);
        int heightSize = View.MeasureSpec.getSize(heightSpec);
        int width = 0;
        int height = 0;


        for (int i = 0; i < getItemCount(); i++) {
            int expectedWidth = View.MeasureSpec.makeMeasureSpec(i, 0);
            int expectedHeight = View.MeasureSpec.makeMeasureSpec(i, 0);
            int[] result = measuredSizes;
            View child = recycler.getViewForPosition(i);
            if (child != null) {
                RecyclerView.LayoutParams lp = (RecyclerView.LayoutParams) child.getLayoutParams();

                child.measure(ViewGroup.getChildMeasureSpec(expectedWidth, getPaddingLeft() + getPaddingRight(), lp.width),
                        ViewGroup.getChildMeasureSpec(expectedHeight, getPaddingTop() + getPaddingBottom(), lp.height));
                // Margins are added so the totals cover each item's outer size.
                result[0] = child.getMeasuredWidth() + lp.leftMargin + lp.rightMargin;
                result[1] = child.getMeasuredHeight() + lp.bottomMargin + lp.topMargin;
                // The view goes back to the recycler so the layout pass can reuse it.
                recycler.recycleView(child);
            }

            if (getOrientation() == GridLayoutManager.HORIZONTAL) {
                if (i % getSpanCount() == 0) {
                    width += measuredSizes[0];
                }
                if (i == 0) {
                    height = measuredSizes[1];
                }
            } else {
                // Example: with spanCount 3 and seven items each 100px tall, items 0, 3 and 6 add
                // up to 300px; only the first item of each row counts.
                if (i % getSpanCount() == 0) {
                    height += measuredSizes[1];
                }
                if (i == 0) {
                    width = measuredSizes[0];
                }
            }
        }
        // The cases fall through to nothing, so AT_MOST and UNSPECIFIED keep the summed size, even
        // one larger than an AT_MOST limit.
        switch (widthMode) {
            case View.MeasureSpec.EXACTLY:
                width = widthSize;
            case View.MeasureSpec.AT_MOST:
            case View.MeasureSpec.UNSPECIFIED:

        }

        switch (heightMode) {
            case View.MeasureSpec.EXACTLY:
                height = heightSize;
            case View.MeasureSpec.AT_MOST:
            case View.MeasureSpec.UNSPECIFIED:
        }

        // With no items, both sizes stay 0 unless a spec is EXACTLY.
        setMeasuredDimension(width, height);
    }
}
