/*
 * Renders a feed item holding several child images as a tiled album card, with a title, a photo
 * count, a host line, a topic tag and action controls around the images. bind() stores the section
 * and item, switches to gallery mode when the first child has gallery customizations, and fills
 * the text and action views. On phones an item action bar replaces the share, flip, count, host
 * and attribution views. onMeasure works out the height left for images, picks a Group of areas on
 * its first pass and creates one media view per grouped item. onLayout and layoutGallery then
 * place each view at its area's fractional position; bind must run before measuring because
 * onMeasure reads feedItem.
 */
package flipboard.gui.section.item;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import butterknife.ButterKnife;

import flipboard.app.FlipboardApplication;
import flipboard.app.R;
import flipboard.gui.FLButton;
import flipboard.gui.FLMediaView;
import flipboard.gui.FLStaticTextView;
import flipboard.gui.FLTextView;
import flipboard.gui.TopicTagView;
import flipboard.gui.section.Attribution;
import flipboard.gui.section.Group;
import flipboard.gui.section.ItemActionBar;
import flipboard.gui.section.SectionPageTemplates;
import flipboard.model.Ad;
import flipboard.model.CustomizationsRenderHints;
import flipboard.model.FeedItem;
import flipboard.model.FeedSectionLink;
import flipboard.model.SectionPageTemplate;
import flipboard.service.FLAdManager;
import flipboard.service.FlipboardUrlHandler;
import flipboard.service.Section;
import flipboard.toolbox.Format;
import flipboard.toolbox.HttpUtil;
import flipboard.toolbox.JavaUtil;
import flipboard.util.Load;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Media view i always pairs with area i of group.template for the current orientation, in both
 * measuring and layout.
 */
public class AlbumItemView extends ViewGroup implements SectionViewHolder {
    /**
     * Set to true only in bind; nothing in this class sets it back to false.
     */
    private boolean galleryMode = false;
    /**
     * Created once, when group is first chosen in onMeasure, with one entry per item in
     * group.items.
     */
    private ArrayList<FLMediaView> mediaViews;
    /**
     * Null until the first measure pass; once set, later passes keep the same layout.
     */
    private Group group;
    /**
     * Inflated on first use by setGalleryFooter and added as a child once; later calls reuse it.
     */
    private View galleryFooter;
    /**
     * Stays 0 unless bind finds a gallery title hint; it is subtracted from the image height and
     * added back in the portrait test.
     */
    private int galleryFooterHeight = 0;
    /**
     * Kept so media views created later in onMeasure get the same listener as the card.
     */
    private View.OnClickListener clickListener;
    final int edgeSpacing = getResources().getDimensionPixelSize(R.dimen.item_space);
    /**
     * Gap between neighbouring tiles: any tile not on the left or top edge loses this much size
     * and gains this much offset.
     */
    final int areaSpacing = getResources().getDimensionPixelSize(R.dimen.album_area_spacing);
    Section section;
    FeedItem feedItem;

