/*
 * Shows a feed item's article in a WebView by filling a remotely watched HTML template with the
 * item's fields. The constructor inflates the layout, shows a loading indicator, installs the web
 * and chrome clients, and then registers this view as an observer of the template file. onUpdate
 * renders the template on a computation thread and loads the result on the main thread; a finished
 * or failed page load hides the indicator. If the template reports an error or maintenance, the
 * item's source URL is opened in an outside viewer instead and the activity finishes.
 */
package flipboard.gui.item

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.support.v4.app.DialogFragment
import android.view.View
import android.view.animation.AnimationUtils
import android.webkit.WebChromeClient
import android.webkit.WebSettings
import android.webkit.WebView

import butterknife.bindView

import flipboard.activities.DetailActivity
import flipboard.app.FlipboardApplication
import flipboard.app.R
import flipboard.gui.FLBusyView
import flipboard.gui.FLWebChromeClient
import flipboard.gui.FLWebView
import flipboard.gui.actionbar.FLToolbar
import flipboard.gui.dialog.FLDialogAdapter
import flipboard.gui.dialog.FLVideoDialogFragment
import flipboard.model.FeedItem
import flipboard.regex.Regex
import flipboard.regex.Tokenizer
import flipboard.service.FlipboardManager
import flipboard.service.RemoteWatchedFile
import flipboard.toolbox.AndroidUtil
import flipboard.toolbox.HttpUtil
import flipboard.toolbox.observeOnMainThread
import flipboard.toolbox.subscribeOnComputation
import flipboard.toolbox.rx.SubscriberAdapter
import flipboard.util.ActivityUtil
import flipboard.util.FLWebViewClient
import flipboard.util.FlipboardUtil
import flipboard.util.TimeUtil

import java.net.URLDecoder
import java.util.Locale

import rx.Observable
import rx.functions.Action0

class RssDetailView(val detailActivity: DetailActivity, item: FeedItem) : InflateableDetailView(detailActivity, item), RemoteWatchedFile.Observer {
    val web: FLWebView by bindView(R.id.detail_web_view)
    /**
     * Created on first use, either when the page asks for a custom (video) view or when one is
     * reset. Dismissing the dialog goes through resetVideoFragment, so the custom view is hidden
     * on either path.
     */
    val videoFragment: FLVideoDialogFragment by lazy {
        FLVideoDialogFragment().apply {
            responseListener = object : FLDialogAdapter() {
                override fun onDismiss(dialog: DialogFragment) {
                    resetVideoFragment(this@RssDetailView)
                }
            }
        }
    }
    var mgr: FlipboardManager = FlipboardManager.instance
    /**
     * Declared above the init block, so it is already set when inflateLayout runs there and
     * getLayoutId picks the tablet or phone layout.
     */
    var tablet: Boolean = FlipboardApplication.instance.isTablet
    /**
     * Set once the first <head> tag has been swapped for headStyle. It is never cleared, so only
     * one <head> per view gets the style block.
     */
    private var headInserted: Boolean = false
    private var busyView: FLBusyView? = null
    private var loadingView: View? = null
    var remoteWatchedTemplate: RemoteWatchedFile? = null

    init {
        inflateLayout()
        DetailActivity.setupSocialBar(this, item, detailActivity)

        val preferences = detailActivity.getSharedPreferences("flipboard_settings", Context.MODE_PRIVATE)
        // A value stored under the override key wins over the config URL. The !! throws if neither
        // gives a string.
        val templateHTML = preferences.getString("override_rss_html", mgr.configSetting.FeedTemplateHTMLURLString)!!

        web.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY)
        web.settings.pluginState = WebSettings.PluginState.ON

        busyView = findViewById(R.id.detail_loading) as FLBusyView?
        loadingView = findViewById(R.id.detail_loading_circle)
        // Shown before the template is even requested; only onLoadingStopped hides it.
        showLoadingIndicator()

        web.webViewClient = object : FLWebViewClient(detailActivity, item) {
            override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
                // Returns true on every path, so the WebView never navigates by itself. Links the
                // base client leaves alone open in an app that handles the intent, or in a detail
                // view if none does.
                if (!super.shouldOverrideUrlLoading(view, url)) {
                    // Reverses the "/#" to "/%23" encoding applied to the source URL in
                    // renderTemplate.
                    var fixedURL = url.replace("/%23".toRegex(), "/#")
                    val uri = Uri.parse(fixedURL)
                    val intent = Intent(Intent.ACTION_VIEW, uri)
                    if (AndroidUtil.isIntentResolvable(context, intent)) {
                        detailActivity.startActivity(intent)
                    } else {
                        FlipboardUtil.openUrlInDetail(detailActivity, fixedURL, item.sectionID)
                    }
                }
                return true
            }

