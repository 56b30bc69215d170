/*
 * Shows an educational prompt in a bottom sheet: a title, an optional description and up to two
 * action buttons. The companion functions fill an inflated layout with text, make each button
 * dismiss the dialog before running its callback, then show the view in an FLBottomSheetDialog.
 * show turns string resource ids into text and hands off to showDialog. When drawn, the title and
 * description stack down from the top and the action row is pinned to the bottom.
 */
package flipboard.gui

import flipboard.app.R
import android.content.Context
import android.support.annotation.StringRes
import android.support.v4.content.ContextCompat
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import butterknife.bindView
import flipboard.toolbox.getStringOrNull
import flipboard.toolbox.setTextOrHide

/**
 * An educational sheet with a title, a description and up to two action buttons,
 * shown inside an [FLBottomSheetDialog].
 */
class EduSheetView : FLViewGroup {

    /**
     * The layout is inflated into this view here, so the bindView properties below can only find
     * their children once construction has finished.
     */
    constructor(context: Context) : super(context) {
        LayoutInflater.from(context).inflate(R.layout.educational_sheet_act_view, this)
        setBackgroundColor(ContextCompat.getColor(context, R.color.gray_dark))
    }

    val titleTextView: TextView by bindView(R.id.titleText)
    val descriptionTextView: TextView by bindView(R.id.descriptionText)
    val actionWrapper: LinearLayout by bindView(R.id.actionWrapper)
    val actionButtonPrimary: TextView by bindView(R.id.actionButtonPrimary)
    val actionButtonSecondary: TextView by bindView(R.id.actionButtonSecondary)

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        measureChildView(titleTextView, widthMeasureSpec, heightMeasureSpec)
        measureChildView(descriptionTextView, widthMeasureSpec, heightMeasureSpec)
        measureChildView(actionWrapper, widthMeasureSpec, heightMeasureSpec)

        // Height is the sum of the three children's outer heights as reported by getOuterHeight,
        // for example 40 + 60 + 48 = 148. Width takes the spec size whatever its mode.
        val height = getOuterHeight(titleTextView) + getOuterHeight(descriptionTextView) + getOuterHeight(actionWrapper)
        setMeasuredDimension(View.MeasureSpec.getSize(widthMeasureSpec), height)
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        val contentLeft = paddingLeft
        var contentTop = paddingTop
        val contentRight = right - left - paddingRight
        val contentBottom = bottom - top - paddingBottom

        // contentTop grows by the value layoutVertical returns, so the description is placed
        // directly below the title.
        contentTop += layoutVertical(titleTextView, contentTop, contentLeft, contentRight, Gravity.LEFT)
        contentTop += layoutVertical(descriptionTextView, contentTop, contentLeft, contentRight, Gravity.LEFT)
        // The action buttons are pinned to the bottom edge.
        layoutVerticalEnd(actionWrapper, contentBottom, contentLeft, contentRight, Gravity.RIGHT)
    }

    companion object {

        fun showDialog(context: Context,
                       title: CharSequence?,
                       description: CharSequence? = null,
                       hideable: Boolean = true,
                       canceledOnTouchOutside: Boolean = false,
                       onCancelListener: () -> Unit = {},
                       primaryText: CharSequence? = null,
                       onPrimaryActionClickListener: () -> Unit = {},
                       secondaryText: CharSequence? = null,
                       onSecondaryActionClickListener: () -> Unit = {}) {
            val dialog = FLBottomSheetDialog(context)
            val eduSheetView = EduSheetView(context)

            eduSheetView.titleTextView.setTextOrHide(title)
            eduSheetView.descriptionTextView.setTextOrHide(description)

            eduSheetView.actionButtonPrimary.setTextOrHide(primaryText)
            // The listener is set even when setTextOrHide hides the button for null text.
            // Dismissing first means the callback runs with the sheet already closing.
            eduSheetView.actionButtonPrimary.setOnClickListener {
                dialog.dismiss()
                onPrimaryActionClickListener.invoke()
            }

            eduSheetView.actionButtonSecondary.setTextOrHide(secondaryText)
            eduSheetView.actionButtonSecondary.setOnClickListener {
                dialog.dismiss()
                onSecondaryActionClickListener.invoke()
            }

            // The content view must be set before bottomSheetBehavior is first read, because that
            // lazy property looks up the sheet container in the window's decor view.
            dialog.setContentView(eduSheetView)
            // The flag is stored on the dialog so that FLBottomSheetDialog.setCancelable can apply
            // it again, and it is also applied to the behavior directly here.
            dialog.hideable = hideable
            dialog.bottomSheetBehavior.isHideable = hideable
            dialog.setCanceledOnTouchOutside(canceledOnTouchOutside)
            // This fires only when the dialog is cancelled, for example by back or an outside
            // touch. It does not fire when a button dismisses the dialog.
            dialog.setOnCancelListener { onCancelListener.invoke() }
            dialog.show()
        }

        fun show(context: Context,
                 @StringRes titleRes: Int,
                 @StringRes descriptionRes: Int = 0,
                 hideable: Boolean = true,
                 onCancelListener: () -> Unit = {},
                 @StringRes primaryActionRes: Int = 0,
                 onPrimaryActionClickListener: () -> Unit = {},
                 @StringRes secondaryActionRes: Int = 0,
                 onSecondaryActionClickListener: () -> Unit = {}) {
            // canceledOnTouchOutside is not passed on, so the default of false from showDialog
            // applies.
            showDialog(context,
                    title = context.getStringOrNull(titleRes),
                    description = context.getStringOrNull(descriptionRes),
                    hideable = hideable,
                    onCancelListener = onCancelListener,
                    primaryText = context.getStringOrNull(primaryActionRes),
                    onPrimaryActionClickListener = onPrimaryActionClickListener,
                    secondaryText = context.getStringOrNull(secondaryActionRes),
                    onSecondaryActionClickListener = onSecondaryActionClickListener)
        }
    }
}
