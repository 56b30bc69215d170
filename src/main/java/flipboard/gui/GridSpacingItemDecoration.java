/*
 * Adds spacing between grid cells, splitting each horizontal gap so that a cell's left and right
 * offsets add up to the same amount in every column, and adds the gap above later rows. It reads
 * span index and span size from the GridLayoutManager and leaves offsets unset when the parent has
 * no layout manager.
 */
package flipboard.gui;

import android.content.Context;
import android.graphics.Rect;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import flipboard.toolbox.AndroidUtil;

public class GridSpacingItemDecoration extends RecyclerView.ItemDecoration {

    private int spanCount = 3;
    private int spacing;
    private int topSpacing;

    public GridSpacingItemDecoration(Context context, int spanCount) {
        this.spanCount = spanCount;
        this.spacing = AndroidUtil.dpToPx(context, 2f);
        this.topSpacing = spacing;
    }

    @Override
    public final void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        int position = parent.getChildAdapterPosition(view);
        GridLayoutManager layoutManager = (GridLayoutManager) parent.getLayoutManager();
        if (layoutManager != null) {

            int column = layoutManager.getSpanSizeLookup().getSpanIndex(position, spanCount);
            // Holds the number of spans the item covers, not a row.
            int row = layoutManager.getSpanSizeLookup().getSpanSize(position);

            // left offset from the item's first span
            outRect.left = column % spanCount * spacing / spanCount;

            // right offset from the item's last span
            int itemRow = (row + column) - 1;
            // With spacing 6 and 3 spans, one-span items in columns 0, 1 and 2 get left/right 0/4,
            // 2/2 and 4/0, so every gap between neighbours is 6.
            outRect.right = spacing - ((1 + (itemRow % spanCount)) * spacing) / spanCount;

            // add top margin for all but the first row
            if (position > column) {
                outRect.top = topSpacing;
            }
        }
    }

}