            override fun onReceivedError(view: WebView, errorCode: Int, description: String, failingUrl: String) {
                onLoadingStopped()
                logger.error("error received %s - %s - %s", errorCode, description, failingUrl)
            }

            override fun onPageFinished(view: WebView, url: String) {
                onLoadingStopped()
            }

            override fun handleFlipmagUrl(command: String, uri: Uri?, view: WebView): Boolean {
                if (!super.handleFlipmagUrl(command, uri, view)) {
                    if (command.startsWith("//showHTML")) {
                        val intent = ActivityUtil.getDetailIntent(detailActivity, null, detailActivity.section?.tocSection?.remoteid, true, false, "detail")
                        // Takes an image out of the showHTML payload when it holds an encoded img
                        // tag with a src attribute.
                        if (command.contains("%3Cimg") && command.contains("src%3D%22")) {
                            // Cut the URL-encoded src attribute out of the image tag.
                            val url = command.substring(command.indexOf("src%3D%22") + 9, command.indexOf("%22", command.indexOf("src%3D%22", 0, false) + 9, false))
                            intent.putExtra("detail_image_url", HttpUtil.urlDecode(url))
                            detailActivity.startActivity(intent)
                            detailActivity.overridePendingTransition(R.anim.fade_in, R.anim.fade_out)
                        } else {
                            // The payload after the prefix is passed on still URL-encoded.
                            intent.putExtra("flipmag_show_html", command.replace("//showHTML?url=", ""))
                            detailActivity.startActivity(intent)
                        }
                    } else if (command.startsWith("//showImage")) {
                        // Uses the parsed URI's query parameter when there is one; otherwise
                        // strips the prefix and URL-decodes the rest as UTF-8.
                        val imageUrl = if (uri != null)
                            uri.getQueryParameter("url")
                        else
                            URLDecoder.decode(command.replace("//showImage?url=", ""), "UTF-8")
                        logger.debug("FLBridge showImage %s, imageUrl %s", command, imageUrl)
                        val intent = ActivityUtil.getDetailIntent(detailActivity, null, detailActivity.section?.tocSection?.remoteid, true, false, "detail")
                        intent.putExtra("detail_image_url", imageUrl)
                        detailActivity.startActivity(intent)
                        detailActivity.overridePendingTransition(R.anim.fade_in, R.anim.fade_out)
                    }
                    // Runs after any command the base client did not take, so the page's FLBridge
                    // is marked ready again.
                    view.loadUrl("javascript:FLBridge.setReady(true);")
                }
                return true
            }

