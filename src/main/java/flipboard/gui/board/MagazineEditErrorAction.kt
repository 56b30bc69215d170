package flipboard.gui.board

import flipboard.activities.FlipboardActivity
import flipboard.app.R
import flipboard.gui.dialog.FLAlertDialogFragment
import flipboard.service.MaxFavoritesReachedException
import flipboard.service.Section
import flipboard.toolbox.usage.UsageEvent
import rx.functions.Action1

internal class MagazineEditErrorAction internal constructor(private val section: Section, private val type: UsageEvent.EventDataType, private val data: UsageEvent.MethodEventData, private val source: String, private val activity: FlipboardActivity) : Action1<Throwable> {
    override fun call(throwable: Throwable) {
        trackMagazineEdit(section, type, data, source, 0)
        if (throwable is MaxFavoritesReachedException) {
            showHomeFullEduSheet(activity, section.displayTitle ?: "")
        } else {
            val alertDialog = FLAlertDialogFragment()
            alertDialog.setTitle(R.string.section_board_subscribe_error)
            alertDialog.setMessage(R.string.section_board_unscribe_error_details)
            alertDialog.showIfVisible(activity, "error")
        }
    }
}
