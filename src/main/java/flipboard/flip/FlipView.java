/*
 * Shows pages from an adapter stacked in one FrameLayout and turns them like sheets. Each page
 * lives in a PageWrapper whose angle runs from 0 (resting in place) to Utils.MAX_ANGLE (turned
 * past). Touch input flows through onInterceptTouchEvent, which decides when a drag starts, then
 * onTouchEvent, which maps finger movement to the current wrapper's end angle, then animateFlip,
 * which settles the page at either bound when the finger lifts. The pages map, currentIndex and
 * currentWrapper are shared state: updateCurrentIndex, loadVisiblePages and recycleOffscreenPages
 * keep only pages near the current one alive, and updateDrawingOrder re-layers children after each
 * change.
 */
package flipboard.flip;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.database.DataSetObserver;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.view.ViewCompat;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.SparseArray;
import android.util.SparseIntArray;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class FlipView extends FrameLayout implements ViewPagerInterface {
    /**
     * FLIPPING is set while a finger drags a page, ANIMATING while animators settle one or more
     * pages, and IDLE once animatorListener finds no other page animator still running.
     */
    public enum FlipState {
        FLIPPING, ANIMATING, IDLE
    }

    public interface OnPageChangeListener {
        public void onPageSelected(int position);
    }

    public interface OnFlipStateChangeListener {
        public void onFlipStateChanged(FlipState newState);
    }

    /**
     * Progress arrives as a fraction of Utils.MAX_ANGLE between 0 and 1, with an older and a newer
     * page index; onTouchEvent reports it during drags and addProgressUpdates reports it during
     * animations.
     */
    public interface OnFlipProgressChangeListener {
        public void onFlipProgressChanged(float progress, int olderIndex, int newIndex);
    }

    public interface OnOverFlipListener {
        /**
         * Called while the 'head' or 'tail' {@link View} is dragged beyond its bounds.
         * 
         * @param angle The current over-flip angle.
         */
        void onOverFlip(float angle);

        /**
         * Called when a flip gesture on the 'head' or 'tail' {@link View} is released.
         * 
         * @param angle The current over-flip angle.
         */
        void onOverFlipRelease(float angle);
    }

    public interface ExceptionListener {
    }

    public enum Orientation {
        HORIZONTAL, VERTICAL
    }

    /**
     * Bound for over-flip damping: the head wrapper's angle is kept at or above it, and the last
     * page's angle is kept at or below it while the tail wrapper follows. It is public and read on
     * every move event.
     */
    public double overFlipLimit = Utils.MAX_ANGLE / 2.25;

    /**
     * Attached by addPage to every page wrapper's animator, so the last animation to end moves the
     * view to IDLE and recycles pages that were skipped while they animated.
     */
    private Animator.AnimatorListener animatorListener = new AnimatorListenerAdapter() {
        @Override
        public void onAnimationEnd(Animator animation) {
            // A drag cancels the current page's animator after setting FLIPPING, and a cancel also
            // delivers onAnimationEnd; without this check a live drag would be reported as IDLE.
            if (flipState.equals(FlipState.FLIPPING)) {
                return; // Do nothing, drag gestures are still being executed
            }

            for (int i = 0; i < getChildCount(); i++) {
                PageWrapper child = (PageWrapper) getChildAt(i);
                // The animator that just ended is excluded, so only other pages can hold the state
                // in ANIMATING; staggered animations from flipToPage end one by one and only the
                // last reaches setFlipState.
                if (child.animator != animation && child.animator.isRunning()) {
                    return; // Do nothing, not all children have finished, we need to wait for more
                }
            }

            // If we reach here, all children have finished!
            setFlipState(FlipState.IDLE);
            recycleOffscreenPages(); // Last chance to recycle any pages off the viewport
        }
    };
    /**
     * When true, onInterceptTouchEvent asks ancestors not to intercept once the view has left page
     * 0 or is mid-flip.
     */
    private boolean blockParentTouchesAfterFirstPage;
    /**
     * True once a move passed touch slop along the flip axis with no child able to scroll;
     * onInterceptTouchEvent returns it, so true takes the gesture away from children.
     */
    private boolean dragging;
    /**
     * True when the finger moved toward the start of the axis (up or left) from downX/downY; it is
     * forced at the first and last page when no head or tail wrapper exists.
     */
    private boolean flipForward;
    /**
     * The current wrapper's angle when the drag began or when the angle last hit a bound;
     * onTouchEvent adds each computed flip angle to it.
     */
    private float startProgress;

    /**
     * Reference point for the per-move delta, set when dragging starts and reset whenever the
     * angle is clamped, so measurement restarts from there.
     */
    private float lastX;
    private float lastY;
    private float downX;
    private float downY;

    /**
     * Obtained on attach and recycled on detach, so touch handling and getFlingVelocity need the
     * view attached.
     */
    private VelocityTracker velocityTracker;
    private int minFlingVelocity;
    private int maxFlingVelocity;
    private float touchSlop;
    /**
     * Set by animateFlip and cleared on the next ACTION_DOWN; while true both touch methods ignore
     * the rest of the gesture.
     */
    private boolean settling;
    /**
     * Optional over-flip wrappers; findWrapper skips them and updateDrawingOrder places them below
     * all pages.
     */
    private PageWrapper headWrapper;
    private PageWrapper tailWrapper;

    FlipAdapter adapter;
    /**
     * The wrapper at currentIndex, headWrapper at -1, or null at -2; updateCurrentIndex is the
     * only method that assigns it.
     */
    private PageWrapper currentWrapper;
    private OnOverFlipListener headOverFlipListener;
    private OnOverFlipListener tailOverFlipListener;
    private Orientation orientation = Orientation.VERTICAL;
    /**
     * Pages kept on each side of currentIndex; with 1, pages current-1 through current+1 stay
     * instantiated.
     */
    private int offscreenPageLimit = 1;

    /**
     * Each add or remove replaces the list with a new copy instead of editing it, so a loop
     * dispatching events keeps iterating its own snapshot.
     */
    private List<OnPageChangeListener> pageChangeListeners = Collections.emptyList();
    private List<OnFlipStateChangeListener> flipStateListeners = Collections.emptyList();
    private List<OnFlipProgressChangeListener> flipProgressListeners = Collections.emptyList();

    /**
     * Maps page index to the adapter's object for that page; only loaded pages have entries, and
     * findWrapper turns an entry into its child wrapper.
     */
    SparseArray<Object> pages = new SparseArray<Object>();
    /**
     * Maps drawing slot to child index; filled by updateDrawingOrder and read by
     * getChildDrawingOrder.
     */
    private SparseIntArray childDrawingOrder = new SparseIntArray();
    int pageCount;
    /**
     * -2 means no valid page and -1 means the head wrapper is current; otherwise it lies in
     * 0..pageCount-1.
     */
    int currentIndex;
    /**
     * The adapter object at currentIndex (the head wrapper at -1); the data set observer asks the
     * adapter for its new position after a change.
     */
    Object currentObject;

    FlipState flipState = FlipState.IDLE; // State of the view, one of IDLE, FLIPPING or ANIMATING
    public ExceptionListener exceptionListener;

    public FlipView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initView();
    }

    public FlipView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public FlipView(Context context) {
        super(context);
        initView();
    }

    /**
     * Shared by all constructors. Enabling custom drawing order is what makes the framework
     * consult getChildDrawingOrder instead of drawing children in insertion order.
     */
    private void initView() {
        setChildrenDrawingOrderEnabled(true);

        ViewConfiguration configuration = ViewConfiguration.get(getContext());
        minFlingVelocity = configuration.getScaledMinimumFlingVelocity();
        touchSlop = configuration.getScaledTouchSlop();

        // Scale max fling velocity to screen density, others are scaled automatically by the system
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        // For example, density 2.0 gives 6000 px/s, the speed above which onTouchEvent ends a drag
        // at once.
        maxFlingVelocity = (int) (metrics.density * 3000);
    }

    @Override
    protected Parcelable onSaveInstanceState() {
        // Writes a Bundle keyed "super", "adapterClass" and "currentIndex"; onRestoreInstanceState
        // casts back to Bundle, so it only accepts state written here.
        Bundle outState = new Bundle();

        outState.putParcelable("super", super.onSaveInstanceState());

        // Without an adapter only the superclass state is stored.
        if (adapter != null) {
            outState.putParcelable("adapter", null);
            outState.putString("adapterClass", adapter.getClass().getName());
            outState.putInt("currentIndex", currentIndex);
        }

        return outState;
    }

    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        Bundle bundle = (Bundle) state;
        super.onRestoreInstanceState(bundle.getParcelable("super"));

        // The index is restored only when an adapter is already set, its class name matches the
        // saved one, and the index fits the current page count; a saved 5 with 3 pages is dropped.
        if (adapter != null) {
            String previousAdapterClass = bundle.getString("adapterClass");
            if (adapter.getClass().getName().equals(previousAdapterClass)) {
                bundle.getParcelable("adapter");
                ClassLoader loader = getClass().getClassLoader();

                int index = bundle.getInt("currentIndex");
                if (index >= 0 && index < pageCount) {
                    setCurrentItem(index);
                }
            }
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        // Paired with recycle in onDetachedFromWindow, giving one tracker per attachment.
        velocityTracker = VelocityTracker.obtain();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        velocityTracker.recycle();
    }

    /**
     * Sets the flag to block all touches passed to parents once the current page is not the first one.
     * 
     * @param blockParentTouchesAfterFirstPage {@code true} to block all parent touches, {@code false} otherwise.
     */
    public void setBlockParentTouchesAfterFirstPage(boolean blockParentTouchesAfterFirstPage) {
        this.blockParentTouchesAfterFirstPage = blockParentTouchesAfterFirstPage;
    }

    /**
     * Builds the slot-to-child table so the head and tail wrappers draw first, then pages before
     * the fully visible one in ascending order, then pages after it from the last back toward it,
     * and the fully visible page last, on top. Example: pages 0 to 4 loaded with page 2 fully
     * visible give head, tail, 0, 1, 4, 3, 2.
     */
    final void updateDrawingOrder() {
        int fullVisibleIndex = getFullyVisibleIndex();
        int drawingOrderIndex = 0;
        boolean invalidate = false;
        childDrawingOrder.clear();

        if (headWrapper != null) {
            int indexOfChild = indexOfChild(headWrapper);
            if (indexOfChild != childDrawingOrder.get(0)) {
                childDrawingOrder.put(0, indexOfChild);
                invalidate = true;
            }
            drawingOrderIndex++;
        }

        if (tailWrapper != null) {
            int indexOfChild = indexOfChild(tailWrapper);
            if (indexOfChild != childDrawingOrder.get(drawingOrderIndex)) {
                childDrawingOrder.put(drawingOrderIndex, indexOfChild);
                invalidate = true;
            }
            drawingOrderIndex++;
        }

        // Update ordering of bottom pages first
        for (int i = 0; i < fullVisibleIndex; i++) {
            if (pages.get(i) != null) {
                int indexOfChild = indexOfChild(findWrapper(pages.get(i)));
                if (indexOfChild != childDrawingOrder.get(drawingOrderIndex)) {
                    childDrawingOrder.put(drawingOrderIndex, indexOfChild);
                    invalidate = true;
                }
                drawingOrderIndex++;
            }
        }

        // Update ordering for pages one after fully visible page
        for (int i = pageCount - 1; i > fullVisibleIndex; i--) {
            if (pages.get(i) != null) {
                int indexOfChild = indexOfChild(findWrapper(pages.get(i)));
                if (indexOfChild != childDrawingOrder.get(drawingOrderIndex)) {
                    childDrawingOrder.put(drawingOrderIndex, indexOfChild);
                    invalidate = true;
                }
                drawingOrderIndex++;
            }
        }

        // We know there must be a fully visible page, add it at last
        int indexOfChild = indexOfChild(findWrapper(pages.get(fullVisibleIndex)));
        if (indexOfChild != childDrawingOrder.get(drawingOrderIndex)) {
            childDrawingOrder.put(drawingOrderIndex, indexOfChild);
            invalidate = true;
        }
        drawingOrderIndex++;

        // Truncate to the drawingOrderIndex
        for (int i = drawingOrderIndex; i < childDrawingOrder.size(); i++) {
            childDrawingOrder.removeAt(i);
            invalidate = true;
        }

        if (invalidate) {
            invalidate();
        }
    }

    @Override
    protected int getChildDrawingOrder(int childCount, int index) {
        // A slot with no entry yields 0 from SparseIntArray.get, the first child.
        return childDrawingOrder.get(index);
    }

    @Override
    public boolean shouldDelayChildPressedState() {
        // Returning true delays children's pressed state, so a touch that becomes a flip does not
        // first show a child as pressed.
        return true;
    }

    /**
     * @return the index of page whose halfWidth/Height coincides with viewport center
     */
    private int getFullyVisibleIndex() {
        // Scans loaded pages from index 0 and returns the first whose angle is at most half of
        // MAX_ANGLE (not turned past the middle) while its coverAngle is at least half (not
        // covered past the middle). With no match, for example before any page is loaded,
        // currentIndex is returned.
        for (int i = 0; i < pageCount; i++) {
            Object object = pages.get(i);
            if (object != null) {
                PageWrapper wrapper = findWrapper(object);
                if (wrapper != null) {
                    // Page is already loaded inside FlipView
                    if (wrapper.angle <= Utils.MAX_ANGLE / 2f && wrapper.coverAngle >= Utils.MAX_ANGLE / 2f) {
                        return i; // Page covers the center
                    }
                }
            }
        }

        if (exceptionListener != null) {
            new IllegalStateException("There was no full visible page in " + pageCount + " pages");
        }

        return currentIndex; // Return current index as fallback
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Translate direction keys to flipping actions
        int keyCode = event.getKeyCode();
        // Only ACTION_UP flips, so key repeats (which arrive as ACTION_DOWN) never trigger extra
        // flips. An arrow key along the flip axis is consumed and not passed to super, even when
        // the first or last page is already shown.
        boolean acted = false;
        if (event.getAction() == KeyEvent.ACTION_UP) {
            if (orientation == Orientation.VERTICAL) {
                switch (keyCode) {
                case KeyEvent.KEYCODE_DPAD_UP:
                    if (currentIndex > 0) {
                        // Up and down jump without animation, while left and right in horizontal
                        // mode go through flipToPage's staggered animation path.
                        flipToPage(currentIndex - 1, false);
                    }
                    acted = true;
                    break;
                case KeyEvent.KEYCODE_DPAD_DOWN:
                    if (currentIndex < pageCount - 1) {
                        flipToPage(currentIndex + 1, false);
                    }
                    acted = true;
                    break;
                }
            } else { // HORIZONTAL
                switch (keyCode) {
                case KeyEvent.KEYCODE_DPAD_LEFT:
                    if (currentIndex > 0) {
                        flipToPage(currentIndex - 1, true);
                    }
                    acted = true;
                    break;
                case KeyEvent.KEYCODE_DPAD_RIGHT:
                    if (currentIndex < pageCount - 1) {
                        flipToPage(currentIndex + 1, true);
                    }
                    acted = true;
                    break;
                }
            }
        }

        return acted ? true : super.dispatchKeyEvent(event);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (adapter == null) {
            return false; // We do not have any pages to swipe
        } else if (!isEnabled()) {
            return true; // We are disabled, eat all touches
        } else if (pageCount <= 1) {
            return false; // There have only been one page, no need to intercept
        }

        // overTheFirstPage is also true mid-flip on page 0, so a flip already running keeps the
        // block; an ACTION_POINTER_DOWN event lets parents intercept again.
        boolean overTheFirstPage = currentIndex > 0 || flipState != FlipState.IDLE;
        if (blockParentTouchesAfterFirstPage && overTheFirstPage
                && ev.getActionMasked() != MotionEvent.ACTION_POINTER_DOWN) {
            getParent().requestDisallowInterceptTouchEvent(true);
        } else {
            getParent().requestDisallowInterceptTouchEvent(false);
        }

        switch (ev.getAction()) {
        case MotionEvent.ACTION_DOWN:
            // A new gesture clears settling and dragging and drops the previous velocity history.
            settling = false;
            dragging = false;
            downX = ev.getX();
            downY = ev.getY();
            velocityTracker.clear();
            break;

        case MotionEvent.ACTION_UP:
            // A lift here settles the current page by position only, because overFlipped is false
            // and animateFlip then ignores velocity.
            if (!settling) {
                velocityTracker.clear();
                animateFlip(false);
            }
            return false;

        case MotionEvent.ACTION_CANCEL:
            if (!settling) {
                animateFlip(false);
            }
            return false;

        default:
            if (settling) {
                return false; // Dont take actions when a scroll settling is in progress
            }

            switch (orientation) {
            case HORIZONTAL:
                flipForward = ev.getX() < downX;
                break;
            case VERTICAL:
                flipForward = ev.getY() < downY;
                break;
            }

            float dx = Math.abs(ev.getX() - downX);
            float dy = Math.abs(ev.getY() - downY);
            // The scroll direction passed down is the negated finger movement on the flip axis: a
            // finger moving up 40 px gives +40, asking whether content under the touch can scroll
            // toward its end. If it can, the child keeps the gesture.
            boolean childCanScroll = canChildScroll(currentWrapper, orientation == Orientation.VERTICAL, orientation == Orientation.VERTICAL ? -(int) (ev.getY() - downY) : -(int) (ev.getX() - downX), (int) ev.getX(), (int) ev.getY());
            switch (orientation) {
            case HORIZONTAL:
                // A drag needs motion beyond touchSlop and more along the flip axis than across
                // it; vertically, dy 20 with dx 5 and slop 8 starts a flip, while dy 20 with dx 25
                // does not.
                dragging = !childCanScroll && dx > touchSlop && dy < dx;
                break;
            case VERTICAL:
                dragging = !childCanScroll && dy > touchSlop && dx < dy;
                break;
            }

            if (dragging) {
                setFlipState(FlipState.FLIPPING);
                lastX = ev.getX();
                lastY = ev.getY();

                switch (orientation) {
                case HORIZONTAL:
                    flipForward = lastX < downX;
                    break;
                case VERTICAL:
                    flipForward = lastY < downY;
                    break;
                }

                // At page 0 with no head wrapper there is nothing to turn back, so the drag is
                // forced forward; the last page with no tail wrapper can only be turned back.
                if (currentIndex == 0 && headWrapper == null) {
                    flipForward = true;
                } else if (currentIndex == pageCount - 1 && tailWrapper == null) {
                    flipForward = false;
                }

                // Turning back means lowering the previous page, which rests at MAX_ANGLE, so it
                // becomes current before its wrapper is prepared; from page 0 with a head wrapper
                // this moves to -1.
                if (!flipForward) {
                    updateCurrentIndex(currentIndex - 1);
                }

                recycleOffscreenPages();
                loadVisiblePages();

                // A page never dragged is first pinned at its rest angle; otherwise a settle
                // animation still running on it is canceled, so the drag continues from its
                // present angle.
                if (!currentWrapper.initialized) {
                    currentWrapper.setEndAngle(flipForward ? 0 : Utils.MAX_ANGLE);
                    currentWrapper.initialized = true;
                } else {
                    currentWrapper.animator.cancel();
                }

                startProgress = currentWrapper.angle;
                // Redone after the index change so the page being dragged is layered correctly
                // before the first move.
                updateDrawingOrder();
            }

            velocityTracker.addMovement(ev);
            break;
        }

        // Returning true steals the remaining events from children and routes them to
        // onTouchEvent.
        return dragging;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (settling) {
            return false;
        } else if (!isEnabled()) {
            return true; // We are disabled, eat all touches
        } else if (!dragging) {
            onInterceptTouchEvent(ev);
            return true;
        }

        velocityTracker.addMovement(ev);

        // A fling faster than maxFlingVelocity ends the drag at once, and animateFlip then picks
        // the direction from the velocity sign.
        if (Math.abs(getFlingVelocity()) > maxFlingVelocity) {
            animateFlip(true);
            return false;
        }

        switch (ev.getAction()) {
        case MotionEvent.ACTION_UP:
            // Release listeners get the over-flip amount measured from the bound: MAX_ANGLE minus
            // the head's angle, or the angle of the last page, whose next is the tail.
            if (currentWrapper == headWrapper && headOverFlipListener != null) {
                headOverFlipListener.onOverFlipRelease(Utils.MAX_ANGLE - currentWrapper.getEndAngle());
            } else if (currentWrapper.next == tailWrapper && tailOverFlipListener != null) {
                tailOverFlipListener.onOverFlipRelease(currentWrapper.getEndAngle());
            }

            animateFlip(true);
            return false;

        case MotionEvent.ACTION_CANCEL:
            animateFlip(false);
            return false;

        default:
            float delta = 0;
            float previousTouch = 0;
            boolean vertical = orientation == Orientation.VERTICAL;
            if (vertical) {
                delta = ev.getY() - lastY;
                previousTouch = lastY;
            } else {
                delta = ev.getX() - lastX;
                previousTouch = lastX;
            }

            float distance = Math.abs(delta);

            // maximum percentage for which the acos() curve will remain linear
            final float linearityFactor = 0.3f;

            int elementLength = vertical ? getHeight() : getWidth();
            int half = elementLength / 2;
            int quarter = half / 2;

            // distanceFactor is the room between the previous touch and the center in the
            // direction of motion, or a quarter of the length when moving away from the center,
            // floored at 30% of the length below. Example: height 1000, lastY 700, moving up 100
            // gives factor 200, floor 300, arg1 = 100/600 ≈ 0.167, and acos(1 - 0.333) ≈ 0.84.
            float distanceFactor = quarter;
            if (delta < 0 && previousTouch > half) {
                distanceFactor = previousTouch - half;
            } else if (delta > 0 && previousTouch < half) {
                distanceFactor = half - previousTouch;
            }

            float arg1 = (float) (distance / (2.0 * Math.max(distanceFactor, (vertical ? getHeight() : getWidth()) * linearityFactor)));
            float arg2 = -2f;
            float mult = arg1 * arg2;
            // acos(1 - distance/max) grows from 0 at no movement to π once the movement reaches
            // twice the floored factor, for example 600 px with a floor of 300; the clamp keeps
            // the argument inside acos's domain.
            float flipAngle = (float) Math.acos(Utils.clamp(mult + 1, -1f, 1f));

            // Moving down or right subtracts the angle, turning the page back.
            if (delta > 0) {
                flipAngle *= -1f;
            }

            float endAngle = startProgress + flipAngle;
            // The distance below MAX_ANGLE is compressed by log1p, so an undamped 10 below becomes
            // about 2.4 below, and the result cannot drop below overFlipLimit.
            if (currentWrapper == headWrapper) {
                // The head page is being flipped, limit its over-flip angle
                endAngle = (float) Math.max(overFlipLimit, (Utils.MAX_ANGLE - Math.log1p(Utils.MAX_ANGLE - endAngle)));
                if (headOverFlipListener != null) {
                    headOverFlipListener.onOverFlip(Utils.MAX_ANGLE - endAngle);
                }
            } else if (currentWrapper.next == tailWrapper) {
                // Mirrors the head damping for the last page: its angle is compressed by log1p and
                // capped at overFlipLimit.
                endAngle = (float) Math.min(overFlipLimit, Math.log1p(endAngle));
                if (tailOverFlipListener != null) {
                    tailOverFlipListener.onOverFlip(endAngle);
                }
            }

            // Past either bound the angle is clamped and startProgress and lastX/lastY rebase to
            // this point, so further movement is measured from here instead of piling up beyond
            // the bound.
            if (endAngle < 0f || endAngle > Utils.MAX_ANGLE) {
                // We are starting to scroll a new page, like we are scrolling from page 1 -> 2 now
                endAngle = Utils.clamp(endAngle, 0f, Utils.MAX_ANGLE);
                startProgress = endAngle;
                lastX = ev.getX();
                lastY = ev.getY();
            }

            // A forward gesture reports endAngle as a fraction of MAX_ANGLE and a backward gesture
            // reports the remainder, so progress rises in the direction of the gesture.
            for (OnFlipProgressChangeListener flipProgressListener : flipProgressListeners) {
                flipProgressListener.onFlipProgressChanged((flipForward ? endAngle : (Utils.MAX_ANGLE - endAngle)) / Utils.MAX_ANGLE, currentIndex, flipForward ? currentIndex + 1 : currentIndex);
            }

            currentWrapper.setEndAngle(endAngle);
            break;
        }

        return true;
    }

    /**
     * Walks the view tree under (x, y) from the topmost child down, shifting the point into each
     * child's coordinates by the parent's scroll and the child's left and top. It returns true if
     * any view on that path, or the view itself, can scroll by dx on the chosen axis; a null view
     * never scrolls.
     */
    private static boolean canChildScroll(View view, boolean checkV, int dx, int x, int y) {
        if (view == null) {
            return false;
        }

        if (view instanceof ViewGroup) {
            ViewGroup viewGroup = (ViewGroup) view;
            int scrollX = view.getScrollX();
            int scrollY = view.getScrollY();
            final int count = viewGroup.getChildCount();
            // Count backwards - let topmost views consume scroll distance
            // first.
            for (int i = count - 1; i >= 0; i--) {
                final View child = viewGroup.getChildAt(i);
                if (x + scrollX >= child.getLeft() && x + scrollX < child.getRight() && y + scrollY >= child.getTop() && y + scrollY < child.getBottom() && canChildScroll(child, checkV, dx, x + scrollX - child.getLeft(), y + scrollY - child.getTop())) {
                    return true;
                }
            }
        }

        return checkV ? ViewCompat.canScrollVertically(view, dx) : ViewCompat.canScrollHorizontally(view, dx);
    }

    /**
     * Settles the current page at 0 when forward is true (the page stays shown), or at MAX_ANGLE
     * otherwise, after which currentIndex advances by one. The last page always settles at 0, and
     * the head always turns away to reveal page 0. Velocity decides only when overFlipped is true
     * and speed exceeds minFlingVelocity, with positive velocity (down or right) keeping the page;
     * otherwise the page turns once past half of MAX_ANGLE.
     */
    private void animateFlip(boolean overFlipped) {
        settling = true;

        float currentVelocity = getFlingVelocity();
        float velocity = Math.abs(getFlingVelocity());
        boolean forward;

        if (currentIndex >= pageCount - 1) { // We are at the last page
            forward = true;
        } else if (currentIndex == -1) { // We are at 'head'
            forward = false;
        } else if (overFlipped && (velocity > minFlingVelocity)) {
            forward = currentVelocity > 0;
        } else {
            forward = currentWrapper.angle < Utils.MAX_ANGLE / 2f;
        }

        float endAngle = forward ? 0 : Utils.MAX_ANGLE;
        // When the page already rests at the target, no animator starts and the state is not set
        // to ANIMATING.
        if (endAngle != currentWrapper.angle) {

            ObjectAnimator animator = currentWrapper.animator;
            // Durations are 350 ms vertical and 550 ms horizontal; the start delay is reset
            // because flipToPage may have left a stagger delay on this animator.
            animator.setDuration(orientation == Orientation.VERTICAL ? 350 : 550);
            animator.setStartDelay(0);
            animator.setFloatValues(endAngle);
            addProgressUpdates(forward, animator, flipProgressListeners, currentIndex);
            animator.start();

            setFlipState(FlipState.ANIMATING);
        }

        // The index moves after the progress listener was built, so animation updates still report
        // the old index.
        if (!forward) {
            updateCurrentIndex(currentIndex + 1);
        }
    }

    /**
     * Removes earlier update listeners so one animator never reports twice. Each frame reports the
     * animated angle as a fraction of MAX_ANGLE, inverted when isForward is true; at 0.25 of
     * MAX_ANGLE a forward settle reports 0.75.
     */
    private static void addProgressUpdates(final boolean isForward, final ObjectAnimator animator, final List<OnFlipProgressChangeListener> listeners, final int index) {
        animator.removeAllUpdateListeners();
        if (listeners.isEmpty()) {
            return;
        }

        final int newIndex = isForward ? index : index + 1;
        ValueAnimator.AnimatorUpdateListener updateListener = new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public final void onAnimationUpdate(ValueAnimator valueAnimator) {
                float animatedValue = (Float) valueAnimator.getAnimatedValue();
                animatedValue /= Utils.MAX_ANGLE;

                for (OnFlipProgressChangeListener listener : listeners) {
                    listener.onFlipProgressChanged(isForward ? (1f - animatedValue) : animatedValue, index, newIndex);
                }
            }
        };

        animator.addUpdateListener(updateListener);
    }

    private float getFlingVelocity() {
        // The argument 1000 gives pixels per second; the sign follows the flip axis.
        velocityTracker.computeCurrentVelocity(1000);
        switch (orientation) {
        case HORIZONTAL:
            return velocityTracker.getXVelocity();
        case VERTICAL:
            return velocityTracker.getYVelocity();
        }
        return 0;
    }

    public FlipAdapter getAdapter() {
        return adapter;
    }

    /**
     * An old adapter is unregistered and its pages destroyed, and the view drops to the -2 state
     * before the new adapter is stored. A new non-empty adapter starts at page 0 with its
     * neighbors loaded.
     */
    public void setAdapter(FlipAdapter adapter) {
        if (this.adapter != null) {
            this.adapter.dataSetObservable.unregisterObserver(dataSetObserver);
            recycleAllPages();
            pageCount = 0;
            updateCurrentIndex(-2);
        }

        this.adapter = adapter;

        if (this.adapter != null) {
            this.adapter.registerDataSetObserver(dataSetObserver);
            pageCount = adapter.getCount();

            if (pageCount > 0) {
                updateCurrentIndex(0);
                loadVisiblePages();
            }
        }
    }

    /**
     * Destroys each page stored for indices 0..pageCount-1 through the adapter, so pageCount must
     * still hold the old count when this runs.
     */
    private void recycleAllPages() {
        for (int i = 0; i < pageCount; i++) {
            Object page = pages.get(i);
            if (page != null) {
                adapter.destroyItem(this, page);
                pages.remove(i);
            }
        }
    }

    /**
     * Matches children against the adapter object with isViewFromObject; head and tail wrappers
     * are skipped, so neither is ever returned, and a null object gives null.
     */
    private PageWrapper findWrapper(Object object) {
        if (object == null) {
            return null;
        }

        for (int i = 0; i < getChildCount(); i++) {
            View view = getChildAt(i);
            if (view != headWrapper && view != tailWrapper) {
                PageWrapper wrapper = (PageWrapper) view;
                if (wrapper.view != null && adapter.isViewFromObject(wrapper.view, object)) {
                    return wrapper;
                }
            }
        }

        return null;
    }

    public int getCurrentItem() {
        return currentIndex;
    }

    @Override
    public View getCurrentView() {
        return currentWrapper != null ? currentWrapper.view : null;
    }

    public void setCurrentItem(int i) {
        flipToPage(i, false);
    }

    @Override
    public final void flipToPage(int newIndex, boolean animation) {
        // Any index outside 0..pageCount-1 throws, and an index equal to currentIndex does
        // nothing.
        if (newIndex < 0 || newIndex >= pageCount) {
            throw new IndexOutOfBoundsException(newIndex + " is not between 0 and " + pageCount);
        }

        if (newIndex != currentIndex) {
            // Without animation, the page before newIndex is set fully turned and the new page
            // flat; for newIndex 0 no entry exists at key -1, so only the current page changes.
            if (!animation) {
                updateCurrentIndex(newIndex);
                recycleOffscreenPages();
                loadVisiblePages();
                Object object = pages.get(newIndex - 1);
                PageWrapper wrapper = null;

                if (object != null) {
                    wrapper = findWrapper(object);
                    if (wrapper != null) {
                        wrapper.setEndAngle(Utils.MAX_ANGLE);
                    }
                }

                currentWrapper.setEndAngle(0);
                return;
            }

            // We use different animation direction while settling
            final boolean isForward = newIndex > currentIndex;
            // Collects the pages that will turn: the first four from the low end plus both
            // endpoints, each linked to the one collected before it through next. Example: current
            // 2, new 7 gives 2, 3, 4, 5, 7, skipping 6.
            final List<Integer> affectedIndices = new ArrayList<Integer>(3);

            int lowestIndex = Math.min(currentIndex, newIndex);
            int highestIndex = Math.max(currentIndex, newIndex);
            for (int i = lowestIndex; i <= highestIndex; i++) {
                if (affectedIndices.size() - 1 < 3 || i == newIndex
                        || i == currentIndex) {
                    instantiatePage(i);

                    if (!affectedIndices.isEmpty()) {
                        int lastFlipped = affectedIndices.get(affectedIndices.size() - 1);
                        PageWrapper olderWrapper = findWrapper(pages.get(lastFlipped));
                        olderWrapper.next = findWrapper(pages.get(i));
                    }

                    affectedIndices.add(i);
                }
            }

            // Dropping the highest index leaves only pages that move. Going 2 to 7, pages 2 to 5
            // turn to MAX_ANGLE while 7 stays flat; going 7 to 2, the list is reversed to 5, 4, 3,
            // 2 and each is lowered to 0.
            affectedIndices.remove(affectedIndices.size() - 1);

            if (!isForward) {
                Collections.reverse(affectedIndices);
            }

            final float endAngle = isForward ? Utils.MAX_ANGLE : 0;
            int delay = 0;

            for (final int affectedIndex : affectedIndices) {
                PageWrapper wrapper = findWrapper(pages.get(affectedIndex));
                ObjectAnimator objectAnimator = wrapper.animator;

                // Each page starts 30 ms after the previous one and runs 600 ms, so the pages fan
                // over in sequence.
                objectAnimator.setStartDelay(delay);
                objectAnimator.setDuration(600);
                objectAnimator.setFloatValues(endAngle);
                addProgressUpdates(false, objectAnimator, flipProgressListeners, affectedIndex);
                objectAnimator.start();
                delay += 30;

                // This only happens when going backward, because going forward the new index was
                // the dropped highest entry; the listener removes itself when that animation ends
                // or is canceled.
                if (affectedIndex == newIndex) {
                    objectAnimator.addListener(new Animator.AnimatorListener() {
                        @Override
                        public void onAnimationStart(Animator animation) {
                        }

                        @Override
                        public void onAnimationEnd(Animator animation) {
                            objectAnimator.removeListener(this);
                        }

                        @Override
                        public void onAnimationCancel(Animator animation) {
                            objectAnimator.removeListener(this);
                        }

                        @Override
                        public void onAnimationRepeat(Animator animation) {
                        }
                    });
                }
            }

            // The index jumps to the target while animations still run; animatorListener moves the
            // state to IDLE when the last one ends.
            updateCurrentIndex(newIndex);
            setFlipState(FlipState.ANIMATING);
        }
    }

    /**
     * Ensures every page from currentIndex - offscreenPageLimit to currentIndex +
     * offscreenPageLimit exists, skipping indices outside 0..pageCount-1; instantiatePage returns
     * early for pages already loaded.
     */
    final void loadVisiblePages() {
        // We need instantiate all left and right pages, if they exist
        int idx = currentIndex;
        for (int i = idx - offscreenPageLimit; i <= idx + offscreenPageLimit; i++) {
            // If index is in bounds, i.e. the page exist
            if (i >= 0 && i < pageCount) {
                instantiatePage(i);
                instantiatePage(i);
            }
        }
    }

    /**
     * Walks the indices outside the kept window on both sides. recyclePage rechecks the window and
     * skips pages still animating, which then survive until animatorListener calls this again at
     * IDLE.
     */
    final void recycleOffscreenPages() {
        // Update pages in bottom first
        int pageNumber = currentIndex;
        for (int i = pageNumber - offscreenPageLimit - 1; i >= 0; i--) {
            recyclePage(i);
        }

        // Then update pages in top
        for (int i = offscreenPageLimit + pageNumber + 1; i < pageCount; i++) {
            recyclePage(i);
        }
    }

    /**
     * Throws outside 0..pageCount-1. When the stored object has no child wrapper, a new object is
     * requested from the adapter; the lines after need findWrapper to locate it, so
     * instantiateItem must add the page as a child of this view.
     */
    private Object instantiatePage(int index) {
        if (index < 0 || index > pageCount - 1) {
            throw new IndexOutOfBoundsException("Invalid index: " + index);
        }

        Object object = pages.get(index);
        PageWrapper wrapper = object == null ? null : findWrapper(object);

        if (wrapper == null) {
            object = adapter.instantiateItem(this, index);
            pages.put(index, object);

            updateDrawingOrder();
            wrapper = findWrapper(object);
            wrapper.setOrientation(orientation);

            // New pages before the current one start fully turned and pages after it start with
            // coverAngle 0; the current page keeps the wrapper's defaults.
            if (index < currentIndex) { // Infront of the currentIndex
                wrapper.angle = Utils.MAX_ANGLE;
            } else if (index > currentIndex) { // Behind currentIndex
                wrapper.coverAngle = 0;
            }

            // Links the page into the next chain both ways: the previous page (or the head wrapper
            // for index 0) points at it, and it points at the following page (or the tail wrapper
            // for the last index).
            Object olderObject = pages.get(index - 1);
            if (olderObject != null) {
                PageWrapper olderWrapper = findWrapper(olderObject);
                olderWrapper.next = wrapper;
            } else if (index == 0 && headWrapper != null) {
                headWrapper.next = wrapper;
            }

            Object newerObject = pages.get(index + 1);
            if (newerObject != null) {
                PageWrapper newerWrapper = findWrapper(newerObject);
                wrapper.next = newerWrapper;
            } else if (index == pageCount - 1 && tailWrapper != null) {
                wrapper.next = tailWrapper;
            }
        }

        return object;
    }

    /**
     * Destroys only pages outside currentIndex ± offscreenPageLimit whose wrapper is loaded and
     * not animating; the previous page's next link is cleared first so the chain never points at a
     * removed page.
     */
    private void recyclePage(int index) {
        // Don't recycle stuff inside 2*offscreenPageLimit + 1 elements
        if (index < currentIndex - offscreenPageLimit || index > currentIndex + offscreenPageLimit) {
            Object object = pages.get(index);
            PageWrapper wrapper = object == null ? null : findWrapper(object);

            if (wrapper != null && !wrapper.animator.isRunning()) { // child is not animating
                object = pages.get(index - 1);
                if (object != null) {
                    PageWrapper olderWrapper = findWrapper(object);
                    olderWrapper.next = null; // Reset the pointer
                }

                adapter.destroyItem(this, pages.get(index));
                pages.remove(index);
                updateDrawingOrder();
            }
        }
    }

    /**
     * Sets the index and derives currentObject and currentWrapper from it: -2 clears everything,
     * -1 selects the head wrapper, and any other value instantiates that page. Page-change
     * listeners hear only real page indices, never -1 or -2.
     */
    private void updateCurrentIndex(int newIndex) {
        currentIndex = newIndex;

        if (newIndex == -2) { // We are in invalid state
            recycleAllPages();
            currentObject = null;
            currentWrapper = null;
            updateDrawingOrder();
        } else if (newIndex == -1) { // We are at head
            currentObject = headWrapper;
            currentWrapper = headWrapper;
            updateDrawingOrder();
        } else {
            currentObject = instantiatePage(newIndex);
            currentWrapper = findWrapper(currentObject);
            updateDrawingOrder();

            for (OnPageChangeListener pageChangeListener : pageChangeListeners) {
                pageChangeListener.onPageSelected(newIndex);
            }
        }
    }

    /**
     * Replaces any earlier tail wrapper and links it after the last page if that page is loaded.
     * The tail starts with coverAngle 0, like pages after the current one, and is not given
     * animatorListener.
     */
    public final void setTailOverFlipView(View view, OnOverFlipListener overflipListener) {
        if (tailWrapper != null) {
            super.removeView(tailWrapper);
        }

        tailOverFlipListener = overflipListener;
        tailWrapper = new PageWrapper(view, true);
        tailWrapper.setOrientation(orientation);
        tailWrapper.coverAngle = 0;

        super.addView(tailWrapper, -1, generateDefaultLayoutParams());

        Object object = pages.get(pageCount - 1);
        if (object != null) {
            PageWrapper wrapper = findWrapper(object);
            wrapper.next = tailWrapper; // Link the last page to the tail overflip page
        }

        updateDrawingOrder();
    }

    /**
     * The head starts fully turned at MAX_ANGLE, like pages before the current one, and points at
     * page 0 if loaded; a backward drag from page 0 makes it current at index -1.
     */
    public final void setHeadOverFlipView(View view, OnOverFlipListener overflipListener) {
        if (headWrapper != null) {
            super.removeView(headWrapper);
        }

        headOverFlipListener = overflipListener;
        headWrapper = new PageWrapper(view, true);
        headWrapper.setOrientation(orientation);
        headWrapper.angle = Utils.MAX_ANGLE;

        super.addView(headWrapper, -1, generateDefaultLayoutParams());

        Object object = pages.get(0);
        if (object != null) {
            PageWrapper wrapper = findWrapper(object);
            headWrapper.next = wrapper; // Link the head overflip page to the first page
        }

        updateDrawingOrder();
    }

    public int getOffscreenPageLimit() {
        return offscreenPageLimit;
    }

    /**
     * Rejects zero and negative values. With an adapter set, setCurrentItem validates the index,
     * so an adapter with no pages makes this throw IndexOutOfBoundsException.
     */
    public void setOffscreenPageLimit(int limit) {
        if (limit <= 0) {
            throw new IllegalArgumentException("OffscreenPageLimit must be at least 1");
        }

        offscreenPageLimit = limit;

        if (adapter != null) {
            // We need to load some pages if this is the first time it is used
            setCurrentItem(currentIndex);
        }
    }

    public Orientation getOrientation() {
        return orientation;
    }

    /**
     * Pushes the orientation to every child wrapper, head and tail included, then redraws; pages
     * created later get it in instantiatePage.
     */
    public void setOrientation(Orientation orientation) {
        this.orientation = orientation;

        for (int i = 0; i < getChildCount(); i++) {
            ((PageWrapper) getChildAt(i)).setOrientation(orientation);
        }

        invalidate();
    }

    /** @deprecated Use {@link #addOnPageChangeListener(OnPageChangeListener)} instead. */
    @Deprecated
    public void setOnPageChangeListener(OnPageChangeListener listener) {
        addOnPageChangeListener(listener);
    }

    /**
     * Copy-on-write like the flip listener lists; the deprecated setter above also adds rather
     * than replaces.
     */
    public final void addOnPageChangeListener(OnPageChangeListener listener) {
        List<OnPageChangeListener> listeners = new ArrayList<OnPageChangeListener>(pageChangeListeners.size() + 1);
        listeners.addAll(pageChangeListeners);
        listeners.add(listener);
        pageChangeListeners = listeners;
    }

    public synchronized final void addOnFlipStateChangeListener(OnFlipStateChangeListener listener) {
        List<OnFlipStateChangeListener> listeners = new ArrayList<OnFlipStateChangeListener>(flipStateListeners.size() + 1);
        listeners.addAll(flipStateListeners);
        listeners.add(listener);
        flipStateListeners = listeners;
    }

    /**
     * Removes the first equal entry from a fresh copy, so a removal during dispatch does not
     * disturb the loop already running.
     */
    public synchronized final void removeOnFlipStateChangeListener(OnFlipStateChangeListener listener) {
        List<OnFlipStateChangeListener> listeners = new ArrayList<OnFlipStateChangeListener>(flipStateListeners);
        listeners.remove(listener);
        flipStateListeners = listeners;
    }

    public synchronized final void addOnFlipProgressChangeListener(OnFlipProgressChangeListener listener) {
        List<OnFlipProgressChangeListener> listeners = new ArrayList<OnFlipProgressChangeListener>(flipProgressListeners.size() + 1);
        listeners.addAll(flipProgressListeners);
        listeners.add(listener);
        flipProgressListeners = listeners;
    }

    public synchronized final void removeOnFlipProgressChangeListener(OnFlipProgressChangeListener listener) {
        List<OnFlipProgressChangeListener> listeners = new ArrayList<OnFlipProgressChangeListener>(flipProgressListeners);
        listeners.remove(listener);
        flipProgressListeners = listeners;
    }

    /**
     * Adds a page to this view. The view is wrapped in a
     * {@link flipboard.flip.PageWrapper} before it inserted.
     * 
     * @param view The new page.
     */
    public final void addPage(View view, boolean fake) {
        // Every page gets animatorListener so its animation end can move the view to IDLE. The
        // wrapper is appended through super.addView, bypassing the overrides below that throw.
        PageWrapper wrapper = new PageWrapper(view, fake);
        wrapper.animator.addListener(animatorListener);
        super.addView(wrapper, -1, generateDefaultLayoutParams());
    }

    /**
     * Adds a fake page to this view.
     * 
     * @param view The new page.
     * 
     * @see #addPage(android.view.View, boolean)
     */
    @Override
    public void addView(View view) {
        addPage(view, true);
    }

    @Override
    public void addView(View view, int index) {
        // Rejecting the other overloads keeps every child a PageWrapper, which removeView,
        // setOrientation and animatorListener cast each child to.
        throw new UnsupportedOperationException("Only addView(View, boolean) is supported");
    }

    @Override
    public void addView(View view, int index, android.view.ViewGroup.LayoutParams params) {
         throw new UnsupportedOperationException("Only addView(View, boolean) is supported");
    }

    @Override
    public void addView(View view, android.view.ViewGroup.LayoutParams params) {
        throw new UnsupportedOperationException("Only addView(View, boolean) is supported");
    }
    
    @Override
    public void addView(View view, int width, int height) {
        throw new UnsupportedOperationException("Only addView(View, boolean) is supported");
    }

    /**
     * Removes the first instance of the given {@link View} from this
     * {@link flipboard.flip.FlipView}'s children.
     * 
     * @param view The view to remove.
     */
    @Override
    public void removeView(View view) {
        // Matches on the wrapped view, not the wrapper, and acts only on the first match: it stops
        // the wrapper's animator, empties it and removes it.
        for (int i = 0; i < getChildCount(); i++) {
            PageWrapper wrapper = (PageWrapper) getChildAt(i);
            if (wrapper.view == view) {
                wrapper.animator.cancel();
                wrapper.removeAllViews();
                super.removeView(wrapper);
                break;
            }
        }
    }

    @Override
    public void removeViewAt(int index) {
        throw new UnsupportedOperationException("Only removeView(View, boolean) is supported");
    }
 
    @Override
    public void removeViewInLayout(View view) {
        throw new UnsupportedOperationException("Only removeView(View, boolean) is supported");
    }

    @Override
    public void removeViews(int start, int count) {
        throw new UnsupportedOperationException("Only removeView(View, boolean) is supported");
    }

    @Override
    public void removeViewsInLayout(int start, int count) {
        throw new UnsupportedOperationException("Only removeView(View, boolean) is supported");
    }

    @Override
    public void removeAllViews() {
        throw new UnsupportedOperationException("Only removeView(View, boolean) is supported");
    }

    @Override
    public void removeAllViewsInLayout() {
        throw new UnsupportedOperationException("Only removeView(View, boolean) is supported");
    }

    @Override
    public boolean canScrollHorizontally(int direction) {
        // Reports scrollability only on the axis that matches the orientation.
        return orientation == Orientation.HORIZONTAL && canFlipBy(direction);
    }

    @Override
    public boolean canScrollVertically(int direction) {
        return orientation == Orientation.VERTICAL && canFlipBy(direction);
    }

    /**
     * True when a page exists in the requested direction (negative means earlier), or when the
     * current wrapper reports it can scroll, whatever the direction.
     */
    private boolean canFlipBy(int direction) {
        return (direction < 0 && currentIndex > 0) || (direction > 0 && currentIndex < pageCount - 1) || (currentWrapper != null && currentWrapper.canScroll());
    }

    public FlipState getFlipState() {
        return flipState;
    }

    /**
     * Listeners hear only real changes; setting the same state again is ignored.
     */
    void setFlipState(FlipState newState) {
        if (newState != flipState) {
            flipState = newState;
            for (OnFlipStateChangeListener flipStateListener : flipStateListeners) {
                flipStateListener.onFlipStateChanged(newState);
            }
        }
    }

    private DataSetObserver dataSetObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            // Rebuilds pages under new indices using getItemPosition: -2 destroys the page, -1
            // keeps it at its old index, and any other value moves it there. The current index
            // then follows currentObject; on -2, -1 or no current object it falls back to
            // min(currentIndex, pageCount - 1), so current 5 in a list shrunk to 3 becomes 2, and
            // an empty list gives -1, the head state.
            int oldPageCount = pageCount;
            int newPageCount = adapter.getCount();
            int newIndex = -2;
            SparseArray<Object> array = new SparseArray<Object>();

            // Copy pages in list that is still in the list
            for (int i = 0; i < oldPageCount; i++) {
                Object object = pages.get(i);
                if (object != null) {
                    int newPageIndex = adapter.getItemPosition(object);

                    if (newPageIndex == -2) {
                        // Discard this page, the adapter has discarded it
                        adapter.destroyItem(FlipView.this, object);
                        pages.remove(i);
                    } else {
                        array.put(newPageIndex == -1 ? i : newPageIndex, object);
                    }
                }
            }

            // Discard removed pages in pages list
            pages = array;
            pageCount = newPageCount;

            if (currentObject == null) {
                newIndex = -2; // Invalidate the view
            } else {
                newIndex = adapter.getItemPosition(currentObject);
            }

            if (newIndex == -2 || newIndex == -1) {
                newIndex = Math.min(currentIndex, pageCount - 1);
            }

            // The index is updated before recycling and loading so both work on the new window.
            updateCurrentIndex(newIndex);
            recycleOffscreenPages();
            loadVisiblePages();
        }

        @Override
        public void onInvalidated() {
            // Drops the adapter entirely, destroying its pages and leaving the view in the -2
            // state.
            setAdapter(null);
        }
    };
}
