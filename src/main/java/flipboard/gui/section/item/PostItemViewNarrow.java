/*
 * Narrow feed card that stacks an optional image, a title and an excerpt from the top, with an
 * attribution row pinned to the bottom. bind fills the child views from a FeedItem and must run
 * before measuring, because onMeasure reads the stored item. onMeasure then picks one of two
 * layouts: image plus title with the excerpt hidden, or title plus excerpt with the image hidden.
 * onLayout stacks whichever children are still visible, using the margin that onMeasure stored.
 */
package flipboard.gui.section.item;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import butterknife.ButterKnife;

import flipboard.activities.FlipboardActivity;
import flipboard.app.R;
import flipboard.gui.FLMediaView;
import flipboard.gui.FLStaticTextView;
import flipboard.gui.FLViewGroup;
import flipboard.gui.section.AttributionSmall;
import flipboard.model.FeedItem;
import flipboard.model.Image;
import flipboard.service.Section;
import flipboard.util.FLTextUtil;
import flipboard.util.Load;
import flipboard.util.SocialHelper;

public class PostItemViewNarrow extends FLViewGroup implements SectionViewHolder {
    FLStaticTextView titleView;
    FLStaticTextView excerptView;
    FLMediaView imageView;
    AttributionSmall attributionView;

    FlipboardActivity activity;
    private FeedItem item;
    /**
     * Pixel gap read from R.dimen.item_space in onMeasure and reused in onLayout, so it stays zero
     * until the first measure pass.
     */
    private int margin;

    public PostItemViewNarrow(Context context) {
        super(context);
    }

    public PostItemViewNarrow(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PostItemViewNarrow(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // The cast requires the view to be inflated with a FlipboardActivity context, otherwise it
        // throws ClassCastException. The activity is later passed to the attribution click
        // handler.
        activity = (FlipboardActivity) getContext();
        ButterKnife.bind(this);
    }

    @Override
    public final void bind(final Section section, final FeedItem item) {
        this.item = item;
        // The item is also kept as the view's tag, so anything holding only this View can read it
        // back.
        setTag(item);

        String title = item.getStrippedTitle();
        if (title != null) {
            titleView.setText(title);
        } else {
            titleView.setVisibility(View.GONE);
        }

        String excerpt = item.getStrippedExcerptText();
        // Falls back to the primary item's plain text when there is no stripped excerpt. The
        // excerpt view is hidden only when both are null.
        String subtitle = excerpt != null ? excerpt : item.getPrimaryItem().getPlainText();
        if (subtitle != null) {
            excerpt = item.getStrippedExcerptText();
            excerptView.setTextWithLanguage(subtitle, item.getLanguage());
        } else {
            excerptView.setVisibility(View.GONE);
        }

        if (item.hasImage()) {
            Image image = item.getAvailableImage();
            if (image != null) {
                // A "nocrop" hint switches the view to FIT_CENTER so the whole image shows.
                // Without the hint, the current scale type is left unchanged.
                if (image.getOriginal_hints() != null && image.getOriginal_hints().contains("nocrop")) {
                    imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
                }
                Load.createLoader(getContext())
                        .load(image)
                        .placeholder(R.drawable.placeholder_section)
                        .into(imageView);
            }
            // The image view becomes visible whenever hasImage is true, even if no Image was
            // available to load.
            imageView.setVisibility(View.VISIBLE);
        } else {
            imageView.setVisibility(View.GONE);
        }

        attributionView.bind(section, item);
        attributionView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SocialHelper.onAttributionClicked(item, section, activity, "layout_button");
            }
        });
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        margin = getContext().getResources().getDimensionPixelSize(R.dimen.item_space);
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        // The view always takes the full size given by both specs, whatever the spec modes are.
        setMeasuredDimension(width, height);

        measureChildView(attributionView, widthMeasureSpec, heightMeasureSpec);
        // Example: with a height of 400 and a 40 px attribution row, 360 is left. With a 200 px
        // image and a margin of 10, that drops to 150 before the title is tried.
        int remainingHeight = height - attributionView.getMeasuredHeight();

        imageView.measure(MeasureSpec.makeMeasureSpec(width - margin * 2, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(remainingHeight, MeasureSpec.AT_MOST));
        remainingHeight -= imageView.getMeasuredHeight() + margin;

        // A null title counts as length 0. canFit weighs it with the factor 1.6, the width, the
        // title's max lines and its text size against the height left below the image.
        int itemTitleLength = item.getTitle() != null ? item.getTitle().length() : 0;
        if (FLTextUtil.canFit(1.6, width, itemTitleLength, titleView.getMaxLines(),
                (int) titleView.getTextSize(), remainingHeight)) {

            titleView.measure(MeasureSpec.makeMeasureSpec(width - margin * 2, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(remainingHeight, MeasureSpec.AT_MOST));
            // Image and title both fit, so this layout drops the excerpt.
            excerptView.setVisibility(View.GONE);
        } else {
            imageView.setVisibility(View.GONE); // hide image to fit text

            // Gives back the image's height plus margin, so in the example 150 becomes 360 again.
            // A 60 px title then leaves 360 - 70 = 290 for the excerpt.
            remainingHeight += imageView.getMeasuredHeight() + margin;
            titleView.measure(MeasureSpec.makeMeasureSpec(width - margin * 2, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(remainingHeight, MeasureSpec.AT_MOST));
            remainingHeight -= titleView.getMeasuredHeight() + margin;
            // The excerpt needs at least one text size of height. When it has that, it is measured
            // to exactly all the remaining height.
            if (remainingHeight >= excerptView.getTextSize()) {
                excerptView.measure(MeasureSpec.makeMeasureSpec(width - margin * 2, MeasureSpec.EXACTLY),
                        MeasureSpec.makeMeasureSpec(remainingHeight, MeasureSpec.EXACTLY));
            } else {
                excerptView.setVisibility(GONE);
            }
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        // Children start one margin in from the top-left corner, and each one placed moves y down
        // by its height plus one margin.
        int x = margin, y = margin;
        int h = bottom - top;
        // The attribution row is placed against the bottom edge h, which matches the height
        // reserved for it in onMeasure.
        layoutVerticalEnd(attributionView, h, 0, attributionView.getMeasuredWidth(), 17);

        // Skipped when onMeasure hid the image, so the title moves up to the top.
        if (imageView.getVisibility() == VISIBLE) {
            layoutHorizontal(imageView, x, y, y + imageView.getMeasuredHeight(), 17);
            y += imageView.getMeasuredHeight() + margin;
        }

        layoutHorizontal(titleView, x, y, y + titleView.getMeasuredHeight(), 17);
        y += titleView.getMeasuredHeight() + margin;

        layoutHorizontal(excerptView, x, y, y + excerptView.getMeasuredHeight(), 17);
    }

    @Override
    public FeedItem getItem() {
        return this.item;
    }

    @Override
    public View getView() {
        return this;
    }

    @Override
    public final View getActionView(int tag) {
        // Offers no action views, so setActionClickListener has nothing to attach to and does
        // nothing.
        return null;
    }

    @Override
    public final void setActionClickListener(int tag, View.OnClickListener listener) {
        // no-op
    }

    @Override
    public final boolean setContentTopPadding(int topPadding) {
        // Returning false tells the caller that this card does not apply a top padding.
        return false;
    }

    @Override
    public final boolean isSticky() {
        return false;
    }
}
