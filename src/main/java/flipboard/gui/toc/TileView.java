/*
 * Shows one table-of-contents tile: a picture or background layer, a shade, optional title and
 * subtitle, a body line, and an overlay, added in that order so each draws above the previous one.
 * The constructor builds the children and binds the container's current tocItem. If that item has
 * an image URL, the image is loaded and each loaded value reports the tile ready to the container.
 * Otherwise the tile shows one of three text states: a service sign-in prompt, an empty or loading
 * message, or a rotating color with the item's title. setFlipping drives image loading and
 * release, and a static cursor shared by every tile hands out the colors.
 */
package flipboard.gui.toc;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;

import flipboard.app.R;
import flipboard.gui.FLMediaView;
import flipboard.gui.FLStaticTextView;
import flipboard.gui.section.ItemDisplayUtil;
import flipboard.model.ConfigService;
import flipboard.model.FeedItem;
import flipboard.service.FlipboardManager;
import flipboard.toolbox.AndroidUtil;
import flipboard.toolbox.Format;
import flipboard.toolbox.flipping.FLViewIntf;
import flipboard.toolbox.rx.BindTransformer;
import flipboard.util.FlipboardUtil;
import flipboard.util.Load;

import rx.Observer;

/**
 * A tile on the TileContainer.
 */
public class TileView extends ViewGroup implements FLViewIntf, Observer<Object> {
    /**
     * Always child index 0; setFlipping replaces this object when the image is released, so read
     * the field again rather than keeping an old reference.
     */
    protected FLMediaView mediaView;
    protected FLStaticTextView titleView;
    protected FLStaticTextView subtitleView;
    protected FLStaticTextView bodyView;
    protected View shadeView;
    protected View overlayView;
    /**
     * Supplies the section, the bound item and the size used for loading, and receives onTileReady
     * callbacks.
     */
    TileContainer container;
    /**
     * A negative value means no color yet; one is taken lazily from the shared cursor by
     * getGradientIndex or updateTileState.
     */
    protected int gradientIndex;
    protected int backgroundResId;
    FeedItem item;
    protected boolean fullGradient;
    protected int serviceColor;
    /**
     * Shared by all tiles and not synchronized, so colors rotate across tiles in creation and
     * binding order rather than per container.
     */
    private static int gradientCursor = 0;
    public static final int[] gradientBackgrounds = {
            R.color.tile_color_1,
            R.color.tile_color_2,
            R.color.tile_color_3,
            R.color.tile_color_4,
    };
    private static final int[] grayBackgrounds = {
            R.color.gray_tile_1,
            R.color.gray_tile_2,
            R.color.gray_link
    };
    /**
     * Mirrors the last setFlipping argument; updateContent starts an image load only while this is
     * true.
     */
    private boolean visible;
    /**
     * Starts true so the first setFlipping(true) triggers a load; it then flips each time the
     * image is loaded or dropped.
     */
    private boolean imageReleased = true;

    /**
     * Returns the current cursor, then advances it with wraparound; with four colors, successive
     * calls give 0, 1, 2, 3, 0, 1 and so on.
     */
    private static int getNextGradientIndex() {
        int r = gradientCursor;
        gradientCursor++;
        if (gradientCursor >= gradientBackgrounds.length) {
            gradientCursor = 0;
        }
        return r;
    }

    /**
     * Math.random() is in [0,1), so with three entries the product is below 3 and the int cast
     * yields 0, 1 or 2, always a valid index.
     */
    private static int getRandomGray() {
        return grayBackgrounds[(int) (Math.random() * grayBackgrounds.length)];
    }

    /**
     * Fields are assigned before initViews because it reads backgroundResId and fullGradient.
     * bindItem runs last because updateContent writes into the views initViews creates.
     */
    TileView(TileContainer tileContainer, int gradientIndex, int backgroundResId, boolean fullGradient, boolean render) {
        super(tileContainer.getContext());
        this.gradientIndex = (gradientIndex);
        // Any negative resource id means "pick one of the grays at random".
        this.backgroundResId = backgroundResId < 0 ? getRandomGray() : backgroundResId;
        this.fullGradient = fullGradient;
        container = tileContainer;
        // ViewGroup skips its own drawing by default; this turns drawing back on for the tile.
        setWillNotDraw(false);
        initViews(render);
        if (titleView != null) {
            titleView.setText(tileContainer.section.getTitle());
        }
        bindItem();
    }

    /**
     * Same as the main constructor with fullGradient set to true.
     */
    TileView(TileContainer tileContainer, int gradientIndex, int backgroundResId, boolean render) {
        this(tileContainer, gradientIndex, backgroundResId, true, render);
    }

