/*
 * Draws one feed item as a card with a title, an excerpt, one image or a gallery, a topic tag, a
 * publisher line and either an action bar or a small attribution strip, in one of five
 * arrangements. bind() fills the children from a FeedItem and Section, and must run before the
 * first measure because onMeasure reads the item. onMeasure picks the bottom bar that fits. On its
 * first pass, unless setLayout was called earlier, it picks a Layout through chooseLayout, then
 * shares the height left over among the image, title, topic tag and excerpt. onLayout places every
 * child from those measured sizes. The imageWidth field carries the image's measured width from
 * one pass to the next.
 */
package flipboard.gui.section.item;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import butterknife.ButterKnife;

import flipboard.activities.FlipboardActivity;
import flipboard.app.FlipboardApplication;
import flipboard.app.R;
import flipboard.gui.FLMediaViewGroup;
import flipboard.gui.FLStaticTextView;
import flipboard.gui.TopicTagView;
import flipboard.gui.section.AttributionPublisher;
import flipboard.gui.section.AttributionSmall;
import flipboard.gui.section.ItemActionBar;
import flipboard.model.FeedItem;
import flipboard.model.FeedSectionLink;
import flipboard.model.Image;
import flipboard.service.FlipboardManager;
import flipboard.service.ItemUtil;
import flipboard.service.Section;
import flipboard.util.ActivityUtil;
import flipboard.util.FLTextUtil;
import flipboard.util.SocialHelper;

import java.util.Collections;
import java.util.List;

public class PostItemPhone extends ViewGroup implements View.OnClickListener, View.OnLongClickListener, SectionViewHolder {
    /**
     * Arrangements: text only; image at top right with the excerpt wrapping around it; image as a
     * right-hand column with the text narrowed beside it; image across the top; image filling the
     * card with white text over a gradient.
     */
    public enum Layout {
        NO_IMAGE,
        IMAGE_RIGHT,
        IMAGE_RIGHT_FULL_HEIGHT,
        IMAGE_TOP,
        FULL_BLEED
    }

    /**
     * Gap between stacked children and margin around the side image, used throughout measure and
     * layout.
     */
    int spacing;
    /**
     * Space kept between the topic tag and the title. It is also part of the test for whether the
     * tag still fits.
     */
    int topicGap;
    int extraSpacing;
    FLStaticTextView titleView;
    FLStaticTextView excerptView;
    FLMediaViewGroup mediaView;
    FLStaticTextView imageAttributionView;
    View gradientView;
    TopicTagView topicTagView;
    ImageView videoIndicator;
    /**
     * Null until setLayout runs; isSticky treats null as not sticky.
     */
    private Layout layout;
    private boolean isGalleryPost = false;
    /**
     * Set by setLayout; once true, onMeasure no longer calls chooseLayout. A setLayout call made
     * before the first measure therefore overrides the automatic choice.
     */
    private boolean layoutInitialized;
    /**
     * Read only by chooseLayout. It allows FULL_BLEED when the image would take more than 80% of
     * the column height and is not a graphic.
     */
    private boolean canFullBleed;
    /**
     * Makes chooseLayout return FULL_BLEED whenever the item is not a gallery post.
     */
    private boolean mustFullBleed;
    FeedItem item;
    Section section;
    /**
     * Set in bind when the item has an image attribution. It decides whether imageAttributionView
     * is measured and positioned.
     */
    private boolean hasImageAttribution;
    /**
     * Top inset given through setContentTopPadding and reset to zero by bind. It is subtracted
     * from the content height for every layout except IMAGE_TOP and FULL_BLEED, and it is added to
     * the starting top in onLayout for the text-first layouts.
     */
    private int offset;
    /**
     * Zero means the image has not been measured yet. Once it is non-zero, the IMAGE_RIGHT and
     * IMAGE_RIGHT_FULL_HEIGHT passes reuse it as the image width, so repeated measure passes keep
     * the same width.
     */
    private int imageWidth = 0;
    FlipboardActivity activity;
    private AttributionPublisher publisherView;
    private AttributionSmall attributionView;
    ItemActionBar actionBar;

    /**
     * Inflates item_post into this group and adds the attribution strip and action bar by hand.
     * Outside edit mode the context must be a FlipboardActivity, or the cast throws.
     */
    public PostItemPhone(Context context) {
        super(context);
        inflate(getContext(), R.layout.item_post, this);

        // get spacing
        final int spacing = getResources().getDimensionPixelSize(R.dimen.item_space);
        setPadding(spacing, spacing, spacing, spacing);
        // Children such as the full-bleed image and the bottom bars are laid out from x=0. Turning
        // off clipping lets them draw over the padding.
        setClipToPadding(false);

        if (isInEditMode()) {
            activity = null;
        } else {
            activity = (FlipboardActivity) getContext();
        }
        publisherView = (AttributionPublisher) findViewById(R.id.publisherView);
        ButterKnife.bind(this);

        // Inflated with no parent and then added directly, so only this class's onMeasure and
        // onLayout size and place it.
        attributionView = (AttributionSmall) inflate(activity, R.layout.attribution_small, null);
        addView(attributionView);

        actionBar = new ItemActionBar(activity);
        addView(actionBar);

        titleView.setTypeface(FlipboardManager.getBoldSerifTypeface());
    }

    /**
     * The card receives clicks from its children. Each one except a click coming from the action
     * bar is replayed as a click on the whole card.
     */
    @Override
    public void onClick(View v) {
        if (!(v instanceof ItemActionBar)) {
            performClick();
        }
    }

    @Override
    public boolean onLongClick(View v) {
        return performLongClick();
    }

    /**
     * Only index 0 has a view. The action bar's button is preferred. When the bar is GONE, the
     * attribution strip's component view is used. When both are GONE, the case falls through to
     * default and returns null.
     */
    @Override
    public final View getActionView(int i) {
        switch (i) {
            case 0:
                if (actionBar.getVisibility() != View.GONE) {
                    return actionBar.findActionButton(i);
                }
                if (attributionView.getVisibility() != View.GONE) {
                    return attributionView.getComponentView();
                }
            default:
                return null;
        }
    }

