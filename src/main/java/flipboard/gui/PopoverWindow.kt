/*
 * Shows a full-screen popup that places a content view beside an anchor view, with a triangle
 * arrow pointing at the anchor. The content goes above or below the anchor, or left or right of
 * it, depending on which half of the window the anchor's centre falls in. show() displays the
 * window, registers for back presses with the hosting FlipboardActivity and dismisses when the app
 * is backgrounded; dismiss() clears focus and removes that registration. The inner PopoverView
 * fills the window. Its onMeasure computes the anchor bounds and the chosen side, which onLayout
 * and onTouchEvent then reuse, so a measure pass must come before layout or touch handling is
 * meaningful.
 */
package flipboard.gui

import flipboard.app.R
import android.content.Context
import android.graphics.Rect
import android.support.v4.content.res.ResourcesCompat
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.PopupWindow
import flipboard.activities.FlipboardActivity
import flipboard.toolbox.AndroidUtil
import flipboard.toolbox.AppStateHelper
import flipboard.toolbox.JavaUtil
import flipboard.toolbox.observeOnMainThread
import flipboard.util.FlipboardUtil
import flipboard.util.bindToView
import flipboard.util.findActivity

/**
 * A simple popover component that can be shown when touch a view.
 */
class PopoverWindow(context: Context, private val anchorView: View, popoverContentView: View,
                    private val orientation: Orientation, arrowColor: Int,
                    private val dismissCallback: (() -> Unit)?)
    : PopupWindow(context), FlipboardActivity.OnBackPressedListener {
    /**
     * The PopoverView built in init and installed as the window content; show() also binds its
     * app-state subscription to this view.
     */
    private val popoverView: View

    /**
     * When true, a touch released inside the content view dismisses the popover; when false,
     * content touches are not consumed and reach the content's own handlers.
     */
    var dismissOnContentTouch = false

    enum class Orientation {
        VERTICAL, // Anchor view is above/below content view
        HORIZONTAL // Anchor view is left/right to content view
    }

    init {
        popoverView = PopoverView(context, popoverContentView, arrowColor)

        setAnimationStyle(R.style.PopoverAnimationStyle)
        setBackgroundDrawable(ResourcesCompat.getDrawable(anchorView.resources, R.drawable.popover_background, null))
        // A full-screen window lets PopoverView receive every touch and place the content
        // anywhere; the on-screen position comes from PopoverView's layout, not the window.
        width = WindowManager.LayoutParams.MATCH_PARENT
        height = WindowManager.LayoutParams.MATCH_PARENT
        contentView = popoverView
        // Read later by PopoverView.onTouchEvent to decide whether a touch outside the content and
        // anchor dismisses the popover.
        isOutsideTouchable = true
    }

    fun show() {
        FlipboardUtil.checkUIThread("PopoverWindow:show")

        // With NO_GRAVITY and a zero offset the full-screen window covers the display.
        showAtLocation(anchorView, Gravity.NO_GRAVITY, 0, 0)
        isFocusable = true
        (AndroidUtil.unwrapContext(anchorView.context) as? FlipboardActivity)?.addOnBackPressedListener(this)

        // Dismisses only when the app goes to the background while the activity is still alive; if
        // no activity is found, the null comparison with false fails and nothing happens.
        AppStateHelper.observeMessages().observeOnMainThread().bindToView(popoverView).doOnNext { message ->
            if (message == AppStateHelper.Message.BACKGROUNDED && findActivity(popoverView)?.isFinishing == false) {
                dismiss()
            }
        }.subscribe()
    }

    /**
     * Reached from touches, back presses and backgrounding; it undoes the focus change and the
     * back-press listener that show() added.
     */
    override fun dismiss() {
        FlipboardUtil.checkUIThread("PopoverWindow:dismiss")
        isFocusable = false
        super.dismiss()
        val activity = AndroidUtil.unwrapContext(anchorView.context)
        if (activity is FlipboardActivity) {
            activity.removeOnBackPressedListener(this)
        }
    }

    /**
     * The Boolean receiver keeps the value of isShowing read before dismiss runs, so a back press
     * is consumed only when the popover was open.
     */
    override fun onBackPressed(): Boolean {
        return isShowing.apply {
            if (isShowing) dismiss()
        }
    }

    private inner class PopoverView(context: Context, private val contentView: View, arrowColor: Int)
        : FrameLayout(context) {
        private val arrow: TriangleView
        private val anchorBounds: Rect
        /**
         * Set in onMeasure and read in onLayout to choose the side for the content and arrow; only
         * the flag matching the orientation is updated.
         */
        private var anchorInLowerHalf: Boolean = false
        private var anchorInRightHalf: Boolean = false
        /**
         * Reused buffer filled by getRelativeLocation with the anchor's x and y relative to this
         * view, so anchorBounds shares the coordinates of onLayout and touch events.
         */
        private val anchorLocation: IntArray

        init {
            anchorBounds = Rect()
            anchorLocation = IntArray(2)

            addView(contentView, FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT))
            arrow = TriangleView(context)
            arrow.setColor(arrowColor)
            arrow.setSize(context.resources.getDimensionPixelSize(R.dimen.popover_arrow_width), context.resources.getDimensionPixelSize(R.dimen.popover_arrow_height))
            addView(arrow)
        }

        /**
         * The checks run in a fixed order: anchor, then content, then outside. Anchor touches
         * count only when dismissCallback is set; otherwise they fall through and are treated as
         * outside touches. A touch outside dismisses on its first event, while anchor and content
         * touches dismiss on ACTION_UP.
         */
        override fun onTouchEvent(event: MotionEvent): Boolean {
            return if (dismissCallback != null && AndroidUtil.isEventInRect(event, anchorBounds)) {
                // Touch on anchor view, dismiss on up action to not interfere with anchor
                // view's onTouch or onClick.
                if (event.action == MotionEvent.ACTION_UP) {
                    dismiss()
                    // The callback runs after the window is already dismissed.
                    dismissCallback.invoke()
                }
                true
            } else if (AndroidUtil.isEventInView(event, contentView)) {
                if (dismissOnContentTouch) {
                    // Touch on content view, dismiss on up action to not interfere with
                    // content view's onTouch or onClick.
                    if (event.action == MotionEvent.ACTION_UP) {
                        dismiss()
                    }
                    true
                } else {
                    // Returning false leaves the event unconsumed, so the content view can handle
                    // its own clicks.
                    false
                }
            } else if (isOutsideTouchable) {
                // Touch outside of content view, dismiss.
                dismiss()
                true
            } else {
                // Touch outside of content view but outside touches are disabled.
                false
            }
        }

        /**
         * The arrow is measured first because its size is subtracted from the space left for the
         * content on the chosen side.
         */
        override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
            // Measure arrow view.
            arrow.measure(widthMeasureSpec, heightMeasureSpec)

            // Measure content view against the anchor position.
            AndroidUtil.getRelativeLocation(anchorView, this, anchorLocation)
            anchorBounds.set(anchorLocation[0], anchorLocation[1], anchorLocation[0] + anchorView.width, anchorLocation[1] + anchorView.height)
            val maxWidth = View.MeasureSpec.getSize(widthMeasureSpec)
            val maxHeight = View.MeasureSpec.getSize(heightMeasureSpec)
            val contentWidth: Int
            val contentHeight: Int
            if (orientation == Orientation.VERTICAL) {
                // For example, with maxHeight 2000 and an anchor at top 1200 with height 100, the
                // centre 1250 is at least 1000, so the content goes above and may be at most 1200
                // minus the arrow and status-bar heights.
                anchorInLowerHalf = anchorBounds.top + anchorView.getHeight() / 2 >= maxHeight / 2
                if (anchorInLowerHalf) {
                    contentHeight = anchorBounds.top - arrow.measuredHeight -
                            AndroidUtil.getStatusBarHeight(context)
                    // The rotation turns the arrow toward the side the content is on: 180 and 0
                    // degrees here, 90 and 270 in the horizontal case.
                    arrow.setRotation(180f)
                } else {
                    contentHeight = maxHeight - anchorBounds.bottom - arrow.measuredHeight
                    arrow.setRotation(0f)
                }
                // The width is capped by popover_max_content_width and by the window width.
                contentWidth = Math.min(maxWidth, resources.getDimensionPixelSize(R.dimen.popover_max_content_width))
            } else {
                anchorInRightHalf = anchorBounds.left + anchorView.getWidth() / 2 >= maxWidth / 2
                if (anchorInRightHalf) {
                    contentWidth = anchorBounds.left - arrow.measuredWidth
                    arrow.setRotation(90f)
                } else {
                    contentWidth = maxWidth - anchorBounds.right - arrow.measuredWidth
                    arrow.setRotation(270f)
                }
                // The horizontal case caps height with the same max-content-width dimension and
                // also keeps it below the window height minus the status bar.
                contentHeight = Math.min(maxHeight - AndroidUtil.getStatusBarHeight(context),
                        resources.getDimensionPixelSize(R.dimen.popover_max_content_width))
            }
            // AT_MOST lets the content wrap smaller than the available space on its side.
            contentView.measure(
                    View.MeasureSpec.makeMeasureSpec(contentWidth, View.MeasureSpec.AT_MOST),
                    View.MeasureSpec.makeMeasureSpec(contentHeight, View.MeasureSpec.AT_MOST)
            )

            // The popover always takes the full size offered, matching the full-screen window.
            setMeasuredDimension(maxWidth, maxHeight)
        }

        override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
            // Layout arrow view.
            val arrowLayoutLeft: Int
            val arrowLayoutRight: Int
            val arrowLayoutTop: Int
            val arrowLayoutBottom: Int
            val contentLayoutLeft: Int
            val contentLayoutTop: Int
            if (orientation == Orientation.VERTICAL) {
                // The arrow is centred on the anchor; for example, an anchor at left 100 with
                // width 80 and an arrow 20 wide gives 100 + 30 = 130.
                arrowLayoutLeft = anchorBounds.left + (anchorView.measuredWidth -
                        arrow.measuredWidth) / 2
                arrowLayoutRight = arrowLayoutLeft + arrow.measuredWidth
                arrowLayoutTop = if (anchorInLowerHalf)
                    anchorBounds.top - arrow.getMeasuredHeight()
                else
                    anchorBounds.bottom
                arrowLayoutBottom = arrowLayoutTop + arrow.getMeasuredHeight()

                // The content is centred on the anchor, then passed to clampInt with right - left
                // - contentWidth, the largest left edge that keeps the content inside this view.
                contentLayoutLeft = JavaUtil.clampInt(anchorBounds.left +
                        (anchorView.measuredWidth - contentView.measuredWidth) / 2,
                        right - left - contentView.measuredWidth)
                contentLayoutTop = if (anchorInLowerHalf) {
                    // The arrow sits between the anchor and the content, so the content is offset
                    // by the arrow's height from the anchor edge.
                    anchorBounds.top - contentView.measuredHeight - arrow.measuredHeight
                } else {
                    anchorBounds.bottom + arrow.measuredHeight
                }
            } else {
                arrowLayoutLeft = if (anchorInRightHalf)
                    anchorBounds.left - arrow.measuredWidth
                else
                    anchorBounds.right
                arrowLayoutRight = arrowLayoutLeft + arrow.getMeasuredWidth()
                arrowLayoutTop = anchorBounds.top + (anchorView.getMeasuredHeight() -
                        arrow.getMeasuredHeight()) / 2
                arrowLayoutBottom = arrowLayoutTop + arrow.getMeasuredHeight()

                contentLayoutLeft = if (anchorInRightHalf) {
                    anchorBounds.left - contentView.measuredWidth - arrow.measuredWidth
                } else {
                    anchorBounds.right + arrow.measuredWidth
                }
                // The same centring and clamping as the vertical case, applied to the vertical
                // axis.
                contentLayoutTop = JavaUtil.clampInt(anchorBounds.top +
                        (anchorView.getMeasuredHeight() - contentView.measuredHeight) / 2,
                        bottom - top - contentView.measuredHeight)
            }
            arrow.layout(arrowLayoutLeft, arrowLayoutTop, arrowLayoutRight, arrowLayoutBottom)

            // Layout content view.
            contentView.layout(contentLayoutLeft, contentLayoutTop,
                    contentLayoutLeft + contentView.measuredWidth,
                    contentLayoutTop + contentView.measuredHeight)
        }
    }
}
