/*
 * Renders a pagebox as a vertical list of row views under a styled header, with a more button at
 * the bottom. bind stores the feed item and section. setPagebox applies the group's render hints
 * to the header, logo or title, dividers and row text, then inflates one tagged row per item.
 * onMeasure fills the available height with whole rows, collapses the first row that does not fit
 * and decides whether the more button shows; onLayout stacks the rows and pins the button near the
 * bottom. Both bind and setPagebox must run before measuring, since measurement reads the section
 * and layout reads renderHints.
 */
package flipboard.gui.section.item;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import flipboard.app.R;

import flipboard.activities.SubsectionActivity;
import flipboard.gui.FLMediaView;
import flipboard.gui.FLStaticTextView;
import flipboard.model.FeedItem;
import flipboard.model.SidebarGroup;
import flipboard.service.FlipboardManager;
import flipboard.service.Section;
import flipboard.toolbox.ColorFilterUtil;
import flipboard.util.Load;

import java.util.ArrayList;
import java.util.List;

public class PageboxList extends ViewGroup implements PageboxView {
    FeedItem item;
    /**
     * Row views in item order; onMeasure and onLayout walk them in this order, so earlier items
     * get the space first.
     */
    private List<View> itemViews = new ArrayList<View>(10);
    public View moreButton;
    private View headerView;
    private ImageView logoView;
    private FLStaticTextView titleView;
    private View dividerView;
    private FLStaticTextView moreLabel;
    private final int bottomMargin = getResources().getDimensionPixelSize(R.dimen.item_space);
    private View titleRow;
    /**
     * Set by onMeasure when a row did not fit; onLayout reads it to decide whether to place the
     * more button.
     */
    private boolean truncated;
    private Section section;
    private SidebarGroup.RenderHints renderHints;

