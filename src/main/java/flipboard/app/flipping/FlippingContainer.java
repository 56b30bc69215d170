package flipboard.app.flipping;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.FrameLayout;

/**
 * Holds one page ({@link FlippableChild}) of a {@link FlipTransitionViews}. Only the current container is visible;
 * the others are screenshotted for the flip animation, so the container keeps track of when its content or layout
 * changed and asks the transition to refresh its screenshot.
 */
public class FlippingContainer extends FrameLayout {
    /** The page held by this container, may be null */
    public final FlippableChild flippableChild;
    /** Index of this container in its transition */
    public int pageIndex;

    /** Whether this container is the one shown by its transition */
    public boolean visible;
    /** Whether this container has been flipped into view (it is the page on screen) */
    public boolean flipped;
    /** Whether this container is the current page of a running (not paused) transition */
    public boolean active;
    /** Whether the live view has drawn itself since it was shown */
    public boolean rendered;

    /** Whether this container holds the cover (first, title) page of its transition */
    public boolean isCoverPage;

    /** Whether flipping away from this page is allowed */
    public boolean flipEnabled = true;
    /** Whether the page may scroll (if not, an enclosing pager may take the gesture) */
    public boolean scrollEnabled = true;

    /** The content changed since the last screenshot */
    public boolean contentDirty = true;
    public long contentDirtyTime;
    /** The layout changed since the last screenshot */
    public boolean layoutDirty = true;
    public long layoutDirtyTime;
    /** Take a new screenshot even if nothing seems to have changed */
    public boolean forceRedraw;

    public FlippingContainer(Context context, FlippableChild flippableChild, int pageIndex) {
        super(context);
        this.flippableChild = flippableChild;
        this.pageIndex = pageIndex;
        View child = getChild();
        if (child != null) {
            ViewParent parent = child.getParent();
            if (parent instanceof ViewGroup) {
                ((ViewGroup) parent).removeView(child);
            }
            addView(child, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        }
        long now = System.currentTimeMillis();
        contentDirtyTime = now;
        layoutDirtyTime = now;
    }

    /**
     * @return the view of the page, or null if this container holds no page
     */
    public final View getChild() {
        return flippableChild != null ? flippableChild.getView() : null;
    }

    /**
     * @return the page position this container stands for (shown e.g. by the section scrubber in screenshots)
     */
    public final int getFlippingState() {
        return pageIndex;
    }

    /**
     * Shows or hides the live view of this page.
     */
    public final void setVisible(boolean visible) {
        this.visible = visible;
        flipped = visible;
        if (visible) {
            rendered = false;
        }
        setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
    }

    /**
     * Marks the content as changed, so the flip screenshot of this page gets taken again.
     */
    public final void refreshContent() {
        contentDirty = true;
        contentDirtyTime = System.currentTimeMillis();
        scheduleTextureUpdate();
    }

    private void markLayoutDirty() {
        layoutDirty = true;
        layoutDirtyTime = System.currentTimeMillis();
        scheduleTextureUpdate();
    }

    private void scheduleTextureUpdate() {
        ViewParent parent = getParent();
        if (parent instanceof FlipTransitionViews) {
            ((FlipTransitionViews) parent).scheduleTextureUpdate();
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        if (changed) {
            markLayoutDirty();
        }
    }

    @Override
    public ViewParent invalidateChildInParent(int[] location, Rect dirty) {
        if (!contentDirty) {
            refreshContent();
        }
        return super.invalidateChildInParent(location, dirty);
    }

    @Override
    public void onDescendantInvalidated(View child, View target) {
        super.onDescendantInvalidated(child, target);
        if (!contentDirty) {
            refreshContent();
        }
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        if (visible) {
            rendered = true;
        }
    }
}
