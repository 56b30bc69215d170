/*
 * Plays a promoted video inline inside the inflated layout, shows the progress bar while the
 * player prepares or buffers, sends taps on the video frame to ad click tracking, and places one
 * overlay view on top of the video. `bind` must run before `setFlipping`, `onSessionEnded` or
 * `getItem`, because `feedItem` and `section` are lateinit. Each `setFlipping` call passes the
 * time since the previous call to Moat display tracking. It also forwards the flipping state to
 * the session tracker, which receives this view as its callbacks; `onSessionEnded` reports loop
 * and viewed metrics.
 */
package flipboard.gui.section.item

import android.content.Context
import android.os.SystemClock
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import android.widget.ProgressBar
import com.moat.analytics.mobile.NativeDisplayTracker
import flipboard.app.R
import flipboard.gui.FLFlippableVideoView
import flipboard.model.FeedItem
import flipboard.service.FLAdManager
import flipboard.service.Section
import flipboard.toolbox.flipping.FLViewIntf
import flipboard.toolbox.rx.SubscriberAdapter
import flipboard.toolbox.usage.UsageEvent
import flipboard.usage.FlipboardUsageManager
import flipboard.util.MoatHelper
import flipboard.util.ViewSessionTracker

class InlineVideoItemView @JvmOverloads constructor(context: Context) : FrameLayout(context), SectionViewHolder, FLViewIntf, ViewSessionTracker.Callbacks {

    private lateinit var feedItem: FeedItem
    private lateinit var section: Section
    private var displayTracker: NativeDisplayTracker? = null
    /**
     * Elapsed-realtime stamp of the last `setFlipping` call; 0 means no call yet, so the first
     * call reports zero time spent.
     */
    private var lastStartTime: Long = 0
    private val sessionTracker: ViewSessionTracker
    /**
     * Views this item added to `videoFrame`, kept so the next `bind` can remove them instead of
     * stacking overlays from earlier items.
     */
    private val overlayViews: MutableList<View>

    /**
     * Each access looks the view up by id again; `requireViewById` throws if the inflated layout
     * lacks it.
     */
    val videoView: FLFlippableVideoView
        get() = requireViewById<FLFlippableVideoView>(R.id.video_view)

    val videoFrame: FrameLayout
        get() = requireViewById<FrameLayout>(R.id.video_frame)

    val progressBar: ProgressBar
        get() = requireViewById<ProgressBar>(R.id.progress_bar)

    init {
        this.sessionTracker = ViewSessionTracker(this)
        this.overlayViews = ArrayList()
        // Inflation must happen here, before any getter above is used.
        LayoutInflater.from(context).inflate(R.layout.video_item_view, this)
    }

    override fun getActionView(index: Int): View? {
        return null
    }

    override fun bind(section: Section, item: FeedItem) {
        this.feedItem = item
        this.section = section

        for (v in overlayViews) {
            videoFrame.removeView(v)
        }
        overlayViews.clear()

        val videoUrl = feedItem.customizerVideoUrl
        // With no URL, the video view keeps whatever URL it was given before.
        if (videoUrl != null) {
            videoView.setVideoUrl(videoUrl)
        }

        // The listener reads `feedItem` when tapped, so it uses the item bound most recently.
        videoFrame.setOnClickListener {
            val videoInfo = feedItem.videoInfo
            if (videoInfo != null) {
                FLAdManager.trackClick(videoInfo.clickValue, videoInfo.clickTrackingUrls)
            }
        }

        val videoStateObservable = videoView.videoStateObservable
        // A new subscriber is added on every `bind`. Error logs a usage event, Buffering and
        // Preparing show the spinner, Paused, Buffered, Playing and Stopped hide it, and a null or
        // other message changes nothing.
        videoStateObservable.subscribe(object : SubscriberAdapter<FLFlippableVideoView.VideoStateEvent>() {
            override fun onNext(videoStateMessage: FLFlippableVideoView.VideoStateEvent) {
                val messageType = videoStateMessage.message
                if (messageType != null) {
                    when (messageType) {
                        FLFlippableVideoView.Message.Error -> FlipboardUsageManager.logEvent(UsageEvent.EventAction.unwanted, "promoted_video_mediaplayer_error")
                        FLFlippableVideoView.Message.Buffering, FLFlippableVideoView.Message.Preparing -> progressBar.visibility = View.VISIBLE
                        FLFlippableVideoView.Message.Paused, FLFlippableVideoView.Message.Buffered, FLFlippableVideoView.Message.Playing, FLFlippableVideoView.Message.Stopped -> progressBar.visibility = View.GONE
                        else -> {}
                    }
                }
            }
        })


        // A single `OverlayItemView` with index 0 handles all customizations, so only those
        // targeting page 0 are drawn over the video.
        feedItem.overlayCustomizations?.takeUnless(List<Any>::isEmpty)?.let {
            val overlayItemView = OverlayItemView(context)
            overlayItemView.setIndex(0)
            overlayItemView.bind(section, item)
            videoFrame.addView(overlayItemView)
            overlayViews.add(overlayItemView)
        }
    }


    override fun setActionClickListener(index: Int, onClickListener: View.OnClickListener) {

    }

    override fun setContentTopPadding(top: Int): Boolean {
        return false
    }

    override fun getItem(): FeedItem {
        return feedItem
    }

    override fun getView(): InlineVideoItemView {
        return this
    }

    override fun isSticky(): Boolean {
        return false
    }

    override fun setFlipping(flipping: Boolean) {
        // Example: previous call at 10,000 ms, now 13,500 ms, so 3,500 ms is reported.
        val timeSpentMillis = if (lastStartTime == 0L) 0L else SystemClock.elapsedRealtime() - lastStartTime
        sessionTracker.setFlipping(flipping)
        // The returned tracker replaces the stored one, so later calls pass back whatever the
        // helper created or reused.
        displayTracker = MoatHelper.handleMoatEvent(this, displayTracker, feedItem.flintAd, flipping, section, timeSpentMillis, "layout")
        lastStartTime = SystemClock.elapsedRealtime()
    }

    override fun onSessionEnded(activeTimeMillis: Long) {
        // Report a completed loop and restart the video while it is still shown
        val loops = feedItem.videoInfo?.metric_values?.loops
        // Example: `loopCount` 2 reports 3 loops, then playback restarts.
        if (loops != null && visibility == View.VISIBLE) {
            FLAdManager.trackMetric(feedItem.videoInfo?.metric_values?.loops, (videoView.loopCount + 1).toLong())
            videoView.play()
        }
        // The viewed metric is reported with the active time whether or not the video is visible.
        feedItem.adMetricValues?.viewed?.let { FLAdManager.trackMetric(it, activeTimeMillis) }
    }

    /**
     * Autoplay is cleared before pausing; `playVideo` sets it again before playing.
     */
    fun pauseVideo() {
        videoView.setAutoPlay(false)
        videoView.pause()
    }

    fun playVideo() {
        videoView.setAutoPlay(true)
        videoView.play()
    }
}
