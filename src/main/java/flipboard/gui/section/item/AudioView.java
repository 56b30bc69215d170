/*
 * A section card for one audio feed item, which mirrors and controls that item's playback. bind
 * fills in the title, duration, source subtitle and action bar, sets a blurred, darkened copy of
 * the item image as the background, and picks the play or pause overlay by asking the audio
 * manager whether this item is the one playing. The audioState field records what the overlay
 * currently shows, and the overlay click handler reads it to choose stop, pause or play. While
 * attached, the view observes the audio manager, and onEvent and updatePlaybackState update the
 * overlay and buffering spinner on the main thread. setFlippingUI must run before bind, because
 * bind reads the flipping field.
 */
package flipboard.gui.section.item;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import butterknife.ButterKnife;

import flipboard.activities.SectionActivity;
import flipboard.app.FlipboardApplication;
import flipboard.app.R;
import flipboard.gui.FLBusyView;
import flipboard.gui.FLMediaView;
import flipboard.gui.FLTextView;
import flipboard.gui.section.ItemActionBar;
import flipboard.gui.section.ItemDisplayUtil;
import flipboard.gui.section.SectionViewPresenter;
import flipboard.model.ConfigService;
import flipboard.model.FeedItem;
import flipboard.model.Image;
import flipboard.service.FlipboardManager;
import flipboard.service.Section;
import flipboard.service.audio.FLAudioManager;
import flipboard.toolbox.AndroidUtil;
import flipboard.toolbox.ColorFilterUtil;
import flipboard.toolbox.Observer;
import flipboard.toolbox.rx.BindTransformer;
import flipboard.toolbox.rx.ObserverAdapter;
import flipboard.util.Load;
import flipboard.util.Log;
import flipboard.util.TimeUtil;

import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Func1;
import rx.schedulers.Schedulers;

public class AudioView extends LinearLayout implements SectionViewHolder, Observer {

    /**
     * Shares the audio manager's logger, so this view's messages appear alongside the player's.
     */
    public static Log logger = FLAudioManager.log;

    public FLTextView titleView;

    public FLTextView durationView;

    public FLTextView subtitleView;

    public ImageView serviceIconView;

    public FLMediaView imageView;

    public ItemActionBar itemActionBar;

    public ImageView playOverlay;

    public ViewGroup centerContainer;

    public LinearLayout contentContainer;

    public FLBusyView busyView;

    /**
     * Cached in onFinishInflate and null before that; the overlay click handler checks it for null
     * before use.
     */
    FLAudioManager audioManager;
    FeedItem feedItem;
    Section section;
    public int maxHeight;
    private final FlipboardManager flipboardManager = FlipboardManager.INSTANCE;
    /**
     * The playback state the overlay currently shows; bind, onEvent, updatePlaybackState and
     * resetPlaybackUI keep it in step with the overlay image.
     */
    FLAudioManager.AudioState audioState = FLAudioManager.AudioState.NOT_PLAYING;
    /**
     * When true, bind registers the overlay click handler and onMeasure skips its height
     * stretching.
     */
    private boolean flipping = false;

    public AudioView(Context context) {
        super(context);
    }

