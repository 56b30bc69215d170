package flipboard.gui.toc;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;

import flipboard.app.FlipboardApplication;
import flipboard.app.R;
import flipboard.app.flipping.FlipTransitionViews;
import flipboard.app.flipping.FlipUtil;
import flipboard.app.flipping.FlippingContainer;
import flipboard.service.FlipboardManager;
import flipboard.service.Section;
import flipboard.service.User;
import flipboard.toolbox.Observer;
import flipboard.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The "table of contents" of the tablet: the user's sections as tiles on pages that flip. The first page holds the
 * cover stories next to the grid ({@link TOCCoverStoryPageTablet}), the others are {@link TOCPage}s; the last page
 * ends with the "more" tile. A long press on a tile starts dragging it (see {@link TileContainer}), which puts the
 * view in editing mode until {@link #endEditing()}.
 */
public class TOCView extends FlipTransitionViews implements DynamicGridLayout.DragContainer {

    public static final Log log = Log.getLog("toc");

    private final List<TOCPage> pages = new ArrayList<TOCPage>();
    private final List<DynamicGridLayout> grids = new ArrayList<DynamicGridLayout>();
    private final Map<Section, TileContainer> lastKnownTiles = new HashMap<Section, TileContainer>();

    /** Moves a dragged tile around the grid of the current page; its placeholder is drawn on this view. */
    DynamicGridLayout.DragManager dragManager;

    private Observer<User, User.Message, Object> userObserver;

    public TOCView(Context context) {
        super(context, FlipboardApplication.instance.createFlipParams());
        shouldHaveFlipToRefresh = false;
        dragManager = new DynamicGridLayout.DragManager(this, grids, 0, DynamicGridLayout.State.normal);
        refresh(false);
    }

    public List<TOCPage> getPages() {
        return pages;
    }

    public int getRunningFlips() {
        return runningFlips.get();
    }

    /**
     * Lays the user's sections out on the pages again: the first page has the cover stories and as many tiles as its
     * grid holds, the following pages are filled in order and added or removed as needed.
     *
     * @param force rebuilds every page instead of reusing the existing ones
     */
    public void refresh(boolean force) {
        User user = FlipboardManager.instance.getUser();
        List<Section> sections = new ArrayList<Section>(user.sections);
        if (sections.isEmpty()) {
            log.warn("No sections to show in the TOC");
            return;
        }
        if (force) {
            endEditing();
            while (!pages.isEmpty()) {
                removePage(pages.size() - 1);
            }
        }
        // remember the tiles shown so far, pages hand them over instead of creating new ones
        for (TOCPage page : pages) {
            DynamicGridLayout grid = page.gridLayout;
            for (int i = 0; i < grid.getChildCount(); i++) {
                View child = grid.getChildAt(i);
                if (child instanceof TileContainer) {
                    TileContainer tile = (TileContainer) child;
                    lastKnownTiles.put(tile.getSection(), tile);
                }
            }
        }

        LayoutInflater inflater = LayoutInflater.from(getContext());
        int pageIndex = 0;
        int sectionIndex = 0;
        do {
            TOCPage page;
            if (pageIndex < pages.size()) {
                page = pages.get(pageIndex);
            } else {
                int layout = pageIndex == 0 ? R.layout.toc_cover_page_tablet : R.layout.toc_page;
                page = (TOCPage) inflater.inflate(layout, this, false);
                page.setTocView(this);
                page.pageNumber = pageIndex + 1;
                pages.add(page);
                grids.add(page.gridLayout);
                appendFlippableView(page);
            }
            int capacity = page.gridLayout.rows * page.gridLayout.columns;
            if (pageIndex == 0) {
                // the cover stories take the first two cells, the first section is the cover stories itself
                capacity -= 2;
                int end = Math.min(sections.size(), 1 + capacity);
                if (end == sections.size() && end - 1 == capacity) {
                    // keep a cell for the more tile, the last section goes to a next page
                    end--;
                }
                page.setMaxTiles(capacity);
                page.setSections(new ArrayList<Section>(sections.subList(0, end)), lastKnownTiles);
                sectionIndex = end;
            } else {
                int end = Math.min(sections.size(), sectionIndex + capacity);
                if (end == sections.size() && end - sectionIndex == capacity) {
                    // keep a cell for the more tile, the last section goes to a next page
                    end--;
                }
                page.setMaxTiles(capacity);
                page.setSections(new ArrayList<Section>(sections.subList(sectionIndex, end)), lastKnownTiles);
                sectionIndex = end;
            }
            pageIndex++;
        } while (sectionIndex < sections.size());

        // drop the pages that are no longer needed, and the tiles of sections that are gone
        while (pages.size() > pageIndex) {
            removePage(pages.size() - 1);
        }
        for (TileContainer tile : lastKnownTiles.values()) {
            if (tile.getParent() instanceof DynamicGridLayout) {
                ((DynamicGridLayout) tile.getParent()).removeView(tile);
            }
        }
        lastKnownTiles.clear();

        int pageCount = pages.size();
        for (int i = 0; i < pageCount; i++) {
            TOCPage page = pages.get(i);
            page.updatePaginator(i + 1, pageCount);
            boolean last = i == pageCount - 1;
            page.setLast(last);
            if (last) {
                // the more tile leads to the sections that are not on a page (none while all fit)
                page.setMoreTileCount(Math.max(0, user.sections.size() - sectionIndex));
            }
        }
        if (getCurrentViewIndex() >= pageCount) {
            setCurrentViewIndex(pageCount - 1);
        }
        dragManager.pageIndex = getCurrentViewIndex();
    }

    private void removePage(int index) {
        TOCPage page = pages.remove(index);
        grids.remove(page.gridLayout);
        removeFlippableView(page);
    }

    @Override
    public synchronized void setCurrentViewIndex(int index) {
        super.setCurrentViewIndex(index);
        if (dragManager != null) {
            dragManager.pageIndex = getCurrentViewIndex();
        }
    }

    @Override
    public void onEndFlip(FlipUtil.Direction direction) {
        super.onEndFlip(direction);
        dragManager.pageIndex = getCurrentViewIndex();
    }

    /**
     * Animates the change of a tile from {@code previousTile} to {@code newTile}, then runs {@code onDone}.
     */
    public final void flipTile(TileView newTile, TileView previousTile, FlippingContainer container, Runnable onDone) {
        updateTileWithFlip(previousTile, newTile, container, onDone);
    }

    /** Tiles are being dragged or show their delete buttons. */
    public boolean isEditing() {
        return dragManager != null && dragManager.state != DynamicGridLayout.State.normal;
    }

    /** Leaves editing mode: tiles go back to normal and tap opens their section again. */
    public void endEditing() {
        if (isEditing()) {
            dragManager.updateCandidateStates(DynamicGridLayout.State.normal, DynamicGridLayout.State.normal);
            dragManager.state = DynamicGridLayout.State.normal;
        }
    }

    /** The editing mode is shown over the pages; back or leaving the screen ends it. */
    public boolean isOverlayShown() {
        return isEditing();
    }

    public void hideOverlay() {
        endEditing();
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent e) {
        if (isDragging()) {
            return true;
        }
        if (dragManager != null) {
            // where a long press starts a drag from
            dragManager.lastX = (int) e.getRawX() - dragManager.parentOffsetX;
            dragManager.lastY = (int) e.getRawY() - dragManager.parentOffsetY;
        }
        return super.onInterceptTouchEvent(e);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (isDragging()) {
            dragManager.onTouchEvent(event);
            return true;
        }
        return super.onTouchEvent(event);
    }

    /** A tile is being dragged: the touches go to the drag manager instead of flipping pages. */
    private boolean isDragging() {
        return dragManager != null && dragManager.state == DynamicGridLayout.State.dragging;
    }

    /**
     * A tile was dropped: the user's sections take the order of the grid (the drag manager finishes the drop's
     * animation on its own).
     */
    @Override
    public void onDragFinished() {
        View dragged = dragManager.dragView;
        if (!(dragged instanceof TileContainer) || dragManager.pageIndex < 0 || dragManager.pageIndex >= pages.size()) {
            return;
        }
        Section section = ((TileContainer) dragged).getSection();
        User user = FlipboardManager.instance.getUser();
        int from = user.sections.indexOf(section);
        int to = firstSectionIndexOf(dragManager.pageIndex);
        List<View> order = dragManager.childViews;
        if (order != null) {
            for (View view : order) {
                if (view == dragged) {
                    break;
                }
                if (view instanceof TileContainer) {
                    to++;
                }
            }
        }
        if (from >= 0 && to != from && to < user.sections.size()) {
            log.debug("Moving section %s from %d to %d", section.getDisplayTitle(), from, to);
            user.moveSection(from, to);
        }
    }

    /** Index in the user's sections of the first tile of a page; the cover stories come before the first page's grid. */
    private int firstSectionIndexOf(int pageIndex) {
        int index = 1;
        for (int i = 0; i < pageIndex; i++) {
            index += pages.get(i).getSections().size() - (i == 0 ? 1 : 0);
        }
        return index;
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        userObserver = new Observer<User, User.Message, Object>() {
            @Override
            public void onEvent(User user, User.Message message, Object argument) {
                if (message == User.Message.SECTIONS_CHANGED) {
                    FlipboardManager.runOnMainThread(new Runnable() {
                        @Override
                        public void run() {
                            refresh(false);
                        }
                    });
                }
            }
        };
        FlipboardManager.instance.getUser().addObserver(userObserver);
    }

    @Override
    public void onDetachedFromWindow() {
        if (userObserver != null) {
            FlipboardManager.instance.getUser().removeObserver(userObserver);
            userObserver = null;
        }
        super.onDetachedFromWindow();
    }
}
