/*
 * Shows a story board group as a horizontally paging carousel, with a panning background image
 * behind its multi-page run. bind turns the group's children into one carousel entry per page,
 * expanding multi-page items by their span and inserting companion ad pages, and the carousel then
 * calls getView2 to build each page. Page callbacks and setFlipping share lastPosition,
 * viewStartTime and storyBoardStartTime to start or stop panning and video and to report display
 * and viewed-time metrics through FLAdManager. bind, setViewFlags and both listeners must be set
 * before pages are built, because those properties are lateinit.
 */
package flipboard.gui.section.item

import android.content.Context
import android.os.SystemClock
import android.support.v4.view.ViewPager
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout

import butterknife.bindView

import flipboard.app.R
import flipboard.app.flipping.FlipUtil
import flipboard.gui.CarouselView
import flipboard.gui.FLTextIntf
import flipboard.gui.PanningImageView
import flipboard.gui.section.SectionViewAdapter
import flipboard.model.Ad
import flipboard.model.CompanionAds
import flipboard.model.FeedItem
import flipboard.service.FLAdManager
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.toolbox.JavaUtil
import flipboard.toolbox.flipping.FLViewIntf
import flipboard.toolbox.isNotNullOrEmpty
import flipboard.toolbox.subscribeOnMainThread
import flipboard.util.SocialHelper
import flipboard.util.bindToView
import flipboard.util.getFlipboardActivity

class StoryBoardCarousel(context: Context) : FrameLayout(context), ViewPager.OnPageChangeListener, CarouselView.ViewAdapter<StoryBoardCarousel.StoryBoardCarouselItem>, SectionViewHolder, FLViewIntf {

    val carouselView: CarouselView by bindView(R.id.carousel)
    val panningBackgroundImageView: PanningImageView by bindView(R.id.background_image_view)
    /**
     * The group item last passed to bind; its children become the carousel pages.
     */
    var feedItem: FeedItem? = null
    private lateinit var section: Section
    /**
     * One entry per carousel page, so an index here is also a page index in carouselView.
     */
    private lateinit var carouselItems: List<StoryBoardCarouselItem>
    /**
     * Passed to SectionViewAdapter.createItemView for ordinary pages; reading it before
     * setViewFlags throws.
     */
    private lateinit var storyBoardViewFlags: SectionViewAdapter.ItemViewFlags
    lateinit var storyBoardClickListener: View.OnClickListener
    lateinit var storyBoardLongClickListener: View.OnLongClickListener

    /**
     * Page index of the first page within an item's multi-page span; only entries at this index
     * report display metrics.
     */
    val defaultIndex = 0
    // keep track of how long img storyboard post views were visible
    var storyBoardStartTime = -1L
    /**
     * Start of the current page's visible time; -1 means no page is being timed, and onItemHidden
     * reports only when it is positive.
     */
    var viewStartTime = -1L
    var viewedMetric: String? = null
    // carousel positions of the first and last page of a multi-page post
    var multiPageStartIndex = -1
    /**
     * Both stay -1 when no child is multi-page; with several multi-page children they end up
     * describing the last one found.
     */
    var multiPageEndIndex = -1
    /**
     * -1 until the first onPageSelected, and until then setFlipping does nothing.
     */
    var lastPosition = -1
    /**
     * Kept between scroll callbacks so onPageScrolled can pan the background by the pixel change
     * since the last call.
     */
    var lastPositionOffsetPixels: Int = 0

    init {
        LayoutInflater.from(context).inflate(R.layout.item_story_board_carousel, this)
    }

    override fun setActionClickListener(actionButtonIndex: Int, onClickListener: View.OnClickListener) {}

    fun setViewFlags(itemViewFlags: SectionViewAdapter.ItemViewFlags) {
        this.storyBoardViewFlags = itemViewFlags
    }

