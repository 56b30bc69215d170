/*
 * Routes the links an embedded WebView tries to follow, and serves some of its resource requests
 * from the app's own downloads. shouldOverrideUrlLoading sorts each URL by prefix and scheme:
 * local file links and unlisted schemes are kept out of the WebView, flipmag: and flipboard: links
 * go to overridable handlers, and mailto, video and app-handled URLs start other activities.
 * shouldInterceptRequest can block ad hosts, and when offline or when config allows it, it
 * downloads the bytes itself, adds them to shared ItemUtil counters and returns them as the
 * response. Otherwise the default WebView loading is used. The two config flags are read once per
 * instance, in the constructor.
 */
package flipboard.util;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Pair;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import flipboard.activities.FlipboardActivity;
import flipboard.activities.VideoActivity;
import flipboard.app.R;
import flipboard.gui.FLToast;
import flipboard.gui.FLWebView;
import flipboard.io.AdBlockHelper;
import flipboard.io.NetworkManager;
import flipboard.model.FeedItem;
import flipboard.service.FlipboardManager;
import flipboard.service.FlipboardUrlHandler;
import flipboard.service.ItemUtil;
import flipboard.toolbox.AndroidUtil;

import java.io.ByteArrayInputStream;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Pattern;

import okhttp3.HttpUrl;
import okhttp3.MediaType;

public class FLWebViewClient extends WebViewClient {

    public static final Log logger = Log.getLog("FLWebViewClient");
    /**
     * Used with find(), so it can match anywhere in the URL: a youtube.com/watch?v= link, or a
     * vimeo.com/ path with at least one digit after the slash.
     */
    private static final Pattern videoUrlPattern = Pattern.compile("(.*youtube.com/watch\\?v=.*)|(.*vimeo.com/.*\\d+)");
    /**
     * Tested with matches() against only the last path segment of a request, so the segment must
     * start with flipmag- and end in js.
     */
    private static final Pattern flipmagScriptPattern = Pattern.compile("flipmag-.*.js");

    /**
     * Also cast to FlipboardActivity for toasts and for logout, so those paths need an activity
     * context.
     */
    protected Context context;
    /**
     * May be null; every use checks it first, for the video section id and the choice of fetch
     * counter.
     */
    private final FeedItem feedItem;
    private final boolean allowPreloadedContent;
    private final boolean allowSharingImageData;

    /**
     * False from the constructor; it is read on every intercepted request, so a change applies to
     * the next resource load.
     */
    public boolean adBlockEnabled;
    /**
     * Set true in the constructor. It gates both the mail error toast and the about:blank reset
     * and toast on load errors.
     */
    private boolean toastEnabled;

    private FLWebViewClient(Context context, FeedItem feedItem, byte dummy) {
        adBlockEnabled = false;
        this.context = context;
        this.toastEnabled = true;
        this.feedItem = feedItem;
        // Both config flags are copied here, so later config changes do not reach an existing
        // client. The app-intent blacklist is instead read fresh on each link.
        this.allowPreloadedContent = FlipboardManager.INSTANCE.getConfigSetting().AllowUsingPreloadedArticleContent;
        this.allowSharingImageData = FlipboardManager.INSTANCE.getConfigSetting().AllowSharingImageData;
    }

    public FLWebViewClient(Context context, FeedItem feedItem) {
        this(context, feedItem, (byte) 0);
    }

    /**
     * Returns true to keep the WebView from loading the URL itself. It returns false only for
     * internal-scheme URLs that no branch consumed.
     */
    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        boolean preventDefault;

