/*
 * Lays out a horizontal carousel of tiles: an optional header at the top, an optional page
 * indicator below it, and a ViewPager under them. Callers must call setViewAdapter before
 * setItems. The inner pager adapter asks that ViewAdapter for views by item type, recycles
 * destroyed views by type, sizes tiles from the measured item dimensions and tracks live views by
 * position. Page events update the indicator and the page count text, then go to an optional
 * outside listener. A page transformer shifts and positions each tile as it scrolls.
 */
package flipboard.gui;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import flipboard.activities.FlipboardActivity;
import flipboard.app.R;
import flipboard.model.Image;
import flipboard.toolbox.AndroidUtil;
import flipboard.toolbox.Format;
import flipboard.toolbox.JavaUtil;
import flipboard.toolbox.RecycleBin;
import flipboard.toolbox.flipping.FLViewIntf;
import flipboard.util.Load;

import java.util.ArrayList;
import java.util.List;

public class CarouselView extends FLViewGroup implements ViewPager.OnPageChangeListener,
        FLViewIntf {

    private final CarouselAdapter adapter = new CarouselAdapter();
    private PagerIndicatorStrip indicator;
    private View header;
    public SyncedViewPager pager;

    /**
     * Read from XML attribute index 3; only a non-empty value makes init create an indicator strip
     * with this style.
     */
    String indicatorStyle;
    /**
     * Recomputed on every measure pass and given to each CarouselTile when it is created.
     */
    int itemWidth;
    int itemHeight;
    /**
     * Both are clamped to 0..1 and default to 1; heightRatio scales the height left after the
     * indicator, and widthRatio scales the resulting item height.
     */
    private float widthRatio;
    private float heightRatio;

    ViewPager.OnPageChangeListener pageChangeListener;

    /**
     * True after setFlipping(true), so onFlippingStopped fires only if a flip had started.
     */
    private boolean dragging = false;
    private FlipboardActivity activity;
    private FLTextView pageCountView;

    public CarouselView(Context context) {
        super(context);
        init(context, null);
    }

    public CarouselView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public CarouselView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs);
    }

    public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
        pageChangeListener = listener;
    }

    private void init(Context context, AttributeSet attrs) {
        float widthRatio = 1;
        float heightRatio = 1;
        // The cast requires the context to be a FlipboardActivity; any other context throws
        // ClassCastException here.
        activity = (FlipboardActivity) context;
        int pageMargin = AndroidUtil.dpToPixels(0, context);
        if (attrs != null) {
            TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.CarouselView);
            widthRatio = JavaUtil.clamp(a.getFloat(0, 1), 0, 1);
            heightRatio = JavaUtil.clamp(a.getFloat(1, 1), 0, 1);
            pageMargin = a.getDimensionPixelSize(2, pageMargin);
            indicatorStyle = a.getString(3);
            a.recycle();
        }
        this.widthRatio = widthRatio;
        this.heightRatio = heightRatio;
        setPadding(0, 0, 0, 0);
        pager = new SyncedViewPager(context);
        pager.setPageMargin(pageMargin);
        pager.setOverScrollMode(View.OVER_SCROLL_NEVER);
        pager.setOnPageChangeListener(this);
        addView(pager);

        // The indicator exists only when a style was given, which is why every later use checks it
        // for null.
        if (!TextUtils.isEmpty(indicatorStyle)) {
            indicator = new PagerIndicatorStrip(context, indicatorStyle);
            indicator.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            addView(indicator);
        }
        // Passing true asks ViewPager to draw pages in reverse order.
        pager.setPageTransformer(true, new CarouselPageTransformer());
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int parentHeight = MeasureSpec.getSize(heightMeasureSpec);
        measureChildView(header, widthMeasureSpec, heightMeasureSpec);
        int availableHeight = parentHeight;
        if (indicator != null) {
            measureChildWithMargins(indicator, widthMeasureSpec, 0, heightMeasureSpec, 0);
            // Twice the indicator height is reserved; e.g. parent 600 and indicator 20 leave 560,
            // heightRatio 0.5 gives itemHeight 280, and widthRatio 0.75 gives itemWidth 210.
            availableHeight -= indicator.getMeasuredHeight() * 2;
        }

        itemHeight = (int) (availableHeight * heightRatio);
        // The item width is a fraction of the item height
        itemWidth = (int) (itemHeight * widthRatio);
        // The pager itself takes the full width and full parent height exactly; only the tiles use
        // itemWidth and itemHeight.
        pager.measure(
                MeasureSpec.makeMeasureSpec(MeasureSpec.getSize(widthMeasureSpec), MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(parentHeight, MeasureSpec.EXACTLY));
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        int childTop = 0;
        childTop = layoutVertical(header, childTop, 0, right - left, Gravity.CENTER);
        childTop = layoutVertical(indicator, childTop, 0, right - left, Gravity.CENTER);
        // The header-plus-indicator height is subtracted twice; e.g. height 600 and childTop 50
        // give 500 remaining, and with the pager measured at 600, childTop becomes 50 + (500 -
        // 600) / 2 = 0.
        int remainingSpace = (bottom - top) - childTop * 2;
        childTop += (remainingSpace - pager.getMeasuredHeight()) / 2;
        layoutVertical(pager, childTop, 0, right - left, Gravity.CENTER);
    }

    public void setViewAdapter(ViewAdapter viewAdapter) {
        this.adapter.viewAdapter = viewAdapter;
        this.pager.setAdapter(adapter);
        // Two offscreen pages on each side stay alive, so up to five pages can be live at once.
        this.pager.setOffscreenPageLimit(2);
    }

    public void setItems(List items) {
        this.adapter.setItems(items);
        if (indicator != null) {
            indicator.setIndicatorCount(adapter.getCount());
            indicator.updatePosition(0, 0);
        }
        if (pageCountView != null) {
            pageCountView.setText(Format.format(getContext().getString(R.string.page_count_format), 1, adapter.getCount()));
        }
        // The outside listener hears about the first page even though no scroll took place.
        onPageSelected(0);
    }

    public interface ViewAdapter<T> {
        int getItemViewType(T object);

        View getView2(T object, View convertView, ViewGroup parent);
    }

    public interface CarouselTile {
        public void setSize(int width, int height);
        public void setPosition(float position);
    }

    class CarouselAdapter extends PagerAdapter {
        ViewAdapter viewAdapter;
        final List items = new ArrayList();
        /**
         * Keyed by the ViewAdapter's item view type, so a parked view is offered only to items of
         * the same type.
         */
        private final RecycleBin<Integer> recycleBin = new RecycleBin<>(10, 3);
        /**
         * Live page views by position, read by getViewAt and getViewCount.
         */
        final SparseArray<View> activeViews = new SparseArray<>();

        @Override
        public final int getCount() {
            return items.size();
        }

        private Object getItem(int position) {
            return items.get(position);
        }

        @Override
        public final boolean isViewFromObject(View view, Object o) {
            return view == o;
        }

        @Override
        public final Object instantiateItem(ViewGroup container, int position) {
            Object item = getItem(position);
            // scrapView is null when no view of that type is parked, and getView2 must then build
            // one.
            View scrapView = recycleBin.removeFromBin(viewAdapter.getItemViewType(item), View.class);
            View view = viewAdapter.getView2(item, scrapView, container);
            // Tiles get the size from the latest measure pass.
            if (view instanceof CarouselTile) {
                ((CarouselTile) view).setSize(itemWidth, itemHeight);
            }
            container.addView(view);
            activeViews.put(position, view);
            return view;
        }

        @Override
        public final void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
            activeViews.remove(position);

            // The item is looked up again for its view type, which needs items to still hold an
            // entry at this position.
            Object item = getItem(position);
            recycleBin.addToBin(viewAdapter.getItemViewType(item), object);
        }

        public void setItems(List items) {
            if (viewAdapter == null) {
                throw new IllegalStateException("ViewAdapter not found! Must call setViewAdapter() first.");
            }
            // Copying into the adapter's own list means later changes to the caller's list do not
            // reach the pager until setItems is called again.
            this.items.clear();
            this.items.addAll(items);
            notifyDataSetChanged();
        }
    }

    @Override
    public final void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        if (indicator != null) {
            indicator.updatePosition(position, positionOffset);
        }
        if (pageCountView != null) {
            // The count is one-based and names the page the scroll starts from, e.g. scrolling
            // from page index 2 shows 3 of the total.
            pageCountView.setText(Format.format(getContext().getString(R.string.page_count_format), position + 1, adapter.getCount()));
        }
        if (pageChangeListener != null) {
            pageChangeListener.onPageScrolled(position, positionOffset, positionOffsetPixels);
        }
    }

    @Override
    public final void onPageSelected(int position) {
        if (pageChangeListener != null) {
            pageChangeListener.onPageSelected(position);
        }
    }

    @Override
    public final void onPageScrollStateChanged(int state) {
        if (pageChangeListener != null) {
            pageChangeListener.onPageScrollStateChanged(state);
        }
    }

    @Override
    public final void setFlipping(boolean flipping) {
        if (flipping) {
            activity.onFlippingStarted();
        } else {
            if (dragging) {
                activity.onFlippingStopped();
            }
        }
        dragging = flipping;
    }

    public final void setHeaderContent(String title, String subtitle, Image image) {
        // The header is inflated once; later calls only refill its views.
        if (header == null) {
            header = LayoutInflater.from(getContext()).inflate(R.layout.carousel_header, this, false);
            addView(header);
        }

        FLTextView heading = (FLTextView) header.findViewById(R.id.heading);
        FLTextView subheading = (FLTextView) header.findViewById(R.id.subheading);
        ImageView imageView = (ImageView) header.findViewById(R.id.header_image);
        pageCountView = (FLTextView) header.findViewById(R.id.page_count);
        if (image == null) {
            imageView.setVisibility(GONE);
        } else {
            float maxHeight = getContext().getResources().getDimension(R.dimen.carousel_max_height);
            // The width keeps the image's aspect ratio at the maximum height; e.g. max height 200
            // and an original of 400 high by 800 wide give 200 / 400 * 800 = 400 px.
            int minWidth = Math.round(maxHeight / image.getOriginal_height() * image.getOriginal_width());
            imageView.setMinimumWidth(minWidth);
            Load.from(getContext()).loadImage(image).prepare().intoImageView(imageView);
        }
        heading.setText(title);
        // An empty or null subtitle hides the subheading instead of showing blank text.
        if (TextUtils.isEmpty(subtitle)) {
            subheading.setVisibility(GONE);
        } else {
            subheading.setText(subtitle);
        }
    }

    public int getHeaderHeight() {
        return header != null ? header.getMeasuredHeight() : 0;
    }

    public final View getViewAt(int position) {
        return this.adapter.activeViews.get(position);
    }

    public int getViewCount() {
        return this.adapter.activeViews.size();
    }

    public final void refresh() {
        // Setting the adapter again makes the pager drop its current pages and build them anew.
        pager.setAdapter(adapter);
        adapter.notifyDataSetChanged();
    }

    class CarouselPageTransformer implements ViewPager.PageTransformer {
        @Override
        public final void transformPage(View page, float position) {
            if (page instanceof CarouselTile) {
                // Example: page width 1000 and itemWidth 600 give (400 * 2) / 3 = 266 in integer
                // math, so a page at position 1 moves 266 px left.
                page.setTranslationX((page.getWidth() - itemWidth) * 2 / 3 * -position);

                CarouselTile tile = (CarouselTile) page;
                tile.setPosition(position);
            }
        }
    }
}
