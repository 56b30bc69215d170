/*
 * Provides a link-style span that, when tapped, closes the given action sheet's dialog and opens
 * the customization sheet for the section. It draws without an underline, in the given colour.
 */
package flipboard.gui.board

import android.support.v4.content.ContextCompat
import android.text.TextPaint
import android.view.View
import flipboard.activities.FlipboardActivity
import flipboard.app.R
import flipboard.service.Section
import flipboard.toolbox.usage.UsageEvent.MethodEventData
import flipboard.util.ActionSheet

internal class ClickableSpan(private val flipboardActivity: FlipboardActivity, private val section: Section,
                             private val actionSheet: ActionSheet, private val textColor: Int): android.text.style.ClickableSpan() {

    /**
     * When no colour is given, the span uses brand_red resolved from the activity.
     */
    constructor(activity: FlipboardActivity, section: Section, actionSheet: ActionSheet):
            this(activity, section, actionSheet, ContextCompat.getColor(activity, R.color.brand_red))

    override fun onClick(textView: View) {
        // The action sheet's dialog is dismissed before the customization sheet is shown.
        actionSheet.dialog.dismiss()
        showCustomizationSheet(flipboardActivity, section, MethodEventData.personalize, "fast_section_switcher")
    }

    override fun updateDrawState(ds: TextPaint) {
        // The default styling is applied first, so the underline and colour set afterwards replace
        // it.
        super.updateDrawState(ds)
        ds.isUnderlineText = false
        ds.color = textColor
    }
}
