/*
 * Lays out one feed item as a tablet card: the image fills the whole padded area, and the
 * attribution, source caption and title are stacked over its bottom-left corner, with a gradient
 * at its bottom. bind fills the children from the FeedItem and keeps the Section for onMeasure. On
 * a pass narrower than 300 dp, onMeasure replaces the attribution with a smaller layout and
 * rebinds it, once. The attribution is always set to inverted. The card offers no action views,
 * ignores top padding and is never sticky.
 */
package flipboard.gui.section.item;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import flipboard.app.R;

import flipboard.gui.FLMediaView;
import flipboard.gui.FLStaticTextView;
import flipboard.gui.FLTextView;
import flipboard.gui.section.Attribution;
import flipboard.gui.section.ItemDisplayUtil;
import flipboard.model.FeedItem;
import flipboard.model.Image;
import flipboard.service.Section;
import flipboard.util.Load;

public class ImageItemViewTablet extends ViewGroup implements View.OnClickListener, View.OnLongClickListener, SectionViewHolder {
    /**
     * Horizontal and bottom inset in pixels around the attribution; the title and caption are
     * indented by it once more.
     */
    private final int sideMargin = getResources().getDimensionPixelSize(R.dimen.item_side_margin);
    FeedItem feedItem;
    FLMediaView mediaView;
    FLStaticTextView titleView;
    FLTextView captionView;
    private View bottomGradient;
    ImageButton videoButton;
    Attribution attribution;
    /**
     * Set once the narrow attribution has been swapped in, so the swap in onMeasure happens at
     * most once.
     */
    private boolean inverted;
    private Section section;

    public ImageItemViewTablet(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        // The context must be an Activity for the cast that follows. The card is registered for a
        // context menu, which the forwarded long press opens.
        super.onFinishInflate();
        ((Activity)getContext()).registerForContextMenu(this);

        mediaView = (FLMediaView) findViewById(R.id.image);
        mediaView.setOnClickListener(this);
        mediaView.setOnLongClickListener(this);

        titleView = (FLStaticTextView) findViewById(R.id.title);
        captionView = (FLTextView) findViewById(R.id.caption);

        attribution = (Attribution) findViewById(R.id.attribution);
        bottomGradient = findViewById(R.id.gradient_bottom_shadow);
    }

