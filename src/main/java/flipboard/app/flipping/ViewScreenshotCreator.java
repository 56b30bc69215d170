package flipboard.app.flipping;

import android.content.Context;
import android.util.SparseArray;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * Takes the screenshots that the flip animation shows instead of the live views, and pools their bitmaps.
 * There is one creator per screenshot cache id (see {@link FlipTransitionViews.Params#screenshotCacheId}).
 */
public class ViewScreenshotCreator {
    /** How many screenshots may be in use (taken and not yet recycled) at once */
    private static final int MAX_BITMAPS_IN_USE = 12;
    /** How many recycled screenshots are kept for reuse */
    private static final int MAX_POOLED_BITMAPS = 4;

    private static final SparseArray<ViewScreenshotCreator> instances = new SparseArray<ViewScreenshotCreator>();

    private final List<FlippingBitmap> pool = new ArrayList<FlippingBitmap>();
    private int inUse;

    private ViewScreenshotCreator() {
    }

    public static synchronized ViewScreenshotCreator getInstance(Context context, int screenshotCacheId) {
        ViewScreenshotCreator creator = instances.get(screenshotCacheId);
        if (creator == null) {
            creator = new ViewScreenshotCreator();
            instances.put(screenshotCacheId, creator);
        }
        return creator;
    }

    /**
     * @return whether another screenshot can be taken now without going over the bitmap budget
     */
    public final synchronized boolean isReady() {
        return inUse < MAX_BITMAPS_IN_USE;
    }

    /**
     * @return an empty bitmap to draw a page into; hand it back with {@link #recycleBitmap(FlippingBitmap)}
     */
    public final synchronized FlippingBitmap obtainBitmap() {
        inUse++;
        if (!pool.isEmpty()) {
            return pool.remove(pool.size() - 1);
        }
        return new FlippingBitmap(this);
    }

    /**
     * Screenshots the page shown by {@code container}: the current sub-page of its child, or the container itself.
     *
     * @return the screenshot, or null if the container has not been laid out yet
     */
    public final FlippingBitmap createScreenshot(FlippingContainer container) {
        if (container.getWidth() <= 0 || container.getHeight() <= 0) {
            return null;
        }
        FlippableChild child = container.flippableChild;
        FlippingBitmap bitmap = obtainBitmap();
        if (child != null && child.getPageCount() > 1) {
            bitmap.renderChildPage(child, child.getCurrentPage());
        } else if (!bitmap.renderView(container)) {
            recycleBitmap(bitmap);
            return null;
        }
        container.rendered = true;
        return bitmap;
    }

    /**
     * Screenshots any laid out view (used for flipping single tiles).
     *
     * @return the screenshot, or null if the view has no size
     */
    public final FlippingBitmap createViewScreenshot(View view) {
        FlippingBitmap bitmap = obtainBitmap();
        if (!bitmap.renderView(view)) {
            recycleBitmap(bitmap);
            return null;
        }
        return bitmap;
    }

    /**
     * Returns a screenshot to its creator once it has been uploaded or is no longer needed.
     */
    public static void recycleBitmap(FlippingBitmap bitmap) {
        if (bitmap != null) {
            bitmap.creator.recycle(bitmap);
        }
    }

    private synchronized void recycle(FlippingBitmap bitmap) {
        inUse = Math.max(0, inUse - 1);
        if (pool.size() < MAX_POOLED_BITMAPS && !pool.contains(bitmap)) {
            pool.add(bitmap);
        } else if (!pool.contains(bitmap)) {
            bitmap.release();
        }
    }
}
