package flipboard.gui;

import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * Adds space above the first row of a list or grid, e.g. to clear a bar that floats over it.
 */
public class TopSpacingItemDecoration extends RecyclerView.ItemDecoration {

    private final int columns;
    private final int topSpacing;

    /**
     * @param columns    the number of items in the first row
     * @param topSpacing the space above that row, in pixels
     */
    public TopSpacingItemDecoration(int columns, int topSpacing) {
        this.columns = columns;
        this.topSpacing = topSpacing;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        int position = parent.getChildAdapterPosition(view);
        if (position != RecyclerView.NO_POSITION && position < columns) {
            outRect.top = topSpacing;
        }
    }
}
