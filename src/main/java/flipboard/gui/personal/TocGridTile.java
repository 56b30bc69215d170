/*
 * Shows one square table-of-contents tile for a Section: its title, plus either a sign-in prompt
 * for a configured service the user has no account for, or a cover image (or the cover item's
 * title) with a spinner while the section updates. setSection stores the section, registers the
 * tile as its observer and draws it through refreshContent. onEvent receives the section's update
 * messages and posts the spinner runnables to the main thread; hiding the spinner also redraws the
 * tile. Hovering fades in an overlay tinted from the cover image, listing the titles of the
 * section's first items. onFinishInflate must run before setSection, because it binds the views
 * and creates the runnables that the other methods use.
 */
package flipboard.gui.personal;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.res.ResourcesCompat;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewPropertyAnimator;
import android.view.ViewStub;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import butterknife.ButterKnife;

import flipboard.app.FlipboardApplication;
import flipboard.app.R;
import flipboard.gui.FLMediaView;
import flipboard.gui.FLStaticTextView;
import flipboard.gui.section.ItemDisplayUtil;
import flipboard.model.ConfigService;
import flipboard.model.FeedItem;
import flipboard.model.Image;
import flipboard.service.FlipboardManager;
import flipboard.service.Section;
import flipboard.toolbox.ColorFilterUtil;
import flipboard.toolbox.Observer;
import flipboard.toolbox.rx.BindTransformer;
import flipboard.toolbox.rx.OneByOne;
import flipboard.toolbox.rx.SubscriberAdapter;
import flipboard.util.Load;

import java.util.List;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.functions.Func1;
import rx.schedulers.Schedulers;

public class TocGridTile extends FrameLayout implements Observer {

    public TextView titleTextView;
    public FLMediaView imageView;
    public FLStaticTextView subtitleTextView;
    public View gradientOverlayView;
    public ProgressBar spinnerView;
    public ViewStub hoverViewsStub;
    public FLStaticTextView[] hoverTitleTextViews;

    /**
     * Set only by setSection. refreshContent, the hover handlers and both detach callbacks read it
     * without a null check.
     */
    Section section;
    /**
     * Read on every refreshContent in the non-sign-in branch, so it must name a real drawable
     * resource before setSection is called.
     */
    public int placeholderDrawableId;
    /**
     * Stays null until the first hover inflates the stub in showHoverViews, which is why
     * refreshContent and hover exit check for null.
     */
    public View hoverViews;
    private Runnable showSpinnerRunnable;
    private Runnable hideSpinnerRunnable;

    public TocGridTile(Context context) {
        super(context);
    }

    public TocGridTile(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TocGridTile(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

    }

    @Override
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    protected void onFinishInflate() {
        super.onFinishInflate();
        // The bind has to come first because the lines below use gradientOverlayView and
        // spinnerView, and nothing else in this class assigns them.
        ButterKnife.bind(this);
        gradientOverlayView.setBackground(ItemDisplayUtil.createGradientDrawable(
                ContextCompat.getColor(getContext(), R.color.cover_gradient_overlay), Gravity.TOP));
        showSpinnerRunnable = new Runnable() {
            @Override
            public void run() {
                spinnerView.setVisibility(View.VISIBLE);
            }
        };

        // Hiding the spinner also redraws the tile, so a finished or failed update shows the
        // section's new title, image and state.
        hideSpinnerRunnable = new Runnable() {
            @Override
            public void run() {
                spinnerView.setVisibility(View.GONE);
                refreshContent();
            }
        };

        // Tints the indeterminate spinner opaque white only on API 21 and above; older versions
        // keep the default drawable color.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            spinnerView.getIndeterminateDrawable().setColorFilter(ColorFilterUtil.getColorFilter(0xffffffff));
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Replaces the height spec with the width's size in EXACTLY mode, so the tile is always
        // square; a 300px-wide spec measures as 300x300.
        super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(MeasureSpec.getSize(widthMeasureSpec), MeasureSpec.EXACTLY));
    }

    /**
     * Each call subscribes the tile to the given section and redraws it right away, so onEvent
     * starts receiving that section's update messages.
     */
    public void setSection(Section section) {
        this.section = section;
        section.addObserver(this);
        refreshContent();
    }

