/*
 * Builds a bottom-sheet dialog whose body is a vertical list of action rows, dividers, text and
 * arbitrary views. The constructor inflates the sheet layout once and finds its action container
 * and confirm button. Each add method appends a child to that container and returns the sheet, so
 * calls chain. Only action rows and views added through addView raise actionCount. show() attaches
 * the content and opens the dialog only when that count is above zero. The companion's extension
 * functions are declared inside the class, so they can reach its private colours, dimensions and
 * container.
 */
package flipboard.util

import android.content.Context
import android.content.DialogInterface
import android.graphics.drawable.Drawable
import android.support.design.widget.BottomSheetBehavior
import android.support.design.widget.BottomSheetDialog
import android.support.v4.content.ContextCompat
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView

import butterknife.bindContextColor
import butterknife.bindContextDimen

import flipboard.app.R

import flipboard.gui.IconButton
import flipboard.toolbox.setDrawableOrHide
import flipboard.toolbox.setTextOrHide

class ActionSheet(private val context: Context) {
    /**
     * Inflates with the action container as parent, so the root gets that container's layout
     * params, but does not attach it; pass the result to addView to place it in the sheet.
     */
    fun inflateLayout(layoutRes: Int): View = LayoutInflater.from(context).inflate(layoutRes, actionContainer, false)

    private val dividerHeight: Int by context.bindContextDimen(R.dimen.default_stroke_width)
    private val dividerSideMargin: Int by context.bindContextDimen(R.dimen.gutter_default)
    private val dividerDefaultColor: Int by context.bindContextColor(R.color.action_sheet_divider_color)
    private val textDefaultColor: Int by context.bindContextColor(R.color.action_sheet_title_color)
    private val iconDefaultColor: Int by context.bindContextColor(R.color.action_sheet_title_color)

    /**
     * Public so callers can configure the dialog directly; its content view stays unset until
     * show() succeeds.
     */
    val dialog: BottomSheetDialog = BottomSheetDialog(context)
    private val contentView = LayoutInflater.from(context).inflate(R.layout.action_sheet, null) as ViewGroup
    /**
     * The layout must contain both ids, or construction throws a NullPointerException here or on
     * the next line.
     */
    private val actionContainer = contentView.findViewById<ViewGroup>(R.id.action_container)!!
    private val confirmButton = contentView.findViewById<IconButton>(R.id.action_sheet_confirm_button)!!

    /**
     * Counts only rows from addActionItem and views from addView; text items and dividers are not
     * counted, so a sheet holding only those never opens.
     */
    private var actionCount = 0

    fun setCancelListener(listener: DialogInterface.OnCancelListener) {
        dialog.setOnCancelListener(listener)
    }

    /**
     * The confirm button stays hidden unless this is called.
     */
    fun setConfirmClickListener(listener: View.OnClickListener) {
        confirmButton.visibility = View.VISIBLE
        confirmButton.setOnClickListener(listener)
        // Replaces any earlier show listener on the dialog; when the dialog appears, the bottom
        // sheet is switched to the expanded state.
        dialog.setOnShowListener {
            BottomSheetBehavior.from(dialog.findViewById(android.support.design.R.id.design_bottom_sheet)!!).state = BottomSheetBehavior.STATE_EXPANDED
        }
    }

    private fun addActionItem(title: CharSequence,
                              subtitle: CharSequence?,
                              textColor: Int,
                              subtitleTextColor: Int,
                              icon: Drawable?,
                              iconColor: Int,
                              showNavigationChevron: Boolean,
                              endDrawable: Drawable?,
                              dismissOnActionClick: Boolean,
                              onActionClickListener: (ActionItemViewHolder) -> Unit): ActionSheet {
        // A blank title adds nothing and leaves the count unchanged, yet the sheet is still
        // returned so chaining continues.
        if (title.isNotBlank()) {
            ActionItemViewHolder(actionContainer).apply {
                // The caller's listener runs before any dismissal, with the holder of the clicked
                // row.
                rootView.setOnClickListener {
                    onActionClickListener(this)
                    if (dismissOnActionClick) {
                        dialog.dismiss()
                    }
                }

                titleView.text = title
                titleView.setTextColor(textColor)

                subtitleView.setTextOrHide(subtitle)
                subtitleView.setTextColor(subtitleTextColor)

                // setCompoundDrawables draws using the drawable's existing bounds, so an end
                // drawable needs its bounds set beforehand, as checkMark does.
                if (endDrawable != null) {
                    titleView.setCompoundDrawables(null, null, endDrawable, null)
                    titleView.compoundDrawablePadding = context.resources.getDimensionPixelSize(R.dimen.action_sheet_drawable_padding)
                }

                iconView.setDrawableOrHide(icon)
                iconView.setColorFilter(iconColor)
                // GONE rather than INVISIBLE, so a hidden chevron takes no space.
                chevronView.visibility = if (showNavigationChevron) View.VISIBLE else View.GONE

                actionContainer.addView(rootView)
                actionCount++
            }
        }
        return this
    }

