/*
 * Builds a tablet feed tile for one feed item: a title, an excerpt prefixed with a byline, one or
 * more images, an image credit, an attribution block and a share button, arranged in one of five
 * layouts. bind fills the child views from the item and hides those with no data. onMeasure picks
 * a Layout from the fullBleed flag, the media view's visibility and how the image's aspect ratio
 * compares with the padded box, stores it in the layout field, sizes the title text, and measures
 * children against a running height budget. onLayout places children from that stored layout and
 * the measured sizes, so it needs bind and then onMeasure to have run first.
 */
package flipboard.gui.section.item;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;

import flipboard.app.R;

import flipboard.gui.FLChameleonImageView;
import flipboard.gui.FLMediaViewGroup;
import flipboard.gui.FLStaticTextView;
import flipboard.gui.section.AttributionBase;
import flipboard.gui.section.ItemDisplayUtil;
import flipboard.model.FeedItem;
import flipboard.model.Image;
import flipboard.service.ItemUtil;
import flipboard.service.Section;
import flipboard.toolbox.AndroidUtil;
import flipboard.util.FlipboardUtil;

import java.util.Collections;
import java.util.List;

public class PostItemTablet extends ViewGroup implements View.OnClickListener, View.OnLongClickListener, SectionViewHolder {
    /**
     * Set by bind; onMeasure dereferences it with no null check, so a tile must be bound before it
     * is measured.
     */
    FeedItem item;
    /**
     * Chosen on each onMeasure pass and read by onLayout to decide where every child goes.
     */
    Layout layout;
    boolean canShareLink;
    /**
     * fullBleed is supplied from outside through setIsFullBleed; hasImageAttribution is set in
     * bind when the item carries an image credit, and gates measuring and placing the credit view.
     */
    private boolean fullBleed, hasImageAttribution;
    /**
     * Set in onMeasure when a FULL_BLEED tile is at least as large as the screen; it switches text
     * to a half-width column beside or below the image instead of over it.
     */
    private boolean fullBleedWide = false;
    /**
     * Pixel gap between stacked children, read from item_side_margin and added between the image,
     * text and buttons.
     */
    private int spacing;
    FLStaticTextView titleView;
    FLStaticTextView excerptView;
    FLMediaViewGroup mediaView;
    View shadowView, overlayView;
    FLStaticTextView imageAttributionView;
    AttributionBase attributionView;
    FLChameleonImageView shareButton;

    /**
     * Uses the same item_space padding on all four sides; clipping to padding is turned off
     * because the FULL_BLEED layout places the image at 0,0 and draws it into the padding.
     */
    public PostItemTablet(Context context) {
        super(context);
        View.inflate(getContext(), R.layout.item_post, this);
        int padding = getResources().getDimensionPixelSize(R.dimen.item_space);
        setPadding(padding, padding, padding, padding);
        setClipToPadding(false);
        spacing = getResources().getDimensionPixelSize(R.dimen.item_side_margin);
        titleView = (FLStaticTextView) findViewById(R.id.title);
        excerptView = (FLStaticTextView) findViewById(R.id.excerpt);
        mediaView = (FLMediaViewGroup) findViewById(R.id.image);
        shadowView = findViewById(R.id.shadow_view);
        overlayView = findViewById(R.id.post_item_overlay);
        imageAttributionView = (FLStaticTextView) findViewById(R.id.image_attribution);
        // The attribution block is inflated without a parent and then added, so it becomes a
        // direct child that onMeasure and onLayout size and position like the other views.
        attributionView = (AttributionBase) View.inflate(getContext(), R.layout.attribution_tablet, null);
        addView(attributionView);
        shareButton = (FLChameleonImageView) findViewById(R.id.button_1);
    }

    /**
     * bind registers this tile as the media view's click listener, so image taps are forwarded to
     * the tile's own click handling.
     */
    public void onClick(View v) {
        performClick();
    }

