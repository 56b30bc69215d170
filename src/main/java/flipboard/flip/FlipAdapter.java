package flipboard.flip;

import android.database.DataSetObservable;
import android.database.DataSetObserver;
import android.view.View;
import android.view.ViewGroup;

/**
 * Supplies the pages of a {@link FlipView}, in the manner of a {@code PagerAdapter}: pages are
 * instantiated into the flip view as they come near the current one and destroyed when they move away.
 */
public abstract class FlipAdapter {
    /** {@link #getItemPosition(Object)} result: the page has not moved. */
    public static final int POSITION_UNCHANGED = -1;
    /** {@link #getItemPosition(Object)} result: the page is no longer in the adapter. */
    public static final int POSITION_NONE = -2;

    final DataSetObservable dataSetObservable = new DataSetObservable();

    /**
     * @return the number of pages
     */
    public abstract int getCount();

    /**
     * Creates the page for the given position and adds its view to {@code container}.
     *
     * @return an object representing the page (often the page view itself)
     */
    public abstract Object instantiateItem(ViewGroup container, int position);

    /**
     * Removes the page represented by {@code object} from {@code container}.
     */
    public abstract void destroyItem(ViewGroup container, Object object);

    /**
     * @return whether {@code view} is the view of the page represented by {@code object}
     */
    public abstract boolean isViewFromObject(View view, Object object);

    /**
     * Called after the data set changed to find the new position of a page.
     *
     * @return the new position, {@link #POSITION_UNCHANGED} or {@link #POSITION_NONE}
     */
    public int getItemPosition(Object object) {
        return POSITION_UNCHANGED;
    }

    public void registerDataSetObserver(DataSetObserver observer) {
        dataSetObservable.registerObserver(observer);
    }

    public void unregisterDataSetObserver(DataSetObserver observer) {
        dataSetObservable.unregisterObserver(observer);
    }

    /**
     * Tells the attached flip view (and other observers) that the pages changed.
     */
    public void notifyDataSetChanged() {
        dataSetObservable.notifyChanged();
    }
}
