/*
 * Pager adapter that turns a list of items into pages, each an FLMediaView loaded with the image
 * the subclass returns from getImage. The list is copied once in the constructor. Pages are
 * created in instantiateItem, added to the container and tracked by position in viewCache, then
 * removed again in destroyItem.
 */
package flipboard.gui;

import android.support.v4.view.PagerAdapter;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;

import flipboard.app.R;
import flipboard.model.Image;
import flipboard.util.Load;

import java.util.ArrayList;
import java.util.List;

/**
 * Base pager adapter that shows an FLMediaView with the image of each item in a list.
 */
public abstract class SimpleFLMediaViewAdapter<T> extends PagerAdapter {
    private final List<T> items = new ArrayList<T>();
    private SparseArray<View> viewCache = new SparseArray<View>();

    public SimpleFLMediaViewAdapter(List<T> images) {
        items.clear();
        items.addAll(images);
        notifyDataSetChanged();
    }

    @Override
    public final int getCount() {
        return items.size();
    }

    @Override
    public final Object instantiateItem(ViewGroup container, int position) {
        T image = items.get(position);
        FLMediaView imageHolder = new FLMediaView(container.getContext());
        imageHolder.setBackgroundResource(R.drawable.short_article_pager_image_background);
        Load.createLoader(container.getContext()).load(getImage(image)).into(imageHolder);
        viewCache.put(position, imageHolder);
        container.addView(imageHolder);
        return imageHolder;
    }

    @Override
    public final void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
        viewCache.remove(position);
    }

    @Override
    public final boolean isViewFromObject(View view, Object o) {
        // Each page object is its own view, so identity comparison is enough to match them.
        return view == o;
    }

    public abstract Image getImage(T image);
}
