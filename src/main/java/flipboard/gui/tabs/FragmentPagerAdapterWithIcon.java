package flipboard.gui.tabs;

import android.support.annotation.DrawableRes;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.view.ViewGroup;

/**
 * A {@link FragmentPagerAdapter} whose pages can have an icon, which {@link SlidingTabLayout} shows
 * in their tabs.
 *
 * @param <T> the kind of fragment of the pages
 */
public abstract class FragmentPagerAdapterWithIcon<T extends Fragment> extends FragmentPagerAdapter {

    /** The fragment of the page the pager shows now, or null before it shows one. */
    public T currentFragment;

    public FragmentPagerAdapterWithIcon(FragmentManager fragmentManager) {
        super(fragmentManager);
    }

    /** The icon of the page at {@code position}, or 0 for none. */
    @DrawableRes
    public int getIconResId(int position) {
        return 0;
    }

    @Override
    @SuppressWarnings("unchecked")
    public void setPrimaryItem(ViewGroup container, int position, Object object) {
        super.setPrimaryItem(container, position, object);
        currentFragment = (T) object;
    }
}