    /**
     * Called once in the constructor to initialize the views contained within the container.
     */
    protected void initViews(boolean render) {
        // Children are added bottom to top: media, shade, title, subtitle, body, overlay. Changing
        // the order changes which view paints over which.
        Context context = getContext();
        mediaView = new FLMediaView(getContext());
        mediaView.setBackgroundResource(backgroundResId);
        addView(mediaView);

        // add the shade view
        shadeView = new View(context);
        // The full shade covers from the top. The bottom gradient is placed from the middle down
        // in onLayout, and both are measured at half the tile height.
        shadeView.setBackgroundResource(fullGradient ? R.drawable.tile_shade_full : R.drawable.bottom_gradient);
        addView(shadeView);

        // The title exists only when the container says so. Every later use checks for null, and
        // onMeasure measures the body only when the title exists.
        if (container.shouldShowTile()) {
            // add the title view
            titleView = new FLStaticTextView(context, null);
            titleView.setTypeface(FlipboardManager.INSTANCE.getMediumTypeface());
            titleView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            titleView.setTextSize2(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.tile_title_text_size));
            titleView.setTextColor(0xffffffff);
            titleView.setMaxLines(2);
            int paddingLeft;
            int paddingRight;
            // In right-to-left layouts the 12dp and 20dp paddings swap sides, so the leading edge
            // always gets 12dp.
            if (FlipboardUtil.isRtlLayoutNeeded()) {
                titleView.setRtlAlignment(true);
                paddingRight = 12;
                paddingLeft = 20;
            } else {
                paddingLeft = 12;
                paddingRight = 20;
            }
            titleView.setPadding(AndroidUtil.dpToPx(paddingLeft, context), AndroidUtil.dpToPx(8, context), AndroidUtil.dpToPx(paddingRight, context), AndroidUtil.dpToPx(0, context));
            addView(titleView);
        }