    public AudioView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AudioView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // The views must be bound before bind or any playback callback touches them.
        ButterKnife.bind(this);
        audioManager = flipboardManager.getAudioManager();
    }

    @Override
    public final void bind(Section section, FeedItem item) {
        this.section = section;
        this.feedItem = item;
        titleView.setText(item.getTitle());

        // Hide the duration when it is 00:00.
        if (!TimeUtil.formatElapsed((int) item.getDuration()).toString().equals("00:00")) {
            durationView.setText(TimeUtil.formatElapsed((int) item.getDuration()));
            durationView.setVisibility(View.VISIBLE);
        } else {
            durationView.setVisibility(View.GONE);
        }

        final Context context = getContext();
        // A plain background is set first and stays in place if there is no image or the blur
        // fails.
        setBackgroundColor(ContextCompat.getColor(context, R.color.video_background));

        Image image = item.getAvailableImage();
        if (image != null) {
            // Once the image has loaded into imageView, the pipeline copies it to a bitmap, then
            // blurs and darkens it on a computation thread. The result is applied back on the main
            // thread, and the chain is cut when the view detaches, so a late result is not
            // applied.
            Load.createLoader(context).load(image).intoObservable(imageView).observeOn(Schedulers.computation()).map(new Func1() {
                @Override
                public Object call(Object o) {
                    Bitmap bitmap;
                    Drawable imageDrawable = imageView.getRegularImageView().getDrawable();
                    // The drawable is drawn into a new ARGB_8888 bitmap at its intrinsic size,
                    // because blurBitmap works on bitmaps.
                    bitmap = Bitmap.createBitmap(imageDrawable.getIntrinsicWidth(), imageDrawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
                    Canvas canvas = new Canvas(bitmap);
                    imageDrawable.draw(canvas);

                    bitmap = ItemDisplayUtil.blurBitmap(context, bitmap);
                    BitmapDrawable drawable = null;
                    // A null blur result yields a null drawable, which onNext ignores.
                    if (bitmap != null) {
                        drawable = new BitmapDrawable(getResources(), bitmap);
                        drawable.setColorFilter(ContextCompat.getColor(context, R.color.image_darken), PorterDuff.Mode.DARKEN);
                    }
                    return drawable;
                }
            }).observeOn(AndroidSchedulers.mainThread()).compose(BindTransformer.bindUntilViewDetached(this)).subscribe(new ObserverAdapter<BitmapDrawable>() {
                @Override
                public void onNext(BitmapDrawable drawable) {
                    if (drawable != null) {
                        setBackgroundDrawable(drawable);
                    }
                }

                @Override
                public void onError(Throwable e) {
                    // A failed load or blur is only logged, and the plain background color
                    // remains.
                    logger.error("onDownloadFailed, no bitmap to blur with.");
                }
            });
        }

        String sourceName = ItemDisplayUtil.getSourceName(item);
        if (sourceName != null) {
            subtitleView.setText(sourceName);
            subtitleView.setVisibility(View.VISIBLE);

            // The service icon appears only when the item's source domain resolves to a config
            // service with that exact id; every other case hides it, so a previous bind's icon
            // does not linger.
            ConfigService service = FlipboardManager.INSTANCE.getConfigServiceFromDomain(item.getSourceDomain());
            if (service != null && "soundcloud".equals(service.id)) {
                serviceIconView.setVisibility(View.VISIBLE);
                Load.createLoader(context).load(service.getIcon()).into(serviceIconView);
            } else {
                serviceIconView.setVisibility(View.GONE);
            }
        } else {
            subtitleView.setVisibility(View.GONE);
        }

        itemActionBar.setInverted(true);
        itemActionBar.bind(section, feedItem);

        FLAudioManager manager = flipboardManager.getAudioManager();
        // Both checks are needed because the manager may be playing a different item; for example,
        // when another card is playing, this card shows the play overlay.
        final boolean isPlaying = item.equals(manager.getCurrentItem()) && manager.isPlaying();
        audioState = isPlaying ? FLAudioManager.AudioState.PLAYING : FLAudioManager.AudioState.NOT_PLAYING;
        playOverlay.setImageResource(isPlaying ? R.drawable.audio_pause_overlay : R.drawable.audio_play_overlay);

        // The click handler is attached only if flipping was already set when bind ran.
        if (flipping) {
            playOverlay.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (audioManager != null) {
                        String currentState = "other";
                        // BUFFERING stops playback, PLAYING pauses it, and NOT_PLAYING or any
                        // other state starts this item in this section and records the play.
                        switch (audioState) {
                            case BUFFERING:
                                currentState = "Buffering";
                                audioManager.stop("bufferingFromTimeline");
                                break;
                            case PLAYING:
                                currentState = "playing";
                                audioManager.pause("pauseFromTimeline");
                                break;
                            case NOT_PLAYING:
                            default:
                                audioManager.play(feedItem, AudioView.this.section,
                                        "playFromTimeline");
                                audioManager.trackPlay(feedItem,
                                        AudioView.this.section);
                                break;
                        }
                        logger.debug(currentState);

                        if (getContext() instanceof SectionActivity) {
                            SectionActivity sectionActivity = (SectionActivity) getContext();
                            if (sectionActivity.sectionFragment != null) {
                                SectionViewPresenter sectionViewPresenter = sectionActivity.sectionFragment.getPresenter();
                            }
                        }
                    }
                }
            });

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

    @Override
    public final View getActionView(int actionId) {
        // Only action id 0 maps to a button, which is looked up in the action bar; any other id
        // returns null, so setActionClickListener ignores it.
        switch (actionId) {
            case 0:
                return itemActionBar.findActionButton(actionId);
        }
        return null;
    }

    @Override
    public final void setActionClickListener(int id, OnClickListener clickListener) {
        View actionView = getActionView(id);
        if (actionView != null) {
            actionView.setOnClickListener(clickListener);
        }
    }

    @Override
    public final boolean setContentTopPadding(int padding) {
        return false;
    }

    @Override
    public final boolean isSticky() {
        return true;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Registration here and removal on detach keep the audio manager from sending events to a
        // view that is off screen.
        flipboardManager.getAudioManager().addObserver(this);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        flipboardManager.getAudioManager().removeObserver(this);
    }

    public final void setFlippingUI(boolean flipping) {
        this.flipping = true;
        // The top padding equals the action bar height only when the argument is true and the
        // device is a phone; otherwise it is 0.
        int topPadding = flipping && FlipboardApplication.instance.isPhone() ? getResources().getDimensionPixelSize(R.dimen.action_bar_height) : 0;
        setPadding(0, topPadding, 0, 0);
    }

    @Override
    public final void onEvent(final Object instance, Object event, Object data) {
        // The source is cast to the audio manager, the object this view registers with on attach.
        // The UI work is posted as a runnable, where it repeats bind's playing check and swaps the
        // overlay. The state is raised to PLAYING here and is never lowered.
        final FLAudioManager audioManager = (FLAudioManager) instance;
        FlipboardManager.postRunnable(new Runnable() {
            @Override
            public void run() {
                if (playOverlay != null) {
                    boolean playing = feedItem.equals(audioManager.getCurrentItem()) && audioManager.isPlaying();
                    playOverlay.setImageResource(playing ? R.drawable.audio_pause_overlay : R.drawable.audio_play_overlay);
                    if (playing) {
                        audioState = FLAudioManager.AudioState.PLAYING;
                    }
                }
            }
        });
    }

    public final void updatePlaybackState(final FLAudioManager.AudioState state, final FeedItem feedItem) {
        FlipboardManager.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                // Items are matched by id. An item with a null id, or any other item, resets this
                // card; for example, when another item starts buffering, this card returns to the
                // play overlay.
                if (feedItem != null && feedItem.getId() != null && feedItem.getId().equals(AudioView.this.feedItem.getId())) {
                    switch (state) {
                        case PLAYING:
                            if (busyView != null) {
                                busyView.setVisibility(INVISIBLE);
                            }

                            playOverlay.setImageResource(R.drawable.audio_pause_overlay);
                            audioState = FLAudioManager.AudioState.PLAYING;
                            break;
                        case BUFFERING:
                            // The spinner is created the first time buffering is reported. It is
                            // tinted white, sized to audio_busy_view_size on both sides, centered
                            // in centerContainer, and then reused on later calls.
                            if (busyView == null) {
                                busyView = new FLBusyView(getContext());
                                busyView.getIndeterminateDrawable().setColorFilter(ColorFilterUtil.createColorFilter(Color.WHITE));
                                int busyViewSize = getResources().getDimensionPixelSize(R.dimen.audio_busy_view_size);
                                FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(busyViewSize, busyViewSize, Gravity.CENTER);
                                centerContainer.addView(busyView, params);
                            }
                            busyView.setVisibility(VISIBLE);

                            playOverlay.setImageResource(R.drawable.audio_loading_overlay);
                            audioState = FLAudioManager.AudioState.BUFFERING;
                            break;
                        case NOT_PLAYING:
                            resetPlaybackUI();
                            break;
                    }
                } else {
                    resetPlaybackUI();

                }
            }
        });
    }

    final void resetPlaybackUI() {
        // The overlay image is replaced only if the state was not already NOT_PLAYING; the spinner
        // is hidden whenever it exists.
        if (audioState != FLAudioManager.AudioState.NOT_PLAYING) {
            playOverlay.setImageResource(R.drawable.audio_play_overlay);
        }
        if (busyView != null) {
            busyView.setVisibility(INVISIBLE);
        }

        audioState = FLAudioManager.AudioState.NOT_PLAYING;
    }

    /**
     * Stretches the view to the full available height when its content fills at least 70% of it
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        // maxHeight is computed once, as screen height minus vertical padding, and a nonzero value
        // is kept. With a maxHeight of 1000, content of 650 (65%) stays 650, content of 800 (80%)
        // becomes 1000, and content of 1200 stays 1200.
        if (!flipping) {
            if (maxHeight == 0) {
                maxHeight = AndroidUtil.getScreenHeight(getContext()) - getPaddingTop() - getPaddingBottom();
            }

            final int contentHeight = contentContainer.getMeasuredHeight() + itemActionBar.getMeasuredHeight();
            float fillPercentage = ((float) contentHeight / (float) maxHeight);
            int resultHeight = (contentHeight > maxHeight || fillPercentage < 0.7) ? contentHeight : maxHeight;

            setMeasuredDimension(getMeasuredWidth(), resultHeight);
        }
    }

}
