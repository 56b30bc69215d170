/*
 * Animates page flips by drawing pages in a translucent GLSurfaceView placed over the content,
 * through an OpenGLTransitionRenderer. Touches first go through handleTouch, which starts a flip
 * once the finger travels past the touch slop along the flip axis. After that, handleFlipMove
 * turns the finger position into a page angle and gives the release velocity to the page's own
 * animation. runningFlips counts animating pages: startFlip raises it and onPageFlipDone lowers it
 * on the main thread, resetting flip state at zero. Page state shared with the GL thread is read
 * and written under renderer.lock/unlock. Subclasses supply the page count, bitmaps and
 * neighbouring views.
 */
package flipboard.app.flipping;

import android.content.Context;
import android.graphics.PixelFormat;
import android.graphics.Region;
import android.graphics.drawable.Drawable;
import android.opengl.GLSurfaceView;
import android.os.SystemClock;
import android.util.Log;
import android.view.GestureDetector;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

import flipboard.toolbox.AndroidUtil;
import flipboard.toolbox.JavaUtil;

import java.util.concurrent.atomic.AtomicInteger;

public abstract class FlipTransitionBase extends FrameLayout {
    protected boolean paused;

    protected GLSurfaceView glView;
    protected OpenGLTransitionRenderer renderer;
    protected long lastTouchTime;
    private final GestureDetector gestureDetector;

    public int pageCount;
    final protected boolean vertical;
    protected boolean touchCancelled;
    protected final int touchSlop;
    protected float touchStartY;
    protected float touchStartX;
    /**
     * Index of the page shown at rest; a NEXT flip turns this page and a PREVIOUS flip turns the
     * page at currentIndex - 1.
     */
    protected int currentIndex;
    protected boolean shouldHaveFlipToRefresh = true;

    /**
     * True when no flip is being dragged; onTouchEvent then sends events to handleTouch instead of
     * handleFlipMove.
     */
    protected boolean idle = true;
    /**
     * Set by startFlip when the flip would pass the first or last page; the page then only springs
     * back.
     */
    protected boolean atEdge;
    /** The direction of the current flip */
    protected FlipUtil.Direction flipDirection;
    /**
     * Signed distance from the centre to where the flip grabbed the page, at least half the
     * half-extent in size; it sets the radius used to map drag to angle.
     */
    protected float flipOffset;
    protected float flipRemainder;
    protected long resumeTime;
    public int flipStep;
    /**
     * Page angle in radians: a NEXT flip starts at PI and a PREVIOUS flip starts at 0.
     */
    protected float flipAngle;
    protected float previousAngle;
    protected float angularVelocity;
    private final int flipDuration;
    /**
     * Count of pages whose animating flag was set by startFlip and not yet cleared through
     * onPageFlipDone.
     */
    protected AtomicInteger runningFlips = new AtomicInteger();
    private float touchPosition;
    protected int savedIndex;
    protected int width;
    protected int height;
    protected long lastFlipTime;


    public FlipTransitionBase(Context context, final boolean vertical, Drawable first, Drawable second) {
        super(context);
        this.vertical = vertical;
        FlipUtil.initialize();
        glView = new GLSurfaceView(context) {

            @Override
            public boolean isOpaque() {
                return false;
            }
        };

        this.addView(this.glView);
        // RGBA 8-8-8-8 with a 16-bit depth buffer, a translucent surface and on-top z-order, so
        // transparent parts of the GL view show the content below.
        glView.setEGLConfigChooser(8, 8, 8, 8, 16, 0);
        glView.getHolder().setFormat(PixelFormat.TRANSLUCENT);
        glView.setZOrderOnTop(true);
        renderer = new OpenGLTransitionRenderer(this, vertical, first, second);
        glView.setRenderer(renderer);
        // The texture budget comes from an overridable method, which returns 4 here.
        renderer.maxTextures = getDesiredNumberOfTextures();
        // Frames are drawn only when requestRender is called, as handleFlipMove and autoFlip do.
        glView.setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);

        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();

        currentIndex = 0;
        flipStep = 1;

