/*
 * Runs a page-flip transition over an ordered list of FlippingContainer views, each paired with a
 * SinglePage in the OpenGL renderer. A container's list index matches its page in
 * renderer.visiblePages and sits one higher in renderer.allPages, because allPages starts with a
 * start bookend page and ends with an end bookend page, both created when the first container is
 * inserted. A flip begins in startFlip, which may turn to another sub-page of a multi-page child
 * instead of another container. onStartFlip then moves currentIndex and swaps container
 * visibility, and onEndFlip adjusts how many textures are kept behind versus ahead. Texture
 * refresh is batched: scheduleTextureUpdate posts updateTexturesTask, whose onFlipCheck flags far
 * pages and screenshots nearby dirty containers within a short time budget. Progress is published
 * on eventBus.
 */
package flipboard.app.flipping;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;
import android.util.Log;
import android.view.HapticFeedbackConstants;
import android.view.View;
import android.view.ViewParent;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;

import flipboard.toolbox.AndroidUtil;
import flipboard.toolbox.Format;
import flipboard.toolbox.JavaUtil;
import flipboard.toolbox.rx.RxBusOld;
import flipboard.toolbox.rx.SubscriberAdapter;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;

/**
 * A transition representing a set of Views contained in FlippingContainer
 *
 */
public class FlipTransitionViews extends FlipTransitionBase {

    /**
     * Set true in onAttachedToWindow and false in onDetachedFromWindow; updateTexturesTask only
     * runs onFlipCheck while this is true, and otherwise just clears pendingUpdates.
     */
    boolean attached;

    public FlipTransitionViews(Context context, Params flipTransitionParams) {
        super(context, flipTransitionParams.allowWrap, flipTransitionParams.startBackground, flipTransitionParams.endBackground);
        screenshotCacheId = flipTransitionParams.screenshotCacheId;
        textPageStyle = flipTransitionParams.textPageStyle;
        startPageText = flipTransitionParams.startPageText;
        startPageTitle = flipTransitionParams.startPageTitle;
        endPageFlag = flipTransitionParams.endPageFlag;
        endPageTitle = flipTransitionParams.endPageTitle;
        endPageText = flipTransitionParams.endPageText;
        textTypeface = flipTransitionParams.textTypeface;
        flippingContainers = new ArrayList<FlippingContainer>();
        // getDesiredNumberOfTextures is overridable and is called from the constructor, so an
        // override in a subclass runs before that subclass's own fields are initialised and must
        // not read them.
        desiredTextureCount = getDesiredNumberOfTextures();
        // Needed for getChildDrawingOrder below to be consulted when children are drawn.
        setChildrenDrawingOrderEnabled(true);
        // Posted by the pre-draw listener installed in onAttachedToWindow. It clears
        // renderer.animating once there are no containers or the current container reports
        // rendered.
        pendingPageReset = new Runnable() {
            @Override
            public void run() {
                if (flippingContainers.isEmpty() || flippingContainers.get(currentIndex).rendered) {
                    renderer.animating = false;
                }
            }
        };
    }

    /**
     * Plain option holder for the constructor: allowWrap and the two backgrounds go to the base
     * class, the rest is copied into the final fields below.
     */
    public static class Params {
        public boolean allowWrap;
        public int screenshotCacheId;
        public int textPageStyle;
        public String startPageText;
        public String startPageTitle;
        public boolean endPageFlag;
        public String endPageTitle;
        public String endPageText;
        public Typeface textTypeface;
        public Drawable startBackground;
        public Drawable endBackground;
    }

    /**
     * Carries FLIP_STARTED, FLIP_WILL_COMPLETE, FLIP_FINISHED, FLIPS_IDLE and
     * FLIP_NEXT_TO_LOAD_MORE. startFlip also subscribes to it for FLIPS_IDLE to remove temporary
     * fake pages.
     */
    public final RxBusOld<FlipUtil.FlipEvent, FlipUtil.Message> eventBus = new RxBusOld<FlipUtil.FlipEvent, FlipUtil.Message>();

    /**
     * Order here matches the child order of this layout, renderer.visiblePages, and
     * renderer.allPages offset by one. It is changed only by insertFlippableView and
     * removeFlippableViewAt, which keep all of these in step.
     */
    protected final ArrayList<FlippingContainer> flippingContainers;
    /**
     * One shared params object, filling this layout, used for every container added.
     */
    final FrameLayout.LayoutParams childLayoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
    /**
     * Counts texture-update requests since the last completed check. Only the request that moves
     * it from 0 posts updateTexturesTask, so a burst of requests collapses into one run;
     * onFlipCheck resets it to 0 only if no request arrived during the check.
     */
    final AtomicInteger pendingUpdates = new AtomicInteger();
    /**
     * Wall-clock time of the last hop started by createHopTask, used to rate-limit hops.
     */
    private long lastHopTime;
    /**
     * Reused for every onFlipCheck pass; all counters are reset at the start of each pass.
     */
    private final TextureStats textureStats = new TextureStats();
    private final int screenshotCacheId;
    private final boolean endPageFlag;
    private final String startPageTitle;
    private final String endPageTitle;
    private final String startPageText;
    private final String endPageText;
    private final int textPageStyle;
    private final Typeface textTypeface;
    private final int desiredTextureCount;
    /**
     * Number of pages behind currentIndex kept textured; the pages ahead get desiredTextureCount
     * minus this. With 6 textures and a budget of 1, one page behind and five ahead are kept.
     */
    private int textureBudget = 1;
    /**
     * Direction of the previous completed flip; null until the first onEndFlip, so the first flip
     * always takes the direction-change branch there.
     */
    private FlipUtil.Direction lastDirection;