    @Override
    public final void bind(Section section, final FeedItem feedItem) {
        this.feedItem = feedItem;
        this.section = section;
        setTag(feedItem);

        // Video items get a play overlay that forwards its tap to the card; onLayout centers it on
        // the image.
        if (feedItem.isVideo()) {
            videoButton = new ImageButton(getContext());
            videoButton.setBackgroundDrawable(null);
            videoButton.setImageResource(R.drawable.audio_play_overlay);
            videoButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    performClick();
                }
            });
            addView(videoButton);
        }

        Image image = feedItem.getAvailableImage();
        if (image != null && image.hasValidUrl()) {
            Load.createLoader(getContext()).placeholder(R.color.gray_placeholder).load(image).into(mediaView);
        } else {
            mediaView.setImageResource(R.color.gray_placeholder);
        }
        // The stripped title is preferred, then the display title; when both are null the title
        // view is hidden.
        String titleText = feedItem.getStrippedTitle();
        if (titleText != null) {
            titleView.setText(titleText);
        } else if ((titleText = ItemDisplayUtil.getDisplayTitle(feedItem)) != null) {
            titleView.setText(titleText);
        } else {
            titleView.setVisibility(GONE);
        }


        // A non-null source name shows the caption, and tapping it opens the item's source URL
        // with an ACTION_VIEW intent.
        String sourceName = ItemDisplayUtil.getSourceName(feedItem);
        if (sourceName != null) {
            captionView.setVisibility(VISIBLE);
            captionView.setText(sourceName);
            captionView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(feedItem.getSourceURL()));
                    getContext().startActivity(intent);
                }
            });
        } else {
            captionView.setVisibility(GONE);
        }

        // onMeasure may later replace this attribution and bind the new one with the stored
        // section and item.
        attribution.bind(section, feedItem);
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
        // No action views exist, so every index yields null and setActionClickListener does
        // nothing.
        return null;
    }

    @Override
    public final void setActionClickListener(int index, OnClickListener clickListener) {
    }

    @Override
    public final boolean setContentTopPadding(int pad) {
        // Reports that the top padding was not applied.
        return false;
    }

    @Override
    public final boolean isSticky() {
        return false;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int myWidth = MeasureSpec.getSize(widthMeasureSpec);
        int myHeight = MeasureSpec.getSize(heightMeasureSpec);

        // Example: a 720 px cell at density 3 is 240 dp, below 300. The first such pass swaps in
        // attribution_small, gives it the same id and binds it to the stored section and item;
        // later passes see inverted set and skip this.
        int widthDp = (int) (((float)myWidth) / getResources().getDisplayMetrics().density);
        if (widthDp < 300 && !inverted) {
            // narrow cells swap in the inverted attribution header once
            removeView((View) attribution);
            attribution = (Attribution) View.inflate(getContext(), R.layout.attribution_small, null);
            attribution.setId(R.id.attribution);
            attribution.bind(section, feedItem);
            addView((View) attribution);
            inverted = true;
        }

        int availableWidth = myWidth - getPaddingLeft() - getPaddingRight();
        int availableHeight = myHeight - getPaddingTop() - getPaddingBottom();

        int captionTextWidth = availableWidth - sideMargin * 2;
        // Text height starts from the padded height less twice the bottom padding. The caption is
        // measured first and its height subtracted, so the title only gets what remains.
        int captionTextHeight = availableHeight - getPaddingBottom() * 2;
        attribution.setInverted(true);

        // The image takes the exact padded area; the attribution gets the width less both side
        // margins.
        mediaView.measure(MeasureSpec.makeMeasureSpec(availableWidth, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(availableHeight, MeasureSpec.EXACTLY));
        attribution.measure(MeasureSpec.makeMeasureSpec(availableWidth - sideMargin * 2, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(availableHeight - sideMargin * 2, MeasureSpec.AT_MOST));
        if (captionView.getVisibility() == VISIBLE) {
            captionView.measure(MeasureSpec.makeMeasureSpec(captionTextWidth, MeasureSpec.AT_MOST),
                    MeasureSpec.makeMeasureSpec(captionTextHeight, MeasureSpec.AT_MOST));
            captionTextHeight -= captionView.getMeasuredHeight();
        }
        if (titleView.getVisibility() == VISIBLE) {
            titleView.measure(MeasureSpec.makeMeasureSpec(captionTextWidth, MeasureSpec.AT_MOST),
                    MeasureSpec.makeMeasureSpec(captionTextHeight, MeasureSpec.AT_MOST));
            // The gradient is measured only when the title is visible. It spans 1.5 times the
            // combined text height, e.g. (80 + 40 + 60) x 1.5 = 270 px.
            int gradientHeight = (int) ((attribution.getMeasuredHeight() + captionView.getMeasuredHeight() + titleView.getMeasuredHeight()) * 1.5);
            bottomGradient.measure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(gradientHeight, MeasureSpec.EXACTLY));
        }

        if (videoButton != null) {
            videoButton.measure(MeasureSpec.makeMeasureSpec(availableWidth, MeasureSpec.AT_MOST),
                    MeasureSpec.makeMeasureSpec(availableHeight, MeasureSpec.AT_MOST));
        }
        setMeasuredDimension(myWidth, myHeight);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        int paddingLeft = getPaddingLeft();
        int paddingTop = getPaddingTop();
        // myHeight keeps the top padding, so it is the bottom edge of the content area in this
        // view's coordinates.
        int myHeight = bottom - top - getPaddingBottom();

        mediaView.layout(paddingLeft, paddingTop,
                paddingLeft + mediaView.getMeasuredWidth(), paddingTop + mediaView.getMeasuredHeight());

        int attributionX = paddingLeft + sideMargin;
        // Stacks upward from sideMargin above the bottom: attribution, then caption, then title.
        // Example: height 1000, margin 16, attribution 80 and caption 40 put the attribution at
        // 904-984, the caption at 864-904 and the title ending at 864.
        int attributionBottom = myHeight - sideMargin;
        int captionY = attributionBottom - attribution.getMeasuredHeight();
        attribution.layout(attributionX, attributionBottom - attribution.getMeasuredHeight(),
                attributionX + attribution.getMeasuredWidth(), attributionBottom);

        // Caption and title are indented one more sideMargin than the attribution.
        int captionX = attributionX + sideMargin;
        int titleY = captionY;
        if (captionView.getVisibility() == VISIBLE) {
            captionView.layout(captionX, titleY - captionView.getMeasuredHeight(),
                    captionX + captionView.getMeasuredWidth(), titleY);
            titleY -= captionView.getMeasuredHeight();
        }
        if (titleView.getVisibility() == VISIBLE) {
            titleView.layout(captionX, titleY - titleView.getMeasuredHeight(),
                    captionX + titleView.getMeasuredWidth(), titleY);
        }

        // The gradient sits on the image's bottom edge, so it is laid out after the image.
        if (bottomGradient.getVisibility() == VISIBLE) {
            bottomGradient.layout(0, mediaView.getBottom() - bottomGradient.getMeasuredHeight(),
                    bottomGradient.getMeasuredWidth(), mediaView.getBottom());
        }

        if (videoButton != null) {
            // Centered on the image; x is measured from 0, not from the image's left edge.
            int tvx = (mediaView.getMeasuredWidth() / 2) - (videoButton.getMeasuredWidth() / 2);
            int tvy = mediaView.getTop() + (mediaView.getMeasuredHeight() / 2) - (videoButton.getMeasuredHeight() / 2);
            videoButton.layout(tvx, tvy, tvx + videoButton.getMeasuredWidth(), tvy + videoButton.getMeasuredHeight());
        }
    }

    @Override
    public void onClick(View v) {
        // Taps on the image become a click on the whole card.
        performClick();
    }

    @Override
    public boolean onLongClick(View v) {
        // Long presses become the card's long click, opening the registered context menu.
        return performLongClick();
    }
}
