/*
 * Opens the user-magazine options for one magazine in a section. The activity comes from the
 * tapped row's view, and the event is passed as an overflow-menu action with the "profile" source.
 */
package flipboard.gui.section.component

import android.support.v7.widget.RecyclerView
import flipboard.gui.board.showUserMagazineOptions
import flipboard.model.Magazine
import flipboard.service.Section
import flipboard.toolbox.usage.UsageEvent
import flipboard.util.getActivity

class MagazineGridPresenterMagazineAdapterOnClickActionMenuInlinedApplyLambda2(val section: Section, val magazine: Magazine,
                          val adapter: MagazineGridPresenter.MagazineAdapter,
                          val position: Int, val holder: RecyclerView.ViewHolder) : (Any?) -> Unit {
    override fun invoke(p1: Any?) {
        showUserMagazineOptions(holder.itemView.getActivity(), section, magazine,
                UsageEvent.MethodEventData.overflow_menu, "profile")
    }
}
