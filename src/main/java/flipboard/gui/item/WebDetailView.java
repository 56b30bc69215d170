/*
 * Shows a web page inside an article detail screen, wrapping a configured FLWebView with a loading
 * indicator and an optional service prompt above it. Each constructor inflates the layout before
 * initWebView looks up its views by id. onLayoutInflated picks the toolbar and keeps the prompt
 * only if it accepts the item's content service. initWebView sets zoom and viewport options, adds
 * a chrome client that drives the progress bar, and adds a web view client whose page callbacks
 * call showLoadingIndicator and hideLoadingIndicator. Web view scrolls slide the prompt out and
 * back in, onWindowFocusChanged may drop it for good, and goBackIfPossible steps back through the
 * page history.
 */
package flipboard.gui.item;

import android.animation.ObjectAnimator;
import android.app.Activity;
import android.graphics.Bitmap;
import android.os.SystemClock;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewCompat;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.view.animation.TranslateAnimation;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ProgressBar;

import flipboard.activities.DetailActivity;
import flipboard.app.FlipboardApplication;
import flipboard.app.R;
import flipboard.gui.FLWebChromeClient;
import flipboard.gui.FLWebView;
import flipboard.gui.ServicePromptView;
import flipboard.gui.actionbar.FLToolbar;
import flipboard.model.ConfigService;
import flipboard.model.FeedItem;
import flipboard.service.Account;
import flipboard.service.FlipboardManager;
import flipboard.util.FLWebViewClient;
import flipboard.util.FlipboardUtil;
import flipboard.util.Log;

/**
 * View for displaying a web page in a WebView.
 */
public class WebDetailView extends InflateableDetailView implements FLWebView.TouchListener {

    public static final Log log = Log.getLog("webdetailview");
    /**
     * Read once when the class loads. The same isTablet2 flag also picks loadingView or
     * progressBar in the indicator methods, so the indicator used always matches the chosen
     * layout.
     */
    private static final boolean useAltLayout = FlipboardApplication.instance.isTablet2();

    // handed on to the web view client's ad blocking flag
    private boolean inlineMode = true;

    public FLWebView webView;
    public FLToolbar toolbar;
    public Button actionButton;
    // holds the action buttons a screen adds to the page (the toolbar on a phone; none on a tablet)
    public ViewGroup buttonContainer;

    // loading indicators
    ProgressBar progressBar;
    View loadingView;

    // view for showing a service prompt
    ServicePromptView servicePromptView;
    /**
     * Set while a prompt slide is running so onScroll starts no second one. It is cleared by the
     * delayed hide runnable or by the show animation's end listener.
     */
    boolean isAnimatingPrompt;

    /**
     * Uptime of the last accepted back press, starting at 0. goBackIfPossible ignores presses that
     * come less than 400 ms after it.
     */
    private long lastBackTime;
    final FlipboardManager flipboardManager = FlipboardManager.INSTANCE;

    /**
     * @param context
     * @param inlineMode passed on to the web view client's ad blocking flag
     */
    public WebDetailView(Activity context, boolean inlineMode) {
        // No feed item is given here and nothing is loaded, so the caller has to call loadUrl
        // itself.
        super(context, null);
        this.inlineMode = inlineMode;
        inflateLayout();
        initWebView();
    }

    /**
     * @param activity
     * @param item feedItem to load, uses its AMP url or source url
     */
    public WebDetailView(DetailActivity activity, FeedItem item) {
        super(activity, item);
        inflateLayout();
        DetailActivity.setupSocialBar(this, item, activity);
        // AMP items load their AMP address and all others their source address. For status items,
        // or when the address is null, initWebView is skipped and webView stays null, which is why
        // onDetachedFromWindow and goBackIfPossible test it for null.
        String url = item.isAMP() ? item.getSourceAMPURL() : item.getSourceURL();
        if (!item.isStatus() && url != null) {
            initWebView();
            loadUrl(url);
        }
    }

