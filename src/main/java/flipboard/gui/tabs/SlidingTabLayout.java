/*
 * Builds one tab view per page of a ViewPager inside an inner horizontal TabStrip and keeps the
 * strip in step with the pager. A PageListener added to the pager passes each scroll position to
 * the strip. The strip marks the nearest tab selected and draws a coloured bar under the page
 * being shown. The listener also scrolls this view so that tab stays centred. A tap on a tab sets
 * the pager's current item.
 */
package flipboard.gui.tabs;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * A row of tabs for the pages of a {@link ViewPager}: it underlines the current page's tab, follows
 * the pager's scrolling, and switches the pager to a page when its tab is tapped.
 */
public class SlidingTabLayout extends HorizontalScrollView {

    /** Tabs show the pages' icons ({@link FragmentPagerAdapterWithIcon#getIconResId}). */
    public static final int TAB_STYLE_ICON = 0;
    /** Tabs show the pages' titles. */
    public static final int TAB_STYLE_TEXT = 1;

    private static final int INDICATOR_HEIGHT_DP = 3;
    private static final int TAB_PADDING_DP = 16;

    private final TabStrip tabStrip;
    private ViewPager viewPager;

    public SlidingTabLayout(Context context) {
        this(context, null);
    }

    public SlidingTabLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SlidingTabLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setHorizontalScrollBarEnabled(false);
        // fillViewport stretches the strip to at least the width of this view, so a few tabs
        // spread over the whole row.
        setFillViewport(true);
        tabStrip = new TabStrip(context);
        addView(tabStrip, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    /** The colors of the current-page indicator, used in turn for the tabs. */
    public void setSelectedIndicatorColors(int... colors) {
        tabStrip.setIndicatorColors(colors);
    }

    /**
     * Shows a tab for each page of {@code pager}.
     *
     * @param tabStyle {@link #TAB_STYLE_ICON} or {@link #TAB_STYLE_TEXT}
     */
    public void setViewPager(int tabStyle, ViewPager pager, FragmentPagerAdapterWithIcon adapter) {
        // Tabs of an earlier pager are dropped first, and a null pager leaves the row empty.
        tabStrip.removeAllViews();
        viewPager = pager;
        if (pager == null) {
            return;
        }
        pager.addOnPageChangeListener(new PageListener());
        // The adapter argument takes precedence over the pager's own; without either, no tabs are
        // made.
        PagerAdapter pagerAdapter = adapter != null ? adapter : pager.getAdapter();
        if (pagerAdapter == null) {
            return;
        }
        int count = pagerAdapter.getCount();
        for (int i = 0; i < count; i++) {
            // An icon tab is made only for the icon style, with an adapter given and a nonzero
            // icon for that page. Every other page gets a text tab with its title.
            View tab = tabStyle == TAB_STYLE_ICON && adapter != null && adapter.getIconResId(i) != 0
                    ? createIconTab(adapter.getIconResId(i))
                    : createTextTab(pagerAdapter.getPageTitle(i));
            // position is copied into a final local so each click listener keeps its own page
            // index.
            final int position = i;
            tab.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    viewPager.setCurrentItem(position);
                }
            });
            // Width 0 with weight 1 gives the tabs equal shares of the strip's width.
            tabStrip.addView(tab, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1f));
        }
        // Marks the pager's current page before any scroll event arrives, so the indicator shows
        // at once.
        tabStrip.onPageScrolled(pager.getCurrentItem(), 0f);
    }

    private View createTextTab(CharSequence title) {
        TextView tab = new TextView(getContext());
        tab.setGravity(Gravity.CENTER);
        tab.setAllCaps(true);
        tab.setSingleLine(true);
        tab.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        int padding = dp(TAB_PADDING_DP);
        // Text tabs get the full padding at the sides and half of it above and below, for example
        // 32 and 16 px at density 2.
        tab.setPadding(padding, padding / 2, padding, padding / 2);
        tab.setText(title);
        return tab;
    }

    private View createIconTab(int iconResId) {
        ImageView tab = new ImageView(getContext());
        tab.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        int padding = dp(TAB_PADDING_DP) / 2;
        tab.setPadding(padding, padding, padding, padding);
        tab.setImageResource(iconResId);
        return tab;
    }

    private int dp(int value) {
        // The result is truncated: 3 dp at density 1.5 gives 4 px.
        return (int) (value * getResources().getDisplayMetrics().density);
    }

    private void scrollToTab(int position, float offset) {
        View tab = tabStrip.getChildAt(position);
        if (tab != null) {
            // Centres the tab, shifted by the scroll offset. For example, left 300, width 100,
            // offset 0.5 and view width 400 give 300 + 50 - 150 = 200. Negative targets near the
            // first tab are clamped to 0.
            int target = tab.getLeft() + (int) (offset * tab.getWidth()) - (getWidth() - tab.getWidth()) / 2;
            scrollTo(Math.max(0, target), 0);
        }
    }

    private class PageListener implements ViewPager.OnPageChangeListener {
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            tabStrip.onPageScrolled(position, positionOffset);
            scrollToTab(position, positionOffset);
        }

        @Override
        public void onPageSelected(int position) {
            // A selected page snaps both the indicator and the scroll to that page with no offset.
            tabStrip.onPageScrolled(position, 0f);
            scrollToTab(position, 0f);
        }

        @Override
        public void onPageScrollStateChanged(int state) {
        }
    }

    /** The tabs, drawing the indicator under the current one. */
    private class TabStrip extends LinearLayout {
        private final Paint indicatorPaint = new Paint();
        private int[] indicatorColors = {Color.WHITE};
        private int selectedPosition;
        private float selectionOffset;

        TabStrip(Context context) {
            super(context);
            // LinearLayout skips onDraw by default, so without this the indicator would never be
            // drawn.
            setWillNotDraw(false);
            setOrientation(HORIZONTAL);
        }

        void setIndicatorColors(int... colors) {
            // Null or empty arrays are ignored, so the modulo in onDraw never divides by zero.
            if (colors != null && colors.length > 0) {
                indicatorColors = colors;
                invalidate();
            }
        }

        void onPageScrolled(int position, float offset) {
            selectedPosition = position;
            selectionOffset = offset;
            for (int i = 0; i < getChildCount(); i++) {
                // The selected tab is the nearest page: position 1 with offset 0.6 rounds to 2.
                getChildAt(i).setSelected(i == Math.round(position + offset));
            }
            invalidate();
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            // A position past the last tab gives null, and then no indicator is drawn.
            View selected = getChildAt(selectedPosition);
            if (selected == null) {
                return;
            }
            float left = selected.getLeft();
            float right = selected.getRight();
            View next = getChildAt(selectedPosition + 1);
            if (selectionOffset > 0f && next != null) {
                // The bar slides toward the next tab in proportion to the offset: left 100, next
                // left 200 and offset 0.25 give 125.
                left += selectionOffset * (next.getLeft() - left);
                right += selectionOffset * (next.getRight() - right);
            }
            // Colours cycle by page: with two colours, page 3 takes the second.
            indicatorPaint.setColor(indicatorColors[selectedPosition % indicatorColors.length]);
            // The bar is INDICATOR_HEIGHT_DP tall and runs along the strip's bottom edge.
            canvas.drawRect(left, getHeight() - dp(INDICATOR_HEIGHT_DP), right, getHeight(), indicatorPaint);
        }
    }
}