    final void refreshContent() {
        // Clears any image left from an earlier binding before either branch decides what to show.
        imageView.reset();
        String remoteId = section.tocSection.getRemoteid();
        CharSequence title = section.getDisplayTitle();
        titleTextView.setText(section.isTopic() ? ItemDisplayUtil.styleHashtag(title) : title);

        // Uses the sign-in layout only when the service has a config entry and the current user
        // has no account for it; every other section takes the cover-image branch.
        if (FlipboardManager.INSTANCE.hasConfigService(remoteId) && !FlipboardManager.INSTANCE.getUser().hasAccount(remoteId)) {
            gradientOverlayView.setVisibility(VISIBLE);
            ConfigService configService = FlipboardManager.INSTANCE.getConfigService(String.valueOf(section.tocSection.getRemoteid()));
            // The config color is stored without a leading '#', so one is prepended ("336699"
            // becomes "#336699"). Color.parseColor throws IllegalArgumentException on a malformed
            // value. Without a config color, the brand red is used.
            setBackgroundColor(configService.tocServiceTileColor != null ? Color.parseColor("#" + configService.tocServiceTileColor) : ContextCompat.getColor(getContext(), R.color.brand_red_core));
            String text = configService.tocSignInText();
            if (text == null) {
                text = FlipboardApplication.instance.getResources().getString(R.string.toc_cover_default_signup_text);
            }

            subtitleTextView.setText(text);
            subtitleTextView.setVisibility(VISIBLE);
        } else {
            // The gradient stays hidden until an image actually loads, so a placeholder-only tile
            // has no overlay.
            gradientOverlayView.setVisibility(INVISIBLE);
            setBackgroundDrawable(null);
            setTag(section);
            subtitleTextView.setText(null);
            subtitleTextView.setVisibility(GONE);

            Drawable placeholderDrawable = ResourcesCompat.getDrawable(getResources(), placeholderDrawableId, null);

            FeedItem itemWithImage = section.tocItem;

            // The placeholder is shown at once and is also passed to the loader, so the tile never
            // shows a blank frame while the image loads.
            imageView.setDrawable(placeholderDrawable);

            if (itemWithImage != null) {
                if (itemWithImage.hasImage()) {
                    // The loaded image is delivered into imageView. doOnNext shows the gradient
                    // only after an image arrives, and the chain is tied to this view's attachment
                    // through BindTransformer.
                    Observable<View> drawableObservable = Load.createLoader(getContext())
                            .load(itemWithImage.getAvailableImage())
                            .placeholder(placeholderDrawable)
                            .intoObservable(imageView)
                            .compose(BindTransformer.<View>bindUntilViewDetached(this))
                            .doOnNext(new Action1<View>() {
                                @Override
                                public void call(View loadedView) {
                                    gradientOverlayView.setVisibility(VISIBLE);
                                }
                            });
                    // Nothing in the chain runs until this subscribe. The empty SubscriberAdapter
                    // exists only to start the chain.
                    drawableObservable.subscribe(new SubscriberAdapter<View>());
                } else {
                    // A cover item without an image falls back to showing its title as the
                    // subtitle. The hover code later treats a visible subtitle as a reason to list
                    // no titles.
                    subtitleTextView.setText(ItemDisplayUtil.getDisplayTitle(itemWithImage));
                    subtitleTextView.setVisibility(View.VISIBLE);
                }
            }

            // Sets the spinner from the section's current updating flag, so a tile bound in the
            // middle of an update still shows it.
            if (section.updating.get()) {
                spinnerView.setVisibility(VISIBLE);
            } else {
                spinnerView.setVisibility(GONE);
            }
        }
        // Any hover overlay from before is removed at once, with no fade, on every redraw.
        if (hoverViews != null) {
            hoverViews.clearAnimation();
            hoverViews.setVisibility(GONE);
        }
    }

    @Override
    public void onStartTemporaryDetach() {
        super.onStartTemporaryDetach();
        // The observer is removed on both temporary and full detach. Only setSection adds it
        // again, so a tile reattached without a new setSection gets no further update events.
        section.removeObserver(this);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        section.removeObserver(this);
    }

    @Override
    public boolean onHoverEvent(MotionEvent event) {
        // Only hover enter and exit are consumed (returning true), and they go through setHovered,
        // which triggers onHoverChanged. Every other hover action goes to the default handling.
        if (event.getAction() == MotionEvent.ACTION_HOVER_ENTER) {
            setHovered(true);
        } else if (event.getAction() == MotionEvent.ACTION_HOVER_EXIT) {
            setHovered(false);
        } else {
            return super.onHoverEvent(event);
        }
        return true;
    }

