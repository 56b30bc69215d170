/*
 * Opens the customization sheet for a section. The activity comes from the tapped row's view, and
 * the call passes the overflow-menu method and the "profile" source.
 */
package flipboard.gui.section.component

import android.support.v7.widget.RecyclerView
import flipboard.gui.board.showCustomizationSheet
import flipboard.service.Section
import flipboard.toolbox.usage.UsageEvent
import flipboard.util.getActivity

class MagazineGridPresenterMagazineAdapterOnClickActionMenuInlinedApplyLambda4(val section: Section,
                             val adapter: MagazineGridPresenter.MagazineAdapter,
                             val position: Int, val holder: RecyclerView.ViewHolder) : (Any?) -> Unit {
    override fun invoke(p1: Any?) {
        showCustomizationSheet(holder.itemView.getActivity(), section,
                UsageEvent.MethodEventData.overflow_menu, "profile")
    }
}
