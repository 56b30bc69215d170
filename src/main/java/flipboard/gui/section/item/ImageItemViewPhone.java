/*
 * Lays out one feed item as a phone-sized card: a full-width image with an optional play button, a
 * topic tag, a caption line, a service icon and an action bar pinned to the bottom. bind fills the
 * children from a FeedItem and Section. onMeasure then decides, from the image's aspect ratio and
 * the fullBleed flag, whether the image covers the whole card. That decision is kept in
 * imageFillsHeight and drives the text colors, the bottom gradient, the placement in onLayout and
 * isSticky. Taps and long presses on the image are forwarded to the card itself, which is
 * registered for a context menu. bind must run before the first measure pass, because onMeasure
 * reads feedItem without a null check.
 */
package flipboard.gui.section.item;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.support.v4.content.ContextCompat;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import butterknife.ButterKnife;

import flipboard.app.R;

import flipboard.app.FlipboardApplication;
import flipboard.gui.FLMediaView;
import flipboard.gui.FLTextView;
import flipboard.gui.TopicTagView;
import flipboard.gui.section.ItemActionBar;
import flipboard.gui.section.ItemDisplayUtil;
import flipboard.model.ConfigService;
import flipboard.model.FeedItem;
import flipboard.model.FeedSectionLink;
import flipboard.model.Image;
import flipboard.service.FlipboardManager;
import flipboard.service.Section;
import flipboard.toolbox.AndroidUtil;
import flipboard.util.FLTextUtil;
import flipboard.util.Load;

public class ImageItemViewPhone extends ViewGroup implements View.OnClickListener, View.OnLongClickListener, SectionViewHolder {
    /**
     * Horizontal inset in pixels, used for the topic tag's left edge in onLayout.
     */
    private final int sideMargin = getResources().getDimensionPixelSize(R.dimen.item_side_margin);
    FeedItem feedItem;
    FLMediaView mediaView;
    View bottomGradient;
    ItemActionBar itemActionBar;
    TopicTagView topicTagView;
    ImageButton videoButton;
    LinearLayout attributionWrapper;
    FLMediaView serviceIconView;
    FLTextView titleView;

    /**
     * Vertical gap in pixels, read in onFinishInflate. It is reserved below the image during
     * measuring and lifts the topic tag off the image or attribution bottom.
     */
    private int bottomSpacing;
    /**
     * When true, the overlay text and action bar use inverted (white) colors even if the image
     * does not fill the card.
     */
    private boolean inverted;
    /**
     * Forces imageFillsHeight whenever the item has an image; with no image, it instead adds
     * topInset to the top padding in onLayout.
     */
    private boolean fullBleed;
    /**
     * Result of the last onMeasure; false until the first pass, and whenever the item has no
     * available image.
     */
    private boolean imageFillsHeight;
    /**
     * Extra top offset in pixels, applied only in the fullBleed layout case where the image does
     * not fill.
     */
    int topInset;
    private Section section;

    public ImageItemViewPhone(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        // The context must be an Activity or the cast that follows throws. Registering the card
        // for a context menu is what lets the forwarded long press open one.
        super.onFinishInflate();
        ((Activity)getContext()).registerForContextMenu(this);

        // The image is looked up directly so its click and long-click listeners can forward to
        // this card (see onClick and onLongClick).
        mediaView = (FLMediaView) findViewById(R.id.image);
        mediaView.setOnClickListener(this);
        mediaView.setOnLongClickListener(this);

        bottomSpacing = getResources().getDimensionPixelSize(R.dimen.item_space);
        ButterKnife.bind(this);
    }