    /**
     * Long presses on the images are forwarded the same way, and the tile's long-click result is
     * returned.
     */
    public boolean onLongClick(View v) {
        return performLongClick();
    }

    /**
     * Only index 0 maps to a view, the share button; any other index gives null.
     */
    @Override
    public final View getActionView(int buttonIndex) {
        switch (buttonIndex) {
            case 0:
                return shareButton;
        }
        return null;
    }

    @Override
    public final void setActionClickListener(int buttonIndex, OnClickListener listener) {
        // A null action view is skipped, so an unknown index is ignored rather than failing.
        View actionView = getActionView(buttonIndex);
        if (actionView != null) {
            actionView.setOnClickListener(listener);
        }
    }

    /**
     * Read at the start of onMeasure, where it outranks every other layout test, so it must be set
     * before the next measure pass.
     */
    public void setIsFullBleed(boolean bleed) {
        this.fullBleed = bleed;
    }

    @Override
    public final boolean isSticky() {
        return false;
    }

    @Override
    public final boolean setContentTopPadding(int extraPadding) {
        return false;
    }

    /**
     * Fills the children from the item; visibility set here feeds the layout choice made later in
     * onMeasure.
     */
    @Override
    public final void bind(Section section, FeedItem feedItem) {
        item = feedItem;
        String title = feedItem.getStrippedTitle();
        // With no title the view is made INVISIBLE, and onMeasure then skips it, so it takes no
        // height in the stack.
        if (title != null) {
            titleView.setText(title);
        } else {
            titleView.setVisibility(INVISIBLE);
        }
        canShareLink = feedItem.getCanShareLink();
        String excerpt = feedItem.getStrippedExcerptText();
        if (excerpt == null) { // fall back to the body text if there is no excerpt
            excerpt = feedItem.getPrimaryItem().getPlainText();
        }
        // Byline rules: the source name is dropped when the section hides byline sources, and the
        // author is joined with " / ". For example, source S, author A and excerpt E give "S / A •
        // E"; with the source hidden the result is "A • E".
        if (excerpt != null) {
            String byline = ItemDisplayUtil.getSourceName(feedItem);
            if (byline != null && section.hideBylineSource) {
                byline = null;
            }
            String author = feedItem.getAuthorDisplayName();
            if (author != null) {
                if (byline == null) {
                    byline = author;
                } else {
                    byline = byline + " / " + author;
                }
            }
            if (byline != null) {
                excerpt = byline + " \u2022 " + excerpt;
            }
            excerptView.setTextWithLanguage(excerpt, feedItem.getLanguage());
        } else {
            excerptView.setVisibility(INVISIBLE);
        }

        // An uppercased credit is shown only when the item has an image; the media view receives
        // up to four croppable images, or else a one-element list holding the available image.
        if (feedItem.hasImage()) {
            if (feedItem.getImageAttribution() != null) {
                hasImageAttribution = true;
                imageAttributionView.setText(feedItem.getImageAttribution().toUpperCase());
                imageAttributionView.setVisibility(VISIBLE);
            }
            List<Image> body = feedItem.getCroppableImages(4);
            if (body.size() > 0) {
                mediaView.setImages(body, this, this);
            } else {
                mediaView.setImages(Collections.<Image>singletonList(feedItem.getAvailableImage()),
                        this, this);
            }
        } else {
            // GONE here makes onMeasure choose NO_IMAGE for this tile.
            mediaView.setVisibility(GONE);
        }
        attributionView.bind(section, feedItem);
    }

    @Override
    public FeedItem getItem() {
        return item;
    }

    @Override
    public View getView() {
        return this;
    }

    /**
     * The arrangement chosen per measure pass; FULL_BLEED comes only from the external flag, and
     * the others from the image and box shapes.
     */
    public enum Layout {
        NO_IMAGE,
        IMAGE_RIGHT,
        IMAGE_RIGHT_FULL_HEIGHT,
        IMAGE_TOP,
        FULL_BLEED,
    }