    @Override
    public void onHoverChanged(boolean hovered) {
        super.onHoverChanged(hovered);
        if (hovered) {
            // Captures the section bound at hover start, so the async result below can tell
            // whether the tile was rebound while the items loaded.
            final Section boundSection = section;
            // When a subtitle is showing (a sign-in tile, or a cover item without an image), the
            // overlay opens with no item titles and without loading the section's items.
            if (subtitleTextView.getVisibility() == View.VISIBLE) {
                showHoverViews(getDominantColor(section.tocItem));
                for (FLStaticTextView textView : hoverTitleTextViews) {
                    textView.setVisibility(View.GONE);
                }
            } else {
                // Off the main thread: flattens the item list, keeps at most as many titled items
                // as there are title views, collects them into one list, then returns to the main
                // thread to fill the overlay.
                section.getItemsObservable()
                        .observeOn(Schedulers.computation())
                        .flatMap(new OneByOne<FeedItem>())
                        // Iterate over each item or group, taking the first item from each group if groups are present.
                        .map(new Func1<FeedItem, FeedItem>() {
                            @Override
                            public FeedItem call(FeedItem feedItem) {
                                // A group that has items contributes only its first child. An
                                // empty group passes through as itself, and the title filter then
                                // decides whether it stays.
                                if (feedItem.isGroup() && !feedItem.getItems().isEmpty()) {
                                    return feedItem.getItems().get(0);
                                }
                                return feedItem;
                            }
                        })
                        // Get the first few items with usable titles.
                        .filter(new Func1<FeedItem, Boolean>() {
                            @Override
                            public Boolean call(FeedItem feedItem) {
                                return ItemDisplayUtil.getDisplayTitle(feedItem) != null;
                            }
                        })
                        .take(hoverTitleTextViews.length)
                        .toList()
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(new Action1<List<FeedItem>>() {
                            @Override
                            public void call(List<FeedItem> tocItems) {
                                // The result is dropped if the pointer left or the tile was
                                // rebound meanwhile. For example, a tile recycled to another
                                // section during the load shows nothing stale.
                                if (isHovered() && boundSection == section) {
                                    final FeedItem tocItem = section.tocItem;
                                    final int dominantColor = getDominantColor(tocItem);
                                    showHoverViews(dominantColor);
                                    for (int i = 0; i < hoverTitleTextViews.length; i++) {
                                        // The subtitle is checked again because a redraw may have
                                        // happened during the load. With three title views and two
                                        // items, slot 2 is hidden and slots 0 and 1 get titles.
                                        if (subtitleTextView.getVisibility() == VISIBLE || tocItems.size() <= i) {
                                            hoverTitleTextViews[i].setVisibility(GONE);
                                        } else {
                                            hoverTitleTextViews[i].setVisibility(VISIBLE);
                                            FeedItem item = tocItems.get(i);
                                            hoverTitleTextViews[i].setText(ItemDisplayUtil.getDisplayTitle(item));
                                        }
                                    }
                                }
                            }
                        });
            }
        } else {
            // On hover exit the overlay fades to alpha 0 over 200ms but stays VISIBLE. Only
            // refreshContent sets it to GONE.
            if (hoverViews != null) {
                hoverViews.clearAnimation();
                final ViewPropertyAnimator animate = hoverViews.animate();
                animate.alpha(0f).setDuration(200L);
                animate.withLayer();
                animate.start();
            }
        }
    }

    /**
     * Starts from gray_medium. If the item has an image with dominant colors, it uses the first
     * one at alpha 150 with each channel capped at 128; for example, (200, 60, 255) becomes
     * argb(150, 128, 60, 128).
     */
    final int getDominantColor(final FeedItem tocItem) {
        int dominantColor = ContextCompat.getColor(getContext(), R.color.gray_medium);
        if (tocItem != null) {
            Image previewImage;
            if ((previewImage = tocItem.getAvailableImage()) != null) {
                int[] dominantColors = previewImage.getDominantColors();
                if (dominantColors != null && dominantColors.length > 0) {
                    dominantColor = Color.argb(150,
                            Math.min(128, Color.red(dominantColors[0])),
                            Math.min(128, Color.green(dominantColors[0])),
                            Math.min(128, Color.blue(dominantColors[0])));
                }
            }
        }
        return dominantColor;
    }


    final void showHoverViews(int dominantColor) {
        // The stub is inflated once. Binding again lets ButterKnife reach the views that now exist
        // inside the inflated layout.
        if (hoverViews == null) {
            hoverViews = hoverViewsStub.inflate();
            ButterKnife.bind(this);
        }
        hoverViews.setVisibility(VISIBLE);
        hoverViews.clearAnimation();
        hoverViews.setBackgroundColor(dominantColor);
        // Restarts the fade from alpha 0 to 1 over 200ms on every hover, using a hardware layer
        // for the length of the animation.
        hoverViews.setAlpha(0f);
        ViewPropertyAnimator animate = hoverViews.animate();
        animate.alpha(1f).setDuration(200L);
        animate.withLayer();
        animate.start();
    }


    @Override
    public final void onEvent(Object sender, Object action, Object item) {
        // The action must be a Section.Message, or the cast throws. For IN_PROGRESS, the item must
        // be a Boolean saying whether the update started. End, failure and re-login all hide the
        // spinner, which redraws the tile. The runnables go through runOnMainThread because they
        // touch views.
        Section.Message message = (Section.Message) action;
        if (message == Section.Message.END_UPDATE
                || message == Section.Message.EXCEPTION
                || message == Section.Message.RELOGIN) {
            FlipboardManager.runOnMainThread(hideSpinnerRunnable);
        } else if (message == Section.Message.IN_PROGRESS) {
            if ((Boolean) item) {
                FlipboardManager.runOnMainThread(showSpinnerRunnable);
            } else {
                FlipboardManager.runOnMainThread(hideSpinnerRunnable);
            }
        }
    }
}