    /**
     * True starts both timers for the page at lastPosition and resumes panning or video; false
     * reports the page's and the whole carousel's visible time, then resets both timers to -1.
     */
    override fun setFlipping(isFlipping: Boolean) {
        if (lastPosition >= 0) {
            val visibleView = carouselView.getViewAt(lastPosition)
            if (isFlipping) {
                storyBoardStartTime = SystemClock.elapsedRealtime()
                onItemShown(lastPosition)
                if (visibleView is OverlayItemView) {
                    panningBackgroundImageView.startPanning()
                } else if (visibleView is InlineVideoItemView) {
                    visibleView.playVideo()
                }
            } else if (feedItem != null) {
                onItemHidden(lastPosition)
                // track how long the whole StoryBoard carousel was visible
                val metricToTrack = feedItem?.metricValues?.viewed
                // storyBoardStartTime is positive only if a flip-in started timing, so this skips
                // reporting an unstarted duration.
                if (metricToTrack != null && storyBoardStartTime > 0) {
                    FLAdManager.trackMetric(feedItem?.metricValues?.viewed, SystemClock.elapsedRealtime() - storyBoardStartTime)
                }
                viewStartTime = -1L
                storyBoardStartTime = -1L
                if (visibleView is OverlayItemView) {
                    panningBackgroundImageView.stopPanning()
                } else if (visibleView is InlineVideoItemView) {
                    visibleView.pauseVideo()
                }
            }
        }
    }

    override fun bind(section: Section, item: FeedItem) {
        feedItem = item
        this.section = section
        carouselView.setViewAdapter(this)
        carouselView.setOnPageChangeListener(this)
        if (item.title != null) {
            carouselView.setHeaderContent(item.title,
                    item.groupRenderHints?.subtitle,
                    item.groupRenderHints?.headerImage)
        }
        val storyBoardCarouselItems = arrayListOf<StoryBoardCarouselItem>()
        // Flagged children are dropped, rewriting item.items, only when the group carries no flint
        // ad.
        if (item.flintAd == null) {
            item.items = item.items?.filter { !FlipboardManager.user.isFlagged(it) }
        }
        item.items?.forEach {
            // Example: a child with multiPageSpan 3 met when two entries exist adds entries 2, 3
            // and 4 with positions 0, 1 and 2, leaving multiPageStartIndex 2 and multiPageEndIndex
            // 4.
            if (it.multiPageSpan > 0) {
                for (i in defaultIndex until defaultIndex + it.multiPageSpan) {
                    if (i == defaultIndex) {
                        multiPageStartIndex = storyBoardCarouselItems.size
                    }
                    multiPageEndIndex = storyBoardCarouselItems.size
                    storyBoardCarouselItems.add(StoryBoardCarouselItem(it, i))
                }
            } else {
                storyBoardCarouselItems.add(StoryBoardCarouselItem(it, defaultIndex))
            }
        }

        // A companion ad with index 0 or more goes just before the page of item.items at that
        // index; INDEX_LAST_CAROUSEL_ITEM appends it after every page.
        item.flintAd?.companion_ads?.forEach { companionAds ->
            if (companionAds.index >= 0 || companionAds.index == CompanionAds.INDEX_LAST_CAROUSEL_ITEM) {
                companionAds.companion_ad?.let { companionAd ->
                    val index = if (companionAds.index >= 0) indexOfItem(companionAds.index, storyBoardCarouselItems) else storyBoardCarouselItems.size
                    storyBoardCarouselItems.add(index, StoryBoardCarouselItem(companionAd, defaultIndex))
                }
            }
        }
        carouselItems = storyBoardCarouselItems
        // The list was built with arrayListOf, so the mutable cast holds at runtime.
        carouselView.setItems(carouselItems as MutableList<StoryBoardCarouselItem>)
    }

    override fun getActionView(actionIndex: Int): View? {
        return null
    }

    override fun getItem(): FeedItem? {
        return feedItem
    }

    fun getComponentView(): View? {
        return null
    }

    override fun isSticky(): Boolean {
        return false
    }

    override fun getView(): StoryBoardCarousel {
        return this
    }

    override fun setContentTopPadding(pixels: Int): Boolean {
        return false
    }

