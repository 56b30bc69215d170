/*
 * Lays out one page of a section feed: an optional header, up to the template's number of item
 * views placed in fractional template areas, a divider overlay and an optional scrubber. Item
 * views arrive through addItemViewHolder and are bound and padded by refreshItems. They are then
 * sized in onMeasure and placed in onLayout, which both read subViewsPortrait and the header's
 * measured height to pick and offset the areas. When flipping starts, setFlipping logs item
 * display usage once per group, and ad and pagebox metrics more often. While attached, the page
 * listens to the user's buses, swapping item views for message placeholders when items are hidden
 * or sources muted, and restoring them on unmute.
 */
package flipboard.gui.section

import android.content.Context
import android.content.res.Configuration
import android.graphics.Canvas
import android.graphics.Color
import android.os.SystemClock
import android.support.v4.util.ArrayMap
import android.view.View
import android.view.ViewGroup
import flipboard.app.FlipboardApplication
import flipboard.app.R
import flipboard.app.flipping.FlippableChild
import flipboard.app.flipping.FlippingContainer
import flipboard.gui.FLTextIntf
import flipboard.gui.hints.HintOverlayView
import flipboard.gui.section.item.AudioView
import flipboard.gui.section.item.GenericSectionItemView
import flipboard.gui.section.item.PageboxView
import flipboard.gui.section.item.PostItemPhone
import flipboard.gui.section.item.SectionViewHolder
import flipboard.json.JsonSerializationWrapper
import flipboard.model.FeedItem
import flipboard.model.HintType
import flipboard.model.SectionPageTemplate
import flipboard.service.FLAdManager
import flipboard.service.FlCrashListener
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.service.User
import flipboard.service.audio.FLAudioManager
import flipboard.toolbox.Observer
import flipboard.toolbox.flipping.FLViewIntf
import flipboard.toolbox.subscribeOnComputation
import flipboard.toolbox.usage.UsageEvent
import flipboard.toolbox.usage.UsageEvent.CommonEventData
import flipboard.usage.FlipboardUsageManager
import flipboard.util.FlipboardUtil
import flipboard.util.Log
import flipboard.util.ViewSessionTracker
import flipboard.util.borrow
import java.util.ArrayList
import java.util.HashMap
import java.util.concurrent.atomic.AtomicInteger
import net.hockeyapp.android.ExceptionHandler
import rx.Observable

/**
 * A ViewGroup for a single page built from a Group, which supplies the template and the items. It
 * adds flipping, hint targeting and view-session callbacks on top of its own measure and layout.
 */
