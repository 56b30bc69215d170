/*
 * Base class for detail views that inflate a subclass-chosen layout into themselves and expose
 * their feed item. Subclasses call inflateLayout, which inflates getLayoutId and then runs the
 * onLayoutInflated hook. Every child is laid out to fill the whole view. Flipping is allowed
 * unless the parent is a FlippingContainer with flipping turned off.
 */
package flipboard.gui.item;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;

import flipboard.app.flipping.FlippingContainer;
import flipboard.model.FeedItem;

public abstract class InflateableDetailView extends FrameLayout implements DetailView {

    public final FeedItem item;

    protected InflateableDetailView(Context context, FeedItem item) {
        super(context);
        this.item = item;
    }

    protected abstract int getLayoutId();

    /**
     * A method that allows subclasses to perform processing after the view is inflated.
     */
    protected void onLayoutInflated() {
    }

    protected final void inflateLayout() {
        int layoutResId = getLayoutId();
        inflate(getContext(), layoutResId, this);
        onLayoutInflated();
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // Each child gets the full bounds, ignoring padding and margins; for example, bounds
        // 0..1080 by 0..1920 give every child 0, 0, 1080, 1920.
        int i = getChildCount();
        while (--i>=0) {
            getChildAt(i).layout(0, 0, r - l, b - t);
        }
    }

    @Override
    public FeedItem getItem() {
        return item;
    }

    public final boolean isFlipEnabled() {
        if (getParent() instanceof FlippingContainer) {
            FlippingContainer container = (FlippingContainer) getParent();
            return container.flipEnabled;
        } else {
            return true;
        }
    }
}