    /**
     * Chooses the layout, then measures children in a fixed order: image block, share button,
     * attribution, title and finally the excerpt, which gets whatever height is left.
     */
    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        final FeedItem item = this.item;
        // Header image size, or zero when there is none; used later for the IMAGE_RIGHT aspect
        // math.
        final Image headerImage = item.getAvailableImage();
        final int itemOriginalWidth = headerImage != null ? headerImage.getOriginal_width() : 0;
        final int itemOriginalHeight = headerImage != null ? headerImage.getOriginal_height() : 0;
        final int width = MeasureSpec.getSize(widthMeasureSpec);
        final int height = MeasureSpec.getSize(heightMeasureSpec);
        final int paddedWidth = width - getPaddingLeft() - getPaddingRight();
        final int paddedHeight = height - getPaddingTop() - getPaddingBottom();

        final DisplayMetrics metrics = getResources().getDisplayMetrics();
        final float widthInDp;
        final float heightInDp;
        // Converts the padded size to dp for the title-size thresholds; the density guard avoids
        // dividing by zero.
        if (metrics.density > 0.0f) {
            widthInDp = paddedWidth / metrics.density;
            heightInDp = paddedHeight / metrics.density;
        } else {
            widthInDp = paddedWidth;
            heightInDp = paddedHeight;
        }

        Layout layout;
        if (fullBleed) {
            // Full bleed always inverts the attribution; the wide-screen check below may switch it
            // back.
            this.attributionView.setInverted(true);
            layout = Layout.FULL_BLEED;
        } else if (mediaView.getVisibility() != VISIBLE) {
            layout = Layout.NO_IMAGE;

        } else if (paddedWidth == 0 || paddedHeight == 0) {
            layout = Layout.NO_IMAGE;

        } else {
            final float containerRatio = paddedWidth / (float) paddedHeight;
            final Image image = item.getAvailableImage();
            final int imageWidth = image != null ? image.getOriginal_width() : 0;
            final int imageHeight = image != null ? image.getOriginal_height() : 0;
            final float imageRatio;
            if (imageWidth == 0 || imageHeight == 0) {
                layout = Layout.NO_IMAGE;
            } else if (
                    ((int) ((paddedHeight - (imageHeight / (float) imageWidth) * paddedWidth)
                            / getResources().getDisplayMetrics().density)) > 240
                    && imageWidth > imageHeight && imageWidth > paddedWidth / 3) {
                layout = Layout.IMAGE_TOP;
            } else if ((imageRatio = imageWidth / (float) imageHeight) > 0 && containerRatio / imageRatio > 2) {
                overlayView.setVisibility(View.VISIBLE);
                layout = Layout.IMAGE_RIGHT_FULL_HEIGHT;
            } else {
                layout = Layout.IMAGE_RIGHT;
            }
        }
        this.layout = layout;

        // Compares the measure spec sizes with the screen size, so this is true only for a
        // full-bleed tile that fills the screen.
        if (width >= AndroidUtil.getScreenWidth() && height >= AndroidUtil.getScreenHeight() && layout == Layout.FULL_BLEED) {
            fullBleedWide = true;
            this.attributionView.setInverted(false);
        }


        // Title size: regular when under 300dp wide, under 271dp tall, or over 100 characters;
        // large when over 500dp wide, over 271dp tall and under 60 characters; medium otherwise.
        // Example: 600x400dp with a 50-character title gives large.
        int textLength = item.getTitle() != null ? item.getTitle().length() : 0;
        if (widthInDp < 300 || heightInDp < 271 || textLength > 100) {
            titleView.setTextSize2(0, getResources().getDimensionPixelSize(R.dimen.text_size_title_regular));
        } else if (widthInDp > 500 && heightInDp > 271 && textLength < 60){
            titleView.setTextSize2(0, getResources().getDimensionPixelSize(R.dimen.text_size_title_large));
        } else {
            titleView.setTextSize2(0, getResources().getDimensionPixelSize(R.dimen.text_size_title_medium));
        }

