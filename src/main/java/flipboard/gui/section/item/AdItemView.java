/*
 * Shows one ad creative full-size, with optional tappable hot spots and an AdButtonGroup overlay.
 * bindAd stores the ad asset and tracking data and sets up the buttons. After each layout change,
 * the best asset for the real size is chosen, hot spot rectangles are scaled to the screen, and
 * the image is loaded. Touches that go down and up on a hot spot track a click and open either a
 * video or a link. Flipping state feeds a session tracker and Moat viewability events, and the
 * session end reports a viewed metric.
 */
package flipboard.gui.section.item;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v4.util.ArrayMap;
import android.support.v4.graphics.ColorUtils;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import flipboard.app.R;
import com.moat.analytics.mobile.NativeDisplayTracker;

import flipboard.app.flipping.FlipUtil;
import flipboard.gui.FLMediaView;
import flipboard.model.Ad;
import flipboard.model.AdNativeImpressionValues;
import flipboard.model.FeedItem;
import flipboard.service.FLAdManager;
import flipboard.service.FlipboardManager;
import flipboard.service.Section;
import flipboard.toolbox.flipping.FLViewIntf;
import flipboard.util.Load;
import flipboard.util.MoatHelper;
import flipboard.util.VideoUtil;
import flipboard.util.ViewSessionTracker;

import java.util.List;
import java.util.Map;

/**
 * Section item view showing an ad.
 */
public class AdItemView extends FrameLayout implements SectionViewHolder, FLViewIntf, ViewSessionTracker.Callbacks {
    /**
     * Holds a URL-based asset; drawable-based assets go to fallbackImageView instead.
     */
    FLMediaView mediaView;

    /**
     * Created lazily the first time a drawable asset is shown, then reused.
     */
    ImageView fallbackImageView;

    AdButtonGroup buttonGroup;

    /**
     * The asset currently displayed; compared by reference in onLayout to skip recomputing hot
     * spots.
     */
    Ad.Asset asset;

    FeedItem item;

    FLAdManager.AdAsset adAsset;

    Ad ad;

    /**
     * Screen-space rectangles mapped to their hot spots; null when the asset has none.
     */
    Map<RectF, Ad.HotSpot> hotSpots;

    /**
     * Set on ACTION_DOWN so that ACTION_UP only acts on a gesture that started in this view.
     */
    boolean touchDown;

    /**
     * Translucent green fill used only to draw hot spot rectangles when
     * FLAdManager.shouldShowHitRects() is true.
     */
    private static final Paint hotSpotPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    private final ViewSessionTracker sessionTracker;

    private Section section;

    private List<String> clickTrackingUrls;

    private Ad.VideoInfo videoInfo;

    private NativeDisplayTracker moatTracker;

    /**
     * Elapsed-realtime mark of the last setFlipping call; 0 until the first call.
     */
    private long viewStartTime;

    private String trackingKey;

    static {
        hotSpotPaint.setColor(0xFF00FF00);
        hotSpotPaint.setAlpha(100);
        hotSpotPaint.setStrokeWidth(2);
        hotSpotPaint.setStyle(Paint.Style.FILL_AND_STROKE);
    }

    public AdItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setClipToPadding(false);
        setWillNotDraw(false);