    @Override
    public final void bind(Section section, FeedItem feedItem) {
        this.feedItem = feedItem;
        this.section = section;
        // setTag makes the bound item reachable from the View itself.
        setTag(feedItem);

        // Video items get a play overlay created here and appended as a child. onMeasure and
        // onLayout center it on the image whenever videoButton is non-null.
        if (feedItem.isVideo()) {
            videoButton = new ImageButton(getContext());
            videoButton.setBackgroundDrawable(null);
            videoButton.setImageResource(R.drawable.audio_play_overlay);
            videoButton.setOnClickListener(this);
            addView(videoButton);
        }

        // Without a usable image URL, the gray placeholder color is shown directly instead of
        // starting a load.
        Image image = feedItem.getAvailableImage();
        if (image != null && image.hasValidUrl()) {
            Load.createLoader(getContext()).placeholder(R.color.gray_placeholder).load(image).into(mediaView);
        } else {
            mediaView.setImageResource(R.color.gray_placeholder);
        }

        itemActionBar.bind(section, feedItem);
        // For a retweet with text, the original's plain text becomes the action bar caption and
        // titleView is left as it is. Otherwise titleView gets the joined title, author and source
        // line.
        if (feedItem.getPrimaryItem().isRetweetText()) {
            String text = feedItem.getPrimaryItem().findOriginal().getPlainText();
            if (!TextUtils.isEmpty(text)) {
                itemActionBar.setCaptionText(text);
            }
        } else {
            titleView.setText(generateCaption(feedItem));
        }
        FeedSectionLink topicSectionLink = feedItem.getTopicSectionLink();
        // The topic tag is shown only when the item has a topic link with a non-empty title.
        if (topicSectionLink != null && !TextUtils.isEmpty(topicSectionLink.title)) {
            topicTagView.bindTopic(section, feedItem, topicSectionLink);
            topicTagView.setVisibility(VISIBLE);
        } else {
            topicTagView.setVisibility(GONE);
        }
        topicTagView.setSelected(true);

        // The service icon is shown only when three things hold: a config exists for the
        // original's social service, the original's service is neither twitter nor googlereader,
        // and the config has an icon. Otherwise the icon is hidden.
        FeedItem original = feedItem.getPrimaryItem().findOriginal();
        ConfigService configService = FlipboardManager.INSTANCE.getConfigService(original.socialServiceName());
        boolean displayingServiceLogo = configService != null
                && !"twitter".equals(original.getService())
                && !"googlereader".equals(original.getService())
                && configService.getIcon() != null;

        if (displayingServiceLogo) {
            Load.createLoader(getContext()).loadUrl(configService.getIcon()).into(serviceIconView);
            serviceIconView.setVisibility(VISIBLE);
        } else {
            serviceIconView.setVisibility(GONE);
        }
    }

    /**
     * Joins title, author and source with the middle-dot separator, adding a separator only when
     * something already precedes it. With title "A", no author and source "B" the result is A,
     * separator, B; with none of the three it is empty. The display-title fallback is taken only
     * when the stripped title is null, not when it is empty.
     */
    private CharSequence generateCaption(FeedItem item) {
        SpannableStringBuilder authorAndSource = new SpannableStringBuilder();
        String title = item.getStrippedTitle();
        if (title == null) {
            title = ItemDisplayUtil.getDisplayTitle(item);
        }
        if (!TextUtils.isEmpty(title)) {
            authorAndSource.append(title);
        }
        FeedItem original = item.getPrimaryItem().findOriginal();
        CharSequence author = FLTextUtil.authorText(original, section, "detail");
        if (author != null) {
            if (!TextUtils.isEmpty(authorAndSource)) {
                authorAndSource.append(getResources().getText(R.string.middle_dot_separator));
            }
            authorAndSource.append(author);
        }
        String sourceName = ItemDisplayUtil.getSourceName(item);
        if (!TextUtils.isEmpty(sourceName)) {
            if (!TextUtils.isEmpty(authorAndSource)) {
                authorAndSource.append(getResources().getText(R.string.middle_dot_separator));
            }
            authorAndSource.append(sourceName);
        }
        return authorAndSource;
    }

    @Override
    public FeedItem getItem() {
        return feedItem;
    }

    @Override
    public View getView() {
        return this;
    }

    @Override
    public final View getActionView(int index) {
        // Only index 0 maps to a view, the action bar's button at that index; every other index
        // yields null.
        switch (index) {
            case 0:
                return itemActionBar.findActionButton(index);
            default:
                return null;
        }
    }

    @Override
    public final void setActionClickListener(int index, OnClickListener clickListener) {
        // Only index 0 receives the listener, and only if the action bar has a button there.
        switch (index) {
            case 0:
                View view = itemActionBar.findActionButton(index);
                if (view != null) {
                    view.setOnClickListener(clickListener);
                }
                break;
        }
    }

    @Override
    public final boolean setContentTopPadding(int pad) {
        return true;
    }

    @Override
    public final boolean isSticky() {
        return imageFillsHeight;
    }