    /**
     * Walks up the parent chain until it meets a FlippingContainer and returns its flipped flag;
     * returns false if the chain ends with no such ancestor.
     */
    public static boolean isFlipped(View view) {
        if (view instanceof FlippingContainer) {
            return ((FlippingContainer) view).flipped;
        }
        ViewParent parent = view.getParent();
        if (parent instanceof View) {
            return isFlipped((View) parent);
        }
        return false;
    }

    @Override
    protected int getDesiredNumberOfTextures() {
        // Total texture budget shared between pages behind and ahead of the current one; see
        // textureBudget.
        return 6;
    }


    public List<FlippingContainer> getFlippableViews() {
        return flippingContainers;
    }

    @Override
    public FlippingContainer getCurrentView() {
        return loadPage(currentIndex);
    }

    @Override
    protected FlippingContainer getNextView() {
        return loadPage(currentIndex + 1);
    }

    @Override
    protected FlippingContainer getPreviousView() {
        return loadPage(currentIndex - 1);
    }

    /**
     * Returns null for any index outside the list, so getNextView on the last page and
     * getPreviousView on the first page both return null.
     */
    final FlippingContainer loadPage(int index) {
        return ((flippingContainers != null && index < flippingContainers.size() && index >= 0)) ? flippingContainers.get(index) : null;
    }

    @Override
    protected final boolean isPageVisible(SinglePage page, int pageIndex) {
        if (pageIndex >= 0 && pageIndex < getNumberOfPages()) {
            if (page.bitmapMissing) {
                return true;
            }
            FlippingContainer container = flippingContainers.get(pageIndex);
            return pageIndex >= 0 && pageIndex < flippingContainers.size() ? container.layoutDirty || container.forceRedraw : false;
        }
        return false;
    }

    @Override
    public final FlippingBitmap loadBitmap(int pageIndex) {
        if (pageIndex >= 0 && pageIndex < flippingContainers.size()) {
            return ViewScreenshotCreator.getInstance(
                    getContext(),
                    screenshotCacheId).createScreenshot(flippingContainers.get(pageIndex));
        }
        return null;
    }

    @Override
    public int getNumberOfPages() {
        return flippingContainers.size();
    }