    @SuppressWarnings("deprecation")
    private void initWebView() {
        Activity activity = (Activity) getContext();
        webView = (FLWebView) findViewById(R.id.article_web_view);
        WebSettings webSettings = webView.getSettings();
        webSettings.setBuiltInZoomControls(true);
        webSettings.setSupportZoom(true);
        webSettings.setDisplayZoomControls(false);
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setUseWideViewPort(true);
        webSettings.setPluginState(WebSettings.PluginState.ON);
        webSettings.setSupportMultipleWindows(true);
        webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
        loadingView = findViewById(R.id.loading_view);
        progressBar = (ProgressBar) findViewById(R.id.progressbar);
        // The chrome client is attached only when the layout has a progress bar; without one, page
        // progress callbacks are not handled here.
        if (progressBar != null) {
            webView.setWebChromeClient(new FLWebChromeClient() {

                @Override
                public void onProgressChanged(WebView view, int newProgress) {
                    // Example: progress 30 arriving while the bar is GONE makes the bar opaque and
                    // visible and turns the toolbar divider off, then the bar animates to 30 over
                    // 200 ms. At 100 the divider comes back and the bar fades out over 500 ms.
                    if (newProgress < 100 && progressBar.getVisibility() == View.GONE) {
                        progressBar.setAlpha(1);
                        progressBar.setVisibility(View.VISIBLE);
                        toolbar.setDividerEnabled(false);
                    }

                    ObjectAnimator animator = ObjectAnimator.ofInt(progressBar, "progress", newProgress);
                    animator.setDuration(200);
                    animator.setInterpolator(new LinearInterpolator());
                    animator.start();

                    if (newProgress == 100) {
                        toolbar.setDividerEnabled(true);
                        ViewCompat.animate(progressBar)
                                .setDuration(500L)
                                .alpha(0.0f)
                                .withLayer()
                                .withEndAction(new Runnable() {
                                    @Override
                                    public void run() {
                                        progressBar.setVisibility(View.GONE);
                                        // Resetting to 0 after hiding makes the next load animate
                                        // up from an empty bar instead of from 100.
                                        progressBar.setProgress(0);
                                    }
                                })
                                .start();
                    }
                }
            });
        }

        FLWebViewClient webViewClient = new FLWebViewClient(activity, item) {

            @Override
            public void onLoadResource(WebView view, String url) {
                logger.debug("load resource %s", url);
                super.onLoadResource(view, url);
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                logger.debug("page started %s", url);
                super.onPageStarted(view, url, favicon);
                showLoadingIndicator();
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                logger.debug("page finished %s", url);
                super.onPageFinished(view, url);
                hideLoadingIndicator();
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String url) {
                logger.debug("page error %s - %s - %s", errorCode, description, url);
                super.onReceivedError(view, errorCode, description, url);
                hideLoadingIndicator();
            }
        };
        // Only the first constructor sets inlineMode; the item constructor keeps the field's
        // default of true.
        webViewClient.adBlockEnabled = inlineMode;
        webView.setWebViewClient(webViewClient);

        // This view registers as the web view's touch listener only when a prompt was kept at
        // inflation, so onScroll has a prompt to slide.
        if (servicePromptView != null) {
            webView.setTouchListener(this);
        }
    }

    public final void loadUrl(String url) {
        log.debug("load url in webdetailView %s", url);
        webView.loadUrl(url);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (webView != null) {
            // Stops any load still in progress when the view leaves the window.
            webView.stopLoading();
        }
    }

    @Override
    protected int getLayoutId() {
        return useAltLayout ? R.layout.webdetail_item_tablet : R.layout.webdetail_item;
    }

