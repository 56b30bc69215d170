/*
 * Shows the overflow action sheet for one grid tile at a fixed position in the presenter's display
 * list. The sheet offers "set as top item" only while the list is unfiltered and only for tiles
 * past the first. It also offers the home action and an unfollow choice that asks for confirmation
 * first. The section is looked up from the display list when each action is built or run.
 */
package flipboard.gui.personal

import android.support.v4.app.DialogFragment
import android.view.View
import flipboard.activities.FlipboardActivity
import flipboard.app.R
import flipboard.gui.board.addHomeAction
import flipboard.gui.dialog.FLAlertDialogFragment
import flipboard.gui.dialog.FLDialogAdapter
import flipboard.service.FlipboardManager
import flipboard.toolbox.Format
import flipboard.toolbox.usage.UsageEvent
import flipboard.util.ActionSheet
import flipboard.util.ActionSheet.Companion.addActionFromResource
import flipboard.util.getFlipboardActivity

internal class TocGridTileClickListener(private val holder: TocPresenter.TocGridAdapter.TocGridTileViewHolder, private val position: Int) : View.OnClickListener {

    override fun onClick(view: View) {
        val tile = holder
        val i = position

        ActionSheet.create(tile.itemView.context).apply {
            if (isUnfiltered(tile.adapter.presenter) && i != 0) {
                addActionFromResource(R.string.set_as_top_item) {
                    // The +1 skips the cover stories entry, which the presenter removes from the
                    // front of its list; for example, tile 3 becomes moveSection(4, 1).
                    FlipboardManager.instance.user.moveSection(i + 1, 1)
                }
            }

            addHomeAction(tile.itemView.getFlipboardActivity(), getSectionListToDisplay(tile.adapter.presenter)[i], UsageEvent.MethodEventData.overflow_menu, "toc", false)

            addActionFromResource(R.string.unfollow) {
                val section = getSectionListToDisplay(tile.adapter.presenter)[i]
                // With no activity, the unfollow choice does nothing; the section is unfollowed
                // only when the dialog's positive button is pressed.
                val activity = getActivity(tile.adapter.presenter).invoke() as FlipboardActivity?
                if (activity != null) {
                    val d = FLAlertDialogFragment()
                    d.setTitle(R.string.unfollow_confirm_title)
                    d.setMessage(Format.format(activity.getString(R.string.unfollow_confirm_message), section.displayTitle))
                    d.setPositiveText(R.string.unfollow)
                    d.setNegativeText(R.string.cancel)
                    d.setDialogResponse(object : FLDialogAdapter() {
                        override fun onPositive(fragment: DialogFragment) {
                            FlipboardManager.instance.user.unfollowSection(section, "toc")
                        }
                    })
                    d.showIfVisible(activity, "unfollow_confirmation")
                }
            }
        }.show()
    }
}
