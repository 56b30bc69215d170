/*
 * Switches the content edition when the user picks one from a list dialog. It moves the
 * currentEdition flag and shows a progress dialog. It then stores the edition's language and
 * locale as content guide overrides, clears the content guide and reloads it.
 */
package flipboard.activities

import android.content.DialogInterface
import flipboard.app.R
import flipboard.gui.dialog.FLProgressDialogFragment
import flipboard.model.ConfigEdition
import flipboard.service.FlipboardManager

internal class ContentEditionChoiceListener(private val fragment: FLPreferenceFragment, private val editions: List<ConfigEdition>, private val previousEdition: ConfigEdition) : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, which: Int) {
        // which is the index of the tapped row, so the dialog's rows must be listed in the same
        // order as editions.
        val edition = editions[which]
        previousEdition.currentEdition = false
        edition.currentEdition = true
        val progress = FLProgressDialogFragment()
        progress.setMessage(R.string.change_edition_progress_message)
        progress.show(fragment.flipboardActivity!!.supportFragmentManager, "progress")
        // Runs the pending fragment transaction now, so the progress dialog is attached before the
        // content guide reload starts.
        fragment.flipboardActivity!!.supportFragmentManager.executePendingTransactions()
        fragment.flipboardManager.let { flipboardManager ->
            val language = edition.language
            val locale = edition.locale
            val editor = FlipboardManager.sharedPrefs.edit()

            // The system language and locale are stored by clearing the content guide overrides.
            if (language == "language_system" && locale == "locale_system") {
                editor.remove("content_guide_language").remove("content_guide_locale")
            } else {
                editor.putString("content_guide_language", language)
                        .putString("content_guide_locale", locale)
            }
            editor.apply()
            // The guide is cleared only after the new overrides are applied, and loadContentGuide
            // runs last.
            FlipboardManager.clearContentGuide()
            fragment.loadContentGuide(false)
        }
    }
}