        if (vertical) {
            // Duration for automatic flips: 550 ms vertical and 350 ms horizontal; flipToPage also
            // uses it to decide how many steps to animate.
            flipDuration = 550;
        } else {
            flipDuration = 350;
        }

        gestureDetector = new GestureDetector(getContext(), new GestureDetector.SimpleOnGestureListener() {
            @Override
            public void onLongPress(MotionEvent e) {
                // A long press cancels the gesture; handleTouch then ignores events until the next
                // ACTION_DOWN.
                touchCancelled = true;
            }
        });
    }

    @Override
    public boolean gatherTransparentRegion(Region region) {
        return true;
    }

    protected int getDesiredNumberOfTextures() {
        return 4;
    }

    public int getCurrentViewIndex() {
        return currentIndex;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent e) {
        gestureDetector.onTouchEvent(e);

        // Returns true once a flip starts, so the rest of the gesture comes to onTouchEvent and
        // not to the children.
        return handleTouch(e);
    }

    protected boolean canStartFlip() {
        return true;
    }

    /**
     * handle flipping state in response to touch events
     */
    private boolean handleTouch(MotionEvent event) {
        lastTouchTime = SystemClock.elapsedRealtime();

        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            touchCancelled = false;
        }

        if (touchCancelled) {
            return false;
        }
        int action = event.getAction() & MotionEvent.ACTION_MASK;

        // With no page for the current index nothing can flip, so the touch is left to the
        // children.
        if (renderer.getPage(currentIndex) == null) {
            return false;
        }

        if (event.getPointerCount() > 1) {
            return false;
        }

        switch (action) {
        case MotionEvent.ACTION_DOWN:
            touchStartY = event.getY();
            touchStartX = event.getX();
            touchPosition = getTouchPosition(event);
            break;
        case MotionEvent.ACTION_MOVE:
            if (!canStartFlip() && runningFlips.get() > 0) {
                return false;
            }
            float x;
            float y;
            // x is movement along the flip axis and y is movement across it; for vertical flips
            // the axes are swapped, so a positive x always means NEXT.
            if (vertical) {
                x = touchStartY - event.getY();
                y = touchStartX - event.getX();
            } else {
                x = touchStartX - event.getX();
                y = touchStartY - event.getY();
            }

            // Cancel scrolls which mainly go across the flip direction
            if (Math.abs(y) > getCancelDistance() && Math.abs(y) > Math.abs(x)) {
                touchCancelled = true;
                return false;
            }

            if (x > touchSlop) {
                // The neighbouring view is asked for before the flip, so subclasses can prepare
                // it.
                getNextView();
                SinglePage pageNext = startFlip(FlipUtil.Direction.NEXT, event.getX(), event.getY());
                if (pageNext != null) {
                    handleFlipMove(event);
                }
                return true;
            } else if (x < -touchSlop) {
                getPreviousView();

                SinglePage pagePrevious = startFlip(FlipUtil.Direction.PREVIOUS, event.getX(), event.getY());
                if (pagePrevious != null) {
                    handleFlipMove(event);
                }
                return true;
            }
            touchPosition = getTouchPosition(event);
            break;
        }

        return false;
    }

    /**
     * start a flip
     */
    protected final SinglePage startFlip(FlipUtil.Direction direction, float x, float y) {
        return startFlip(direction, x, y, false);
    }

    /**
     * start a flip
     *
     * @param onGlThread if true, you assume that you are already running on the GL thread. Default is false, because
     * normally this code will be run on the UI thread.
     */
    protected SinglePage startFlip(FlipUtil.Direction direction, float x, float y, boolean onGlThread) {

        FlipUtil.onFlipStarted((FlipTransitionViews) this, direction);

        SinglePage page = null;
        int newIndex = -1;
        int nextIndex = -1;

        switch (direction) {
        case NEXT:
            newIndex = currentIndex;
            nextIndex = currentIndex + 1;
            // NEXT turns the current page and preloads the one after it; PREVIOUS turns the page
            // before the current one.
            atEdge = currentIndex == getNumberOfPages() - 1;
            previousAngle = (float) Math.PI;
            flipAngle = (float) Math.PI;
            angularVelocity = 0;
            break;
        case PREVIOUS:
            newIndex = currentIndex - 1;
            atEdge = currentIndex == 0;
            previousAngle = 0f;
            flipAngle = 0f;
            angularVelocity = 0;
            nextIndex = currentIndex;
            break;
        default:
            break;
        }

        if (atEdge) {
            performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
        }

        // From the UI thread, bitmaps for both pages are loaded; from the GL thread the page is
        // only fetched, because the caller already holds the renderer lock.
        if (!onGlThread) {
            page = loadPage(newIndex);
            // load the next page ahead of the side swipe if necessary.
            loadPage(nextIndex);
        } else {
            page = renderer.getPage(newIndex);
        }
        if (page != null) {
            renderer.animating = true;
            int savedPage = savedIndex;
            idle = false;

            // Set flip positions
            float centerX;

            if (vertical) {
                centerX = height / 2;
            } else {
                centerX = width / 2;
                // horizontal flips follow the x coordinate
                y = x;
            }

            // Horizontal example with width 1000: centerX is 500. A touch at x=800 gives 300, so
            // flipOffset is 300 and the remainder 0. A touch at x=600 gives 100, so flipOffset is
            // raised to 250 and the remainder is -150.
            x = JavaUtil.clampFloat(y - centerX, -centerX, centerX);

            if (x >= 0) {
                flipOffset = Math.max(x, centerX / 2f);
            } else {
                flipOffset = Math.min(x, -centerX / 2f);
            }
            flipRemainder = x - flipOffset;

            flipDirection = direction;
            lastFlipTime = System.currentTimeMillis();
            // A page that is already animating is not counted twice in runningFlips.
            if (!page.animating) {
                runningFlips.incrementAndGet();
                page.animating = true;
            }
            page.pending = true;
            page.drawCount = 0;
            page.cachedIndex = savedPage;
            page.visible = false;
            page.setAngle(flipAngle);
        }

        return page;
    }

    /**
     * Handle touch events during flipping.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        gestureDetector.onTouchEvent(event);

        // While idle or cancelled, events go to handleTouch. Otherwise they drive the active flip
        // and are always consumed, except when a cancelled touch is also rejected by handleTouch.
        if (touchCancelled || idle) {
            if (!handleTouch(event) && touchCancelled) {
                return false;
            }
        } else {
            handleFlipMove(event);
        }

        return true;
    }

    private void handleFlipMove(MotionEvent event) {
        // handle touch
        renderer.lock("onTouchEvent");
        SinglePage page = null;
        try {
            if (flipDirection == FlipUtil.Direction.NEXT) {
                page = renderer.getPage(currentIndex);
            } else {
                page = renderer.getPage(currentIndex - 1);
            }
        } finally {
            renderer.unlock();
        }

        if (page == null) {
            Log.w("Flipping", "No valid page in onTouchEvent, this is probably a bug.");
        } else {
            float currentAngle;
            boolean sameAsPrevious;

            if (event.getAction() == MotionEvent.ACTION_DOWN || MotionEvent.ACTION_MOVE == event.getAction() || MotionEvent.ACTION_UP == event.getAction()) {
                page.pending = true;
                float newTouchPosition = getTouchPosition(event);
                sameAsPrevious = touchPosition == newTouchPosition;
                if (!sameAsPrevious) {
                    touchPosition = newTouchPosition;
                    // Maps the finger to an angle with acos over the radius |flipOffset|. NEXT
                    // example with offset 300 and remainder 0: position 300 gives x=-300 and an
                    // angle of PI, while position -300 gives x=300 and an angle of 0, so the drag
                    // sweeps PI down to 0.
                    float x = flipOffset - newTouchPosition + flipRemainder;
                    if (flipDirection == FlipUtil.Direction.NEXT) {
                        x += -Math.abs(flipOffset);
                    } else {
                        x += Math.abs(flipOffset);
                    }
                    currentAngle = (float) Math.acos(JavaUtil.clampFloat(x / Math.abs(flipOffset), -1, 1));
                } else {
                    // An unchanged position yields no angle update, because sameAsPrevious then
                    // skips the block below.
                    currentAngle = 0;
                }
            } else {
                sameAsPrevious = false;
                currentAngle = 0;
            }

            if (!sameAsPrevious) {
                // 2 is the value of ACTION_MOVE, so both moves and the release update the angle.
                if (2 == event.getAction() || MotionEvent.ACTION_UP == event.getAction()) {
                    float deltaAngle = currentAngle - previousAngle;

                    // smooth the acceleration
                    angularVelocity = deltaAngle + angularVelocity / 10;

                    if (atEdge) {
                        // Gradually slow down instead
                        float scale;

                        if (flipDirection == FlipUtil.Direction.PREVIOUS) {
                            // At an edge the velocity is divided by a factor that depends on the
                            // angle, so the page resists being pulled. Example for PREVIOUS: an
                            // angle of 1.0 divides by 2.1.
                            scale = 1 + flipAngle * 1.1f;
                        } else {
                            scale = (float) (4.455751918948772 - flipAngle);
                        }
                        angularVelocity = angularVelocity / scale;
                    }


                    flipAngle += angularVelocity;

                    // Edge flips are clamped so the page never turns all the way.
                    if (atEdge) {
                        if (flipDirection == FlipUtil.Direction.NEXT) {
                            flipAngle = (float) Math.max(flipAngle, 1.7453292519943295);
                        } else {
                            flipAngle = (float) Math.min(flipAngle, 1.427996660722633);
                        }
                    }
                    page.setAngle(flipAngle);
                    previousAngle = currentAngle;
                }
            }

            if (touchCancelled || MotionEvent.ACTION_UP == event.getAction() || event.getAction() == MotionEvent.ACTION_CANCEL) {
                // On release at an edge the page springs back with a velocity of ±0.1, and
                // load-more or refresh fires when the angle passed its threshold.
                if (atEdge) {
                    if (flipDirection == FlipUtil.Direction.NEXT) {
                        angularVelocity = 0.1f;
                        if (renderer.loadMorePage.enabled) {
                            if (flipAngle < TextPageLoadMore.threshold) {
                                onLoadMoreTriggered();
                            }
                        }
                    } else {
                        angularVelocity = -0.1f;
                        if (shouldHaveFlipToRefresh && flipAngle > TextPageRefresh.threshold) {
                            onRefreshTriggered();
                        }
                    }
                }

                // A released page with no velocity gets a small push toward finishing the flip, so
                // it does not stall.
                if (angularVelocity == 0 && !atEdge) {
                    angularVelocity = flipDirection == FlipUtil.Direction.NEXT ? -0.006f : 0.006f;
                }

                int duration;
                if (page.vertical) {
                    duration = 375;
                } else {
                    duration = 300;
                }

                page.startFlip(flipDirection, true, angularVelocity, duration, true);
                page.pending = false;
                glView.requestRender();
            }
        }
    }

    protected void onLoadMoreTriggered() {
    }

    public void onRefreshTriggered() {
    }

    protected int getCancelDistance() {
        return touchSlop * 3;
    }

    protected boolean isPageVisible(SinglePage singlePage, int index) {
        // True only for an in-range index whose bitmap is missing, so loadPage fetches bitmaps
        // only when they are needed.
        return index >= 0 && index < getNumberOfPages() && singlePage.bitmapMissing;
    }

    /**
     * Handle layout and margins
     */
    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        if (changed) {
            width = right - left;
            height = bottom - top;
            glView.layout(0, 0, width, height);
        }

        // While paused, the size is stored but the renderer is not flagged; resume marks every
        // page for a reload anyway.
        if (!paused) {
            if (changed) {
                renderer.lock("setSizeChanged");
                try {
                    renderer.sizeChanged = true;
                } finally {
                    renderer.unlock();
                }
            }
        }
    }

    public void flipToPage(int index, boolean noDelays) {
        if (renderer == null) {
            return;
        }

        // Steps before this count are animated, and so are the last two steps. Middle steps, and
        // every step after three pages were found without bitmaps, skip the animation.
        int numberOfFramesToRenderBeforeTime = (int) ((float) (1000 - flipDuration) / flipDuration / SinglePage.flipSpeed);

        int flipCount = Math.abs(index - currentIndex);

        int nbPagesToLoad = 0;
        for (int i = 0; i < flipCount; i++) {
            boolean doAnim;
            if (i >= numberOfFramesToRenderBeforeTime && i < flipCount - 2 || nbPagesToLoad >= 3) {
                doAnim = false;
            } else {
                doAnim = true;
            }

            SinglePage currentPage = renderer.getPage(currentIndex);
            if (currentPage != null) {
                if (currentPage.bitmapMissing) {
                    nbPagesToLoad++;
                }
            }

            if (currentIndex > index) {
                autoFlip(FlipUtil.Direction.PREVIOUS, doAnim, noDelays);
                // With noDelays, currentIndex is not advanced in this loop.
                if (!noDelays) {
                    currentIndex--;
                }
            } else {
                autoFlip(FlipUtil.Direction.NEXT, doAnim, noDelays);
                if (!noDelays) {
                    currentIndex++;
                }
            }
        }
    }

    public void resetFlipState() {
        FlipUtil.onAllFlipsDone((FlipTransitionViews) this);
    }

    public final void onPageFlipDone(SinglePage pageActive) {
        AndroidUtil.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                // The decrement runs on the main thread, so the zero check and resetFlipState
                // happen in order with UI-side increments.
                if (runningFlips.decrementAndGet() == 0) {
                    resetFlipState();
                }
            }
        });

        // Pages turned by autoFlip are marked turnedPage and leave the renderer's animating flag
        // set.
        if (!pageActive.turnedPage) {
            renderer.animating = false;
        }
        checkResumeDelay();
    }

    /**
     * A page that was turning in {@code direction} is being removed before its flip ended: no flip is in progress any
     * more in that direction, so touches start new flips again.
     */
    protected void cancelTurn(FlipUtil.Direction direction) {
        if (flipDirection == direction) {
            idle = true;
        }
    }

    /**
     * A page is being removed while it animates: count its flip as done.
     */
    protected void removePage(SinglePage page) {
        if (page.animating) {
            page.animating = false;
            onPageFlipDone(page);
        }
    }

    public final void checkResumeDelay() {
        // Flip checks are held back for 350 ms after resume; resume posts a delayed call so that a
        // check still runs after that window.
        if (System.currentTimeMillis() >= resumeTime + 350) {
            AndroidUtil.runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    onFlipCheck();
                }
            });
        }
    }

    protected abstract void onFlipCheck();

    private SinglePage loadPage(int index) {
        SinglePage page = renderer.getPage(index);
        // Text pages never get a bitmap; the page is returned whether or not a bitmap was loaded.
        if (page != null && !page.textPage && isPageVisible(page, index)) {
            FlippingBitmap bitmap = loadBitmap(index);
            if (bitmap != null) {
                page.setBitmap(bitmap);
                onPageLoad(index);
            }
        }
        return page;
    }

    public abstract int getNumberOfPages();

    public abstract FlippingBitmap loadBitmap(int index);

    protected void onPageLoad(int index) {
    }

    public abstract void onStartFlip(FlipUtil.Direction direction);

    public abstract void onEndFlip(FlipUtil.Direction direction);

    /**
     * Flip to next page
     */
    public final void flipNext() {
        View nextView = getNextView();
        // Refuses with haptic feedback when a flip in the other direction is running or there is
        // no next view; otherwise it preloads both pages and flips without delays.
        if (runningFlips.get() != 0 && flipDirection != FlipUtil.Direction.NEXT || nextView == null) {
            performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
        } else {
            loadPage(currentIndex);
            loadPage(currentIndex + 1);
            flipToPage(currentIndex + 1, true);
        }
    }

    public abstract View getCurrentView();

    /**
     * Flip to previous page
     */
    public final void flipPrevious() {
        View previousView = getPreviousView();
        if (runningFlips.get() != 0 && flipDirection != FlipUtil.Direction.PREVIOUS || previousView == null) {
            performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
        } else {
            loadPage(currentIndex);
            loadPage(currentIndex - 1);
            flipToPage(currentIndex - 1, true);
        }
    }

    protected abstract View getNextView();

    protected abstract View getPreviousView();

    /**
     * Automatically flip to the next or previous page
     */
    private void autoFlip(FlipUtil.Direction direction, boolean animate, boolean noDelays) {
        // The lock is taken first because startFlip runs with onGlThread true; both branches must
        // unlock.
        renderer.lock("startAutoFlip");

        SinglePage page = startFlip(direction, 0, 0, true);
        if (page == null) {
            Log.w("flipping", "Cancelling auto flip, startFlip returned null. Did we auto-flip when a flip was being touched?");
            renderer.unlock();
        } else {
            page.pending = false;

            if (direction == FlipUtil.Direction.NEXT) {
                // An automatic NEXT flip starts just under PI with a small negative velocity, and
                // PREVIOUS starts at 0 with a positive one.
                angularVelocity = -0.006f;
                page.setAngle(3.1414928f);
            } else {
                angularVelocity = 0.006f;
                page.setAngle(0);
            }

            lastFlipTime = System.currentTimeMillis();
            page.startFlip(direction, noDelays, angularVelocity, flipDuration, animate);
            page.turnedPage = true;
            renderer.unlock();
            glView.requestRender();
        }
    }

    public final void setIdle() {
        idle = true;
    }

    /**
     * Since we are only concerned with the rotation of the page, use top down view instead of raw positions
     *
     * @param e the motion event containing the positions
     * @return the position relative to the center, along the axis of the flip
     */
    private float getTouchPosition(MotionEvent e) {
        float ty, hOffset;
        if (vertical) {
            // for the vertical version we look at the bounds through a virtual rotation of the page
            hOffset = height / 2;
            ty = e.getY();
        } else {
            hOffset = width / 2;
            ty = e.getX();
        }
        // Position measured from the centre along the flip axis. Example: width 1000 with a touch
        // at x=800 gives 300.
        return ty - hOffset;
    }

    public final boolean isVertical() {
        return vertical;
    }

    public long getLastFlipTime() {
        return lastFlipTime;
    }

    public OpenGLTransitionRenderer getRenderer() {
        return renderer;
    }

    public int getRunningFlips() {
        return runningFlips.get();
    }

    protected final boolean hasTooManyFlips() {
        // More than three pages are animating at once.
        return runningFlips.get() > 3;
    }

    public void setShouldHaveFlipToRefresh(boolean shouldHaveFlipToRefresh) {
        this.shouldHaveFlipToRefresh = shouldHaveFlipToRefresh;
    }

    @Override
    public boolean shouldDelayChildPressedState() {
        return true;
    }

    public final void resume() {
        paused = false;

        resumeTime = System.currentTimeMillis();
        glView.onResume();

        renderer.lock("onResume");
        renderer.bitmapsReleased = false;
        try {
            for (int i = 0; i < renderer.visiblePages.size(); i++) {
                // Every visible page is marked as missing its bitmap, so loadPage reloads it after
                // the bitmaps were released in pause.
                renderer.getPage(i).bitmapMissing = true;
            }
        } finally {
            renderer.unlock();
        }

        AndroidUtil.mainHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                checkResumeDelay();
            }
        }, 350);
    }

    public void pause() {
        paused = true;

        glView.onPause();
        renderer.lock("onPause");
        try {
            renderer.animating = false;
            // Bitmaps are released and pending flags cleared under the lock, so the GL thread
            // never sees a half-paused renderer.
            renderer.releaseBitmaps();
            if (renderer.visiblePages.size() > 0) {
                for (int i = -1; i < renderer.visiblePages.size(); i++) {
                    renderer.getPage(i).pending = false;
                }
            }
        } finally {
            renderer.unlock();
        }
    }

    public final void pauseGl() {
        // Pauses only the GL surface; it does not set paused, change renderer state or release
        // bitmaps.
        glView.onPause();
    }
}