    @Override
    protected final void onLayoutInflated() {
        // Only the non-alt layout has a toolbar, which also serves as buttonContainer. With the
        // alt layout both fields stay null.
        if (!useAltLayout) {
            toolbar = (FLToolbar) findViewById(R.id.detail_toolbar);
            toolbar.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.gray_dark_opaque_90));
            buttonContainer = toolbar;
        }
        ServicePromptView promptView = (ServicePromptView) findViewById(R.id.service_prompt_view);
        // The prompt is kept only when updateForService accepts the item's content service.
        // Otherwise servicePromptView stays null and none of the prompt logic runs.
        if (promptView != null && item != null && promptView.updateForService(item.getContentService(), false)) {
            servicePromptView = promptView;
        }
    }

    public final boolean goBackIfPossible() {
        long time = SystemClock.uptimeMillis();
        // Example: an accepted press at uptime 1000 ms blocks a press at 1300 ms (300 < 400)
        // without moving lastBackTime, so a press at 1450 ms is accepted. Presses made while touch
        // scrolling are refused. An accepted press updates lastBackTime even when there is no
        // history, but true is returned only when the web view actually went back.
        if (!FlipboardManager.isTouchScrolling() && time - lastBackTime >= 400) {
            lastBackTime = time;
            if (webView != null && webView.canGoBack()) {
                webView.goBack();
                return true;
            }
        }
        return false;
    }

    @Override
    public void onWindowFocusChanged(boolean hasWindowFocus) {
        // Acts only when focus is gained and a prompt is still kept for an item.
        if (hasWindowFocus && servicePromptView != null && item != null) {
            ServicePromptView promptView = servicePromptView;
            String contentService = item.getContentService();
            if (contentService != null) {
                ConfigService service = FlipboardManager.getConfigService(contentService);
                Account account = FlipboardManager.INSTANCE.getUser().getAccount(contentService);
                // hide the prompt for a subscription service the user already holds
                if (service.fromServer && service.isSubscriptionService && account != null && account.hasSubscription()) {
                    promptView.setVisibility(View.GONE);
                }
            }
            // Once the prompt is GONE, whether set here or by an earlier onScroll hide, the
            // reference is dropped. onScroll then never shows it again.
            if (promptView.getVisibility() == View.GONE) {
                servicePromptView = null;
            }
        }
    }

    /**
     * @return the embedded webView
     */
    public FLWebView getWebView() {
        return webView;
    }

    // hide ServicePromptView on a negative scroll delta
    @Override
    public final void onScroll(final FLWebView view, float deltaX, float deltaY) {
        if (view == webView && servicePromptView != null) {
            // Hide path: a negative deltaX while the prompt is visible slides the web view up by
            // the prompt's measured height over 300 ms. setFillAfter holds it at that offset.
            if (!isAnimatingPrompt && servicePromptView.getVisibility() == View.VISIBLE && deltaX < 0) {
                isAnimatingPrompt = true;
                TranslateAnimation animation = new TranslateAnimation(0, 0, 0, -servicePromptView.getMeasuredHeight());
                animation.setDuration(300);
                animation.setFillAfter(true);
                view.startAnimation(animation);
                // After the same 300 ms the prompt is set GONE and the animation is cleared, so
                // the held offset goes away once the prompt no longer takes space. The null check
                // covers onWindowFocusChanged having dropped the prompt in the meantime.
                FlipboardManager.postDelayed(300, new Runnable() {
                    @Override
                    public void run() {
                        if (servicePromptView != null) {
                            servicePromptView.setVisibility(View.GONE);
                        }
                        isAnimatingPrompt = false;
                        view.clearAnimation();
                    }
                });
            } else if (!isAnimatingPrompt && servicePromptView.getVisibility() != View.VISIBLE && deltaX > 150 && deltaY == 0 && view.getScrollY() == 0) {
                // show ServicePromptView again only while the page is scrolled to the top
                isAnimatingPrompt = true;
                // Example: deltaX 200 with deltaY 0 on an unscrolled page shows the prompt, while
                // deltaX 100 does not. The prompt is made visible first, then the web view slides
                // down from minus its height to rest, and the end listener clears the flag.
                servicePromptView.setVisibility(View.VISIBLE);
                TranslateAnimation animation = new TranslateAnimation(0, 0, -servicePromptView.getMeasuredHeight(), 0);
                animation.setDuration(300);
                animation.setFillAfter(true);
                animation.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        isAnimatingPrompt = false;
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }
                });
                view.setAnimation(animation);
            }
        }
    }

    final void hideLoadingIndicator() {
        // Nothing happens unless the chosen indicator exists and is currently VISIBLE.
        final View indicator = FlipboardApplication.instance.isTablet2() ? loadingView : progressBar;
        if (indicator != null && indicator.getVisibility() == View.VISIBLE) {
            FlipboardManager.runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    // With flip enabled, the platform fade-out plays and GONE is set after its
                    // duration. Otherwise delay stays 0 and the posted runnable hides the
                    // indicator at once.
                    int delay = 0;
                    if (isFlipEnabled()) {
                        Animation animation = AnimationUtils.loadAnimation(getContext(),
                                android.R.anim.fade_out);
                        indicator.startAnimation(animation);
                        delay = (int) animation.getDuration();
                    }
                    FlipboardManager.postDelayed(delay, new Runnable() {
                        @Override
                        public void run() {
                            indicator.setVisibility(View.GONE);
                        }
                    });
                }
            });
        }
    }

    final void showLoadingIndicator() {
        // Must be called on the UI thread, unlike hideLoadingIndicator, which hands its work to
        // runOnMainThread.
        FlipboardUtil.checkUIThread("WebDetailView:showLoadingIndicator");
        final View indicator = FlipboardApplication.instance.isTablet2() ? loadingView : progressBar;
        // Does nothing if the indicator is missing or already visible, so repeated page starts do
        // not restart the fade-in.
        if (indicator != null && indicator.getVisibility() != View.VISIBLE) {
            if (isFlipEnabled()) {
                indicator.startAnimation(AnimationUtils.loadAnimation(getContext(),
                        android.R.anim.fade_in));
            }
            indicator.setVisibility(View.VISIBLE);
        }
    }
}
