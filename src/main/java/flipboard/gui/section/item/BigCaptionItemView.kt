/*
 * Shows a feed item as a caption card: avatar, caption text, author and a rotated triangle stacked
 * top to bottom, with a nested item view below them. Measuring picks one of two layouts. A sticky
 * child gets only the room the caption parts leave, and a non-sticky child gets the whole frame.
 * bind fills in the caption parts. setChildView swaps the nested view, which also serves the
 * action-view calls.
 */
package flipboard.gui.section.item

import android.app.Activity
import android.content.Context
import android.support.v4.content.ContextCompat
import android.util.AttributeSet
import android.util.TypedValue
import android.view.View
import android.widget.TextView
import butterknife.bindView
import flipboard.app.R
import flipboard.gui.FLMediaView
import flipboard.gui.FLViewGroup
import flipboard.gui.TriangleView
import flipboard.gui.section.ItemDisplayUtil
import flipboard.model.FeedItem
import flipboard.service.Section
import flipboard.util.ActivityUtil
import flipboard.util.FLTextUtil
import flipboard.util.SocialHelper

class BigCaptionItemView : FLViewGroup, SectionViewHolder {
    private var section: Section? = null
    private lateinit var feedItem: FeedItem
    /**
     * Stays null until setChildView is called.
     */
    private var childHolder: SectionViewHolder? = null
    /**
     * onMeasure sets this and onLayout reads it, so layout depends on an earlier measure pass.
     */
    private var useChildLayout: Boolean = false

    val avatarView: FLMediaView by bindView(R.id.avatar)
    val captionView: TextView by bindView(R.id.caption)
    val authorView: TextView by bindView(R.id.author)
    val triangle: TriangleView by bindView(R.id.triangle)

    constructor(context: Context) : super(context) {
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
    }

    constructor(context: Context, attrs: AttributeSet, defStyle: Int) : super(context, attrs, defStyle) {
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val height = View.MeasureSpec.getSize(heightMeasureSpec)
        measureChildView(avatarView, widthMeasureSpec, heightMeasureSpec)
        measureChildView(authorView, widthMeasureSpec, heightMeasureSpec)
        val top = FLViewGroup.getOuterHeight(avatarView)
        val bottom = FLViewGroup.getOuterHeight(authorView)
        // Example: height 1000px, avatar 100px, author 50px and the 200dp reserve at density 2
        // (400px) leave 450px. The caption gets that as an AT_MOST cap.
        val middle = height - top - bottom - TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, reservedCaptionHeight, resources.displayMetrics).toInt()
        measureChildView(captionView, widthMeasureSpec, View.MeasureSpec.makeMeasureSpec(middle, View.MeasureSpec.AT_MOST))
        measureChildView(triangle, widthMeasureSpec, heightMeasureSpec)
        // The child gets what the avatar, the author and the measured caption leave. With a 300px
        // caption in the example above, that is 550px.
        val childHeight = height - top - bottom - captionView.measuredHeight
        childHolder?.view?.measure(widthMeasureSpec, View.MeasureSpec.makeMeasureSpec(childHeight, View.MeasureSpec.EXACTLY))
        // A null holder compares as null, not false, so a missing child keeps the stacked layout.
        useChildLayout = childHolder?.isSticky() == false
        if (useChildLayout) {
            // The second measure, with the card's own specs, replaces the exact height given just
            // above.
            childHolder?.view?.measure(widthMeasureSpec, heightMeasureSpec)
        }
        setMeasuredDimension(View.MeasureSpec.getSize(widthMeasureSpec), height)
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        var currentTop = paddingTop
        val paddingLeft = paddingLeft
        val paddingRight = right - left - paddingRight
        // Each layoutVertical result is added to currentTop, so the next part starts below the
        // previous one.
        if (!useChildLayout) {
            currentTop += layoutVertical(avatarView, currentTop, paddingLeft, paddingRight, 1)
            currentTop += layoutVertical(captionView, currentTop, paddingLeft, paddingRight, 1)
            currentTop += layoutVertical(authorView, currentTop, paddingLeft, paddingRight, 1)
            // The triangle does not advance currentTop, so the child starts at the triangle's top
            layoutVertical(triangle, currentTop, paddingLeft, paddingRight, 1)
            layoutVertical(childHolder?.view, currentTop, paddingLeft, paddingRight, 0)
        } else {
            // The child starts at the top padding, and the caption parts get no position in this
            // pass.
            layoutVertical(childHolder?.view, currentTop, paddingLeft, paddingRight, 0)
        }
    }

    override fun bind(section: Section, item: FeedItem) {
        this.section = section
        this.feedItem = item
        val caption = item.captionItem
        if (caption != null) {
            val imageUrl = caption.authorImage?.getBestFitUrl(avatarView.width, avatarView.height)
            ItemDisplayUtil.loadAvatar(context, caption.authorDisplayName, imageUrl, avatarView, avatarView.width, 0)
            captionView.text = FLTextUtil.buildLinkedText(caption.plainText, caption.sectionLinks, section, null, "big_caption")
            authorView.text = caption.authorDisplayName
            // The context is cast to Activity, so this card needs an Activity context.
            captionView.setOnClickListener { SocialHelper.openComments(item, section, context as Activity, "big_caption") }
            // Tapping the avatar does nothing when the caption has no author section link.
            avatarView.setOnClickListener { caption.authorSectionLink?.let { ActivityUtil.openSectionLink(context, it, "big_caption") } }
        }
        triangle.setColor(ContextCompat.getColor(context, R.color.light_gray_6))
        triangle.setSize(100, 50)
        triangle.rotation = 180f
    }

    fun setChildView(childHolder: SectionViewHolder) {
        // The old view is removed before the new one is added, so only one nested view is
        // attached. Index 0 draws it beneath the caption parts.
        removeView(this.childHolder?.view)
        this.childHolder = childHolder
        addView(this.childHolder?.view, 0)
    }

    override fun getItem(): FeedItem {
        return feedItem
    }

    override fun getView(): BigCaptionItemView {
        return this
    }

    override fun getActionView(id: Int): View? {
        return childHolder?.getActionView(id)
    }

    override fun setActionClickListener(id: Int, onClickListener: View.OnClickListener) {
        // Without a child holder, the listener is dropped.
        return childHolder?.setActionClickListener(id, onClickListener) ?: return
    }

    override fun setContentTopPadding(px: Int): Boolean {
        return false
    }

    override fun isSticky(): Boolean {
        return false
    }
}
