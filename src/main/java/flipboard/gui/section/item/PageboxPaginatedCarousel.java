/*
 * Shows a pagebox's items as a paged carousel of magazine tiles over a crossfading background
 * pager, with a title and a darkening layer. bind stores the section and picks a top offset.
 * setPagebox loads items into both the carousel and the background pager, sets the title and
 * starts image prefetching. The class is also its carousel's view adapter and page listener:
 * getView2 builds tiles whose open and subscribe listeners call back into trackTap, and page
 * changes extend prefetching. trackTap needs both bind and setPagebox to have run.
 */
package flipboard.gui.section.item;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import butterknife.ButterKnife;

import flipboard.app.FlipboardApplication;
import flipboard.app.R;
import flipboard.gui.CarouselView;
import flipboard.gui.CrossfadePageTransformer;
import flipboard.gui.FLTextView;
import flipboard.gui.FLViewGroup;
import flipboard.gui.SimpleFLMediaViewAdapter;
import flipboard.gui.SyncedViewPager;
import flipboard.model.FeedItem;
import flipboard.model.Image;
import flipboard.model.SidebarGroup;
import flipboard.service.Section;
import flipboard.toolbox.usage.UsageEvent;
import flipboard.util.Load;

import java.util.ArrayList;
import java.util.List;

