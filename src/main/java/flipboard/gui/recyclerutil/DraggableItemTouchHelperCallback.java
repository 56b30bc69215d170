/*
 * ItemTouchHelper callback that supports drag-to-reorder, with no swiping, for a RecyclerView laid
 * out by a linear or grid layout manager. It asks a DraggableItemTouchHelperAdapter whether each
 * item may be dragged or dropped on. Allowed drag directions are chosen once in the constructor.
 * During a drag, onMove records the first source position and the latest target position, and
 * reports each step through onItemMoving. When the gesture ends, clearView reports a single
 * onItemMoved with the original and final positions, then resets the state. chooseDropTarget picks
 * the candidate that overlaps the dragged item the most.
 */
package flipboard.gui.recyclerutil;

import android.graphics.Rect;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.view.View;

import java.util.List;

public class DraggableItemTouchHelperCallback extends ItemTouchHelper.Callback {

    /**
     * Drag from right to left, left to right, top to bottom, bottom to top.
     * ItemTouchHelper doesn't consider LayoutManager direction, so we set both directions.
     */
    private static final int verticalDragFlags;
    private static final int horizontalDragFlags;
    private static final int gridDragFlags;

    static {
        // Swipe directions are always 0, because only drag is supported: vertical lists drag up
        // and down, horizontal lists drag left and right, and grids drag in all four directions.
        verticalDragFlags = makeMovementFlags(ItemTouchHelper.UP | ItemTouchHelper.DOWN, 0);
        horizontalDragFlags = makeMovementFlags(ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT, 0);
        gridDragFlags = makeMovementFlags(ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT |
                        ItemTouchHelper.UP | ItemTouchHelper.DOWN, 0
        );
    }

    private final DraggableItemTouchHelperAdapter adapter;

    private final int dragFlags;

    private final boolean longPressDragEnabled;

    /**
     * The from position and holder are recorded at the first accepted move of a drag and keep it
     * until clearView. A value of -1 means no move has been accepted yet.
     */
    private RecyclerView.ViewHolder fromViewHolder;
    private RecyclerView.ViewHolder toViewHolder;

    private final Rect dropTargetRect = new Rect();
    private int fromPosition = -1;
    private int toPosition = -1;

    public DraggableItemTouchHelperCallback(
            DraggableItemTouchHelperAdapter adapter, LinearLayoutManager layoutManager, boolean longPressDragEnabled) {
        this.adapter = adapter;

        // GridLayoutManager is a subclass of LinearLayoutManager, so it must be tested first.
        // Otherwise a grid would get single-axis flags from its orientation.
        this.dragFlags = layoutManager instanceof GridLayoutManager ? gridDragFlags
                : (layoutManager.getOrientation() == LinearLayoutManager.VERTICAL ? verticalDragFlags : horizontalDragFlags);

        this.longPressDragEnabled = longPressDragEnabled;
    }

    @Override
    public final boolean isLongPressDragEnabled() {
        return longPressDragEnabled;
    }

    @Override
    public final boolean isItemViewSwipeEnabled() {
        return false;
    }