    @Override
    public final void flipToPage(final int pageIndex, final boolean animate) {
        AndroidUtil.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                final FlippingContainer currentView = getCurrentView();
                final FlippingContainer newView = loadPage(pageIndex);
                if (currentView != null && newView != null) {
                    FlipTransitionViews.super.flipToPage(pageIndex, animate);
                    // Without animation no flip drives the visibility swap, so it is queued on the
                    // renderer here, then renderer.animating is set.
                    if (!animate) {
                        renderer.queueRunnable(new Runnable() {
                            @Override
                            public void run() {
                                currentView.setVisible(false);
                                newView.setVisible(true);
                                renderer.animating = true;
                            }
                        });
                    }
                }
            }
        });
    }

    /**
     * A plain view is wrapped in FlippableChildWrapper; index -1 makes insertFlippableView append.
     * A null view passes a null child.
     */
    public final FlippingContainer appendFlippableView(View view) {
        return insertFlippableView(-1, view != null ? new FlippableChildWrapper(view) : null);
    }

    /**
     * Must be called on the main thread. Inserts the container into the list and the layout, then
     * adds its SinglePage to the renderer, creating both bookend pages first when the renderer has
     * no visible pages yet.
     */
    public final synchronized FlippingContainer insertFlippableView(int index, final FlippableChild child) {
        AndroidUtil.checkMainThread("addFlippableView");

        // Keeps the same container current when inserting at or before it. Example: current 2,
        // insert at 1, current becomes 3. Skipped while the list is empty.
        if (index >= 0 && index <= currentIndex && !flippingContainers.isEmpty()) {
            ++currentIndex;
        }

        // Any out-of-range index, including the -1 from appendFlippableView, turns into an append.
        if (index < 0 || index > flippingContainers.size()) {
            index = flippingContainers.size(); // append
        }
        final boolean append = index == flippingContainers.size();
        FlippingContainer container = new FlippingContainer(getContext(), child, index);
        // Only the very first container starts visible; later ones stay hidden until flipped to.
        container.setVisible(flippingContainers.isEmpty());
        flippingContainers.add(index, container);
        // Added to the layout at the same index as in the list so both orders agree.
        addView(container, index, childLayoutParams);
        // Following containers shifted right by one, so their pageIndex is renumbered.
        if (!append) {
            // Update container pageIndexes
            for (int container_i = index + 1; container_i < flippingContainers.size(); ++container_i) {
                flippingContainers.get(container_i).pageIndex = container_i;
            }
        }
        // Refreshes active state around the insertion. For the first insert, index 0 and
        // currentIndex 0, container 0 becomes active unless paused; an insert after the current
        // one marks the new and later containers inactive.
        if (index <= currentIndex) {
            for (int container_i = 0; container_i <= index; ++container_i) {
                FlipUtil.setContainerActive(flippingContainers.get(container_i), !paused && container_i == currentIndex);
            }
        } else {
            for (int container_i = index; container_i < flippingContainers.size(); ++container_i) {
                FlipUtil.setContainerActive(flippingContainers.get(container_i), false);
            }
        }


        // If this is the first page, add the start and end bookend pages
        if (renderer.visiblePages.size() == 0) {
            // Add a page for the book's start page
            TextPageRefresh startBookEndPage = new TextPageRefresh(this, renderer, startPageText, startPageTitle, textPageStyle, textTypeface);
            startBookEndPage.setRefreshEnabled(shouldHaveFlipToRefresh);
            // Pages before the current one rest at angle 0 and the current and later pages at π;
            // the start bookend sits before everything.
            startBookEndPage.setAngle(0.0F);
            OpenGLTransitionRenderer renderer = this.renderer;
            // Renderer page lists and bookend references are only edited while holding the
            // renderer lock.
            renderer.lock("setStartBookEndPage");
            try {
                if (renderer.refreshPage != null) {
                    renderer.allPages.remove(renderer.refreshPage);
                }
                renderer.refreshPage = startBookEndPage;
                // pageIndex -1 marks the page in front of container 0; it occupies allPages slot
                // 0.
                startBookEndPage.pageIndex = -1;

                renderer.allPages.add(0, startBookEndPage);
                startBookEndPage.textPage = true;
            } finally {
                renderer.unlock();
            }
            // Add a page for the book's end page
            TextPageLoadMore endBookEndPage = new TextPageLoadMore(this, renderer, endPageText, endPageTitle, textPageStyle, textTypeface);
            endBookEndPage.setLoadMoreEnabled(endPageFlag);
            // The end bookend lies after all pages, hence angle π.
            endBookEndPage.setAngle(3.1415927F);
            renderer = this.renderer;
            renderer.lock("setEndBookEndPage");
            try {
                if (renderer.loadMorePage != null) {
                    renderer.allPages.remove(renderer.loadMorePage);
                }
                renderer.loadMorePage = endBookEndPage;

                // Appended last so it stays behind every container page.
                renderer.allPages.add(endBookEndPage);
                endBookEndPage.textPage = true;
            } finally {
                renderer.unlock();
            }
        }

        // Add a page for the actual flipping container
        SinglePage page = new SinglePage(this, this.renderer);
        // Angle follows the same rule as elsewhere: 0 before the current page, π at or after it.
        if (index < currentIndex) {
            page.setAngle(0.0F);
        } else {
            page.setAngle(3.1415927F);
        }
        // Without a size yet the page layout is left to onLayout.
        if (getWidth() > 0) {
            page.setLayout(isVertical(), getWidth(), getHeight(), getWidth(), getHeight(), 0, 0);
        }
        OpenGLTransitionRenderer renderer = this.renderer;
        renderer.lock("addPage");
        try {
            // Bookends must exist because every container page is placed relative to the start
            // bookend in allPages.
            if (renderer.refreshPage == null || renderer.loadMorePage == null) {
                throw new RuntimeException("Set start and end bookend pages before adding regular pages");
            }
            // Starts at the allPages slot the new page will take, so every later page, including
            // the end bookend, gets its pageIndex moved up by one.
            for (int pageIndex = index + 1; pageIndex < renderer.allPages.size(); pageIndex++) {
                SinglePage curPage = renderer.allPages.get(pageIndex);
                curPage.pageIndex++;
            }
            page.pageIndex = index;
            renderer.visiblePages.add(index, page);

            // Insert after the start of book page, therefore add 1.
            renderer.allPages.add(index + 1, page);
        } finally {
            renderer.unlock();
        }
        return container;
    }

    /**
     * Searches from the end by identity of the container's child, so the last matching container
     * is removed; an unknown view only logs a warning.
     */
    public final synchronized void removeFlippableView(View view) {
        boolean ok = false;
        int viewIndex = flippingContainers.size() - 1;
        while (viewIndex >= 0 && !ok) {
            if (flippingContainers.get(viewIndex).getChild() == view) {
                ok = true;
            } else {
                --viewIndex;
            }
        }
        if (viewIndex >= 0) {
            removeFlippableViewAt(viewIndex);
        } else {
            Log.w("flipping", Format.format("Can't find view %s in Flipping container while trying to remove it", view));
        }
    }

    /**
     * Must run on the main thread with a valid index. It picks the new current container, removes
     * the container from the list and layout, then removes its page from the renderer and
     * renumbers what follows.
     */
    public final synchronized void removeFlippableViewAt(int index) {
        AndroidUtil.checkMainThread("removeFlippableView");
        FlippingContainer container = flippingContainers.get(index);

        FlippingContainer currentSelection = null;
        // Removing the current container shows the next one if any, otherwise steps back to the
        // previous one and sets its page to π so it shows unflipped. Example: three containers,
        // current 2 removed, current becomes 1.
        if (index == currentIndex) {
            if (flippingContainers.size() > currentIndex + 1) {
                currentSelection = flippingContainers.get(currentIndex + 1);
            } else if (currentIndex > 0) {
                currentIndex--;
                currentSelection = flippingContainers.get(currentIndex);
                SinglePage prevPage = renderer.getPage(currentIndex);
                prevPage.setAngle(3.1415927F);
            }
            if (currentSelection != null) {
                currentSelection.setVisible(true);
            } else {
                Log.w("flipping", "We're removing the only flippable view, that could be bad");
            }
        } else if (index < currentIndex) {
            currentIndex--;
        }
        flippingContainers.remove(container);
        removeView(container);
        // Detaches the child view from the removed container.
        container.removeAllViews();

        OpenGLTransitionRenderer renderer = this.renderer;
        renderer.lock("removePage");
        try {
            // visiblePages uses the container index directly, unlike allPages below.
            SinglePage page = renderer.visiblePages.remove(index);
            //If we were in the middle of flipping this page, make sure we take it out properly.
            if (page.animating) {
                if (page.turnedPage) {
                    renderer.transition.cancelTurn(page.direction);
                }
                renderer.transition.removePage(page);
            }
            // Textures of the removed page are released while the lock is still held.
            renderer.releasePageTextures(null, page, true);
            // The start bookend page comes first, so offset by 1
            renderer.allPages.remove(index + 1);

            // Every later page, including the end bookend, moves down one place.
            for (int pageIndex = index + 1; pageIndex < renderer.allPages.size(); pageIndex++) {
                page = renderer.allPages.get(pageIndex);
                --page.pageIndex;
            }
        } finally {
            renderer.unlock();
        }

        // Update container pageIndexes
        for (int container_i = index; container_i < flippingContainers.size(); ++container_i) {
            flippingContainers.get(container_i).pageIndex = container_i;
        }
        // Only the container at currentIndex is made active, and none while paused.
        for (int container_i = index; container_i < flippingContainers.size(); ++container_i) {
            FlipUtil.setContainerActive(flippingContainers.get(container_i), !paused && container_i == currentIndex);
        }
    }

    @Override
    public final void onStartFlip(final FlipUtil.Direction direction) {
        if (direction == FlipUtil.Direction.NEXT && currentIndex >= flippingContainers.size() - 1 ||
                direction == FlipUtil.Direction.PREVIOUS && currentIndex == 0) {
            Log.e("flipping", "flipWillComplete was called when we were already at the beginning or end. Ignoring");

        } else {
            final FlippingContainer currentContainer = flippingContainers.get(currentIndex);
            boolean changedSubView = false;
            int subViewIndex = 0;

            // See if we're flipping to a sub-page
            renderer.lock("flipWillComplete");
            if (currentContainer.flippableChild != null && currentContainer.flippableChild.getPageCount() > 1) {
                int currentPage = currentContainer.flippableChild.getCurrentPage();
                if (direction == FlipUtil.Direction.NEXT && currentPage < currentContainer.flippableChild.getPageCount() - 1) {
                    subViewIndex = currentPage + 1;
                    changedSubView = true;
                } else if (direction == FlipUtil.Direction.PREVIOUS && currentPage > 0) {
                    subViewIndex = currentPage - 1;
                    changedSubView = true;
                }
            }
            if (!changedSubView) {
                try {
                    currentIndex += direction == FlipUtil.Direction.NEXT ? 1 : -1;
                } finally {
                    renderer.unlock();
                }
            } else {
                renderer.unlock();
            }

            // Equals currentContainer when only a sub-page changed.
            final FlippingContainer nextContainer = flippingContainers.get(currentIndex);
            if (changedSubView) {
                // Switch the child to the sub-page we're flipping to
                currentContainer.flippableChild.setNextViewIndex(subViewIndex);
            }
            // Copied into finals so the anonymous runnable can capture them.
            final boolean inPage = changedSubView;
            final int pageTarget = subViewIndex;
            renderer.queueRunnable(new Runnable() {
                @Override
                public void run() {
                    if (inPage) {
                        currentContainer.flippableChild.setCurrentPage(pageTarget);
                    } else {
                        currentContainer.setVisible(false);
                        nextContainer.setVisible(true);
                        nextContainer.requestFocus();
                    }
                    renderer.animating = true;
                }
            });
            glView.requestRender();
            // idle is set after queuing the switch and requesting the render, before listeners are
            // notified.
            idle = true;
            eventBus.post(FlipUtil.FlipEvent.create(this, FlipUtil.Message.FLIP_WILL_COMPLETE, direction));
            FlipUtil.notifyFlipWillComplete(this, direction);
        }
    }

    @Override
    public void resetFlipState() {
        super.resetFlipState();
        eventBus.post(FlipUtil.FlipEvent.create(this, FlipUtil.Message.FLIPS_IDLE, null));
        AndroidUtil.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                updateContainerVisibility();
            }
        });
    }

    @Override
    protected final void onLoadMoreTriggered() {
        super.onLoadMoreTriggered();
        eventBus.post(FlipUtil.FlipEvent.create(this, FlipUtil.Message.FLIP_NEXT_TO_LOAD_MORE, null));
    }

    @Override
    public void onEndFlip(FlipUtil.Direction direction) {
        pageCount++;
        flipStep = Math.max(flipStep, currentIndex + 1);
        if (lastDirection == direction) {
            if (direction == FlipUtil.Direction.NEXT) {
                textureBudget = Math.max(2, textureBudget - 3);
            } else {
                textureBudget = Math.min(desiredTextureCount - 2, textureBudget + 3);
            }
        } else {
            switch (direction) {
                case NEXT:
                    textureBudget = Math.min(desiredTextureCount - 1, textureBudget + 1);
                    break;
                case PREVIOUS:
                    textureBudget = Math.max(1, textureBudget - 1);
                    break;
            }
            lastDirection = direction;

        }
        eventBus.post(FlipUtil.FlipEvent.create(this, FlipUtil.Message.FLIP_FINISHED, direction));
    }

    /**
     * Returns the container's first child view, or null for an out-of-range index.
     */
    public final View getChildViewAt(int index) {
        return index >= 0 && index < flippingContainers.size() ? flippingContainers.get(index).getChildAt(0) : null;
    }

    @Override
    public void onDetachedFromWindow() {
        attached = false;
        super.onDetachedFromWindow();
        renderer.lock("clearTextures");
        try {
            for (int i = 0; i < flippingContainers.size(); ++i) {
                final SinglePage page = renderer.getPage(i);
                page.redrawPending = true;
            }
            renderer.glView.requestRender();
        } finally {
            renderer.unlock();
        }
        if (preDrawListener != null) {
            getViewTreeObserver().removeOnPreDrawListener(preDrawListener);
            preDrawListener = null;
        }
    }

    @Override
    public void onAttachedToWindow() {
        attached = true;
        super.onAttachedToWindow();
        checkResumeDelay();

        preDrawListener = new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
                AndroidUtil.mainHandler.post(pendingPageReset);

                return true;
            }
        };
        getViewTreeObserver().addOnPreDrawListener(preDrawListener);
    }

    private ViewTreeObserver.OnPreDrawListener preDrawListener;

    Runnable pendingPageReset;


    /**
     * Delay is max(350 minus ms since resume, 100). Resumed 100 ms ago gives 250 ms; resumed a
     * second ago gives 100 ms. Only the first request since the counter was last reset posts the
     * task.
     */
    public final void scheduleTextureUpdate() {
        if (!paused) { // Don't kick off deferred updater if we're paused. "pendingUpdates" will still get incremented but will be reset on resume
            final int delay = (int) Math.max(350L - (System.currentTimeMillis() - resumeTime), 100L);
            final int currentUpdateCount = pendingUpdates.getAndIncrement();
            if (currentUpdateCount == 0) {
                AndroidUtil.mainHandler.postDelayed(updateTexturesTask, delay);
            }
        }
    }

    /**
     * Counters for one onFlipCheck pass. deadline is 12 ms after timestamp; loadedCount and
     * pendingCount count capture attempts for missing and stale bitmaps, nearby counts pages left
     * alone because their content changed recently, skippedCount counts deferred pages and
     * unloadedCount counts pages flagged redrawPending outside the budget.
     */
    class TextureStats {
        long timestamp;
        long deadline;
        boolean deadlinePassed;
        int loadedCount;
        int pendingCount;
        int nearbyCount;
        int nearbyCachedCount;
        int skippedCount;
        int unloadedCount;
    }

    /**
     * Decides whether to screenshot the container at pageIndex into its page, skipping containers
     * still changing and pages met after the time budget ran out. Must be called with the renderer
     * locked, as onFlipCheck does.
     */
    private void checkPageTexture(int pageIndex, TextureStats stats) {
        if (pageIndex < 0 || pageIndex >= flippingContainers.size()) {
            return;
        }
        SinglePage page = renderer.getPage(pageIndex);
        FlippingContainer container = flippingContainers.get(pageIndex);

        // Waiting windows grow 30 ms per page of distance: at distance 2, content changes within
        // 310 ms and layout changes within 160 ms count as recent.
        final int distance = pageIndex > currentIndex ? (pageIndex - currentIndex) : currentIndex - pageIndex;
        final long tolerance = 250 + distance * 30;
        final long toleranceAnimating = 100 + distance * 30;
        final boolean animatingNearby = container.contentDirty && stats.timestamp - container.contentDirtyTime < tolerance;
        final boolean cachedNearby = container.layoutDirty && stats.timestamp - container.layoutDirtyTime < toleranceAnimating;

        // Pages checked here are inside the budget window, so a redrawPending flag set on them
        // earlier is cleared.
        page.redrawPending = false;
        if (page.bitmapMissing) {
            // The current page (distance 0) is captured even while changing; neighbours wait until
            // they settle. Once the deadline has passed, further missing bitmaps are deferred.
            if (distance > 0 && (cachedNearby || (!container.layoutDirty && animatingNearby))) {
                stats.skippedCount++;
                return;
            } else if (!stats.deadlinePassed) {
                stats.loadedCount++;
            } else {
                stats.skippedCount++;
                return;
            }
        } else if (container.contentDirty) {
            if (animatingNearby) {
                stats.nearbyCount++;
                if (cachedNearby) {
                    stats.nearbyCachedCount++;
                }
                return;
            } else if (!stats.deadlinePassed) {
                stats.pendingCount++;
            } else {
                stats.skippedCount++;
                return;
            }
        } else {
            // Clean page with a bitmap: nothing to do.
            return;
        }

        AndroidUtil.checkMainThread("FlipTransitionViews:checkPageTexture");

        // Screenshots are taken only with no running flips and no busy count; a capture that
        // returns null or cannot run counts as skipped so onFlipCheck schedules another pass.
        if (runningFlips.get() == 0 && FlipUtil.getBusyCount() == 0) {
            FlippingBitmap b = ViewScreenshotCreator.getInstance(getContext(), screenshotCacheId).createScreenshot(container);
            if (b != null) {
                page.setBitmap(b);
                container.layoutDirty = false;
                container.contentDirty = false;
            } else {
                stats.skippedCount++;
            }
        } else {
            stats.skippedCount++;
        }
        // Checked after each capture, so the first capture always runs even if it alone exceeds 12
        // ms; later pages are then deferred.
        if (!stats.deadlinePassed) {
            stats.deadlinePassed = System.currentTimeMillis() > stats.deadline;
        }
    }

    @Override
    protected void onFlipCheck() {
        if (!paused) {
            long startTime = System.currentTimeMillis();
            final TextureStats stats = textureStats;
            final int scheduleCount = pendingUpdates.get();
            stats.timestamp = System.currentTimeMillis();
            stats.deadline = stats.timestamp + 12L;
            stats.unloadedCount = 0;
            stats.skippedCount = 0;
            stats.nearbyCachedCount = 0;
            stats.nearbyCount = 0;
            stats.pendingCount = 0;
            stats.loadedCount = 0;
            stats.deadlinePassed = false;

            final int count = flippingContainers.size();
            if (!hasTooManyFlips()) {
                final int prevTextures = textureBudget;

                // Example: currentIndex 10, textureBudget 2 flags pages 7 down to 0; pages 8 and 9
                // stay in the window.
                for (int i = currentIndex - prevTextures - 1; i >= 0; --i) {
                    final SinglePage page = renderer.getPage(i);
                    if (!page.bitmapMissing && !page.redrawPending) {
                        page.redrawPending = true;
                        stats.unloadedCount++;
                    }
                }
                final int nextTextures = desiredTextureCount - prevTextures;

                // With 6 textures and budget 2, nextTextures is 4, so pages 11 to 14 stay and
                // pages from 15 on are flagged.
                for (int i = currentIndex + nextTextures + 1; i < count; ++i) {
                    final SinglePage page = renderer.getPage(i);
                    if (!page.bitmapMissing && !page.redrawPending) {
                        page.redrawPending = true;
                        stats.unloadedCount++;
                    }
                }
                if (runningFlips.get() <= 0) {
                    ViewScreenshotCreator screenshotCreator = ViewScreenshotCreator.getInstance(getContext(), screenshotCacheId);
                    // tryLock keeps this thread from blocking while the renderer holds the lock;
                    // if the lock or the screenshot creator is unavailable, the whole check is
                    // retried in 50 ms.
                    if (screenshotCreator.isReady() && renderer.tryLock("checkTextures")) {
                        try {
                            // The current page goes first, then pages alternate ahead and behind
                            // outward, so nearer pages use the 12 ms budget first.
                            checkPageTexture(currentIndex, stats);
                            int maxTextures = Math.max(prevTextures, nextTextures);
                            for (int i = 1; i <= maxTextures; ++i) {
                                if (i <= nextTextures) {
                                    checkPageTexture(currentIndex + i, stats);
                                }
                                if (i <= prevTextures) {
                                    checkPageTexture(currentIndex - i, stats);
                                }
                            }
                            // Reruns in 50 ms when anything was deferred or new requests arrived
                            // since scheduleCount was read. The compareAndSet runs only when
                            // nothing was deferred; it resets the counter to 0 so the next
                            // scheduleTextureUpdate posts again.
                            if (runningFlips.get() == 0 && (stats.skippedCount + stats.nearbyCount + stats.nearbyCachedCount > 0 || !pendingUpdates.compareAndSet(scheduleCount, 0))) {
                                // There are still pages pending texture update
                                AndroidUtil.runOnUiThreadDelayed(50, updateTexturesTask);
                            }
                        } finally {
                            renderer.unlock();
                        }
                    } else {
                        AndroidUtil.runOnUiThreadDelayed(50, updateTexturesTask);
                    }
                }
            }
        }
    }

    /**
     * Posted by scheduleTextureUpdate and by onFlipCheck itself. While detached or paused it only
     * resets pendingUpdates, so scheduling starts fresh later.
     */
    final Runnable updateTexturesTask = new Runnable() {
        @Override
        public void run() {
            if (!attached || paused) {
                pendingUpdates.set(0);
            } else {
                onFlipCheck();
            }
        }
    };

    @Override
    protected final void onPageLoad(int pageIndex) {
        FlippingContainer container = flippingContainers.get(pageIndex);
        container.layoutDirty = false;
        container.contentDirty = false;
        super.onPageLoad(pageIndex);
    }

    /**
     * Must run on the main thread. The index is clamped with JavaUtil.clampInt against the last
     * index and logged if changed. When it differs from the current index, the new container is
     * shown before the old one is hidden, page angles are reset around it, active states updated
     * and listeners notified.
     */
    public synchronized void setCurrentViewIndex(int index) {
        AndroidUtil.checkMainThread("setCurrentViewIndex");
        int clamped = JavaUtil.clampInt(index, flippingContainers.size() - 1);
        if (clamped != index) {
            Log.w("flipping", Format.format("Invalid index set in SetCurrentViewIndex (%s). Valid range = 0 - %s. Clamped to %s", index, flippingContainers.size() - 1, clamped));
        }

        if (clamped != currentIndex) {
            flippingContainers.get(clamped).setVisible(true);
            if (currentIndex >= 0 && currentIndex < flippingContainers.size()) {
                flippingContainers.get(currentIndex).setVisible(false);
            }
            currentIndex = clamped;

            //Set Angles for the pages before the current one and for the current one and those after it.
            for (int i = 0; i < clamped; ++i) {
                renderer.getPage(i).setAngle(0.0F);
            }
            for (int i = clamped; i < flippingContainers.size(); ++i) {
                renderer.getPage(i).setAngle(3.1415927F);
            }

            updateContainerVisibility();

            FlipUtil.notifyCurrentViewChanged(this);
        }
    }

    /**
     * Makes only the container at currentIndex active, and none while paused. Runs from the last
     * index down to 0.
     */
    public final void updateContainerVisibility() {
        // Update container visibility
        for (int container_i = flippingContainers.size() - 1; container_i >= 0; --container_i) {
            FlipUtil.setContainerActive(flippingContainers.get(container_i), !paused && container_i == currentIndex);
        }
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        long start = System.currentTimeMillis();
        setMeasuredDimension(
                MeasureSpec.getSize(widthMeasureSpec),
                MeasureSpec.getSize(heightMeasureSpec)
        );
        if (glView.getMeasuredWidth() != MeasureSpec.getSize(widthMeasureSpec) ||
                glView.getMeasuredHeight() != MeasureSpec.getSize(heightMeasureSpec)) {
            glView.measure(widthMeasureSpec, heightMeasureSpec);
        }

        for (View child : flippingContainers) {
            child.measure(widthMeasureSpec, heightMeasureSpec);
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        long start = System.currentTimeMillis();
        super.onLayout(changed, left, top, right, bottom);
        renderer.lock("onLayout");
        try {
            if (flippingContainers.size() > 0) {
                int containerWidth = right - left;
                int containerHeight = bottom - top;

                for (int container_i = flippingContainers.size() - 1; container_i >= 0; --container_i) {
                    FlippingContainer container = flippingContainers.get(container_i);
                    container.layout(0, 0, containerWidth, containerHeight);
                    SinglePage page = renderer.getPage(container_i);
                    page.setLayout(
                            vertical,
                            width,
                            height,
                            width,
                            height,
                            0,
                            0);
                }
                renderer.refreshPage.setLayout(
                        vertical,
                        width,
                        height,
                        width,
                        height,
                        0,
                        0);
                renderer.loadMorePage.setLayout(
                        vertical,
                        width,
                        height,
                        width,
                        height,
                        0,
                        0);
            }
        } finally {
            renderer.unlock();
        }
    }

    @Override
    protected int getChildDrawingOrder(int childCount, int i) {
        return (currentIndex + i) % childCount;
    }

    /**
     * Animates the entire screen to smoothly change a specified tile/view.
     *
     * @param oldTile        previous screen (before the intended change occurred)
     * @param newTile        current screen (after the intended change occurred)
     * @param container      Container of the newTile
     * @param updateCallback The method that does the actual change
     */
    public final void updateTileWithFlip(View oldTile, View newTile, FlippingContainer container, final Runnable updateCallback) {
        // Without a flipped container or either tile, the change is applied on the UI thread
        // without animation.
        if (container == null || !container.flipped ||
                oldTile == null || newTile == null) {
            AndroidUtil.runOnUiThread(updateCallback);
            return;
        }
        // The lock is held across the screenshots, tile setup and queuing of the callback, and
        // released at the end of the method.
        renderer.lock("updateTileWithFlip");

        // An unsized old tile is measured and laid out at the new tile's size so its screenshot
        // matches.
        if (oldTile.getWidth() <= 0 || oldTile.getHeight() <= 0) {
            oldTile.measure(
                    MeasureSpec.makeMeasureSpec(newTile.getWidth(), MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(newTile.getHeight(), MeasureSpec.EXACTLY));
            oldTile.layout(0, 0, oldTile.getMeasuredWidth(), oldTile.getMeasuredHeight());
        }

        // The offset is taken from the new tile
        int[] pos = AndroidUtil.getScreenLocation(newTile);

        int width = newTile.getWidth();
        int height = newTile.getHeight();

        final TileFlip flipTile = new TileFlip(this, renderer, container);
        // Each tile covers the new tile's size at its screen position within this view's full
        // width and height.
        flipTile.setLayout(true, width, height, this.width, this.height, pos[0], pos[1]);

        //grab a screenshot of the new tile.
        FlippingBitmap flippingBitmapNew = ViewScreenshotCreator.getInstance(getContext(), screenshotCacheId).createViewScreenshot(newTile);
        flipTile.setBitmap(flippingBitmapNew);

        final TileFlip oldFlipTile = new TileFlip(this, renderer, container);
        oldFlipTile.setLayout(true, width, height, this.width, this.height, pos[0], pos[1]);

        //another screenshot, of the old tile...
        FlippingBitmap flippingBitmapOld = ViewScreenshotCreator.getInstance(getContext(), screenshotCacheId).createViewScreenshot(oldTile);

        oldFlipTile.setBitmap(flippingBitmapOld);

        // Update the buffers before linking the old tile to the new one
        oldFlipTile.updateBuffers();

        // The old tile is linked to the new one and marked waiting; waiting is cleared on the old
        // tile's next pre-draw.
        oldFlipTile.antiBuddy = flipTile;
        oldFlipTile.antiBuddyWaiting = true;
        flipTile.antiBuddyOwner = oldFlipTile;

        oldTile.getViewTreeObserver().addOnPreDrawListener(
                new ViewTreeObserver.OnPreDrawListener() {
                    @Override
                    public boolean onPreDraw() {
                        // Keeps this listener so the posted runnable can remove it, making it fire
                        // once.
                        final ViewTreeObserver.OnPreDrawListener listeners = this;
                        AndroidUtil.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // stop waiting and remove this listener again
                                oldFlipTile.antiBuddyWaiting = false;
                                oldTile.getViewTreeObserver().removeOnPreDrawListener(listeners);
                            }
                        });
                        return true;
                    }
                }
        );

        renderer.addTile(oldFlipTile);
        renderer.addTile(flipTile);

        // The actual change runs from the renderer's queue, after both tiles are added.
        renderer.queueRunnable(updateCallback);
        oldFlipTile.setAngle(0.0F);
        renderer.glView.requestRender();
        renderer.unlock();
    }

    /**
     * Cancellable Runnable; cancelled is volatile so a cancel from another thread is seen by the
     * thread running the task.
     */
    public abstract class HopTask implements Runnable {
        volatile boolean cancelled;

        public void cancel() {
            cancelled = true;
        }
    }

    @Override
    protected final SinglePage startFlip(FlipUtil.Direction direction, float x, float y, boolean clickCancels) {
        SinglePage result;
        if (canStartFlip() || runningFlips.get() <= 0) {
            if (flippingContainers.isEmpty()) {
                return null;
            }
            SinglePage page;

            boolean addedFakeSpace = false;
            boolean switchingPage = false;
            int loadingIndex = 0;

            FlippingContainer currentContainer = flippingContainers.get(currentIndex);
            FlippableChild flippableChild = currentContainer.flippableChild; // Could be null
            if (flippableChild != null && flippableChild.getPageCount() > 1) {

                int pageToSwitchTo = flippableChild.getCurrentPage();
                if (direction == FlipUtil.Direction.NEXT && pageToSwitchTo < flippableChild.getPageCount() - 1) {
                    switchingPage = true;
                    pageToSwitchTo++;
                } else if (direction == FlipUtil.Direction.PREVIOUS && pageToSwitchTo > 0) {
                    switchingPage = true;
                    pageToSwitchTo--;
                }
                if (switchingPage) {
                    switch (direction) {
                        case NEXT: {
                            loadingIndex = currentIndex + 1;
                            if (loadingIndex == flippingContainers.size()) {
                                // There's no next page. Create a fake last page that feels like a rubber band
                                View view = new View(getContext());
                                view.setTag("fake");
                                appendFlippableView(view);
                                addedFakeSpace = true;
                            }
                            // Just rubber band the page we're leaving
                            SinglePage previousPage = renderer.getPage(currentIndex - 1);
                            previousPage.setAngle(0.0F);
                        }
                        break;
                        case PREVIOUS: {
                            loadingIndex = currentIndex - 1;
                            if (loadingIndex < 0) {
                                // There's no prev page. Create a fake first page that feels like a rubber band
                                View view = new View(getContext());
                                view.setTag("fake");
                                // Inserting at 0 also raises currentIndex by one. Example:
                                // currentIndex 0 becomes 1, and loadingIndex -1 is raised to 0,
                                // the fake page.
                                insertFlippableView(0, new FlippableChildWrapper(view));
                                addedFakeSpace = true;
                            }
                            loadingIndex = Math.max(0, loadingIndex);
                            // Just rubber band the page we're leaving
                            SinglePage nextPage = renderer.getPage(currentIndex);
                            nextPage.setAngle(3.1415927F);
                        }
                        break;
                        default:
                            loadingIndex = currentIndex - 1;
                            break;
                    }
                    // Load the bitmap and get it to the renderer
                    if (loadingIndex < flippingContainers.size()) {
                        SinglePage loadingPage = renderer.getPage(loadingIndex);
                        FlippingBitmap flippingBitmap = ViewScreenshotCreator.getInstance(getContext(), screenshotCacheId).obtainBitmap();
                        flippingBitmap.renderChildPage(flippableChild, pageToSwitchTo);
                        loadingPage.setBitmap(flippingBitmap);
                        flippingContainers.get(loadingIndex).layoutDirty = false;
                        flippingContainers.get(loadingIndex).contentDirty = false;
                    }
                }
            }
            if (!switchingPage) {
                // Now fetch the last thing we were looking at. It's still in view
                switch (direction) {
                    case NEXT:
                        loadingIndex = currentIndex + 1;
                        break;
                    case PREVIOUS:
                        loadingIndex = currentIndex - 1;
                        break;
                    default:
                        loadingIndex = currentIndex - 1;
                }
                SinglePage loadingPage = renderer.getPage(loadingIndex);
                // When the current child has several sub-pages, the adjacent container's current
                // sub-page is drawn into the loading page instead of relying on a screenshot.
                if (flippableChild != null && flippableChild.getPageCount() > 1 && loadingIndex < flippingContainers.size() && loadingIndex >= 0) {
                    // We're loading the child of an adjacent container
                    FlippingContainer adjacentContainer = flippingContainers.get(loadingIndex);
                    // Flipping onto a fake page is refused with haptic feedback and no flip
                    // starts.
                    if (adjacentContainer.getChild() != null && adjacentContainer.getChild().getTag() == "fake") {
                        performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
                        return null;
                    }

                    FlippingBitmap flippingBitmap = ViewScreenshotCreator.getInstance(getContext(), screenshotCacheId).obtainBitmap();
                    flippingBitmap.renderChildPage(adjacentContainer.flippableChild, adjacentContainer.flippableChild.getCurrentPage());
                    loadingPage.setBitmap(flippingBitmap);
                    adjacentContainer.layoutDirty = false;
                    adjacentContainer.contentDirty = false;
                }
            }

            page = super.startFlip(direction, x, y, clickCancels);

            if (addedFakeSpace) {
                // Post for removing after flip animation completes

                Observable<FlipUtil.FlipEvent> flipsIdleEvent = eventBus.eventsOfType(FlipUtil.Message.FLIPS_IDLE).observeOn(AndroidSchedulers.mainThread());
                flipsIdleEvent.subscribe(new SubscriberAdapter<FlipUtil.FlipEvent>() {
                    @Override
                    public void onNext(FlipUtil.FlipEvent flipEvent) {
                        View view = findViewWithTag("fake");
                        removeFlippableView(view);
                        unsubscribe();
                    }
                });
            }
            eventBus.post(FlipUtil.FlipEvent.create(this, FlipUtil.Message.FLIP_STARTED, direction));

            result = page;
        } else {
            result = null;
        }
        return result;
    }

    /**
     * Updates lastTouchTime on every call, but starts a hop only when at least msFrequency ms
     * passed since the last one. Example: msFrequency 500 with the last hop 300 ms ago returns
     * null. It loads any missing bitmaps for the current and next pages synchronously, starts a
     * NEXT flip, marks the page pending and posts a PageHopTask after 10 ms. Returns null when the
     * flip could not start.
     */
    public final HopTask createHopTask(final float speed, final int msFrequency) {
        HopTask task = null;
        lastTouchTime = SystemClock.elapsedRealtime();
        final long now = System.currentTimeMillis();
        if (now - lastHopTime >= msFrequency) {
            lastHopTime = now;
            final int loadingIndex = getCurrentViewIndex();

            if (renderer.getPage(loadingIndex).bitmapMissing) {
                renderer.getPage(loadingIndex).setBitmap(loadBitmap(loadingIndex));
            }
            if (renderer.getPage(loadingIndex + 1).bitmapMissing) {

                renderer.getPage(loadingIndex + 1).setBitmap(loadBitmap(loadingIndex + 1));
            }
            final SinglePage page = startFlip(FlipUtil.Direction.NEXT, 0, 0);
            if (page != null) {
                page.pending = true;

                task = new PageHopTask(this, speed, msFrequency, page);
                AndroidUtil.runOnUiThreadDelayed(10, task);
            }
        }
        return task;
    }
}