    public void setInverted(boolean inverted) {
        this.inverted = inverted;
    }

    public void setIsFullBleed(boolean fullBleed) {
        this.fullBleed = fullBleed;
    }

    /**
     * Compares the image's aspect ratio with a screen area given as fractions of display width and
     * height. Density divides both sides, so the ratio equals the pixel ratio. Example: a
     * 1080x1920 display with fractions 1 and 0.5 gives 1080/960 = 1.125; an image of ratio 1.5
     * differs by 0.375 and matches. An item with no image never matches.
     */
    public static boolean matchesAspectRatio(FeedItem item, float availableWidth, float availableHeight) {
        boolean result = false;
        Image image = item.getAvailableImage();
        if (image != null) {
            float density = FlipboardApplication.instance.getResources().getDisplayMetrics().density;
            // ratios are in DPIs
            float canvasRatio = (AndroidUtil.getDisplayWidth() * availableWidth / density) / (AndroidUtil.getDisplayHeight() * availableHeight / density);
            result = Math.abs(image.aspectRatio() - canvasRatio) < 0.4f;
        }
        return result;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int myWidth = MeasureSpec.getSize(widthMeasureSpec);
        int myHeight = MeasureSpec.getSize(heightMeasureSpec);

        int availableWidth = myWidth - getPaddingLeft() - getPaddingRight();
        int availableHeight = myHeight - getPaddingTop() - getPaddingBottom();

        // The action bar and attribution are measured first because the gradient height and the
        // image's height limit below depend on their measured heights.
        itemActionBar.measure(
                MeasureSpec.makeMeasureSpec(myWidth, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(myHeight, MeasureSpec.AT_MOST));

        measureChild(attributionWrapper, widthMeasureSpec, heightMeasureSpec);

        float aspect = (float) myWidth / (float) myHeight;
        Image image = feedItem.getAvailableImage();
        if (image != null) {
            // Example for a 1080x1600 card (aspect 0.675): a 1200x800 image (1.5) exceeds it by
            // 0.825 and does not fill, while an 800x1200 image (0.667) fills. Because the
            // difference is signed, any image narrower than the card fills.
            float imageAspect = (float)image.getOriginal_width() / (float)image.getOriginal_height();
            // if the image's aspect ratio exceeds the container's by less than 0.4f, it fills the whole view
            // and the content drawn over it is inverted
            imageFillsHeight = fullBleed || (imageAspect - aspect) < 0.4f;
        } else {
            imageFillsHeight = false;
        }

        // Inverted colors follow either the fill decision or the explicit inverted flag. The
        // title's link colors and text color are updated together so they stay matched.
        boolean invert = imageFillsHeight || inverted;
        itemActionBar.setInverted(invert);
        titleView.updateLinkColors(invert);
        titleView.setTextColor(invert ? Color.WHITE : ContextCompat.getColor(getContext(), R.color.text_black));

        // Filling: the image takes the full padded area, and a gradient 1.5 times the action bar's
        // height (150 px for a 100 px bar) is shown at its bottom.
        if (imageFillsHeight) {
            // Skip the action bar
            mediaView.measure(MeasureSpec.makeMeasureSpec(availableWidth, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(availableHeight, MeasureSpec.EXACTLY));
            bottomGradient.setVisibility(VISIBLE);
            int gradientHeight = (int) (itemActionBar.getMeasuredHeight() * 1.5);
            bottomGradient.measure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(gradientHeight, MeasureSpec.EXACTLY));
        } else {
            // Not filling: the image may use at most what remains after the action bar,
            // attribution and spacing, e.g. 1600 - 100 - 60 - 20 = 1420 px. The gradient is
            // hidden.
            int adjustedAvailableHeight = availableHeight - itemActionBar.getMeasuredHeight() - attributionWrapper.getMeasuredHeight() - bottomSpacing;
            mediaView.measure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(adjustedAvailableHeight, MeasureSpec.AT_MOST));
            bottomGradient.setVisibility(GONE);
        }

        // A hidden topic tag is not measured; onLayout also skips it when GONE.
        if (topicTagView.getVisibility() == VISIBLE) {
            topicTagView.measure(MeasureSpec.makeMeasureSpec(myWidth, MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(myHeight, MeasureSpec.UNSPECIFIED));
        }

        if (videoButton != null) {
            videoButton.measure(MeasureSpec.makeMeasureSpec(availableWidth, MeasureSpec.AT_MOST),
                    MeasureSpec.makeMeasureSpec(availableHeight, MeasureSpec.AT_MOST));
        }
        // The card always takes the exact sizes it was offered, whatever the spec modes.
        setMeasuredDimension(myWidth, myHeight);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        // myHeight excludes both paddings. The action bar and attribution are stacked upward from
        // it at x 0, without the left padding.
        int myHeight = bottom - top - getPaddingTop() - getPaddingBottom();

        int paddingLeft = getPaddingLeft();
        int paddingTop = getPaddingTop();

        int itemActionBottom = myHeight - itemActionBar.getMeasuredHeight();
        itemActionBar.layout(0, itemActionBottom, itemActionBar.getMeasuredWidth(), itemActionBottom + itemActionBar.getMeasuredHeight());

        attributionWrapper.layout(0, itemActionBottom - attributionWrapper.getMeasuredHeight(), attributionWrapper.getMeasuredWidth(), itemActionBottom);
        // Top of the attribution row, the lowest edge the image area may use.
        int caownViewBottom = itemActionBottom - attributionWrapper.getMeasuredHeight();

        if (!imageFillsHeight) {
            if (fullBleed) {
                // Leave room for the top inset
                paddingTop += topInset;
            }
            // Centers the image in the band from paddingTop to bottomSpacing above the
            // attribution, clamped so it never starts above paddingTop. Example: paddingTop 0,
            // attribution top 1440 and spacing 20 give a center of 710, so an 800 px image starts
            // at 310, while a 1500 px image is clamped to 0.
            int topPadding = (caownViewBottom - bottomSpacing - paddingTop) / 2 + paddingTop;
            int mediaViewTop = Math.max(topPadding - mediaView.getMeasuredHeight() / 2, paddingTop);
            mediaView.layout(paddingLeft, mediaViewTop,
                    paddingLeft + mediaView.getMeasuredWidth(), mediaViewTop + mediaView.getMeasuredHeight());
            if (topicTagView.getVisibility() != GONE) {
                // The tag's bottom sits bottomSpacing above the image's bottom edge.
                int bottom2 = mediaViewTop - bottomSpacing + mediaView.getMeasuredHeight();
                topicTagView.layout(sideMargin, bottom2 - topicTagView.getMeasuredHeight(), sideMargin + topicTagView.getMeasuredWidth(), bottom2);
            }
        } else {
            mediaView.layout(paddingLeft, paddingTop,
                    paddingLeft + mediaView.getMeasuredWidth(), paddingTop + mediaView.getMeasuredHeight());
            if (topicTagView.getVisibility() != GONE) {
                // With the image filling the card, the tag sits bottomSpacing above the
                // attribution row instead.
                int bottom2 = caownViewBottom - bottomSpacing;
                topicTagView.layout(sideMargin, bottom2 - topicTagView.getMeasuredHeight(), sideMargin + topicTagView.getMeasuredWidth(), bottom2);
            }
        }
        // The gradient is anchored to the image's bottom, so it is laid out after the image.
        if (bottomGradient.getVisibility() == VISIBLE) {
            bottomGradient.layout(0, mediaView.getBottom() - bottomGradient.getMeasuredHeight(),
                    bottomGradient.getMeasuredWidth(), mediaView.getBottom());
        }

        if (videoButton != null) {
            // The play button is centered on the image's measured size; x is counted from 0 rather
            // than from the image's left edge.
            int tvx = (mediaView.getMeasuredWidth() / 2) - (videoButton.getMeasuredWidth() / 2);
            int tvy = mediaView.getTop() + (mediaView.getMeasuredHeight() / 2) - (videoButton.getMeasuredHeight() / 2);
            videoButton.layout(tvx, tvy, tvx + videoButton.getMeasuredWidth(), tvy + videoButton.getMeasuredHeight());
        }
    }

    @Override
    public void onClick(View v) {
        // Taps on the image or play button are reported as a click on the whole card, so listeners
        // set on the card handle them.
        performClick();
    }

    @Override
    public boolean onLongClick(View v) {
        // Long presses become the card's long click, which opens the context menu registered in
        // onFinishInflate.
        return performLongClick();
    }
}
