package flipboard.gui.board

import android.support.v4.app.DialogFragment
import flipboard.activities.FlipboardActivity
import flipboard.gui.dialog.EditTextDialogFragment
import flipboard.gui.dialog.FLDialogAdapter
import flipboard.model.TocSection
import flipboard.service.Section
import flipboard.toolbox.AndroidUtil
import flipboard.toolbox.usage.UsageEvent

/**
 * One dialog edits either the title or the description. The other field is saved unchanged, with
 * null saved as empty.
 */
class BoardEditDialogHandler internal constructor(private val fragment: EditTextDialogFragment, private val editingTitle: Boolean, private val activity: FlipboardActivity,
                            private val section: Section,
                            private val tocSection: TocSection,
                            private val eventData: UsageEvent.MethodEventData, private val navFrom: String) : FLDialogAdapter() {

    override fun onPositive(dialog: DialogFragment) {
        // Without an edit text nothing happens and the dialog stays open.
        fragment.editText?.let { editText ->
            if (editText.validate()) {
                if (editingTitle) {
                    saveBoard(activity, section, tocSection, editText.text.toString(), tocSection.description ?: "", eventData, navFrom)
                } else {
                    saveBoard(activity, section, tocSection, tocSection.title ?: "", editText.text.toString(), eventData, navFrom)
                }
                dialog.dismiss()
            } else {
                // Invalid input shakes the field and keeps the dialog open.
                AndroidUtil.createErrorAnimator(editText).start()
            }
        }
    }

    override fun onNegative(dialog: DialogFragment) {
        dialog.dismiss()
    }

    override fun onDismiss(dialog: DialogFragment) {
        // Hides the keyboard however the dialog closes.
        AndroidUtil.hideSoftKeyboard(activity)
    }
}
