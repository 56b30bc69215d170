package flipboard.gui.board

import flipboard.activities.FlipboardActivity
import flipboard.app.R
import flipboard.gui.EduSheetView
import flipboard.toolbox.Format
import flipboard.toolbox.usage.UsageEvent

internal fun showHomeFullEduSheet(activity: FlipboardActivity, sectionNames: String) {
    EduSheetView.showDialog(activity,
            activity.getString(R.string.home_full_edu_sheet_title),
            Format.format(activity.getString(R.string.home_full_edu_sheet_body), sectionNames),
            actionPrimaryText = activity.getString(R.string.home_full_edu_sheet_primary_btn_text),
            actionPrimary = { FavoritesReorderPresenter(activity, null, UsageEvent.MethodEventData.favorites_full).showReorderSheet() },
            actionSecondaryText = activity.getString(R.string.dont_want_to_manage))
}