        // Checked on the raw string before parsing, so file links never reach the scheme sets.
        if (url.startsWith("file://")) {
            // do nothing, since this is local asset link
            preventDefault = true;
        } else {
            Uri uri = Uri.parse(url);
            if (FLWebView.internalSchemes.contains(uri.getScheme())) { // internal link
                if (FLWebView.httpSchemes.contains(uri.getScheme())) {
                    if (FLWebView.flipboardHosts.contains(uri.getHost())) {
                        // A null uri makes getFromParam return "articleDetailView". If the handler
                        // declines, the URL falls through to the prefix checks below.
                        if (FlipboardUrlHandler.handleUrl(context, uri, getFromParam(null), null)) {
                            return true;
                        }
                    }
                }
                // "flipmag:" is 8 characters, so the handler gets only the rest. The bridge is
                // told it is ready before the handler runs, and true is returned whatever the
                // handler returns or throws.
                if (url.startsWith("flipmag:")) {
                    AndroidUtil.runJavascript(view, "FLBridge.setReady(true);");
                    try {
                        handleFlipmagUrl(url.substring(8), uri, view);
                    } catch (UnsupportedEncodingException e) {
                        Log.main.errorException(e);
                    }
                    return true;
                } else if (url.startsWith("flipboard:")) {
                    AndroidUtil.runJavascript(view, "FLBridge.setReady(true);");
                    try {
                        // "flipboard:" is 10 characters. The handling is the same as flipmag:
                        // above.
                        handleFlipboardUrl(url.substring(10), uri, view);
                    } catch (UnsupportedEncodingException e) {
                        Log.main.errorException(e);
                    }
                    return true;
                } else {
                    if (url.startsWith("mailto:")) {
                        // compose a new mail
                        Intent i = new Intent(android.content.Intent.ACTION_SENDTO);
                        i.setType("text/html");
                        i.setData(Uri.parse(url));
                        // Resolving first avoids startActivity throwing when no mail app exists.
                        // Without one, a toast is shown if toasts are enabled, and the link is
                        // consumed either way.
                        if (AndroidUtil.canResolveIntent(context, i)) {
                            context.startActivity(i);
                        } else if (toastEnabled) {
                            FLToast.showError((FlipboardActivity) context, context.getString(R.string.mail_provider_not_available_message));
                        }
                        return true;
                    } else if (videoUrlPattern.matcher(url).find()) {
                        // The original URL is appended after url= and passed to VideoActivity
                        // under the "uri" extra.
                        uri = Uri.parse("flvideo://video?url=" + url);
                        Intent videoIntent = new Intent(context, VideoActivity.class);
                        videoIntent.putExtra("uri", uri);
                        if (feedItem != null) {
                            videoIntent.putExtra("sid", feedItem.getSectionID());
                        }
                        context.startActivity(videoIntent);
                        return true;
                    } else {
                        // hand the URL to another app if one matches and is not blacklisted
                        Intent marketIntent = AndroidUtil.getAppIntentForUrl(context, url, FlipboardManager.INSTANCE.getResources2().getString(R.string.leave_flipboard_message), FlipboardManager.INSTANCE.getConfigSetting().WebViewAppIntentBlacklist);
                        // If there is no intent, or starting it throws, control falls through to
                        // return false, and the WebView loads the URL in place.
                        if (marketIntent != null) {
                            try {
                                context.startActivity(marketIntent);
                                return true;
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
                preventDefault = false;
            } else {
                // For schemes outside the internal set, only the external set is opened by another
                // activity. Anything else is dropped, and the WebView loads nothing in either
                // case.
                if (FLWebView.externalSchemes.contains(uri.getScheme())) { // external link, open by some helper activity
                    AndroidUtil.openExternalUri(context, uri);
                }
                preventDefault = true;
            }
        }

        return preventDefault;
    }

    @Override
    public void onLoadResource(WebView view, String url) {
        super.onLoadResource(view, url);
        // Every sub-resource URL is reported to NetworkManager, as is every page start below.
        NetworkManager.instance.onUrlRequested(url);
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        super.onPageStarted(view, url, favicon);
        NetworkManager.instance.onUrlRequested(url);
    }

    @Override
    public void onPageFinished(WebView view, String url) {
    }

    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        // Always logged. The reset and toast below happen only when toasts are enabled.
        logger.debug("Error code: %d - %s - %s", errorCode, description, failingUrl);
        if (toastEnabled) {
            // stop loading webview
            view.loadUrl("about:blank");
            // The message depends on connectivity at the time of the error: a no-internet text
            // when disconnected, otherwise a general load-failure text.
            if (!NetworkManager.instance.isConnected()) {
                FLToast.showError((FlipboardActivity) context, context.getResources().getString(R.string.load_failed_no_internet));
            } else {
                FLToast.showError((FlipboardActivity) context, context.getResources().getString(R.string.load_failed_error));
            }
        }
    }

    /**
     * Override to support flipmag: URLs.
     *
     * @param path The raw URL without its "flipmag:" prefix.
     * @param uri Parsed URI.
     */
    public boolean handleFlipmagUrl(String path, Uri uri, WebView view) throws UnsupportedEncodingException {
        // The base version handles nothing. shouldOverrideUrlLoading ignores the result and still
        // consumes the URL.
        return false;
    }

    /**
     * Override to support flipboard: URLs.
     */
    public boolean handleFlipboardUrl(String path, Uri uri, WebView view) throws UnsupportedEncodingException {
        // Only the exact path "request-app-sign-out" logs out. Any other path goes to the URL
        // handler, with its own from parameter.
        if ("request-app-sign-out".equals(path)) {
            FlipboardManager.INSTANCE.logout((FlipboardActivity) context);
            return true;
        }
        return FlipboardUrlHandler.handleUrl(context, uri, getFromParam(uri), null);
    }

    /**
     * Returns the "from" query value if it is present and non-empty, for example "feed" from
     * ?from=feed. A null uri, a missing value or an empty value all give "articleDetailView".
     */
    private static String getFromParam(Uri uri) {
        if (uri != null) {
            String from = uri.getQueryParameter("from");
            if (!TextUtils.isEmpty(from)) {
                return from;
            }
        }
        return "articleDetailView";
    }

    @Override
    public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
        WebResourceResponse response = null;

        HttpUrl httpUrl = null;
        try {
            // HttpUrl.parse returns null for non-http(s) URLs. Any throw is reported and also
            // leaves httpUrl null, so the ad check, image check and download all skip.
            httpUrl = HttpUrl.parse(url);
        } catch (Throwable t) {
            FlipboardUtil.ErrorSeverity errorSeverity = FlipboardUtil.ErrorSeverity.WARNING;
            FlipboardUtil.reportCrash(t, null);
        }

        // A blocked host returns before any download or counting.
        if (adBlockEnabled && httpUrl != null && AdBlockHelper.shouldBlock(httpUrl.host())) {
            return AdBlockHelper.createBlockedResponse();
        }

        boolean offline = !NetworkManager.instance.isOnline();
        boolean isImage = allowSharingImageData && httpUrl != null && isImageUrl(httpUrl);
        // Example: online, allowPreloadedContent false, allowSharingImageData true, and a path
        // ending in png. isImage is true, so the request is fetched here. With both flags false,
        // only offline requests are.
        boolean preloadedContent = offline || allowPreloadedContent || isImage;
        if (preloadedContent) {
            try {
                // Special case: immediately save the URL for this latest version of Flipmag, and
                // if offline, serve the last stored version.
                if (httpUrl != null) {
                    List<String> pathSegments = httpUrl.pathSegments();
                    if (pathSegments != null && !pathSegments.isEmpty()) {
                        String lastSegment = pathSegments.get(pathSegments.size() - 1);
                        if (flipmagScriptPattern.matcher(lastSegment).matches()) {
                            // Online, the URL of each flipmag script seen is saved. Offline, the
                            // saved one is loaded instead, or the requested URL if nothing was
                            // saved yet.
                            if (NetworkManager.instance.isOnline()) {
                                FlipboardManager.INSTANCE.getSharedPrefs().edit()
                                        .putString("latest_flipmag_url", httpUrl.toString())
                                        .apply();
                            } else {
                                String latestFlipmagUrl = FlipboardManager.INSTANCE.getSharedPrefs()
                                        .getString("latest_flipmag_url", httpUrl.toString());
                                httpUrl = HttpUrl.parse(latestFlipmagUrl);
                            }
                        }
                    }
                }
                if (httpUrl != null) {
                    Pair<byte[], MediaType> bytesAndMediaType;
                    if (isImage) {
                        // Images go through the image loader to get the URL it resolves to, and
                        // are then downloaded with the image client.
                        String s = Load.createLoader(context).load(httpUrl.toString()).getUrl();
                        bytesAndMediaType = Download.fetchBytesAndMediaTypeWith(s, Load.INSTANCE.getImageDownloadClient());
                    } else {
                        bytesAndMediaType = Download.fetchBytesAndMediaType(httpUrl.toString());
                    }
                    String mediaType = null;
                    String charset = null;
                    byte[] bytes = null;
                    if (bytesAndMediaType != null) {
                        bytes = bytesAndMediaType.first;
                        MediaType type = bytesAndMediaType.second;
                        if (type != null) {
                            String t1 = type.type();
                            String t2 = type.subtype();
                            // Falls back to the bare type when the subtype is null. For example,
                            // text and html give "text/html".
                            mediaType = t1;
                            if ((t1 != null) && (t2 != null)) {
                                mediaType = t1 + "/" + t2;
                            }
                        }
                        type = bytesAndMediaType.second;
                        if (type != null) {
                            Charset cs = type.charset();
                            if (cs != null) {
                                charset = cs.name();
                            }
                        }
                    }
                    // Non-image responses need a charset as well as bytes and a type. Images
                    // don't. Any check that fails here, or an empty body, leaves response null, so
                    // the default load is used.
                    if ((bytes != null) && (mediaType != null) && (isImage || (charset != null))) {
                        int count = 1;
                        AtomicInteger fetchCounter;
                        AtomicLong bytesCounter;
                        long length = bytes.length;
                        if (length > 0) {
                            // The category is chosen by media type first, so an image is counted
                            // as image even inside an RSS item. Example: a 2048-byte png adds 1 to
                            // imageFetchCount and 2048 to imageFetchBytes.
                            if (mediaType.startsWith("image")) {
                                fetchCounter = ItemUtil.imageFetchCount;
                                bytesCounter = ItemUtil.imageFetchBytes;
                            } else if (feedItem != null && feedItem.isFlipmagItem()) {
                                fetchCounter = ItemUtil.flipmagFetchCount;
                                bytesCounter = ItemUtil.flipmagFetchBytes;
                            } else if (feedItem != null && feedItem.isRssItem()) {
                                fetchCounter = ItemUtil.rssFetchCount;
                                bytesCounter = ItemUtil.rssFetchBytes;
                            } else {
                                fetchCounter = ItemUtil.otherFetchCount;
                                bytesCounter = ItemUtil.otherFetchBytes;
                            }
                            fetchCounter.addAndGet(count);
                            bytesCounter.addAndGet(length);
                            response = new WebResourceResponse(mediaType, charset, new ByteArrayInputStream(bytes));
                        }
                    }
                }
            } catch (Throwable t) {
                // Any failure in the fetch is reported and leaves response null, so the WebView
                // falls back to its own loading.
                FlipboardUtil.ErrorSeverity errorSeverity = FlipboardUtil.ErrorSeverity.WARNING;
                FlipboardUtil.reportCrash(t, null);
            }
        }

        if (response == null) {
            response = super.shouldInterceptRequest(view, url);
        }
        return response;
    }

    private static boolean isImageUrl(HttpUrl url) {
        // Only the encoded path is checked, so a query string does not hide the extension. The
        // suffix test is case-sensitive and needs no dot, so "/photo.JPG" fails and "/thumbpng"
        // passes.
        String h = url.encodedPath();
        return h.endsWith("jpg") || h.endsWith("jpeg") || h.endsWith("png") || h.endsWith("gif");
    }
}
