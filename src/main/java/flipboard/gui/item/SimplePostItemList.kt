/*
 * Shows a titled vertical list of feed items, with as many rows as fit the available height. At
 * construction it builds one row view for each slot that fits the screen height minus the status
 * bar and the reserved height. onMeasure recomputes the slot count from the measured height, and
 * setItems replaces the data; both end in refreshItemViews, which binds the visible slots and
 * hides the rest. A divider view underneath draws lines between rows, and setFlipping(true) logs a
 * display event. Instances are built through create.
 */
package flipboard.gui.item

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.support.v4.content.ContextCompat
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout

import butterknife.BindDimen
import butterknife.BindView
import butterknife.ButterKnife

import flipboard.app.R
import flipboard.gui.actionbar.FLToolbar
import flipboard.model.FeedItem
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.toolbox.AndroidUtil
import flipboard.toolbox.flipping.FLViewIntf
import flipboard.toolbox.usage.UsageEvent
import flipboard.usage.UsageHelper
import flipboard.util.FlipboardUtil

/**
 * The constructor is private, so create is the only way to build the view; it sets the title,
 * section, partner id, items and source item in one place.
 */
class SimplePostItemList private constructor(context: Context) : FrameLayout(context), FLViewIntf {

    @BindView(R.id.simple_post_item_list_toolbar)
    internal lateinit var toolbar: FLToolbar
    private lateinit var itemContainer: LinearLayout

    /**
     * ButterKnife fills both dimensions during bind in init and they are 0 until then, so the slot
     * count can only be computed after bind.
     */
    @JvmField
    @BindDimen(R.dimen.simple_post_item_reserved_height)
    var reservedHeight: Int = 0
    @JvmField
    @BindDimen(R.dimen.simple_post_item_height)
    var itemHeight: Int = 0
    private var maxItemCount: Int = 0
    var visibleItemCount: Int = 0

    var section: Section? = null
    var partnerId: String? = null

    private val items = ArrayList<FeedItem>(5)
    val itemViews: MutableList<SimplePostItemView> = ArrayList(5)
    private var sourceItem: FeedItem? = null

    /**
     * The divider view is added first, so the FrameLayout draws it beneath the rows and the
     * inflated toolbar layout. addItemViews must follow ButterKnife.bind because it divides by
     * itemHeight.
     */
    init {
        addView(DividerOverlayView(context))
        this.itemContainer = LinearLayout(context)
        itemContainer.orientation = LinearLayout.VERTICAL
        addView(itemContainer)
        LayoutInflater.from(context).inflate(R.layout.simple_post_item_list_layout, this)
        ButterKnife.bind(this)
        addItemViews(context)
    }