public class PageboxPaginatedCarousel extends FLViewGroup implements
        ViewPager.OnPageChangeListener, CarouselView.ViewAdapter, PageboxView {
    protected FLTextView titleView;
    protected View darkeningView;
    protected SyncedViewPager backgroundPager;
    protected CarouselView carouselView;
    FeedItem item;

    private Section section;
    /**
     * Backing list shared with the carousel and the background adapter; setPagebox clears and
     * refills it in place rather than replacing it.
     */
    private final List<FeedItem> items = new ArrayList<>();
    int itemCount;
    /**
     * Number of items prefetched per batch; being static, a change applies to every carousel
     * instance.
     */
    public static int pageSize = 5;
    /**
     * Set in bind; onMeasure and onLayout push the title and carousel down by it.
     */
    private int topOffset;
    SidebarGroup.RenderHints renderHints;
    String usageType;
    /**
     * Index of the last item prefetched so far; onPageSelected compares the selected page with it
     * to start the next batch.
     */
    private int lastLoadedIndex;

    @Override public final int getItemViewType(Object object) {
        return 0;
    }

    private static int getItemViewType() {
        return 0;
    }

    /**
     * Reuses a recycled tile when given one, otherwise inflates a new one, then rebinds it to the
     * item. New open and subscribe listeners are created each time, so a recycled tile never keeps
     * the listeners of its former item.
     */
    @Override public final View getView2(Object object, View convertView, ViewGroup parent) {
        final FeedItem child = (FeedItem) object;

        PaginatedMagazineTile tileView;
        if (convertView != null) {
            tileView = (PaginatedMagazineTile) convertView;
        } else {
            tileView = (PaginatedMagazineTile) View.inflate(parent.getContext(), R.layout.paginated_magazine_tile, null);
        }
        tileView.setItem(child);
        tileView.setOnClickListener(new CarouselItemOpenListener(this, child));
        tileView.subscribeButton.setOnClickListener(new CarouselItemSubscribeListener(this, child));

        return tileView;
    }

    public PageboxPaginatedCarousel(Context context) {
        super(context);
    }

    public PageboxPaginatedCarousel(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PageboxPaginatedCarousel(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override protected void onFinishInflate() {
        super.onFinishInflate();
        ButterKnife.bind(this);
        carouselView.setViewAdapter(this);
        carouselView.setOnPageChangeListener(this);
    }

    @Override protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The title is measured first because its height is subtracted from the carousel's space.
        measureChildWithMargins(titleView, widthMeasureSpec, 0, heightMeasureSpec, 0);

        int measuredWidth = MeasureSpec.getSize(widthMeasureSpec);
        int measuredWidthMinusPadding = measuredWidth - getPaddingLeft() - getPaddingRight();
        int childWidthMeasureSpec = MeasureSpec.makeMeasureSpec(measuredWidthMinusPadding, MeasureSpec.EXACTLY);

        int measuredHeight = MeasureSpec.getSize(heightMeasureSpec);
        int heightWithoutPadding = measuredHeight - getPaddingTop() - getPaddingBottom();
        int heightWithoutTitle = heightWithoutPadding - titleView.getMeasuredHeight();
        // E.g. height 800, no padding, a 60-pixel title and a 56-pixel topOffset give the carousel
        // exactly 684.
        int availableHeight = heightWithoutTitle - topOffset;
        int childHeightMeasureSpec = MeasureSpec.makeMeasureSpec(availableHeight, MeasureSpec.EXACTLY);

        // The background pager and darkening layer get the parent's raw specs, so they ignore
        // padding, title and offset.
        backgroundPager.measure(widthMeasureSpec, heightMeasureSpec);
        darkeningView.measure(widthMeasureSpec, heightMeasureSpec);
        carouselView.measure(childWidthMeasureSpec, childHeightMeasureSpec);

        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        int contentLeft = getPaddingLeft();
        int contentRight = (right - left) - getPaddingRight();
        int contentTop = getPaddingTop();
        contentTop += topOffset;

        // Background and darkening views are laid out from top 0 and ignore topOffset. The title
        // goes below the offset, and the value returned for it advances contentTop so the carousel
        // starts under the title.
        layoutVertical(backgroundPager, 0, contentLeft, contentRight, 1);
        layoutVertical(darkeningView, 0, contentLeft, contentRight, 1);
        contentTop += layoutVertical(titleView, contentTop, contentLeft, contentRight, 3);
        layoutVertical(carouselView, contentTop, contentLeft, contentRight, 1);
    }

    @Override public void setPagebox(SidebarGroup stream) {
        items.clear();
        items.addAll(stream.items);
        carouselView.setItems(items);
        carouselView.pager.setViewPager(backgroundPager);
        carouselView.pager.setSyncEnabled(true);
        backgroundPager.setSyncEnabled(false);
        boolean reverseDrawingOrder = false;
        ViewPager.PageTransformer pageTransformer = new CrossfadePageTransformer();
        backgroundPager.setPageTransformer(reverseDrawingOrder, pageTransformer);
        backgroundPager.setAdapter(new SimpleFLMediaViewAdapter(items) {
            @Override public final Image getImage(Object object) {
                return ((FeedItem) object).getAvailableImage();
            }
        });
        // An empty group leaves the title text unchanged; otherwise the first item's subhead is
        // used before the group title.
        if (items != null && !items.isEmpty()) {
            FeedItem firstItem = items.get(0);
            if (firstItem.getSubhead() != null) {
                titleView.setText(firstItem.getSubhead());
            } else {
                titleView.setText(stream.title);
            }
        }
        // Starts prefetching from the first item; with no items lastLoadedIndex becomes -1 and
        // nothing loads.
        preloadImages(0);
        renderHints = stream.getPageboxHints();
        usageType = stream.usageType;
        itemCount = stream.items.size();
    }

    @Override public final void bind(Section section, FeedItem pageboxSection) {
        // The section stored here is read by trackTap for its remote id; a null section gives a
        // zero topOffset.
        this.item = pageboxSection;
        this.section = section;

        // Extra top space when the section is not the cover stories
        topOffset = this.section != null && !this.section.isCoverStories() ? getContext().getResources().getDimensionPixelSize(R.dimen.action_bar_height) : 0;
    }

    @Override public FeedItem getItem() {
        return item;
    }

    @Override public View getView() {
        return this;
    }

    @Override public final boolean setContentTopPadding(int contentTopPadding) {
        return false;
    }

    @Override public final View getActionView(int subview) {
        return null;
    }

    @Override
    public final void setActionClickListener(int subview, OnClickListener listener) {
        // Nothing, this carousel doesn't have action views
    }

    @Override public final boolean isSticky() {
        return false;
    }

    @Override public final void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}

    @Override public final void onPageSelected(int position) {
        // Preloads the next batch once the selected page is within two of the last prefetched
        // index. E.g. pageSize 5 first loads 0..4; selecting page 2 gives 2 + 2 >= 4, so loading
        // restarts at index 4.
        if (position + 2 >= lastLoadedIndex) {
            preloadImages(lastLoadedIndex);
        }
    }

    @Override public final void onPageScrollStateChanged(int state) {}

    private void preloadImages(int startPosition) {
        // A batch ends pageSize - 1 items after its start, clamped to the last item; start 4 with
        // pageSize 5 and 7 items covers 4..6.
        lastLoadedIndex = startPosition + pageSize - 1;
        lastLoadedIndex = Math.min(lastLoadedIndex, items.size() - 1);

        for (int i = startPosition; i <= lastLoadedIndex; i++) {
            FeedItem item = items.get(i);

            String url;
            // Before the first measure pass, the screen size is used instead of the view size when
            // choosing the image URL.
            if (getMeasuredWidth() > 0) {
                url = item.getBestUrl(getMeasuredWidth(), getMeasuredHeight());
            } else {
                url = item.getBestUrl(FlipboardApplication.instance.screenWidth,
                        FlipboardApplication.instance.screenHeight);
            }

            if (url != null) {
                // The URL is fetched ahead of time with prefetch; no view is targeted here.
                Load.createLoader(getContext()).load(url).prefetch();
            }
        }
    }

    /**
     * Submits one pagebox_tap usage event describing this pagebox. It reads section and
     * renderHints without null checks, so bind and setPagebox must have run first.
     */
    final void trackTap(String targetId, UsageEvent.EventAction method) {
        UsageEvent.create(UsageEvent.EventAction.pagebox_tap, UsageEvent.EventCategory.section)
                .set(UsageEvent.CommonEventData.section_id, section.tocSection.getRemoteid())
                .set(UsageEvent.CommonEventData.display_style, renderHints.type)
                .set(UsageEvent.CommonEventData.type, usageType)
                .set(UsageEvent.CommonEventData.number_items, itemCount)
                .set(UsageEvent.CommonEventData.page_num, renderHints.pageIndex)
                .set(UsageEvent.CommonEventData.target_id, targetId)
                .set(UsageEvent.CommonEventData.method, method)
        .submit();
    }
}
