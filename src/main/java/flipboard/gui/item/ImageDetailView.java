/*
 * Shows one image full screen with pinch zoom, built either from a feed item and its section or
 * from a bare URL. When the item carries render hints it may add a gallery title and a click-out
 * button; otherwise the social bar comes from DetailActivity. It also reports display and viewed
 * metrics for the item. A display is reported when the view is built and again each time the app
 * comes to the foreground. Going to the background or detaching reports the dwell time since the
 * last start. The app-state observer is registered only while the view is attached to a window.
 */
package flipboard.gui.item;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;

import butterknife.ButterKnife;

import flipboard.activities.DetailActivity;
import flipboard.app.R;
import flipboard.gui.FLTextView;
import flipboard.model.Ad;
import flipboard.model.CustomizationsRenderHints;
import flipboard.model.FeedItem;
import flipboard.service.FLAdManager;
import flipboard.service.FlipboardUrlHandler;
import flipboard.service.Section;
import flipboard.toolbox.AppStateHelper;
import flipboard.toolbox.Observer;
import flipboard.util.Load;

import it.sephiroth.android.library.imagezoom.ImageViewTouch;
import it.sephiroth.android.library.imagezoom.ImageViewTouchBase;

public class ImageDetailView extends FrameLayout {
    /**
     * Views from the detail_image layout, used only after initView inflates it and calls
     * ButterKnife.bind.
     */
    ImageViewTouch imageView;
    FLTextView titleView;
    FLTextView albumItemTitle;
    Button albumItemButton;

    /**
     * Both are null when built from a URL alone, which is why every use of item or section is
     * guarded or sits behind a non-null hints check.
     */
    private final FeedItem item;
    private final Section section;
    String title;
    String imageUrl;

    private Observer<AppStateHelper, AppStateHelper.Message, Activity> appStateObserver;
    /**
     * Holds -1 until initView runs, then the SystemClock.elapsedRealtime value at the start of the
     * current viewing span; dwell times are measured from it.
     */
    long displayStartTime = -1;

    public ImageDetailView(Context context, Section section, FeedItem item) {
        super(context);
        this.item = item;
        this.section = section;
        imageUrl = item.getLargestUrl();
        title = (item.getTitle() != null) ? item.getTitle() : null;

        initView();
    }

    public ImageDetailView(Context context, String url) {
        super(context, null);
        this.imageUrl = url;
        this.title = null;
        this.item = null;
        this.section = null;

        initView();
    }

    private void initView() {
        setBackgroundColor(Color.BLACK);

        // Passing true as attachToRoot makes the inflated views children of this FrameLayout,
        // which ButterKnife.bind then reads.
        LayoutInflater.from(getContext()).inflate(R.layout.detail_image, this, true);
        ButterKnife.bind(this);

        titleView.setText(title);
        // The display type is set before the load so the image first appears fitted to the screen
        // rather than at its natural size.
        imageView.setDisplayType(ImageViewTouchBase.DisplayType.FIT_TO_SCREEN);
        Load.with(getContext()).load(imageUrl).fullSize().into(imageView);

        // Hints exist only for a feed item; the branch with hints builds gallery extras, and the
        // branch without them sets up the social bar instead.
        final CustomizationsRenderHints hints = (item != null) ? item.getItemRenderHints() : null;
        if (hints != null) {
            final String itemTitle = hints.getGalleryTitle();
            if (!TextUtils.isEmpty(itemTitle)) {
                albumItemTitle.setText(itemTitle);
                albumItemTitle.setVisibility(VISIBLE);
            }

            final String buttonText = hints.getClickOutButtonText();
            final String clickOutButtonUrl = hints.getClickOutButtonURL();
            // The button is configured only when both its text and its URL are non-empty;
            // otherwise it keeps whatever visibility the layout gives it.
            if (!TextUtils.isEmpty(buttonText) && !TextUtils.isEmpty(clickOutButtonUrl)) {
                albumItemButton.setText(buttonText);

                albumItemButton.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // If the user taps on the read more button, launch a browser activity.
                        final Ad ad = item.getFlintAd();
                        // With an ad and a section, the link opens through FLAdManager and the
                        // click is tracked. Otherwise the URL goes to FlipboardUrlHandler with
                        // source "advertisement". If that returns false, a plain ACTION_VIEW
                        // intent opens it.
                        if (ad != null && section != null) {
                            FLAdManager.openAdLink(getContext(), section, ad, clickOutButtonUrl);
                            FLAdManager.trackClick(ad.click_value, ad.click_tracking_urls);
                        } else {
                            if (!FlipboardUrlHandler.handleUrl(getContext(), Uri.parse(clickOutButtonUrl), "advertisement", null)) {
                                getContext().startActivity(
                                        new Intent(Intent.ACTION_VIEW).setData(Uri.parse(clickOutButtonUrl)));
                            }
                        }
                    }
                });
                albumItemButton.setVisibility(VISIBLE);
            }
        } else {
            // The context must be a DetailActivity here; the cast throws ClassCastException
            // otherwise.
            DetailActivity.setupSocialBar(this, item, (DetailActivity) getContext());
        }

        // The first display is reported and timed at construction. The observer is only created
        // here; onAttachedToWindow registers it.
        reportDisplay();
        displayStartTime = SystemClock.elapsedRealtime();
        this.appStateObserver = new flipboard.toolbox.Observer<AppStateHelper, AppStateHelper.Message, Activity>() {
            @Override
            public void onEvent(AppStateHelper sender, AppStateHelper.Message message, Activity activity) {
                // Backgrounding closes a span and foregrounding opens a new one. For example,
                // foregrounding at 10000 ms and backgrounding at 14500 ms reports a dwell of 4500
                // ms.
                if (message == AppStateHelper.Message.BACKGROUNDED) {
                    reportViewed();
                } else if (message == AppStateHelper.Message.FOREGROUNDED) {
                    reportDisplay();
                    displayStartTime = SystemClock.elapsedRealtime();
                }
            }
        };
    }

    public void setOnSingleTapListener(ImageViewTouch.OnImageViewTouchSingleTapListener listener) {
        imageView.setSingleTapListener(listener);
    }

    @Override
    protected void onDetachedFromWindow() {
        // The observer is removed first so app-state events stop reaching a detached view; then
        // the final span is reported.
        AppStateHelper.instance.removeObserver(this.appStateObserver);
        reportViewed();
        super.onDetachedFromWindow();
    }

    @Override
    protected void onAttachedToWindow() {
        AppStateHelper.instance.addObserver(this.appStateObserver);
        super.onAttachedToWindow();
    }

    final void reportViewed() {
        if (item != null && item.getMetricValues() != null && item.getMetricValues().viewed != null) {
            // The span length is the elapsed-realtime difference from the last reset of
            // displayStartTime, so wall-clock changes do not affect it.
            long dwellInMilliseconds = SystemClock.elapsedRealtime() - displayStartTime;
            FLAdManager.trackMetric(item.getMetricValues().viewed, dwellInMilliseconds);
        }
    }

    final void reportDisplay() {
        if (item != null && item.getMetricValues() != null && item.getMetricValues().display != null) {
            FLAdManager.trackMetric(item.getMetricValues().display);
        }
    }
}