open class SectionPage(
    context: Context,
    val group: Group,
    val section: Section,
    val navFrom: String
) : ViewGroup(context), FlippableChild, HintOverlayView.HintTargetSelector,
        FLViewIntf, ViewSessionTracker.Callbacks {

    /**
     * Created once the page holds template.numberOfItems item views. It stays null on section tile
     * pages, so measure and layout skip it there.
     */
    private var dividerView: SectionPageItemDividerView? = null
    /**
     * When set, its measuredChildHeight is taken from the height left for the header and items,
     * and drawPage draws it over the page.
     */
    var scrubber: SectionScrubber? = null
    val template: SectionPageTemplate = group.template
    /**
     * Items are matched to itemViewHolders and template areas by index, so measure, layout and
     * padding code expect at least as many items as view holders.
     */
    var items: List<FeedItem> = group.items
    var topicCoverPage: Boolean = false
    var profileCoverPage: Boolean = false
    var imagePage: Boolean = false
    var coverPage: Boolean = false
    /**
     * Read by updatePadding, measureItems and onLayout. With it set, an item whose area starts at
     * y 0 is sized to include the header and laid out from the page's top, behind the header.
     */
    var fullBleed: Boolean = false
    var fullMargin: Boolean = false
    var useGradient: Boolean = true
    var openedFromThirdParty: Boolean = false
    var alwaysHideSeperator: Boolean = false
    var hasHeaderBackground: Boolean = false
    /** The page starts with a cover header (topic or profile header) */
    var hasCoverHeader: Boolean = false
    /** The header shows the profile of the section's owner */
    var showProfileHeader: Boolean = false
    /** The header lies over the page's content rather than above it */
    var transparentHeader: Boolean = true
    /** The toolbar is drawn light-on-dark whatever the header */
    var forceInvertedToolbar: Boolean = false
    /** The page is drawn light-on-dark */
    var inverted: Boolean = false
        private set
    /** The section title is shown as plain text, without the masthead that opens the section's details */
    val plainTitle: Boolean
        get() = openedFromThirdParty
    /**
     * Item views in template order: the holder at index i is measured and placed in template area
     * i. A hidden item's placeholder takes over its index.
     */
    var itemViewHolders = mutableListOf<SectionViewHolder>()
    var headerView: SectionHeaderView? = null
    var observer: Observer<Section, Section.Message, Any>? = null
    /**
     * Shared counter supplied by setItemDisplayedCounter. It is incremented once for each item in
     * every display-logging pass.
     */
    private var itemDisplayedCounter: AtomicInteger? = null
    var titleHidden = false
        private set
    var mastheadClickListener: View.OnClickListener? = null
    /**
     * True when the space left after the scrubber and header is taller than it is wide. It selects
     * the portrait or landscape template areas for measuring, the image-right check and layout.
     */
    var subViewsPortrait = false
    var videoPage: Boolean = false
    var audioPage: Boolean = false
    var sectionTilePage = false
    /**
     * Added to the header's free space when onMeasure shifts the masthead.
     */
    private val sideInset: Int
    /**
     * Maps each removed item holder to the message placeholder that replaced it, so the unmute
     * handler can swap the original back.
     */
    val hiddenViewHolders = HashMap<SectionViewHolder, GenericSectionItemView>()
    var layouts: Log = Log.getLog("layouts")

    val mgr: FlipboardManager = FlipboardManager
    /**
     * Receives setFlipping calls and reports back through onSessionEnded with the session length.
     */
    private val viewSessionTracker: ViewSessionTracker = ViewSessionTracker(this)

    init {
        sideInset = resources.getDimensionPixelSize(R.dimen.section_padding_from_divider_short_side)
        // A ViewGroup skips its own draw step by default, so the flag is cleared here to let the
        // page draw.
        setWillNotDraw(false)
        // Highlighted groups get no header, so every later header step is skipped through the null
        // headerView.
        if (!group.highlighted) {
            headerView = inflate(context, R.layout.section_page_header, null) as SectionHeaderView
            addView(headerView)
        }
    }

    fun setItemDisplayedCounter(itemDisplayedCounter: AtomicInteger) {
        this.itemDisplayedCounter = itemDisplayedCounter
    }

    /**
     * Hides only the toolbar title; the header keeps its place and its measured height in
     * onMeasure.
     */
    fun hideTitle() {
        titleHidden = true
        headerView?.toolbar?.titleView?.visibility = View.GONE
        alwaysHideSeperator = true
    }

    /**
     * Swaps every holder whose item equals itemToHide for a message placeholder at the same index;
     * itemViewIndex is passed to getString as the message's string resource. One holder is removed
     * and one is inserted at i, so the list size and the indices the loop walks stay unchanged.
     */
    fun replaceItemView(itemToHide: FeedItem, itemViewIndex: Int) {
        var itemView: GenericSectionItemView
        for (i in itemViewHolders.indices) {
            val viewHolder = itemViewHolders[i]
            val item = viewHolder.item
            if (item != null && item == itemToHide) {
                itemViewHolders.remove(viewHolder)
                removeView(viewHolder.view)
                itemView = GenericSectionItemView(context, this, R.layout.item_message)
                val tv = itemView.view.findViewById<View>(R.id.item_message_text) as FLTextIntf
                tv.setText(resources.getString(itemViewIndex))
                // Inserting at i keeps the placeholder in the hidden item's template area, because
                // layout places holders by list index, not by child order.
                itemViewHolders.add(i, itemView)
                addView(itemView.view)
                // Keeping the original holder lets the unmute handler in onAttachedToWindow
                // restore it.
                hiddenViewHolders[viewHolder] = itemView
            }
        }
    }

    /**
     * Sets each item view's padding from its template area, with two branches. On phones only
     * full-bleed, image or video items get spacing toward their neighbours; on other devices every
     * item gets margins that are larger on the page's outer edges. Items and holders are read by
     * the same index.
     */
    private fun updatePadding(sideMarginSmall: Int, sideMarginLarge: Int) {
        val portrait = resources.configuration.orientation == Configuration.ORIENTATION_PORTRAIT
        val itemCount = itemViewHolders.size
        val items = this.items
        val largerSideMargin = sideMarginLarge
        if (FlipboardApplication.getInstance().isPhone) {
            // A phone page with at most one item keeps its views' existing padding.
            if (items.size <= 1) {
                return
            }
            for (i in 0..itemCount - 1) {
                val item = items[i]
                if (fullBleed || item.isImage || item.isVideo) {
                    val area = template.getAreas(portrait)[i]
                    val v = itemViewHolders[i].view
                    val left = v.paddingLeft
                    val top = v.paddingTop
                    val right = v.paddingRight
                    val bottom = v.paddingBottom
                    val sideMargin = resources.getDimensionPixelSize(R.dimen.item_space)
                    // The left side gets item_space when the area doesn't touch the left edge, and
                    // the right side gets it when the area ends before 0.99 of the width. Example:
                    // an area at x 0.5 with width 0.5 ends at 1.0, so it keeps its right padding
                    // and gets item_space on the left.
                    v.setPadding(if (area.getX(portrait) > 0) sideMargin else left, top,
                            if (area.getX(portrait) + area.getWidth(portrait) < 0.99)
                                sideMargin
                            else
                                right, bottom
                    )
                }
                if (i == itemCount - 1) {
                    break
                }
            }
        } else {
            for (i in 0..itemCount - 1) {
                val v = itemViewHolders[i].view
                val area = template.getAreas(portrait)[i]
                val item = items[i]

                if (FlipboardApplication.getInstance().isPhone && (item.type == null || item.isImage)) {
                    v.setPadding(0, 0, 0, 0)
                } else if (area.fullBleedLandscape || area.fullBleedPortrait) {
                    if (item.type == null || item.isImage) {
                        v.setPadding(0, 0, 0, 0)
                    }
                } else if (item.isVideo || item.isSection || item.isAudio) {
                    v.setPadding(0, 0, 0, 0)
                } else {
                    // The edge tests use exact float equality. Example with small 24 and large 12:
                    // an area at x 0 and width 1 gets 12 on both sides and 24 top and bottom,
                    // while an area at x 0.5 and width 0.5 gets 24 left and 12 right.
                    var leftMargin = sideMarginSmall
                    if (area.getX(portrait) == 0f) {
                        leftMargin = largerSideMargin
                    }
                    var rightMargin = sideMarginSmall
                    if (area.getX(portrait) + area.getWidth(portrait) == 1f) {
                        rightMargin = largerSideMargin
                    }
                    v.setPadding(leftMargin, sideMarginSmall, rightMargin, sideMarginSmall)
                }
                if (i == itemCount - 1) {
                    break
                }
            }
            // On a full-bleed page the first item loses all padding unless it is untyped or a
            // post.
            if (fullBleed && items.isNotEmpty() && items[0].type != null && !items[0].isPost()) {
                itemViewHolders[0].view.setPadding(0, 0, 0, 0)
            }
            // fullMargin clears the first view's left, right and bottom padding but keeps its top.
            if (fullMargin) {
                val v = itemViewHolders[0].view
                v.setPadding(0, v.paddingTop, 0, 0)
            }
        }
    }

    /**
     * Appends views only up to template.numberOfItems; any extra call logs a warning and is
     * dropped. Filling the last slot adds the divider above the items, then brings the header to
     * the front so it draws over both, including a full-bleed top item laid out behind it.
     */
    fun addItemViewHolder(view: SectionViewHolder) {
        if (itemViewHolders.size >= template.numberOfItems) {
            Log.main.warn("Too many items added to page, max allowed: %s", template.numberOfItems)
            return
        }

        itemViewHolders.add(view)
        addView(view.view)
        if (itemViewHolders.size == template.numberOfItems) {
            if (!sectionTilePage) {
                val dividerView = SectionPageItemDividerView(context)
                dividerView.setPageData(template, items, itemViewHolders, fullBleed)
                this.dividerView = dividerView
                addView(dividerView)
            }
            headerView?.let { bringChildToFront(it) }
        }
    }

    /**
     * "hint_item_flips" targets the first holder with an action view at index 0.
     * "hint_nyt_sections" targets the masthead badge when it is visible, and the title view
     * otherwise. A page with no items, any other id or no title view gets null.
     */
    override fun getTargetForHint(@HintType.Id hintType: String): View? {
        if (items.isNotEmpty()) {
            if (hintType == "hint_item_flips") {
                val views = itemViewHolders.map { it.getActionView(0) }.filterNotNull()
                return views.firstOrNull()
            } else if (hintType == "hint_nyt_sections") {
                val title: View? = headerView?.toolbar?.titleView
                if (title != null) {
                    val target = title.findViewById<View>(R.id.section_header_masthead_new)
                    if (target != null && target.visibility == View.VISIBLE) {
                        return target
                    }
                    return title
                }
            }
        }
        return null
    }

    /**
     * The page always takes the full size it is given. Scrubber and header heights are taken off
     * the height that the item areas share.
     */
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val width = View.MeasureSpec.getSize(widthMeasureSpec)
        val totalHeight = View.MeasureSpec.getSize(heightMeasureSpec)
        var height = totalHeight
        var headerViewHeight = 0
        val scrubber = scrubber
        if (scrubber != null) {
            // The scrubber is measured only while its measuredHeight is 0, so later passes reuse
            // its first measurement.
            if (scrubber.measuredHeight == 0) {
                scrubber.measure(widthMeasureSpec, heightMeasureSpec)
            }
            height -= scrubber.measuredChildHeight
        }

        headerView?.takeIf { it.visibility != View.GONE }?.let {
            // The header is measured with an unbounded height.
            val widthSpec = View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY)
            val heightSpec = View.MeasureSpec.makeMeasureSpec(totalHeight, View.MeasureSpec.UNSPECIFIED)
            it.measure(widthSpec, heightSpec)
            headerViewHeight = it.measuredHeight

            val layoutMasthead = it.findViewById<View>(R.id.section_header_masthead_right)
            val masthead = it.findViewById<View>(R.id.masthead)
            if (layoutMasthead != null && layoutMasthead.visibility != View.GONE && masthead?.visibility == View.VISIBLE) {
                // Shift the masthead right when it does not fit beside the header's free space.
                val mastheadWidth = layoutMasthead.measuredWidth
                val headerWidth = it.measuredWidth
                val freeSpace = headerWidth - mastheadWidth
                val imageRightLayoutWidth = mastheadWidth - (layoutMasthead.findViewById<View>(R.id.image_view)?.measuredWidth ?: 0)
                // Example: a 1000-wide header with a 700-wide masthead layout holding a 50-wide
                // image gives free space 300 and a rest of 650. Since 650 > 300, left padding
                // becomes 300 + sideInset and the header is measured again. A 400-wide masthead
                // with a 100-wide image gives 300 against 600, so nothing changes.
                if (imageRightLayoutWidth > freeSpace) {
                    layoutMasthead.setPadding(freeSpace + sideInset,
                            layoutMasthead.paddingTop,
                            layoutMasthead.paddingRight,
                            layoutMasthead.paddingBottom)
                    it.measure(widthSpec, heightSpec)
                }
            }
        }

        // subViewsPortrait is decided on this remaining area, not on the whole page, so a header
        // can turn a square page into a landscape item area.
        height -= headerViewHeight
        subViewsPortrait = width < height
        measureItems(width, height, itemViewHolders, 0)

        // When more than one item uses an image-right layout, measure those items again
        // with the average of their image widths.
        var imageItemsCount = 0
        var imageItemsTotalWidth = 0
        val itemCount = itemViewHolders.size
        for (i in 0..itemCount - 1) {
            val v = itemViewHolders[i].view
            val area = template.getAreas(subViewsPortrait)[i]
            val item = items[i]

            if (isImageRightLayout(item, area, v)) {
                imageItemsTotalWidth += (v as PostItemPhone).imageWidth
                imageItemsCount++
            }
        }

        if (imageItemsCount > 1) {
            // Example: two image-right items with image widths 300 and 200 are both measured again
            // with 250. A page with a single image-right item is never measured a second time.
            val remainingWidth = imageItemsTotalWidth / imageItemsCount
            measureItems(width, height, itemViewHolders, remainingWidth)
        }

        dividerView?.let {
            it.setSubViewsOrientation(subViewsPortrait)
            // The divider is sized to the full page width and to the full height, header and
            // scrubber included.
            it.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(totalHeight, View.MeasureSpec.EXACTLY))
        }

        setMeasuredDimension(width, totalHeight)
    }

    /**
     * An item counts as image-right only if it is a PostItemPhone in a full-width area on a page
     * with more than one item, the section is not numbered, and it uses one of the two image-right
     * layouts.
     */
    private fun isImageRightLayout(item: FeedItem?, area: SectionPageTemplate.Area, v: View): Boolean {
        if (item != null && (v is PostItemPhone)
                && area.getWidth(subViewsPortrait) == 1f
                && items.size > 1
                && !section.meta.numbered
                && v.layout != null
                && (v.layout == PostItemPhone.Layout.IMAGE_RIGHT_FULL_HEIGHT || v.layout == PostItemPhone.Layout.IMAGE_RIGHT)) {
            return true
        }

        return false
    }

    /**
     * With remainingWidth 0 every holder is measured. A non-zero value measures only image-right
     * items, after setting their imageWidth to it. Each view gets EXACTLY specs derived from its
     * area.
     */
    private fun measureItems(
            width: Int,
            height: Int,
            itemViewHolders: List<SectionViewHolder>,
            remainingWidth: Int
    ) {

        val restrictedSizeOnly = remainingWidth != 0
        val itemCount = itemViewHolders.size
        for (i in 0..itemCount - 1) {
            val v = itemViewHolders[i].view
            val area = template.getAreas(subViewsPortrait)[i]
            val item = items[i]

            if (restrictedSizeOnly && !isImageRightLayout(item, area, v)) {
                continue
            }

            // Example: a 1080 by 1500 space and an area at x 0, y 0.5, width 1, height 0.5 give
            // 1080 wide and 750 high. topY is 750, so the height is min(1500 - 750, 750) = 750.
            val itemWidthConstraint = (width * area.getWidth(subViewsPortrait)).toInt()
            var itemHeightConstraint = (height * area.getHeight(subViewsPortrait)).toInt()
            var availableHeight = height
            // If the page is full bleed and the item view is the top one, account for the
            // visible header view in the item view's size constraints.
            if (fullBleed && area.getY(subViewsPortrait) == 0f) {
                val headerView = headerView
                if (headerView != null && headerView.visibility != View.GONE) {
                    // Both the constraint and the available height grow, matching onLayout, which
                    // places this item at top 0 behind the header.
                    itemHeightConstraint += headerView.measuredHeight
                    availableHeight += headerView.measuredHeight
                }
            }
            // We make sure that none of the child views exceed the page area.
            val leftX = (width * area.getX(subViewsPortrait)).toInt()
            val topY = (height * area.getY(subViewsPortrait)).toInt()
            val rightSpace = width - leftX
            val measuredWidth = Math.min(rightSpace, itemWidthConstraint)
            val measuredHeight = Math.min(availableHeight - topY, itemHeightConstraint)
            if (restrictedSizeOnly) {
                (v as PostItemPhone).imageWidth = remainingWidth
            }
            v.measure(View.MeasureSpec.makeMeasureSpec(measuredWidth, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(measuredHeight, View.MeasureSpec.EXACTLY))
        }
    }

    /**
     * Recomputes the same remaining height as onMeasure from the actual bounds. Views keep their
     * measured sizes, so only their offsets are decided here.
     */
    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        val width = r - l
        var height = b - t
        val scrubber = scrubber
        if (scrubber != null) {
            height -= scrubber.measuredChildHeight
        }

        // The header's height offsets every item that is not a full-bleed top item.
        val headerViewHeightWithOffset = headerView?.takeIf { it.visibility != View.GONE }?.let {
            height -= it.measuredHeight
            it.measuredHeight
        } ?: 0

        val itemCount = itemViewHolders.size
        for (i in 0..itemCount - 1) {
            val v = itemViewHolders[i].view
            val area = template.getAreas(subViewsPortrait)[i]
            val left = (area.getX(subViewsPortrait) * width).toInt()
            val top = if (fullBleed && area.getY(subViewsPortrait) == 0f) {
                // Full bleed top content starts at the top of the page, behind the header.
                0
            } else {
                (area.getY(subViewsPortrait) * height).toInt() + headerViewHeightWithOffset
            }
            v.layout(left, top, left + v.measuredWidth, top + v.measuredHeight)
        }

        // The header spans the page width at the top. Its drawing order comes from
        // bringChildToFront in addItemViewHolder, not from the order of these layout calls.
        headerView?.takeIf { it.visibility != View.GONE }?.let {
            it.layout(0, 0, width, it.measuredHeight)
        }
        dividerView?.let {
            it.layout(0, 0, it.measuredWidth, it.measuredHeight)
        }
    }

    override fun dispatchDraw(canvas: Canvas) {
        super.dispatchDraw(canvas)
    }

    /**
     * Returns its argument. Third-party opens get a light grey background and record a header
     * background, which stops applyInverted from replacing it. Other opens get a transparent
     * background and clear that record. Both turn the gradient off.
     */
    fun applyBackground(openedFromThirdParty: Boolean): Boolean {
        hasHeaderBackground = openedFromThirdParty
        useGradient = false
        setBackgroundResource(when(openedFromThirdParty) {
            true -> R.color.grey_lightest
            false -> R.color.transparent
        })
        return openedFromThirdParty
    }

    /**
     * Lays the page out as a cover: its first item fills the page under the header.
     */
    fun applyCoverLayout() {
        // requestLayout makes the next measure and layout pass apply fullBleed to the top item and
        // the padding rules.
        coverPage = true
        fullBleed = true
        requestLayout()
    }

    /**
     * Draws the page light-on-dark or dark-on-light.
     *
     * @return whether the page is inverted
     */
    fun applyInverted(inverted: Boolean): Boolean {
        this.inverted = inverted
        // A background set by applyBackground(true) or setHeaderBackground wins over inversion;
        // only the inverted flag changes then.
        if (!hasHeaderBackground) {
            setBackgroundColor(if (inverted) Color.BLACK else Color.TRANSPARENT)
        }
        return inverted
    }

    fun setHeaderBackground(color: Int) {
        // Marking the header background keeps later applyInverted calls from replacing this color.
        hasHeaderBackground = true
        useGradient = false
        setBackgroundColor(color)
    }

    fun setIsOpenedFromThirdParty(openedFromThirdParty: Boolean) {
        // plainTitle reads this flag. applyBackground takes its own argument and does not set it.
        this.openedFromThirdParty = openedFromThirdParty
    }

    /**
     * Binds item i to holder i, and pagebox holders also receive the group's pagebox. An item past
     * the last holder is not shown; it is reported with a JSON dump of the items and both counts.
     * Holders past the last item keep their old binding. Audio views are then synced and padding
     * is recomputed.
     */
    fun refreshItems() {
        val numItems = items.size
        val numViews = itemViewHolders.size
        for (i in 0..numItems - 1) {
            val item = items[i]
            if (i < numViews) {
                val viewHolder = itemViewHolders[i]
                viewHolder.bind(section, item)
                if (viewHolder is PageboxView) {
                    viewHolder.setPagebox(group.pagebox)
                }
            } else {
                ExceptionHandler.saveException(
                        IllegalStateException("SectionPage: number of itemViewHolders mismatch with number of items"),
                        Thread.currentThread(),
                        object : FlCrashListener() {
                            override fun getExtraInfo(): String {
                                return JsonSerializationWrapper.toJson(items) +
                                        "\n\nnumber of items = " + numItems +
                                        "\nnumber of itemViewHolders = " + numViews
                            }
                        })
            }
        }

        val audioManager = FLAudioManager.instance
        // Only playing or buffering audio is pushed to the audio views, so freshly bound views
        // pick up playback that is already running.
        if (audioManager != null && (audioManager.isPlaying || audioManager.isBuffering)) {
            val playbackState: FLAudioManager.AudioState = if (audioManager.isPlaying) FLAudioManager.AudioState.PLAYING else FLAudioManager.AudioState.BUFFERING
            val item: FeedItem = audioManager.currentItem
            updateAudioViews(playbackState, item)
        }

        // Media pages pass the half margin for both arguments. Other pages pass the default margin
        // as sideMarginSmall and section_page_margin_default_half as sideMarginLarge.
        if (imagePage || videoPage || audioPage) {
            updatePadding(resources.getDimensionPixelSize(R.dimen.section_page_margin_half),
                    resources.getDimensionPixelSize(R.dimen.section_page_margin_half))
        } else {
            updatePadding(resources.getDimensionPixelSize(R.dimen.section_page_margin_default), resources.getDimensionPixelSize(R.dimen.section_page_margin_default_half))
        }
    }

    private fun updateAudioViews(playbackState: FLAudioManager.AudioState, item: FeedItem) {
        // Matches by view type, so each AudioView on the page receives the same state and item.
        val views = itemViewHolders.map { it.view }
        views.filterIsInstance<AudioView>()
                .forEach { it.updatePlaybackState(playbackState, item) }
    }

    /**
     * Subclasses can return false to skip display, timing, rate-me and ad logging in setFlipping.
     * Session tracking and the pagebox event still run.
     */
    open fun shouldLogDisplays(): Boolean {
        return true
    }

    override fun setFlipping(isFlipping: Boolean) {
        viewSessionTracker.setFlipping(isFlipping)
        // Example of the flattening below: items [A, list L referring to B and C] log [A, B, C]. A
        // list without referredByItems adds nothing.
        if (isFlipping && shouldLogDisplays()) {
            // Prepare a list of items to log, including items referenced by a list.
            val itemsToLog = items.fold(ArrayList<FeedItem>(items.size), { acc, item ->
                if (item.isType("list")) {
                    // If `item` is a list, we log the items that are included in that list.
                    item.referredByItems?.let {
                        acc += it
                    }
                } else {
                    // Otherwise, we log the item itself.
                    acc += item
                }

                // Return our accumulator list
                return@fold acc
            })

            // group.dirty limits item display events and load timings to the first logging flip of
            // this group; later flips skip them.
            if (!group.dirty) {
                // getAndSet(false) lets only the first page to reach this point after a fetch
                // report the load time, measured from section.lastFetchTime.
                if (section.inProgress.getAndSet(false)) {
                    val pageLoadTime = SystemClock.elapsedRealtime() - section.lastFetchTime
                    FlipboardUsageManager.submitUsageEvent(UsageEvent.EventAction.timing,
                            "cover_stories_load_time_to_content", null,
                            section.tocSection.remoteid, section.meta.partnerId, null, null, pageLoadTime)

                    if (FlipboardApplication.getInstance().startupDuration > 0) {
                        FlipboardUsageManager.submitUsageEvent(
                                UsageEvent.EventAction.timing,
                                "application_create",
                                null,
                                section.tocSection.remoteid,
                                section.meta.partnerId,
                                null,
                                null,
                                FlipboardApplication.getInstance().startupDuration
                        )
                        // Cleared after reporting, so the app startup timing is sent only until
                        // startupDuration is set again.
                        FlipboardApplication.getInstance().startupDuration = 0
                    }
                }

                // Display events are built and submitted on the computation scheduler rather than
                // on the calling thread.
                Observable.just(itemsToLog)
                        .subscribeOnComputation()
                        .subscribe { itemsForUsage ->
                            for (basicItem in itemsForUsage) {
                                // Events describe the original item when findOriginal returns one,
                                // and the primary item otherwise.
                                val i = basicItem.primaryItem.findOriginal().let { result ->
                                    if (result != null) result else basicItem.primaryItem
                                }

                                val source = ArrayMap<String, String?>()
                                source.put("id", i.id)
                                source.put("serviceId", i.service)

                                UsageEvent.create(UsageEvent.EventAction.display_item,
                                        UsageEvent.EventCategory.section)
                                        .set(CommonEventData.section_id, section.tocSection.remoteid)
                                        .set(CommonEventData.partner_id, section.meta.partnerId)
                                        .set(CommonEventData.server_properties, basicItem.additionalUsage)
                                        .set(CommonEventData.item_type, basicItem.type)
                                        .set(CommonEventData.item_id, basicItem.id)
                                        .set(CommonEventData.url, basicItem.sourceURL)
                                        .set(CommonEventData.item_partner_id, basicItem.articlePartnerID)
                                        .set(CommonEventData.source, source)
                                        .submit()

                                if (itemDisplayedCounter != null) {
                                    itemDisplayedCounter?.incrementAndGet()
                                }

                                // Each displayed rate-me item raises the stored count by one and
                                // reports the new value. Example: a stored 2 gives an event with
                                // 3, and 3 is saved.
                                if (basicItem.isRateMe) {
                                    var shownCount = FlipboardManager.sharedPrefs.getInt("rate_me_shown_count", 0)
                                    shownCount++

                                    UsageEvent.create(UsageEvent.EventAction.enter,
                                            UsageEvent.EventCategory.alert)
                                            .set(CommonEventData.type, "rate_app")
                                            .set(CommonEventData.number_items, shownCount)
                                            .submit()

                                    FlipboardManager.sharedPrefs.edit()
                                            .putInt("rate_me_shown_count", shownCount)
                                            .apply()
                                }
                            }
                        }

                // Set right after the background logging is scheduled. The ad metrics that follow
                // sit outside this guard and are tracked on every flip that logs.
                group.dirty = true
            }

            // Log each ad displayed in this section.
            itemsToLog.map { it.metricValues?.display }
                    .filterNotNull()
                    .forEach { FLAdManager.trackMetric(it) }
        }

        // Runs on every flip while a pagebox is added and has hints, whatever shouldLogDisplays
        // and group.dirty say. number_items counts items left after hidden ones are removed, and
        // is left out when pagebox.items is null.
        if (isFlipping && group.getPageboxAdded()) {
            val pagebox = group.pagebox
            if (pagebox != null) {
                val hints = pagebox.getPageboxHints()
                if (hints != null) {
                    val event = UsageEvent.create(UsageEvent.EventAction.pagebox_display,
                            UsageEvent.EventCategory.section)
                            .set(CommonEventData.section_id, section.tocSection.remoteid)
                            .set(CommonEventData.display_style, hints.type)
                            .set(CommonEventData.page_num, hints.pageIndex)
                            .set(CommonEventData.type, pagebox.usageType)

                    if (pagebox.items != null) {
                        val filtered = FlipboardUtil.removeHiddenSectionItems(pagebox.items)
                        event.set(CommonEventData.number_items, filtered.size)
                    }
                    event.submit()
                }
            }
        }
    }

    /**
     * Ad groups are skipped. Other groups report their franchise's flint ad viewed metric together
     * with the session length.
     */
    override fun onSessionEnded(sessionDuration: Long) {
        if (group.type != Group.Type.AD) {
            val franchiseMeta = group.franchiseMeta
            franchiseMeta?.item?.flintAd?.metricValues?.let {
                if (it.viewed != null) {
                    FLAdManager.trackMetric(it.viewed, sessionDuration)
                }
            }
        }
    }

    /**
     * The section observer is registered here and removed on detach. ItemHidden replaces the
     * holders for that item, and SourceMuted replaces every group item the user now has muted.
     * Both use the message's resId as the placeholder text.
     */
    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        observer?.let {
            section.addObserver(it)
        }
        val user = FlipboardManager.user
        user.userBus.observable.borrow(this).subscribe { userBusMessage ->
            when (userBusMessage) {
                is User.ItemHidden -> replaceItemView(userBusMessage.item, userBusMessage.resId)
                is User.SourceMuted -> {
                    val itemsForSource = group.items.filter { user.isItemMuted(it) }
                    for (item in itemsForSource) {
                        replaceItemView(item, userBusMessage.resId)
                    }
                }
            }
        }

        user.itemActionBus.observable.borrow(this).subscribe({ busEvent ->
            if (busEvent.message == User.ItemActionMessage.UNMUTED_SOURCE) {
                busEvent.item.sourceDomain?.let { domain ->
                    val holders = hiddenViewHolders.keys.filter { viewHolder -> viewHolder.item.sourceDomain == domain }
                    for (viewHolder in holders) {
                        val headerView = hiddenViewHolders[viewHolder]
                        headerView?.let {
                            // Inserting at the placeholder's index shifts the placeholder one
                            // place later before it is removed by value. Example: a placeholder at
                            // 2 moves to 3 and is removed, leaving the original at 2 in its old
                            // template area.
                            itemViewHolders.add(itemViewHolders.indexOf(headerView), viewHolder)
                            itemViewHolders.remove(headerView)
                            removeView(headerView.view)
                            addView(viewHolder.view)
                            hiddenViewHolders.remove(viewHolder)
                        }
                    }
                }
            }
        })
    }

    /**
     * Clearing the observer means a later reattach registers nothing until a new observer is
     * assigned.
     */
    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        observer?.let {
            section.removeObserver(it)
        }
        observer = null
    }

    /**
     * As a flippable child, the page reports no inner pages and ignores page indexes and
     * directions.
     */
    override fun getPageCount(): Int {
        return 0
    }

    override fun getCurrentPage(): Int {
        return 0
    }

    override fun setCurrentPage(index: Int) {

    }

    override fun setNextViewIndex(direction: Int) {

    }

    /**
     * Draws the page, then the scrubber over it using the parent's flipping state. The parent must
     * be a FlippingContainer for the cast to succeed.
     */
    override fun drawPage(canvas: Canvas, page: Int) {
        draw(canvas)
        (parent as FlippingContainer).let {
            scrubber?.drawForPage(canvas, it.flippingState)
        }
    }

    override fun getView(): SectionPage {
        return this
    }
}
