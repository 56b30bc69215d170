/*
 * Draws a horizontal row of avatar images, each overlapping the previous one by avatarOverlap
 * pixels. setFacePileList creates FLMediaView children on demand up to the smaller of the list
 * size and maxVisibleAvatars. It reuses them across calls, loads images into the first ones and
 * hides the rest. onMeasure also hides avatars that do not fit the given width and sizes the view
 * to those that remain. onLayout then steps each visible avatar right by avatarSpacing.
 */
package flipboard.gui.comments

import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.view.View
import android.view.ViewGroup

import butterknife.bindDimen

import flipboard.app.R
import flipboard.gui.FLMediaView
import flipboard.gui.FLViewGroup
import flipboard.gui.section.ItemDisplayUtil
import flipboard.toolbox.mutableLazy

class OverlappingFacePileView : FLViewGroup {

    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet) : super(context, attrs)
    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int) : super(context, attrs, defStyleAttr)

    var avatarSize: Int by mutableLazy { resources.getDimensionPixelSize(R.dimen.row_xmedium_avatar_diameter) }

    var avatarOverlap: Int by mutableLazy { resources.getDimensionPixelSize(R.dimen.row_avatar_item_margin) }

    private val borderThicknessPx: Int by bindDimen(R.dimen.content_card_author_avatar_border_thickness)
    private var facePileList: List<FacePileAvatar> = emptyList()
    private val avatarViews = ArrayList<FLMediaView>()

    /**
     * Example: size 40 and overlap 10 give a step of 30.
     */
    private val avatarSpacing: Int
        get() = avatarSize - avatarOverlap

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val containerWidth = View.MeasureSpec.getSize(widthMeasureSpec) - paddingLeft - paddingRight
        val spaceForAvatars = Math.max(0, containerWidth) - avatarOverlap
        // Example: width 200 with no padding gives (200 - 10) / 30 = 6, and six avatars span 5 *
        // 30 + 40 = 190.
        val numberToDraw = spaceForAvatars / avatarSpacing

        for (i in avatarViews.indices) {
            val avatarView = avatarViews[i]
            if (i >= numberToDraw) {
                // An avatar hidden here stays GONE until the next setFacePileList call makes it
                // visible again.
                avatarView.visibility = View.GONE
            }
            if (avatarView.visibility != View.GONE) {
                measureChildView(avatarView, widthMeasureSpec, heightMeasureSpec)
            }
        }
        // Width is one full avatar plus one step per further avatar, e.g. three avatars give 2 *
        // 30 + 40 = 100 plus padding.
        setMeasuredDimension((Math.min(avatarViews.size, numberToDraw) - 1) * avatarSpacing + avatarSize + paddingLeft + paddingRight, avatarSize + paddingTop + paddingBottom)
    }

    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        var left = paddingLeft
        val top = paddingTop
        val height = b - t - paddingBottom

        for (avatarView in avatarViews) {
            if (avatarView.visibility != View.GONE) {
                FLViewGroup.layoutHorizontal(avatarView, left, top, height, Gravity.CENTER)
                // Only visible avatars advance the position, so hidden ones leave no gap.
                left += avatarSpacing
            }
        }
    }

    fun setFacePileList(facePileList: List<FacePileAvatar>) {
        this.facePileList = facePileList

        val availableViews = Math.min(this.facePileList.size, maxVisibleAvatars)
        // Views are only ever added, never removed; surplus ones are hidden below.
        while (availableViews - avatarViews.size > 0) {
            val avatarView = FLMediaView(context)
            // Size is fixed when the view is created, so later avatarSize changes do not resize
            // existing views.
            avatarView.layoutParams = ViewGroup.MarginLayoutParams(avatarSize, avatarSize)
            avatarViews.add(avatarView)
            addView(avatarView)
        }

        var count = 0
        for (avatarView in avatarViews) {
            if (count < availableViews) {
                avatarView.visibility = View.VISIBLE
                val avatarData = facePileList[count]
                ItemDisplayUtil.loadAvatar(context, avatarData.displayName, avatarData.imageUrl, avatarView, avatarSize, borderThicknessPx)
            } else {
                avatarView.visibility = View.GONE
            }
            count++
        }

        // Requests a new measure pass so the fit-to-width check runs on the new list.
        requestLayout()
    }

    class FacePileAvatar(@JvmField val displayName: String, @JvmField val imageUrl: String?)

    companion object {

        /**
         * Shared by all instances; a change takes effect on each view's next setFacePileList call.
         */
        var maxVisibleAvatars = 20
    }
}