    fun addTextView(textRes: Int): ActionSheet {
        // Inflated against the container for layout params, then added by hand; not counted as an
        // action.
        val text = LayoutInflater.from(context).inflate(R.layout.action_sheet_text_item, actionContainer, false) as TextView
        text.setText(textRes)
        actionContainer.addView(text)
        return this
    }

    fun addView(view: View): ActionSheet {
        actionContainer.addView(view)
        // Any custom view counts as an action, so a sheet holding one such view can be shown.
        actionCount++
        return this
    }

    fun show() {
        // With no counted actions, the dialog is neither given content nor shown; the problem is
        // passed to reportThrowable instead.
        if (actionCount > 0) {
            dialog.setContentView(contentView)
            dialog.show()
        } else {
            reportThrowable(IllegalStateException("Must add at least one action."), FlipboardUtil.ErrorSeverity.INFO,
                    "Displaying action sheet with zero actions")
        }
    }

    companion object {
        inline fun create(context: Context): ActionSheet = ActionSheet(context)

        @JvmStatic
        fun ActionSheet.addDivider(): ActionSheet {
            // The divider spans the container width minus a side margin at each end, with a height
            // taken from the stroke-width dimension.
            val divider = View(context)
            divider.setBackgroundColor(dividerDefaultColor)
            val dividerLayoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dividerHeight)
            dividerLayoutParams.leftMargin = dividerSideMargin
            dividerLayoutParams.rightMargin = dividerSideMargin
            actionContainer.addView(divider, dividerLayoutParams)
            return this
        }

        @JvmStatic @JvmOverloads
        fun ActionSheet.addActionFromResource(titleRes: Int,
                                              subtitleRes: Int = 0,
                                              icon: Int = 0,
                                              iconTint: Int = 0,
                                              showNavigationChevron: Boolean = false,
                                              endDrawable: Drawable? = null,
                                              dismissOnItemClick: Boolean = true,
                                              isChecked: Boolean = false,
                                              onActionClickListener: (ActionItemViewHolder) -> Unit): ActionSheet {
            // A zero title resource adds nothing and returns the sheet unchanged.
            if (titleRes == 0) {
                return this
            }

            // Zero for any resource id means absent: no subtitle, no icon, and the default icon
            // colour in place of a tint. The check mark is used only when isChecked is true and no
            // end drawable is given; for example, isChecked true with endDrawable null yields
            // checkMark(), while a supplied endDrawable always wins.
            return this.addActionItem(
                    context.resources.getString(titleRes),
                    if (subtitleRes == 0) null else context.resources.getString(subtitleRes),
                    textDefaultColor,
                    textDefaultColor,
                    if (icon == 0) null else ContextCompat.getDrawable(context, icon),
                    if (iconTint == 0) iconDefaultColor else ContextCompat.getColor(context, iconTint),
                    showNavigationChevron,
                    if (isChecked && endDrawable == null) checkMark() else endDrawable,
                    dismissOnItemClick,
                    onActionClickListener
            )
        }

        /** The positional form (every option given, the listener last inside the parentheses): an unchecked action. */
        @JvmStatic @JvmName("addActionFromResourceAllOptions")
        fun ActionSheet.addActionFromResource(titleRes: Int,
                                              subtitleRes: Int,
                                              icon: Int,
                                              iconTint: Int,
                                              showNavigationChevron: Boolean,
                                              endDrawable: Drawable?,
                                              dismissOnItemClick: Boolean,
                                              onActionClickListener: (ActionItemViewHolder) -> Unit): ActionSheet =
                addActionFromResource(titleRes, subtitleRes, icon, iconTint, showNavigationChevron, endDrawable,
                        dismissOnItemClick, false, onActionClickListener)

        /** The check mark shown at the end of a checked action, tinted like the action icons. */
        private fun ActionSheet.checkMark(): Drawable? {
            // mutate() keeps the colour filter from reaching other users of the same drawable; a
            // missing drawable yields null, so no end drawable is shown.
            val check = ContextCompat.getDrawable(context, R.drawable.icon_category_picker_checked)?.mutate() ?: return null
            check.setColorFilter(iconDefaultColor, android.graphics.PorterDuff.Mode.SRC_IN)
            // Uses the intrinsic size as bounds, which setCompoundDrawables needs in order to draw
            // the drawable.
            check.setBounds(0, 0, check.intrinsicWidth, check.intrinsicHeight)
            return check
        }

        @JvmStatic @JvmOverloads
        fun ActionSheet.addActionWithDefaults(title: CharSequence,
                                              subtitle: CharSequence? = null,
                                              textColor: Int = textDefaultColor,
                                              subtitleTextColor: Int = textDefaultColor,
                                              icon: Drawable? = null,
                                              iconColor: Int = iconDefaultColor,
                                              dismissOnActionClick: Boolean = true,
                                              onActionClickListener: (ActionItemViewHolder) -> Unit): ActionSheet {
            // Rows added this way never show a chevron or an end drawable.
            return this.addActionItem(title, subtitle, textColor, subtitleTextColor, icon, iconColor, false, null, dismissOnActionClick, onActionClickListener)
        }
    }
}
