package flipboard.gui;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;

/**
 * A {@link ViewPager} that can drive another pager, so that the other one scrolls along with it.
 */
public class SyncedViewPager extends ViewPager {

    private ViewPager syncedPager;
    private boolean syncEnabled;

    public SyncedViewPager(Context context) {
        super(context);
    }

    public SyncedViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** The pager that follows this one's scrolling. */
    public void setViewPager(ViewPager pager) {
        this.syncedPager = pager;
    }

    /** Whether this pager moves its synced pager. */
    public void setSyncEnabled(boolean enabled) {
        this.syncEnabled = enabled;
    }

    @Override
    protected void onPageScrolled(int position, float offset, int offsetPixels) {
        super.onPageScrolled(position, offset, offsetPixels);
        ViewPager other = syncedPager;
        if (syncEnabled && other != null && other.getAdapter() != null) {
            int pageWidth = other.getWidth() - other.getPaddingLeft() - other.getPaddingRight() + other.getPageMargin();
            if (pageWidth > 0) {
                other.scrollTo((int) ((position + offset) * pageWidth), other.getScrollY());
            }
            if (offset == 0 && other.getCurrentItem() != position && position < other.getAdapter().getCount()) {
                other.setCurrentItem(position, false);
            }
        }
    }
}