    public AlbumItemView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
    }

    @Override protected void onFinishInflate() {
        super.onFinishInflate();
        ((Activity) getContext()).registerForContextMenu(this);
        setPadding(0, 0, 0, 0);
        // Binding fills the public view fields declared further down, so it must come before the
        // visibility changes below.
        ButterKnife.bind(this);

        // Phones hide the icon row, host line and attribution in favour of the action bar; tablets
        // hide the action bar.
        if (!FlipboardApplication.instance.isTablet2()) {
            share.setVisibility(GONE);
            flipIt.setVisibility(GONE);
            imageCount.setVisibility(GONE);
            hostMention.setVisibility(GONE);
            attribution.setVisibility(GONE);
        } else {
            itemActionBar.setVisibility(GONE);
        }
    }

    @Override
    public final void bind(Section section, FeedItem feedItem) {
        this.section = section;
        this.feedItem = feedItem;

        // Only the first child decides gallery mode; an item with no children always takes the
        // normal path.
        if (feedItem.getItems().size() > 0 && feedItem.getItems().get(0).getGalleryCustomizations() != null) {
            title.setVisibility(GONE);
            share.setVisibility(GONE);
            flipIt.setVisibility(GONE);
            imageCount.setVisibility(GONE);
            hostMention.setVisibility(GONE);
            itemActionBar.setVisibility(GONE);
            attribution.setVisibility(GONE);

            galleryMode = true;
            CustomizationsRenderHints hints = feedItem.getItems().get(0).getItemRenderHints();
            // The footer height is set only when a gallery title hint exists, so without one no
            // footer is created and the images keep the full height.
            if (hints != null && hints.getGalleryTitle() != null) {
                galleryFooterHeight = getResources().getDimensionPixelSize(R.dimen.album_gallery_footer_height);
                setGalleryFooter(hints);
            }
        } else {
            // The tags let the share and flip click handlers find the item they act on.
            share.setTag(feedItem);
            flipIt.setTag(feedItem);
            attribution.bind(section, feedItem);
        }

        title.setText(feedItem.getTitle());
        setTag(feedItem);


        // For a status primary item with no detail section link, each non-null child that has no
        // referrers gets the primary as its single referrer; children that already have referrers
        // keep them.
        if (feedItem.getPrimaryItem().getDetailSectionLink() == null) {
            FeedItem primary = feedItem.getPrimaryItem();
            if (primary.isStatus()) {
                for (FeedItem child : feedItem.getItems()) {
                    if (child != null && child.getReferredByItems() == null) {
                        child.setReferredByItems(Collections.singletonList(primary));
                    }
                }
            }
        }

        // Shows the larger of the reported total and the loaded child count: total 12 with 5
        // children shows 12, total 0 with 3 children shows 3, and the count is hidden only when
        // both are 0.
        int deduplicatedCount = Math.max(feedItem.getTotalCount(), feedItem.getItems().size());
        if (deduplicatedCount > 0) {
            imageCount.setText(Format.format(getContext().getString(R.string.n_photos_format), deduplicatedCount));
            imageCount.setTag(feedItem);
        } else {
            imageCount.setVisibility(GONE);
        }

        // The host line uses the original item's display name first, otherwise the domain of its
        // source URL; with neither, the host view keeps its current visibility.
        if (FlipboardApplication.instance.isTablet2()) {
            FeedItem item = feedItem.getPrimaryItem();
            item = item.findOriginal();
            String host = null;
            if (item.getHostDisplayName() != null) {
                host = item.getHostDisplayName();
            } else if (item.getSourceURL() != null) {
                host = HttpUtil.getDomain(item.getSourceURL());
            } else if (item.getSourceURL() != null) {
                host = HttpUtil.getDomain(item.getSourceURL());
            }
            if (host != null) {
                hostMention.setVisibility(VISIBLE);
                hostMention.setText(host);
            }
        } else {
            itemActionBar.bind(section, feedItem);
        }
        final FeedSectionLink topicSectionLink = feedItem.getTopicSectionLink();
        // The topic tag is shown only when the link exists and has a non-empty title.
        if (topicSectionLink != null && !TextUtils.isEmpty(topicSectionLink.title)) {
            topicTagView.bindTopic(section, feedItem, topicSectionLink);
            topicTagView.setVisibility(View.VISIBLE);
        } else {
            topicTagView.setVisibility(View.GONE);
        }
        topicTagView.setSelected(true);
    }

    /**
     * Fills the footer from the render hints; each part is hidden when its hint is empty, and
     * nothing here makes a hidden part visible again.
     */
    private void setGalleryFooter(CustomizationsRenderHints hints) {
        if (galleryFooter == null) {
            LayoutInflater inflater = LayoutInflater.from(getContext());
            galleryFooter = inflater.inflate(R.layout.album_gallery_footer, this, false);
            addView(galleryFooter);
        }

        FLTextView title = (FLTextView) galleryFooter.findViewById(R.id.gallery_view_footer_title);
        FLTextView description = (FLTextView) galleryFooter.findViewById(R.id.gallery_view_footer_description);
        Button clickOut = (Button) galleryFooter.findViewById(R.id.gallery_view_footer_clickout);

        String hintDesc = hints.getGalleryDescription();
        if (TextUtils.isEmpty(hintDesc)) {
            description.setVisibility(GONE);
        } else {
            description.setText(hintDesc);
        }

        String hintTitle = hints.getGalleryTitle();
        if (TextUtils.isEmpty(hintTitle)) {
            title.setVisibility(GONE);
        } else {
            title.setText(hintTitle);
        }

        final String clickButtonText = hints.getGalleryClickOutButtonText();
        final String clickButtonUrl = hints.getGalleryClickOutButtonURL();
        // The click-out button needs both a label and a URL; if either is empty it stays hidden.
        if (TextUtils.isEmpty(clickButtonText) || TextUtils.isEmpty(clickButtonUrl)) {
            clickOut.setVisibility(GONE);
        } else {
            clickOut.setText(clickButtonText);
            clickOut.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // An item with an ad opens the URL through the ad manager and reports the
                    // click; otherwise the in-app URL handler tries first, and an ACTION_VIEW
                    // intent is the fallback when it declines.
                    Ad ad = feedItem.getFlintAd();
                    if (ad != null) {
                        // if we have an ad, go open the clickout with ad
                        FLAdManager.openAdLink(getContext(), section, ad, clickButtonUrl);
                        FLAdManager.trackClick(ad.click_value, ad.click_tracking_urls);
                    } else {
                        if (!FlipboardUrlHandler.handleUrl(getContext(), Uri.parse(clickButtonUrl), "advertisement",
                                null)) {
                            getContext().startActivity(new Intent(Intent.ACTION_VIEW).setData(Uri.parse(clickButtonUrl)));
                        }
                    }
                }
            });
        }
    }

    @Override
    public void setOnClickListener(OnClickListener click) {
        // Stored as well, because media views created in the first measure pass copy this
        // listener; a listener set after that pass does not reach them.
        super.setOnClickListener(click);
        clickListener = click;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The view takes the full spec sizes as its own size, whatever the spec modes.
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        setMeasuredDimension(width, height);

        // From here on, children are bounded by the card size with AT_MOST specs.
        widthMeasureSpec = MeasureSpec.makeMeasureSpec(width, MeasureSpec.AT_MOST);
        heightMeasureSpec = MeasureSpec.makeMeasureSpec(height, MeasureSpec.AT_MOST);

        if (FlipboardApplication.instance.isTablet2()) {
            share.measure(widthMeasureSpec, heightMeasureSpec);
            flipIt.measure(widthMeasureSpec, heightMeasureSpec);
            imageCount.measure(widthMeasureSpec, widthMeasureSpec);
        }

        // The topic tag may use any height it needs.
        topicTagView.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(height, MeasureSpec.UNSPECIFIED));

        // The title gets what is left of the width after the icon row and four edge gaps.
        int titleWidth = width - edgeSpacing - share.getMeasuredHeight() - edgeSpacing - flipIt.getMeasuredWidth() - edgeSpacing - imageCount.getMeasuredWidth() - edgeSpacing;
        int titleLength = feedItem.getTitle() != null ? feedItem.getTitle().length() : 0;
        if (!FlipboardApplication.instance.isTablet2()) {
            // On phones, titles of 80 or more characters get the regular text size and shorter
            // ones the medium size, before the title is measured.
            if (titleLength >= 80) {
                title.setTextSize2(0, getContext().getResources().getDimensionPixelSize(R.dimen.text_size_title_regular));
            } else {
                title.setTextSize2(0, getContext().getResources().getDimensionPixelSize(R.dimen.text_size_title_medium));
            }
        }
        // Title position is at x: edgeSpacing, y: edgeSpacing.
        title.measure(MeasureSpec.makeMeasureSpec(titleWidth, MeasureSpec.AT_MOST), heightMeasureSpec);
        if (FlipboardApplication.instance.isTablet2()) {
            hostMention.measure(MeasureSpec.makeMeasureSpec(titleWidth, MeasureSpec.AT_MOST), heightMeasureSpec);
        }

        // From this point titleWidth holds a height: the title plus the host line.
        titleWidth = title.getMeasuredHeight() + hostMention.getMeasuredHeight();
        int aboveAttribution = JavaUtil.max(new int[]{share.getMeasuredHeight(), flipIt.getMeasuredHeight(), imageCount.getMeasuredHeight()});

        // The image height depends on the mode. Example on a tablet with height 800, title block
        // 120, icon row 60, attribution 50 and edgeSpacing 10: 800 - max(120, 60) - 50 - 20 = 610.
        int availableContentHeight;
        if (galleryMode) {
            availableContentHeight = galleryFooter == null ? height : height - galleryFooterHeight;
        } else if (FlipboardApplication.instance.isTablet2()) {
            int attributionWidth = width - 2 * edgeSpacing;
            attribution.measure(MeasureSpec.makeMeasureSpec(attributionWidth, MeasureSpec.EXACTLY), heightMeasureSpec);
            availableContentHeight = height - Math.max(titleWidth, aboveAttribution) - attribution.getMeasuredHeight() - 2 * edgeSpacing;
        } else {
            itemActionBar.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(height, MeasureSpec.AT_MOST));
            availableContentHeight = height - titleWidth - itemActionBar.getMeasuredHeight() - edgeSpacing;
        }
        // The footer height is added back so the footer alone does not change orientation.
        // Example: width 600, content height 500 and footer 120 give 600 < 620, so portrait.
        boolean portraitMode = width < availableContentHeight + galleryFooterHeight;

        // Template choice and media view creation happen only on the first pass; later passes only
        // measure.
        if (group == null) {
            List<SectionPageTemplate> trimmedTemplates = SectionPageTemplates.templates;

            if (galleryMode) {
                // use the items' gallery frames to size the areas
                List<SectionPageTemplate.Area> trimmedAreas = new ArrayList<SectionPageTemplate.Area>();
                List<FeedItem> framedItems = new ArrayList<FeedItem>();
                for (int i = 0; i < feedItem.getItems().size(); i++) {
                    FeedItem item = feedItem.getItems().get(i);
                    if (item.getGalleryCustomizations() != null && !item.getGalleryCustomizations().isEmpty()) {
                        List<Float> frame = item.getGalleryCustomizations().get(0).getFrame();
                        if (frame != null && frame.size() == 4) {
                            SectionPageTemplate.Area area = new SectionPageTemplate.Area(frame.get(0), frame.get(1), frame.get(2), frame.get(3), true, false, false);
                            trimmedAreas.add(area);
                            framedItems.add(item);
                        }
                    }
                }

                SectionPageTemplate t = new SectionPageTemplate("StoryBoard", "Custom StoryBoard Layout", Collections.singletonList("Custom"), 0, 0, width, availableContentHeight, 0, trimmedAreas, null, true, true, false);
                group = new Group(section, t, framedItems, null, portraitMode, width, availableContentHeight, true);
                // Clearing the template list skips the scoring loop, so the custom layout is kept.
                trimmedTemplates = null;
            }

            // Each template with more than one area is scored, and single-area templates are tried
            // only when the item has at most one child. The highest score wins, and on a tie the
            // first one stays.
            int maxScore = Integer.MIN_VALUE;
            if (trimmedTemplates != null) {
                for (SectionPageTemplate template : trimmedTemplates) {
                    if (template.getAreas().size() > 1 || feedItem.getItems().size() <= 1) {
                        Group templateGroup = new Group(section, template, feedItem.getItems(), null, portraitMode, width, availableContentHeight, false);
                        if (templateGroup.score > maxScore) {
                            group = templateGroup;
                            maxScore = templateGroup.score;
                        }
                    }
                }
            }

            // One media view is inflated per grouped item, loaded with that item's image, tagged
            // with it and added as a child.
            mediaViews = new ArrayList<FLMediaView>(group.items.size());
            for (int i = 0, size = group.items.size(); i < size; i++) {
                FLMediaView mediaView = (FLMediaView) inflate(getContext(), R.layout.item_album_image, null);
                mediaViews.add(mediaView);

                if (clickListener != null) {
                    mediaView.setTag(group.items.get(i));
                    mediaView.setOnClickListener(clickListener);
                }

                FeedItem item = group.items.get(i);
                Load.with(getContext()).load(item.getAvailableImage()).into(mediaView);
                mediaView.setTag(item);

                addView(mediaView);
            }
            // Keeps the topic tag drawn above the media views that were just added.
            bringChildToFront(topicTagView);
        }

        // Each tile's size is its area fraction times the content size, clipped to the space left
        // and reduced by areaSpacing away from the left or top edge. Example: width 600, area x
        // 0.5 and w 0.5 gives x 300, w 300, min(300, 300) = 300, and 300 - areaSpacing.
        for (int i = 0, size = mediaViews.size(); i < size; i++) {
            View mediaView = mediaViews.get(i);
            SectionPageTemplate.Area area = group.template.getAreas(portraitMode).get(i);
            int w = (int) (area.getWidth(portraitMode) * width);
            int h = (int) (area.getHeight(portraitMode) * availableContentHeight);
            int x = (int) (area.getX(portraitMode) * width);
            int y = (int) (area.getY(portraitMode) * availableContentHeight);
            int availableWidth = Math.min(width - x, w);
            int availableHeight = Math.min(availableContentHeight - y, h);
            if (area.getX(portraitMode) > 0) {
                availableWidth -= areaSpacing;
            }
            if (area.getY(portraitMode) > 0) {
                availableHeight -= areaSpacing;
            }
            mediaView.measure(MeasureSpec.makeMeasureSpec(availableWidth, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(availableHeight, MeasureSpec.EXACTLY));
        }

        // The footer gets the full width and exactly the footer height.
        if (galleryFooter != null) {
            galleryFooter.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(galleryFooterHeight, MeasureSpec.EXACTLY));
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        int width = right - left;
        int height = bottom - top;
        int x = edgeSpacing;
        int y = edgeSpacing;
        // Tablet layout: title and host line at top left, icons at top right, attribution below
        // both, and images filling the rest.
        if (FlipboardApplication.instance.isTablet2()) {
            // Title on the left, share, flipit, imagecount icons on the right.
            int bottomOfTitle = y + title.getMeasuredHeight();
            title.layout(x,
                    y,
                    x + this.title.getMeasuredWidth(),
                    bottomOfTitle);
            int bottomOfHostMention = bottomOfTitle + hostMention.getMeasuredHeight();
            if (hostMention.getVisibility() != GONE) {
                hostMention.layout(x,
                        bottomOfTitle,
                        x + this.hostMention.getMeasuredWidth(),
                        bottomOfHostMention);
            }

            x = width - edgeSpacing;
            y = edgeSpacing;
            // Icon row height is edgeSpacing plus the tallest icon; for example y 10 and tallest
            // icon 40 give 50.
            int iconHeightWithPadding = y + JavaUtil.max(new int[]{share.getMeasuredHeight(), flipIt.getMeasuredHeight(), imageCount.getMeasuredHeight()});
            // Lay out the icons right to left.
            View[] icons = new View[]{share, flipIt, imageCount};
            // Icons go right to left in array order, so share is rightmost, then flipIt, then
            // imageCount, each edgeSpacing apart.
            for (View icon : icons) {
                int left2 = x - icon.getMeasuredWidth();
                // Each icon is centred at half the row height plus y: with the numbers above, 25 +
                // 10 = 35.
                int centerY = iconHeightWithPadding / 2 + y;
                icon.layout(left2,
                        centerY - icon.getMeasuredHeight() / 2,
                        x,
                        centerY + icon.getMeasuredHeight() / 2);
                x = left2 - edgeSpacing;
            }
            // The attribution starts below whichever is lower, the icon row or the host line.
            y = Math.max(iconHeightWithPadding, bottomOfHostMention);
            int bottomOfAttribution = y + attribution.getMeasuredHeight();
            attribution.layout(edgeSpacing, y, edgeSpacing + attribution.getMeasuredWidth(), bottomOfAttribution);
            // Gallery area.
            y = bottomOfAttribution + edgeSpacing;
            int availableContentHeight = height - y;
            layoutGallery(y, width, availableContentHeight);
        } else if (galleryMode) {
            // Gallery mode: the images fill everything above the footer, and the footer sits flush
            // at the bottom.
            if (galleryFooter != null) {
                int galleryTop = height - galleryFooter.getMeasuredHeight();
                int galleryContentHeight = galleryTop;
                layoutGallery(0, width, galleryContentHeight);
                galleryFooter.layout(0, galleryTop, galleryFooter.getMeasuredWidth(), galleryTop + galleryFooter.getMeasuredHeight());
            } else {
                layoutGallery(0, width, height);
            }
        } else {
            // Phone layout stacks upward from the bottom: action bar, then attribution, then
            // title, with the images in the space above.
            int itemBarTop = height - itemActionBar.getMeasuredHeight();
            itemActionBar.layout(0, itemBarTop, itemActionBar.getMeasuredWidth(), itemBarTop + itemActionBar.getMeasuredHeight());

            int titleBottom = itemBarTop - attribution.getMeasuredHeight();
            attribution.layout(0, titleBottom, width, itemBarTop);

            int galleryBottom = titleBottom - title.getMeasuredHeight();
            title.layout(edgeSpacing, galleryBottom, edgeSpacing + title.getMeasuredWidth(), titleBottom);

            int galleryContentHeight = galleryBottom - edgeSpacing;
            layoutGallery(0, width, galleryContentHeight);

            // The topic tag's bottom sits two edge gaps above the title's top, at the left edge
            // gap.
            int tagHeight = galleryBottom - 2 * edgeSpacing;
            topicTagView.layout(edgeSpacing, tagHeight - topicTagView.getMeasuredHeight(), edgeSpacing + topicTagView.getMeasuredWidth(), tagHeight);
        }
    }

    /**
     * Places each media view at its area's fractional position inside a block starting at top. The
     * orientation test matches onMeasure's formula, and the areaSpacing offsets match the size
     * reductions made there, so tiles keep their gaps.
     */
    private void layoutGallery(int top, int width, int height) {
        boolean portraitMode = width < height + galleryFooterHeight;
        for (int i = 0, size = mediaViews.size(); i < size; i++) {
            View mediaView = mediaViews.get(i);
            SectionPageTemplate.Area area = group.template.getAreas(portraitMode).get(i);
            int x = (int) (area.getX(portraitMode) * width);
            if (area.getX(portraitMode) > 0) {
                x += areaSpacing;
            }
            int y = (int) (area.getY(portraitMode) * height);
            if (area.getY(portraitMode) > 0) {
                y += areaSpacing;
            }
            y += top;
            mediaView.layout(x, y, x + mediaView.getMeasuredWidth(), y + mediaView.getMeasuredHeight());
        }
    }

    @Override
    public FeedItem getItem() {
        return feedItem;
    }

    @Override
    public View getView() {
        return this;
    }

    public View share;
    public View flipIt;
    public Attribution attribution;
    public FLStaticTextView title;
    public FLButton imageCount;
    TopicTagView topicTagView;
    public FLStaticTextView hostMention;
    public ItemActionBar itemActionBar;

    /**
     * Only action 0 maps to a view: flipIt on tablets, otherwise the action bar's matching button;
     * every other action returns null.
     */
    @Override
    public final View getActionView(int action) {
        switch (action) {
            case 0:
                if (FlipboardApplication.instance.isTablet2()) {
                    return flipIt;
                }
                return itemActionBar.findActionButton(action);
            default:
                return null;
        }
    }

    @Override
    public final boolean isSticky() {
        return false;
    }

    @Override
    public final void setActionClickListener(int action, OnClickListener clickListener) {
        // Actions with no view are ignored.
        View view = getActionView(action);
        if (view != null) {
            view.setOnClickListener(clickListener);
        }
    }

    @Override
    public final boolean setContentTopPadding(int padding) {
        return false;
    }
}
