/*
 * Supplies the two pages of the notifications pager by mapping each position through pageTypes to
 * a page type. Type 0 is the recent notifications fragment and type 1 the shared-with-you
 * fragment. getItem and getPageTitle read the same map, so a page's fragment and its title always
 * match.
 */
package flipboard.gui.notifications;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.util.SparseIntArray;

import flipboard.activities.FlipboardPageFragment;
import flipboard.app.FlipboardApplication;
import flipboard.app.R;
import flipboard.gui.tabs.FragmentPagerAdapterWithIcon;

public class NotificationsTabPagerAdapter extends FragmentPagerAdapterWithIcon<FlipboardPageFragment> {
    /**
     * Position-to-type map, filled in the constructor with 0 to 0 and 1 to 1. Its size is the page
     * count.
     */
    final SparseIntArray pageTypes = new SparseIntArray(2);

    @Override
    public final Fragment getItem(int position) {

        FlipboardPageFragment flipboardPageFragment = null;
        // For example, position 1 looks up type 1 and creates a new SharedWithYouFragment. Any
        // stored type other than 0 or 1 throws.
        switch (this.pageTypes.get(position)) {
            case 0:
                flipboardPageFragment = NotificationsFragment.newInstance();
                break;
            case 1:
                flipboardPageFragment = SharedWithYouFragment.newInstance();
                break;

            default:
                throw new IllegalStateException("Trying to create fragment for invalid position: " + position);
        }
        return flipboardPageFragment;

    }

    @Override
    public final CharSequence getPageTitle(int position) {
        String pageTitle = null;
        switch (this.pageTypes.get(position)) {
            case 0:
                pageTitle = FlipboardApplication.instance.getResources().getString(R.string.notifications_title);
                break;

            case 1:
                pageTitle = FlipboardApplication.instance.getResources().getString(R.string.shared_with_you_title);
                break;

            default:
                throw new IllegalStateException("Try to get title for invalid position: " + position);
        }

        return pageTitle;
    }

    public NotificationsTabPagerAdapter(FragmentManager fragmentManager) {
        super(fragmentManager);
        this.pageTypes.put(0, 0);
        this.pageTypes.put(1, 1);
    }

    @Override
    public final int getItemPosition(Object object) {
        // Reports 0 for every fragment whenever the pager rechecks positions after a data change.
        return 0;
    }

    @Override
    public final int getCount() {
        return this.pageTypes.size();
    }
}
