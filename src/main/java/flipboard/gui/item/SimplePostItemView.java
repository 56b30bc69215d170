/*
 * Draws a post preview with title, publisher, comment count, image and flip button, in one of two
 * arrangements chosen by imageMode. In mode 1 the image covers the whole view and the text is
 * light. In any other mode the image takes the right third and the text is dark. bind fills the
 * views and keeps a commentary observer on the item's primary item while the view is attached.
 * onAttachedToWindow and onDetachedFromWindow add and remove that same observer. onMeasure and
 * onLayout both branch on imageMode, and onLayout stacks the publisher row and the title upward
 * from a computed bottom line.
 */
package flipboard.gui.item;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;

import butterknife.ButterKnife;

import flipboard.app.R;
import flipboard.gui.FLChameleonImageView;
import flipboard.gui.FLMediaView;
import flipboard.gui.FLStaticTextView;
import flipboard.gui.FLViewGroup;
import flipboard.model.FeedItem;
import flipboard.model.FeedSectionLink;
import flipboard.model.Image;
import flipboard.service.Section;
import flipboard.toolbox.ColorFilterUtil;
import flipboard.util.FlipboardUtil;
import flipboard.util.Load;

/**
 * A view that displays a preview of a post with a flip button
 */
public class SimplePostItemView extends FLViewGroup implements FeedItem.CommentaryChangedObserver {
    FLMediaView imageView;
    FLStaticTextView titleTextView;
    FLStaticTextView publisherView;
    FLChameleonImageView commentaryIcon;
    FLStaticTextView commentaryCount;
    FLStaticTextView commentarySeparator;
    FLChameleonImageView flipButtonView;
    View touchFeedbackView;
    Section section;
    FeedItem item;
    String partnerId;
    String from;
    /**
     * Value 1 selects the full-background image arrangement; every other value selects the
     * side-image arrangement.
     */
    int imageMode = 0;