    private fun addItemViews(context: Context) {
        // Example: screen 1920, status bar 72, reserved 600 and itemHeight 300 give (1920 - 72 -
        // 600) / 300 = 4 rows.
        maxItemCount = (AndroidUtil.getScreenHeight() - AndroidUtil.getStatusBarHeight(context) - reservedHeight) / itemHeight
        for (i in 0 until maxItemCount) {
            val itemView = SimplePostItemView(context)
            // Row 0 has height 0 and weight 1, so it takes whatever height the fixed-height rows
            // leave over.
            if (i == 0) {
                itemView.layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f)
            } else {
                itemView.layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, itemHeight, 0f)
            }
            itemContainer.addView(itemView)
            itemViews.add(itemView)
        }
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val availableHeight = View.MeasureSpec.getSize(heightMeasureSpec)
        // A zero height keeps the earlier count. Example: height 1500 with reserved 600 and
        // itemHeight 300 gives 3; if the count was 4, refreshItemViews runs and hides the fourth
        // row. No rows are added here.
        if (availableHeight > 0) {
            val previousMaxItemCount = maxItemCount
            maxItemCount = (availableHeight - reservedHeight) / itemHeight
            if (maxItemCount != previousMaxItemCount) {
                refreshItemViews()
            }
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
    }

    fun setTitle(title: CharSequence?) {
        toolbar.setTitle(title)
    }

    fun setItems(list: List<FeedItem>) {
        // The caller's list is copied into items, so later changes to it are not shown.
        FlipboardUtil.checkUIThread("SimplePostItemList:setItems")
        items.clear()
        items.addAll(list)
        refreshItemViews()
    }

    private fun refreshItemViews() {
        // Only the first min(slots, items) rows are bound. If no visible item has an image, the
        // index stays 0 and item 0 itself fills slot 0 in image mode 1.
        visibleItemCount = Math.min(maxItemCount, items.size)
        val totalItems = itemViews.size
        var firstItemWithImageIndex = 0
        for (i in 0 until visibleItemCount) {
            if (items[i].hasImage()) {
                firstItemWithImageIndex = i
                break
            }
        }

        // The first slot shows the first item with an image; the item it replaces takes that item's slot.
        for (i in 0 until totalItems) {
            val view = itemViews[i]
            if (i < visibleItemCount) {
                val feedItem: FeedItem
                val imageMode: Int
                // Example: items A, B, C (with image) and D in four slots give slot 0 = C in mode
                // 1, slot 1 = B, slot 2 = A and slot 3 = D.
                if (i == 0) {
                    feedItem = items[firstItemWithImageIndex]
                    imageMode = 1
                } else if (i == firstItemWithImageIndex) {
                    feedItem = items[0]
                    imageMode = 0
                } else {
                    feedItem = items[i]
                    imageMode = 0
                }
                view.setImageMode(imageMode)
                view.bind(section, feedItem)
                view.setFrom("partner_end_card")
                view.setPartnerId(partnerId)
                view.visibility = View.VISIBLE
            } else {
                view.visibility = View.GONE
            }
        }
    }

    /**
     * Only a call with true logs the event, carrying the section, the source item and the partner
     * id as nav_from.
     */
    override fun setFlipping(flipping: Boolean) {
        if(flipping) {
            UsageHelper.createUsageEvent(UsageEvent.EventCategory.general, UsageEvent.EventAction.display, section, sourceItem, null)
                    .set(UsageEvent.CommonEventData.type, "partner_end_card")
                    .set(UsageEvent.CommonEventData.nav_from, partnerId)
                    .submit()
        }
    }

    private inner class DividerOverlayView(context: Context) : View(context) {
        private val dividerPaint: Paint = Paint()

        init {
            dividerPaint.color = ContextCompat.getColor(context, R.color.gray_light)
            dividerPaint.style = Paint.Style.FILL
            dividerPaint.strokeWidth = AndroidUtil.dpToPx(1f, context).toFloat()
        }

        override fun onDraw(canvas: Canvas) {
            super.onDraw(canvas)
            val width = this@SimplePostItemList.width.toFloat()
            // Example: 4 visible rows give lastIndex 3, so rows 0 to 2 are checked. Row 0 is
            // always in image mode 1 after refreshItemViews, so lines fall under rows 1 and 2.
            val lastIndex = Math.min(visibleItemCount, itemViews.size)-1
            for (i in 0 until lastIndex) {
                val currentItem = itemViews[i]
                if (currentItem.getImageMode() != 1) {
                    val y = currentItem.bottom.toFloat()
                    canvas.drawLine(0f, y, width, y, dividerPaint)
                }
            }
        }
    }

    companion object {

        @JvmStatic
        fun create(context: Context, title: CharSequence?, items: List<FeedItem>, section: Section?, sourceItem: FeedItem?, partnerId: String?): SimplePostItemList {
            val result = SimplePostItemList(context)
            result.setTitle(title)
            result.section = section
            result.partnerId = partnerId
            result.setItems(items)
            result.sourceItem = sourceItem
            result.setBackgroundResource(R.color.related_post_card_frame)
            // Fetch the commentary now.
            val feedItems = ArrayList<FeedItem>(items.size)
            for (item in items) {
                // Commentary is requested for each item's primaryItem, not for the item itself.
                feedItems.add(item.primaryItem)
            }
            FlipboardManager.instance.fetchCommentaryForFeedItems(feedItems)
            return result
        }
    }
}