    /**
     * An entry with no feedItem is an ad page; feed pages pick a flagged placeholder, an overlay
     * view, or a standard section item view, in that order.
     */
    override fun getView2(storyBoardCarouselItem: StoryBoardCarouselItem, convertView: View?, parent: ViewGroup): View {
        val feedItem = storyBoardCarouselItem.feedItem
        val position = storyBoardCarouselItem.position
        val ad = storyBoardCarouselItem.ad

        if (feedItem != null) {
            // A child flagged since bind still gets a page, but only a hidden-item placeholder
            // that keeps the carousel's click handlers.
            if (FlipboardManager.user.isFlagged(feedItem)) {
                val flaggedItemViewHolder = GenericSectionItemView(context, this, R.layout.item_flagged)
                (flaggedItemViewHolder.view.findViewById<View>(R.id.title) as FLTextIntf).setText(resources.getString(R.string.hidden_item))
                val flaggedItemView: View = flaggedItemViewHolder.view
                flaggedItemView.setOnClickListener(storyBoardClickListener)
                flaggedItemView.setOnLongClickListener(storyBoardLongClickListener)
                return flaggedItemView
            }
            if (feedItem.isMultiPage) {
                // Only the first page of a multi-page item sets the shared background image.
                if (position == 0) {
                    panningBackgroundImageView.setImage(feedItem.image)
                }
                val itemOverlayView = OverlayItemView(context)
                // The overlay's content area starts below the carousel header and takes the rest
                // of the parent's measured height.
                itemOverlayView.setContentBounds(carouselView.headerHeight, parent.measuredHeight - carouselView.headerHeight)
                itemOverlayView.setIndex(position)
                itemOverlayView.bind(section, feedItem)
                return itemOverlayView
            } else if (feedItem.isImage && feedItem.overlayCustomizations.isNotNullOrEmpty()) {
                val itemOverlayView = OverlayItemView(context)
                itemOverlayView.setContentBounds(carouselView.headerHeight, parent.measuredHeight - carouselView.headerHeight)
                itemOverlayView.setIndex(position)
                itemOverlayView.bind(section, feedItem)
                return itemOverlayView
            } else {
                // Other items use the same item view as the section feed, with the share action
                // flipping this item to share.
                val storyBoardView = SectionViewAdapter.createItemView(LayoutInflater.from(context), parent, section, null, feedItem, storyBoardViewFlags, storyBoardClickListener, storyBoardLongClickListener, false)
                storyBoardView.bind(section, feedItem)
                storyBoardView.view.setOnClickListener(storyBoardClickListener)
                storyBoardView.view.setOnLongClickListener(storyBoardLongClickListener)
                storyBoardView.setActionClickListener(0, View.OnClickListener {
                    SocialHelper.flipToShare(getFlipboardActivity(this@StoryBoardCarousel), storyBoardView.view, section, feedItem, "layout")
                })
                storyBoardView.setContentTopPadding(carouselView.headerHeight)
                return storyBoardView.view
            }

        } else {
            val adView = View.inflate(context, R.layout.item_ad_image, null) as AdItemView
            // The ad asset is chosen for this carousel's current width and height.
            val adAsset = ad?.getBestAssetToDisplay(width, height, false)
            adView.bindAd(section, FLAdManager.AdAsset(ad, adAsset), "layout")
            adView.bind(section, ad?.item)
            return adView
        }
    }

    override fun getItemViewType(item: StoryBoardCarouselItem): Int {
        return 0
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // Background panning stops whenever a flip starts; bindToView ties both subscriptions to
        // this view's attachment.
        FlipUtil.observe(FlipUtil.Message.FLIP_STARTED).subscribeOnMainThread().doOnNext { panningBackgroundImageView.stopPanning() }.bindToView(this).subscribe()

        FlipboardManager.user.sectionsChanged.observe().bindToView(this).subscribe { carouselView.refresh() }
    }

    /**
     * Metrics and video switch only when the new page belongs to a different feed item, so paging
     * inside one multi-page item keeps a single viewed timer running.
     */
    override fun onPageSelected(position: Int) {
        if (carouselView.getViewCount() > 0 && lastPosition >= 0) {
            val lastView: View? = carouselView.getViewAt(lastPosition)
            val nextView: View? = carouselView.getViewAt(position)

            if (position != lastPosition) {
                // Identity comparison: the pages of one multi-page item share the same FeedItem
                // instance.
                if (carouselItems[lastPosition].feedItem !== carouselItems[position].feedItem) {
                    if (lastView != null && nextView != null) {
                        if (lastView is InlineVideoItemView) {
                            lastView.pauseVideo()
                        }
                        if (nextView is InlineVideoItemView) {
                            nextView.playVideo()
                        }
                    }
                    onItemHidden(lastPosition)
                    onItemShown(position)
                }
            }
        }
        // Updated on every call, including the first, which only records the position.
        lastPosition = position
    }