        sessionTracker = new ViewSessionTracker(this);
    }

    /**
     * Buttons are bound and shown only when the ad has button info; otherwise the whole group is
     * hidden.
     */
    public final void bindAd(Section section, FLAdManager.AdAsset adAsset, String trackingKey) {
        this.trackingKey = trackingKey;
        this.adAsset = adAsset;
        this.clickTrackingUrls = adAsset.ad.click_tracking_urls;

        Ad.ButtonInfo buttonInfo = adAsset.ad.getButtonInfo();
        if (buttonInfo != null) {
            buttonGroup.bindButtons(section, buttonInfo, clickTrackingUrls);
            buttonGroup.setVideoInfo(adAsset.ad);
            buttonGroup.setVisibility(VISIBLE);
        } else {
            buttonGroup.setVisibility(GONE);
        }
    }

    /**
     * Supplies the video info used when a video hot spot is tapped.
     */
    public void setVideoInfo(Ad ad) {
        this.ad = ad;
        this.videoInfo = ad.video_info;
    }

    /**
     * The context is cast to Activity to register for a context menu, so this view must be
     * inflated with an Activity context.
     */
    @Override protected void onFinishInflate() {
        super.onFinishInflate();
        ((Activity) getContext()).registerForContextMenu(this);
        mediaView = (FLMediaView) findViewById(R.id.image);
        buttonGroup = (AdButtonGroup) findViewById(R.id.button_group);
        mediaView.setForeground(ResourcesCompat.getDrawable(getResources(), R.drawable.ad_unit_foreground, null));

        FlipboardManager.INSTANCE.runOnMainThread(new Runnable() {
            @Override public void run() {
                FlipUtil.setFlippable(mediaView, true);
            }
        });
    }

    @Override
    public final void bind(Section section, FeedItem item) {
        this.item = item;
        this.section = section;
        // The item is also stored as the view tag.
        this.setTag(item);
    }

    @Override public FeedItem getItem() {
        return item;
    }

    @Override public View getView() {
        return this;
    }

    @Override
    public final boolean isSticky() {
        return false;
    }

    @Override
    public final boolean setContentTopPadding(int minimumItemHeight) {
        return false;
    }

    @Override
    public final View getActionView(int action) {
        return null;
    }

    @Override
    public final void setActionClickListener(int action, OnClickListener listener) {
    }

    /**
     * The work is posted so it runs after layout, when getWidth and getHeight hold the new size.
     * It is skipped while either is 0.
     */
    @Override protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);

        if (changed) {
            post(new Runnable() {
                @Override public void run() {
                    int width = getWidth();
                    int height = getHeight();
                    if (width > 0 && height > 0) {
                        // The chosen asset is written back to adAsset. Hot spots are rebuilt only
                        // when it is a different object from the one already shown.
                        adAsset.asset = adAsset.ad.getBestAssetToDisplay(width, height, true);
                        if (asset != adAsset.asset) {
                            asset = adAsset.asset;
                            ad = adAsset.ad;
                            hotSpots = null;
                            if (asset != null && asset.hot_spots != null) {
                                // Each hot spot is converted from asset coordinates to a screen
                                // rectangle with one scale factor for the current view size.
                                float screenToAssetsScaleFactor = asset.getScaleFactor(width, height);
                                hotSpots = new ArrayMap<RectF, Ad.HotSpot>(asset.hot_spots.size());
                                for (Ad.HotSpot hotSpot : asset.hot_spots) {
                                    hotSpots.put(asset.getHotspotScreenRectF(hotSpot, screenToAssetsScaleFactor, width, height), hotSpot);
                                }
                            }
                        }
                        if (asset != null) {
                            // A URL asset takes priority. A drawable is used only when there is no
                            // URL.
                            if (asset.url != null) {
                                Load.createLoader(getContext()).load(asset.url).into(mediaView);
                            } else if (asset.drawable != null) {
                                if (fallbackImageView == null) {
                                    fallbackImageView = new ImageView(getContext());
                                    // The scale type is set only when the fallback view is first
                                    // created, so it follows the allowLetterbox flag of that first
                                    // drawable asset.
                                    if (asset.allowLetterbox) {
                                        fallbackImageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
                                    } else {
                                        fallbackImageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                                    }
                                    addView(fallbackImageView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
                                    // keep the button group above the fallback view
                                    buttonGroup.bringToFront();
                                }
                                fallbackImageView.setImageDrawable(asset.drawable);
                                if (asset.drawable instanceof BitmapDrawable) {
                                    BitmapDrawable bitmapDrawable = (BitmapDrawable) asset.drawable;
                                    int defaultColor = ContextCompat.getColor(getContext(), R.color.gray_placeholder);
                                    int backgroundColor = defaultColor;
                                    Bitmap bitmap = bitmapDrawable.getBitmap();
                                    if (bitmap != null && bitmap.getWidth() > 0 && bitmap.getHeight() > 0) {
                                        // palette-v7 is not available: letterbox with the image's average colour, darkened like a muted swatch
                                        int averageColor = Bitmap.createScaledBitmap(bitmap, 1, 1, true).getPixel(0, 0) | 0xFF000000;
                                        // Blends 40% toward black. For example, an average of
                                        // (200,100,50) becomes (120,60,30). Non-bitmap drawables
                                        // leave the background unchanged.
                                        backgroundColor = ColorUtils.blendARGB(averageColor, Color.BLACK, 0.4f);
                                    }
                                    fallbackImageView.setBackgroundColor(backgroundColor);
                                }
                            }
                        }
                    }
                }
            });
        }
    }

    @Override public boolean onTouchEvent(MotionEvent event) {
        boolean handled = false;
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                touchDown = true;
                break;

            case MotionEvent.ACTION_CANCEL:
                if (touchDown) {
                    touchDown = false;
                }
                break;

            case MotionEvent.ACTION_UP:
                if (touchDown) {
                    touchDown = false;
                    // Nothing happens while the manager reports a held touch. Otherwise the first
                    // hot spot whose rectangle contains the point is used.
                    if (!FlipboardManager.INSTANCE.isTouchHeld()) {
                        Ad.HotSpot hotSpot;
                        if (this.hotSpots != null) {
                            Ad.HotSpot foundHotSpot = null;
                            for (Map.Entry<RectF, Ad.HotSpot> entry : hotSpots.entrySet()) {
                                if (entry.getKey().contains(event.getX(), event.getY())) {
                                    foundHotSpot = entry.getValue();
                                    break;
                                }
                            }
                            hotSpot = foundHotSpot;
                        } else {
                            hotSpot = null;
                        }

                        if (hotSpot != null) {
                            List<String> clickTrackingUrls;
                            // A hot spot's own tracking URLs replace the ad-level ones when
                            // present.
                            if (hotSpot.click_tracking_urls != null) {
                                clickTrackingUrls = hotSpot.click_tracking_urls;
                            } else {
                                clickTrackingUrls = this.clickTrackingUrls;
                            }

                            // In the video case the click is tracked, and the event counts as
                            // handled even when the video URL is null. In the link case, both
                            // opening and tracking require click_url.
                            if (hotSpot.video_supported && videoInfo != null) {
                                FLAdManager.trackClick(hotSpot.click_value, clickTrackingUrls);

                                if (videoInfo.url != null) {
                                    VideoUtil.openVideoAd(getContext(), videoInfo, section);
                                }

                                handled = true;
                            } else {
                                if (hotSpot.click_url != null) {
                                    FLAdManager.openAdLink(getContext(), section, ad, hotSpot.click_url);
                                    FLAdManager.trackClick(hotSpot.click_value, clickTrackingUrls);
                                    handled = true;
                                }
                            }
                            // DFP click recording runs for any hot spot hit, whichever branch was
                            // taken.
                            if (ad.dfpAd != null) {
                                ad.dfpAd.recordClick(asset.dfp_asset_id);
                            }
                        }
                    }
                }
                break;
        }
        // Falls through to FrameLayout's handling when no hot spot acted.
        return handled || super.onTouchEvent(event);
    }

    @Override
    public void draw(Canvas canvas) {
        // Drawn after super.draw, so the debug rectangles sit above the children.
        super.draw(canvas);
        //noinspection ConstantConditions
        if (hotSpots != null && FLAdManager.shouldShowHitRects()) {
            for (Map.Entry<RectF, Ad.HotSpot> entry : hotSpots.entrySet()) {
                canvas.drawRect(entry.getKey(), hotSpotPaint);
            }
        }
    }

    @Override
    public final void setFlipping(boolean isFlipping) {
        sessionTracker.onFlippingChanged(isFlipping);
        
        // Duration is the time since the previous setFlipping call, or 0 on the first call. The
        // mark is reset on every call, both start and stop.
        long duration = 0;
        if (viewStartTime != 0L) {
            duration = SystemClock.elapsedRealtime() - viewStartTime;
        }
        moatTracker = MoatHelper.handleMoatEvent(this, moatTracker, ad, isFlipping, section, duration, trackingKey);
        viewStartTime = SystemClock.elapsedRealtime();
    }

    @Override
    public final void onSessionEnded(long sessionDuration) {
        // Reports the viewed metric with the session length only when the ad supplies one.
        AdNativeImpressionValues metricValues = ad.getMetricValues();
        if (metricValues != null && metricValues.viewed != null) {
            FLAdManager.trackMetric(metricValues.viewed, sessionDuration);
        }
    }
}