    @Override
    public final RecyclerView.ViewHolder chooseDropTarget(final RecyclerView.ViewHolder draggedViewHolder,
            final List<RecyclerView.ViewHolder> potentialDropTargets, final int currentDragX, final int currentDragY) {
        // The dragged item's rectangle at its current drag position: the top-left corner plus the
        // item view's width and height.
        final int currentDragLeft = currentDragX;
        final int currentDragRight = currentDragX + draggedViewHolder.itemView.getWidth();
        final int currentDragTop = currentDragY;
        final int currentDragBottom = currentDragY + draggedViewHolder.itemView.getHeight();

        RecyclerView.ViewHolder bestDropTargetViewHolder = null;
        int highestIntersectionArea = -1;

        for (RecyclerView.ViewHolder potentialDropTargetViewHolder : potentialDropTargets) {
            final View potentialDropTarget = potentialDropTargetViewHolder.itemView;

            // The rectangle is reset on every pass because Rect.intersect overwrites it with the
            // overlap, or leaves it unchanged when there is none.
            dropTargetRect.set(currentDragLeft, currentDragTop, currentDragRight, currentDragBottom);
            if (dropTargetRect.intersect(potentialDropTarget.getLeft(), potentialDropTarget.getTop(), potentialDropTarget.getRight(), potentialDropTarget.getBottom())) {
                int intersectionArea = dropTargetRect.width() * dropTargetRect.height();
                // The strict comparison keeps the earlier candidate on ties. Given overlaps of
                // 40x50 = 2000 and 30x60 = 1800, the first candidate wins. If nothing overlaps,
                // the result is null.
                if (intersectionArea > highestIntersectionArea) {
                    highestIntersectionArea = intersectionArea;
                    bestDropTargetViewHolder = potentialDropTargetViewHolder;
                }
            }
        }

        return bestDropTargetViewHolder;
    }

    @Override
    public final int getMovementFlags(final RecyclerView recyclerView, final RecyclerView.ViewHolder viewHolder) {
        // Returning 0 keeps ItemTouchHelper from starting a drag on this holder at all.
        if (adapter.canDragItem(viewHolder)) {
            return dragFlags;
        } else {
            // disable dragging for this ViewHolder
            return 0;
        }
    }

    @Override
    public final boolean canDropOver(final RecyclerView recyclerView, final RecyclerView.ViewHolder current,
            final RecyclerView.ViewHolder viewHolder) {
        // Checks only the target holder, so a draggable item can never be dropped over a
        // non-draggable one.
        return adapter.canDragItem(viewHolder);
    }

    @Override
    public final boolean onMove(final RecyclerView recyclerView, final RecyclerView.ViewHolder fromViewHolder,
            final RecyclerView.ViewHolder toViewHolder) {
        final boolean accepted = adapter.canDragItem(toViewHolder); // true only if toViewHolder is a draggable item
        if (accepted) {
            if (this.fromPosition == -1) {
                // If swapped for the first time, store the original position.
                this.fromPosition = fromViewHolder.getAdapterPosition();
                this.fromViewHolder = fromViewHolder;
            }
            this.toPosition = toViewHolder.getAdapterPosition();
            this.toViewHolder = toViewHolder;
            adapter.onItemMoving(fromViewHolder, toViewHolder);
        }
        return accepted;
    }

    @Override
    public final void clearView(final RecyclerView recyclerView, final RecyclerView.ViewHolder viewHolder) {
        super.clearView(recyclerView, viewHolder);

        // Reports only when at least one move was accepted. A drag from 2 over 3 to 5 calls
        // onItemMoving twice, then onItemMoved(2, ..., 5, ...) once.
        if (fromPosition != -1 && toPosition != -1) {
            adapter.onItemMoved(fromPosition, fromViewHolder, toPosition, toViewHolder);
        }
        // Resets the state so that the next drag records its own starting position.
        fromPosition = -1;
        toPosition = -1;
        fromViewHolder = null;
        toViewHolder = null;
    }

    @Override
    public final void onSwiped(final RecyclerView.ViewHolder viewHolder, final int actionState) {
        // Do nothing.
    }

    /**
     * Implemented by the adapter that owns the items. canDragItem gates both starting a drag and
     * each drop target. onItemMoving is called at every step, and onItemMoved once per completed
     * drag.
     */
    public interface DraggableItemTouchHelperAdapter {

        void onItemMoving(final RecyclerView.ViewHolder fromViewHolder,
                final RecyclerView.ViewHolder toViewHolder);

        void onItemMoved(final int fromPosition, final RecyclerView.ViewHolder fromViewHolder,
                final int toPosition, final RecyclerView.ViewHolder toViewHolder);

        boolean canDragItem(RecyclerView.ViewHolder viewHolder);
    }
}
