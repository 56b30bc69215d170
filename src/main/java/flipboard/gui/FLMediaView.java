/*
 * Shows one image in a frame and creates each child view only when first needed: the image view
 * when a setter first runs, the busy indicator when progress is first shown, and the load button
 * when an on-demand loader is set. onMeasure keeps the image at the ratio given to setMediaSize
 * and fills whichever side the parent fixes. A click on the load button points the stored loader
 * at this view, then drops the loader and hides the button. Flip state starts or stops an
 * animatable drawable, and after attach a flip-start event stops it, with that subscription bound
 * to this view through BindTransformer.
 */
package flipboard.gui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import flipboard.app.R;
import flipboard.app.flipping.FlipUtil;
import flipboard.toolbox.flipping.FLViewIntf;
import flipboard.toolbox.rx.BindTransformer;
import flipboard.util.Load;

import rx.functions.Action1;
import rx.android.schedulers.AndroidSchedulers;

/**
 * Frame that shows an image at a given aspect ratio, with an optional progress indicator
 * and an on-demand load button.
 */
public class FLMediaView extends FrameLayout implements View.OnClickListener, FLViewIntf {

    /**
     * Created only by getLoadButton, which also registers this view as its click listener.
     */
    private FLChameleonImageView loadButton;
    /**
     * Null until getRegularImageView runs. Measuring, clear, reset and the flip code test it for
     * null instead of creating it.
     */
    private ImageView regularImageView;
    /**
     * Created by getProgressView. setDownloadProgress hides it when it exists but never creates it
     * just to hide it.
     */
    private FLBusyView progressView;
    /**
     * Loader waiting for a tap on the load button. setOnDemandImageUrl sets it, and a click or
     * reset clears it.
     */
    private Load.CompleteLoader onDemandLoader;
    /**
     * Set on attach. Nothing in this class sets it back to false.
     */
    private boolean attached;
    /**
     * Natural image size from setMediaSize. If either side is zero or less, onMeasure falls back
     * to plain FrameLayout sizing.
     */
    private int mediaWidth;
    /**
     * Last value passed to setFlipping, returned by isAnimating.
     */
    private boolean animating = false;
    private int mediaHeight;

    public FLMediaView(final Context context) {
        super(context);
    }