    public SimplePostItemView(Context context) {
        super(context);
        LayoutInflater.from(context).inflate(R.layout.simple_post_item_view, this);
        ButterKnife.bind(this);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The spec sizes are used whatever their mode, so the view always takes the full size
        // offered; the touch feedback view is forced to that exact size.
        int wrapWidth = MeasureSpec.getSize(widthMeasureSpec);
        int wrapHeight = MeasureSpec.getSize(heightMeasureSpec);
        int exactWidthSpec = MeasureSpec.makeMeasureSpec(wrapWidth, MeasureSpec.EXACTLY);
        int exactHeightSpec = MeasureSpec.makeMeasureSpec(wrapHeight, MeasureSpec.EXACTLY);

        touchFeedbackView.measure(exactWidthSpec, exactHeightSpec);
        measureChildView(flipButtonView, widthMeasureSpec, heightMeasureSpec);
        // In mode 1 the image fills the view. The title gets the width left of the flip button and
        // the height left after the taller of the publisher row and the flip button.
        if (imageMode == 1) {
            imageView.measure(exactWidthSpec, exactHeightSpec);
            int usedWidth = getOuterWidth(flipButtonView);
            measureCommentaryViews(usedWidth, widthMeasureSpec, heightMeasureSpec);
            int usedHeight = Math.max(getOuterHeight(publisherView), getOuterHeight(flipButtonView));
            measureChildWithMargins(titleTextView, widthMeasureSpec, usedWidth, heightMeasureSpec, usedHeight);
        } else {
            // For example, a 900 px width gives an image exactly 300 px wide, and the text then
            // loses max(300, flip button outer width) of width.
            int imageWidth = wrapWidth / 3;  // image is a 3rd of the view

            measureChildWithMargins(imageView, MeasureSpec.makeMeasureSpec(imageWidth, MeasureSpec.EXACTLY), 0, heightMeasureSpec, 0);
            int used = Math.max(imageView.getMeasuredWidth(), getOuterWidth(flipButtonView));
            measureCommentaryViews(used, widthMeasureSpec, heightMeasureSpec);

            measureChildWithMargins(titleTextView, widthMeasureSpec, used, heightMeasureSpec, getOuterHeight(publisherView));
        }
        setMeasuredDimension(wrapWidth, wrapHeight);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        int paddingLeft = getPaddingLeft();
        int paddingRight = getPaddingRight();
        int paddingBottom = getPaddingBottom();
        // Body edges are in local coordinates and exclude right and bottom padding; top padding is
        // not used in this layout.
        int bodyRight = right - left - paddingRight;
        int bodyBottom = bottom - top - paddingBottom;

        // The flip button is pinned to the bottom-right corner of the body.
        layoutVerticalEnd(flipButtonView, bodyBottom, bodyRight - flipButtonView.getMeasuredWidth(), bodyRight, 5);
        int used2;
        if (imageMode == 1) {
            // displaying a big image background
            imageView.layout(0, 0, imageView.getMeasuredWidth(), imageView.getMeasuredHeight());

            // In mode 1 the text bottom line sits above the flip button when there is no
            // publisher, otherwise one item_space above the body bottom.
            if (publisherView.getVisibility() == GONE)
                used2 = bodyBottom - getOuterHeight(flipButtonView);
            else
                used2 = bodyBottom - getResources().getDimensionPixelOffset(R.dimen.item_space);

        } else {
            layoutHorizontal(imageView, bodyRight - imageView.getMeasuredWidth(), 0, imageView.getMeasuredHeight(), Gravity.CENTER);
            // The title and publisher block is centred vertically. With height 400, no bottom
            // padding and a 160 px block, used2 = 400 - 120 = 280, so the text spans 120..280.
            used2 = bodyBottom - (bottom - top - getTotalOuterHeight(titleTextView, publisherView)) / 2;
        }
        // The publisher's bottom sits at used2. The returned height is the row height, and it
        // places both the commentary row and the title above it.
        int textintfHeight = layoutVerticalEnd(publisherView, used2, paddingLeft, paddingLeft + publisherView.getMeasuredWidth(), 3);

        // Separator, icon and count go right after the publisher. Each one advances commentLeft by
        // the width that layoutHorizontal returns.
        if (commentaryIcon.getVisibility() == VISIBLE) {
            int commentLeft = paddingLeft + getOuterWidth(publisherView);
            int used = used2 - textintfHeight; // the top position of the top row
            commentLeft += layoutHorizontal(commentarySeparator, commentLeft, used, used2, Gravity.CENTER);
            commentLeft += layoutHorizontal(commentaryIcon, commentLeft, used, used2, Gravity.CENTER);
            layoutHorizontal(commentaryCount, commentLeft, used, used2, Gravity.CENTER);
        }

        // The title's bottom edge meets the top of the publisher row.
        layoutVerticalEnd(titleTextView, used2 - textintfHeight, paddingLeft, bodyRight, 3);
        // The feedback view is laid out last over the full view, matching the exact size it got in
        // onMeasure.
        touchFeedbackView.layout(0, 0, touchFeedbackView.getMeasuredWidth(), touchFeedbackView.getMeasuredHeight());
    }

    public int getImageMode() {
        return imageMode;
    }

    /**
     * Rebinding applies the new mode's colours and background, but only when the mode changes and
     * an item is bound; before the first bind, the mode is just stored.
     */
    public void setImageMode(int mode) {
        if (imageMode != mode) {
            imageMode = mode;
            if (item != null)
                bind(section, item);
        }
    }