    public PageboxList(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override protected void onFinishInflate() {
        super.onFinishInflate();
        headerView = findViewById(R.id.pagebox_header);
        titleRow = findViewById(R.id.header);
        titleView = (FLStaticTextView) findViewById(R.id.title);
        logoView = (ImageView) findViewById(R.id.logo);
        dividerView = findViewById(R.id.divider);
        moreButton = findViewById(R.id.more_button);
        // The label is looked up inside moreButton, so the inflated layout must contain the more
        // button.
        moreLabel = (FLStaticTextView) moreButton.findViewById(R.id.text);
    }

    @Override public final void bind(Section section, FeedItem pageboxSection) {
        this.item = pageboxSection;
        this.section = section;
    }

    @Override public void setPagebox(SidebarGroup sidebarSectionGroup) {
        // The hints are kept because onMeasure and onLayout read alwaysShowMore from them.
        this.renderHints = sidebarSectionGroup.getPageboxHints();

        if (renderHints.backgroundColor != null) {
            headerView.setBackgroundColor(ColorFilterUtil.parseHexColor(renderHints.backgroundColor));
        }

        // A logo replaces the text title. When the hints carry a logo image URL, the logo loads
        // and shows and the title is hidden; otherwise the group title is set and optionally
        // tinted.
        String logoUrl = renderHints.logoImage != null ? renderHints.logoImage.getImage() : null;
        if (logoUrl != null) {
            Load.createLoader(getContext()).load(logoUrl).into(logoView);
            logoView.setVisibility(VISIBLE);
            titleView.setVisibility(GONE);
        } else {
            titleView.setText(sidebarSectionGroup.title);
            if (renderHints.titleColor != null) {
                titleView.setTextColor(ColorFilterUtil.parseHexColor(renderHints.titleColor));
            }
        }

        if (renderHints.dividerColor != null) {
            dividerView.setBackgroundColor(ColorFilterUtil.parseHexColor(renderHints.dividerColor));
        }

        for (FeedItem item : sidebarSectionGroup.items) {
            item.setSidebarType("pageboxList");
            View itemView = View.inflate(getContext(), R.layout.item_pagebox_list_row, null);
            FLMediaView image = (FLMediaView) itemView.findViewById(R.id.image);
            String url = item.getImageUrl();
            // Row images load only when the item has an image URL and the hints allow images;
            // otherwise the image view keeps its layout visibility.
            if (url != null && renderHints.showImages) {
                Load.createLoader(getContext()).load(url).into(image);
                image.setVisibility(VISIBLE);
            }

            FLStaticTextView titleView = (FLStaticTextView) itemView.findViewById(R.id.title);
            titleView.setText(item.getTitle());
            if (renderHints.textColor != null) {
                titleView.setTextColor(ColorFilterUtil.parseHexColor(renderHints.textColor));
            }

            // The row that points at the section currently shown is set in bold and given no click
            // listener.
            if (item.getRemoteid() != null && item.getRemoteid().equals(section.tocSection.getRemoteid())) {
                titleView.setTypeface(FlipboardManager.INSTANCE.getBoldTypeface());
                itemView.setOnClickListener(null);
            }

            View divider = itemView.findViewById(R.id.divider);
            if (renderHints.dividerColor != null) {
                divider.setBackgroundColor(ColorFilterUtil.parseHexColor(renderHints.dividerColor));
            }
            // The item is kept as the row's tag so its FeedItem can be read back from the view.
            itemView.setTag(item);
            addView(itemView);
            itemViews.add(itemView);
        }

        if (renderHints.textColor != null) {
            moreLabel.setTextColor(ColorFilterUtil.parseHexColor(renderHints.textColor));
        }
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

    @Override public final void setActionClickListener(int subview, View.OnClickListener listener) {
        // Nothing, this grid doesn't have action views
    }

    @Override public final boolean isSticky() {
        return false;
    }

    @Override protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);
        // Takes the full offered size. Only vertical padding is removed here; horizontal padding
        // comes off the header's width below.
        setMeasuredDimension(widthSize, heightSize);

        heightSize -= getPaddingBottom();
        heightSize -= getPaddingTop();

        int unconstrainedSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
        // The header is measured with the parent's own specs. Its measured width minus horizontal
        // padding becomes the exact width for the title row, the more button and every list row.
        headerView.measure(widthMeasureSpec, heightMeasureSpec);

        int childWidth = headerView.getMeasuredWidth() - getPaddingLeft() - getPaddingRight();
        int childWidthSpec = MeasureSpec.makeMeasureSpec(childWidth, MeasureSpec.EXACTLY);
        titleRow.measure(childWidthSpec, unconstrainedSpec);
        moreButton.measure(childWidthSpec, unconstrainedSpec);

        // Space left for rows after reserving the title row and the more button, even if the
        // button ends up hidden.
        int space = heightSize;
        space -= titleRow.getMeasuredHeight();
        space -= moreButton.getMeasuredHeight();

        boolean done = false;
        truncated = false;
        // Rows are measured at natural height until the space goes negative. That row is
        // remeasured to zero size, truncated is set and the loop stops, so later rows are not
        // measured in this pass. E.g. 300 pixels and 120-pixel rows leave 180, 60, then -60, so
        // the third row collapses and two rows show.
        for (int index = 0; index < itemViews.size(); index++) {
            View subview = itemViews.get(index);
            if (done) {
                break;
            }
            subview.measure(childWidthSpec, unconstrainedSpec);
            space -= subview.getMeasuredHeight();
            done = space < 0;
            if (done) {
                int tinySize = MeasureSpec.makeMeasureSpec(0, MeasureSpec.EXACTLY);
                subview.measure(tinySize, tinySize);
                truncated = true;
            }
        }

        // The more button needs sidebar hints on the section and either a list that fit completely
        // or alwaysShowMore; a truncated list without alwaysShowMore hides it.
        boolean shouldHaveMoreButton = SubsectionActivity.hasSidebarHints((List<SidebarGroup>) section.sidebarGroups)
                && (!truncated || renderHints.alwaysShowMore);

        moreButton.setVisibility(shouldHaveMoreButton ? VISIBLE : GONE);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        int height = bottom - top;
        left = getPaddingLeft();
        top = getPaddingTop();
        // Header and title row share the same top, so the title row draws over the header
        // background, and rows begin below the title row only.
        headerView.layout(left, top, left + headerView.getMeasuredWidth(), top + headerView.getMeasuredHeight());
        titleRow.layout(left, top, left + titleRow.getMeasuredWidth(), top + titleRow.getMeasuredHeight());
        top += titleRow.getMeasuredHeight();

        // Stops at the first row with zero height, which is the row collapsed by onMeasure; rows
        // after it are not laid out.
        for (View imageView : itemViews) {
            if (imageView.getMeasuredHeight() <= 0) {
                break;
            }
            imageView.layout(left, top, left + imageView.getMeasuredWidth(), top + imageView.getMeasuredHeight());
            top += imageView.getMeasuredHeight();
        }

        // The more button is pinned bottomMargin above the view's bottom edge, not directly under
        // the last row; its visibility from onMeasure still decides whether it shows.
        if (!truncated || renderHints.alwaysShowMore) {
            top = height - bottomMargin;
            top -= moreButton.getMeasuredHeight();
            moreButton.layout(left, top, left + moreButton.getMeasuredWidth(), top + moreButton.getMeasuredHeight());
        }
    }
}