    public FLMediaView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    public FLMediaView(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
        // given a desired image size (mediaWidth, mediaHeight), and the constraints from the parent (widthMeasureSpec, heightMeasureSpec)
        // figure out the final dimensions
        // only proceed if both width and height are specified; otherwise, default to superclass behavior
        if (mediaWidth > 0 && mediaHeight > 0) {
            int newWidth;
            int newHeight;
            // The parent fixes the width. If it also fixes the height, both are used as given and
            // the ratio is ignored.
            if (MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.EXACTLY) {
                newWidth = MeasureSpec.getSize(widthMeasureSpec);
                if (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.EXACTLY) {
                    newHeight = MeasureSpec.getSize(heightMeasureSpec);
                } else {
                    // The height follows the ratio, using integer division. For example, media
                    // 1600x900 at an exact width of 800 gives 900*800/1600 = 450, and an AT_MOST
                    // height of 400 then caps it to 400.
                    newHeight = mediaHeight * newWidth / mediaWidth;
                    if (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.AT_MOST) {
                        newHeight = Math.min(newHeight, MeasureSpec.getSize(heightMeasureSpec));
                    }
                }
            } else if (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.EXACTLY) {
                newHeight = MeasureSpec.getSize(heightMeasureSpec);
                // Only the height is fixed, so the width follows the ratio. For example, 1600x900
                // at an exact height of 300 gives 1600*300/900 = 533 after truncation, which an
                // AT_MOST width may then cap.
                newWidth = mediaWidth * newHeight / mediaHeight;
                if (MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.AT_MOST) {
                    newWidth = Math.min(newWidth, MeasureSpec.getSize(widthMeasureSpec));
                }
            } else {
                // Neither side is fixed, so the natural size is used and each side is clamped to
                // its own AT_MOST limit. The ratio can be lost this way: 1600x900 inside AT_MOST
                // 800x800 becomes 800x800.
                newWidth = mediaWidth;
                if (MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.AT_MOST) {
                    newWidth = Math.min(newWidth, MeasureSpec.getSize(widthMeasureSpec));
                }

                newHeight = mediaHeight;
                if (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.AT_MOST) {
                    newHeight = Math.min(newHeight, MeasureSpec.getSize(heightMeasureSpec));
                }
            }

            if (regularImageView != null) {
                // The image child gets exactly the computed size, so it covers the whole frame.
                regularImageView.measure(MeasureSpec.makeMeasureSpec(newWidth, MeasureSpec.EXACTLY),
                        MeasureSpec.makeMeasureSpec(newHeight, MeasureSpec.EXACTLY));
            }
            if (progressView != null) {
                // The indicator and the button are measured against the parent's specs, not the
                // computed size. FrameLayout then centres them by the gravity set in their layout
                // params.
                measureChild(progressView, widthMeasureSpec, heightMeasureSpec);
            }
            if (loadButton != null) {
                measureChild(loadButton, widthMeasureSpec, heightMeasureSpec);
            }
            setMeasuredDimension(newWidth, newHeight);
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }

    /**
     * Sets the given {@link Drawable} resource ID
     *
     * @param resourceId
     */
    public void setImageResource(int resourceId) {
        getRegularImageView().setImageResource(resourceId);
    }

    /**
     * Sets the given {@link Drawable}
     *
     * @param drawable
     */
    public void setDrawable(Drawable drawable) {
        getRegularImageView().setImageDrawable(drawable);
    }

    public void setScaleType(final ImageView.ScaleType scaleType) {
        getRegularImageView().setScaleType(scaleType);
    }

    /**
     * Changes the default size of the image
     */
    public final void setMediaSize(final int w, final int h) {
        // Only stores the size. No layout is requested here, so the new ratio takes effect on the
        // next measure pass.
        this.mediaWidth = w;
        this.mediaHeight = h;
    }

    /**
     * Empties the image before the view is given another one: a load still under way for it stops, and what it showed
     * goes.
     */
    public final void clear() {
        if (regularImageView != null) {
            // If a load for the old image is still stored under the picasso_subscriber tag, it is
            // unsubscribed so it stops before the view is reused.
            Object pendingLoad = regularImageView.getTag(R.id.picasso_subscriber);
            if (pendingLoad instanceof rx.Subscription) {
                ((rx.Subscription) pendingLoad).unsubscribe();
            }
            // Clearing the tag means the view no longer holds the old subscription, and a second
            // clear finds nothing to unsubscribe.
            regularImageView.setTag(R.id.picasso_subscriber, null);
            regularImageView.setImageDrawable(null);
        }
    }

    /**
     * Resets the view to its empty state
     */
    public final void reset() {
        // Unlike clear, reset leaves the picasso_subscriber tag as it is. It only empties the
        // image and hides the other children.
        if (regularImageView != null) {
            regularImageView.setImageDrawable(null);
        }
        if (progressView != null) {
            progressView.setVisibility(INVISIBLE);
        }
        onDemandLoader = null;
        if (loadButton != null) {
            loadButton.setVisibility(INVISIBLE);
        }

        // A zero size sends the next onMeasure to the superclass until setMediaSize is called
        // again.
        this.mediaWidth = 0;
        this.mediaHeight = 0;
    }

    /**
     * Sets the given {@link android.graphics.Bitmap} resource ID
     *
     * @param resourceId
     */
    public void setBitmap(final int resourceId) {
        getRegularImageView().setImageResource(resourceId);
    }

    /**
     * Sets the given {@link android.graphics.Bitmap}
     *
     * @param bitmap
     */
    public void setBitmap(final Bitmap bitmap) {
        getRegularImageView().setImageBitmap(bitmap);
    }

    public ImageView getRegularImageView() {
        // The first call creates the view with CENTER_CROP and appends it as a child. Later calls
        // return that same view, so the setters above all share it.
        if (regularImageView == null) {
            regularImageView = new ImageView(getContext());
            regularImageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            addView(regularImageView);
        }
        return regularImageView;
    }

    @Override
    public void setForeground(Drawable drawable) {
        super.setForeground(drawable);
    }

    @Override
    public final void setFlipping(boolean animating) {
        this.animating = animating;
        if (regularImageView != null) {
            // Only the drawable present now is started or stopped. A drawable set later is not
            // started here.
            Drawable drawable = regularImageView.getDrawable();
            if (drawable instanceof Animatable) {
                Animatable animatable = (Animatable) drawable;
                if (animating) {
                    animatable.start();
                } else {
                    animatable.stop();
                }
            }
        }
    }

    public final boolean isAnimating() {
        return animating;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        attached = true;

        final ImageView imageView = regularImageView;
        // A flip listener is set up only if the drawable is animatable at attach time. Each attach
        // adds its own subscription.
        if (attached && imageView != null) {
            Drawable drawable = imageView.getDrawable();
            if (drawable instanceof Animatable) {
                FlipUtil.observe(new FlipUtil.Message[]{FlipUtil.Message.FLIP_STARTED}).observeOn(AndroidSchedulers.mainThread()).doOnNext(new Action1() {
                    @Override
                    public void call(Object o) {
                        // a flip started: stop the animation
                        Drawable drawable = imageView.getDrawable();
                        // The drawable is checked again inside the callback because it may have
                        // been replaced since attach.
                        if (drawable instanceof Animatable) {
                            ((Animatable) drawable).stop();
                        }
                    }
                }).compose(BindTransformer.bindTo(this)).subscribe();
            }
        }
    }

    // show the progress indicator while loading; hide it otherwise
    public void setDownloadProgress(final float progress) {
        // A value in [0, 1) goes to the indicator and creates it if needed. Any other value only
        // hides an indicator that already exists: 0.5 passes through, while 1.0 or -1 hides it.
        if (0 <= progress && progress < 1) {
            getProgressView().setProgressPercent(progress);
        } else if (progressView != null) {
            progressView.setVisibility(INVISIBLE);
        }
    }

    public FLBusyView getProgressView() {
        if (progressView == null) {
            // Uses the Holo large progress style, centred, as a square whose side comes from the
            // media_view_progress_size dimension.
            progressView = new FLBusyView(getContext(), null, android.R.style.Widget_Holo_Light_ProgressBar_Large);
            int size = getResources().getDimensionPixelSize(R.dimen.media_view_progress_size);
            progressView.setLayoutParams(new FrameLayout.LayoutParams(size, size, Gravity.CENTER));
            addView(progressView);
        }
        return progressView;
    }

    View getLoadButton() {
        if (loadButton == null) {
            loadButton = new FLChameleonImageView(getContext());
            loadButton.setImageResource(R.drawable.refresh);

            final int backgroundColor = ContextCompat.getColor(getContext(), R.color.flipboard_red);
            final int foregroundColor = ContextCompat.getColor(getContext(), R.color.post_card_background);

            // The button uses the red colour normally and when checked, and the post-card
            // background colour when pressed.
            loadButton.defaultColor = backgroundColor;
            loadButton.hasDefaultColor = true;
            loadButton.checkedColor = backgroundColor;

            loadButton.pressedColor = foregroundColor;
            loadButton.hasPressedColor = true;

            loadButton.checkedPressedColor = foregroundColor;
            loadButton.hasCheckedPressedColor = true;

            // Must run after the colour fields above are set, because it applies them to the
            // button.
            loadButton.updateColors();

            loadButton.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
            loadButton.setOnClickListener(this);

            addView(loadButton);
        }
        return loadButton;
    }

    public void setOnDemandImageUrl(final Load.CompleteLoader onDemandLoader) {
        this.onDemandLoader = onDemandLoader;
        // Only shows the button. The loader runs on click, not here.
        getLoadButton().setVisibility(VISIBLE);
    }

    @Override
    public void onClick(View v) {
        if (onDemandLoader != null) {
            // withLocalOnly is called on the loader before intoMediaView gives it this view as its
            // target.
            onDemandLoader.withLocalOnly();
            onDemandLoader.intoMediaView(FLMediaView.this);
            getLoadButton().setVisibility(INVISIBLE);
            // Nulling the loader makes any repeat click a no-op until a new loader is set.
            onDemandLoader = null;
        }
    }

}