    @Override
    public void onCommentaryChanged(FeedItem item) {
        updateCommentary(item);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (item != null) {
            // The observer goes on the primary item, the same object bind registers with and reads
            // commentary from.
            item.getPrimaryItem().addObserver(this);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (item != null) {
            item.getPrimaryItem().removeObserver(this);
        }
    }

    private void updateCommentary(FeedItem item) {
        // A count of zero or less hides the separator, icon and count together; a count of 3 shows
        // all three with the text "3".
        int actualCommentCount = item.getCommentary().commentCount;
        if (actualCommentCount > 0) {
            commentarySeparator.setVisibility(VISIBLE);
            commentaryIcon.setVisibility(VISIBLE);
            commentaryCount.setVisibility(VISIBLE);
            commentaryCount.setText(String.valueOf(actualCommentCount));
        } else {
            commentarySeparator.setVisibility(GONE);
            commentaryIcon.setVisibility(GONE);
            commentaryCount.setVisibility(GONE);
        }
    }

    public final void bind(Section section, FeedItem item) {
        setTag(item);
        this.section = section;
        // A non-null window token means the view is attached. The observer is moved here only in
        // that case, because the attach and detach callbacks cover the other cases, and so it is
        // never registered twice.
        boolean attached = getWindowToken() != null;
        if (attached && this.item != null) {
            this.item.getPrimaryItem().removeObserver(this);
        }
        this.item = item;
        if (attached) {
            this.item.getPrimaryItem().addObserver(this);
        }
        // The comment count comes from the primary item, not from the bound item itself.
        updateCommentary(this.item.getPrimaryItem());

        if (imageMode == 1) {
            titleTextView.setTextColorResource(R.color.background_light);
            titleTextView.setTextSize2(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.text_size_title_small));
            publisherView.setTextColorResource(R.color.background_light);
            commentarySeparator.setTextColorResource(R.color.background_light);
            commentaryIcon.setColorFilter(ColorFilterUtil.getColorFilterForResource(getContext(), R.color.background_light));
            commentaryCount.setTextColorResource(R.color.background_light);
        } else {
            titleTextView.setTextColorResource(R.color.text_black);
            publisherView.setTextColorResource(R.color.text_gray);
            commentarySeparator.setTextColorResource(R.color.text_gray);
            commentaryIcon.setColorFilter(ColorFilterUtil.getColorFilterForResource(getContext(), R.color.text_gray));
            commentaryCount.setTextColorResource(R.color.text_gray);
        }
        titleTextView.setText(item.getStrippedTitle());
        FeedSectionLink authorSectionLink = item.getAuthorSectionLink();
        // The publisher starts hidden. It is shown only when the author link has a title that does
        // not contain "cdn.flipboard.com".
        publisherView.setVisibility(GONE);
        if (authorSectionLink != null) {
            String source = authorSectionLink.title;
            if (source != null && !source.contains("cdn.flipboard.com")) {
                publisherView.setVisibility(VISIBLE);
                publisherView.setText(source);
            }
        }

        // The media view is reset first because the same view is rebound to different items.
        imageView.reset();
        boolean hasImage = item.hasImage();
        FlipboardUtil.styleChameleonImageView(flipButtonView, hasImage, false);

        if (hasImage) {
            imageView.setVisibility(VISIBLE);
            Image image = item.getAvailableImage();
            // A "nocrop" hint switches to FIT_CENTER so the whole image shows; without it the
            // scale type is left unchanged.
            if (image.getOriginal_hints() != null && image.getOriginal_hints().contains("nocrop"))
                imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);

            imageView.setMediaSize(image.getOriginal_width(), image.getOriginal_height());
            Load.with(getContext()).crossFade().placeholder(R.color.image_placeholder).load(image).into(imageView);
            FlipboardUtil.styleChameleonImageView(flipButtonView, true, false);
        } else {
            imageView.setVisibility(GONE);

            // In mode 1 with no image, a solid video_background colour stands in behind the light
            // text.
            if (imageMode == 1)
                setBackgroundColor(ContextCompat.getColor(getContext(), R.color.video_background));
        }
    }

    /**
     * Despite its name, usedHeight carries horizontal space already taken. With 300 used and
     * count, icon and separator outer widths of 40, 30 and 20, the publisher is measured with 390
     * px used.
     */
    private void measureCommentaryViews(int usedHeight, int widthMeasureSpec, int heightMeasureSpec) {
        measureChildWithMargins(commentaryCount, widthMeasureSpec, usedHeight, heightMeasureSpec, 0);
        usedHeight += getOuterWidth(commentaryCount);
        measureChildWithMargins(commentaryIcon, widthMeasureSpec, usedHeight, heightMeasureSpec, 0);
        usedHeight += getOuterWidth(commentaryIcon);
        measureChildWithMargins(commentarySeparator, widthMeasureSpec, usedHeight, heightMeasureSpec, 0);
        usedHeight += getOuterWidth(commentarySeparator);
        measureChildWithMargins(publisherView, widthMeasureSpec, usedHeight, heightMeasureSpec, 0);
    }

    public void setFrom(String from) {
        this.from = from;
    }

    public void setPartnerId(String id) {
        this.partnerId = id;
    }

}