    /**
     * Slides the background away as the carousel leaves the multi-page run. Example with start 2
     * and end 4: adjustedPosition 1.25 gives factor 0.75, shifting the image right by three
     * quarters of the width; 4.5 gives -0.5; anything from 2 to 4 gives 0.
     */
    override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
        val offsetDiff: Int = positionOffsetPixels - lastPositionOffsetPixels
        val adjustedPosition: Float = position + positionOffset

        val translationFactor = when {
            adjustedPosition < multiPageStartIndex -> {
                JavaUtil.clampFloat(multiPageStartIndex - adjustedPosition, 0f, 1f)
            }
            adjustedPosition > multiPageEndIndex -> {
                JavaUtil.clampFloat(multiPageEndIndex - adjustedPosition, -1f, 0f)
            }
            else -> {
                0f
            }
        }

        panningBackgroundImageView.stopPanning()
        panningBackgroundImageView.translationX = translationFactor * measuredWidth

        // Inside the run, a settled page (offset 0) resumes automatic panning, while a drag pans
        // the image by the finger's movement.
        if (translationFactor == 0f) {
            if (positionOffsetPixels == 0) {
                panningBackgroundImageView.startPanning()
            } else {
                panningBackgroundImageView.stopPanning()
                panningBackgroundImageView.panBy(offsetDiff)
            }
        }
        lastPositionOffsetPixels = positionOffsetPixels
    }

    override fun onPageScrollStateChanged(state: Int) {

    }

    /**
     * Returns the carousel index of the first entry whose feedItem equals item.items[index]; if
     * none matches, it returns the list size, so the ad is appended.
     */
    private fun indexOfItem(index: Int, storyBoardCarouselItemList: List<StoryBoardCarouselItem>): Int {
        var carouselItemIndex = 0
        val feedItem = feedItem?.items?.get(index)
        storyBoardCarouselItemList.forEach {
            if (it.feedItem == feedItem) {
                return carouselItemIndex
            }
            carouselItemIndex++
        }
        return carouselItemIndex
    }

    /**
     * Display metrics fire only when an item's first page appears; an album reports each child's
     * display metric and clears viewedMetric, any other item reports its own and keeps its viewed
     * metric. The page timer restarts in every case.
     */
    private fun onItemShown(position: Int) {
        val itemPosition = carouselItems[position].position
        val item = carouselItems[position].feedItem

        // report display metrics for an item starting at the default index
        if (item != null && itemPosition == defaultIndex) {
            viewedMetric = if (item.isAlbum) {
                val originalViewCuidsToTrack: MutableList<String> = mutableListOf()
                item.items?.forEach {
                    it.metricValues?.display?.let { originalViewCuidsToTrack.add(it) }
                }
                originalViewCuidsToTrack.forEach {
                    FLAdManager.trackMetric(it)
                }
                null
            } else {
                item.metricValues?.display?.let {
                    FLAdManager.trackMetric(it)
                }
                item.metricValues?.viewed
            }
        }
        viewStartTime = SystemClock.elapsedRealtime()
    }

    /**
     * Reports the viewed metric of the page's feed item with the time since viewStartTime; ad
     * pages have no feedItem and report nothing.
     */
    private fun onItemHidden(position: Int) {
        // report how long the item at this position was visible
        if (position >= 0 && position < carouselItems.size) {
            if (viewStartTime > 0) {
                val item = carouselItems[position].feedItem?.metricValues?.viewed
                if (item != null) {
                    FLAdManager.trackMetric(item, SystemClock.elapsedRealtime() - viewStartTime)
                }
            }
        }
    }

    /**
     * One carousel page: exactly one of feedItem or ad is set, and position is the page's index
     * inside its item's multi-page span, 0 for single pages.
     */
    class StoryBoardCarouselItem {
        val feedItem: FeedItem?
        val ad: Ad?
        var position = -1

        constructor(item: FeedItem, position: Int) {
            this.feedItem = item
            ad = null
            this.position = position
        }

        constructor(ad: Ad, position: Int) {
            feedItem = null
            this.ad = ad
            this.position = position
        }
    }
}