    /**
     * For index 0 the listener goes on both candidate views, because onMeasure shows the action
     * bar or the attribution strip depending on the available size.
     */
    @Override
    public final void setActionClickListener(int i, OnClickListener listener) {
        switch (i) {
            case 0:
                View view = actionBar.findActionButton(i);
                if (view != null) {
                    view.setOnClickListener(listener);
                }
                View componentView = attributionView.getComponentView();
                if (componentView != null) {
                    componentView.setOnClickListener(listener);
                }
        }
    }

    /**
     * Only stores the inset, which takes effect on the next measure and layout. Returning true
     * reports that the padding was applied.
     */
    @Override
    public final boolean setContentTopPadding(int offset) {
        this.offset = offset;
        return true;
    }

    public void setMustFullBleed(boolean flag) {
        mustFullBleed = flag;
    }

    public void setCanFullBleed(boolean canFullBleed) {
        this.canFullBleed = canFullBleed;
    }

    @Override
    public final boolean isSticky() {
        return layout != null && layout == Layout.FULL_BLEED;
    }

    public void setIsGalleryPost(boolean flag) {
        isGalleryPost = flag;
    }

    /**
     * Resets offset so a previous inset does not carry over. loadImages reads isGalleryPost, so
     * setIsGalleryPost must be called before bind for a gallery to load.
     */
    @Override
    public final void bind(final Section section, final FeedItem item) {
        this.item = item;
        this.section = section;
        this.offset = 0;

        String title = item.getStrippedTitle();
        if (title != null) {
            titleView.setText(title);
        } else {
            titleView.setVisibility(View.GONE);
        }

        // When there is no stripped excerpt, the primary item's plain text is used instead.
        String excerpt = item.getStrippedExcerptText();
        if (excerpt == null) {
            excerpt = item.getPrimaryItem().getPlainText();
        }

        if (excerpt != null) {
            excerptView.setTextWithLanguage(excerpt, item.getLanguage());
        } else {
            excerptView.setVisibility(GONE);
        }

        if (item.hasImage()) {
            if (item.getImageAttribution() != null) {
                hasImageAttribution = true;
                imageAttributionView.setText(item.getImageAttribution().toUpperCase());
                imageAttributionView.setVisibility(View.VISIBLE);
            }
            loadImages();
        } else {
            mediaView.setVisibility(GONE);
        }

        attributionView.bind(section, item);
        actionBar.bind(section, item);
        // The click handler reads the fields rather than the parameters, so it always acts on the
        // most recently bound item.
        attributionView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                SocialHelper.openComments(PostItemPhone.this.item, PostItemPhone.this.section, activity, "layout_button");
            }
        });

        publisherView.bind(section, item);

        // The tag is shown only when the topic link exists and has a non-empty title.
        FeedSectionLink topic = item.getTopicSectionLink();
        if (topic != null && !TextUtils.isEmpty(topic.title)) {
            topicTagView.bindTopic(section, item, topic);
            topicTagView.setVisibility(VISIBLE);
        } else {
            topicTagView.setVisibility(GONE);
        }

        topicTagView.setSelected(true);

        // Tapping the indicator opens the item first. The video player is opened on top of it 500
        // ms later from the same view.
        final FeedItem videoItem = item.getInlineH264OrYoutubeVideoItem();
        if (videoItem != null) {
            videoIndicator.setVisibility(View.VISIBLE);
            videoIndicator.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    ActivityUtil.openItem(activity, item, section, "layout_video_indicator");
                    v.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            ActivityUtil.openVideoItem(activity, item, section, "layout_video_indicator", videoItem);
                        }
                    }, 500);
                }
            });
        }
    }

    @Override
    public FeedItem getItem() {
        return item;
    }

    @Override
    public View getView() {
        return this;
    }

    public int getImageWidth() {
        return imageWidth;
    }

    public void setImageWidth(int imageWidth) {
        this.imageWidth = imageWidth;
    }

    public Layout getLayout() {
        return layout;
    }

    /**
     * Applies the look of the chosen layout. FULL_BLEED shows the gradient, hides the excerpt,
     * inverts the bars and publisher line if they are visible, and turns the title white. Every
     * other layout gives a black title.
     */
    public void setLayout(Layout layout) {
        this.layout = layout;
        layoutInitialized = true;
        gradientView.setVisibility(layout == Layout.FULL_BLEED ? VISIBLE : GONE);
        excerptView.setVisibility(layout == Layout.FULL_BLEED ? GONE : VISIBLE);
        if (attributionView.getVisibility() != View.GONE) {
            attributionView.setInverted(layout == Layout.FULL_BLEED);
        }
        if (actionBar.getVisibility() != View.GONE) {
            actionBar.setInverted(layout == Layout.FULL_BLEED);
        }
        if (publisherView.getVisibility() != View.GONE) {
            publisherView.setInverted(layout == Layout.FULL_BLEED);
        }

        titleView.setTextColor(
                layout == Layout.FULL_BLEED ? ContextCompat.getColor(getContext(), R.color.white) : ContextCompat.getColor(getContext(), R.color.black)
        );

        // Every layout except IMAGE_RIGHT clears the excerpt's wrap-around block, so its text
        // spans the full width. Only IMAGE_RIGHT reaches the else branch, which hides the image
        // attribution.
        if (layout != Layout.IMAGE_RIGHT) {
            excerptView.setBlock(null, 0, 0);
        } else if (layout != Layout.IMAGE_RIGHT_FULL_HEIGHT) {
            imageAttributionView.setVisibility(GONE);
        }

        mediaView.setVisibility(layout == Layout.NO_IMAGE ? View.GONE : View.VISIBLE);

        // Triggers a new measure so the rest of the pass uses the new layout.
        requestLayout();
    }

    /**
     * Works through the height in order. It reserves the bottom bars and publisher, chooses the
     * layout if none is set, then takes height for the image, title, topic tag and excerpt,
     * clamping at zero. The item and activity must both be non-null.
     */
    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // prepare image parameters (if empty, just nothing)
        Image image = item.getAvailableImage();
        // This local holds the image's original pixel width and shadows the field. The measured
        // width kept between passes is reached as this.imageWidth.
        int imageWidth = image != null ? image.getOriginal_width() : 0;
        int imageHeight = image != null ? image.getOriginal_height() : 0;

        // get the dimensions of the container
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        int paddedWidth = width - getPaddingLeft() - getPaddingRight();
        int paddedHeight = height - getPaddingTop() - getPaddingBottom();

        // some handy references
        float density = activity.getResources().getDisplayMetrics().density;
        float dpWidth = paddedWidth / density;
        float dpHeight = paddedHeight / density;
        // space kept free below the image of a gallery post
        int galleryReserve = (int)(100 * density);
        // Uses the full height including padding. The action bar test below mixes this with padded
        // dp sizes.
        int dpScreenHeight = (int)(height / density);

        // height remaining for content
        // check for the presence of action bar and attribution text, if insufficient height then remove
        int remainingHeight;
        // IMAGE_TOP and FULL_BLEED draw the image from y=0, so the top inset is not taken from
        // their height. On the first pass layout is still null, so the inset is subtracted.
        if (layout == Layout.IMAGE_TOP || layout == Layout.FULL_BLEED) {
            remainingHeight = height;
        } else {
            remainingHeight = height - offset;
        }
        // Because && binds before ||, either condition alone is enough. For example, at density 2
        // with height 700 px (350 dp) and a padded width of 320 px (160 dp), both tests fail and
        // the attribution strip is used instead of the action bar.
        boolean showActionBar =
                dpScreenHeight > 300 && dpWidth > 300 ||
                        dpHeight > 140 && dpWidth > 220;
        if (showActionBar) {
            actionBar.setVisibility(View.VISIBLE);
            attributionView.setVisibility(View.GONE);
        } else {
            actionBar.setVisibility(View.GONE);
            if (attributionView.hasContent()) {
                attributionView.setVisibility(View.VISIBLE);
            } else {
                attributionView.setVisibility(View.GONE);
            }
        }
        // When the attribution strip is shown, the topic tag is hidden, leaving the strip as the
        // only item detail below the title.
        if (attributionView.getVisibility() == View.VISIBLE) {
            topicTagView.setVisibility(View.GONE);
        }
        // The publisher line is shown only together with the action bar, and only when it has
        // text.
        publisherView.setVisibility(!showActionBar || TextUtils.isEmpty(publisherView.getText()) ? View.GONE : VISIBLE);

        // measure the publisher and the bottom bars, and take their height
        if (publisherView.getVisibility() != View.GONE) {
            // Measured at the full padded width first. IMAGE_RIGHT and IMAGE_RIGHT_FULL_HEIGHT
            // measure it again, narrower, to fit beside the image.
            publisherView.measure(MeasureSpec.makeMeasureSpec(paddedWidth, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(paddedHeight, MeasureSpec.AT_MOST));
            remainingHeight -= (publisherView.getMeasuredHeight() + spacing);
        }
        if (attributionView.getVisibility() != View.GONE) {
            // The bottom bars use the unpadded width because onLayout places them edge to edge
            // from x=0.
            attributionView.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(paddedHeight, MeasureSpec.AT_MOST));
            remainingHeight -= attributionView.getMeasuredHeight();
        }
        if (actionBar.getVisibility() != View.GONE) {
            actionBar.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(paddedHeight, MeasureSpec.AT_MOST));
            remainingHeight -= actionBar.getMeasuredHeight();
        }
        if (videoIndicator.getVisibility() != View.GONE) {
            // Measured at its natural size; it sits over the image and takes no height from the
            // content.
            videoIndicator.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.UNSPECIFIED), MeasureSpec.makeMeasureSpec(paddedHeight, MeasureSpec.UNSPECIFIED));
        }

        // remaining width is paddedWidth, remaining height is remainingHeight
        // note also that if we are here, we have already reserved space for action bar/attribution
        // this remaining space will be used by other content

        // if the layout has yet to be initialized at this point, do it now
        if (!layoutInitialized) {
            // for gallery posts, fall back to a single image if there is too little height left
            if (isGalleryPost && remainingHeight - galleryReserve < (int) (200 * density)) {
                // At density 2 with 500 px remaining: 500 − 200 = 300, which is less than 400, so
                // the gallery is dropped. The media view is reloaded with one image because bind
                // gave it the gallery images.
                setIsGalleryPost(false);
                loadImages();
            }
            // The layout is chosen from the padded width and the height left after the bars.
            // Because setLayout sets layoutInitialized, this runs only once.
            setLayout(chooseLayout(paddedWidth, remainingHeight, item, mustFullBleed, canFullBleed, isGalleryPost));
        }

        if (layout == Layout.NO_IMAGE || layout == Layout.IMAGE_RIGHT) {
            // In these layouts the text starts below the top padding in onLayout, so that padding
            // is taken off too.
            remainingHeight = Math.max(0, remainingHeight - getPaddingTop());
        }

        // IMAGE_TOP will require the image to fit at top-left
        // so we must accommodate image
        if (imageWidth > 0 && layout == Layout.IMAGE_TOP) {
            // The attribution is measured first, limited to half the remaining height, so the
            // image can use the rest.
            if (hasImageAttribution) {
                // measure image attribution
                imageAttributionView.measure(MeasureSpec.makeMeasureSpec(paddedWidth, MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(remainingHeight / 2, MeasureSpec.AT_MOST));
                // squeeze the remaining height for the image attribution view
                remainingHeight = Math.max(0, remainingHeight - imageAttributionView.getMeasuredHeight());
            }
            // A gallery post leaves galleryReserve under its images.
            int imageVerticalSpace = remainingHeight;
            if (isGalleryPost) {
                imageVerticalSpace -= galleryReserve;
            }
            // The image spans the full unpadded width, because onLayout places it at x=0, and may
            // be shorter than the space allowed.
            mediaView.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(imageVerticalSpace, MeasureSpec.AT_MOST));
            // image attribution view element may be too wide for media view group
            if (imageAttributionView.getMeasuredWidth() > mediaView.getMeasuredWidth()) {
                // Narrows the attribution to the image's width while keeping its measured height.
                imageAttributionView.measure(
                        MeasureSpec.makeMeasureSpec(mediaView.getMeasuredWidth(), MeasureSpec.AT_MOST),
                        MeasureSpec.makeMeasureSpec(imageAttributionView.getMeasuredHeight(), MeasureSpec.EXACTLY));
            }
            // squeeze more remaining space for the image
            remainingHeight = Math.max(0, remainingHeight - mediaView.getMeasuredHeight());
        }

        // discover minimum text size for title
        int minTextSizeId;
        // The length is taken from the raw title, not the stripped one used for display.
        int titleLength = item.getTitle() != null ? item.getTitle().length() : 0;
        // Chooses the starting title size tier from the padded dp box. For example, 340×300 dp is
        // not large and not below the minimum thresholds, and 300 < 370, so it starts at regular.
        // findFittingTextSize can then only step down from there.
        if (dpWidth > 500 && dpHeight > 250) {
            minTextSizeId = R.dimen.text_size_title_large;
        } else if (dpWidth < 200 || dpHeight < 130) {
            minTextSizeId = R.dimen.text_size_title_minimum;
        } else if (dpHeight < 370) {
            minTextSizeId = R.dimen.text_size_title_regular;
        } else {
            minTextSizeId = R.dimen.text_size_title_medium;
        }
        minTextSizeId = findFittingTextSize(minTextSizeId, paddedWidth, titleLength, remainingHeight);
        // The size from the dimension resource is already in pixels.
        titleView.setTextSize2(TypedValue.COMPLEX_UNIT_PX, activity.getResources().getDimensionPixelSize(minTextSizeId));

        if (layout == Layout.FULL_BLEED) {
            // The image fills the whole card, padding included.
            mediaView.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));

            if (titleView.getVisibility() == View.VISIBLE) {
                // measure the title
                titleView.measure(MeasureSpec.makeMeasureSpec(paddedWidth, MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(remainingHeight, MeasureSpec.AT_MOST));
                // remove as much height as necessary
                remainingHeight = Math.max(0, remainingHeight - titleView.getMeasuredHeight());
            }

            // measure the topic tag view
            if (topicTagView.getVisibility() == View.VISIBLE) {
                topicTagView.measure(MeasureSpec.makeMeasureSpec(paddedWidth, MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(paddedHeight, MeasureSpec.UNSPECIFIED));
                // The tag is dropped when it and the gap do not fit. When it fits, only its own
                // height is deducted.
                if (remainingHeight < topicTagView.getMeasuredHeight() + topicGap) {
                    topicTagView.setVisibility(View.GONE);
                } else {
                    // remove as much height as necessary
                    remainingHeight = Math.max(0, remainingHeight - topicTagView.getMeasuredHeight());
                }
            }

            // The gradient covers all the text stacked over the image. For example, a title of
            // 120, spacing of 16, a tag of 40, a topicGap of 8 and an action bar of 96 give 120 +
            // 96 + 40 + 8 + 96 = 360 px.
            int gradientHeight = titleView.getMeasuredHeight() + 6 * spacing + topicTagView.getMeasuredHeight() + topicGap;
            if (attributionView.getVisibility() != View.GONE) {
                gradientHeight += attributionView.getMeasuredHeight();
            }
            if (actionBar.getVisibility() != View.GONE) {
                gradientHeight += actionBar.getMeasuredHeight();
            }
            if (publisherView.getVisibility() != View.GONE) {
                gradientHeight += publisherView.getMeasuredHeight();
            }
            // The gradient matches the image's width.
            gradientView.measure(MeasureSpec.makeMeasureSpec(mediaView.getMeasuredWidth(), MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(gradientHeight, MeasureSpec.EXACTLY));
        } else {
            // put other views using remaining width and height
            // measure title
            if (titleView.getVisibility() == View.VISIBLE && layout != Layout.IMAGE_RIGHT_FULL_HEIGHT) {
                // measure the title
                titleView.measure(MeasureSpec.makeMeasureSpec(paddedWidth, MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(remainingHeight, MeasureSpec.AT_MOST));
                // remove as much height as necessary
                remainingHeight = Math.max(0, remainingHeight - titleView.getMeasuredHeight());
            }

            // measure the topic tag view
            if (topicTagView.getVisibility() == View.VISIBLE && layout != Layout.IMAGE_RIGHT_FULL_HEIGHT) {
                // IMAGE_RIGHT_FULL_HEIGHT skips this step because its title and tag are measured
                // later against the narrower column. In IMAGE_TOP the tag is never dropped and
                // takes no height, because onLayout draws it over the bottom of the image.
                topicTagView.measure(MeasureSpec.makeMeasureSpec(paddedWidth, MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(paddedHeight, MeasureSpec.UNSPECIFIED));
                if (remainingHeight < topicTagView.getMeasuredHeight() + topicGap && layout != Layout.IMAGE_TOP) {
                    topicTagView.setVisibility(View.GONE);
                } else {
                    if (layout != Layout.IMAGE_TOP) {
                        // remove as much height as necessary
                        remainingHeight -= topicTagView.getMeasuredHeight() + topicGap;
                    }
                }
            }
        }

        // have to reduce remaining height by the gap between title and excerpt
        remainingHeight = Math.max(0, remainingHeight - spacing);

        // hard image right
        if (layout == Layout.IMAGE_RIGHT) {
            // image right is the hardest because we have to coordinate with the text
            // scaled height at half the width is the projected displayed height of the image if maximum space were given it
            int scaledHeight = (paddedWidth / 2) * imageHeight / imageWidth;
            // scaledHeight is the image's height if drawn at half the padded width. For example,
            // an 800×600 image with paddedWidth 600 gives 300 × 600 / 800 = 225. It divides by the
            // original dimensions, which chooseLayout checks are non-zero before choosing an image
            // layout. One more spacing is taken off here to leave the text height.
            remainingHeight = Math.max(0, remainingHeight - spacing); // this is the height left for the text
            // The image is too tall, so its width is taken from the remaining height while keeping
            // the aspect ratio. For example, 150 px with an 800×600 image gives 150 × 800 / 600 =
            // 200.
            if (scaledHeight > remainingHeight) {
                // we don't have enough height, resize image accordingly
                int scaledWidth = remainingHeight * imageWidth / imageHeight;
                // reuse the width measured before
                if (this.imageWidth != 0) {
                    // A width from an earlier pass wins, so the image does not resize between
                    // passes.
                    scaledWidth = this.imageWidth;
                }
                // sanity check
                if (scaledWidth > 100) {
                    // The image's height drops by the attribution height. The full remainingHeight
                    // is still the limit for the excerpt.
                    int modifiedRemainingHeight = remainingHeight; // still need to have this variable for other stuff too
                    if (hasImageAttribution) {
                        // measure first before our image can be measured
                        imageAttributionView.measure(MeasureSpec.makeMeasureSpec(scaledWidth, MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(remainingHeight, MeasureSpec.AT_MOST));
                        modifiedRemainingHeight -= imageAttributionView.getMeasuredHeight();
                    }
                    // now we can measure our image
                    mediaView.measure(MeasureSpec.makeMeasureSpec(scaledWidth, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(modifiedRemainingHeight, MeasureSpec.EXACTLY));

                    // Stored for later passes and for getImageWidth.
                    this.imageWidth = mediaView.getMeasuredWidth();
                } else {
                    // suppress the image
                    mediaView.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(0, MeasureSpec.EXACTLY));
                }
            } else {
                // When the height is enough, the image gets the scaled height exactly. Its width
                // is at most half the padded width, or exactly the stored width if there is one.
                int widthParam = paddedWidth / 2;
                int widthMode;
                if (this.imageWidth != 0) {
                    widthParam = this.imageWidth;
                    widthMode = MeasureSpec.EXACTLY;
                } else {
                    widthMode = MeasureSpec.AT_MOST;
                }
                if (hasImageAttribution) {
                    // measure first before our image can be measured
                    imageAttributionView.measure(MeasureSpec.makeMeasureSpec(widthParam, MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(scaledHeight, MeasureSpec.AT_MOST));
                }
                // measure the image
                mediaView.measure(MeasureSpec.makeMeasureSpec(widthParam, widthMode), MeasureSpec.makeMeasureSpec(hasImageAttribution ? scaledHeight - imageAttributionView.getMeasuredHeight() : scaledHeight, MeasureSpec.EXACTLY));
                // Stored so the next pass measures the image at exactly this width.
                this.imageWidth = mediaView.getMeasuredWidth();

                // image attribution view element may be too wide for media view group
                if (hasImageAttribution && imageAttributionView.getMeasuredWidth() > mediaView.getMeasuredWidth()) {
                    // Keeps the attribution no wider than the image.
                    imageAttributionView.measure(
                            MeasureSpec.makeMeasureSpec(mediaView.getMeasuredWidth(), MeasureSpec.AT_MOST),
                            MeasureSpec.makeMeasureSpec(scaledHeight, MeasureSpec.AT_MOST));
                }
            }

            // deal with the excerpt text
            if (excerptView.getVisibility() == View.VISIBLE) {
                // keep the excerpt clear of the image block at the top right
                int topOffset = mediaView.getMeasuredHeight() + spacing;
                // topOffset is the height of the image block that the excerpt must avoid. The
                // publisher height and spacing are taken off because onLayout starts the excerpt
                // below the publisher, which sits beside the image.
                if (hasImageAttribution) {
                    topOffset += imageAttributionView.getMeasuredHeight();
                }
                if (publisherView.getVisibility() != View.GONE) {
                    topOffset -= (publisherView.getMeasuredHeight() + spacing);
                }
                // For example, paddedWidth 600, an image 250 px wide and spacing 16 give 600 − 250
                // − 16 = 334 for the block width argument.
                excerptView.setBlock(FLStaticTextView.BlockType.TOP_RIGHT, paddedWidth - mediaView.getMeasuredWidth() - spacing, topOffset);
                // measure the excerpt
                excerptView.measure(MeasureSpec.makeMeasureSpec(paddedWidth, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(remainingHeight, MeasureSpec.AT_MOST));
            }

            // fit the publisher beside the image
            if (layout == Layout.IMAGE_RIGHT && publisherView.getVisibility() != View.GONE) {
                // measure the publisher to the width
                publisherView.measure(MeasureSpec.makeMeasureSpec(width - mediaView.getMeasuredWidth() - 3 * spacing, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(publisherView.getMeasuredHeight(), MeasureSpec.EXACTLY));
            }
        } else {
            // IMAGE_RIGHT_FULL_HEIGHT
            if (layout == Layout.IMAGE_RIGHT_FULL_HEIGHT) {
                // The image column spans the padded height minus the visible bottom bar. The top
                // inset and the publisher line are not subtracted.
                int remainingHeightSquish = paddedHeight;
                if (attributionView.getVisibility() != View.GONE) {
                    remainingHeightSquish -= attributionView.getMeasuredHeight();
                }
                if (actionBar.getVisibility() != View.GONE) {
                    remainingHeightSquish -= actionBar.getMeasuredHeight();
                }
                Image image1 = item.getAvailableImage();
                // The image width scaled to the column height, capped at two fifths of the padded
                // width. For example, a height of 500 with a 600×800 image gives 375, capped to
                // 240 when paddedWidth is 600.
                int scaledWidth = remainingHeightSquish * image1.getOriginal_width() / image1.getOriginal_height();
                // image width is capped to 2/5 of paddedWidth for IMAGE_RIGHT_FULL_HEIGHT
                scaledWidth = Math.min(scaledWidth, 2 * paddedWidth / 5);
                int widthMode;
                // A width from an earlier pass is reused exactly. Otherwise the computed width is
                // an upper bound.
                if (this.imageWidth != 0) {
                    scaledWidth = this.imageWidth;
                    widthMode = MeasureSpec.EXACTLY;
                } else {
                    widthMode = MeasureSpec.AT_MOST;
                }
                // sanity check
                if (scaledWidth > 100) {
                    // An image 100 px wide or less is measured as 0×0, so it takes no room.
                    mediaView.measure(MeasureSpec.makeMeasureSpec(scaledWidth, widthMode), MeasureSpec.makeMeasureSpec(remainingHeightSquish, MeasureSpec.EXACTLY));
                } else {
                    // suppress the image
                    mediaView.measure(MeasureSpec.makeMeasureSpec(0, widthMode), MeasureSpec.makeMeasureSpec(0, MeasureSpec.EXACTLY));
                }
                // Stored for later passes and used to narrow the text column below.
                this.imageWidth = mediaView.getMeasuredWidth();

                // refit the title size to the width beside the image
                int textSize = findFittingTextSize(minTextSizeId, paddedWidth - this.imageWidth - spacing,
                        titleLength, remainingHeight);
                // The title is fitted again for the column beside the image, starting from the
                // tier chosen above.
                titleView.setTextSize2(TypedValue.COMPLEX_UNIT_PX, activity.getResources().getDimensionPixelSize(textSize));

                // our content width is shrunk by image and spacing
                paddedWidth -= mediaView.getMeasuredWidth() + spacing;

                // measure title
                if (titleView.getVisibility() == View.VISIBLE) {
                    // From here paddedWidth is the text column width, after the image and one
                    // spacing are removed.
                    titleView.measure(MeasureSpec.makeMeasureSpec(paddedWidth, MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(remainingHeight, MeasureSpec.AT_MOST));
                    remainingHeight = Math.max(0, remainingHeight - titleView.getMeasuredHeight());
                }

                // measure the topic tag view
                if (topicTagView.getVisibility() == View.VISIBLE) {
                    topicTagView.measure(MeasureSpec.makeMeasureSpec(paddedWidth, MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(paddedHeight, MeasureSpec.UNSPECIFIED));
                    // Unlike the full-bleed case, a tag that fits also takes its gap from the
                    // height.
                    if (remainingHeight < topicTagView.getMeasuredHeight() + topicGap) {
                        topicTagView.setVisibility(View.GONE);
                    } else {
                        // remove as much height as necessary
                        remainingHeight -= topicTagView.getMeasuredHeight() + topicGap;
                    }
                }

                if (publisherView.getVisibility() != View.GONE) {
                    // The publisher line is narrowed to fit beside the image, keeping its height.
                    // For example, width 640, an image of 240 and spacing 16 give 640 − 240 − 48 =
                    // 352.
                    publisherView.measure(MeasureSpec.makeMeasureSpec(width - mediaView.getMeasuredWidth() - 3 * spacing, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(publisherView.getMeasuredHeight(), MeasureSpec.EXACTLY));
                }
            }

            // have to reduce remaining height below the gap between title and excerpt
            remainingHeight = Math.max(0, remainingHeight - spacing);

            // measure excerpt
            if (excerptView.getVisibility() == View.VISIBLE) {
                // The limit is the column width, which is reduced for IMAGE_RIGHT_FULL_HEIGHT.
                excerptView.measure(MeasureSpec.makeMeasureSpec(paddedWidth, MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(remainingHeight, MeasureSpec.AT_MOST));
            }
        }
        // The card always takes exactly the size it is given.
        setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), MeasureSpec.getSize(heightMeasureSpec));
    }

    /**
     * Uses only the measured sizes from onMeasure. contentBottom tracks the top of the bottom-bar
     * stack, so text anchored to the bottom stays above it.
     */
    @Override
    public void onLayout(boolean changed, int l, int t, int r, int b) {
        int height = b - t;
        int width = r - l;
        int paddingLeft = getPaddingLeft();
        int paddingTop = getPaddingTop();

        // bottom edge of the space left above the attribution and action bar
        int contentBottom = height;
        // The bars run edge to edge from x=0. onMeasure makes at most one of them visible.
        if (attributionView.getVisibility() != View.GONE) {
            contentBottom -= attributionView.getMeasuredHeight();
            attributionView.layout(0, contentBottom, attributionView.getMeasuredWidth(), height);
        }
        if (actionBar.getVisibility() != View.GONE) {
            contentBottom -= actionBar.getMeasuredHeight();
            actionBar.layout(0, contentBottom, actionBar.getMeasuredWidth(), height);
        }
        if (layout == Layout.IMAGE_TOP) {
            // The image starts at the card's corner, ignoring padding.
            mediaView.layout(0, 0, mediaView.getMeasuredWidth(), mediaView.getMeasuredHeight());
            if (videoIndicator.getVisibility() != View.GONE) {
                // The indicator is centred on the image.
                layoutVideoIndicator(0, 0);
            }
            int top = mediaView.getMeasuredHeight();
            // topic tag goes first above caption (on top of the image!)
            if (topicTagView.getVisibility() != View.GONE) {
                // The tag sits over the bottom of the image, topicGap above its lower edge and
                // indented by spacing.
                topicTagView.layout(spacing, top - topicTagView.getMeasuredHeight() - topicGap, spacing + topicTagView.getMeasuredWidth(), top - topicGap);
            }

            if (hasImageAttribution) {
                // image attributions have to be at bottom right of the image
                int left = mediaView.getMeasuredWidth() - imageAttributionView.getMeasuredWidth() - getPaddingLeft();
                imageAttributionView.layout(left, top, left + imageAttributionView.getMeasuredWidth(), top + imageAttributionView.getMeasuredHeight());
                top += imageAttributionView.getMeasuredHeight();
            }
            top += spacing;
            if (titleView.getVisibility() == View.VISIBLE) {
                titleView.layout(paddingLeft, top, paddingLeft + titleView.getMeasuredWidth(), top + titleView.getMeasuredHeight());
                top += titleView.getMeasuredHeight() + spacing;
            }
            if (publisherView.getVisibility() != View.GONE) {
                publisherView.layout(paddingLeft, top, paddingLeft + publisherView.getMeasuredWidth(), top + publisherView.getMeasuredHeight());
                top += publisherView.getMeasuredHeight() + spacing;
            }
            if (excerptView.getVisibility() == View.VISIBLE) {
                int right = excerptView.getMeasuredWidth();
                excerptView.layout(paddingLeft, top, paddingLeft + right, top + excerptView.getMeasuredHeight());
            }
        } else if (layout == Layout.FULL_BLEED) {
            mediaView.layout(0, 0, mediaView.getMeasuredWidth(), mediaView.getMeasuredHeight());
            if (videoIndicator.getVisibility() != View.GONE) {
                layoutVideoIndicator(0, 0);
            }
            int bottom = mediaView.getMeasuredHeight();
            int gradientHeight = gradientView.getMeasuredHeight();
            // The gradient is anchored to the image's bottom edge, so it darkens the area behind
            // the text.
            gradientView.layout(0, bottom - gradientHeight, mediaView.getMeasuredWidth(), bottom);

            // In this layout the text is stacked upward, starting one spacing above the image's
            // bottom.
            int top = bottom - spacing;
            // publisher name sits right above the bottom bars
            if (publisherView.getVisibility() != View.GONE) {
                // The publisher line goes directly above the bottom bars, and contentBottom moves
                // up to its top.
                contentBottom -= (publisherView.getMeasuredHeight() + spacing);
                publisherView.layout(paddingLeft, contentBottom, paddingLeft + publisherView.getMeasuredWidth(), contentBottom + publisherView.getMeasuredHeight());
            }
            if (hasImageAttribution) {
                // image attribution has to be at the bottom right of the image
                int left = mediaView.getMeasuredWidth() + paddingLeft - imageAttributionView.getMeasuredWidth();
                // Here the attribution's right edge is at the image width plus the left padding.
                imageAttributionView.layout(left, top, left + imageAttributionView.getMeasuredWidth(), top + imageAttributionView.getMeasuredHeight());
                top -= imageAttributionView.getMeasuredHeight();
            }
            if (titleView.getVisibility() == View.VISIBLE) {
                // With no attribution strip, or an expanded one, the title sits just above
                // contentBottom. Otherwise it is stacked directly above the image attribution.
                if (attributionView.getVisibility() == View.GONE || attributionView.expanded) {
                    top = contentBottom - spacing - titleView.getMeasuredHeight();
                } else {
                    top -= titleView.getMeasuredHeight();
                }
                titleView.layout(paddingLeft, top, paddingLeft + titleView.getMeasuredWidth(), top + titleView.getMeasuredHeight());
            }
            // topic tag goes first above caption (on top of the image!)
            if (topicTagView.getVisibility() != View.GONE) {
                // The tag sits above the title, separated by topicGap.
                topicTagView.layout(paddingLeft, top - topicTagView.getMeasuredHeight() - topicGap, paddingLeft + topicTagView.getMeasuredWidth(), top - topicGap);
            }
        } else if (layout == Layout.IMAGE_RIGHT || layout == Layout.NO_IMAGE) {
            // The text column starts below the padding and the top inset.
            int top = paddingTop + offset;
            if (topicTagView.getVisibility() != View.GONE) {
                topicTagView.layout(paddingLeft, top, paddingLeft + topicTagView.getMeasuredWidth(), top + topicTagView.getMeasuredHeight());
                top += topicTagView.getMeasuredHeight() + topicGap;
            }
            if (titleView.getVisibility() != View.GONE) {
                titleView.layout(paddingLeft, top, paddingLeft + titleView.getMeasuredWidth(), top + titleView.getMeasuredHeight());
                top += titleView.getMeasuredHeight() + spacing;
            }

            int publisherLeft = paddingLeft;
            if (mediaView.getVisibility() != View.GONE) {
                int imageLeft = width - spacing - mediaView.getMeasuredWidth();
                // For Arabic items the image moves to the left edge and the publisher line is
                // right-aligned, mirroring the default placement.
                if (ItemUtil.isArabicItem(item)) {
                    imageLeft = spacing;
                    publisherLeft = width - spacing - publisherView.getMeasuredWidth();
                }
                mediaView.layout(imageLeft, top, imageLeft + mediaView.getMeasuredWidth(), top + mediaView.getMeasuredHeight());
                // The indicator is shown over the image only when it fits with a spacing margin on
                // each axis.
                if (videoIndicator.getVisibility() != View.GONE && isVideoIndicatorInside()) {
                    layoutVideoIndicator(imageLeft, top);
                }
                // getBottom reads the bounds just set by the layout call above.
                int imageBottom = mediaView.getBottom();
                if (imageAttributionView.getVisibility() != View.GONE) {
                    imageBottom += spacing;
                    imageAttributionView.layout(imageLeft, imageBottom, imageLeft + imageAttributionView.getMeasuredWidth(), imageBottom + imageAttributionView.getMeasuredHeight());
                }
            }
            if (publisherView.getVisibility() != View.GONE) {
                // The publisher line shares its top with the image. The excerpt below it is kept
                // clear of the image by the block set in onMeasure.
                publisherView.layout(publisherLeft, top, publisherLeft + publisherView.getMeasuredWidth(), top + publisherView.getMeasuredHeight());
                top += publisherView.getMeasuredHeight() + spacing;
            }
            excerptView.layout(paddingLeft, top, paddingLeft + excerptView.getMeasuredWidth(), top + excerptView.getMeasuredHeight());
        } else {
            // IMAGE_RIGHT_FULL_HEIGHT
            if (layout == Layout.IMAGE_RIGHT_FULL_HEIGHT) {
                // lay out image first
                int top = paddingTop + offset;
                // The image's right edge is one spacing in from the card's edge, and its top lines
                // up with the start of the text.
                int right = width - spacing;
                int left = right - mediaView.getMeasuredWidth();
                int bottom = top + mediaView.getMeasuredHeight();
                mediaView.layout(left, top, right, bottom);
                if (videoIndicator.getVisibility() != View.GONE && isVideoIndicatorInside()) {
                    layoutVideoIndicator(left, top);
                }

                // topic tag goes above title
                if (topicTagView.getVisibility() != View.GONE) {
                    topicTagView.layout(paddingLeft, top, paddingLeft + topicTagView.getMeasuredWidth(), top + topicTagView.getMeasuredHeight());
                    top += topicTagView.getMeasuredHeight() + topicGap;
                }
                titleView.layout(paddingLeft, top, paddingLeft + titleView.getMeasuredWidth(), top + titleView.getMeasuredHeight());
                top += titleView.getMeasuredHeight() + spacing;

                // publisher name goes above excerpt text
                if (publisherView.getVisibility() != View.GONE) {
                    publisherView.layout(paddingLeft, top, paddingLeft + publisherView.getMeasuredWidth(), top + publisherView.getMeasuredHeight());
                    top += publisherView.getMeasuredHeight() + spacing;
                }
                bottom = top + excerptView.getMeasuredHeight();
                excerptView.layout(paddingLeft, top, paddingLeft + excerptView.getMeasuredWidth(), bottom);
            }
        }
    }

    /**
     * Rules are checked in order. A gallery post gets IMAGE_TOP. mustFullBleed gets FULL_BLEED,
     * even without an image. A missing image, a zero size, or an area under 21000 dp² gets
     * NO_IMAGE. For example, 150×140 dp is exactly 21000 and passes, while 150×139 gives 20850 and
     * does not. After that, the image's shape decides.
     */
    public static Layout chooseLayout(int width, int height, FeedItem item, boolean mustFullBleed, boolean canFullBleed, boolean isGalleryPost) {
        Layout result;
        float density = FlipboardApplication.instance.getResources().getDisplayMetrics().density;
        int dpWidth = (int)(width / density);
        int dpHeight = (int)(height / density);

        if (isGalleryPost) {
            result = Layout.IMAGE_TOP;
        } else if (mustFullBleed) {
            result = Layout.FULL_BLEED;
        } else if (!item.hasImage()) {
            result = Layout.NO_IMAGE;
        } else if (width == 0 || height == 0 || dpWidth * dpHeight < 21000) {
            result = Layout.NO_IMAGE;
        } else {
            Image image = item.getAvailableImage();
            int imageW = image != null ? image.getOriginal_width() : 0;
            int imageH = image != null ? image.getOriginal_height() : 0;
            // Images with unknown dimensions fall back to text only.
            if (imageW == 0 || imageH == 0) {
                result = Layout.NO_IMAGE;
            } else {
                // scaledH is the image's height in pixels if drawn across the full width.
                float scaledH = (float)imageH / (float)imageW * (float)width;
                float scaledDpHeight = scaledH / density;
                // Compares the image's original pixel width with the column's dp width divided by
                // 1.3. For example, a 390 dp column gives 300, so a 400 px image counts as
                // weighty.
                boolean weighty = imageW > (float)dpWidth / 1.3;
                // image height over column height > 80%
                boolean rightImageTooBig = weighty && scaledDpHeight / dpHeight > 0.8;
                if (canFullBleed && rightImageTooBig && !image.isGraphic()) {
                    result = Layout.FULL_BLEED;
                } else {
                    // Dp left below the image at full width. The title estimate is 0 dp, plus 40
                    // for more than 3 characters, plus 40 more for more than 30.
                    int leftoverDp = (int)((height - scaledH) / density);
                    int actualTitleHeight = 0;
                    // don't take the top title if it has little text
                    if (item.getStrippedTitle() != null) {
                        if (item.getStrippedTitle().length() > 3) {
                            actualTitleHeight += 40;
                        }
                        if (item.getStrippedTitle().length() > 30) {
                            actualTitleHeight += 40;
                        }
                    }
                    // A landscape, weighty image goes on top when the space below it exceeds the
                    // title estimate.
                    if (leftoverDp > actualTitleHeight && imageW > imageH && weighty) {
                        result = Layout.IMAGE_TOP;
                    } else {
                        // Width the image would have at the column's full height, as a share of
                        // the column width. For example, a 600×800 image with a 300 dp column
                        // height gives 225, and a 360 dp width gives 0.625, so the result is
                        // IMAGE_RIGHT. A column under 180 dp, or a share of 0.5 or less, gives
                        // IMAGE_RIGHT_FULL_HEIGHT instead.
                        float scaledWidth = (float)imageW / (float)imageH * (float)dpHeight;
                        float ratio = scaledWidth / (float)dpWidth;
                        boolean rightImageTooSmall = ratio <= 0.5f;
                        if (dpHeight < 180 || rightImageTooSmall) {
                            result = Layout.IMAGE_RIGHT_FULL_HEIGHT;
                        } else {
                            result = Layout.IMAGE_RIGHT;
                        }
                    }
                }
            }
        }

        return result;
    }

    /**
     * Steps down from the starting tier (large, medium, regular, minimum) and returns the first
     * tier that FLTextUtil.canFit accepts for the title's length, max lines and box. The minimum
     * tier is returned without a check, even as the starting tier.
     */
    private int findFittingTextSize(int minTextSizeId, int width, int titleLength, int height) {
        int textSize = activity.getResources().getDimensionPixelSize(minTextSizeId);
        while (minTextSizeId != R.dimen.text_size_title_minimum) {
            if (FLTextUtil.canFit(1.8, width, titleLength, titleView.getMaxLines(), textSize, height)) {
                break;
            }
            // sampled text size too big; try smaller ones
            switch (minTextSizeId) {
                case R.dimen.text_size_title_large:
                    minTextSizeId = R.dimen.text_size_title_medium;
                    break;
                case R.dimen.text_size_title_medium:
                    minTextSizeId = R.dimen.text_size_title_regular;
                    break;
                case R.dimen.text_size_title_regular:
                    minTextSizeId = R.dimen.text_size_title_minimum;
                    break;
            }
            textSize = activity.getResources().getDimensionPixelSize(minTextSizeId);
        }
        return minTextSizeId;
    }

    /**
     * A gallery post requests croppable images with a count of 4, and any other post gets a
     * one-element list of the available image. An empty list leaves the media view unchanged. The
     * card is passed as both listeners, so image clicks reach onClick and onLongClick.
     */
    private void loadImages() {
        List<Image> list;
        if (isGalleryPost) {
            list = item.getCroppableImages(4);
        } else {
            list = Collections.singletonList(item.getAvailableImage());
        }
        if (list.size() > 0) {
            mediaView.setImages(list, this, this);
        }
    }

    /**
     * Centres the indicator on the image whose top-left corner is (left, top). For example, an
     * image of 300×200 at (100, 20) with a 60×60 indicator places it at (220, 90).
     */
    private void layoutVideoIndicator(int left, int top) {
        left += (mediaView.getMeasuredWidth() - videoIndicator.getMeasuredWidth()) / 2;
        top += (mediaView.getMeasuredHeight() - videoIndicator.getMeasuredHeight()) / 2;
        videoIndicator.layout(left, top, left + videoIndicator.getMeasuredWidth(), top + videoIndicator.getMeasuredHeight());
    }

    /**
     * True when the indicator plus one spacing fits inside the image's measured size on both axes.
     */
    private boolean isVideoIndicatorInside() {
        int width = videoIndicator.getMeasuredWidth() + spacing;
        int height = videoIndicator.getMeasuredHeight() + spacing;
        return width <= mediaView.getMeasuredWidth()
                && height <= mediaView.getMeasuredHeight();
    }
}