            override fun handleFlipboardUrl(command: String, uri: Uri, view: WebView): Boolean {
                if (!super.handleFlipboardUrl(command, uri, view)) {
                    view.loadUrl("javascript:FLBridge.setReady(true);")
                }
                return true
            }
        }
        val webChromeClient = object : FLWebChromeClient() {
            override fun onShowCustomView(view: View, callback: WebChromeClient.CustomViewCallback) {
                // The video dialog is only shown while the activity is active; otherwise the
                // request is ignored.
                if (detailActivity.isActive) {
                    videoFragment.showCustomView(view, callback)
                    videoFragment.show(detailActivity.supportFragmentManager, "video_fragment")
                }
            }

            override fun onHideCustomView() {
                resetVideoFragment(this@RssDetailView)
            }
        }
        web.webChromeClient = webChromeClient
        // Comes after the clients are installed, so any template delivered to onUpdate loads into
        // a fully configured WebView.
        remoteWatchedTemplate = FlipboardManager.watchRemoteFile(templateHTML, this)
    }

    /**
     * Walks the tokens in order, copying plain text and replacing each placeholder with a value
     * from the item. Titles and author are HTML-encoded, while the RSS body text and custom
     * classes go in raw.
     */
    fun renderTemplate(template: String): String {
        val t = Tokenizer(template)
        t.pushRegex(tokenizerPattern)
        // Pre-sizes the buffer at 1.5 times the template length, e.g. 3000 chars for a 2000-char
        // template, since the substituted content usually makes the result longer.
        val rendered = StringBuilder((template.length * 1.5f).toInt())
        while (t.nextToken() != -1) {
            val tokenType = t.tokenType
            if (tokenType == tokenText) {
                rendered.append(t.text)
            } else if (tokenType == tokenLanguage) {
                rendered.append(Locale.getDefault().language)
            } else if (tokenType == tokenCustom) {
                rendered.append(customClasses)
            } else if (tokenType == tokenTitle) {
                rendered.append(if (item.title != null) HttpUtil.htmlEncode(item.title) else "")
            } else if (tokenType == tokenFeedTitle) {
                rendered.append(if (item.feedTitle != null) HttpUtil.htmlEncode(item.feedTitle) else "")
            } else if (tokenType == tokenDate) {
                // The creation time is in seconds and is converted to milliseconds for formatting,
                // e.g. 1,000 becomes 1,000,000.
                val date = item.dateCreated * 1000L
                rendered.append(HttpUtil.htmlEncode(TimeUtil.formatDate(detailActivity, date).toString()))
            } else if (tokenType == tokenSourceUrl) {
                val sourceURL = item.sourceURL
                // A null source URL renders as empty text.
                rendered.append(sourceURL?.replace("/#".toRegex(), "/%23") ?: "")
            } else if (tokenType == tokenAuthor) {
                rendered.append(if (item.authorDisplayName != null) HttpUtil.htmlEncode(item.authorDisplayName) else "")
            } else if (tokenType == tokenRssText) {
                rendered.append(item.rssText)
            } else if (tokenType == tokenHead) {
                // Replaces the first <head> with headStyle, which itself opens a <head> and adds
                // the font style block. Any later <head> tag is copied unchanged.
                if (!headInserted) {
                    rendered.append(headStyle)
                    headInserted = true
                } else {
                    rendered.append(t.text)
                }
            }
        }
        return rendered.toString()
    }

    override fun onUpdate(remote: String, data: ByteArray, watched: Boolean) {
        // Decoding and rendering run off the main thread; the WebView calls after
        // observeOnMainThread run on the main thread.
        Observable.just(data)
                .subscribeOnComputation()
                .map { template -> renderTemplate(String(template)) }
                .observeOnMainThread()
                .doOnNext { rendered ->
                    val tabletStr = if (tablet) "'tablet'" else "'phone'"
                    // Sets the page's form-factor and image flags before the rendered HTML is
                    // loaded.
                    web.loadUrl("javascript:window.flipboardShowImageEnabled = true;window.flipboardFormFactor = " + tabletStr + ";")
                    // A base URL is passed only when the item has one that differs from its source
                    // URL; otherwise null is used.
                    val baseURL: String? = if (item.rssBaseURL != null && item.rssBaseURL != item.sourceURL) item.rssBaseURL else null
                    web.loadDataWithBaseURL(baseURL, rendered, "text/html", "utf-8", null)
                }
                .doOnUnsubscribe(Action0 { remoteWatchedTemplate?.removeObserver(this) })
                .subscribe(SubscriberAdapter())
    }

    /**
     * Falls back to opening the item's source URL in an outside viewer. The activity is closed on
     * the main thread.
     */
    override fun onError(msg: String) {
        FlipboardManager.runOnMainThreadFunction {
            detailActivity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(item.sourceURL)))
            detailActivity.finish()
        }
        // Clean up the remote file refernece.
        remoteWatchedTemplate?.removeObserver(this)
    }

    /**
     * Handled exactly like onError: open the source URL outside, finish the activity, and stop
     * watching the template.
     */
    override fun onMaintenance(msg: String) {
        FlipboardManager.runOnMainThreadFunction {
            detailActivity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(item.sourceURL)))
            detailActivity.finish()
        }
        // Clean up the remote file refernece.
        remoteWatchedTemplate?.removeObserver(this)
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        // Clean up the remote file refernece.
        remoteWatchedTemplate?.removeObserver(this)
        web.stopLoading()
    }

    /**
     * Custom classes followed by "fullscreen", space-separated, e.g. "dark" gives "dark
     * fullscreen". A null or empty value gives just "fullscreen".
     */
    private val customClasses: String
        get() {
            val classes = StringBuilder()
            if (item.rssCustomClasses != null) {
                classes.append(item.rssCustomClasses)
            }
            if (classes.length > 0) {
                classes.append(" ")
            }
            classes.append("fullscreen")
            return classes.toString()
        }

    override fun getLayoutId(): Int {
        return if (tablet) R.layout.detail_rss_view_tablet else R.layout.detail_rss_view
    }

    override fun onLayoutInflated() {
        super.onLayoutInflated()
        // Only the phone layout's toolbar gets a divider; the cast assumes that layout contains an
        // FLToolbar with this id.
        if (!tablet) {
            val toolbar = findViewById<View>(R.id.detail_toolbar) as FLToolbar
            toolbar.setDividerEnabled(true)
        }
    }

    private fun showLoadingIndicator() {
        FlipboardUtil.checkUIThread("RSSDetailView:showLoadingIndicator")
        // Tablet layouts use the circle view and phone layouts the busy view; either can be null
        // if the layout lacks it.
        val indicator = if (FlipboardApplication.instance.isTablet) loadingView else busyView
        // Does nothing if the indicator is already visible, so repeated calls do not restart the
        // fade-in.
        if (indicator != null && indicator.visibility != View.VISIBLE) {
            if (isFlipEnabled) {
                indicator.startAnimation(AnimationUtils.loadAnimation(detailActivity, android.R.anim.fade_in))
            }
            indicator.visibility = View.VISIBLE
        }
    }

    fun onLoadingStopped() {
        val indicator = if (FlipboardApplication.instance.isTablet) loadingView else busyView
        // Only acts on a visible indicator, so both onPageFinished and onReceivedError can call
        // this safely.
        if (indicator != null && indicator.visibility == View.VISIBLE) {
            // Fade the indicator out, then hide it once the animation is over.
            FlipboardManager.runOnMainThreadFunction {
                var fadeOutDuration = 0
                if (isFlipEnabled) {
                    val fadeOut = AnimationUtils.loadAnimation(detailActivity, android.R.anim.fade_out)
                    indicator.startAnimation(fadeOut)
                    fadeOutDuration = fadeOut.duration.toInt()
                }
                // With flipping disabled the delay is 0, so the indicator is hidden at once
                // without animating.
                mgr.postDelayedFunction(fadeOutDuration) { indicator.visibility = View.GONE }
            }
        }
    }

    companion object {
        /**
         * Token type ids returned by the Tokenizer; renderTemplate compares against them.
         */
        private val tokenText = 0
        private val tokenLanguage = 1
        private val tokenCustom = 2
        private val tokenTitle = 3
        private val tokenFeedTitle = 4
        private val tokenDate = 5
        private val tokenSourceUrl = 6
        private val tokenAuthor = 7
        private val tokenRssText = 8
        private val tokenHead = 9

        private val headStyle = "<head><style type=\"text/css\">" +
                "@font-face{font-family: HelveticaNeueLTW1G-MdCn; src: url(file:///android_asset/fonts/HelveticaNeueLTW1G-MdCn.otf)}" +
                "@font-face{font-family: HelveticaNeueLTW1G-LtCn; src: url(file:///android_asset/fonts/HelveticaNeueLTW1G-LtCn.otf)}" +
                "@font-face{font-family: HelveticaNeueLTW1G-Cn; src: url(file:///android_asset/fonts/HelveticaNeueLTW1G-Cn.otf)}" +
                "@font-face{font-family: HelveticaNeueLTW1G-BdCn; src: url(file:///android_asset/fonts/HelveticaNeueLTW1G-BdCn.otf)}" +
                "</style>"

        // Maps the template placeholders to token types; the last pattern matches plain text.
        private val tokenizerPattern: Regex = Regex()
        init {
            tokenizerPattern.addPattern("{language}", tokenLanguage)
            tokenizerPattern.addPattern("{custom}", tokenCustom)
            tokenizerPattern.addPattern("{title}", tokenTitle)
            tokenizerPattern.addPattern("{feedTitle}", tokenFeedTitle)
            tokenizerPattern.addPattern("{date}", tokenDate)
            tokenizerPattern.addPattern("{sourceURL}", tokenSourceUrl)
            tokenizerPattern.addPattern("{author}", tokenAuthor)
            tokenizerPattern.addPattern("{text}", tokenRssText)
            tokenizerPattern.addPattern("<head>", tokenHead)
            // Plain text is either a run without "{" or "<", or a single "{" or "<" on its own. A
            // brace or angle bracket that starts no placeholder therefore passes through as
            // one-character text.
            tokenizerPattern.addPattern("({|<)|[^{<]+", tokenText)
            tokenizerPattern.compile()
        }

        /**
         * Takes the view as a parameter because the companion has no instance; it hides the custom
         * view, then dismisses the dialog.
         */
        private fun resetVideoFragment(view: RssDetailView) {
            view.videoFragment.hideCustomView()
            view.videoFragment.dismiss()
        }
    }
}