        // A subtitle is created only when the section has a description, and stays null otherwise.
        if (container.section.description != null) {
            subtitleView = new FLStaticTextView(context, null);
            subtitleView.setTypeface(FlipboardManager.INSTANCE.getMediumTypeface());
            subtitleView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            subtitleView.setTextSize2(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.tile_subtitle_text_size));
            subtitleView.setMaxLines(getResources().getInteger(R.integer.tile_max_lines));
            subtitleView.setTextColor(0xffffffff);
            int paddingLeft;
            int paddingRight;
            if (FlipboardUtil.isRtlLayoutNeeded()) {
                subtitleView.setRtlAlignment(true);
                paddingRight = 12;
                paddingLeft = 20;
            } else {
                paddingLeft = 12;
                paddingRight = 20;
            }
            subtitleView.setPadding(AndroidUtil.dpToPx(paddingLeft, context), AndroidUtil.dpToPx(0, context), AndroidUtil.dpToPx(paddingRight, context), AndroidUtil.dpToPx(0, context));
            addView(subtitleView);
        }

        // add the body (bottom) view
        bodyView = new FLStaticTextView(context, null);
        bodyView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        bodyView.setTextSize2(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.tile_subtitle_text_size));
        bodyView.setMaxLines(getResources().getInteger(R.integer.tile_max_lines));
        bodyView.setTextColor(0xffffffff);
        int paddingLeft;
        int paddingRight;
        if (FlipboardUtil.isRtlLayoutNeeded()) {
            bodyView.setRtlAlignment(true);
            paddingRight = 12;
            paddingLeft = 20;
        } else {
            paddingLeft = 12;
            paddingRight = 20;
        }
        // The body gets 8dp above and below, unlike the title and subtitle, which have no bottom
        // padding.
        bodyView.setPadding(AndroidUtil.dpToPx(paddingLeft, context), AndroidUtil.dpToPx(8, context), AndroidUtil.dpToPx(paddingRight, context), AndroidUtil.dpToPx(8, context));
        addView(bodyView);

        // add the overlay
        overlayView = new View(context);
        // Added last, so the overlay drawable is drawn over every other child.
        overlayView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        overlayView.setBackgroundResource(R.drawable.tile_overlay);
        addView(overlayView);
    }

    protected void bindItem() {
        // The item is read from the container only here, so a later change to container.tocItem
        // shows up only after another bindItem call.
        item = container.tocItem;
        updateContent();
    }

    /**
     * Assigns a color from the shared rotation on first request and keeps it after that.
     */
    public int getGradientIndex() {
        if (gradientIndex < 0) {
            gradientIndex = getNextGradientIndex();
        }
        return gradientIndex;
    }

    /**
     * Binds the item's image and texts, or updates the tile state when there is no image.
     */
    protected final void updateContent() {
        // A null item is handled like an item without an image and falls through to
        // updateTileState.
        String imageURL = item == null ? null : item.getImageUrl();
        if (imageURL != null) {
            // bind the thumbnail
            if (visible) {
                int targetWidth = container.getWidth();
                int targetHeight = container.getHeight();
                if (targetWidth > 0 && targetHeight > 0) {
                    Load.with(getContext()).load(item.getAvailableImage())
                            .intoObservable(mediaView)
                            .compose(BindTransformer.bindTo(this))
                            .subscribe(this);
                } else {
                    // container not measured yet: load directly into the media view
                    Load.with(getContext()).load(item.getAvailableImage())
                            .into(mediaView);
                }
            }

            if (shadeView != null) {
                shadeView.setVisibility(VISIBLE);
            }

            // Clears text left from an earlier text-only state so it does not sit on top of the
            // picture.
            bodyView.setText("");

            if (titleView != null) {
                titleView.setText(container.section.getTitle());
            }
            if (subtitleView != null) {
                // The description is inserted into the by_author_format string.
                subtitleView.setText(Format.format(getResources().getString(R.string.by_author_format), container.section.description));
            }
        } else {
            updateTileState();
        }
    }

    /**
     * Chooses one of three text states, in this priority: sign-in needed for a configured service,
     * no item, then an item without an image.
     */
    private void updateTileState() {
        String text;
        if (shadeView != null) {
            shadeView.setVisibility(GONE);
        }
        String remoteId = container.section.tocSection.getRemoteid();
        // Sign-in mode applies only when the remote id is a configured service and the current
        // user has no account for it.
        if (FlipboardManager.hasConfigService(remoteId) && !FlipboardManager.INSTANCE.getUser().hasAccountForService(remoteId)) {
            // this section requires log-in: show the service
            final ConfigService service = FlipboardManager.getConfigService(String.valueOf(container.section.tocSection.getRemoteid()));
            // The service color is a hex string stored without '#'; for example "ff0000" becomes
            // "#ff0000", which is red. Color.parseColor throws IllegalArgumentException on a
            // malformed value.
            serviceColor = service.tocServiceTileColor != null ? Color.parseColor("#" + service.tocServiceTileColor) :
                    ContextCompat.getColor(getContext(), R.color.tile_text_light);

            mediaView.setBackgroundColor(serviceColor);
            text = service.tocSignInText();
            // Falls back to the generic empty-tile string when the service gives no sign-in text.
            if (text == null) {
                text = getContext().getString(R.string.tile_empty);
            }
            bodyView.setText(text);

            // update the title view
            if (titleView != null) {
                titleView.setText(container.section.getTitle());
            }
        } else if (item == null) {
            // no item: show the background and the "no items" text
            mediaView.setBackgroundResource(backgroundResId);
            bodyView.setTextColorResource(R.color.tile_body_text);
            if (titleView != null) {
                titleView.setText(container.section.getTitle());
            }
            // While the section is updating or in progress the body is blank. Otherwise the
            // section's no-items text is shown, and the loading string only when that text is
            // null.
            if (container.section.updating.get() || container.section.inProgress.get()) {
                bodyView.setText("");
            } else if (container.section.getMeta().getNoItemsText() != null) {
                bodyView.setText(container.section.getMeta().getNoItemsText());
            } else {
                bodyView.setText(R.string.tile_loading);
            }
        } else {
            // item without an image: show a gradient and the item's text
            if (gradientIndex < 0) {
                gradientIndex = getNextGradientIndex();
            }
            // The index comes from the shared rotation, so it is always within
            // gradientBackgrounds.
            mediaView.setBackgroundResource(gradientBackgrounds[gradientIndex]);

            // update the title view
            if (titleView != null) {
                titleView.setText(container.section.getTitle());
            }

            // update the body text
            text = ItemDisplayUtil.getDisplayTitle(item);
            if (text != null) {
                AndroidUtil.processText(text);
                bodyView.setText(text);
                // Visibility is restored because an earlier bind may have left the body INVISIBLE
                // when there was no title.
                bodyView.setVisibility(VISIBLE);
            } else {
                bodyView.setVisibility(INVISIBLE);
            }

            if (subtitleView != null) {
                subtitleView.setText(container.section.description);
            }

            // report ready after a short delay when displaying text only
            postDelayed(new Runnable() {
                @Override
                public void run() {
                    container.onTileReady(TileView.this);
                }
            }, 100);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // keep the measured width and height handy
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);

        mediaView.measure(widthMeasureSpec, heightMeasureSpec);

        if (shadeView != null) {
            // The shade is always exactly half the height, with integer division; for example a
            // height of 401 gives 200.
            shadeView.measure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(height / 2, MeasureSpec.EXACTLY));
        }

        if (titleView != null) {
            titleView.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.AT_MOST),
                    MeasureSpec.makeMeasureSpec(height, MeasureSpec.AT_MOST));
        }

        if (subtitleView != null) {
            subtitleView.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.AT_MOST),
                    MeasureSpec.makeMeasureSpec(height, MeasureSpec.AT_MOST));
        }

        // Without a title the body is not measured in this pass and keeps its earlier measured
        // size, which is zero before any measure. Its height limit is whatever the title leaves.
        if (bodyView != null && titleView != null) {
            bodyView.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.AT_MOST),
                    MeasureSpec.makeMeasureSpec(height - titleView.getMeasuredHeight(), MeasureSpec.AT_MOST));
        }

        // Reports the raw spec sizes, without reference to the children's measured sizes.
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        // media view fills the tile
        mediaView.layout(0, 0, right - left, bottom - top);

        if (shadeView != null) {
            // full gradient from the top, otherwise from the middle down
            if (fullGradient) {
                shadeView.layout(0, 0, shadeView.getMeasuredWidth(), shadeView.getMeasuredHeight());
            } else {
                // Places the shade from the middle down; for example a height of 400 puts it from
                // 200 to 400.
                int shadeTop = (bottom - top) / 2;
                shadeView.layout(0, shadeTop, shadeView.getMeasuredWidth(), shadeTop + shadeView.getMeasuredHeight());
            }
        }

        int bodyTop = 0;
        // position the title view at the top of the tile
        if (titleView != null) {
            int titleViewRight;
            int titleViewLeft;
            // In right-to-left layouts the title hugs the right edge and ignores padding; in
            // left-to-right layouts it starts after the left padding.
            if (FlipboardUtil.isRtlLayoutNeeded()) {
                titleViewLeft = getWidth() - titleView.getMeasuredWidth();
                titleViewRight = getWidth();
            } else {
                titleViewLeft = getPaddingLeft();
                titleViewRight = titleViewLeft + titleView.getMeasuredWidth();
            }
            titleView.layout(titleViewLeft, 0, titleViewRight, titleView.getMeasuredHeight());
            // bodyTop becomes the title height, so the subtitle sits just below the title; the
            // body view does not use it.
            bodyTop += titleView.getMeasuredHeight();
        }

        // position the subtitle view below the title
        if (subtitleView != null) {
            int subtitleViewRight;
            int subtitleViewLeft;
            if (FlipboardUtil.isRtlLayoutNeeded()) {
                subtitleViewLeft = getWidth() - subtitleView.getMeasuredWidth();
                subtitleViewRight = getWidth();
            } else {
                subtitleViewRight = subtitleView.getMeasuredWidth();
                subtitleViewLeft = 0;
            }
            subtitleView.layout(subtitleViewLeft, bodyTop, subtitleViewRight, bodyTop + subtitleView.getMeasuredHeight());
        }

        // position the body view at the bottom of the tile
        if (bodyView != null) {
            int bodyViewRight;
            int bodyViewLeft;
            if (FlipboardUtil.isRtlLayoutNeeded()) {
                bodyViewLeft = getWidth() - bodyView.getMeasuredWidth();
                bodyViewRight = getWidth();
            } else {
                bodyViewRight = bodyView.getMeasuredWidth();
                bodyViewLeft = 0;
            }
            // The body's top is bottom minus its measured height, so it grows upward from the
            // bottom value passed in.
            bodyView.layout(bodyViewLeft, bottom - bodyView.getMeasuredHeight(), bodyViewRight, bottom);
        }

        // overlay view expands to full size
        if (overlayView != null) {
            overlayView.layout(0, 0, right - left, bottom - top);
        }
    }

    @Override
    public final void setFlipping(boolean flipping) {
        this.visible = flipping;
        if (flipping) {
            if (imageReleased) {
                imageReleased = false;
                if (item != null) {
                    if (item.getImageUrl() != null) {
                        // This load is tied to mediaView rather than to the tile, and still
                        // reports to this tile's onNext and onError.
                        Load.with(getContext()).load(item.getAvailableImage())
                                .intoObservable(mediaView)
                                .compose(BindTransformer.bindTo(mediaView))
                                .subscribe(this);
                    }
                }
            }
        } else {
            if (!imageReleased) {
                imageReleased = true;
                // Rebuilding the child must run on the UI thread.
                FlipboardUtil.checkUIThread("TileView:doClear");
                // retain the background
                Drawable background = mediaView.getBackground();
                removeView(mediaView);
                mediaView = new FLMediaView(getContext());
                mediaView.setBackgroundDrawable(background);
                // Re-adding at index 0 keeps the new media view under the shade, text and overlay.
                addView(mediaView, 0);
            }
        }
    }

    @Override
    public void onCompleted() {

    }

    @Override
    public void onError(Throwable t) {
        updateTileState();
    }

    @Override
    public void onNext(Object o) {
        // Each emitted value posts a ready notification to the UI thread, so several emissions
        // mean several onTileReady calls.
        post(new Runnable() {
            @Override
            public void run() {
                container.onTileReady(TileView.this);
            }
        });
    }
}