        // Running vertical budget; each measured child is subtracted and clamped at zero so later
        // specs never get a negative size.
        int remainingHeight = paddedHeight;

        // IMAGE_TOP: the credit is measured against half the height, and the image takes the full
        // padded width but at most three fifths of the height; both, plus spacing, come off the
        // budget.
        if (itemOriginalWidth > 0 && this.layout == Layout.IMAGE_TOP) {
            final int heightForHeader = remainingHeight;
            if (hasImageAttribution) {
                imageAttributionView.measure(MeasureSpec.makeMeasureSpec(paddedWidth, MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(paddedHeight / 2, MeasureSpec.AT_MOST));
                remainingHeight = Math.max(0, heightForHeader - imageAttributionView.getMeasuredHeight());
            }
            mediaView.measure(MeasureSpec.makeMeasureSpec(paddedWidth, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(paddedHeight * 3 / 5, MeasureSpec.AT_MOST));
            remainingHeight = Math.max(0, remainingHeight - mediaView.getMeasuredHeight() - spacing);
        }

        int remainingWidth = paddedWidth;
        // The credit is measured once to learn its height; the image then gets at most half the
        // width and exactly the padded height minus that height. The overlay copies the image's
        // size, and the credit is re-measured to the image width with its height fixed.
        if (this.layout == Layout.IMAGE_RIGHT_FULL_HEIGHT) {
            if (hasImageAttribution) {
                imageAttributionView.measure(MeasureSpec.makeMeasureSpec(paddedWidth, MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(remainingHeight / 2, MeasureSpec.AT_MOST));
            }
            mediaView.measure(MeasureSpec.makeMeasureSpec(paddedWidth / 2, MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(paddedHeight - imageAttributionView.getMeasuredHeight(), MeasureSpec.EXACTLY));
            overlayView.measure(MeasureSpec.makeMeasureSpec(mediaView.getMeasuredWidth(), MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(mediaView.getMeasuredHeight(), MeasureSpec.EXACTLY));
            if (hasImageAttribution) {
                imageAttributionView.measure(MeasureSpec.makeMeasureSpec(mediaView.getMeasuredWidth(), MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(imageAttributionView.getMeasuredHeight(), MeasureSpec.EXACTLY));
            }
            // The text column is the padded width minus the image column and one spacing.
            remainingWidth = paddedWidth - (mediaView.getMeasuredWidth() + spacing);
        }

        if (fullBleedWide) {
            // Wide full bleed gives the text half the padded width, leaving the other half for the
            // credit.
            remainingWidth = paddedWidth / 2;
        }

        // the attribution only makes room for the share button in the full bleed layout
        int attributionWidth = remainingWidth;
        // The tint flag passed to applyIconTint is true only for a non-wide FULL_BLEED or
        // IMAGE_RIGHT_FULL_HEIGHT tile.
        if (canShareLink) {
            shareButton.setVisibility(View.VISIBLE);
            boolean onLightBackground = !fullBleedWide && (this.layout == Layout.FULL_BLEED ||
                    this.layout == Layout.IMAGE_RIGHT_FULL_HEIGHT);
            shareButton.setImageResource(R.drawable.button_share);
            FlipboardUtil.applyIconTint(shareButton, onLightBackground, false);
            if (shareButton != null) {
                shareButton.measure(MeasureSpec.makeMeasureSpec(remainingWidth, MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(remainingHeight, MeasureSpec.AT_MOST));
                if (this.layout == Layout.FULL_BLEED) {
                    attributionWidth = remainingWidth - shareButton.getMeasuredWidth();
                }
                // The title width always gives up the button's width plus spacing, since the
                // button sits on the title's row.
                remainingWidth -= (shareButton.getMeasuredWidth() + spacing);
            }
        }
        // The full-bleed tile is four fifths of the full height, not the padded height; in
        // non-wide mode the credit's height plus spacing is reserved from it before the image is
        // measured.
        if (this.layout == Layout.FULL_BLEED) {
            int yoffset = 0;
            // full bleed - interleave image and caption
            int sideways = 4 * height / 5;
            // measure caption
            if (hasImageAttribution) {
                int w;
                if (fullBleedWide) {
                    w = paddedWidth / 2 - spacing;
                    imageAttributionView.measure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(sideways, MeasureSpec.AT_MOST));
                } else {
                    w = paddedWidth;
                    imageAttributionView.measure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(sideways, MeasureSpec.AT_MOST));
                    yoffset += imageAttributionView.getMeasuredHeight() + spacing;
                }
            }
            // measure image
            mediaView.measure(MeasureSpec.makeMeasureSpec(MeasureSpec.getSize(widthMeasureSpec), MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(sideways - yoffset, MeasureSpec.AT_MOST));

            int tileHeight = yoffset + mediaView.getMeasuredHeight();

            // Wide mode puts the text below the tile, so its budget is the height under the tile;
            // otherwise the text lies over the image, so the budget is the tile height less top
            // padding and spacing. Example: height 1000, image 800, no credit, so 800 minus
            // padding and spacing.
            if (fullBleedWide) {
                remainingHeight = height - tileHeight - spacing;
            } else {
                remainingHeight = Math.max(0, tileHeight - getPaddingTop() - spacing);
            }

            // measure attribution, header, shadow
            if (this.attributionView.getVisibility() == VISIBLE) {
                this.attributionView.measure(MeasureSpec.makeMeasureSpec(attributionWidth, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(remainingHeight, MeasureSpec.AT_MOST));
                remainingHeight = Math.max(0, remainingHeight - this.attributionView.getMeasuredHeight());
            }
            if (titleView.getVisibility() == VISIBLE) {
                titleView.measure(MeasureSpec.makeMeasureSpec(remainingWidth, MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(remainingHeight, MeasureSpec.AT_MOST));
            }
            // the shadow covers the attribution and title laid over the image
            if (!fullBleedWide) {
                // The shadow matches the image width and is as tall as the attribution and title
                // plus six spacings, so it darkens the band behind the overlaid text.
                shadowView.measure(MeasureSpec.makeMeasureSpec(mediaView.getMeasuredWidth(), MeasureSpec.EXACTLY),
                        MeasureSpec.makeMeasureSpec(this.attributionView.getMeasuredHeight() + titleView.getMeasuredHeight() + spacing * 6, MeasureSpec.EXACTLY));
            }
            // Resets the budget to the space below the tile, which is what the excerpt may use.
            remainingHeight = height - tileHeight - spacing;
        } else {
            // Outside full bleed the attribution and then the title are stacked under any top
            // image, and each takes its height out of the budget.
            if (this.attributionView != null && this.attributionView.getVisibility() != GONE) {
                this.attributionView.measure(MeasureSpec.makeMeasureSpec(attributionWidth, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(remainingHeight, MeasureSpec.AT_MOST));
                remainingHeight = Math.max(0, remainingHeight - this.attributionView.getMeasuredHeight());
            }
            if (titleView.getVisibility() == VISIBLE) {
                titleView.measure(MeasureSpec.makeMeasureSpec(remainingWidth, MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(remainingHeight, MeasureSpec.AT_MOST));
                remainingHeight = Math.max(0, remainingHeight - titleView.getMeasuredHeight());
            }
        }

        // Keeps one spacing between the header text and the image or excerpt below it.
        remainingHeight = Math.max(0, remainingHeight - spacing);

        // IMAGE_RIGHT first tries a half-width image at its own aspect. If that is too tall for
        // the budget it fits the image to the budget height, and if the fitted width is 120px or
        // less it measures the image at 0x0. Example: width 600, image 400x300, height 225; with a
        // budget of 200 the width becomes 266, which is kept.
        if (this.layout == Layout.IMAGE_RIGHT) {
            int availableWidth = paddedWidth / 2; // item headerImage fills right half of padded width
            int heightForWidth = availableWidth * itemOriginalHeight / itemOriginalWidth;
            if (heightForWidth > remainingHeight) {
                int widthForHeight = remainingHeight * itemOriginalWidth / itemOriginalHeight;
                if (widthForHeight > 120) {
                    int yoff = 0;
                    // give headerImage as much vertical as possible
                    if (hasImageAttribution) {
                        imageAttributionView.measure(MeasureSpec.makeMeasureSpec(widthForHeight, MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(remainingHeight, MeasureSpec.AT_MOST));
                        yoff += imageAttributionView.getMeasuredHeight();
                    }
                    mediaView.measure(MeasureSpec.makeMeasureSpec(widthForHeight, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(remainingHeight - yoff, MeasureSpec.EXACTLY));

                } else {
                    // hide tiny image
                    mediaView.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(0, MeasureSpec.EXACTLY));
                }
            } else {
                // The image fits the half width; when a credit exists its height is taken off the
                // image height.
                mediaView.measure(MeasureSpec.makeMeasureSpec(availableWidth, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(hasImageAttribution ? heightForWidth - imageAttributionView.getHeight() : heightForWidth, MeasureSpec.EXACTLY));
                if (hasImageAttribution) {
                    imageAttributionView.measure(MeasureSpec.makeMeasureSpec(mediaView.getMeasuredWidth(), MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(heightForWidth, MeasureSpec.AT_MOST));
                }
            }
            if (excerptView.getVisibility() == VISIBLE) {
                // The excerpt spans the full width but leaves a top-right block as wide and tall
                // as the image, spacing and credit, so its text runs beside and then under the
                // image.
                excerptView.setBlock(FLStaticTextView.BlockType.TOP_RIGHT, paddedWidth - mediaView.getMeasuredWidth() - spacing, mediaView.getMeasuredHeight() + spacing + (hasImageAttribution ? imageAttributionView.getMeasuredHeight() : 0));
                excerptView.measure(MeasureSpec.makeMeasureSpec(paddedWidth, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(remainingHeight, MeasureSpec.AT_MOST));
            }
        } else {
            // In other layouts the excerpt width loses the image column in
            // IMAGE_RIGHT_FULL_HEIGHT, or half the image plus spacing in wide full bleed, where
            // the credit's height also comes off the budget.
            int transformedWidth = paddedWidth;
            if (this.layout == Layout.IMAGE_RIGHT_FULL_HEIGHT) {
                transformedWidth -= (mediaView.getMeasuredWidth() + spacing);
            } else if (fullBleedWide) {
                remainingHeight = hasImageAttribution ? remainingHeight - imageAttributionView.getMeasuredHeight() : remainingHeight;
                transformedWidth -= (mediaView.getMeasuredWidth() / 2 + spacing);
            }
            if (excerptView.getVisibility() == VISIBLE) {
                excerptView.measure(MeasureSpec.makeMeasureSpec(transformedWidth, MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(remainingHeight, MeasureSpec.AT_MOST));
            }
        }

        // The tile always takes exactly the spec sizes, whatever its children measured.
        setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), MeasureSpec.getSize(heightMeasureSpec));
    }

    /**
     * Places children from the stored layout; x and y start at the padding corner, and y moves
     * down as each child is placed.
     */
    @Override
    public void onLayout(boolean changed, int leftMargin, int top, int right, int bottom) {
        int width = right - leftMargin;
        int x = getPaddingLeft();
        int y = getPaddingTop();
        // The top image spans the content width, and the credit sits right-aligned just under it.
        if (this.layout == Layout.IMAGE_TOP) {
            mediaView.layout(x, y, x + mediaView.getMeasuredWidth(), y
                    + mediaView.getMeasuredHeight());
            y += mediaView.getMeasuredHeight();
            if (hasImageAttribution) {
                imageAttributionView.layout(x + mediaView.getMeasuredWidth()
                        - imageAttributionView.getMeasuredWidth(), y, x + mediaView.getMeasuredWidth() - imageAttributionView.getMeasuredWidth() + imageAttributionView.getMeasuredWidth(), y
                        + imageAttributionView.getMeasuredHeight());
                y += imageAttributionView.getMeasuredHeight();
            }
            y += spacing;
        }

        // Here tileHeight acts as a y cursor. The image is at 0,0; in wide mode the title and
        // attribution follow below it, and otherwise the cursor starts one spacing above the image
        // bottom, with the shadow bottom-aligned to the image.
        if (this.layout == Layout.FULL_BLEED) {
            int tileHeight = 0;
            mediaView.layout(0, 0, mediaView.getMeasuredWidth(),
                    mediaView.getMeasuredHeight());
            tileHeight += mediaView.getMeasuredHeight();
            tileHeight = tileHeight + spacing + titleView.getMeasuredHeight() + attributionView.getMeasuredHeight();
            if (!fullBleedWide) { // shadow behind the text laid over the image
                int mediaViewHeight = mediaView.getMeasuredHeight();
                int shadowHeight = shadowView.getMeasuredHeight();
                shadowView.setVisibility(View.VISIBLE);
                shadowView.layout(0, mediaViewHeight - shadowHeight,
                        mediaView.getMeasuredWidth(), mediaViewHeight);
                tileHeight = mediaViewHeight - spacing;
            }
            if (canShareLink && shareButton != null) {
                // The share button is right-aligned inside the padding, roughly level with the
                // title; in wide mode it moves left by about half its x.
                int sw = width - getPaddingRight() - this.shareButton.getMeasuredWidth();
                int sh = tileHeight - this.titleView.getMeasuredHeight() + spacing;
                if (fullBleedWide) {
                    sw -= (sw / 2 + getPaddingRight() + spacing);
                }
                this.shareButton.layout(sw, sh, sw + this.shareButton.getMeasuredWidth(), sh + this.shareButton.getMeasuredHeight());
            }

            // The attribution is placed first, ending at the cursor; in non-wide mode the credit
            // shares its top edge at the right, and the title is then placed above both.
            tileHeight -= this.attributionView.getMeasuredHeight();
            this.attributionView.layout(x, tileHeight, x + this.attributionView.getMeasuredWidth(), tileHeight + this.attributionView.getMeasuredHeight());

            if (hasImageAttribution) {
                int attx = mediaView.getMeasuredWidth() - imageAttributionView.getMeasuredWidth() - spacing;
                int atty;
                if (fullBleedWide) {
                    // In wide mode the credit is kept in the right half, just below the image.
                    attx = Math.max(mediaView.getMeasuredWidth() / 2, attx);
                    atty = mediaView.getMeasuredHeight() + spacing;
                } else {
                    atty = tileHeight;
                }
                imageAttributionView.layout(attx, atty, attx + imageAttributionView.getMeasuredWidth(), atty + imageAttributionView.getMeasuredHeight());
                tileHeight -= fullBleedWide ? 0 : imageAttributionView.getMeasuredHeight();
            }

            if (titleView.getVisibility() == VISIBLE) {
                tileHeight -= titleView.getMeasuredHeight();
                titleView.layout(x, tileHeight, x + titleView.getMeasuredWidth(), tileHeight + titleView.getMeasuredHeight());
                if (fullBleedWide) {
                    // Black text in wide mode, where the title sits below the image; white when it
                    // lies over the shadowed image.
                    titleView.setTextColor(ContextCompat.getColor(getContext(), R.color.black));
                } else {
                    titleView.setTextColor(ContextCompat.getColor(getContext(), R.color.white));
                }
            }
            // Puts the cursor at the image bottom so the excerpt starts below the full-bleed
            // image.
            y = mediaView.getMeasuredHeight();
        } else {
            if (canShareLink && shareButton != null) {

                // In the full-height layout the button is inset by one spacing from the right and
                // top, at the corner of the image column; otherwise it is right-aligned on the
                // title row.
                if (this.layout == Layout.IMAGE_RIGHT_FULL_HEIGHT) {
                    int sw = width - getPaddingRight() - spacing;
                    int sy = y + spacing;
                    this.shareButton.layout(sw - this.shareButton.getMeasuredWidth(), sy, sw, sy + this.shareButton.getMeasuredHeight());

                } else {
                    int sw = width - getPaddingRight() - this.shareButton.getMeasuredWidth();
                    this.shareButton.layout(sw, y, sw + this.shareButton.getMeasuredWidth(), y + this.shareButton.getMeasuredHeight());
                }
            }

            if (titleView.getVisibility() == VISIBLE) {
                titleView.layout(x, y, x + titleView.getMeasuredWidth(), y
                        + titleView.getMeasuredHeight());
                y += titleView.getMeasuredHeight();
            }

            this.attributionView.layout(x, y, x + this.attributionView.getMeasuredWidth(), y + this.attributionView.getMeasuredHeight());
            y += this.attributionView.getMeasuredHeight();
            // The shadow is only used by the overlaid full-bleed text, so it is hidden in every
            // other layout.
            shadowView.setVisibility(View.INVISIBLE);
        }

        y += spacing;
        // The image sits below the header text, on the right unless ItemUtil says it belongs on
        // the left, with the credit just below it.
        if (this.layout == Layout.IMAGE_RIGHT) {
            int imageLeft = width - getPaddingRight() - mediaView.getMeasuredWidth();
            int imageBottom = y + mediaView.getMeasuredHeight();
            if (ItemUtil.shouldShowImageOnLeft(item)) {
                mediaView.layout(x, y, x + mediaView.getMeasuredWidth(), imageBottom);
            } else {
                mediaView.layout(imageLeft, y, imageLeft + mediaView.getMeasuredWidth(), imageBottom);
            }
            int attributionLeft = imageLeft + mediaView.getMeasuredWidth()
                    - imageAttributionView.getMeasuredWidth();
            imageAttributionView.layout(attributionLeft, y + mediaView.getMeasuredHeight(), attributionLeft
                    + imageAttributionView.getMeasuredWidth(), y + mediaView.getMeasuredHeight()
                    + imageAttributionView.getMeasuredHeight());
        } else if (this.layout == Layout.IMAGE_RIGHT_FULL_HEIGHT) {
            // The full-height image and its overlay are pinned to the top padding and the right
            // padding edge, with the credit directly beneath.
            int imageTop = getPaddingTop();
            int right1 = width - getPaddingRight();
            int imageBottom = imageTop + mediaView.getMeasuredHeight();
            mediaView.layout(right1 - mediaView.getMeasuredWidth(), imageTop,
                    right1, imageBottom);
            overlayView.layout(right1 - mediaView.getMeasuredWidth(), imageTop,
                    right1, imageBottom);
            imageAttributionView.layout(right1 - imageAttributionView.getMeasuredWidth(), imageBottom,
                    right, imageBottom + imageAttributionView.getMeasuredHeight());
        }
        if (excerptView.getVisibility() == VISIBLE) {
            // In wide full bleed the excerpt moves to the right half and, when a credit is shown,
            // below that credit.
            if (fullBleedWide && this.layout == Layout.FULL_BLEED) {
                x = x + width / 2;
                if (hasImageAttribution) {
                    y = y + (imageAttributionView.getMeasuredHeight() + spacing);
                }
            }
            excerptView.layout(x, y, x + excerptView.getMeasuredWidth(), y
                    + excerptView.getMeasuredHeight());
        }
    }
}
