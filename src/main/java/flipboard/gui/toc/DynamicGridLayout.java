package flipboard.gui.toc;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v4.content.res.ResourcesCompat;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import flipboard.app.FlipboardApplication;
import flipboard.app.R;
import flipboard.app.flipping.FlipTransitionViews;
import flipboard.service.FlipboardManager;
import flipboard.util.FlipboardUtil;
import flipboard.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class DynamicGridLayout extends FrameLayout {
    /**
     * A view can have one of these states:
     */
    public enum State {
        normal,
        /**
         * Items are shown in editing mode.
         */
        editing,
        /**
         * An item is being dragged.
         */
        dragging,
    }

    /**
     * Implement this interface if the view can be dragged or edited.
     */
    public interface DragCandidate {
        /**
         * Used to set a drag candidate to normal, editing or dragging state.
         * @param animated if true, sets the state with animation
         */
        void setState(State value, boolean animated);

        /**
         * @return true if the item allows drag operations
         */
        boolean canBeMoved();

        /**
         * @return A view to be used for dragging.
         */
        View createDragView(boolean preserveParent);
    }

    /**
     * Implement this interface if a view is to contain one or more grids for drag-drop.
     */
    public interface DragContainer {
        /**
         * Called when a drag operation finishes
         */
        void onDragFinished();
    }

    /**
     * Duration of re-layout animations
     * @return milliseconds
     */
    protected static int getAnimationDuration() {
        return 350;
    }

    public static final Log log = Log.getLog("test");

    /**
     * Convenience constant to avoid allocating empty Rects repeatedly
     */
    private static final Rect emptyRect = new Rect();

    /**
     * Number of rows in the grid
     */
    int rows = 3;

    /**
     * Number of columns in the grid
     */
    int columns = 2;

    /**
     * Set to true if page is a cover story page
     */
    boolean isCoverStoryPage;

    /**
     * Number of horizontal pixels between items.
     */
    int horizontalGap = 5;

    /**
     * Number of vertical pixels between items.
     */
    int verticalGap = 5;

    /**
     * Width of cells.
     */
    int cellWidth;

    /**
     * Height of cells.
     */
    int cellHeight;

    /**
     * Margins around each item for things drawn outside its bounds, such as a shadow.
     */
    Rect itemOverhang = null;

    /**
     * When this is incremented, any snapshots taken are immediately invalid.
     */
    int pageVersion = 0;

    final Set<View> pendingAnimationViews = new HashSet<View>();

    /* START: layout-related methods */

    public DynamicGridLayout(Context context) {
        super(context);
        setClipChildren(false);
    }

    public DynamicGridLayout(Context context, AttributeSet attr) {
        super(context, attr);
        setClipChildren(false);

        Drawable overhang = ResourcesCompat.getDrawable(getResources(), R.drawable.toc_overhang, null);
        int ohx = overhang.getIntrinsicWidth();
        int ohy = overhang.getIntrinsicHeight();
        setItemOverhang(new Rect(ohx/2 + 30, ohy/2 + 30, 30, 30));
    }

    /**
     * Changes the number of rows and columns in the grid.
     */
    public final void setGridSize(int rows, int cols) {
        this.rows = rows;
        columns = cols;
    }

    public void setIsCoverStoryPage(boolean sectionCoverArea) {
        this.isCoverStoryPage = sectionCoverArea;
    }

    /**
     * Sets the margins around items; null means no margins.
     */
    public void setItemOverhang(Rect margins) {
        if(margins == null)
            itemOverhang = emptyRect;
        else
            itemOverhang = margins;
    }

    public void setGridOrder(List<View> views) {
        for(View t : views) {
            t.bringToFront();
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        final int w = MeasureSpec.getSize(widthMeasureSpec);
        final int h = MeasureSpec.getSize(heightMeasureSpec);

        cellWidth = (w - getPaddingLeft() - getPaddingRight() - horizontalGap * (columns - 1) ) / columns;
        cellHeight = (h - getPaddingTop() - getPaddingBottom() - verticalGap * (rows - 1)) / rows;
        final int cellWms = MeasureSpec.makeMeasureSpec(cellWidth, MeasureSpec.EXACTLY);
        final int cellHms = MeasureSpec.makeMeasureSpec(cellHeight, MeasureSpec.EXACTLY);
        for(int i=getChildCount(); --i>=0;)
            getChildAt(i).measure(cellWms, cellHms);
        setMeasuredDimension(w, h);
    }

    /**
     * Layout uses a constant cell size. The view at index 0 will be placed top-left,
     * views are filled in row-major order, e.g. first row is positions 0-2, second row is 3-5 with
     * three columns.
     */
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        if(getChildCount() <= 0)
            return;

        int cellWidth = this.cellWidth;
        int cellHeight = this.cellHeight;
        int i = 0;  // Child index
        t = getPaddingTop();
        for(int row=0; ; row++) {
            int x = getPaddingLeft();
            int column = 0;

            if (isCoverStoryPage && row == 0 && FlipboardApplication.instance.isTablet2())  { // Section cover article row
                x += (cellWidth * 2 + (horizontalGap * 2));
                column = 2; // Leaving first two cells (cols 0,1) empty
            }

            for(; column<columns; column++) {
                if(i < getChildCount()) {
                    View child = getChildAt(i);
                    i += 1;
                    if(pendingAnimationViews.contains(child) && FlipTransitionViews.isFlipped(this)) {
                        // Animate views from the previous layout to their new cell
                        FlipboardUtil.moveViewToRect(child, new Rect(x, t, x + cellWidth, t + cellHeight),
                                getAnimationDuration(), itemOverhang);
                    }
                    else {
                        child.layout(x, t, x + cellWidth, t + cellHeight);
                    }
                    x += cellWidth + horizontalGap;
                }
                else {
                    // Done with layout
                    pageVersion += 1;
                    pendingAnimationViews.clear();
                    for(int j=getChildCount(); --j>=0;) {
                        pendingAnimationViews.add(getChildAt(j));
                    }
                    return;
                }
            }
            t += cellHeight + verticalGap;
        }
    }

    /**
     * Utility method to find the bounds for a view at a given position in the grid.
     * This is used by <code>DragManager</code> to see if a candidate cell should be moved.
     * Reuses existing <code>Rect</code> object if not null, allocates a new object if null.
     */
    final Rect getCellBounds(int index, Rect bounds) {
        if(isCoverStoryPage && FlipboardApplication.instance.isTablet2()) {
            index += 2; // Cover story page has two empty cells in the beginning
        }

        final int col = index % columns;
        final int row = index / columns;
        if(bounds == null)
            bounds = new Rect();
        bounds.left = getPaddingLeft() + col * (cellWidth + horizontalGap);
        bounds.top = getPaddingTop() + row * (cellHeight + verticalGap);
        bounds.right = bounds.left + cellWidth;
        bounds.bottom = bounds.top + cellHeight;
        return bounds;
    }

    @Override
    public void addView(View child, int index) {
        // Keep a trailing "more" container tile as the last view.
        final int n = getChildCount();
        if(index < 0)
            index = n;
        if(index == n && n>0) {
            View last = getChildAt(n - 1);
            if(last instanceof TileContainer.MoreTileContainer)
                index -= 1;
        }
        super.addView(child, index);
    }

    /* END: layout-related methods */

    /**
     * Handles drag-drop of candidates within the grids of a container.
     */
    public static class DragManager {
        /**
         * Can be in one of three states:
         *   editing: drag candidates are in editing state, none is in dragging.
         *   dragging: a candidate is being dragged.
         *   normal: the initial state unless another is given.
         */
        State state;

        /**
         * Grids that contain drag-candidate views, one per page.
         */
        List<DynamicGridLayout> pages;

        /**
         * Index in <code>pages</code> of current page, may be -1.
         */
        int pageIndex;

        /**
         * Saved views in top-to-bottom, left-to-right sorted order. Re-created whenever the snapshot version is
         * detected to be out of date.
         */
        List<View> childViews;

        /**
         * Parent view that contains the placeholder view.
         */
        ViewGroup container;

        /**
         * Latest x position in parent's coordinate system
         */
        int lastX, lastY;

        /**
         * To compute position in parent's coordinates, offset last x,y by the x,y here
         */
        int parentOffsetX, parentOffsetY;

        /**
         * Holds the latest pageVersion number so it can be told if a snapshot needs to be re-built.
         */
        int snapshotPageVersion;

        /**
         * The view being dragged.
         */
        View dragView;

        /**
         * Shown in the container while dragging, animates to the target cell on release and then is removed.
         */
        View placeholderView;

        int dragIndex;

        int touchOffsetX, touchOffsetY;

        int dragViewWidth, dragViewHeight;

        /**
         * Create a new drag manager with a parent view and a list of grids that support dragging.
         * If <code>state</code> is non-null, it is used as the initial state, otherwise <code>State.normal</code>
         * is used as the initial state.
         */
        DragManager(ViewGroup parent, List<DynamicGridLayout> grids, int index, State state) {
            container = parent;
            pages = grids;
            pageIndex = index;
            this.state = state == null ? State.normal : state;
        }

        public final boolean isDragging() {
            return dragView != null;
        }

        /**
         * Moves the drag view along with touch.  When a touch-up occurs while dragging, the view is animated
         * into its cell and the state returns to editing.
         * Always returns false.
         */
        public final boolean onTouchEvent(MotionEvent e) {
            int action = e.getAction() & MotionEvent.ACTION_MASK;
            switch(action) {
                case MotionEvent.ACTION_DOWN:
                case MotionEvent.ACTION_MOVE: {
                    lastX = (int) e.getRawX();
                    lastY = (int) e.getRawY();
                    lastX -= parentOffsetX;
                    lastY -= parentOffsetY;
                    if(dragView != null) {
                        // Re-build the snapshot if the page was laid out again
                        if(snapshotPageVersion != pages.get(pageIndex).pageVersion) {
                            beginDrag(false);
                        }
                        moveDragView(lastX - touchOffsetX, lastY - touchOffsetY);
                    }
                    break;
                }
                case MotionEvent.ACTION_UP: {
                    if(dragView != null) {
                        DynamicGridLayout layout = pages.get(pageIndex);
                        if(snapshotPageVersion != layout.pageVersion)
                            beginDrag(false);

                        // Target cell relative to the grid, and the same cell relative to the container
                        final Rect layout0 = layout.getCellBounds(dragIndex, null);
                        final Rect layout1 = new Rect(layout0);
                        layout1.offset(parentOffsetX, parentOffsetY);
                        if(placeholderView instanceof DragCandidate) {
                            ((DragCandidate)placeholderView).setState(State.editing, true);
                        }
                        dragView.layout(layout0.left, layout0.top, layout0.right, layout0.bottom);
                        ((DragCandidate)dragView).setState(State.editing, false);
                        state = State.editing;

                        FlipboardUtil.moveViewToRectAndRun(placeholderView, layout1, DynamicGridLayout.getAnimationDuration(), layout.itemOverhang, new Runnable() {
                            @Override
                            public void run() {
                                dragView.setVisibility(View.VISIBLE);
                                // Remove the placeholder after a short delay
                                FlipboardManager.instance.postDelayed(30L, new Runnable() {
                                    @Override
                                    public void run() {
                                        container.removeView(placeholderView);
                                    }
                                });
                            }
                        });
                        layout.setGridOrder(childViews);
                        if(container instanceof DragContainer) {
                            ((DragContainer)container).onDragFinished();
                        }
                    }
                    break;
                }

            }
            return false;
        }

        private void invalidateDragArea(Rect dragArea) {
            // Adds the placeholder's bounds, grown by the item overhang, to dragArea
            View view = placeholderView;
            final Rect inset = pages.get(pageIndex).itemOverhang;
            final int l = view.getLeft() - inset.left;
            final int t = view.getTop() - inset.top;
            final int r = view.getRight() + inset.top;
            final int b = view.getBottom() + inset.bottom;
            dragArea.union(l, t, r, b);
        }

        final void moveDragView(int left, int top) {
            DynamicGridLayout layout = pages.get(pageIndex);

            Rect reInvalidateDragArea = new Rect();
            invalidateDragArea(reInvalidateDragArea);
            dragView.layout(left, top, left + dragViewWidth, top + dragViewHeight);
            // The placeholder is in the container's coordinate frame
            placeholderView.layout(
                    left + parentOffsetX,
                    top + parentOffsetY,
                    left + parentOffsetX + dragViewWidth,
                    top + parentOffsetY + dragViewHeight);
            invalidateDragArea(reInvalidateDragArea);
            container.invalidate(reInvalidateDragArea);

            int tx = left + dragViewWidth/2;
            int ty = top + dragViewHeight/2;
            Rect tmp = new Rect();
            DragCandidate moveCandidate = null;
            int targetIndex = -1;
            for(int i=childViews.size(); --i>=0;) {
                View textView = childViews.get(i);
                if (!(textView instanceof DragCandidate))
                    continue;
                layout.getCellBounds(i, tmp);
                if(tmp.contains(tx, ty)) {
                    moveCandidate = (DragCandidate)textView;
                    targetIndex = i;
                    break;
                }
            }
            if(moveCandidate == null || targetIndex == dragIndex || !moveCandidate.canBeMoved())
                return;

            // Views from the lower of both indices onward move to new cells
            int stepType = Math.min(targetIndex, dragIndex);

            log.info("move tile from %d to %d", dragIndex, targetIndex);
            View oldView = childViews.remove(dragIndex);
            if(oldView != dragView) {
                log.info("target mismatch: index = %d", dragIndex);
            }
            dragIndex = targetIndex;
            childViews.add(dragIndex, dragView);

            // Animate the shifted views to their new cells
            for(int i = childViews.size(); --i>=stepType;) {
                View textView = childViews.get(i);
                if(textView != dragView) {
                    FlipboardUtil.moveViewToRect(textView, layout.getCellBounds(i, null), DynamicGridLayout.getAnimationDuration(), layout.itemOverhang);
                }
            }
        }

        /**
         * Recomputes the parent offsets and snapshots the children of the current page in position order.
         *
         * @param removeDraggingFromCurrentParent if true, the touch offset within the drag view is recomputed
         */
        final void beginDrag(boolean removeDraggingFromCurrentParent) {
            if(pageIndex < 0) {
                Log.main.warn("Trying to access page -1, skipping");
                return;
            }

            DynamicGridLayout layout = pages.get(pageIndex);

            int count = layout.getChildCount();

            // Compute the absolute position of the touch.
            lastX += parentOffsetX;
            lastY += parentOffsetY;

            // Sum the offsets of the grid and its ancestors up to the container
            parentOffsetX = parentOffsetY = 0;
            View parent = layout;
            while(parent != container) {
                parentOffsetX += parent.getLeft();
                parentOffsetY += parent.getTop();
                parent = (View) parent.getParent();
            }
            lastX -= parentOffsetX;
            lastY -= parentOffsetY;

            // Snapshot the layout in a sorted list
            snapshotPageVersion = layout.pageVersion;
            childViews = new ArrayList<View>(count);
            for(int i=0; i<count; ++i) {
                View child = layout.getChildAt(i);
                childViews.add(child);
                if(child == dragView) {
                    if(removeDraggingFromCurrentParent) {
                        touchOffsetX = lastX - child.getLeft();
                        touchOffsetY = lastY - child.getTop();
                    }
                }
            }
            sortByPosition(childViews);
            dragIndex = childViews.indexOf(dragView);
        }

        /**
         * Sets the state of all candidates on all pages.
         *
         * @param dragState the state of the drag view
         * @param otherState the state of all other candidates
         */
        final void updateCandidateStates(State dragState, State otherState) {
            for(DynamicGridLayout grid : pages) {
                for(int i=grid.getChildCount(); --i>=0;) {
                    View view = grid.getChildAt(i);
                    if(!(view instanceof DragCandidate))
                        continue;

                    DragCandidate candidate = (DragCandidate) view;
                    if (view == dragView) {
                        candidate.setState(dragState, true);
                    }
                    else {
                        candidate.setState(otherState, true);
                    }
                }
            }
        }

        /**
         * Sort the given list of items in-place.
         * Sort by 'top' values, if they are equal, use 'left' as the second-level sort.
         */
        final void sortByPosition(List<View> items) {
            Collections.sort(items, new Comparator<Object>() {
                @Override
                public int compare(Object o1, Object o2) {
                    View u1 = (View) o1;
                    View u2 = (View) o2;
                    int d = u1.getTop() - u2.getTop();
                    if(d == 0)
                        d = u1.getLeft() - u2.getLeft();
                    return d;
                }
            });
        }
    }
}
